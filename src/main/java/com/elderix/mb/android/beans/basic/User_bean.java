/*
 * Holds one user's fields with plain getters and setters, plus a getGeo that makes an empty
 * GEO_bean on first read. Password, phone id and the QQ fields have only setters, so the app fills
 * them for outgoing requests and never reads them back. Registration time, distance, calorie and
 * power have only getters, so only a JSON parse fills them.
 */
package com.elderix.mb.android.beans.basic;

/**
 * A user account and profile, as the server sends it in JSON; also the body of the login and
 * register requests. The field names are the JSON keys.
 */
public class User_bean {
	private int id;
	private String userName;
	private String account;
	private String mail;
	private String password;// md5
	private int phoneId;
	private int loginType;// 0 邮箱 1 QQ
	private String qqOpenId;
	private String qqToken;
	private long qqExprires;
	private String qqAbulmUrl;
	private String qqName;
	/**
	 * Doubles here, while Group_bean keeps its lat and lon as floats, so copying between the two
	 * loses precision.
	 */
	private double lat;
	private double lon;
	private String album;// 头像
	private String userDesc;
	private int score;
	private long regtime;
	private float distance;// 米
	private float calorie;
	private GEO_bean geo;
	/**
	 * There is no setter, so this stays false unless the server's JSON carries it.
	 */
	private boolean power;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPhoneId(int phoneId) {
		this.phoneId = phoneId;
	}

	public int getLoginType() {
		return loginType;
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	public void setQqOpenId(String qqOpenId) {
		this.qqOpenId = qqOpenId;
	}

	public void setQqToken(String qqToken) {
		this.qqToken = qqToken;
	}

	public void setQqExprires(long qqExprires) {
		this.qqExprires = qqExprires;
	}

	public void setQqAbulmUrl(String qqAbulmUrl) {
		this.qqAbulmUrl = qqAbulmUrl;
	}

	public void setQqName(String qqName) {
		this.qqName = qqName;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getUserDesc() {
		return userDesc;
	}

	public void setUserDesc(String userDesc) {
		this.userDesc = userDesc;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public long getRegtime() {
		return regtime;
	}

	public float getDistance() {
		return distance;
	}

	public float getCalorie() {
		return calorie;
	}

	/**
	 * Never returns null: the session user's city is read before any profile is loaded.
	 */
	public GEO_bean getGeo() {
		// The new object is stored, not just returned, so edits to the returned GEO_bean persist.
		// After setGeo(null), the next call makes a fresh empty one.
		if (geo == null)
			geo = new GEO_bean();
		return geo;
	}

	public void setGeo(GEO_bean geo) {
		this.geo = geo;
	}

	/**
	 * Only a parsed profile can make this true. A User_bean built in the app reads false.
	 */
	public boolean isPower() {
		return power;
	}
}
