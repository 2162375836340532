/*
 * Draws one card bitmap as an absolutely positioned view and layers two animated effects on it: a
 * color highlight applied as a paint color filter and a view alpha that dims inactive cards.
 * highlightImageView and setInactive either start a 250 ms animator or apply the value at once,
 * depending on the activity's animation and highlight flags. Each animator frame feeds back
 * through applyHighlightFilter or applyAlpha, which store the current value in the animator so the
 * next animation starts from what is on screen.
 */
package com.quameto.android.hearts;

import android.animation.ArgbEvaluator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

public class SolitaireImageView extends View {

    final AnimatedAlpha animatedAlpha = new AnimatedAlpha(animation ->
            applyAlpha((float) animation.getAnimatedValue()));

    /**
     * animateTo takes the stored alpha as its start value, so setAlpha has to be kept current
     * (applyAlpha does this) or a new animation would jump from a stale value.
     */
    static class AnimatedAlpha extends ValueAnimator {

        static FloatEvaluator alphaEvaluator = new FloatEvaluator();

        private float alpha = 1.0f;

        AnimatedAlpha(AnimatorUpdateListener animatorUpdateListener) {
            addUpdateListener(animatorUpdateListener);
        }

        void animateTo(float alpha, long duration) {
            setObjectValues(this.alpha, alpha);
            setEvaluator(alphaEvaluator);
            setDuration(duration);
            setRepeatCount(0);
            start();
        }

        float getAlpha() {
            return alpha;
        }

        void setAlpha(float alpha) {
            this.alpha = alpha;
        }
    }

    static class AnimatedHighlight extends ValueAnimator {

        /**
         * Shared by every card view and keyed by ARGB color, so a color always maps to the same
         * filter object; applyHighlightFilter relies on that identity to skip redundant redraws.
         */
        final static SparseArray cachedFilters = new SparseArray(512);

        final static SimpleArgbEvaluator highlightAnimationEvaluator = new SimpleArgbEvaluator();

        private int argb = 0;

        /**
         * An end color with a zero alpha byte is replaced by fully transparent black, so fading
         * from a transparent color does not blend in its leftover RGB channels; a transparent
         * start with red channels fading to opaque green passes through darker tones rather than
         * through red.
         */
        static class SimpleArgbEvaluator extends ArgbEvaluator {

            static final Integer argbTransparent = 0; // equivalent to 0x00000000

            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {

                int startInt = (Integer) startValue;
                int startAlpha = (startInt) & 0xFF000000;
                if (startAlpha == 0) {
                    startValue = argbTransparent;
                }
                int endInt = (Integer) endValue;
                int endAlpha = (endInt) & 0xFF000000;
                if (endAlpha == 0) {
                    endValue = argbTransparent;
                }
                return super.evaluate(fraction, startValue, endValue);
            }
        }

        AnimatedHighlight(AnimatorUpdateListener animatorUpdateListener) {
            setRepeatMode(REVERSE);
            addUpdateListener(animatorUpdateListener);
        }

        PorterDuffColorFilter getFilterByColor(int argb) {
            // Zero means no highlight, and a null filter removes the paint's filter.
            if (argb == 0) {
                return null;
            }
            PorterDuffColorFilter result = (PorterDuffColorFilter) cachedFilters.get(argb);
            if (result == null) {
                result = new PorterDuffColorFilter(argb, PorterDuff.Mode.SRC_ATOP);
                cachedFilters.put(argb, result);
            }
            return result;
        }

        void animateTo(int argb, long duration) {
            animateTo(argb, duration, 0);
        }

        void animateTo(int argb, long duration, int repeat) {
            setObjectValues(this.argb, argb);
            setEvaluator(highlightAnimationEvaluator);
            // Each pass lasts duration * (repeat + 1) and there are repeat + 1 passes, with
            // REVERSE mode sending odd passes back toward the start color; repeat 0 gives one pass
            // of duration.
            setDuration(duration * (repeat + 1));
            setRepeatCount(repeat);
            start();
        }

        int getColor() {
            return argb;
        }

        void setColor(int argb) {
            this.argb = argb;
        }
    }

    final AnimatedHighlight overlayHighlight = new AnimatedHighlight(animation ->
            applyHighlightFilter((int) animation.getAnimatedValue()));

    boolean _isDeck = false;
    int _suit = -1;
    int _value = -1;
    SolitaireCardRef _cardRef;

    CardGameActivity _activity;
    final AbsoluteLayout.LayoutParams _params;
    Paint _paint;

    Rect _srcRect;
    Rect _dstRect;

    public SolitaireImageView(int x, int y, int width, int height, CardGameActivity activity) {
        super(activity.getApplicationContext());

        _activity = activity;
        _params = new AbsoluteLayout.LayoutParams(width, height, x, y);
        setLayoutParams(_params);

        // Create a Paint for this view
        _paint = new Paint();

        // Source and destination are both card-sized, so drawBitmap copies the bitmap's top-left
        // card area without scaling.
        _srcRect = new Rect(0, 0, CardGameActivity.CARD_WIDTH, CardGameActivity.CARD_HEIGHT);
        _dstRect = new Rect(_srcRect);

        setWillNotCacheDrawing(true);
    }

    public void applyNewCoord(int left, int top, int width, int height) {
        setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, left, top));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always reports the card size, whatever the parent's measure specs.
        setMeasuredDimension(CardGameActivity.CARD_WIDTH, CardGameActivity.CARD_HEIGHT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (_isDeck) {
            // Deck views draw nothing
        } else {
            // The bitmap table is indexed by value first, then suit; a negative suit or value,
            // such as the initial -1, means no card and nothing is drawn.
            Bitmap cardBitmap = _suit >= 0 && _value >= 0 ? _activity.cardsRef[_value][_suit] : null;
            if (cardBitmap != null) {
                canvas.drawBitmap(cardBitmap, _srcRect, _dstRect, _paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning true consumes the touch, so the parent sees nothing while interaction is off.
        if (_activity._isInteractionDisabled || _activity._isInteractionPaused) {
            // Just observe and discard event
            return true;
        }
        
        // Only the first touched card is recorded until the activity clears clickedView; returning
        // false lets the touch pass on to the parent.
        if(_activity.clickedView == null)
            _activity.clickedView = this;
        
        return false;
    }

    public void getRect(Rect outRect) {
        // Converts to left, top, right, bottom: x 10, y 20, width 70, height 95 gives (10, 20, 80,
        // 115).
        outRect.set(_params.x, _params.y, _params.x + _params.width, _params.y + _params.height);
    }

    public void highlightImageView(int argb) {
        // Skips only when the color is already shown and settled; a running animation is restarted
        // from the current color even for the same target.
        if (overlayHighlight.getColor() == argb && !overlayHighlight.isStarted())
            return;

        // Animate the highlight color change if animation and highlighting are enabled...
        if (_activity._canAnimate && _activity._highlightCards) {
            overlayHighlight.animateTo(argb, 250);
        } else {
            // ...otherwise apply it instantly
            if (overlayHighlight.isStarted())
                overlayHighlight.end();
            applyHighlightFilter(argb);
        }
    }

    public void setInactive(boolean inactive) {
        float alpha = inactive ? 0.37647f : 1f;

        if (animatedAlpha.getAlpha() == alpha && !animatedAlpha.isStarted())
            return;

        // Make the imageView semi-transparent if inactive highlight is enabled...
        if (_activity._canAnimate && _activity._highlightCards) {
            animatedAlpha.animateTo(alpha, 250);
        } else {
            // do it instantly if inactive highlight is disabled
            if (animatedAlpha.isStarted())
                animatedAlpha.end();
            applyAlpha(alpha);
        }
    }

    private void applyAlpha(float alpha) {
        animatedAlpha.setAlpha(alpha);
        setAlpha(alpha);
    }

    private void applyHighlightFilter(int argb) {
        overlayHighlight.setColor(argb);
		final PorterDuffColorFilter filter = overlayHighlight.getFilterByColor(argb);
        // The same filter object means the same color, so the redraw is skipped.
        if (filter == _paint.getColorFilter())
            return;

        _paint.setColorFilter(filter);
        invalidate();
    }

    /**
     * Only stores the indices; the new card shows on the next redraw.
     */
    public void setValueSuit(int suit, int value) {
        this._suit = suit;
        this._value = value;
    }
}
