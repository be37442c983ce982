// Stand-in for the UnionPay plug-in's ScreenUtil: sizes at a scale of one.
package com.unionpay.uppay.util;

public class ScreenUtil {
	public static float lineInset = 1;
	public static float textSize = 16;

	public static int scaleX(int x) {
		return x;
	}

	public static int scaleY(int y) {
		return y;
	}
}
