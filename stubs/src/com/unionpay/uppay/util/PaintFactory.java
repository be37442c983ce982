// Stand-in for the UnionPay plug-in's PaintFactory: the paint its tables draw their lines with.
package com.unionpay.uppay.util;

import android.graphics.Paint;

public class PaintFactory {

	public static Paint createPaint() {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		return paint;
	}
}
