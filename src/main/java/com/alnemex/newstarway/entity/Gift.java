/*
 * Holds the String fields of one gift record, filled through setters. Numeric-looking values such
 * as price, value and count stay as text with no parsing or checks, so comparisons or sums must
 * convert them first; appid and detail can be set but have no getter in this class.
 */
package com.alnemex.newstarway.entity;

public class Gift {
   private String id;
   private String dingdanId;
   private String title;
   private String price;
   private String value;
   private String header;
   private String appid;
   private String detail;
   private String count;

public String getId() {
	return id;
}
public void setId(String id) {
	this.id = id;
}
public String getDingdanId() {
	return dingdanId;
}
public void setDingdanId(String dingdanId) {
	this.dingdanId = dingdanId;
}
public String getTitle() {
	return title;
}
public void setTitle(String title) {
	this.title = title;
}
public String getPrice() {
	return price;
}
public void setPrice(String price) {
	this.price = price;
}
public String getValue() {
	return value;
}
public void setValue(String value) {
	this.value = value;
}
public String getHeader() {
	return header;
}
public void setHeader(String header) {
	this.header = header;
}
public void setAppid(String appid) {
	this.appid = appid;
}
public void setDetail(String detail) {
	this.detail = detail;
}
public String getCount() {
	return count;
}
public void setCount(String count) {
	this.count = count;
}
}
