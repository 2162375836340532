/*
 * Drives sign-in, achievements, leaderboards and the Flutter-backed pages under Robolectric, with
 * StartupTest.settle advancing time between steps so posted work and callbacks get to run.
 * signedIn is the shared setup: it signs out, then plays the sign-in screen and hands its result
 * back to the startup activity, so tests that need an account call it before starting a game.
 * module reaches the Dart-side module of the shared Flutter engine, which lets tests read the
 * route a page opened and call its methods. flatten unpacks the reply lists those calls collect,
 * and the last test builds its own engine to see how channel failures reach Java.
 */
package com.quameto.android.hearts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.google.android.gms.games.Games;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.flutter.embedding.engine.dart.FlutterModule;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.StandardMessageCodec;

@RunWith(RobolectricTestRunner.class)
public class PlayServicesTest {

    static StartupV3 signedIn() {
        // Signing out first makes each call start from the signed-out state, so the button click
        // below begins a sign-in rather than a sign-out, whatever an earlier test left behind.
        GoogleSignIn.getClient(RuntimeEnvironment.getApplication(),
                com.google.android.gms.auth.api.signin.GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        StartupV3 startup = Robolectric.buildActivity(StartupV3.class).setup().get();
        // Gives the startup screen time to finish its posted startup work before the button is
        // clicked.
        StartupTest.settle(2000);
        startup.findViewById(R.id.buttonSign).performClick();
        StartupTest.settle(200);
        ShadowActivity.IntentForResult signIn = shadowOf(startup).getNextStartedActivityForResult();
        // The sign-in screen is expected under request code 516; receiveResult below finds that
        // request by its intent and delivers the picker's answer under the same code.
        assertEquals(516, signIn.requestCode);
        // Runs the sign-in picker with the same intent and clicks the first child of its content
        // view to choose an account; the picker's result code and intent are then read from its
        // shadow.
        SignInActivity picker = Robolectric.buildActivity(SignInActivity.class, signIn.intent).setup().get();
        ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // Handing the picker's result back to the startup activity is what completes sign-in; the
        // settle lets the follow-up callbacks run before the activity is returned.
        shadowOf(startup).receiveResult(signIn.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        StartupTest.settle(200);
        return startup;
    }

    @Test
    public void signInThenBoardsOpen() {
        StartupV3 startup = signedIn();
        assertTrue(CardGameApplication.isSignedIn);
        assertEquals("Sign out", ((TextView) startup.findViewById(R.id.buttonSign)).getText().toString());
        startup.findViewById(R.id.leaderboardsButton).performClick();
        // Each click is followed by a settle so that the started activity has been recorded before
        // it is read.
        StartupTest.settle(200);
        assertEquals("com.google.android.gms.games.BoardActivity",
                shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
        startup.findViewById(R.id.achievementsButton).performClick();
        StartupTest.settle(200);
        assertNotNull(shadowOf(startup).getNextStartedActivity());
        // A second click on the same button signs out, which turns its label back to Sign in and
        // clears the application's signed-in flag.
        startup.findViewById(R.id.buttonSign).performClick();
        StartupTest.settle(200);
        assertEquals("Sign in", ((TextView) startup.findViewById(R.id.buttonSign)).getText().toString());
        assertFalse(CardGameApplication.isSignedIn);
    }

    @Test
    public void wonGameSubmitsTheScoreAndUnlocksAchievements() {
        CardGameApplication.isConsentNeedAsk = false;
        signedIn();
        HeartsActivity game = HeartsGameTest.startGame().get();
        game.cleanDecks();
        // Seeds 9 wins out of 12 games and a Total0 equal to the end score set below, so finishing
        // this deal ends the game; the win brings the count to 9 + 1 = 10, the value at which
        // calculateAchievements(10, 0) first yields rookie, and the board receives 10 games won.
        CardGameApplication.getAppPrefsEditor().putInt("statWin00", 9).putInt("statTotal00", 12)
                .putInt("Total0", 100).commit();
        game._endScore = 100;
        game.finishDeal();
        // A long settle lets the end-of-game work run through, including score submission and the
        // start of the game-over screen.
        StartupTest.settle(6000);
        assertEquals(GameoverTableV3.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        // The achievements and leaderboards intents are read back from clients for the same
        // account the game used, and their extras record what was unlocked and submitted.
        Intent achievements = Games.getAchievementsClient(game, GoogleSignIn.getLastSignedInAccount(game))
                .getAchievementsIntent().getResult();
        assertEquals(List.of("achievement_rookie"), achievements.getStringArrayListExtra("unlocked"));
        Intent boards = Games.getLeaderboardsClient(game, GoogleSignIn.getLastSignedInAccount(game))
                .getAllLeaderboardsIntent().getResult();
        assertEquals(10L, boards.getLongExtra("leaderboard_games_won", 0));
    }

    @Test
    public void achievementThresholds() {
        // calculateAchievements needs no running activity here, so a plain instance is enough.
        CardGameActivity game = new CardGameActivity();
        // Thresholds traced from the cases: 9 with 2999 unlocks nothing, 10 with 0 unlocks rookie,
        // 50 with 60 adds veteran, and 500 with 3000 yields all five; the list runs highest first
        // and ends with rookie.
        assertEquals(List.of(), game.calculateAchievements(9, 2999));
        assertEquals(List.of(R.string.achievRookie), game.calculateAchievements(10, 0));
        assertEquals(List.of(R.string.achievVeteran, R.string.achievRookie), game.calculateAchievements(50, 60));
        assertEquals(List.of(R.string.achievFan, R.string.achievChampion, R.string.achievExpert,
                R.string.achievVeteran, R.string.achievRookie), game.calculateAchievements(500, 3000));
    }

    static FlutterModule module() {
        // Reads the module from the engine held by the FlutterHelper singleton, so it reflects
        // whichever page last used that shared engine.
        return FlutterHelper.flutterHelper.getFlutterEngine().getDartExecutor().getModule();
    }

    @Test
    public void iconsPageChangesTheLauncherIcon() {
        CardGameApplication.isConsentNeedAsk = false;
        HeartsActivity game = HeartsGameTest.startGame().get();
        // The static launcher index must still be 0 when the game starts.
        assertEquals(0, CardGameActivity.launcherActivity);
        // The grip button opens the menu; the third button in buttonsFlex leads to the icons page.
        game.findViewById(R.id.gripButton).performClick();
        ((android.view.ViewGroup) game.findViewById(R.id.buttonsFlex)).getChildAt(2).performClick();
        Intent icons = shadowOf(game).getNextStartedActivity();
        // ContactUsActivity hands over to the Flutter activity at once, and the route it set on
        // the module tells which page was asked for.
        ContactUsActivity page = Robolectric.buildActivity(ContactUsActivity.class, icons).setup().get();
        assertEquals(FlutterActivityIntegrated.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertEquals("/icons", module().route);

        PackageManager pm = game.getPackageManager();
        ComponentName alias2 = new ComponentName(game, "com.quameto.android.hearts.StartupV3_2");
        ComponentName alias0 = new ComponentName(game, "com.quameto.android.hearts.StartupV3_0");
        List<Object> replies = new ArrayList<>();
        // Three choices are made: 10 and then 0 leave the StartupV3_2 alias in its default state,
        // while 2 enables StartupV3_2 and disables StartupV3_0.
        module().chooseIcon(10, replies::add);
        module().chooseIcon(0, replies::add);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(alias2));
        module().chooseIcon(2, replies::add);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias2));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias0));
        // The three replies flatten to three nulls, so each call answered with no value.
        assertEquals(Arrays.asList(null, null, null), flatten(replies));
    }

    /**
     * Each reply handed to a Flutter callback is a List; this joins them in call order so a test
     * can compare all answers with one assertion.
     */
    static List<Object> flatten(List<Object> replies) {
        List<Object> values = new ArrayList<>();
        for (Object reply : replies)
            values.addAll((List<?>) reply);
        return values;
    }

    @Test
    public void creditsPageOpensFromSettings() {
        SettingsActivityV2 settings = Robolectric.buildActivity(SettingsActivityV2.class).setup().get();
        // Builds a header by hand with only its id set, so onHeaderClick is driven through the
        // credits id alone.
        android.preference.PreferenceActivity.Header credits = new android.preference.PreferenceActivity.Header();
        credits.id = R.id.prefs_credits;
        settings.onHeaderClick(credits, 4);
        Intent page = shadowOf(settings).getNextStartedActivity();
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class, page).setup().get();
        assertNotNull(shadowOf(contact).getNextStartedActivity());
        assertEquals("/credits", module().route);
        List<Object> info = new ArrayList<>();
        module().getProductInfo(info::add);
        // getProductInfo answers a list whose first element is the product record; in that record
        // index 2 holds the app name and index 3 its version.
        List<?> product = (List<?>) ((List<?>) info.get(0)).get(0);
        assertEquals("Hearts", product.get(2));
        assertEquals("3.0.1", product.get(3));
    }

    @Test
    public void updateCheckWithoutAStoreGoesOn() {
        ActivityController<StartupV3> controller = Robolectric.buildActivity(StartupV3.class).setup();
        StartupTest.settle(3000);
        // With no store to ask, the check stores no check time in preferences and the start layout
        // is still shown.
        assertFalse(CardGameApplication.getAppPrefs().contains("updateLastCheckTime"));
        assertEquals(android.view.View.VISIBLE, controller.get().findViewById(R.id.startLayoutV2).getVisibility());
        // A pause and resume cycle runs the startup path again, and the settle lets it finish; the
        // test passes as long as nothing throws.
        controller.pause().resume();
        StartupTest.settle(1000);
    }

    @Test
    public void channelErrorsComeBackAsFlutterErrors() {
        io.flutter.embedding.engine.FlutterEngine engine = new io.flutter.embedding.engine.FlutterEngine(RuntimeEnvironment.getApplication());
        io.flutter.plugin.common.BinaryMessenger messenger = engine.getDartExecutor().getBinaryMessenger();
        List<Throwable> errors = new ArrayList<>();
        // One result object serves both navigation calls; its error callback collects each failure
        // in order, so errors.get(0) and errors.get(1) belong to the first and second call.
        FlutterGate.Result<Void> result = FlutterHelper.ResultAndError.handle(ok -> { }, errors::add);
        // With no Dart entrypoint running and no handler on the channel, the call fails with a
        // FlutterError of code channel-error.
        new FlutterGate.NavigationRouteApi(messenger).navigateToCreditsPage(result);
        assertEquals("channel-error", ((FlutterGate.FlutterError) errors.get(0)).code);

        engine.getDartExecutor().executeDartEntrypoint(new io.flutter.embedding.engine.dart.DartExecutor.DartEntrypoint("", "main"));
        // A handler that answers with a three-element list is read as an error reply of code,
        // message and details, so the second call fails with code busy.
        new BasicMessageChannel<Object>(messenger, "dev.flutter.pigeon.flutter_module.NavigationRouteApi.navigateToCreditsPage",
                new StandardMessageCodec()).setMessageHandler((message, reply) ->
                reply.reply(new ArrayList<>(List.of("busy", "page busy", "later"))));
        new FlutterGate.NavigationRouteApi(messenger).navigateToCreditsPage(result);
        assertEquals("busy", ((FlutterGate.FlutterError) errors.get(1)).code);

        // An implementation that throws makes the module's reply a list whose first element is the
        // exception's toString text.
        FlutterGate.ProductInfoApi.setUp(messenger, () -> {
            throw new IllegalStateException("no info");
        });
        List<Object> reply = new ArrayList<>();
        engine.getDartExecutor().getModule().getProductInfo(reply::add);
        assertEquals("java.lang.IllegalStateException: no info", ((List<?>) reply.get(0)).get(0));
    }
}
