/*
 * Builds the settings screen's header list from one XML resource, then trims it according to
 * boolean extras on the starting intent and to billing and store flags. Before trimming, stored
 * attention flags decide whether the rules and appearance headers get alternate icons, and both
 * flags are then written back as false. Header clicks go to the base class, with credits also
 * launching a licenses screen, and fragment validation accepts only fragments named in the same
 * XML.
 */
package com.quameto.android.hearts;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SettingsActivityV2 extends AppCompatPreferenceActivity {

    /**
     * Attention flags as read by setAttentionHeadersIcons; they keep the values read before
     * onBuildHeaders clears the stored ones.
     */
    boolean _rulesAttention;
    boolean _appearanceAttention;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window settings are applied before super.onCreate is called.
        Window window = this.getWindow();
        window.setNavigationBarColor(0x01FFFFFF);

        // Above O_MR1 means API 28 or later, where layoutInDisplayCutoutMode exists; short-edges
        // mode lets the window extend into a display cutout on the short edges.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            window.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBuildHeaders(List target) {
        // With no extras both modes stay false and the default branch runs; getBoolean also yields
        // false for a missing key.
        final Bundle extras = getIntent().getExtras();
        boolean startupOptions = false;
        boolean appearanceOptions = false;
        if (extras != null) {
            try {
                startupOptions = extras.getBoolean("STARTUP_OPTIONS");
                appearanceOptions = extras.getBoolean("SHOP_OPTIONS");
            } catch (Exception e) {
            }
        }
        loadHeadersFromResource(R.xml.preferences_headers, target);

        // Icons must be chosen before the stored flags are cleared further down, because this
        // reads those flags.
        setAttentionHeadersIcons(target);

        if (startupOptions) {
            for (Iterator<Header> it = target.iterator(); it.hasNext(); ) {
                Header header = it.next();
                // && binds tighter than ||, so gameplay and appearance are always removed here,
                // and shopping is removed unless GOOGLE_IAP is set and the store isn't Amazon.
                if (header.id == R.id.prefs_gameplay || header.id == R.id.prefs_appearance
                        || !(D.GOOGLE_IAP && !Utils.isStoreAmazon()) && header.id == R.id.prefs_shopping) {
                    it.remove();
                }
            }
        } else if (appearanceOptions) {
            // Appearance mode keeps only the shopping header, and only when GOOGLE_IAP is set; the
            // store check is not applied in this branch.
            for (Iterator<Header> it = target.iterator(); it.hasNext(); ) {
                Header header = it.next();
                if (header.id == R.id.prefs_shopping) {
                    if (!D.GOOGLE_IAP) {
                        it.remove();
                    }
                } else {
                    it.remove();
                }
            }
        } else {
            for (Iterator<Header> it = target.iterator(); it.hasNext(); ) {
                Header header = it.next();
                // Default mode keeps every header except shopping, which goes when GOOGLE_IAP is
                // off or the store is Amazon.
                if (!(D.GOOGLE_IAP && !Utils.isStoreAmazon()) && header.id == R.id.prefs_shopping) {
                    it.remove();
                }
            }

        }

        // The up arrow is optional; if enabling it throws, the screen simply continues without it.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            // Catching exception and continuing anyway.
        }


        // Once stored as false, later reads get false instead of the true default, so the
        // attention icons appear only on builds made while the keys were absent or true.
        SharedPreferences.Editor editor = CardGameApplication.getAppPrefsEditor();
        editor.putBoolean("prefs_headerrules_attention", false);
        editor.putBoolean("prefs_headerappearance_attention", false);
        editor.apply();
    }

    private void setAttentionHeadersIcons(List target) {
        CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();
        // A missing key defaults to true, so both attention icons show until the flags have been
        // written once.
        _rulesAttention = prefs.getBoolean("prefs_headerrules_attention", true);
        _appearanceAttention = prefs.getBoolean("prefs_headerappearance_attention", true);
        if (_rulesAttention || _appearanceAttention) {
            for (Iterator<Header> it = target.iterator(); it.hasNext(); ) {
                Header header = it.next();
                if (_rulesAttention) {
                    if (header.id == R.id.prefs_rules) {
                        header.iconRes = R.drawable.ic_pref_game_options_attention;
                    }
                }
                if (_appearanceAttention) {
                    if (header.id == R.id.prefs_appearance) {
                        header.iconRes = R.drawable.ic_pref_appearance_attention;
                    }
                }
            }

        }
    }

    @Override
    public void onHeaderClick(Header header, int position) {
        super.onHeaderClick(header, position);

        // The base class handles the click first; for credits the licenses activity is started in
        // addition.
        if (header.id == R.id.prefs_credits) {
            startActivity(ContactUsActivity.prepareLicensesIntent());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // replace the default `home` action
            case android.R.id.home: {
                // Up navigation behaves like the back button; if that throws, the base class
                // handles the item instead.
                try {
                    onBackPressed();
                } catch (Exception e) {
                    return super.onOptionsItemSelected(menuItem);
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        if (fragmentName == null) {
            return false;
        }
        // Headers are reloaded from the full XML, so fragments of headers removed in
        // onBuildHeaders still pass; a null name is rejected before loading.
        List<Header> headers = new ArrayList<Header>();
        loadHeadersFromResource(R.xml.preferences_headers, headers);
        for (Header header : headers) {
            if (fragmentName.equals(header.fragment)) {
                return true;
            }
        }
        return false;
    }

}
