/*
 * Holds the String fields of one user profile, set one by one and read through getters. Every
 * field is a String, including values whose names suggest numbers or dates such as height, weight,
 * money, level and birthyear, so callers parse them as needed. It implements Serializable and all
 * stored fields are Strings, so an instance can be written with Java serialization, for example as
 * an Intent or Bundle extra.
 */
package com.alnemex.newstarway.entity;

import java.io.Serializable;

import org.json.JSONArray;

public class User implements Serializable {
   private String id;
   private String userIndex;
   private String name;
   private String header;
   private String sex;
   private String starBody;
   private String height;
   private String weight;
   private String mobile;
   private String experience;
   private String skills;
   private String tjr;
   private String birthyear;
   /**
    * The field and its accessors use the spelling birhday, so getBirhday and setBirhday are the
    * names to call.
    */
   private String birhday;
   /**
    * Nine separate slots rather than a list; code that walks all photos must call getPhoto1
    * through getPhoto9 in turn, and a slot never set stays null.
    */
   private String photo1;
   private String photo2;
   private String photo3;
   private String photo4;
   private String photo5;
   private String photo6;
   private String photo7;
   private String photo8;
   private String photo9;
   private String fanscount;
   private String starvalue;
   private String money;
   private String level;
   private String dream;
   private String uno;
   private String poster;
   private String starName;
   private String c_qq;
   private String intimacy;
   private String email;
   private String city;
   private String loguser;
   private String proxy;
   private String mphoto;
   private String pphoto;
   private String gfile;
   private String glevel;
   /**
    * isplaying is a String, not a boolean; it holds whatever text the caller stores.
    */
   private String isplaying;
   private String prob;

/**
 * Getters return null for any field never set, since nothing here assigns defaults.
 */
public String getId() {
	return id;
}
public void setId(String id) {
	this.id = id;
}
public String getUserIndex() {
	return userIndex;
}
public void setUserIndex(String userIndex) {
	this.userIndex = userIndex;
}
public String getName() {
	return name;
}
public void setName(String name) {
	this.name = name;
}
public String getHeader() {
	return header;
}
public void setHeader(String header) {
	this.header = header;
}
public String getSex() {
	return sex;
}
public void setSex(String sex) {
	this.sex = sex;
}
public String getStarBody() {
	return starBody;
}
public void setStarBody(String starBody) {
	this.starBody = starBody;
}
public String getHeight() {
	return height;
}
public void setHeight(String height) {
	this.height = height;
}
public String getWeight() {
	return weight;
}
public void setWeight(String weight) {
	this.weight = weight;
}
public void setMobile(String mobile) {
	this.mobile = mobile;
}
public void setExperience(String experience) {
	this.experience = experience;
}
public String getSkills() {
	return skills;
}
public void setSkills(String skills) {
	this.skills = skills;
}
public void setTjr(String tjr) {
	this.tjr = tjr;
}
public String getBirthyear() {
	return birthyear;
}
public void setBirthyear(String birthyear) {
	this.birthyear = birthyear;
}
public String getBirhday() {
	return birhday;
}
public void setBirhday(String birhday) {
	this.birhday = birhday;
}
public String getPhoto1() {
	return photo1;
}
public void setPhoto1(String photo1) {
	this.photo1 = photo1;
}
public String getPhoto2() {
	return photo2;
}
public void setPhoto2(String photo2) {
	this.photo2 = photo2;
}
public String getPhoto3() {
	return photo3;
}
public void setPhoto3(String photo3) {
	this.photo3 = photo3;
}
public String getPhoto4() {
	return photo4;
}
public void setPhoto4(String photo4) {
	this.photo4 = photo4;
}
public String getPhoto5() {
	return photo5;
}
public void setPhoto5(String photo5) {
	this.photo5 = photo5;
}
public String getPhoto6() {
	return photo6;
}
public void setPhoto6(String photo6) {
	this.photo6 = photo6;
}
public String getPhoto7() {
	return photo7;
}
public void setPhoto7(String photo7) {
	this.photo7 = photo7;
}
public String getPhoto8() {
	return photo8;
}
public void setPhoto8(String photo8) {
	this.photo8 = photo8;
}
public String getPhoto9() {
	return photo9;
}
public void setPhoto9(String photo9) {
	this.photo9 = photo9;
}
public void setFanscount(String fanscount) {
	this.fanscount = fanscount;
}
public void setStarvalue(String starvalue) {
	this.starvalue = starvalue;
}
public String getMoney() {
	return money;
}
public void setMoney(String money) {
	this.money = money;
}
public String getLevel() {
	return level;
}
public void setLevel(String level) {
	this.level = level;
}
public void setDream(String dream) {
	this.dream = dream;
}
public void setUno(String uno) {
	this.uno = uno;
}
public void setPoster(String poster) {
	this.poster = poster;
}
public void setStarName(String starName) {
	this.starName = starName;
}
public void setC_qq(String c_qq) {
	this.c_qq = c_qq;
}
public String getIntimacy() {
	return intimacy;
}
public void setIntimacy(String intimacy) {
	this.intimacy = intimacy;
}
public void setEmail(String email) {
	this.email = email;
}
public String getCity() {
	return city;
}
public void setCity(String city) {
	this.city = city;
}
public String getLoguser() {
	return loguser;
}
public void setLoguser(String loguser) {
	this.loguser = loguser;
}
public void setProxy(String proxy) {
	this.proxy = proxy;
}
public String getMphoto() {
	return mphoto;
}
public void setMphoto(String mphoto) {
	this.mphoto = mphoto;
}
public String getPphoto() {
	return pphoto;
}
public void setPphoto(String pphoto) {
	this.pphoto = pphoto;
}
public String getGfile() {
	return gfile;
}
public void setGfile(String gfile) {
	this.gfile = gfile;
}
public String getGlevel() {
	return glevel;
}
public void setGlevel(String glevel) {
	this.glevel = glevel;
}
public String getIsplaying() {
	return isplaying;
}
public void setIsplaying(String isplaying) {
	this.isplaying = isplaying;
}
public String getProb() {
	return prob;
}
public void setProb(String prob) {
	this.prob = prob;
}
public void setItype(JSONArray itype) {
}
}
