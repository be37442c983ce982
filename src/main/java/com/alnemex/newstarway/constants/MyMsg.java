/*
 * Process-wide singleton holding the signed-in user's id, key, name, header and type, together
 * with a list of registered activities that can all be closed at once.
 */
package com.alnemex.newstarway.constants;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

public class MyMsg {
	private static MyMsg instance;
	private String id;
	private String key;
	private String name;
	private String header;
	private String type;
	private List<Activity> activityList = new LinkedList<Activity>();

	private MyMsg() {
	}

	public static synchronized MyMsg getInstance() {
		if (instance == null) {
			instance = new MyMsg();
		}
		return instance;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void addActivity(Activity activity) {
		// The contains check keeps an activity from being registered twice.
		if (!activityList.contains(activity)) {
			activityList.add(activity);
		}
	}

	/**
	 * Finishes every registered activity that is not already finishing, then empties the list;
	 * activities are never removed one at a time.
	 */
	public void exit() {
		for (Activity activity : activityList) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activityList.clear();
	}

	/**
	 * Clears every user field and then closes all registered activities.
	 */
	public void changeUser() {
		id = null;
		key = null;
		name = null;
		header = null;
		type = null;
		exit();
	}
}
