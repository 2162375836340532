package com.quameto.android.hearts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.adwhirl.AdWhirlManager;
import com.adwhirl.InterstitialAdManager;
import com.facebook.ads.AudienceNetworkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** In a class, so a JVM, of its own: the ad manager is a singleton. */
@RunWith(RobolectricTestRunner.class)
public class FacebookInterstitialTest {

    /** Leaves only a ration of the given type in the stored ad config, and loads it. */
    static InterstitialAdManager managerWithOnly(int type) {
        String config = AdWhirlManager.getPrefs().getString("config", "");
        AdWhirlManager.getPrefsEditor().putString("config", config.replaceFirst("\"rations\":\\[.*?]",
                "\"rations\":[{\"type\":" + type + ",\"nname\":\"n\",\"weight\":1,\"priority\":1,\"key\":\"k\"}]")).commit();
        CardGameApplication.getAdWhirlManager().loadConfig();
        InterstitialAdManager manager = CardGameApplication.getInterstitialAdManager();
        manager.setRestrictions(false);
        return manager;
    }

    @Test
    public void adsLoadAgainAfterTheGameIsRecreatedAndAfterAnAdIsDismissed() {
        InterstitialAdManager manager = managerWithOnly(22);
        manager.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        StartupTest.settle(80000);
        // the game's activity is destroyed, a new one takes its place
        manager.destroy(true);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        manager.setActivity(game);
        StartupTest.settle(80000);
        assertTrue(manager.showInterstitialAd());

        Robolectric.buildActivity(AudienceNetworkActivity.class, shadowOf(game).getNextStartedActivity())
                .setup().pause().stop().destroy();
        StartupTest.settle(80000);
        assertTrue(manager.showInterstitialAd());
    }
}
