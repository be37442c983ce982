/*
 * Serves as the base for data-access classes on the database from UserSqlite. The constructor
 * opens a writable handle once and keeps it in db for subclasses. getcvFromEntity turns an entity
 * into ContentValues by reflection so it can be inserted.
 */
package com.alnemex.newstarway.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.lang.reflect.Field;

public class DBmanager<T> {
	public static final String TAG = "DBmanager<T>";
	protected UserSqlite helper;
	protected SQLiteDatabase db;

	protected DBmanager(Context context) {
		helper = UserSqlite.getInstance(context);
		db = helper.getWritableDatabase();
	}

	// Maps every declared field of the entity to a column of the same name
	protected ContentValues getcvFromEntity(Object obj) {

		// Only the entity's own declared fields are read, not inherited ones, though static fields
		// are included. A field whose value is null throws on toString, so it is logged and left
		// out rather than stored as NULL. Access and argument errors are logged the same way and
		// that field is skipped.
		Class<T> entityClass = (Class<T>) obj.getClass();
		Field[] fields = entityClass.getDeclaredFields();
		ContentValues cv = new ContentValues(fields.length);
		for (int i = 0; i < fields.length; i++) {
			try {
				fields[i].setAccessible(true);
				Log.d(TAG, fields[i].getName() + "88888888");
				Log.d(TAG, fields[i].get(obj) + "123456789");
				cv.put(fields[i].getName(), fields[i].get(obj).toString());
			} catch (IllegalArgumentException e) {
				Log.d(TAG, "IllegalArgumentException    " + e.getMessage());
			} catch (IllegalAccessException e) {
				Log.d(TAG, "IllegalAccessException    " + e.getMessage());
			} catch (NullPointerException e) {
				Log.d(TAG, "nullpoint   " + e.getMessage());
			}

		}
		return cv;

	}
}
