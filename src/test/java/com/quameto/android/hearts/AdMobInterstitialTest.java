/*
 * Loads an ad config with only ration type 1 and shows an interstitial in a plain activity. It
 * then builds the ad activity that was started and reads the optimizer log. A Sending report with
 * event 1 must appear, and none with event 3.
 */
package com.quameto.android.hearts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.adwhirl.InterstitialAdManager;
import com.google.android.gms.ads.AdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** In a class, so a JVM, of its own: the ad manager is a singleton. */
@RunWith(RobolectricTestRunner.class)
public class AdMobInterstitialTest {

    @Test
    public void aShownAdIsReportedAsShownAndNotAsClicked() {
        InterstitialAdManager manager = FacebookInterstitialTest.managerWithOnly(1);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        manager.setActivity(game);
        // 80 seconds of clock give the ad time to load before it is shown.
        StartupTest.settle(80000);
        assertTrue(manager.showInterstitialAd());
        Robolectric.buildActivity(AdActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        // Only the log lines that begin with Sending are kept. Their joined list serves as the
        // failure message.
        List<String> reports = ShadowLog.getLogsForTag("Ads::Optimizer").stream()
                .map(log -> log.msg).filter(msg -> msg.startsWith("Sending")).collect(Collectors.toList());
        assertTrue(reports.toString(), reports.stream().anyMatch(msg -> msg.contains("event = 1,")));
        assertTrue(reports.toString(), reports.stream().noneMatch(msg -> msg.contains("event = 3,")));
    }
}
