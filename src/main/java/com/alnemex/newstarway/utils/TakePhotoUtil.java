/*
 * Launches the system camera so it saves a photo into DCIM/Camera on external storage, with the
 * file named by the current time. doTakePhoto stores the target file in the static
 * mCurrentPhotoFile before starting the activity with request code CAMERA_WITH_DATA, so the
 * caller's result handling can read the path from it afterwards.
 */
package com.alnemex.newstarway.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TakePhotoUtil {
	public static final int CAMERA_WITH_DATA = 3023;
	public static final File PHOTO_DIR = new File(
			Environment.getExternalStorageDirectory() + "/DCIM/Camera");
	/**
	 * Null until the first doTakePhoto call, then replaced on every call.
	 */
	public static File mCurrentPhotoFile = null;

	public static void doTakePhoto(Activity act) {
		try {
			PHOTO_DIR.mkdirs();// 创建照片的存储目录
			mCurrentPhotoFile = new File(PHOTO_DIR, getPhotoFileName());// 给新照的照片文件命名
			Intent intent = getTakePickIntent(mCurrentPhotoFile);
			act.startActivityForResult(intent, CAMERA_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(act, "no activity", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 用当前时间给取得的图片命名
	 * 
	 * @return
	 */
	private static String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		// The pattern has one-second resolution, so two shots taken within the same second get the
		// same file name.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		return "img" + dateFormat.format(date) + ".jpg";
	}

	public static Intent getTakePickIntent(File f) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		return intent;
	}

}
