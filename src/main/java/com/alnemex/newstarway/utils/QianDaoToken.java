/*
 * Persists one boolean flag in the private "qiandao" preferences file under the key "qianguo".
 * GetQiandao reads it, returning false when it was never written, and the two setters overwrite
 * it.
 */
package com.alnemex.newstarway.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class QianDaoToken {
	public static   final String TAG_STRING = "QianDaoToken";
	public static final String QIANDAONAME_STRING = "qiandao";
	public static final String QIANDAO_KAY_STRING = "qianguo";
	public static boolean GetQiandao(Context context) {
		SharedPreferences sp = context.getSharedPreferences(QIANDAONAME_STRING, Context.MODE_PRIVATE);
		boolean isQiandao = sp.getBoolean(QIANDAO_KAY_STRING, false);
		if (isQiandao) {
			return true;
		} else {
			return false;
		}
	}
	
	public static void setQiandaoTrue(Context context){
		SharedPreferences sp = context.getSharedPreferences(QIANDAONAME_STRING, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = sp.edit();
		// clear() wipes every other key in this preferences file first, so after either setter the
		// file holds only this flag.
		editor.clear();
		editor.putBoolean(QIANDAO_KAY_STRING, true);
		// commit() writes synchronously, so a GetQiandao call made right after sees the new value.
		editor.commit();
	}
	
	public static void setQiandaoFalse(Context context){
		SharedPreferences sp = context.getSharedPreferences(QIANDAONAME_STRING, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.putBoolean(QIANDAO_KAY_STRING, false);
		editor.commit();
	}
}
