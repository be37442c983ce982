/*
 * Shows a full-screen help overlay, which outside touches do not close, and steps through a
 * sequence of image resources, one per tap on the image. After the last image it marks pageName as
 * seen through MyToken and dismisses itself.
 */
package com.alnemex.newstarway.popupwindow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.alnemex.newstarway.constants.DeviceInfo;
import com.alnemex.newstarway.constants.MyToken;
import com.alnemex.starwayDK.R;

public class FirstEntryPopupWindow extends PopupWindow {
	public static final String TAG_STRING = "FirstEntryPopupWindow";
	private View view;
	private int[] ids;
	private ImageView iv;
	/**
	 * The 1-based position of the image on screen. It starts at 1 because the constructor already
	 * shows ids[0].
	 */
	int num = 1;
	private Context context;
	private String pageName;

	public FirstEntryPopupWindow(Context context, int[] ids, String pageName) {
		this.ids = ids;
		this.pageName = pageName;
		this.context = context;
		view = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.helpfullayout, null);
		int width = DeviceInfo.getInstance(context).getDeviceWidth();
		int height = DeviceInfo.getInstance(context).getDeviceHeight();
		this.setWidth(width);
		this.setHeight(height);
		this.setFocusable(true);
		this.setOutsideTouchable(false);
		this.setContentView(view);
		initView();
		// ids must hold at least one resource; an empty array fails here.
		iv.setImageResource(ids[0]);
		iv.setOnClickListener(new clickListener());
	}

	private void initView() {
		iv = (ImageView) view.findViewById(R.id.helpfullayout_img);
	}

	// Shows the next help image on each click; after the last one, marks the page as seen
	class clickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Example with three ids: the first two taps show ids[1] and ids[2]. On the third tap
			// num equals the length, so the page is marked seen and the overlay closes.
			if (ids.length > num) {
				num++;
				iv.setImageResource(ids[num - 1]);
			} else {
				MyToken.setIsFirstFalse(context, pageName);
				dismiss();
			}
		}

	}

}
