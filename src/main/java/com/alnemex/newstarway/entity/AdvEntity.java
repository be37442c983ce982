/*
 * Plain data holder for an advertisement record. Every field is a String with a matching getter
 * and setter, and no method validates or converts values, so numeric-looking fields such as
 * pWidth, pHeight and adv_time stay as text.
 */
package com.alnemex.newstarway.entity;

public class AdvEntity {
   private String name;		//名称
   private String adv_id;	   //ID
   private String adv_type;	//类型
   private String adv_photo;	//图片
   private String adv_content;	//内容
   private String adv_rid;		//关联
   private String adv_dream;	//梦想
   private String adv_state;	//状态
   private String adv_time;	//时间
   /**
    * Picture width and height are the only fields without the adv_ prefix. Their accessors are
    * spelled getpWidth and setpWidth, from which accessor-based bean mapping derives the property
    * name pWidth, so renaming them changes that property name.
    */
   private String pWidth;
   private String pHeight;

public String getpWidth() {
	return pWidth;
}
public void setpWidth(String pWidth) {
	this.pWidth = pWidth;
}
public String getpHeight() {
	return pHeight;
}
public void setpHeight(String pHeight) {
	this.pHeight = pHeight;
}
public String getAdv_time() {
	return adv_time;
}
public void setAdv_time(String adv_time) {
	this.adv_time = adv_time;
}
public String getName() {
	return name;
}
public void setName(String name) {
	this.name = name;
}
public String getAdv_id() {
	return adv_id;
}
public void setAdv_id(String adv_id) {
	this.adv_id = adv_id;
}
public String getAdv_type() {
	return adv_type;
}
public void setAdv_type(String adv_type) {
	this.adv_type = adv_type;
}
public String getAdv_photo() {
	return adv_photo;
}
public void setAdv_photo(String adv_photo) {
	this.adv_photo = adv_photo;
}
public String getAdv_content() {
	return adv_content;
}
public void setAdv_content(String adv_content) {
	this.adv_content = adv_content;
}
public String getAdv_rid() {
	return adv_rid;
}
public void setAdv_rid(String adv_rid) {
	this.adv_rid = adv_rid;
}
public String getAdv_dream() {
	return adv_dream;
}
public void setAdv_dream(String adv_dream) {
	this.adv_dream = adv_dream;
}
public String getAdv_state() {
	return adv_state;
}
public void setAdv_state(String adv_state) {
	this.adv_state = adv_state;
}



}
