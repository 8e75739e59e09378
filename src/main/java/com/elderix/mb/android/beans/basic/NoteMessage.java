package com.elderix.mb.android.beans.basic;

/**
 * A reply to a forum note, as the server sends and receives it in JSON. Names and types follow
 * Note where they overlap.
 */
public class NoteMessage {
	private int id;
	private int parentId;// 0 表示直接回复帖子
	private int noteId;
	private int noteOwnerId;
	private int cateOwnerId;
	private int userId;
	private String userName;
	private String userAlbum;// 用户头像
	private String title;
	private String body;
	private long created;// 创建时间
	private String lastEditBy;// body改动者名称

	public int getId() {
		return id;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public void setNoteId(int noteId) {
		this.noteId = noteId;
	}

	public void setNoteOwnerId(int noteOwnerId) {
		this.noteOwnerId = noteOwnerId;
	}

	public void setCateOwnerId(int cateOwnerId) {
		this.cateOwnerId = cateOwnerId;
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

	public String getUserAlbum() {
		return userAlbum;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public long getCreated() {
		return created;
	}

	public void setLastEditBy(String lastEditBy) {
		this.lastEditBy = lastEditBy;
	}
}
