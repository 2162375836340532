// Stand-in for Facebook Audience Network (an ad service, not rebuilt here): the plain full-screen ad.
package com.facebook.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

public class AudienceNetworkActivity extends Activity {
    static InterstitialAd showing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView ad = new TextView(this);
        ad.setText("Ad");
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(Color.DKGRAY);
        // A tap anywhere closes this stub's screen; Audience Network shows the loaded ad's own
        // content instead.
        ad.setOnClickListener(v -> finish());
        setContentView(ad);
        if (showing != null)
            showing.onDisplayed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        InterstitialAd closed = showing;
        showing = null;
        if (closed != null)
            closed.onDismissed();
    }
}
