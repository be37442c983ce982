package com.alnemex.newstarway.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.manager.ImgManager;

import java.io.IOException;
import java.io.InputStream;

public class GetHBitmapTask extends AsyncTask<String, Void, Bitmap> {

	private ImageView iv;
	private String fid;

	public GetHBitmapTask(ImageView iv) {
		this.iv = iv;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bit = null;
		if (params == null || params.length == 0) {
			return bit;
		}
		fid = params[0];
		if (fid == null || fid.equals("")) {
			return bit;
		}
		InputStream ins = HttpUtil.getFileById_h(fid, MyMsg.getInstance().getId(), MyMsg.getInstance().getKey());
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

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		if (result != null) {
			iv.setImageBitmap(result);
			ImgManager.addBitmapToCache(fid, result);
		}
	}

}
