/*
 * Checks single Hearts rules by building hands and table cards directly instead of dealing.
 * startPlaying starts a real game, empties every deck and clears the exchange, first-trick and
 * broken-hearts flags. Each test then sets only the state it needs, adds cards with give and calls
 * one game method such as legalCards, onCardClick, autoHomeMove, finishDeal or chooseCard. Player
 * 3 is the human, 0 west, 1 north and 2 east, and a trick's cards lie on tableDecks under the same
 * numbers.
 */
package com.quameto.android.hearts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HeartsRulesTest {
    /**
     * Values run from ACE 0 to KING 12, so a pip card's value is its rank minus one: CLUBS, 1 is
     * the two of clubs.
     */
    static final int CLUBS = 0, DIAMONDS = 1, HEARTS = 2, SPADES = 3;
    static final int ACE = 0, QUEEN = 11, KING = 12, JACK = 10;
    HeartsActivity game;

    @Before
    public void startPlaying() {
        CardGameApplication.isConsentNeedAsk = false;
        game = HeartsGameTest.startGame().get();
        game.cleanDecks();
        game.exchangeState = false;
        game.isFirstTurn = false;
        game.isHeartBroken = false;
    }

    SolitaireCardRef card(int suit, int value) {
        // The card is made with the game's current _aceLowest, so that flag must be set before
        // give is called.
        SolitaireCardRef card = new SolitaireCardRef(suit, value, 0, 0, true, game, game._aceLowest);
        card._valueWeight = game.cardPoints(card);
        return card;
    }

    /** Cards given as suit, value pairs. */
    List<SolitaireCardRef> give(SolitaireDeckRef deck, int... suitsAndValues) {
        // Pairs are read in order, and an odd trailing value is dropped by the integer division.
        SolitaireCardRef[] cards = new SolitaireCardRef[suitsAndValues.length / 2];
        for (int i = 0; i < cards.length; i++) {
            cards[i] = card(suitsAndValues[2 * i], suitsAndValues[2 * i + 1]);
            deck.addCard(cards[i]);
        }
        return Arrays.asList(cards);
    }

    @Test
    public void playerFollowsSuitWhenHeCan() {
        // West led a diamond and north and east followed. The human holds one diamond, so only it
        // is legal.
        game.turnStartDeck = 0;
        give(game.tableDecks[0], DIAMONDS, 4);
        List<SolitaireCardRef> hand = give(game.dealedDecks[3], DIAMONDS, 8, SPADES, 2, HEARTS, 3);
        give(game.dealedDecks[0], CLUBS, 5);
        give(game.tableDecks[1], DIAMONDS, 9);
        give(game.tableDecks[2], DIAMONDS, 10);
        assertEquals(List.of(hand.get(0)), game.legalCards(3));
        assertFalse(game.isHumanMoveAcceptable(hand.get(1)));
        // Clicking the illegal spade leaves all three cards in the hand.
        game.onCardClick(hand.get(1));
        assertEquals(3, game.dealedDecks[3]._cards.size());

        game.dealedDecks[3].clear();
        List<SolitaireCardRef> voidHand = give(game.dealedDecks[3], SPADES, 2, HEARTS, 3);
        // With no diamond every card is legal, hearts included.
        assertEquals(voidHand, game.legalCards(3));
    }

    @Test
    public void heartsAreLedOnlyOnceBroken() {
        game.turnStartDeck = 3;
        List<SolitaireCardRef> hand = give(game.dealedDecks[3], HEARTS, 3, CLUBS, 6);
        // With hearts unbroken only the club may lead. Once hearts are broken, both may.
        assertEquals(List.of(hand.get(1)), game.legalCards(3));
        game.isHeartBroken = true;
        assertEquals(hand, game.legalCards(3));

        game.isHeartBroken = false;
        game.dealedDecks[3].clear();
        List<SolitaireCardRef> onlyHearts = give(game.dealedDecks[3], HEARTS, 3, HEARTS, 9);
        // A hand of only hearts may lead them even while hearts are unbroken.
        assertEquals(onlyHearts, game.legalCards(3));
    }

    @Test
    public void queenOfSpadesBreaksHeartsOnlyWithTheRule() {
        for (boolean queenBreaks : new boolean[]{false, true}) {
            game.cleanDecks();
            game._queenBreaks = queenBreaks;
            game.isHeartBroken = false;
            // East leads a spade and the human plays second, while west and north still hold cards
            // to follow.
            game.turnStartDeck = 2;
            give(game.dealedDecks[0], CLUBS, 2);
            give(game.dealedDecks[1], CLUBS, 3);
            give(game.tableDecks[2], SPADES, 4);
            SolitaireCardRef queen = give(game.dealedDecks[3], SPADES, QUEEN).get(0);
            game.onCardClick(queen);
            assertSame(game.tableDecks[3], queen._deckRef);
            // Hearts count as broken by the queen only when _queenBreaks is set.
            assertEquals(queenBreaks, game.isHeartBroken);
        }
    }

    @Test
    public void firstTrickTakesNoPointsUnlessNothingElseCanBePlayed() {
        game.isFirstTurn = true;
        game.turnStartDeck = 3;
        List<SolitaireCardRef> leader = give(game.dealedDecks[3], DIAMONDS, 3, CLUBS, 1);
        // On the first trick the leader must play the two of clubs.
        assertEquals(List.of(leader.get(1)), game.legalCards(3));

        game.cleanDecks();
        game.turnStartDeck = 0;
        give(game.tableDecks[0], CLUBS, 1);
        List<SolitaireCardRef> hand = give(game.dealedDecks[3], HEARTS, 3, SPADES, QUEEN, DIAMONDS, 2);
        // Void in clubs on the first trick, the human may not discard the heart or the queen,
        // which leaves only the diamond.
        assertEquals(List.of(hand.get(2)), game.legalCards(3));
        game.dealedDecks[3].clear();
        List<SolitaireCardRef> onlyPoints = give(game.dealedDecks[3], HEARTS, 3, SPADES, QUEEN);
        // With nothing but point cards, both become legal.
        assertEquals(onlyPoints, game.legalCards(3));
    }

    @Test
    public void highestCardOfTheLedSuitWinsWithAcesHighOrLow() {
        for (boolean aceLow : new boolean[]{false, true}) {
            game.cleanDecks();
            game._aceLowest = aceLow;
            for (int p = 0; p < 4; p++)
                give(game.dealedDecks[p], DIAMONDS, 5);
            give(game.tableDecks[0], CLUBS, 3);
            give(game.tableDecks[1], CLUBS, KING);
            give(game.tableDecks[2], HEARTS, ACE);
            // West led a club, north plays the king, east the ace of hearts off suit, and the
            // human the ace of clubs. With aces high the human's ace wins; with aces low north's
            // king does. The winner leads next and takes all four cards.
            give(game.tableDecks[3], CLUBS, ACE);
            game.autoHomeMove(0);
            int winner = aceLow ? 1 : 3;
            assertEquals(winner, game.turnStartDeck);
            assertEquals(4, game.homeDecks[winner]._cards.size());
        }
        // a led low ace that nobody follows wins too
        game.cleanDecks();
        for (int p = 0; p < 4; p++)
            give(game.dealedDecks[p], DIAMONDS, 5);
        give(game.tableDecks[0], HEARTS, 5);
        // _aceLowest is still true from the last loop pass. North led the ace of clubs and nobody
        // followed, so it wins.
        give(game.tableDecks[1], CLUBS, ACE);
        give(game.tableDecks[2], HEARTS, 7);
        give(game.tableDecks[3], DIAMONDS, 6);
        game.calculateAddScores(1);
        assertEquals(View.VISIBLE, game.findViewById(R.id.north_scores_add).getVisibility());
        game.autoHomeMove(1);
        assertEquals(1, game.turnStartDeck);
    }

    /** The human took every heart and the queen; west took the jack of diamonds. */
    int[] scoreMoonDeal(boolean moonType, boolean omnibus) {
        game.cleanDecks();
        game._moonType = moonType;
        game._omnibus = omnibus;
        // Clearing the preferences makes every total start at zero.
        CardGameApplication.getAppPrefsEditor().clear().commit();
        for (int value = 0; value < 13; value++)
            give(game.homeDecks[3], HEARTS, value);
        give(game.homeDecks[3], SPADES, QUEEN);
        give(game.homeDecks[0], DIAMONDS, JACK);
        give(game.homeDecks[1], CLUBS, 4);
        game.finishDeal();
        // A copy is returned because the next call rewrites pointsByTurn.
        return game.pointsByTurn.clone();
    }

    @Test
    public void shootingTheMoonScoresEitherWay() {
        // With _moonType set, each other player gets 26. Without it, the human loses 26.
        assertEquals(List.of(26, 26, 26, 0), toList(scoreMoonDeal(true, false)));
        assertEquals(List.of(0, 0, 0, -26), toList(scoreMoonDeal(false, false)));
        // endDecks show the point cards taken: the human's 14 and none for north.
        assertEquals(14, game.endDecks[3]._cards.size());
        assertEquals(0, game.endDecks[1]._cards.size());
    }

    @Test
    public void omnibusJackOfDiamondsTakesTenOff() {
        // Omnibus takes 10 off west's 26 for the jack of diamonds, giving 16.
        assertEquals(List.of(16, 26, 26, 0), toList(scoreMoonDeal(true, true)));
        game.cleanDecks();
        CardGameApplication.getAppPrefsEditor().clear().commit();
        give(game.homeDecks[2], HEARTS, 4, DIAMONDS, JACK);
        give(game.homeDecks[1], SPADES, QUEEN);
        game.finishDeal();
        // _omnibus is still set from the call above. East scores one heart minus 10 for the jack,
        // giving -9, and north gets 13 for the queen.
        assertEquals(List.of(0, 13, -9, 0), toList(game.pointsByTurn));
    }

    @Test
    public void gameEndsAtTheEndScoreAndTheLowestWins() throws Exception {
        game._endScore = 50;
        // West, at 45, takes five hearts and reaches the end score of 50. The human and north
        // share the lowest total of 10, and the human counts as the winner.
        CardGameApplication.getAppPrefsEditor().putInt("Total0", 45).putInt("Total1", 10).putInt("Total2", 30)
                .putInt("Total3", 10).commit();
        give(game.homeDecks[0], HEARTS, 2, HEARTS, 3, HEARTS, 4, HEARTS, 5, HEARTS, 6);
        game.finishDeal();
        assertTrue(game.isGameCompleted);
        assertTrue(game.isHumanWinGame());
        assertTrue(shadowOf(ScreensTest.playedSounds()).wasResourcePlayed(R.raw.applause));
        assertEquals(50, CardGameApplication.getAppPrefs().getInt("Total0", 0));

        StartupTest.settle(6000);
        ShadowActivity.IntentForResult over = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(GameoverTableV3.class.getName(), over.intent.getComponent().getClassName());
        // Game over uses request code 16059. After its result, the new-game dialog shows.
        assertEquals(16059, over.requestCode);
        assertTrue(over.intent.getBooleanExtra("isHumanWinGame_extras", false));
        // The win is recorded under statWin00 as 1.
        assertEquals(1, CardGameApplication.getAppPrefs().getInt("statWin00", 0));
        shadowOf(game).receiveResult(over.intent, Activity.RESULT_OK, null);
        StartupTest.settle(500);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void passDirectionTurnsEachDeal() {
        int[][] receivers = {{0, 1, 2, 3}, {1, 2, 3, 0}, {2, 3, 0, 1}};
        for (int passTo = 0; passTo < 3; passTo++) {
            game._passTo = passTo;
            // passReceiver(p) is row passTo at index (p + 1) % 4, so it gives p + 1, p + 2 or p +
            // 3 mod 4. For example, passTo 1 and p 3 give receivers[1][0] = 1.
            for (int p = 0; p < 4; p++)
                assertEquals(receivers[passTo][(p + 1) % 4], game.passReceiver(p));
        }
        game._exchangeType = 0;
        game._passTo = 2;
        game.startNewDeal();
        // With _exchangeType 0, the deal after _passTo 2 gets _passTo 3, which has no exchange.
        assertEquals(3, game._passTo);
        assertFalse(game.exchangeState);
        game._exchangeType = 1;
        game._passTo = 0;
        game.startNewDeal();
        // With _exchangeType 1, the direction stays at 0 from deal to deal.
        assertEquals(0, game._passTo);
    }

    @Test
    public void computerPlayersPlayByTheirLevel() {
        game.turnStartDeck = 3;
        give(game.tableDecks[3], CLUBS, 9);
        List<SolitaireCardRef> west = give(game.dealedDecks[0], CLUBS, 4, CLUBS, KING, HEARTS, 5);
        game.playerLevels[0] = 1;
        // At level 1, west plays its club of value 4 under the led value 9 instead of the king.
        assertSame(west.get(0), game.chooseCard(0));
        List<SolitaireCardRef> north = give(game.dealedDecks[1], SPADES, QUEEN, HEARTS, KING, DIAMONDS, 2);
        game.playerLevels[1] = 1;
        // Void in clubs, north at level 1 discards the queen of spades.
        assertSame(north.get(0), game.chooseCard(1));
        give(game.tableDecks[0], CLUBS, 4);
        give(game.tableDecks[1], DIAMONDS, 2);
        List<SolitaireCardRef> east = give(game.dealedDecks[2], CLUBS, 2, CLUBS, ACE);
        game.playerLevels[2] = 2;
        // With clubs of value 9 and 4 and a diamond on the table, east at level 2 plays the ace of
        // clubs rather than its other club.
        assertSame(east.get(1), game.chooseCard(2));
        game.playerLevels[2] = 0;
        // Level 0 is only required to pick a legal card, and this is checked on 20 calls.
        for (int i = 0; i < 20; i++)
            assertTrue(game.legalCards(2).contains(game.chooseCard(2)));
    }

    static List<Integer> toList(int[] values) {
        // The values are boxed so the arrays compare with List.of in assertEquals.
        return Arrays.stream(values).boxed().collect(java.util.stream.Collectors.toList());
    }
}
