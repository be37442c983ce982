// Stand-in for the UnionPay plug-in's DeviceInfo: dip to pixel conversion.
package com.unionpay.uppay.util;

import android.content.Context;

public class DeviceInfo {

	public static int dip2px(Context context, float dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
