package com.elderix.mb.android.beans.basic;

import unnamed.GroupType;

/**
 * A riding team, as the server sends and receives it in JSON. The field names are the JSON keys.
 */
public class Group_bean {
	private int id;// 服务器编号
	private String name;
	private String desc;
	private int userId;// 创建人
	private String userName;
	private String album;// 上传前为本地路径，上传后为服务器相对路径
	private String place;
	private String address;
	private GEO_bean geo;
	private float level;
	private long created;
	private float distance;// 米
	private long sportTime;// 毫秒
	private float lat;
	private float lon;
	private long lastupdated;
	private GroupType type;
	private int userCnt;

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

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Never returns null: a new team shows its map link before a place has been picked.
	 */
	public GEO_bean getGeo() {
		if (geo == null)
			geo = new GEO_bean();
		return geo;
	}

	public void setGeo(GEO_bean geo) {
		this.geo = geo;
	}

	public float getLevel() {
		return level;
	}

	public long getCreated() {
		return created;
	}

	public float getDistance() {
		return distance;
	}

	public long getSportTime() {
		return sportTime;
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

	public long getLastupdated() {
		return lastupdated;
	}

	public void setLastupdated(long lastupdated) {
		this.lastupdated = lastupdated;
	}

	public GroupType getType() {
		if (type == null) type = GroupType.PUBLIC; // a missing type is the form's default, 公开
		return type;
	}

	public void setType(GroupType type) {
		this.type = type;
	}

	public int getUserCnt() {
		return userCnt;
	}
}
