package com.quameto.android.hearts;

/**
 * Callbacks for menu activation and for the end of its collapse.
 */
interface MenuActivationListener {
    /**
     * Used to notify that the menu was activated.
     */
    void onActivated();

    /**
     * Used to notify that the menu has finished collapsing.
     */
    void onCollapsed();
}
