/*
 * Carries one user's shared live position as plain fields with accessors and no checks: who sent
 * it, an optional message, the time, latitude and longitude, elevation, distance, speed, bearing,
 * a few integer codes and the sharing's expiry.
 */
package com.elderix.mb.android.utils.server;

/**
 * A live location that one user shares with others (LIVE_P_SHARE_LOCATION,
 * LIVE_G_SHARE_LIST). The field names are the JSON keys.
 */
public class SharedLocation {
	private int id;// 用户编号
	private String name;// 用户名
	private String msg;
	private long time;
	/**
	 * lat and lon are doubles while the motion values below are floats, and no setter converts
	 * units or rejects a value.
	 */
	private double lat;
	private double lon;
	private float ele;
	private float dist;// 米
	private float speed;// 米每秒
	/**
	 * bear is kept exactly as set; nothing here wraps it into a range such as 0 to 360.
	 */
	private float bear;
	private int type;
	private int face;
	private long expired;// 共享有效期

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public long getTime() {
		return time;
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

	public void setEle(float ele) {
		this.ele = ele;
	}

	public float getDist() {
		return dist;
	}

	public void setDist(float dist) {
		this.dist = dist;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public float getBear() {
		return bear;
	}

	public void setBear(float bear) {
		this.bear = bear;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setFace(int face) {
		this.face = face;
	}

	public void setExpired(long expired) {
		this.expired = expired;
	}
}
