/*
 * Holds one track as a Track_bean, together with text buffers that mirror its waypoints, road
 * points and media points as concatenated JSON, and stores them in per-track files. Waypoints
 * arrive through setLastWp from live recording, merges and GPX import (pareseGpx). setLastWp
 * enforces rising time, updates distance, elevation, pause and farthest-point figures, and passes
 * start, turn, farthest and end points to setLastRoadBear, which builds the road list. The
 * constructors and parseJsonFields rebuild the bean from stored JSON, repairing loosely joined
 * object text before Gson reads it. getFootmark, getMdlist, getSummary and the picture-list
 * methods read that state to produce display rows, media paths and text. The save methods write a
 * buffer and then reset it, so the next append-mode save writes only what came after.
 */
package unnamed;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.beans.basic.GEOaddress;
import com.elderix.mb.android.beans.basic.Media;
import com.elderix.mb.android.beans.basic.Track_bean;
import com.elderix.mb.android.beans.basic.Waypoint;
import com.elderix.mb.android.beans.basic.Waypoint_bean;
import com.elderix.mb.android.utils.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TrackRecord {
	/**
	 * Prefixed to every log message; appPackage below serves as the log tag and as the stack-trace
	 * tag in most catch blocks.
	 */
	public static String trackTag = "com.elderix.beans.Track";
	public static String appPackage = "com.elderix";
	/**
	 * The track model; most methods read it directly, and only getTrackBean creates it lazily when
	 * it is null.
	 */
	private Track_bean trackBean;
	private Waypoint lastWp;
	private Waypoint startWp;
	private Waypoint maxDistWp;
	/**
	 * Straight-line distance from startWp to the latest accepted point, recomputed on each
	 * accepted waypoint.
	 */
	private double lastWpDistance;
	/**
	 * Last summary built for a non-GPX track; getSummary returns it unchanged while startWp or
	 * lastWp is null.
	 */
	private String summaryCache = "";
	/**
	 * Raw JSON of the latest waypoint; setLastWp(String) sets it before accepting the point, so
	 * setLastRoadBear can splice road text into it.
	 */
	private String lastWpJson;
	private String startWpJson;

	/**
	 * Comma-terminated waypoint objects such as "{a},{b}," waiting to be written to the content
	 * file; getJsonWps creates it lazily and the save and load paths replace it with an empty
	 * buffer.
	 */
	private StringBuffer jsonWpsBuffer;

	/**
	 * Copied from lastWpJson whenever setLastWp finds a new farthest point.
	 */
	private String maxDistWpJson;
	/**
	 * Most recent fragment appended to rdWpsJsonBuffer by setLastRoadBear.
	 */
	private String roadBookPart = "";
	/**
	 * Collects the end-of-track road text; setBearWps and setRoadBook replace it.
	 */
	private StringBuffer roadBookBuffer = new StringBuffer();
	/**
	 * Road-point JSON that saveBearContent writes to the bear content file; fragments come from
	 * setLastRoadBear, a full array from setBearWps.
	 */
	private StringBuffer rdWpsJsonBuffer = new StringBuffer();
	private StringBuffer mdWpsJsonBuffer = new StringBuffer();

	/**
	 * setMd appends each media waypoint's JSON followed by a comma.
	 */
	public StringBuffer mdJsonBuffer = new StringBuffer();
	/**
	 * getFootmark sets a new list at every call, and getMdlist uses it to skip paths already
	 * emitted, so it must be set before getMdlist runs.
	 */
	private ArrayList<String> seenMediaPaths;

	/**
	 * Starts with an empty bean marked with the no-id user constant.
	 */
	public TrackRecord() {
		super();
		this.trackBean = new Track_bean();
		this.trackBean.setUserid(AppConfig.NO_ID_C);
	}

	/**
	 * Road points are read from the bear content file only when jsonBearWps is empty; a non-empty
	 * jsonTrack then replaces the whole bean, including that id and those road points.
	 */
	public TrackRecord(int trackid, String jsonTrack, String jsonWps, String jsonBearWps, String mdWps) {
		super();
		// trackBean is still null here, so getTrackBean creates it before the id is set.
		getTrackBean().setTrackId(trackid);
		if (TextUtils.isEmpty(jsonBearWps))
			loadBearWps();

		parseJsonFields(jsonTrack, jsonWps, jsonBearWps, mdWps);
	}

	/**
	 * With isAssebleContent set, waypoints are first read from the content file; only road and
	 * media text are then parsed, since null is passed for the track and waypoint JSON.
	 */
	public TrackRecord(int trackid, boolean isAssebleContent, String jsonBearWps, String mdWps) {
		super();
		getTrackBean().setTrackId(trackid);
		if (isAssebleContent) {
			assemblyContent();
		}
		if (TextUtils.isEmpty(jsonBearWps))
			loadBearWps();

		parseJsonFields(null, null, jsonBearWps, mdWps);
	}

	/**
	 * Adopts the given bean and copies its start, last and farthest points, so later setLastWp
	 * calls continue from them; a null bean gives a fresh one.
	 */
	public TrackRecord(Track_bean track_b) {
		if (track_b == null) {
			trackBean = new Track_bean();
			trackBean.setUserid(AppConfig.NO_ID_C);
		} else {
			trackBean = track_b;
			if (trackBean.getStartWp() != null)
				this.startWp = trackBean.getStartWp();
			if (trackBean.getLastWp() != null)
				this.lastWp = trackBean.getLastWp();
			if (trackBean.getMaxDistWp() != null)
				this.maxDistWp = trackBean.getMaxDistWp();
		}
	}

	/**
	 * On a parse failure only the stack trace is logged; trackBean stays null until getTrackBean
	 * creates an empty one.
	 */
	public TrackRecord(String strtrack) {
		Gson gson = new Gson();
		try {
			trackBean = gson.fromJson(strtrack, Track_bean.class);
		} catch (Exception er) {
			AppUtils.logStackTrace(er, appPackage);
		}
	}

	public TrackRecord(String jsonTrack, String jsonWps, String jsonBearWps, String mdWps) {
		super();

		parseJsonFields(jsonTrack, jsonWps, jsonBearWps, mdWps);

	}

	/**
	 * A non-empty strtrack wins and the other three texts are ignored; otherwise each non-empty
	 * list text is repaired into a JSON array and parsed into trksegs, roadWps or mdWps. Any
	 * exception is logged along with the raw track and waypoint text.
	 */
	void parseJsonFields(String strtrack, String jsonWps, String jsonBearWps, String mdWps) {
		Gson gson = new Gson();
		try {
			if (!TextUtils.isEmpty(strtrack)) {

				trackBean = gson.fromJson(strtrack, Track_bean.class);

			} else {
				// Called only to make sure trackBean exists before the setters below.
				getTrackBean();
				String data;

				if (!TextUtils.isEmpty(jsonWps)) {
					// After normalizeJson, the text holds objects joined by commas and no
					// brackets, which the next lines wrap back into one array.
					data = normalizeJson(jsonWps);

					// The buffer briefly holds the normalized text and is replaced by an empty one
					// once parsing finishes, so it ends empty.
					jsonWpsBuffer = new StringBuffer();
					jsonWpsBuffer.append(data);

					// Example: "{a},{b}" becomes "[{a},{b}]"; text that already has either bracket
					// keeps it.
					if (!data.startsWith("["))
						data = "[" + data;
					if (!data.endsWith("]"))
						data = data + "]";

					trackBean.setTrksegs(parseWaypointList(gson, data));

					jsonWpsBuffer = new StringBuffer();
				}

				if (!TextUtils.isEmpty(jsonBearWps)) {
					data = normalizeJson(jsonBearWps);

					if (!data.startsWith("["))
						data = "[" + data;
					if (!data.endsWith("]"))
						data = data + "]";

					trackBean.setRoadWps(parseWaypointList(gson, data));
				}

				// Media text keeps its brackets, and adjacent arrays are joined instead:
				// "[{a}]{b}" becomes "[{a},{b}" and then "[{a},{b}]" after the closing bracket is
				// added. Text of length 1 is skipped.
				if (!TextUtils.isEmpty(mdWps) && mdWps.length() > 1) {
					mdWps = mdWps.replace(" ", "").replace("}{", "},{").replace("null", "").replace("}]{", "},{").replace("[]", "");
					if (!mdWps.startsWith("["))
						mdWps = "[" + mdWps;
					if (!mdWps.endsWith("]"))
						mdWps = mdWps + "]";

					trackBean.setMdWps(parseWaypointList(gson, mdWps));
				}
			}
		} catch (Exception er) {
			AppUtils.logStackTrace(er, appPackage);

			if (!TextUtils.isEmpty(strtrack)) {
				Log.e(appPackage, trackTag + "  Json to track error--------------as below jsonTrack----");
				Log.e(appPackage, trackTag + strtrack);
			}
			if (!TextUtils.isEmpty(jsonWps)) {
				Log.e(appPackage, trackTag + "below is wps jsonWps---------------");
				Log.e(appPackage, trackTag + jsonWps);
			}
		}
	}

	/**
	 * Removes every bracket, space and "null" substring, then separates adjacent objects: "[{a}
	 * {b}]" becomes "{a},{b}". A trailing comma from the buffer is kept.
	 */
	String normalizeJson(String jsonWps) {
		jsonWps = jsonWps.replace("[", "").replace("]", "").replace(" ", "").replace("}{", "},{").replace("null", "");

		return jsonWps;
	}

	/**
	 * Tries a single Gson parse into an ArrayList of Waypoint_bean; if Gson throws, the text is
	 * logged and parsed object by object instead.
	 */
	ArrayList<Waypoint_bean> parseWaypointList(Gson gson, String jsonWps) throws Exception {

		ArrayList<Waypoint_bean> wps = new ArrayList<Waypoint_bean>();

		try {
			Type type = new TypeToken<ArrayList<Waypoint_bean>>() {
			}.getType();
			wps = gson.fromJson(jsonWps, type);
		} catch (Exception er) {
			Log.e(appPackage, trackTag + "Track " + trackBean.getTrackId() + " getWPS error:  " + jsonWps);
			wps = parseWaypointsLenient(jsonWps);
		}
		return wps;
	}

	// parses the waypoints one by one, skipping those that cannot be read
	ArrayList<Waypoint_bean> parseWaypointsLenient(String jsonWps) {
		ArrayList<Waypoint_bean> wps = new ArrayList<Waypoint_bean>();

		// Splitting on "},{" strips the braces at each cut: "{a},{b}" gives "{a" and "b}", which
		// the following steps restore to "{a}" and "{b}".
		jsonWps = jsonWps.replace(" ", "").replace("}{", "},{");
		String[] wpsS = jsonWps.split("\\}\\,\\{");
		for (String wp : wpsS) {
			String orige = wp;
			if (!wp.endsWith("}") && !wp.endsWith("},"))
				wp += "}";
			if (wp.startsWith("["))
				wp = wp.substring(1, wp.length());
			else if (wp.endsWith("]"))
				wp = wp.substring(0, wp.length() - 1);

			if (!wp.startsWith("{") && !wp.startsWith(",{"))
				wp = "{" + wp;
			try {
				// Each piece goes through the Waypoint string constructor; a piece that fails is
				// logged and dropped, so the result can be shorter than the input.
				wps.add(new Waypoint(wp).getWb());
			} catch (Exception er) {
				Log.e(appPackage, trackTag + " buildWps error for json:  " + orige);
				Log.e(appPackage, trackTag + " Track " + trackBean.getTrackId() + "  buildWps error:  " + wp);
				AppUtils.logStackTrace(er, trackTag);
				Log.e(appPackage, er.getLocalizedMessage());
			}

		}

		return wps;

	}

	/**
	 * Returns null when the GPX file yields no usable track or parsing throws.
	 */
	public static TrackRecord newInstance(String gpxFileName) {

		TrackRecord tr = new TrackRecord();
		if (!tr.pareseGpx(gpxFileName))
			tr = null;
		return tr;
	}

	/**
	 * Uses only the first non-null track in the GPX data and builds a new GPX-type bean from it.
	 * Each track point becomes a Waypoint with distances measured from the previous point and goes
	 * through setLastWp. Any exception is logged and gives false.
	 */
	public boolean pareseGpx(String gpxFileName) {
		try {
			long b4 = System.currentTimeMillis();
			GpxData gpx = AppUtils.pareseGpx(gpxFileName);
			long pase = System.currentTimeMillis();

			if (gpx == null)
				return false;

			GpxTrack gpxTr = null;
			for (Iterator<GpxTrack> it = gpx.getTracks().iterator(); it.hasNext();) {
				gpxTr = it.next();

				if (gpxTr != null)
					break;
			}
			if (gpxTr == null)
				return false;
			trackBean = new Track_bean();
			trackBean.setCreator(gpx.getCreator());
			trackBean.setCreatTime(System.currentTimeMillis());
			trackBean.setName(gpxTr.getName());
			trackBean.setComment(gpxTr.getComment());
			trackBean.setDescription(gpxTr.getDescription());
			trackBean.setType(ActivityType.GPX);
			trackBean.setSrc(gpxFileName);

			long buildings = System.currentTimeMillis();

			ArrayList<GpxTrackPoint> gpxWps = gpxTr.getTrackPoints();

			Waypoint lastwp = null;
			// dist, eDist and sumdist persist across iterations; the first point gets 0 for all
			// three.
			float dist = 0;
			float sumdist = 0;
			float eDist = 0;
			long lasttime = 0;

			for (GpxTrackPoint gpxWp : gpxWps) {
				Waypoint wp = new Waypoint();

				wp.getWb().setDesc(gpxWp.getDescription());
				if (gpxWp.getLatitude() != null)
					wp.getWb().setLatitude(gpxWp.getLatitude().floatValue());
				if (gpxWp.getLongitude() != null)
					wp.getWb().setLongitude(gpxWp.getLongitude().floatValue());
				wp.getWb().setComment(gpxWp.getComment());

				if (gpxWp.getElevation() != null)
					wp.getWb().setElevation(gpxWp.getElevation().floatValue());

				if (gpxWp.getSpeed() != null)
					wp.getWb().setSpeed(gpxWp.getSpeed().floatValue() * 3.6f);

				// A positive time is taken as is. Otherwise dist still holds the previous step,
				// because it is recomputed only further down; dividing by 0.0055555557 multiplies
				// by about 180, so a 50 m step adds 9000 to lasttime. A null time leaves 0, and
				// setLastWp rejects such a point.
				if (gpxWp.getTime() != null) {
					if (gpxWp.getTime().getTime() > 0)
						wp.getWb().setTime(gpxWp.getTime().getTime());
					else {
						// no time in the file: estimate it from the distance to the previous point
						long time_interval = (long) (dist / 0.0055555557F);
						// For the first point, or while no time is known, the estimate starts from
						// the current clock.
						lasttime = lasttime > 0 ? lasttime : System.currentTimeMillis();
						wp.getWb().setTime(lasttime + time_interval);
					}

				}

				if (lastwp != null) {
					dist = (float) AppUtils.getDistanceFromXtoY(wp.getWb().getLatitude(), wp.getWb().getLongitude(), lastwp.getWb().getLatitude(), lastwp.getWb().getLongitude());
					// sumdist keeps the fractional metres of each step: 10 plus 2.7 gives 12.7.
					sumdist += dist;
					eDist = wp.getWb().getElevation() - lastwp.getWb().getElevation();
					// The next estimated time builds on this point's time.
					lasttime = wp.getWb().getTime();
				}
				wp.getWb().setDistance(dist);
				wp.getWb().setSumDist(sumdist);

				wp.getWb().setEled(eDist);
				// Picture names are resolved against the GPX file's directory: "/sd/t.gpx" with
				// "a.jpg;b.jpg" gives "/sd/a.jpg" and "/sd/b.jpg". A comma list is tried first,
				// then semicolons.
				String gPics = gpxWp.getPics();
				if (!TextUtils.isEmpty(gPics)) {
					String url;
					String gpxPath = gpxFileName.substring(0, gpxFileName.lastIndexOf("/") + 1);
					String[] pics;
					if (gPics.contains(","))
						pics = gPics.split(",");
					else if (gPics.contains(";"))
						pics = gPics.split(";");
					else {
						pics = gPics.split(",");
					}

					if (pics != null && pics.length > 0) {
						int length = pics.length;
						for (int i = 0; i < length; i++) {
							url = pics[i];
							// setMd runs before setLastWp(wp) below, so each picture is attached
							// to a copy of the previously accepted point, or to a blank waypoint
							// for the first point.
							setMd(gpxPath + url, null, MediaType.PIC);

						}
					}
				}

				// A rejected point still becomes lastwp, so the next point's distance is measured
				// from it.
				setLastWp(wp);

				lastwp = wp;
			}
			// The whole point list is serialized once, as a single JSON array, after the loop.
			getJsonWps().append(wps2json(trackBean.getTrkseg()));

			long twps = System.currentTimeMillis();
			// The farthest point is placed before the end point is appended, and setBearWps then
			// serializes the road list into rdWpsJsonBuffer; finishRecording follows the same
			// order.
			if (maxDistWp != null) { // set cornor
				maxDistWp.getWb().setTurnFlag(TrackPointType.MAXR);
				setLastRoadBear(maxDistWp);
			}
			if (lastWp != null) { // set cornor
				lastWp.getWb().setTurnFlag(TrackPointType.END);
				setLastRoadBear(lastWp);
			}
			setBearWps(trackBean.getRoadWps()); // set bean's roadbook and json to track.

			long fin = System.currentTimeMillis();
			return true;

		} catch (Exception er) {
			AppUtils.logStackTrace(er, appPackage);

			return false;
		}
	}

	/**
	 * Reads another track's content file and appends its points after this track, adding this
	 * track's current distance to each sumDist: with 1200 here, 0 and 350 become 1200 and 1550.
	 * Returns true for any positive id, even when the file is missing or unreadable.
	 */
	public boolean mergeTrack(int trackid) {
		boolean href = false;

		AppUtils.getContentPah(trackid);
		if (trackid <= 0) {
			href = false;
		} else {

			StringBuffer tmpJsonWp = new StringBuffer();
			String sWp = "";
			try {
				sWp = AppUtils.readSDFile(AppUtils.getContentPah(trackid));
				tmpJsonWp.append(sWp);
			} catch (IOException e) {
				AppUtils.logStackTrace(e, trackTag);

			}

			// On a read failure sWp is empty and nothing is merged.
			sWp = tmpJsonWp.toString();
			ArrayList<Waypoint_bean> inWps = null;
			if (!TextUtils.isEmpty(sWp)) {
				String data = normalizeJson(sWp);
				if (!data.startsWith("["))
					data = "[" + data;
				if (!data.endsWith("]"))
					data = data + "]";
				try {
					Gson gson = new Gson();
					inWps = parseWaypointList(gson, data);
				} catch (Exception er) {
					AppUtils.logStackTrace(er, appPackage);
					if (!TextUtils.isEmpty(data)) {
						Log.e(appPackage, trackTag + " below is wps jsonWps---------------");
						Log.e(appPackage, trackTag + data);
					}
				}
			}

			// Read once before the loop, because setLastWp raises the bean's distance as merged
			// points arrive.
			float oDist = trackBean.getDistance();

			if (inWps != null) {
				for (Waypoint_bean wb : inWps) {
					wb.setSumDist(wb.getSumDist() + oDist);
					Waypoint wp = new Waypoint();
					wp.setWb(wb);
					// Each point's JSON is appended to the buffer whether or not setLastWp
					// accepted it.
					setLastWp(wp);
					getJsonWps().append(wp.toString());
					getJsonWps().append(",");

				}
			}
			href = true;
		}

		return href;
	}

	/**
	 * Offsets the other track's beans in place by this track's distance, feeds them through
	 * setLastWp, then appends the other track's pending JSON text unchanged.
	 */
	public boolean mergeTrack(TrackRecord mTrack) {

		if (mTrack == null) {
			return false;
		} else {
			float oDist = trackBean.getDistance();
			for (Waypoint_bean wb : mTrack.getTrackBean().getTrkseg()) {
				wb.setSumDist(wb.getSumDist() + oDist);
				Waypoint wp = new Waypoint();
				wp.setWb(wb);
				setLastWp(wp);
			}

			getJsonWps().append(mTrack.getJsonWps());

			return true;
		}
	}

	/**
	 * Creates an empty bean on first access when none was set or parsed.
	 */
	public Track_bean getTrackBean() {
		if (trackBean == null) {
			trackBean = new Track_bean();
		}

		return trackBean;
	}

	public void setTrackBean(Track_bean track) {
		trackBean = track;
	}

	/**
	 * Serializes the whole bean; returns "" when Gson throws.
	 */
	public String toGsonString() {
		String strwb = "";
		Gson gson = new Gson();
		try {
			strwb = gson.toJson(trackBean);
		} catch (Exception er) {
			AppUtils.logStackTrace(er, appPackage);
		}
		return strwb;
	}

	@Override
	public String toString() {
		return toGsonString();
	}

	public String toGpxString() {
		return null;
	}

	public Waypoint getLastWp() {
		return lastWp;
	}

	/**
	 * Rejects a null point, a point with time 0, or one older than the last point. A point with
	 * the same time replaces the last one only when it carries media; a newer point is appended
	 * and updates the statistics.
	 */
	public boolean setLastWp(Waypoint newWp) {
		if (newWp == null || newWp.getWb().getTime() == 0) // reject a missing wp or one without time
			return false;
		if (lastWp != null && newWp.getWb().getTime() < lastWp.getWb().getTime()) // reject a wp older than the last one
			return false;

		// set first wp's
		if (trackBean.getStartWp() == null || startWp == null) {
			// An existing startWp is kept; the bean's start is filled only when empty, so a start
			// copied from a loaded bean survives.
			startWp = startWp == null ? newWp : startWp;

			if (trackBean.getStartWp() == null)
				trackBean.setStartWp(startWp);

			// With an empty road list this seeds it with startWp flagged START, which is why
			// startWp is set first.
			setLastRoadBear(newWp);

		}

		// Older points were rejected above, so only an equal time reaches this branch.
		if (lastWp != null && newWp.getWb().getTime() <= lastWp.getWb().getTime()) {
			// if the time is the same, set the new one
			if (newWp.getWb().getMedias().size() > 0 && newWp.getWb().getTime() == lastWp.getWb().getTime()) {
				// merge the last one when newWps has photo.
				lastWp = newWp;

				lastWpJson = lastWp.toString();
				// update the reference json
				int start = jsonWpsBuffer.lastIndexOf("},{") + 2;
				// For "{a},{b}," start lands on "{b" and end is the buffer length, giving
				// "{a},{new},".
				int end = jsonWpsBuffer.length();

				// Replaces the text after the last "}," separator with the new JSON followed by a
				// comma. jsonWpsBuffer must already exist here.
				jsonWpsBuffer.replace(start, end, lastWpJson);
				jsonWpsBuffer.append(",");
			} else {

				Log.e(appPackage, trackTag + " setLastWp, failed: new wp to set--->" + newWp.toString());
				if (this.lastWp != null)
					Log.e(appPackage, trackTag + " track's _lastWp's time is: " + this.lastWp.getWb().getTime());
				return false;
			}
		} else {
			// Only strictly newer points reach this branch.
			this.lastWp = newWp;

			trackBean.setLastWp(lastWp);
			// trkseg receives the bean object of each accepted point.
			trackBean.getTrkseg().add(lastWp.getWb());

			// the distance only grows
			if (newWp.getWb().getSumDist() > trackBean.getDistance())
				trackBean.setDistance(newWp.getWb().getSumDist());

			// Pause time accumulates per point, and the end time always follows the newest point.
			trackBean.setPauseTime(trackBean.getPauseTime() + newWp.getWb().getPauseTime());
			trackBean.setEndTime(newWp.getWb().getTime());

			// Changes are counted only when the elevation is nonzero; descents accumulate as
			// negatives, so -3 and then -2 give -5, which getSummary shows as 5.
			if (newWp.getWb().getElevation() != 0 && newWp.getWb().getEled() > 0) {
				trackBean.seteUpDist(trackBean.geteUpDist() + newWp.getWb().getEled());
			}
			if (newWp.getWb().getElevation() != 0 && newWp.getWb().getEled() < 0) {
				trackBean.seteDownDist(trackBean.geteDownDist() + newWp.getWb().getEled());
			}

			// setTopSpeed receives each accepted point's speed.
			trackBean.setTopSpeed(newWp.getWb().getSpeed());
			// Only flags other than NORMAL, CUST, TENT and REST reach setLastRoadBear, such as
			// turns and the START, MAXR and END markers.
			if (!trackBean.getRoadWps().contains(newWp)
					&& (newWp.getWb().getTurnFlag() != TrackPointType.NORMAL && newWp.getWb().getTurnFlag() != TrackPointType.CUST
							&& newWp.getWb().getTurnFlag() != TrackPointType.TENT && newWp.getWb().getTurnFlag() != TrackPointType.REST))

				setLastRoadBear(newWp);

			// if the wp is come from gpx file, add it to roadbook.
			if (trackBean.getType() == ActivityType.GPX && !TextUtils.isEmpty(newWp.getWb().getComment())) {
				// The comment moves into the road text and is cleared, so the text appears once.
				newWp.getWb().setRoadBook(newWp.getWb().getComment());
				newWp.getWb().setComment("");
				trackBean.getRoadWps().add(newWp.getWb());
			}

			lastWpDistance = AppUtils.getDistanceFromXtoY(lastWp.getWb().getLatitude(), lastWp.getWb().getLongitude(), startWp.getWb().getLatitude(),
					startWp.getWb().getLongitude());

			// a straight distance beyond the travelled distance is not plausible, skip it
			if (lastWpDistance > trackBean.getMaxR() && lastWpDistance < trackBean.getDistance()) {
				// lastWpJson here is the raw text set by setLastWp(String), or an older value when
				// the Waypoint overload was called directly.
				trackBean.setMaxR((float) lastWpDistance);
				trackBean.setMaxDistWp(lastWp);
				maxDistWpJson = lastWpJson;
				maxDistWp = lastWp;
			}

		}
		return true;

	}

	/**
	 * Parses the JSON, then accepts it through setLastWp(Waypoint) and appends the text to
	 * jsonWpsBuffer; returns false on rejection or a parse failure.
	 */
	public boolean setLastWp(String jsonWp) {
		try {
			Waypoint wpobj = new Waypoint(jsonWp);
			lastWpJson = jsonWp;
			// Taken before the call, because setLastWp replaces lastWp; an accepted same-time
			// point has already replaced the buffer's last object.
			boolean sameTime = lastWp != null && lastWp.getWb().getTime() == wpobj.getWb().getTime();

			if (setLastWp(wpobj)) {
				if (sameTime)
					return true;
				// The first accepted point records the start JSON and starts a new buffer.
				if (TextUtils.isEmpty(startWpJson) || jsonWpsBuffer == null) {
					startWpJson = jsonWp;
					jsonWpsBuffer = new StringBuffer();
				}
				jsonWpsBuffer.append(jsonWp);
				jsonWpsBuffer.append(",");

				return true;
			}

		} catch (Exception er) {
			Log.e(appPackage, trackTag + " setLastWp, failed: --->" + jsonWp);
			AppUtils.logStackTrace(er, appPackage);
		}
		return false;
	}

	// sets the last wp without updating the track statistics
	public void loadLastWp(String jsonWp) {
		// Unlike setLastWp, this applies no time checks and does not touch trkseg, distance or the
		// JSON buffer.
		try {
			Waypoint wpobj = new Waypoint(jsonWp);
			// Set only after the parse succeeds, so a bad string leaves every field unchanged.
			lastWpJson = jsonWp;

			if (TextUtils.isEmpty(startWpJson))
				startWpJson = jsonWp;
			// set first wp's
			if (trackBean.getStartWp() == null || startWp == null) {
				startWp = startWp == null ? wpobj : startWp;

				if (trackBean.getStartWp() == null)
					trackBean.setStartWp(startWp);

			}

			this.lastWp = wpobj;

			trackBean.setLastWp(lastWp);

		} catch (Exception er) {
			Log.e(appPackage, trackTag + " setLastWp, failed: --->" + jsonWp);
			AppUtils.logStackTrace(er, appPackage);
		}
	}

	public Waypoint getStartWp() {
		return startWp;
	}

	public void setStartWp(Waypoint startWp) {
		this.startWp = startWp;
	}

	/**
	 * Lazily creates the buffer so callers can append without a null check.
	 */
	public StringBuffer getJsonWps() {
		if (jsonWpsBuffer == null)
			jsonWpsBuffer = new StringBuffer();
		return jsonWpsBuffer;

	}

	/**
	 * Falls back to serializing lastWp once and caches the result.
	 */
	public String getLastJsonWp() {
		if (TextUtils.isEmpty(lastWpJson) && lastWp != null)
			lastWpJson = lastWp.toString();
		return lastWpJson;
	}

	/**
	 * Tries, in order, the cached text, startWp, the first object in jsonWpsBuffer, the serialized
	 * point list, and lastWpJson.
	 */
	public String getStartJsonWp() {
		if (TextUtils.isEmpty(startWpJson))
			if (startWp != null)
				startWpJson = startWp.toString();
			else if (getJsonWps().length() > 0) {
				// Cuts at the first "}," and keeps the brace: "{a},{b}," gives "{a}".
				startWpJson = jsonWpsBuffer.substring(0, jsonWpsBuffer.indexOf("},", 0) + 1);
			} else if (getTrackBean().getTrkseg().size() > 0) {
				// The getJsonWps() call in the condition above created the buffer; after this
				// append it is non-empty, so the recursive call takes the substring branch and
				// stops.
				Gson gson = new Gson();
				jsonWpsBuffer.append(gson.toJson(getTrackBean().getTrkseg()));

				getStartJsonWp();
			} else if (!TextUtils.isEmpty(lastWpJson))
				startWpJson = lastWpJson;
		return startWpJson;
	}

	/**
	 * Replaces any previous bean; the GPS span is the product of two configuration constants.
	 */
	public void startNewTrack(ActivityType type) {
		trackBean = new Track_bean();
		trackBean.setCreatTime(System.currentTimeMillis());
		trackBean.setStatus(RecordStatus.RECORDING);
		trackBean.setUserid(AppConfig.NO_ID_C);
		trackBean.setDistance(0);
		// The distance starts at 0, so setLastWp raises it from the first sumDist.
		trackBean.setGpsSpan(AppConfig.INTERVAL_SHORT * AppConfig.DEFAULT_SPEED_LEVEL);
		trackBean.setType(type);
	}

	// 设置最近转向
	public void setLastRoadBear(Waypoint wp) {
		// The first call with an empty road list always adds startWp as START, whatever wp is, and
		// needs startWp set. Later calls handle turns with a nonzero bearDist, MAXR and END; turns
		// with bearDist 0 and other flags are ignored.
		if (wp != null) {
			if (trackBean.getRoadWps().size() == 0) {
				// 第1个点一定总是起点
				startWp.getWb().setTurnFlag(TrackPointType.START);
				trackBean.getRoadWps().add(startWp.getWb());

				// The start point's JSON becomes the first fragment of rdWpsJsonBuffer.
				roadBookPart = getStartJsonWp();
				rdWpsJsonBuffer.append(roadBookPart);

			} else {
				TrackPointType bearType = null;
				bearType = wp.getWb().getTurnFlag();
				// Passes for any non-turn flag, and for a turn only when bearDist is nonzero.
				if (!(bearType == TrackPointType.TURNLEFT || bearType == TrackPointType.TURNRIGHT
						|| bearType == TrackPointType.TURNBACK) || wp.getWb().getBearDist() != 0) {

					if (bearType == TrackPointType.TURNLEFT || bearType == TrackPointType.TURNRIGHT
							|| bearType == TrackPointType.TURNBACK) {
						// set bears
						if (wp.getWb().getBearDist() != 0) {

							// The previous road point gets the text describing the way to this
							// turn.
							Waypoint_bean lastBear = trackBean.getRoadWps().get(trackBean.getRoadWps().size() - 1);

							if (lastBear != null) {

								// create a Location class to do location math
								Location currentLocaiton = new Location("bear");
								currentLocaiton.setLatitude(wp.getWb().getLatitude());
								currentLocaiton.setLongitude(wp.getWb().getLongitude());

								Location lastLocation = new Location("bear");
								lastLocation.setLatitude(lastBear.getLatitude());
								lastLocation.setLongitude(lastBear.getLongitude());

								// getting the bearing between location 1 and
								// location 2
								float bearDegree = lastLocation.bearingTo(currentLocaiton);

								// The format starts with a double quote, because at 709 the text
								// is spliced right after "roadBook": and that quote opens the JSON
								// string, which the appended "\"}" closes. getFootmark strips
								// quotes before display.
								String bearName = bearType.toCHString();
								String format = "\"  沿%s方向， 前行%s后%s";
								String roadBook = String.format(format, AppUtils.getBearMsg(bearDegree, false), AppUtils.getFormatedDistance((wp.getWb().getBearDist())),
										bearName);
								lastBear.setRoadBook(roadBook);
								lastBear.setBearDist(wp.getWb().getBearDist());
								trackBean.getRoadWps().add(wp.getWb());

								// keep only one roadBook
								roadBookPart = lastWpJson.replace("\"roadBook\":\"\",", "");

								// Example: {"lat":1,"roadBook":"","t":2} loses its empty roadBook,
								// becomes {"lat":1,"t":2}, drops the last brace and gets
								// ,"roadBook":"  ...text"}, appended.
								roadBookPart = roadBookPart.substring(0, roadBookPart.length() - 1) + ",\"roadBook\":" + roadBook + "\"},";
								rdWpsJsonBuffer.append(roadBookPart);
							}
						}
					} else {
						// MAXR is inserted before the first road point whose sumDist is not
						// smaller. With sumDists 0, 500, 1500, 3000 and a MAXR at 2000, i reaches
						// 3 and it lands between 1500 and 3000. If no road point has a larger
						// sumDist, nothing is inserted.
						if (wp.getWb().getTurnFlag() == TrackPointType.MAXR) {

							// insert the farthest point before the first road point with a greater distance
							for (int k = 0, i = 0; k < trackBean.getRoadWps().size(); k++) {
								// i counts every non-null point examined, so it equals the insert
								// position.
								Waypoint_bean currentWp = trackBean.getRoadWps().get(k);
								if (currentWp == null)
									continue;
								if (currentWp.getSumDist() < wp.getWb().getSumDist()) {
									i++;
									continue;
								} else if (i <= 1) {
									// A larger sumDist met within the first two points is logged
									// and passed over, so the farthest point never goes before the
									// second road point.
									Log.e(appPackage, trackTag + " Wrong wps....");
									i++;
									continue;
								} else {
									wp.getWb().setRoadBook(
											"到达本次记录最远位置  " + "\n距起点直线距离  " + AppUtils.getFormatedDistance(getTrackBean().getMaxR()) + "，运动距离 "
													+ AppUtils.getFormatedDistance(wp.getWb().getSumDist()));
									trackBean.getRoadWps().add(i, wp.getWb());
									break;
								}
							}
						} else if (bearType == TrackPointType.END) {
							// Uses the same leading-quote convention as the turn text; the text is
							// also added to roadBookBuffer.
							String roadBook = "\"  到达本次记录的终点位置(结束)";
							wp.getWb().setRoadBook(roadBook);

							trackBean.getRoadWps().add(wp.getWb());
							roadBookBuffer.append(roadBook);

						}
					}
				}

			}

		}

	}

	public boolean isGpx() {
		return trackBean.getType() == ActivityType.GPX;
	}

	/**
	 * True only when the creator text starts with the fixed prefix; a null creator gives false.
	 */
	public boolean isLushu() {
		return trackBean.getCreator() == null ? false : trackBean.getCreator().startsWith("爱骑驴路书");
	}

	/**
	 * Builds display rows as maps with title, cmnt and time ("begin,end") keys, mixed with media
	 * rows when showMd is set. dataType 2, or an unsaved non-GPX track with media, gives media
	 * rows only, and an unsaved non-GPX track without media gives null. dataType 0 gives one row
	 * per road point, and dataType 1 only where the area or street changes.
	 */
	public List<Map<String, String>> getFootmark(int dataType, Boolean showMd) {
		List<Map<String, String>> mData = new ArrayList<Map<String, String>>();

		// The formatted string has no arguments, so only the fixed text is logged.
		LogHolder.getLogger().d(appPackage, trackTag + String.format(" begin to get footmark...................."));
		// A new list for each call, so duplicates are skipped only within one footmark.
		seenMediaPaths = new ArrayList<String>();

		int cnt = 0;
		float sumCnt = 0, nextSumCnt = 0;

		// && binds tighter than ||, so this reads dataType == 2 OR (unsaved AND has media points),
		// and GPX tracks never enter it.
		if (getTrackBean().getType() != ActivityType.GPX
				&& (dataType == 2 || getTrackBean().getTrackId() <= 0 && getTrackBean().getMdWps().size() > 0)) {
			// media only
			if (showMd)
				mData.addAll(getMdlist(sumCnt, nextSumCnt));
		} else if (getTrackBean().getType() != ActivityType.GPX && getTrackBean().getTrackId() <= 0) {
			mData = null;
		} else {
			long nextTime = 0;
			float lastSumdist = 0;
			String last_currentGeo = "", last_nextGeo = "";
			String current_district = "", last_district = "", current_street = "";
			boolean isSkiped = false;
			int j = 0;
			long beginTime = 0;

			// This branch expects startWp and lastWp to be set, since both are read below.
			ArrayList<Waypoint_bean> wbs = AppUtils.getCleanWbs(this.trackBean.getRoadWps());
			// startWp goes first when the cleaned list begins later, lastWp last when it ends
			// earlier. The cleaned list replaces the bean's road list.
			if (wbs.size() > 0 && wbs.get(0).getTime() > startWp.getWb().getTime()) {
				wbs.add(0, startWp.getWb());
			}
			if (wbs.size() > 1 && wbs.get(wbs.size() - 1).getTime() < lastWp.getWb().getTime()) {
				wbs.add(lastWp.getWb());
			}
			// The bean keeps the cleaned list, so the loop and findGeoAtTime read it.
			this.trackBean.setRoadWps(wbs);
			long lastTime = 0;
			String tmp = "       ";
			// Placeholders: formatted time, interval duration, current speed and interval average
			// speed.
			String dataFormat = tmp + "[\u5f53\u524d\u65f6\u95f4]\uff1a%s \n" + tmp + "[\u533a\u95f4\u7528\u65f6]\uff1a%s    [\u5f53\u524d\u901f\u5ea6]\uff1a%.1f    [\u533a\u95f4\u5747\u901f]\uff1a%.1f";
			String sportData = "";
			String cStreetMsg = "";

			// nextSumCnt is still 0, so this requests media with sumDist in [-1, 0], which is
			// media placed at the start.
			if (nextSumCnt == 0)
				sumCnt = -1;
			if (showMd)
				mData.addAll(getMdlist(sumCnt, nextSumCnt));

			for (Waypoint_bean wb : this.trackBean.getRoadWps()) {
				boolean lastOne = false;
				j++;
				// Only in dataType 1 is the final point, with a positive step distance, forced
				// into a row even when it would be merged.
				if (j == this.trackBean.getRoadWps().size() && dataType == 1 && wb.getDistance() > 0) {
					lastOne = true;

				}
				if (cnt >= this.trackBean.getRoadWps().size() && !lastOne) {
					continue;
				}
				Waypoint_bean nextWb = null;
				String currentGeo = "";
				// The first interval starts from the start point's time.
				if (lastTime == 0) {
					lastTime = getStartWp().getWb().getTime();
				}
				cnt++;
				// A farthest-point row has its own title with time, speed and stored road text,
				// and its time is "t,t"; continue leaves the previous-row state unchanged.
				if (wb.getTurnFlag() == TrackPointType.MAXR) {
					Map<String, String> data = new HashMap<String, String>();
					data.put("time", wb.getTime() + "," + wb.getTime());
					String title = tmp + "[\u5f53\u524d\u65f6\u95f4]\uff1a" + AppUtils.getFormatedTime(wb.getTime()) + String.format("\n%s[\u5f53\u524d\u901f\u5ea6]\uff1a%.1f", tmp, wb.getSpeed()) + "\n" + wb.getRoadBook();
					data.put("title", title);
					data.put("cmnt", wb.getComment());
					mData.add(data);
					continue;
				}

				// The district and street keep their old values when a point has no geo text.
				if (wb.getGeo() != null && !TextUtils.isEmpty(wb.getGeo().toString(","))) {
					currentGeo = wb.getGeo().toString(",");
					current_district = wb.getGeo().getDistrict();
					current_street = wb.getGeo().getStreet();
				}

				// j was already incremented, so index j is the next road point.
				if (j < trackBean.getRoadWps().size())
					nextWb = trackBean.getRoadWps().get(j);

				// A point followed by the farthest point gets no row; the farthest point supplies
				// its own.
				if (nextWb != null && nextWb.getTurnFlag() == TrackPointType.MAXR && j < trackBean.getRoadWps().size())
					continue;

				String nextGeo = "", next_street = "";
				if (nextWb != null && nextWb.getGeo() != null && !TextUtils.isEmpty(nextWb.getGeo().toString(","))) {
					nextGeo = nextWb.getGeo().toString(",");
					next_street = nextWb.getGeo().getStreet();
				}

				if (nextWb != null)
					nextTime = nextWb.getTime();

				Map<String, String> data = new HashMap<String, String>();
				// Average speed is 3600 × metres / milliseconds: 1000 m over 240000 ms gives 15.
				// The final point measures up to lastWp, and gets no data when its time is not
				// earlier; GPX tracks never set this.
				if (trackBean.getType() != ActivityType.GPX && wb.getTime() > 0)
					if (nextWb == null && lastWp.getWb().getTime() > wb.getTime()) {
						sportData = String.format(dataFormat, AppUtils.getFormatedTime(wb.getTime()),
								AppUtils.getTimeCnt(lastWp.getWb().getTime() - wb.getTime(), true), wb.getSpeed(),
								3600.0f * (lastWp.getWb().getSumDist() - wb.getSumDist()) / (lastWp.getWb().getTime() - wb.getTime()));
					} else if (nextWb == null) {
						sportData = "";
					} else {
						sportData = String.format(dataFormat, AppUtils.getFormatedTime(wb.getTime()),
								AppUtils.getTimeCnt(nextTime - wb.getTime(), true), wb.getSpeed(),
								3600.0f * (nextWb.getSumDist() - wb.getSumDist()) / (nextTime - wb.getTime()));
					}

				String dateInfo = "";
				String roadInfo = "";

				// Step distance and cumulative distance, replaced below for dataType 0 and for the
				// final point.
				if (wb.getDistance() > 0)
					roadInfo = "前行" + AppUtils.getFormatedDistance(wb.getDistance()) + ",前方到达" + AppUtils.getFormatedDistance(wb.getSumDist()) + "处";

				// Each point starts its own row, so the interval begins at this point's time.
				if (dataType == 0) {
					beginTime = wb.getTime();
					// GPX rows combine the comment and the road text with quotes removed; recorded
					// tracks add the next place only when it differs from the previous row's next
					// place.
					if (trackBean.getType() == ActivityType.GPX) {
						roadInfo = (TextUtils.isEmpty(wb.getComment()) ? "" : wb.getComment().replace("\"", "") + "\n") + wb.getRoadBook().replace("\"", "");
					} else
						roadInfo = wb.getRoadBook().replace("\"", "")
								+ (TextUtils.isEmpty(nextGeo) ? ""

								: nextGeo.equalsIgnoreCase(last_nextGeo) ? ""

								: "，将到达 " + nextGeo);

				} else {
					// 前后区域或镇不同，说明进入新区域；起点强制占位
					if (!(dataType == 1 && !TextUtils.isEmpty(currentGeo) || isSkiped || cnt == 1))
						continue;

					// Merges points while the district stays the same and the street does not
					// change (or the next is unknown), or while the geo equals the next or repeats
					// the previous pair. beginTime keeps the first merged time, and only the
					// forced last point still gets a row.
					if ((current_district == null || last_district == null || current_district.equalsIgnoreCase(last_district))
							&& (TextUtils.equals(current_street, next_street) || TextUtils.isEmpty(next_street))
							|| TextUtils.equals(currentGeo, nextGeo) || TextUtils.equals(currentGeo, last_currentGeo) && TextUtils.equals(nextGeo, last_nextGeo)) {
						isSkiped = true;
						if (!lastOne) {
							beginTime = beginTime > 0 ? beginTime : wb.getTime();
							continue;
						}

					}

					// After a merge the row states the street and the distance since the last
					// emitted row (lastSumdist).
					cStreetMsg = "";
					if (nextWb != null && nextWb.getTime() > wb.getTime()) {

						if (isSkiped) {
							cStreetMsg = "[延" + current_street + "累计运动" + AppUtils.getFormatedDistance((wb.getSumDist() - lastSumdist)) + "后]\n";
						} else {
							cStreetMsg = "";
						}

						// The text comes from the next road point's stored road text, left empty
						// for the forced last point.
						roadInfo = (lastOne ? "" : nextWb.getRoadBook().replace("\"", ""))
								+ (TextUtils.isEmpty(next_street) ? "" : "，将到达 " + next_street);
					}
					isSkiped = false;

				}

				// Only the first row, at or before the start time, gets the start label; GPX rows
				// omit the time.
				if (cnt < 2 && wb.getTime() <= startWp.getWb().getTime()) {
					dateInfo = "起点" + tmp + (this.isGpx() ? "" : AppUtils.getFormatedTime(startWp.getWb().getTime())) + (this.isGpx() ? "\n\n" : "\n");
				}

				dateInfo += cStreetMsg;

				// The place name appears only when it changes from the previous row.
				if (!TextUtils.isEmpty(currentGeo) && !currentGeo.equalsIgnoreCase(last_currentGeo))
					dateInfo += currentGeo + "\n";

				dateInfo += sportData;

				// The end row replaces the road text with the distance still left after the
				// previous row: sumCnt 8000 and a last sumDist of 8600 show 600 before the total,
				// then the end place and time.
				if (wb.getTurnFlag() == TrackPointType.END // 终点作为最后一个点
						|| nextWb == null)
					roadInfo = (lastWp.getWb().getSumDist() > sumCnt ? "前行" + AppUtils.getFormatedDistance((lastWp.getWb().getSumDist() - sumCnt)) + ", 到达"
							+ AppUtils.getFormatedDistance(this.trackBean.getDistance()) + "处\n" : "") +

							"\n终点   " + (lastWp.getWb().getGeo() != null ? lastWp.getWb().getGeo().toString(",") : "") + (this.isGpx() ? "" : "\n" + AppUtils.getFormatedTime(lastWp.getWb().getTime()));

				dateInfo += (TextUtils.isEmpty(roadInfo) ? "" : "\n" + roadInfo);

				if (!TextUtils.isEmpty(dateInfo)) {
					if (beginTime <= 0)
						beginTime = wb.getTime();

					data.put("title", dateInfo);
					data.put("cmnt", wb.getComment());
					// The interval runs from beginTime to the next point's time, or to lastWp's
					// time for the final row.
					data.put("time", beginTime + "," + (nextWb != null ? nextTime : lastWp.getWb().getTime()));
					mData.add(data);
				}
				// Media between this point's and the next point's sumDist follow this row; a next
				// sumDist of 0 widens the range to start at -1.
				if (nextWb != null) {
					sumCnt = wb.getSumDist();
					nextSumCnt = nextWb.getSumDist();
					if (nextSumCnt == 0)
						sumCnt = -1;
					if (showMd)
						mData.addAll(getMdlist(sumCnt, nextSumCnt));
				}
				// Reset so the next row takes its own begin time unless a merge sets it.
				beginTime = 0;
				sumCnt = wb.getSumDist();
				lastTime = wb.getTime();
				lastSumdist = wb.getSumDist();
				last_currentGeo = currentGeo;
				last_nextGeo = nextGeo;
				last_district = current_district;
			}

			// When no point was counted, the media range still held from before the loop is
			// requested again; seenMediaPaths keeps repeats out.
			if (cnt == 0 && showMd) {
				mData.addAll(getMdlist(sumCnt, nextSumCnt));
			}
			// A final range from the last processed sumDist to lastWp's sumDist picks up media
			// after the last road point.
			if (lastWp != null)
				nextSumCnt = lastWp.getWb().getSumDist();
			if (nextSumCnt == 0) {
				sumCnt = -1;
			}
			if (showMd) {
				mData.addAll(getMdlist(sumCnt, nextSumCnt));
			}
		}
		return mData;
	}

	/**
	 * Returns a row for each visible media item on media points with sumDist in [start, end], or
	 * on all points when start and end are both 0. Ranges meet at their boundaries, so a point
	 * exactly on one matches twice, and seenMediaPaths drops the repeat.
	 */
	public List<Map<String, String>> getMdlist(float start, float end) {

		List<Map<String, String>> mData = new ArrayList<Map<String, String>>();
		Map<String, String> data;
		GEOaddress geo;
		String s;

		for (Waypoint_bean mwb : trackBean.getMdWps()) {
			if (mwb == null)
				continue;

			// Example: start 1500, end 3000 keeps sumDist 1500, 2200 and 3000 but not 3100.
			if (!((mwb.getSumDist() >= start && mwb.getSumDist() <= end) || (start == end && start == 0)))
				continue;

			// The place comes from a road point with exactly the same time; otherwise the title
			// starts with an empty place.
			geo = findGeoAtTime(mwb.getTime());
			s = geo == null ? "" : geo.toString(",");
			for (Media md : mwb.getMedias()) {
				if (md.getStatus() == ShareStatus.DELETED || md.getStatus() == ShareStatus.HIDED)
					continue;

				data = new HashMap<String, String>();
				data.put("title", s + "    " + AppUtils.getFormatedTime(md.getTime()));
				// An empty path counts too: after the first item with no URL, later items with no
				// URL are skipped.
				String path = getValidMdUrl(md, true);
				if (seenMediaPaths.contains(path))
					continue;

				seenMediaPaths.add(path);
				data.put("uri", path);
				data.put("mdType", md.getType().toString());

				if (!TextUtils.isEmpty(md.getComment())) {
					data.put("cmnt", md.getComment());
				}

				data.put("time", String.valueOf(md.getTime()));
				mData.add(data);
			}
		}

		return mData;
	}

	/**
	 * Returns the geo of the first road point whose time equals the given one exactly, or null.
	 */
	GEOaddress findGeoAtTime(long time) {

		GEOaddress geo = null;

		for (Waypoint_bean wb : trackBean.getRoadWps()) {

			if (wb == null || wb.getTime() != time)
				continue;

			else {
				geo = wb.getGeo();
				break;
			}
		}
		return geo;

	}

	/**
	 * An existing local file wins; otherwise the server base plus the thumbnail or full path is
	 * used when the track has a server number; otherwise, or for deleted or hidden media, the
	 * result is "".
	 */
	public String getValidMdUrl(Media md, boolean isThumb) {
		String svr_url = "https://www.media.example/";
		String imgUrl = "";

		if (md.getStatus() == ShareStatus.DELETED || md.getStatus() == ShareStatus.HIDED) {
			// deleted or hidden media have no url
		} else {
			File f = new File(md.getUri());
			if (f.exists())
				imgUrl = md.getUri();
			else if (trackBean.getSvrNumber() > 0) // uploaded, get from server
				imgUrl = svr_url + (isThumb ? md.getSvrThumbUrl() : md.getSvrUri());

		}

		return imgUrl;
	}

	/**
	 * At most count valid thumbnails.
	 */
	public String[] getPicList(int count) {

		return getPicList(count, true, true);
	}

	/**
	 * A count of 0 means no limit.
	 */
	public String[] getValidPicList(boolean isThumbs) {
		return getPicList(0, true, isThumbs);
	}

	public String[] getPicList(int count, boolean validOnly, boolean isThumbs) {
		ArrayList<String> al = new ArrayList<String>();

		int total = 0;
		String local_url = "file://", svr_url = "https://www.media.example/";
		File f;

		for (Waypoint_bean mwb : trackBean.getMdWps()) {
			if (mwb == null)
				continue;

			if (count > 0 && total >= count)
				break;

			for (Media md : mwb.getMedias()) {
				// With count 2, a third item is skipped here and the outer loop then breaks.
				if ((count != 0 && (count <= 0 || total >= count))
						|| (validOnly && (md.getStatus() == ShareStatus.DELETED || md.getStatus() == ShareStatus.HIDED)))
					continue;

				// Uploaded tracks prefer a local copy when the file still exists.
				if (trackBean.getSvrNumber() > 0) { // mixed media
					f = new File(md.getUri());
					if (f.exists()) {
						al.add(local_url + md.getUri());
						total++;
					} else {
						al.add(svr_url + (isThumbs ? md.getSvrThumbUrl() : md.getSvrUri()));
						total++;
					}
				} else { // local
					al.add(local_url + md.getUri());
					total++;
				}
			}
		}

		String[] picUrls = new String[al.size()];
		al.toArray(picUrls);

		return picUrls;

	}

	/**
	 * Lists only media with a server path; validOnly gives thumbnail URLs without deleted or
	 * hidden items, otherwise full-size URLs of every item. count behaves as in getPicList.
	 */
	public String[] getWebPicList(int count, boolean validOnly) {

		ArrayList<String> al = new ArrayList<String>();

		int total = 0;
		String svr_url = "https://www.media.example/";

		for (Waypoint_bean mwb : trackBean.getMdWps()) {
			if (mwb == null)
				continue;
			if (count > 0 && total >= count)
				break;

			for (Media md : mwb.getMedias()) {
				if (TextUtils.isEmpty(md.getSvrUri()))
					continue;

				// The else below belongs to "if (validOnly)", so a failed count check adds
				// nothing.
				if (count == 0 || (count > 0 && total < count))

					if (validOnly)
						if (md.getStatus() == ShareStatus.DELETED || md.getStatus() == ShareStatus.HIDED)
							continue;
						else {
							al.add(svr_url + md.getSvrThumbUrl());
							total++;
						}
					else {
						// Without validOnly, every status is included, with the full-size path.
						al.add(svr_url + md.getSvrUri());
						total++;
					}
			}
		}

		String[] picUrls = new String[al.size()];
		al.toArray(picUrls);

		return picUrls;

	}

	/**
	 * Example: PIC for track 42 gives MEDIA_DIR + "PIC/" + FILE_PREFIX + "42/"; maps and unsaved
	 * tracks share "appmedia".
	 */
	public String getMediaPah(MediaType mediaType) {

		String picPath = AppConfig.MEDIA_DIR + mediaType + "/";
		String filePrefix = AppConfig.FILE_PREFIX;
		picPath += (mediaType == MediaType.MAP ? "appmedia" : getTrackBean().getTrackId() > 0 ? (filePrefix + getTrackBean().getTrackId()) : "appmedia");
		picPath += "/";

		return picPath;
	}

	/**
	 * An unsaved track (id ≤ 0) has no content file.
	 */
	public boolean isContentExist() {
		if (getTrackBean().getTrackId() <= 0)
			return false;
		else {
			File file = new File(getContentPah());
			return file.exists();
		}
	}

	/**
	 * Replaces the waypoint buffer with the content file's text; returns true for any positive id,
	 * even when the read fails and leaves the buffer empty.
	 */
	public boolean readContent() {
		if (getTrackBean().getTrackId() > 0) {

			this.jsonWpsBuffer = new StringBuffer();
			String sWp = "";
			try {
				sWp = AppUtils.readSDFile(getContentPah());
				jsonWpsBuffer.append(sWp);
			} catch (IOException e) {
				AppUtils.logStackTrace(e, trackTag);

			}

			return true;
		} else
			return false;

	}

	public String getContentPah() {
		return AppUtils.getContentPah(getTrackBean().getTrackId());
	}

	public boolean saveContent() {
		return saveContent(true);
	}

	/**
	 * An empty buffer is filled with the whole point list as one array before writing. The buffer
	 * is then reset, so the next append-mode save writes only later points. Returns true for a
	 * positive id even when writing fails.
	 */
	public boolean saveContent(boolean append) {
		if (getTrackBean().getTrackId() <= 0)
			return false;
		else {
			try {
				if (TextUtils.isEmpty(getJsonWps().toString()))
					getJsonWps().append(wps2json(getTrackBean().getTrkseg()));

				AppUtils.writeSDFile(getContentPah(), getJsonWps().toString(), append);
				// Cleared only after a successful write; on an IOException the text stays for the
				// next save.
				jsonWpsBuffer = new StringBuffer();//rebuild buffer

			} catch (IOException e) {
				AppUtils.logStackTrace(e, trackTag);

			}
			return true;
		}
	}

	public String getBearContentPah() {
		return AppUtils.getBearContentPah(getTrackBean().getTrackId());
	}

	public boolean saveBearContent() {
		return saveBearContent(true);
	}

	/**
	 * An empty road buffer is filled from the road list and overwrites the file; otherwise the
	 * pending fragments are written with the given append flag and the buffer is reset. Returns
	 * true for any positive id.
	 */
	public boolean saveBearContent(boolean append) {
		if (getTrackBean().getTrackId() > 0) {
			try {
				if (TextUtils.isEmpty(getRdWpsJson())) {

					getRdWpsJson().append(wps2json(getTrackBean().getRoadWps()));
					AppUtils.writeSDFile(getBearContentPah(), getRdWpsJson().toString(), false);
				} else if (!TextUtils.isEmpty(rdWpsJsonBuffer)) {
					// TextUtils.isEmpty accepts the StringBuffer directly, since it is a
					// CharSequence.
					AppUtils.writeSDFile(getBearContentPah(), getRdWpsJson().toString(), append);
					rdWpsJsonBuffer = new StringBuffer();
				}

			} catch (IOException e) {
				AppUtils.logStackTrace(e, trackTag);

			}
			return true;
		}
		return false;
	}

	public boolean isBearContentExist() {
		if (getTrackBean().getTrackId() <= 0)
			return false;
		else {
			File file = new File(getBearContentPah());
			return file.exists();
		}
	}

	/**
	 * Counterpart of readContent for road points; true for any positive id.
	 */
	public boolean readBearContent() {
		if (getTrackBean().getTrackId() > 0) {

			this.rdWpsJsonBuffer = new StringBuffer();
			String sWp = "";
			try {
				sWp = AppUtils.readSDFile(getBearContentPah());
				rdWpsJsonBuffer.append(sWp);
			} catch (IOException e) {
				AppUtils.logStackTrace(e, trackTag);

			}

			return true;
		} else
			return false;

	}

	/**
	 * Skips a point whose latitude or longitude is exactly 0; otherwise appends "lat,lon;" to the
	 * shared bears file, such as "31.2,121.5;".
	 */
	public static boolean saveBear(Waypoint_bean wb) {
		if (wb.getLatitude() == 0 || wb.getLongitude() == 0)
			return false;
		try {
			AppUtils.writeSDFile(AppConfig.BEARS_FILE, (wb.getLatitude() + "," + wb.getLongitude() + ";"), true);
		} catch (IOException e) {
			AppUtils.logStackTrace(e, trackTag);
			return false;
		}

		return true;
	}

	/*
	 *  loads the track's waypoints from the content file
	 * */
	public void assemblyContent() {
		// Repairs the file text the same way as parseJsonFields, parses it into trksegs, and
		// leaves the waypoint buffer empty afterwards.
		if (readContent()) {

			String sWp = jsonWpsBuffer.toString();

			if (!TextUtils.isEmpty(sWp)) {
				String data = normalizeJson(sWp);
				if (!data.startsWith("["))
					data = "[" + data;
				if (!data.endsWith("]"))
					data = data + "]";
				try {
					Gson gson = new Gson();
					getTrackBean().setTrksegs(parseWaypointList(gson, data));
				} catch (Exception er) {
					AppUtils.logStackTrace(er, appPackage);
					if (!TextUtils.isEmpty(data)) {
						Log.e(appPackage, trackTag + " below is wps jsonWps---------------");
						Log.e(appPackage, trackTag + data);
					}
				}

			}
			jsonWpsBuffer = new StringBuffer();// rebuild buffer
		}
	}

	/**
	 * Like assemblyContent, but for road points, and leaves rdWpsJsonBuffer empty.
	 */
	private void loadBearWps() {
		if (readBearContent()) {
			String sWp = rdWpsJsonBuffer.toString();

			if (!TextUtils.isEmpty(sWp)) {
				String data = normalizeJson(sWp);
				if (!data.startsWith("["))
					data = "[" + data;
				if (!data.endsWith("]"))
					data = data + "]";
				try {
					Gson gson = new Gson();
					getTrackBean().setRoadWps(parseWaypointList(gson, data));
				} catch (Exception er) {
					AppUtils.logStackTrace(er, appPackage);
					if (!TextUtils.isEmpty(data)) {
						Log.e(appPackage, trackTag + " below is wps bearRoadWps---------------");
						Log.e(appPackage, trackTag + data);
					}
				}
			}
			rdWpsJsonBuffer = new StringBuffer();
		}
	}

	public String getStaticMapPath() {
		return getMediaPah(MediaType.MAP);
	}

	public String getStaticMap() {
		String static_url = "";
		String static_url_file = "";

		static_url_file = getStaticMapPath();

		// A URL with hash code -123 gives "<map dir>-123.png"; computing the URL may create its
		// cache file.
		static_url_file = "file://" + static_url_file + getStaticMapUrl().hashCode() + ".png";
		File staticMap = new File(static_url_file.substring("file://".length()));
		try {
			if (!staticMap.exists())
				static_url = getStaticMapUrl();
			else
				static_url = static_url_file;

		} catch (Exception e1) {
			AppUtils.logStackTrace(e1, trackTag);
		}
		return static_url;
	}

	/**
	 * Caches the map URL in a file in the map directory named by the track's end time. The first
	 * call builds the URL, first loading waypoints from the content file when the bean has none,
	 * and writes it; later calls read it back.
	 */
	public String getStaticMapUrl() {
		String static_url_file = "";
		static_url_file = getStaticMapPath();
		File dir = new File(static_url_file);
		if (!dir.exists())
			dir.mkdirs();

		static_url_file += getTrackBean().getEndTime();

		String static_url = "";
		File staticMap = new File(static_url_file);
		try {
			if (!staticMap.exists()) {
				if (getTrackBean().getTrackId() > 0 && getTrackBean().getTrkseg().size() == 0)
					assemblyContent();
				static_url = AppUtils.getBaiduStaticMapUrl(this);
				staticMap.createNewFile();
				AppUtils.writeSDFile(static_url_file, static_url, false);
			} else
				static_url = AppUtils.readSDFile(static_url_file);
		} catch (Exception e1) {
			AppUtils.logStackTrace(e1, trackTag);
		}

		return static_url;
	}

	public boolean isStaticMapExist() {
		File myFile = new File(getStaticMap().replace("file://", ""));
		return myFile.exists();
	}

	/**
	 * Writes the road-book text to the track's HTML file; an existing file is replaced only when
	 * overwrite is true. getBytes uses the platform default charset.
	 */
	public void GenFootmark(boolean overwrite, String roadbook) {

		File myFile = new File(getFootMarkfileName());

		try {
			if (!myFile.exists()) {
				myFile.createNewFile();
				FileOutputStream fOut = new FileOutputStream(myFile, false);
				try {
					fOut.write(roadbook.getBytes());
				} finally {
					fOut.close();
				}
			} else {
				if (overwrite) {
					FileOutputStream fOut = new FileOutputStream(myFile, false);
					try {
						fOut.write(roadbook.getBytes());
					} finally {
						fOut.close();
					}
				}
			}
		} catch (IOException e) {
			AppUtils.logStackTrace(e, trackTag);
		}
	}

	/**
	 * Returns null when the file cannot be read.
	 */
	public String getFootmark() {
		String res = null;

		try {
			res = AppUtils.readSDFile(getFootMarkfileName());
		} catch (IOException e1) {
			AppUtils.logStackTrace(e1, trackTag);
		}
		return res;
	}

	/**
	 * Creates the footmark directory if needed; the name is the track id plus ".html".
	 */
	public String getFootMarkfileName() {
		File dir = new File(AppConfig.FOOTMARK_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return AppConfig.FOOTMARK_DIR + trackBean.getTrackId() + ".html";
	}

	public void TruncateFootMark() {

		File file = new File(getFootMarkfileName());
		if (file.exists()) {
			try {
				// Opening without append cuts the file to zero length before the empty write.
				FileOutputStream fOut = new FileOutputStream(file);// truncate
				fOut.write(new String().getBytes());
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void setRoadBook(StringBuffer roadBook) {
		this.roadBookBuffer = roadBook;
	}

	public StringBuffer getRdWpsJson() {
		return rdWpsJsonBuffer;
	}

	public void setRdWpsJson(StringBuffer rdWpsJson) {
		this.rdWpsJsonBuffer = rdWpsJson;
	}

	/**
	 * Replaces the road list and rebuilds rdWpsJsonBuffer as one JSON array, dropping earlier
	 * fragments; roadBookBuffer is also emptied.
	 */
	public void setBearWps(ArrayList<Waypoint_bean> bearRoadWps) {
		trackBean.setRoadWps(bearRoadWps);
		Gson gson = new Gson();
		try {
			rdWpsJsonBuffer = new StringBuffer();// create new Buffer
			rdWpsJsonBuffer.append(gson.toJson(bearRoadWps));
		} catch (Exception er) {
			AppUtils.logStackTrace(er, appPackage);
		}
		roadBookBuffer = new StringBuffer();
	}

	/**
	 * Runs only when the status is not FINISHED and does not change the status itself. The
	 * farthest point is placed before the end point exists, so it needs a road point with a larger
	 * sumDist to be inserted.
	 */
	public void finishRecording() {
		if (RecordStatus.FINISHED != trackBean.getStatus()) {
			try {
				if (maxDistWp != null) {
					maxDistWp.getWb().setTurnFlag(TrackPointType.MAXR);
					setLastRoadBear(maxDistWp);
				}
				if (lastWp != null) {
					lastWp.getWb().setTurnFlag(TrackPointType.END);
					setLastRoadBear(lastWp);
				}
				setBearWps(trackBean.getRoadWps());

			} catch (Exception er) {
				AppUtils.logStackTrace(er, trackTag);
			}
		}
	}

	public String getMaxRdistWpJson() {
		return maxDistWpJson;
	}

	/**
	 * Parses the JSON into the farthest point and stores it in the bean; a parse failure is not
	 * caught here.
	 */
	public void setMaxRdistWpJson(String maxRdistWpJson) {
		this.maxDistWpJson = maxRdistWpJson;
		this.maxDistWp = new Waypoint(maxRdistWpJson);
		trackBean.setMaxDistWp(this.maxDistWp);
	}

	public Waypoint getMaxDistWp() {
		return maxDistWp;
	}

	/**
	 * Only the field changes; the bean's farthest point is left as it was.
	 */
	public void setMaxDistWp(Waypoint maxDistWp) {
		this.maxDistWp = maxDistWp;
	}

	/**
	 * GPX tracks use getGPXSummary, and recorded tracks without start or end get the cached text.
	 * Otherwise weather, time span, durations, distance, speeds, climb and descent, photo count
	 * and calories are joined and cached. getCalBurn also stores the calories in the bean.
	 */
	public String getSummary() {
		String Summary;
		if (trackBean.getType() == ActivityType.GPX)
			Summary = getGPXSummary();
		else if (startWp == null || lastWp == null) {
			Summary = summaryCache;
		} else {
			int cntPhoto = 0;
			for (Waypoint_bean wb : trackBean.getMdWps()) {
				if (wb == null)
					continue;
				// Only the first media item of each media point decides whether it counts as a
				// photo.
				Media md = wb.getMedias().get(0);
				if (md != null && md.getType() == MediaType.PIC)
					cntPhoto++;
			}
			String medias = String.format("%s运动过程没有记录拍摄照片。", "");
			if (cntPhoto > 0)
				medias = String.format("%s期间拍照片%s张。", "", cntPhoto);
			String speedData = String.format("%s期间最高速度%.2f公里/每小时，平均运动速度%.2f公里/小时，全程均速%.2f公里/小时，", "", trackBean.getTopSpeed(), trackBean.getAvs(),
					trackBean.getTavs());
			String overall = String.format("共%s%s。", "运动了", AppUtils.getFormatedDistance(trackBean.getDistance()));

			String time = "";

			if (startWp.getWb().getGeo() == null || lastWp.getWb().getGeo() == null) {
				time = String.format("    %s自%s至%s，", "", AppUtils.getFormatedTimeMonthDay(trackBean.getStartTime()),
						AppUtils.getFormatedTimeMonthDay(trackBean.getEndTime()));
			} else {
				time = String.format("    %s%s 从%s出发，%s 到达%s，", "", AppUtils.getFormatedTimeMonthDay(trackBean.getStartTime()),
						startWp.getWb().getGeo().toString("，"), AppUtils.getFormatedTimeMonthDay(trackBean.getEndTime()),
						lastWp.getWb().getGeo().toString(startWp.getWb().getGeo(), "，"));
			}

			String distTime = String.format("历时%s，其中运动时间%s，", AppUtils.getTimeCnt4Read(trackBean.getEndTime() - trackBean.getStartTime(), true),
					AppUtils.getTimeCnt4Read(trackBean.getSportTime(), true));

			// Descents are stored as negatives, so -120 is shown as 120.
			String eup = String.format("累计爬升%.0f米，累计下降%.0f米，", trackBean.geteUpDist(), (trackBean.geteDownDist() * -1.0f));
			String cost = String.format("%s本次运动共消耗%.1f卡路里，继续加油~o~", "", getCalBurn());

			summaryCache = AppUtils.getWeather() + time + distTime + overall + speedData + eup + medias + cost;
			Summary = summaryCache;
		}

		return Summary;
	}

	public String getGPXSummary() {
		String Summary = "";
		if (startWp == null || lastWp == null) {
			return Summary;
		} else {
			String speedData;
			// From getSummary, isGpx is always true here, so the speed line and the plain time
			// line stay empty and only the geo line can appear.
			if (isGpx()) {
				speedData = "";
			} else
				speedData = String.format("\n%s期间最高速度%.2f公里/每小时，全程均速%.2f公里/小时。", "    ", trackBean.getTopSpeed(), trackBean.getTavs());

			String time = "";

			if (startWp.getWb().getGeo() == null || lastWp.getWb().getGeo() == null) {
				if (isGpx()) {
					time = "";
				} else {
					time = String.format("%s自%s至%s，", "    ", AppUtils.getFormatedTime(trackBean.getStartTime()), AppUtils.getFormatedTime(trackBean.getEndTime()));
				}
			} else {
				time = String.format("%s%s从%s出发，\n%s到达%s，", "    ",
						AppUtils.getFormatedTime(trackBean.getStartTime()), startWp.getWb().getGeo().toString(","),
						AppUtils.getFormatedTime(trackBean.getEndTime()), lastWp.getWb().getGeo().toString(","));
			}

			String creator = String.format("%s\n", trackBean.getCreator());

			Summary = AppUtils.getWeather() + (TextUtils.isEmpty(trackBean.getCreator()) ? "" : creator) + time + getGpxDistTime() + speedData;

			return Summary;

		}

	}

	public String getGpxDistTime() {
		return String.format("全程%s，", AppUtils.getFormatedDistance(trackBean.getDistance()));
	}

	public StringBuffer getMdWpsJson() {
		return mdWpsJsonBuffer;
	}

	/**
	 * Appends to the buffer rather than replacing it.
	 */
	public void setMdWpsJson(String mdWpsJson) {
		this.mdWpsJsonBuffer.append(mdWpsJson);
	}

	public float getCalBurn() {

		return getCalBurn(trackBean.getType());
	}

	/**
	 * Falls back to the overall average speed when the moving average is not positive, and to the
	 * total time when no sport time is set; the result is also stored as the bean's burn value.
	 */
	public float getCalBurn(ActivityType type) {
		float avs = trackBean.getAvs() > 0 ? trackBean.getAvs() : trackBean.getTavs();
		long sptime = trackBean.getSportTime() > 0 ? trackBean.getSportTime() : trackBean.getTotalTime();

		float calories = (float) AppUtils.getCalories(type, avs, sptime,
				trackBean.getEsumUp());
		trackBean.setBurn(calories);
		return calories;

	}

	/**
	 * Returns "" when Gson throws.
	 */
	public String wps2json(ArrayList<Waypoint_bean> wbs) {
		String json = "";
		Gson gson = new Gson();
		try {
			json = gson.toJson(wbs);
		} catch (Exception er) {
			AppUtils.logStackTrace(er, appPackage);
		}
		return json;
	}

	/**
	 * Without a waypoint, the media goes on a copy of the last point's position, time, sumDist,
	 * speed and elevation, which getMdlist and findGeoAtTime match against; with no last point
	 * either, a blank waypoint with time and sumDist 0 is used.
	 */
	public void setMd(String path, Waypoint wp, MediaType mdType) {
		if (wp == null && getLastWp() != null) {
			wp = new Waypoint();
			wp.getWb().setLatitude(getLastWp().getWb().getLatitude());
			wp.getWb().setLongitude(getLastWp().getWb().getLongitude());
			wp.getWb().setTime(getLastWp().getWb().getTime());
			wp.getWb().setSumDist(getLastWp().getWb().getSumDist());
			wp.getWb().setSpeed(getLastWp().getWb().getSpeed());
			wp.getWb().setElevation(getLastWp().getWb().getElevation());
		}
		if (wp == null)
			wp = new Waypoint();

		// A path already on the waypoint (compared ignoring case) is not added again, but the
		// waypoint is still recorded below.
		boolean isExist = false;
		for (Media m : wp.getWb().getMedias()) {
			if (m.getUri().equalsIgnoreCase(path)) {
				isExist = true;
				break;
			}
		}
		if (!isExist) {
			Media md = new Media();
			md.setTime(System.currentTimeMillis());
			md.setType(mdType);
			md.setUri(path);
			wp.getWb().getMedias().add(md);
		}
		// Each call appends the waypoint to mdWps and its JSON plus a comma, even when no new
		// media was added.
		mdJsonBuffer.append(wp.toJsonWp() + ",");
		trackBean.getMdWps().add(wp.getWb());

	}

}
