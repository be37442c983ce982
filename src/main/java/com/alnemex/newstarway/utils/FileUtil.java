/*
 * Android helpers for network state, UTF-8 files in app-private storage, clearing recordings and
 * saving the login profile. Both network checks go through getActiveNetworkInfo, which returns
 * null for a missing context or service, so each check reports false instead of throwing. readFile
 * and saveFile use the same file names under the app's private file area. saveMyMsg copies five
 * fields of the MyMsg singleton into the "login" SharedPreferences.
 */
package com.alnemex.newstarway.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alnemex.newstarway.constants.Constants;
import com.alnemex.newstarway.constants.MyMsg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileUtil {

	private static final String LOGIN_SP_TXT = "login";

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifi(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// True only when the active network is connected and its type is Wi-Fi; for example, a
		// connected mobile network returns false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		if (context == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return null;
		}
		return cm.getActiveNetworkInfo();
	}

	public static String readFile(String fileName, Context context) {
		String result = null;
		if (context == null || fileName == null) {
			return result;
		}
		try {
			FileInputStream in = context.openFileInput(fileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Reads in 4 KB chunks into memory and decodes the whole content as UTF-8 only at the
			// end, so a multi-byte character split across chunks still decodes correctly.
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			result = new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			// Any failure, including a file that does not exist, gives null rather than an empty
			// string.
			result = null;
		}
		return result;
	}

	public static void saveFile(String content, String fileName, Context context) {
		if (context == null || fileName == null || content == null) {
			return;
		}
		try {
			// MODE_PRIVATE replaces any existing content instead of appending.
			FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			out.write(content.getBytes("UTF-8"));
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void delectMsgfile() {
		File dir = new File(Constants.RECODER_DIR_HEAD);
		File[] files = dir.listFiles();
		// listFiles returns null when the directory is missing or unreadable, in which case
		// nothing is deleted.
		if (files == null) {
			return;
		}
		for (File f : files) {
			// Only plain files directly inside the directory are deleted; subdirectories and their
			// contents stay.
			if (f.isFile()) {
				f.delete();
			}
		}
	}

	public static void saveMyMsg(Context context) {
		if (context == null) {
			return;
		}
		SharedPreferences sp = context.getSharedPreferences(LOGIN_SP_TXT, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("key", MyMsg.getInstance().getKey());
		editor.putString("id", MyMsg.getInstance().getId());
		editor.putString("header", MyMsg.getInstance().getHeader());
		editor.putString("type", MyMsg.getInstance().getType());
		editor.putString("name", MyMsg.getInstance().getName());
		// commit writes synchronously on the calling thread and returns only after the preferences
		// are stored.
		editor.commit();
	}

}
