/*
 * Same loading, display and caching as GetBitmapTask, but the image stream comes from
 * HttpUtil.getFileById_h.
 */
package com.alnemex.newstarway.utils;

import android.widget.ImageView;

import com.alnemex.newstarway.constants.MyMsg;

import java.io.InputStream;

public class GetHBitmapTask extends GetBitmapTask {

	public GetHBitmapTask(ImageView iv) {
		super(iv);
	}

	@Override
	protected InputStream getStream(String fid) {
		return HttpUtil.getFileById_h(fid, MyMsg.getInstance().getId(), MyMsg.getInstance().getKey());
	}

}
