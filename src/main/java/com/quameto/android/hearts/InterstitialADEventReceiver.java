/*
 * Decides when to show a full-screen ad on app start and on a new game, using a shared ad manager
 * and limits read from the app config. One instance is kept per activity: getInstance replaces it
 * when a different activity asks, first unregistering the old config receiver. Each event passes
 * isReady and then handleEvent. handleEvent counts events and honors a mute window and a per-event
 * period. On a successful show it records the time, restarts the mute window and resets the count.
 */
package com.quameto.android.hearts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.adwhirl.InterstitialAdManager;

import java.util.Locale;

public class InterstitialADEventReceiver {
    private final String TAG = "IADEventReceiver";
    final InterstitialAdManager interstitialAdManager;
    private static InterstitialADEventReceiver instance = null;
    /**
     * hashCode of the activity the current instance was built for.
     */
    private static int activityId = -1;
    private int onStartCounter = 0;
    private int onNewGameCounter = 0;
    private int onWinGameCounter = 0;
    private BroadcastReceiver configChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            applyApplicationConfiguration();
        }
    };
    public static InterstitialADEventReceiver getInstance(Activity activity){
        // Activities are compared by hashCode, so another activity with the same hash reuses the
        // existing instance.
        if(activity.hashCode() != activityId){
            if(instance!=null){
                instance.handleContextChanging();
            }
            instance = new InterstitialADEventReceiver(activity);
        }
        // Restrictions are cleared on every call, including when the instance is reused.
        instance.interstitialAdManager.setRestrictions(false);
        return instance;
    }

    private void handleContextChanging(){
        try {
            CardGameApplication.getLbm().unregisterReceiver(configChangeReceiver);
        } catch(Throwable t){}
    }

    private InterstitialADEventReceiver(Context ctx){
        CardGameApplication.getLbm().registerReceiver(configChangeReceiver,
                new IntentFilter("com.quameto.hearts.config.changed"));
        interstitialAdManager = CardGameApplication.getInterstitialAdManager();
        // The context must be an Activity or this cast throws; getInstance always passes one.
        interstitialAdManager.setActivity((Activity)ctx);
        interstitialAdManager.setRestrictions(false);
        activityId = ctx.hashCode();
        applyApplicationConfiguration();
    }

    private CardAppConfig.InterstitialAdsConfig interstitialConfig;

    /**
     * Runs again on each config-changed broadcast. When no config is available, the previous
     * settings stay in place.
     */
    private void applyApplicationConfiguration() {
        CardAppConfig newConfig = CardGameApplication.getAppConfig();
        if(newConfig != null){
            interstitialConfig =  newConfig.getInterstitialAdsConfig();
            interstitialAdManager.mutePeriod = interstitialConfig.mutePeriodTime;
        }else{
            SolitaireLog.e(TAG, "applyApplicationConfiguration. Config is not available");
        }
    }

    private boolean isReady(){
        if(interstitialConfig == null){
            SolitaireLog.e(TAG, "Config not present.");
            return false;
        }
        if(!interstitialConfig.interstitialAdsEnabled){
            SolitaireLog.e(TAG, "AD disabled");
            return false;
        }
        return true;
    }

    void onStartApp(){
        SolitaireLog.d(TAG, "onStartApp");
        if (!isReady()) return;
        onStartCounter = handleEvent(interstitialConfig.onStartAppPeriod, onStartCounter);
    }

    void onNewGame(){
        SolitaireLog.d(TAG, "onNewGame");
        if (!isReady()) return;
        onNewGameCounter = handleEvent(interstitialConfig.onNewGamePeriod, onNewGameCounter);
    }

    private int handleEvent(int period, int counter){
        // A period of 0 turns this event off. The counter does not advance, and the ad-closed
        // listener is told at once as if an ad had closed.
        if(period == 0){
            SolitaireLog.d(TAG, "Ad is disabled for this event");
            interstitialAdManager.adClosedListener.reportAdClosed();
            return counter;
        }
        // The count goes up before the mute check, so events during the mute window still build
        // toward the period.
        counter++;
        long currentTime = System.currentTimeMillis();
        if (currentTime <= interstitialAdManager.getMuteEndsTime()) {
            SolitaireLog.d(TAG,
                    String.format(Locale.US,"Ad is not shown due to mute period, wait %d secs for next ad",
                            (interstitialAdManager.getMuteEndsTime() - currentTime) / 1000L));
            interstitialAdManager.adClosedListener.reportAdClosed();
            return counter;
        }
        // With a period of 3, the first two calls return 1 and 2 without showing. The third
        // reaches 3 and tries to show, resetting to 0 on success. A failed show keeps the count,
        // so the next event tries again.
        if(counter < period){
            SolitaireLog.d(TAG,
                    String.format(Locale.US,"Ad is not shown due to frequency limit, counter is %d of %d",
                            counter, period));
            interstitialAdManager.adClosedListener.reportAdClosed();
            return counter;
        }

        if(interstitialAdManager.showInterstitialAd()){
            SharedPreferences.Editor editor = CardGameApplication.getAppPrefsEditor();
            editor.putLong("consentLastShowAds", System.currentTimeMillis());
            editor.apply();

            interstitialAdManager.renewMutePeriod();
            counter = 0;
        }else{
            interstitialAdManager.adClosedListener.reportAdClosed();
        }
        // Preloads the next ad after every attempt that passed the checks, whether or not it was
        // shown.
        interstitialAdManager.preloadAdWithNextAdapter(true);
        return counter;
    }

    void updateConfiguration(){
        interstitialAdManager.updateConfiguration();
    }
    void pause(){
        interstitialAdManager.pause();
    }
    void resume(){
        interstitialAdManager.resume();
    }
    void destroy(){
        // Any exception from unregistering is ignored, so the manager is still destroyed.
        try {
        CardGameApplication.getLbm().unregisterReceiver(configChangeReceiver);
        } catch(Throwable t){}
        interstitialAdManager.destroy(true);
    }
}
