/*
 * Declares storage operations for User records: save, update with an index, list all by index,
 * find one by id, and delete by id.
 */
package com.alnemex.newstarway.dao;

import com.alnemex.newstarway.entity.User;

import java.util.List;

public interface UserEntityDao {
	 //新增方法
	void save(User user);
	
	//修改
    void update(User user, String index);
    
   //查询
    List<User> findAll(String index);
    
    //查询某人
    User findById(String id);
    
   //删除 根据ID
    void delete(String id);
}
