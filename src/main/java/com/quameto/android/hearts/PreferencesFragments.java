/*
 * Fills the settings pages. Three fragments each load one preferences XML resource when created.
 * The shopping page also takes the shared billing manager, points it at its activity, and asks the
 * store, without waiting, for one one-time item and one subscription. Each answer sets the
 * matching preference's price and click action on the UI thread.
 */
package com.quameto.android.hearts;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.galdeRel.BillingManager;
import com.galdeRel.UserPurchasesState;

import java.util.List;

/**
 * The pages that the settings headers open.
 */
public class PreferencesFragments {
    public static class Rules extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_rules);
        }
    }

    public static class Gameplay extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_gameplay);
        }
    }

    public static class Appearance extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_appearance);
        }
    }

    /**
     * The remove-ads items, priced and bought through the store once it answers.
     */
    public static class Shopping extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_shopping);
            UserPurchasesState.getInstance();
            BillingManager billing = BillingManager.getInstance();
            // The activity is handed over before either store query is sent.
            billing.setActivity(getActivity());
            offer(billing, BillingClient.SkuType.INAPP, "remove.ads.forever");
            offer(billing, BillingClient.SkuType.SUBS, "remove.ads.year");
        }

        private void offer(BillingManager billing, String type, String sku) {
            // Looked up before the query so the callback can use it; the preference key in the
            // shopping XML must equal the SKU id.
            Preference item = findPreference(sku);
            billing.querySkuDetailsAsync(type, List.of(sku), (result, details) -> {
                // With no answer or an empty list, the item stays as the XML defines it, with no
                // price and no purchase action.
                if (details == null || details.isEmpty())
                    return;
                // Only one SKU was asked for, so only the first detail is used.
                SkuDetails offer = details.get(0);
                // Preferences are changed on the UI thread, since the callback may run on another
                // thread.
                getActivity().runOnUiThread(() -> {
                    item.setSummary(offer.getPrice());
                    item.setOnPreferenceClickListener(preference -> {
                        // A click starts the purchase of this exact offer; returning true marks
                        // the click as handled.
                        billing.launchBillingFlow(offer);
                        return true;
                    });
                });
            });
        }
    }
}
