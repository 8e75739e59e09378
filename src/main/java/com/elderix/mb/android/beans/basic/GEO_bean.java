/*
 * Holds one geographic record, either a node of a parent-linked address tree or a located place
 * with a position. The five-argument constructor fills the tree fields, and the GEOaddress
 * constructor fills the place fields. GEOaddress(GEO_bean) converts the place fields back.
 */
package com.elderix.mb.android.beans.basic;

import android.text.TextUtils;

/**
 * One row of the local address tree (table GEOS), and the server's geo object of activities,
 * teams and users.
 */
public class GEO_bean {
	private int id;
	/**
	 * Id of the enclosing row in the address tree.
	 */
	private int parentId;
	// 地址级别：1省 2市 3区 4街道 5门牌
	private int geoType;
	private String name;
	private String comment;// 商圈
	private String address;// GEO_3
	private float lat;
	private float lon;
	private String sharedAddressUrl;
	/**
	 * 0 means no code; GEOaddress(GEO_bean) turns only positive values back into a cityId string.
	 */
	private int city;// 城市编码
	private String cityName;
	private String districtName;

	public GEO_bean() {
	}

	/**
	 * Fills only the tree fields; address, position and the city fields keep their defaults of 0
	 * or null.
	 */
	public GEO_bean(int id, int parentId, int geoType, String name, String comment) {
		this.id = id;
		this.parentId = parentId;
		this.geoType = geoType;
		this.name = name;
		this.comment = comment;
	}

	/**
	 * Built from a picked place; the city code is taken when the place carries one.
	 */
	public GEO_bean(GEOaddress geo) {
		this.name = geo.getName();
		this.address = geo.getAddress();
		this.lat = geo.getLat();
		this.lon = geo.getLon();
		this.cityName = geo.getCity();
		this.districtName = geo.getDistrict();
		// A null or empty id leaves city at 0; a non-numeric id makes Integer.valueOf throw
		// NumberFormatException.
		if (!TextUtils.isEmpty(geo.getCityId()))
			this.city = Integer.valueOf(geo.getCityId());
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public int getGeoType() {
		return geoType;
	}

	public void setGeoType(int geoType) {
		this.geoType = geoType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getComment() {
		return comment;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public float getLat() {
		return lat;
	}

	public void setLat(float lat) {
		this.lat = lat;
	}

	public float getLon() {
		return lon;
	}

	public void setLon(float lon) {
		this.lon = lon;
	}

	public String getSharedAddressUrl() {
		return sharedAddressUrl;
	}

	public void setSharedAddressUrl(String sharedAddressUrl) {
		this.sharedAddressUrl = sharedAddressUrl;
	}

	public int getCity() {
		return city;
	}

	public String getCityName() {
		return cityName;
	}

	public String getDistrictName() {
		return districtName;
	}
}
