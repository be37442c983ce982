/*
 * LinearLayout that intercepts every touch event, so its children never receive touches and all
 * input goes to this layout's own onTouchEvent.
 */
package com.alnemex.newstarway.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class MyLinear extends LinearLayout {

	public MyLinear(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}
}
