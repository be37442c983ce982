/*
 * Builds file paths under the app's folder on external storage and fills CHATMAP, which maps each
 * expression code to that code without its brackets.
 */
package com.alnemex.newstarway.constants;

import android.os.Environment;

import java.util.HashMap;
import java.util.Map;

public class Constants {
	/**
	 * Evaluated once, when the class loads.
	 */
	public static final String APPDIR_STRING = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/Android/data/com.alnemex.starwayDK/files/";
	public static final String FILECACHE_DIR = APPDIR_STRING + "filecache/";
	public static final String FILECACHE_DIR_H = APPDIR_STRING + "filecache_h/";
	public static final String ZIPFILE_DIR = APPDIR_STRING + "games/";
	public static final String VIDEO_USERS_DIR_STRING = APPDIR_STRING + "videos/";
	public static final String RECODER_DIR_HEAD = APPDIR_STRING + "recoder/";
	public static final Map<String, String> CHATMAP = new HashMap<String, String>();

	static {
		for (String name : Chats.expressionImgNames) {
			// substring drops the first and last character, so "[f000]" maps to "f000".
			CHATMAP.put(name, name.substring(1, name.length() - 1));
		}
		for (String name : Chats.expressionImgNames1) {
			CHATMAP.put(name, name.substring(1, name.length() - 1));
		}
	}
}
