/*
 * Static helpers used by the ad code: NonFatalError reports problems to the log and Crashlytics
 * without throwing, serverPost sends a JSON body by HTTP POST and returns the reply, and the rest
 * read the platform and app version, the consent flag, or show a toast or alert. The toast takes
 * its context from AdWhirlManager, so a manager must have been constructed first.
 */
package com.adwhirl.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.adwhirl.AdWhirlManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class AdWhirlUtil {

    /**
     * Problems that do not stop the app: logged and sent to Crashlytics, never thrown.
     */
    public static class NonFatalError {
        public static void collectReport(Throwable th) {
            collectReport(null, th);
        }

        public static void collectReport(String message) {
            collectReport(message, null);
        }

        public static void collectReport(String message, Throwable th) {
            // String.valueOf logs the text "null" when only an exception is given; the exception's
            // stack trace goes to the log as well.
            Log.e("NonFatalError", String.valueOf(message), th);
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            if (message != null)
                crashlytics.log(message);
            // Crashlytics always gets a throwable: a message-only report is wrapped in a new
            // Throwable so it still shows as a non-fatal issue.
            crashlytics.recordException(th != null ? th : new Throwable(message));
        }

        public static void fabricLog(String tag, String message) {
            Log.d(tag, message);
            FirebaseCrashlytics.getInstance().log(tag + ": " + message);
        }

        public static void showLongUIToast(int resId) {
            // Posting to the main looper lets callers on any thread show the toast.
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(AdWhirlManager.getAppContext(), resId, Toast.LENGTH_LONG).show());
        }
    }

    public static int getCompat(Context context) {
        return Build.VERSION.SDK_INT;
    }

    public static int getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // A failed package lookup yields 0 instead of an exception.
            return 0;
        }
    }

    /**
     * Posts the JSON body and returns the response text. Network failures are thrown to the caller.
     */
    public static String serverPost(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                // setDoOutput above must come before getOutputStream; the body is sent as UTF-8
                // bytes.
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws for an error status such as 404, so a failed request reaches
            // the caller as an exception rather than as an error page.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; )
                    response.write(buffer, 0, n);
                // The bytes are gathered first and decoded once, so a multi-byte UTF-8 character
                // split across two 4096-byte reads still decodes correctly.
                return response.toString("UTF-8");
            }
        } finally {
            // Runs on success and failure alike, releasing the connection.
            connection.disconnect();
        }
    }

    /**
     * Facebook ads are requested only after consent has lifted the restriction.
     */
    public static boolean isFacebookAllowed(Context context) {
        return !AdWhirlManager.GDPR_FIREBASE_RESTRICTION;
    }

    public static void showCriticalAlert(Activity activity, Throwable th) {
        NonFatalError.collectReport(th);
        if (activity == null || activity.isFinishing())
            return;
        // runOnUiThread lets this be called from a background thread; the report above is made
        // even when no dialog can be shown.
        activity.runOnUiThread(() -> new android.app.AlertDialog.Builder(activity)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(String.valueOf(th.getMessage()))
                .setPositiveButton(android.R.string.ok, null)
                .show());
    }
}
