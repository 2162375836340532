/*
 * A single shared manager turns a placement's provider entries into interstitial adapters, keeps
 * one current adapter preloading, and shows it on request. updateConfiguration builds one adapter
 * per entry by reflection, but only once an activity is set. preloadAdWithNextAdapter asks
 * AdPlacementInfo for the next entry and posts a preload runnable on a pausable handler. Reports
 * of clicks, fails and shows go to the Optimizer, whose replies carry hints that steer
 * AdPlacementInfo's next pick. Local broadcasts reload the configuration or pass screen size
 * changes to the current adapter.
 */
package com.adwhirl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.adwhirl.adapters.InterstitialAdapter;
import com.adwhirl.obj.Ration;
import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.MyHandler;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class InterstitialAdManager {
    /**
     * Created by the first getInstance call; arguments of later calls are ignored.
     */
    private static InterstitialAdManager instance;
    private final String TAG = "Ads::AdManager";
    private final AdWhirlManager adWhirlManager;
    private final String name;
    /**
     * Weak, so every use must handle get() returning null.
     */
    private WeakReference<Activity> _activity;
    private AdPlacementInfo adPlacementInfo;
    /**
     * Wall-clock milliseconds of the last renewMutePeriod call.
     */
    private long lastShowTime = 0;
    /**
     * Minutes; converted in getMuteEndsTime.
     */
    public int mutePeriod;

    /**
     * One adapter per entry that could be built, in the entry list's order.
     */
    private final ArrayList<InterstitialAdapter> adaptersList = new ArrayList<>(3);
    /**
     * Adapter for the entry picked last; null when none matched or picking failed.
     */
    private InterstitialAdapter currentAdapter;
    private final Optimizer optimizer;
    private final MyHandler mHandler = new MyHandler();

    private final BroadcastReceiver screenSizeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (currentAdapter != null) {
                currentAdapter.onScreenDimensionsChanged(intent);
            }
        }
    };

    private final BroadcastReceiver configChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateConfiguration();
        }
    };

    /**
     * With no adapter, picking a new entry also reschedules this runnable a minute later. With an
     * unloaded adapter it asks that adapter to preload, and with a loaded ad it does nothing
     * further.
     */
    private final Runnable preload = new Runnable() {
        @Override
        public void run() {
            if (currentAdapter == null) {
                Log.d(TAG, "preload. Current adapter is null");
                preloadAdWithNextAdapter(true);
            } else if (!currentAdapter.isAdLoaded()) {
                currentAdapter.preload();
            } else {
                Log.d(TAG, "AD is already preloaded");
            }
        }
    };

    private OnAdShown onInterstitialAdShownListener;
    public OnAdClosed adClosedListener;

    /**
     * registerReceivers() runs updateConfiguration(), which leaves adPlacementInfo null while the
     * config names no placement; a hint that comes then has nothing to apply to. The listener is
     * called from the optimizer's worker thread.
     */
    private InterstitialAdManager(AdWhirlManager adWhirlManager, String name, Context context) {
        this.adWhirlManager = adWhirlManager;
        this.name = name;
        // Runs before optimizer is assigned; the report methods' null check of optimizer covers
        // calls made before this assignment.
        registerReceivers();
        optimizer = new Optimizer(context);
        optimizer.setOnReadyListener(hintJSON -> {
            if (hintJSON != null && adPlacementInfo != null) {
                adPlacementInfo.parseHint(hintJSON);
            }
        });
    }

    public void setRestrictions(boolean enable) {
        // Sets a static flag on AdWhirlManager, so it applies beyond this instance.
        AdWhirlManager.GDPR_FIREBASE_RESTRICTION = enable;
    }

    private void registerReceivers() {
        AdWhirlManager.getLbm().registerReceiver(screenSizeChangedReceiver, new IntentFilter("com.quameto.solitaires.ScreenSize.changed"));
        AdWhirlManager.getLbm().registerReceiver(configChangeReceiver, new IntentFilter("com.quameto.adwhirl.config.changed"));
        // At construction _activity is still null, so this only stores the placement and clears
        // adapters.
        updateConfiguration();
    }

    public void setActivity(Activity activity) {
        _activity = new WeakReference<>(activity);
        // Keeps the current entry and schedules a preload in 10 seconds.
        preloadAdWithNextAdapter(false);
        // A resume requested before any activity was postponed; it is done here.
        if (mHandler.isPaused) {
            Log.d(TAG, "activity is set, initiating resume()");
            resume();
        }
    }

    private void schedulePreload(int interval) {
        // Cancels a pending run first, so at most one preload is queued.
        removePreloadCallbacks();
        mHandler.postDelayed(preload, interval);
    }

    public Activity getActivity() {
        return _activity == null ? null : _activity.get();
    }

    public static InterstitialAdManager getInstance(AdWhirlManager adWhirlManager, String name, Context context) {
        if (instance == null) {
            instance = new InterstitialAdManager(adWhirlManager, name, context);
        }
        return instance;
    }

    public void destroy(boolean forceDestroy) {
        Log.d(TAG, "destroy()");
        destroyAdapters(forceDestroy);
    }

    private void destroyAdapters(boolean forceDestroy) {
        removePreloadCallbacks();
        // Walks backwards so removing by index does not skip the next element.
        for (int i = adaptersList.size() - 1; i >= 0; i--) {
            InterstitialAdapter adapter = adaptersList.get(i);
            // Without force, adapters holding a loaded ad are kept.
            if (forceDestroy || !adapter.isAdLoaded()) {
                Log.d(TAG, "Destroying adapter with type " + adapter.getType());
                adapter.destroy();
                adaptersList.remove(i);
                // The next preload then picks a ration and a live adapter again.
                if (adapter == currentAdapter) currentAdapter = null;
            }
        }
    }

    public void updateConfiguration() {
        AdPlacementInfo ppi = adWhirlManager.adPlacementInfo(name);
        // No placement configured: the previous placement and adapters stay as they are.
        if (ppi == null) return;
        adPlacementInfo = ppi;
        // Adapters are destroyed even when no activity is available; selectAdapterForRation
        // rebuilds them later when it finds the list empty.
        destroyAdapters(true);
        Activity activity = null;
        if (_activity != null) {
            activity = _activity.get();
        }
        if (activity == null) {
            Log.e(TAG, "selectAdapterForRation. Activity is null");
            return;
        }
        for (Ration ration : adPlacementInfo.getRationsList()) {
            InterstitialAdapter adapter = getAdapter(activity, ration);
            if (adapter != null) {
                this.adaptersList.add(adapter);
            }
        }
        Log.d(TAG, "Configuration Updated");
        // Starts picking only when at least one adapter was built.
        if (!adaptersList.isEmpty()) {
            preloadAdWithNextAdapter(true);
        }
    }

    public void reportClick(int providerId) {
        if (optimizer != null) {
            // Event codes sent: 3 for a click here, 0 for a fail, 1 for a show.
            optimizer.send(3, providerId);
        }
    }

    public void reportFail(int providerId) {
        if (optimizer != null) {
            optimizer.send(0, providerId);
        }
    }

    public void reportShow(int providerId) {
        if (optimizer != null) {
            optimizer.send(1, providerId);
        }
        if (onInterstitialAdShownListener != null) {
            onInterstitialAdShownListener.onInterstitialAdShown();
        }
    }

    public void reportSuccess() {
        if (adClosedListener != null) {
            adClosedListener.reportAdClosed();
        }
    }

    public boolean showInterstitialAd() {
        // Succeeds only if the current adapter's show() returns true; then ad volume and a fade
        // transition are set.
        if (currentAdapter != null && currentAdapter.show()) {
            Log.d(TAG, "AD is ready");
            AdWhirlManager.setSoundVolumeForAds(_activity);
            Activity activity = _activity.get();
            if (activity != null)
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            return true;
        } else {
            Log.e(TAG, "AD not ready");
            return false;
        }
    }

    /**
     * The class must extend InterstitialAdapter and declare an (Activity, Ration,
     * InterstitialAdManager) constructor; any failure is reported and yields null.
     */
    private InterstitialAdapter getNetworkAdapter(String className, Activity activity, Ration ration) {
        InterstitialAdapter adapter = null;
        try {
            @SuppressWarnings("unchecked")
            Class adapterClass = Class.forName(className).asSubclass(InterstitialAdapter.class);
            Constructor constructor = adapterClass.getDeclaredConstructor(Activity.class, Ration.class, InterstitialAdManager.class);
            adapter = (InterstitialAdapter) constructor.newInstance(activity, ration, this);
        } catch (Throwable th) {
            AdWhirlUtil.NonFatalError.collectReport("Unable to create adapter for " + className, th);
        }
        return adapter;
    }

    private InterstitialAdapter getAdapter(Activity activity, Ration ration) {
        String className;
        // Type 22 is skipped entirely when not allowed; unknown types get the base adapter class.
        switch (ration.type) {
            case 1:
                className = "com.adwhirl.adapters.AdMobInterstitialAdapter";
                break;
            case 22:
                if (!AdWhirlUtil.isFacebookAllowed(AdWhirlManager.getAppContext())) {
                    return null;
                }
                className = "com.adwhirl.adapters.FBInterstitialAdapter";
                break;
            default:
                Log.e(TAG, "InterstitialAdapter: Warning! Using default adapter for ration.type = " + ration.type);
                className = "com.adwhirl.adapters.InterstitialAdapter";
        }
        return getNetworkAdapter(className, activity, ration);
    }

    private void removePreloadCallbacks() {
        mHandler.removeCallbacks(preload);
    }

    /**
     * true picks the next entry and retries in a minute; false keeps the current adapter and
     * retries in 10 seconds. Without a placement it only schedules.
     */
    public void preloadAdWithNextAdapter(boolean error_occured) {
        if (error_occured && adPlacementInfo != null) {
            calculateNextAdapter();
        }

        int delay = error_occured ? 60000 : 10000; // 1 minute or 10 seconds
        schedulePreload(delay);
    }

    private void calculateNextAdapter() {
        try {
            Ration newCurrentRation = adPlacementInfo.getNextRation(this::reportFail);
            currentAdapter = selectAdapterForRation(newCurrentRation);
        } catch (Throwable th) {
            AdWhirlUtil.NonFatalError.collectReport("calculateNextAdapter() failed", th);
            currentAdapter = null;
        }

    }

    private InterstitialAdapter selectAdapterForRation(Ration ration) {
        // An empty list, e.g. after a config change with no activity, triggers a rebuild before
        // matching.
        if (adaptersList.size() == 0) {
            updateConfiguration();
        }
        for (InterstitialAdapter adapter : adaptersList) {
            Log.d(TAG, "selectAdapterForRation. Found: " + adapter.getType());
            if (adapter.getType() == ration.type) {
                return adapter;
            }
        }
        // No adapter of this type was built, for example it was disallowed or failed to construct.
        return null;
    }

    public void renewMutePeriod() {
        lastShowTime = System.currentTimeMillis();
    }

    public void pause() {
        mHandler.pause();
        Log.d(TAG, "pause()");
    }

    public void resume() {
        if (_activity == null || _activity.get() == null) {
            Log.d(TAG, "resume() postponed until activity is set");
            return;
        }
        mHandler.resume();
        Log.d(TAG, "resume()");
    }

    public interface OnAdClosed {
        void reportAdClosed();
    }

    public interface OnAdShown {
        void onInterstitialAdShown();
    }

    public AdWhirlManager getAdWhirlManager() {
        return adWhirlManager;
    }

    public long getMuteEndsTime() {
        // Example: a mutePeriod of 5 ends muting 300000 ms after the last renewMutePeriod.
        return lastShowTime + (mutePeriod * 60000);
    }

    public void setOnADClosedListener(OnAdClosed listener) {
        adClosedListener = listener;
    }

    public void setOnInterstitialAdShownListener(OnAdShown listener) {
        onInterstitialAdShownListener = listener;
    }

}
