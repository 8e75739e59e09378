package com.elderix.mb.android.beans.basic;

import android.text.TextUtils;

/**
 * Reverse-geocoded address: province, city, district, street and street number, plus the place
 * name and position. Stored with Gson inside waypoint JSON (key "geo") and in intent extras.
 */
public class GEOaddress {
	private String province;
	private String city;
	private String cityId;// 百度城市编码
	private String district;
	private String street;
	private String streetNo;
	private String name;// 地点名称
	private String address;
	private float lat;
	private float lon;

	public GEOaddress() {
	}

	/**
	 * Converts a server geo for display; a null geo gives an empty address.
	 */
	public GEOaddress(GEO_bean gb) {
		if (gb != null) {
			this.city = gb.getCityName();
			this.district = gb.getDistrictName();
			this.cityId = gb.getCity() > 0 ? String.valueOf(gb.getCity()) : null;
			this.name = gb.getName();
			this.address = gb.getAddress();
			this.lat = gb.getLat();
			this.lon = gb.getLon();
		}
	}

	/**
	 * Joins the non-empty components from province to street number with sep; "" when there are
	 * none.
	 */
	public String toString(String sep) {
		return toString(null, sep);
	}

	/**
	 * As toString(sep), but leaves out the components equal to those of prev, so "from A to B"
	 * texts do not repeat the common part.
	 */
	public String toString(GEOaddress prev, String sep) {
		String[] parts = new String[] { province, city, district, street, streetNo };
		String[] prevParts = prev == null ? new String[parts.length] : new String[] { prev.province, prev.city, prev.district, prev.street, prev.streetNo };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (TextUtils.isEmpty(parts[i]) || parts[i].equals(prevParts[i]))
				continue;
			if (sb.length() > 0)
				sb.append(sep);
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCityId() {
		return cityId;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getStreetNo() {
		return streetNo;
	}

	public void setStreetNo(String streetNo) {
		this.streetNo = streetNo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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
}
