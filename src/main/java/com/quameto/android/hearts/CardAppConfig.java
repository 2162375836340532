/*
 * Holds the app's remotely tunable settings in five nested groups. Each group is filled either
 * from defaults or from the JSON application config that AdWhirlManager supplies.
 * loadDefaultValues first stores the AdWhirl config if none is saved yet, then gives every group
 * its defaults. After that, each local broadcast saying the AdWhirl config changed makes
 * loadConfigValues replace only the groups whose keys appear in the new JSON, then announces a
 * hearts config change to other listeners. Getters exist for three groups, and callers read the
 * group fields directly.
 */
package com.quameto.android.hearts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import com.adwhirl.AdWhirlManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manage game config
 */

public class CardAppConfig
{
    /**
     * Each group stays null until loadDefaultValues runs or an update with its key arrives.
     */
    private InAppUpdateConfig inAppUpdateConfig;
    private CardGameActivityConfig cardGameActivityConfig;
    private MultiplayConfig multiplayConfig;
    private LocalNotificationsConfig localNotificationsConfig;
    private InterstitialAdsConfig interstitialAdsConfig;

    public CardAppConfig() {
        //
        // Set a listener for AdWhirl config updates
        //
        BroadcastReceiver myReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadConfigValues();
                broadcastConfigChange();
            }
        };
        // Registered on the application's broadcast manager as soon as the object is built, so
        // changes can arrive before loadDefaultValues is called.
        CardGameApplication.getLbm().registerReceiver(myReceiver, new IntentFilter("com.quameto.adwhirl.config.changed"));

    }

    private void broadcastConfigChange() {
        Log.d("CardAppConfig", "Broadcasting config change");
        Intent intent = new Intent("com.quameto.hearts.config.changed");
        CardGameApplication.getLbm().sendBroadcast(intent);
    }

    private void loadConfigValues() {
        AdWhirlManager adWhirlManager = CardGameApplication.getAdWhirlManager();

        // Without a manager, or without config text, the current groups are kept unchanged.
        if (adWhirlManager == null) {
            Log.e("CardAppConfig","loadConfigValues. Adwhirl Manager is NULL");
            return;
        }

        try {
            String jsonText = adWhirlManager.getApplicationConfigJSON();

            if (jsonText == null) {
                Log.d("CardAppConfig","loadConfigValues. application config is null");
                return;
            }

            JSONObject jsonObject = new JSONObject(jsonText);

            // Each group is parsed into a new object and assigned only after parsing succeeds. If
            // a required inner key is missing, the JSONException keeps the old group and skips the
            // checks below, while groups assigned earlier in the same call stay replaced.
            if (jsonObject.has("interstitial_ads")) {
                InterstitialAdsConfig interstitialAdsConfig = new InterstitialAdsConfig();
                interstitialAdsConfig.loadFromJSONObject(jsonObject);
                this.interstitialAdsConfig = interstitialAdsConfig;
            }

            if (jsonObject.has("LocalNotifications")) {
                LocalNotificationsConfig localNotificationsConfig = new LocalNotificationsConfig();
                localNotificationsConfig.loadFromJSONObject(jsonObject);
                this.localNotificationsConfig = localNotificationsConfig;
            }

            if (jsonObject.has("CardGameActivity")) {
                CardGameActivityConfig cardGameActivityConfig = new CardGameActivityConfig();
                cardGameActivityConfig.loadFromJSONObject(jsonObject);
                this.cardGameActivityConfig = cardGameActivityConfig;
            }

            if (jsonObject.has("Multiplay")) {
                MultiplayConfig multiplayConfig = new MultiplayConfig();
                multiplayConfig.loadFromJSONObject(jsonObject);
                this.multiplayConfig = multiplayConfig;
            }

            // This loader catches its own exceptions, so the new object is assigned even if the
            // array cannot be read.
            if(jsonObject.has("UpdatePriorities")) {
                InAppUpdateConfig updateConfig = new InAppUpdateConfig();
                updateConfig.loadFromJSONObject(jsonObject);
                this.inAppUpdateConfig = updateConfig;
            }

        } catch (JSONException e) {
            Log.e("CardAppConfig","loadConfigValues in troubles");
            e.printStackTrace();
        }

    }

    /**
     * Replaces every group with defaults, discarding values loaded before; after it, every getter
     * returns a non-null group.
     */
    void loadDefaultValues() {
        //
        // Adwhirl check
        //
        adwhirlCheckConfig();

        // These defaults come from a JSON string resource; if it fails to parse, the fields keep
        // their zero and false values.
        this.interstitialAdsConfig = new InterstitialAdsConfig();
        this.interstitialAdsConfig.loadDefaults();

        this.localNotificationsConfig = new LocalNotificationsConfig();
        this.localNotificationsConfig.loadDefaults();

        this.cardGameActivityConfig = new CardGameActivityConfig();
        this.cardGameActivityConfig.loadDefaults();

        this.multiplayConfig = new MultiplayConfig();
        this.multiplayConfig.loadDefaults();

        this.inAppUpdateConfig = new InAppUpdateConfig();
        this.inAppUpdateConfig.loadDefaults();

    }

    /*
     * Stores the AdWhirl config from resources, with the ad ids filled in,
     * when no config is stored yet.
     */
    private void adwhirlCheckConfig() {
        // Writes only when no "config" entry exists, so a stored config is never replaced by the
        // resource text here.
        SharedPreferences prefs = AdWhirlManager.getPrefs();
        int i_config = 480;
        if (!prefs.contains("config")) {
            SharedPreferences.Editor editor = prefs.edit();
            String myRawConfig;
            Context context = CardGameApplication.getAppContext();
            myRawConfig = context.getString(R.string.rawConfig);
            // The dollar signs are escaped because replaceAll takes a regex. Each pattern needs a
            // dollar sign on both sides, so $ID_ADMOB$ does not match inside $NID_ADMOB$, and
            // $NID_ADMOB$ does not match inside $NID_ADMOB_IAD$.
            myRawConfig = myRawConfig.replaceAll("\\$ID_ADMOB\\$", context.getString(R.string.ID_ADMOB));
            myRawConfig = myRawConfig.replaceAll("\\$NID_ADMOB\\$", context.getString(R.string.NID_ADMOB));
            myRawConfig = myRawConfig.replaceAll("\\$NID_ADMOB_IAD\\$", context.getString(R.string.NID_ADMOB_IAD));
            myRawConfig = myRawConfig.replaceAll("\\$ID_FB\\$", context.getString(R.string.ID_FB));
            myRawConfig = myRawConfig.replaceAll("\\$NID_FB\\$", context.getString(R.string.NID_FB));
            editor.putString("config", myRawConfig);
            editor.putInt("configversion", i_config);
            // apply saves in the background; the edit is visible in prefs at once.
            editor.apply();
        }
    }


    public CardGameActivityConfig getCardGameActivityConfig() {
        return cardGameActivityConfig;
    }

    public InAppUpdateConfig getInAppUpdateConfig() {
        return inAppUpdateConfig;
    }

    public InterstitialAdsConfig getInterstitialAdsConfig() {
        return interstitialAdsConfig;
    }

    /**
     * Both keys are required; getBoolean and getInt throw JSONException when either is absent.
     */
    static class LocalNotificationsConfig {
        public boolean enabled;
        public int daysOfInactivity;

        void loadFromJSONObject(JSONObject jsonObject) throws JSONException {
            JSONObject notificationsObj = jsonObject.getJSONObject("LocalNotifications");
            this.enabled = notificationsObj.getBoolean("EnableNotifications");
            this.daysOfInactivity = notificationsObj.getInt("DaysOfInactivity");
        }

        void loadDefaults() {
            this.enabled=true;
            this.daysOfInactivity=7;
        }

    }

    static class InterstitialAdsConfig {
        public boolean interstitialAdsEnabled;
        public boolean videoEnabled;

        public int onStartAppPeriod;
        public int onNewGamePeriod;
        public int onWinGamePeriod;
        public int onClosedOptionsPeriod;
        public int onChangeAppearancePeriod;
        public int onShowSolutionPeriod;
        public int onShareResultPeriod;
        public int mutePeriodTime;


        /**
         * All ten keys are required. On a missing key the fields read before it are already set,
         * which stays visible when called from loadDefaults, but loadConfigValues discards the
         * object.
         */
        public void loadFromJSONObject(JSONObject jsonObject) throws JSONException {
            JSONObject interstitialObject = jsonObject.getJSONObject("interstitial_ads");
            onStartAppPeriod = interstitialObject.getInt("on_start_app");
            onNewGamePeriod = interstitialObject.getInt("on_new_game");
            onWinGamePeriod = interstitialObject.getInt("on_win_game");
            onClosedOptionsPeriod = interstitialObject.getInt("on_closed_options");
            onChangeAppearancePeriod = interstitialObject.getInt("on_changed_appearance");
            onShowSolutionPeriod = interstitialObject.getInt("on_show_solution");
            onShareResultPeriod = interstitialObject.getInt("on_share_result");
            mutePeriodTime = interstitialObject.getInt("mute_period");
            videoEnabled = interstitialObject.getBoolean("video_enabled");
            interstitialAdsEnabled = interstitialObject.getBoolean("interstitial_ads_enabled");
        }

        void loadDefaults() {
            String jsonDefaults = CardGameApplication.getAppContext().getString(R.string.InterstitialAdsDefaultJSON);
            try {
                JSONObject jsonObject = new JSONObject(jsonDefaults);
                this.loadFromJSONObject(jsonObject);
            } catch (JSONException e) {
                Log.e("CardAppConfig","loadDefaults. Failed to parse default JSON");
                e.printStackTrace();
            }
        }

    }

    static class MultiplayConfig {
        public boolean enabled;

        void loadFromJSONObject(JSONObject jsonObject) throws JSONException {
            JSONObject notificationsObj = jsonObject.getJSONObject("Multiplay");
            this.enabled = notificationsObj.getBoolean("Enabled");
        }

        void loadDefaults() {
            this.enabled = false;
        }

    }

    static class CardGameActivityConfig {
        public boolean advertisementBannersEnabled;


        void loadFromJSONObject(JSONObject jsonObject) throws JSONException {
            JSONObject notificationsObj = jsonObject.getJSONObject("CardGameActivity");
            this.advertisementBannersEnabled = notificationsObj.getBoolean("AdvertisementBanners");
        }

        void loadDefaults() {
            this.advertisementBannersEnabled = true;
        }
    }

    /**
     * Keeps the remote list of version priorities and saves it in the app preferences, so a later
     * start can decide on updates before any remote config arrives.
     */
    static class InAppUpdateConfig {
        public boolean needUpdate;
        JSONArray dict_array;
        String PREFS_INAPPUPDATE_JSON = "inAppUpdateJSON";

        void loadFromJSONObject(JSONObject jsonObject) {
            try {
                dict_array = jsonObject.getJSONArray("UpdatePriorities");
                SharedPreferences.Editor editor = CardGameApplication.getAppPrefsEditor();
                editor.putString(PREFS_INAPPUPDATE_JSON, dict_array.toString());
                editor.apply();
            } catch (Exception ignored) {
            }
        }

        /**
         * The default version's priority falls back to 3 if it is not listed, and the current
         * version's priority falls back to 0. A positive current priority replaces min_priority,
         * and a min_priority of zero or less becomes 3. With entries {version 10, priority 2} and
         * {version 12, priority 4}, current 12 and default 10 give 4 >= 2, true. Current 11 with
         * min_priority 1 gives 1 >= 2, false.
         */
        boolean isNeedUpdate(int current_version, int min_priority, int default_version) {
            int d_p = 3;
            int c_p = 0;
            try {
                // A null array or a bad entry ends the scan inside the catch, keeping the values
                // found so far.
                for (int i = 0; i < dict_array.length(); i++) {
                    JSONObject obj = dict_array.getJSONObject(i);
                    int v = obj.getInt("version");
                    int p = obj.getInt("priority");
                    if (v == default_version) d_p = p;
                    if (v == current_version) {
                        c_p = p;
                    }
                }
            } catch (Exception ignored) {
            }
            if (c_p > 0) min_priority = c_p;
            else if (min_priority <= 0) min_priority = 3;

            needUpdate = min_priority >= d_p;
            return needUpdate;
        }

        void loadDefaults() {
            needUpdate = false;
            SharedPreferences sharedPreferences = CardGameApplication.getAppPrefs();
            // If nothing was saved yet or the saved text does not parse, the exception is
            // swallowed and dict_array stays null.
            String json = sharedPreferences.getString(PREFS_INAPPUPDATE_JSON, "");
            try {
                dict_array = new JSONArray(json);
            } catch (Exception ignored) {
            }
        }
    }

}
