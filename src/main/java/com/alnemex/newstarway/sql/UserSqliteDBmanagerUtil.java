/*
 * Reads and writes User rows in the two tables that UserSqlite defines, through the db handle
 * inherited from DBmanager. findById, save and update choose the table by comparing an id with
 * MyMsg.getInstance().getId(): a matching id goes to self3 and any other id to users3. delete and
 * findAll touch only users3. createUserEntity turns the current cursor row into a User, and fills
 * the users3-only fields only when the cursor actually has those columns.
 */
package com.alnemex.newstarway.sql;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.alnemex.newstarway.constants.MyMsg;
import com.alnemex.newstarway.dao.UserEntityDao;
import com.alnemex.newstarway.entity.User;

import java.util.ArrayList;
import java.util.List;

public class UserSqliteDBmanagerUtil extends DBmanager<User> implements
		UserEntityDao {

	/**
	 * Hands the Context to DBmanager; every query in this class goes through the db handle
	 * inherited from it.
	 */
	public UserSqliteDBmanagerUtil(Context context) {
		super(context);

	}

	/**
	 * Returns null when no row matches. id must be non-null, because equals is called on it before
	 * any query runs.
	 */
	@Override
	public User findById(String id) {
		Cursor cursor = null;
		User entity = null;
		// An id equal to the one MyMsg holds is looked up in self3; any other id is looked up in
		// users3.
		if (!id.equals(MyMsg.getInstance().getId())) {// 不是用户自己的标志
			cursor = db.rawQuery("select * from " + UserSqlite.TABLENAME_STRING
					+ " where id=?", new String[] { id });
			// id is the primary key, so at most one row comes back. If none matches, entity stays
			// null.
			while (cursor.moveToNext()) {
				entity = createUserEntity(cursor);
			}
			cursor.close();
			return entity;
		}
		cursor = db.rawQuery("select * from " + UserSqlite.TABLENAME_STRING2
				+ " where id=?", new String[] { id });
		// self3 path: with no matching row it logs an error and returns the still-null entity.
		if (cursor.moveToFirst()) {
			do {

				entity = createUserEntity(cursor);
			} while (cursor.moveToNext());
			cursor.close();
			return entity;
		}
		cursor.close();
		Log.e("DBmanager<T>", "  cursor  is  null  ");
		return entity;
	}

	// -------------------------save-------------------------
	@Override
	public void save(User entity) {
		// A duplicate id is not overwritten here: SQLiteDatabase.insert reports a primary-key
		// clash by returning -1 rather than throwing, so changing an existing row needs update.
		db.beginTransaction();
		try {
			// A null id makes this equals call throw inside the try; the catch below absorbs it,
			// and nothing is inserted.
			if (entity.getId().equals(MyMsg.getInstance().getId()))
				db.insert(UserSqlite.TABLENAME_STRING2, null,
						getcvFromEntity(entity));
			else
				db.insert(UserSqlite.TABLENAME_STRING, null,
						getcvFromEntity(entity));
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// Any exception ends up here and is only printed; endTransaction then rolls back, and
			// the caller gets no sign of failure.
			System.out.println("没有执行DBManager中的getcvFromEntity方法");
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Replaces columns of the row matching id with values built from user. If no row matches,
	 * nothing changes.
	 */
	@Override
	public void update(User user, String id) {
		db.beginTransaction();
		try {
			// The table is chosen by the id argument, not by user.getId(), and only the row with
			// that id is touched.
			if (id.equals(MyMsg.getInstance().getId()))
				db.update(UserSqlite.TABLENAME_STRING2,
						getcvFromEntity(user), "id=?",
						new String[] { id });
			else
				db.update(UserSqlite.TABLENAME_STRING,
						getcvFromEntity(user), "id=?",
						new String[] { id });
			// Without this mark, endTransaction rolls the update back. Exceptions are not caught
			// here, so they reach the caller after the rollback.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}

	/**
	 * Removes only from users3; a self3 row is never deleted through this method.
	 */
	@Override
	public void delete(String id) {
		db.beginTransaction();
		try {
			db.delete(UserSqlite.TABLENAME_STRING, "id=?", new String[] { id });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}

	/**
	 * Returns up to 15 users3 rows whose sex column equals typeString, or null (not an empty list)
	 * when none match.
	 */
	@Override
	public List<User> findAll(String typeString) {
		List<User> list = null;

		// With no ORDER BY, which 15 rows come back when more match is up to SQLite.
		Cursor cursor = db.rawQuery("select * from "
				+ UserSqlite.TABLENAME_STRING + " where sex=?  limit 15",new String[]{typeString});
		// The list is created only when rows exist, so callers must check for null.
		if (cursor.getCount() > 0) {
			list = new ArrayList<User>();
			if (cursor.moveToFirst()) {
				do {
					User entity = createUserEntity(cursor);
					list.add(entity);

				} while (cursor.moveToNext());
			}

		}
		cursor.close();

		return list;
	}

	// 封装好的获得对象
	private User createUserEntity(Cursor cursor) {
		// Each field is read by column name with getString, since every column is text; a NULL
		// column gives a null field.
		User entity = new User();

		entity.setId(cursor.getString(cursor
				.getColumnIndex(UserSqlite.USERID_STRING)));
		entity.setUserIndex(cursor.getString(cursor
				.getColumnIndex(UserSqlite.USERGETINDEX_STRING)));
		entity.setName(cursor.getString(cursor
				.getColumnIndex(UserSqlite.USERNAME_STRING)));
		entity.setHeader(cursor.getString(cursor
				.getColumnIndex(UserSqlite.USERHEADER_STRING)));
		entity.setHeight(cursor.getString(cursor
				.getColumnIndex(UserSqlite.USERHEIGHT_STRING)));
		entity.setWeight(cursor.getString(cursor
				.getColumnIndex(UserSqlite.USERWEIGHT_STRING)));

		entity.setMobile(cursor.getString(cursor
				.getColumnIndex(UserSqlite.USERMOBILE_STRING)));

		entity.setSex(cursor.getString(cursor
				.getColumnIndex(UserSqlite.USERSEX_STRING)));

		entity.setStarBody(cursor.getString(cursor
				.getColumnIndex(UserSqlite.USERSANWEI_STRING)));

		entity.setPhoto1(cursor.getString(cursor
				.getColumnIndex(UserSqlite.USERPHOTO1_STRING)));
		entity.setPhoto2(cursor.getString(cursor
				.getColumnIndex(UserSqlite.USERPHOTO2_STRING)));
		entity.setPhoto3(cursor.getString(cursor
				.getColumnIndex(UserSqlite.USERPHOTO3_STRING)));
		entity.setPhoto4(cursor.getString(cursor
				.getColumnIndex(UserSqlite.USERPHOTO4_STRING)));
		entity.setPhoto5(cursor.getString(cursor
				.getColumnIndex(UserSqlite.USERPHOTO5_STRING)));
		entity.setPhoto6(cursor.getString(cursor
				.getColumnIndex(UserSqlite.USERPHOTO6_STRING)));
		entity.setPhoto7(cursor.getString(cursor
				.getColumnIndex(UserSqlite.USERPHOTO7_STRING)));
		entity.setPhoto8(cursor.getString(cursor
				.getColumnIndex(UserSqlite.USERPHOTO8_STRING)));
		entity.setPhoto9(cursor.getString(cursor
				.getColumnIndex(UserSqlite.USERPHOTO9_STRING)));
		
		entity
				.setCity(cursor.getString(cursor
						.getColumnIndex(UserSqlite.USERCITY_STRING)));
		entity.setIntimacy(cursor.getString(cursor
				.getColumnIndex(UserSqlite.USERINTICY_STRING)));
		
		entity
				.setDream(cursor.getString(cursor
						.getColumnIndex(UserSqlite.USERDREAM_STRING)));
		entity
				.setStarName(cursor.getString(cursor
						.getColumnIndex(UserSqlite.USERSTARNAME_STRING)));

		entity.setBirthyear(cursor.getString(cursor
				.getColumnIndex(UserSqlite.USERBIRTHYEAR_STRING)));
		entity.setBirhday(cursor.getString(cursor
				.getColumnIndex(UserSqlite.USERBIRTHDAY_STRING)));
		entity
				.setTjr(cursor.getString(cursor
						.getColumnIndex(UserSqlite.USERTUIJIANREN_STRING)));
		entity.setC_qq(cursor.getString(cursor
				.getColumnIndex(UserSqlite.USERQQ_STRING)));
		entity.setEmail(cursor.getString(cursor
				.getColumnIndex(UserSqlite.USEREMAIL_STRING)));
		entity.setExperience(cursor.getString(cursor
				.getColumnIndex(UserSqlite.USEREXPERIENCE_STRING)));

		entity
				.setSkills(cursor.getString(cursor
						.getColumnIndex(UserSqlite.USERSKILLS_STRING)));

		entity.setFanscount(cursor.getString(cursor
				.getColumnIndex(UserSqlite.USERFANSCOUNT_STRING)));
		entity.setStarvalue(cursor.getString(cursor
				.getColumnIndex(UserSqlite.USERSTARVALUE_STRING)));
		entity.setMoney(cursor.getString(cursor
				.getColumnIndex(UserSqlite.USERMONEY_STRING)));
		entity.setLevel(cursor.getString(cursor
				.getColumnIndex(UserSqlite.USERLEVELSTRING_STRING)));

		// getColumnIndex returns -1 when the column is absent. That holds for self3 rows, so they
		// come back without the users3-only fields.
		if (cursor.getColumnIndex(UserSqlite.LOGUSER_STRING) == -1) {
			return entity;
		}
		entity.setLoguser(cursor.getString(cursor
				.getColumnIndex(UserSqlite.LOGUSER_STRING)));
		entity.setProxy(cursor.getString(cursor
				.getColumnIndex(UserSqlite.PROXY_STRING)));
		entity.setMphoto(cursor.getString(cursor
				.getColumnIndex(UserSqlite.MPHOTO)));
		entity.setPphoto(cursor.getString(cursor
				.getColumnIndex(UserSqlite.PPHOTO)));
		entity.setGfile(cursor.getString(cursor
				.getColumnIndex(UserSqlite.GFILE_STRING)));
		entity.setGlevel(cursor.getString(cursor
				.getColumnIndex(UserSqlite.GLEVEL)));
		entity.setIsplaying(cursor.getString(cursor
				.getColumnIndex(UserSqlite.ISPLAYING_STRING)));
		entity.setProb(cursor.getString(cursor
				.getColumnIndex(UserSqlite.PROB_STRING)));

		return entity;
	}
}
