/*
 * Opens the score, game-over, statistics and help screens one at a time under Robolectric after
 * seeding the app's preferences, then reads their views to check what each shows; sound playback
 * and the stats content provider are covered too. Score<n>Turn<d> and Total<n> keys hold each
 * player's points per deal and overall, and the expected rows show the tables placing player 3
 * first, then players 0, 1 and 2. Screens build their layouts after posted or background work, so
 * tests settle the main looper, and awaitLayout polls for the game-over layout. row reads a table
 * row's texts, and playedSounds reaches the sound pool behind SoundManager.
 */
package com.quameto.android.hearts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Collects the text of every cell in a row, taking each child as a TextView, so a whole row
     * can be compared in one assertion.
     */
    static List<String> row(TableRow row) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++)
            texts.add(((TextView) row.getChildAt(i)).getText().toString());
        return texts;
    }

    @Test
    public void scoreTableShowsDealsNewestFirstAndTotals() {
        // Two deals are stored: Score<n>Turn<d> is player n's points in deal d, and Total<n> is
        // that player's running total.
        CardGameApplication.getAppPrefsEditor().putInt("Turns", 2)
                .putInt("Score0Turn0", 5).putInt("Score1Turn0", 8).putInt("Score2Turn0", 13).putInt("Score3Turn0", 0)
                .putInt("Score0Turn1", 26).putInt("Score1Turn1", 0).putInt("Score2Turn1", 0).putInt("Score3Turn1", 0)
                .putInt("Total0", 31).putInt("Total1", 8).putInt("Total2", 13).putInt("Total3", 0).commit();
        ActivityController<ScoreTableV3> controller = Robolectric.buildActivity(ScoreTableV3.class).setup();
        StartupTest.settle(1000);
        ScoreTableV3 table = controller.get();
        assertEquals(View.VISIBLE, table.findViewById(R.id.scoretableLayoutV3).getVisibility());
        TableLayout rows = table.findViewById(R.id.tableContent);
        // Newest deal first: deal 2 (Turn1) shows 0, 26, 0, 0 and deal 1 (Turn0) shows 0, 5, 8,
        // 13, which puts the columns in the order player 3, then players 0, 1 and 2.
        assertEquals(List.of("2", "0", "26", "0", "0"), row((TableRow) rows.getChildAt(0)));
        assertEquals(List.of("1", "0", "5", "8", "13"), row((TableRow) rows.getChildAt(1)));
        TableLayout total = table.findViewById(R.id.tableContentTotal);
        // Row 1 of the totals table carries the totals in the same player 3, 0, 1, 2 order.
        assertEquals(List.of("Total", "0", "31", "8", "13"), row((TableRow) total.getChildAt(1)));
        assertEquals("OK", ((TextView) table.findViewById(R.id.buttonOK)).getText().toString());
        // Running pause, stop and destroy checks that teardown of a settled table goes through
        // without errors.
        controller.pause().stop().destroy();
    }

    @Test
    public void scoreTableWithoutStoredDealsShowsNoRows() {
        ActivityController<ScoreTableV3> controller = Robolectric.buildActivity(ScoreTableV3.class).setup();
        StartupTest.settle(1000);
        TableLayout rows = controller.get().findViewById(R.id.tableContent);
        // With no stored deals the table still shows one row: deal 1 with zeros for all four
        // players.
        assertEquals(1, rows.getChildCount());
        assertEquals(List.of("1", "0", "0", "0", "0"), row((TableRow) rows.getChildAt(0)));
    }

    @Test
    public void gameOverListsPlayersByTotal() {
        // Totals 55, 20, 30 and 12 for players 0 to 3; the expected order below lists them lowest
        // first, which also fixes the names: player 3 is You, 1 North, 2 East and 0 West.
        CardGameApplication.getAppPrefsEditor().putInt("Total0", 55).putInt("Total1", 20).putInt("Total2", 30)
                .putInt("Total3", 12).putInt("Score0Turn0", 55).putInt("Score1Turn0", 20).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameoverTableV3.class)
                .putExtra("isHumanWinGame_extras", true);
        ActivityController<GameoverTableV3> controller = Robolectric.buildActivity(GameoverTableV3.class, intent).setup();
        GameoverTableV3 over = controller.get();
        // The layout is built off the main thread, so a single settle is not enough and
        // awaitLayout polls until it exists.
        awaitLayout(over);
        assertEquals(View.VISIBLE, over.findViewById(R.id.gameoverLayout).getVisibility());
        assertEquals("You won the game!", ((TextView) over.findViewById(R.id.textWin)).getText().toString());
        String[] order = {"You", "North", "East", "West"};
        int[] totals = {12, 20, 30, 55};
        int[] names = {R.id.textPlayer1Name, R.id.textPlayer2Name, R.id.textPlayer3Name, R.id.textPlayer4Name};
        int[] scores = {R.id.textPlayer1Total, R.id.textPlayer2Total, R.id.textPlayer3Total, R.id.textPlayer4Total};
        for (int i = 0; i < 4; i++) {
            assertEquals(order[i], ((TextView) over.findViewById(names[i])).getText().toString());
            assertEquals(String.valueOf(totals[i]), ((TextView) over.findViewById(scores[i])).getText().toString());
        }
        over.findViewById(R.id.buttonScore).performClick();
        assertEquals(ScoreTableV3.class.getName(), shadowOf(over).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();
    }

    @Test
    public void gameOverTieKeepsAWinner() {
        // Players 0 and 3 tie on 20, so either You or West may take first place; the second place
        // still shows 20, and North's 60 comes last.
        CardGameApplication.getAppPrefsEditor().putInt("Total0", 20).putInt("Total1", 60).putInt("Total2", 30)
                .putInt("Total3", 20).commit();
        ActivityController<GameoverTableV3> controller = Robolectric.buildActivity(GameoverTableV3.class).setup();
        StartupTest.settle(1000);
        GameoverTableV3 over = controller.get();
        String winner = ((TextView) over.findViewById(R.id.textPlayer1Name)).getText().toString();
        assertTrue(winner.equals("You") || winner.equals("West"));
        assertEquals("20", ((TextView) over.findViewById(R.id.textPlayer2Total)).getText().toString());
        assertEquals("60", ((TextView) over.findViewById(R.id.textPlayer4Total)).getText().toString());
    }

    @Test
    public void statisticsShowPercentagesAndClear() {
        // Wins and games are stored for suffixes 00 and 11; nothing is stored for 01, which
        // therefore reads not played.
        CardGameApplication.getAppPrefsEditor().putInt("statWin00", 1).putInt("statTotal00", 4)
                .putInt("statWin11", 2).putInt("statTotal11", 2).commit();
        ActivityController<StatisticTableV3> controller = Robolectric.buildActivity(StatisticTableV3.class).setup();
        StartupTest.settle(1000);
        StatisticTableV3 stats = controller.get();
        assertEquals(View.VISIBLE, stats.findViewById(R.id.statisticsLayout).getVisibility());
        int[] ids = {R.id.textStandWin, R.id.textStandTotal, R.id.textStandPct, R.id.text01Pct,
                R.id.text11Pct, R.id.textTotalWin, R.id.textTotalTotal, R.id.textTotalPct};
        // The game count for 00 shows one lower than stored: 4 stored gives 3 shown and 1/3 =
        // .333; suffix 11 gives 2/2 = 1.000; overall, 1 + 2 = 3 wins over 3 + 2 = 5 games gives
        // .600.
        String[] expected = {"1", "3", ".333", "not played", "1.000", "3", "5", ".600"};
        for (int i = 0; i < ids.length; i++)
            assertEquals(expected[i], ((TextView) stats.findViewById(ids[i])).getText().toString());
        // Clear asks for confirmation; pressing the dialog's positive button removes the stored
        // statistics and updates the shown totals.
        stats.findViewById(R.id.buttonClear).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        StartupTest.settle(500);
        assertFalse(CardGameApplication.getAppPrefs().contains("statWin00"));
        assertEquals("not played", ((TextView) stats.findViewById(R.id.textTotalPct)).getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void statisticsShowWithTheirBackgroundAfterEarlySizeChanges() throws Exception {
        // Writes a small JPEG into the app's private files under the name the screen takes its
        // custom background from.
        try (java.io.OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("customBackground.jpg", 0)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, out);
        }
        // Only create runs first, so both size broadcasts arrive before the activity starts; the
        // screen must still show and keep its bitmap background after those early events.
        ActivityController<StatisticTableV3> controller = Robolectric.buildActivity(StatisticTableV3.class).create();
        for (int i = 0; i < 2; i++)
            CardGameApplication.getLbm().sendBroadcastSync(new Intent("com.quameto.android.hearts.changedConstraint")
                    .putExtra("width", 800).putExtra("height", 480));
        controller.start().resume().visible();
        StartupTest.settle(1000);
        StatisticTableV3 stats = controller.get();
        assertEquals(View.VISIBLE, stats.findViewById(R.id.statisticsLayout).getVisibility());
        assertTrue(stats.getWindow().getDecorView().getBackground() instanceof android.graphics.drawable.BitmapDrawable);
    }

    /** The game-over layout is inflated on a thread of its own. */
    static void awaitLayout(GameoverTableV3 over) {
        int waited = 0;
        // Settles one second per pass and stops once the layout is found or after 100 passes, so a
        // layout that never appears ends the wait and the caller's assertion fails instead of the
        // loop running forever.
        do StartupTest.settle(1000); while (over.findViewById(R.id.gameoverLayout) == null && ++waited < 100);
    }

    @Test
    public void gameOverIsTunedAndShownAfterAPauseBeforeItsLayout() {
        // The pause and resume happen before the background layout is ready, checking that the
        // screen is still sized and shown once the layout arrives.
        ActivityController<GameoverTableV3> controller = Robolectric.buildActivity(GameoverTableV3.class)
                .create().start().resume().pause().resume().visible();
        GameoverTableV3 over = controller.get();
        awaitLayout(over);
        assertEquals(View.VISIBLE, over.findViewById(R.id.gameoverLayout).getVisibility());
        int width = over.findViewById(android.R.id.content).getWidth();
        // The OK button's width is 16.4% of the content width, truncated: for a 480-pixel content
        // view that is (int) 78.72 = 78.
        assertEquals((int) (width * 0.164f), over.findViewById(R.id.buttonOK).getLayoutParams().width);
    }

    @Test
    public void helpShowsTheRulesPage() throws Exception {
        ActivityController<Help> controller = Robolectric.buildActivity(Help.class).setup();
        android.webkit.WebView view = controller.get().findViewById(R.id.view);
        // The rules page is loaded from the English asset folder.
        assertEquals("file:///android_asset/en/index.htm", shadowOf(view).getLastLoadedUrl());
        try (java.util.Scanner page = new java.util.Scanner(controller.get().getAssets().open("en/index.htm"))) {
            // The \A delimiter makes next() return the whole file, so the search covers the
            // complete page text.
            assertTrue(page.useDelimiter("\\A").next().contains("queen of spades"));
        }
        assertNotNull(controller.get().getSupportActionBar());
        // Navigating up must finish the help screen.
        controller.get().onSupportNavigateUp();
        assertTrue(controller.get().isFinishing());
    }

    /** The sound pool, once the sounds asked for so far have been played. */
    static android.media.SoundPool playedSounds() throws Exception {
        // The sound pool is private, so it is reached by reflection: the static soundManager
        // instance, its soundHandler, then that handler's soundPool field.
        java.lang.reflect.Field managerField = SoundManager.class.getDeclaredField("soundManager");
        managerField.setAccessible(true);
        java.lang.reflect.Field handlerField = SoundManager.class.getDeclaredField("soundHandler");
        handlerField.setAccessible(true);
        android.os.Handler handler = (android.os.Handler) handlerField.get(managerField.get(null));
        java.lang.reflect.Field poolField = handler.getClass().getDeclaredField("soundPool");
        poolField.setAccessible(true);
        // Play requests are posted to the handler's looper; idling it runs them before the pool is
        // handed back for checking.
        shadowOf(handler.getLooper()).idle();
        return (android.media.SoundPool) poolField.get(handler);
    }

    @Test
    public void soundsLoadAndPlay() throws Exception {
        SoundManager.initSounds();
        int[] sounds = {R.raw.put_card, R.raw.shuffle, R.raw.undo, R.raw.applause, R.raw.get_card, R.raw.tik,
                R.raw.tak, R.raw.disappointment};
        // Indices 0 to 7 are played and every one of the eight raw sounds must then count as
        // played; the check does not tie an index to a particular sound.
        for (int i = 0; i < sounds.length; i++)
            SoundManager.playSound(i);
        android.media.SoundPool pool = playedSounds();
        for (int sound : sounds)
            assertTrue(shadowOf(pool).wasResourcePlayed(sound));
        SoundManager.cleanup();
    }

    @Test
    public void statsProviderAnswersTheMagicQuery() {
        CardGameApplication.getAppPrefsEditor().putInt("statWin00", 3).putInt("statTotal00", 5).commit();
        // This request path is answered with a cursor whose first column holds JSON text; another
        // path under the same authority returns null.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(
                "content://com.quameto.android.hearts.stats/com.quameto.android.intercom.request/{9d393025-a0c2-4be8-85fa-9690f8f503ec}"),
                null, null, null, null);
        assertNotNull(cursor);
        assertTrue(cursor.moveToFirst());
        // 3 wins over 5 stored games come back as 4 played and 3 solved, the same one-lower game
        // count the statistics screen shows.
        assertTrue(cursor.getString(0).contains("\"totalPlayed\":4,\"totalSolved\":3"));
        cursor.close();
        assertNull(RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(
                "content://com.quameto.android.hearts.stats/other/path"), null, null, null, null));
    }
}
