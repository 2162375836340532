/*
 * AppCompat button that reads four drawables from its own styleable attributes in layout XML and
 * sets them as compound drawables at their intrinsic sizes.
 */
package com.quameto.android.hearts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class ButtonVectorDrawableCompat extends AppCompatButton {

    public ButtonVectorDrawableCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context,attrs);
    }

    public ButtonVectorDrawableCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(context,attrs);
    }

    void initAttrs(Context context,AttributeSet attrs){
        // A button built without attributes gets no compound drawables.
        if(attrs!=null){
            TypedArray a=context.obtainStyledAttributes(attrs,R.styleable.ButtonVectorDrawableCompat);

            // The indices are positions in the styleable array, where bottom is 0, left 1, right 2
            // and top 3, so they must match that array's order.
            Drawable drawableLeft     = a.getDrawable(1);
            Drawable drawableTop      = a.getDrawable(3);
            Drawable drawableRight    = a.getDrawable(2);
            Drawable drawableBottom   = a.getDrawable(0);

            setCompoundDrawablesWithIntrinsicBounds(
                    drawableLeft,
                    drawableTop,
                    drawableRight,
                    drawableBottom
            );

            a.recycle();
        }
    }

}
