/*
 * Frame that treats its first child as a menu shown over the rest. Inflation hides that child, and
 * toggle switches it between gone and visible.
 */
package com.alnemex.newstarway.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SlideHolder extends FrameLayout {

	private View menuView;

	public SlideHolder(Context context) {
		super(context);
	}

	public SlideHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlideHolder(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// With zero or one child menuView stays null, so isOpened is false and toggle does
		// nothing.
		if (getChildCount() > 1) {
			menuView = getChildAt(0);
			menuView.setVisibility(View.GONE);
		}
	}

	public boolean isOpened() {
		return menuView != null && menuView.getVisibility() == View.VISIBLE;
	}

	public void toggle() {
		if (menuView == null) {
			return;
		}
		if (isOpened()) {
			menuView.setVisibility(View.GONE);
		} else {
			menuView.setVisibility(View.VISIBLE);
			// FrameLayout draws later children on top, so the menu at index 0 must be raised to
			// appear over the content.
			menuView.bringToFront();
		}
	}
}
