/*
 * Provides a base for query screens that list tracks from a local content provider and show server
 * pages of notes, activities, groups, users and live shared locations. initQueryViews wires the
 * date-range and track-type spinners and the query buttons, then calls the subclass's doQuery.
 * doTrackQuery builds an SQL where clause from the date range, track type or category ids and
 * restarts the cursor loader, which fills a TrackCursorAdapter. Server replies arrive in
 * handleApiResponse, which dispatches by REST method to page handlers; these record last-page
 * flags and pass JSON arrays to empty hooks. bindListAdapter attaches paged adapters with a
 * load-more footer, and the scroll listener reads canLoadMore from it. Tapping a track starts a
 * worker thread that waits for the app to make that track current, then a Handler calls
 * onTrackDetailReady.
 */
package com.elderix.mb.android.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.gson.JsonSyntaxException;
import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.R;
import com.elderix.mb.android.beans.basic.Activity_bean;
import com.elderix.mb.android.beans.basic.CItem;
import com.elderix.mb.android.beans.basic.Group_bean;
import com.elderix.mb.android.beans.basic.Note;
import com.elderix.mb.android.beans.basic.NoteMessage;
import com.elderix.mb.android.beans.basic.Track_bean;
import com.elderix.mb.android.beans.basic.TypeStatistics;
import com.elderix.mb.android.beans.basic.User_bean;
import com.elderix.mb.android.content_providers.TrackProvider;
import com.elderix.mb.android.utils.AppUtils;
import com.elderix.mb.android.utils.CategoryListAdapter;
import com.elderix.mb.android.utils.ImageLoader2;
import com.elderix.mb.android.utils.NoScrollGridView;
import com.elderix.mb.android.utils.TrackCursorAdapter;
import com.elderix.mb.android.utils.image.ImageGridAdapter;
import com.elderix.mb.android.utils.image.QimageView;
import com.elderix.mb.android.utils.server.RestMethods;
import com.elderix.mb.android.utils.server.SharedLocation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;
import unnamed.TrackRecord;
import unnamed.ContentCategory;
import unnamed.ItemStatus;
import unnamed.ActivityType;
import unnamed.AppException;
import unnamed.LogHolder;

public abstract class BaseQueryFragment extends EldeRixBaseTabFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Custom start and end picked in the date dialogs, where 0 means not set. DateTouchListener
	 * sets them, and every spinner date-range pick clears them.
	 */
	long startDateMillis = 0;
	long endDateMillis = 0;

	/**
	 * Effective range that doTrackQuery writes into the where clause. applyDateRange fills it, or
	 * it is copied from the custom pair when either custom value is non-zero.
	 */
	long queryStartMillis = 0;
	long queryEndMillis = 0;

	/**
	 * Set by initQueryViews so that the first date-range spinner callback after setup does not run
	 * a second query; initQueryViews already calls doQuery itself.
	 */
	boolean dateRangeInitializing = false;

	/**
	 * Local track ids chosen by buildTrackIdFilter; read it through getTrackIds, which creates the
	 * list on first use.
	 */
	protected List<Integer> trackIds;

	EditText startDateEdit;

	EditText endDateEdit;

	DateTouchListener dateTouchListener;

	LinearLayout customDateLayout;

	String startTimeHint = "开始时间";

	String endTimeHint = "结束时间";

	LinearLayout selectionLayout;

	private Button queryButton;

	ImageView cateQueryImage;

	RadioGroup cateQueryGroup;

	/**
	 * Type id compared against ifnull(TYPE,1) in the track where clause; the type spinner sets it
	 * from the CItem id or from the position.
	 */
	int trackTypeId = 0;

	int lastTrackTypeId = 0;
	protected int queryKind = 0;

	protected String baseQuery = "";
	protected String shareQuery = "";
	protected String groupQuery="";
	protected String noteQuery="";
	int pendingTypeIndex = -1;
	int lastTypeIndex = -1;
	/**
	 * SQL fragment that doTrackQuery copies into whereClause in idListMode and gpxMode;
	 * buildTrackIdFilter and queryGpxTracks write it.
	 */
	String idWhereClause = "";

	Spinner trackTypeSpinner;

	List<CItem> cateItems;

	/**
	 * When positive, bindListAdapter selects rows by page position instead of the passed index and
	 * does not highlight the row.
	 */
	protected int pagedSelection = -1;

	/**
	 * 0:并集查询,1:交集查询
	 */
	int cateQueryMode = 0;

	protected int category = 0;
	protected int subCate = 0;
	protected int cateOwnerId = 0;
	protected String subCateName = "";

	/**
	 * Shared click handler: the query button and the category-query image both run doQuery, and
	 * the add image goes to onAddClicked.
	 */
	protected View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View vs) {
			switch (vs.getId()) {
			case R.id.st_btn_query:
				doQuery();
				break;
			case R.id.img_webAdd:
				onAddClicked();
				break;
			case R.id.btn_CateQuery:
				doQuery();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Maps the checked radio button to cateQueryMode, which buildTrackIdFilter reads to choose
	 * between merging and intersecting category track lists.
	 */
	RadioGroup.OnCheckedChangeListener cateCheckedListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup arg0, int arg1) {
			int radioButtonId = arg0.getCheckedRadioButtonId();
			if (radioButtonId == R.id.catesQuery_b)
				cateQueryMode = 0;

			else if (radioButtonId == R.id.catesQuery_j)
				cateQueryMode = 1;
		}
	};

	int pickedHour;
	int pickedMinute;
	int lastRangeIndex = -1;

	boolean groupFlag = false;
	/**
	 * Change flag set by spinner picks and date dialogs; while it is true, onLoadFinished does not
	 * restore the previously selected track row.
	 */
	boolean dateChanged = false;
	/**
	 * When true, doTrackQuery uses idWhereClause as set by queryGpxTracks and picks the GPX row
	 * layout.
	 */
	boolean gpxMode = false;
	boolean statisticsMode = false;
	boolean activityMode = false;
	boolean groupMode = false;
	boolean noteMode = false;
	boolean myTracksOnly = false;
	/**
	 * Page counter for server lists; prepareListData starts a new list when it is 1 and appends
	 * otherwise.
	 */
	int pageNo = 1;
	int pageSize = 10;
	int totalPages;
	int pageTotalHint;
	String lastShareParams = "";
	/**
	 * sharedMap holds one row per user id across responses, so a newer entry for a user replaces
	 * the older one; sharedList is rebuilt from it and sorted for display.
	 */
	List<Map<String, String>> sharedList;
	Map<Integer, Map<String, String>> sharedMap;
	/**
	 * Row chosen in the shared-location list, where -1 means none; bindShareAdapter restores it
	 * after rebinding.
	 */
	int selectedPosition = -1;
	int pendingIndex = 0;
	ListView shareListView;
	EditText searchEdit;
	CategoryListAdapter sharedAdapter;
	protected ImageView webAddImage;
	private ArrayAdapter<?> typeAdapter;
	private ArrayAdapter<?> dateRangeAdapter;

	Spinner dateRangeSpinner;

	protected ImageLoader2 imageLoader;

	Spinner extraSpinner;

	ScrollView scrollView;

	ArrayAdapter<?> extraAdapter;
	boolean pausedByPrivateMap = false;

	/**
	 * Row last tapped in the track list; onLoadFinished reselects it after the cursor is swapped,
	 * unless dateChanged is set.
	 */
	protected int selectedTrackIndex = -1;
	/**
	 * Cleared while a track detail load is running so that a second tap is ignored; the Handler
	 * sets it again.
	 */
	boolean clickEnabled = true;


	protected ListView trackList = null;

	int dateRangeIndex = -1;

	/**
	 * Despite its name, it stores the last applied track type id, not a spinner position, and
	 * doTrackQuery compares it with the GPX type.
	 */
	int trackTypeIndex = -1;

	EditText filterEdit;

	/**
	 * When true, onLoadFinished drops incoming cursors and leaves the adapter as it is.
	 */
	boolean loadPaused;

	Map<Integer, Map<Integer, String>> groupNames;

	/**
	 * Set by bindListAdapter when more pages exist; the scroll listener calls onLoadMore only
	 * while it is true.
	 */
	boolean canLoadMore = false;

	/**
	 * In this mode doTrackQuery rebuilds the category id filter before every load.
	 */
	boolean idListMode = false;

	/**
	 * When present and unchecked, the row binder skips loading static map images.
	 */
	protected CheckBox staticMapCheck;

	protected TextView optionLabel;

	/**
	 * When present and unchecked, the row binder skips the picture grid.
	 */
	protected CheckBox gridCheck;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setupViews();
	}

	/**
	 * Finds the optional swipe-refresh layout and scroll view, binds the track list and hides the
	 * add image until a mode needs it.
	 */
	protected void setupViews() {
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipRefresh);
		if (refreshLayout != null) {
			refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
					android.R.color.holo_red_light, android.R.color.holo_orange_light,
					android.R.color.holo_green_light);
			refreshLayout.setOnRefreshListener(this);

		}
		scrollView = (ScrollView) rootView.findViewById(R.id.td_scrollView);
		// The touch handler returns false so the scroll view still scrolls after the keyboard is
		// hidden.
		if (scrollView != null)
			scrollView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					AppUtils.hideSoftKeyboard(mainActivity);
					return false;
				}
			});
		// Binds the list whose row taps reach listItemClickListener.
		bindTrackListView(R.id.tr_listWeb);
		webAddImage = (ImageView) rootView.findViewById(R.id.img_webAdd);
		if (webAddImage != null) {
			webAddImage.setOnClickListener(clickListener);
			// Hidden by default; a screen that supports adding items has to show it again.
			webAddImage.setVisibility(View.GONE);
		}

	}

	void initWebListView(int resourceId) {

	}

	/**
	 * Picks what the add button creates from the mode flags, checking group, then activity, then
	 * note; with none set it does nothing.
	 */
	void onAddClicked() {
		if (groupMode) {
			mainActivity.showGroup(null);
		} else if (activityMode)
			mainActivity.showActvity(null);
		else if (noteMode) {
			// A new note starts with the current user id and the category context held in
			// category, cateOwnerId, subCate and subCateName.
			note = new Note();
			note.setUserId(mainActivity.app.userSession.getUserbean().getId());
			note.setCategory(category);
			note.setCateOwnerId(cateOwnerId);
			note.setSubCate(subCate);
			note.setSubCateName(subCateName);
			mainActivity.showNewNote(note);
		}
	}

	/**
	 * Builds the query controls in order and ends with one doQuery. The layout must contain the
	 * query button and both date fields, because these are used without null checks; the category
	 * image, grid and radio group are optional.
	 */
	protected void initQueryViews() {
		isQueryMode = true;
		// Must be set before the spinners are created so that their first selection callback is
		// swallowed.
		dateRangeInitializing = true;
		queryButton = (Button) rootView.findViewById(R.id.st_btn_query);
		cateQueryImage = (ImageView) rootView.findViewById(R.id.btn_CateQuery);
		if (cateQueryImage != null)
			cateQueryImage.setOnClickListener(clickListener);

		queryButton.setOnClickListener(clickListener);

		setupDateRangeSpinner();
		startDateEdit = (EditText) rootView.findViewById(R.id.st_date_start);
		endDateEdit = (EditText) rootView.findViewById(R.id.st_date_end);
		dateTouchListener = new DateTouchListener();
		startDateEdit.setOnTouchListener(dateTouchListener);
		endDateEdit.setOnTouchListener(dateTouchListener);
		customDateLayout = (LinearLayout) rootView.findViewById(R.id.st_ll_custom);
		selectionLayout = (LinearLayout) rootView.findViewById(R.id.ll_selection);
		setupTrackTypeSpinner();
		onSetupExtra();
		categoryGrid = (InnerGridView) rootView.findViewById(R.id.cate_list);

		if (categoryGrid != null) {
			categoryGrid.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					AppUtils.hideSoftKeyboard(mainActivity);

					return false;
				}
			});

		}
		cateQueryGroup = (RadioGroup) rootView.findViewById(R.id.catesQuery_rdGroup);
		if (cateQueryGroup != null)
			cateQueryGroup.setOnCheckedChangeListener(cateCheckedListener);
		// The single initial query; the spinner handler skips its first date-range callback so
		// that this query does not run twice.
		doQuery();
	}

	void onLoadMore() {

	}

	void initialWebQuery() {

	}

	/**
	 * Builds the category id filter, runs the query, then clears idWhereClause and trackIds so
	 * later queries do not inherit them. whereClause keeps its own copy of the string.
	 */
	protected void resetQuery() {
		buildTrackIdFilter();
		doQuery();
		idWhereClause = "";
		trackIds = null;
	}

	/**
	 * Only doTrackQuery in gpxMode reads this clause; in idListMode the clause is rebuilt from
	 * categories.
	 */
	protected void queryGpxTracks() {
		idWhereClause="TYPE=="+ActivityType.GPX;
		doQuery();
	}

	/**
	 * Turns the selected categories into " _id in (...)" with a leading -1, so the list is never
	 * empty. In union mode, A→[3,5] and B→[5,7] give [3,5,5,7]; after removing duplicates the
	 * result is " _id in (-1,3,5,7)". With no ids, "-1," is trimmed to " _id in (-1)".
	 */
	protected void buildTrackIdFilter() {
		List<Integer> ids = new ArrayList<Integer>();
		idWhereClause = "-1,";
		// Union mode appends every id list of a selected category that exists in statistics;
		// duplicates are removed further down.
		if (cateQueryMode == 0) {
			for (String cate : mainActivity.app.getQueryCategoryList()) {
				if (mainActivity.app.statistics.getCategoryList().keySet().contains(cate))
					ids.addAll((Collection<Integer>) mainActivity.app.statistics.getCategoryList().get(cate));
			}
		} else if (cateQueryMode == 1) {
			// Intersection mode: a selected category that is missing, has no linked tracks, or
			// leaves an empty intersection clears ids and stops the loop. For example, A→[0,3,5]
			// then B→[5,7] gives [3,5], then [5].
			String lastCate = "";
			for (String cate : mainActivity.app.getQueryCategoryList()) {
				if (mainActivity.app.statistics.getCategoryList().keySet().contains(cate)) {
					// The list is cloned so that remove and retainAll do not change the list held
					// by statistics.
					ArrayList<Integer> cates = (ArrayList<Integer>) ((ArrayList<Integer>) mainActivity.app.statistics
							.getCategoryList().get(cate)).clone();
					cates.remove(Integer.valueOf(0));
					// Zero entries are removed first, so a category linked only to 0 counts as
					// having no tracks.
					if (cates.size() == 0) { // category no links
						ids.clear();
						break;
					}
					if (TextUtils.isEmpty(lastCate)) // first
					{
						ids.addAll(cates);
					} else // compare
					{
						ArrayList<Integer> lastCates = (ArrayList<Integer>) mainActivity.app.statistics
								.getCategoryList().get(lastCate);
						// The current category is first cut down to the previous category's raw
						// list, and the running ids are then cut down to the result.
						cates.retainAll(lastCates);
						if (cates.size() == 0) {
							ids.clear();
							break;
						}

						ids.retainAll(cates);

					}

					if (ids.size() == 0)
						break;

					lastCate = cate;
				} else {
					// A selected category absent from statistics empties the result.
					ids.clear();
					break;
				}
			}
		}
		// Copies ids into the shared track id list and skips repeats, so each id appears once in
		// the clause.
		getTrackIds().clear();
		for (Integer i : ids) {
			if (!getTrackIds().contains(i))
				getTrackIds().add(i);
		}

		for (Integer i : getTrackIds())
			idWhereClause += i + ",";

		// Removes the trailing comma; for the bare "-1," the last comma is at index 2, so it is
		// still removed.
		if (idWhereClause.lastIndexOf(",") > 1)
			idWhereClause = idWhereClause.substring(0, idWhereClause.lastIndexOf(","));

		idWhereClause = " _id in (" + idWhereClause + ")";
	}

	void onDatePicked(int viewId, long timePicked) {

	}

	/**
	 * Uses the types recorded in statistics when there are any, otherwise a resource array from
	 * AppUtils.getTrackType(). The listener is attached last, after the initial selection is set.
	 */
	void setupTrackTypeSpinner() {
		trackTypeSpinner = (Spinner) rootView.findViewById(R.id.St_SpinnerTrackType);
		if (mainActivity.app.statistics != null && mainActivity.app.statistics.getTypeUsedLst().size() > 0) {
			ArrayAdapter<CItem> Adapter = new ArrayAdapter<CItem>(getActivity(), R.layout.myspinner,
					mainActivity.app.statistics.getTypeUsedLst());
			Adapter.setDropDownViewResource(R.layout.spinner_item);

			trackTypeSpinner.setAdapter(Adapter);

			// The first setup selects the entry whose value matches the Chinese name of the app's
			// last track type, falling back to position 0; later setups restore lastTypeIndex.
			if (trackTypeIndex <= 0 || lastTypeIndex <= 0) { // first time,try to get last track type
				int type = mainActivity.app.getLastTracktype();
				// The stored last type is used as an index into ActivityType.values(), so it must
				// be a valid ordinal.
				String t = ActivityType.values()[type].toCHString();
				int pos = 0;
				for (int i = 0; i < mainActivity.app.statistics.getTypeUsedLst().size(); i++)
					if (((CItem) mainActivity.app.statistics.getTypeUsedLst().get(i)).getValue().equalsIgnoreCase(t)) {
						pos = i;
						break;
					}

				trackTypeSpinner.setSelection(pos);
			} else
				trackTypeSpinner.setSelection(lastTypeIndex);
		} else {
			int type_array = AppUtils.getTrackType();

			typeAdapter = ArrayAdapter.createFromResource(mainActivity, type_array, R.layout.myspinner);
			typeAdapter.setDropDownViewResource(R.layout.spinner_item);
			trackTypeSpinner.setAdapter(typeAdapter);
		}

		// Attaching the listener triggers a selection callback, which sets trackTypeId and may run
		// doQuery.
		trackTypeSpinner.setOnItemSelectedListener(new SpinnerSelectListener());
	}

	/**
	 * Reuses dateRangeIndex when the view is rebuilt, so the earlier range stays selected.
	 */
	void setupDateRangeSpinner() {
		dateRangeSpinner = (Spinner) rootView.findViewById(R.id.St_SpinnerDateRange);
		dateRangeAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.trackDateRanger, R.layout.myspinner);
		dateRangeAdapter.setDropDownViewResource(R.layout.spinner_item);
		dateRangeSpinner.setAdapter(dateRangeAdapter);
		if (dateRangeIndex > -1)
			dateRangeSpinner.setSelection(dateRangeIndex);
		dateRangeSpinner.setOnItemSelectedListener(new SpinnerSelectListener());
	}

	/**
	 * Position 0 starts the range at the first day of this month and position 1 at Monday of this
	 * week. Any other position leaves both bounds at 0, so the end is 0 as well.
	 */
	void applyDateRange(int rngId) {
		long noRange = 0;
		queryStartMillis = 0;
		switch (rngId) {
		case 0: // this month
			queryStartMillis = AppUtils.getFirstDayOfTheMonth();
			break;
		case 1: // this week
			queryStartMillis = AppUtils.getMondayOfTheWeek();
			break;
		default:
			break;
		}
		// The end becomes now only when a start was set; doTrackQuery later sets the end to now in
		// any case.
		queryEndMillis = (queryStartMillis > 0) ? System.currentTimeMillis() : noRange;
	}

	void onSpinnerSelected(int spID) {

	}

	protected void onSetupExtra() {

	}

	/**
	 * The reply is handled by the TRACK_G_FIND_BY_ID branch of handleApiResponse, which caches the
	 * JSON and calls onTrackLoaded.
	 */
	void requestTrackById(int svrNumber) {
		RequestParams params = new RequestParams();
		params.add("id", String.valueOf(svrNumber));
		params.add("swidth", String.valueOf(AppConfig.SCREEN_WIDTH_PX));
		params.add("sheight", String.valueOf(AppConfig.NO_ID_B));
		requestWithParams(params, RestMethods.TRACK_G_FIND_BY_ID, true);

	}

	/**
	 * Treats a null reply, or a page object that has "content" and "first" with an empty content
	 * array, as having no records. It returns true in every case, so callers still parse the page.
	 */
	boolean handleListResponse(JSONObject jsonObject) throws JSONException {
		
		if (jsonObject == null
				|| (jsonObject.has("content") && jsonObject.has("first") && (jsonObject.getJSONArray("content") == null || jsonObject
						.getJSONArray("content").length() == 0)))
			onNoRecords(true);
		return true;
	}

	void onNoRecords(boolean isNoRec) {

	}

	/**
	 * Calls the parent handler first, then dispatches on the REST method name, ignoring case. List
	 * methods go through handleListResponse and a page handler; find-by-id methods parse one bean
	 * and show it.
	 */
	@Override
	void handleApiResponse(String method, JSONObject jsonObject, String msg) throws JSONException,
			NullPointerException, AppException {
		super.handleApiResponse(method, jsonObject, msg);
		LogHolder.getLogger().d("com.elderix", pageName + "------ge  web query data back --------- method is " + method);
		// A null reply stops here with AppException, so the branches below can assume a JSON
		// object.
		if (jsonObject == null)
			throw new AppException();
		if (method.equalsIgnoreCase(RestMethods.ACT_G_LIST)) {
			if (handleListResponse(jsonObject))
				handleActivityPage(jsonObject);

		} else if (method.equalsIgnoreCase(RestMethods.ACT_G_FIND_BY_ID)) {
			Activity_bean  localAct_bean =  AppUtils.getGsonObject(jsonObject.toString(),
					Activity_bean.class);
			saveActivity(localAct_bean);
			showActivityHome(localAct_bean);
		} else if (method.equalsIgnoreCase(RestMethods.USER_G_LIST)) {
			if (handleListResponse(jsonObject))
				handleUserPage(jsonObject);

		} else if (method.equalsIgnoreCase(RestMethods.USER_G_FIND_BY_ID)) {
			User_bean user = AppUtils.getGsonObject(jsonObject.toString(),
					User_bean.class);
			showUserHome(user);
		} else if (method.equalsIgnoreCase(RestMethods.TRACK_G_LIST)) {
			if (handleListResponse(jsonObject))
				handleTrackPage(jsonObject);

		} else if (method.equalsIgnoreCase(RestMethods.TRACK_G_FIND_BY_ID)) {
			Track_bean localTrack_bean = AppUtils.getGsonObject(jsonObject.toString(),
					Track_bean.class);
			// The cache key is the server number followed by the string form of getLastdbTime(),
			// so each stored version of a track gets its own entry.
			saveTrackJson(String.valueOf(localTrack_bean.getSvrNumber()) + localTrack_bean.getLastdbTime(),
					jsonObject);
			onTrackLoaded(new TrackRecord(localTrack_bean ));
		} else if (method.equalsIgnoreCase(RestMethods.LIVE_G_SHARE_LIST)) {
			// Live shared locations arrive as the "list" array, not as a page object.
			handleSharedLocations(jsonObject.getJSONArray("list"));
		} else if (method.equalsIgnoreCase(RestMethods.GRP_G_LIST)) {
			if (handleListResponse(jsonObject))
				handleGroupPage(jsonObject);
		} else if (method.equalsIgnoreCase(RestMethods.GRP_G_FIND_BY_ID)) {
			Group_bean grp_bean = AppUtils.getGsonObject(jsonObject.toString(),
					Group_bean.class);
			showGroupHome(grp_bean);
		} else if (method.equalsIgnoreCase(RestMethods.NOTE_G_LIST) || method.equalsIgnoreCase(RestMethods.NOTEMSG_G_LIST)) {
			if (handleListResponse(jsonObject)) {
				LogHolder.getLogger().d("com.elderix", pageName + "------get notes web query data--------- ");
				LogHolder.getLogger().d("com.elderix", pageName + " notes : " + jsonObject.toString());
				handleNotesPage(jsonObject);
			}
		} else if (method.equalsIgnoreCase(RestMethods.NOTE_G_FIND_BY_ID)) {
			mainActivity.showNoteDetail( AppUtils.getGsonObject(jsonObject.toString(), Note.class),
					null);

		}
	}

	/**
	 * Per-kind flags taken from the "last" field of each page reply, so each kind of list can tell
	 * when paging ends.
	 */
	boolean notesLastPage;
	boolean tracksLastPage;
	boolean activitiesLastPage;
	boolean groupsLastPage;
	boolean extraLastPage;
	boolean usersLastPage;
	/**
	 * Largest time among shared locations received so far.
	 */
	long lastSharedTime;

	/**
	 * Unlike the other page handlers, a null object is simply ignored here and no callback runs.
	 */
	void handleNotesPage(JSONObject jo) throws JSONException {
		if (jo != null) {
			notesLastPage = jo.getBoolean("last");
			LogHolder.getLogger().d("com.elderix", pageName + "   isNoteLastPage--- " + notesLastPage);
			onNotesList(jo.getJSONArray("content"));
		}

	}

	/**
	 * A null object still reaches onTracksList with null, so the hook has to accept null; the
	 * activity, group and user handlers below work the same way.
	 */
	void handleTrackPage(JSONObject jo) throws JSONException {
		if (jo == null)
			onTracksList((JSONArray) null);
		else {
			tracksLastPage = jo.getBoolean("last");
			onTracksList(jo.getJSONArray("content"));
		}
	}

	void handleActivityPage(JSONObject jo) throws JSONException {
		if (jo == null)
			onActivitiesList((JSONArray) null);
		else {
			activitiesLastPage = jo.getBoolean("last");
			onActivitiesList(jo.getJSONArray("content"));
		}
	}

	void handleGroupPage(JSONObject jo) throws JSONException {
		if (jo == null)
			onGroupsList((JSONArray) null);
		else {
			groupsLastPage = jo.getBoolean("last");
			onGroupsList(jo.getJSONArray("content"));
		}
	}

	void handleUserPage(JSONObject jo) throws JSONException {
		if (jo == null)
			onUsersList((JSONArray) null);
		else {
			usersLastPage = jo.getBoolean("last");
			onUsersList(jo.getJSONArray("content"));
		}
	}

	void onNotesList(JSONArray jsonArrary) {

	}

	void onTracksList(JSONArray jsonArrary) {

	}

	void onUsersList(JSONArray jsonArrary) {

	}

	void onActivitiesList(JSONArray jsonArrary) {

	}

	void showActivityHome(Activity_bean act) {
		mainActivity.showActvityHome(act);
	}

	void onTrackLoaded(TrackRecord tr) {

	}

	void showGroupHome(Group_bean group) {
		mainActivity.showGroupHome(group);

	}

	void showUserHome(User_bean user) {
		mainActivity.showUserHome(user);

	}

	/**
	 * Sends the request only when buildShareParams returns parameters; lastShareParams keeps their
	 * string form, and the list selection is reset.
	 */
	void startLiveShareQuery() {
		AppUtils.hideSoftKeyboard(mainActivity);
		shareListView.setVisibility(View.VISIBLE);
		RequestParams param = buildShareParams();
		if (param != null) {
			requestWithParams(param, RestMethods.LIVE_G_SHARE_LIST, true);
			lastShareParams = param.toString();
			selectedPosition = -1;
		}
	}

	/**
	 * Returns null here, so startLiveShareQuery sends nothing unless a subclass overrides this.
	 */
	RequestParams buildShareParams() {
		return null;
	}

	/**
	 * Parses each array entry into a SharedLocation and merges it into sharedMap by user id.
	 * deltaList collects only this response's entries for onSharedLocations, while the displayed
	 * list is rebuilt from every entry held so far. Entries that fail to parse are logged and
	 * skipped.
	 */
	@SuppressWarnings("unused")
	void handleSharedLocations(JSONArray jsonArrary) throws JSONException {
		if (jsonArrary != null) {
			if (sharedMap == null)
				sharedMap = new HashMap<Integer, Map<String, String>>();
			ArrayList<SharedLocation> deltaList = new ArrayList<SharedLocation>();
			if (jsonArrary != null)
				for (int i = 0; i < jsonArrary.length(); i++) {
					SharedLocation sl;
					try {
						JSONObject jo = jsonArrary.getJSONObject(i);
						if (jo == null)
							continue;
						LogHolder.getLogger().d("com.elderix", "jsonarray:--> " + jo.toString());
						sl = AppUtils.getGsonObject(jo.toString(),
								SharedLocation.class);
						LogHolder.getLogger().d("com.elderix", " sharedlocation data" + AppUtils.getGsonString(sl));
						deltaList.add(sl);

						if (sl == null)
							continue;
					} catch (JsonSyntaxException je) {
						AppUtils.logStackTrace(je, pageName);
						continue;
					} catch (JSONException e) {
						AppUtils.logStackTrace(e, pageName);
						continue;
					}
					// Each row is a map of strings whose keys match the adapter's from-array in
					// bindShareAdapter; "sort" holds the location time.
					Map<String, String> t = new HashMap<String, String>();
					t.put("username", sl.getName());
					t.put("userid", String.valueOf(sl.getId()));
					t.put("sort", String.valueOf(sl.getTime()));// 根据时间排序
					t.put("msg", sl.getMsg());
					t.put("lat", String.valueOf(sl.getLat()));
					t.put("lon", String.valueOf(sl.getLon()));
					// The distance is computed only when both the entry's latitude and
					// AppConfig.DEFAULT_LATITUDE are above 0; otherwise the row shows "--".
					t.put("dist", (sl.getLat() > 0 && AppConfig.DEFAULT_LATITUDE > 0) ? AppUtils
							.getFormatedDistance((float) AppUtils.getDistanceFromXtoY(sl.getLat(), sl.getLon(),
									AppConfig.DEFAULT_LATITUDE, AppConfig.DEFAULT_LONGITUDE)) : "--");
					// Distance is divided by 1000 and speed multiplied by 3.6, both rounded to
					// whole numbers. For example, dist 12500 and speed 5 give "d13 s18  t"
					// followed by HH:mm.
					String sportData = String.format("d%.0f s%.0f  t%s", sl.getDist() / 1000.0f, sl.getSpeed() * 3.6,
							AppUtils.getFormatedTime("HH:mm", sl.getTime()));
					t.put("sportdata", sportData);

					lastSharedTime = (lastSharedTime > sl.getTime()) ? lastSharedTime : sl.getTime();
					sharedMap.put(sl.getId(), t);
				}

			// The list is cleared and refilled rather than replaced, so any reference to it held
			// elsewhere sees the new contents.
			if (sharedList != null)
				sharedList.clear();
			else
				sharedList = new ArrayList<Map<String, String>>();

			sharedList.addAll(sharedMap.values());
			// Sorts with SortComparator in descending mode on the "sort" key before the adapter is
			// rebuilt.
			Collections.sort(sharedList, new SortComparator(SortComparator.SORT_DESC, "sort"));
			bindShareAdapter();
			onSharedLocations(deltaList);
		}
	}

	void onSharedLocations(ArrayList<SharedLocation> deltaList) {

	}

	/**
	 * Builds a new adapter over sharedList each time and reapplies selectedPosition, so a refresh
	 * keeps the chosen row.
	 */
	protected void bindShareAdapter() {
		sharedAdapter = new CategoryListAdapter(mainActivity, sharedList, R.layout.live_list_detail, new String[] {
				"abulm", "username", "dist", "sportdata", "msg", }, new int[] { R.id.share_photo, R.id.share_name,
				R.id.share_dist, R.id.share_sportdata, R.id.share_msg });

		shareListView.setAdapter(sharedAdapter);
		sharedAdapter.setSelectItem(selectedPosition);
		shareListView.setSelection(selectedPosition);
	}

	/**
	 * Remembers the tapped row so that bindShareAdapter can restore it after the next refresh.
	 */
	AdapterView.OnItemClickListener sharedItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectedPosition = position;
			selectSharedItem(position);

		}

	};

	/**
	 * Position -1 only clears the highlight. Otherwise the row's "userid" is used to fetch that
	 * user's map from sharedMap for onSharedLocationSelected.
	 */
	void selectSharedItem(int position) {
		sharedAdapter.setSelectItem(position);
		sharedAdapter.notifyDataSetInvalidated();
		shareListView.setSelection(position);

		if (position >= 0) {
			HashMap<String, String> localHashMap = (HashMap<String, String>) sharedAdapter.getItem(position);
			onSharedLocationSelected(sharedMap.get(Integer.valueOf((String) localHashMap.get("userid"))));
		}

	}

	/**
	 * The child should override the function
	 * 
	 * @param sharedLocation
	 */
	protected void onSharedLocationSelected(Map<String, String> sharedLocation) {

	}

	/**
	 * Flips the list panel between visible and gone and changes the toggle button's label to
	 * match.
	 */
	void toggleShareList() {
		LinearLayout ll_list = (LinearLayout) rootView.findViewById(R.id.share_ll_list);
		if (ll_list != null) {

			if (ll_list.getVisibility() == View.VISIBLE) {
				ll_list.setVisibility(View.GONE);
				shareToggleButton.setText(R.string.share_show_list);

			} else {
				ll_list.setVisibility(View.VISIBLE);
				shareToggleButton.setText(R.string.share_hide_list);

			}
		}

	}

	ImageView avatarImage;
	Button shareToggleButton;
	long lastSyncMillis;
	int itemCount;
	long lastClickMillis;

	/**
	 * Clears any selection, then selects the first row whose username equals the search text
	 * ignoring case or contains it. For example, names [Li, Wang] and text "an" select row 1.
	 * Empty text turns the hint red and shows a notice.
	 */
	void searchShareUser() {
		clearNotice();
		if (searchEdit != null) {
			selectSharedItem(-1);

			String toFind = searchEdit.getText().toString().trim();// 关键词
			if (!TextUtils.isEmpty(toFind)) {
				int position = 0;
				for (Map<String, String> map : sharedList) {
					if (map.get("username") != null
							&& (map.get("username").equalsIgnoreCase(toFind) || map.get("username")
									.contains(toFind))) {
						selectedPosition = position;
						selectSharedItem(position);
						return;
					}
					position++;
				}
				// Reached only when no row matched.
				showNoticeAndToast("没找到 " + toFind);
			} else {
				searchEdit.setHintTextColor(Color.RED);
				searchEdit.setSelected(true);
				showNoticeAndToast("请输入查找的驴友名称");

			}
		}
	}

	/**
	 * Runs the list filter after each edit of the search field.
	 */
	TextWatcher filterWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			filterShareList();
		}
	};

	/**
	 * Filters only on non-empty text; clearing the field does not undo an earlier filter.
	 */
	void filterShareList() {
		String toFind = searchEdit.getText().toString().trim();
		if (!TextUtils.isEmpty(toFind)) {
			try {
				sharedAdapter.getFilter().filter(toFind);
			} catch (NullPointerException ez) {
			}
		}
	}

	/**
	 * Reset to false each time prepareListData builds or returns the list.
	 */
	boolean loadingMore = false;
	protected int visibleItemCount;
	protected int lastVisibleIndex;

	protected View loadMoreView;

	protected ImageView loadMoreIcon;

	protected NoteMessage noteMessage;

	protected Note note;

	protected TextView loadMoreLabel;

	protected Cursor cursor = null;

	protected TrackCursorAdapter trackAdapter;

	protected ListView trackListView = null;

	protected String whereClause = null;

	/**
	 * Keeps the visible item count and last visible index for bindListAdapter, and asks for the
	 * next page when scrolling stops on the last row.
	 */
	class ListScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			BaseQueryFragment.this.visibleItemCount = visibleItemCount;
			lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// view.getAdapter() includes the footer when one is attached, so the last index is the
			// load-more footer row.
			int itemsLastIndex = view.getAdapter().getCount() - 1;
			int lastIndex = itemsLastIndex;
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& BaseQueryFragment.this.lastVisibleIndex == lastIndex && canLoadMore == true)

			{
				onLoadMore();
			}

		}
	}

	/**
	 * Inflates the footer and keeps references to its label and icon, which bindListAdapter and
	 * doTrackQuery update.
	 */
	void inflateLoadMoreFooter() {
		loadMoreView = mainActivity.getLayoutInflater().inflate(R.layout.load_more, null);
		loadMoreLabel = (TextView) loadMoreView.findViewById(R.id.loadMoreLable);
		loadMoreIcon = (ImageView) loadMoreView.findViewById(R.id.img_loadMore);
	}

	/**
	 * Page 1, or no list yet, starts a fresh list; later pages keep the given list so new rows are
	 * appended.
	 */
	private List<Map<String, String>> prepareListData(List<Map<String, String>> listData) {
		if (listData == null || pageNo == 1) {

			LogHolder.getLogger().d(pageName, (new StringBuilder()).append("isLoadingMore? ").append(loadingMore)
					.append(" ,pageNo: ").append(pageNo).toString());
			listData = new ArrayList<Map<String, String>>();
		}
		loadingMore = false;
		return listData;
	}

	/**
	 * Adds the new rows to the list chosen by prepareListData and returns it; the caller must keep
	 * the returned list.
	 */
	List<Map<String, String>> appendListData(List<Map<String, String>> listData, List<Map<String, String>> dataValue) {
		List<Map<String, String>> list = prepareListData(listData);
		list.addAll(dataValue);
		return list;
	}

	/**
	 * Attaches a paged adapter, sets the footer text and icon, sets canLoadMore, positions the
	 * list and stops the refresh spinner. onListBound runs last.
	 */
	void bindListAdapter(CategoryListAdapter qsimpleAdapter, ListView listView, int selectItem,
			boolean isLastPage) {


		// In paged mode with count 30 and pageSize 10, a lastVisibleIndex of 19 selects row 20,
		// the first row of the newest page; if lastVisibleIndex is at or past the count, the end
		// is selected.
		if (pagedSelection > 0) {// 以论坛模式定位，定位底部或到指定index
			if (lastVisibleIndex < qsimpleAdapter.getCount())
				selectItem = qsimpleAdapter.getCount() - pageSize;
			else
				selectItem = qsimpleAdapter.getCount();

		}
		// The footer shows completion when the server reports the last page or when fewer rows
		// than one page are loaded, for example 7 rows with pageSize 10.
		boolean hiddenLoadMore = isLastPage || qsimpleAdapter.getCount() < pageSize;
		if (loadMoreLabel == null)
			inflateLoadMoreFooter();
		loadMoreLabel.setText(hiddenLoadMore ? R.string.loadmore_complete : R.string.loadmore);
		loadMoreIcon.setBackgroundResource(hiddenLoadMore ? R.drawable.icon_stop : R.drawable.icon_busy);

		canLoadMore = !hiddenLoadMore;
		LogHolder.getLogger().d("com.elderix",
				"------ can loading more visibleItemCnt: " + visibleItemCount + ",selectItem :" + selectItem);

		// Removing before adding keeps exactly one footer on the list across rebinds.
		listView.removeFooterView(loadMoreView);
		listView.addFooterView(loadMoreView);
		listView.setAdapter(qsimpleAdapter);
		// Moves the target up by two fewer than the visible rows, so that it lands near the bottom
		// of the screen. Target 20 with 6 visible rows gives 16; negative results become -1.
		if (this.visibleItemCount > 0)
			selectItem = selectItem - (visibleItemCount - 1 - 1);
		selectItem = selectItem < 0 ? -1 : selectItem;
		LogHolder.getLogger().d("com.elderix",
				"------ can loading more visibleItemCnt: " + visibleItemCount + ",selectItem :" + selectItem);
		// The row is highlighted only outside paged mode.
		if (pagedSelection <= 0)

			qsimpleAdapter.setSelectItem(selectItem);

		listView.setSelection(selectItem);

		listView.setDividerHeight(0);
		listView.setVisibility(View.VISIBLE);
		if (refreshLayout != null)
			refreshLayout.setRefreshing(false);

		onListBound();

	}

	void onListBound() {

	}

	/**
	 * Pull-to-refresh runs the same query as the query button.
	 */
	@Override
	public void onRefresh() {
		LogHolder.getLogger().d("com.elderix", "refreshing.....");
		doQuery();
	}

	public abstract void doQuery();

	/**
	 * The column order of the projection fixes the numeric indexes that the row binder in
	 * doTrackQuery reads. Reordering it breaks those cases. whereClause must already be set when
	 * the loader is restarted.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] projection = new String[] { "_id", "START_TIME", "DISTANCE", "SPORT_TIME", "CALORIES", "COMMENT",
				"NAME", "DESC", "MD_WPS", "CREATOR", "END_TIME", "STATUS", "LAST_UPDATETIME", "SVRNUMBER",
				"ROADBEARS" };
		String orderby = "_id DESC";
		CursorLoader cursorLoader = new CursorLoader(mainActivity, TrackProvider.URI_TRACKS, projection, whereClause,
				null, orderby);

		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {

		// While paused, or in activity mode, the new cursor is dropped and the adapter is not
		// changed.
		if (loadPaused == true || activityMode == true)
			return;
		
		if(progressDialog2!=null)
			progressDialog2.dismiss();
		if (trackAdapter != null) {
			trackAdapter.swapCursor(arg1);
			onNoRecords(trackAdapter.getCount() == 0);

			// After a range or type change the old selected index can point at a different track,
			// so it is not restored.
			if (!dateChanged) {
				trackAdapter.setSelectItem(selectedTrackIndex);
				trackListView.setSelection(selectedTrackIndex);
				LogHolder.getLogger().d("com.elderix", (pageName + " selectedTrackItem:" + selectedTrackIndex));
			}

		}

	}

	/**
	 * Swapping in null removes the adapter's reference to the old cursor when the loader resets.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		if (trackAdapter != null)
			trackAdapter.swapCursor(null);
	}

	/**
	 * Builds whereClause, creates a new TrackCursorAdapter with its row binder, attaches it and
	 * restarts loader 0, which runs onCreateLoader with that clause. The GPX layout is used when
	 * the type equals the GPX type or gpxMode is set.
	 */
	public void doTrackQuery() {
		boolean isGpx = (trackTypeIndex == ActivityType.GPX.toInt() || gpxMode);

		final ArrayList<Integer> showingGpxIds = mainActivity.app.getGpxShowingTracks();
		// The id-list mode has priority over gpxMode; the date and type filter is used only when
		// neither is set.
		if (idListMode) {
			buildTrackIdFilter();
			whereClause = idWhereClause;
		}else if (gpxMode) {
			whereClause = idWhereClause;
		} else {
			// With custom dates, start comes from startDateMillis and a missing end becomes now.
			// Without them, the bounds from applyDateRange are used with the end moved to now.
			queryEndMillis = System.currentTimeMillis();
			if (startDateMillis > 0 || endDateMillis > 0) {
				queryStartMillis = startDateMillis;
				queryEndMillis = endDateMillis;
				queryEndMillis = queryEndMillis == 0 ? System.currentTimeMillis() : queryEndMillis;
			}

			final String timeCol = "CREATE_TIME";
			final String timeColOld = "START_TIME";
			// Matches rows whose CREATE_TIME or START_TIME falls inside the range. Because AND
			// binds tighter than OR, each pair of bounds forms one test, and the outer parentheses
			// keep the OR apart from the type test added next.
			whereClause = String.format("(%s >=%s and %s <= %s or %s >=%s and %s <= %s )", timeCol, queryStartMillis,
					timeCol, queryEndMillis, timeColOld, queryStartMillis, timeColOld, queryEndMillis);
			// Rows with a null TYPE count as type 1.
			whereClause = whereClause + " and ifnull(TYPE,1) = " + trackTypeId;

		}
		// Deleted rows are excluded in every mode, so the clause is never empty when the status
		// test is appended.
		whereClause = TextUtils.isEmpty(whereClause) ? "1=1 " : whereClause;
		whereClause = whereClause + " and (  AV_STATUS != " + ItemStatus.DELETED + ")"; // 没删除的
		LogHolder.getLogger().d("com.elderix", pageName + " query tracklist whereClause: " + whereClause);
		// cursor is passed as the starting cursor; the loader later swaps in the real one in
		// onLoadFinished.
		trackAdapter = new TrackCursorAdapter(mainActivity, isGpx ? R.layout.gpx_list_detail
				: R.layout.track_list_detail, cursor, new String[] { "START_TIME", "DISTANCE", "SPORT_TIME",
				"CALORIES", "COMMENT", "DESC", "NAME", "MD_WPS", "CREATOR", "END_TIME", "STATUS", "STATUS",
				"SVRNUMBER", "ROADBEARS" },
				new int[] { R.id.trakList_tv_starttime, R.id.trakList_tv_dist, R.id.trakList_tv_avs,
						R.id.trakList_tv_burn, R.id.trakList_tv_comment, R.id.trakList_tv_sportTime,
						R.id.trakList_tv_desc, R.id.trakList_tv_name, R.id.trakList_gridView,
						R.id.trakList_tv_creator, R.id.trakList_tv_svrNo, R.id.trakList_tv_showGpx,
						R.id.trakList_staticMap, R.id.trakList_staticMap }, 0);

		// The binder reads fixed projection indexes (0 _id, 1 START_TIME, 2 DISTANCE, 4 CALORIES,
		// 5 COMMENT, 6 NAME, 7 DESC, 8 MD_WPS, 9 CREATOR, 10 END_TIME, 13 SVRNUMBER) and ignores
		// columnIndex. The default case returns false so the adapter binds other views itself.
		trackAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				String unvailable = "--";
				boolean returnValue = true;
				switch (view.getId()) {
				// The static map is fetched asynchronously from the track id and END_TIME.
				case R.id.trakList_staticMap:
					if (staticMapCheck != null && staticMapCheck.isChecked() == false)
						return returnValue;

					QimageView imgv = (QimageView) view;
					loadStaticMap(imgv, cursor.getInt(0), cursor.getLong(10));

					break;
				// Up to 4 pictures come from the MD_WPS JSON and server number; with none, the
				// grid is hidden.
				case R.id.trakList_gridView:
					if (gridCheck != null && gridCheck.isChecked() == false)
						return returnValue;

					int picCnt = 4;
					String[] Urls = getTrackPicUrls(cursor.getString(8), picCnt, cursor.getInt(13));
					NoScrollGridView gridView = (NoScrollGridView) view;

					if (Urls != null && Urls.length > 0) {
						gridView.setVisibility(View.VISIBLE);
						gridView.setAdapter(new ImageGridAdapter(Urls, mainActivity));
						gridView.setFocusable(false);
						// The grid stores its row position and forwards picture taps as a click on
						// that list row, so a tap on a picture opens the track like a tap on the
						// row.
						gridView.listPosition = cursor.getPosition();

						gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								int mpos = ((NoScrollGridView) parent).listPosition;
								trackListView.performItemClick(trackListView.getAdapter().getView(mpos, null, null),
										mpos, mpos);
							}
						});
					} else
						gridView.setVisibility(View.GONE);
					break;
				case R.id.trakList_tv_name:
					// An unnamed track shows "No." followed by its _id.
					String name = cursor.getString(6);
					if (TextUtils.isEmpty(name))
						name = "No." + cursor.getString(0);
					TextView text = (TextView) view;
					text.setText(AppUtils.getShortString(name, 10));
					break;
				case R.id.trakList_tv_svrNo:
					text = (TextView) view;
					int svrNumber = cursor.getInt(13);
					if (svrNumber > 0) {
						text.setText("云编号：" + svrNumber);

					} else
						text.setText("未上传");
					break;
				case R.id.trakList_tv_starttime:
					text = (TextView) view;
					text.setText(" "
							+ AppUtils.getFormatedTimeMonthDay(Long.valueOf(cursor.getLong(1))));
					break;
				case R.id.trakList_tv_dist:
					text = (TextView) view;
					// Distance divided by 1000 with two decimals: 12345 shows "12.35".
					text.setText(String.format("%.2f", cursor.getFloat(2) / 1000.0));
					break;
				case R.id.trakList_tv_sportTime:
					text = (TextView) view;
					// Duration is END_TIME minus START_TIME; zero or negative durations show "--".
					long b = (cursor.getLong(10) - cursor.getLong(1));
					if (b > 0)
						text.setText(AppUtils.getTimeCnt(b));
					else
						text.setText(unvailable);
					break;
				case R.id.trakList_tv_avs:
					text = (TextView) view;
					// 3600 times distance divided by duration: distance 10000 over 3600000 gives
					// 10.00. Zero or negative durations show "--".
					float f = ((cursor.getLong(10) - cursor.getLong(1)) > 0) ? 3600 * cursor.getFloat(2)
							/ (cursor.getLong(10) - cursor.getLong(1)) : 0;

					if (f > 0)
						text.setText(String.format("%.2f", f));
					else
						text.setText(unvailable);
					break;
				case R.id.trakList_tv_showGpx:
					// The showing list is read once per doTrackQuery call, so a change to it
					// appears only after the next query.
					boolean isShowing = showingGpxIds.contains(cursor.getInt(0));
					text = (TextView) view;
					text.setText((isShowing) ? "是" : "否");
					if (isShowing)
						text.setTextColor(Color.RED);
					else
						text.setTextColor(Color.GRAY);
					break;

				case R.id.trakList_tv_creator:
					text = (TextView) view;
					String creator = AppUtils.getShortString(cursor.getString(9), 20);
					if (!TextUtils.isEmpty(creator)) {
						text.setText(creator);
						text.setVisibility(View.VISIBLE);
					}
					break;
				case R.id.trakList_tv_desc:
					text = (TextView) view;
					String desc = AppUtils.getShortString(cursor.getString(7), 20);
					if (TextUtils.isEmpty(desc))
						text.setVisibility(View.GONE);
					else {
						text.setText(desc);
						text.setVisibility(View.VISIBLE);
					}
					break;
				case R.id.trakList_tv_comment:
					text = (TextView) view;
					String comment = AppUtils.getShortString(cursor.getString(5), 20);
					if (TextUtils.isEmpty(comment))
						text.setVisibility(View.GONE);
					else {
						text.setText(comment);
						text.setVisibility(View.VISIBLE);
					}
					break;
				case R.id.trakList_tv_burn:
					text = (TextView) view;
					float c = cursor.getFloat(4);
					if (c > 0)
						text.setText(String.format("%.0f", c));

					else
						text.setText(unvailable);
					break;
				// Returning false hands the remaining mapped views, including the start-time view
				// missing from this switch, to the adapter's default binding.
				default:
					returnValue = false;
					break;
				}
				return returnValue;
			}
		});
		trackListView.setAdapter(trackAdapter);
		// Restarting with the same id 0 discards the old query, so the new whereClause is used.
		getLoaderManager().restartLoader(0, null, this);
		// The first footer shows the completed state, since local track lists have no more pages
		// to load.
		if (loadMoreView == null) {
			inflateLoadMoreFooter();
			loadMoreLabel.setText(R.string.loadmore_complete);
			loadMoreIcon.setBackgroundResource(R.drawable.icon_stop);
		}
		trackListView.removeFooterView(loadMoreView);
		trackListView.addFooterView(loadMoreView);

	}

	/**
	 * Each bound row starts its own task, so scrolling can start many fetches.
	 */
	void loadStaticMap(QimageView imageView, int trackId, long endTime) {
		StaticMapTask asyncImageTask = new StaticMapTask(imageView, trackId, endTime);
		asyncImageTask.execute();
	}

	/**
	 * Builds the static map URL off the UI thread and shows it on the UI thread in onPostExecute.
	 */
	private final class StaticMapTask extends AsyncTask<String, Void, String> {
		private QimageView targetImage;
		private int trackId = 0;
		private long endTime = 0;

		public StaticMapTask(QimageView imageView, int trackId, long endTime) {
			this.targetImage = imageView;
			this.trackId = trackId;
			this.endTime = endTime;
		}

		protected void showStaticMap(String staticUrl) {
			if (!TextUtils.isEmpty(staticUrl) && targetImage != null) {
				if (TextUtils.isEmpty(staticUrl))
					targetImage.setVisibility(View.GONE);
				else {
					targetImage.setVisibility(View.VISIBLE);
					if (imageLoader != null) {
						imageLoader.DisplayImage(staticUrl, targetImage);
					}
				}
			}

		}

		/**
		 * Only the track id and end time are filled in before getStaticMap is asked for the URL.
		 */
		protected String fetchStaticMapUrl(String... params) {
			TrackRecord tr = new TrackRecord();
			tr.getTrackBean().setTrackId(trackId);
			tr.getTrackBean().setEndTime(endTime);

			return tr.getStaticMap();
		}

		@Override
		protected String doInBackground(String... params) {
			String url = fetchStaticMapUrl(params);
			return url;
		}

		@Override
		protected void onPostExecute(String url) {
			showStaticMap(url);
		}

	}

	/**
	 * Builds a throwaway TrackRecord from the MD_WPS JSON and server number to get at most cnt
	 * picture URLs.
	 */
	String[] getTrackPicUrls(String mdJson, int cnt, int svrNumber) {
		TrackRecord tr = new TrackRecord(null, null, null, mdJson);
		tr.getTrackBean().setSvrNumber(svrNumber);
		return tr.getPicList(cnt);
	}

	/**
	 * Handles both spinners by view id; each one runs doQuery only when its value really changes.
	 */
	class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> spinner, View textView, int spID, long arg3) {
			String cust = "自定义";
			switch (spinner.getId()) {
			case R.id.St_SpinnerDateRange:

				// The range bounds are applied before the custom check, so a custom pick keeps
				// whatever applyDateRange set for that position.
				applyDateRange(spID);
				// The custom entry shows the start and end fields and resets them to their hints;
				// the query runs later from the query button.
				if (cust.equalsIgnoreCase(dateRangeAdapter.getItem(spID).toString())) {// 自定义
																						// ,单独设置指定起始时间
					customDateLayout.setVisibility(View.VISIBLE);
					startDateMillis = 0;
					endDateMillis = 0;
					startDateEdit.setText(startTimeHint);
					endDateEdit.setText(endTimeHint);

				} else {
					customDateLayout.setVisibility(View.GONE);
					startDateMillis = 0;
					endDateMillis = 0;
					// Picking the same range again does not run a query; dateRangeIndex records
					// the new position.
					dateChanged = spID != dateRangeIndex;
					if (dateChanged == true) {
						dateRangeIndex = spID;

						// The first change after initQueryViews only clears the flag, because
						// initQueryViews runs its own doQuery.
						if (dateRangeInitializing) {// not query on initial
							dateRangeInitializing = false;
							return;
						}

						doQuery();
					}
				}

				break;
			case R.id.St_SpinnerTrackType:
				// Prefers the CItem id from the statistics-backed adapter; with the resource array
				// adapter the position itself is the type id.
				if (trackTypeSpinner.getSelectedItem() instanceof CItem
						&& !TextUtils.isEmpty(((CItem) trackTypeSpinner.getSelectedItem()).getId()))
					trackTypeId = Integer.valueOf(((CItem) trackTypeSpinner.getSelectedItem()).getId());
				else
					trackTypeId = spID;
				lastTypeIndex = spID;
				// dateChanged doubles as the change flag, so a type change also stops the old row
				// selection from being restored.
				dateChanged = trackTypeId != trackTypeIndex;
				dateRangeInitializing = false;
				if (dateChanged == true) {
					trackTypeIndex = trackTypeId;

					if (dateRangeInitializing)// not query on initial
					{
						dateRangeInitializing = false;
					}

					doQuery();
				}
				break;

			default:
				break;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}

	protected ProgressDialog progressDialog2;
	Handler handler;

	/**
	 * Tapping a track shows a progress dialog, loads or reuses that track on a worker thread, and
	 * reports back through a Handler created on the UI thread.
	 */
	AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> listView, View view, final int position, long id) {
			if (clickEnabled) {
				selectedTrackIndex = position;
				if(trackAdapter==null)
					return;
				Cursor c = trackAdapter.getCursor();
				// Cursor rows run from 0 to count−1, so position equal to count is the load-more
				// footer and is ignored.
				if (c == null || c.getCount() == 0 || c.getCount() == position) {
					LogHolder.getLogger().d("com.elderix", (pageName + " No record, return........ "));
					return;
				}

				// Clicks stay disabled until the Handler runs; a return without a message leaves
				// them disabled.
				clickEnabled = false;
				trackAdapter.setSelectItem(position);
				trackAdapter.notifyDataSetInvalidated();

				selectedTrackIndex = position;

				final long startClicktime = System.currentTimeMillis();
				LogHolder.getLogger().d("com.elderix",
						(pageName + " start Click item to show track detail, time is:" + startClicktime));

				// The dialog can be cancelled by the user, but the worker keeps running and the
				// Handler still dismisses it.
				progressDialog2 = ProgressDialog.show(mainActivity, "请稍等...", "正在读取记录数据...", true);
				progressDialog2.setCancelable(true);
				progressDialog2.setCanceledOnTouchOutside(true);

				final long afterDialog = (System.currentTimeMillis() - startClicktime);
				LogHolder.getLogger().d("com.elderix", (pageName + " show progressDialog cost:" + afterDialog));
				// Message 1 means the track was not made current in time and shows a timeout
				// toast; message 0 calls onTrackDetailReady with the loaded id.
				handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (msg.what == 1)
							Toast.makeText(mainActivity, "查询超时...", Toast.LENGTH_SHORT).show();
						else if (msg.what == 0)
							onTrackDetailReady(categoryId);
						progressDialog2.dismiss();
						clickEnabled = true;

						LogHolder.getLogger().d(
								"com.elderix",
								(pageName + " progressdialog dismissed:" + (System.currentTimeMillis()
										- afterDialog - startClicktime)));
					}
				};

				// The worker writes categoryId, which the Handler reads after the message arrives.
				new Thread() {
					@Override
					public void run() {
						Cursor c = trackAdapter.getCursor();
						if (c == null || c.getCount() == 0 || c.getCount() == position) {
							LogHolder.getLogger().d("com.elderix",
									(pageName + " No record, return........ "));
							return;
						}

						c.moveToPosition(position);
						categoryId = c.getInt(c.getColumnIndex("_id"));
						LogHolder.getLogger().d("com.elderix",
								(pageName + "start request for track of id " + categoryId));

						int topWaiting = 0;
						// If the tapped track is the one being recorded and is not yet current, it
						// is merged into statistics and made current without a database load;
						// otherwise the app is asked to load it.
						if (mainActivity.app.getRecordingTrack() != null
								&& mainActivity.app.getRecordingTrack().getTrackBean().getTrackId() == categoryId
								&& (mainActivity.app.getCurrentTrack() == null || mainActivity.app.getCurrentTrack().getTrackBean().getTrackId() != categoryId)) {
							if (mainActivity.app.statistics != null)
								mainActivity.app.statistics.mergeTrack(mainActivity.app.getRecordingTrack());

							mainActivity.app.setCurrentTrack(mainActivity.app.getRecordingTrack());
							LogHolder.getLogger().d("com.elderix", (pageName + " set currentTrack to recordingTrack "));

						} else {
							mainActivity.app.getTrack(categoryId);
							LogHolder.getLogger().d("com.elderix",
									(pageName + " start to load track from db: " + categoryId));

						}
						LogHolder.getLogger().d(
								"com.elderix",
								(pageName + " app.getCurrentTrack().getTrackBean().getTrackId() is:"
										+ mainActivity.app.getCurrentTrack().getTrackBean().getTrackId()
										+ " trackId is," + categoryId));

						// wait until the track is loaded (and its statistics in statistics mode)
						while (mainActivity.app.statistics == null

						|| (statisticsMode
								&& (mainActivity.app.statistics.getStatisticsTracks().get(trackTypeIndex) == null || ((TypeStatistics) mainActivity.app.statistics
										.getStatisticsTracks().get(trackTypeIndex)).getSbs()
										.get(Integer.valueOf(categoryId)) == null))

						|| mainActivity.app.getCurrentTrack().getTrackBean().getTrackId() != Integer
								.valueOf(categoryId)) {
							// The loop also waits for statistics to exist, and in statistics mode
							// for the entry of trackTypeIndex to contain this id. It sleeps 50 ms
							// per pass, and once the total passes half of AppConfig.TIMEOUT_SHORT
							// it sends 0 if the track is current by then, or 1 if it is not.
							try {

								Thread.sleep(50);
								topWaiting += 50;

								LogHolder.getLogger().d("com.elderix", (pageName + " topWaiting:" + topWaiting));
								if (topWaiting > AppConfig.TIMEOUT_SHORT / 2) {
									LogHolder.getLogger().d(
											"com.elderix",
											(pageName + " topWaiting:" + topWaiting + ",limit is:" + AppConfig.TIMEOUT_SHORT));

									if (mainActivity.app.getCurrentTrack().getTrackBean().getTrackId() != Integer
											.valueOf(categoryId)) {
										handler.sendEmptyMessage(1);
										return;
									} else {
										handler.sendEmptyMessage(0);
										return;
									}

								}

							} catch (InterruptedException e) {
								AppUtils.logStackTrace(e, pageName);
							}
						}

						LogHolder.getLogger().d("com.elderix", (pageName + " to show track detail...."));
						// Reached when every wait condition holds before the timeout.
						handler.sendEmptyMessage(0);
						return;
					}
				}.start();
			}
		}
	};
	Button shareButton;

	/**
	 * Opens a date-and-time dialog on touch down, starting at today with the current hour and
	 * minute 12; confirming writes the formatted time to the field and calls onDatePicked with the
	 * field's id.
	 */
	class TimeTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(final View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				AlertDialog.Builder albuilder = new AlertDialog.Builder(mainActivity);
				LayoutInflater inflater = (LayoutInflater) mainActivity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View dtview = inflater.inflate(R.layout.time_picker, null);
				albuilder.setView(dtview);
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(System.currentTimeMillis());

				final DatePicker datePicker = (DatePicker) dtview.findViewById(R.id.date_picker);
				datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);

				final TimePicker timePicker = (TimePicker) dtview.findViewById(R.id.time_picker);
				timePicker.setIs24HourView(true);
				timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(12);

				final TextView timeView = (TextView) rootView.findViewById(v.getId());

				final int viewId = v.getId();

				// The input type is switched off while the field handles the touch so that no soft
				// keyboard opens, and is restored afterwards.
				int inType = timeView.getInputType();
				timeView.setInputType(InputType.TYPE_NULL); // disable soft input
				timeView.onTouchEvent(event); // call native handler
				timeView.setInputType(inType); // restore input type

				albuilder.setTitle("选取日期和时间");
				albuilder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Calendar cal = Calendar.getInstance();
						cal.clear();
						cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());

						cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
								timePicker.getCurrentHour(), timePicker.getCurrentMinute());
						// The picked moment has seconds and milliseconds at 0 because the calendar
						// was cleared first.
						timeView.setText(AppUtils.getFormatedTime(cal.getTimeInMillis()));
						onDatePicked(viewId, cal.getTimeInMillis());

						dialog.cancel();
					}
				});

				Dialog dialog = albuilder.create();
				dialog.show();
			}
			// Returning true uses up every touch event, so the field receives no other touch
			// handling.
			return true;

		}

	}

	/**
	 * Same as TimeTouchListener but picks only hour and minute, stores them in pickedHour and
	 * pickedMinute, and writes them without calling onDatePicked.
	 */
	class HourMinuteTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				AlertDialog.Builder albuilder = new AlertDialog.Builder(mainActivity);
				LayoutInflater inflater = (LayoutInflater) mainActivity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View dtview = inflater.inflate(R.layout.time_picker, null);
				albuilder.setView(dtview);
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(System.currentTimeMillis());

				final TimePicker timePicker = (TimePicker) dtview.findViewById(R.id.time_picker);
				timePicker.setIs24HourView(true);
				timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(12);

				final TextView timeView = (TextView) rootView.findViewById(v.getId());

				int inType = timeView.getInputType();
				timeView.setInputType(InputType.TYPE_NULL); // disable soft input
				timeView.onTouchEvent(event); // call native handler
				timeView.setInputType(inType); // restore input type

				albuilder.setTitle("选取时间");
				albuilder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						pickedHour = timePicker.getCurrentHour();
						pickedMinute = timePicker.getCurrentMinute();
						// Zero-pads both parts and adds ":00", so hour 7 and minute 5 show
						// "07:05:00".
						timeView.setText(new StringBuilder()
								.append(pickedHour < 10 ? "0" + pickedHour : String.valueOf(pickedHour)).append(":")
								.append(pickedMinute < 10 ? "0" + pickedMinute : String.valueOf(pickedMinute))
								.append(":00"));
						dialog.cancel();
					}
				});

				Dialog dialog = albuilder.create();
				dialog.show();
			}
			return true;

		}

	}

	/**
	 * Date-only dialog for the start and end fields and any other field that uses it. Start and
	 * end picks update startDateMillis and endDateMillis and set dateChanged; the query runs later
	 * from the query button.
	 */
	class DateTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				AlertDialog.Builder albuilder = new AlertDialog.Builder(mainActivity);
				LayoutInflater inflater = (LayoutInflater) mainActivity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View dtview = inflater.inflate(R.layout.date_picker, null);
				albuilder.setView(dtview);

				final DatePicker datePicker = (DatePicker) dtview.findViewById(R.id.date_picker);
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(System.currentTimeMillis());
				datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);

				TimePicker picker = (TimePicker) dtview.findViewById(R.id.time_picker);

				// The start value is midnight of the picked day in the local time zone.
				if (v.getId() == R.id.st_date_start) {
					int inType = startDateEdit.getInputType();
					startDateEdit.setInputType(InputType.TYPE_NULL);
					startDateEdit.onTouchEvent(event);
					startDateEdit.setInputType(inType);
					startDateEdit.setSelection(startDateEdit.getText().length());

					albuilder.setTitle("选取起始时间");
					albuilder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Calendar cal = Calendar.getInstance();
							cal.clear();
							cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
							int year = cal.get(Calendar.YEAR);
							int month = cal.get(Calendar.MONTH);
							int day = cal.get(Calendar.DAY_OF_MONTH);
							dialog.cancel();
							// a date in the future is reset to today
							if (cal.getTimeInMillis() > System.currentTimeMillis()) {
								cal = Calendar.getInstance();
								year = cal.get(Calendar.YEAR);
								month = cal.get(Calendar.MONTH);
								day = cal.get(Calendar.DAY_OF_MONTH);
								cal.clear();
								cal.set(year, month, day);
							}
							// The field text comes from getShortFormatedTime, which replaces the
							// text set just before it.
							startDateMillis = cal.getTimeInMillis();
							startDateEdit.setText(String.format("%d-%02d-%02d", year, month + 1, day));
							startDateEdit.setText(AppUtils.getShortFormatedTime(startDateMillis));
							dateChanged = true;
							// Picking a start after the chosen end moves the end to the start day,
							// so the range never runs backwards.
							if (endDateMillis > 0 && endDateMillis < startDateMillis) {
								// cal still holds the start day's midnight, so adding a day and
								// subtracting 1 ms sets the end to the last millisecond of the
								// start day.
								cal.add(Calendar.DAY_OF_MONTH, 1);
								endDateMillis = cal.getTimeInMillis() - 1;
								endDateEdit.setText(startDateEdit.getText());
							}
						}
					});
				} else if (v.getId() == R.id.st_date_end) {
					int inType = endDateEdit.getInputType();
					endDateEdit.setInputType(InputType.TYPE_NULL);
					endDateEdit.onTouchEvent(event);
					endDateEdit.setInputType(inType);
					endDateEdit.setSelection(endDateEdit.getText().length());

					albuilder.setTitle("选取结束时间");
					albuilder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Calendar cal = Calendar.getInstance();
							cal.clear();
							// A future end day is replaced by today before the end is computed.
							cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
							cal.get(Calendar.YEAR);
							cal.get(Calendar.MONTH);
							cal.get(Calendar.DAY_OF_MONTH);
							dialog.cancel();
							// a date in the future is reset to today
							if (cal.getTimeInMillis() > System.currentTimeMillis()) {
								cal = Calendar.getInstance();
								int year = cal.get(Calendar.YEAR);
								int month = cal.get(Calendar.MONTH);
								int day = cal.get(Calendar.DAY_OF_MONTH);
								cal.clear();
								cal.set(year, month, day);
							}
							// Adding one day and subtracting 1 ms makes the end cover all of the
							// picked day: day D gives D+1 midnight minus 1 ms.
							long endDayStart = cal.getTimeInMillis();
							cal.add(Calendar.DAY_OF_MONTH, 1);
							endDateMillis = cal.getTimeInMillis() - 1;
							endDateEdit.setText(AppUtils.getShortFormatedTime(endDateMillis));
							dateChanged = true;
							// Picking an end before the start moves the start to the end day.
							if (endDateMillis < startDateMillis) {
								// The start moves to midnight of the end day, so the range still
								// covers that whole day.
								startDateMillis = endDayStart;
								startDateEdit.setText(endDateEdit.getText());
							}
						}
					});
				} else {
					// Other fields only receive the formatted date text; no range field changes.
					final TextView timeView = (TextView) rootView.findViewById(v.getId());
					int inType = timeView.getInputType();
					timeView.setInputType(InputType.TYPE_NULL);
					timeView.onTouchEvent(event);
					timeView.setInputType(inType);

					albuilder.setTitle("选取日期");
					albuilder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Calendar cal = Calendar.getInstance();
							cal.clear();
							cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
							timeView.setText(AppUtils.getShortFormatedTime(cal.getTimeInMillis()));
							dialog.cancel();
						}
					});
				}

				Dialog dialog = albuilder.create();
				dialog.show();
			}
			return true;
		}
	}

	/**
	 * LinkMovementMethod is needed for the clickable span to receive taps.
	 */
	protected void bindUserLink(TextView txt, final int userId, String name) {
		txt.setText(buildUserSpan(userId, name));
		txt.setMovementMethod(LinkMovementMethod.getInstance());

	}

	/**
	 * Makes the whole name clickable. A tap shows the user from the web object cache when cached,
	 * otherwise requests USER_G_FIND_BY_ID, whose reply reaches showUserHome through
	 * handleApiResponse.
	 */
	protected SpannableString buildUserSpan(final int userId, String name) {
		SpannableString spannableString1 = new SpannableString(name);
		spannableString1.setSpan(new ClickableSpan() {

			@Override
			public void onClick(View widget) {
				int cate = ContentCategory.USER.toInt();
				// The cache key is the USER category number, a dash and the user id.
				String cacheKey = cate + "-" + userId;
				String restMethod = "";
				Boolean isCached = mainActivity.app.getWebObjcache().containsKey(cacheKey);
				if (isCached) {
					User_bean obj = (User_bean) mainActivity.app.getWebObjcache().get(cacheKey);
					showUserHome(obj);
				}
				else {
					restMethod = RestMethods.USER_G_FIND_BY_ID;
				}

				if (!TextUtils.isEmpty(restMethod)) {
					RequestParams params = new RequestParams();
					params.add("id", String.valueOf(userId));
					LogHolder.getLogger().d("com.elderix",
							pageName + " web query params: " + params);

					requestWithParams(params,restMethod, true);
				}
			}
		}, 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spannableString1;
	}

	void onTrackDetailReady(int trackId) {

	}

	/**
	 * Posts a membership change as JSON with every id sent as a string. Nothing is sent unless
	 * both userId and svrId are positive.
	 */
	void sendMemberRequest(int svrId, String svrName, int ownerId, int userId, String userName,
			String url) {
		if (userId > 0 && svrId > 0) {
			final JSONObject json = new JSONObject();
			try {
				json.put("svrId", String.valueOf(svrId));
				json.put("userId", String.valueOf(userId));
				json.put("ownerId", String.valueOf(ownerId));
				json.put("userName", userName);
				json.put("svrName", svrName);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The two delete-member methods need confirmation in a dialog that cannot be dismissed
			// without choosing; other methods are posted right away.
			final String restMethod = url;
			// leaving an activity or group asks for confirmation first
			if (restMethod.equalsIgnoreCase(RestMethods.ACT_P_DEL_MEMBER)
					|| restMethod.equalsIgnoreCase(RestMethods.GRP_P_DEL_MEMBER)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
				builder.setMessage("确认继续此退出操作？");
				builder.setTitle("提示");
				builder.setCancelable(false);
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						postJson(json.toString(), restMethod);

					}
				});

				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});
				builder.create().show();
			} else
				postJson(json.toString(), restMethod);
		}
	}

	/**
	 * Creates the list on first use, so callers such as buildTrackIdFilter never see null.
	 */
	public List<Integer> getTrackIds() {
		if (trackIds == null)
			trackIds = new ArrayList<Integer>();
		return trackIds;
	}

	public void setTrackIds(List<Integer> trackIds) {
		this.trackIds = trackIds;
	}

	/**
	 * Ignores ids of zero or below; the reply is handled by the USER_G_FIND_BY_ID branch of
	 * handleApiResponse.
	 */
	void requestUserById(int userId) {
		if (userId > 0) {
			RequestParams params = new RequestParams();
			params.add("id", String.valueOf(userId));
			requestWithParams(params, RestMethods.USER_G_FIND_BY_ID, true);

		}

	}

	void onGroupsList(JSONArray jsonArrary) {

	}
}
