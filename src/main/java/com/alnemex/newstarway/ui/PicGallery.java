/*
 * Gallery in which a drag first pans a zoomed MyImageView and pages only once the picture reaches
 * its edge. Touch events also go to an optional GestureDetector set through setDetector, and a
 * fling moves exactly one item through a simulated D-pad key instead of the gallery's momentum
 * scroll.
 */
package com.alnemex.newstarway.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

public class PicGallery extends Gallery {
	private GestureDetector gestureScanner;

	public PicGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDetector(GestureDetector dectector) {
		gestureScanner = dectector;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event before the Gallery does and cannot consume it.
		if (gestureScanner != null) {
			gestureScanner.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		View v = getSelectedView();
		if (v instanceof MyImageView && ((MyImageView) v).canScroll(distanceX)) {
			((MyImageView) v).scrollImage(distanceX, distanceY);
			return true;
		}
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		View v = getSelectedView();
		// Fling velocity has the opposite sign of scroll distance, hence -velocityX; while the
		// picture can still pan that way the fling is swallowed and the page stays.
		if (v instanceof MyImageView && ((MyImageView) v).canScroll(-velocityX)) {
			return true;
		}
		// Positive velocityX is a rightward swipe, mapped to DPAD_LEFT, the previous item.
		int keyCode = velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
		onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		return true;
	}
}
