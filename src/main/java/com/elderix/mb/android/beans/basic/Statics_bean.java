/*
 * Holds one track's summary values as plain fields, filled either one field at a time through
 * setters or in one step from a Track_bean. Setters store values exactly as given, with no range
 * or finiteness checks, and getters return them unchanged. Its fields cover distance, elevation,
 * speed, timing, burn and identity data for a single track, whereas StatTrack holds totals across
 * many.
 */
package com.elderix.mb.android.beans.basic;

import unnamed.RecordStatus;

public class Statics_bean {
	private int trackid;
	private String name;
	private float dist=0;
	private float eUpDist=0;
	private float eDownDist=0;
	private float  topSpeed = 0;
	private int userid;
	private long pause=0;
	private int type;
	private long sportTime;
	private int isCheckedIn;
	/**
	 * New instances start in RecordStatus.PENING; the copy constructor overwrites this with the
	 * track's status, while the no-arg constructor keeps it.
	 */
	private RecordStatus status = RecordStatus.PENING;
	private long offTime;
	private float maxR;
	private float avs;
	private float tavs;
	private long startTime;
	private long endTime;
	private float burn;
	private long lastdbTime;
	private long totalTime ;
	private String creator;
	private String src;
	private int svrNo;
	private float upDist;
	private float downDist;
	private float maxEle;
	private float minEle;
	private long kmTime;
	/**
	 * Leaves every field at its default: zeros, null strings and the PENING status.
	 */
	public Statics_bean() {
		
	}
	/**
	 * A null track leaves the same defaults as the no-arg constructor. Some source getters have
	 * names that differ from the target fields: svrNo comes from getSvrNumber, dist from
	 * getDistance and pause from getPauseTime.
	 */
	public Statics_bean(Track_bean tb ) {
		if(tb != null){
			this.svrNo = tb.getSvrNumber();
			this.trackid = tb.getTrackId();
			this.name = tb.getName();
			this.dist = tb.getDistance();
			this.eUpDist =tb.geteUpDist();
			this.eDownDist=tb.geteDownDist();
			this.topSpeed =  tb.getTopSpeed();
			this.userid = tb.getUserid();
			this.pause = tb.getPauseTime();
			// The type is stored as its int value; getType() must not return null here, or toInt()
			// throws a NullPointerException.
			this.type = tb.getType().toInt();
			this.sportTime = tb.getSportTime();
			this.isCheckedIn = tb.getIsCheckedIn();
			this.status = tb.getStatus();
			this.offTime = tb.getOffTime();
			this.maxR = tb.getMaxR();
			this.avs = tb.getAvs();
			this.tavs = tb.getTavs();
			this.startTime = tb.getStartTime();
			this.endTime =tb.getEndTime();
			this.burn = tb.getBurn();
			this.lastdbTime = tb.getLastdbTime();
			this.totalTime =  tb.getTotalTime();
			this.creator = tb.getCreator();
			this.src = tb.getSrc();
			this.upDist = tb.getUpDist();
			this.downDist = tb.getDownDist();
			this.maxEle = tb.getMaxEle();
			this.minEle = tb.getMinEle();
			this.kmTime = tb.getKmTime();
		}
	}
	
	public int getTrackid() {
		return trackid;
	}
	public void setTrackid(int trackid) {
		this.trackid = trackid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public float getDist() {
		return dist;
	}
	public void setDist(float dist) {
		this.dist = dist;
	}
	public float geteUpDist() {
		return eUpDist;
	}
	public void seteUpDist(float eUpDist) {
		this.eUpDist = eUpDist;
	}
	public float geteDownDist() {
		return eDownDist;
	}
	public void seteDownDist(float eDownDist) {
		this.eDownDist = eDownDist;
	}
	public float getTopSpeed() {
		return topSpeed;
	}
	public void setTopSpeed(float topSpeed) {
		this.topSpeed = topSpeed;
	}
	public int getUserid() {
		return userid;
	}
	public void setUserid(int userid) {
		this.userid = userid;
	}
	public long getPause() {
		return pause;
	}
	public void setPause(long pause) {
		this.pause = pause;
	}
	public int getType() {
		return type;
	}
	/**
	 * type holds the int value rather than the enum, so callers set it with the same numbering
	 * that toInt() produces.
	 */
	public void setType(int type) {
		this.type = type;
	}
	public long getSportTime() {
		return sportTime;
	}
	public void setSportTime(long sportTime) {
		this.sportTime = sportTime;
	}
	public int getIsCheckedIn() {
		return isCheckedIn;
	}
	public void setIsCheckedIn(int isCheckedIn) {
		this.isCheckedIn = isCheckedIn;
	}
	public RecordStatus getStatus() {
		return status;
	}
	/**
	 * May be set to null, in which case getStatus returns null instead of the PENING default.
	 */
	public void setStatus(RecordStatus status) {
		this.status = status;
	}
	public long getOffTime() {
		return offTime;
	}
	public void setOffTime(long offTime) {
		this.offTime = offTime;
	}
	public float getMaxR() {
		return maxR;
	}
	public void setMaxR(float maxR) {
		this.maxR = maxR;
	}
	public float getAvs() {
		return avs;
	}
	public void setAvs(float avs) {
		this.avs = avs;
	}
	public float getTavs() {
		return tavs;
	}
	public void setTavs(float tavs) {
		this.tavs = tavs;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public long getEndTime() {
		return endTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public float getBurn() {
		return burn;
	}
	public void setBurn(float burn) {
		this.burn = burn;
	}
	public long getLastdbTime() {
		return lastdbTime;
	}
	public void setLastdbTime(long lastdbTime) {
		this.lastdbTime = lastdbTime;
	}
	public long getTotalTime() {
		return totalTime;
	}
	public void setTotalTime(long totalTime) {
		this.totalTime = totalTime;
	}
	public String getCreator() {
		return creator;
	}
	public void setCreator(String creator) {
		this.creator = creator;
	}
	public String getSrc() {
		return src;
	}
	public void setSrc(String src) {
		this.src = src;
	}
	public int getSvrNo() {
		return svrNo;
	}
	public void setSvrNo(int svrNo) {
		this.svrNo = svrNo;
	}
	public float getUpDist() {
		return upDist;
	}
	public void setUpDist(float upDist) {
		this.upDist = upDist;
	}
	public float getDownDist() {
		return downDist;
	}
	public void setDownDist(float downDist) {
		this.downDist = downDist;
	}
	public float getMaxEle() {
		return maxEle;
	}
	public void setMaxEle(float maxEle) {
		this.maxEle = maxEle;
	}
	public float getMinEle() {
		return minEle;
	}
	public void setMinEle(float minEle) {
		this.minEle = minEle;
	}

	public long getKmTime() {
		return kmTime;
	}

	/**
	 * kmTime is filled from getKmTime in the copy constructor and otherwise changes only here.
	 */
	public void setKmTime(long kmTime) {
		this.kmTime = kmTime;
	}

}
