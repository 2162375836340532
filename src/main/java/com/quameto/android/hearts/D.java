/*
 * Holds shared static state for the app: flags derived from the build and from the device,
 * predicates that match a card by its suit and value numbers, eighteen tables of drawable resource
 * IDs, and win and total counters. The counters are rebuilt from stored preferences:
 * calculateGamesCount zeroes them and then calls calculateGamesCountForRules once for each of four
 * key pairs. Callers read gamesWon and gamesTotal only after that call has finished. Every static
 * field is set once when the class is first loaded. Several of them are not final, so other code
 * can overwrite them later, and readers see whatever value was stored last.
 */
package com.quameto.android.hearts;

import android.os.Build;

/**
 * Only static members are declared, and abstract keeps the class itself from being instantiated.
 * Because each field is static, one copy is shared by every caller in the process.
 */
public abstract class D {
    /**
     * Computed once from the generated BuildConfig flag as its negation, so it is true exactly
     * when IsAdware is false. The field is not final, so code can still reassign it at runtime,
     * and later reads would then no longer follow the build flag.
     */
    static boolean PAID = !BuildConfig.IsAdware;
    /**
     * Starts from the same expression as PAID, but it is a separate field. Changing one of them
     * later does not change the other.
     */
    static boolean GDPR_FIREBASE_RESTRICTION = !BuildConfig.IsAdware;
    /**
     * Starts false no matter how the app was built. Unlike the two fields above, it does not
     * depend on BuildConfig, so only an assignment made elsewhere can turn it on.
     */
    static boolean GPDR_REQUEST_NEED = false;

    /**
     * Public, mutable, and true by default. Any class can change it, and the new value is seen by
     * every later reader in the process.
     */
    public static boolean GOOGLE_GMS = true;
    /**
     * Same shape as GOOGLE_GMS: public, not final, and starting at true.
     */
    public static boolean GOOGLE_IAP = true;

    /**
     * True only when both fields match: _suit must be 0 and _value must be 1. A card with suit 0
     * and value 2, or suit 1 and value 1, returns false. A null ref would throw
     * NullPointerException when its fields are read.
     */
    static boolean IS_CLUBS_2(final SolitaireCardRef ref) {
        return ((ref._suit == 0) && (ref._value == 1));
    }

    /**
     * Tests for _suit 3 together with _value 11, and both must hold. For example, suit 3 with
     * value 12 returns false. The numbering has to match the one used by the predicates above and
     * below, so the three checks stay consistent with each other.
     */
    static boolean IS_SPADES_QUEEN(final SolitaireCardRef ref) {
        return ((ref._suit == 3) && (ref._value == 11));
    }

    /**
     * Returns true for _suit 1 and _value 10 only. The check is a plain field comparison, so two
     * different SolitaireCardRef objects holding these numbers both match.
     */
    static boolean IS_DIAMONDS_JACK(final SolitaireCardRef ref) {
        return ((ref._suit == 1) && (ref._value == 10));
    }

    /**
     * A single instance, built once with the no-argument constructor and shared by every user of
     * D. The final modifier stops the reference from being reassigned, but it does not stop the
     * object's own fields from changing if SolitaireCardRef allows that.
     */
    static final SolitaireCardRef EMPTY_BASE_REF = new SolitaireCardRef();

    /**
     * A static long that holds 0 until some code assigns it. The value is not saved here, so it
     * goes back to 0 each time the process starts.
     */
    static long consentTimeLastShowConsent;
    /**
     * Kept separately from consentTimeLastShowConsent, so each timestamp can be updated without
     * touching the other. It also starts at 0 on every process start.
     */
    static long consentTimeLastShowAds;

    /**
     * The hex literal sets all 32 bits, and in a Java int that is -1. Any code that compares
     * against this field has to use the same literal or -1.
     */
    public static int forcedSeed = 0xffffffff;

    /**
     * Running sums that are shared by the two methods below. They are not reset between calls to
     * calculateGamesCountForRules, so they keep growing until calculateGamesCount sets them back
     * to zero.
     */
    static int gamesWon, gamesTotal;

    /**
     * Adds one rule's stored counts onto the shared sums. The first key names the stored win count
     * and the second names the stored total. The method returns nothing and depends on the caller
     * having reset gamesWon and gamesTotal first. Called on its own, it adds to whatever values
     * are already there.
     */
    static void calculateGamesCountForRules(String idReplayState, String idRuleState) {
        // The second argument is the fallback, so a key that was never written reads as 0. A rule
        // with no stored data therefore adds nothing to either sum.
        int gamesWonByRule = CardGameApplication.getAppPrefs().getInt(idReplayState, 0);
        int gamesTotalByRule = CardGameApplication.getAppPrefs().getInt(idRuleState, 0);

        // Adds the smaller of the two stored numbers, so gamesWon can never go above gamesTotal,
        // even if the stored win count is larger. For example, won 7 and total 5 adds 5, while won
        // 3 and total 5 adds 3. When the numbers are equal, the first branch runs and adds that
        // same value.
        if (gamesWonByRule <= gamesTotalByRule) {
            gamesWon += gamesWonByRule;
        } else
            gamesWon += gamesTotalByRule;

        // The total is always added as stored, with no clamping. The ratio of the two sums can
        // therefore reach at most 1 when no stored value is negative.
        gamesTotal += gamesTotalByRule;
    }


    /**
     * Rebuilds both sums from scratch, so calling it repeatedly gives the same result rather than
     * counting twice. The two zeroing lines must run before any accumulation. Without them, the
     * previous result would be counted again.
     */
    static void calculateGamesCount() {
        gamesWon = 0;
        gamesTotal = 0;

        // The four pairs have suffixes 00, 01, 10 and 11, and each win key sits next to the total
        // key with the same suffix, so each clamp compares matching numbers. For example,
        // statWin00=3 with statTotal00=5 and statWin01=9 with statTotal01=4, with the others
        // missing, gives gamesWon=3+4=7 and gamesTotal=5+4=9. A new key pair would need one more
        // call here.
        calculateGamesCountForRules("statWin00", "statTotal00");
        calculateGamesCountForRules("statWin01", "statTotal01");
        calculateGamesCountForRules("statWin10", "statTotal10");
        calculateGamesCountForRules("statWin11", "statTotal11");
    }

    /**
     * Thirteen rows of four IDs, 52 in all. In this table the row r, column c entry refers to
     * drawable cards0_0 number 4*r+c, so row 2, column 3 holds number 11. Code that indexes these
     * tables must stay within 0 to 12 for the row and 0 to 3 for the column, or it gets
     * ArrayIndexOutOfBoundsException.
     */
    static final int[][] cardsIds0_0 =
            {{R.drawable.cards0_0_0, R.drawable.cards0_0_1, R.drawable.cards0_0_2, R.drawable.cards0_0_3},
                    {R.drawable.cards0_0_4, R.drawable.cards0_0_5, R.drawable.cards0_0_6, R.drawable.cards0_0_7},
                    {R.drawable.cards0_0_8, R.drawable.cards0_0_9, R.drawable.cards0_0_10, R.drawable.cards0_0_11},
                    {R.drawable.cards0_0_12, R.drawable.cards0_0_13, R.drawable.cards0_0_14, R.drawable.cards0_0_15},
                    {R.drawable.cards0_0_16, R.drawable.cards0_0_17, R.drawable.cards0_0_18, R.drawable.cards0_0_19},
                    {R.drawable.cards0_0_20, R.drawable.cards0_0_21, R.drawable.cards0_0_22, R.drawable.cards0_0_23},
                    {R.drawable.cards0_0_24, R.drawable.cards0_0_25, R.drawable.cards0_0_26, R.drawable.cards0_0_27},
                    {R.drawable.cards0_0_28, R.drawable.cards0_0_29, R.drawable.cards0_0_30, R.drawable.cards0_0_31},
                    {R.drawable.cards0_0_32, R.drawable.cards0_0_33, R.drawable.cards0_0_34, R.drawable.cards0_0_35},
                    {R.drawable.cards0_0_36, R.drawable.cards0_0_37, R.drawable.cards0_0_38, R.drawable.cards0_0_39},
                    {R.drawable.cards0_0_40, R.drawable.cards0_0_41, R.drawable.cards0_0_42, R.drawable.cards0_0_43},
                    {R.drawable.cards0_0_44, R.drawable.cards0_0_45, R.drawable.cards0_0_46, R.drawable.cards0_0_47},
                    {R.drawable.cards0_0_48, R.drawable.cards0_0_49, R.drawable.cards0_0_50, R.drawable.cards0_0_51}};
    /**
     * Same straight layout as cardsIds0_0, with row r, column c mapping to number 4*r+c. The first
     * row holds 0 to 3 and the last row holds 48 to 51.
     */
    static final int[][] cardsIds0_2 =
            {{R.drawable.cards0_2_0, R.drawable.cards0_2_1, R.drawable.cards0_2_2, R.drawable.cards0_2_3},
                    {R.drawable.cards0_2_4, R.drawable.cards0_2_5, R.drawable.cards0_2_6, R.drawable.cards0_2_7},
                    {R.drawable.cards0_2_8, R.drawable.cards0_2_9, R.drawable.cards0_2_10, R.drawable.cards0_2_11},
                    {R.drawable.cards0_2_12, R.drawable.cards0_2_13, R.drawable.cards0_2_14, R.drawable.cards0_2_15},
                    {R.drawable.cards0_2_16, R.drawable.cards0_2_17, R.drawable.cards0_2_18, R.drawable.cards0_2_19},
                    {R.drawable.cards0_2_20, R.drawable.cards0_2_21, R.drawable.cards0_2_22, R.drawable.cards0_2_23},
                    {R.drawable.cards0_2_24, R.drawable.cards0_2_25, R.drawable.cards0_2_26, R.drawable.cards0_2_27},
                    {R.drawable.cards0_2_28, R.drawable.cards0_2_29, R.drawable.cards0_2_30, R.drawable.cards0_2_31},
                    {R.drawable.cards0_2_32, R.drawable.cards0_2_33, R.drawable.cards0_2_34, R.drawable.cards0_2_35},
                    {R.drawable.cards0_2_36, R.drawable.cards0_2_37, R.drawable.cards0_2_38, R.drawable.cards0_2_39},
                    {R.drawable.cards0_2_40, R.drawable.cards0_2_41, R.drawable.cards0_2_42, R.drawable.cards0_2_43},
                    {R.drawable.cards0_2_44, R.drawable.cards0_2_45, R.drawable.cards0_2_46, R.drawable.cards0_2_47},
                    {R.drawable.cards0_2_48, R.drawable.cards0_2_49, R.drawable.cards0_2_50, R.drawable.cards0_2_51}};
    /**
     * Also laid out in straight order, so for example row 5, column 1 holds number 21. The
     * indexing is the same as in the two tables above.
     */
    static final int[][] cardsIds0_4 =
            {{R.drawable.cards0_4_0, R.drawable.cards0_4_1, R.drawable.cards0_4_2, R.drawable.cards0_4_3},
                    {R.drawable.cards0_4_4, R.drawable.cards0_4_5, R.drawable.cards0_4_6, R.drawable.cards0_4_7},
                    {R.drawable.cards0_4_8, R.drawable.cards0_4_9, R.drawable.cards0_4_10, R.drawable.cards0_4_11},
                    {R.drawable.cards0_4_12, R.drawable.cards0_4_13, R.drawable.cards0_4_14, R.drawable.cards0_4_15},
                    {R.drawable.cards0_4_16, R.drawable.cards0_4_17, R.drawable.cards0_4_18, R.drawable.cards0_4_19},
                    {R.drawable.cards0_4_20, R.drawable.cards0_4_21, R.drawable.cards0_4_22, R.drawable.cards0_4_23},
                    {R.drawable.cards0_4_24, R.drawable.cards0_4_25, R.drawable.cards0_4_26, R.drawable.cards0_4_27},
                    {R.drawable.cards0_4_28, R.drawable.cards0_4_29, R.drawable.cards0_4_30, R.drawable.cards0_4_31},
                    {R.drawable.cards0_4_32, R.drawable.cards0_4_33, R.drawable.cards0_4_34, R.drawable.cards0_4_35},
                    {R.drawable.cards0_4_36, R.drawable.cards0_4_37, R.drawable.cards0_4_38, R.drawable.cards0_4_39},
                    {R.drawable.cards0_4_40, R.drawable.cards0_4_41, R.drawable.cards0_4_42, R.drawable.cards0_4_43},
                    {R.drawable.cards0_4_44, R.drawable.cards0_4_45, R.drawable.cards0_4_46, R.drawable.cards0_4_47},
                    {R.drawable.cards0_4_48, R.drawable.cards0_4_49, R.drawable.cards0_4_50, R.drawable.cards0_4_51}};
    /**
     * The rows are not in straight order. Rows 0 to 6 take the groups starting at 0, 8, 16, up to
     * 48, and rows 7 to 12 take the groups starting at 4, 12, up to 44. As a formula, row r below
     * 7 starts at 8*r, and row r from 7 on starts at 8*(r-7)+4. For example, row 7 holds 4 to 7
     * and row 12 holds 44 to 47. Each number from 0 to 51 still appears exactly once.
     */
    static final int[][] cardsIds0_6 =
            {{R.drawable.cards0_6_0, R.drawable.cards0_6_1, R.drawable.cards0_6_2, R.drawable.cards0_6_3},
                    {R.drawable.cards0_6_8, R.drawable.cards0_6_9, R.drawable.cards0_6_10, R.drawable.cards0_6_11},
                    {R.drawable.cards0_6_16, R.drawable.cards0_6_17, R.drawable.cards0_6_18, R.drawable.cards0_6_19},
                    {R.drawable.cards0_6_24, R.drawable.cards0_6_25, R.drawable.cards0_6_26, R.drawable.cards0_6_27},
                    {R.drawable.cards0_6_32, R.drawable.cards0_6_33, R.drawable.cards0_6_34, R.drawable.cards0_6_35},
                    {R.drawable.cards0_6_40, R.drawable.cards0_6_41, R.drawable.cards0_6_42, R.drawable.cards0_6_43},
                    {R.drawable.cards0_6_48, R.drawable.cards0_6_49, R.drawable.cards0_6_50, R.drawable.cards0_6_51},
                    {R.drawable.cards0_6_4, R.drawable.cards0_6_5, R.drawable.cards0_6_6, R.drawable.cards0_6_7},
                    {R.drawable.cards0_6_12, R.drawable.cards0_6_13, R.drawable.cards0_6_14, R.drawable.cards0_6_15},
                    {R.drawable.cards0_6_20, R.drawable.cards0_6_21, R.drawable.cards0_6_22, R.drawable.cards0_6_23},
                    {R.drawable.cards0_6_28, R.drawable.cards0_6_29, R.drawable.cards0_6_30, R.drawable.cards0_6_31},
                    {R.drawable.cards0_6_36, R.drawable.cards0_6_37, R.drawable.cards0_6_38, R.drawable.cards0_6_39},
                    {R.drawable.cards0_6_44, R.drawable.cards0_6_45, R.drawable.cards0_6_46, R.drawable.cards0_6_47}};
    /**
     * Uses the same interleaved row order as cardsIds0_6. For example, row 3 starts at 24 and row
     * 8 starts at 12. If this table were rewritten in straight order, the same indices would pick
     * different drawables than before.
     */
    static final int[][] cardsIds0_7 =
            {{R.drawable.cards0_7_0, R.drawable.cards0_7_1, R.drawable.cards0_7_2, R.drawable.cards0_7_3},
                    {R.drawable.cards0_7_8, R.drawable.cards0_7_9, R.drawable.cards0_7_10, R.drawable.cards0_7_11},
                    {R.drawable.cards0_7_16, R.drawable.cards0_7_17, R.drawable.cards0_7_18, R.drawable.cards0_7_19},
                    {R.drawable.cards0_7_24, R.drawable.cards0_7_25, R.drawable.cards0_7_26, R.drawable.cards0_7_27},
                    {R.drawable.cards0_7_32, R.drawable.cards0_7_33, R.drawable.cards0_7_34, R.drawable.cards0_7_35},
                    {R.drawable.cards0_7_40, R.drawable.cards0_7_41, R.drawable.cards0_7_42, R.drawable.cards0_7_43},
                    {R.drawable.cards0_7_48, R.drawable.cards0_7_49, R.drawable.cards0_7_50, R.drawable.cards0_7_51},
                    {R.drawable.cards0_7_4, R.drawable.cards0_7_5, R.drawable.cards0_7_6, R.drawable.cards0_7_7},
                    {R.drawable.cards0_7_12, R.drawable.cards0_7_13, R.drawable.cards0_7_14, R.drawable.cards0_7_15},
                    {R.drawable.cards0_7_20, R.drawable.cards0_7_21, R.drawable.cards0_7_22, R.drawable.cards0_7_23},
                    {R.drawable.cards0_7_28, R.drawable.cards0_7_29, R.drawable.cards0_7_30, R.drawable.cards0_7_31},
                    {R.drawable.cards0_7_36, R.drawable.cards0_7_37, R.drawable.cards0_7_38, R.drawable.cards0_7_39},
                    {R.drawable.cards0_7_44, R.drawable.cards0_7_45, R.drawable.cards0_7_46, R.drawable.cards0_7_47}};
    /**
     * Back to straight order: row r, column c maps to number 4*r+c, so row 12 holds 48 to 51.
     * Tables with the same suffix do not all share one layout, because the 0_6 and 0_7 tables are
     * interleaved while this one is not.
     */
    static final int[][] cardsIds0_8 =
            {{R.drawable.cards0_8_0, R.drawable.cards0_8_1, R.drawable.cards0_8_2, R.drawable.cards0_8_3},
                    {R.drawable.cards0_8_4, R.drawable.cards0_8_5, R.drawable.cards0_8_6, R.drawable.cards0_8_7},
                    {R.drawable.cards0_8_8, R.drawable.cards0_8_9, R.drawable.cards0_8_10, R.drawable.cards0_8_11},
                    {R.drawable.cards0_8_12, R.drawable.cards0_8_13, R.drawable.cards0_8_14, R.drawable.cards0_8_15},
                    {R.drawable.cards0_8_16, R.drawable.cards0_8_17, R.drawable.cards0_8_18, R.drawable.cards0_8_19},
                    {R.drawable.cards0_8_20, R.drawable.cards0_8_21, R.drawable.cards0_8_22, R.drawable.cards0_8_23},
                    {R.drawable.cards0_8_24, R.drawable.cards0_8_25, R.drawable.cards0_8_26, R.drawable.cards0_8_27},
                    {R.drawable.cards0_8_28, R.drawable.cards0_8_29, R.drawable.cards0_8_30, R.drawable.cards0_8_31},
                    {R.drawable.cards0_8_32, R.drawable.cards0_8_33, R.drawable.cards0_8_34, R.drawable.cards0_8_35},
                    {R.drawable.cards0_8_36, R.drawable.cards0_8_37, R.drawable.cards0_8_38, R.drawable.cards0_8_39},
                    {R.drawable.cards0_8_40, R.drawable.cards0_8_41, R.drawable.cards0_8_42, R.drawable.cards0_8_43},
                    {R.drawable.cards0_8_44, R.drawable.cards0_8_45, R.drawable.cards0_8_46, R.drawable.cards0_8_47},
                    {R.drawable.cards0_8_48, R.drawable.cards0_8_49, R.drawable.cards0_8_50, R.drawable.cards0_8_51}};

    /**
     * Straight order, 52 entries, with row r, column c mapping to number 4*r+c. Its shape of
     * thirteen rows by four columns matches every other table here, so the same pair of indices is
     * valid in all of them.
     */
    static final int[][] cardsIds1_0 =
            {{R.drawable.cards1_0_0, R.drawable.cards1_0_1, R.drawable.cards1_0_2, R.drawable.cards1_0_3},
                    {R.drawable.cards1_0_4, R.drawable.cards1_0_5, R.drawable.cards1_0_6, R.drawable.cards1_0_7},
                    {R.drawable.cards1_0_8, R.drawable.cards1_0_9, R.drawable.cards1_0_10, R.drawable.cards1_0_11},
                    {R.drawable.cards1_0_12, R.drawable.cards1_0_13, R.drawable.cards1_0_14, R.drawable.cards1_0_15},
                    {R.drawable.cards1_0_16, R.drawable.cards1_0_17, R.drawable.cards1_0_18, R.drawable.cards1_0_19},
                    {R.drawable.cards1_0_20, R.drawable.cards1_0_21, R.drawable.cards1_0_22, R.drawable.cards1_0_23},
                    {R.drawable.cards1_0_24, R.drawable.cards1_0_25, R.drawable.cards1_0_26, R.drawable.cards1_0_27},
                    {R.drawable.cards1_0_28, R.drawable.cards1_0_29, R.drawable.cards1_0_30, R.drawable.cards1_0_31},
                    {R.drawable.cards1_0_32, R.drawable.cards1_0_33, R.drawable.cards1_0_34, R.drawable.cards1_0_35},
                    {R.drawable.cards1_0_36, R.drawable.cards1_0_37, R.drawable.cards1_0_38, R.drawable.cards1_0_39},
                    {R.drawable.cards1_0_40, R.drawable.cards1_0_41, R.drawable.cards1_0_42, R.drawable.cards1_0_43},
                    {R.drawable.cards1_0_44, R.drawable.cards1_0_45, R.drawable.cards1_0_46, R.drawable.cards1_0_47},
                    {R.drawable.cards1_0_48, R.drawable.cards1_0_49, R.drawable.cards1_0_50, R.drawable.cards1_0_51}};
    /**
     * Straight order, the same as cardsIds1_0. For example, row 4, column 2 holds number 18.
     */
    static final int[][] cardsIds1_2 =
            {{R.drawable.cards1_2_0, R.drawable.cards1_2_1, R.drawable.cards1_2_2, R.drawable.cards1_2_3},
                    {R.drawable.cards1_2_4, R.drawable.cards1_2_5, R.drawable.cards1_2_6, R.drawable.cards1_2_7},
                    {R.drawable.cards1_2_8, R.drawable.cards1_2_9, R.drawable.cards1_2_10, R.drawable.cards1_2_11},
                    {R.drawable.cards1_2_12, R.drawable.cards1_2_13, R.drawable.cards1_2_14, R.drawable.cards1_2_15},
                    {R.drawable.cards1_2_16, R.drawable.cards1_2_17, R.drawable.cards1_2_18, R.drawable.cards1_2_19},
                    {R.drawable.cards1_2_20, R.drawable.cards1_2_21, R.drawable.cards1_2_22, R.drawable.cards1_2_23},
                    {R.drawable.cards1_2_24, R.drawable.cards1_2_25, R.drawable.cards1_2_26, R.drawable.cards1_2_27},
                    {R.drawable.cards1_2_28, R.drawable.cards1_2_29, R.drawable.cards1_2_30, R.drawable.cards1_2_31},
                    {R.drawable.cards1_2_32, R.drawable.cards1_2_33, R.drawable.cards1_2_34, R.drawable.cards1_2_35},
                    {R.drawable.cards1_2_36, R.drawable.cards1_2_37, R.drawable.cards1_2_38, R.drawable.cards1_2_39},
                    {R.drawable.cards1_2_40, R.drawable.cards1_2_41, R.drawable.cards1_2_42, R.drawable.cards1_2_43},
                    {R.drawable.cards1_2_44, R.drawable.cards1_2_45, R.drawable.cards1_2_46, R.drawable.cards1_2_47},
                    {R.drawable.cards1_2_48, R.drawable.cards1_2_49, R.drawable.cards1_2_50, R.drawable.cards1_2_51}};
    /**
     * Straight order, with row 10 holding numbers 40 to 43.
     */
    static final int[][] cardsIds1_4 =
            {{R.drawable.cards1_4_0, R.drawable.cards1_4_1, R.drawable.cards1_4_2, R.drawable.cards1_4_3},
                    {R.drawable.cards1_4_4, R.drawable.cards1_4_5, R.drawable.cards1_4_6, R.drawable.cards1_4_7},
                    {R.drawable.cards1_4_8, R.drawable.cards1_4_9, R.drawable.cards1_4_10, R.drawable.cards1_4_11},
                    {R.drawable.cards1_4_12, R.drawable.cards1_4_13, R.drawable.cards1_4_14, R.drawable.cards1_4_15},
                    {R.drawable.cards1_4_16, R.drawable.cards1_4_17, R.drawable.cards1_4_18, R.drawable.cards1_4_19},
                    {R.drawable.cards1_4_20, R.drawable.cards1_4_21, R.drawable.cards1_4_22, R.drawable.cards1_4_23},
                    {R.drawable.cards1_4_24, R.drawable.cards1_4_25, R.drawable.cards1_4_26, R.drawable.cards1_4_27},
                    {R.drawable.cards1_4_28, R.drawable.cards1_4_29, R.drawable.cards1_4_30, R.drawable.cards1_4_31},
                    {R.drawable.cards1_4_32, R.drawable.cards1_4_33, R.drawable.cards1_4_34, R.drawable.cards1_4_35},
                    {R.drawable.cards1_4_36, R.drawable.cards1_4_37, R.drawable.cards1_4_38, R.drawable.cards1_4_39},
                    {R.drawable.cards1_4_40, R.drawable.cards1_4_41, R.drawable.cards1_4_42, R.drawable.cards1_4_43},
                    {R.drawable.cards1_4_44, R.drawable.cards1_4_45, R.drawable.cards1_4_46, R.drawable.cards1_4_47},
                    {R.drawable.cards1_4_48, R.drawable.cards1_4_49, R.drawable.cards1_4_50, R.drawable.cards1_4_51}};
    /**
     * Straight order, unlike cardsIds0_6 and cardsIds2_6, which share its suffix but use the
     * interleaved rows. Row 1 here holds 4 to 7, while row 1 of cardsIds0_6 holds 8 to 11.
     */
    static final int[][] cardsIds1_6 =
            {{R.drawable.cards1_6_0, R.drawable.cards1_6_1, R.drawable.cards1_6_2, R.drawable.cards1_6_3},
                    {R.drawable.cards1_6_4, R.drawable.cards1_6_5, R.drawable.cards1_6_6, R.drawable.cards1_6_7},
                    {R.drawable.cards1_6_8, R.drawable.cards1_6_9, R.drawable.cards1_6_10, R.drawable.cards1_6_11},
                    {R.drawable.cards1_6_12, R.drawable.cards1_6_13, R.drawable.cards1_6_14, R.drawable.cards1_6_15},
                    {R.drawable.cards1_6_16, R.drawable.cards1_6_17, R.drawable.cards1_6_18, R.drawable.cards1_6_19},
                    {R.drawable.cards1_6_20, R.drawable.cards1_6_21, R.drawable.cards1_6_22, R.drawable.cards1_6_23},
                    {R.drawable.cards1_6_24, R.drawable.cards1_6_25, R.drawable.cards1_6_26, R.drawable.cards1_6_27},
                    {R.drawable.cards1_6_28, R.drawable.cards1_6_29, R.drawable.cards1_6_30, R.drawable.cards1_6_31},
                    {R.drawable.cards1_6_32, R.drawable.cards1_6_33, R.drawable.cards1_6_34, R.drawable.cards1_6_35},
                    {R.drawable.cards1_6_36, R.drawable.cards1_6_37, R.drawable.cards1_6_38, R.drawable.cards1_6_39},
                    {R.drawable.cards1_6_40, R.drawable.cards1_6_41, R.drawable.cards1_6_42, R.drawable.cards1_6_43},
                    {R.drawable.cards1_6_44, R.drawable.cards1_6_45, R.drawable.cards1_6_46, R.drawable.cards1_6_47},
                    {R.drawable.cards1_6_48, R.drawable.cards1_6_49, R.drawable.cards1_6_50, R.drawable.cards1_6_51}};
    /**
     * Straight order as well. Row 7 holds 28 to 31, not the 4 to 7 found in row 7 of the
     * interleaved tables.
     */
    static final int[][] cardsIds1_7 =
            {{R.drawable.cards1_7_0, R.drawable.cards1_7_1, R.drawable.cards1_7_2, R.drawable.cards1_7_3},
                    {R.drawable.cards1_7_4, R.drawable.cards1_7_5, R.drawable.cards1_7_6, R.drawable.cards1_7_7},
                    {R.drawable.cards1_7_8, R.drawable.cards1_7_9, R.drawable.cards1_7_10, R.drawable.cards1_7_11},
                    {R.drawable.cards1_7_12, R.drawable.cards1_7_13, R.drawable.cards1_7_14, R.drawable.cards1_7_15},
                    {R.drawable.cards1_7_16, R.drawable.cards1_7_17, R.drawable.cards1_7_18, R.drawable.cards1_7_19},
                    {R.drawable.cards1_7_20, R.drawable.cards1_7_21, R.drawable.cards1_7_22, R.drawable.cards1_7_23},
                    {R.drawable.cards1_7_24, R.drawable.cards1_7_25, R.drawable.cards1_7_26, R.drawable.cards1_7_27},
                    {R.drawable.cards1_7_28, R.drawable.cards1_7_29, R.drawable.cards1_7_30, R.drawable.cards1_7_31},
                    {R.drawable.cards1_7_32, R.drawable.cards1_7_33, R.drawable.cards1_7_34, R.drawable.cards1_7_35},
                    {R.drawable.cards1_7_36, R.drawable.cards1_7_37, R.drawable.cards1_7_38, R.drawable.cards1_7_39},
                    {R.drawable.cards1_7_40, R.drawable.cards1_7_41, R.drawable.cards1_7_42, R.drawable.cards1_7_43},
                    {R.drawable.cards1_7_44, R.drawable.cards1_7_45, R.drawable.cards1_7_46, R.drawable.cards1_7_47},
                    {R.drawable.cards1_7_48, R.drawable.cards1_7_49, R.drawable.cards1_7_50, R.drawable.cards1_7_51}};
    /**
     * Straight order, with row r, column c mapping to number 4*r+c. Row 0 holds 0 to 3 and row 12
     * holds 48 to 51.
     */
    static final int[][] cardsIds1_8 =
            {{R.drawable.cards1_8_0, R.drawable.cards1_8_1, R.drawable.cards1_8_2, R.drawable.cards1_8_3},
                    {R.drawable.cards1_8_4, R.drawable.cards1_8_5, R.drawable.cards1_8_6, R.drawable.cards1_8_7},
                    {R.drawable.cards1_8_8, R.drawable.cards1_8_9, R.drawable.cards1_8_10, R.drawable.cards1_8_11},
                    {R.drawable.cards1_8_12, R.drawable.cards1_8_13, R.drawable.cards1_8_14, R.drawable.cards1_8_15},
                    {R.drawable.cards1_8_16, R.drawable.cards1_8_17, R.drawable.cards1_8_18, R.drawable.cards1_8_19},
                    {R.drawable.cards1_8_20, R.drawable.cards1_8_21, R.drawable.cards1_8_22, R.drawable.cards1_8_23},
                    {R.drawable.cards1_8_24, R.drawable.cards1_8_25, R.drawable.cards1_8_26, R.drawable.cards1_8_27},
                    {R.drawable.cards1_8_28, R.drawable.cards1_8_29, R.drawable.cards1_8_30, R.drawable.cards1_8_31},
                    {R.drawable.cards1_8_32, R.drawable.cards1_8_33, R.drawable.cards1_8_34, R.drawable.cards1_8_35},
                    {R.drawable.cards1_8_36, R.drawable.cards1_8_37, R.drawable.cards1_8_38, R.drawable.cards1_8_39},
                    {R.drawable.cards1_8_40, R.drawable.cards1_8_41, R.drawable.cards1_8_42, R.drawable.cards1_8_43},
                    {R.drawable.cards1_8_44, R.drawable.cards1_8_45, R.drawable.cards1_8_46, R.drawable.cards1_8_47},
                    {R.drawable.cards1_8_48, R.drawable.cards1_8_49, R.drawable.cards1_8_50, R.drawable.cards1_8_51}};

    /**
     * Interleaved in the same way as cardsIds0_6. Rows 0 to 6 start at multiples of 8 from 0 to
     * 48, and rows 7 to 12 start at 4, 12, 20, 28, 36 and 44. For example, row 9, column 2 holds
     * number 22.
     */
    static final int[][] cardsIds2_0 =
            {{R.drawable.cards2_0_0, R.drawable.cards2_0_1, R.drawable.cards2_0_2, R.drawable.cards2_0_3},
                    {R.drawable.cards2_0_8, R.drawable.cards2_0_9, R.drawable.cards2_0_10, R.drawable.cards2_0_11},
                    {R.drawable.cards2_0_16, R.drawable.cards2_0_17, R.drawable.cards2_0_18, R.drawable.cards2_0_19},
                    {R.drawable.cards2_0_24, R.drawable.cards2_0_25, R.drawable.cards2_0_26, R.drawable.cards2_0_27},
                    {R.drawable.cards2_0_32, R.drawable.cards2_0_33, R.drawable.cards2_0_34, R.drawable.cards2_0_35},
                    {R.drawable.cards2_0_40, R.drawable.cards2_0_41, R.drawable.cards2_0_42, R.drawable.cards2_0_43},
                    {R.drawable.cards2_0_48, R.drawable.cards2_0_49, R.drawable.cards2_0_50, R.drawable.cards2_0_51},
                    {R.drawable.cards2_0_4, R.drawable.cards2_0_5, R.drawable.cards2_0_6, R.drawable.cards2_0_7},
                    {R.drawable.cards2_0_12, R.drawable.cards2_0_13, R.drawable.cards2_0_14, R.drawable.cards2_0_15},
                    {R.drawable.cards2_0_20, R.drawable.cards2_0_21, R.drawable.cards2_0_22, R.drawable.cards2_0_23},
                    {R.drawable.cards2_0_28, R.drawable.cards2_0_29, R.drawable.cards2_0_30, R.drawable.cards2_0_31},
                    {R.drawable.cards2_0_36, R.drawable.cards2_0_37, R.drawable.cards2_0_38, R.drawable.cards2_0_39},
                    {R.drawable.cards2_0_44, R.drawable.cards2_0_45, R.drawable.cards2_0_46, R.drawable.cards2_0_47}};
    /**
     * Same interleaved order as cardsIds2_0. For example, row 6 starts at 48 and row 10 starts at
     * 28.
     */
    static final int[][] cardsIds2_2 =
            {{R.drawable.cards2_2_0, R.drawable.cards2_2_1, R.drawable.cards2_2_2, R.drawable.cards2_2_3},
                    {R.drawable.cards2_2_8, R.drawable.cards2_2_9, R.drawable.cards2_2_10, R.drawable.cards2_2_11},
                    {R.drawable.cards2_2_16, R.drawable.cards2_2_17, R.drawable.cards2_2_18, R.drawable.cards2_2_19},
                    {R.drawable.cards2_2_24, R.drawable.cards2_2_25, R.drawable.cards2_2_26, R.drawable.cards2_2_27},
                    {R.drawable.cards2_2_32, R.drawable.cards2_2_33, R.drawable.cards2_2_34, R.drawable.cards2_2_35},
                    {R.drawable.cards2_2_40, R.drawable.cards2_2_41, R.drawable.cards2_2_42, R.drawable.cards2_2_43},
                    {R.drawable.cards2_2_48, R.drawable.cards2_2_49, R.drawable.cards2_2_50, R.drawable.cards2_2_51},
                    {R.drawable.cards2_2_4, R.drawable.cards2_2_5, R.drawable.cards2_2_6, R.drawable.cards2_2_7},
                    {R.drawable.cards2_2_12, R.drawable.cards2_2_13, R.drawable.cards2_2_14, R.drawable.cards2_2_15},
                    {R.drawable.cards2_2_20, R.drawable.cards2_2_21, R.drawable.cards2_2_22, R.drawable.cards2_2_23},
                    {R.drawable.cards2_2_28, R.drawable.cards2_2_29, R.drawable.cards2_2_30, R.drawable.cards2_2_31},
                    {R.drawable.cards2_2_36, R.drawable.cards2_2_37, R.drawable.cards2_2_38, R.drawable.cards2_2_39},
                    {R.drawable.cards2_2_44, R.drawable.cards2_2_45, R.drawable.cards2_2_46, R.drawable.cards2_2_47}};
    /**
     * Same interleaved order. Row r below 7 starts at 8*r, and row r from 7 on starts at
     * 8*(r-7)+4, so row 11, column 3 holds 39.
     */
    static final int[][] cardsIds2_4 =
            {{R.drawable.cards2_4_0, R.drawable.cards2_4_1, R.drawable.cards2_4_2, R.drawable.cards2_4_3},
                    {R.drawable.cards2_4_8, R.drawable.cards2_4_9, R.drawable.cards2_4_10, R.drawable.cards2_4_11},
                    {R.drawable.cards2_4_16, R.drawable.cards2_4_17, R.drawable.cards2_4_18, R.drawable.cards2_4_19},
                    {R.drawable.cards2_4_24, R.drawable.cards2_4_25, R.drawable.cards2_4_26, R.drawable.cards2_4_27},
                    {R.drawable.cards2_4_32, R.drawable.cards2_4_33, R.drawable.cards2_4_34, R.drawable.cards2_4_35},
                    {R.drawable.cards2_4_40, R.drawable.cards2_4_41, R.drawable.cards2_4_42, R.drawable.cards2_4_43},
                    {R.drawable.cards2_4_48, R.drawable.cards2_4_49, R.drawable.cards2_4_50, R.drawable.cards2_4_51},
                    {R.drawable.cards2_4_4, R.drawable.cards2_4_5, R.drawable.cards2_4_6, R.drawable.cards2_4_7},
                    {R.drawable.cards2_4_12, R.drawable.cards2_4_13, R.drawable.cards2_4_14, R.drawable.cards2_4_15},
                    {R.drawable.cards2_4_20, R.drawable.cards2_4_21, R.drawable.cards2_4_22, R.drawable.cards2_4_23},
                    {R.drawable.cards2_4_28, R.drawable.cards2_4_29, R.drawable.cards2_4_30, R.drawable.cards2_4_31},
                    {R.drawable.cards2_4_36, R.drawable.cards2_4_37, R.drawable.cards2_4_38, R.drawable.cards2_4_39},
                    {R.drawable.cards2_4_44, R.drawable.cards2_4_45, R.drawable.cards2_4_46, R.drawable.cards2_4_47}};
    /**
     * Same interleaved order. Each number from 0 to 51 appears once, just as in the straight
     * tables; only the row positions differ.
     */
    static final int[][] cardsIds2_6 =
            {{R.drawable.cards2_6_0, R.drawable.cards2_6_1, R.drawable.cards2_6_2, R.drawable.cards2_6_3},
                    {R.drawable.cards2_6_8, R.drawable.cards2_6_9, R.drawable.cards2_6_10, R.drawable.cards2_6_11},
                    {R.drawable.cards2_6_16, R.drawable.cards2_6_17, R.drawable.cards2_6_18, R.drawable.cards2_6_19},
                    {R.drawable.cards2_6_24, R.drawable.cards2_6_25, R.drawable.cards2_6_26, R.drawable.cards2_6_27},
                    {R.drawable.cards2_6_32, R.drawable.cards2_6_33, R.drawable.cards2_6_34, R.drawable.cards2_6_35},
                    {R.drawable.cards2_6_40, R.drawable.cards2_6_41, R.drawable.cards2_6_42, R.drawable.cards2_6_43},
                    {R.drawable.cards2_6_48, R.drawable.cards2_6_49, R.drawable.cards2_6_50, R.drawable.cards2_6_51},
                    {R.drawable.cards2_6_4, R.drawable.cards2_6_5, R.drawable.cards2_6_6, R.drawable.cards2_6_7},
                    {R.drawable.cards2_6_12, R.drawable.cards2_6_13, R.drawable.cards2_6_14, R.drawable.cards2_6_15},
                    {R.drawable.cards2_6_20, R.drawable.cards2_6_21, R.drawable.cards2_6_22, R.drawable.cards2_6_23},
                    {R.drawable.cards2_6_28, R.drawable.cards2_6_29, R.drawable.cards2_6_30, R.drawable.cards2_6_31},
                    {R.drawable.cards2_6_36, R.drawable.cards2_6_37, R.drawable.cards2_6_38, R.drawable.cards2_6_39},
                    {R.drawable.cards2_6_44, R.drawable.cards2_6_45, R.drawable.cards2_6_46, R.drawable.cards2_6_47}};
    /**
     * Interleaved in the same way as cardsIds2_6. For example, row 5 holds 40 to 43 and row 12
     * holds 44 to 47.
     */
    static final int[][] cardsIds2_7 =
            {{R.drawable.cards2_7_0, R.drawable.cards2_7_1, R.drawable.cards2_7_2, R.drawable.cards2_7_3},
                    {R.drawable.cards2_7_8, R.drawable.cards2_7_9, R.drawable.cards2_7_10, R.drawable.cards2_7_11},
                    {R.drawable.cards2_7_16, R.drawable.cards2_7_17, R.drawable.cards2_7_18, R.drawable.cards2_7_19},
                    {R.drawable.cards2_7_24, R.drawable.cards2_7_25, R.drawable.cards2_7_26, R.drawable.cards2_7_27},
                    {R.drawable.cards2_7_32, R.drawable.cards2_7_33, R.drawable.cards2_7_34, R.drawable.cards2_7_35},
                    {R.drawable.cards2_7_40, R.drawable.cards2_7_41, R.drawable.cards2_7_42, R.drawable.cards2_7_43},
                    {R.drawable.cards2_7_48, R.drawable.cards2_7_49, R.drawable.cards2_7_50, R.drawable.cards2_7_51},
                    {R.drawable.cards2_7_4, R.drawable.cards2_7_5, R.drawable.cards2_7_6, R.drawable.cards2_7_7},
                    {R.drawable.cards2_7_12, R.drawable.cards2_7_13, R.drawable.cards2_7_14, R.drawable.cards2_7_15},
                    {R.drawable.cards2_7_20, R.drawable.cards2_7_21, R.drawable.cards2_7_22, R.drawable.cards2_7_23},
                    {R.drawable.cards2_7_28, R.drawable.cards2_7_29, R.drawable.cards2_7_30, R.drawable.cards2_7_31},
                    {R.drawable.cards2_7_36, R.drawable.cards2_7_37, R.drawable.cards2_7_38, R.drawable.cards2_7_39},
                    {R.drawable.cards2_7_44, R.drawable.cards2_7_45, R.drawable.cards2_7_46, R.drawable.cards2_7_47}};
    /**
     * This is the one cards2 table in straight order: row r, column c maps to number 4*r+c,
     * matching cardsIds0_8 and cardsIds1_8.
     */
    static final int[][] cardsIds2_8 =
            {{R.drawable.cards2_8_0, R.drawable.cards2_8_1, R.drawable.cards2_8_2, R.drawable.cards2_8_3},
                    {R.drawable.cards2_8_4, R.drawable.cards2_8_5, R.drawable.cards2_8_6, R.drawable.cards2_8_7},
                    {R.drawable.cards2_8_8, R.drawable.cards2_8_9, R.drawable.cards2_8_10, R.drawable.cards2_8_11},
                    {R.drawable.cards2_8_12, R.drawable.cards2_8_13, R.drawable.cards2_8_14, R.drawable.cards2_8_15},
                    {R.drawable.cards2_8_16, R.drawable.cards2_8_17, R.drawable.cards2_8_18, R.drawable.cards2_8_19},
                    {R.drawable.cards2_8_20, R.drawable.cards2_8_21, R.drawable.cards2_8_22, R.drawable.cards2_8_23},
                    {R.drawable.cards2_8_24, R.drawable.cards2_8_25, R.drawable.cards2_8_26, R.drawable.cards2_8_27},
                    {R.drawable.cards2_8_28, R.drawable.cards2_8_29, R.drawable.cards2_8_30, R.drawable.cards2_8_31},
                    {R.drawable.cards2_8_32, R.drawable.cards2_8_33, R.drawable.cards2_8_34, R.drawable.cards2_8_35},
                    {R.drawable.cards2_8_36, R.drawable.cards2_8_37, R.drawable.cards2_8_38, R.drawable.cards2_8_39},
                    {R.drawable.cards2_8_40, R.drawable.cards2_8_41, R.drawable.cards2_8_42, R.drawable.cards2_8_43},
                    {R.drawable.cards2_8_44, R.drawable.cards2_8_45, R.drawable.cards2_8_46, R.drawable.cards2_8_47},
                    {R.drawable.cards2_8_48, R.drawable.cards2_8_49, R.drawable.cards2_8_50, R.drawable.cards2_8_51}};

    /**
     * Fixed at false rather than computed from Build.VERSION. It only changes if other code
     * assigns it.
     */
    static boolean PRE_LOLLIPOP = false;
    /**
     * Read once at class load. It is true on API level 21 and lower, so on API 21 it is true and
     * on API 22 it is false.
     */
    static boolean LOLLIPOP_OR_BELOW = Build.VERSION.SDK_INT <= 21;
    /**
     * True from API level 26 up and false on anything older. It is computed once, so it cannot
     * change while the process runs.
     */
    static boolean API_NATIVEVECTORSUPPORT = Build.VERSION.SDK_INT >= 26;

    /**
     * The match is exact and case-sensitive, so a manufacturer string in any other spelling or
     * case makes this false. Being final, it is fixed for the life of the process.
     */
    public final static boolean isAmazonDevice = Build.MANUFACTURER.equals("Amazon");
    /**
     * Copies isAmazonDevice at class load and is final. It is true exactly when the manufacturer
     * string equals "Amazon".
     */
    public final static boolean disableActivityTransitions = isAmazonDevice;

}
