/*
 * Builds a full-screen popup for a single picture. It inflates the layout, sizes itself to the
 * device and starts GetBitmapSrcTask with fid to fill the ImageView asynchronously, so the picture
 * can appear after the popup is already shown.
 */
package com.alnemex.newstarway.popupwindow;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.alnemex.newstarway.constants.DeviceInfo;
import com.alnemex.newstarway.utils.GetBitmapSrcTask;
import com.alnemex.starwayDK.R;

public class ShowOneBigPicturePop extends PopupWindow{

	public ShowOneBigPicturePop(Context context, String fid) {
		View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.showbigonepic, null);
		setWidth(DeviceInfo.getInstance(context).getDeviceWidth());
		setHeight(DeviceInfo.getInstance(context).getDeviceHeight());
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new BitmapDrawable());
		setContentView(view);
		ImageView img = (ImageView) view.findViewById(R.id.showbigonepic_img);
		// The task starts in the constructor, before the caller has shown the popup.
		GetBitmapSrcTask task = new GetBitmapSrcTask(img);
		task.execute(fid); 
		
		
	}

}
