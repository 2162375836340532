package com.quameto.android.hearts;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

/**
 * The game of Hearts against three computer players: west (0), north (1) and east (2); the human
 * is 3. Play goes clockwise, 3 to 0 to 1 to 2. Decks in _allDecks: the table drop target, 4 dealt
 * hands, 4 table places, 4 home piles, 4 end piles for the taken point cards, 3 exchange places.
 */
public class HeartsActivity extends CardGameActivity {
    private static final int BASE = 0, BASE_OPENED = 1, HOME = 2, DEALED = 3, EXCHANGE = 5, FAKE = 6, END = 7;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        PREFIX = "Hearts";
        CARDS_COUNT = 52;
        VALUES_COUNT = 13;
        SUITS_COUNT = 4;
        DEALED_DECKS = 4;
        TABLE_DECKS = 4;
        END_DECKS = 4;
        HOME_DECKS = 4;
        EXCHANGE_DECKS = 3;
        DECKS_GAP_Y = 10;
        totalPoints = new int[4];
        pointsByTurn = new int[4];
        playerLevels = new byte[3];
        super.onCreate(savedInstanceState);
    }

    /**
     * Creates the decks on the first call. Later calls, on a new screen size, only move them.
     */
    @Override
    void onCreateDecks() {
        if (allDecks != null) {
            tableFakeDeck = addDeck(FAKE);
            dealedDecks = addDecks(DEALED_DECKS, DEALED);
            tableDecks = addDecks(TABLE_DECKS, TABLE_DECKS);
            homeDecks = addDecks(HOME_DECKS, HOME);
            endDecks = addDecks(END_DECKS, END);
            exchangeDecks = addDecks(EXCHANGE_DECKS, EXCHANGE);
            baseDeck = new SolitaireDeckRef(0, 0, BASE, this);
            openedBaseDeck = new SolitaireDeckRef(0, 0, BASE_OPENED, this);
            for (SolitaireDeckRef deck : allDecks) {
                deck._acceptsCards = deck == tableFakeDeck || deck._deckType == EXCHANGE || deck == dealedDecks[3];
                deck._dragEnabled = deck._deckType == EXCHANGE || deck == dealedDecks[3];
            }
        }
        placeDecks();
    }

    private SolitaireDeckRef addDeck(int type) {
        SolitaireDeckRef deck = new SolitaireDeckRef(0, 0, type, this);
        allDecks.add(deck);
        return deck;
    }

    private SolitaireDeckRef[] addDecks(int count, int type) {
        SolitaireDeckRef[] decks = new SolitaireDeckRef[count];
        for (int i = 0; i < count; i++)
            decks[i] = addDeck(type);
        return decks;
    }

    /**
     * Computer hands sit at the players' places and the home piles just off the screen past them,
     * so that taken tricks leave the table and stay out of sight. The table places lie around the
     * table centre, the exchange places in a row above it, and the end piles fan out beside each
     * player, east's leftwards, clear of the hand and of the avatars, names and scores.
     */
    private void placeDecks() {
        int w = CARD_WIDTH, h = CARD_HEIGHT;
        int cx = tableCenterX, cy = tableCenterY;
        int[][] players = {{0, cy - h / 2}, {cx - w / 2, 0}, {SCREEN_WIDTH - w, cy - h / 2}, {cx - w / 2, playerCardsY}};
        int[][] homes = {{-w, cy - h / 2}, {cx - w / 2, -h}, {SCREEN_WIDTH, cy - h / 2}, {cx - w / 2, SCREEN_HEIGHT}};
        int[][] table = {{cx - w * 8 / 5, cy - h / 2}, {cx - w / 2, cy - h - DECKS_GAP_Y}, {cx + w * 3 / 5, cy - h / 2},
                {cx - w / 2, cy + DECKS_GAP_Y}};
        int[][] ends = {{w, cy - h / 2}, {cx + w, 0}, {SCREEN_WIDTH - 2 * w, cy - h / 2}, {cx - 2 * w, playerCardsY - h}};
        tableFakeDeck.applyNewCoord(cx - w / 2, cy - h / 2);
        for (int i = 0; i < 4; i++) {
            dealedDecks[i].applyNewCoord(players[i][0], players[i][1]);
            homeDecks[i].applyNewCoord(homes[i][0], homes[i][1]);
            tableDecks[i].applyNewCoord(table[i][0], table[i][1]);
            endDecks[i]._shiftFacedX = w * (i == 2 ? -0.3f : 0.3f);
            endDecks[i].applyNewCoord(ends[i][0], ends[i][1]);
        }
        for (int i = 0; i < EXCHANGE_DECKS; i++)
            exchangeDecks[i].applyNewCoord(cx - w * 8 / 5 + i * w * 11 / 10, cy - h / 2);
        baseDeck.applyNewCoord(cx - w / 2, cy - h / 2);
        openedBaseDeck.applyNewCoord(cx - w / 2, cy - h / 2);
    }

    @Override
    void onCreateAllCards() {
        for (int suit = 0; suit < SUITS_COUNT; suit++)
            for (int value = 0; value < VALUES_COUNT; value++)
                openedBaseDeck.addCard(new SolitaireCardRef(suit, value, openedBaseDeck._originX,
                        openedBaseDeck._originY, false, this, _aceLowest));
    }

    /**
     * Deals the shuffled base deck round the table, 13 cards each; only the human's are shown.
     */
    @Override
    void onDealCards() {
        for (int i = 0; baseDeck._cards.size() > 0; i++) {
            SolitaireCardRef card = baseDeck.getTopCard();
            card._isFacedUp = i % 4 == 3;
            card.setAnimationDelay(i * 20L);
            baseDeck.moveCard(card, dealedDecks[i % 4]);
        }
        setValueWeights();
        arrangeDeckCards(dealedDecks[3]);
        spreadUserDeck();
        // the pass direction of this deal is set after dealing
        mainLayout.post(this::updateExchangeState);
    }

    /**
     * A card's weight is its points: a heart 1, the queen of spades 13, the jack of diamonds -10
     * with the omnibus rule.
     */
    @Override
    void setValueWeights() {
        for (SolitaireDeckRef deck : _allDecks)
            for (Object card : deck._cards)
                ((SolitaireCardRef) card)._valueWeight = cardPoints((SolitaireCardRef) card);
    }

    int cardPoints(SolitaireCardRef card) {
        if (card._suit == 2)
            return 1;
        if (D.IS_SPADES_QUEEN(card))
            return 13;
        return _omnibus && D.IS_DIAMONDS_JACK(card) ? -10 : 0;
    }

    /**
     * The receiver of each player's passed cards: to the left (clockwise, the next index), across
     * or to the right for _passTo 0, 1 and 2.
     */
    int passReceiver(int player) {
        return (player + _passTo + 1) % 4;
    }

    /**
     * Passes the three chosen cards of every player, then the holder of the two of clubs leads.
     */
    @Override
    void passCards() {
        if (_passTo != 3) {
            List<List<SolitaireCardRef>> passed = new ArrayList<>();
            for (int p = 0; p < 3; p++)
                passed.add(chooseCardsToPass(p));
            List<SolitaireCardRef> human = new ArrayList<>();
            for (SolitaireDeckRef deck : exchangeDecks)
                if (deck.getTopCard() != null)
                    human.add(deck.getTopCard());
            if (human.size() < EXCHANGE_DECKS)
                return;
            passed.add(human);
            List<SolitaireCardRef> received = new ArrayList<>();
            for (int p = 0; p < 4; p++) {
                int receiver = passReceiver(p);
                for (SolitaireCardRef card : passed.get(p)) {
                    card._isFacedUp = receiver == 3;
                    card._deckRef.moveCard(card, dealedDecks[receiver]);
                    if (receiver == 3)
                        received.add(card);
                }
            }
            storedCardsForExchange = received.toArray(new SolitaireCardRef[0]);
            isShowGottenCards = true;
        }
        exchangeState = false;
        isFirstTurn = true;
        for (int p = 0; p < 4; p++)
            for (Object card : dealedDecks[p]._cards)
                if (D.IS_CLUBS_2((SolitaireCardRef) card))
                    turnStartDeck = p;
        arrangeDeckCards(dealedDecks[3]);
        spreadUserDeck();
        updateExchangeState();
        playDecksBeforeHuman();
        saveUndo();
    }

    /**
     * Level 0 passes at random; the others pass their most dangerous cards: the high spades, then
     * the highest hearts, then the highest cards.
     */
    List<SolitaireCardRef> chooseCardsToPass(int player) {
        List<SolitaireCardRef> hand = new ArrayList<>();
        for (Object card : dealedDecks[player]._cards)
            hand.add((SolitaireCardRef) card);
        if (playerLevels[player] == 0)
            Collections.shuffle(hand, random);
        else
            hand.sort(Comparator.comparingInt(this::passDanger).reversed());
        return new ArrayList<>(hand.subList(0, EXCHANGE_DECKS));
    }

    private int passDanger(SolitaireCardRef card) {
        boolean highSpade = card._suit == 3 && card._realValue >= 11;
        return (highSpade ? 100 : card._suit == 2 ? 50 : 0) + card._realValue;
    }

    /**
     * Shows the arrow of the pass direction on the table and the Pass button once three cards are
     * chosen.
     */
    void updateExchangeState() {
        boolean passing = exchangeState && _passTo != 3;
        tableFakeDeck.setDeckDrawable(passing ? elementsExchange[_passTo] : null, passing ? _passTo : 3);
        int chosen = 0;
        for (SolitaireDeckRef deck : exchangeDecks)
            chosen += deck._cards.size();
        if (passButton != null)
            passButton.setVisibility(passing && chosen == EXCHANGE_DECKS ? View.VISIBLE : View.GONE);
        if (passing && chosen == 0 && hint != null)
            hint.show(R.string.hint_choose_cards, false);
    }

    private boolean isHumanTurn() {
        if (exchangeState || isDealFinished || tableDecks[3]._cards.size() > 0)
            return false;
        for (int p = turnStartDeck; p != 3; p = (p + 1) % 4)
            if (tableDecks[p]._cards.size() == 0)
                return false;
        return true;
    }

    /**
     * The cards the player may play now. The leader of the first trick must play the two of
     * clubs; hearts are led only once broken; a player follows suit when he can; on the first
     * trick a player who cannot follow plays no heart and not the queen of spades. When no card
     * passes, every card of the hand may be played.
     */
    Vector<SolitaireCardRef> legalCards(int player) {
        Vector hand = dealedDecks[player]._cards;
        SolitaireCardRef led = player == turnStartDeck ? null : tableDecks[turnStartDeck].getTopCard();
        boolean canFollow = false;
        for (Object card : hand)
            canFollow |= led != null && ((SolitaireCardRef) card)._suit == led._suit;
        Vector<SolitaireCardRef> legal = new Vector<>();
        for (Object item : hand) {
            SolitaireCardRef card = (SolitaireCardRef) item;
            boolean isLegal;
            if (led == null)
                isLegal = isFirstTurn ? D.IS_CLUBS_2(card) : card._suit != 2 || isHeartBroken;
            else if (canFollow)
                isLegal = card._suit == led._suit;
            else
                isLegal = !isFirstTurn || card._suit != 2 && !D.IS_SPADES_QUEEN(card);
            if (isLegal)
                legal.add(card);
        }
        if (legal.isEmpty())
            for (Object card : hand)
                legal.add((SolitaireCardRef) card);
        return legal;
    }

    /**
     * Level 0 plays a legal card at random. Level 1 leads its lowest card, ducks under the winning
     * card when it can, and when it cannot follow throws its most costly card. Level 2 also takes
     * a trick without points with its highest card when it plays last.
     */
    SolitaireCardRef chooseCard(int player) {
        Vector<SolitaireCardRef> legal = legalCards(player);
        if (playerLevels[player] == 0)
            return legal.get(random.nextInt(legal.size()));
        legal.sort(Comparator.comparingInt(card -> card._realValue));
        SolitaireCardRef lowest = legal.firstElement(), highest = legal.lastElement();
        if (player == turnStartDeck)
            return lowest;
        SolitaireCardRef led = tableDecks[turnStartDeck].getTopCard();
        if (lowest._suit != led._suit)
            return Collections.max(legal, Comparator.comparingInt(card -> card._valueWeight * 100 + card._realValue));
        int winning = 0, trickPoints = 0;
        for (SolitaireDeckRef deck : tableDecks) {
            SolitaireCardRef card = deck.getTopCard();
            if (card == null)
                continue;
            trickPoints += card._valueWeight;
            if (card._suit == led._suit)
                winning = Math.max(winning, card._realValue);
        }
        boolean last = (player + 1) % 4 == turnStartDeck;
        if (playerLevels[player] == 2 && last && trickPoints <= 0)
            return highest;
        SolitaireCardRef under = null;
        for (SolitaireCardRef card : legal)
            if (card._realValue < winning)
                under = card;
        return under != null ? under : last ? highest : lowest;
    }

    private void playCard(int player, SolitaireCardRef card, long delay) {
        card._imageView.setVisibility(View.VISIBLE);
        card.setCardState(0);
        card.setAnimationDelay(delay);
        card._deckRef.moveCard(card, tableDecks[player]);
        card.bringToFront();
        onCardPlayed(player, card);
    }

    /**
     * A played card lies face up; the leader's card starts the trick, and a heart (or the queen
     * of spades with queenBreaks) breaks hearts.
     */
    private void onCardPlayed(int player, SolitaireCardRef card) {
        card._isFacedUp = true;
        if (player == turnStartDeck)
            turnStartCard = card;
        if (!isHeartBroken && (card._suit == 2 || _queenBreaks && D.IS_SPADES_QUEEN(card))) {
            isHeartBroken = true;
            showBrokenHeart(true);
        }
    }

    /**
     * The computer players before the human play their cards; then the human is to play.
     */
    @Override
    void playDecksBeforeHuman() {
        if (isDealFinished || exchangeState)
            return;
        _countPlayBeforeHuman = 0;
        for (int p = turnStartDeck; p != 3; p = (p + 1) % 4)
            if (tableDecks[p]._cards.size() == 0)
                playCard(p, chooseCard(p), 222L * _countPlayBeforeHuman++);
        _isPlayBeforeHuman = _countPlayBeforeHuman > 0;
        setCardsAvailableStatus(true);
    }

    /**
     * After the human's card the remaining computer players play, and the full trick is cleared
     * to its winner.
     */
    @Override
    void playDecksAfterHuman() {
        onCardPlayed(3, tableDecks[3].getTopCard());
        _countPlayAfterHuman = 0;
        for (int p = 0; p != turnStartDeck && p < 3; p++)
            playCard(p, chooseCard(p), 222L * _countPlayAfterHuman++);
        _isPlayAfterHuman = _countPlayAfterHuman > 0;
        setCardsAvailableStatus(false);
        if (isTableDecksFilled())
            clearTableAfterDeal(turnStartDeck);
    }

    /**
     * After the last trick the deal is scored: the point cards go to the end piles face up.
     */
    @Override
    void autoHomeMove(int firstCardsDeck) {
        super.autoHomeMove(firstCardsDeck);
        for (SolitaireDeckRef deck : dealedDecks)
            if (deck._cards.size() > 0)
                return;
        finishDeal();
    }

    /**
     * Scores the deal. A player who took every heart and the queen of spades shoots the moon:
     * with _moonType the other three get 26 more, otherwise the shooter has 26 taken off. The end
     * of the game sounds applause when the human won, disappointment otherwise.
     */
    void finishDeal() {
        int[] taken = new int[4];
        for (int p = 0; p < 4; p++) {
            pointsByTurn[p] = 0;
            for (Object item : new ArrayList<Object>(homeDecks[p]._cards)) {
                SolitaireCardRef card = (SolitaireCardRef) item;
                if (card._valueWeight == 0)
                    continue;
                pointsByTurn[p] += card._valueWeight;
                taken[p] += Math.max(0, card._valueWeight);
                card._isFacedUp = true;
                homeDecks[p].moveCard(card, endDecks[p]);
            }
        }
        for (int p = 0; p < 4; p++) {
            if (taken[p] != 26)
                continue;
            for (int other = 0; other < 4; other++) {
                if (other == p)
                    pointsByTurn[other] -= _moonType ? 26 : 52;
                else if (_moonType)
                    pointsByTurn[other] += 26;
            }
        }
        CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();
        SharedPreferences.Editor editor = CardGameApplication.getAppPrefsEditor();
        int turn = prefs.getInt("Turns", 0);
        for (int p = 0; p < 4; p++) {
            totalPoints[p] = prefs.getInt("Total" + p, 0) + pointsByTurn[p];
            editor.putInt("Score" + p + "Turn" + turn, pointsByTurn[p]);
            editor.putInt("Total" + p, totalPoints[p]);
        }
        editor.putInt("Turns", turn + 1);
        editor.apply();
        isDealFinished = true;
        isGameCompleted = isMaxPointsReached();
        if (isGameCompleted)
            playSound(isHumanWinGame() ? 3 : 7);
        saveUndo();
        showAds();
    }

    @Override
    int scoreCalcPlayer(int idx) {
        return CardGameApplication.getAppPrefs().getInt("Total" + idx, 0);
    }

    @Override
    boolean isGameFinished() {
        return isDealFinished && isGameCompleted;
    }

    /**
     * During the exchange a tap moves a card between the hand and the exchange places; in play it
     * plays the card when the rules allow it, or tells why not.
     */
    @Override
    void onCardClick(SolitaireCardRef card) {
        SolitaireDeckRef deck = card._deckRef;
        if (exchangeState) {
            SolitaireDeckRef target = null;
            if (deck == dealedDecks[3]) {
                for (int i = EXCHANGE_DECKS - 1; i >= 0; i--)
                    if (exchangeDecks[i]._cards.size() == 0)
                        target = exchangeDecks[i];
            } else if (deck._deckType == EXCHANGE) {
                target = dealedDecks[3];
            }
            if (target == null)
                return;
            card.setCardState(0);
            deck.moveCard(card, target);
        } else if (isHumanMoveAcceptable(card)) {
            deck.moveCard(card, tableDecks[3]);
            if (isFirstTurn)
                restoreExchangeCardsState();
            playDecksAfterHuman();
            isPreviousDealDropped = false;
        } else {
            if (deck == dealedDecks[3] && isHumanTurn())
                showRuleHint(card);
            return;
        }
        arrangeDeckCards(dealedDecks[3]);
        spreadUserDeck();
        saveUndo();
    }

    private void showRuleHint(SolitaireCardRef card) {
        SolitaireCardRef led = tableDecks[turnStartDeck].getTopCard();
        int text;
        if (led != null && legalCards(3).firstElement()._suit == led._suit)
            text = R.string.hint_follow_suit;
        else if (led == null && card._suit == 2 && !isFirstTurn)
            text = R.string.hint_hearts_not_broken;
        else
            text = R.string.hint_first_trick;
        hint.show(text, true);
    }

    @Override
    boolean isCardAcceptable(SolitaireDeckRef deck, SolitaireCardRef card) {
        if (deck == null)
            return false;
        if (deck._deckType == EXCHANGE)
            return exchangeState && deck._cards.size() == 0 && card._deckRef == dealedDecks[3];
        if (deck == dealedDecks[3])
            return exchangeState && card._deckRef._deckType == EXCHANGE;
        if (deck == tableDecks[3])
            return isHumanMoveAcceptable(card);
        return false;
    }

    @Override
    boolean isHumanMoveAcceptable(SolitaireCardRef card) {
        return card._deckRef == dealedDecks[3] && isHumanTurn() && legalCards(3).contains(card);
    }

    /**
     * Sorts the hand by _sortingWeight in the chosen order, and during the exchange shows whether
     * the cards can be passed.
     */
    @Override
    void arrangeDeckCards(SolitaireDeckRef deck) {
        Comparator<Object> order = Comparator.comparingInt(card -> ((SolitaireCardRef) card)._sortingWeight);
        deck._cards.sort(_ascCardOrder ? order : order.reversed());
        deck.orderCardsByZcoord();
        if (deck == dealedDecks[3] && exchangeState)
            updateExchangeState();
    }

    /**
     * Fans the human's hand across the bottom of the screen, cards received from a computer player
     * included; the computer players' cards are not shown.
     */
    @Override
    void spreadUserDeck() {
        SolitaireDeckRef hand = dealedDecks[3];
        int count = Math.max(1, hand._cards.size());
        float shift = Math.min(CARD_WIDTH * 0.6f, (SCREEN_WIDTH - CARD_WIDTH) / (float) Math.max(1, count - 1));
        hand._shiftFacedX = shift;
        hand._originX = (int) (SCREEN_WIDTH - CARD_WIDTH - shift * (count - 1)) / 2;
        hand._originY = playerCardsY;
        hand.lineUpCards();
        hand.calculateRect();
        for (int p = 0; p < 4; p++)
            for (Object card : dealedDecks[p]._cards)
                ((SolitaireCardRef) card)._imageView.setVisibility(p == 3 ? View.VISIBLE : View.INVISIBLE);
        if (exchangeState)
            updateExchangeState();
    }

    @Override
    void setCardAvailableStatus(SolitaireCardRef card) {
        if (card._deckRef != dealedDecks[3])
            return;
        if (!_highlightCards || !isHumanTurn()) {
            card.setCardState(0);
            return;
        }
        boolean gotten = isShowGottenCards && storedCardsForExchange != null
                && List.of(storedCardsForExchange).contains(card);
        card.setCardState(!legalCards(3).contains(card) ? 2 : gotten ? 1 : 0);
    }

    /**
     * With check set, the human's cards that may not be played now are shown inactive; without
     * it every card is shown normal.
     */
    @Override
    void setCardsAvailableStatus(boolean check) {
        for (Object card : dealedDecks[3]._cards) {
            if (check)
                setCardAvailableStatus((SolitaireCardRef) card);
            else
                ((SolitaireCardRef) card).setCardState(0);
        }
    }

    @Override
    void setCardsAvailableStatus2(boolean check) {
        setCardsAvailableStatus(!exchangeState);
    }

    /**
     * The received cards stop being marked once the first trick is played.
     */
    @Override
    void restoreExchangeCardsState() {
        if (storedCardsForExchange != null)
            for (SolitaireCardRef card : storedCardsForExchange)
                card.setCardState(0);
        isShowGottenCards = false;
    }
}
