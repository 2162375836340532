// Stand-in for Google Mobile Ads (an ad service, not rebuilt here).
package com.google.android.gms.ads;

import java.util.List;

/**
 * Holds only test device ids; the real class also holds child-directed and content-rating
 * settings.
 */
public class RequestConfiguration {
    final List<String> testDeviceIds;

    RequestConfiguration(List<String> testDeviceIds) {
        this.testDeviceIds = testDeviceIds;
    }

    public static class Builder {
        private List<String> testDeviceIds;

        public Builder setTestDeviceIds(List<String> ids) {
            testDeviceIds = ids;
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(testDeviceIds);
        }
    }
}
