package com.elderix.mb.android.utils.server;

/**
 * Paths are relative and begin with "/"; only SECURITY_INVALIDE also carries "/mb". The fields are
 * not final, so any code can reassign them at runtime. Some constants share a path: ACT_P_IMPORT
 * and ACT_G_FIND_BY_ID are both "/activity/", GRP_G_LIST and GRP_G_NEARBY_LIST are both
 * "/group/list", and USER_P_USER_STAT and USER_G_USER_STAT are both "/user/statistics". Changing
 * one of a pair does not change the other.
 */
public class RestMethods {

	//===========================
	// Activity Interface
	//===========================

	/**
	 * Import One Activity
	 */
	public static String ACT_P_IMPORT = "/activity/";

	/**
	 * Add Members to Activity
	 */
	public static String ACT_P_ADD_MEMBER = "/activity/addmember";

	/**
	 * Delete Members from Activity
	 */
	public static String ACT_P_DEL_MEMBER = "/activity/delmember";

	/**
	 * Update Roodbook
	 */
	public static String ACT_P_UPDATE_ROODBOOK = "/activity/roadbook";
	/**
	 * get activity page from server
	 */
	public static String ACT_G_LIST = "/activity/list";

	/**
	 * Find Activity by ID
	 */
	public static String ACT_G_FIND_BY_ID = "/activity/";

	/**
	 * Whether the member has an activity
	 */
	public static String ACT_G_IS_MEMBER_HAS_ACT = "/activity/isMemberHasAct";

	/**
	 * Upload activity album
	 */
	public static String ACT_P_UPLOAD_ALBUM = "/activity/album";

	//===========================
	// User Interface
	//===========================
	/**
	 * find all user;
	 */
	public static String USER_G_LIST = "/user/list";

	/**
	 * Query user by id
	 */
	public static String USER_G_FIND_BY_ID = "/user/";

	/**
	 * Find user by account
	 */
	public static String USER_G_FIND_BY_ACCOUNT = "/account/";

	/**
	 * Update user
	 */
	public static String USER_P_UPDATE = "/user/update";

	/**
	 * Register a user
	 */
	public static String USER_P_REGIST = "/security/regist";

	/**
	 * User login
	 */
	public static String USER_P_USER_LOGIN = "/security/login";

	/**
	 * Upload user statistics
	 */
	public static String USER_P_USER_STAT = "/user/statistics";

	/**
	 * get User statistics status
	 */
	public static String USER_G_USER_STAT_STATUS = "/user/statistics/status";

	/**
	 * get User statistics
	 */
	public static String USER_G_USER_STAT = "/user/statistics";

	/**
	 * Upload user album
	 */
	public static String USER_P_UPLOAD_ALBUM = "/user/album";

	/**
	 * get all Member
	 */
	public static String GROUP_G_MEMBER_LIST = "/user/groupusers";

	// ===========================
	// Track Interface
	// ===========================
	/**
	 * page search for track
	 */
	public static String TRACK_G_LIST = "/track/list";
	/**
	 * find track by id
	 */
	public static String TRACK_G_FIND_BY_ID = "/track/";
	/**
	 * Import One Track
	 */
	public static String TRACK_P_IMPORT = "/track/";

	/**
	 * Upload track file
	 */
	public static String TRACK_P_UPLOAD_FILE = "/track/file";

	/**
	 * Update Track Status
	 */
	public static String TRACK_P_UPDATE_STATUS = "/track/status";

	// ===========================
	// Location Share
	// ===========================

	/**
	 * post share location
	 */
	public static String LIVE_P_SHARE_LOCATION = "/sharelocation/";

	/**
	 * get share location list
	 */
	public static String LIVE_G_SHARE_LIST = "/sharelocation/list";

	// ===========================
	// Group Interface
	// ===========================

	/**
	 * Import One Group
	 */
	public static String GRP_P_IMPORT = "/group/";

	/**
	 * Add Members to a Group
	 */
	public static String GRP_P_ADD_MEMBER = "/group/addmember";
	/**
	 * Delete Members from a Group
	 */
	public static String GRP_P_DEL_MEMBER = "/group/delmember";

	/**
	 * Group list
	 */
	public static String GRP_G_LIST = "/group/list";

	/**
	 * Fetch nearBy Groups
	 */
	public static String GRP_G_NEARBY_LIST = "/group/list";

	/**
	 * GET ONE Group
	 */
	public static String GRP_G_FIND_BY_ID = "/group/";

	/**
	 * Whether the member has a group
	 */
	public static String GRP_G_IS_MEMBER_HAS_GRP = "/group/isMemberHasGrp";

	/**
	 * get All Member
	 */
	public static String GRP_G_MEMBER_LIST = "/user/grpusers";

	/**
	 * Upload group album
	 */
	public static String GRP_P_UPLOAD_ALBUM = "/group/album";

	/**
	 * Update account Status
	 */
	public static String SECURITY_INVALIDE = "/mb/security/invalid";

	//post message;
	public static String NOTE_P_IMPORT = "/note/";
	
	//GET MESSAGE!!
	public static String NOTE_G_LIST = "/note/list";
	
	
	/**
	 * Get one note by id. This is the same path as NOTE_P_IMPORT, and "/note/reply/" (used by
	 * NOTEMSG_P_IMPORT and NOTEMSG_G_FIND_BY_ID) begins with it. Renaming "/note/" therefore means
	 * updating every NOTE and NOTEMSG path together.
	 */
	public static String NOTE_G_FIND_BY_ID = "/note/";

	//delete message by id
	public static String NOTE_P_DEL = "/note/del";
	
	//reply message;
	public static String NOTEMSG_P_IMPORT = "/note/reply/";
	
	//reply list
	public static String NOTEMSG_G_LIST = "/note/reply/list";
	
	//get by id
	public static String NOTEMSG_G_FIND_BY_ID = "/note/reply/";
	
	//del by id
	public static String NOTEMSG_P_DEL = "/note/reply/del";
	
	
}
