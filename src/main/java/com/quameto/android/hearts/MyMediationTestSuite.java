/*
 * Offers a static launch entry point taking an Activity; it currently returns without acting.
 */
package com.quameto.android.hearts;

import android.app.Activity;

public class MyMediationTestSuite {

    public static void launch(Activity activity) {
    }
}
