/*
 * Shows the rules screen: a toolbar with an up arrow and a WebView that loads a localized page
 * from app assets. Links to one fixed host open in an external app. Both the back key and the up
 * arrow step back through the page history before leaving the screen.
 */
package com.quameto.android.hearts;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

public class Help extends SolitaireStubActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Window w = getWindow();
		w.setNavigationBarColor(0x01ffffff);
		// Let the layout extend into the display cutout area
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowManager.LayoutParams lp = w.getAttributes();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		}
		w.getDecorView().getRootView().setBackgroundColor(getResources().getColor(R.color.color_help_background));
		super.onCreate(savedInstanceState);

		setContentView(R.layout.help);
		setTitle(R.string.rulesBut);

		// Create and customize the action bar
        Toolbar heartsToolbar = findViewById(R.id.heartsToolbar);
		setSupportActionBar(findViewById(R.id.heartsToolbar));
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
		// The navigation button closes the help screen
        if(heartsToolbar != null) {
            heartsToolbar.setNavigationOnClickListener(view -> finish());
        }
	}

	@Override
	public void onResume(){
		super.onResume();

		WebView engine = findViewById(R.id.view);
		engine.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links containing the fixed host go to an external viewer. Returning true stops
				// the WebView from loading them, and all other links load inside it.
				if(url.contains("cardmaker.example")){
					try {
							Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( url ) );
							startActivity( browse );
					} catch (ActivityNotFoundException e) {
                        // If no installed app can handle the link, a toast is shown instead.
                        Toast.makeText(CardGameApplication.getAppContext(), R.string.noApplication, Toast.LENGTH_LONG).show();
                    }
					return true;
				}
				return false;
			}
		});
		// The asset folder name comes from a string resource, so each locale supplies its own
		// index.htm. This runs on every resume, so coming back to the screen reloads the start
		// page.
		engine.loadUrl("file:///android_asset/" + getString(R.string.ISO_LocaleName) + "/index.htm");
		engine.setBackgroundColor(0);
		engine.getSettings().setLightTouchEnabled(true);
		setProgressBarIndeterminateVisibility(false);
	}
    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow uses the same history-first logic as back.
        onBackPressed();
        return true;
    }
    @Override
    public void onBackPressed() {
        WebView engine = this.findViewById(R.id.view);
        engine.setWebViewClient(new WebViewClient());
        // Steps back within the page history before closing the screen.
        if (engine.canGoBack()) {
            engine.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
