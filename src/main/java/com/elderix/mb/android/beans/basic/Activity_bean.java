package com.elderix.mb.android.beans.basic;

import java.util.ArrayList;

import unnamed.ActivityStatus;
import unnamed.GroupType;

/**
 * An organised ride or event, as the server sends and receives it in JSON. The field names are
 * the JSON keys.
 */
public class Activity_bean {
	private int svrNumber;// 服务器编号
	private String name;
	private String description;
	private int userId;// 发起人
	private String userName;
	private long startDate;
	private long endDate;// 0 表示不限
	private boolean repeatable;
	private ArrayList<Integer> days;// 重复的星期几 1..7，升序
	private ArrayList<Integer> roadbooks;// 路书（轨迹服务器编号）
	private GEO_bean startGeo;
	private GEO_bean endGeo;
	private String startPlace;
	private String endPlace;
	private String startAddressUrl;
	private String endAddressUrl;
	private String startAddress;
	private String endAddress;
	private float lat;
	private float lon;
	private GroupType type;
	private float rateLevel;
	private float distance;
	private float avSpeed;
	private String album;// 上传前为本地路径，上传后为服务器相对路径
	private long lastupdated;
	private ActivityStatus status;
	private int userCnt;

	public int getSvrNumber() {
		return svrNumber;
	}

	public void setSvrNumber(int svrNumber) {
		this.svrNumber = svrNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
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

	public long getStartDate() {
		return startDate;
	}

	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	public long getEndDate() {
		return endDate;
	}

	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}

	public boolean isRepeatable() {
		return repeatable;
	}

	public void setRepeatable(boolean repeatable) {
		this.repeatable = repeatable;
	}

	/**
	 * Never returns null; the list is created on first use.
	 */
	public ArrayList<Integer> getDays() {
		if (days == null)
			days = new ArrayList<Integer>();
		return days;
	}

	/**
	 * Never returns null; the list is created on first use.
	 */
	public ArrayList<Integer> getRoadbooks() {
		if (roadbooks == null)
			roadbooks = new ArrayList<Integer>();
		return roadbooks;
	}

	public void setRoadbooks(ArrayList<Integer> roadbooks) {
		this.roadbooks = roadbooks;
	}

	/**
	 * Never returns null: callers read it before a place has been picked.
	 */
	public GEO_bean getStartGeo() {
		if (startGeo == null)
			startGeo = new GEO_bean();
		return startGeo;
	}

	public void setStartGeo(GEO_bean startGeo) {
		this.startGeo = startGeo;
	}

	/**
	 * Never returns null: callers read it before a place has been picked.
	 */
	public GEO_bean getEndGeo() {
		if (endGeo == null)
			endGeo = new GEO_bean();
		return endGeo;
	}

	public void setEndGeo(GEO_bean endGeo) {
		this.endGeo = endGeo;
	}

	public String getStartPlace() {
		return startPlace;
	}

	public void setStartPlace(String startPlace) {
		this.startPlace = startPlace;
	}

	public String getEndPlace() {
		return endPlace;
	}

	public void setEndPlace(String endPlace) {
		this.endPlace = endPlace;
	}

	public String getStartAddressUrl() {
		return startAddressUrl;
	}

	public void setStartAddressUrl(String startAddressUrl) {
		this.startAddressUrl = startAddressUrl;
	}

	public String getEndAddressUrl() {
		return endAddressUrl;
	}

	public void setEndAddressUrl(String endAddressUrl) {
		this.endAddressUrl = endAddressUrl;
	}

	public void setStartAddress(String startAddress) {
		this.startAddress = startAddress;
	}

	public void setEndAddress(String endAddress) {
		this.endAddress = endAddress;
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

	/**
	 * A missing type reads as PUBLIC, so it can index the type radio buttons.
	 */
	public GroupType getType() {
		if (type == null)
			type = GroupType.PUBLIC;
		return type;
	}

	public void setType(GroupType type) {
		this.type = type;
	}

	public float getRateLevel() {
		return rateLevel;
	}

	public void setRateLevel(float rateLevel) {
		this.rateLevel = rateLevel;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public float getAvSpeed() {
		return avSpeed;
	}

	public void setAvSpeed(float avSpeed) {
		this.avSpeed = avSpeed;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public long getLastupdated() {
		return lastupdated;
	}

	public void setLastupdated(long lastupdated) {
		this.lastupdated = lastupdated;
	}

	/**
	 * A missing status reads as PENING; its toString gives the numeric code.
	 */
	public ActivityStatus getStatus() {
		if (status == null)
			status = ActivityStatus.PENING;
		return status;
	}

	public int getUserCnt() {
		return userCnt;
	}
}
