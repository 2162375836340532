/*
 * Wraps a Play Billing client that connects as soon as it is constructed and, once setup succeeds,
 * loads the owned in-app and subscription purchases. Purchases from that query or from a purchase
 * flow have their signatures checked; those in the PURCHASED state are kept in mPurchases, and any
 * not yet acknowledged are acknowledged. The kept list then goes to the updates listener. When the
 * query finds nothing and an activity is set, purchase history is requested, and the first SKU of
 * each record goes to the historical listener. Requests pass through executeServiceRequest, which
 * runs them at once if the client is ready and otherwise reconnects first.
 */
package com.galdeRel;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.quameto.android.hearts.CardGameApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener, PurchaseHistoryResponseListener {
    /**
     * Assigned by each constructor run, so it holds the most recently built instance; it is null
     * until the first one exists.
     */
    private static BillingManager mBillingManager;
    /**
     * Starts as an empty reference, so get() returns null until setActivity is called. A collected
     * activity also yields null, which makes the flow launch and the history lookup skip.
     */
    private WeakReference<Activity> mActivityWeak = new WeakReference<>(null);
    private final BillingClient mBillingClient;
    private final BillingUpdatesListener mBillingUpdatesListener;
    private final HistoricalInfoUpdateListener mHistoricalDataListener;
    /**
     * Holds the purchases accepted by handlePurchase. It is cleared only in
     * onQueryPurchasesFinished, so purchases from a purchase flow are appended to the last query's
     * result.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();
    /**
     * Shared by the nested INAPP and SUBS callbacks. An OK result from either query sets it, so
     * one successful query is enough for afterPurchasesQueried to publish.
     */
    private boolean queryResult;

    public BillingManager(BillingUpdatesListener updatesListener, HistoricalInfoUpdateListener historicalDataListener) {
        Log.d("BillingManager", "Creating Billing client.");

        // Stored before the client is built and connected, so getInstance already returns this
        // object while setup is in flight.
        mBillingManager = this;
        mBillingUpdatesListener = updatesListener;
        mHistoricalDataListener = historicalDataListener;

        // Registering this object as listener routes purchase-flow results to onPurchasesUpdated.
        // Pending purchases are delivered, but handlePurchase keeps only PURCHASED ones.
        mBillingClient = BillingClient.newBuilder(CardGameApplication.getAppContext()).enablePendingPurchases().setListener(this).build();
        Log.d("BillingManager", "Starting setup.");
        startConnection();
    }

    public void setActivity(Activity activity) {
        mActivityWeak = new WeakReference<>(activity);
    }

    /**
     * Unlike startServiceConnection, this path forwards every setup response code to the updates
     * listener, failures included, before it decides whether to query.
     */
    public void startConnection() {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();

                mBillingUpdatesListener.onBillingClientSetupFinished(responseCode);

                // Only an OK setup starts queryPurchases. The client is ready at that point, so
                // executeServiceRequest runs the query directly.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d("BillingManager", "Setup successful. Querying inventory.");
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Called by the client when a purchase flow ends. A non-OK code or a null list leaves
     * mPurchases unchanged and the listener is not called.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
            // Sends the whole accumulated list, not only the purchases in this update.
            mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
        }
    }

    /**
     * Same processing without a response check, because callers only pass lists from queries that
     * were already accepted.
     */
    private void onPurchasesUpdatedLocal(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            handlePurchase(purchase);
        }
        mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
    }

    private void queryPurchasesHistory(final String skuType, PurchaseHistoryResponseListener listener) {
        mBillingClient.queryPurchaseHistoryAsync(skuType, listener);
    }

    /**
     * Needs an activity from setActivity; if none is held, the call returns without launching
     * anything.
     */
    public void launchBillingFlow(SkuDetails skuDetails) {
        Activity activity = mActivityWeak.get();
        if (activity == null) return;

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        mBillingClient.launchBillingFlow(activity, billingFlowParams);
    }

    /**
     * The result goes to listener. If the client is not ready, the request waits for a reconnect,
     * and when that setup is not OK the listener is not called.
     */
    public void querySkuDetailsAsync(@BillingClient.SkuType final String itemType, final List<String> skuList, final SkuDetailsResponseListener listener) {
        Runnable queryRequest = () -> {
            if (mBillingClient != null) {
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
                mBillingClient.querySkuDetailsAsync(params, listener);
            }
        };

        executeServiceRequest(queryRequest);
    }

    /**
     * A purchase that fails the signature check is dropped without notice, and purchases in states
     * other than PURCHASED are skipped too.
     */
    private void handlePurchase(Purchase purchase) {
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) return;

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            Log.d("BillingManager", "Got a verified purchase: " + purchase);
            mPurchases.add(purchase);

            // Acknowledging marks the purchase as delivered while leaving it owned.
            if (!purchase.isAcknowledged()) {
                acknowledgeNonConsumablePurchasesAsync(purchase);
            }
        }
    }

    /**
     * Clears the list first, so the query result replaces what was kept rather than adding to it.
     */
    private void onQueryPurchasesFinished(List<Purchase> purchases) {
        if (mBillingClient == null) {
            return;
        }

        Log.d("BillingManager", "Query inventory completed.");
        mPurchases.clear();
        onPurchasesUpdatedLocal(purchases);
    }

    private void acknowledgeNonConsumablePurchasesAsync(final Purchase purchase) {
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
            int responseCode = billingResult.getResponseCode();
        });
    }

    /**
     * A synchronous check against the connected client, made before each subscription query or
     * history lookup.
     */
    private boolean areSubscriptionsSupported() {
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * The SUBS query starts inside the INAPP callback, so both results collect in allPurchases
     * before afterPurchasesQueried runs once per call.
     */
    private void queryPurchases() {
        Runnable queryToExecute = () -> {
            // Reset on every run so an earlier success cannot mark this run as successful.
            queryResult = false;

            if (mBillingClient == null) {
                return;
            }
            long time = System.currentTimeMillis();
            List<Purchase> allPurchases = new ArrayList<>();

            mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, purchases) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    allPurchases.addAll(purchases);
                    queryResult = true;
                }

                // When subscriptions are unsupported, the in-app results alone are passed on.
                if (areSubscriptionsSupported()) {
                    mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult1, purchases1) -> {
                        if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            allPurchases.addAll(purchases1);
                            queryResult = true;
                        }
                        // Runs whatever the SUBS result was; queryResult decides whether anything
                        // is published.
                        afterPurchasesQueried(allPurchases);
                    });
                } else {
                    afterPurchasesQueried(allPurchases);
                }
            });
        };

        executeServiceRequest(queryToExecute);
    }

    /**
     * Example: INAPP returns OK with no purchases and SUBS fails. queryResult is true, so the
     * listener gets an empty list; because the list is empty and an activity is set, history is
     * then requested. If both queries fail, nothing is published, but the empty list still
     * triggers the history lookup.
     */
    private void afterPurchasesQueried(List<Purchase> purchases) {
        if (queryResult) {
            onQueryPurchasesFinished(purchases);
        }

        Activity activity = mActivityWeak.get();
        // History is requested only when nothing is owned and an activity is held. Its results
        // come back to onPurchaseHistoryResponse on this object.
        if (activity != null && purchases.isEmpty()) {
            queryPurchasesHistory(BillingClient.SkuType.INAPP, this);

            if (areSubscriptionsSupported()) {
                queryPurchasesHistory(BillingClient.SkuType.SUBS, this);
            }
        }
    }

    /**
     * Reconnect helper for executeServiceRequest. The pending request runs only after an OK setup;
     * any other code drops it without notifying anyone.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * A ready client runs the request synchronously on the caller's thread; otherwise the request
     * is deferred to the setup callback.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mBillingClient == null) {
            return;
        }

        if (mBillingClient.isReady()) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    /**
     * The key string is passed as is to Security.verifyPurchase. Any Throwable it raises, such as
     * IOException for a malformed key, turns into false, so the purchase is rejected and the
     * billing callback does not fail.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        String base64Key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhTW/iCj4vSUtyNuQBJTbz7XLkAHf2Rwazf1JwDq2DhwW4x2InNumqzxqb2mwAr+/616UHiUIQc3hpUZA9jqpdggUi7lH+ReGKqbqt5F9ycUF36McUFiP0X2wpxgWhNMxo7QXrP7pinK9UPRTCF+Ad9MYYe7r8lxXmkFHA0hFNe2mNvP69WsypK2NfXZmY5I8pWHDv+zRyomN2Fj+h3LJZ4XsTug75PLRAgffszzMei69cLW8gRBpn6nYez+vfK1mofLjBvljJVZShfmo/beeBVANTDMOW8fzM5FOSurv/Jaz3sh1LBDJo86aqNHumtr5BaXs3Bd8mlCTBOc2JWkzhwIDAQAB";
        try {
            return Security.verifyPurchase(base64Key, signedData, signature);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Implemented by BillingStateController.UpdateListener, which turns these calls into local
     * broadcasts.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished(final int resultCode);
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    /**
     * Each record is reported as purchased with its first SKU, which is null for a record without
     * SKUs. The INAPP and SUBS responses each call this separately.
     */
    @Override
    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> history) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || history == null) {
            return;
        }

        for (PurchaseHistoryRecord historyRecord : history) {
            String sku = getSkuLegacy(historyRecord.getSkus());
            mHistoricalDataListener.onHistoricalDataUpdated(sku, true);
        }
    }

    /**
     * Example: ["remove.ads.year", "x"] gives "remove.ads.year"; a null or empty list gives null.
     */
    public static String getSkuLegacy(ArrayList<String> skus) {
        if (skus == null || skus.size() < 1) return null;

        return skus.get(0);
    }

    /**
     * Returns the instance stored by the last constructor run, or null if none has been built.
     */
    public static BillingManager getInstance() {
        return mBillingManager;
    }

    /**
     * Implemented by UserPurchasesState, which uses each call to re-resolve its purchase state.
     */
    public interface HistoricalInfoUpdateListener {
        void onHistoricalDataUpdated(String sku, boolean isPurchased);
    }
}
