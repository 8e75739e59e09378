/*
 * Holds a counted point with latitude, longitude and an ah value, plus an optional Baidu LatLng.
 */
package com.elderix.mb.android.beans.basic;

import com.baidu.mapapi.model.LatLng;

public class GPItem {
	private int cnt;
	private int ah;
	private double lat;
	private double lng;
	/**
	 * The constructor does not build this from lat and lng; it stays null until setGp is called.
	 */
	private LatLng gp = null;

	public GPItem() {
	}

	public GPItem(int _cnt, double _lat, double _lng, int _ah) {
		this.lat = _lat;
		this.lng = _lng;
		this.cnt = _cnt;
		this.ah = _ah;

	}

	public int getCnt() {
		return cnt;
	}

	public void setCnt(int cnt) {
		this.cnt = cnt;
	}

	public LatLng getGp() {
		return gp;
	}

	public void setGp(LatLng gp) {
		this.gp = gp;
	}

	public int getAh() {
		return ah;
	}

	public void setAh(int ah) {
		this.ah = ah;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}
}
