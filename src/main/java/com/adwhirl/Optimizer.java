/*
 * Reports ad events to a remote hint service and passes its JSON reply to a listener. send starts
 * a new thread per event, and connect builds a request from app version, compat level, key, device
 * id and an event object, then posts it. The reply is parsed as JSON and handed to the listener on
 * that worker thread. setOnReadyListener must be called before send, since connect invokes the
 * listener without a null check.
 */
package com.adwhirl;

import android.content.Context;
import android.util.Log;

import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;

import java.nio.charset.Charset;
import java.util.Locale;

import org.json.JSONObject;

class Optimizer {
    public interface OnReadyListener {
        void onReady(JSONObject responseJson);
    }

    private OnReadyListener mOnReadyListener;
    private String did;
    private final int versionCode;
    private final int compat;
    private final int formatId = 2;
    private final String placementName = "Interstitial";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    Optimizer(Context appContext) {
        compat = AdWhirlUtil.getCompat(appContext);
        versionCode = AdWhirlUtil.getVersion(appContext);
        did = DeviceInfoUtils.getDeviceId(appContext);

        Log.d(
                "Ads::Optimizer",
                String.format(
                        Locale.US,
                        "Creating instance Optimizer: aid = %s, versionCode = %s, compat = %s, did = %s, formatId = %d",
                        AdWhirlManager.getAdWhirlKey(),
                        versionCode,
                        compat,
                        did,
                        formatId
                )
        );
    }

    /**
     * Each call gets its own thread, so reports carry no ordering between them.
     */
    void send(final int eventType, final int providerId) {
        Log.d(
                "Ads::Optimizer",
                String.format(
                        Locale.US,
                        "Sending report for Optimizer: event = %d, providerId = %d, formatId = %d",
                        eventType,
                        providerId,
                        formatId
                )
        );
        try {
            new Thread("Solitaire.OptimizerConnect") {
                @Override
                public void run() {
                    connect(eventType, providerId);
                }
            }.start();
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport(e);
        }
    }

    private void connect(int eventType, int providerId) {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("versionCode", versionCode);
            requestJson.put("aid", AdWhirlManager.getAdWhirlKey());
            requestJson.put("compat", compat);
            requestJson.put("did", did);

            JSONObject event = new JSONObject();
            event.put("placementName", placementName);
            event.put("formatId", formatId);
            event.put("providerId", providerId);
            event.put("event", eventType);
            requestJson.put("Event", event);
        } catch (Throwable th) {
            AdWhirlUtil.NonFatalError.collectReport("Error creating JSON string", th);
            // The listener receives null when the request cannot be built.
            mOnReadyListener.onReady(null);
            return;
        }
        try {
            // A network error or a non-JSON reply is only logged; the listener is not called.
            String resp = AdWhirlUtil.serverPost("https://hints.example/gethint.php", requestJson.toString());
            Log.d("Ads::Optimizer", "Response:" + resp);
            mOnReadyListener.onReady(new JSONObject(resp));
        } catch (Exception e) {
            Log.e("Ads::Optimizer", "Problem connecting to the server", e);
        } catch (Throwable th) {
            AdWhirlUtil.NonFatalError.collectReport("Optimizer failed", th);
        }
    }

    void setOnReadyListener(OnReadyListener listener) {
        mOnReadyListener = listener;
    }
}
