/*
 * Plays Hearts through the real screens. Each test starts the game from the start screen's Play
 * button and drives it with touches, clicks and fed-back activity results. The helpers build on
 * each other: startGame gives the activity, tap and drag move single cards, pass handles the
 * exchange, playTrick plays one legal card and waits for the trick, and playDeal chains them over
 * a whole deal. Between steps the tests call StartupTest.settle so delayed work can run. Scores
 * are read back from the app preferences where the game stores them.
 */
package com.quameto.android.hearts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HeartsGameTest {

    @Before
    public void consentGivenEarlier() {
        // A true flag makes the end of a deal open the privacy screen, as AdsTest shows, which
        // would break the result sequences these tests expect.
        CardGameApplication.isConsentNeedAsk = false;
    }

    /** Starts the game the way the start screen's Play button does. */
    static ActivityController<HeartsActivity> startGame() {
        ActivityController<StartupV3> startup = Robolectric.buildActivity(StartupV3.class).setup();
        StartupTest.settle(2000);
        // The Play button starts HeartsActivity. Its intent is taken from the start screen and
        // used to build the game, so the game gets the same extras.
        startup.get().findViewById(R.id.buttonPlay).performClick();
        StartupTest.settle(500);
        Intent play = shadowOf(startup.get()).getNextStartedActivity();
        assertEquals(HeartsActivity.class.getName(), play.getComponent().getClassName());
        ActivityController<HeartsActivity> game = Robolectric.buildActivity(HeartsActivity.class, play).setup();
        StartupTest.settle(3000);
        return game;
    }

    /** Taps the card with a finger in the middle of the part of it that shows in the hand. */
    static void tap(HeartsActivity game, SolitaireCardRef card) {
        int[] at = new int[2];
        card._imageView.getLocationOnScreen(at);
        // Overlapping cards show only the hand's face-up shift, so the visible strip is the
        // smaller of that shift and the card width. For example, width 100 and shift 40 put the
        // tap 20 pixels in from the card's left edge, on this card and not the one lying over it.
        float shown = Math.min(card._imageView.getWidth(), game.dealedDecks[3]._shiftFacedX);
        float x = at[0] + shown / 2, y = at[1] + card._imageView.getHeight() / 2f;
        // Events go through the decor view so the whole window touch path runs.
        View window = game.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        StartupTest.settle(1000);
    }

    static void pass(HeartsActivity game) {
        // There is nothing to do when there is no exchange, or when _passTo is 3, the no-exchange
        // deal that startNewDeal sets with _exchangeType 0.
        if (!game.exchangeState || game._passTo == 3)
            return;
        for (int i = 0; i < 3; i++) {
            // The pass button stays hidden until the third card is chosen. Each tap takes whatever
            // card is first in the hand at that moment.
            assertEquals(View.GONE, game.passButton.getVisibility());
            tap(game, (SolitaireCardRef) game.dealedDecks[3]._cards.get(0));
        }
        assertEquals(View.VISIBLE, game.passButton.getVisibility());
        game.passButton.performClick();
        StartupTest.settle(1000);
    }

    static void playTrick(HeartsActivity game) {
        // Player 3 is the human. The first card legalCards allows is played, and the wait lets the
        // computer players finish the trick.
        SolitaireCardRef card = game.legalCards(3).get(0);
        assertTrue(game.isHumanMoveAcceptable(card));
        tap(game, card);
        StartupTest.settle(4000);
    }

    /** Passes, then plays the human's cards until the deal is scored. */
    static void playDeal(HeartsActivity game) {
        pass(game);
        // 13 tricks are played, one per card of a full hand.
        for (int trick = 0; trick < 13; trick++)
            playTrick(game);
    }

    static List<String> hand(HeartsActivity game, int player) {
        List<String> cards = new ArrayList<>();
        // Descriptions make hands comparable as plain string lists.
        for (Object card : game.dealedDecks[player]._cards)
            cards.add(((SolitaireCardRef) card).toDescription());
        return cards;
    }

    @Test
    public void dealIsPlayedScoredAndFollowedByTheNextDeal() {
        HeartsActivity game = startGame().get();
        assertEquals(View.VISIBLE, game.findViewById(R.id.rootLayout).getVisibility());
        for (int p = 0; p < 4; p++)
            assertEquals(13, game.dealedDecks[p]._cards.size());
        // The first deal starts with _passTo 0, which passes to the left.
        assertEquals(0, game._passTo);
        playDeal(game);

        assertTrue(game.isDealFinished);
        int points = 0;
        for (int p = 0; p < 4; p++) {
            points += game.pointsByTurn[p];
            // Each player's deal points are stored both per deal, under Score<p>Turn0 for the
            // first deal, and as a running Total<p>.
            assertEquals(game.pointsByTurn[p], CardGameApplication.getAppPrefs().getInt("Score" + p + "Turn0", -1));
            assertEquals(game.pointsByTurn[p], CardGameApplication.getAppPrefs().getInt("Total" + p, -1));
        }
        // A deal gives 26 points. HeartsRulesTest shows that shooting the moon gives 26 to each of
        // the other three (78) or takes 26 from the shooter (-26).
        assertTrue(points == 26 || points == 78 || points == -26);
        assertEquals(1, CardGameApplication.getAppPrefs().getInt("Turns", 0));
        int shown = 0;
        for (SolitaireDeckRef end : game.endDecks)
            shown += end._cards.size();
        // End decks show only point cards, and a deal holds 14 of them: 13 hearts and the queen of
        // spades.
        assertEquals(14, shown);

        StartupTest.settle(6000);
        ShadowActivity.IntentForResult table = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(ScoreTableV3.class.getName(), table.intent.getComponent().getClassName());
        // 16058 is the score table's request code. 16059 is used once the game is complete.
        assertEquals(16058, table.requestCode);
        shadowOf(game).receiveResult(table.intent, Activity.RESULT_OK, null);
        StartupTest.settle(2000);
        // The OK result starts the next deal: an exchange again, now with _passTo 1, and a fresh
        // 13-card hand.
        assertFalse(game.isDealFinished);
        assertTrue(game.exchangeState);
        assertEquals(1, game._passTo);
        assertEquals(13, game.dealedDecks[3]._cards.size());
    }

    @Test
    public void wholeGameEndsWithTheNewGameDialog() {
        // a player who bought the removal of ads: set by the test only
        CardGameApplication.getAppPrefsEditor().putString("endScore", "0").putInt("HeartssolExists", 1).commit();
        CardGameApplication.getLbm().sendBroadcast(new Intent("com.quameto.hearts.billing.purchases.updated"));
        HeartsActivity game = startGame().get();
        // The loop is capped at 30 deals, so a game that never completes fails the assertion below
        // instead of running on.
        for (int deal = 0; deal < 30 && !game.isGameCompleted; deal++) {
            playDeal(game);
            StartupTest.settle(6000);
            ShadowActivity.IntentForResult table = shadowOf(game).getNextStartedActivityForResult();
            // Only the deal that completes the game returns code 16059.
            assertEquals(game.isGameCompleted ? 16059 : 16058, table.requestCode);
            shadowOf(game).receiveResult(table.intent, Activity.RESULT_OK, null);
            StartupTest.settle(2000);
        }
        assertTrue(game.isGameCompleted);
        assertTrue(game.isMaxPointsReached());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        int total = 0;
        for (int p = 0; p < 4; p++)
            total += CardGameApplication.getAppPrefs().getInt("Total" + p, 0);
        // Every deal's points add up to 26, 78 or -26 as in the first test, so the sum of the
        // totals is a multiple of 26.
        assertEquals(0, total % 26);
    }

    @Test
    public void passingMovesThreeCardsEachWay() {
        HeartsActivity game = startGame().get();
        List<String> human = hand(game, 3);
        List<String> west = hand(game, 0);
        pass(game);
        assertFalse(game.exchangeState);
        List<String> given = new ArrayList<>(human);
        // Removing the current hand leaves the three cards that were passed away.
        given.removeAll(hand(game, 3));
        assertEquals(3, given.size());
        List<String> westGot = hand(game, 0);
        // West may already have played a card to the table after the pass, so its top table card
        // counts as received.
        if (game.tableDecks[0].getTopCard() != null)
            westGot.add(game.tableDecks[0].getTopCard().toDescription());
        westGot.removeAll(west);
        // the human passes to the left, west
        assertTrue(westGot.containsAll(given));
        // The human may also have played a card already, so hand plus table still make 13.
        assertEquals(13, hand(game, 3).size() + game.tableDecks[3]._cards.size());
        assertEquals(3, game.storedCardsForExchange.length);
        // the two of clubs led the first trick
        SolitaireCardRef lead = game.tableDecks[game.turnStartDeck].getTopCard();
        // The lead is null if no card lies on the leading player's table deck yet.
        if (lead != null)
            assertTrue(D.IS_CLUBS_2(lead));
    }

    static void drag(HeartsActivity game, SolitaireCardRef card, int x, int y) {
        // clickedView is set directly and onTouchEvent is called without dispatching, so the drag
        // goes straight to the game's own handler. The down point is 5 pixels inside the card's
        // layout position.
        game.clickedView = card._imageView;
        android.widget.AbsoluteLayout.LayoutParams at = card._imageView._params;
        long now = SystemClock.uptimeMillis();
        game.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x + 5, at.y + 5, 0));
        game.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        game.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        StartupTest.settle(1000);
    }

    @Test
    public void cardsAreDraggedToTheTable() {
        // The setting is stored before the game starts, so the game reads it, and the cards are
        // then moved by dragging.
        CardGameApplication.getAppPrefsEditor().putBoolean("touchControl", false).commit();
        HeartsActivity game = startGame().get();
        for (int i = 0; i < 3; i++)
            drag(game, (SolitaireCardRef) game.dealedDecks[3]._cards.get(0), CardGameActivity.tableCenterX, CardGameActivity.tableCenterY);
        // Three drags to the table center fill each exchange deck with one card.
        for (SolitaireDeckRef exchange : game.exchangeDecks)
            assertEquals(1, exchange._cards.size());
        game.passButton.performClick();
        StartupTest.settle(1000);
        SolitaireCardRef illegal = null;
        // Keeps the last card of the hand that is not legal. No such card exists when every card
        // may be played.
        for (Object card : game.dealedDecks[3]._cards)
            if (!game.legalCards(3).contains(card))
                illegal = (SolitaireCardRef) card;
        if (illegal != null) {
            drag(game, illegal, CardGameActivity.tableCenterX, CardGameActivity.tableCenterY);
            // A dragged illegal card stays in the hand.
            assertSame(game.dealedDecks[3], illegal._deckRef);
        }
        SolitaireCardRef legal = game.legalCards(3).get(0);
        drag(game, legal, CardGameActivity.tableCenterX, CardGameActivity.tableCenterY);
        assertSame(game.tableDecks[3], legal._deckRef);
    }

    @Test
    public void gameLeftRightAfterPassingIsResumed() {
        // a deal whose two of clubs lies with a computer player after the pass
        D.forcedSeed = 3;
        // The resumed game reads this setting back as an end score of 150.
        CardGameApplication.getAppPrefsEditor().putString("endScore", "2").commit();
        ActivityController<HeartsActivity> controller = startGame();
        // The seed is reset right after starting, so only this deal uses the fixed seed.
        D.forcedSeed = -1;
        HeartsActivity game = controller.get();
        pass(game);
        // A computer player leads, so the resumed game must still make its moves.
        assertNotEquals(3, game.turnStartDeck);
        List<String> human = hand(game, 3);
        // The activity is destroyed after the pass, and a new one is built with no intent, as on a
        // relaunch.
        controller.pause().stop().destroy();

        ActivityController<HeartsActivity> again = Robolectric.buildActivity(HeartsActivity.class).setup();
        StartupTest.settle(3000);
        HeartsActivity resumed = again.get();
        assertEquals(human, hand(resumed, 3));
        // The resumed deal keeps _passTo 0 and does not repeat the exchange.
        assertEquals(0, resumed._passTo);
        assertEquals(150, resumed._endScore);
        assertFalse(resumed.exchangeState);
        playTrick(resumed);
        // West has played its card of the trick after the resume.
        assertEquals(12, resumed.dealedDecks[0]._cards.size());
    }

    @Test
    public void menuOpensTheChosenScreenAfterCollapsing() {
        HeartsActivity game = startGame().get();
        View grip = game.findViewById(R.id.gripButton);
        grip.performClick();
        assertTrue(game.mMenu.isActive());
        View buttons = game.findViewById(R.id.buttonsFlex);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        ((android.view.ViewGroup) buttons).getChildAt(4).performClick();
        // Button 4 collapses the menu at once. Statistics opens only after the wait, with no
        // result requested.
        assertFalse(game.mMenu.isActive());
        StartupTest.settle(500);
        Intent statistics = shadowOf(game).getNextStartedActivity();
        assertEquals(StatisticTableV3.class.getName(), statistics.getComponent().getClassName());

        // Button 3 opens settings for a result under 15083, the same code AdsTest sees for the
        // shop.
        grip.performClick();
        ((android.view.ViewGroup) buttons).getChildAt(3).performClick();
        StartupTest.settle(500);
        ShadowActivity.IntentForResult settings = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(SettingsActivityV2.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(15083, settings.requestCode);

        grip.performClick();
        android.graphics.Rect hand = new android.graphics.Rect();
        game.dealedDecks[3].getRect(hand);
        View root = game.findViewById(R.id.rootLayout);
        long now = SystemClock.uptimeMillis();
        // A tap on the hand while the menu is open leaves it open. A touch on the table center
        // closes it.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, hand.centerX(), hand.centerY(), 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, hand.centerX(), hand.centerY(), 0));
        assertTrue(game.mMenu.isActive());
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, CardGameActivity.tableCenterX,
                CardGameActivity.tableCenterY, 0));
        assertFalse(game.mMenu.isActive());
        StartupTest.settle(500);

        // Button 0 shows a dialog.
        grip.performClick();
        ((android.view.ViewGroup) buttons).getChildAt(0).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
