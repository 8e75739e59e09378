/*
 * Exposes a local SQLite store through the content-provider interface. It covers tracks, geo
 * points, track-to-geo links and categories, and also defines the schema for users, groups,
 * activities and group membership. A static UriMatcher turns each incoming URI into a code, and
 * query, insert, delete and update switch on that code to pick a table. For item URIs, query,
 * delete and update also build an _id filter from the second path segment. One connection is
 * opened in onCreate, either through the nested helper or from a file under the configured SD
 * root, kept in a static field and handed out by getTracksDB. Changes are announced through the
 * content resolver, and cursors from query register for their own request URI so they can refresh.
 */
package com.elderix.mb.android.content_providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.utils.AppUtils;

import java.io.File;
import java.io.IOException;

public class TrackProvider extends ContentProvider {

	private static final String TAG = "com.elderix.TrackProvider";

	/**
	 * File name used both by the helper and, on the SD-card path, as the name appended to
	 * AppConfig.SD_ROOT_DIR.
	 */
	private static final String DATABASE_NAME = "tracks.db";

	/**
	 * Raising this makes the helper run onUpgrade, which drops and rebuilds every table; it only
	 * takes effect when the database is opened through the helper, not on the SD-card path.
	 */
	private static final int DATABASE_VERSION = 20;

	private static final String TABLE_TRACKS = "TRACKS";
	private static final String TABLE_GEOS = "GEOS";
	private static final String TABLE_TRACK_GEOS = "TRACK_GEOS";
	private static final String TABLE_USERS = "USERS";
	private static final String TABLE_GROUPS = "GROUPS";
	private static final String TABLE_CATEGORY = "CATEGORY";
	private static final String TABLE_ACTIVITY = "ACTIVITY";
	private static final String TABLE_MESSAGE = "MESSAGE";
	private static final String TABLE_GROUP_USER = "GROUP_USER";

	/**
	 * Single process-wide connection set by onCreate; null when opening failed, and every CRUD
	 * method uses it without reopening.
	 */
	private static SQLiteDatabase database;

	/**
	 * Returns the provider's own connection, so callers share the same database and transaction
	 * state that the provider methods use.
	 */
	public static SQLiteDatabase getTracksDB() {

		return database;

	}

	/**
	 * Each resource gets three codes: the collection path, a single row addressed by the trailing
	 * segment, and a "list" sub-path.
	 */
	private static final int CODE_TRACKS = 1;
	private static final int CODE_TRACK = 2;
	private static final int CODE_TRACKS_LIST = 3;

	private static final int CODE_GEOS = 4;
	private static final int CODE_GEO = 5;
	private static final int CODE_GEOS_LIST = 6;

	private static final int CODE_TRACK_GEOS = 7;
	private static final int CODE_TRACK_GEO = 8;
	private static final int CODE_TRACK_GEOS_LIST = 9;

	private static final int CODE_CATEGORY = 13;
	private static final int CODE_CATEGORY_ITEM = 14;
	private static final int CODE_CATEGORY_LIST = 15;

	private static final int CODE_USERS = 16;
	private static final int CODE_USER = 17;
	private static final int CODE_USERS_LIST = 18;

	private static final int CODE_GROUPS = 19;
	private static final int CODE_GROUP = 20;
	private static final int CODE_GROUPS_LIST = 21;

	private static final int CODE_ACTIVITIES = 22;
	private static final int CODE_ACTIVITY = 23;
	private static final int CODE_ACTIVITIES_LIST = 24;

	/**
	 * Column name constants are per table; several resolve to the same text (NAME, TYPE, STATUS,
	 * DESC, KEY_n) and are told apart only by the table whose DDL uses them.
	 */
	public static final String COL_ID = BaseColumns._ID;

	/**
	 * Present in every table, which the default sort order in query depends on.
	 */
	public static final String COL_LAST_UPDATE_TIME = "LAST_UPDATETIME";

	public static final String COL_TRACK_NAME = "NAME";

	public static final String COL_TRACK_COMMENT = "COMMENT";

	public static final String COL_TRACK_DESC = "DESC";

	public static final String COL_START_WP = "STARTWP";

	public static final String COL_LAST_WP = "LASTWP";

	public static final String COL_START_TIME = "START_TIME";

	public static final String COL_END_TIME = "END_TIME";

	public static final String COL_TRACK_CONTENT = "TRACK_CONTENT";

	public static final String COL_ROAD_BEARS = "ROADBEARS";

	public static final String COL_TRACK_USER_ID = "USERID";

	public static final String COL_DISTANCE = "DISTANCE";

	public static final String COL_EUP = "EUP";

	public static final String COL_EDOWN = "EDOWN";

	public static final String COL_TOP_SPEED = "TOPSPEED";

	public static final String COL_SPORT_TIME = "SPORT_TIME";

	public static final String COL_PAUSE_TIME = "PAUSE_TIME";

	public static final String COL_CHECKED_IN = "CHECKEDIN";

	public static final String COL_TRACK_STATUS = "STATUS";

	public static final String COL_TRACK_TYPE = "TYPE";

	public static final String COL_OFF_TIME = "OFF_TIME";

	public static final String COL_GPS_SPAN = "GPS_SPAN";

	public static final String COL_MAX_RDWP = "MAX_RDWP";

	public static final String COL_MAR_RD = "MAR_RD";

	public static final String COL_GEO_STATUS = "GEO_STATUS";

	public static final String COL_MD_WPS = "MD_WPS";

	public static final String COL_CALORIES = "CALORIES";

	public static final String COL_CREATOR = "CREATOR";

	public static final String COL_SRC = "SRC";

	public static final String COL_AV_STATUS = "AV_STATUS";

	public static final String COL_CREATE_TIME = "CREATE_TIME";

	public static final String COL_TRACK_5 = "TRACK_5";

	public static final String COL_TRACK_6 = "TRACK_6";

	public static final String COL_TRACK_7 = "TRACK_7";

	public static final String COL_TRACK_8 = "TRACK_8";

	public static final String COL_PARENT_ID = "PARENTID";

	public static final String COL_GEO_TYPE = "TYPE";

	public static final String COL_GEO_NAME = "NAME";

	public static final String COL_GEO_COMMENT = "COMMENT";

	/**
	 * SVRNUMBER, not this constant, is the server column that the DDL below actually creates.
	 */
	public static final String COL_SERVER_ID = "SVRID";

	public static final String COL_LAT = "LAT";

	public static final String COL_LON = "LON";

	public static final String COL_GEO_3 = "GEO_3";

	public static final String COL_GEO_4 = "GEO_4";

	public static final String COL_GEO_5 = "GEO_5";

	public static final String COL_GEO_6 = "GEO_6";

	public static final String COL_GEO_ID = "GEO_ID";

	public static final String COL_TRACK_ID = "TRACK_ID";

	public static final String COL_TRACK_GEO_TYPE = "TYPE";

	public static final String COL_TRACK_GEO_2 = "track_geo_2";

	public static final String COL_TRACK_GEO_3 = "track_geo_3";

	public static final String COL_TRACK_GEO_4 = "track_geo_4";

	public static final String COL_TRACK_GEO_5 = "track_geo_5";

	public static final String COL_TRACK_GEO_6 = "track_geo_6";

	public static final String COL_USERNAME = "USERNAME";

	public static final String COL_PASSWD = "PASSWD";

	public static final String COL_USER_LEVEL = "LEVEL";

	public static final String COL_USER_TYPE = "TYPE";

	public static final String COL_USER_SCORE = "SCORE";

	public static final String COL_USER_HONORS = "HONORS";

	public static final String COL_GENDER = "GENDA";

	public static final String COL_USER_LOCATION = "LOCATION";

	public static final String COL_MAIL = "MAIL";

	public static final String COL_BIRTHDAY = "BIRTHDAY";

	public static final String COL_ALBUM = "ALBUM";

	public static final String COL_USER_DESC = "DESC";

	public static final String COL_USER_GROUPS = "GROUPS";

	public static final String COL_SIGN = "SIGN";

	public static final String COL_USER_STATUS = "STATUS";

	public static final String COL_USER_KEY_1 = "KEY_USER_1";

	public static final String COL_USER_KEY_2 = "KEY_USER_2";

	public static final String COL_USER_KEY_3 = "KEY_USER_3";

	public static final String COL_USER_KEY_4 = "KEY_USER_4";

	public static final String COL_USER_KEY_5 = "KEY_USER_5";

	public static final String COL_USER_KEY_6 = "KEY_USER_6";

	public static final String COL_USER_KEY_7 = "KEY_USER_7";

	public static final String COL_GROUP_NAME = "NAME";

	public static final String COL_GROUP_TYPE = "TYPE";

	public static final String COL_GROUP_LEVEL = "LEVEL";

	public static final String COL_GROUP_SCORE = "SCORE";

	public static final String COL_GROUP_LOCATION = "LOCATION";

	public static final String COL_GROUP_HONORS = "HONORS";

	public static final String COL_GROUP_DESC = "DESC";

	public static final String COL_GROUP_OWNER = "OWNER";

	public static final String COL_GROUP_ADMINS = "ADMINS";

	public static final String COL_GROUP_STATUS = "STATUS";

	public static final String COL_GROUP_KEY_7 = "KEY_7";

	public static final String COL_GROUP_KEY_8 = "KEY_8";

	public static final String COL_GROUP_KEY_9 = "KEY_9";

	public static final String COL_GROUP_KEY_10 = "KEY_10";

	public static final String COL_GROUP_KEY_11 = "KEY_11";

	public static final String COL_GROUP_KEY_12 = "KEY_12";

	public static final String COL_KEY_13 = "KEY_13";

	public static final String COL_KEY_14 = "KEY_14";

	public static final String COL_KEY_15 = "KEY_15";

	public static final String COL_CATEGORY_1 = "T2COL1";

	public static final String COL_CATEGORY_2 = "T2COL2";

	public static final String COL_CATEGORY_3 = "T2COL3";

	public static final String COL_CATEGORY_4 = "T2COL4";

	public static final String COL_CATEGORY_5 = "T2COL5";

	public static final String COL_CATEGORY_6 = "T2COL6";

	public static final String COL_CATEGORY_7 = "T2COL7";

	public static final String COL_CATEGORY_8 = "T2COL8";

	public static final String COL_ACTIVITY_NAME = "NAME";

	public static final String COL_ACTIVITY_OWNER = "OWNER";

	public static final String COL_ACTIVITY_DESC = "DESC";

	public static final String COL_ACTIVITY_LOCATION = "LOCATION";

	public static final String COL_ACTIVITY_TYPE = "TYPE";

	public static final String COL_ST_DATE = "ST_DATE";

	public static final String COL_END_DATE = "END_DATE";

	public static final String COL_SPONSORS = "SPONSORS";

	public static final String COL_ACTIVITY_STATUS = "STATUS";

	public static final String COL_ACTIVITY_KEY_1 = "KEY_1";

	public static final String COL_ACTIVITY_KEY_2 = "KEY_2";

	public static final String COL_ACTIVITY_KEY_3 = "KEY_3";

	public static final String COL_ACTIVITY_KEY_4 = "KEY_4";

	public static final String COL_ACTIVITY_KEY_5 = "KEY_5";

	public static final String COL_ACTIVITY_KEY_6 = "KEY_6";

	public static final String COL_ACTIVITY_KEY_7 = "KEY_7";

	public static final String COL_ACTIVITY_KEY_8 = "KEY_8";

	public static final String COL_GROUP_USER_USER_ID = "USERID";

	public static final String COL_GROUP_ID = "GROUPID";

	public static final String COL_IS_OWNER = "ISOWNER";

	public static final String COL_IS_ADMIN = "ISADMIN";

	public static final String COL_GROUP_USER_STATUS = "STATUS";

	public static final String COL_GROUP_USER_KEY_1 = "KEY_1";

	public static final String COL_GROUP_USER_KEY_2 = "KEY_2";

	public static final String COL_GROUP_USER_KEY_3 = "KEY_3";

	public static final String COL_GROUP_USER_KEY_4 = "KEY_4";

	public static final String COL_GROUP_USER_KEY_5 = "KEY_5";

	public static final String COL_GROUP_USER_KEY_6 = "KEY_6";

	public static final String COL_SERVER_NUMBER = "SVRNUMBER";
	
	public static final String COL_TIMESTAMP = "TIMESTAMP";

	public static final String LOG_TAG = "com.elderix";

	/**
	 * Patterns are tried in the order they are added under each path node, so each "list" pattern
	 * is registered before the "*" wildcard; that way a segment of "list" resolves to the list
	 * code instead of the single-item code.
	 */
	private static final UriMatcher URI_MATCHER;
	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

		// Any segment after "tracks" matches CODE_TRACK, so item IDs are taken as text and are not
		// restricted to numbers.
		URI_MATCHER.addURI("com.elderix.mb.android.tracks", "tracks",
				CODE_TRACKS);

		URI_MATCHER.addURI("com.elderix.mb.android.tracks", "tracks/list/",
				CODE_TRACKS_LIST);

		URI_MATCHER.addURI("com.elderix.mb.android.tracks", "tracks/*",
				CODE_TRACK);

		URI_MATCHER.addURI("com.elderix.mb.android.tracks", "geos",
				CODE_GEOS);

		URI_MATCHER.addURI("com.elderix.mb.android.tracks", "geos/list/",
				CODE_GEOS_LIST);

		URI_MATCHER.addURI("com.elderix.mb.android.tracks", "geos/*",
				CODE_GEO);

		URI_MATCHER.addURI("com.elderix.mb.android.tracks", "track_geos",
				CODE_TRACK_GEOS);

		URI_MATCHER.addURI("com.elderix.mb.android.tracks", "track_geos/list/",
				CODE_TRACK_GEOS_LIST);

		URI_MATCHER.addURI("com.elderix.mb.android.tracks", "track_geos/*",
				CODE_TRACK_GEO);

		// The category, user, group and activity paths use the upper-case table names themselves,
		// so these URIs are case-sensitive and differ in form from the lower-case track and geo
		// paths.
		URI_MATCHER.addURI("com.elderix.mb.android.tracks", "CATEGORY",
				CODE_CATEGORY);

		URI_MATCHER.addURI("com.elderix.mb.android.tracks", "CATEGORY/list/",
				CODE_CATEGORY_LIST);

		URI_MATCHER.addURI("com.elderix.mb.android.tracks", "CATEGORY/*",
				CODE_CATEGORY_ITEM);

		URI_MATCHER.addURI("com.elderix.mb.android.tracks", "USERS", CODE_USERS);

		URI_MATCHER.addURI("com.elderix.mb.android.tracks", "USERS/list/",
				CODE_USERS_LIST);

		URI_MATCHER.addURI("com.elderix.mb.android.tracks", "USERS/*", CODE_USER);

		URI_MATCHER.addURI("com.elderix.mb.android.tracks", "GROUPS", CODE_GROUPS);

		URI_MATCHER.addURI("com.elderix.mb.android.tracks", "GROUPS/list/",
				CODE_GROUPS_LIST);

		URI_MATCHER.addURI("com.elderix.mb.android.tracks", "GROUPS/*", CODE_GROUP);

		URI_MATCHER.addURI("com.elderix.mb.android.tracks", TABLE_ACTIVITY,
				CODE_ACTIVITIES);

		URI_MATCHER.addURI("com.elderix.mb.android.tracks", TABLE_ACTIVITY
				+ "/list/", CODE_ACTIVITIES_LIST);

		URI_MATCHER.addURI("com.elderix.mb.android.tracks", TABLE_ACTIVITY
				+ "/*", CODE_ACTIVITY);

	}

	/**
	 * Collection URIs matching the patterns above; insert appends the new row ID to these to build
	 * the URI it returns.
	 */
	public static final Uri URI_TRACKS = Uri
			.parse("content://com.elderix.mb.android.tracks/tracks");

	public static final Uri URI_GEOS = Uri
			.parse("content://com.elderix.mb.android.tracks/geos");

	public static final Uri URI_TRACK_GEOS = Uri
			.parse("content://com.elderix.mb.android.tracks/track_geos");

	public static final Uri URI_CATEGORY = Uri
			.parse("content://com.elderix.mb.android.tracks/" + TABLE_CATEGORY);

	public static final Uri URI_USERS = Uri
			.parse("content://com.elderix.mb.android.tracks/" + TABLE_USERS);

	public static final Uri URI_GROUPS = Uri
			.parse("content://com.elderix.mb.android.tracks/" + TABLE_GROUPS);

	public static final Uri URI_ACTIVITY = Uri
			.parse("content://com.elderix.mb.android.tracks/" + TABLE_ACTIVITY);

	/**
	 * Owns the schema: onCreate builds all eight tables and seeds default categories, and
	 * onUpgrade discards them and calls onCreate again. The provider also calls onCreate directly
	 * on a freshly created SD-card file, so these DDL strings serve both ways of opening the
	 * database.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Each CREATE string ends with "; " so they can be concatenated. A declared type of LONG
		 * gets numeric affinity in SQLite, because the name contains none of the INT, TEXT or REAL
		 * markers.
		 */
		private static final String CREATE_TRACKS_SQL = "create table "
				+ TABLE_TRACKS + " (" + BaseColumns._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_TRACK_NAME
				+ " TEXT, " + COL_TRACK_USER_ID + " INTEGER, "
				+ COL_TRACK_COMMENT + " TEXT, " + COL_TRACK_DESC + " TEXT, "
				+ COL_START_WP + " TEXT, " + COL_LAST_WP + " TEXT, "
				+ COL_START_TIME + " LONG, " + COL_END_TIME + " LONG, "
				+ COL_DISTANCE + " LONG, " + COL_EUP + " LONG, " + COL_EDOWN
				+ " LONG, " + COL_TOP_SPEED + " LONG, " + COL_SPORT_TIME
				+ " LONG, " + COL_PAUSE_TIME + " LONG, " + COL_TRACK_CONTENT
				+ " TEXT, " + COL_CHECKED_IN + " INTEGER, "
				+ COL_SERVER_NUMBER + " INTEGER, " + COL_TRACK_STATUS
				+ " INTEGER, " + COL_TRACK_TYPE + " INTEGER, " + COL_OFF_TIME
				+ " LONG, " + COL_GPS_SPAN + " LONG, " + COL_ROAD_BEARS
				+ " TEXT, " + COL_MAX_RDWP + " TEXT, " + COL_MAR_RD + " TEXT, "
				+ COL_GEO_STATUS + " INTEGER, " + COL_MD_WPS + " TEXT, "
				+ COL_CALORIES + " LONG, " + COL_CREATOR + " TEXT, " + COL_SRC
				+ " TEXT, " + COL_AV_STATUS + " TEXT, " + COL_CREATE_TIME
				+ " LONG, " + COL_TRACK_5 + " TEXT, " + COL_TRACK_6 + " TEXT, "
				+ COL_TRACK_7 + " TEXT, " + COL_TRACK_8 + " TEXT, "
				+ COL_LAST_UPDATE_TIME + " LONG); ";

		private static final String CREATE_GEOS_SQL = "create table "
				+ TABLE_GEOS + " (" + BaseColumns._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_PARENT_ID
				+ " INTEGER, " + COL_GEO_NAME + " TEXT, " + COL_GEO_TYPE
				+ " INTEGER, " + COL_GEO_COMMENT + " TEXT, "
				+ COL_SERVER_NUMBER + " INTEGER, " + COL_LAT + " TEXT, "
				+ COL_LON + " TEXT, " + COL_GEO_3 + " TEXT, " + COL_GEO_4
				+ " TEXT, " + COL_GEO_5 + " TEXT, " + COL_GEO_6 + " TEXT, "
				+ COL_LAST_UPDATE_TIME + " LONG); ";

		/**
		 * The type column here is written with COL_GEO_TYPE; it has the same text "TYPE" as
		 * COL_TRACK_GEO_TYPE.
		 */
		private static final String CREATE_TRACK_GEOS_SQL = "create table "
				+ TABLE_TRACK_GEOS + " (" + BaseColumns._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_GEO_ID
				+ " INTEGER, " + COL_TRACK_ID + " INTEGER, " + COL_GEO_TYPE
				+ " INTEGER, " + COL_SERVER_NUMBER + " INTEGER, "
				+ COL_TIMESTAMP + " TEXT, " + COL_TRACK_GEO_2 + " TEXT, "
				+ COL_TRACK_GEO_3 + " TEXT, " + COL_TRACK_GEO_4 + " TEXT, "
				+ COL_TRACK_GEO_5 + " TEXT, " + COL_TRACK_GEO_6 + " TEXT, "
				+ COL_LAST_UPDATE_TIME + " LONG); ";

		private static final String CREATE_USERS_SQL = "create table "
				+ TABLE_USERS + " (" + BaseColumns._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_SERVER_NUMBER
				+ " INTEGER, " + COL_PASSWD + " INTEGER, " + COL_USERNAME
				+ " TEXT, " + COL_USER_TYPE + " INTEGER, " + COL_USER_LEVEL
				+ " INTEGER, " + COL_USER_SCORE + " INTEGER, " + COL_GENDER
				+ " INTEGER, " + COL_USER_LOCATION + " TEXT, " + COL_MAIL
				+ " TEXT, " + COL_BIRTHDAY + " TEXT, " + COL_ALBUM + " TEXT, "
				+ COL_USER_DESC + " TEXT, " + COL_USER_GROUPS + " TEXT, "
				+ COL_USER_STATUS + " TEXT, " + COL_SIGN + " TEXT, "
				+ COL_USER_HONORS + " TEXT, " + COL_USER_KEY_1 + " TEXT, "
				+ COL_USER_KEY_2 + " TEXT, " + COL_USER_KEY_3 + " TEXT, "
				+ COL_USER_KEY_4 + " TEXT, " + COL_USER_KEY_5 + " TEXT, "
				+ COL_USER_KEY_6 + " TEXT, " + COL_USER_KEY_7 + " TEXT, "
				+ COL_LAST_UPDATE_TIME + " LONG); ";

		private static final String CREATE_GROUPS_SQL = "create table "
				+ TABLE_GROUPS + " (" + BaseColumns._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_SERVER_NUMBER
				+ " INTEGER, " + COL_GROUP_NAME + " TEXT, " + COL_GROUP_TYPE
				+ " INTEGER, " + COL_GROUP_LEVEL + " INTEGER, "
				+ COL_GROUP_SCORE + " TEXT, " + COL_GROUP_LOCATION + " TEXT, "
				+ COL_GROUP_HONORS + " TEXT, " + COL_GROUP_DESC + " TEXT, "
				+ COL_GROUP_OWNER + " TEXT, " + COL_GROUP_ADMINS + " TEXT, "
				+ COL_GROUP_STATUS + " TEXT, " + COL_GROUP_KEY_7 + " TEXT, "
				+ COL_GROUP_KEY_8 + " TEXT, " + COL_GROUP_KEY_9 + " TEXT, "
				+ COL_GROUP_KEY_10 + " TEXT, " + COL_GROUP_KEY_11 + " TEXT, "
				+ COL_GROUP_KEY_12 + " TEXT, " + COL_LAST_UPDATE_TIME
				+ " LONG); ";

		private static final String CREATE_ACTIVITY_SQL = "create table "
				+ TABLE_ACTIVITY + " (" + BaseColumns._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_SERVER_NUMBER
				+ " INTEGER, " + COL_ACTIVITY_NAME + " TEXT, "
				+ COL_ACTIVITY_OWNER + " TEXT, " + COL_ACTIVITY_DESC
				+ " TEXT, " + COL_ACTIVITY_LOCATION + " TEXT, "
				+ COL_ACTIVITY_TYPE + " TEXT, " + COL_ST_DATE + " TEXT, "
				+ COL_END_DATE + " TEXT, " + COL_SPONSORS + " TEXT, "
				+ COL_ACTIVITY_STATUS + " TEXT, " + COL_ACTIVITY_KEY_1
				+ " TEXT, " + COL_ACTIVITY_KEY_2 + " TEXT, "
				+ COL_ACTIVITY_KEY_3 + " TEXT, " + COL_ACTIVITY_KEY_4
				+ " TEXT, " + COL_ACTIVITY_KEY_5 + " TEXT, "
				+ COL_ACTIVITY_KEY_6 + " TEXT, " + COL_ACTIVITY_KEY_7
				+ " TEXT, " + COL_ACTIVITY_KEY_8 + " TEXT, "
				+ COL_LAST_UPDATE_TIME + " LONG); ";

		private static final String CREATE_GROUP_USER_SQL = "create table "
				+ TABLE_GROUP_USER + " (" + BaseColumns._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_GROUP_USER_USER_ID
				+ " INTEGER, " + COL_GROUP_ID + " INTEGER, " + COL_IS_OWNER
				+ " INTEGER, " + COL_IS_ADMIN + " INTEGER, "
				+ COL_GROUP_USER_STATUS + " INTEGER, " + COL_GROUP_USER_KEY_1
				+ " TEXT, " + COL_GROUP_USER_KEY_2 + " TEXT, "
				+ COL_GROUP_USER_KEY_3 + " TEXT, " + COL_GROUP_USER_KEY_4
				+ " TEXT, " + COL_GROUP_USER_KEY_5 + " TEXT, "
				+ COL_GROUP_USER_KEY_6 + " TEXT, " + COL_LAST_UPDATE_TIME
				+ " LONG); ";

		private static final String CREATE_CATEGORY_SQL = "create table "
				+ TABLE_CATEGORY + " (" + BaseColumns._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_CATEGORY_1
				+ " TEXT, " + COL_CATEGORY_2 + " TEXT, " + COL_CATEGORY_3
				+ " TEXT, " + COL_CATEGORY_4 + " TEXT, " + COL_CATEGORY_5
				+ " TEXT, " + COL_CATEGORY_6 + " TEXT, " + COL_CATEGORY_7
				+ " TEXT, " + COL_CATEGORY_8 + " TEXT, " + COL_LAST_UPDATE_TIME
				+ " LONG); ";

		private static final String CREATE_ALL_SQL = CREATE_TRACKS_SQL
				+ CREATE_GEOS_SQL + CREATE_TRACK_GEOS_SQL + CREATE_USERS_SQL
				+ CREATE_GROUPS_SQL + CREATE_GROUP_USER_SQL
				+ CREATE_CATEGORY_SQL + CREATE_ACTIVITY_SQL;

		public DatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// No table declares a foreign key, so creation order carries no dependency; only the
			// category seeding has to come after CATEGORY exists.
			db.execSQL(CREATE_TRACKS_SQL);
			db.execSQL(CREATE_GEOS_SQL);
			db.execSQL(CREATE_TRACK_GEOS_SQL);
			db.execSQL(CREATE_CATEGORY_SQL);
			db.execSQL(CREATE_USERS_SQL);
			db.execSQL(CREATE_GROUPS_SQL);
			db.execSQL(CREATE_ACTIVITY_SQL);
			db.execSQL(CREATE_GROUP_USER_SQL);
			// 初始化Category基础表数据
			insertDefaultCategories(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Every table is dropped whatever the old and new versions are, so a version change
			// discards all local rows before onCreate rebuilds the schema.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRACKS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_GEOS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRACK_GEOS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUPS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORY);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACTIVITY);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUPS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP_USER);
			onCreate(db);
		}

		/**
		 * Inserts two category rows, each with a label in COL_CATEGORY_1 and 0 in COL_CATEGORY_2.
		 * This runs on every onCreate, including the one that follows onUpgrade, so the seed rows
		 * come back after an upgrade.
		 */
		private void insertDefaultCategories(SQLiteDatabase db) {
			ContentValues value = new ContentValues();
			value.put(COL_CATEGORY_1, "竞速");
			value.put(COL_CATEGORY_2, 0);
			db.insert(TABLE_CATEGORY, null, value);

			value = new ContentValues();
			value.put(COL_CATEGORY_1, "骑游");
			value.put(COL_CATEGORY_2, 0);
			db.insert(TABLE_CATEGORY, null, value);
		}

	}

	@Override
	public boolean onCreate() {

		final Context context = getContext();
		AppUtils.initSdPath(context);
		DatabaseHelper dbHelper = new DatabaseHelper(context,
				DATABASE_NAME, null, DATABASE_VERSION);
		try {
			// Two ways to open: a file under AppConfig.SD_ROOT_DIR opened directly, or the
			// helper's app-private database with version handling.
			if (AppConfig.USE_SD_DATABASE) {
				File pathDir = new File(AppConfig.SD_ROOT_DIR);
				// The file name is appended with no separator, so SD_ROOT_DIR is expected to end
				// with one.
				File fileDB = new File(AppConfig.SD_ROOT_DIR + DATABASE_NAME);
				if (!pathDir.exists()) {
					pathDir.mkdirs();
				} 

				// A new, empty file opens as an empty database, so the helper's onCreate is called
				// by hand to build the tables. An existing file is opened as it is, with no
				// version check and no onUpgrade.
				if (!fileDB.exists()) {
					try {
						fileDB.createNewFile();
						database = SQLiteDatabase.openOrCreateDatabase(fileDB,
								null);
						dbHelper.onCreate(database);
					} catch (IOException e) {
						e.printStackTrace();
						AppUtils.logStackTrace(e, LOG_TAG);
					}
				} else {
					database = SQLiteDatabase.openOrCreateDatabase(fileDB,
							null);
				}
				
			} else {
				// The helper creates the file on first use and runs onUpgrade when the stored
				// version differs from DATABASE_VERSION.
				database = dbHelper.getWritableDatabase();
			}
		} catch (SQLiteException se) {
			// An SQLite failure on either path clears the shared connection, so onCreate reports
			// failure.
			database = null;
			Log.e(LOG_TAG, TAG
					+ " Database Opening exception," + se.getStackTrace());
			AppUtils.logStackTrace(se, LOG_TAG);
		}

		// Reports success only when a connection is held.
		return (database == null) ? false : true;
	}

	@Override
	public String getType(Uri uri) {
		String type = null;

		// Each code maps to a collection ("dir") or single-row ("item") MIME type; list codes get
		// a "/list" suffix on the collection type.
		switch (URI_MATCHER.match(uri)) {
		case CODE_TRACKS:
			type = "vnd.android.cursor.dir/tracks";
			break;
		case CODE_TRACK:
			type = "vnd.android.cursor.item/track";
			break;
		case CODE_TRACKS_LIST:
			type = "vnd.android.cursor.dir/tracks/list";
			break;
		case CODE_GEOS:
			type = "vnd.android.cursor.dir/geos";
			break;
		case CODE_GEO:
			type = "vnd.android.cursor.item/geo";
			break;
		case CODE_GEOS_LIST:
			type = "vnd.android.cursor.dir/geos/list";
			break;
		case CODE_TRACK_GEOS:
			type = "vnd.android.cursor.dir/track_geos";
			break;
		case CODE_TRACK_GEO:
			type = "vnd.android.cursor.item/track_geo";
			break;
		case CODE_TRACK_GEOS_LIST:
			type = "vnd.android.cursor.dir/track_geos/list";
			break;
		case CODE_CATEGORY:
			type = "vnd.android.cursor.dir/categories";
			break;
		case CODE_CATEGORY_ITEM:
			type = "vnd.android.cursor.item/category";
			break;
		case CODE_CATEGORY_LIST:
			type = "vnd.android.cursor.dir/categories/list";
			break;
		case CODE_USERS:
			type = "vnd.android.cursor.dir/users";
			break;
		case CODE_USER:
			type = "vnd.android.cursor.item/user";
			break;
		case CODE_USERS_LIST:
			type = "vnd.android.cursor.dir/users/list";
			break;
		case CODE_GROUPS:
			type = "vnd.android.cursor.dir/groups";
			break;
		case CODE_GROUP:
			type = "vnd.android.cursor.item/group";
			break;
		case CODE_GROUPS_LIST:
			type = "vnd.android.cursor.dir/groups/list";
			break;
		case CODE_ACTIVITIES:
			type = "vnd.android.cursor.dir/activities";
			break;
		case CODE_ACTIVITY:
			type = "vnd.android.cursor.item/activity";
			break;
		case CODE_ACTIVITIES_LIST:
			type = "vnd.android.cursor.dir/activities/list";
			break;

		default:
			// Any URI the matcher does not recognise is rejected here instead of returning null.
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		return type;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;

		// The incoming URI could be for all of the tracks or a specific
		// track. We'll set up the results we need depending on this.

		switch (URI_MATCHER.match(uri)) {

		case CODE_TRACK:
			String trackId = (String) uri.getPathSegments().get(1);
			count = database.delete(
					TABLE_TRACKS,
					BaseColumns._ID
							+ "="
							+ DatabaseUtils.sqlEscapeString(trackId)
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ")" : ""), selectionArgs);
			break;

		case CODE_TRACKS:
			// A collection URI deletes whatever the caller's selection matches; with a null
			// selection that is every row in the table.
			count = database.delete(TABLE_TRACKS, selection, selectionArgs);
			break;

		case CODE_GEO:
			String geoId = (String) uri.getPathSegments().get(1);
			count = database.delete(TABLE_GEOS, BaseColumns._ID + "="
					+ DatabaseUtils.sqlEscapeString(geoId)
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
							+ ")" : ""), selectionArgs);
			break;

		case CODE_GEOS:
			count = database.delete(TABLE_GEOS, selection, selectionArgs);
			break;

		case CODE_TRACK_GEO:
			String track_geo_Id = (String) uri.getPathSegments().get(1);
			count = database.delete(
					TABLE_TRACK_GEOS,
					BaseColumns._ID
							+ "="
							+ DatabaseUtils.sqlEscapeString(track_geo_Id)
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ")" : ""), selectionArgs);
			break;

		case CODE_TRACK_GEOS:
			count = database.delete(TABLE_TRACK_GEOS, selection, selectionArgs);
			break;

		case CODE_CATEGORY:
			count = database.delete(TABLE_CATEGORY, selection, selectionArgs);
			break;
		case CODE_CATEGORY_ITEM:
			String categoryId = (String) uri.getPathSegments().get(1);
			count = database.delete(
					TABLE_CATEGORY,
					BaseColumns._ID
							+ "="
							+ DatabaseUtils.sqlEscapeString(categoryId)
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ")" : ""), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// Sent for every matched delete, even when no row was removed, and sent on the request URI
		// itself.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public Uri insert(Uri _uri, ContentValues _initialValues) {
		Uri uri_new = _uri;
		// Stays 0 unless a matched case inserts. SQLiteDatabase.insert returns -1 on failure, and
		// AUTOINCREMENT IDs start at 1, so "> 0" means a row was created.
		long rowID = 0;
		try {
			switch (URI_MATCHER.match(_uri)) {
			case CODE_TRACKS:
				rowID = database.insert(TABLE_TRACKS, "nullhack", _initialValues);
				// If record is added successfully
				if (rowID > 0) {
					// The returned item URI is built from the collection constant, not from the
					// request URI, and only this new item URI is notified.
					uri_new = ContentUris.withAppendedId(URI_TRACKS, rowID);
					getContext().getContentResolver().notifyChange(uri_new,
							null);

				}
				break;
			case CODE_GEOS:
				rowID = database.insert(TABLE_GEOS, "nullhack", _initialValues);
				// If record is added successfully
				if (rowID > 0) {
					uri_new = ContentUris.withAppendedId(URI_GEOS, rowID);
					getContext().getContentResolver().notifyChange(uri_new,
							null);

				} 
				break;
			case CODE_TRACK_GEOS:
				rowID = database.insert(TABLE_TRACK_GEOS, "nullhack", _initialValues);
				// If record is added successfully
				if (rowID > 0) {
					uri_new = ContentUris.withAppendedId(URI_TRACK_GEOS, rowID);
					getContext().getContentResolver().notifyChange(uri_new,
							null);

				}
				break;
			case CODE_CATEGORY:
				rowID = database.insert(TABLE_CATEGORY, "nullhack", _initialValues);
				// If record is added successfully
				if (rowID > 0) {
					uri_new = ContentUris.withAppendedId(URI_CATEGORY, rowID);
					getContext().getContentResolver().notifyChange(uri_new,
							null);

				} 
				break;
			// Users, groups, activities and any item or list URI insert nothing; the request URI
			// comes back unchanged.
			default:
				break;

			}
		} catch (Exception e) {
			Log.e(LOG_TAG, TAG + " Failed to insert a new record.");
			AppUtils.logStackTrace(e, LOG_TAG);
			uri_new = _uri;
		}

		return uri_new;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Constructs a new query builder and sets its table name
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		// For item codes, appendWhere adds an _id filter that SQLiteQueryBuilder ANDs with the
		// caller's selection, so a caller can narrow but not widen a single-row query.
		switch (URI_MATCHER.match(uri)) {
		case CODE_TRACKS:
			qb.setTables(TABLE_TRACKS);
			break;
		case CODE_TRACK:
			qb.setTables(TABLE_TRACKS);
			// If the incoming URI is for a single row, you can build the
			// row ID selection criteria
			qb.appendWhere(BaseColumns._ID + "="
					+ DatabaseUtils.sqlEscapeString((String) uri.getPathSegments().get(1)));
			break;
		case CODE_GEOS:
			qb.setTables(TABLE_GEOS);
			break;
		case CODE_GEO:
			qb.setTables(TABLE_GEOS);

			// If the incoming URI is for a single row, you can build the
			// row ID selection criteria
			qb.appendWhere(BaseColumns._ID + "="
					+ DatabaseUtils.sqlEscapeString((String) uri.getPathSegments().get(1)));
			break;
		case CODE_TRACK_GEOS:
			qb.setTables(TABLE_TRACK_GEOS);
			break;
		case CODE_TRACK_GEO:
			qb.setTables(TABLE_TRACK_GEOS);

			// If the incoming URI is for a single row, you can build the
			// row ID selection criteria
			qb.appendWhere(BaseColumns._ID + "="
					+ DatabaseUtils.sqlEscapeString((String) uri.getPathSegments().get(1)));
			break;
		case CODE_CATEGORY:
			qb.setTables(TABLE_CATEGORY);
			break;
		case CODE_CATEGORY_ITEM:
			qb.setTables(TABLE_CATEGORY);
			// If the incoming URI is for a single row, you can build the
			// row ID selection criteria
			qb.appendWhere(BaseColumns._ID + "="
					+ DatabaseUtils.sqlEscapeString((String) uri.getPathSegments().get(1)));
			break;
		default:
			break;
		}

		// If no sort order is specified use the default
		String orderBy;
		// LAST_UPDATETIME exists in every table, so the default newest-first order is valid for
		// any table chosen above.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = COL_LAST_UPDATE_TIME + " DESC";
		} else {
			orderBy = sortOrder;
		}

		// Run the query
		Cursor c = null;
		try {
			// Any exception, including one from the query itself, is logged and swallowed, and the
			// method then returns null.
			c = qb.query(database, projection, selection,
					selectionArgs, null, null, orderBy);

			// Tell the cursor what uri to watch, so it knows when its source
			// data changes
			if (database == null) {
				Log.e(LOG_TAG, TAG + " com.elderix.mb faild to open tracks db.");
			}
			// Registering the request URI lets notifyChange calls from insert, delete and update
			// on that URI trigger cursor refreshes.
			c.setNotificationUri(getContext().getContentResolver(), uri);
		} catch (Exception e) {
			AppUtils.logStackTrace(e, LOG_TAG);
		}

		return c;
	}

	/**
	 * The framework's selectionArgs slot arrives as newWps. For single-track URIs it carries
	 * append fragments instead of bind arguments, while the local selectionArgs passed to each
	 * database.update stays null.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] newWps) {
		int count = 0;
		String[] selectionArgs = null;
		String mTrackId = null;
		switch (URI_MATCHER.match(uri)) {
		case CODE_TRACKS:
			count = database.update(TABLE_TRACKS, values, selection,
					selectionArgs);
			break;
		case CODE_TRACK:
			// Gets a track ID
			mTrackId = (String) uri.getPathSegments().get(1);
			// Updates the track, then appends the new waypoint data
			database.beginTransaction();
			try {
				count = database.update(TABLE_TRACKS, values, BaseColumns._ID
						+ "=" + DatabaseUtils.sqlEscapeString(mTrackId)
						+ (!TextUtils.isEmpty(selection) ? " AND ("
								+ selection + ")" : ""), selectionArgs);
				// newWps holds the track content, road bearings and
				// MD_WPS fragments to append
				if (newWps != null && newWps.length == 3) {
					// cnt starts at 1 to reserve a slot for the trailing _id placeholder. For
					// {"a", "", "c"} it ends at 3, producing "set TRACK_CONTENT = (TRACK_CONTENT
					// ||?),MD_WPS = (ifnull(MD_WPS,',') ||?)".
					int cnt = 1;
					String mSql = "update " + TABLE_TRACKS + " set ";
					if (!TextUtils.isEmpty(newWps[0])) {
						mSql += COL_TRACK_CONTENT + " = ("
								+ COL_TRACK_CONTENT + " ||?)";
						cnt++;
					}
					if (!TextUtils.isEmpty(newWps[1])) {
						// A comma is added only when an earlier assignment was written, which
						// keeps the SET list valid for any mix of empty and non-empty fragments.
						if (cnt > 1) {
							mSql += ",";
						}
						mSql += COL_ROAD_BEARS + " = (" + COL_ROAD_BEARS
								+ " ||?)";
						cnt++;
					}
					if (!TextUtils.isEmpty(newWps[2])) {
						if (cnt > 1) {
							mSql += ",";
						}
						// ifnull makes a NULL MD_WPS start from a comma, so appending "x" to NULL
						// gives ",x".
						mSql += COL_MD_WPS + " = (ifnull(" + COL_MD_WPS
								+ ",',') ||?)";
						cnt++;
					}
					// cnt above 1 means at least one fragment was non-empty; with all three empty
					// no append statement is run.
					if (cnt > 1) {
						mSql = mSql
								+ " where _id=?"
								+ (!TextUtils.isEmpty(selection) ? " AND ("
										+ selection + ")" : "");
						// Bindings follow the same skip rules as the SET clause, then the ID. For
						// {"a", "", "c"} and ID "7" this gives {"a", "c", "7"}, which matches the
						// three placeholders in order.
						Object[] wps = new Object[cnt];
						int i = 0;
						if (!TextUtils.isEmpty(newWps[0])) {
							wps[i] = newWps[0];
							i++;
						}
						if (!TextUtils.isEmpty(newWps[1])) {
							wps[i] = newWps[1];
							i++;
						}
						if (!TextUtils.isEmpty(newWps[2])) {
							wps[i] = newWps[2];
							i++;
						}
						wps[i] = mTrackId;

						database.execSQL(mSql, wps);
					}
				}
				// Skipped when an exception is thrown, so endTransaction then rolls back both the
				// column update and the append; the exception is logged and not rethrown.
				database.setTransactionSuccessful();
			} catch (Exception e) {
				AppUtils.logStackTrace(e, LOG_TAG);
			} finally {
				database.endTransaction();
			}
			break;
		case CODE_CATEGORY:
			count = database.update(TABLE_CATEGORY, values, selection,
					selectionArgs);
			break;
		default:

			// If the uri pattern is invalid
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Sent on the request URI after any matched update, whatever count is returned.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;

	}
}
