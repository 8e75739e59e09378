/*
 * Shows one sports activity: its header figures, a roadbook bar and a set of tabbed lists whose
 * content depends on mode flags. onCreateView picks the title, inflates the layout and calls
 * initViews, which binds the header, roadbook and list views. updateQueryTypeFlags turns a tab
 * index into at most one true flag among noteMode, loadPaused, groupFlag, shareListMode and
 * myTracksOnly. refresh, onTrackLoaded, onTracksList and onListBound then branch on those flags.
 * Track pages go into mapEntries in share mode and into webData otherwise, and live mode draws the
 * first roadbook track from the app's track cache.
 */
package com.elderix.mb.android.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elderix.mb.android.R;
import com.elderix.mb.android.beans.basic.Activity_bean;
import com.elderix.mb.android.utils.AppUtils;
import com.elderix.mb.android.utils.server.RestMethods;

import java.util.ArrayList;

import org.json.JSONArray;

import unnamed.ContentCategory;
import com.loopj.android.http.RequestParams;
import unnamed.TrackRecord;

public class ActivityHomeFragment extends ActivityDetailFragment {
	

    @Override
    public String getCurrentTag() {
        // setFTag runs first so that pageName is filled even if nothing set it before.
        setFTag();
        return pageName;
    }

    @Override
    public void setFTag() {
        pageName = getFTag();
    }

    public static String getFTag() {
        return "com.elderix.ActivityHome";
    }

	public static ActivityHomeFragment newInstance(Activity_bean activity) {
		ActivityHomeFragment f = new ActivityHomeFragment();
        f.activity = activity;
		return f;
	}

	public static ActivityHomeFragment newInstance() {
		ActivityHomeFragment f = new ActivityHomeFragment();
		return f;
	}

	@Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup container, Bundle savedInstanceState) {
        // A bean is put in place when newInstance() was used without one, so the getSvrNumber
        // calls below cannot hit null; a server number of 0 or less counts as a new activity and
        // gets the new-activity title.
        if (activity == null) activity = new Activity_bean();
        if (activity.getSvrNumber() > 0)
            title =  getResources().getString(R.string.frg_actdetail)+ "｜"+activity.getName();
        else title = getResources().getString(R.string.frg_actnew);
        layoutResId = R.layout.activity_home;
        rootView = _inflater.inflate(layoutResId, container, false);
        webTabTitle = "活动";
        initViews();

        return rootView;
    }
    @Override
    protected void initViews() {
		noticeText = (TextView) rootView.findViewById(R.id.txtNotice);
		headDetailButton = (Button)rootView.findViewById(R.id.btnHeadDetail); 
		headDetailButton.setOnClickListener(buttonClickListener);

		bindEndViews();
		onSetupExtra();
		footerLayout = (LinearLayout)rootView.findViewById(R.id.bbsBar); 
        headerLayout =  (LinearLayout)rootView.findViewById(R.id.liveMap);
        liveListLayout =  (LinearLayout)rootView.findViewById(R.id.ll_liveList);   
        liveListLayout.setVisibility(View.VISIBLE);
        webListView = (ListView)rootView.findViewById(R.id.tr_listWeb);
        webListView.setOnItemClickListener(itemClickListener);

		bindLayouts();
		inflateLoadMoreFooter();
    }
    @Override
    void clearNotice() {
    }    

    private TextView nameText,levelText,sportTimeText,avSpeedText,distanceText;
    @Override
    void bindEndViews() {
    	serialText = (TextView)rootView.findViewById(R.id.actList_svrNo);
    	nameText = (TextView)rootView.findViewById(R.id.actList_name);
    	levelText = (TextView)rootView.findViewById(R.id.actList_level);
    	avSpeedText = (TextView)rootView.findViewById(R.id.actList_avs);
    	sportTimeText = (TextView)rootView.findViewById(R.id.actList_sportTime);
    	distanceText = (TextView)rootView.findViewById(R.id.actList_dist);
    	roadbookBar = (LinearLayout)rootView.findViewById(R.id.roadBookbar);

    	initRoadbookViews();
    }
    private LinearLayout roadbookBar;
    private void initRoadbookViews() {
    	// canEdit is read once and applied to the button, the input, the group and every radio
    	// child, because disabling a RadioGroup does not disable the buttons inside it.
    	boolean canEdit = canEdit();
    	extraButton = (Button)rootView.findViewById(R.id.act_btn_loadRoadbook); 
    	extraButton.setOnClickListener(buttonClickListener);
    	webListView = (ListView)rootView.findViewById(R.id.tr_listWeb);

    	roadbookInput = (EditText)rootView.findViewById(R.id.act_edit_roadbook);
    	spareGroup = (RadioGroup)rootView.findViewById(R.id.act_rdGroup_rooadbook);
        if (spareGroup != null)
                spareGroup.setOnCheckedChangeListener(checkedChangeListener);

    	extraButton.setEnabled(canEdit);
    	roadbookInput.setEnabled(canEdit);
    	spareGroup.setEnabled(canEdit);
    	for (int i = 0; i < spareGroup.getChildCount(); i++)
    		spareGroup.getChildAt(i).setEnabled(canEdit);
    }
    @Override
    void showHeadDetail() {
    	mainActivity.showActvity(activity);
    }

	@Override
	void loadActivityState() {
    	// The activity's own number is passed, so the equality check in refreshIfSameActivity
    	// holds and fields are filled only when that number is positive.
    	int actid = activity.getSvrNumber();
    	refreshIfSameActivity(actid);
	}
	private void refreshIfSameActivity(int actid){ 	
		
    	if (actid > 0 && activity != null) {
        	if (actid == activity.getSvrNumber()) {
        		if (activity.getRoadbooks().size() > 0) {        			
        		}
        		fillFields();
        	}
    	}
      	
	}
    @Override
    void addTabsToHost() {
		// Tabs are added in this order, so a tab's index depends on it: the discussion tab backed
		// by tab_webquery comes first.
		bbsTab = tabHost.newTabSpec(bbsTabName);
		bbsTab.setIndicator( bbsTabName);
		bbsTab.setContent(R.id.tab_webquery);
		tabHost.addTab(bbsTab);
		tabHost.addTab(spareTabSpecG);		
		tabHost.addTab(usersTab);
		
		tabHost.addTab(shareTab);
		tabHost.addTab(spareTabSpecF);
    }

	@Override
	void refresh() {
		// The first true flag decides: roadbook, activity and group modes reload from the server,
		// live mode redraws the cached roadbook, and share mode reloads only for an activity with
		// a nonzero server number.
		if (loadPaused) initialWebQuery();
		else if (activityMode) initialWebQuery();
		else if (myTracksOnly) this.hookEmpty();
		else if (groupFlag) initialWebQuery();
		else if (shareListMode) {
			if (activity != null && activity.getSvrNumber() != 0) initialWebQuery(); 
		}
	}
    protected Button headDetailButton;
    @Override
    void fillFields() {
        // subCateName set here is what onListBound later puts into the notice text.
        this.category = ContentCategory.ACT.toInt();
        this.subCate = activity.getSvrNumber();
        this.subCateName = activity.getName();
		this.cateOwnerId = activity.getUserId();

		nameText.setText( activity.getName()) ;
    	levelText.setText( ""+ String.format("%.0f", activity.getRateLevel()));
    	avSpeedText.setText( ""+ String.format("%.0f", activity.getAvSpeed()));
    	distanceText.setText( ""+  String.format("%.0f", activity.getDistance()));
    	// Sport time is distance divided by average speed, formatted with no decimals, so 30 and
    	// 15 give "2"; a speed of zero or less shows "--" and skips the division.
    	sportTimeText.setText(activity.getAvSpeed() > 0f ? 
    			""+  String.format("%.0f", activity.getDistance() / activity.getAvSpeed()) : "--");
    	serialText.setText(String.format("距你  %s ， %s",
				AppUtils.getDistanceRange(0, activity.getLat(),activity.getLon()),buildUserSpan(activity.getUserId(), activity.getUserName()))	);
    }
    @Override
    public void setFindResult() {
    	
    }
    @Override
    public void initialWebQuery() {
        super.initialWebQuery();     
        // Clearing lastQuery makes requestTrackList send the request even when the parameters have
        // not changed.
        if (shareListMode) {
        	lastQuery = "";
        	requestTrackList();
        }
    }
    @Override
    public void  validInputs() {
    }
    
    @Override                 
    void refreshCurrentTab() {    
    	super.refreshCurrentTab();
    	if (this.shareListMode) {
    		// Share mode requests the list only when none is held yet; otherwise it rebinds the
    		// held entries and updates the empty-list state.
    		if (mapEntries == null) requestTrackList();
    		else prepareListData(mapEntries);
    	
    		if (mapEntries != null) this.onNoRecords(mapEntries.size() == 0);
    	}
    	else if(this.myTracksOnly){
    		shareListView.setVisibility(View.VISIBLE);
    		hookEmpty();
    	}
	   
    }
    
	@Override
	void updateQueryTypeFlags(int index3) {
		this.updateForActivity(index3);
    	webListView.setVisibility(View.GONE);
    	// The footer bar shows only in note mode (index 0) and the map header only in live mode
    	// (index 4).
    	this.footerLayout.setVisibility(this.noteMode ? View.VISIBLE : View.GONE);
    	this.headerLayout.setVisibility(this.myTracksOnly ? View.VISIBLE : View.GONE);
		onListBound();
	}
	
    void updateForActivity(int index3) {
    	// Index 0 is notes, 1 roadbooks, 2 group, 3 shares and 4 live; any other index leaves
    	// every flag false. The roadbook bar shows only for index 1.
    	noteMode = index3 == 0;
    	loadPaused = index3 == 1;
    	groupFlag = index3 == 2;
    	shareListMode = index3 == 3;
    	myTracksOnly = index3 == 4;
    	roadbookBar.setVisibility(loadPaused ? View.VISIBLE : View.GONE);
    }

    void ensureRoadbookList() {
		// A query is started only when the activity has roadbooks and nothing has been loaded yet;
		// with no roadbooks an empty list is bound so webData is no longer null. With roadbooks
		// and data already present, nothing happens.
		if ( activity != null && activity.getRoadbooks().size() > 0 
				&& webData == null) queryTrackList();
		else if (webData == null) {
			webData = new ArrayList<>();
			prepareListData(webData);
		}
    }
	@Override
	void onTrackLoaded(TrackRecord track) {
		// In live mode a loaded track is cached and drawn instead of being handled by the base
		// class; in note and group modes it is ignored.
		if (loadPaused) super.onTrackLoaded(track);
		else if (myTracksOnly) cacheTrack(track);
		else if (this.shareListMode) super.onTrackLoaded(track);
	}
	@Override
	void hookEmpty() {
		resetTrackView();

		if (activity != null  && activity.getRoadbooks().size() > 0 ) {
             TrackRecord track = null;
            try{
                // Only the first roadbook id is looked up; any exception is logged and treated
                // like a cache miss.
                track = mainActivity.app.getTrackCache().get(activity.getRoadbooks().get(0));
            } catch(Exception e){
                AppUtils.logStackTrace(e, "com.elderix");
            }
			// On a miss with no list yet, the roadbook list is requested and track stays null, so
			// cacheTrack does nothing now; onTracksList calls hookEmpty again once the list
			// arrives. With a list already present, its first entry is used.
			if (track == null ){
				if(webData == null) ensureRoadbookList();
				else track = getTrackAt(0);
			}
			cacheTrack(track);
		}
	}

	void cacheTrack(TrackRecord gpxTrack) {
		if (gpxTrack != null) {
            // Tracks are cached under their bean's server number, and drawnTrackIds is created on
            // first use before drawing.
            mainActivity.app.getTrackCache().put(gpxTrack.getTrackBean().getSvrNumber(), gpxTrack);
            if (drawnTrackIds == null) drawnTrackIds = new ArrayList<>();
            drawGpxTracks();
        }
	}
    void onTabChanged3(int index3) {
    }


	@Override
	void onTracksList(JSONArray jsonArray) {
		if (shareListMode) {
			// Each parsed page is appended to what is already held, so load-more pages add up
			// instead of replacing the list.
			mapEntries = appendListData(mapEntries, parseTrackJson(jsonArray));
			onNoRecords(mapEntries.size() == 0);
			prepareListData(mapEntries);
		}
		else {
			webData = appendListData(webData, parseTrackJson(jsonArray));
			onNoRecords(webData.size() == 0);
			// In live mode the list is not shown; hookEmpty runs again to take the first roadbook
			// track from the new data.
			if (!myTracksOnly) 
				prepareListData(webData);
			else hookEmpty();
		}

	}

    void requestTrackList(){
        AppUtils.hideSoftKeyboard(mainActivity);
        shareListMode = true;
        // The request goes out only when no date range is being set up or there is no previous
        // query, and only when the parameter string differs from lastQuery, so an identical
        // request is not sent twice.
        if (!dateRangeInitializing || TextUtils.isEmpty(lastQuery)) {
            RequestParams p = buildListParams();
            if (p != null && (!lastQuery.equalsIgnoreCase(p.toString()) ) ) {
                requestWithParams(p, RestMethods.TRACK_G_LIST, true);
                lastQuery = p.toString();
                groupClickPos = -1;
            }
        }
    }
	RequestParams buildListParams() {
		RequestParams p = super.buildTrackParams();	
		showPic = true;
		// actId is added only for an activity with a positive server number.
		if (activity != null && activity.getSvrNumber() > 0) p.add("actId",String.valueOf(activity.getSvrNumber()));
		return  p;
	}

	@Override
	RequestParams buildUserParams() {
		// With no activity or a number of 0 or less this returns null instead of parameters.
		int svrid = activity == null ? -1 : activity.getSvrNumber(); 
		if (svrid <= 0)
			return null;
		else {
			RequestParams p = new RequestParams();
	        p.add("actId", String.valueOf(svrid));
	        return p;
        }
	}

    @Override
	RequestParams buildShareParams() {
		RequestParams p = new RequestParams();
		p.add("actId", String.valueOf(activity.getSvrNumber()));
		p.add("from", String.valueOf(lastSharedTime));

		return p;
	}
	@Override
	RequestParams buildTrackParams() {
		RequestParams p = null;
		if (activity != null  && activity.getRoadbooks().size() > 0 ) {
			p = super.buildTrackParams();
			// The roadbook id list's text form has its brackets removed, so [3, 7] becomes "3, 7".
			p.add("svrNos", activity.getRoadbooks().toString()
					.replace("[","").replace("]", ""));
		}
    	else	super.prepareListData(new ArrayList());
		return p;
	}
	
    @Override
    void onLoadMore() {
    	// In share mode the page number is advanced and lastQuery cleared, so the duplicate check
    	// in requestTrackList does not block the next page.
    	super.onLoadMore();                          
    	if (shareListMode) {
    		lastQuery = "";
    		pageNo++;
    		requestTrackList();
    	}
    }   

	@Override                 
	void onListBound() {	
		noticeText.setVisibility(View.VISIBLE);
		String noteTxt = "";
		// The first true flag picks the text; when no flag is set the notice is hidden.
		if (noteMode ) 	noteTxt = "欢迎来到" + subCateName + "的说说发表高见！";
		else if (loadPaused) noteTxt = subCateName+ " 相关路书";
		else if (groupFlag) noteTxt = subCateName+ "成员";			
		else if (shareListMode)	noteTxt =subCateName+ "的运动分享";
		else if (myTracksOnly) noteTxt = subCateName+ "位置直播";
		else if (activityMode) noteTxt = subCateName+ "的相关活动";
		else if (groupMode) noteTxt = subCateName+ "的相关队伍";
		if (!TextUtils.isEmpty(noteTxt))	noticeText.setText(noteTxt);
		else  noticeText.setVisibility(View.GONE);
	}

	@Override
	public void setTabOnFiling() {
		// Both the last tab index and the map view tab index are set to position 5.
		lastTabIndex = 5;
		mapViewTabIndex = 5;
	}
}
