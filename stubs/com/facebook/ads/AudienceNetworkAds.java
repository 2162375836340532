// Stand-in for Facebook Audience Network (an ad service, not rebuilt here): initialisation succeeds at once.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AudienceNetworkAds {
    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public interface InitResult {
        String getMessage();
    }

    public static class InitSettingsBuilder {
        private InitListener listener;

        public InitSettingsBuilder withInitListener(InitListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Without a listener this stub does nothing, whereas the real SDK still initialises.
         */
        public void initialize() {
            if (listener != null)
                new Handler(Looper.getMainLooper()).post(() -> listener.onInitialized(() -> "initialized"));
        }
    }
}
