// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): the plain full-screen ad. It tells the
// ad that it was shown, and that it was dismissed when it closes.
package com.google.android.gms.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

public class AdActivity extends Activity {
    public static FullScreenContentCallback callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView ad = new TextView(this);
        ad.setText("Ad");
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(Color.DKGRAY);
        ad.setOnClickListener(v -> finish());
        setContentView(ad);
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FullScreenContentCallback closed = callback;
        callback = null;
        if (closed != null)
            closed.onAdDismissedFullScreenContent();
    }
}
