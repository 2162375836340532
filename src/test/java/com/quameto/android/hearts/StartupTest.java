/*
 * Robolectric tests that start the app from its launch intent and check the visible start screen,
 * and that a stored older version number leads startup to record the new one and show a version
 * dialog. Both tests run settle before asserting, so work posted to the main looper, such as
 * delayed layout or dialogs, has happened.
 */
package com.quameto.android.hearts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * Splits the wait into 50 idle steps of millis/50 + 1 ms, so 2000 gives 50 × 41 = 2050 ms of
     * looper time, and even 0 still advances 50 ms; the short real sleeps let other threads post
     * to the queue between steps.
     */
    static void settle(long millis) {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis / 50 + 1));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void texts(View view, List<String> out) {
        // A view that is not VISIBLE ends the walk for its whole subtree, so only text a player
        // could see is collected; empty TextViews add nothing.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    @Test
    public void launcherShowsStartScreen() {
        // Uses the intent the launcher would send, as resolved from the manifest for this package.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quameto.android.hearts");
        ActivityController<StartupV3> controller = Robolectric.buildActivity(StartupV3.class, launch).setup();
        settle(2000);
        StartupV3 activity = controller.get();
        View screen = activity.findViewById(R.id.startLayoutV2);
        List<String> shown = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), shown);
        System.out.println("Start screen shows: " + shown);
        assertEquals(View.VISIBLE, screen.getVisibility());
        assertTrue(shown.contains("Play"));
        assertTrue(shown.contains("© Quameto 3.0.1"));
    }

    @Test
    public void whatsNewFollowsAnUpgrade() {
        // Stores 600 as the last seen version before launch, so startup should take it as an
        // upgrade and write 700.
        CardGameApplication.getAppPrefsEditor().putInt("version", 600).commit();
        Robolectric.buildActivity(StartupV3.class).setup();
        settle(2000);
        assertEquals(700, CardGameApplication.getAppPrefs().getInt("version", 0));
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("Version 3.0.1"));
    }
}
