/*
 * Builds an ad placement from three JSON rations and checks the order in which getNextRation hands
 * them out, with and without a stored provider hint. The helper calls getAdWhirlManager before
 * each placement, and the hint test then reads that manager's preferences.
 */
package com.adwhirl;

import static org.junit.Assert.assertEquals;

import com.adwhirl.obj.Ration;
import com.quameto.android.hearts.CardGameApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdPlacementInfoTest {

    /**
     * Only type 22 has weight. The priorities are 1 for type 22, 2 for type 1 and 3 for type 5.
     */
    static AdPlacementInfo placement(String hint) throws Exception {
        CardGameApplication.getAdWhirlManager();
        return new AdPlacementInfo(new JSONArray("[{\"type\":1,\"nname\":\"a\",\"weight\":0,\"priority\":2,\"key\":\"k1\"},"
                + "{\"type\":22,\"nname\":\"b\",\"weight\":100,\"priority\":1,\"key\":\"k2\"},"
                + "{\"type\":5,\"nname\":\"c\",\"weight\":0,\"priority\":3,\"key\":\"k3\"}]"), new JSONObject(hint));
    }

    @Test
    public void rationsGoByWeightThenRollOverByPriority() throws Exception {
        AdPlacementInfo info = placement("{}");
        // Weight picks 22 first. Later calls step through priorities 2 and 3, then wrap back to 1,
        // giving 1, 5 and 22.
        assertEquals(22, info.getNextRation(null).type);
        assertEquals(1, info.getNextRation(null).type);
        assertEquals(5, info.getNextRation(null).type);
        assertEquals(22, info.getNextRation(null).type);
    }

    @Test
    public void aHintIsTakenOnceThenTheRolloverFollowsIt() throws Exception {
        AdPlacementInfo info = placement("{\"providerId\":1}");
        assertEquals(1, info.getNextRation(null).type);
        // Once the hint is used it is stored as -1, so it is not taken again.
        assertEquals(-1, AdWhirlManager.getPrefs().getInt("IADHint", 0));
        assertEquals(5, info.getNextRation(null).type);
        assertEquals(22, info.getNextRation(null).type);
        int[] failed = {0};
        AdPlacementInfo missing = placement("{\"providerId\":9}");
        // Provider 9 matches no ration, so the callback receives 9 and the weighted ration 22 is
        // returned.
        Ration ration = missing.getNextRation(providerId -> failed[0] = providerId);
        assertEquals(9, failed[0]);
        assertEquals(22, ration.type);
    }
}
