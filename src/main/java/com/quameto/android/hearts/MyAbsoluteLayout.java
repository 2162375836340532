/*
 * An AbsoluteLayout hidden from accessibility services: it reports no accessibility children and
 * fills in no accessibility events.
 */
package com.quameto.android.hearts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;

public class MyAbsoluteLayout extends AbsoluteLayout {
	
	
	/**
	 * Only this constructor turns off self-drawing and the drawing cache. The two-argument
	 * constructor, which XML inflation uses, keeps the defaults.
	 */
	public MyAbsoluteLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(true);
		setWillNotCacheDrawing(true);
		setDrawingCacheEnabled(false);
	}
	public MyAbsoluteLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void addChildrenForAccessibility(ArrayList childrenForAccessibility) {
		//Children are not exposed to accessibility services
	}
	@Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		//Accessibility events are not populated for this layout
        return false;
    }

}
