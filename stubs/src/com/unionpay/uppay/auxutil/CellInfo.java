// Stand-in for the UnionPay plug-in's CellInfo: the views, kind and height of one table row.
package com.unionpay.uppay.auxutil;

import android.view.View;

import java.util.List;

public class CellInfo {
	public int cellType;
	public int height;
	private List<View> views;

	public CellInfo(int cellType, int height, List<View> views) {
		this.cellType = cellType;
		this.height = height;
		this.views = views;
	}

	public int getViewCount() {
		return views.size();
	}

	public List<View> getViews() {
		return views;
	}
}
