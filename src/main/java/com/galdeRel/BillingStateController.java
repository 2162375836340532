/*
 * Turns purchase lists from BillingManager into two entitlement flags and announces changes by
 * local broadcast. Its UpdateListener is handed to BillingManager: setup results are rebroadcast
 * with their response code, and each purchase update recomputes both flags from scratch before
 * broadcasting. Receivers should read the getters after the broadcast arrives.
 */
package com.galdeRel;

import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.quameto.android.hearts.CardGameApplication;

import java.util.List;

public class BillingStateController {
    private final UpdateListener mUpdateListener;
    private boolean mForever;
    private boolean mYearly;
    /**
     * Set only when a yearly SKU is found and not cleared by later updates; it stays 0 until the
     * first such purchase.
     */
    private long purchaseTime;
    /**
     * Created on the first getInstance call.
     */
    private static BillingStateController billingStateController;

    public static BillingStateController getInstance() {
        if (billingStateController == null) {
            billingStateController = new BillingStateController();
        }
        return billingStateController;
    }

    private BillingStateController() {
        mUpdateListener = new UpdateListener();
    }

    private void broadcastBillingManagerSetupFinished(int resultCode) {
        Intent intent = new Intent("com.quameto.hearts.billing.setup.finished");
        intent.putExtra("result_code", resultCode);
        CardGameApplication.getLbm().sendBroadcast(intent);
    }

    private void broadcastPurchasesUpdated() {
        Intent intent = new Intent("com.quameto.hearts.billing.purchases.updated");
        CardGameApplication.getLbm().sendBroadcast(intent);
    }

    public long getSubscriptionTime() {
        return purchaseTime;
    }

    /**
     * Non-static inner class, so it writes the owning controller's flags directly.
     */
    class UpdateListener implements BillingManager.BillingUpdatesListener {
        private UpdateListener() {
        }

        @Override
        public void onBillingClientSetupFinished(int resultCode) {
            broadcastBillingManagerSetupFinished(resultCode);
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // Resetting before the loop clears a flag whose purchase is missing from the new list.
            // For example, a list holding only "remove.ads.forever" leaves mYearly false.
            mYearly = false;
            mForever = false;
            String sku;

            for (Purchase purchase : purchases) {
                sku = BillingManager.getSkuLegacy(purchase.getSkus());
                // Calling equals on the literal also handles a null SKU from getSkuLegacy.
                if ("remove.ads.year".equals(sku)) {
                    Log.d("MainViewController", "You are Yearly subscribed! Congratulations!!!");
                    purchaseTime = purchase.getPurchaseTime();
                    mYearly = true;
                } else if ("remove.ads.forever".equals(sku)) {
                    Log.d("MainViewController", "You are Premium! Congratulations!!!");
                    mForever = true;
                }
            }
            // Also sent for an empty list, so receivers learn that the flags were cleared.
            broadcastPurchasesUpdated();
        }
    }

    public UpdateListener getUpdateListener() {
        return mUpdateListener;
    }

    public boolean isForeverPurchased() {
        return mForever;
    }

    public boolean isYearlySubscribed() {
        return mYearly;
    }
}
