/*
 * Keeps a purchase-state code that merges a flag stored in app preferences with live billing
 * results and purchase history, and reports it through getPurchasesState along with Firebase
 * Analytics user properties. Building the singleton registers a receiver for the purchases-updated
 * broadcast, loads the stored state and creates the BillingManager, wired to
 * BillingStateController's listener and to this object for history. Each broadcast reloads the
 * stored state and re-resolves it from the controller's flags, and history records can then lower
 * it. getPurchasesState stores issue bits in preferences and maps some codes back to 0.
 */
package com.galdeRel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quameto.android.hearts.CardGameApplication;

public class UserPurchasesState implements BillingManager.HistoricalInfoUpdateListener {
    private static UserPurchasesState _userPurchasesState;
    private final String TAG = "Purchases";
    /**
     * These values serve both as state codes and as tags for resolvePurchasedState; the bit of
     * value 2 is also what getPurchasesState tests.
     */
    private final int AFTER_LOCAL_PURCHASE_STATE = 2;
    private final int AFTER_HISTORY_PURCHASE_STATE = 3;
    /**
     * -1 only until restoreStateFromPrefs runs in the constructor; after that it is 0 or 3 until
     * billing results arrive.
     */
    private int currentState = -1;
    private int currentStateByPrefs = -1;
    private boolean isForeverPurchased = false;
    private boolean isYearlySubscribed = false;
    private FirebaseAnalytics mFirebaseAnalytics;
    private final BillingStateController billingStateController;

    public static UserPurchasesState getInstance() {
        if (_userPurchasesState == null) {
            _userPurchasesState = new UserPurchasesState();
        }
        return _userPurchasesState;
    }

    private UserPurchasesState() {
        billingStateController = BillingStateController.getInstance();

        BroadcastReceiver purchasesUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                isForeverPurchased = billingStateController.isForeverPurchased();
                isYearlySubscribed = billingStateController.isYearlySubscribed();

                restoreStateFromPrefs();
                resolvePurchasedState(AFTER_LOCAL_PURCHASE_STATE, null);
            }
        };
        // Registered before the BillingManager exists so that the first purchases update is not
        // missed.
        CardGameApplication.getLbm().registerReceiver(purchasesUpdatedReceiver, new IntentFilter("com.quameto.hearts.billing.purchases.updated"));

        restoreStateFromPrefs();
        new BillingManager(billingStateController.getUpdateListener(), this);
    }

    private void restoreStateFromPrefs() {
        currentStateByPrefs = -1;
        currentState = -1;

        // "HeartssolExists" greater than 0 means a purchase was confirmed before;
        // resolvePurchasedState writes it.
        if (CardGameApplication.getAppPrefs().getInt("HeartssolExists", 0) > 0) {
            currentState = currentStateByPrefs = 0;
        } else {
            currentState = currentStateByPrefs = 3;
        }
    }

    private void resolvePurchasedState(int purchaseState, String sku) {
        switch (purchaseState) {
            case AFTER_LOCAL_PURCHASE_STATE:
                if (isForeverPurchased || isYearlySubscribed) {
                    currentState = 0;
                    // Persisted so that later launches start in state 0 before billing answers.
                    CardGameApplication.getAppPrefsEditor().putInt("HeartssolExists", 1).apply();
                }

                else {
                    // Example: the stored flag says purchased but billing now reports nothing, so
                    // the state becomes 2. Without the stored flag it becomes 3.
                    if (currentStateByPrefs == 0) currentState = 2;
                    else currentState = AFTER_HISTORY_PURCHASE_STATE;
                }
                break;

            case AFTER_HISTORY_PURCHASE_STATE:
                // Only lowers users whose stored flag claimed a purchase and whose live check did
                // not confirm one. If the record arrives while currentState is still 0, nothing
                // changes. The SKU only clears the matching flag.
                if (currentStateByPrefs == 0 && currentState != 0) {
                    currentState = 1;
                    if ("remove.ads.forever".equals(sku)) {
                        isForeverPurchased = false;
                    }

                    if ("remove.ads.year".equals(sku)) {
                        isYearlySubscribed = false;
                    }
                }
                break;
        }
    }

    /**
     * The analytics instance is created on first use, and collection is enabled at that point.
     */
    private void setAnalyticsUserProperty(String property, String value) {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(CardGameApplication.getAppContext());
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
        }

        if (mFirebaseAnalytics == null) return;

        mFirebaseAnalytics.setUserProperty(property, value);
    }

    public int getPurchasesState() {
        setAnalyticsUserProperty("billing_library_version", "4.1.0");

        // Both values at 3 means no purchase is stored and none was found; this returns without
        // recording issues.
        if (currentState == AFTER_HISTORY_PURCHASE_STATE && currentStateByPrefs == AFTER_HISTORY_PURCHASE_STATE) {
            return currentState;
        }

        if (currentState == 0) {
            setAnalyticsUserProperty("purchase_active", String.valueOf(1));
            return currentState;
        } else {
            // Example: the state is 2, so issues become 0|2 = 2 and are stored. Since 2 & 2 is
            // non-zero, the method returns 0 and records "purchase_fallback" as 2. If history
            // later sets the state to 1, issues become 2|1 = 3 and 1 & 2 = 0, so it returns 1.
            int issues = loadIssues();
            issues = issues | currentState;

            setAnalyticsUserProperty("purchase_issues", String.valueOf(issues));
            storeIssues(issues);

            int state = currentState;
            if ((state & AFTER_LOCAL_PURCHASE_STATE) != 0) {
                setAnalyticsUserProperty("purchase_fallback", String.valueOf(state));
                setAnalyticsUserProperty("purchase_active", String.valueOf(1));
                state = 0;
            }
            return state;
        }
    }

    /**
     * Issue bits build up across launches, because getPurchasesState only ORs new bits in before
     * storing.
     */
    private int loadIssues() {
        return CardGameApplication.getAppPrefs().getInt("purchase_issues", 0);
    }

    private void storeIssues(int issues) {
        CardGameApplication.getAppPrefsEditor().putInt("purchase_issues", issues).apply();
    }

    @Override
    public void onHistoricalDataUpdated(String sku, boolean isPurchased) {
        resolvePurchasedState(AFTER_HISTORY_PURCHASE_STATE, sku);
    }
}
