/*
 * Opens message.db at schema version 1 through one shared helper instance. When the database is
 * first created it builds two tables with the same text columns, messages and needs, each keyed by
 * msgId. The column-name constants are also what the DAO classes use to read cursors, so the
 * schema and the readers stay in step through them.
 */
package com.alnemex.newstarway.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MessageSqlite extends SQLiteOpenHelper {
	public static final String DATABASENAME_STRING = "message.db";
	public static final String TAG_STRING = "MessageSqlite";
	public static final String TABLENAME_STRING = "messages";
	public static final String TABLENAME_STRING_NEED_STRING = "needs";
	public static final String MESSAGEID_STRING = "msgId";
	public static final String MESSAGEINDEX_STRING = "msgindex";

	public static final String MESSAGEACID_STRING = "acid";
	public static final String MESSAGESUID_STRING = "suid";
	public static final String MESSAGESUNAME_STRING = "suname";
	public static final String MESSAGESUHEADER_STRING = "suheader";
	public static final String MESSAGECTYPE_STRING = "cType";
	public static final String MESSAGERTYPE_STRING = "rtype";
	public static final String MESSAGECONTENT_STRING = "content";
	public static final String MESSAGEPHOTO_STRING = "photo";
	public static final String MESSAGEVOICE_STRING = "voice";
	public static final String MESSAGEVEXT_STRING = "vext";
	public static final String MESSAGELENGTH_STRING = "length";
	public static final String MESSAGETIME_STRING = "time";

	/**
	 * msgindex is stored as text. The DAOs cast it to integer when ordering and comparing, because
	 * in text order "10" sorts before "9".
	 */
	public static final String createsqlString = "create table "
			+ TABLENAME_STRING + "(" + MESSAGEID_STRING + " text primary key , " + MESSAGEINDEX_STRING
			+ " text , " + MESSAGEACID_STRING + " text , "
			+ MESSAGESUID_STRING + " text , "
			+ MESSAGESUNAME_STRING + " text,"
			+ MESSAGESUHEADER_STRING + " text,"
			+ MESSAGECTYPE_STRING + " text,"
			+ MESSAGERTYPE_STRING + " text,"
			+ MESSAGECONTENT_STRING + " text,"
			+ MESSAGEPHOTO_STRING + " text,"
			+ MESSAGEVOICE_STRING + " text,"
			+ MESSAGEVEXT_STRING + " text,"
			+ MESSAGELENGTH_STRING + " text," + MESSAGETIME_STRING + " text)";

	/**
	 * Uses the same column list as createsqlString under the needs table name. A column change
	 * must go into both strings and into each DAO's createMessageEntity.
	 */
	public static final String createneedsqlString = "create table "
			+ TABLENAME_STRING_NEED_STRING + "(" + MESSAGEID_STRING + " text primary key , " + MESSAGEINDEX_STRING
			+ " text , " + MESSAGEACID_STRING + " text , "
			+ MESSAGESUID_STRING + " text , "
			+ MESSAGESUNAME_STRING + " text,"
			+ MESSAGESUHEADER_STRING + " text,"
			+ MESSAGECTYPE_STRING + " text,"
			+ MESSAGERTYPE_STRING + " text,"
			+ MESSAGECONTENT_STRING + " text,"
			+ MESSAGEPHOTO_STRING + " text,"
			+ MESSAGEVOICE_STRING + " text,"
			+ MESSAGEVEXT_STRING + " text,"
			+ MESSAGELENGTH_STRING + " text," + MESSAGETIME_STRING + " text)";

	private static MessageSqlite sqlite;

	private MessageSqlite(Context context) {

		// onUpgrade runs only when this version number is higher than the one stored in the
		// database file.
		super(context, DATABASENAME_STRING, null, 1);
	}

	/**
	 * The first caller's context creates the helper. Later calls return that same instance
	 * whatever context they pass.
	 */
	public static MessageSqlite getInstace(Context context) {

		if (sqlite == null) {
			sqlite = new MessageSqlite(context);
		}
		return sqlite;

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Both tables are created together here. onCreate runs only when the database file does
		// not yet exist, so a table added here does not reach a database that already exists.
		db.execSQL(createsqlString);
		db.execSQL(createneedsqlString);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
