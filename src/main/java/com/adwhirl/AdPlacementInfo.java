/*
 * Parses a JSON list of weighted ad provider entries and decides which one to try next.
 * getNextRation first consumes a one-shot hint, a provider type kept in shared preferences.
 * Without a matching hint it rolls over to the entry after the last one returned, and once that
 * rollover wraps back to rolloverMark it falls back to a weighted random draw. rolloverMark is set
 * only by the hint and random paths, so each cycle begins where one of them landed. Hints arrive
 * from JSON and persist across runs.
 */
package com.adwhirl;

import android.util.Log;

import com.adwhirl.obj.Ration;
import com.adwhirl.util.AdWhirlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

class AdPlacementInfo {
    /**
     * Preference keys per format id; only key 2 is ever read, through _format.
     */
    private static final Map<Integer, String> prefsNames = new HashMap<Integer, String>() {
        {
            put(1, "BannerHint");
            put(2, "IADHint");
        }
    };
    /**
     * Entry returned by the most recent getNextRation; rollover continues from the entry after it.
     */
    private Ration lastRation;
    /**
     * Entry that opened the current rollover cycle; rollover stops when it comes back round to it.
     */
    private Ration rolloverMark;
    private final ArrayList<Ration> rationsList = new ArrayList<>(3);
    /**
     * Sum of parsed weights, the range of the random dart.
     */
    private int totalWeight = 0;
    private final String TAG = "Ads::AdPlacement";
    private final Random randomForRations = new Random();
    private final int _format = 2;
    private int hint;

    interface OnHintFailed {
        void onResult(int providerId);
    }

    AdPlacementInfo(JSONArray rationsJSON, JSONObject hintJSON) {
        parseRationsJson(rationsJSON);
        // -1 is the default when nothing is saved. A JSON hint is parsed only when no saved hint
        // exists, so a saved value of 0 or more wins.
        hint = AdWhirlManager.getPrefs().getInt(prefsNames.get(_format), -1);
        if (hint < 0) {
            parseHint(hintJSON);
        }
    }

    private void parseRationsJson(JSONArray rationsJSON) {
        // A null or empty array leaves the list and totalWeight untouched.
        if (rationsJSON == null || rationsJSON.length() == 0) return;
        totalWeight = 0;
        try {
            for (int i = 0; i < rationsJSON.length(); i++) {
                JSONObject rationJson = rationsJSON.getJSONObject(i);
                if (rationJson == null) continue;
                Ration ration = new Ration();
                ration.type = rationJson.getInt("type");
                ration.name = rationJson.getString("nname");
                ration.weight = rationJson.getInt("weight");
                ration.priority = rationJson.getInt("priority");
                ration.key = rationJson.getString("key");
                if (rationJson.has("alternatives")) {
                    ration.alternatives = rationJson.getJSONArray("alternatives");
                }
                totalWeight += ration.weight;
                rationsList.add(ration);
            }
        } catch (Throwable th) {
            AdWhirlUtil.NonFatalError.collectReport("Failure parsing config.rations JSON", th);
        }
        // Both rollover and the random walk follow this sorted order, which is Ration's own
        // ordering.
        Collections.sort(rationsList);
    }

    /**
     * Returns the first entry whose type equals the hint, and makes it the rollover start.
     */
    private Ration getRationByHint(int hint) {
        for (Ration ration : rationsList) {
            if (ration.type == hint) {
                Log.d(TAG, "Next Ration Type by HINT:" + ration.type + ", " + ration.name);
                rolloverMark = ration;
                return ration;
            }
        }
        AdWhirlUtil.NonFatalError.collectReport("Can't find suitable entry for hint: " + hint);
        return null;
    }

    private Ration getRandomRation() {
        // Example: weights 5, 3, 2 give total 10; a dart of 6.4 passes 5, then reaches 8 >= 6.4
        // and picks the second entry.
        double dart = randomForRations.nextDouble() * totalWeight;
        Log.d(TAG, "Dart is <" + dart + "> of <" + totalWeight + ">");
        double partTotal = 0;
        for (Ration ration : rationsList) {
            partTotal += ration.weight;
            if (partTotal >= dart) {
                Log.d(TAG, "Next Ration Type by RANDOM:" + ration.type + ", " + ration.name);
                rolloverMark = ration;
                return ration;
            }
        }
        // Reached only if the running sum never reaches the dart; the first entry is then used.
        rolloverMark = rationsList.get(0);
        return rolloverMark;
    }

    private Ration getRationByRollover() {
        if (lastRation == null || rolloverMark == null) {
            throw new IllegalStateException("getRationByRollover() called unexpectedly");
        }
        // indexOf compares with equals, so lastRation must still be in the list.
        int rolloverPos = rationsList.indexOf(lastRation);
        if (rolloverPos < 0) {
            throw new IllegalStateException("lastRation is not in the list");
        }
        // Wraps past the end, e.g. size 3 with the last pick at 2 becomes 0.
        rolloverPos = (++rolloverPos == rationsList.size()) ? 0 : rolloverPos;
        Ration ration = rationsList.get(rolloverPos);
        // Landing on the mark means every entry has been tried since it was set; null makes the
        // caller draw at random.
        if (ration == rolloverMark) {
            return null;
        } else {
            return ration;
        }
    }

    public Ration getNextRation(OnHintFailed onHintFailed) {
        // Checked before any hint is cleared, so an empty list keeps its saved hint.
        if (rationsList.size() < 1) {
            throw new IllegalStateException("rationsList is invalid or not initialized");
        }
        Ration ration = null;
        int hint = getHint();
        // Any hint of 0 or more is cleared so it is used once, but only a positive hint is looked
        // up.
        if (hint >= 0) {
            clearHint();
        }
        if (hint > 0) {
            ration = getRationByHint(hint);
            // The caller is told the hint value when no entry has that type; selection then falls
            // through.
            if ((ration == null) && (onHintFailed != null)) {
                onHintFailed.onResult(hint);
            }
        }
        if ((ration == null) && (rolloverMark != null)) {
            ration = getRationByRollover();
        }
        if (ration == null) {
            ration = getRandomRation();
        }
        // Recorded for every path, so the next rollover continues from here.
        lastRation = ration;
        return ration;
    }

    /**
     * Saves providerId as the new hint, in memory and in preferences; a reply without it changes
     * nothing.
     */
    public void parseHint(JSONObject hintJSON) {
        if (hintJSON == null) return;
        try {
            if (hintJSON.has("providerId")) {
                setHint(hintJSON.getInt("providerId"));
            } else {
                Log.d(TAG, "No providerID in hint");
            }
        } catch (Throwable th) {
            AdWhirlUtil.NonFatalError.collectReport(th);
        }
    }

    private void setHint(int hint) {
        this.hint = hint;
        // apply() writes asynchronously; the in-memory field is already updated.
        AdWhirlManager.getPrefsEditor().putInt(prefsNames.get(_format), this.hint).apply();
    }

    private void clearHint() {
        setHint(-1);
    }

    private int getHint() {
        return hint;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Ration> getRationsList() {
        return rationsList;
    }

}
