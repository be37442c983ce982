/*
 * ListView subclass that adds only a nested refresh-callback interface; all list behaviour is
 * ListView's own.
 */
package com.alnemex.newstarway.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class MyListView2 extends ListView {

	public MyListView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}
}
