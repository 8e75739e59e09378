package com.elderix.mb.android.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.EldeRixApplication;
import com.elderix.mb.android.R;
import com.elderix.mb.android.beans.basic.Activity_bean;
import com.elderix.mb.android.beans.basic.Group_bean;
import com.elderix.mb.android.beans.basic.Media;
import com.elderix.mb.android.beans.basic.Track_bean;
import com.elderix.mb.android.beans.basic.User_bean;
import com.elderix.mb.android.beans.basic.Waypoint;
import com.elderix.mb.android.service.TrackDbServiceBackground;
import com.elderix.mb.android.ui.MainActivity;
import com.elderix.mb.android.utils.AppUtils;
import com.elderix.mb.android.utils.image.QimageView;
import com.elderix.mb.android.utils.server.RestMethods;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppException;
import unnamed.ItemStatus;
import unnamed.LogHolder;
import unnamed.MediaType;
import unnamed.TrackRecord;
import unnamed.TrackStatistics;

/**
 * The base of every screen hosted by MainActivity.
 * <ul>
 * <li>host and identity: mainActivity is set in onCreate; setFTag() names the page (pageName, the
 * log tag) and setTabOnFiling() sets the tab range that a horizontal swipe moves through;</li>
 * <li>tabs: the fragment's own TabHost, its current tab, styling of the indicators and swiping
 * between tabs 0..lastTabIndex (never away from the map tab, whose swipes pan the map);</li>
 * <li>notices and the common dialogs (logout, picking an image);</li>
 * <li>the server requests. GET replies come back through handleApiResponse, POST replies through
 * handleSuccess, each with the request path, the payload object of the server's envelope
 * (AppConfig.SIGN_KEY_JOKEY) and its message (SIGN_KEY_MSG); failures through handleFailure;
 * every reply, good or bad, also through onApiMethod;</li>
 * <li>the local cache of server objects (tracks, activities, groups) under
 * AppConfig.GPX_CACHE_DIR, one file per object and last-update time.</li>
 * </ul>
 */
public class EldeRixBaseTabFragment extends Fragment {

	// ---------- host and identity ----------
	MainActivity mainActivity;
	/** Log tag of the page; setFTag() sets it. */
	String pageName = "com.elderix";
	View rootView;

	// ---------- tabs ----------
	TabHost tabHost;
	int currentTabIndex = 0;
	/** Highest tab index a swipe may reach; setTabOnFiling() sets it. */
	int lastTabIndex = 0;
	/** Index of the map tab, where swipes pan the map instead of changing tabs; -1 = none. */
	int mapViewTabIndex = -1;
	boolean mapTabActive;
	boolean trackTabActive;
	boolean tabbedLayout;
	String tabTag;
	View tabContent;
	TabHost.TabSpec spareTabSpecF;
	TabHost.TabSpec spareTabSpecG;
	String webTabTitle;

	static final int TAB_TEXT_SELECTED = 0xFF0D47A1;
	static final int TAB_TEXT_NORMAL = Color.DKGRAY;
	/** A swipe must cover this many pixels, mostly sideways, to change the tab. */
	static final int FLING_MIN_DISTANCE = 120;
	static final int FLING_MIN_VELOCITY = 200;
	private GestureDetector tabGestureDetector;

	// ---------- track and query state ----------
	/** Track (or category) id passed in the arguments under AppConfig.COLUMN_ID. */
	int categoryId;
	TrackRecord currentTrack;
	int currentTrackId;
	Waypoint currentWaypoint;
	String lastQuery = "";
	Track_bean trackBean;

	// ---------- flags ----------
	boolean autoUploadPending;
	boolean followMyLocation;
	boolean isActive;
	boolean isPaused;
	boolean isPlaying;
	boolean isQueryMode;
	boolean locationEnabled;
	boolean naviActive;
	boolean naviMode;
	boolean onTrackLoadedFlag;
	boolean roadbookMode;
	boolean shareListMode;
	boolean skipSpinnerEvent;
	boolean trackTypeInitializing;
	boolean uploadAfterSave;
	/** The track came from the server (AppConfig.EXTRA_WEB_REQUEST), so it is not uploaded. */
	boolean uploadBlocked;
	boolean usersLoadFlag;

	// ---------- views the screens bind ----------
	TextView addressView;
	TextView cacheText;
	TextView idView;
	TextView noteStatText;
	TextView regTimeView;
	TextView titleTextView;
	ArrayAdapter<String> categoryAdapter;
	InnerGridView categoryGrid;
	Spinner categorySpinner;
	ImageButton chartEleButton;
	ImageButton chartKmButton;
	ImageButton chartSpeedButton;
	ImageButton naviPauseButton;
	ImageButton naviSpeechButton;
	ImageButton naviStopButton;
	ImageButton speechButton;
	LinearLayout contentLayout;
	Button continueButton;
	Button deleteButton;
	Button importButton;
	Button navButton;
	Button playbackButton;
	Button saveCateButton;
	Button showChartEleButton;
	Button showChartKmButton;
	Button showChartSpeedButton;
	Button simNavButton;
	Button snavButton;
	Button uploadButton;
	ListView webListView;
	View lockedField;
	CheckBox modeCheckBox;
	EditText newCateEdit;
	View optionsPanel;
	View toolbarView;
	/** Shown while a server request runs, when a screen has set it. */
	ProgressDialog progressDialog;
	ImageView queryImage;
	SwipeRefreshLayout refreshLayout;
	QimageView trackPicView;

	// ---------- picking an image ----------
	static final int PICK_IMAGE_REQUEST = 360;
	/** Request code of the image picker; setRequestCode changes it. */
	int requestCode = PICK_IMAGE_REQUEST;

	// ---------- local cache of server objects ----------
	static final String CACHE_KIND_TRACK = "";
	static final String CACHE_KIND_ACTIVITY = "activity";
	static final String CACHE_KIND_GROUP = "group";

	// =====================================================================
	// Life cycle
	// =====================================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = (MainActivity) getActivity();
		setFTag();
		setTabOnFiling();
		tabGestureDetector = new GestureDetector(mainActivity, new TabFlingListener());
	}

	@Override
	public void onResume() {
		super.onResume();
		// The host learns which screen is showing (its tag, title and whether the bottom tabs
		// belong on it), then the tab the user was on comes back.
		mainActivity.onFragmentResumed(this);
		restoreCurrentTab();
	}

	@Override
	public void onDestroy() {
		onReleaseResources();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	// =====================================================================
	// Hooks the screens override
	// =====================================================================

	/** Sets pageName, the page's log tag. */
	public void setFTag() {
		pageName = "com.elderix." + getClass().getSimpleName();
	}

	/** The tag the host knows the screen by. */
	public String getCurrentTag() {
		return pageName;
	}

	/** Whether the host's bottom tabs show under this screen. */
	public boolean isShowBottomTabs() {
		return true;
	}

	/**
	 * Sets lastTabIndex and mapViewTabIndex for swiping between tabs. Without an override a swipe
	 * changes nothing (lastTabIndex 0).
	 */
	public void setTabOnFiling() {
	}

	/** Binds the screen's views; screens with their own layout override it. */
	void initViews() {
	}

	/**
	 * Builds the screen: binds the views, then the screen's extra views, then fills them from its
	 * data.
	 */
	protected void initLayout() {
		initViews();
		findExtraViews();
		initData();
	}

	void findExtraViews() {
	}

	void initData() {
	}

	/** The group a group screen shows; other screens have none. */
	Group_bean getCurrentGroup() {
		return null;
	}

	/** Checks the screen's form before it is sent; true when it may go. */
	boolean checkInputs() {
		return true;
	}

	/** Attaches a picture (or other media) at uri to the screen's object. */
	protected void attachMedia(String uri, long time, Waypoint wp, MediaType type) {
	}

	protected void onMapTabShown2() {
	}

	protected void onStartQuery() {
	}

	protected void refreshViews() {
	}

	/** Saves the label typed for the track. */
	protected void submitCategory() {
	}

	void bindTrackListView(int viewId) {
	}

	/** Called when the screen is destroyed, to let go of what it holds. */
	void onReleaseResources() {
	}

	/** Resets the screen's query and list state. */
	void resetState() {
	}

	void onMapStatusChanged() {
	}

	// =====================================================================
	// Tabs
	// =====================================================================

	/** Called by the screens' tab listeners after a tab change. */
	protected void onTabChanged2(String tabId) {
		if (tabHost != null) {
			currentTabIndex = tabHost.getCurrentTab();
			setSelectedTabhostStyle(tabHost);
		}
	}

	/** Goes back to the tab in currentTabIndex. */
	protected void restoreCurrentTab() {
		if (tabHost != null && tabHost.getCurrentTab() != currentTabIndex) {
			tabHost.setCurrentTab(currentTabIndex);
		}
	}

	/** Styles the tab indicators after the tabs are added: one line of text, centred. */
	void styleTabWidgets(TabHost tabhost) {
		TabWidget tabWidget = tabhost.getTabWidget();
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title);
			if (tv != null) {
				tv.setSingleLine(true);
				tv.setGravity(android.view.Gravity.CENTER);
			}
		}
		setSelectedTabhostStyle(tabhost);
	}

	/** Colours the title of the current tab apart from the others. */
	void setSelectedTabhostStyle(TabHost tabhost) {
		TabWidget tabWidget = tabhost.getTabWidget();
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title);
			if (tv != null) {
				tv.setTextColor(i == tabhost.getCurrentTab() ? TAB_TEXT_SELECTED : TAB_TEXT_NORMAL);
			}
		}
	}

	/**
	 * The host passes every touch of the screen here. A sideways swipe moves to the next tab (right
	 * to left) or the previous one, within 0..lastTabIndex. Returns true when it changed the tab.
	 */
	public boolean dispatchTabFling(MotionEvent ev) {
		return tabGestureDetector != null && tabGestureDetector.onTouchEvent(ev);
	}

	private class TabFlingListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (tabHost == null || e1 == null || e2 == null || !isResumed()) {
				return false;
			}
			float dx = e2.getX() - e1.getX();
			float dy = e2.getY() - e1.getY();
			if (Math.abs(dx) < FLING_MIN_DISTANCE || Math.abs(dx) < 2 * Math.abs(dy)
					|| Math.abs(velocityX) < FLING_MIN_VELOCITY) {
				return false;
			}
			int current = tabHost.getCurrentTab();
			if (current == mapViewTabIndex) {
				return false;
			}
			int next = dx < 0 ? current + 1 : current - 1;
			if (next < 0 || next > lastTabIndex || next >= tabHost.getTabWidget().getTabCount()) {
				return false;
			}
			tabHost.setCurrentTab(next);
			return true;
		}
	}

	// =====================================================================
	// Notices and common dialogs
	// =====================================================================

	/** Shows msg in the screen's notice line (R.id.txtNotice) and, when showToast, as a toast. */
	public void showNotes(String msg, Boolean showToast) {
		if (TextUtils.isEmpty(msg)) {
			return;
		}
		TextView notice = rootView == null ? null : (TextView) rootView.findViewById(R.id.txtNotice);
		if (notice != null) {
			notice.setText(msg);
			notice.setVisibility(View.VISIBLE);
		}
		if (showToast && mainActivity != null) {
			Toast.makeText(mainActivity, msg, Toast.LENGTH_SHORT).show();
		}
	}

	void showNoticeAndToast(String msg) {
		showNotes(msg, true);
	}

	/** Empties the notice line. */
	void clearNotice() {
		TextView notice = rootView == null ? null : (TextView) rootView.findViewById(R.id.txtNotice);
		if (notice != null) {
			notice.setText("");
			notice.setVisibility(View.GONE);
		}
	}

	/** Leaves the screen for the one before it. */
	void onBack() {
		mainActivity.getSupportFragmentManager().popBackStack();
	}

	/** Asks, then logs the user out: the session gets an empty user, which is also stored. */
	void confirmLogout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
		builder.setTitle("提示");
		builder.setMessage("确认退出当前登录？");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				User_bean guest = new User_bean();
				mainActivity.app.userSession.setUserbean(guest);
				mainActivity.app.updateUserPref(guest);
				showNoticeAndToast("已退出登录");
				onBack();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/** Sizes a list that sits inside a ScrollView to the height of all its rows. */
	void fitListViewHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
		listView.setLayoutParams(params);
	}

	/** The logged-in user; an empty bean (id 0) when nobody is logged in. */
	User_bean getUser() {
		return mainActivity.app.userSession.getUserbean();
	}

	boolean isAdmin() {
		return getUser().isPower();
	}

	/**
	 * Shows name as a link: a user id of 0 or below leads to the login, any other to that user.
	 */
	void setUserNameView(TextView view, final int userId, String name) {
		if (view == null || name == null) {
			return;
		}
		SpannableString text = new SpannableString(name);
		text.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				if (userId <= 0) {
					mainActivity.showLogin();
				} else {
					showUserDetail(userId);
				}
			}
		}, 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		view.setText(text);
		view.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Opens the logged-in user's own details for editing; any other user is fetched from the
	 * server (USER_G_FIND_BY_ID), whose reply opens that user's page.
	 */
	void showUserDetail(int userId) {
		if (userId == getUser().getId()) {
			mainActivity.showUserDetails(getUser());
		} else if (userId > 0) {
			RequestParams params = new RequestParams();
			params.add("id", String.valueOf(userId));
			requestWithParams(params, RestMethods.USER_G_FIND_BY_ID, true);
		}
	}

	// =====================================================================
	// Labels (categories) of tracks
	// =====================================================================

	/**
	 * Fills grid with the track labels of the statistics, each with a check mark. In a query screen
	 * the marks are the labels to query by (app.getQueryCategoryList()). On a track's screen
	 * (categoryId > 0) they are the track's own labels, and a tap adds or removes the label at
	 * once: in the statistics and, through TrackDbServiceBackground, in the CATEGORY table. A
	 * non-null scrollView keeps its position while the grid is rebuilt.
	 */
	void bindCategoryList(final InnerGridView grid, final ScrollView scrollView) {
		if (grid == null) {
			return;
		}
		final EldeRixApplication app = mainActivity.app;
		final TrackStatistics statistics = app.statistics;
		final List<String> names = new ArrayList<String>();
		if (statistics != null) {
			names.addAll(statistics.getCategoryList().keySet());
			Collections.sort(names);
		}
		final boolean trackLabels = !isQueryMode && categoryId > 0;
		final int trackId = categoryId;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mainActivity,
				android.R.layout.simple_list_item_multiple_choice, names);
		grid.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		grid.setAdapter(adapter);
		for (int i = 0; i < names.size(); i++) {
			String name = names.get(i);
			boolean checked = trackLabels ? statistics.getCategoryList().get(name).contains(Integer.valueOf(trackId))
					: app.getQueryCategoryList().contains(name);
			grid.setItemChecked(i, checked);
		}
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = names.get(position);
				boolean checked = grid.isItemChecked(position);
				if (!trackLabels) {
					if (checked) {
						if (!app.getQueryCategoryList().contains(name)) {
							app.getQueryCategoryList().add(name);
						}
					} else {
						app.getQueryCategoryList().remove(name);
					}
					return;
				}
				changeTrackLabel(app, statistics, trackId, name, checked);
			}
		});
		if (scrollView != null) {
			final int scrollY = scrollView.getScrollY();
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(0, scrollY);
				}
			});
		}
	}

	private void changeTrackLabel(EldeRixApplication app, TrackStatistics statistics, int trackId, String name,
			boolean add) {
		ArrayList<String> label = new ArrayList<String>();
		label.add(name);
		HashMap<Integer, ArrayList<String>> change = new HashMap<Integer, ArrayList<String>>();
		change.put(trackId, label);
		statistics.mergeCates(change, add);
		// A pending change the other way is dropped instead of being stored twice.
		HashMap<Integer, ArrayList<String>> pending = add ? app.getNewCategoryList() : app.getDelCategoryList();
		HashMap<Integer, ArrayList<String>> opposite = add ? app.getDelCategoryList() : app.getNewCategoryList();
		if (opposite.get(trackId) != null && opposite.get(trackId).remove(name)) {
			return;
		}
		if (pending.get(trackId) == null) {
			pending.put(trackId, new ArrayList<String>());
		}
		if (!pending.get(trackId).contains(name)) {
			pending.get(trackId).add(name);
		}
		Intent intent = new Intent(mainActivity, TrackDbServiceBackground.class);
		intent.putExtra(AppConfig.ACTION_UPDATE_CATE_TRACK, trackId);
		mainActivity.startService(intent);
	}

	// =====================================================================
	// Pictures
	// =====================================================================

	void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}

	/** A tap on the banner or avatar picks a new picture for it. */
	void onBannerClick() {
		pickImage();
	}

	/** Lets the user pick a picture from the gallery; onActivityResult attaches it. */
	void pickImage() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(intent, requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK && data != null
				&& data.getData() != null) {
			String path = getImagePath(data.getData());
			if (path != null) {
				attachMedia(path, System.currentTimeMillis(), currentWaypoint, MediaType.PIC);
			} else {
				showNoticeAndToast("无法读取该图片");
			}
		}
	}

	private String getImagePath(Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = mainActivity.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Returns a copy of src with text written along its bottom edge on a dark band, for shared
	 * pictures. The logo is drawn in the band's left end when given (it may be null).
	 */
	Bitmap addWatermark(Bitmap src, Bitmap logo, String text) {
		if (src == null) {
			return null;
		}
		int width = src.getWidth();
		int height = src.getHeight();
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(src, 0, 0, null);
		float textSize = Math.max(height / 24f, 12f);
		float band = textSize * 1.8f;
		Paint bandPaint = new Paint();
		bandPaint.setColor(0x99000000);
		canvas.drawRect(0, height - band, width, height, bandPaint);
		float x = textSize / 2;
		if (logo != null) {
			Bitmap scaled = Bitmap.createScaledBitmap(logo, (int) band, (int) band, true);
			canvas.drawBitmap(scaled, 0, height - band, null);
			x += band;
		}
		if (!TextUtils.isEmpty(text)) {
			Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setColor(Color.WHITE);
			textPaint.setTextSize(textSize);
			canvas.drawText(text, x, height - (band - textSize) / 2 - textPaint.descent() / 2, textPaint);
		}
		return result;
	}

	/** Watermark text of a picture: the distance (metres) covered and the time it was taken. */
	String formatTrackSummary(double sumDist, long time) {
		return String.format("%.2f公里  %s", sumDist / 1000.0, AppUtils.getFormatedTime(time));
	}

	/**
	 * Writes a thumbnail of the picture at uri, at most dim pixels on its longer side and marked
	 * with text, next to it as "thumb_" + its name. Pictures that cannot be read are skipped.
	 */
	void saveWatermarkedThumbnail(String uri, int dim, String text) {
		File src = new File(uri);
		if (!src.exists()) {
			return;
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(uri, bounds);
		int scale = 1;
		while (bounds.outWidth / (scale * 2) >= dim || bounds.outHeight / (scale * 2) >= dim) {
			scale *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		Bitmap bitmap = BitmapFactory.decodeFile(uri, options);
		if (bitmap == null) {
			return;
		}
		float ratio = Math.min(1f, (float) dim / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		Bitmap thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * ratio)),
				Math.max(1, (int) (bitmap.getHeight() * ratio)), true);
		Bitmap marked = addWatermark(thumb, null, text);
		File target = new File(src.getParentFile(), "thumb_" + src.getName());
		try {
			FileOutputStream out = new FileOutputStream(target);
			try {
				marked.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			AppUtils.logStackTrace(e, pageName);
		}
	}

	// =====================================================================
	// Server requests
	// =====================================================================

	/**
	 * GET restMethod with params (may be null). A path starting with "/" goes to the app's server
	 * (EldeRixApplication puts AppConfig.SERVER_URL in front). With restApi the reply is the
	 * server's envelope and reaches handleApiResponse; without, it is another site's plain JSON and
	 * reaches onThirdPartyUserInfo.
	 */
	void requestWithParams(RequestParams params, String restMethod, boolean restApi) {
		LogHolder.getLogger().d("com.elderix", pageName + " GET " + restMethod + " " + params);
		showRequestProgress();
		EldeRixApplication.get(restMethod, params, new ApiResponseHandler(restMethod, restApi, true));
	}

	/** POSTs json (UTF-8, application/json) to restMethod; the reply reaches handleSuccess. */
	void postJson(String json, String restMethod) {
		postJson(json, restMethod, new ApiResponseHandler(restMethod, true, false));
	}

	private void postJson(String json, String restMethod, ApiResponseHandler handler) {
		LogHolder.getLogger().d("com.elderix", pageName + " POST " + restMethod + " " + json);
		StringEntity entity;
		try {
			entity = new StringEntity(json, HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			AppUtils.logStackTrace(e, pageName);
			return;
		}
		entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
		showRequestProgress();
		EldeRixApplication.post(mainActivity, restMethod, entity, "application/json", handler);
	}

	/**
	 * Uploads the picture of md (md.getUri(), a local file) as a multipart POST to restMethod, with
	 * the target's id (trackSvrNumber), the media type and the picture it replaces (svrUri). The
	 * reply's object, which carries the new "svrUri", reaches onMediaUploaded.
	 */
	void uploadMedia(Media md, String restMethod) throws FileNotFoundException, JSONException {
		RequestParams params = new RequestParams();
		params.put("file", new File(md.getUri()));
		params.put("trackSvrNumber", String.valueOf(md.getTrackSvrNumber()));
		params.put("type", String.valueOf(md.getType()));
		if (!TextUtils.isEmpty(md.getSvrUri())) {
			params.put("svrUri", md.getSvrUri());
		}
		ApiResponseHandler handler = new ApiResponseHandler(restMethod, true, false) {
			@Override
			void onReply(String method, JSONObject data, String msg) throws JSONException, AppException {
				onMediaUploaded(data);
			}
		};
		HttpEntity entity;
		try {
			entity = params.getEntity(handler);
		} catch (IOException e) {
			AppUtils.logStackTrace(e, pageName);
			showNoticeAndToast("图片读取失败");
			return;
		}
		String contentType = entity.getContentType() == null ? null : entity.getContentType().getValue();
		showRequestProgress();
		EldeRixApplication.post(mainActivity, restMethod, entity, contentType, handler);
	}

	/**
	 * Uploads the track (its bean as JSON, TRACK_P_IMPORT). The reply's "svrNumber" (and
	 * "lastdbTime" when given) is written to the track, which is stored again
	 * (TrackDbServiceBackground), then handleSuccess runs. If the upload was started for sharing
	 * (autoUploadPending), uploadTrackIfUnsynced runs again to share it.
	 */
	void uploadTrack(final TrackRecord track) {
		if (track == null) {
			return;
		}
		if (getUser().getId() <= 0) {
			showNoticeAndToast("请登录后再上传");
			mainActivity.showLogin();
			return;
		}
		if (track.getTrackBean().getSvrNumber() <= 0) {
			track.getTrackBean().setUserid(getUser().getId());
			track.getTrackBean().setUserName(getUser().getUserName());
		}
		postJson(AppUtils.getGsonString(track.getTrackBean()), RestMethods.TRACK_P_IMPORT,
				new ApiResponseHandler(RestMethods.TRACK_P_IMPORT, true, false) {
					@Override
					void onReply(String method, JSONObject data, String msg) throws JSONException, AppException {
						if (data != null && data.optInt("svrNumber") > 0) {
							track.getTrackBean().setSvrNumber(data.getInt("svrNumber"));
							if (data.has("lastdbTime")) {
								track.getTrackBean().setLastdbTime(data.getLong("lastdbTime"));
							}
							storeTrack(track);
							showNoticeAndToast("上传成功！云编号：" + track.getTrackBean().getSvrNumber());
						}
						handleSuccess(method, data, msg);
						if (autoUploadPending && track.getTrackBean().getSvrNumber() > 0) {
							uploadTrackIfUnsynced(track);
						}
					}
				});
	}

	/**
	 * Uploads the track first when it has no server number yet, so that it can be shared. Screens
	 * that share override it and share once the track has its number.
	 */
	void uploadTrackIfUnsynced(TrackRecord track) {
		if (track != null && track.getTrackBean().getSvrNumber() == 0 && track.getTrackBean().getTrackId() > 0) {
			autoUploadPending = true;
			uploadTrack(track);
		}
	}

	/**
	 * Sets the status of the server's copy of track svrNumber (TRACK_P_UPDATE_STATUS, body
	 * {"svrNumber":.., "avStatus":..}); the reply reaches handleSuccess.
	 */
	void updateServerTrackStatus(int svrNumber, ItemStatus status) {
		JSONObject json = new JSONObject();
		try {
			json.put("svrNumber", svrNumber);
			json.put("avStatus", status.toString());
		} catch (JSONException e) {
			AppUtils.logStackTrace(e, pageName);
			return;
		}
		postJson(json.toString(), RestMethods.TRACK_P_UPDATE_STATUS);
	}

	/** Stores the track's server number and keeps the track in the app's track cache. */
	private void storeTrack(TrackRecord track) {
		int trackId = track.getTrackBean().getTrackId();
		if (trackId <= 0) {
			return;
		}
		mainActivity.app.getTrackCache().put(trackId, track);
		Intent intent = new Intent(mainActivity, TrackDbServiceBackground.class);
		HashMap<Integer, Integer> ids = new HashMap<Integer, Integer>();
		ids.put(trackId, track.getTrackBean().getSvrNumber());
		intent.putExtra(AppConfig.EXTRA_SVR_NUMBERS, ids);
		mainActivity.startService(intent);
	}

	/** Reply to a GET: method is the request path, json the payload, msg the server's message. */
	void handleApiResponse(String method, JSONObject json, String msg) throws JSONException, AppException {
		LogHolder.getLogger().d("com.elderix", pageName + " reply of " + method + ": " + msg);
	}

	/** Reply to a POST: method is the request path, json the payload, msg the server's message. */
	void handleSuccess(String method, JSONObject json, String msg) throws JSONException {
		LogHolder.getLogger().d("com.elderix", pageName + " reply of " + method + ": " + msg);
	}

	/** A request failed: the HTTP status, the error body (or the error) and the headers. */
	void handleFailure(int status, String rawResponse, Header[] headers) {
		if (headers != null) {
			for (Header h : headers) {
				LogHolder.getLogger().d("com.elderix", pageName + "    " + h.getName() + "  " + h.getValue());
			}
		}
		LogHolder.getLogger().d("com.elderix", pageName + " request failed, status " + status + ": " + rawResponse);
		String msg = null;
		if (rawResponse != null) {
			try {
				msg = new JSONObject(rawResponse).optString(AppConfig.SIGN_KEY_MSG, null);
			} catch (JSONException e) {
				msg = null;
			}
		}
		showNoticeAndToast(TextUtils.isEmpty(msg) ? (status == 0 ? "网络连接失败" : "请求失败（" + status + "）") : msg);
	}

	/** Every reply, good or bad, ends here once. */
	void onApiMethod(String method) {
	}

	/** The object of a successful upload; it carries the picture's new "svrUri". */
	void onMediaUploaded(JSONObject json) {
	}

	/** Reply of another site's request (requestWithParams(.., false)). */
	void onThirdPartyUserInfo(JSONObject json) throws JSONException {
	}

	/** Logs the cookies the HTTP client keeps (the server's session). */
	void logCookies() {
		for (Cookie cookie : new PersistentCookieStore(mainActivity).getCookies()) {
			LogHolder.getLogger().d("com.elderix", pageName + " cookie " + cookie.getName() + "=" + cookie.getValue()
					+ " (" + cookie.getDomain() + ")");
		}
	}

	private void showRequestProgress() {
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.setMessage("请稍等...");
			progressDialog.show();
		}
	}

	private void finishRequest(String method) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (refreshLayout != null) {
			refreshLayout.setRefreshing(false);
		}
		onApiMethod(method);
	}

	/**
	 * Unpacks the server's envelope (payload AppConfig.SIGN_KEY_JOKEY, message SIGN_KEY_MSG) and
	 * hands it to the screen.
	 */
	class ApiResponseHandler extends JsonHttpResponseHandler {
		final String restMethod;
		final boolean restApi;
		final boolean isGet;

		ApiResponseHandler(String restMethod, boolean restApi, boolean isGet) {
			this.restMethod = restMethod;
			this.restApi = restApi;
			this.isGet = isGet;
		}

		void onReply(String method, JSONObject data, String msg) throws JSONException, AppException {
			if (isGet) {
				handleApiResponse(method, data, msg);
			} else {
				handleSuccess(method, data, msg);
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			finishRequest(restMethod);
			try {
				if (!restApi) {
					onThirdPartyUserInfo(response);
				} else {
					onReply(restMethod, response.optJSONObject(AppConfig.SIGN_KEY_JOKEY),
							response.optString(AppConfig.SIGN_KEY_MSG, ""));
				}
			} catch (JSONException e) {
				AppUtils.logStackTrace(e, pageName);
				showNoticeAndToast("数据处理失败");
			} catch (AppException e) {
				AppUtils.logStackTrace(e, pageName);
				showNoticeAndToast("数据处理失败");
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
			finishRequest(restMethod);
			LogHolder.getLogger().d("com.elderix", pageName + " unexpected list reply of " + restMethod);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			finishRequest(restMethod);
			handleFailure(statusCode, errorResponse == null ? String.valueOf(throwable) : errorResponse.toString(),
					headers);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
			finishRequest(restMethod);
			handleFailure(statusCode, errorResponse == null ? String.valueOf(throwable) : errorResponse.toString(),
					headers);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			finishRequest(restMethod);
			handleFailure(statusCode, responseString == null ? String.valueOf(throwable) : responseString, headers);
		}
	}

	// =====================================================================
	// Local cache of server objects
	// =====================================================================

	/** The cache file of name in dir; the name is stored as its MD5 digest. */
	String getEncodedFilePath(String dir, String name) {
		File folder = new File(dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return new File(folder, AppUtils.getMD5Str(name)).getPath();
	}

	private String cacheFile(String kind, long id, long lastupdated) {
		return getEncodedFilePath(AppConfig.GPX_CACHE_DIR, kind + id + lastupdated);
	}

	private String readCache(String path) throws IOException {
		return new File(path).exists() ? AppUtils.readSDFile(path) : null;
	}

	private void writeCache(String path, String text) {
		try {
			AppUtils.writeSDFile(path, text);
		} catch (IOException e) {
			AppUtils.logStackTrace(e, pageName);
		}
	}

	/** Keeps the server's JSON of a track under key (its server number joined with lastdbTime). */
	void saveTrackJson(String key, JSONObject json) {
		writeCache(getEncodedFilePath(AppConfig.GPX_CACHE_DIR, key), json.toString());
	}

	/** The kept track svrNumber of that update time, or null when it is not kept. */
	TrackRecord loadTrack(int svrNumber, long lastupdated) throws IOException {
		String json = readCache(cacheFile(CACHE_KIND_TRACK, svrNumber, lastupdated));
		return json == null ? null : new TrackRecord(json);
	}

	/** Keeps the activity; an unsaved one (server number 0, time 0) is the draft. */
	void saveActivity(Activity_bean activity) {
		if (activity != null) {
			writeCache(cacheFile(CACHE_KIND_ACTIVITY, activity.getSvrNumber(), activity.getLastupdated()),
					AppUtils.getGsonString(activity));
		}
	}

	/** The kept activity svrNumber of that update time, or null when it is not kept. */
	Activity_bean loadActivity(int svrNumber, int lastupdated) throws IOException {
		String json = readCache(cacheFile(CACHE_KIND_ACTIVITY, svrNumber, lastupdated));
		return json == null ? null : AppUtils.getGsonObject(json, Activity_bean.class);
	}

	/** Keeps the group; an unsaved one (id 0, time 0) is the draft. */
	void saveGroup(Group_bean group) {
		if (group != null) {
			writeCache(cacheFile(CACHE_KIND_GROUP, group.getId(), group.getLastupdated()),
					AppUtils.getGsonString(group));
		}
	}

	/** The kept group id of that update time, or null when it is not kept. */
	Group_bean loadGroup(int id, long lastupdated) throws IOException {
		String json = readCache(cacheFile(CACHE_KIND_GROUP, id, lastupdated));
		return json == null ? null : AppUtils.getGsonObject(json, Group_bean.class);
	}

	/** Deletes what is kept for id and that update time; (0, 0) deletes the drafts. */
	void deleteTrackFile(int id, long lastupdated) {
		for (String kind : new String[] { CACHE_KIND_TRACK, CACHE_KIND_ACTIVITY, CACHE_KIND_GROUP }) {
			File f = new File(cacheFile(kind, id, lastupdated));
			if (f.exists()) {
				f.delete();
			}
		}
	}
}
