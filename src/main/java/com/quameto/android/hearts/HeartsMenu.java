package com.quameto.android.hearts;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.button.MaterialButton;

/**
 * The in-game menu: the grip button opens and closes the column of six buttons. A touch elsewhere
 * closes it when the finger goes down, except where the filter says the touch is ignored (the
 * human's hand).
 */
class HeartsMenu {
    private static final int PREFERENCES_ITEM = 3;

    private final View gripButton;
    private final ViewGroup buttonsFlex;
    private final MenuActivationListener listener;
    private boolean active;

    HeartsMenu(CardGameActivity activity, View root, View buttonsFlex, MenuTouchEventFilter filter) {
        this.buttonsFlex = (ViewGroup) buttonsFlex;
        gripButton = root.findViewById(R.id.gripButton);
        gripButton.setOnClickListener(v -> toggle());
        listener = new MenuActivationListener() {
            @Override
            public void onActivated() {
            }

            @Override
            public void onCollapsed() {
                activity.launchActivityAfterMenuCollapse();
            }
        };
        root.setOnTouchListener((v, event) -> {
            if (!active)
                return false;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !filter.mustIgnoreMenuTouchEvent(event))
                hide();
            return true;
        });
    }

    void setGripButtonEnabled(boolean enabled) {
        gripButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    void setLeftHandled(boolean leftHandled) {
        View menu = (View) gripButton.getParent();
        ((CoordinatorLayout.LayoutParams) menu.getLayoutParams()).gravity =
                Gravity.TOP | (leftHandled ? Gravity.START : Gravity.END);
        menu.requestLayout();
    }

    void updatePreferencesItem(boolean attention) {
        updatePreferencesItem(attention, false);
    }

    /**
     * Marks the settings button with the attention icon; force repaints it even when unchanged.
     */
    void updatePreferencesItem(boolean attention, boolean force) {
        MaterialButton item = (MaterialButton) buttonsFlex.getChildAt(PREFERENCES_ITEM);
        if (force || (item.getIcon() != null) != attention)
            item.setIconResource(attention ? R.drawable.ic_attention : 0);
    }

    void setEnabled(boolean enabled) {
        gripButton.setEnabled(enabled);
        if (!enabled)
            hide();
    }

    boolean isActive() {
        return active;
    }

    void toggle() {
        if (active) {
            hide();
            return;
        }
        active = true;
        buttonsFlex.setVisibility(View.VISIBLE);
        listener.onActivated();
    }

    /**
     * Collapses the buttons; the listener hears of it when the collapse has ended.
     */
    void hide() {
        if (!active)
            return;
        active = false;
        buttonsFlex.animate().alpha(0f).setDuration(150).withEndAction(() -> {
            buttonsFlex.setVisibility(View.GONE);
            buttonsFlex.setAlpha(1f);
            listener.onCollapsed();
        });
    }
}
