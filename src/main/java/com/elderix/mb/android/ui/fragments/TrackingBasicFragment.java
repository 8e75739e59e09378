/*
 * Drives the shared screen for recording, reviewing, replaying and navigating a track. It inflates
 * the layout in layoutRes, binds whichever widgets that layout contains, and sends button clicks
 * through one id-based dispatcher to methods that either act here or are empty hooks. Location
 * updates arrive through updateUI, which recomputes distance, moving time, pause time, average and
 * top speed and calories, either from live app state or, during playback, from extras on each
 * Location. trackMode and isPlayback must be set before onCreateView, because they decide which
 * widgets are bound and which controls show. Background threads poll or count down and report back
 * through the uiHandler field.
 */
package com.elderix.mb.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.R;
import com.elderix.mb.android.beans.basic.Media;
import com.elderix.mb.android.beans.basic.Waypoint;
import com.elderix.mb.android.beans.basic.Waypoint_bean;
import com.elderix.mb.android.service.LocationMornitorService;
import com.elderix.mb.android.service.TrackDbServiceBackground;
import com.elderix.mb.android.ui.ChartSpeedKm;
import com.elderix.mb.android.utils.AppUtils;
import com.elderix.mb.android.utils.DbExporter;
import com.elderix.mb.android.utils.GpxUtils;
import com.elderix.mb.android.utils.image.QimageView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import unnamed.LogHolder;
import unnamed.ActivityType;
import unnamed.ItemStatus;
import unnamed.MediaType;
import unnamed.NavigationListener;
import unnamed.RecordStatus;
import com.loopj.android.http.RequestParams;
import unnamed.TrackPointType;
import unnamed.TrackRecord;
import unnamed.WorkTrackType;

/**
 * 基本的轨迹视图类，封装轨迹显示相关的业务，包括：<br/>
 * 
 *         <ul>
 *         <li>轨迹记录视图</li>
 *         <li>轨迹明细视图</li>
 *         <li>轨迹回放视图</li>
 *         <li>轨迹导航视图</li>
 *         <li>地图相关的通用操作<br/>
 * 
 *         </ul>
 * 
 */
public class TrackingBasicFragment extends BaseQueryFragment implements NavigationListener {
	/**
	 * Layout resource inflated in onCreateView; it must be set before the view is created, or
	 * inflation has no valid layout to use.
	 */
	protected int layoutRes;

	private LinearLayout recordingControl;
	LinearLayout noteLayout;
	private ProgressBar naviProgress;

	protected TextView trackIdView;
	protected TextView trackStartTimeView;
	protected TextView speedView;
	protected TextView timeView;
	protected TextView distanceView;
	protected TextView elevationView;
	protected TextView pauseTimeView;
	protected TextView bearingView;
	protected TextView topSpeedView;
	protected TextView avsView;
	protected TextView costView;
	protected TextView shareTimeView;
	protected TextView shareDistanceView;
	protected TextView shareSpeedView;
	protected TextView totalTimeView;
	protected TextView tavsView;
	protected TextView trackTypeView;

	protected EditText nameEdit;

	protected TextView startTimeEditView;
	protected TextView endTimeView;

	protected EditText descEdit;
	protected EditText commentEdit;

	protected QimageView photoView;
	protected View shareView;

	protected Button finishButton;
	protected Button pauseButton;
	protected Button cameraButton;
	protected ImageButton locateButton;
	protected ImageButton liveButton;
	protected ImageButton liveListButton;
	protected ImageButton routeButton;
	protected ImageButton playButton;
	protected ImageButton pausePlayButton;
	protected ImageButton naviImageButton;
	protected ImageButton playbackImageButton;
	protected ImageButton voiceButton;
	protected TextView summaryView;
	protected LinearLayout naviControlLayout;
	protected TextView navInfoView;
	protected LinearLayout liveListLayout;

	protected Spinner trackTypeSpinner2;

	protected int trackTypeValue;

	protected ImageButton trackButton;
	protected ImageButton sharedButton;
	protected ImageButton mapToggleButton;
	protected ImageButton rotateButton;
	protected ImageButton autoZoomButton;
	protected ImageButton saveScreenButton;
	protected ImageButton satelliteButton;
	protected Button startPointButton;
	protected Button endPointButton;
	protected Button waypointButton;
	protected Button restButton;
	protected Button tentButton;
	protected Button checkButton;
	protected Button handButton;
	protected Button shareListButton;
	protected Button queryButton2;
	protected Button refreshButton;
	protected Button calculateButton;
	protected ImageButton reverseButton;
	protected ImageButton resetButton;
	protected ImageButton saveRouteButton;
	protected Button exportButton;
	protected Button saveTrackButton;

	protected Button kmPointsButton;
	protected Button instructionButton;
	protected Button pictureButton;
	protected Button naviButton;

	private ArrayAdapter<?> trackTypeAdapter;

	protected MyLocationData locationData = null;

	/**
	 * Mirrors whether the track bean's status is PAUSED; updateUI, onResume and the restore
	 * handler refresh it, and updateNoteVisibility reads it to choose the pause label.
	 */
	protected Boolean paused = false;

	/**
	 * True when the track being shown is a copy; initTrackState forces it on during playback, and
	 * refreshTrackType recomputes it from the recording track's type.
	 */
	protected boolean isCopyTrack = false;

	/**
	 * Integer division runs before the multiply, so an odd interval loses its remainder: 1001 / 2
	 * = 500, times 5 gives 2500.
	 */
	protected final long refreshInterval = AppConfig.INTERVAL_SHORT / 2 * 5;

	/**
	 * Alpha applied to map button backgrounds, on the 0 to 255 scale Drawable.setAlpha uses, so
	 * 100 leaves them partly see-through.
	 */
	int buttonAlpha = 100;

	/**
	 * These three strings are joined by finishTrack into the countdown label, for example the
	 * confirm text plus the end text plus a space, followed by the remaining seconds.
	 */
	final String cancelText = "取消";
	final String endText = "结束";
	final String confirmAgainText = "请再次点击确认";

	/**
	 * Chooses which widgets initViews binds, which spinner layout is used, and whether
	 * initTrackState tries to restore an unfinished recording.
	 */
	WorkTrackType trackMode;

	private LinearLayout speedTitleLayout;

	boolean isSwitching = false;
	boolean isReady = false;
	/**
	 * Playback mode switches updateUI to read distance, time and pauses from Location extras,
	 * hides recording controls and stops the location service from being started.
	 */
	boolean isPlayback = false;

	/**
	 * Both flags are cleared when the live list is opened in toggleLiveList.
	 */
	protected Boolean liveEnabled = true;
	protected Boolean liveShared = true;

	protected MapView mapView = null;

	boolean satelliteMode = false;

	/**
	 * Playback totals of paused and off time; each updateUI call adds the values carried by that
	 * Location, so they grow across the whole replay.
	 */
	long pauseTotal = 0L;
	long offTotal = 0L;
	/**
	 * Lets updateUI call setShareMode only on its first pass that has a track.
	 */
	private boolean firstUpdate = true;
	/**
	 * Moving time, auto-pause time and elapsed time in milliseconds, plus top speed in km/h and
	 * the farthest distance reported during playback; updateUI and updateSportTime keep them
	 * between calls.
	 */
	private long sportTime = 0L;
	private long autoPauseTime = 0L;
	private long totalTime = 0L;
	private float topSpeedKmh = 0.0F;
	private float maxDistance = 0.0F;

	/**
	 * Replaced by initTrackState and by each finishTrack call, so background threads post to
	 * whichever handler was assigned last; message codes mean different things in each.
	 */
	private Handler uiHandler;
	/**
	 * One listener shared by the fragment's buttons; it picks the action by view id, and several
	 * ids lead to the same method, such as the three chart pairs and both speech buttons.
	 */
	protected View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.imgTopBanner:
				onBannerClick();
				break;
			case R.id.act_txt_startGeo_share:
				onShareGeoClicked(R.id.act_txt_startGeo_share);
				break;
			case R.id.act_txt_startGeo_picker:
				onPickerClicked(v.getId());
				break;
			case R.id.act_txt_endGeo_share:
				onShareGeoClicked(R.id.act_txt_endGeo_share);
				break;
			case R.id.act_txt_endGeo_picker:
				onPickerClicked(v.getId());
				break;
			case R.id.act_btn_share:
				onShare();
				break;
			case R.id.btn_SaveAct:
				saveTrack();
				break;
			case R.id.btn_submitAct:
				submitTrack();
				break;
			case R.id.act_btn_qcode:
				showQrCode();
				break;
			case R.id.act_btn_join:
				joinTrack();
				break;
			case R.id.act_btn_refresh:
				refresh();
				break;
			case R.id.usr_btn_logout:
				confirmLogout();
				break;
			case R.id.tbs_btnFinishTtrack:
				finishTrack();
				break;
			case R.id.tbs_btnPauseTtrack:
				takePhoto();
				break;
			case R.id.st_btn_query:
				doQuery();
				break;
			case R.id.td_btnDeleteTtrack:
				deleteTrack(currentTrack);
				break;
			case R.id.td_btnShareTtrack:
				uploadTrackIfUnsynced(currentTrack);
				break;
			case R.id.td_btnPlayback:
				startPlayback();
				break;
			case R.id.td_btnNavi: // 开始导航
				startNavi(false);
				break;
			case R.id.td_btnImport: // 导入本地
				importTrack();
				break;
			case R.id.td_btn_export:
				exportGpx();
				break;
			case R.id.td_btnDelTtrack:
				removeTrack();
				break;
			case R.id.td_btnShowChartEle:
				showChart(3);
				break;
			case R.id.td_btnShowChartSpeed:
				showChart(1);
				break;
			case R.id.td_btnShowChartKm:
				showChart(2);
				break;
			case R.id.btnHeadDetail:
				showHeadDetail();
				break;
			case R.id.act_btn_loadRoadbook:
				loadRoadbook();
				break;
			case R.id.act_btn_delRoadbook:
				deleteRoadbook();
				break;
			case R.id.map_btnLoadRoadbook:
				loadRoadbookDialog();
				break;
			case R.id.btn_location_confirm:
				confirmLocation();
				break;
			case R.id.rt_btnCalculate:
				calculateRoute();
				break;
			case R.id.rt_btnSave:
				saveRoute();
				break;
			case R.id.rt_btnSNav:
				startNavi(true);
				break;
			case R.id.rt_btnReverse:
				reverseRoute();
				break;
			case R.id.rt_btnReset:
				resetRoute();
				break;
			case R.id.tm_btnLocaiton:
				moveToLocation(null);
				break;
			case R.id.tm_btnRotaiton:
				toggleRotation();
				break;
			case R.id.tm_btnAutozoom:
				toggleAutoZoom();
				break;
			case R.id.tm_btnSaveScreen:
				onSaveScreen();
				break;
			case R.id.tm_btnSatalite:
				toggleSatellite();
				break;
			case R.id.tbs_btnKMpoints:
				showKmPoints(1);
				break;
			case R.id.tbs_btnwayinstruction:
				showWayInstruction();
				break;
			case R.id.tbs_btnpicture:
				showPicture();
				break;
			case R.id.rt_btnStart:
				startPoint();
				break;
			case R.id.rt_btnEnd:
				endPoint();
				break;
			case R.id.rt_btnWps:
				addWaypoint();
				break;
			case R.id.rt_btnRest:
				addRest();
				break;
			case R.id.rt_btnTent:
				addTent();
				break;
			case R.id.rt_btnCheck:
				addCheck();
				break;
			case R.id.rt_btnHand:
				addHand();
				break;
			case R.id.map_btnSharelist:
				toggleLiveList();
				break;
			case R.id.map_btnLive:
				toggleLiveShare();
				break;
			case R.id.share_btn_query:
				searchShareUser();
				break;
			case R.id.share_btn_list:
				toggleShareList();
				break;
			case R.id.share_btn_refresh:
				startLiveShareQuery();
				break;
			case R.id.btn_more_history:
				mainActivity.showLocalTrackList();
				break;
			case R.id.btn_more_configure:
				mainActivity.startPrefActivity();
				break;
			case R.id.btn_more_offlinemap:
				mainActivity.showOffline();
				break;
			case R.id.btn_more_scan:
				mainActivity.showScanner();
				break;
			case R.id.td_btnUploadTtrack:
				uploadTrack(currentTrack);
				break;
			case R.id.td_btnSaveTtrack:
				saveChanges(false);
				break;
			case R.id.td_btnContinue:
				continueTrack();
				break;
			case R.id.pl_btnPlayTtrack:
				playTrack();
				break;
			case R.id.pl_btnPauseTtrack:
				pausePlayback();
				break;
			case R.id.pl_btnSpeech:
				toggleSpeech();
				break;
			case R.id.navi_btnStop:
				stopNavi();
				break;
			case R.id.navi_btnPause:
				pauseNavi();
				break;
			case R.id.navi_btnSpeech:
				toggleSpeech();
				break;
			case R.id.img_btnEdituser:
				editUserInfo();
				break;
			case R.id.td_btnShowChartEle1:
				showChart(3);
				break;
			case R.id.td_btnShowChartSpeed1:
				showChart(1);
				break;
			case R.id.td_btnShowChartKm1:
				showChart(2);
				break;
			case R.id.tbs_btnCamera:
				takePhoto();
				break;
			case R.id.btn_CateQuery:
				resetQuery();
				break;
			case R.id.user_abulm:
				onBannerClick();
				break;
			case R.id.btn_WebQuery:
				initialWebQuery();
				break;
			default:
				break;
			}

		}
	};

	@Override
	public void setFTag() {
		// pageName is used as the logging tag and returned by getCurrentTag.
		pageName = "com.elderix.TrackingBasic_fragment";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogHolder.getLogger().d("com.elderix", pageName + " onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Set before the views exist so the first selection event the spinner fires on its own is
		// swallowed by TrackTypeSelectedListener instead of changing the track type.
		skipSpinnerEvent = true;
		rootView = inflater.inflate(layoutRes, container, false);
		// initViews looks up widgets in rootView, so it has to run after the inflate; the location
		// service is started only once the views are bound.
		initViews();
		startLocationService();

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Track state is set up here rather than in onCreateView, because it reads mainActivity
		// and the track bean, which must be in place by now.
		initTrackState();
	}

	/**
	 * Resets the view and places the map at the default location. In recording mode it either
	 * starts a new bike track, when a start time is saved but no unfinished id is, or restores the
	 * saved unfinished track and waits for it to load.
	 */
	void initTrackState() {
		resetTrackView();
		updateUI(null, false);
		// Playback always counts as a copy track, so later type checks treat a replayed track like
		// a copied one.
		isCopyTrack = isCopyTrack || isPlayback;
		// A configured default latitude above zero seeds the map position, converted through
		// AppUtils before it goes into MyLocationData.
		if (AppConfig.DEFAULT_LATITUDE > 0) {
			locationData = new MyLocationData.Builder().latitude(AppUtils.getbdLat(AppConfig.DEFAULT_LATITUDE, AppConfig.DEFAULT_LONGITUDE)).longitude(AppUtils.getbdLon(AppConfig.DEFAULT_LATITUDE, AppConfig.DEFAULT_LONGITUDE))
					.build();
		}
		updateFinishButton(false);
		if (trackMode == WorkTrackType.RECORDING)
		{
			// -1 when no unfinished track id was saved in preferences.
			currentTrackId = mainActivity.app.prefs.getInt(AppConfig.PREF_LAST_UNFINISHED_TRACK_ID, -1);
			// A saved start time with no valid unfinished id means a recording began without a
			// stored track, so a fresh bike track is created instead of restoring one.
			if (mainActivity.app.prefs.getLong(AppConfig.PREF_LAST_TRACK_START, -1) > 0 && currentTrackId <= 0) {
				mainActivity.app.initialNewTrack(ActivityType.BIKE);
			} else if (!isPlayback && currentTrackId > 0 && mainActivity.app.getRecordingTrack() != null && mainActivity.app.getRecordingTrack().getTrackBean().getTrackId() != currentTrackId) {

				updateFinishButton(false);
				// Restoring is asynchronous; the thread below watches for the recording track's id
				// to match currentTrackId.
				mainActivity.app.restoreLastTracking();
				uiHandler = new Handler() {

					@Override
					public void handleMessage(android.os.Message msg) {

						// Message 1 means the restore timed out, so the tab title reports a
						// timeout and the finish button is shown again. Any other code means the
						// restored track loaded, so its type, share mode and pause state are
						// applied.
						if (msg.what == 1) {
							showQueryTimeout();
							if (finishButton != null)
								updateFinishButton(true);
						} else {
							refreshTrackType();
							setShareMode(true);
							paused = trackBean.getStatus() == RecordStatus.PAUSED;
						}
						updateUI(null, false);
						onTrackStateChanged();
					};

				};

				// 等待恢复的轨迹加载完成，超时则通知界面
				new Thread() {
					@Override
					public void run() {
						// Polls every 50 ms until the recording track carries the expected id.
						// After more than TIMEOUT_SHORT milliseconds it posts 1 and stops; if
						// TIMEOUT_SHORT were 3000, that is about 61 polls.
						int topWaiting = 0;
						while (mainActivity.app.getRecordingTrack().getTrackBean().getTrackId() != currentTrackId) {
							try {
								Thread.sleep(50);
								topWaiting += 50;
								if (topWaiting > AppConfig.TIMEOUT_SHORT) {
									uiHandler.sendEmptyMessage(1);
									return;
								}

							} catch (InterruptedException e) {
								AppUtils.logStackTrace(e, pageName);
							}
						}
						uiHandler.sendEmptyMessage(0);
					}
				}.start();

				// The app's cached fix is preferred, and the GPS provider's last known fix is only
				// a fallback.
				Location l = mainActivity.app.lastLocation == null ? mainActivity.app.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
						: mainActivity.app.lastLocation;
				// The map position is replaced only when a default location was already set, so
				// with no default configured locationData stays null here.
				if (l != null && locationData != null) {

					locationData = new MyLocationData.Builder().latitude(l.getLatitude()).longitude(l.getLongitude()).build();

					updateUI(null, false);
				}
				// Returning skips the default-location reset below, so a real last fix found above
				// stays in place.
				return;
			}
		}

		if (AppConfig.DEFAULT_LATITUDE > 0) {
			locationData = new MyLocationData.Builder().latitude(AppUtils.getbdLat(AppConfig.DEFAULT_LATITUDE, AppConfig.DEFAULT_LONGITUDE)).longitude(AppUtils.getbdLon(AppConfig.DEFAULT_LATITUDE, AppConfig.DEFAULT_LONGITUDE))
					.build();
		}

	}

	/**
	 * contentLayout holds the GPS and status notes; the other layouts are the recording, playback
	 * and navigation control bars that the show methods toggle.
	 */
	private void bindLayouts() {
		contentLayout = (LinearLayout) rootView.findViewById(R.id.ll_note);
		speedTitleLayout = (LinearLayout) rootView.findViewById(R.id.ll_speed_title);

		recordingControl = (LinearLayout) rootView.findViewById(R.id.ll_recording_control);
		noteLayout = (LinearLayout) rootView.findViewById(R.id.ll_playback_control);
		naviControlLayout = (LinearLayout) rootView.findViewById(R.id.ll_Navi_control);
		navInfoView = (TextView) rootView.findViewById(R.id.txt_nav_info);
	}

	/**
	 * Decides whether the note panel or the speed header is shown, and fills the note text with
	 * the first problem found: GPS not permitted, GPS off, the swipe hint, or no satellite signal.
	 */
	private void updateNoteVisibility() {
		if (contentLayout != null && !isPlayback && trackBean != null) {
			if (paused)
				speedView.setText(R.string.tracking_pause);
			// Notes are wanted when GPS is off or no track has been created yet, meaning the track
			// id is 0.
			boolean showNotes = !AppUtils.isGpsEnabled(mainActivity) || trackBean.getTrackId() == 0;
			// && binds tighter than ||, so the slide-tabs setting shows notes even while paused.
			// For example, GPS on, id 5, paused and tabs on gives false && true || true, which is
			// true.
			showNotes = showNotes && !paused || mainActivity.app.isShowSlidTabs();
			contentLayout.setVisibility(showNotes ? View.VISIBLE : View.GONE);
			speedTitleLayout.setVisibility(showNotes ? View.GONE : View.VISIBLE);
			if (showNotes) {
				if (!AppUtils.isGpsPermited(mainActivity)) {
					titleTextView.setText(R.string.permitGPS);
					speedView.setText(R.string.GPSNotPermited);
				} else if (!AppUtils.isGpsEnabled(mainActivity)) {
					titleTextView.setText(R.string.enableGPS);
					speedView.setText(R.string.GPSOFF);
				} else if (mainActivity.app.isShowSlidTabs()) {
					titleTextView.setText("提示：往右滑动屏幕可以切换到地图界面");
				} else {
					speedView.setText(R.string.no_sat_singal);
					titleTextView.setText(R.string.noSatliteDesc);
				}
			}
		}
	}

	protected void initViews() {
		// Stats views and the play, pause and finish buttons are looked up only in recording and
		// playback modes; in other modes these fields stay null.
		if (trackMode == WorkTrackType.RECORDING || trackMode == WorkTrackType.PLAYBACK) {
			naviProgress = (ProgressBar) rootView.findViewById(R.id.navi_progress);

			trackIdView = (TextView) rootView.findViewById(R.id.tbs_textView_id);
			trackStartTimeView = (TextView) rootView.findViewById(R.id.tbs_textView_starttime);

			bearingView = (TextView) rootView.findViewById(R.id.tbs_textView_bearing);
			speedView = (TextView) rootView.findViewById(R.id.tbs_textView_Speed);
			timeView = (TextView) rootView.findViewById(R.id.tbs_textView_Time);
			distanceView = (TextView) rootView.findViewById(R.id.tbs_textView_Distance);
			elevationView = (TextView) rootView.findViewById(R.id.tbs_textView_ele);

			pauseTimeView = (TextView) rootView.findViewById(R.id.tbs_textView_pause);
			topSpeedView = (TextView) rootView.findViewById(R.id.tbs_textView_topspeed);
			avsView = (TextView) rootView.findViewById(R.id.tbs_textView_avs);
			costView = (TextView) rootView.findViewById(R.id.tbs_textView_cost);
			totalTimeView = (TextView) rootView.findViewById(R.id.tbs_textView_totalTime);
			tavsView = (TextView) rootView.findViewById(R.id.tbs_textView_tavs);

			titleTextView = (TextView) rootView.findViewById(R.id.text_note);

			startTimeEditView = (TextView) rootView.findViewById(R.id.td_textView_Startime);

			endTimeView = (TextView) rootView.findViewById(R.id.td_textView_EndTime);

			pauseButton = (Button) rootView.findViewById(R.id.tbs_btnPauseTtrack);
			pausePlayButton = (ImageButton) rootView.findViewById(R.id.pl_btnPauseTtrack);
			playButton = (ImageButton) rootView.findViewById(R.id.pl_btnPlayTtrack);

			finishButton = (Button) rootView.findViewById(R.id.tbs_btnFinishTtrack);
			// Listeners are attached only when the layout has a play button, and the pause,
			// play-pause and finish buttons are then expected to be present as well.
			if (playButton != null) {
				playButton.setOnClickListener(this.buttonClickListener);
				pausePlayButton.setOnClickListener(this.buttonClickListener);
				pauseButton.setOnClickListener(this.buttonClickListener);
				finishButton.setOnClickListener(this.buttonClickListener);
			}
		}

		exportButton = (Button) rootView.findViewById(R.id.td_btn_export);
		if (exportButton != null)
			exportButton.setOnClickListener(this.buttonClickListener);

		trackTypeView = (TextView) rootView.findViewById(R.id.tbs_textView_trackType);

		cameraButton = (Button) rootView.findViewById(R.id.tbs_btnCamera);
		if (cameraButton != null)
			cameraButton.setOnClickListener(this.buttonClickListener);
		// The hook runs before the spinner and layouts are bound, so an override can look up extra
		// widgets first.
		onSetupViews();
		initTrackTypeSpinner();

		bindLayouts();
	}

	/**
	 * Empty hook called from initViews.
	 */
	protected void onSetupViews() {

	}

	/**
	 * Asks for confirmation only when the track exists on the server (server number above 0) and
	 * belongs to the logged-in user; otherwise the call does nothing.
	 */
	void deleteTrack(final TrackRecord track) {
		if (track.getTrackBean().getSvrNumber() > 0 && track.getTrackBean().getUserid() == mainActivity.app.userSession.getUserbean().getId()) {
			final ItemStatus status = ItemStatus.DELETED;
			new AlertDialog.Builder(mainActivity).setMessage("确认删除吗？").setTitle("提示").setCancelable(false).setPositiveButton("确认", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Only a confirmed delete marks the track DELETED; cancel leaves it as it was.
					track.getTrackBean().setAvStatus(status);

					// The server update uses the server number of the fragment's trackBean, not
					// the one of the track passed in.
					updateServerTrackStatus(trackBean.getSvrNumber(), status);
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
		}

	}

	void onShare() {

	}

	void showHeadDetail() {

	}

	void importTrack() {

	}

	void showQrCode() {

	}

	/**
	 * Toggles the live-sharing list. Opening it hides the left button column, turns off the live
	 * flags and starts a share query; closing it calls toggleRotation, recentres the map and calls
	 * the hidden hook.
	 */
	void toggleLiveList() {

		// Looked up on every toggle because liveListLayout is not bound in initViews.
		liveListLayout = (LinearLayout) rootView.findViewById(R.id.ll_liveList);

		LinearLayout leftBtns = (LinearLayout) rootView.findViewById(R.id.ll_left_btns);

		boolean toShowLive = liveListLayout.getVisibility() == View.GONE;
		liveListLayout.setVisibility(toShowLive ? View.VISIBLE : View.GONE);
		// The inner share list takes the same visibility as the outer live list.
		rootView.findViewById(R.id.share_ll_list).setVisibility(liveListLayout.getVisibility());
		leftBtns.setVisibility(toShowLive ? View.GONE : View.VISIBLE);
		if (toShowLive) {
			liveEnabled = false;
			liveShared = false;
			startLiveShareQuery();
		}

		if (!toShowLive) {
			toggleRotation();
			moveToLocation(null);
			onLiveListHidden();
		}
		// Assumes liveListButton was bound by the layout's setup, since this file never assigns
		// it.
		liveListButton.setImageResource(toShowLive ? R.drawable.icon_livelist : R.drawable.icon_livelistoff);
	}

	/**
	 * Empty hook called whenever toggleLiveList hides the list.
	 */
	void onLiveListHidden() {

	}

	@Override
	RequestParams buildShareParams() {
		RequestParams params = new RequestParams();
		params.add("userId", String.valueOf(mainActivity.app.userSession.getUserbean().getId()));
		params.add("from", String.valueOf(lastSharedTime));
		params.add("isCycle", String.valueOf(true));
		LogHolder.getLogger().d("com.elderix", pageName + " web query params: " + params);

		return params;

	}

	/**
	 * Flips the global share flag and updates the icon. When the flag becomes false the option is
	 * saved at once; when it becomes true a dialog asks for a short live message, which is saved
	 * only when the user confirms.
	 */
	void toggleLiveShare() {

		AppConfig.DEFAULT_SHARE_OFF = !AppConfig.DEFAULT_SHARE_OFF;

		liveButton.setImageResource(AppConfig.DEFAULT_SHARE_OFF ? R.drawable.icon_radio : R.drawable.icon_radio_in);
		rootView.findViewById(R.id.ll_liveshareMsg).setVisibility(View.GONE);

		showNotes(AppConfig.DEFAULT_SHARE_OFF ? "直播开始" : "直播关闭", true);
		if (!AppConfig.DEFAULT_SHARE_OFF) {
			mainActivity.app.saveShareLocationOption();

		} else {

			final EditText inputServer = new EditText(mainActivity);
			// The live message is capped at 20 characters.
			inputServer.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
			inputServer.setText(AppConfig.shareMessageDefault);
			AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
			builder.setTitle("位置共享，直播说说").setIcon(android.R.drawable.ic_dialog_info).setView(inputServer);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					AppConfig.shareMessageDefault = inputServer.getText().toString();
					TextView liveMsgTextView = (TextView) rootView.findViewById(R.id.txt_livesharemsg);
					liveMsgTextView.setText(AppConfig.shareMessageDefault);
					rootView.findViewById(R.id.ll_liveshareMsg).setVisibility(View.VISIBLE);
					mainActivity.app.saveShareLocationOption();
				}
			});

			builder.show();
			// A user id of 0 means no login, so the login screen is opened on top of the message
			// dialog.
			if (mainActivity.app.userSession.getUserbean().getId() == 0) {

				mainActivity.showLogin();
			}
		}
	}

	/**
	 * Asks for a cloud roadbook number and loads that track by id.
	 */
	void loadRoadbookDialog() {
		final EditText inputServer = new EditText(mainActivity);
		inputServer.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
		inputServer.setInputType(0x00000002);
		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
		builder.setTitle("请输入云端路书编号").setIcon(R.drawable.icon_roadbook).setView(inputServer).setNegativeButton("取消", null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String s = inputServer.getText().toString();
				if (!TextUtils.isEmpty(s)) {
					try {
						// Surrounding spaces are trimmed; text that is not a number, or one too
						// large for an int, is caught below, where the field is cleared and an
						// error note is shown.
						int i = Integer.parseInt(s.trim());
						requestTrackById(i);
						Toast.makeText(mainActivity, "正在加载云端路书，路书加载完毕后可以进行路书编辑、导入本地、导航等操作", Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						inputServer.setText("");
						showNotes("路书编号输入错误", true);
					}
				} else {
					showNotes("路书编号输入错误", true);
				}
			}
		});
		builder.show();
	}

	void onShareGeoClicked(int shareActId) {
	}

	void refresh() {
	}

	void joinTrack() {

	}

	void deleteRoadbook() {

	}

	void submitTrack() {

	}

	void saveTrack() {

	}

	void onNaviStartHook() {

	}

	void onRestoreHook() {

	}

	void editUserInfo() {

	}

	void confirmLocation() {

	}

	void stopNavi() {

	}

	void reverseRoute() {

	}

	void pauseNavi() {

	}

	void loadRoadbook() {

	}

	void onPickerClicked(int textViewId) {

	}

	/**
	 * type is the chart kind sent by the dispatcher: 1 for speed, 2 for the per-km chart, 3 for
	 * elevation. The chart activity also gets the local track id.
	 */
	void showChart(int type) {
		if (trackBean != null) {
			Intent i = new Intent(mainActivity, ChartSpeedKm.class);
			Bundle bd = new Bundle();
			bd.putInt("type", type);
			bd.putInt("id", trackBean.getTrackId());
			i.putExtras(bd);
			mainActivity.startActivity(i);
		}
	}

	/**
	 * Switches voice prompts on or off through two shared config values and refreshes the speech
	 * icon.
	 */
	private void toggleSpeech() {

		// The counter alternates: 2 becomes 1, and any other value becomes 2.
		AppConfig.INIT_COUNTER_B = AppConfig.INIT_COUNTER_B != 2 ? 2 : 1;
		// If the counter is now 1 the flag becomes true; if it is now 2 the flag is inverted. For
		// example, flag true and counter 1 gives counter 2 and flag false, so speech stops below.
		AppConfig.ENABLE_DEFAULT = !AppConfig.ENABLE_DEFAULT || AppConfig.INIT_COUNTER_B != 2 ? true : false;
		updateSpeechIcon();
		if (!AppConfig.ENABLE_DEFAULT) {
			mainActivity.app.stopSpeech();
		}

	}

	private void updateSpeechIcon() {
		if (naviSpeechButton != null) {

			// Voice is forced off when the speech service is missing, so the icon and the flag
			// cannot show voice as on without it.
			AppConfig.ENABLE_DEFAULT = AppConfig.ENABLE_DEFAULT && AppUtils.checkSpeechServiceInstall(mainActivity);
			naviSpeechButton.setImageResource(AppConfig.ENABLE_DEFAULT && AppConfig.INIT_COUNTER_B != 2 ? R.drawable.icon_voice : R.drawable.icon_novoice);
			if (!AppUtils.checkSpeechServiceInstall(mainActivity)) {
				Toast toast = Toast.makeText(mainActivity, "语音播报不可用，请安装《讯飞语音+》", Toast.LENGTH_LONG);
				toast.show();
				if (navInfoView != null)
					navInfoView.setText("导航语音不可用，请安装《讯飞语音+》");
			}
		}
	}

	protected void showWayInstruction() {
	}

	protected void showPicture() {

	}

	/**
	 * Needs a bound mapView; the button icon shows the mode a tap switches to, the flat map while
	 * in satellite mode.
	 */
	protected void toggleSatellite() {
		if (mapView != null) {
			satelliteMode = !satelliteMode;
			mapView.getMap().setMapType(satelliteMode ? BaiduMap.MAP_TYPE_SATELLITE : BaiduMap.MAP_TYPE_NORMAL);
			satelliteButton.setImageResource(satelliteMode ? R.drawable.flatmap : R.drawable.satellite);

		}
	}

	protected void toggleAutoZoom() {

	}

	protected void startPoint() {

	}

	protected void addWaypoint() {

	}

	protected void addTent() {

	}

	protected void addRest() {

	}

	protected void addCheck() {

	}

	protected void addHand() {

	}

	protected void endPoint() {

	}

	protected void calculateRoute() {

	}

	protected void resetRoute() {

	}

	protected void saveRoute() {

	}

	protected void toggleRotation() {

	}

	protected void removeTrack() {

	}

	protected void showKmPoints(int idx) {
	}

	protected void onRefresh2() {

	}

	protected void moveToLocation(Location lo) {
	}

	protected void playTrack() {

	}

	protected void pausePlayback() {

	}

	protected void startNaviByType(int type) {

	}

	protected void startPlayback() {
	}

	/**
	 * The navigation service gets the current local track id; isSimulation is true only when
	 * routed from the route screen's navigation button.
	 */
	protected void startNavi(boolean isSimulation) {
		mainActivity.startNaviService(currentTrackId, isSimulation);
	}

	protected void continueTrack() {

	}

	/**
	 * Two-tap finish state: the first tap sets it and starts a countdown, and a second tap within
	 * the countdown clears it, which confirms.
	 */
	boolean finishing = false;

	void setShareMode(boolean autoHide) {

	}

	/**
	 * First tap: the recording cache is cleared and a one-second countdown starts in the label. A
	 * second tap before it runs out flips finishing back to false, so the loop exits and posts 20,
	 * which ends or cancels the track. With no second tap, code 10 restores the button.
	 */
	protected void finishTrack() {
		finishing = !finishing;
		// The label says end when a track id exists and cancel otherwise; the handler appends the
		// seconds left.
		String confirmExist = confirmAgainText + (currentTrackId > 0 ? endText : cancelText) + " ";
		setFinishText(confirmExist);
		// Message codes: 10 means the countdown expired, 20 means confirmed, 30 means the cancel
		// finished and the tabs should return; any other value is a countdown digit, from 5 down
		// to 0.
		uiHandler = new Handler() {

			@Override
			public void handleMessage(android.os.Message msg) {
				if (msg.what == 10) {

					finishButton.setEnabled(true);
					finishing = false;
					updateFinishLabel();

					pauseButton.setVisibility(View.VISIBLE);
				} else

				if (msg.what == 20) {

					pauseButton.setVisibility(View.GONE);
					finishing = false;
					finishButton.setText((currentTrackId > 0 ? "正在结束" : cancelText));
					finishButton.setEnabled(false);
					cameraButton.setVisibility(View.GONE);
					new Thread() {
						@Override
						public void run() {

							// With a live recording, the recording is finished and this thread
							// waits up to 2000 ms, in 100 ms steps, while the last track still
							// exists, then opens the track detail with the type and id captured
							// before finishing.
							if (isRecording()) {
								// ct is set here but not used anywhere below.
								long ct = System.currentTimeMillis();
								int trackType = trackBean.getType().toInt();
								int trackId = trackBean.getTrackId();
								mainActivity.finishRecording();
								// Voice prompts are spoken only while this config counter is below
								// 2.
								if (AppConfig.INIT_COUNTER_A < 2)
									mainActivity.app.speech("运动结束", 1);
								int ttwaiting = 0;
								while (ttwaiting < 2000 && mainActivity.app.isLastTrackExist()) {
									try {
										Thread.sleep(100);
										ttwaiting += 100;
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								mainActivity.showTrackDetail(trackType, trackId);
							} else {
								if (AppConfig.INIT_COUNTER_A < 2)
									mainActivity.app.speech("运动取消", 1);
								TrackingBasicFragment.this.mainActivity.cancelRecording();
								uiHandler.sendEmptyMessage(30);

							}

						}
					}.start();
				} else if (msg.what == 30) {

					mainActivity.updateTabVisibility(true);

				} else
					setFinishText(confirmExist + msg.what);
			};
		};
		if (finishing) {
			mainActivity.clearRecordingCache();
			// 倒计时等待再次点击确认，超时则恢复按钮
			new Thread() {
				@Override
				public void run() {
					int totalWaiting = 0;
					boolean cleaned = false;
					// cleaned becomes true after the first sleep, so the loop runs at least once
					// even if a second tap came in at once. Ticks post 5, 4, 3, 2, 1, 0 as
					// totalWaiting reaches 6000; the next check is over 5000 and posts 10.
					while (finishing == true || !cleaned) {
						if (totalWaiting > 5000) {
							uiHandler.sendEmptyMessage(10);
							return;
						} else {

							totalWaiting += 1000;
							try {
								Thread.sleep(1000);
								cleaned = true;
								uiHandler.sendEmptyMessage(6 - totalWaiting / 1000);
							} catch (InterruptedException e) {
								AppUtils.logStackTrace(e, pageName);
							}
						}
					}
					// Reached only when finishing was cleared by a second tap, which confirms the
					// finish.
					uiHandler.sendEmptyMessage(20);
				}
			}.start();
		}

	}

	/**
	 * No null check here, so callers need finishButton to be bound.
	 */
	void setFinishText(String text) {
		finishButton.setText(text);
	}

	void initTrackTypeSpinner() {
		trackTypeSpinner2 = (Spinner) rootView.findViewById(R.id.SpinnerTrackType);
		if (trackTypeSpinner2 != null) {
			// Recording mode uses the thin spinner row layout and other modes use the regular one;
			// the dropdown rows share one layout either way.
			int spinnerRes = trackMode == WorkTrackType.RECORDING ? R.layout.thinspinner : R.layout.myspinner;
			trackTypeAdapter = TrackTypeAdapter.createFromResource(getActivity(), AppUtils.getTrackType(), spinnerRes);
			trackTypeAdapter.setDropDownViewResource(R.layout.spinner_item);
			trackTypeSpinner2.setAdapter(trackTypeAdapter);
			trackTypeSpinner2.setOnItemSelectedListener(new TrackTypeSelectedListener());
		}

	}

	/**
	 * Selects the spinner row that matches the track type, because spinner positions equal type
	 * values. A normal track uses the larger of the last chosen type and the recording track's
	 * type; a copy starts from 0 and takes the current track's type.
	 */
	void refreshTrackType() {
		try {
			if (trackTypeSpinner2 != null) {
				int type = 0;
				isCopyTrack = mainActivity.app.getRecordingTrack().getTrackBean().getType().toInt() == ActivityType.COPY.toInt();
				if (!isCopyTrack) {
					type = mainActivity.app.getLastTracktype();

					// For example, a last type of 1 and a recording type of 3 select position 3.
					if (type < mainActivity.app.getRecordingTrack().getTrackBean().getType().toInt())
						type = mainActivity.app.getRecordingTrack().getTrackBean().getType().toInt();
				} else {

					if (type < mainActivity.app.getCurrentTrack().getTrackBean().getType().toInt())
						type = mainActivity.app.getCurrentTrack().getTrackBean().getType().toInt();
				}

				trackTypeSpinner2.setSelection(type);
				if (trackTypeView != null)
					trackTypeView.setText(trackTypeSpinner2.getSelectedItem().toString());
			}
		} catch (IndexOutOfBoundsException e) {
			AppUtils.logStackTrace(e, pageName);
		} catch (Exception e) {
			AppUtils.logStackTrace(e, pageName);
		}
	}

	/**
	 * Set by takePhoto and read again in onActivityResult once the camera returns, so the full
	 * path has to survive between the two calls.
	 */
	String camPicPath = null;

	/**
	 * 跳到照相界面
	 */
	@SuppressLint("SimpleDateFormat")
	@SuppressWarnings("deprecation")
	protected void takePhoto() {
		MobclickAgent.onEvent(mainActivity, "camera");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// An unmounted card only shows a toast; the capture still goes ahead.
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
		} else {
			Toast toast = Toast.makeText(mainActivity, "SD 卡不可用", Toast.LENGTH_LONG);
			toast.show();
		}

		String filePath = currentTrack.getMediaPah(MediaType.PIC);

		File PHOTO_DIR = new File(filePath);

		if (!PHOTO_DIR.exists()) {
			PHOTO_DIR.mkdirs();// 创建照片的存储目录
		}

		// The file name is the current time to the second in the given pattern, placed in the
		// track's picture directory, which is created above if missing.
		camPicPath = filePath + DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg"; // 给新照的照片文件命名

		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(camPicPath)));
		startActivityForResult(intent, cameraRequestCode);
	}

	/**
	 * Request code that ties the camera result back to takePhoto.
	 */
	private final int cameraRequestCode = 1000;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 响应照相机返回的照片
		if (cameraRequestCode == requestCode) {
			if (resultCode == Activity.RESULT_OK) {

				final Waypoint wp = new Waypoint();
				if (currentTrack.getLastWp() != null) {
					wp.getWb().setLatitude(currentTrack.getLastWp().getWb().getLatitude());
					wp.getWb().setLongitude(currentTrack.getLastWp().getWb().getLongitude());
					wp.getWb().setTime(currentTrack.getLastWp().getWb().getTime());
					wp.getWb().setSumDist(currentTrack.getLastWp().getWb().getSumDist());
					wp.getWb().setSpeed(currentTrack.getLastWp().getWb().getSpeed());
					wp.getWb().setElevation(currentTrack.getLastWp().getWb().getElevation());
				}
				final Handler commentHandler = new Handler() {
					@Override
					public void handleMessage(android.os.Message msg) {
						LogHolder.getLogger().d("com.elderix", "camPicName is :" + camPicPath);
						attachMedia(camPicPath, System.currentTimeMillis(), wp, MediaType.PIC);
						currentTabIndex = 1;
						restoreCurrentTab();
					};
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
				LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View layout = inflater.inflate(R.layout.image_dialog, (ViewGroup) mainActivity.findViewById(R.id.layout_root));

				// Touching the dialog body or the image hides the keyboard; returning false lets
				// the touch go on to the view as usual.
				layout.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(layout.getWindowToken(), 0); // 强制隐藏键盘
						return false;
					}
				});
				final EditText edit = (EditText) layout.findViewById(R.id.pic_edit_desc);

				QimageView image = (QimageView) layout.findViewById(R.id.camer_pic);
				image.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

						// 隐藏软键盘
						imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
						return false;
					}
				});

				LogHolder.getLogger().d("com.elderix", "camPicName is :" + camPicPath);
				imageLoader.DisplayImage(camPicPath, image);
				builder.setView(layout);
				builder.setTitle("您可以在此输入照片说明").setIcon(android.R.drawable.ic_dialog_info).setNegativeButton("先不输入", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						commentHandler.sendEmptyMessage(0);

					}
				});
				builder.setPositiveButton("输入完毕", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Media md = new Media();
						md.setTime(System.currentTimeMillis());
						md.setType(MediaType.PIC);
						md.setUri(camPicPath);
						md.setComment(edit.getText().toString());
						wp.getWb().getMedias().add(md);
						commentHandler.sendEmptyMessage(1);
					}
				});
				builder.show();
			}
		}
	}

	/**
	 * Refreshes every stat view from one location, or from none. A speed of exactly -1 stops the
	 * update early, after the hooks have run. Stats are filled only when a track exists (id above
	 * 0) or during playback; otherwise the view is reset.
	 */
	@Override
	public void updateUI(Location location, Boolean onPause) {

		mainActivity.updateTabVisibility(isShowBottomTabs());
		updateNoteVisibility();
		if (distanceView != null) {

			onUpdateExtra(location, onPause);
			float speed = location == null ? 0 : location.getSpeed();
			if (speed <= 0) {
				if (speed == -1)
					return;
			} else {
				if (isPlayback)
					topSpeedKmh = topSpeedKmh < speed * 3.6f ? speed * 3.6f : topSpeedKmh;
			}
			if (trackBean.getTrackId() > 0 || isPlayback) {
				double dist = 0;
				final String format = "%.2f";
				// Playback reads the replayed distance from the "dist" extra; live recording shows
				// the larger of the app's running total and the stored distance.
				if (isPlayback)
					dist = location == null ? 0 : location.getExtras() != null ? location.getExtras().getFloat("dist") : 0;

				else
					dist = mainActivity.app.totalDistance >= trackBean.getDistance() ? mainActivity.app.totalDistance : trackBean.getDistance();

				// Meters to km with two decimals: 12345 m is shown as "12.35".
				distanceView.setText(String.format(format, dist / 1000));

				currentTrackId = isPlayback ? mainActivity.app.getCurrentTrack().getTrackBean().getTrackId() : trackBean.getTrackId();
				trackIdView.setText(String.valueOf(currentTrackId));
				updateFinishLabel();
				long tracktime = 0;
				if (isPlayback)
					tracktime = location == null ? 0 : location.getExtras() != null ? location.getExtras().getLong("wptime") : 0;
				else
					tracktime = trackBean.getStartTime();
				if (isPlayback) {
					// These two lines read extras without a null check, unlike the lines around
					// them, so playback locations must carry extras.
					pauseTotal = pauseTotal + (location == null ? 0 : location.getExtras().getLong("pausetime"));
					offTotal = offTotal + (location == null ? 0 : location.getExtras().getLong("offtime"));
					sportTime = location == null ? 0 : location.getExtras() != null ? location.getExtras().getLong("sptime") : 0;
					timeView.setText(AppUtils.getTimeCnt(sportTime, true));
					pauseTimeView.setText(AppUtils.getTimeCnt((pauseTotal + offTotal), true));
					trackBean.setSportTime(sportTime);
					totalTime = pauseTotal + offTotal + sportTime;
					maxDistance = location == null ? 0 : location.getExtras() != null ? location.getExtras().getFloat("maxR") : 0;
				} else {
					updateSportTime(speed);
				}

				if (tracktime > 0) {
					trackStartTimeView.setText(AppUtils.getFormatedTime(tracktime));
				}
				// Meters times 3600 over milliseconds gives km/h: 10000 m in 1,800,000 ms is 20
				// km/h. With sportTime 0 the result is Infinity or NaN, and both end up shown as
				// "--".
				double avs = 3600d * dist / sportTime;
				// An average above the top speed is treated as invalid and dropped to 0, so "--"
				// is shown.
				avs = avs > (isPlayback ? topSpeedKmh : trackBean.getTopSpeed()) ? 0 : avs;
				avsView.setText(avs > 0 ? (String.format("%.2f", avs)) : "--");
				double tavs = 0;
				if (totalTime > 0) {
					tavs = (float) (3600d * dist / (totalTime));
				}
				// The average over total time is capped so it never shows higher than the moving
				// average.
				tavs = tavs > avs ? avs : tavs;
				tavsView.setText(tavs > 0 ? (String.format("%.2f", tavs)) : "--");
				totalTimeView.setText(AppUtils.getTimeCnt(totalTime));
				topSpeedView.setText(String.format("%.2f", isPlayback ? topSpeedKmh : trackBean.getTopSpeed()));
				if (firstUpdate) {
					setShareMode(true);
					firstUpdate = false;
				}
				// Playback estimates calories from type, average speed and moving time; live
				// recording uses the track's own burn value.
				costView.setText(String.format(format, isPlayback ? AppUtils.getCalories(mainActivity.app.getCurrentTrack().getTrackBean().getType(), avs, sportTime, 0) : currentTrack.getCalBurn()));
			} else {
				resetTrackView();
			}

			paused = trackBean.getStatus() == RecordStatus.PAUSED ? true : false;

			if (location != null) { // 更新速度
				bearingView.setVisibility(View.GONE);
				final boolean isGPSloc = AppUtils.isLocOfGPS(location);
				// A positive speed is shown in km/h, with the bearing and altitude.
				if (location.getSpeed() > 0) {

					speed = location.getSpeed() * 3.6f;
					speedView.setText(String.format("%.2f", speed));
					bearingView.setVisibility(View.VISIBLE);
					bearingView.setText(AppUtils.getBearMsg(location.getBearing(), true));
					elevationView.setText(String.format("%.0f", location.getAltitude()));
				}
				else {

					if (isPlayback) {
						speedView.setText("回放就绪");
					} else if (isGPSloc && (onPause || location.getSpeed() == 0)) {

						if ("--".equals(elevationView.getText().toString()) || TextUtils.isEmpty(elevationView.getText().toString()))
							elevationView.setText(String.format("%.0f", location.getAltitude()));
						speedView.setText(R.string.tracking_auto_pause);
						if (shareSpeedView != null) {
							shareSpeedView.setText(speedView.getText());
						}

					} else {
						elevationView.setText("--");

						if (!paused && !AppUtils.isGpsEnabled(mainActivity)) {
							speedView.setText(R.string.GPSOFF);
							if (shareSpeedView != null) {
								shareSpeedView.setText(speedView.getText());
							}
						} else if (!paused && isGPSloc && location.hasSpeed()) {
							;
						}
						else {
							speedView.setText(paused ? R.string.tracking_pause : AppUtils.isGpsPermited(mainActivity) ? R.string.no_sat_singal : R.string.GPSNotPermited);
							if (shareSpeedView != null) {
								shareSpeedView.setText(speedView.getText());
							}
						}
					}
				}

				// The share card copies the distance, time and speed labels so a shared image
				// matches the screen.
				if (shareDistanceView != null || shareTimeView != null || shareSpeedView != null) {
					shareDistanceView.setText(distanceView.getText());
					shareTimeView.setText(timeView.getText());
					shareSpeedView.setText(speedView.getText());

				}

				onUpdateAfter(location);

			}
		}
	}

	/**
	 * Elapsed time is now minus start minus manual pauses; if that is not above sportTime, manual
	 * pauses are ignored. Moving time grows only while speed is positive. At speed 0, or when the
	 * pause label is empty, the gap is booked as auto-pause: 600000 ms total with 450000 ms moving
	 * gives 150000 ms paused.
	 */
	private void updateSportTime(float speed) {
		if (trackBean.getStartTime() != 0) {
			long manualPaused = mainActivity.app.getPausedTime(false);
			totalTime = System.currentTimeMillis() - trackBean.getStartTime() - manualPaused;
			totalTime = totalTime - sportTime > 0 ? totalTime : (System.currentTimeMillis() - trackBean.getStartTime());
			if (speed > 0) {
				sportTime = totalTime - autoPauseTime;
			} else if (speed == 0 || TextUtils.isEmpty(pauseTimeView.getText())) {

				autoPauseTime = totalTime - sportTime;
				pauseTimeView.setText(AppUtils.getTimeCnt(autoPauseTime, true));
			}
			timeView.setText(AppUtils.getTimeCnt(sportTime, true));
			// Total time is never shown below moving time.
			totalTime = totalTime < sportTime ? sportTime : totalTime;
		}
	}

	protected void onUpdateExtra(Location location, Boolean onPause) {

	}

	protected void onUpdateAfter(Location location) {

	}

	/**
	 * True only when a recording track exists and its id is above 0.
	 */
	boolean isRecording() {
		return mainActivity.app.getRecordingTrack() == null || mainActivity.app.getRecordingTrack().getTrackBean().getTrackId() <= 0 ? false
				: true;
	}

	/**
	 * Shows either the playback or the recording controls; in recording mode the finish label says
	 * end while a track is recording and cancel otherwise.
	 */
	protected void updateControlsByState() {
		if (isPlayback)
			showPlaybackControls();
		else {
			showRecordingControls();
			if (finishButton != null) {
				String s = isRecording() ? endText : cancelText;
				finishButton.setText(s);
			}
			onTrackStateChanged();
		}
	}

	protected void showRecordingControls() {

		if (mapToggleButton != null) {
			mapToggleButton.setVisibility(View.VISIBLE);
			mapToggleButton.getBackground().setAlpha(buttonAlpha);
		}
		if (locateButton != null) {
			locateButton.setVisibility(View.VISIBLE);
			locateButton.getBackground().setAlpha(buttonAlpha);
		}

		if (rotateButton != null) {
			rotateButton.setVisibility(View.VISIBLE);
			rotateButton.getBackground().setAlpha(buttonAlpha);
		}
		if (autoZoomButton != null) {
			autoZoomButton.setVisibility(View.VISIBLE);
			autoZoomButton.getBackground().setAlpha(buttonAlpha);
		}
		if (saveScreenButton != null) {
			saveScreenButton.setVisibility(View.VISIBLE);
			saveScreenButton.getBackground().setAlpha(buttonAlpha);
		}

		if (satelliteButton != null) {
			satelliteButton.setVisibility(View.VISIBLE);
			satelliteButton.getBackground().setAlpha(buttonAlpha);
		}

		updateFinishButton(true);
		if (cameraButton != null) {
			// The camera is shown only while the track on screen is the one recording, it has not
			// finished, and it is not an imported GPX.
			boolean visible = currentTrackId == mainActivity.app.getRecordingTrack().getTrackBean().getTrackId();
			visible = visible && mainActivity.app.getRecordingTrack().getTrackBean().getStatus() != RecordStatus.FINISHED;
			visible = visible && trackBean.getType() != ActivityType.GPX;
			cameraButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		if (recordingControl != null) {
			recordingControl.setVisibility(View.VISIBLE);
		}
		if (noteLayout != null)
			noteLayout.setVisibility(View.GONE);
		if (naviControlLayout != null)
			naviControlLayout.setVisibility(mainActivity.app.naviActive ? View.VISIBLE : View.GONE);
		if (naviSpeechButton != null) {
			naviSpeechButton.setImageResource(AppConfig.ENABLE_DEFAULT && AppConfig.INIT_COUNTER_B != 2 ? R.drawable.icon_voice : R.drawable.icon_novoice);
		}
	}

	protected void showPlaybackControls() {
		if (mapToggleButton != null)
			mapToggleButton.setVisibility(View.GONE);
		if (rotateButton != null)
			rotateButton.setVisibility(View.VISIBLE);
		if (autoZoomButton != null) {
			autoZoomButton.setVisibility(View.VISIBLE);
		}

		if (finishButton != null)
			finishButton.setVisibility(View.GONE);
		if (pauseButton != null)
			pauseButton.setVisibility(View.GONE);
		// 隐藏相机等控制按钮
		if (cameraButton != null)
			cameraButton.setVisibility(View.GONE);
		if (recordingControl != null)
			recordingControl.setVisibility(View.GONE);
		if (noteLayout != null)
			noteLayout.setVisibility(View.VISIBLE);
		if (locateButton != null) {
			locateButton.setVisibility(View.VISIBLE);
			locateButton.getBackground().setAlpha(buttonAlpha);
		}
		if (saveScreenButton != null)
			saveScreenButton.setVisibility(View.GONE);

		if (satelliteButton != null) {
			satelliteButton.setVisibility(View.VISIBLE);
			satelliteButton.getBackground().setAlpha(buttonAlpha);
		}

	}

	protected void startLocationService() {
		// Playback replays stored points, so the live location service is not started.
		if (!isPlayback) {
			Intent i = new Intent(mainActivity, LocationMornitorService.class);
			mainActivity.startService(i);
		}
	}

	@Override
	protected void attachMedia(String mdUri, long mdTime, Waypoint wp, MediaType mdType) {
		if (!TextUtils.isEmpty(mdUri)) {
			currentTrack.setMd(mdUri, wp, mdType);
			startTrackService();

			saveWatermarkedThumbnail(mdUri, AppConfig.DEFAULT_SCREEN_DIM, formatTrackSummary((wp != null ? wp.getWb() : trackBean.getLastWp().getWb()).getSumDist(), mdTime));
			Bitmap bitmap = BitmapFactory.decodeFile(mdUri);
			MediaStore.Images.Media.insertImage(mainActivity.getContentResolver(), bitmap, "爱骑驴", "爱骑驴");

			// The scan broadcast makes the new file visible to other media apps.
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(new File(mdUri));
			mediaScanIntent.setData(contentUri);
			mainActivity.sendBroadcast(mediaScanIntent);

		}
	}

	protected void onSaveScreen() {
	}

	protected void updateFinishButton(boolean visible) {
		if (finishButton != null) {
			// Shown only outside playback, and only when no last track exists, no track id is set,
			// or the bean is the current track. The pause button always takes the same visibility.
			if (visible && !isPlayback && (!mainActivity.app.isLastTrackExist() || currentTrackId <= 0 || trackBean.getTrackId() == currentTrackId)) {
				finishButton.setVisibility(View.VISIBLE);
			}
			else
				finishButton.setVisibility(View.GONE);
			pauseButton.setVisibility(finishButton.getVisibility());
		}
	}

	protected void updateFinishLabel() {
		// Skipped while finishing so the countdown text is not overwritten.
		if (!isPlayback && finishButton != null && !finishing) {
			String s = currentTrackId > 0 ? endText : cancelText;
			finishButton.setVisibility(View.VISIBLE);
			finishButton.setText(s);
		}
	}

	protected void resetTrackView() {
	}

	@Override
	void uploadTrackIfUnsynced(TrackRecord track) {
		super.uploadTrackIfUnsynced(track);
		if (track.getTrackBean().getSvrNumber() != 0) {
			trackIdView.setText(String.valueOf(track.getTrackBean().getSvrNumber()));
			saveChanges(true);
		} else
			return;

		if (track.getTrackBean().getTrackId() > 0) {
			String title = "爱骑驴 " + track.getTrackBean().getType().toCHString() + " 分享：" + track.getTrackBean().getName();
			String content = String.format((track.getTrackBean().geteUpDist() > 0 ? "距离 %.1f公里， 用时 %s\n爬高 %.0f米" : "距离 %.1f公里， 用时 %s"), track.getTrackBean().getDistance() / 1000f,
					AppUtils.getTimeCnt(track.getTrackBean().getSportTime(), false), track.getTrackBean().geteUpDist());
			String url = "https://www.ridetrack.example/";
			// A track page path is added to the share link only for a positive server number.
			if (track.getTrackBean().getSvrNumber() > 0)
				url = url + "track/" + track.getTrackBean().getSvrNumber();
			String imgUrl = track.getStaticMapUrl();
			mainActivity.doShareTrack(title, content, imgUrl, AppUtils.getBitmapFromView(shareView), url);
			MobclickAgent.onEvent(mainActivity, "shareTrack");
		} else {
			mainActivity.defaultShare();
		}
		// Reset only on the share path; the early return above leaves the flag as it was.
		autoUploadPending = false;
	}

	private void setShareTitleVisible(int visibility) {
		if (rootView.findViewById(R.id.ll_showShareTitle) != null)
			rootView.findViewById(R.id.ll_showShareTitle).setVisibility(visibility);

	}

	boolean editDirty = false;

	/**
	 * Saves name, comment and description when any of them, or the type, differs from the bean.
	 * The text checks ignore case, so "Ride" against "ride" counts as unchanged. cloudSync true
	 * hides both toasts.
	 */
	private void saveChanges(boolean cloudSync) {
		boolean editChanged = false;

		editDirty = false;
		onBeforeSave();
		AppUtils.hideSoftKeyboard(mainActivity);
		editChanged = !commentEdit.getText().toString().equalsIgnoreCase(trackBean.getComment()) ? true : editChanged;
		editChanged = descEdit.getText().toString().equalsIgnoreCase(trackBean.getDescription()) ? editChanged : true;

		editChanged = nameEdit.getText().toString().equalsIgnoreCase(trackBean.getName()) ? editChanged : true;

		// trackTypeValue holds the type from before the last spinner change, so a difference means
		// the user picked a new type.
		editChanged = trackTypeValue == trackBean.getType().toInt() ? editChanged : true;

		if (!editChanged) {
			if (!editDirty && !cloudSync)
				Toast.makeText(mainActivity, "没有变更需要保存。", Toast.LENGTH_SHORT).show();

			return;
		}

		applyTrackEdits();

		startTrackService();
		// A type change also refreshes the app's statistics, since totals are grouped by type.
		if (trackTypeValue != trackBean.getType().toInt())
			mainActivity.app.getStaticsTracks();
		if (!cloudSync)
			Toast.makeText(mainActivity, "变更已成功保存。", Toast.LENGTH_SHORT).show();

	}

	protected void onBeforeSave() {

	}

	protected void startTrackService() {
		Intent i = new Intent(mainActivity, TrackDbServiceBackground.class);
		// The service is told which track to update by its local id.
		i.putExtra(AppConfig.ACTION_UPDATE_TRACK, trackBean.getTrackId());
		mainActivity.startService(i);
	}

	/**
	 * The type is not written here, because the spinner listener has already set it on the bean.
	 */
	private void applyTrackEdits() {
		trackBean.setName(nameEdit.getText().toString());
		trackBean.setComment(commentEdit.getText().toString());
		trackBean.setDescription(descEdit.getText().toString());
	}

	protected void onTrackStateChanged() {

	}

	/**
	 * Bound once, lazily, with length caps of 10 for the name and 50 for comment and description;
	 * later calls do nothing because nameEdit is no longer null.
	 */
	void initEditFields() {
		if (nameEdit == null) {
			nameEdit = (EditText) rootView.findViewById(R.id.td_edit_Name);

			nameEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
			commentEdit = (EditText) rootView.findViewById(R.id.td_edit_comment);
			commentEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
			descEdit = (EditText) rootView.findViewById(R.id.td_edit_desc);
			descEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });

			summaryView = (TextView) rootView.findViewById(R.id.td_track_sumary);
			saveTrackButton = (Button) rootView.findViewById(R.id.td_btnSaveTtrack);
			if (saveTrackButton != null)
				saveTrackButton.setOnClickListener(this.buttonClickListener);
			nameEdit.setSelectAllOnFocus(true);
		}
	}

	/**
	 * Fills the edit fields from the bean and writes the summary; imported GPX routes get an
	 * estimate instead of the recorded summary.
	 */
	protected void updateSummary() {
		LogHolder.getLogger().d("com.elderix", pageName + " begin to set summary....... ");
		initEditFields();
		if (trackBean != null) {

			descEdit.setText(trackBean.getDescription());
			commentEdit.setText(trackBean.getComment());
			if (nameEdit != null && !TextUtils.isEmpty(trackBean.getName())) {
				nameEdit.setText(trackBean.getName());
			}

			String s;
			if (trackBean.getType() == ActivityType.GPX) {
				float avspeed = mainActivity.app.getAVS();

				// Meters divided by km/h, times 3600, gives milliseconds despite the name: 32000 m
				// at 16 km/h is 7,200,000 ms, or 2 hours.
				long hours = (long) (trackBean.getDistance() / avspeed * 3600);
				// 每骑行16小时另加12小时休息
				long totalHours = (long) (hours * 1.2 + (int) (hours / 1000 / 3600 / 16) * 12 * 3600 * 1000);
				// The from-to phrase is left empty when either the start or the end point has no
				// place data.
				String startDesc = trackBean.getStartWp().getWb().getGeo() == null ? "" : trackBean.getLastWp().getWb().getGeo() == null ? "" : String.format("从%s出发到%s，", trackBean.getStartWp().getWb()
						.getGeo().toString("，"), trackBean.getLastWp().getWb().getGeo().toString(trackBean.getStartWp().getWb().getGeo(), "，"));
				s = String.format("来自于%s\n%s路线总长%s，预计骑行用时%s，预计全程历时%s，预计消耗热量%.1f卡路里", trackBean.getCreator(), startDesc, AppUtils.getFormatedDistance(trackBean.getDistance()),
						AppUtils.getTimeCnt4Read(hours, false), AppUtils.getTimeCnt4Read(totalHours, false), currentTrack.getCalBurn());
			} else
				s = currentTrack.getSummary();
			if (summaryView != null)
				summaryView.setText(s);
		}

	}

	/**
	 * Only for a saved track with a non-zero id. The GPX is written on a background thread into a
	 * file named after the track; the handler closes the progress dialog, enables the button again
	 * and reports an empty result as a failure.
	 */
	protected void exportGpx() {
		if (trackBean != null && trackBean.getTrackId() != 0) {
			final String mDestXmlFilename = AppConfig.EXPORT_DIR + "GPX_" + trackBean.getName() + ".gpx";
			final ProgressDialog progressDialog = ProgressDialog.show(mainActivity, "请稍等...", "正在导出GPX数据至文件" + "\n" + mDestXmlFilename, true);
			exportButton.setEnabled(false);

			final Handler handler = new Handler() {

				@Override
				public void handleMessage(android.os.Message msg) {
					progressDialog.dismiss();
					exportButton.setEnabled(true);
					String gpxFile = msg.getData().getString("exportgpx");
					if (TextUtils.isEmpty(gpxFile))
						showNoticeAndToast("数据导出出现错误，导出失败。");
					else
						showNoticeAndToast("数据已导出至  " + gpxFile);
				};

			};

			new Thread() {

				@Override
				public void run() {

					String gpx = new GpxUtils().exportGPX(mainActivity, currentTrack);
					Message msg = Message.obtain(handler);
					Bundle bd = new Bundle();
					bd.putString("exportgpx", gpx);
					msg.setData(bd);
					handler.sendMessage(msg);

				};

			}.start();

			// In test mode the track's database rows are also exported next to the GPX.
			if (AppConfig.TEST_MODE && currentTrack != null) {
				String[] ff = new String[] { String.valueOf(-1), String.valueOf(trackBean.getTrackId()) };
				DbExporter se = new DbExporter(mainActivity);
				se.ExportTracks(ff);
			}
		}
	}

	void showQueryTimeout() {
		if (tabHost != null) {
			// The timeout text replaces the first tab's title.
			TextView tabName = (TextView) tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
			tabName.setText("查询超时,请重试...");
		}
	}

	protected boolean isCustomTurn(Waypoint_bean wb) {
		// A turn flag at or above CUST counts as custom, so the check depends on the enum's int
		// order.
		return wb.getTurnFlag().toInt() >= TrackPointType.CUST.toInt();
	}

	/**
	 * Without a track only the base resume runs. Otherwise pause state, type and time are
	 * refreshed first, and the live moving time is raised to the stored value so a restart does
	 * not lose time.
	 */
	@Override
	public void onResume() {
		if (trackBean == null)
			super.onResume();
		else {

			paused = trackBean.getStatus() == RecordStatus.PAUSED;
			refreshTrackType();
			if (trackBean.getTrackId() > 0 && pauseTimeView != null && !isPlayback) {
				if (trackBean.getSportTime() > sportTime)
					sportTime = trackBean.getSportTime();
				if (paused)
					mainActivity.app.restartPause();

				// Speed 0 books the gap since the last update as auto-pause and refreshes the time
				// labels.
				updateSportTime(0);
			}
			mainActivity.app.updateUIstatus(true);
			updateUI(null, false);
			startLocationService();
			updateSpeechIcon();
			super.onResume();
		}
	}

	@Override
	public void onPause() {

		mainActivity.app.updateUIstatus(false);
		// Cached fixes are dropped so the next update after resume starts fresh.
		pausedLocation = null;
		lastLocation = null;
		LogHolder.getLogger().d("com.elderix", pageName + " onPause");
		super.onPause();
	}

	protected Location lastLocation;
	protected Location pausedLocation;

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public boolean isShowBottomTabs() {
		// This screen hides the bottom tabs; updateUI passes the value to mainActivity.
		return false;
	}

	class TrackTypeAdapter extends ArrayAdapter<String> {

		public TrackTypeAdapter(Context context, int textViewResourceId, List<String> cateList) {
			super(context, textViewResourceId, cateList);
		}

		/**
		 * Reuses the closed-spinner view for dropdown rows and restyles it; the selected row is
		 * bold with a highlighted background.
		 */
		@Override
		public View getDropDownView(int position, android.view.View convertView, ViewGroup parent) {

			TextView v = (TextView) super.getView(position, convertView, parent);

			v.setBackgroundResource(R.drawable.linearlayout_horizontal);
			// 设置填充
			v.setPadding(5, 8, 5, 8);

			// Compares with the spinner field directly, so this adapter is only correct when
			// attached to trackTypeSpinner2.
			int selected = trackTypeSpinner2.getSelectedItemPosition();
			if (position == selected) {
				// 选中项加粗显示
				v.setTypeface(null, Typeface.BOLD);
				v.setBackgroundResource(R.drawable.head_linearlayout);
			}
			v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			return v;
		}

	}

	class TrackTypeSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> spinner, View rowView, int spID, long id) {
			if (!skipSpinnerEvent) {
				switch (spinner.getId()) {
				case R.id.SpinnerTrackType:
					if (!isPlayback)
					{
						trackTypeValue = trackBean.getType().toInt();
						trackBean.setType(ActivityType.valueOf(spID));
						mainActivity.app.setLastTracktype();
						if (trackTypeView != null)
							trackTypeView.setText(trackTypeSpinner2.getSelectedItem().toString());
					}
					break;
				case R.id.sp_Web_inputType:
					onSpinnerSelected(spID);
					break;
				default:
					break;
				}

			} else
				skipSpinnerEvent = false;
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}

	}

	@Override
	public String getCurrentTag() {

		return pageName;
	}

	@Override
	public void setTabOnFiling() {

	}

	@Override
	public void doQuery() {

	}

	@Override
	public void navInfo(Location bd) {
		if (contentLayout != null && bd != null) {
			final Location location = bd;
			final Bundle bundle = location.getExtras();

			if (bundle != null) {
				if (naviProgress != null) {
					int progress = bundle.getInt(AppConfig.ACTION_DIST_PROGRESS);
					naviProgress.setProgress(progress);
				}
				if (navInfoView != null) {
					navInfoView.setText(bundle.getString(AppConfig.EXTRA_NAV_TEXT));
				}
				// The new Handler uses the calling thread's looper, so onNavTick runs after
				// navInfo returns, on that same thread.
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						onNavTick(location);
					}
				});

			}
		}
	}

	/**
	 * Empty hook called for each navigation update that carries extras.
	 */
	protected void onNavTick(Location bd) {
	}

}
