// Stand-in for the UnionPay plug-in's LayoutMargins: margins of table cells.
package com.unionpay.uppay.model;

public class LayoutMargins {
	public static int checkBoxLeftMargin = 10;
	public static int buttonRightMargin = 10;
}
