/*
 * Header row for XListView whose visible height follows the user's pull. The inflated content sits
 * in a container added with height 0 and bottom gravity, so it is revealed from its bottom edge as
 * XListView raises the height. setState swaps arrow, progress and hint text for the normal, ready
 * and refreshing states.
 */
package com.alnemex.newstarway.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnemex.starwayDK.R;

public class XListViewHeader extends LinearLayout {
	public final static int STATE_NORMAL = 0;
	public final static int STATE_READY = 1;
	public final static int STATE_REFRESHING = 2;

	private View mContainer;
	private View mContentView;
	private View mArrowImageView;
	private View mProgressBar;
	private TextView mHintTextView;
	private TextView mTimeTextView;

	public XListViewHeader(Context context) {
		super(context);
		mContainer = LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
		// Height 0 keeps the header collapsed until a pull.
		addView(mContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		setGravity(Gravity.BOTTOM);
		mContentView = findViewById(R.id.xlistview_header_content);
		mArrowImageView = findViewById(R.id.xlistview_header_arrow);
		mProgressBar = findViewById(R.id.xlistview_header_progressbar);
		mHintTextView = (TextView) findViewById(R.id.xlistview_header_hint_textview);
		mTimeTextView = (TextView) findViewById(R.id.xlistview_header_time);
	}

	public void setState(int state) {
		mArrowImageView.setVisibility(state == STATE_REFRESHING ? View.INVISIBLE : View.VISIBLE);
		mProgressBar.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.INVISIBLE);
		if (state == STATE_NORMAL) {
			mHintTextView.setText("下拉刷新");
		} else if (state == STATE_READY) {
			mHintTextView.setText("松开刷新数据");
		} else {
			// Any state other than normal or ready is shown as refreshing.
			mHintTextView.setText("正在加载...");
		}
	}

	public void setVisibleHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContainer.getLayoutParams();
		// Negative heights clamp to 0.
		lp.height = Math.max(height, 0);
		mContainer.setLayoutParams(lp);
	}

	public int getVisibleHeight() {
		// Reads the layout parameter rather than the measured height, which matches because
		// setVisibleHeight always sets it explicitly.
		return mContainer.getLayoutParams().height;
	}

	public int getContentHeight() {
		// Also read from layout parameters, so it is a usable threshold only when the layout gives
		// the content a fixed height.
		return mContentView.getLayoutParams().height;
	}

	public void setContentVisible(boolean visible) {
		// INVISIBLE keeps the content's space, so heights and thresholds do not change when pull
		// refresh is turned off.
		mContentView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public void setTime(String time) {
		mTimeTextView.setText(time);
	}
}
