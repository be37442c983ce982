/*
 * Image view that fits its drawable inside the view and lets callers zoom and pan it. A base
 * matrix holds the fit-to-view transform, a second matrix accumulates the caller's zoom and pan,
 * and their product is what the view draws. After every change center() rebuilds that product and
 * shifts it so the image stays centred when smaller than the view and never shows a gap at an edge
 * when larger. PicGallery uses canScroll and scrollImage to decide whether a drag pans the picture
 * or pages the gallery.
 */
package com.alnemex.newstarway.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class MyImageView extends ImageView {
	private Matrix mBaseMatrix = new Matrix();
	/**
	 * Caller zoom and pan; fitImage does not reset it, so a relayout keeps the current zoom.
	 */
	private Matrix mSuppMatrix = new Matrix();
	/**
	 * Base then supplementary transform plus the last centring shift; getImageRect reads it, so it
	 * is current only after center() has run.
	 */
	private Matrix mDisplayMatrix = new Matrix();
	/**
	 * Scratch array reused by getScale to avoid allocating on every call.
	 */
	private float[] mMatrixValues = new float[9];
	private float mMinZoom = 1.0f;
	private float mMaxZoom = 3.0f;

	public MyImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fitImage();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		fitImage();
	}

	public float getScale() {
		mSuppMatrix.getValues(mMatrixValues);
		return mMatrixValues[Matrix.MSCALE_X];
	}

	public float getMiniZoom() {
		return mMinZoom;
	}

	public float getMaxZoom() {
		return mMaxZoom;
	}

	/**
	 * delta is relative to the current zoom: going from 1.5 to 3 gives delta 2, applied about the
	 * view centre; mMinZoom and mMaxZoom are not applied here, so callers clamp.
	 */
	public void zoomTo(float scale) {
		float delta = scale / getScale();
		mSuppMatrix.postScale(delta, delta, getWidth() / 2f, getHeight() / 2f);
		center();
	}

	public boolean canScroll(float distanceX) {
		RectF rect = getImageRect();
		if (rect == null) {
			return false;
		}
		// Positive distanceX moves the content left, possible only while its right edge lies past
		// the view; the 0.5 px margin absorbs rounding.
		return distanceX > 0 ? rect.right > getWidth() + 0.5f : rect.left < -0.5f;
	}

	public void scrollImage(float distanceX, float distanceY) {
		mSuppMatrix.postTranslate(-distanceX, -distanceY);
		center();
	}

	private RectF getImageRect() {
		Drawable d = getDrawable();
		if (d == null) {
			return null;
		}
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mDisplayMatrix.mapRect(rect);
		return rect;
	}

	private void fitImage() {
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		float w = d.getIntrinsicWidth();
		float h = d.getIntrinsicHeight();
		// Example: a 200x200 image in a 400x800 view gives scale min(2, 4) = 2 and a shift of (0,
		// 200), centring it vertically.
		float scale = Math.min(getWidth() / w, getHeight() / h);
		mBaseMatrix.setScale(scale, scale);
		mBaseMatrix.postTranslate((getWidth() - w * scale) / 2, (getHeight() - h * scale) / 2);
		center();
	}

	private void center() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		RectF rect = getImageRect();
		if (rect != null) {
			float dx = offset(rect.left, rect.right, getWidth());
			float dy = offset(rect.top, rect.bottom, getHeight());
			// The shift goes into mSuppMatrix too, so the correction persists and later pans start
			// from the clamped position.
			mSuppMatrix.postTranslate(dx, dy);
			mDisplayMatrix.postTranslate(dx, dy);
		}
		setImageMatrix(mDisplayMatrix);
	}

	private float offset(float start, float end, int size) {
		// Content no wider than the view: (size - end - start) / 2 centres it, e.g. size 100,
		// start 10, end 50 gives 20, moving the span to 30..70.
		if (end - start <= size) {
			return (size - end - start) / 2;
		}
		// Otherwise close a gap at the leading or trailing edge so no blank strip shows.
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0;
	}
}
