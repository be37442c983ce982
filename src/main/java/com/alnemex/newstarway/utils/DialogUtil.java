/*
 * Offers a two-choice dialog, take a photo or pick one from the gallery, and starts the matching
 * camera, gallery or crop activity for a result. Each path has its own request code, so the
 * calling activity's onActivityResult can tell the results apart. The crop variants ask for a
 * square 320×320 image returned as a bitmap. The camera-with-crop path also writes the full shot
 * to a timestamped file and keeps that file in the static mCurrentPhotoFile, so it can be found
 * when the result arrives. The remaining helpers turn a bitmap into JPEG bytes and write bytes to
 * a fixed file.
 */
package com.alnemex.newstarway.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DialogUtil {

	/**
	 * Both doPickPhotoFromGallery and doCropPhoto use PHOTO_PICKED_WITH_DATA, so a cropped-bitmap
	 * result looks the same whichever path produced it; the no-crop paths use the separate
	 * CAMERA_NOCROP and PICKPHOTO_NOCROP codes.
	 */
	public static final int PHOTO_PICKED_WITH_DATA = 3021;
	public static final int CAMERA_WITH_DATA = 3023;
	public static final int CAMERA_NOCROP = 6666;
	public static final int PICKPHOTO_NOCROP = 7777;

	/**
	 * Built once, when the class loads, from the external storage root at that moment.
	 */
	public static final File PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
	/**
	 * Set by doTakePhoto before the camera starts, and overwritten by every later call.
	 */
	public static File mCurrentPhotoFile;

	public static void doPickPhotoAction(final Activity act) {
		showChoiceDialog(act, true);
	}

	public static void doPickPhotoAction1(final Activity act) {
		showChoiceDialog(act, false);
	}

	/**
	 * crop selects which pair of launchers the two list items start; the dialog and list are
	 * identical either way.
	 */
	private static void showChoiceDialog(final Activity act, final boolean crop) {
		final Context context = act;
		// The theme wrapper is used for both the adapter and the builder, so the list rows and the
		// dialog share the light theme.
		final Context dialogContext = new ContextThemeWrapper(context, android.R.style.Theme_Light);
		String cancel = "返回";
		String[] choices = new String[] { "拍照", "从相册选取照片" };
		ListAdapter adapter = new ArrayAdapter<String>(dialogContext, android.R.layout.simple_list_item_1, choices);
		final AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		builder.setTitle("提示");
		// -1 preselects no row; which is the index into choices, 0 for the camera and 1 for the
		// gallery, and the dialog is dismissed before the intent starts.
		builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
				case 0:
					// Both camera variants require mounted external storage, although only the
					// crop variant writes a file there; otherwise only a toast is shown.
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						if (crop) {
							doTakePhoto(act);
						} else {
							doTakePhotoNoCrop(act);
						}
					} else {
						Toast.makeText(context, "没有SD卡", Toast.LENGTH_SHORT).show();
					}
					break;
				case 1:
					if (crop) {
						doPickPhotoFromGallery(act);
					} else {
						doPickPhotoNoCrop(act);
					}
					break;
				}
			}
		});
		builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Names have one-second resolution, so two calls within the same second produce the same file
	 * name.
	 */
	public static String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		return "img" + dateFormat.format(date) + ".jpg";
	}

	public static void doTakePhoto(Activity context) {
		try {
			// The result of mkdirs is ignored; when the directory already exists, this is a no-op.
			PHOTO_DIR.mkdirs();
			mCurrentPhotoFile = new File(PHOTO_DIR, getPhotoFileName());
			// The file is stored before the intent is built, so the path is already set even if
			// the camera activity then fails to start.
			Intent intent = getTakePickIntent(mCurrentPhotoFile);
			context.startActivityForResult(intent, CAMERA_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "找不到照相机", Toast.LENGTH_LONG).show();
		}
	}

	public static Intent getTakePickIntent(File f) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		// EXTRA_OUTPUT makes the camera save the full-size image into this file rather than
		// returning it in the result intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		return intent;
	}

	public static void doPickPhotoFromGallery(Activity context) {
		try {
			Intent intent = getPhotoPickIntent();
			context.startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "找不到相册", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A content picker limited to images, with crop extras asking for a 1:1 crop scaled to 320×320
	 * and returned inline as the "data" bitmap.
	 */
	public static Intent getPhotoPickIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("return-data", true);
		return intent;
	}

	public static void doTakePhotoNoCrop(Activity context) {
		try {
			// Without EXTRA_OUTPUT the camera returns only its small preview bitmap in the result.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
			context.startActivityForResult(intent, CAMERA_NOCROP);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "找不到照相机", Toast.LENGTH_LONG).show();
		}
	}

	public static void doPickPhotoNoCrop(Activity context) {
		try {
			// ACTION_PICK on the MediaStore images collection returns the chosen item's content
			// URI as the result data.
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			context.startActivityForResult(intent, PICKPHOTO_NOCROP);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "找不到相册", Toast.LENGTH_LONG).show();
		}
	}

	public static void doCropPhoto(File f, Activity context) {
		try {
			Intent intent = getCropImageIntent(Uri.fromFile(f));
			// Every exception is caught here, not only ActivityNotFoundException, and each one
			// leads to the same toast.
			context.startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (Exception e) {
			Toast.makeText(context, "找不到照相机", Toast.LENGTH_LONG).show();
		}
	}

	public static Intent getCropImageIntent(Uri photoUri) {
		// The same crop extras as getPhotoPickIntent, but applied to an existing image URI through
		// the camera app's crop action.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photoUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("return-data", true);
		return intent;
	}

	public static byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// JPEG at quality 85; the whole encoded image is held in memory before it is returned.
		bm.compress(Bitmap.CompressFormat.JPEG, 85, baos);
		return baos.toByteArray();
	}

	public static File write(byte[] bs) throws IOException {
		// The name is always test.jpg in the external storage root, so each call deletes and
		// replaces the previous file.
		File f = new File(Environment.getExternalStorageDirectory(), "test.jpg");
		f.getParentFile().mkdirs();
		if (f.exists()) {
			f.delete();
		}
		f.createNewFile();
		FileOutputStream out = new FileOutputStream(f);
		out.write(bs);
		out.flush();
		out.close();
		return f;
	}

}
