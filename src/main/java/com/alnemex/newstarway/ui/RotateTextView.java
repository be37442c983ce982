/*
 * TextView that draws its content rotated by a number of degrees read from the custom rotate
 * attribute, or -15 when that attribute is absent. The pivot is the view's top-right corner.
 */
package com.alnemex.newstarway.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class RotateTextView extends TextView {
	private int degress;

	private static final String ATTR_ROTATE = "rotate";

	private static final String NAMESPACE = "http://schemas.android.com/apk/res/com.alnemex.newstarway.ui";

	private static final int DEFAULTVALUE_DEGREES = -15;

	public RotateTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.degress = attrs.getAttributeIntValue(NAMESPACE, ATTR_ROTATE,
				DEFAULTVALUE_DEGREES);
	}

	/**
	 * Code-only construction leaves degress at 0, so the text is drawn unrotated.
	 */
	public RotateTextView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The rotation must come before super.onDraw so the text is painted in the rotated
		// coordinates.
		canvas.rotate(degress,getMeasuredWidth(),0);
		/**
		 * 参数：相对于旋转轴的中心点x 与中心点y
		 */
		super.onDraw(canvas);
	}

}
