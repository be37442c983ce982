/*
 * Holds the String fields of one record, including begin and end times and a photo, filled through
 * setters. It implements Serializable and every field is a String, so a whole instance can be
 * written with Java serialization, for example as an Intent or Bundle extra. The times are plain
 * text and are never parsed or compared here.
 */
package com.alnemex.newstarway.entity;

import java.io.Serializable;

public class JiHuiEntity implements Serializable {
   private String id;
   private String title;
   private String ruler;
   private String atype;
   private String flag;
   private String state;
   private String beginTime;
   private String endTime;
   private String photo;

public String getId() {
	return id;
}
public void setId(String id) {
	this.id = id;
}
public void setTitle(String title) {
	this.title = title;
}
public String getRuler() {
	return ruler;
}
public void setRuler(String ruler) {
	this.ruler = ruler;
}
public void setAtype(String atype) {
	this.atype = atype;
}
public void setFlag(String flag) {
	this.flag = flag;
}
public void setState(String state) {
	this.state = state;
}
public String getBeginTime() {
	return beginTime;
}
public void setBeginTime(String beginTime) {
	this.beginTime = beginTime;
}
public String getEndTime() {
	return endTime;
}
public void setEndTime(String endTime) {
	this.endTime = endTime;
}
public String getPhoto() {
	return photo;
}
public void setPhoto(String photo) {
	this.photo = photo;
}
}
