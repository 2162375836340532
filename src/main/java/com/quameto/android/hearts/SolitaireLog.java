/*
 * Passes each tag and message unchanged to Android's debug or error log.
 */
package com.quameto.android.hearts;

import android.util.Log;

class SolitaireLog {
    static void d(String tag, String message) {
        Log.d(tag, message);
    }

    static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
