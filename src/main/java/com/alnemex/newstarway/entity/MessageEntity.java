/*
 * Holds the String fields of one message: sender fields, type markers, text, photo, voice with its
 * extension and length, and a time. Values are only stored and returned, never parsed or checked
 * against each other.
 */
package com.alnemex.newstarway.entity;

public class MessageEntity {
   private String msgId;
   private String msgindex;
   private String acid;
   private String suid;
   private String suname;
   private String suheader;
   private String cType;
   private String rtype;
   private String content;
   private String photo;
   private String voice;
   private String vext;
   private String length;
   private String time;

public String getMsgId() {
	return msgId;
}
public void setMsgId(String msgId) {
	this.msgId = msgId;
}
/**
 * getIndex and setIndex read and write the msgindex field, so callers use these names rather than
 * msgindex-based accessors.
 */
public String getIndex() {
	return msgindex;
}
public void setIndex(String msgindex) {
	this.msgindex = msgindex;
}
public String getAcid() {
	return acid;
}
public void setAcid(String acid) {
	this.acid = acid;
}
public String getSuid() {
	return suid;
}
public void setSuid(String suid) {
	this.suid = suid;
}
public String getSuname() {
	return suname;
}
public void setSuname(String suname) {
	this.suname = suname;
}
public String getSuheader() {
	return suheader;
}
public void setSuheader(String suheader) {
	this.suheader = suheader;
}
/**
 * The accessors for cType keep the lower-case c, as getcType and setcType.
 */
public String getcType() {
	return cType;
}
public void setcType(String cType) {
	this.cType = cType;
}
public String getRtype() {
	return rtype;
}
public void setRtype(String rtype) {
	this.rtype = rtype;
}
public String getContent() {
	return content;
}
public void setContent(String content) {
	this.content = content;
}
public String getPhoto() {
	return photo;
}
public void setPhoto(String photo) {
	this.photo = photo;
}
public String getVoice() {
	return voice;
}
public void setVoice(String voice) {
	this.voice = voice;
}
public String getVext() {
	return vext;
}
public void setVext(String vext) {
	this.vext = vext;
}
public String getLength() {
	return length;
}
public void setLength(String length) {
	this.length = length;
}
public void setTime(String time) {
	this.time = time;
}
}
