/*
 * Reads and writes MessageEntity rows in the needs table of message.db, using the handle and
 * reflection mapping inherited from MessageManager. save inserts one entity inside a transaction.
 * findById and findneedWithIndex read rows back through createMessageEntity, which maps each named
 * column to a setter.
 */
package com.alnemex.newstarway.sql;

import android.content.Context;
import android.database.Cursor;

import com.alnemex.newstarway.dao.MessageNeedDao;
import com.alnemex.newstarway.entity.MessageEntity;

import java.util.ArrayList;
import java.util.List;

public class MessageNeedSqlUtil extends MessageManager<MessageEntity>
		implements MessageNeedDao {

	public MessageNeedSqlUtil(Context context) {
		super(context);
	}

	@Override
	public MessageEntity findById(String id) {
		// msgId is the primary key, so at most one row matches. The loop keeps the last row read,
		// and null is returned when none match.
		Cursor c = db.rawQuery("select * from needs  where msgId=?",
				new String[] { id });
		MessageEntity messageEntity = null;
		try {
			if (c != null) {
				while (c.moveToNext()) {
					messageEntity = createMessageEntity(c);
				}
				c.close();
				return messageEntity;
			}
		} catch (Exception e) {
		}
		return messageEntity;
	}

	@Override
	public void save(MessageEntity messageEntity) {
		db.beginTransaction();
		try {
			// Entity field names become column names, so a field with no matching column, or a
			// msgId that is already stored, makes insert return -1 without throwing. The
			// transaction still commits and leaves the existing rows unchanged.
			db.insert(MessageSqlite.TABLENAME_STRING_NEED_STRING, null,
					getcvFromEntity(messageEntity));
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
		}

	}

	@Override
	public void update(MessageEntity messageEntity, String id) {

	}

	@Override
	public void delete(String id) {

	}

	/**
	 * Pages three rows, newest first. Index "0" asks for the first page; otherwise only rows whose
	 * msgindex is below index are returned. msgindex is compared as a number, so "9" sorts below
	 * "10". Returns null, not an empty list, when no rows match.
	 */
	@Override
	public List<MessageEntity> findneedWithIndex(String acid, String index) {

		Cursor c;
		if (index.equals("0")) {
			c = db.rawQuery(
					"select * from needs  order by  cast(msgindex as integer) desc  limit 3",
					null);
		} else {
			// Example: with indexes 1 to 10 stored, index "8" returns the rows with indexes 7, 6
			// and 5.
			c = db.rawQuery("select * from needs where cast(msgindex as integer)  <?"
					+ " order by cast(msgindex as integer)  desc limit 3",
					new String[] { index });
		}
		List<MessageEntity> list = null;
		// The cursor is closed on both paths, and the caller gets null rather than an empty list.
		if (c.getCount() > 0) {
			list = new ArrayList<MessageEntity>();
			while (c.moveToNext()) {
				MessageEntity messageEntity = createMessageEntity(c);
				list.add(messageEntity);
			}
			c.close();
			return list;
		}
		c.close();
		return list;

	}

	/**
	 * Column positions are looked up by name for each row, so column order in the table does not
	 * matter. Every column read here must exist, or getString fails on the -1 index.
	 */
	private MessageEntity createMessageEntity(Cursor c) {

		MessageEntity messageEntity = new MessageEntity();
		messageEntity.setMsgId(c.getString(c
				.getColumnIndex(MessageSqlite.MESSAGEID_STRING)));
		messageEntity.setAcid(c.getString(c
				.getColumnIndex(MessageSqlite.MESSAGEACID_STRING)));
		messageEntity.setIndex(c.getString(c
				.getColumnIndex(MessageSqlite.MESSAGEINDEX_STRING)));
		messageEntity.setSuid(c.getString(c
				.getColumnIndex(MessageSqlite.MESSAGESUID_STRING)));
		messageEntity.setSuname(c.getString(c
				.getColumnIndex(MessageSqlite.MESSAGESUNAME_STRING)));
		messageEntity.setSuheader(c.getString(c
				.getColumnIndex(MessageSqlite.MESSAGESUHEADER_STRING)));
		messageEntity.setcType(c.getString(c
				.getColumnIndex(MessageSqlite.MESSAGECTYPE_STRING)));
		messageEntity.setRtype(c.getString(c
				.getColumnIndex(MessageSqlite.MESSAGERTYPE_STRING)));
		messageEntity.setContent(c.getString(c
				.getColumnIndex(MessageSqlite.MESSAGECONTENT_STRING)));
		messageEntity.setPhoto(c.getString(c
				.getColumnIndex(MessageSqlite.MESSAGEPHOTO_STRING)));
		messageEntity.setVoice(c.getString(c
				.getColumnIndex(MessageSqlite.MESSAGEVOICE_STRING)));
		messageEntity.setVext(c.getString(c
				.getColumnIndex(MessageSqlite.MESSAGEVEXT_STRING)));
		messageEntity.setLength(c.getString(c
				.getColumnIndex(MessageSqlite.MESSAGELENGTH_STRING)));
		messageEntity.setTime(c.getString(c
				.getColumnIndex(MessageSqlite.MESSAGETIME_STRING)));
		return messageEntity;

	}
}
