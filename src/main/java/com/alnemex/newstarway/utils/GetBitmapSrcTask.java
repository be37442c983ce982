/*
 * Background task that fetches an image by file id over HttpUtil with the current MyMsg
 * credentials and shows it in an ImageView. It decodes the image downsampled so its longer side is
 * at most MAX_SIDE pixels. doInBackground returns null for missing input or any failure, and
 * onPostExecute leaves the view untouched in that case.
 */
package com.alnemex.newstarway.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.alnemex.newstarway.constants.MyMsg;

import java.io.IOException;
import java.io.InputStream;

public class GetBitmapSrcTask extends AsyncTask<String, Void, Bitmap> {

	private static final int MAX_SIDE = 1280;

	private ImageView iv;

	public GetBitmapSrcTask(ImageView iv) {
		this.iv = iv;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bit = null;
		if (params == null || params.length == 0) {
			return bit;
		}
		String fid = params[0];
		if (fid == null || fid.equals("")) {
			return bit;
		}
		InputStream ins = HttpUtil.getFileById(fid, MyMsg.getInstance().getId(), MyMsg.getInstance().getKey());
		if (ins == null) {
			return bit;
		}
		try {
			byte[] data = HttpUtil.InputStreamToByte(ins);
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			// A bounds-only pass: it fills outWidth and outHeight without allocating pixels.
			BitmapFactory.decodeByteArray(data, 0, data.length, opt);
			int side = Math.max(opt.outWidth, opt.outHeight);
			int be = 1;
			// Doubles the sample size until the longer side fits. For a 3000-pixel side: 3000 >
			// 1280 gives 2, 1500 > 1280 gives 4, and 750 stops, so the decode is at a quarter
			// size. If the bounds pass failed, the sizes are negative and the factor stays 1.
			while (side / be > MAX_SIDE) {
				be = be * 2;
			}
			opt.inJustDecodeBounds = false;
			opt.inSampleSize = be;
			bit = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
		} catch (Exception e) {
			bit = null;
		} finally {
			// The network stream is closed on every path once the bytes have been read or decoding
			// has failed.
			try {
				ins.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bit;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		if (result != null) {
			iv.setImageBitmap(result);
		}
	}

}
