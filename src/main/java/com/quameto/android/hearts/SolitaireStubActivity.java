package com.quameto.android.hearts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of every screen. Whenever the content area changes size it broadcasts the new width and
 * height, which the screens wait for before they lay themselves out.
 */
public class SolitaireStubActivity extends AppCompatActivity {

    private final View.OnLayoutChangeListener sizeListener =
            (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop)
                    return;
                sendScreenSize("com.quameto.android.hearts.changedConstraint", right - left, bottom - top);
                sendScreenSize("com.quameto.solitaires.ScreenSize.changed", right - left, bottom - top);
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(android.R.id.content).addOnLayoutChangeListener(sizeListener);
    }

    static void sendScreenSize(String action, int width, int height) {
        Intent intent = new Intent(action);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        CardGameApplication.getLbm().sendBroadcast(intent);
    }
}
