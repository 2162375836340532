/*
 * Build-wide helpers: a store check fixed to false, and legacy-mode HTML conversion.
 */
package com.quameto.android.hearts;

import android.text.Html;
import android.text.Spanned;

class Utils {
    /** This build is for Google Play. */
    static boolean isStoreAmazon() {
        return false;
    }

    static Spanned fromHtmlCompat(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }
}
