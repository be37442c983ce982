/*
 * Holds the String fields of one record: text, time, two type markers, a photo with its pwidth and
 * pheight, an rid value and a file value, all filled through setters. Nothing is parsed; pwidth,
 * pheight and file have setters but no getters in this class.
 */
package com.alnemex.newstarway.entity;

public class NewDynamicEntity {
   private String id;
   private String time;
   private String content;
   private String systype;
   private String retype;
   private String photo;
   private String pwidth;
   private String pheight;
   private String rid;
   private String file;

public String getId() {
	return id;
}
public void setId(String id) {
	this.id = id;
}
public String getTime() {
	return time;
}
public void setTime(String time) {
	this.time = time;
}
public String getContent() {
	return content;
}
public void setContent(String content) {
	this.content = content;
}
public String getSystype() {
	return systype;
}
public void setSystype(String systype) {
	this.systype = systype;
}
public String getRetype() {
	return retype;
}
public void setRetype(String retype) {
	this.retype = retype;
}
public String getPhoto() {
	return photo;
}
public void setPhoto(String photo) {
	this.photo = photo;
}
public void setPwidth(String pwidth) {
	this.pwidth = pwidth;
}
public void setPheight(String pheight) {
	this.pheight = pheight;
}
public String getRid() {
	return rid;
}
public void setRid(String rid) {
	this.rid = rid;
}
public void setFile(String file) {
	this.file = file;
}
}
