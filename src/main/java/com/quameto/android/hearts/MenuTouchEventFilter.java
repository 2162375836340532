package com.quameto.android.hearts;

import android.view.MotionEvent;

/**
 * Lets each menu type choose which touches its view ignores.
 */
interface MenuTouchEventFilter {
    /**
     * Determines for each type of menu if a particular event
     * is to be ignored.
     * @param me The motion event obtained in the menu view
     *           (used to get the touch coordinates)
     * @return True if the event is to be ignored, false - otherwise.
     */
    boolean mustIgnoreMenuTouchEvent(MotionEvent me);
}
