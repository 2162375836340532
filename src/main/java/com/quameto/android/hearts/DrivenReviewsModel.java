package com.quameto.android.hearts;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Review requests for the Amazon store: after a won game a review is asked for once, on the next
 * win, and the store page opens when the player agrees.
 */
enum DrivenReviewsModel {
    drivenReviewsModel;

    private static final String PENDING = "reviewRequestPending";
    private static final String ASKED = "reviewRequestAsked";

    boolean isReviewRequestPending() {
        return CardGameApplication.getAppPrefs().getBoolean(PENDING, false);
    }

    void clearReviewRequestPending() {
        CardGameApplication.getAppPrefsEditor().putBoolean(PENDING, false).putBoolean(ASKED, true).apply();
    }

    /**
     * Marks a review request for the next win, unless one was already asked.
     */
    void sendPendingStatusGET() {
        if (!CardGameApplication.getAppPrefs().getBoolean(ASKED, false))
            CardGameApplication.getAppPrefsEditor().putBoolean(PENDING, true).apply();
    }

    void launchReviewAction(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("amzn://apps/android?p=" + activity.getPackageName())));
        } catch (Exception e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.amazon.com/gp/mas/dl/android?p=" + activity.getPackageName())));
        }
    }
}
