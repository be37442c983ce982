/*
 * Holds the String fields of one photo: id, img, width, height and pdate; only id and img can be
 * read back, and no field is parsed.
 */
package com.alnemex.newstarway.entity;

public class PhotoInfo {
   private String id;
   private String img;
   private String width;
   private String height;
   private String pdate;

public String getId() {
	return id;
}
public void setId(String id) {
	this.id = id;
}
public String getImg() {
	return img;
}
public void setImg(String img) {
	this.img = img;
}
public void setWidth(String width) {
	this.width = width;
}
public void setHeight(String height) {
	this.height = height;
}
public void setPdate(String pdate) {
	this.pdate = pdate;
}
}
