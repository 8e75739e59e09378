/*
 * Describes one attachment: its media kind, local path, comment, capture time, sharing status,
 * server path and thumbnail, and the local and server track numbers used to find its track.
 */
package com.elderix.mb.android.beans.basic;

import unnamed.ShareStatus;
import unnamed.MediaType;

/*附件：图片，视音频、表情。
 */
public class Media {
	private MediaType type;
	private String uri;// 本地文件路径
	private String cmt;// 批注
	private long time;// 拍摄时间
	/**
	 * Starts as NORMAL, but setStatus accepts null and getStatus then returns null.
	 */
	private ShareStatus status = ShareStatus.NORMAL; // 分享情况
	private String svrUri;// 服务器端路径
	private int trackId;// 反查轨迹用
	private int trackSvrNumber;// 反查轨迹用
	private String svrThumbUrl; //服务器缩略图路径
	
	public MediaType getType() {
		// A null type, whether it was never set or was set to null, reads back as PIC and is
		// stored, so later reads also see PIC.
		if (this.type == null)
			this.type = MediaType.PIC;
		return type;
	}

	public void setType(MediaType type) {
		this.type = type;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getComment() {
		return cmt;
	}

	public void setComment(String cmt) {
		this.cmt = cmt;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public ShareStatus getStatus() {
		return status;
	}

	public void setStatus(ShareStatus status) {
		this.status = status;
	}

	public String getSvrUri() {
		return svrUri;
	}

	public void setSvrUri(String svrUri) {
		this.svrUri = svrUri;
	}

	public int getTrackSvrNumber() {
		return trackSvrNumber;
	}

	public void setTrackSvrNumber(int trackSvrNumber) {
		this.trackSvrNumber = trackSvrNumber;
	}

	public int getTrackId() {
		return trackId;
	}

	public void setTrackId(int trackId) {
		this.trackId = trackId;
	}

	public String getSvrThumbUrl() {
		return svrThumbUrl;
	}

	public void setSvrThumbUrl(String svrThumbUrl) {
		this.svrThumbUrl = svrThumbUrl;
	}
}
