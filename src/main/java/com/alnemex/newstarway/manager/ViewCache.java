/*
 * Caches views by string id in a static map through soft references, so a saved view may be
 * reclaimed and getView then returns null.
 */
package com.alnemex.newstarway.manager;

import android.view.View;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class ViewCache {

	static Map<String, SoftReference<View>> views = new HashMap<String, SoftReference<View>>();

	ViewCache viewCache = null;

	public static void saveView(String viewId, View view) {
		SoftReference<View> viewReference = new SoftReference<View>(view);
		views.put(viewId, viewReference);
	}

	/**
	 * Null covers an unknown id, a null reference and a cleared reference alike.
	 */
	public static View getView(String viewid) {
		View view = null;
		try {
			if (views.containsKey(viewid)) {
				SoftReference<View> softReference = views.get(viewid);
				if (softReference != null) {
					view = softReference.get();
					if (view != null) {
						return view;
					}
				}
			}
		} catch (Exception e) {
		}

		return view;
	}
}
