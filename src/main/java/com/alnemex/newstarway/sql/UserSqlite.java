/*
 * Opens one SQLite database file holding two user tables with the same profile columns: users3,
 * which also has loguser, proxy, mphoto, pphoto, gfile, glevel, isplaying and prob, and self3.
 * getInstance lazily builds a single helper, and its constructor opens the writable and readable
 * handles at once. On a brand-new file that open runs onCreate, which creates both tables. The
 * column-name constants are shared with UserSqliteDBmanagerUtil, which maps cursor rows back to
 * User objects by these names. onUpgrade is empty, so raising DATABASE_VERSION changes nothing in
 * an existing file.
 */
package com.alnemex.newstarway.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserSqlite extends SQLiteOpenHelper {

	public static final String TAG_STRING = "UserSqlite";

	/**
	 * Passed to SQLiteOpenHelper, which compares it with the version stored in the file. Because
	 * onUpgrade is empty, a higher number here adds or changes no columns in databases that
	 * already exist.
	 */
	public static final int DATABASE_VERSION = 1;

	/**
	 * Name of the file the helper opens or creates. A different name here would start a new, empty
	 * file, and existing data would stay in the old one.
	 */
	public static final String DATABASE_NAME_STRING = "xlusers3.db";

	public static final String TABLENAME_STRING = "users3";

	/**
	 * Both handles are opened once in the constructor and reused by anyone holding the singleton.
	 */
	public SQLiteDatabase dbwriterDatabase;
	public SQLiteDatabase dbreaderDatabase;
	public static final String TABLENAME_STRING2 = "self3";

	/**
	 * Column names used by both CREATE statements below and by the row mapper. Renaming a constant
	 * changes only newly created files, because onCreate runs only when the file does not yet
	 * exist.
	 */
	public static final String USERID_STRING = "id";
	public static final String USERGETINDEX_STRING = "userIndex";
	public static final String USERNAME_STRING = "name";
	public static final String USERHEADER_STRING = "header";
	public static final String USERSEX_STRING = "sex";
	public static final String USERSANWEI_STRING = "starBody";
	public static final String USERHEIGHT_STRING = "height";
	public static final String USERWEIGHT_STRING = "weight";
	public static final String USERMOBILE_STRING = "mobile";
	public static final String USEREXPERIENCE_STRING = "experience";
	public static final String USERSKILLS_STRING = "skills";
	public static final String USERTUIJIANREN_STRING = "tjr";
	public static final String USERBIRTHYEAR_STRING = "birthyear";
	public static final String USERBIRTHDAY_STRING = "birhday";
	public static final String USERPHOTO1_STRING = "photo1";
	public static final String USERPHOTO2_STRING = "photo2";
	public static final String USERPHOTO3_STRING = "photo3";
	public static final String USERPHOTO4_STRING = "photo4";
	public static final String USERPHOTO5_STRING = "photo5";
	public static final String USERPHOTO6_STRING = "photo6";
	public static final String USERPHOTO7_STRING = "photo7";
	public static final String USERPHOTO8_STRING = "photo8";
	public static final String USERPHOTO9_STRING = "photo9";
	public static final String USERFANSCOUNT_STRING = "fanscount";
	public static final String USERSTARVALUE_STRING = "starvalue";
	public static final String USERMONEY_STRING = "money";
	public static final String USERLEVELSTRING_STRING = "level";
	public static final String USERDREAM_STRING = "dream";
	public static final String USERUNO_STRING = "uno";
	public static final String USERPOSTER_STRING = "poster";
	public static final String USERSTARNAME_STRING = "starName";
	public static final String USERQQ_STRING = "c_qq";
	public static final String USERINTICY_STRING = "intimacy";
	public static final String USEREMAIL_STRING = "email";
	public static final String USERCITY_STRING = "city";

	// 仅存在于 users3 表中的列
	public static final String LOGUSER_STRING = "loguser";
	public static final String PROXY_STRING = "proxy";
	public static final String MPHOTO = "mphoto";
	public static final String PPHOTO = "pphoto";
	public static final String GFILE_STRING = "gfile";
	public static final String GLEVEL = "glevel";
	public static final String ISPLAYING_STRING = "isplaying";
	public static final String PROB_STRING = "prob";

	/**
	 * Every column is declared text and id is the primary key, so users3 holds at most one row per
	 * id. Column order does not matter to readers, because rows are read by column name.
	 */
	private String createTableString = "create table " + TABLENAME_STRING
			+ " ( " + USERID_STRING + "  text primary key ,  "
			+ USERGETINDEX_STRING + "   text , " + USERNAME_STRING
			+ "   text , " + USERHEADER_STRING + "  text," + USERSEX_STRING
			+ "  text," + USERSANWEI_STRING + "  text ," + USERHEIGHT_STRING
			+ "  text," + USERWEIGHT_STRING + "  text,"
			+ USERBIRTHYEAR_STRING + "  text," + USERBIRTHDAY_STRING
			+ "  text," + USERTUIJIANREN_STRING + "  text,"
			+ USEREXPERIENCE_STRING + "  text," + USERSKILLS_STRING + "  text,"
			+ USERPHOTO1_STRING + "  text," + USERPHOTO2_STRING + "  text,"
			+ USERPHOTO3_STRING + "  text," + USERPHOTO4_STRING + "  text,"
			+ USERPHOTO5_STRING + "  text," + USERPHOTO6_STRING + "  text,"
			+ USERPHOTO7_STRING + "  text," + USERPHOTO8_STRING + "  text,"
			+ USERPHOTO9_STRING + "  text," + USERFANSCOUNT_STRING + "  text,"
			+ USERSTARVALUE_STRING + "  text," + USERMONEY_STRING + "  text,"
			+ USERLEVELSTRING_STRING + "  text," + USERDREAM_STRING + "  text,"
			+ USERUNO_STRING + "  text," + USERPOSTER_STRING
			+ "  text,"
			+ USERMOBILE_STRING + "  text," + USERSTARNAME_STRING + "  text,"
			+ USERQQ_STRING + "  text," + USEREMAIL_STRING + "  text,"
			+ USERINTICY_STRING + "  text," + LOGUSER_STRING
			+ "  text," + PROXY_STRING + "  text," + MPHOTO + "  text,"
			+ PPHOTO + "  text," + GFILE_STRING + "  text," + GLEVEL
			+ "  text," + ISPLAYING_STRING + "  text," + PROB_STRING
			+ "  text," + USERCITY_STRING + "  text" + ")";
	// 当前登录用户自己的信息表
	public static final String createTableSelf = "create table " + TABLENAME_STRING2
			+ " ( " + USERID_STRING + "  text primary key ,  "
			+ USERGETINDEX_STRING + "   text , " + USERNAME_STRING
			+ "   text , " + USERHEADER_STRING + "  text," + USERSEX_STRING
			+ "  text," + USERSANWEI_STRING + "  text ," + USERHEIGHT_STRING
			+ "  text," + USERWEIGHT_STRING + "  text,"
			+ USERBIRTHYEAR_STRING + "  text," + USERBIRTHDAY_STRING
			+ "  text," + USERTUIJIANREN_STRING + "  text,"
			+ USEREXPERIENCE_STRING + "  text," + USERSKILLS_STRING + "  text,"
			+ USERPHOTO1_STRING + "  text," + USERPHOTO2_STRING + "  text,"
			+ USERPHOTO3_STRING + "  text," + USERPHOTO4_STRING + "  text,"
			+ USERPHOTO5_STRING + "  text," + USERPHOTO6_STRING + "  text,"
			+ USERPHOTO7_STRING + "  text," + USERPHOTO8_STRING + "  text,"
			+ USERPHOTO9_STRING + "  text," + USERFANSCOUNT_STRING + "  text,"
			+ USERSTARVALUE_STRING + "  text," + USERMONEY_STRING + "  text,"
			+ USERLEVELSTRING_STRING + "  text," + USERDREAM_STRING + "  text,"
			+ USERUNO_STRING + "  text," + USERPOSTER_STRING + "  text,"
			+ USERMOBILE_STRING + "  text," + USERSTARNAME_STRING + "  text,"
			+ USERQQ_STRING + "  text," + USERINTICY_STRING + "  text,"
			+ USEREMAIL_STRING + "  text," + USERCITY_STRING + "  text" + ")";

	/**
	 * The one shared helper; it keeps the Context from the first getInstance call.
	 */
	private static UserSqlite sqlite;

	/**
	 * Builds the helper only on the first call. Later calls return that same object, and the
	 * Context they pass is not used.
	 */
	public static UserSqlite getInstance(Context context) {
		if (sqlite == null) {
			sqlite = new UserSqlite(context);
		}
		return sqlite;
	}

	/**
	 * Private, so getInstance is the only way to get a helper. Opening the database here means
	 * onCreate runs during construction when the file is new.
	 */
	private UserSqlite(Context context) {
		super(context, DATABASE_NAME_STRING, null, DATABASE_VERSION);
		// The first open creates the file if needed and runs onCreate before returning.
		dbwriterDatabase = getWritableDatabase();
		dbreaderDatabase = getReadableDatabase();
	}

	/**
	 * SQLiteOpenHelper calls this only when the file has no tables yet. Both tables are created in
	 * this one call, so they always exist together.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createTableString);
		db.execSQL(createTableSelf);
	}

	/**
	 * Left empty, so existing tables and rows stay as they are when the stored version is lower.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
