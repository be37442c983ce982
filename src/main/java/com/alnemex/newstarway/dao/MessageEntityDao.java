/*
 * Declares storage operations for message records: save, update with an index argument, list by
 * acid and index, look one up by id and acid, and delete by id.
 */
package com.alnemex.newstarway.dao;

import com.alnemex.newstarway.entity.MessageEntity;

import java.util.List;

public interface MessageEntityDao {
	 //新增方法
	void save(MessageEntity messageEntity);
	
	//修改
	 void update(MessageEntity messageEntity, String index);
	 
	//查询所有信息
		List<MessageEntity> findAllWithAcidWithIndex(String acid, String index);
		
	//查询某一条详情信息
		MessageEntity findByIdAndAcid(String id,String acid);

   //删除 根据ID
    void delete(String id);
}
