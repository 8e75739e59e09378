/*
 * Keeps one Track_bean, either a fresh one from the no-argument constructor or the one passed in,
 * and passes most reads and writes straight through to it. The Track_bean constructor copies the
 * bean's values once into the o fields, and no later call refreshes them, so comparing getOdist
 * with getDistance, for example, shows what changed since construction. With the no-argument
 * constructor, or a null bean, every snapshot field keeps its default and ostatus stays PENING.
 * Name, type, distance and the other setters that forward to the bean never touch the snapshot.
 */
package com.elderix.mb.android.beans.basic;

import unnamed.TrackStatus;
import unnamed.TrackType;

/**
 * Wraps a Track_bean. When built from one, it snapshots that bean's values into the o-prefixed
 * fields, while the unprefixed getters read the live bean. Each pair therefore gives the value at
 * construction and the current value. Up and down distance, elevations and km time are the
 * exception: their getters read the snapshot, which their setters write.
 */
public class CopyOfStatics_bean {
	// svr计算基值.
	private float odist = 0f;
	private float oeUpDist = 0f;
	private float oeDownDist = 0f;
	private float otopSpeed = 0f;
	private long opause = 0L;
	private TrackStatus ostatus = TrackStatus.PENING;
	/**
	 * The constructor replaces this with its argument when that argument is non-null. The
	 * reference is kept, not copied, so writes made here are seen by anyone else holding that
	 * bean, and their writes are seen here.
	 */
	private Track_bean tb = new Track_bean();
	private int oSvrNo;
	private int otrackid;
	private String oname;
	private int ouserid;
	private int otype;
	private long osportTime;
	private int oisCheckedIn;
	private long ooffTime;
	private float omaxR;
	private float oAVS;
	private float otAVS;
	private long ostartTime;
	private long oendTime;
	private float oburn;
	private long olastdbTime;
	private long ototalTime;
	private String oCreator;
	private String oSrc;
	private float oUpDist;
	private float oDownDist;
	private float oMaxEle;
	private float oMinEle;
	/**
	 * Held as a float although getKmTime and setKmTime use long. Values up to 16,777,216
	 * round-trip exactly, while larger ones come back rounded to the nearest float; for example,
	 * 16,777,217 reads back as 16,777,216.
	 */
	private float oKmTime;

	public int getOtrackid() {
		return otrackid;
	}

	public String getOname() {
		return oname;
	}

	public float getOdist() {
		return odist;
	}

	public float getOeUpDist() {
		return oeUpDist;
	}

	public float getOeDownDist() {
		return oeDownDist;
	}

	public float getOtopSpeed() {
		return otopSpeed;
	}

	public int getOuserid() {
		return ouserid;
	}

	public long getOpause() {
		return opause;
	}

	public int getOtype() {
		return otype;
	}

	public long getOsportTime() {
		return osportTime;
	}

	public int getOisCheckedIn() {
		return oisCheckedIn;
	}

	public TrackStatus getOstatus() {
		return ostatus;
	}

	public long getOoffTime() {
		return ooffTime;
	}

	public float getOmaxR() {
		return omaxR;
	}

	public float getoAVS() {
		return oAVS;
	}

	public float getotAVS() {
		return otAVS;
	}

	public long getOstartTime() {
		return ostartTime;
	}

	public long getOendTime() {
		return oendTime;
	}

	public float getOburn() {
		return oburn;
	}

	public long getOlastdbTime() {
		return olastdbTime;
	}

	public String getName() {
		return tb.getName();
	}

	public void setName(String name) {
		tb.setName(name);
		;
	}

	/**
	 * Converts the bean's TrackType back to its int code with toInt, the same mapping the
	 * constructor uses to fill otype.
	 */
	public Integer getType() {
		return tb.getType().toInt();
	}

	public void setType(Integer type) {
		// Unboxes the Integer, so a null argument throws NullPointerException before the bean is
		// touched. The int is then mapped to a TrackType by TrackType.valueOf.
		tb.setType(TrackType.valueOf(type.intValue()));
		;
	}

	public float getDistance() {
		return tb.getDistance();
	}

	public void setDistance(float dist) {
		tb.setDistance(dist);
	}

	public void setPauseTime(long pause) {
		// setPause already writes the bean's pause time, so this method and setPause have the same
		// effect. Both store the pause on the bean and leave opause at its snapshot value.
		this.setPause(pause);
		tb.setPauseTime(pause);
	}

	public int getUserid() {
		return tb.getUserid();
	}

	public void setUserid(int userid) {
		tb.setUserid(userid);
	}

	public int getIsCheckedIn() {
		return tb.getIsCheckedIn();
	}

	public void setIsCheckedIn(int isCheckedIn) {
		tb.setIsCheckedIn(isCheckedIn);
	}

	public float geteUpDist() {
		return tb.geteUpDist();
	}

	public void seteUpDist(float eUpDist) {
		tb.seteUpDist(eUpDist);
	}

	public float geteDownDist() {
		return tb.geteDownDist();
	}

	public void seteDownDist(float eDownDist) {
		tb.seteDownDist(eDownDist);
	}

	public float getTopSpeed() {
		return tb.getTopSpeed();
	}

	public void setTopSpeed(float topSpeed) {
		tb.setTopSpeed(topSpeed);
	}

	public TrackStatus getStatus() {
		return tb.getStatus();
	}

	public void setStatus(TrackStatus status) {
		tb.setStatus(status);
	}

	public long getOffTime() {
		return tb.getOffTime();
	}

	public void setOffTime(long offTime) {
		tb.setOffTime(offTime);
	}

	public float getMaxRdist() {
		return tb.getMaxR();
	}

	public void setMaxRdist(float maxRdist) {
		tb.setMaxR(maxRdist);
	}

	public float getAVS() {
		return tb.getAvs();
	}

	public float getTAVS() {
		return tb.getTavs();
	}

	public long getSportTime() {
		return tb.getSportTime();
	}

	public void setSportTime(long sportTime) {
		tb.setSportTime(sportTime);
	}

	public long getPause() {
		return tb.getPauseTime();
	}

	public long getDeltaPause() {
		return tb.getDeltaPause();
	}

	public void setPause(long pause) {
		tb.setPauseTime(pause);
	}

	public int getTrackid() {
		return tb.getTrackId();
	}

	public void setTrackid(int trackid) {
		tb.setTrackId(trackid);
	}

	public long getStartTime() {

		return tb.getStartTime();
	}

	public void setStartTime(long startTime) {
		tb.setStartTime(startTime);
	}

	public long getEndTime() {
		return tb.getEndTime();
	}

	public void setEndTime(long endTime) {
		tb.setEndTime(endTime);
	}

	/**
	 * This wrapper has no setter for total time, so it changes only through the bean itself, while
	 * ototalTime keeps the construction value.
	 */
	public long getTotalTime() {
		return tb.getTotalTime();
	}

	public float getBurn() {
		return tb.getBurn();
	}

	public void setBurn(float cost) {
		tb.setBurn(cost);
	}

	public long getLastdbTime() {
		return tb.getLastdbTime();
	}

	public void setLastdbTime(long lastdbTime) {
		tb.setLastdbTime(lastdbTime);
	}

	public long getOtotalTime() {
		return ototalTime;
	}

	public CopyOfStatics_bean() {
		super();
	}

	public CopyOfStatics_bean(Track_bean tbIn) {
		super();
		// A null bean is ignored. tb stays the fresh Track_bean from its initializer and all o
		// fields keep their defaults, so the live getters then read that empty bean.
		if (tbIn != null) {
			tb = tbIn;
			oSvrNo = tb.getSvrNumber();
			otrackid = tb.getTrackId();
			oname = tb.getName();
			odist = tb.getDistance();
			oeUpDist = tb.geteUpDist();
			oeDownDist = tb.geteDownDist();
			otopSpeed = tb.getTopSpeed();
			ouserid = tb.getUserid();
			opause = tb.getPauseTime();
			otype = tb.getType().toInt();
			osportTime = tb.getSportTime();
			oisCheckedIn = tb.getIsCheckedIn();
			ostatus = tb.getStatus();
			ooffTime = tb.getOffTime();
			omaxR = tb.getMaxR();
			oAVS = tb.getAvs();
			otAVS = tb.getTavs();
			ostartTime = tb.getStartTime();
			oendTime = tb.getEndTime();
			oburn = tb.getBurn();
			olastdbTime = tb.getLastdbTime();
			ototalTime = tb.getTotalTime();
			oCreator = tb.getCreator();
			oSrc = tb.getSrc();
			// These five values seed the fields that getUpDist, getDownDist, getMaxEle, getMinEle
			// and getKmTime return. Once the matching setter runs, the construction value is
			// overwritten and no copy of it remains.
			oUpDist = tb.getUpDist();
			oDownDist = tb.getDownDist();
			oMaxEle = tb.getMaxEle();
			oMinEle = tb.getMinEle();
			oKmTime = tb.getKmTime();
		}
	}

	public long getNonSportTime() {
		return tb.getNonSportTime();
	}

	public String getCreator() {
		return tb.getCreator();
	}

	public void setCreator(String creator) {
		tb.setCreator(creator);
	}

	public String getSrc() {
		return tb.getSrc();
	}

	public void setSrc(String src) {
		tb.setSrc(src);
	}

	public int getSvrNo() {
		return tb.getSvrNumber();
	}

	public void setSvrNo(int SvrNo) {
		tb.setSvrNumber(SvrNo);
	}

	public float getUpDist() {
		return oUpDist;
	}

	/**
	 * Track_bean works out up and down distance, elevations and km time from its last point and
	 * has no setters for them, so this and the setters below write the snapshot field, and their
	 * getters read it.
	 */
	public void setUpDist(float upDist) {
		this.oUpDist = upDist;
	}

	public float getDownDist() {
		return oDownDist;
	}

	public void setDownDist(float downDist) {
		this.oDownDist = downDist;
	}

	public float getMaxEle() {
		return oMaxEle;
	}

	public void setMaxEle(float maxEle) {
		this.oMaxEle = maxEle;
	}

	public float getMinEle() {
		return oMinEle;
	}

	public void setMinEle(float minEle) {
		this.oMinEle = minEle;
	}

	public long getKmTime() {
		// The cast drops any fraction toward zero.
		return (long) oKmTime;
	}

	public void setKmTime(long kmTime) {
		// The long is widened to float here, so any precision is lost when the value is stored,
		// not when it is read.
		oKmTime = kmTime;
	}

}
