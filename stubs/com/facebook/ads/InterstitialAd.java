// Stand-in for Facebook Audience Network (an ad service, not rebuilt here): an ad loads at once, and show opens the
// plain full-screen AudienceNetworkActivity, which reports it displayed and, when closed, dismissed.
package com.facebook.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private final Context context;
    private InterstitialAdListener listener;
    private boolean loaded;
    private boolean destroyed;

    /**
     * The placement id is ignored here; Audience Network uses it to choose which ad to load.
     */
    public InterstitialAd(Context context, String placementId) {
        this.context = context;
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    public void loadAd(LoadAdConfig config) {
        listener = config.listener;
        // Loading never fails in this stub and never calls onError, unlike the real SDK, which
        // reports no-fill and network errors there.
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            if (listener != null)
                listener.onAdLoaded(this);
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return destroyed;
    }

    public boolean show() {
        if (!loaded)
            return false;
        loaded = false;
        AudienceNetworkActivity.showing = this;
        context.startActivity(new Intent(context, AudienceNetworkActivity.class));
        return true;
    }

    void onDisplayed() {
        if (listener != null) {
            listener.onInterstitialDisplayed(this);
            listener.onLoggingImpression(this);
        }
    }

    void onDismissed() {
        if (listener != null)
            listener.onInterstitialDismissed(this);
    }

    @Override
    public void destroy() {
        destroyed = true;
        loaded = false;
    }

    public static class LoadAdConfig {
        final InterstitialAdListener listener;

        LoadAdConfig(InterstitialAdListener listener) {
            this.listener = listener;
        }
    }

    public static class LoadConfigBuilder {
        private InterstitialAdListener listener;

        public LoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadAdConfig build() {
            return new LoadAdConfig(listener);
        }
    }
}
