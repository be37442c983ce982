/*
 * Footer row for XListView with a progress indicator and hint text. Its content view's bottom
 * margin serves as the pull-up distance that XListView reads and writes, and setState picks which
 * of the two child views shows.
 */
package com.alnemex.newstarway.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnemex.starwayDK.R;

public class XListViewFooter extends LinearLayout {
	public final static int STATE_NORMAL = 0;
	public final static int STATE_READY = 1;
	public final static int STATE_LOADING = 2;

	private View mContentView;
	private View mProgressBar;
	private TextView mHintView;

	public XListViewFooter(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.xlistview_footer, this);
		mContentView = findViewById(R.id.xlistview_footer_content);
		mProgressBar = findViewById(R.id.xlistview_footer_progressbar);
		mHintView = (TextView) findViewById(R.id.xlistview_footer_hint_textview);
	}

	public void setState(int state) {
		mProgressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
		mHintView.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
		// The hint text changes only in the ready state; normal and loading share the other text,
		// which is hidden while loading.
		mHintView.setText(state == STATE_READY ? "松开载入更多" : "查看更多");
	}

	public void setBottomMargin(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContentView.getLayoutParams();
		// Negative values become 0, so the margin never goes below zero.
		lp.bottomMargin = Math.max(height, 0);
		mContentView.setLayoutParams(lp);
	}

	public int getBottomMargin() {
		return ((LinearLayout.LayoutParams) mContentView.getLayoutParams()).bottomMargin;
	}

	public void show() {
		mContentView.setVisibility(View.VISIBLE);
	}

	public void hide() {
		// GONE hides only the content; the footer itself stays in the list.
		mContentView.setVisibility(View.GONE);
	}
}
