package com.quameto.android.hearts;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

/**
 * In-app review through Play: sendPendingStatusGET asks Play for a review flow, and a won game
 * launches it once. Without the Play Store the request fails and no review is shown.
 */
enum DrivenReviewsModelGoogle {
    drivenReviewsModelGoogle;

    private static final String ASKED = "reviewRequestAsked";

    ReviewManager reviewManager = ReviewManagerFactory.create(CardGameApplication.getAppContext());
    ReviewInfo reviewInfo;
    boolean isInitInProgress;

    void sendPendingStatusGET() {
        reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
            isInitInProgress = false;
            if (task.isSuccessful())
                reviewInfo = task.getResult();
        });
    }

    boolean isReviewRequestPending() {
        return !CardGameApplication.getAppPrefs().getBoolean(ASKED, false);
    }

    void clearReviewRequestPending() {
        CardGameApplication.getAppPrefsEditor().putBoolean(ASKED, true).apply();
    }
}
