package com.elderix.mb.android.beans.basic;

import java.util.ArrayList;

import unnamed.TrackPointType;

/**
 * One recorded or planned track point. The field names are the JSON keys that LocationService
 * writes by hand and that Gson reads back, so they must not be renamed.
 */
public class Waypoint_bean {

	private float latitude;
	private float longitude;
	private float bearDist;// 路书段距离
	private TrackPointType turnFlag = TrackPointType.NORMAL;
	private float targetBear;
	private float bearing;
	private float cbearing;
	private float sumBear;
	private float accuracy;
	/**
	 * 0 means no elevation; maxEle -8888 and minEle 8888 mean none recorded yet, as in
	 * LocationService and Track_bean.getMinEle.
	 */
	private float elevation;
	private float eled;// 海拔变化
	private float upDist;
	private float downDist;
	private float maxEle = -8888;
	private float minEle = 8888;
	private int kmflag;// 公里数
	private long time;
	private String readabletime;
	private long sportTime;
	private float distance;// 距上一点距离
	private float sumDist;// 距起点累计距离
	private long pauseTime;
	private long offTime;
	private float speed;// 公里每小时
	/**
	 * Must not be the last field: TrackRecord removes the text "roadBook":"", from the JSON.
	 */
	private String roadBook = "";
	private String comment;
	private String name;
	private String desc;
	private GEOaddress geo;// 未解析地址时为空
	/** Made when first needed, so that Gson writes no "medias" for a waypoint without any. */
	private ArrayList<Media> medias;

	public float getLatitude() {
		return latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public float getSumDist() {
		return sumDist;
	}

	public void setSumDist(float sumDist) {
		this.sumDist = sumDist;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public float getBearing() {
		return bearing;
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
	}

	public float getBearDist() {
		return bearDist;
	}

	public void setBearDist(float bearDist) {
		this.bearDist = bearDist;
	}

	public float getEled() {
		return eled;
	}

	public void setEled(float eled) {
		this.eled = eled;
	}

	public float getElevation() {
		return elevation;
	}

	public void setElevation(float elevation) {
		this.elevation = elevation;
	}

	public float getUpDist() {
		return upDist;
	}

	public float getDownDist() {
		return downDist;
	}

	public float getMaxEle() {
		return maxEle;
	}

	public float getMinEle() {
		return minEle;
	}

	public int getKmflag() {
		return kmflag;
	}

	public long getOfftime() {
		return offTime;
	}

	public long getPauseTime() {
		return pauseTime;
	}

	public long getSportTime() {
		return sportTime;
	}

	public void setSportTime(long sportTime) {
		this.sportTime = sportTime;
	}

	/**
	 * Straight points carry no flag in their JSON and read as NORMAL.
	 */
	public TrackPointType getTurnFlag() {
		return turnFlag;
	}

	public void setTurnFlag(TrackPointType turnFlag) {
		this.turnFlag = turnFlag;
	}

	public String getRoadBook() {
		return roadBook;
	}

	public void setRoadBook(String roadBook) {
		this.roadBook = roadBook;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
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

	public GEOaddress getGeo() {
		return geo;
	}

	public void setGeo(GEOaddress geo) {
		this.geo = geo;
	}

	public ArrayList<Media> getMedias() {
		if (medias == null)
			medias = new ArrayList<Media>();
		return medias;
	}

	public boolean hasMedias() {
		return medias != null && !medias.isEmpty();
	}
}
