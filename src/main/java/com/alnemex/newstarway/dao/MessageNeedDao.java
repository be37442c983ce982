/*
 * Declares storage operations for message records on the "need" side: save, update with an index,
 * delete by id, list by acid and index, and find by id.
 */
package com.alnemex.newstarway.dao;

import com.alnemex.newstarway.entity.MessageEntity;

import java.util.List;

public interface MessageNeedDao {
	 //新增方法
	void save(MessageEntity messageEntity);
	
	//修改
	 void update(MessageEntity messageEntity, String index);
	//删除 根据ID
	void delete(String id);
	//查询所有消息
	List<MessageEntity> findneedWithIndex(String acid, String index);
	//查询某条消息
	MessageEntity findById(String id);
}
