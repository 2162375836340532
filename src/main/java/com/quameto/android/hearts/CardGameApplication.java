/*
 * Application class that keeps the app-wide state in static fields: the preference wrapper, the ad
 * configuration manager, the app config and a bitmask of settings changed while the settings
 * screen is open. onCreate sets instance before anything else, since initGlobals and every getter
 * that needs a context read it. A preference listener turns each change of a listed key into its
 * bit, and callers read or consume those bits to know what to redraw.
 */
package com.quameto.android.hearts;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.adwhirl.AdWhirlManager;
import com.adwhirl.InterstitialAdManager;

import java.util.Map;
import java.util.Set;

public class CardGameApplication extends Application {
    private static CardGameApplication instance;
    private static SolitairePreferences appPrefs;
    private static CardAppConfig appConfig;
    private static AdWhirlManager adWhirlManager;
    /**
     * Bitmask built from MODIFIED_BITS; some keys share a bit, such as the three background keys
     * on bit 1.
     */
    private static int modifiedState;

    public static float density = 1.0f;
    public static boolean isSignedIn;
    public static boolean isConsentNeedAsk = true;
    public static boolean isConsentInited;

    /**
     * Settings that change something the running game shows, with their modified-state bit.
     */
    private static final Object[][] MODIFIED_BITS = {
            {"backgroundOn", 1}, {"backgroundCustom", 1}, {"backGroundColor", 1}, {"cardset", 2},
            {"userAvatarDef0", 4}, {"userAvatarDef1", 8}, {"userAvatarDef2", 16},
            {"prefsWestName", 32}, {"prefsNorthName", 64}, {"prefsEastName", 128}, {"prefsUserName", 256},
            {"cardsOrder", 512}};

    /**
     * Kept in a field because SharedPreferences holds listeners only weakly; a local lambda could
     * be collected and stop receiving changes. Keys not in the table leave the state untouched.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = (prefs, key) -> {
        for (Object[] bit : MODIFIED_BITS) {
            if (bit[0].equals(key))
                setModifiedState((Integer) bit[1]);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appPrefs = new SolitairePreferences(PreferenceManager.getDefaultSharedPreferences(this));
        appPrefs.prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        initGlobals();
    }

    static void ensureGlobalsInitialized(Activity activity) {
        // Rebuilds the globals only when appConfig is null; with them in place it does nothing.
        if (appConfig == null)
            initGlobals();
    }

    /**
     * Sets up the ad configuration: the stored AdWhirl config is seeded, then loaded.
     */
    private static void initGlobals() {
        // The manager is built first because its constructor sets the static context and
        // preferences it uses; loadConfig runs last so it parses the config after the defaults
        // step.
        adWhirlManager = new AdWhirlManager(instance);
        appConfig = new CardAppConfig();
        appConfig.loadDefaultValues();
        adWhirlManager.loadConfig();
    }

    public static Context getAppContext() {
        return instance;
    }

    public static LocalBroadcastManager getLbm() {
        return LocalBroadcastManager.getInstance(instance);
    }

    public static SolitairePreferences getAppPrefs() {
        return appPrefs;
    }

    public static SharedPreferences.Editor getAppPrefsEditor() {
        return appPrefs.edit();
    }

    public static CardAppConfig getAppConfig() {
        return appConfig;
    }

    public static AdWhirlManager getAdWhirlManager() {
        return adWhirlManager;
    }

    public static InterstitialAdManager getInterstitialAdManager() {
        // Asks for the ad manager of the placement named "Interstitial", handing it the ad
        // configuration manager and the application context.
        return InterstitialAdManager.getInstance(adWhirlManager, "Interstitial", instance);
    }

    public static int getColorCompat(int colorId) {
        return ContextCompat.getColor(instance, colorId);
    }

    /**
     * Starts a fresh record of the settings changed while settings are open.
     */
    static void setInitialModifiedState() {
        modifiedState = 0;
    }

    public static void setModifiedState(int bits) {
        // Bits are only added here; they are removed through setInitialModifiedState or
        // consumeModifiedState.
        modifiedState |= bits;
    }

    /**
     * Returns the set bits among those asked for.
     */
    static int getModifiedState(int bits) {
        // For example, after cardset (2) and prefsUserName (256) change the state is 258, and
        // asking for 2 | 4 returns 2.
        return modifiedState & bits;
    }

    /**
     * Returns whether any of the bits was set, and clears them.
     */
    static boolean consumeModifiedState(int bits) {
        boolean isSet = (modifiedState & bits) != 0;
        // Only the asked bits are cleared: consuming 2 from 258 returns true and leaves 256.
        modifiedState &= ~bits;
        return isSet;
    }

    /**
     * The default shared preferences, "com.quameto.android.hearts_preferences".
     */
    public static class SolitairePreferences implements SharedPreferences {
        /**
         * Also reached directly by onCreate to register the change listener; every method below
         * forwards to it unchanged.
         */
        final SharedPreferences prefs;

        SolitairePreferences(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        @Override public Map<String, ?> getAll() { return prefs.getAll(); }
        @Override public String getString(String key, String defValue) { return prefs.getString(key, defValue); }
        @Override public Set<String> getStringSet(String key, Set<String> defValues) { return prefs.getStringSet(key, defValues); }
        @Override public int getInt(String key, int defValue) { return prefs.getInt(key, defValue); }
        @Override public long getLong(String key, long defValue) { return prefs.getLong(key, defValue); }
        @Override public float getFloat(String key, float defValue) { return prefs.getFloat(key, defValue); }
        @Override public boolean getBoolean(String key, boolean defValue) { return prefs.getBoolean(key, defValue); }
        @Override public boolean contains(String key) { return prefs.contains(key); }
        @Override public Editor edit() { return prefs.edit(); }
        @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { prefs.registerOnSharedPreferenceChangeListener(listener); }
        @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { prefs.unregisterOnSharedPreferenceChangeListener(listener); }
    }
}
