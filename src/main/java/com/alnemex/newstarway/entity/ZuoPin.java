/*
 * Holds the String fields of one item: id, uid, title, photo, type, fid and state, filled through
 * setters. index and uid can only be set here, and type and state are free text with no allowed
 * values checked.
 */
package com.alnemex.newstarway.entity;

public class ZuoPin {
   private String index;
   private String id;
   private String uid;
   private String title;
   private String photo;
   private String type;
   private String fid;
   private String state;

public void setIndex(String index) {
	this.index = index;
}
public String getId() {
	return id;
}
public void setId(String id) {
	this.id = id;
}
public void setUid(String uid) {
	this.uid = uid;
}
public String getTitle() {
	return title;
}
public void setTitle(String title) {
	this.title = title;
}
public String getPhoto() {
	return photo;
}
public void setPhoto(String photo) {
	this.photo = photo;
}
public String getType() {
	return type;
}
public void setType(String type) {
	this.type = type;
}
public String getFid() {
	return fid;
}
public void setFid(String fid) {
	this.fid = fid;
}
public String getState() {
	return state;
}
public void setState(String state) {
	this.state = state;
}
}
