/*
 * Holds the String fields of one photo entry, the element type of DynamicEntity's photo list;
 * width, height and size stay as text, and id is the only value with a getter here.
 */
package com.alnemex.newstarway.entity;

public class DynamicPhoto {
   private String id;
   private String index;
   private String photo;
   private String updateTime;
   private String width;
   private String height;
   private String size;

public String getId() {
	return id;
}
public void setId(String id) {
	this.id = id;
}
public void setIndex(String index) {
	this.index = index;
}
public void setPhoto(String photo) {
	this.photo = photo;
}
public void setUpdateTime(String updateTime) {
	this.updateTime = updateTime;
}
public void setWidth(String width) {
	this.width = width;
}
public void setHeight(String height) {
	this.height = height;
}
public void setSize(String size) {
	this.size = size;
}
}
