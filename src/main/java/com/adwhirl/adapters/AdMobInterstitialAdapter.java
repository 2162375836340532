/*
 * Loads and shows AdMob interstitials, keeping one InterstitialAd wrapper per screen size so that
 * a rotation or resize reuses the ad already loaded for that size. The constructor starts
 * MobileAds initialization. Its completion callback sets isInitialized and calls
 * setInterstitialForCurrentScreen, which picks or creates the wrapper for the current size, makes
 * it active and preloads it. show, preload and isAdLoaded all act on activeInterstitial. Wrapper
 * callbacks send show, click, failure and close events back to the InterstitialAdManager, and
 * failures and closes go through reportError or reportSuccess, which move the manager on to the
 * next adapter.
 */
package com.adwhirl.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.adwhirl.InterstitialAdManager;
import com.adwhirl.obj.Ration;
import com.adwhirl.util.AdWhirlUtil;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class AdMobInterstitialAdapter extends InterstitialAdapter {

  private final InterstitialAdManager _caller;
  private final String key;
  /**
   * Wrapper chosen for the current screen. It stays null until setInterstitialForCurrentScreen
   * first runs, and preload, show and isAdLoaded all check for that.
   */
  private InterstitialAd activeInterstitial;
  /**
   * Set by show before displaying and cleared by the listener callbacks; while it is true, preload
   * refuses to start a new load.
   */
  private boolean isShowing;

  public final static String TAG = "Ads::Admob";
  /**
   * Last intent passed to onScreenDimensionsChanged; its width and height extras take precedence
   * over the system display metrics.
   */
  Intent lastScreenIntent;
  /**
   * Becomes true only in the MobileAds initialization callback; preload returns false until then.
   */
  private boolean isInitialized = false;
  /**
   * Wrappers keyed by the packed screen id from setInterstitialForCurrentScreen. Entries are only
   * ever added, so each distinct size keeps its wrapper for the adapter's lifetime.
   */
  final Map<Integer, InterstitialAd> loadedInterstitials = new HashMap<>();

  public AdMobInterstitialAdapter(
    Activity context,
    Ration ration,
    InterstitialAdManager caller
  ) {
    _type = ration.type;
    _caller = caller;
    this.key = ration.key;
    // Initialization is asynchronous, so no wrapper exists until its callback runs
    // setInterstitialForCurrentScreen.
    initAd(context, key);
  }

  public void setInterstitialForCurrentScreen() {

    int scrWidth = 0, scrHeight = 0, screenId;
    Intent screenIntent = lastScreenIntent;
    if (screenIntent != null) {
      scrWidth = screenIntent.getIntExtra("width", 0);
      scrHeight = lastScreenIntent.getIntExtra("height", 0);
    }

    // A missing intent or a zero extra falls back to the whole-display metrics. If that also
    // throws, the zero sizes are kept and the id below becomes 0.
    if (scrWidth == 0 || scrHeight == 0) {
      try {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        scrWidth = displayMetrics.widthPixels;
        scrHeight = displayMetrics.heightPixels;
      } catch (Throwable ignored) {
        // Unsuccessful, silently proceed further
      }
    }

    // Packs the height into the upper bits and the width into the low 16 bits, e.g. 1080x1920
    // gives 1920*65536 + 1080 = 125830200.
    screenId = (scrHeight << 16) + scrWidth;

    InterstitialAd curIAD = loadedInterstitials.get(screenId);

    // A size seen before reuses its wrapper, which may still hold a loaded ad; a new size gets a
    // fresh wrapper that setActiveInterstitial will start loading.
    if (curIAD == null) {
      curIAD = createNewInterstitial();
      Log.d(TAG, "creating new iad for screen id: " + screenId);
      loadedInterstitials.put(screenId, curIAD);
    } else {
      Log.d(TAG, "reusing iad for screen id: " + screenId);
    }

    setActiveInterstitial(curIAD);
  }

  /**
   * Builds a wrapper for this adapter's key whose listener turns SDK events into manager reports.
   * Opened reports a show and a click reports a click. A failure goes through reportError and a
   * close through reportSuccess, and both then ask the manager to preload with the next adapter.
   */
  private InterstitialAd createNewInterstitial() {
    InterstitialAd IAD;
    IAD =
      new InterstitialAd(
        _caller,
        new InterstitialAd.AdListener() {
          @Override
          public void onAdOpened() {
            _caller.reportShow(_type);
            Log.d(TAG, "IAD opened");
            isShowing = false;
          }

          @Override
          public void onAdPerformed() {
            isShowing = false;
            _caller.reportClick(_type);
            Log.d(TAG, "IAD clicked");
          }

          @Override
          public void onAdLoaded() {
            // Logs every cached wrapper with its response id, or an expired marker once its ad is
            // gone. The same text is stored as a Crashlytics custom key, so crash reports show
            // which ads were cached.
            StringBuilder loadedIadKeysBuilder = new StringBuilder();
            for (Map.Entry<Integer, InterstitialAd> entry : loadedInterstitials.entrySet()) {
              String curScreenId = String.valueOf(entry.getKey());
              InterstitialAd curIAD = entry.getValue();
              String curIadId = curIAD.isLoaded()
                ? curIAD.getResponseInfo().getResponseId()
                : "- EXPIRED -";
              loadedIadKeysBuilder
                .append("screenId: ")
                .append(curScreenId)
                .append(", ID: ")
                .append(curIadId)
                .append(" ");
            }
            String loadedIadKeys = loadedIadKeysBuilder.toString();
            Log.d(TAG, "IAD loaded. Map content: " + loadedIadKeys);
            FirebaseCrashlytics
              .getInstance()
              .setCustomKey("loaded_interstitial_ad_ids", loadedIadKeys);
          }

          @Override
          public void onAdFailed(AdError e) {
            isShowing = false;
            Log.e(TAG, "Admob AdError: " + e.toString());
            reportError(_caller, _type);
          }

          @Override
          public void onAdClosed() {
            Log.d(TAG, "IAD closed");
            isShowing = false;
            reportSuccess(_caller);
          }
        }
      );
    IAD.setAdUnitId(key);
    return IAD;
  }

  /**
   * Makes the wrapper current and starts a load only when it is neither loading nor holding an ad,
   * so switching back to a cached size sends no new request.
   */
  private void setActiveInterstitial(InterstitialAd interstitial) {
    activeInterstitial = interstitial;
    if (interstitial.isLoading() || interstitial.isLoaded()) {
      Log.d(
        TAG,
        "setActiveInterstitial. Skipping preload because: isLoading = " +
        interstitial.isLoading() +
        ", isLoaded = " +
        interstitial.isLoaded()
      );
    } else {
      preload();
    }
  }

  @Override
  public void initAd(Activity context, String key) {
    setInitializationInProgress(true);
    Log.d(TAG, "initIAD. key =" + key);

    AppLovinPrivacySettings.setHasUserConsent(true, context);
    AppLovinPrivacySettings.setIsAgeRestrictedUser(false, context);
    RequestConfiguration requestConfiguration =
      new RequestConfiguration.Builder()
        .setTestDeviceIds(
          Collections.singletonList("B3EEABB8EE11C2BE770B684D95219ECB")
        )
        .build();
    MobileAds.setRequestConfiguration(requestConfiguration);
    // Initialize the MobileAds using an InitializationCompleteCallback
    MobileAds.initialize(
      context,
      initializationStatus -> {
        // Clears the pending flag first, so this adapter's type leaves the stored list of
        // unfinished initializations even if a later step throws.
        setInitializationInProgress(false);
        Map<String, AdapterStatus> statusMap =
          initializationStatus.getAdapterStatusMap();
        for (String adapterClass : statusMap.keySet()) {
          AdapterStatus status = statusMap.get(adapterClass);
          if (status == null) continue;
          Log.d(
            TAG,
            "initAd complete: " +
            adapterClass +
            " (" +
            status.getDescription() +
            "), state: " +
            status.getInitializationState() +
            ", latency: " +
            status.getLatency()
          );
        }
        isInitialized = true;
        // Only now can preload pass its isInitialized check, so this call creates the first
        // wrapper and starts its load.
        setInterstitialForCurrentScreen();
      }
    );
  }

  /**
   * Returns true only when a load request was handed to the active wrapper. It returns false
   * before initialization, with no active wrapper, while an ad is showing, or when the wrapper is
   * already loading or loaded.
   */
  @Override
  public boolean preload() {
    Log.d(TAG, "preloadIAD");
    if (!isInitialized) {
      Log.e(TAG, "Admob initialization is not finished yet");
      return false;
    }
    if (activeInterstitial == null) {
      Log.e(TAG, "AdmobIAD is null at preload()");
      return false;
    }
    if (isShowing) {
      return false;
    }

    if (activeInterstitial.isLoading() || activeInterstitial.isLoaded()) {
      return false;
    }
    Bundle extras = new Bundle();

    Log.d(TAG, "AdmobIAD building New Request");
    AdRequest request = new AdRequest.Builder()
      .addNetworkExtrasBundle(AdMobAdapter.class, extras)
      .build();
    try {
      activeInterstitial.loadAd(request);
    } catch (NoClassDefFoundError e) {
      AdWhirlUtil.NonFatalError.collectReport(
        "Critical error on Admob Interstitial AD load",
        e
      );
      AdWhirlUtil.showCriticalAlert(_caller.getActivity(), e);
      return false;
    } catch (Throwable e) {
      AdWhirlUtil.NonFatalError.collectReport("AdmobIAD internal error", e);
      return false;
    }
    return true;
  }

  @Override
  public void destroy() {}

  @Override
  public void onScreenDimensionsChanged(Intent intent) {
    // The intent is stored before the call below because setInterstitialForCurrentScreen reads its
    // width and height extras to pick the wrapper.
    super.onScreenDimensionsChanged(intent);
    lastScreenIntent = intent;
    Log.d(TAG, "Screen dimensions change detected");
    setInterstitialForCurrentScreen();
  }

  /**
   * Sets isShowing before showing so that a preload triggered meanwhile is refused. A throw resets
   * the flag and reports an error so the manager moves on. With no ad loaded it returns false
   * without reporting anything.
   */
  @Override
  public boolean show() {
    if (activeInterstitial == null) {
      Log.e(TAG, "AdmobIAD is null at show()");
      return false;
    }
    if (activeInterstitial.isLoaded()) {
      isShowing = true;
      try {
        activeInterstitial.show();
      } catch (Throwable e) {
        isShowing = false;
        AdWhirlUtil.NonFatalError.collectReport(
          "Admob Ad show() failed",
          e
        );
        reportError(_caller, _type);
        return false;
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean isAdLoaded() {
    if (activeInterstitial == null) {
      Log.e(TAG, "AdmobIAD is null at isAdLoaded()");
      return false;
    }
    return activeInterstitial.isLoaded();
  }

  /**
   * Wraps one Google interstitial load: it keeps the unit key, the loaded ad and an isLoading
   * flag, and forwards SDK events to an AdListener. The held ad is cleared on dismiss, failure and
   * click, and as soon as it is shown, so isLoaded turns false once an ad is displayed and a new
   * load is needed.
   */
  public static class InterstitialAd {

    private String key;
    private final AdListener listener;
    private com.google.android.gms.ads.interstitial.InterstitialAd ad = null;
    private boolean isLoading = false;
    private final InterstitialAdManager adManager;

    abstract static class AdListener {

      public abstract void onAdLoaded();

      public abstract void onAdPerformed();

      public abstract void onAdFailed(AdError e);

      public abstract void onAdClosed();

      public abstract void onAdOpened();
    }

    InterstitialAd(InterstitialAdManager adManager, AdListener listener) {
      this.adManager = adManager;
      this.listener = listener;
    }

    /**
     * Callers check isLoaded first; with ad null this dereference throws, and the adapter's show
     * catches that.
     */
    void show() {
      ad.show(adManager.getActivity());
    }

    ResponseInfo getResponseInfo() {
      return ad.getResponseInfo();
    }

    void loadAd(AdRequest adRequest) {
      // With no activity, the load is skipped, isLoading stays false and no listener callback
      // fires, so a later preload can try again.
      if (adManager.getActivity() == null) return;
      this.isLoading = true;
      com.google.android.gms.ads.interstitial.InterstitialAd.load(
        adManager.getActivity(),
        key,
        adRequest,
        new InterstitialAdLoadCallback() {
          @Override
          public void onAdLoaded(
            com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd
          ) {
            // The interstitialAd reference will be null until
            // an ad is loaded.
            ad = interstitialAd;
            // The full-screen callback is attached before onAdLoaded is reported, so the display
            // events of this ad reach the listener.
            ad.setFullScreenContentCallback(
              new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                  ad = null;
                  isLoading = false;
                  listener.onAdClosed();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(
                  AdError adError
                ) {
                  ad = null;
                  isLoading = false;
                  listener.onAdFailed(adError);
                }

                @Override
                public void onAdClicked() {
                  ad = null;
                  isLoading = false;
                  listener.onAdPerformed();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                  ad = null;
                  isLoading = false;
                  listener.onAdOpened();
                }
              }
            );
            isLoading = false;
            listener.onAdLoaded();
          }

          @Override
          public void onAdFailedToLoad(LoadAdError loadAdError) {
            ad = null;
            isLoading = false;
            listener.onAdFailed(loadAdError);
          }
        }
      );
    }

    /**
     * True only between a successful load and the first full-screen event of that ad.
     */
    boolean isLoaded() {
      return ad != null;
    }

    boolean isLoading() {
      return isLoading;
    }

    void setAdUnitId(String key) {
      this.key = key;
    }
  }
}
