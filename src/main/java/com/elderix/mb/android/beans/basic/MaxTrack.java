/*
 * Records personal bests for one activity type: each setter except setType and setMaxMinEle keeps
 * the larger of the stored and given value, so updates can arrive in any order. seteDownDist
 * compares magnitudes. The up, down and elevation setters also drop zero, negative, NaN and
 * infinite input. The minimum elevation treats 0 as unset and keeps the smallest positive value.
 */
package com.elderix.mb.android.beans.basic;

/**
 * 个人最高纪录
 */
public class MaxTrack {

	private int type;
	private float dist = 0; // 距离
	private float eUpDist = 0; // 有效爬升距离
	private float eDownDist = 0;// 有效下坡距离
	private float topSpeed = 0; // 最快速度
	private long pause = 0;// 最长暂停时间
	private long sportTime = 0; // 最大用时
	private long offTime = 0; // 最长停时
	private long toTalTime = 0; // 最长总时
	private float maxR = 0;// 最大半径
	private float avSpeed = 0;// 平均速度
	private float upDist;
	private float downDist;
	private float maxEle;
	private float minEle;

	public float getDist() {
		return dist;
	}

	public void setDist(float dist) {
		if (dist > this.dist)
			this.dist = dist;
	}

	public float geteUpDist() {
		return eUpDist;
	}

	public void seteUpDist(float eUpDist) {
		if (eUpDist > this.eUpDist)
			this.eUpDist = eUpDist;
	}

	public float geteDownDist() {
		return eDownDist;
	}

	public void seteDownDist(float eDownDist) {
		// Takes the magnitude, so -120 and 120 both count as 120, and the stored value is never
		// negative.
		if (Math.abs(eDownDist) > this.eDownDist)
			this.eDownDist = Math.abs(eDownDist);
	}

	public float getTopSpeed() {
		return topSpeed;
	}

	public void setTopSpeed(float topSpeed) {
		if (topSpeed > this.topSpeed)
			this.topSpeed = topSpeed;
	}

	public long getPause() {
		return pause;
	}

	public void setPause(long pause) {
		if (pause > this.pause)
			this.pause = pause;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getSportTime() {
		return sportTime;
	}

	public void setSportTime(long sportTime) {
		if (sportTime > this.sportTime)
			this.sportTime = sportTime;
	}

	public long getOffTime() {
		return offTime;
	}

	public void setOffTime(long offTime) {
		if (offTime > this.offTime)
			this.offTime = offTime;
	}

	public float getMaxR() {
		return maxR;
	}

	public void setMaxR(float maxR) {
		if (maxR > this.maxR)
			this.maxR = maxR;
	}

	public float getAvSpeed() {
		return avSpeed;
	}

	public void setAvSpeed(float avSpeed) {
		if (avSpeed > this.avSpeed)
			this.avSpeed = avSpeed;
	}

	public long getTotalTime() {
		return toTalTime;
	}

	public void setTotalTime(long toTalTime) {
		if (toTalTime > this.toTalTime)
			this.toTalTime = toTalTime;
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

	/**
	 * Filters NaN and infinity first; an infinite value would otherwise become a record that no
	 * later value could beat.
	 */
	public void setUpDist(float upDist) {
		if (Float.isInfinite(upDist) || Float.isNaN(upDist))
			return;
		if (upDist <= 0)
			return;
		if (upDist > this.upDist) {
			this.upDist = upDist;
		}
	}

	public void setDownDist(float downDist) {
		if (Float.isInfinite(downDist) || Float.isNaN(downDist))
			return;
		if (downDist <= 0)
			return;
		if (downDist > this.downDist) {
			this.downDist = downDist;
		}
	}

	public void setMaxEle(float maxEle) {
		if (Float.isInfinite(maxEle) || Float.isNaN(maxEle))
			return;
		if (maxEle <= 0)
			return;
		if (maxEle > this.maxEle) {
			this.maxEle = maxEle;
		}
	}

	/**
	 * Despite its name, this sets only minEle: stored 0 with input 350 gives 350, then 200 gives
	 * 200, then 500 leaves 200.
	 */
	public void setMaxMinEle(float minEle) {
		if (Float.isInfinite(minEle) || Float.isNaN(minEle))
			return;
		if (minEle <= 0)
			return;
		// 0 表示尚未记录
		if (this.minEle == 0 || minEle < this.minEle) {
			this.minEle = minEle;
		}
	}

}
