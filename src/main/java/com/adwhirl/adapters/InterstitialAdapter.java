/*
 * Base for interstitial network adapters, whose default methods log and return false or do
 * nothing. It tracks which adapters are still initializing in a shared preference string set keyed
 * by adapter type, with a 10-second timeout that clears each entry, and
 * getFailedAdaptersVerboseList reads and clears that set. getSuitableKey picks an ad unit key from
 * a ration's size alternatives. reportError and reportSuccess report to the manager and then ask
 * it to preload with the next adapter.
 */
package com.adwhirl.adapters;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.Log;

import com.adwhirl.AdWhirlManager;
import com.adwhirl.InterstitialAdManager;
import com.adwhirl.obj.Ration;
import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public abstract class InterstitialAdapter {

  public final static String TAG = "Ads::FakeAdapter";

  protected int _type;

  public InterstitialAdapter(
    Activity context,
    Ration ration,
    InterstitialAdManager caller
  ) {
    Log.e(TAG, "Attempting to init fake adapter");
  }

  public InterstitialAdapter() {
    _type = -1;
  }

  public void initAd(Activity context, String key) {
    Log.e(TAG, "Calling initAD() of fake adapter");
  }

  /**
   * Returns a new mutable copy, because the set returned by SharedPreferences must not be
   * modified. When the key is absent, getStringSet returns the default itself, and the identity
   * check then avoids adding the set to itself.
   */
  private static Set getPendingInitializationsList() {
    Set defaultValue = new HashSet();
    Set currentValue = AdWhirlManager.getPrefs()
      .getStringSet(
        "adAdaptersInitInProgress",
        defaultValue
      );
    if (currentValue != defaultValue) defaultValue.addAll(currentValue);
    return defaultValue;
  }

  /**
   * Adds or removes this adapter's type as a string, so two adapters of the same type share one
   * entry. Turning the flag on also schedules a turn-off after 10000 ms on the main thread, and
   * that turn-off runs even when initialization did finish.
   */
  protected void setInitializationInProgress(boolean isOn) {
    Set pendingInitializationsList = getPendingInitializationsList();

    String activeAdapterId = String.valueOf(getType());
    if (isOn) {
      pendingInitializationsList.add(activeAdapterId);
    } else {
      pendingInitializationsList.remove(activeAdapterId);
    }
    AdWhirlManager
      .getPrefsEditor()
      .putStringSet(
        "adAdaptersInitInProgress",
        pendingInitializationsList
      )
      .apply();

    if (isOn) {
      // Clear the pending flag if initialization never reports back
      DeviceInfoUtils
        .getMainThreadHandler()
        .postDelayed(
          () -> {
            setInitializationInProgress(false);
          },
          10000
        );
    }
  }

  /**
   * Reads the pending set and then removes it from preferences, so each call covers only the
   * adapters left pending since the previous call. Returns null when there are none, otherwise
   * text such as (3, 7).
   */
  public static String getFailedAdaptersVerboseList() {
    Set pendingInitializationsList = getPendingInitializationsList();
    AdWhirlManager
      .getPrefsEditor()
      .remove("adAdaptersInitInProgress")
      .apply();
    if (pendingInitializationsList.isEmpty()) return null;
    return (
      "(" +
      String.join(
        ", ", pendingInitializationsList) +
      ")"
    );
  }

  public boolean show() {
    Log.e(TAG, "Calling show() of fake adapter");
    return false;
  }

  public boolean isAdLoaded() {
    Log.e(TAG, "Calling isAdLoaded() of fake adapter");
    return false;
  }

  public boolean preload() {
    Log.e(TAG, "Calling preload() of fake adapter");
    return false;
  }

  public void destroy() {}

  public void onScreenDimensionsChanged(Intent scrD) {}

  public int getType() {
    return _type;
  }

  /**
   * Considers only alternatives with the screen's orientation, and takes one whenever both of its
   * sides are at least those of the best so far and fit the screen. E.g. on a 1080x1920 screen,
   * alternatives 320x480, 720x1280 and 1200x1600 in that order yield the 720x1280 key, since 1200
   * exceeds 1080. Square sizes count as landscape. Returns null with no alternatives or no fit,
   * and a JSON error returns the key found so far.
   */
  public String getSuitableKey(Activity context, Ration ration) {
    DisplayMetrics displayMetrics = new DisplayMetrics();
    context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    int scrHeight = displayMetrics.heightPixels;
    int scrWidth = displayMetrics.widthPixels;
    int key_width = 0, key_height = 0;
    boolean isScreenPortrait = scrHeight > scrWidth;
    boolean isCurAltPortrait;

    if (ration.alternatives == null || ration.alternatives.length() == 0)
      return null;

    String targetKey = null;
    try {
      for (int i = 0; i < ration.alternatives.length(); i++) {
        JSONObject alternative = ration.alternatives.getJSONObject(i);

        final int curWidth = alternative.getInt("width");
        final int curHeight = alternative.getInt("height");
        isCurAltPortrait = curHeight > curWidth;
        if (isScreenPortrait == isCurAltPortrait) {
          // Pick the largest alternative that still fits the screen
          if (
            key_width <= curWidth &&
            curWidth <= scrWidth &&
            key_height <= curHeight &&
            curHeight <= scrHeight
          ) {
            key_width = curWidth;
            key_height = curHeight;
            targetKey = alternative.getString("key");
            Log.d(
              TAG,
              String.format(
                "Calculating suitable key: ScreenWidth=%d, ScreenHeight=%d, alternativesWidth=%d, alternativesHeight=%d, curWidth=%d, curHeight=%d, key=%s",
                scrWidth,
                scrHeight,
                curWidth,
                curHeight,
                curWidth,
                curHeight,
                targetKey
              )
            );
          }
        }
      }
    } catch (Throwable e) {
      AdWhirlUtil.NonFatalError.collectReport("Failed to parse JSON", e);
    }
    return targetKey;
  }

  /**
   * Reports a failure for the given type, then asks the manager to preload with the next adapter.
   */
  void reportError(InterstitialAdManager adManager, int type) {
    adManager.reportFail(type);
    adManager.preloadAdWithNextAdapter(true);
  }

  /**
   * Reports success and then, as reportError does, asks the manager to preload with the next
   * adapter.
   */
  void reportSuccess(InterstitialAdManager adManager) {
    adManager.reportSuccess();
    adManager.preloadAdWithNextAdapter(true);
  }
}
