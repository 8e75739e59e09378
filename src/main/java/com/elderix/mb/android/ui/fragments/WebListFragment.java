/*
 * A fragment that hosts five tabs (forum notes, shared tracks, activities, groups and users) over
 * one shared ListView, each tab with a category spinner and an optional filter field. Tab
 * selection sets exactly one mode flag in updateQueryTypeFlags, and those flags route querying,
 * paging in onLoadMore and row clicks. A query builds RequestParams from the selected category and
 * filter text in buildParams, sends them through requestWithParams, and the JSON array that comes
 * back is parsed into string maps, appended to that mode's data list and bound through a
 * CategoryListAdapter. For every mode except notes, the last request string is kept so that an
 * identical request is not sent twice. The spinner position and filter text per tab live in the
 * app-wide spinnerCache and in groupNames, so they are restored when a tab is shown again.
 */
package com.elderix.mb.android.ui.fragments;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.R;
import com.elderix.mb.android.beans.basic.Activity_bean;
import com.elderix.mb.android.beans.basic.GEOaddress;
import com.elderix.mb.android.beans.basic.Group_bean;
import com.elderix.mb.android.beans.basic.Note;
import com.elderix.mb.android.beans.basic.Track_bean;
import com.elderix.mb.android.beans.basic.User_bean;
import com.elderix.mb.android.ui.MainActivity;
import com.elderix.mb.android.utils.AppUtils;
import com.elderix.mb.android.utils.CategoryListAdapter;
import com.elderix.mb.android.utils.ImageLoader2;
import com.elderix.mb.android.utils.NoScrollGridView;
import com.elderix.mb.android.utils.image.ImageGridAdapter;
import com.elderix.mb.android.utils.image.QimageView;
import com.elderix.mb.android.utils.image.QroundimageView;
import com.elderix.mb.android.utils.server.RestMethods;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityType;
import unnamed.ContentCategory;
import unnamed.ForumCategory;
import unnamed.ItemStatus;
import unnamed.LogHolder;
import com.loopj.android.http.RequestParams;
import unnamed.TrackRecord;

//主控fragment，各tab页显示在本页上
public class WebListFragment extends TrackMapFragment {
	/**
	 * Dismissed in onPause and refreshCurrentTab whenever it is set.
	 */
	private ProgressDialog progressDialog3;
	private ImageView queryButton3;
	protected TextView noticeText;

	 /**
	  * Read from string resources in onSetupExtra and used both as tab tags and as indicator text.
	  */
	 String actTabName;
	 String groupTabName;
	 String usersTabName;
	 String shareTabName;
	 String bbsTabName;

	/**
	 * Cleared and then set again by every buildParams call; buildTrackParams and the track creator
	 * binder read mineOnly afterwards.
	 */
	private boolean nearbyOnly, mineOnly;
	List<Map<String, String>> noteData;
	TabSpec shareTab, activityTab, groupTab, usersTab, bbsTab; 

	/**
	 * Rows accumulated per mode across pages. Null means "not loaded yet": refreshCurrentTab
	 * queries in that case, otherwise it rebinds, and initialWebQuery nulls the list so paging
	 * starts over.
	 */
	List<Map<String, String>>  webData, actData, groupData, userData; //分类记录记录
    
	/**
	 * Replaced each time a list is shown; the select methods and getTrackAt read the clicked row
	 * back from it.
	 */
	private CategoryListAdapter listAdapter;
	/**
	 * Scratch list rebuilt by onActivitiesList, onUsersList and onGroupsList before being appended
	 * to the mode's data.
	 */
	private ArrayList<Map<String, String>> rows;

	
	 
	/**
	 * Holds the current tab's labels; applyTrackEdits reads the selected label text back from it.
	 */
	private ArrayAdapter<?> cateAdapter;
	/**
	 * The full label list; a label's index in it is used directly as a ForumCategory ordinal.
	 */
	private List<String> cateList;

	private boolean created = false; // 该页面是否已创建
	protected Cursor cursor2 = null; // 记录集
	/**
	 * True means picture URLs are requested and kept. The picture checkbox works the other way
	 * round: checked turns pictures off.
	 */
	boolean showPic = true;
    
	/**
	 * Maximum description length, in characters, kept in track and group rows.
	 */
	private final int defaultDescLen = 30;

	private ListScrollListener scrollListener = new ListScrollListener();

	/**
	 * The subset of labels offered on the current tab, chosen in setupCategorySpinner.
	 */
	private List<String> cateNames = null;

	/**
	 * Order matters: applyTrackEdits maps the position of a label here to ForumCategory.values(),
	 * so reordering or inserting entries changes which category every label selects.
	 */
	private String[] allCateNames = new String[] { "默认", "周边", "地区", "关键字",
			"我的", "驴友", "编号", "骑行", "路书", "徒步", "机动", "积分", "活动相关", "队伍相关",
			"软件使用", "车辆装备", "问题反馈", "骑行天地", "跑友交流", "徒步户外" };
	private String[] emptyArray = new String[] {};

	/**
	 * The user's city label for the forum tab. It is absent from allCateNames, so applyTrackEdits
	 * recognises it by comparing text.
	 */
	private String cityName = "";
	
	/**
	 * Spinner position restored from spinnerCache for the current tab; -1 after a tab change until
	 * restoreCachedCategory sets it. onSpinnerSelected compares against it to tell a restored
	 * selection from a user pick.
	 */
	private int cachedCatePos = -1;

	/**
	 * Sets pageName, which is also used as the log tag for every logStackTrace call here.
	 */
	@Override
	public void setFTag() {
		pageName = "com.elderix.WebList_fragment";
	}

	public static String getFTag() {
		return "com.elderix.WebList_fragment";
	}

	/**
	 * Besides returning the tag, updates the action bar title as a side effect.
	 */
	@Override
	public String getCurrentTag() {
		mainActivity.updateActionBarTitle(R.string.frg_trackWeb);
		return "com.elderix.WebList_fragment";
	}

	/**
	 * dateRangeInitializing is set so that the first automatic spinner selection after setup does
	 * not start a query.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mainActivity == null) {
			mainActivity = (MainActivity) getActivity();
		}
		dateRangeInitializing = true;
		created = true;
		if (mainActivity != null && mainActivity.app != null) {
			lastTrackTypeId = mainActivity.app.getLastTracktype();
		}
		imageLoader = new ImageLoader2(getActivity());

	}
	 
	
	/**
	 * extraSpinner must be looked up before initQueryViews, because setupCategorySpinner and
	 * isQueryReady do nothing with it while it is null.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.web_list, container, false);
		extraSpinner = (Spinner) rootView.findViewById(R.id.sp_Web_inputType);

		initQueryViews();

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	/**
	 * Picture toggle shown only on the tracks tab; see updateQueryTypeFlags.
	 */
	private CheckBox webPicCheck; 
	/**
	 * The picture box only flips showPic and takes effect on the next query; the other two ids
	 * re-run the query straight away.
	 */
	CheckBox.OnCheckedChangeListener checkChangeListener = new CheckBox.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.fm_chk_web_pic:
				showPic = !webPicCheck.isChecked();
				break;
			case R.id.fm_chk_show_pic:
				doQuery();
				break;
			case R.id.fm_chk_show_map:
				doQuery();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Order matters here: initCategoryCache must fill spinnerCache and groupNames before
	 * setupCategorySpinner restores from them, and onSetupExtra must create tabHost before the
	 * spinner build and onListBound read the tab widget. showPic is set before setChecked, so if
	 * the listener fires it computes the same value again.
	 */
	@Override
	protected void initQueryViews() {
		dateRangeInitializing = true;
		filterEdit = (EditText) rootView.findViewById(R.id.txt_webinput);
		queryButton3 = (ImageView) rootView.findViewById(R.id.btn_WebQuery);
		queryButton3.setOnClickListener(buttonClickListener);

		webPicCheck = (CheckBox) rootView.findViewById(R.id.fm_chk_web_pic);

		webPicCheck.setOnCheckedChangeListener(checkChangeListener);
		// Pictures are on by default only when AppUtils reports network type 1.
		showPic = AppUtils.getNetworkType(mainActivity) == 1;
		webPicCheck.setChecked(!showPic);

		noticeText = (TextView) rootView.findViewById(R.id.txtNotice);

		initCategoryCache();
		resetQueryState();
		
		onSetupExtra(); // hook for tabs

		inflateLoadMoreFooter();

		setupCategorySpinner();

	}

	/**
	 * Binds the shared list. Touching the list hides the keyboard but returns false so scrolling
	 * still works. The footer is removed before being added so repeated binds do not stack
	 * footers, and a freshly inflated footer starts in its "complete" state.
	 */
	@Override
	void bindTrackListView(int viewId) {
		trackList = (ListView) rootView.findViewById(viewId);
		if (trackList != null) {
			trackList.setVisibility(View.VISIBLE);
			trackList.setOnItemClickListener(itemClickListener);
			trackList.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					AppUtils.hideSoftKeyboard(mainActivity);
					return false;
				}
			});
			if (loadMoreView == null) {
				inflateLoadMoreFooter();
				loadMoreLabel.setText(R.string.loadmore_complete);
				loadMoreIcon.setBackgroundResource(R.drawable.icon_stop);
			}
			trackList.setOnScrollListener(scrollListener);
			trackList.removeFooterView(loadMoreView);
			trackList.addFooterView(loadMoreView);
		}
	}

	/**
	 * Runs its body only while the app-wide spinnerCache is null, so defaults are set once per app
	 * instance. A saved JSON map is parsed with Gson, whose numbers come back as Double;
	 * restoreCachedCategory copes with that. Without saved data, the default positions are 0 for
	 * tabs 0, 1 and 4 and 1 (the second label) for tabs 2 and 3.
	 */
	@SuppressWarnings("unchecked")
	void initCategoryCache() {
        if (mainActivity.app.spinnerCache == null) {
        	if(!TextUtils.isEmpty(AppConfig.lastBbsCategoryDefault)) {
        		mainActivity.app.spinnerCache = (HashMap<String,Integer>) AppUtils.getGsonObject(AppConfig.lastBbsCategoryDefault, HashMap.class);
        	} else {
	        	mainActivity.app.spinnerCache = new HashMap<String, Integer>();
				mainActivity.app.spinnerCache.put(String.valueOf(0), 0);
				mainActivity.app.spinnerCache.put(String.valueOf(1), 0);
				mainActivity.app.spinnerCache.put(String.valueOf(2), 1);
				mainActivity.app.spinnerCache.put(String.valueOf(3), 1);
				mainActivity.app.spinnerCache.put(String.valueOf(4), 0);
	        } 
			 
		 
        	// groupNames maps tab index to a map from spinner position to remembered filter text;
        	// every entry starts empty here.
        	groupNames = new HashMap<Integer, Map<Integer, String>>();
 			Map<Integer, String> grp = new HashMap<Integer, String>();
 			grp.put(3, "");
 			grp.put(4, "");
 			grp.put(5, "");
 			grp.put(6, "");
 			groupNames.put(1, grp);
 			 
 			Map<Integer, String> grp2 = new HashMap<Integer, String>();
 			grp2.put(2, "");
 			grp2.put(3, "");
 			grp2.put(5, "");
 			groupNames.put(2, grp2);
 			 
 			Map<Integer, String> grp3 = new HashMap<Integer, String>();
 			grp3.put(2, "");
 			grp3.put(3, "");
 			grp3.put(5, "");
 			groupNames.put(3, grp3); 
 			 
 			Map<Integer, String> grp4 = new HashMap<Integer, String>();
 			grp4.put(2, "");
 			grp4.put(3, "");
 			grp4.put(5, "");
 			groupNames.put(4, grp4);
        }
	}

	/**
	 * Rebuilds the spinner for currentTabIndex: picks that tab's labels, installs an adapter whose
	 * drop-down highlights the selected row, then restores the cached position while no listener
	 * is attached.
	 */
	@TargetApi(9)
	void setupCategorySpinner() {
		if (extraSpinner != null) {
		  try {
			cateList = Arrays.asList(allCateNames);
		  } catch (Exception e) {
				e.printStackTrace();
				LogHolder.getLogger().d(pageName, e.getMessage());
		  }
			
			// Cases follow the tab order set in addTabsToHost. Tab 0 inserts the user's city as
			// its second label and falls back to a fixed label when the city is empty.
			switch (currentTabIndex) {
			case 0:
				cityName = mainActivity.app.userSession.getUserbean().getGeo()
						.getCityName();
				if (cityName == null || TextUtils.isEmpty(cityName)) {
					cityName = "地方论坛";
				}
				String[] bbsCates = new String[] { "默认", cityName, "我的", "软件使用",
						"骑行天地", "跑友交流", "徒步户外","活动相关", "队伍相关", "车辆装备", "问题反馈" };

				cateNames = Arrays.asList(bbsCates);
				break;
			case 1:
				String[] shareCates = new String[] { "我的", "默认", "周边", "地区",
						"关键字", "驴友", "编号", "骑行", "路书", "徒步", "机动" };
				cateNames = Arrays.asList(shareCates);
				break;
			case 2:
				String[] groupCates = new String[] { "默认", "周边", "地区", "关键字",
						"我的", "编号" };
				cateNames = Arrays.asList(groupCates);
				break;
			case 3:
				String[] actCates = new String[] { "默认", "周边", "地区", "关键字",
						"我的", "编号" };
				cateNames = Arrays.asList(actCates);
				break;
			case 4:
				String[] userCates = new String[] { "默认", "周边", "地区", "关键字",
						"驴友", "编号" };
				cateNames = Arrays.asList(userCates);
				break;
			default:
				break;
			}

			cateAdapter = new CateAdapter(mainActivity, R.layout.myspinner,
					cateNames) {
				// Drop-down rows reuse the closed-spinner view and restyle it, so the row for the
				// current selection appears bold on the header background.
				@Override
				public View getDropDownView(int position, View convertView,
						ViewGroup parent) {
					TextView v = (TextView) super.getView(position,
							convertView, parent);

					v.setBackgroundResource(R.drawable.linearlayout_horizontal);
					v.setPadding(5, 8, 5, 8);

					int selected = extraSpinner.getSelectedItemPosition();
					if (position == selected) {
						v.setTypeface(null, Typeface.BOLD);
						v.setBackgroundResource(R.drawable.head_linearlayout);
					}
					
					
					// Each drop-down row fills the list's width.
					v.setLayoutParams(new AbsListView.LayoutParams(
							android.view.ViewGroup.LayoutParams.MATCH_PARENT,
							AbsListView.LayoutParams.WRAP_CONTENT));
					return v;
				}
			};
			cateAdapter
					.setDropDownViewResource(R.layout.spinner_item);
			
			extraSpinner.setAdapter(cateAdapter);
			trackTypeInitializing = true;

			// The old listener is removed while the adapter and cached position are applied, then
			// a fresh TrackTypeSelectedListener is attached.
			extraSpinner.setOnItemSelectedListener(null);
			  // Any exception while restoring, such as a tab with no cached entry, is swallowed,
			  // and the spinner stays at the position setAdapter gave it.
			  try {
				  restoreCachedCategory();
			  } catch (Exception e) {
			  }
			  
			extraSpinner.setOnItemSelectedListener(new TrackTypeSelectedListener());
		}
	}

	/**
	 * Plain ArrayAdapter of label strings; setupCategorySpinner subclasses it anonymously to style
	 * the drop-down.
	 */
	class CateAdapter extends ArrayAdapter<String> {

		public CateAdapter(Context context, int textViewResourceId,
				List<String> cateList) {
			super(context, textViewResourceId, cateList);
		}
	}

	/**
	 * Called for each spinner selection. It refreshes the notice, restores the filter text
	 * remembered for this tab and position, and records the position in spinnerCache. Text
	 * categories only show the input field, and the query waits for the button. Other categories
	 * hide the field and query, unless the selection is the restored one or setup is still in
	 * progress.
	 */
	@Override
	void onSpinnerSelected(int spID) {
		onListBound();

		Map<Integer, String> tmp = groupNames.get(currentTabIndex);
		String oldV = "";
		if (tmp != null) {
			// May be null when nothing is remembered; setText then clears the field, and isEmpty
			// treats null as empty.
			oldV = tmp.get(spID);
			filterEdit.setText(oldV);
		}

		mainActivity.app.spinnerCache.put(String.valueOf(currentTabIndex), spID);

		ForumCategory forumCat = applyTrackEdits();
		filterEdit.setVisibility(View.VISIBLE);
		queryButton3.setVisibility(View.VISIBLE);
		switch (forumCat) {
		case GEO:
			// A city search with nothing remembered is pre-filled with the default city.
			if (TextUtils.isEmpty(oldV)) {
				filterEdit.setText(AppConfig.DEFAULT_CITY);
			}
			filterEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			break;
		case KEYWORD:
			filterEdit.setHint("请输入关键字");
			filterEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			break;
		case USER:
			filterEdit.setHint("请输入用户名");
			filterEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			break;
		case SVRNO:
			filterEdit.setHint("请输入编号");
			filterEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
		default:
			queryButton3.setVisibility(View.GONE);
			filterEdit.setVisibility(View.GONE);
			// Example: tab 1 restores position 0, so cachedCatePos is 0; when the spinner reports
			// position 0, this returns without a query. If the user then picks position 5,
			// cachedCatePos becomes 5 and doQuery runs.
			if (cachedCatePos == spID) {
				dateRangeInitializing = false; // a restored position ends the setup: the next pick queries
				return;
			}
			cachedCatePos = spID;

			// The first non-restored selection after setup is only absorbed; later ones query.
			if (!dateRangeInitializing) {
				doQuery();
			} else {
				dateRangeInitializing = false;
			}
			break;
		}

	}


	@Override
	void resetState() {
		super.resetState();

	}

	@Override
	void onReleaseResources() {
	}

	/**
	 * Empties the remembered request strings so the next query is not skipped as a duplicate, and
	 * starts again at page 1.
	 */
	void resetQueryState() {

		baseQuery = "";
		shareQuery = "";
		noteQuery = "";
		lastShareParams = "";
		pageNo = 1;

	}

	// 创建tab页
	@Override
	protected void onSetupExtra() {
		// Tab specs are built, added and styled only after tabHost.setup(), which TabHost requires
		// before tabs are added outside a TabActivity. Tab changes are forwarded to onTabChanged2.
		bbsTabName = getResources().getString(R.string.tab_bbs);
		shareTabName = getResources().getString(R.string.tab_share);
		
		actTabName = getResources().getString(R.string.tab_act);
		groupTabName = getResources().getString(R.string.tab_group);
	
		usersTabName = getResources().getString(R.string.tab_users);
 
		tabHost = (TabHost) rootView.findViewById(R.id.queryTabhost);
		if (tabHost != null) {
			tabHost.setup();
			
 
			updateSpeechIcon();
			addTabsToHost();
			styleTabWidgets(tabHost);
			tabHost.setOnTabChangedListener(new OnTabChangeListener() {
				@Override
				public void onTabChanged(String tabId) {
					onTabChanged2(tabId);
				}
			});
		}
	}

	/**
	 * Creates the five tab specs. Each tag equals its indicator text, and each content id names
	 * the panel shown for that tab.
	 */
	void updateSpeechIcon() {
 		shareTab = tabHost.newTabSpec(shareTabName);
 		shareTab.setContent(R.id.tab_webquery);
		shareTab.setIndicator(shareTabName); 

		activityTab = tabHost.newTabSpec(actTabName);
		activityTab.setIndicator(actTabName);
		activityTab.setContent(R.id.tab_activity);

		groupTab = tabHost.newTabSpec(groupTabName);
		groupTab.setIndicator(groupTabName);  
		groupTab.setContent(R.id.tab_group);

		usersTab = tabHost.newTabSpec(usersTabName);
		usersTab.setIndicator(usersTabName);
		usersTab.setContent(R.id.tab_members);

		bbsTab = tabHost.newTabSpec(bbsTabName);
		bbsTab.setIndicator(bbsTabName);
		bbsTab.setContent(R.id.tab_bbs); 
		
	}

	/**
	 * The insertion order fixes the tab indices used everywhere else: 0 forum, 1 tracks, 2
	 * activities, 3 groups, 4 users. updateQueryTypeFlags and setupCategorySpinner depend on this
	 * order.
	 */
	void addTabsToHost() {
		    tabHost.addTab(bbsTab);
		tabHost.addTab(shareTab);
		tabHost.addTab(activityTab);
		tabHost.addTab(groupTab);
		tabHost.addTab(usersTab);
		
	}

	/**
	 * Fetches the next page for the active mode. The mode's remembered request string is cleared
	 * first, because the next-page params would otherwise be compared against it. queryGroupList
	 * keeps its string in noteQuery, which is why that field is cleared for group mode. Notes keep
	 * no request string and only advance the page.
	 */
	@Override
	void onLoadMore() {
		loadingMore = true;
		// Remembers the scroll position so the list can return there after rebinding.
		pagedSelection = lastVisibleIndex;

		if (loadPaused) {
			baseQuery = "";
			pageNo++;
			queryTrackList();
		} else if (activityMode) {
			shareQuery = "";
			pageNo++;
			queryActivityList();
		} else if (groupFlag) {
			groupQuery = "";
			pageNo++;
			queryUserList();
		} else if (groupMode) {
			noteQuery = "";
			pageNo++;
			queryGroupList();
		} else if (noteMode) {
			pageNo++;
			queryNoteList();
		}
	}

	/**
	 * Returns false only when the filter field is visible and empty. In that case it highlights
	 * the field and stops any pull-to-refresh spinner. Hidden fields and an absent spinner always
	 * pass.
	 */
	boolean isQueryReady() {
		if (extraSpinner != null && filterEdit != null) {
			if ((filterEdit.getVisibility() == View.VISIBLE && TextUtils.isEmpty(filterEdit.getText()))) {
				filterEdit.setSelected(true);
				if (refreshLayout != null) {
					refreshLayout.setRefreshing(false);
				}
				return false;
			}
		}

		return true;
	}

	/**
	 * Starts a mode's query from page 1. The mode's data list is set to null so appendListData
	 * starts fresh, and its request string is cleared so the request is not skipped. Activity mode
	 * is tested first here.
	 */
	@Override
	public void initialWebQuery() {
		pageNo = 1;
		if (isQueryReady()) {

			if (activityMode) {
				actData = null;
				pageNo = 1;
				shareQuery = "";
				queryActivityList();
			} else if (loadPaused) {
				baseQuery = "";
				pageNo = 1;
				webData = null;
				queryTrackList();
			} else if (groupFlag) {
				groupQuery = "";
				pageNo = 1;
				userData = null;
				queryUserList();
			} else if (groupMode) {
				noteQuery = "";
				pageNo = 1;
				groupData = null;
				queryGroupList();
			} else if (noteMode) {
				noteQueryName = "";
				pageNo = 1;
				noteData = null;
				queryNoteList();
			}

			// Saves the typed filter text and the spinner position for this tab. The new
			// single-entry map replaces the tab's whole map, so texts remembered for other
			// positions on this tab are dropped.
			if (extraSpinner != null && filterEdit.getVisibility() == View.VISIBLE) {
				Map<Integer, String> tmp = new HashMap<Integer, String>();
				tmp.put(extraSpinner.getSelectedItemPosition(), filterEdit
						.getText().toString());
				groupNames.put(currentTabIndex, tmp);
				
				mainActivity.app.spinnerCache.put(String.valueOf(currentTabIndex), extraSpinner.getSelectedItemPosition());
			}
		}

	}

	/**
	 * Sets the mode flags from the current tab first, so initialWebQuery routes to the right list.
	 */
	@Override
	public void doQuery() {
		if (isQueryReady()) {
			updateQueryTypeFlags(currentTabIndex);
			initialWebQuery();
		}
	}

	// query tracks list
	void queryTrackList() {
		// Sends a track list request unless it repeats the previous one. While setup is still in
		// progress, it only sends when no track request has been made yet.
		AppUtils.hideSoftKeyboard(mainActivity);
		loadPaused = true;
		if (!dateRangeInitializing || TextUtils.isEmpty(baseQuery)) {
			RequestParams param = buildTrackParams();
			// Comparing the params' string form against baseQuery skips a request identical to the
			// last one sent, for example a second tap with the same filter and page.
			if (param != null && !baseQuery.equalsIgnoreCase(param.toString())) {
				requestWithParams(param, RestMethods.TRACK_G_LIST, true);
				baseQuery = param.toString();
				webSelectedPos = -1;
			}
		}
	}

	/**
	 * Must build the base params first: buildParams sets mineOnly, which is then added here. The
	 * picture flag and screen size go to the server with the request.
	 */
	RequestParams buildTrackParams() {
		RequestParams params = buildParams(pageNo, -1);
		params.add("showpic", String.valueOf(showPic));
		params.add("swidth", String.valueOf(AppConfig.SCREEN_WIDTH_PX));
		params.add("sheight", String.valueOf(AppConfig.NO_ID_B));
		params.add("isMyOnly", String.valueOf(mineOnly));
		
		return params;
	}

	/**
	 * Appends the page to webData; when myTracksOnly is set, the rows are kept but not rebound
	 * here.
	 */
	@Override
	void onTracksList(JSONArray jsonArrary) {
 		webData = appendListData(webData, parseTrackJson(jsonArrary));
		if (!myTracksOnly) {
			onNoRecords(webData.size() == 0);
			prepareListData(webData);
		}
	}

	void hookEmpty() {
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	List<Map<String, String>> parseTrackJson(JSONArray jsonArrary) {
		List<Map<String, String>> webData = new ArrayList<Map<String, String>>();
	 
		if (jsonArrary != null) {
			for (int i = 0; i < jsonArrary.length(); i++) {
				Track_bean tb;
				JSONObject jo;
				try {
					jo = jsonArrary.getJSONObject(i);
					if (jo == null) {
						continue;
					}
					tb = (Track_bean) AppUtils.getGsonObject(jo.toString(),
							Track_bean.class);
					if (tb == null) {
						continue;
					}
				} catch (JsonSyntaxException je) {
					AppUtils.logStackTrace(je, pageName);
					continue;
				} catch (JSONException e) {
					AppUtils.logStackTrace(e, pageName);
					continue;
				}
 				TrackRecord trackRec = new TrackRecord(tb); 
				Map<String, String> t = new HashMap<String, String>();
				t.put("name", tb.getName());
				t.put("svrNumber", ""+tb.getSvrNumber());
				t.put("start", AppUtils.getFormatedTime(tb.getStartTime(),
						"yyyy.MM.d HH:mm"));
				
				// Distance is divided by 1000 and printed with two decimals: 12345 becomes
				// "12.35".
				t.put("distance",
						String.format("%.2f", tb.getDistance() / 1000f));
				// For the GPX type the stored speed is not used: the app's speed setting is taken,
				// and the sport time is derived as distance / speed * 3600 instead of the recorded
				// total.
				float avs = tb.getType() == ActivityType.GPX ? mainActivity.app
						.getAVS() : tb.getAvs();
				long sptime = tb.getType() == ActivityType.GPX ? (long) (tb
						.getDistance() / avs * 3600) : (long) tb.getTotalTime();

				t.put("sportime", AppUtils.getTimeCnt(sptime, true));
				t.put("avs", String.format("%.2f", avs));
				t.put("cal", String.format("%.2f", tb.getBurn()));
				t.put("comment", tb.getComment());
				t.put("desc",
						AppUtils.getShortString(tb.getDescription(),
								defaultDescLen));
				// Always empty, and it is bound to the description view, so that view ends up
				// hidden for tracks.
				t.put("summary", "");
				t.put("creator", tb.getCreator());
				t.put("avstatus", tb.getAvStatus().toString());
				
				// userName is read from the raw JSON rather than the bean; when the key is missing
				// the row is kept without it.
				try {
					t.put("userName", jo.getString("userName"));
				} catch (JSONException e) {
					AppUtils.logStackTrace(e, pageName);
				}
				t.put("lastupdated", String.valueOf(tb.getLastdbTime()));
				t.put("type", String.valueOf(tb.getType()));
				String strUrls = "";
				// With pictures off, no map URL is stored and "urls" stays empty, so the binder
				// hides both the map and the thumbnail grid.
				if (showPic) {
					t.put("staticmap", tb.getStaticMapUrl());
					if (tb.getThumbUrls() != null) {
						// Each thumbnail gets a fixed server prefix and a trailing separator;
						// String.split drops the trailing empty piece when the grid splits the
						// string.
						for (String url : tb.getThumbUrls()) {
							strUrls += "https://www.site.example/" + url
									+ AppConfig.SPLIT_SEPARATOR;
						}
					}
				}
				t.put("urls", strUrls);	
				webData.add(t); 
			}
		}
		return webData;
	}

	/**
	 * colHEADER and dataCell pair up by index, so both arrays must keep the same length and order.
	 * In the binder, returning true means the view was handled, and returning false lets
	 * SimpleAdapter do its default text or image binding.
	 */
	protected void prepareListData(List<Map<String, String>> trackData) {
		String[] colHEADER = new String[] { "start", "distance", "avs", "cal",
				"comment", "sportime", "summary", "name", "urls", "svrNumber",
				"userName", "staticmap", "avstatus" };

		int[] dataCell = new int[] { R.id.trakList_tv_starttime, R.id.trakList_tv_dist,
				R.id.trakList_tv_avs, R.id.trakList_tv_burn, R.id.trakList_tv_comment,
				R.id.trakList_tv_sportTime, R.id.trakList_tv_desc,
				R.id.trakList_tv_name, R.id.trakList_gridView,
				R.id.trakList_tv_svrNo, R.id.trakList_tv_creator,
				R.id.trakList_staticMap, R.id.trakList_avStatusImg,};

		
			listAdapter = new CategoryListAdapter(mainActivity, trackData,
					R.layout.track_list_detail, colHEADER, dataCell);
			// bindCount is reset here and counts every setViewValue call for this adapter.
			bindCount = 0;
			listAdapter
					.setViewBinder(new SimpleAdapter.ViewBinder() {
						public boolean setViewValue(View view, Object data,
								String textRepresentation) {
							bindCount++;
							switch (view.getId()) {
							// Names are cut to 6 characters; a null name shows a fixed
							// placeholder.
							case R.id.trakList_tv_name:
								TextView text = (TextView) view;
								String str = "未命名";
								if (data != null) {
									str = AppUtils.getShortString(
											data.toString(), 6);
								}
								text.setText(str);
								text.setVisibility(View.VISIBLE);
								return true;
							case R.id.trakList_tv_svrNo:
								if (data != null) {
									TextView noText = (TextView) view;
									noText.setText(""+data);
								}
								return true;
							// Both paths return false so the default binding writes the creator
							// text. The view is only made visible when not in mine-only mode and a
							// creator exists.
							case R.id.trakList_tv_creator:
								if (mineOnly || data == null) {
									return false;
								}
								view.setVisibility(View.VISIBLE);								
								return false;
							// Description and comment are cut to 20 characters and their views are
							// hidden when the text is empty.
							case R.id.trakList_tv_desc:
								TextView text2 = (TextView) view;
								text2.setVisibility(View.VISIBLE);
								str = null;
								if (data != null) {
									str = AppUtils.getShortString(
											data.toString(), 20);
								}
								if (TextUtils.isEmpty(str)) {
									text2.setVisibility(View.GONE);
								} else {
									text2.setText(str);
								}
								return true;
							case R.id.trakList_tv_comment:
								TextView text3 = (TextView) view;
								text3.setVisibility(View.VISIBLE);
								str = null;
								if (data != null) {
									str = AppUtils.getShortString(
											data.toString(), 20);
								}
								if (TextUtils.isEmpty(str)) {
									text3.setVisibility(View.GONE);
								} else {
									text3.setText(str);
								}
								return true;
							// The empty check comes after the split because splitting "" yields
							// one empty element; an empty string leaves the grid hidden.
							case R.id.trakList_gridView:
								String[] Urls = ((String) data).split(AppConfig.SPLIT_SEPARATOR_REGEX);
								NoScrollGridView gridView = (NoScrollGridView) view;
								gridView.setVisibility(View.GONE);
								if(TextUtils.isEmpty((String) data)) {
									return true;
								}
								if (Urls != null && Urls.length > 0) {
									gridView.setVisibility(View.VISIBLE); 
									gridView.setAdapter(new ImageGridAdapter(Urls, mainActivity));
									gridView.setFocusable(false);
								}  
								return true;
							case R.id.trakList_staticMap:
								QimageView imgv = (QimageView) view;
								imgv.setVisibility(View.GONE);
								// A map URL shorter than 10 characters is treated as absent and
								// the image stays hidden.
								if (data != null && data.toString().length() >= 10) {
										imageLoader.DisplayImage(
												data.toString(), imgv);
										imgv.setVisibility(View.VISIBLE);
								}
								return true;
							// The lock icon appears only when the status text equals
							// ItemStatus.PRIVATE, ignoring case.
							case R.id.trakList_avStatusImg:
								imgv = (QimageView) view;
								imgv.setVisibility(View.GONE);
								if (data != null
										&& data.toString().equalsIgnoreCase(
												ItemStatus.PRIVATE.toString())) {
									imgv.setBackgroundResource(R.drawable.icon_lock);
									imgv.setVisibility(View.VISIBLE);
								}
								return true;
							}
							return false;
						}
					});
			bindListAdapter(listAdapter, trackList, webSelectedPos, tracksLastPage);
	}

	/**
	 * Selected row per mode; -1 means no selection. Each query resets its mode's value when it
	 * sends a new request.
	 */
	int actSelectedPos = -1;
	int userSelectedPos = -1;
	int groupClickPos = -1;
	boolean clickBusy = false;
	/**
	 * Gate against handling a second click while one is being processed; each branch below sets it
	 * back to true.
	 */
	boolean clickEnabled2 = true;
	int bindCount = 0;

	/**
	 * The row at position count - 1 is the load-more footer and is ignored. The click position is
	 * stored for every mode, and then the active mode decides whether it opens a track or requests
	 * the detail of an activity, user, group or note.
	 */
	OnItemClickListener itemClickListener = new OnItemClickListener() {
		public void onItemClick(final AdapterView<?> parent, View view,
				final int position, long id) {
			if (parent.getCount() == position + 1) {
				return;
			}
			
			if (!clickEnabled2) return;
			clickEnabled2 = false;
			
			pagedSelection = -1;
			webSelectedPos = position;
			actSelectedPos = position;
			userSelectedPos = position;
			groupClickPos = position;
			noteSelectedPos = position;
			
			// In track mode the track is opened directly; getTrackAt returns null when it has to
			// ask the server, and onTrackLoaded ignores null.
			if (loadPaused || clickBusy) {
				onTrackLoaded(getTrackAt(position));
				clickEnabled2 = true;
			} else {
				if (activityMode) {
					selectActivity(position);
					clickEnabled2 = true;
				} else if (groupFlag) {
					selectUser(position);
					clickEnabled2 = true;
				} else if (groupMode) {
					selectGroup(position);
					clickEnabled2 = true;
				} else if (noteMode) {
					selectNote(position);
					clickEnabled2 = true;
				}
			} 
		}
	};

	int webSelectedPos = -1;

	/**
	 * Resolves a clicked row to a locally stored track. The row's server number, type and update
	 * time are parsed into the shared fields pageTotalHint, totalPages and lastClickMillis, and
	 * loadTrack looks the track up. If nothing local matches, the track is requested by id and
	 * null is returned.
	 */
	TrackRecord getTrackAt(int position) {
		TrackRecord track = null; 
				
		HashMap localHashMap;
		
		// Returns null before any parsing when there is no track data or no rows are bound.
		if (loadPaused && webData == null) {
			return null;
		}
		if (listAdapter == null || listAdapter.getCount() == 0) {
			return null;
		}

		try {
			// In track mode, and on the live tab of the home screens (which keeps the roadbooks
			// in webData), the row is read from webData; the other modes read it from the adapter.
			localHashMap = (loadPaused || myTracksOnly) ? (HashMap) webData.get(position)
					: (HashMap) listAdapter.getItem(position);
			// Row values are strings, so each is parsed back. A non-numeric value shows the error
			// notice and returns null without requesting anything; other failures fall through to
			// the check below with whatever pageTotalHint holds.
			pageTotalHint = Integer.parseInt((String) localHashMap.get("svrNumber"));
			totalPages = Integer.parseInt((String) localHashMap.get("type"));
			lastClickMillis = Long.parseLong((String) localHashMap.get("lastupdated"));			
			track = loadTrack(pageTotalHint, lastClickMillis);
		} catch (NumberFormatException ne) {
			AppUtils.logStackTrace(ne, pageName);
			showNoticeAndToast("出错了");
			return null;
		} catch (IOException localIOException) {
			AppUtils.logStackTrace(localIOException, pageName);
		} catch (IndexOutOfBoundsException IndexException) {
			AppUtils.logStackTrace(IndexException, pageName);
		} catch (Exception er){
			AppUtils.logStackTrace(er, pageName);
		}

		// Example: a row with svrNumber "42" whose local load returns null, or returns a track
		// with another number, triggers requestTrackById(42), and this call returns null.
		if (track == null || track.getTrackBean().getSvrNumber() != pageTotalHint) { 
			requestTrackById(pageTotalHint);
			track = null;
		}

		return track;
	}
	

	/**
	 * Makes the track current in the app, then opens its detail view using its type and server
	 * number; null is ignored.
	 */
	@Override
	void onTrackLoaded(TrackRecord tr) {
		if (tr != null) { 
			mainActivity.app.setCurrentTrack(tr, true);

			mainActivity.showGpxTrackDetail(
					tr.getTrackBean().getType().toInt(),
					tr.getTrackBean().getSvrNumber(), true);
		}
	}
	
	// ## activity相关 ####################################
	void queryActivityList() {
		// Same duplicate-skip pattern as queryTrackList, with the activity request string kept in
		// shareQuery.
		AppUtils.hideSoftKeyboard(mainActivity);
		// get activity list
		activityMode = true;
		if (!dateRangeInitializing || TextUtils.isEmpty(shareQuery)) {
			RequestParams param = buildActivityParams();
			if (param != null
					&& !shareQuery.equalsIgnoreCase(param.toString())) {
				requestWithParams(param, RestMethods.ACT_G_LIST, true);
				shareQuery = param.toString();
				actSelectedPos = -1;
			}
		}
	}

	RequestParams buildActivityParams() {
		RequestParams params = buildParams(pageNo, -1);
		return params;
	}

	/**
	 * Builds one row per parsed Activity_bean, skipping bad elements, then appends the page to
	 * actData and rebinds the whole activity list.
	 */
	@Override
	void onActivitiesList(JSONArray jsonArrary) {
		rows = new ArrayList<Map<String, String>>();
		if (jsonArrary != null) {
			for (int i = 0; i < jsonArrary.length(); i++) {
				Activity_bean ab;
				JSONObject jo;
				try {
					jo = jsonArrary.getJSONObject(i);
					if (jo == null) {
						continue;
					}
					ab = (Activity_bean) AppUtils.getGsonObject(jo.toString(),
							Activity_bean.class);
					if (ab == null) {
						continue;
					}
				} catch (JsonSyntaxException je) {
					AppUtils.logStackTrace(je, pageName);
					continue;
				} catch (JSONException e) {
					AppUtils.logStackTrace(e, pageName);
					continue;
				}

				Map<String, String> t = new HashMap<String, String>();
				// Both addresses are wrapped in GEOaddress for formatting; the end address is
				// formatted relative to the start address.
				GEOaddress startgeo = new GEOaddress(ab.getStartGeo());
				GEOaddress endgeo = new GEOaddress(ab.getEndGeo());
				t.put("name", ab.getName());
				t.put("svrNumber", ""+ab.getSvrNumber());
				t.put("startTime", AppUtils.getFormatedTime(ab.getStartDate(),
						"yyyy.MM.d HH:mm"));
				t.put("endTime", AppUtils.getFormatedTime(ab.getEndDate(),
						"yyyy.MM.d HH:mm"));
				t.put("description",
						AppUtils.getShortString(ab.getDescription(), 30));
				// A null place formats as "null"; the replace strips it, along with any other
				// "null" text in the string.
				t.put("startPlace",
						String.format("%s  %s", ab.getStartPlace(),
								startgeo.toString(",")).replace("null", ""));
				t.put("endPlace",
						String.format("%s  %s", ab.getEndPlace(),
								endgeo.toString(startgeo, ",")).replace("null", ""));

				// Read from the start geo's comment without a null check on the geo object.
				t.put("shangquan", ab.getStartGeo().getComment());
				t.put("status", ab.getStatus().toString());
				t.put("memberCnt", "" + ab.getUserCnt());
				t.put("userName", ab.getUserName());
				// The distance prefix appears only when both the activity latitude and the default
				// latitude are positive; the start-time text from activityTimeText is always
				// appended.
				String dist = ab.getLat() > 0
						&& AppConfig.DEFAULT_LATITUDE > 0 ? String.format(
						"距你  %s，",
						AppUtils.getDistanceRange(0, ab.getLat(), ab.getLon()))
						: "";
				t.put("distrg", dist + activityTimeText(ab));
				t.put("lastupdated", "" + ab.getLastupdated());
				// Overrides the userName taken from the bean with the raw JSON value when the key
				// exists.
				try {
					t.put("userName", jo.getString("userName"));
				} catch (JSONException e) {
					AppUtils.logStackTrace(e, pageName);
				}

				t.put("type", String.valueOf(ab.getType()));
				t.put("dist", String.valueOf(ab.getDistance()));
				t.put("avs", String.valueOf(ab.getAvSpeed()));
				t.put("rateLevel", String.format("%.0f", ab.getRateLevel()));
				// Distance divided by average speed, rounded to a whole number: 60 and 20 give
				// "3". A zero or negative speed shows "--" instead.
				t.put("timelong",
						ab.getAvSpeed() > 0 ? String.format(
								"%.0f",
								ab.getDistance()
										/ ab.getAvSpeed()) : "--");
				t.put("userCnt", String.valueOf(ab.getUserCnt()));

				// The picture block is empty, so activity rows always carry an empty "urls".
				String strUrls = "";
				if (showPic) {
				}
				t.put("urls", strUrls);
				rows.add(t);
			}
		}

		// appendListData merges this page's rows into actData; onNoRecords is told whether the
		// combined list is empty.
		actData = appendListData(actData, rows);
		onNoRecords(actData.size() == 0);

		showActivityList();
	}

	/**
	 * Builds the start-status text. For one-off activities this is a days-until text, the
	 * starting-soon text, started or ended. Repeatable ones also use their weekday list to count
	 * days to the next run.
	 */
	String activityTimeText(Activity_bean ab) {
		String rtformat = " %s天后开始";
		String startSoon = " 即将开始";
		String startted = "已经开始";
		String expired = "已经结束";
		// Repeatable activity: diff is positive while the first start is still ahead; a count of 0
		// days keeps the starting-soon text.
		if (ab.isRepeatable()) {
			long diff = ab.getStartDate()
					- System.currentTimeMillis();
			int days = AppUtils.getDayscnt(diff);
			if (diff >= 0) {				
				startSoon = days > 0 ? String.format(rtformat, days) : startSoon;
			} else {
				// Past the first start: a set end time that has passed gives the ended text;
				// otherwise the weekday list decides, and an empty list gives an empty string.
				if(ab.getEndDate() > 0 && ab.getEndDate() <= System.currentTimeMillis()) {
					startSoon = expired;
				} else if(ab.getDays().size() != 0) {
					// DAY_OF_WEEK runs 1 to 7 from Sunday, so currentDay runs 0 to 6 with Sunday
					// as 0.
					int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
					int nextDay = currentDay;
					// Takes the first listed day later than today, which is the nearest one only
					// when the list is in ascending order.
					for (Integer i:ab.getDays()) {
						if(nextDay < i) {
							nextDay = i;			
							break;
						}
					}
					// Example: on Wednesday currentDay is 3. Days [1,5] give nextDay 5 and 2 days.
					// Days [1,2] have no later day, so the count wraps to 7 - 3 + 1 = 5.
					if(nextDay > currentDay) {
						days = nextDay - currentDay;
					} else {
						days = 7 - currentDay + ab.getDays().get(0);
					}
 					startSoon = days > 0 ? String.format(rtformat, days) : startSoon;
				} else {
					startSoon = "";
				}
			}
		} else {
			// One-off activity: before the start, a count above 0 gives the days-until text and 0
			// keeps the starting-soon text. After the start, the end time decides between started
			// and ended, and no end time means started.
			if (System.currentTimeMillis() < ab.getStartDate()) { 
				int days = AppUtils.getDayscnt(ab.getStartDate() 
						- System.currentTimeMillis());
				if(days > 0) {
					startSoon = String.format(rtformat, AppUtils.getDayscnt(ab
							.getStartDate()
							- System.currentTimeMillis()));
				}
			} else {
				if(ab.getEndDate() > 0) {
					startSoon = ab.getEndDate() > System.currentTimeMillis() ? startted : expired;
				} else {
					startSoon = startted;
				}
			}
		}
 		return startSoon;
	}

	/**
	 * Binds actData with plain SimpleAdapter bindings; columns and view ids pair up by index.
	 */
	protected void showActivityList() {
		String[] colHEADER = new String[] { "name", "svrNumber", "startTime",
				"endTime", "startPlace", "endPlace", "memberCnt", "shangquan",
				"description", "status", "type", "distrg", "dist", "avs",
				"rateLevel", "timelong", "userName" };
		int[] dataCell = new int[] { R.id.actList_name, R.id.actList_svrNo,
				R.id.actList_starttime, R.id.actList_endtime, R.id.actList_startplace,
				R.id.actList_endplace, R.id.actList_memberCnt,
				R.id.actList_shangquan, R.id.actList_desc,
				R.id.actlist_status, R.id.actlist_type,
				R.id.actList_distRange, R.id.actList_dist, R.id.actList_avs,
				R.id.actList_level, R.id.actList_sportTime, R.id.actList_owner };

			listAdapter = new CategoryListAdapter(mainActivity, actData,
					R.layout.activity_list_detail, colHEADER, dataCell);
			bindListAdapter(listAdapter, trackList, actSelectedPos, activitiesLastPage);
	}

	/**
	 * Highlights the row, then reads its server number, type and update time. The type goes into
	 * itemCount and the update time into lastSyncMillis. The detail request is sent only for a
	 * positive server number.
	 */
	void selectActivity(int position) {
		int actSvrNumber = 0;

		// The bound check also keeps the footer position and stale positions out of the list.
		if (listAdapter != null && listAdapter.getCount() > position) {
			HashMap<String, String> localHashMap;
			try {
				listAdapter.setSelectItem(position);
				listAdapter.notifyDataSetInvalidated();
				trackList.setSelection(position);
				localHashMap = (HashMap<String, String>) listAdapter.getItem(position);
				actSvrNumber = Integer
						.parseInt((String) localHashMap.get("svrNumber"));
				// A null type is stored in the row as the string "null" by String.valueOf, so both
				// forms are skipped.
				if (localHashMap.get("type") == null
						|| localHashMap.get("type").equalsIgnoreCase("null")) {
				} else {
					try {
						itemCount = Integer.parseInt((String) localHashMap
								.get("type"));
					} catch (NumberFormatException ne) {
						AppUtils.logStackTrace(ne, pageName);
					}
				}
 				lastSyncMillis = Long.parseLong((String) localHashMap.get("lastupdated"));
 				System.currentTimeMillis();
			} catch (NumberFormatException ne) {
				AppUtils.logStackTrace(ne, pageName);
				showNoticeAndToast("出错了");
				return;
			} catch (IndexOutOfBoundsException IndexException) {
				AppUtils.logStackTrace(IndexException, pageName);
			} catch (Exception er){
				AppUtils.logStackTrace(er, pageName);
			}

			if (actSvrNumber > 0) {
				loadActivityDetail(actSvrNumber);
			}
		}
	}

	void loadActivityDetail(int svrNo) {
		RequestParams params = new RequestParams();
		params.add("id", String.valueOf(svrNo));
		requestWithParams(params, RestMethods.ACT_G_FIND_BY_ID, true);

	}

	// ## 驴友相关 #######################################
	int selectedUserId;

	/**
	 * Same duplicate-skip pattern as the other modes, with the user request string kept in
	 * groupQuery.
	 */
	void queryUserList() {
		AppUtils.hideSoftKeyboard(mainActivity);
		groupFlag = true;

		if (!dateRangeInitializing || TextUtils.isEmpty(groupQuery)) {
			RequestParams param = buildUserParams();
			if (param != null
					&& !groupQuery.equalsIgnoreCase(param.toString())) {
				requestWithParams(param, RestMethods.USER_G_LIST, true);
				groupQuery = param.toString();
				userSelectedPos = -1;
			}
		}
	}

	RequestParams buildUserParams() {
		RequestParams params = buildParams(pageNo, -1);
		return params;
	}

	/**
	 * Reads the user id from the row's "id" key. A non-numeric id shows the error notice and
	 * returns; other failures are logged and the request still goes out with the previous
	 * selectedUserId.
	 */
	void selectUser(int position) {
		HashMap localHashMap = null;
		try {
			listAdapter.setSelectItem(position);
			listAdapter.notifyDataSetInvalidated();
			localHashMap = (HashMap) listAdapter.getItem(position);
			selectedUserId = Integer.parseInt((String) localHashMap.get("id"));
			System.currentTimeMillis();
		} catch (NumberFormatException ne) {
			AppUtils.logStackTrace(ne, pageName);
			showNoticeAndToast("出错了");
			return;
		} catch (IndexOutOfBoundsException IndexException) {
			AppUtils.logStackTrace(IndexException, pageName);
		} catch (Exception er){
			AppUtils.logStackTrace(er, pageName);
		}

		requestUserById(selectedUserId);
	}

	/**
	 * One row per parsed User_bean. Elements that fail to parse are skipped, and the whole user
	 * list is rebound after the page is appended.
	 */
	@Override
	void onUsersList(JSONArray jsonArrary) {
		rows = new ArrayList<Map<String, String>>();
		if (jsonArrary != null) {
			for (int i = 0; i < jsonArrary.length(); i++) {
	 			User_bean ab;
				JSONObject jo;
				try {
					jo = jsonArrary.getJSONObject(i);
					if (jo == null) {
						continue;
					}
					LogHolder.getLogger().d("com.elderix", "jsonarray:--> " + jo.toString());
					ab = (User_bean) AppUtils.getGsonObject(jo.toString(),
							User_bean.class);
					if (ab == null) {
						continue;
					}
				} catch (JsonSyntaxException je) {
					AppUtils.logStackTrace(je, pageName);
					continue;
				} catch (JSONException e) {
					AppUtils.logStackTrace(e, pageName);
					continue;
				}

				Map<String, String> t = new HashMap<String, String>();
				t.put("name", AppUtils.getShortString(ab.getUserName(), 50));
				t.put("id", String.valueOf(ab.getId()));
				// Distance in kilometres with one decimal: 12345 gives "12.3".
				t.put("distance",
						String.format("%.1f", ab.getDistance() / 1000f));
				t.put("calorie", String.format("%.0f", ab.getCalorie()));
				t.put("geo",
						String.format("%s %s", ab.getGeo().getCityName(), ab
								.getGeo().getDistrictName()).replace("null",
								""));

				String strUrls = AppUtils.getUserAlbum(ab);
				t.put("urls", strUrls);
				// Straight-line distance from the default position, in whole kilometres. It is
				// shown only when both latitudes are positive, otherwise "--".
				String d = String.format(
						"%.0f",
						AppUtils.getDistanceFromXtoY(ab.getLat(), ab.getLon(),
								AppConfig.DEFAULT_LATITUDE, AppConfig.DEFAULT_LONGITUDE)/
								1000.0);
				t.put("distrange",
						ab.getLat() > 0 && AppConfig.DEFAULT_LATITUDE > 0 ? d
								: "--");

				rows.add(t);
			}
		}
		userData = appendListData(userData, rows);
		onNoRecords(userData.size() == 0);

		showUserList();
	}

	/**
	 * "id" appears twice in colHEADER so the same id fills both the number text and the delete
	 * button. Deletion is offered only to the owner of the current activity or group, or to an
	 * admin.
	 */
	protected void showUserList() {
		String[] colHEADER = new String[] { "urls", "name", "id", "distance",
				"distrange", "calorie", "geo", "id" };

		int[] dataCell = new int[] { R.id.user_abulm, R.id.actList_name,
				R.id.actList_svrNo, R.id.actList_dist, R.id.actList_distrange,
				R.id.actList_calorie, R.id.actList_geo, R.id.lst_btnDelUser };

		listAdapter = new CategoryListAdapter(mainActivity, userData,
				R.layout.user_list_detail, colHEADER, dataCell);

		boolean canDel = false;
		Activity_bean act = currentActivity();
		Group_bean group = getCurrentGroup();
		// currentActivity() and getCurrentGroup() return null except on the activity and group
		// screens, so elsewhere canDel stays false and the delete button hidden.
		if (act != null || group != null) {
			if (act != null && act.getSvrNumber() > 0) {
				if (getUser().getId() == act.getUserId() || isAdmin()) {
					canDel = true;
				}
			}
			if (group != null && group.getId() > 0) {
				if (getUser().getId() == group.getUserId() || isAdmin()) {
					canDel = true;
				}
			}
		}
		// Visibility and permission are captured as finals because the binder runs later, once per
		// row.
		final int visible = !canDel ? View.GONE : View.VISIBLE;
		final boolean deletable = canDel;

		listAdapter.setViewBinder(new ViewBinder() {
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				switch (view.getId()) {
				// Returning true here keeps the default binding from writing the id onto the
				// button. The click handler passes the row's user id to setShareTitleVisible.
				case R.id.lst_btnDelUser:
					view.setVisibility(visible);
					if (deletable == false || data == null) {
						return true;
					}

					final int userId = Integer.parseInt(data.toString());
					Button btn = (Button) view;
					btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							setShareTitleVisible(userId);
						}
					});
					return true;
				// With a URL, the album image is loaded through imageLoader; a null value falls
				// back to default binding.
				case R.id.user_abulm:
					QimageView imgv = (QimageView) view;
					if (data != null) {
						imageLoader.DisplayImage(data.toString(), imgv);
						return true;
					}
					return false;
				default:
					break;
				}
				return false;
			}
		});
			bindListAdapter(listAdapter, trackList, userSelectedPos, usersLoadFlag);
	}

	RequestParams buildGroupParams() {
		RequestParams params = buildParams(pageNo, -1);

		return params;
	}

	// ## 队伍相关 ############################################
	void queryGroupList() {
		// Shares the duplicate-skip pattern, but the group request string is kept in noteQuery and
		// the selection in grpSelectedPos.
		AppUtils.hideSoftKeyboard(mainActivity);
		groupMode = true;
		if (!dateRangeInitializing || TextUtils.isEmpty(noteQuery)) {
			RequestParams param = buildGroupParams();
			if (param != null
					&& !noteQuery.equalsIgnoreCase(param.toString())) {
				requestWithParams(param, RestMethods.GRP_G_LIST, true);
				noteQuery = param.toString();
				grpSelectedPos = -1;
			}
		}
	}

	int grpSelectedPos = -1;

	/**
	 * One row per parsed Group_bean; the group id is stored under "svrNumber" so selectGroup can
	 * read it with the same key as activities.
	 */
	@Override
	void onGroupsList(JSONArray jsonArrary) {
		rows = new ArrayList<Map<String, String>>();
		if (jsonArrary != null) {
			for (int i = 0; i < jsonArrary.length(); i++) {
				Group_bean ab;
				JSONObject jo;
				try {
					jo = jsonArrary.getJSONObject(i);
					if (jo == null) {
						continue;
					}
					ab = (Group_bean) AppUtils.getGsonObject(jo.toString(),
							Group_bean.class);
					if (ab == null) {
						continue;
					}

				} catch (JsonSyntaxException je) {
					AppUtils.logStackTrace(je, pageName);
					continue;
				} catch (JSONException e) {
					AppUtils.logStackTrace(e, pageName);
					continue;
				}

				Map<String, String> t = new HashMap<String, String>();
				GEOaddress startgeo = new GEOaddress(ab.getGeo());
				t.put("name", ab.getName());
				t.put("svrNumber", ""+ab.getId());
				t.put("created", AppUtils.getFormatedTimeMonthDay(ab.getCreated()));
				t.put("description", AppUtils.getShortString(ab.getDesc(),defaultDescLen));
				t.put("startPlace", String.format("%s %s",
						ab.getPlace(), startgeo.toString(",")).replace("null", ""));

				t.put("shangquan", ab.getGeo().getComment());
				// The location text appears only when both latitudes are positive; otherwise "--".
				String dist = ab.getLat() > 0
						&& AppConfig.DEFAULT_LATITUDE > 0 ? String.format(
						"队伍位置：%s",
						AppUtils.getDistanceRange(0, ab.getLat(), ab
								.getLon())) : "--";
				t.put("distrg", dist);
				t.put("userCnt", String.valueOf(ab.getUserCnt()));
				t.put("lastupdated", "" + ab.getLastupdated());
				t.put("userName", ab.getUserName());

				t.put("type", String.valueOf(ab.getType()));
				// Metres to kilometres with one decimal.
				t.put("dist", String.format("%.1f", ab.getDistance() / 1000f));
				t.put("rateLevel", String.valueOf(ab.getLevel()));
				// Milliseconds to hours: 5,400,000 divided by 1000 and then by 3600.0 gives "1.5".
				t.put("timelong", String.format("%.1f", ab.getSportTime() / 1000 / 3600.0));
				
				t.put("userCnt", String.valueOf(ab.getUserCnt()));
				
				String strUrls = "";	
				if (showPic) {
				}
				t.put("urls", strUrls);

				rows.add(t);
			}
		}

		groupData = appendListData(groupData, rows);
		onNoRecords(groupData.size() == 0);
		showGroupList();

	}

	/**
	 * Binds groupData with plain SimpleAdapter bindings, pairing columns and view ids by index.
	 */
	protected void showGroupList() {
		String[] colHEADER = new String[] { "name", "svrNumber", "created",
				"startPlace", "shangquan", "description", "dist", "rateLevel",
				"timelong", "distrg", "userCnt", "userName" };

		int[] dataCell = new int[] { R.id.actList_name, R.id.actList_svrNo,
				R.id.actList_starttime, R.id.actList_startplace, R.id.actList_shangquan,
				R.id.actList_desc, R.id.actList_dist, R.id.actList_level,
				R.id.actList_sportTime, R.id.actList_distRange,
				R.id.actList_memberCnt, R.id.actList_owner };

		listAdapter = new CategoryListAdapter(mainActivity, groupData,
				R.layout.group_list_detail, colHEADER, dataCell);
		bindListAdapter(listAdapter, trackList, grpSelectedPos, groupsLastPage);

	}

	/**
	 * A non-numeric id shows the error notice and skips the request; other failures are logged and
	 * the detail request still goes out with the id read so far, which may be 0.
	 */
	void selectGroup(int position) {
		int grpSvrNumber = 0;

		if (listAdapter != null && listAdapter.getCount() > position) {
			HashMap localHashMap;
			try {
				listAdapter.setSelectItem(position);
				listAdapter.notifyDataSetInvalidated();
				localHashMap = (HashMap) listAdapter.getItem(position);
				grpSvrNumber = Integer.parseInt((String) localHashMap.get("svrNumber"));
			} catch (NumberFormatException ne) {
				AppUtils.logStackTrace(ne, pageName);
				showNoticeAndToast("出错了");
				return;
			} catch (IndexOutOfBoundsException IndexException) {
				AppUtils.logStackTrace(IndexException, pageName);
			} catch (Exception er) {
				AppUtils.logStackTrace(er, pageName);
			}

			loadGroupDetail(grpSvrNumber);
		}
	}

	void loadGroupDetail(int svrNo) {
		RequestParams params = new RequestParams();
		params.add("id", String.valueOf(svrNo));
		requestWithParams(params, RestMethods.GRP_G_FIND_BY_ID, true);
	}

	// ## note相关 ##############################################
	int selectedNoteId;
	String noteQueryName;
 

	/**
	 * Unlike the other modes, no previous request string is compared, so every call sends a
	 * request.
	 */
	void queryNoteList() {
		AppUtils.hideSoftKeyboard(mainActivity);
		LogHolder.getLogger().d("com.elderix",pageName +"------begin Note query--------- ");
		RequestParams param = buildNoteParams();
		if (param != null) {
			LogHolder.getLogger().d("com.elderix",noteQueryName);
			LogHolder.getLogger().d("com.elderix", param.toString());
			requestWithParams(param, RestMethods.NOTE_G_LIST, true);
			noteSelectedPos = -1;
		}
	}

	/**
	 * buildParams runs first because it sets category and subCate, which are then sent as cate1
	 * and cate2. In the USER category an owner value of -1 is added.
	 */
	RequestParams buildNoteParams() {
		RequestParams params = buildParams(pageNo, -1);
		
		params.add("cate1", String.valueOf(category));
		params.add("cate2", String.valueOf(subCate));

		if (category == ContentCategory.USER.toInt()) {
			params.put("owner", -1);
		}

		return params;
	}
	
	int noteSelectedPos = -1;

	/**
	 * Reads the note id from the row's "id" key; loadNoteDetail drops ids that are not positive.
	 */
	void selectNote(int position) {
		HashMap localHashMap;
		try {
			listAdapter.setSelectItem(position);
			listAdapter.notifyDataSetInvalidated();
			localHashMap = (HashMap) listAdapter.getItem(position);
			selectedNoteId = Integer.parseInt((String) localHashMap.get("id"));
			LogHolder.getLogger().d("com.elderix",pageName + " get selected noteId:" + selectedNoteId);
		} catch (NumberFormatException ne) {
			AppUtils.logStackTrace(ne, pageName);
			showNoticeAndToast("出错了");
			return;
		} catch (IndexOutOfBoundsException IndexException) {
			AppUtils.logStackTrace(IndexException, pageName);
		} catch (Exception er) {
			AppUtils.logStackTrace(er, pageName);
		}

		loadNoteDetail(selectedNoteId);
	}

	void loadNoteDetail(int noteId) {
		if (noteId > 0) {
			RequestParams params = new RequestParams();
			params.add("id", String.valueOf(noteId));
			requestWithParams(params, RestMethods.NOTE_G_FIND_BY_ID, true);
		}
	}

	/**
	 * One row per parsed Note, appended to noteData; the list is then rebound, and the page number
	 * is logged next to size / pageSize.
	 */
	@Override
	void onNotesList(JSONArray jsonArrary) { // 主题列表显示
		 ArrayList<Map<String, String>> tmpData = new ArrayList<Map<String, String>>();
		if (jsonArrary != null) {
			for (int i = 0; i < jsonArrary.length(); i++) {
				Note ab;
				JSONObject jo;
				try {
					jo = jsonArrary.getJSONObject(i);
					if (jo == null) {
						continue;
					}
					ab = (Note) AppUtils.getGsonObject(jo.toString(),
							Note.class);
					if (ab == null) {
						continue;
					}
				} catch (JsonSyntaxException je) {
					AppUtils.logStackTrace(je, pageName);
					continue;
				} catch (JSONException e) {
					AppUtils.logStackTrace(e, pageName);
					continue;
				}

				Map<String, String> t = new HashMap<String, String>();
				t.put("title", ab.getTitle());
				t.put("id", String.valueOf(ab.getId()));
				t.put("body", ab.getBody());
				t.put("username", ab.getUserName());
				t.put("created",
						AppUtils.getFormatedTime(ab.getCreated()));
				t.put("replycnt", "" + ab.getReplyCnt());
				t.put("lastreply",
						ab.getLastupdated() > ab.getCreated() ? ab
								.getLastReplyer() : "");
				// The category number indexes ContentCategory.values() directly, so it must lie
				// within that enum's range.
				ContentCategory cate = ContentCategory.values()[ab.getCategory()];

				// The bracketed category name is left empty when the note belongs to the category
				// and subcategory being browsed. The subcategory name is shown only together with
				// a category name.
				String cateName = (ab.getCategory() == category && ab
						.getSubCate() == subCate) ? "" : ("[" + cate
						.toCHString()) + "]";
				String subCateName = TextUtils.isEmpty(cateName) ? ""
						: TextUtils.isEmpty(ab.getSubCateName()) ? ""
								: "[" + ab.getSubCateName() + "]";
				t.put("cateName",cateName);
		        t.put("subCatename",subCateName);	
				if (TextUtils.isEmpty(cateName) && TextUtils.isEmpty(subCateName)){
					t.put("cates", null);
				}				
 				
				t.put("cateOwnerId",
						"" + ab.getCateOwnerId());
				t.put("album", AppUtils.getUserAlbum(ab.getUserAlbum()));
				// Priority icon: main-page top first, then category top, then subcategory top. The
				// drawable id is stored as a string, and no key is stored when none applies.
				int i1 = ab.getMainPriority() > 0 ? R.drawable.icon_maintop : ab
						.getCatePriority() > 0 ? R.drawable.icon_catetop : ab
						.getPriority() > 0 ? R.drawable.icon_subcatetop : -1;
				if (i1 > 0) {
					t.put("priorityImgsrc", "" + i1);
				}
				tmpData.add(t);
			}
		}
		noteData = appendListData(noteData, tmpData);
		onNoRecords(noteData.size() == 0);
		showNoteList();
		// Logs the page counter next to the page count implied by the row total.
		LogHolder.getLogger()
				.e("com.elderix",String.format(
						"pageNo is%s, actual pageno is %s ", pageNo,
						noteData.size() / pageSize));
	}

	/**
	 * Binds noteData. The category views are hidden for empty strings and otherwise shown through
	 * the default binding. The priority image is shown only when the row carries a drawable id.
	 */
	protected void showNoteList() {
		String[] colHEADER = new String[] { "title", "body", "id", "username",
				"created", "replycnt", "lastreply", "cateName", "subCatename",
				"priorityImgsrc", "album" };
		int[] dataCell = new int[] { R.id.list_note_name, R.id.list_note_body,
				R.id.list_note_id, R.id.list_note_username,
				R.id.list_note_created, R.id.list_note_reply_cnt,
				R.id.list_note_reply_user, R.id.list_note_cate,
				R.id.list_note_subcate, R.id.list_note_imgCateTop,
				R.id.list_note_imgUserAbulm };

		listAdapter = new CategoryListAdapter(mainActivity, noteData,
				R.layout.notes_list_detail, colHEADER, dataCell);
		listAdapter.setViewBinder(new ViewBinder() {
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				switch (view.getId()) {
				case R.id.list_note_cate:
					view.setVisibility(View.VISIBLE);
					if (data != null && TextUtils.isEmpty(data.toString())) {
						view.setVisibility(View.GONE);
						return true;
					}
					return false;
				case R.id.list_note_subcate:
					view.setVisibility(View.VISIBLE);
					if (data != null && TextUtils.isEmpty(data.toString())) {
						view.setVisibility(View.GONE);
						return true;
					}
					return false;
				// A non-null album URL is loaded through imageLoader into the round image view.
				case R.id.list_note_imgUserAbulm:
					QroundimageView image = (QroundimageView) view;
					if (data != null) {
						LogHolder.getLogger().d("com.elderix"," displaying available image of " + data.toString());
						imageLoader.DisplayImage(data.toString(), image);
						return true;
					}
					return false;
				// The stored drawable id string is parsed back to an int resource.
				case R.id.list_note_imgCateTop:
					QimageView imgv = (QimageView) view;
					if (data != null) {
						imgv.setVisibility(View.VISIBLE);
						imgv.setImageResource(Integer
								.valueOf(data.toString()));
						return true;
					}
					return false;
				default:
					break;
				}
				return false;
			}

		});
 
			bindListAdapter(listAdapter, trackList, noteSelectedPos, notesLastPage);
			trackList.setDividerHeight(2);
	}

	/**
	 * Maps the selected spinner label to a ForumCategory: the label's index in allCateNames is
	 * used as the enum ordinal. A label missing from that list is CITY when it matches cityName.
	 * Anything else, and any call without a spinner, gives LATEST.
	 */
	private ForumCategory applyTrackEdits() {

		ForumCategory forumCat = ForumCategory.LATEST;
		if (extraSpinner != null) {
			int selected = extraSpinner.getSelectedItemPosition();
			String selectedItem = cateAdapter.getItem(selected).toString();
			// Example: on tab 0 the user's city label sits at position 1 but is absent from
			// allCateNames, so indexOf gives -1 and the text match selects CITY.
			int cateIndex = cateList.indexOf(selectedItem);
			if (cateIndex == -1) {
				if (cityName.equalsIgnoreCase(selectedItem)) {
					forumCat = ForumCategory.CITY;
				}
			} else {
				forumCat = ForumCategory.values()[cateIndex];
			}
		}

		return forumCat;
	}

	/**
	 * Builds request parameters from the selected category and filter text. Every call first
	 * resets nearbyOnly, mineOnly, category and subCate, which callers read afterwards. A
	 * server-number search sends only svrNo; all other searches send page, page size and type plus
	 * the filters below.
	 */
	RequestParams buildParams(int pageNo, int type) {
		RequestParams params = new RequestParams();

		String userName = null;
		String svrNo = null;
		// This local cityName shadows the field of the same name and holds the typed search city.
		String cityName = null;
		String keyName = null;
		nearbyOnly = false;
		mineOnly = false;
		if (extraSpinner != null) {
			subCate = 0;
			subCateName = "";
			category = ContentCategory.NORMAL.toInt();
 			ForumCategory forumCat = applyTrackEdits();
 			switch (forumCat) {
 			case GEO:
				cityName = filterEdit.getText().toString();
				if (TextUtils.isEmpty(cityName)) {
					cityName = AppConfig.DEFAULT_CITY;
				}
				break;
			case KEYWORD:
				keyName = filterEdit.getText().toString();
				if (TextUtils.isEmpty(keyName)) {
					// An empty keyword returns params with nothing added, so no page or type is
					// sent.
					return params;
				}
				break;
			case USER:
				userName = filterEdit.getText().toString();
				break;
			case SVRNO:
				svrNo = filterEdit.getText().toString();
				break;
			case MYNEARBY:
				nearbyOnly = true;
				break;
			case MINE:
				mineOnly = true;
				break;
			case BIKE:
				type = ActivityType.BIKE.toInt();
				break;
			case GPX:
				type = ActivityType.GPX.toInt();
				break;
			case HIKE:
				type = ActivityType.HIKE.toInt();
				break;
			case MOTOR:
				type = ActivityType.MOTOR.toInt();
				break;
 			case QXTD:
				category = ContentCategory.QXTD.toInt();
				break;
			case PYJL:
				category = ContentCategory.PYJL.toInt();
				break;
			case TBDS:
				category = ContentCategory.TBDS.toInt();
				break;
			case ACTIVITY:
				category = ContentCategory.ACT.toInt();
				break;
			case GROUP:
				category = ContentCategory.GROUP.toInt();
				break;
			case LEARNING:
				category = ContentCategory.LEARNING.toInt();
				break;
			case QANDA:
				category = ContentCategory.QANDA.toInt();
				break;
			case BIKECARE:
				category = ContentCategory.BIKECARE.toInt();
				break;
			// City forum: category GEO, with the user's own city id and name as the subcategory.
			case CITY:
				category = ContentCategory.GEO.toInt();
				subCate = mainActivity.app.userSession.getUserbean().getGeo()
						.getCity();
				subCateName = mainActivity.app.userSession.getUserbean().getGeo()
						.getCityName();
				break;
			default:
				break;
			}
		}
		if (!TextUtils.isEmpty(svrNo)) {
			params.add("svrNo", svrNo);
		} else {
			params.add("page", String.valueOf(pageNo));
			params.add("pagesize", String.valueOf(pageSize));
			// type stays at the caller's value (-1 from every caller here) unless a track-type
			// category replaced it.
			params.add("type", String.valueOf(type));

			// Mine-only sends the user id; nearby sends the default position with a distance of
			// 50. The two exclude each other.
			if (mineOnly) {
				params.add("ownerId", String.valueOf(mainActivity.app.userSession.getUserbean().getId()));

			} else if (nearbyOnly) {
				params.add("isNearby", String.valueOf(nearbyOnly));
				params.add("lat", String.valueOf(AppConfig.DEFAULT_LATITUDE));
				params.add("lon", String.valueOf(AppConfig.DEFAULT_LONGITUDE));
				params.add("dist", String.valueOf(50));
			}

			// Text filters are URL-encoded as UTF-8 before being added.
			if (!TextUtils.isEmpty(keyName)) {
				try {
					params.add("keyName",
							URLEncoder.encode(keyName, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					AppUtils.logStackTrace(e, "com.elderix");
				}
			}
			if (!TextUtils.isEmpty(cityName)) {
				
				try {
					params.add("geoName",
							URLEncoder.encode(cityName, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					AppUtils.logStackTrace(e, "com.elderix");
				}
				// A city name always comes with geoType 2.
				params.add("geoType", String.valueOf(2));
			}
			if (!TextUtils.isEmpty(userName)) {
				try {
					params.add("userName",
							URLEncoder.encode(userName, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					AppUtils.logStackTrace(e, "com.elderix");
				}
			}
		}
		return params;
	}

	/**
	 * cachedCatePos is reset so the new tab's restored position is recognised; the spinner is
	 * rebuilt for the new tab before the list is refreshed.
	 */
	@Override
	protected void onTabChanged2(String tabId) {
		super.onTabChanged2(tabId);
		cachedCatePos = -1;
		trackTypeInitializing = true;
		setupCategorySpinner();
		refreshCurrentTab();
	}

	/**
	 * Shows the current tab's list. Each mode rebinds data it already holds and queries when its
	 * list is still null. Nothing loads while isQueryReady fails, that is, while a visible filter
	 * field is empty.
	 */
	void refreshCurrentTab() {
		onListBound();
		
		loadingMore = false;
		pageNo = 1;
		
 		if (progressDialog3 != null) {
			progressDialog3.dismiss();
		}

		LogHolder.getLogger().d("com.elderix","  tab changed....to... " + currentTabIndex
				+ ", isLoadingMore? " + loadingMore);
			// The flags must match the tab before the branches below read them.
			updateQueryTypeFlags(currentTabIndex);

			if (isQueryReady()) {
				if (webAddImage != null) {
					webAddImage.setVisibility(View.GONE);
				}

				clickEnabled2 = true;
				onNoRecords(false);
				// During setup a server-number category returns here, because it needs a typed
				// number before any query.
				if (dateRangeInitializing) {
					ForumCategory forumCat = applyTrackEdits();
					if (forumCat == ForumCategory.SVRNO ){
						return;
					}
				}

				// Checked in this order; updateQueryTypeFlags leaves only one flag set, at least
				// while trackList exists.
				if (loadPaused) {
					// mainActivity.refreshRequired forces a fresh query on the tracks and notes tabs and is
					// cleared once used. Otherwise a list already loaded is rebound without a
					// request.
					if (mainActivity.refreshRequired == true) {
						mainActivity.refreshRequired = false;
						baseQuery = "";
						queryTrackList();
						trackTypeInitializing = false;
					} else {
						if (webData == null) {
							queryTrackList();
						} else {
							prepareListData(webData);
						}
						if (webData != null) {
							onNoRecords(webData.size() == 0);
						}
					}
				} else if (activityMode) {
					// The add button is shown on the activity, group and note tabs and stays
					// hidden on the tracks and users tabs.
					if (webAddImage != null) {
						webAddImage.setVisibility(View.VISIBLE);
					}
					if (actData == null) {
						queryActivityList();
					} else {
						showActivityList();
					}
					if (actData != null) {
						onNoRecords(actData.size() == 0);
					}
				} else if (groupMode) {
					if (webAddImage != null) {
						webAddImage.setVisibility(View.VISIBLE);
					}
					if (groupData == null) {
						queryGroupList();
					} else {
						showGroupList();
					}
					if (groupData != null) {
						onNoRecords(groupData.size() == 0);
					}
				} else if (groupFlag) {
					if (userData == null) {
						queryUserList();
					} else {
						showUserList();
					}
					if (userData != null) {
						onNoRecords(userData.size() == 0);
					}
				} else if (noteMode) {
					if (webAddImage != null) {
						webAddImage.setVisibility(View.VISIBLE);
					}
					if (mainActivity.refreshRequired == true) {
						mainActivity.refreshRequired = false;
						queryNoteList();
						trackTypeInitializing = false;
					} else {
						if (noteData == null) {
							queryNoteList();
						} else {
							showNoteList();
						}
					}
				} 
			}
	}

	/**
	 * Maps the tab index to a single mode flag (0 notes, 1 tracks, 2 activities, 3 groups, 4
	 * users) and hides the list until it is bound again. Nothing changes while trackList is null.
	 */
	void updateQueryTypeFlags(int queryType) {
		if(trackList != null) {
			trackList.setVisibility(View.GONE);

				noteMode =  queryType == 0;
				loadPaused =  queryType == 1;
				activityMode =  queryType == 2;
				groupMode =  queryType == 3;
				groupFlag =  queryType == 4;
 
			if (extraSpinner != null) {
				// The picture checkbox is visible only on the tracks tab.
				webPicCheck.setVisibility(loadPaused ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * Returns null in this class, so in showUserList only getCurrentGroup can enable deletion
	 * here.
	 */
	Activity_bean currentActivity() { return null; }

	/**
	 * Applies the cached spinner position for the current tab and sets cachedCatePos, so the
	 * selection this causes is recognised by onSpinnerSelected. The filter field is shown only
	 * when text is remembered for the selected position.
	 */
	void restoreCachedCategory() { 
			// 缓存值可能被Gson解析为Double
			Object cachedValue = mainActivity.app.spinnerCache.get(String.valueOf(currentTabIndex));
				// Going through toString and Double accepts both Integer and Double entries: 2
				// gives "2", then 2.0, then 2, and 1.0 gives 1. A missing entry throws here, which
				// setupCategorySpinner swallows.
				Double cacheId = Double.valueOf(cachedValue.toString());
				int cached = cacheId.intValue();
			cachedCatePos = cached;
			if(cachedCatePos != extraSpinner.getSelectedItemPosition()) {
				extraSpinner.setSelection(cachedCatePos);
			}
			if(groupNames == null) groupNames = new HashMap<Integer, Map<Integer, String>>();
			
			filterEdit.setVisibility(View.GONE);
			queryButton3.setVisibility(View.GONE);
			Map<Integer, String> tmp = groupNames.get(currentTabIndex);
			if (tmp != null) {
				// The position is read right after setSelection, so the text looked up belongs to
				// the restored position.
				String cachedTxt = tmp.get(extraSpinner.getSelectedItemPosition());
				filterEdit.setText(cachedTxt);
				filterEdit.setVisibility(cachedTxt != null ? View.VISIBLE : View.GONE);
				queryButton3.setVisibility(filterEdit.getVisibility());
			}
			
			// Refreshes the notice for the restored category.
			onListBound();
	}

	/**
	 * Has an empty body here; the delete button in showUserList passes the row's user id to it.
	 */
	void setShareTitleVisible(int userId) {
 
	}
 
	@Override
	public boolean isShowBottomTabs() {
		return true;
	}
 
 
	/**
	 * Sets lastTabIndex to 4, the users tab.
	 */
	@Override
	public void setTabOnFiling() {
		lastTabIndex = 4;
	}

	/**
	 * Only calls setCurrentTab when the index differs. On the same tab, only tab 0 is refreshed
	 * directly; any other tab is left as it is.
	 */
	@Override
	protected void restoreCurrentTab() {
		if (tabHost != null) {
			if (tabHost.getCurrentTab() != currentTabIndex) {
				tabHost.setCurrentTab(currentTabIndex); // will call
														// onTabChanged2
			} else if(currentTabIndex == 0) {
				refreshCurrentTab();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Closes the dialog so it does not outlive the fragment's visible state.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (progressDialog3 != null) {
			progressDialog3.dismiss();
		}
	}

	/**
	 * Writes the notice line from the current tab's title and the selected category. On the forum
	 * tab, LATEST and MINE get their own texts, and the users tab with LATEST gets its ranking
	 * title. Every other case is the category's Chinese name followed by the tab title.
	 */
	@Override
	void onListBound() {
		if (noticeText != null) {
			noticeText.setVisibility(View.VISIBLE);
 
			ForumCategory forumCat = applyTrackEdits();
			// The tab widget's child at currentTabIndex must exist, so this relies on the tabs
			// having been added in onSetupExtra.
			TextView tv = (TextView) tabHost.getTabWidget()
					.getChildAt(currentTabIndex)
					.findViewById(android.R.id.title);
 			String tabTxt = tv.getText().toString();
			String noteTxt;
			if (currentTabIndex == 0){
				if (forumCat == ForumCategory.LATEST) {
					noteTxt = ContentCategory.NORMAL.toCHString()+ "," + "最新" + tabTxt ;
				} else if (forumCat == ForumCategory.MINE) {
					noteTxt = "我发表的" + tabTxt;
				} else {
					noteTxt = forumCat.toCHString();	
				}
			} else if (currentTabIndex == 4 && forumCat == ForumCategory.LATEST) {
				noteTxt = "驴友排行榜";
			} else {
				noteTxt = forumCat.toCHString() + tabTxt;
			}
			noticeText.setText(noteTxt);
		}
	}
 
	/**
	 * Empty here: the notice is not cleared by this fragment.
	 */
	@Override
	void clearNotice() {
	}

}
