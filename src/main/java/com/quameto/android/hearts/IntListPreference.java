package com.quameto.android.hearts;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list whose values are stored as ints, as the game reads the background colour.
 */
public class IntListPreference extends ListPreference {
    public IntListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean persistString(String value) {
        return persistInt(Integer.parseInt(value));
    }

    @Override
    protected String getPersistedString(String defaultValue) {
        if (!getSharedPreferences().contains(getKey()))
            return defaultValue;
        return String.valueOf(getPersistedInt(0));
    }
}
