package com.quameto.android.hearts;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

/**
 * Asks the player to agree to personalised ads or to decline. Agreeing lifts the consent request
 * and the analytics restriction; declining leaves both, and the game then offers the shop.
 */
public class PrivacyActivity extends SolitaireStubActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(this);
        message.setText(R.string.privacy_message);
        layout.addView(message);
        layout.addView(button(R.string.privacy_agree, true));
        layout.addView(button(R.string.privacy_decline, false));
        setContentView(layout);
    }

    private MaterialButton button(int textId, boolean agree) {
        MaterialButton button = new MaterialButton(this);
        button.setText(textId);
        button.setOnClickListener(v -> {
            CardGameApplication.isConsentNeedAsk = !agree;
            D.GDPR_FIREBASE_RESTRICTION = !agree;
            setResult(agree ? RESULT_OK : RESULT_CANCELED);
            finish();
        });
        return button;
    }
}
