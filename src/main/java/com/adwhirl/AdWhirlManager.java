package com.adwhirl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adwhirl.util.AdWhirlUtil;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * Holds the ad configuration stored under "config" in its own preferences: the AdWhirl key, the
 * placements with their rations and hint, and the application config sections. Loading it
 * broadcasts com.quameto.adwhirl.config.changed.
 */
public class AdWhirlManager {
    public static boolean GDPR_FIREBASE_RESTRICTION = true;

    private static Context appContext;
    private static SharedPreferences prefs;
    private static String adWhirlKey;

    private JSONObject placements;
    private String applicationConfigJSON;

    public AdWhirlManager(Context context) {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences("AdWhirl", Context.MODE_PRIVATE);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static LocalBroadcastManager getLbm() {
        return LocalBroadcastManager.getInstance(appContext);
    }

    public static SharedPreferences getPrefs() {
        return prefs;
    }

    public static SharedPreferences.Editor getPrefsEditor() {
        return prefs.edit();
    }

    public static String getAdWhirlKey() {
        return adWhirlKey;
    }

    /**
     * Parses the stored config. A config that does not parse leaves the previous values.
     */
    public void loadConfig() {
        try {
            JSONObject config = new JSONObject(prefs.getString("config", "{}"));
            adWhirlKey = config.optString("key", null);
            placements = config.optJSONObject("placements");
            JSONObject application = config.optJSONObject("application");
            applicationConfigJSON = application == null ? null : application.toString();
        } catch (Throwable th) {
            AdWhirlUtil.NonFatalError.collectReport("Failed to parse JSON", th);
            return;
        }
        getLbm().sendBroadcast(new Intent("com.quameto.adwhirl.config.changed"));
    }

    public String getApplicationConfigJSON() {
        return applicationConfigJSON;
    }

    /**
     * Returns null for a placement the config does not name.
     */
    AdPlacementInfo adPlacementInfo(String name) {
        JSONObject placement = placements == null ? null : placements.optJSONObject(name);
        if (placement == null) {
            Log.e("Ads::AdWhirlManager", "No placement " + name);
            return null;
        }
        return new AdPlacementInfo(placement.optJSONArray("rations"), placement.optJSONObject("hint"));
    }

    /**
     * Lowers the music volume to a third while an ad plays. The volumes go to "sysVolume" and
     * "adVolume", from which the game restores the sound when the ad closes.
     */
    static void setSoundVolumeForAds(WeakReference<Activity> activityRef) {
        Activity activity = activityRef == null ? null : activityRef.get();
        if (activity == null)
            return;
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null)
            return;
        int sysVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        int adVolume = sysVolume / 3;
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, adVolume, 0);
        getPrefsEditor().putInt("sysVolume", sysVolume).putInt("adVolume", adVolume).apply();
    }
}
