package com.quameto.android.hearts;

import android.content.Context;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * The game's root layout: it tells the game its new size through com.quameto.android.hearts.changed.
 */
public class MyCoordinatorLayout extends CoordinatorLayout {
    public MyCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        SolitaireStubActivity.sendScreenSize("com.quameto.android.hearts.changed", w, h);
    }
}
