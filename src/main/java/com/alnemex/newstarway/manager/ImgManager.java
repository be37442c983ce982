/*
 * Keeps decoded bitmaps in a process-wide map keyed by fid, held through soft references so the
 * garbage collector may reclaim them when memory runs low.
 */
package com.alnemex.newstarway.manager;

import android.graphics.Bitmap;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class ImgManager {
	public static Map<String, SoftReference<Bitmap>> imgcacheMap = new HashMap<String, SoftReference<Bitmap>>();

	public static void addBitmapToCache(String fid, Bitmap bitmap) {
		SoftReference<Bitmap> sBitmap = new SoftReference<Bitmap>(bitmap);
		imgcacheMap.put(fid, sBitmap);
	}

	/**
	 * Returns null both when fid was never cached and when its bitmap has been reclaimed; the
	 * second case is still logged as a hit.
	 */
	public static Bitmap getBitmap(String fid) {
		SoftReference<Bitmap> softReference = imgcacheMap.get(fid);
		Bitmap bitmap = null;
		if (softReference == null) {
			Log.e("mao", "can  not  get bitmao on soft " + fid);
		} else {
			bitmap = softReference.get();
			Log.e("mao", "can get bitmao on soft " + fid);
		}

		return bitmap;
	}
}
