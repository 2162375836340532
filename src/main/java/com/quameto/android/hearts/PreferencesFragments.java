package com.quameto.android.hearts;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * The pages that the settings headers open.
 */
public class PreferencesFragments {
    public static class Rules extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_rules);
        }
    }

    public static class Gameplay extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_gameplay);
        }
    }

    public static class Appearance extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_appearance);
        }
    }

    public static class Shopping extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_shopping);
        }
    }
}
