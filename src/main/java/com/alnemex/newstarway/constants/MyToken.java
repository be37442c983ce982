/*
 * Persists small app settings in three private SharedPreferences files: a saved phone number and
 * password, three game counters stored as strings and read back as integers, and a per-page
 * first-visit flag. Every method opens its file by name on each call and writes with commit, so
 * values are on disk before it returns. The methods share no in-memory state, and save and get
 * calls can come in any order.
 */
package com.alnemex.newstarway.constants;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class MyToken {
	/**
	 * The first three constants name preference files; the rest are keys inside those files.
	 */
	public static final String PHONELOGIN_STRING = "phonelogin";
	public static final String GAMEINFO_STRING = "gameinfo";
	public static final String FIRSTENTRY_STRING = "firstentry";
	public static final String NUMBER_STRING = "number";
	public static final String PASSWORD_STRING = "password";
	public static final String BEANS_STRING = "beans";
	public static final String CARD1_STRING = "card1";
	public static final String CARD2_STRING = "card2";

	/**
	 * clear() runs before the puts, so the file only ever holds the two keys from the latest save.
	 */
	public static void savePhoneLogin(Context context, String number, String password) {
		SharedPreferences sp = context.getSharedPreferences(PHONELOGIN_STRING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.putString(NUMBER_STRING, number);
		editor.putString(PASSWORD_STRING, password);
		editor.commit();
	}

	/**
	 * Returns null when no number was ever saved or the data was cleared; a missing password comes
	 * back as the empty string.
	 */
	public static Map<String, String> getPhoneLoginData(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PHONELOGIN_STRING, Context.MODE_PRIVATE);
		if (!sp.contains(NUMBER_STRING)) {
			return null;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put(NUMBER_STRING, sp.getString(NUMBER_STRING, ""));
		map.put(PASSWORD_STRING, sp.getString(PASSWORD_STRING, ""));
		return map;
	}

	public static void clearPhoneLoginData(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PHONELOGIN_STRING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Merges rather than replaces: a null argument leaves that key's earlier value in place, so
	 * saveGameInfo(ctx, "5", null, null) changes only the beans entry.
	 */
	public static void saveGameInfo(Context context, String beans, String card1, String card2) {
		SharedPreferences sp = context.getSharedPreferences(GAMEINFO_STRING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		if (beans != null) {
			editor.putString(BEANS_STRING, beans);
		}
		if (card1 != null) {
			editor.putString(CARD1_STRING, card1);
		}
		if (card2 != null) {
			editor.putString(CARD2_STRING, card2);
		}
		editor.commit();
	}

	public static Map<String, Integer> getGameInfo(Context context) {
		SharedPreferences sp = context.getSharedPreferences(GAMEINFO_STRING, Context.MODE_PRIVATE);
		Map<String, Integer> map = new HashMap<String, Integer>();
		// A missing key yields null, and Integer.valueOf(null) throws NumberFormatException just
		// as non-numeric text does, so such keys are skipped; with beans "120", card1 absent and
		// card2 "x" the map is {beans=120}.
		for (String key : new String[] { BEANS_STRING, CARD1_STRING, CARD2_STRING }) {
			try {
				map.put(key, Integer.valueOf(sp.getString(key, null)));
			} catch (NumberFormatException e) {
			}
		}
		// Returns null rather than an empty map when none of the three keys parsed.
		if (map.isEmpty()) {
			return null;
		}
		return map;
	}

	/**
	 * Any page name never passed to setIsFirstFalse reads as true.
	 */
	public static boolean getFirstEntry(Context context, String pageName) {
		SharedPreferences sp = context.getSharedPreferences(FIRSTENTRY_STRING, Context.MODE_PRIVATE);
		return sp.getBoolean(pageName, true);
	}

	public static void setIsFirstFalse(Context context, String pageName) {
		SharedPreferences sp = context.getSharedPreferences(FIRSTENTRY_STRING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(pageName, false);
		editor.commit();
	}
}
