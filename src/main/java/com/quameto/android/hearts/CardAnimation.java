/*
 * Slides a card image from an earlier spot to its current layout position by applying a
 * translation that shrinks to zero. The first frame measures the offset from _fromX/_fromY to the
 * card's current params and blocks interaction in the activity. The last frame unblocks
 * interaction, saves the current position as the next starting point, clears _positionSet and
 * resets the card's animation delay. Between runs, setNewPosition can replace the starting point,
 * and only its first call counts.
 */
package com.quameto.android.hearts;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsoluteLayout;

public class CardAnimation extends Animation {
    public SolitaireCardRef _card;
    private CardGameActivity _activity;
    float _fromX;
    float _fromY;
    private float _translateX;
    private float _translateY;
    boolean _positionSet;

    public CardAnimation(SolitaireCardRef card) {
        _card = card;
        AbsoluteLayout.LayoutParams layoutParams = card._imageView._params;
        _fromX = layoutParams.x;
        _fromY = layoutParams.y;
        _activity = card._activity;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // The offset is taken on the first frame, after the params have moved, so a card going
        // from x 100 to x 300 is drawn shifted by -200, then -100 at time 0.5, then 0.
        if (interpolatedTime == 0.0f) {
            _activity._isInteractionDisabled = true;
            AbsoluteLayout.LayoutParams layoutParams = _card._imageView._params;
            _translateX = _fromX - layoutParams.x;
            _translateY = _fromY - layoutParams.y;
        }
        float v = 1.0f - interpolatedTime;
        float dx = _translateX * v;
        float dy = _translateY * v;
        Matrix matrix;

        if (dx != 0.0f || dy != 0.0f) {
            matrix = transformation.getMatrix();
            matrix.setTranslate(dx, dy);
        }

        // Only true when interpolatedTime is exactly 1.
        if (v == 0.0f) {
            _activity._isInteractionDisabled = false;
            AbsoluteLayout.LayoutParams layoutParams = _card._imageView._params;
            _fromX = layoutParams.x;
            _fromY = layoutParams.y;
            _positionSet = false;
            _card.setAnimationDelay(0L);
        }
    }

    public void setNewPosition(int x, int y) {
        if (!_positionSet) {
            _fromX = x;
            _fromY = y;
            _positionSet = true;
        }
    }
}
