/*
 * Acts as the DAO for the messages table of message.db, built on MessageManager's handle and
 * reflection mapping. save inserts one entity inside a transaction. findByIdAndAcid fetches a
 * single message, optionally narrowed by acid, and findAllWithAcidWithIndex pages one acid's
 * messages newest first. Rows are turned back into entities column by column in
 * createMessageEntity.
 */
package com.alnemex.newstarway.sql;

import android.content.Context;
import android.database.Cursor;

import com.alnemex.newstarway.dao.MessageEntityDao;
import com.alnemex.newstarway.entity.MessageEntity;

import java.util.ArrayList;
import java.util.List;

public class MessageSqliteManagerUtil extends MessageManager<MessageEntity> implements MessageEntityDao {

	public MessageSqliteManagerUtil(Context context) {
		super(context);

	}

	@Override
	public MessageEntity findByIdAndAcid(String msgid, String acidString) {
		
		Cursor c;
		// A null or empty acid drops the acid condition and matches on msgId alone. msgId is the
		// primary key, so at most one row matches either way, and null is returned when none does.
		if (acidString == null || acidString.equals("")) {
			c = db.rawQuery("select * from messages where msgId=?", new String []{msgid});
		}else {
			c = db.rawQuery("select * from messages where msgId=? and acid=?", new String[] {msgid, acidString});
		}
		MessageEntity messageEntity = null;
		if (c != null) {
			while (c.moveToNext()) {
				messageEntity = createMessageEntity(c);
			}
			c.close();
			return messageEntity;
		}
		return null;
	}

	@Override
	public void save(MessageEntity messageEntity) {
		db.beginTransaction();
		try {
			// A msgId that is already stored makes insert return -1 instead of throwing, so the
			// stored row is kept and the transaction still commits.
			db.insert(MessageSqlite.TABLENAME_STRING, null, getcvFromEntity(messageEntity));
			db.setTransactionSuccessful();
		} catch (Exception e) {
			System.out.println("没有执行DBManager中的getcvFromEntity方法");
		}finally{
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
	 * Pages fifteen rows for one acid, newest first. Index "0" asks for the first page; otherwise
	 * pass the smallest msgindex of the previous page. The comparison is numeric. Returns null
	 * when no rows match.
	 */
	@Override
	public List<MessageEntity> findAllWithAcidWithIndex(String acid, String index) {
		
		Cursor c;
		if (index.equals("0")) {
			c = db.rawQuery("select * from messages  where  acid = ?  order by  cast(msgindex as integer) desc  limit 15", new String[]{acid});
		}else {
			// Example: with indexes 1 to 40 stored for acid "a1", index "0" returns 40 down to 26.
			// Passing "26" next returns 25 down to 11, and passing "11" returns 10 down to 1.
			c = db.rawQuery("select * from messages  where  acid = ? and cast(msgindex as integer)< ? order by  cast(msgindex as integer) desc  limit 15", new String[]{acid, index});
		}
		List<MessageEntity> list = null;
		// The cursor is closed on both paths, and the caller gets null rather than an empty list.
		if ( c.getCount() > 0) {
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
	 * Reads the same columns as the mapper in MessageNeedSqlUtil, since both tables share one
	 * schema. A column missing from the table makes getString fail on the -1 index.
	 */
	private MessageEntity createMessageEntity(Cursor c) {
		
		MessageEntity messageEntity = new MessageEntity();
		messageEntity.setMsgId(c.getString(c.getColumnIndex(MessageSqlite.MESSAGEID_STRING)));
		messageEntity.setAcid(c.getString(c.getColumnIndex(MessageSqlite.MESSAGEACID_STRING)));
		messageEntity.setIndex(c.getString(c.getColumnIndex(MessageSqlite.MESSAGEINDEX_STRING)));
		messageEntity.setSuid(c.getString(c.getColumnIndex(MessageSqlite.MESSAGESUID_STRING)));
		messageEntity.setSuname(c.getString(c.getColumnIndex(MessageSqlite.MESSAGESUNAME_STRING)));
		messageEntity.setSuheader(c.getString(c.getColumnIndex(MessageSqlite.MESSAGESUHEADER_STRING)));
		messageEntity.setcType(c.getString(c.getColumnIndex(MessageSqlite.MESSAGECTYPE_STRING)));
		messageEntity.setRtype(c.getString(c.getColumnIndex(MessageSqlite.MESSAGERTYPE_STRING)));
		messageEntity.setContent(c.getString(c.getColumnIndex(MessageSqlite.MESSAGECONTENT_STRING)));
		messageEntity.setPhoto(c.getString(c.getColumnIndex(MessageSqlite.MESSAGEPHOTO_STRING)));
		messageEntity.setVoice(c.getString(c.getColumnIndex(MessageSqlite.MESSAGEVOICE_STRING)));
		messageEntity.setVext(c.getString(c.getColumnIndex(MessageSqlite.MESSAGEVEXT_STRING)));
		messageEntity.setLength(c.getString(c.getColumnIndex(MessageSqlite.MESSAGELENGTH_STRING)));
		messageEntity.setTime(c.getString(c.getColumnIndex(MessageSqlite.MESSAGETIME_STRING)));
		return messageEntity;
		
		
	}

	
}
