package com.quameto.android.hearts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HeartsGameTest {

    /** Starts the game the way the start screen's Play button does. */
    static ActivityController<HeartsActivity> startGame() {
        ActivityController<StartupV3> startup = Robolectric.buildActivity(StartupV3.class).setup();
        StartupTest.settle(2000);
        startup.get().findViewById(R.id.buttonPlay).performClick();
        StartupTest.settle(500);
        Intent play = shadowOf(startup.get()).getNextStartedActivity();
        assertEquals(HeartsActivity.class.getName(), play.getComponent().getClassName());
        ActivityController<HeartsActivity> game = Robolectric.buildActivity(HeartsActivity.class, play).setup();
        StartupTest.settle(3000);
        return game;
    }

    static void tap(HeartsActivity game, SolitaireCardRef card) {
        game.clickedView = card._imageView;
        long now = SystemClock.uptimeMillis();
        game.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        game.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        StartupTest.settle(1000);
    }

    /** Plays the human's cards until the deal is scored. */
    static void playDeal(HeartsActivity game) {
        if (game.exchangeState && game._passTo != 3) {
            for (int i = 0; i < 3; i++)
                tap(game, (SolitaireCardRef) game.dealedDecks[3]._cards.get(0));
            assertEquals(View.VISIBLE, game.passButton.getVisibility());
            game.passButton.performClick();
            StartupTest.settle(1000);
        }
        for (int trick = 0; trick < 13; trick++) {
            assertTrue(game.isHumanMoveAcceptable(game.legalCards(3).get(0)));
            tap(game, game.legalCards(3).get(0));
            StartupTest.settle(4000);
        }
    }

    @Test
    public void playsWholeDeal() {
        HeartsActivity game = startGame().get();
        assertEquals(View.VISIBLE, game.findViewById(R.id.rootLayout).getVisibility());
        for (int p = 0; p < 4; p++)
            assertEquals(13, game.dealedDecks[p]._cards.size());
        playDeal(game);
        assertTrue(game.isDealFinished);
        int points = 0;
        for (int p = 0; p < 4; p++)
            points += game.pointsByTurn[p];
        assertTrue(points == 26 || points == 78 || points == -26);
        assertEquals(14, game.endDecks[0]._cards.size() + game.endDecks[1]._cards.size()
                + game.endDecks[2]._cards.size() + game.endDecks[3]._cards.size());
        StartupTest.settle(6000);
        Intent table = shadowOf(game).getNextStartedActivity();
        assertNotNull(table);
        System.out.println(table);
    }
}
