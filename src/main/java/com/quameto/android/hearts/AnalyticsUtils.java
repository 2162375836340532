/*
 * Sends Firebase Analytics events and user properties for the game, and maps setting values to the
 * names reported. Every event goes through send, which turns alternating key and value arguments
 * into a Bundle of strings; user properties are set directly and stay attached to later events.
 * All calls use CardGameApplication's context, so the application must have been created.
 */
package com.quameto.android.hearts;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

/**
 * Names of the reported values, and the events sent to Firebase Analytics.
 */
class AnalyticsUtils {
    /**
     * Lookup tables from setting values to reported names; Map.of is immutable, and a value
     * missing from a table gives null.
     */
    static final Map<Boolean, String> backgrounds = Map.of(true, "picture", false, "colour");
    static final Map<Integer, String> cardsets = Map.of(0, "classic", 1, "large_index", 2, "four_colours");
    static final Map<Boolean, String> avatars = Map.of(true, "default", false, "custom");
    static final Map<Integer, String> menuItems = Map.of(1, "new_game", 2, "score", 3, "icons", 4, "settings",
            5, "statistics", 6, "exit");
    static final Map<Integer, String> ingameActions = Map.of(1, "icon_changed");

    /**
     * keysAndValues must alternate String keys and values with an even count; an odd count reads
     * past the end. Each value is stored with String.valueOf, so sendAnalytics_EndGame(true, 40,
     * 55, 70, 95) sends win "true", human "40", west "55", north "70", east "95".
     */
    private static void send(String event, Object... keysAndValues) {
        Bundle params = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2)
            params.putString((String) keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
        FirebaseAnalytics.getInstance(CardGameApplication.getAppContext()).logEvent(event, params);
    }

    static void sendAnalytics_AppOpen() {
        send("app_open");
    }

    static void sendAnalytics_EndGame(boolean isHumanWin, int human, int west, int north, int east) {
        send("end_game", "win", isHumanWin, "human", human, "west", west, "north", north, "east", east);
    }

    static void sendAnalytics_GameMenu(String item) {
        send("game_menu", "item", item);
    }

    static void sendAnalytics_GameMenu(String item, String action) {
        send("game_menu", "item", item, "action", action);
    }

    static void sendAnalytics_InAppUpdate(String state) {
        send("in_app_update", "state", state);
    }

    static void sendAnalytics_InAppUpdate(String state, String details) {
        send("in_app_update", "state", state, "details", details);
    }

    static void sendAnalytics_NewGame(boolean omnibus, boolean queenBreaks, boolean aceLowest, boolean moonType,
                                      int endScore, int exchangeType) {
        send("new_game", "omnibus", omnibus, "queen_breaks", queenBreaks, "ace_lowest", aceLowest,
                "moon_type", moonType, "end_score", endScore, "exchange_type", exchangeType);
    }

    static void sendAnalytics_PropertyAppearance(String background, String cardset, String avatarWest,
                                                 String avatarNorth, String avatarEast) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(CardGameApplication.getAppContext());
        // Each property is set by its own call, which replaces that property's previous value.
        analytics.setUserProperty("background", background);
        analytics.setUserProperty("cardset", cardset);
        analytics.setUserProperty("avatar_west", avatarWest);
        analytics.setUserProperty("avatar_north", avatarNorth);
        analytics.setUserProperty("avatar_east", avatarEast);
    }

    static void sendAnalytics_PropertyIcon(int icon) {
        // The icon number is reported as its decimal text.
        FirebaseAnalytics.getInstance(CardGameApplication.getAppContext()).setUserProperty("icon", String.valueOf(icon));
    }
}
