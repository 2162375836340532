/*
 * Loads and shows Facebook Audience Network interstitials for the InterstitialAdManager. initAd
 * starts the Audience Network SDK and creates the InterstitialAd only in its init callback, so
 * preload, show and isAdLoaded return false until then. The adapter is its own ad listener:
 * onAdLoaded sets adLoaded, display and dismiss toggle isShowing, and dismiss destroys the ad,
 * creates a fresh one and reports success. Errors go through reportError so that the manager tries
 * the next adapter.
 */
package com.adwhirl.adapters;

import android.app.Activity;
import android.util.Log;

import com.adwhirl.InterstitialAdManager;
import com.adwhirl.obj.Ration;
import com.adwhirl.util.AdWhirlUtil;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public final class FBInterstitialAdapter extends InterstitialAdapter implements InterstitialAdListener {

  public final static String TAG = "Ads::Facebook";

  /**
   * Set by onAdLoaded. It is cleared on show, on dismiss and on each failed check in show, and
   * preload skips loading while it is true.
   */
  boolean adLoaded;
  private final InterstitialAdManager _caller;
  private boolean isShowing;
  private InterstitialAd interstitialAd;
  private final String key;


  public FBInterstitialAdapter(Activity context, Ration ration, InterstitialAdManager caller) {
    _type = ration.type;
    _caller = caller;
    this.key = ration.key;
    adLoaded = false;
    initAd(context, ration.key);
  }

  @Override
  public void initAd(Activity context, String key) {
    setInitializationInProgress(true);
    Log.d(TAG, "Starting initialization");
    AudienceNetworkAds
            .buildInitSettings(context)
            .withInitListener(
                    initResult -> {
                      setInitializationInProgress(false);
                      Log.d(TAG, "InitListener status" + initResult.getMessage());
                      // The ad object is created only once initialization reports back, whatever
                      // the result.
                      interstitialAd = new InterstitialAd(context, key);
                    })
            .initialize();
  }

  @Override
  public void onLoggingImpression(Ad ad) {}

  /**
   * Returns false when there is no ad, while one is showing, or when one is already loaded. A
   * throwing loadAd is reported as an error so the manager moves on.
   */
  @Override
  public boolean preload() {
    Log.d(TAG, "preloadIAD");
    InterstitialAd currentInterstitialAd = interstitialAd;
    if (currentInterstitialAd == null) {
      Log.e(TAG, "FB_IAD is null");
      return false;
    }
    if (isShowing) {
      Log.e(TAG, "FB_IAD is showing");
      return false;
    }
    if (adLoaded) {
      Log.e(TAG, "FB_IAD already loaded");
      return false;
    }
    try {
      currentInterstitialAd.loadAd(currentInterstitialAd.buildLoadAdConfig().withAdListener(this).build());
    } catch (Throwable e) {
      AdWhirlUtil.NonFatalError.collectReport("loadAd() failed", e);
      reportError(_caller, _type);
      return false;
    }
    return true;
  }

  @Override
  public void destroy() {
    if (interstitialAd != null) {
      interstitialAd.destroy();
    }
    interstitialAd = null;
  }

  /**
   * Requires the SDK to report the ad as loaded and not invalidated, and adLoaded to be true. An
   * unloaded or invalidated ad clears adLoaded so the next preload loads again.
   */
  @Override
  public boolean show() {
    if (interstitialAd == null) {
      Log.e(TAG, "FB_IAD is null");
      return false;
    }
    if (!interstitialAd.isAdLoaded()) {
      Log.e(TAG, "FB_IAD not loaded");
      adLoaded = false;
      return false;
    }
    if (interstitialAd.isAdInvalidated()) {
      Log.e(TAG, "FB_IAD expired or invalidated");
      adLoaded = false;
      return false;
    }
    if (adLoaded) {
      try {
        interstitialAd.show();
      } catch (Throwable e) {
        AdWhirlUtil.NonFatalError.collectReport(
                "FB Ad show() failed",
                e
        );
        adLoaded = false;
        reportError(_caller, _type);
        return false;
      }
      adLoaded = false;
      return true;
    }
    return false;
  }

  @Override
  public void onInterstitialDismissed(Ad ad) {
    Log.d(TAG, "IAD closed");
    isShowing = false;
    adLoaded = false;
    ad.destroy();
    // A destroyed ad never shows again, so the next preload() loads into a new one.
    interstitialAd = new InterstitialAd(_caller.getActivity(), key);
    reportSuccess(_caller);
  }

  @Override
  public void onAdLoaded(Ad ad) {
    adLoaded = true;
    Log.d(TAG, "IAD loaded");
  }

  @Override
  public void onError(Ad ad, AdError adError) {
    Log.e(TAG, String.format("IAD onError: %s", adError.getErrorMessage()));
    reportError(_caller, _type);
  }

  @Override
  public void onInterstitialDisplayed(Ad ad) {
    isShowing = true;
    _caller.reportShow(_type);
    Log.d(TAG, "IAD displayed");
  }

  @Override
  public void onAdClicked(Ad ad) {
    _caller.reportClick(_type);
    Log.d(TAG, "IAD clicked");
  }

  @Override
  public boolean isAdLoaded() {
    if (interstitialAd == null) {
      Log.e(TAG, "FB_IAD is null");
      return false;
    }
    // Either the SDK state or the listener flag counts as loaded.
    return interstitialAd.isAdLoaded() || adLoaded;
  }

}
