// Stand-in for the UnionPay plug-in's UiConstants: corner radii and line colour of its tables.
package com.unionpay.uppay.util;

public class UiConstants {
	public static float[] tableRadii = { 10, 10, 10, 10, 10, 10, 10, 10 };
	public static float[] topRowRadii = { 10, 10, 10, 10, 0, 0, 0, 0 };
	public static float[] bottomRowRadii = { 0, 0, 0, 0, 10, 10, 10, 10 };
	public static int lineColor = 0xffc8c8c8;
}
