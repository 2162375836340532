package com.quameto.android.hearts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Alone in its class, so in a JVM of its own: the ad manager of the first commit is a singleton
 * that keeps the adapters of earlier tests.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    @Test
    public void interstitialShowsEverySecondDealThenTheResultTable() {
        HeartsActivity game = AdsTest.dealEnded(false);
        ShadowActivity.IntentForResult table = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(ScoreTableV3.class.getName(), table.intent.getComponent().getClassName());

        android.media.AudioManager audio = (android.media.AudioManager) game.getSystemService(android.content.Context.AUDIO_SERVICE);
        audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 9, 0);
        game.showAds();
        StartupTest.settle(6000);
        assertEquals(3, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
        Intent ad = shadowOf(game).getNextStartedActivity();
        Class<? extends Activity> adScreen = ad.getComponent().getClassName().contains("facebook")
                ? com.facebook.ads.AudienceNetworkActivity.class : com.google.android.gms.ads.AdActivity.class;
        Robolectric.buildActivity(adScreen, ad).setup().pause().stop().destroy();
        StartupTest.settle(500);
        assertEquals(ScoreTableV3.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertEquals(9, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));

        // the next deal is below the frequency, the one after falls in the mute period
        for (int deal = 0; deal < 2; deal++) {
            game.showAds();
            StartupTest.settle(6000);
            assertEquals(ScoreTableV3.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        }
    }

}
