/*
 * Holds a flat copy of a track's identifiers and computed statistics (distances, elevation,
 * speeds, times, burn), taken from a Track_bean when the copying constructor runs. Primitive
 * values are copied once, so later changes to the track do not reach this bean. After that, values
 * are read and overwritten through getter/setter pairs. Several of these are aliases over one
 * field, such as getOname and getName, or getOtotalTime and getTotalTime. Total time and the
 * pause-inclusive average speed can be filled only by the copying constructor.
 */
package com.elderix.mb.android.beans.basic;

import unnamed.TrackStatus;

/**
 * Snapshot of a track's statistics, copied from a {@link Track_bean}.
 */
public class Copy_2_of_Statics_bean {
	
	//calculated data
	private float odist = 0;//描点累计距离
	/**
	 * Elevation-based climb, kept apart from oUpDist: the constructor fills this one from
	 * geteUpDist and oUpDist from getUpDist, so swapping them mixes up two different measures.
	 */
	private float oeUpDist = 0;
    private float oeDownDist = 0;//描点海拔累计降
    private float otopSpeed = 0;//最高速度
    private long opause = 0;//暂停时间
    /**
     * Stays PENING when the bean is built empty or from a null track, since only the copying
     * constructor with a non-null track overwrites it.
     */
    private TrackStatus ostatus = TrackStatus.PENING;
    private long ooffTime;//脱机时间
    private float omaxR;//脱机时的最大半径
    private float oAVS;//平均速度
    private float otAVS;//包括暂停时间的平均速度
    private long ostartTime;
    private long oendTime;
    private float oburn;
    private long olastdbTime;
    private long ototalTime;
    
    /**
     * Server number copied from getSvrNumber and exposed through getSvrNo/setSvrNo.
     */
    private int oSvrNo;
	private int otrackid;
    private String oname;
    private int otype;
    private long osportTime;
    private int ouserid;
    private int oisCheckedIn;
    private String oCreator;
    private String oSrc;
    private float oUpDist;// up distance
    private float oDownDist;
    private float oMaxEle;//max elevation
    private float oMinEle; //min elevation
    private long oKmTime;

	/**
	 * build an empty bean
	 */
	public Copy_2_of_Statics_bean(){
		
	}
	/**
	 * copy data from track to this bean.
	 * @param t
	 */
    public Copy_2_of_Statics_bean(Track_bean t){
    	// A null track is not an error: every field keeps its declared default, which is 0 for
    	// numbers, null for the strings, and PENING for status.
    	if(t!= null) {
    		oSvrNo = t.getSvrNumber();
    		otrackid = t.getTrackId();
    		oname = t.getName();
    		odist = t.getDistance();
    		oeUpDist = t.geteUpDist();
    		oeDownDist = t.geteDownDist();
    		otopSpeed = t.getTopSpeed();
    		ouserid = t.getUserid();
    		opause = t.getPauseTime();
    		// The track's type is reduced to a plain int here; getType later boxes it back into an
    		// Integer.
    		otype = t.getType().toInt();
    		osportTime =t.getSportTime();
    		oisCheckedIn = t.getIsCheckedIn();
    		ostatus = t.getStatus();
    		ooffTime = t.getOffTime();
    		omaxR = t.getMaxR();
    		oAVS = t.getAvs();
    		otAVS = t.getTavs();
    		ostartTime = t.getStartTime();
    		oendTime =  t.getEndTime();
    		oburn = t.getBurn();
    		olastdbTime = t.getLastdbTime();
    		// ototalTime is assigned only on this line, so an empty bean always reports a total
    		// time of 0.
    		ototalTime = t.getTotalTime();
    		
    		oCreator = t.getCreator();
    		oSrc = t.getSrc();
    		oUpDist = t.getUpDist();
    		oDownDist = t.getDownDist();
    		oMaxEle = t.getMaxEle();
    		oMinEle = t.getMinEle();
    		oKmTime = t.getKmTime();
    		
    	}
    }
    
	/**
	 * The O-prefixed getters return the same fields as the plain-named accessors further down. For
	 * example, getOdist and getDistance both read odist.
	 */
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
	
    /** 
     *  Name
     */
    public String getName(){
        return oname;
    }
    /** 
     *  Name
     */
    public void setName(String name){
        this.oname = name;
    }
    /** 
     *  type 运动类别
     */
    public Integer getType(){
        // The int field is autoboxed, so this never returns null, even for an empty bean (it
        // returns 0).
        return otype;
    }
    /** 
     *  Type
     */
    public void setType(Integer type){
        // The Integer is unboxed into an int field, so passing null throws NullPointerException.
        otype= type;
    }

    /** 
     *  弯曲距离
     */
    public float getDistance(){
        return odist;
    }
    /** 
     * 弯曲距离
     */
    public void setDistance(float dist){
        this.odist = dist;
    }



    /** 
     * 暂停时间
     */
    public void setPauseTime(long pause){
        // Writes the same field as setPause, so either setter changes what getOpause and getPause
        // return.
        opause = pause;
    }

	public int getUserid() {
		return ouserid;
	}
	public void setUserid(int userid) {
		this.ouserid = userid;
	}
	public int getIsCheckedIn() {
		return oisCheckedIn;
	}
	public void setIsCheckedIn(int isCheckedIn) {
		this.oisCheckedIn = isCheckedIn;
	}

	public float geteUpDist() {
		return oeUpDist;
	}
	public void seteUpDist(float eUpDist) {
		this.oeUpDist = eUpDist;
	}
	public float geteDownDist() {
		return oeDownDist;
	}
	public void seteDownDist(float eDownDist) {
		this.oeDownDist = eDownDist;
	}
	public float getTopSpeed() {
		return otopSpeed;
	}
	public void setTopSpeed(float topSpeed) {
		this.otopSpeed = topSpeed;
	}
	public TrackStatus getStatus() {
		return ostatus;
	}
	public void setStatus(TrackStatus status) {
		this.ostatus = status;
	}

	public long getOffTime() {
		return ooffTime;
	}
	public void setOffTime(long offTime) {
		this.ooffTime = offTime;
	}
	/**
	 * Reads omaxR, the same field getOmaxR returns. The constructor fills it from the track's
	 * getMaxR.
	 */
	public float getMaxRdist() {
		return omaxR;
	}
	public void setMaxRdist(float maxRdist) {
		this.omaxR = maxRdist;
	}
	/**
	 * avg sport speed 平均速度
	 * @return
	 */
	public float getAVS() {
		return oAVS;
	}
	public void setAVS(float avs) {
		this.oAVS = avs;
	}
	/**
	 * aggregate avg speed 所有的平均速度
	 * @return
	 */
	public float getTAVS() {
		// otAVS has no setter in this class, so it holds the track's getTavs value, or 0 for an
		// empty bean.
		return otAVS;
	}

	/**
	 * sport time 运动时间
	 * @return
	 */
	public long getSportTime() {
		return osportTime;
	}
	public void setSportTime(long sportTime) {
		this.osportTime = sportTime;
	}
	public long getPause() {
		return opause;
	}
	public void setPause(long pause) {
		this.opause = pause;
	}
	public int getTrackid() {
		return otrackid;
	}
	public void setTrackid(int trackid) {
		this.otrackid = trackid;
	}
	public long getStartTime() {
		return ostartTime;
	}
	/**
	 * set start time
	 */
	public void setStartTime(long startTime) {
		this.ostartTime = startTime;
	}
	/**
	 * get end time
	 * @return
	 */
	public long getEndTime() {
		return oendTime;
	}
	/**
	 * set end time
	 */
	public void setEndTime(long endTime) {
		this.oendTime = endTime;
	}
	
	/**
	 * get total time of this track.
	 * @return
	 */
	public long getTotalTime() {
		// Same value as getOtotalTime, as both read ototalTime.
		return ototalTime;
	}
	public float getBurn() {
		return oburn;
	}
	public void setBurn(float cost) {
		this.oburn = cost;
	}
	public long getLastdbTime() {
		return olastdbTime;
	}
	public void setLastdbTime(long lastdbTime) {
		this.olastdbTime = lastdbTime;
	}
	public long getOtotalTime() {
		return ototalTime;
	}
	
	public String getCreator() {
		return oCreator;
	}
	public void setCreator(String creator) {
		this.oCreator = creator;
	}
	
	public String getSrc() {
		return oSrc;
	}
	public void setSrc(String src) {
		this.oSrc = src;
	}
	public int getSvrNo() {
		return oSvrNo;
	}
	public void setSvrNo(int svrNo) {
		this.oSvrNo = svrNo;
	}
	/**
	 * get UpDist
	 * @return
	 */
	 public float getUpDist() {
			// Returns oUpDist, filled from the track's getUpDist. The elevation climb copied from
			// geteUpDist is returned by geteUpDist instead.
			return oUpDist;
	 }
	 /**
	  * @param upDist the upDist to set
	  */
	 public void setUpDist(float upDist) {
	        this.oUpDist = upDist;
	 }
	  /**
	   * @return the downDist
	   */
	 public float getDownDist() {
	        return oDownDist;
	 }
	/**
	 * @param downDist the downDist to set
	 */
	public void setDownDist(float downDist) {
	      this.oDownDist = downDist;
	}
	/**
	 * @return the maxEle
	 */
	public float getMaxEle() {
	      // Holds whatever the track's getMaxEle gave. Nothing here checks that it is at least
	      // oMinEle.
	      return oMaxEle;
	}
	/**
	 * @param maxEle the maxEle to set
	 */
	public void setMaxEle(float maxEle) {
	      this.oMaxEle = maxEle;
	}
	/**
	 * @return the minEle
	 */
	public float getMinEle() {
	      return oMinEle;
	 }
	 /**
	  * @param minEle the minEle to set
	  */
	public void setMinEle(float minEle) {
	      this.oMinEle = minEle;
	}
	/**
	 * Copied from the track's getKmTime and otherwise changed only through setKmTime.
	 */
	public long getKmTime() {
		return oKmTime;
	}
	public void setKmTime(long kmTime) {
		this.oKmTime = kmTime;
	}
	
	
}
