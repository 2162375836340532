// Stand-in for Google Mobile Ads (an ad service, not rebuilt here).
package com.google.android.gms.ads.initialization;

public class AdapterStatus {
    public enum State {NOT_READY, READY}

    public String getDescription() {
        return "stand-in";
    }

    public State getInitializationState() {
        return State.READY;
    }

    public int getLatency() {
        return 0;
    }
}
