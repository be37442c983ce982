/*
 * Plain data holder for one record with user, text, media and counter fields, all kept as Strings,
 * plus an ordered list of DynamicPhoto entries. Values are filled through setters and read through
 * getters; nothing here parses, validates or derives anything, so fields such as commentsCount or
 * voice_length must be parsed by the caller.
 */
package com.alnemex.newstarway.entity;

import java.util.ArrayList;
import java.util.List;

public class DynamicEntity {
   private String id;
   private String index;
   private String type;
   private String suid;
   private String suname;
   private String suheader;
   private String sutype;
   private String time;
   private String content;
   private String video;
   private String voice;
   private String voice_length;
   private String voiceext;
   private String commentsCount;
   private String laudCount;
   private String praise;
   /**
    * Starts as an empty list, so getDynamicPhotos returns a usable list until setDynamicPhotos is
    * given null.
    */
   private List<DynamicPhoto> dynamicPhotos = new ArrayList<DynamicPhoto>();

public String getId() {
	return id;
}
public void setId(String id) {
	this.id = id;
}
public void setIndex(String index) {
	this.index = index;
}
public void setType(String type) {
	this.type = type;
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
public String getSutype() {
	return sutype;
}
public void setSutype(String sutype) {
	this.sutype = sutype;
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
public String getVideo() {
	return video;
}
public void setVideo(String video) {
	this.video = video;
}
public String getVoice() {
	return voice;
}
public void setVoice(String voice) {
	this.voice = voice;
}
public String getVoice_length() {
	return voice_length;
}
public void setVoice_length(String voice_length) {
	this.voice_length = voice_length;
}
public void setVoiceext(String voiceext) {
	this.voiceext = voiceext;
}
public String getCommentsCount() {
	return commentsCount;
}
public void setCommentsCount(String commentsCount) {
	this.commentsCount = commentsCount;
}
public String getLaudCount() {
	return laudCount;
}
public void setLaudCount(String laudCount) {
	this.laudCount = laudCount;
}
public String getPraise() {
	return praise;
}
public void setPraise(String praise) {
	this.praise = praise;
}
/**
 * Returns the stored list itself, so adding to the result changes this entity.
 */
public List<DynamicPhoto> getDynamicPhotos() {
	return dynamicPhotos;
}
/**
 * Keeps the caller's ArrayList by reference, so later changes to it show through getDynamicPhotos.
 */
public void setDynamicPhotos(ArrayList<DynamicPhoto> dynamicPhotos) {
	this.dynamicPhotos = dynamicPhotos;
}
}
