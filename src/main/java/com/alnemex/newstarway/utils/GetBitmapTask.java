/*
 * Background task that loads a bitmap at full size from the stream returned by getStream. It sets
 * the bitmap on the given ImageView and stores it in ImgManager's cache under the file id.
 * Subclasses change only where the stream comes from.
 */
package com.alnemex.newstarway.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.manager.ImgManager;

import java.io.IOException;
import java.io.InputStream;

public class GetBitmapTask extends AsyncTask<String, Void, Bitmap> {

	private ImageView iv;
	private String fid;

	public GetBitmapTask(ImageView iv) {
		this.iv = iv;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bit = null;
		if (params == null || params.length == 0) {
			return bit;
		}
		// The id is kept in a field because onPostExecute needs it as the cache key and receives
		// only the bitmap.
		fid = params[0];
		if (fid == null || fid.equals("")) {
			return bit;
		}
		InputStream ins = getStream(fid);
		if (ins != null) {
			try {
				bit = BitmapFactory.decodeStream(ins);
			} catch (Exception e) {
				bit = null;
			}
			try {
				ins.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bit;
	}

	/**
	 * Override point; the default downloads through HttpUtil.getFileById using MyMsg's current id
	 * and key.
	 */
	protected InputStream getStream(String fid) {
		return HttpUtil.getFileById(fid, MyMsg.getInstance().getId(), MyMsg.getInstance().getKey());
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		// Only successful decodes are shown and cached; a null result leaves any previous image
		// and cache entry in place.
		if (result != null) {
			iv.setImageBitmap(result);
			ImgManager.addBitmapToCache(fid, result);
		}
	}

}
