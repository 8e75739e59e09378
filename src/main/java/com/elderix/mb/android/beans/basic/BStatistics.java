/*
 * Keeps one user's running sport totals (burn, distance, climbs, pause, sport, offline and total
 * time), the first and last activity times, and several collections created on first read. Most
 * sum setters add their argument to the stored total rather than replace it, so each track's
 * figures should be passed in only once. setMaxAvStat swaps one type's earlier contribution for a
 * newer StatTrack, using the entry held in statisticsTracks, and getAVS derives an average speed
 * from the totals.
 */
package com.elderix.mb.android.beans.basic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 用户统计信息类需要全盘集中统计的类
 */
public class BStatistics {
	public static String TAG = "com.elderix.beans.Statistics";
	public static String dTAG = "com.elderix";
	protected int userId;
	// 第一次运动时间
	protected long firstTime = 0l;
	// 最近一次运动时间
	protected long lastTime = 0l;
	// 已绑定同步的SvrNo
	protected List<Integer> existedSvrNos;
	protected HashMap<String, ArrayList<Integer>> categoryList;// 分类列表
	// 总耗量
	protected float sumBurn = 0;
	// 累计上升距离
	protected float sumeUpDist = 0;
	// 累计下坡距离
	protected float sumeDownDist = 0;
	// 最高时速
	protected float sumTopSpeed = 0;
	// 累计距离
	protected float sumDist = 0;
	// 累计暂停时间
	protected long sumPause = 0;
	// 累计运动时间
	protected long sumSportTime = 0;
	// 累计离线时间
	protected long sumOffTime = 0;
	// 累计总时间
	protected long sumTotalTime = 0;
	// 累计爬升
	protected float sumUpDist = 0;
	// 累计下坡
	protected float sumDownDist = 0;
	//最高海拔、最低海拔值
	protected float maxEle = 0;
	protected float minEle = 0;
	// 最后信息时间
	protected long lastGeo = 0;
	// 最后添加的轨迹
	protected int lastTrackId = 0;
	protected List<CItem> typeUsedLst;
	/**
	 * Keyed by a StatTrack's type value, which is how setMaxAvStat looks entries up; the getter
	 * creates an empty map on first use.
	 */
	protected ConcurrentHashMap<Integer, TypeStatistics> statisticsTracks;// 按类型统计轨迹信息
	protected TypeStatistics lastStrack;
	protected int cnt;
	protected HashMap<Integer, GPItem> gpList;

	public float getSumUpDist() {
		return sumUpDist;
	}

	public float getSumDownDist() {
		return sumDownDist;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public float getSumCost() {
		return sumBurn;
	}

	/**
	 * Adds to the total instead of replacing it: two calls with 5 on a fresh object give 10. The
	 * other setSum* methods here work the same way, except setSumDist, which overwrites.
	 */
	public void setSumCost(float _sumCost) {
		this.sumBurn += _sumCost;
	}

	/**
	 * In this class sumeUpDist and sumeDownDist change only through setMaxAvStat, apart from
	 * sumUpDist and sumDownDist.
	 */
	public float getSumeUpDist() {
		return sumeUpDist;
	}

	public float getSumeDownDist() {
		return sumeDownDist;
	}

	public void setSumDownDist(float _sumDownDist) {
		this.sumDownDist += _sumDownDist;
	}

	public float getSumTopSpeed() {
		return sumTopSpeed;
	}

	/**
	 * Adds rather than keeping a maximum, and setMaxAvStat leaves this total alone.
	 */
	public void setSumTopSpeed(float _sumTopSpeed) {
		this.sumTopSpeed += _sumTopSpeed;
	}

	public long getSumPause() {
		return sumPause;
	}

	public void setSumPause(long _sumPause) {
		this.sumPause += _sumPause;
	}

	public long getSumSportTime() {
		return sumSportTime;
	}

	public void setSumSportTime(long _sumSportTime) {

		this.sumSportTime += _sumSportTime;
	}

	public long getSumOffTime() {
		return sumOffTime;
	}

	public void setSumOffTime(long _sumOffTime) {
		this.sumOffTime += _sumOffTime;
	}

	public long getSumTotalTime() {
		return sumTotalTime;
	}

	public void setSumTotalTime(long _sumTotalTime) {
		this.sumTotalTime += _sumTotalTime;
	}

	/**
	 * Created on the first call and then reused, so callers can add items straight into the
	 * returned list.
	 */
	public List<CItem> getTypeUsedLst() {
		if (this.typeUsedLst == null)
			this.typeUsedLst = new ArrayList<CItem>();
		return typeUsedLst;
	}

	public void setTypeUsedLst(List<CItem> typeUsedLst) {
		this.typeUsedLst = typeUsedLst;
	}

	public long getLastTime() {
		return lastTime;
	}

	public void setLastTime(long lTime) {
		// Keeps the later of the stored and given times: stored 1000 and given 900 leaves 1000,
		// while given 1200 stores 1200.
		lastTime = lastTime >= lTime ? lastTime : lTime;
	}

	public long getFirstTime() {
		return firstTime;
	}

	public void setFirstTime(long stime) {
		// A zero firstTime counts as unset, so any call while it is 0 takes stime; after that the
		// smaller value wins. For example 0 then 500 gives 500, then 300 gives 300, then 800
		// leaves 300.
		firstTime = firstTime != 0 && firstTime <= stime ? firstTime : stime;
	}

	public ConcurrentHashMap<Integer, TypeStatistics> getStatisticsTracks() {
		if (this.statisticsTracks == null)
			this.statisticsTracks = new ConcurrentHashMap<Integer, TypeStatistics>();
		return statisticsTracks;
	}

	public void setStatisticsTracks(ConcurrentHashMap<Integer, TypeStatistics> _statisticsTracks) {
		this.statisticsTracks = _statisticsTracks;
	}

	public int getCnt() {
		return cnt;
	}

	public void setCnt(int cnt) {
		this.cnt = cnt;
	}

	/**
	 * If statisticsTracks already holds a StatTrack for this type, its sums are subtracted before
	 * the new track's are added. For example, sumDist 40 with an old track of 10 and a new one of
	 * 15 becomes 45. Only the totals change here; the map entry, sumTopSpeed and the elevation
	 * fields stay as they are, and a null argument does nothing.
	 */
	public void setMaxAvStat(StatTrack maxAvTrack) {// 用新的同类型统计替换已有的统计值
		if (maxAvTrack != null) {
			TypeStatistics stt = this.getStatisticsTracks().get(maxAvTrack.getType());
			if (stt != null && stt.getStatTrack() != null) {
				StatTrack st = stt.getStatTrack();
				sumBurn -= st.getSumBurn();
				sumeUpDist -= st.getSumEup();
				sumeDownDist -= st.getSumEdown();
				sumPause -= st.getSumPause();
				sumSportTime -= st.getSumSportTime();
				sumOffTime -= st.getSumOff();
				sumTotalTime -= st.getSumTotalTime();
				sumDist -= st.getSumDist();
				sumUpDist -= st.getSumUpDist();
				sumDownDist -= st.getSumDownDist();
			}
			sumBurn += maxAvTrack.getSumBurn();
			sumeUpDist += maxAvTrack.getSumEup();
			sumeDownDist += maxAvTrack.getSumEdown();
			sumPause += maxAvTrack.getSumPause();
			sumSportTime += maxAvTrack.getSumSportTime();
			sumOffTime += maxAvTrack.getSumOff();
			sumTotalTime += maxAvTrack.getSumTotalTime();
			sumDist += maxAvTrack.getSumDist();
			sumUpDist += maxAvTrack.getSumUpDist();
			sumDownDist += maxAvTrack.getSumDownDist();
		}
	}

	public float getSumDist() {
		return sumDist;
	}

	/**
	 * Overwrites, unlike the other sum setters, whereas setMaxAvStat adjusts this value by
	 * difference.
	 */
	public void setSumDist(float sumDist) {
		this.sumDist = sumDist;
	}

	public TypeStatistics getLastStrack() {
		if (this.lastStrack == null) {
			this.lastStrack = new TypeStatistics();
		}
		return lastStrack;
	}

	public void setLastStrack(TypeStatistics lastStrack) {
		this.lastStrack = lastStrack;
	}

	public HashMap<String, ArrayList<Integer>> getCategoryList() {
		if (categoryList == null) {
			categoryList = new HashMap<String, ArrayList<Integer>>();
		}
		return categoryList;
	}

	public void setCategoryList(HashMap<String, ArrayList<Integer>> categoryList) {
		this.categoryList = categoryList;
	}

	public HashMap<Integer, GPItem> getGpList() {
		if (gpList == null)
			gpList = new HashMap<Integer, GPItem>();
		return gpList;
	}

	public void setGpList(HashMap<Integer, GPItem> gpList) {
		this.gpList = gpList;
	}

	public float getAVS() {
		// 3600 times distance over sport time, or 0 when sport time is not positive, which avoids
		// a division by zero; distance 10 over 1800 gives 20.
		return getSumSportTime() > 0 ? (float) 3600 * getSumDist() / getSumSportTime() : 0;
	}

	public List<Integer> getExistedSvrNos() {
		if(this.existedSvrNos ==null) existedSvrNos = new ArrayList<Integer>();
		return existedSvrNos;
	}

	public void setExistedSvrNos(List<Integer> existedSvrNos) {
		this.existedSvrNos = existedSvrNos;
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

	public long getLastGeo() {
		return lastGeo;
	}

	public void setLastGeo(long lastGeo) {
		this.lastGeo = lastGeo;
	}

	public int getLastTrackId() {
		return lastTrackId;
	}

	public void setLastTrackId(int lastTrackId) {
		// Keeps the highest id seen: stored 7 and given 5 leaves 7, while given 9 stores 9.
		this.lastTrackId = lastTrackId <= this.lastTrackId?this.lastTrackId :lastTrackId;
	}

}
