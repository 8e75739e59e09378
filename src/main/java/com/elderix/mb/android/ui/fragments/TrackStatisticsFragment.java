/*
 * Shows a statistics screen for recorded sport tracks: summary and per-track panels, charts, a
 * footprint map tab and a "more" tab with account and settings buttons. doQuery starts a
 * background thread that asks the app for statistics of trackTypeId. The thread polls until
 * loading, syncing and data loading settle or a timeout passes, then posts to messageHandler on
 * the main thread. That handler calls loadStatistics to fill the statistics and lastStatistics
 * fields, then refreshAllStats, which writes every text panel and rebuilds three charts by
 * pointing chartContainer at a layout before each startNaviByType call. Footprints are drawn on
 * the base class's map on a separate thread and counted in footNumber, with footLoading blocking
 * overlapping loads, while updateUI refreshes the live recording panel from location updates.
 */
package com.elderix.mb.android.ui.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.EldeRixConstant;
import com.elderix.mb.android.R;
import com.elderix.mb.android.beans.basic.Activity_bean;
import com.elderix.mb.android.beans.basic.GPItem;
import com.elderix.mb.android.beans.basic.Group_bean;
import com.elderix.mb.android.beans.basic.TypeStatistics;
import com.elderix.mb.android.ui.MainActivity;
import com.elderix.mb.android.utils.CommonUtils;

import java.util.HashMap;

import unnamed.AbstractChart;
import unnamed.TrackPieChart;
import unnamed.TrackStatisticsChart;
import unnamed.UpdateManager;
import unnamed.NavigationListener;
import unnamed.RecordStatus;
import unnamed.LogHolder;

/**
 * Extends TrackMapFragment, so rootView, mainActivity, tabHost, noteStatText, baiduMap,
 * trackTypeId and the query date fields used below are inherited state rather than fields declared
 * here.
 */
@SuppressWarnings("deprecation")
public class TrackStatisticsFragment extends TrackMapFragment implements
		NavigationListener{
	/**
	 * Called from onResume, so pageName switches from the longer value set in the constructor to
	 * the same tag string returned by getFTag and getCurrentTag.
	 */
	public void setFTag(){
		 pageName = "com.elderix.TrackStatics_fragment";
	}
	public static String getFTag(){
   		return "com.elderix.TrackStatics_fragment";
   	}
	public String getCurrentTag(){
   		return "com.elderix.TrackStatics_fragment";
   	}
	public TrackStatisticsFragment() {
		
		super();
		pageName = "com.elderix.mb.android.ui.TrackStatics_fragment";
	}
	//UI components
	private TextView  kmTime3Text ,totalTime3Text,distance3Text,  eUp3Text,sportTime3Text, avSpeed3Text,topSpeed3Text,maxRd3Text,burn3Text,tavs3Text,eDown3Text;
	private TextView  kmTime4Text ,totalTime4Text,distance4Text,  eUp4Text,sportTime4Text,avSpeed4Text,topSpeed4Text,maxRd4Text,burn4Text,tavs4Text,eDown4Text;

	private TextView  sumDistText ,sumAllTimeText,sumSportTimeText,cntText ;
	private TextView  sumDistanceView,sumTotalTimeView,sumSportTimeView,sumEupView ,sumCostView,sumAvsView;
	private TextView sumEupText ,sumEdownText ,sumCostText ;
	private LinearLayout footNoticeLayout ;
	private TextView footNoticeText ;
	private TextView infoText ;
	
	/**
	 * Live values of the track being recorded, written by updateUI; the two speed views are
	 * swapped by visibility so only one is shown at a time.
	 */
	private TextView recordingSportTimeText,recordingDistText,recordingAvsText,recordingBurnText,recordingSpeedText ,recordingNoSpeedText;
	private LinearLayout  recordingLayout;

	private ListView footListView;
	/**
	 * These strings are both the tab tags and the tab indicators, and the leading spaces are part
	 * of the tag that the tab-change listener compares against.
	 */
	final String summaryTabLabel = " 汇总",detailTabLabel = " 明细",
			aboutLabel = "关于",footprintTabLabel = " 足迹",moreTabLabel = "更多",blankLabel  = " ";

	/**
	 * Selects which chart startNaviByType builds: 0 is the statistics chart of lastStatistics, 1
	 * is the type pie chart, 2 is the chart of the current statistics.
	 */
	int chartType;
	/**
	 * Height in pixels given to every chart view by addChartView; set in startNaviByType before
	 * any chart is added.
	 */
	int chartHeight = -1;
	/**
	 * Replaced on each doQuery call; the query thread reads this field only when it sends, so its
	 * messages go to the handler assigned most recently.
	 */
	Handler messageHandler;
	/**
	 * The layout that addChartView appends to; each refresh*Chart method reassigns it just before
	 * building its chart, so the three charts land in three different containers.
	 */
	LinearLayout chartContainer;
	
	private Button historyButton , configureButton,offlineMapButton ,scanButton,scoreButton ;
	private ImageView editUserImageView;
	/**
	 * statistics holds the result for the selected type and date range, lastStatistics the app's
	 * last stat track; both stay null until the first successful loadStatistics, and
	 * startNaviByType and updateUI test statistics for null.
	 */
	private TypeStatistics statistics = null,lastStatistics= null;
	private HashMap<String, Double> valueMap;
	private String tipText ="";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only taken from the host when the base class has not already set it.
		if(mainActivity==null)
			mainActivity = (MainActivity) getActivity();
			
        LogHolder.getLogger().d("com.elderix",pageName+" TrackStatics starting onCreate finished.............");
        
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogHolder.getLogger().d("com.elderix",pageName+" TrackStatics starting onCreateView start.............");
		// The view must be inflated before initQueryViews, because every bind method looks its
		// views up in rootView.
		rootView = inflater.inflate(R.layout.track_statics, container,false);

		LogHolder.getLogger().d("com.elderix",pageName+" TrackStatics starting initialView start.............");

		initQueryViews();
		bindLayouts();

		LogHolder.getLogger().d("com.elderix",pageName+" TrackStatics starting initialView end.............");
		LogHolder.getLogger().d("com.elderix",pageName+" TrackStatics starting  onCreateView finished.............");
		return rootView;
	}
	@Override
    public void onActivityCreated(Bundle savedInstanceState){
    	super.onActivityCreated(savedInstanceState);
        LogHolder.getLogger().d("com.elderix",pageName+" TrackStatics starting onActivityCreated finished.............");
    }
	  @Override
  	protected void initQueryViews(){
	     bindStatViews();
	     bindSummaryViews();
	     bindMoreButtons();
	     super.initQueryViews();
	     setupUpdateButton();
  	}
    @Override
    @SuppressLint("NewApi") 
	protected void bindLayouts(){
    	super.bindLayouts();
		footNumber = 0;
		footLoading = false;
	}
    @Override
    protected void initShareViews(){
    }
	/**
	 * Does nothing while app.statistics is null. Each tip after the first is put on a new line
	 * through the prefix.
	 */
	void updateTipText(String notes){
		boolean needWifi = false;
		if(mainActivity.app.statistics!=null){

			// Refreshes EldeRixConstant.LAST_GEO_REQUEST_TIME, which the checked flag below
			// compares with the time of the last statistics entry.
			CommonUtils.getlastGeoRequestTime(mainActivity);
			if(EldeRixConstant.LAST_GEO_REQUEST_TIME>0){
				CommonUtils.getTimeCnt(System.currentTimeMillis() - (EldeRixConstant.LAST_GEO_REQUEST_TIME));

			}
			// True unless the device is connected and getNetworkType returns 1; both the WIFI
			// footprint tip and the offline-map tip need this to be true.
			needWifi = !((CommonUtils.isNetworkConnected(mainActivity))&&(CommonUtils.getNetworkType(mainActivity) == 1));	

			// Set when the statistics contain an entry newer than the last geo request, meaning
			// footprint information has not been refreshed since.
			Boolean checked = mainActivity.app.statistics.getLastTime()>EldeRixConstant.LAST_GEO_REQUEST_TIME;
			// Set when LAST_MAP_CHECK_TIME is still 0, that is, offline maps have never been
			// checked.
			Boolean needMap = (EldeRixConstant.LAST_MAP_CHECK_TIME==0);	

			checked = checked && needWifi;
			needMap = needMap && needWifi;
	
			if(checked){
			}

			tipText = checked? "提示：请链接WIFI以更新足迹信息":"";
			String prefix = TextUtils.isEmpty(tipText)?"提示：":"\n提示：";
			tipText += (needMap?prefix+"请链接WIFI检查更新离线地图":"");
			// Can only turn ENABLE_DEFAULT off: once the speech service is found missing it stays
			// false, even if the service is installed later in the same run.
			AppConfig.ENABLE_DEFAULT = ((AppConfig.ENABLE_DEFAULT)&&(CommonUtils.checkSpeechServiceInstall(mainActivity)));
			 prefix = TextUtils.isEmpty(tipText)?"提示：":"\n提示：";
			tipText += (CommonUtils.checkSpeechServiceInstall(mainActivity)?"":prefix+"语音导航功能需安装<<讯飞语音+>>");

			// Fallback when no tip applies. Example: the last track exists but getFirstTime is 0,
			// so the date text becomes empty and the summary title at the end is shown instead.
			if(TextUtils.isEmpty(tipText)){
				tipText = "您还没有运动记录，马上开始吧！";

				if((mainActivity.app.isLastTrackExist()) || ((mainActivity.app.statistics!=null)&&(mainActivity.app.statistics.getCnt()>0)&&(mainActivity.app.statistics.getFirstTime()>0))){

					long time2 = mainActivity.app.statistics.getFirstTime();
					tipText =(time2>0)?String.format("驴子从%s开始为您服务",CommonUtils.getFormatedTime(time2)):"";
				}
			}

			// The swipe hint is appended on its own line after whatever text was built so far,
			// including the date line.
			if(mainActivity.app.isShowSlidTabs()){
				tipText += (TextUtils.isEmpty(tipText)?"":"\n");
				tipText +="提示：左右滑动屏幕可以切换标签页面";
			}

			 
			tipText= TextUtils.isEmpty(tipText)?"运动数据汇总统计":tipText;
	    	noteStatText.setText(tipText);
		}

	}
	@Override
	protected void onSetupExtra()
	{
		super.onSetupExtra();
		 // Tabs are added in a fixed order (summary, detail, footprint, more), and styleTabWidgets
		 // and setTabOnFiling rely on those positions 0 to 3.
		 tabHost =  (TabHost)rootView.findViewById(R.id.tabhost);
	        tabHost.setup();
	        TabSpec tabSpecStat = tabHost.newTabSpec(summaryTabLabel);
	        tabSpecStat.setIndicator(summaryTabLabel);
	        tabSpecStat.setContent(R.id.tab_statchart);
	        tabHost.addTab(tabSpecStat);
	        
	        TabSpec tabSpec = tabHost.newTabSpec(detailTabLabel);
	        tabSpec.setIndicator(detailTabLabel);
	        tabSpec.setContent(R.id.tabType);
	        tabHost.addTab(tabSpec);

	        TabSpec tabSpecMap = tabHost.newTabSpec(footprintTabLabel);
	        tabSpecMap.setIndicator(footprintTabLabel);
	        tabSpecMap.setContent(R.id.tab_map);
	        tabHost.addTab(tabSpecMap);
	        
	        TabSpec tabSpecNoAll = tabHost.newTabSpec(moreTabLabel);
	        tabSpecNoAll.setIndicator(moreTabLabel);
	        tabSpecNoAll.setContent(R.id.tabMore);
	        tabHost.addTab(tabSpecNoAll);

	        styleTabWidgets(tabHost);
	        
	        tabHost.setOnTabChangedListener(new OnTabChangeListener() {				
                @Override
                public void onTabChanged(String arg0) {
            		// Sharing is re-enabled on every tab change and disabled again only when the
            		// footprint tab is selected, so leaving that tab restores sharing.
            		mainActivity.shareDisabled = false;
                // The detail query runs only after the app has loaded its data; before that,
                // switching to the tab does nothing here.
                if(arg0.equalsIgnoreCase(detailTabLabel)&&(mainActivity.app.dataLoaded)){
                         doQuery();
                      
            		}
                if(arg0.equalsIgnoreCase(footprintTabLabel)){
                	loadFootprints();
                	mainActivity.shareDisabled = true;
                }
               
                	onTabChanged2(arg0);

                }
            }); 
	}
	
	@Override
	protected void startNaviByType(int navitype) {
		
		// Overwritten on the next line, so the chart height is a quarter of
		// EldeRixConstant.SCREEN_HEIGHT; for example a screen height of 1920 gives 480.
		chartHeight  = (int) getResources().getDimensionPixelSize(R.dimen.chart_height_in_scrollview);
		chartHeight = EldeRixConstant.SCREEN_HEIGHT/4;
		chartType = navitype;
		// doQuery only starts the background load, so statistics is still null right after it and
		// no chart is added on this call; charts appear when refreshAllStats runs after the load.
		if (statistics ==null ) doQuery();
		if(statistics != null){
			if( chartType == 0)
			showStatisticsChart(lastStatistics);
			if( chartType == 1)
				applyTrackEdits();
			if( chartType == 2)
				updateSpeechIcon();}
	}
	
	void updateSpeechIcon(){
		// Builds a TrackStatisticsChart from the current statistics, unlike showStatisticsChart,
		// which is given lastStatistics by startNaviByType.
		renderChart(statistics,new TrackStatisticsChart());
	}
	
	void applyTrackEdits() {
		try{
			// The pie chart is skipped when the app has no statistics or the type usage list is
			// empty; any exception while building it is logged rather than thrown.
			if(( mainActivity.app.statistics!=null) && (mainActivity.app.statistics.getTypeUsedLst().size()>0)){
				addChartView(new TrackPieChart(mainActivity.app.statistics.getTypeUsedLst()).getChartView(mainActivity));
			}
		} catch (Exception localException){
			CommonUtils.logStackTrace(localException,"com.elderix");
		}
	}

	void showStatisticsChart(TypeStatistics sttr) {
		renderChart(sttr,new TrackStatisticsChart());		

	}
	void renderChart(TypeStatistics sttr,AbstractChart chart){
		// The chart must be given its data before getChartView, since the view is created from
		// that data.
		chart.setStrack(sttr);
		addChartView(chart.getChartView(mainActivity));
	}
	void addChartView(View  content) {
		// A null chart view is ignored; otherwise it fills the width of chartContainer and uses
		// chartHeight.
		if(content != null )
		      try {			  
				content.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, chartHeight));
				chartContainer.addView(content);
			  } catch (Exception e) {
				CommonUtils.logStackTrace(e,pageName);
			  }
	    }


	
	@Override
	public void doQuery() {
		if(mainActivity.app.statistics != null)
			mainActivity.app.statistics.getStatisticsTracks().size();

        // Later checks overwrite earlier ones, so a sync or missing data shows the download notice
        // even while statistics are loading.
        if(mainActivity.app.loadingStatistics)
        	 noteStatText.setText("正在加载数据，请稍后...");
 		if( mainActivity.app.syncing || (!mainActivity.app.dataLoaded))	 noteStatText.setText("正在从云端下载数据。。。请稍等...");	
		// The query thread reads messageHandler only when it sends, so the handler assigned last
		// receives its messages. A Handler built
		// this way binds to the calling thread's looper, so this must run on the main thread.
		messageHandler = new Handler()
	    {
	        public void handleMessage(Message paramMessage)
	        {   
            // Panels are refreshed only when the statistics have a positive first time and count;
            // otherwise only the tip text is rebuilt, so an empty history keeps the panels as they
            // were.
            if (paramMessage.what == 0 ) {
        		
        		if((mainActivity.app.statistics!=null)&&(mainActivity.app.statistics.getFirstTime() > 0) && (mainActivity.app.statistics.getCnt() > 0)  ){
					loadStatistics();
	          		refreshAllStats();
				}
            	updateTipText(null);
	  			}	
            else  if (paramMessage.what == 1 ) {      	
            	noteStatText.setText("查询超时,请重试");
     		   }
	        }
		};
		
	     new Thread(){
	            public void run() {
	            	// Counts milliseconds slept, in steps of 200.
	            	int topWaiting=0;

    				// Asks the app for this type's statistics before polling; the loop below then
    				// watches the app's flags and statistics until they are ready.
    				mainActivity.app.getStatisticsTrack(trackTypeId);

	            	// wait until the statistics of the selected type are available, or give up after the timeout
	            	while((!mainActivity.app.dataLoaded)|| mainActivity.app.syncing || mainActivity.app.loadingStatistics
	            			||(mainActivity.app.statistics==null)||
	            			((mainActivity.app.statistics.getCnt()>0)&&(mainActivity.app.statistics.getStatisticsTracks().get(trackTypeId)==null))||
	            			((mainActivity.app.statistics.getStatisticsTracks().get(trackTypeId)!=null)&&
	            			(mainActivity.app.statistics.getStatisticsTracks().get(trackTypeId).getSbs().size()==0))
    					){
	            				try {
	            					Thread.sleep(200);
								    topWaiting += 200; LogHolder.getLogger().d("com.elderix",pageName+" get staticts topWaiting: "+topWaiting);	            				

									// After the count first exceeds twice TIMEOUT_SHORT, message 0
									// is sent and the thread ends, so the handler still refreshes
									// with whatever has loaded by then.
									if(topWaiting > EldeRixConstant.TIMEOUT_SHORT*2){
									    messageHandler.sendEmptyMessage(0);
									    return;				
									}else if((!mainActivity.app.loadingStatistics && mainActivity.app.dataLoaded && (!mainActivity.app.syncing)) && (! mainActivity.app.loadingStatistics) ){
		                            	break;
									}
								} catch (InterruptedException e) {
									CommonUtils.logStackTrace(e,pageName);
								    // After an interrupt, message 0 is sent and the loop
								    // continues, so the handler can receive more than one message
								    // from one query.
								    messageHandler.sendEmptyMessage(0);
								}
	            	}
                	messageHandler.sendEmptyMessage(0);
				} 
	        }.start();
	       
	}
	
	void loadStatistics(){
				// Reads app.statistics without a null check; the message handler calls this only
				// after checking that it is non-null.
				lastStatistics  = mainActivity.app.statistics.getLastStrack();
	            // Starts from an empty TypeStatistics, which stays in place when no stat track
	            // exists for trackTypeId.
	            statistics = new TypeStatistics();
		  

        if (mainActivity.app.getStatisticsTrack(trackTypeId) !=null) {
        	  LogHolder.getLogger().d("com.elderix",pageName+" dddddddddddddddddddddd-------------------begin to get StatTrack. ------------of type-"+trackTypeId);
        	// The chosen dates replace the query range only when at least one of them is positive;
        	// otherwise the previous queryStartMillis and queryEndMillis are used.
        	if((startDateMillis>0)||(endDateMillis>0)){
        		queryStartMillis  = startDateMillis;
        		queryEndMillis = endDateMillis;
        	}
        	statistics = mainActivity.app.getTracksStat(trackTypeId, queryStartMillis,queryEndMillis );
        }
		
	}


	void bindStatViews(){
		
		avSpeed3Text =(TextView) rootView.findViewById(R.id.td_textView_av_speed3);
		avSpeed4Text =(TextView) rootView.findViewById(R.id.td_textView_av_speed4);
		kmTime3Text =(TextView) rootView.findViewById(R.id.td_textView_kmTime3);
		kmTime4Text =(TextView) rootView.findViewById(R.id.td_textView_kmTime4);
		totalTime3Text =(TextView) rootView.findViewById(R.id.td_textView_totalTime3);
		totalTime4Text =(TextView) rootView.findViewById(R.id.td_textView_totalTime4);
		sportTime3Text =(TextView) rootView.findViewById(R.id.td_textView_sport_time3);
		sportTime4Text =(TextView) rootView.findViewById(R.id.td_textView_sport_time4);
		
		tavs3Text  =(TextView) rootView.findViewById(R.id.td_textView_tavs3);
		tavs4Text  =(TextView) rootView.findViewById(R.id.td_textView_tavs4);
		burn3Text  =(TextView) rootView.findViewById(R.id.td_textView_burn3);
		burn4Text  =(TextView) rootView.findViewById(R.id.td_textView_burn4);

		distance3Text =(TextView) rootView.findViewById(R.id.td_textView_Distance3);
		distance4Text =(TextView) rootView.findViewById(R.id.td_textView_Distance4);
		
		maxRd3Text =(TextView) rootView.findViewById(R.id.td_textView_maxRd3);
		maxRd4Text =(TextView) rootView.findViewById(R.id.td_textView_maxRd4);
		topSpeed3Text =(TextView) rootView.findViewById(R.id.td_textView_top_speed3);
		topSpeed4Text =(TextView) rootView.findViewById(R.id.td_textView_top_speed4);
		
		eUp3Text  =(TextView) rootView.findViewById(R.id.td_textView_eUp3);	
		eUp4Text  =(TextView) rootView.findViewById(R.id.td_textView_eUp4);	
		eDown3Text  =(TextView) rootView.findViewById(R.id.td_textView_eDown3);	
		eDown4Text  =(TextView) rootView.findViewById(R.id.td_textView_eDown4);
		
		cntText   =(TextView) rootView.findViewById(R.id.ts_txt_cnt);
		sumDistText   =(TextView) rootView.findViewById(R.id.ts_sum_dist);
		sumSportTimeText   =(TextView) rootView.findViewById(R.id.ts_sum_sptime);
		
		sumEupText   =(TextView) rootView.findViewById(R.id.ts_sum_eup);
		sumEdownText   =(TextView) rootView.findViewById(R.id.ts_sum_edown);
		sumCostText   =(TextView) rootView.findViewById(R.id.ts_sum_cost);
		
		sumAllTimeText   =(TextView) rootView.findViewById(R.id.ts_sum_alltime);

		// noteStatText and noteLayout are inherited fields; the note line is made visible as soon
		// as it is bound.
		noteStatText =(TextView) rootView.findViewById(R.id.note_stat);
		noteLayout =(LinearLayout) rootView.findViewById(R.id.ll_note);
		noteLayout.setVisibility(View.VISIBLE);
		
	   recordingSportTimeText  = (TextView) rootView.findViewById(R.id.recording_sportTime);
	   recordingDistText= (TextView) rootView.findViewById(R.id.recording_dist);
	   recordingAvsText = (TextView) rootView.findViewById(R.id.recording_avs);
	   recordingBurnText = (TextView) rootView.findViewById(R.id.recording_burn);
	   recordingSpeedText = (TextView) rootView.findViewById(R.id.recording_speed);
	   recordingNoSpeedText = (TextView) rootView.findViewById(R.id.recording_nospeed);

	   recordingLayout = (LinearLayout)rootView.findViewById(R.id.recording_ll);
      
	   footNoticeText =(TextView) rootView.findViewById(R.id.ft_notice);
       footNoticeLayout = (LinearLayout)rootView.findViewById(R.id.ll_ft_notice);

	}

	private void refreshAllStats(){
		// Each chart refresh resets chartContainer and clears it before startNaviByType adds a
		// chart, so the chart calls must not be interleaved with other addChartView calls.
		refreshAvsChart();
		refreshTypeChart();
		fillStatsPanel4();
		fillStatsPanel3();
		fillSummaryStats();
		refreshTypeStatChart();	
		fillSummaryText();
	}
	private void fillStatsPanel3(){
		    // Values are taken from the type's stat track; distances are divided by 1000 and shown
		    // with two decimals, and elevations are shown as whole numbers.
		    topSpeed3Text.setText(String.format("%.2f",statistics.getStatTrack().getTopSpeed()));
			avSpeed3Text.setText(String.format("%.2f",statistics.getStatTrack().getAvSpeed()));	
			
			distance3Text.setText(String.format("%.2f",statistics.getStatTrack().getDist()/1000));	
			eUp3Text.setText(String.format("%.0f",statistics.getStatTrack().getUpDistE()));
			
			sportTime3Text.setText(CommonUtils.getTimeCnt((long) statistics.getStatTrack().getSportTime(),false));
			totalTime3Text.setText(CommonUtils.getTimeCnt((long) statistics.getStatTrack().getTotalTime(),false));
			
			maxRd3Text.setText(String.format("%.2f",statistics.getStatTrack().getMaxR()/1000));
			burn3Text.setText(String.format("%.2f",statistics.getStatTrack().getBurn()));
			tavs3Text.setText(String.format("%.2f",statistics.getStatTrack().getTavSpeed()));
			// The four elevation-related views are written only when the up elevation is positive;
			// otherwise they keep their layout defaults or the values from an earlier refresh.
			if(statistics.getStatTrack().getUpDistE()>0){
				((TextView) rootView.findViewById(R.id.td_textView_Updist3)).setText(String.format("%.2f",statistics.getStatTrack().getUpDist()/1000));	
				((TextView) rootView.findViewById(R.id.td_textView_downDist3)).setText(String.format("%.2f",statistics.getStatTrack().getDownDist()/1000));	
				((TextView) rootView.findViewById(R.id.td_textView_maxEle3)).setText(String.format("%.0f",statistics.getStatTrack().getMaxEle()));
				((TextView) rootView.findViewById(R.id.td_textView_minEle3)).setText(String.format("%.0f",statistics.getStatTrack().getMinEle()));
			}
		    kmTime3Text.setText(CommonUtils.getTimeMS((long)statistics.getStatTrack().getMinKmTime()));

	}
	private void fillStatsPanel4(){
		
		topSpeed4Text.setText(String.format("%.2f",statistics.getStatTrack().getAvtopSpeed()));
		avSpeed4Text.setText(String.format("%.2f",statistics.getStatTrack().getAvavSpeed()));	
		
		distance4Text.setText(String.format("%.2f",statistics.getStatTrack().getAvdist()/1000));
		eUp4Text.setText(String.format("%.0f",statistics.getStatTrack().getAveUpDist()));
		// The average descent is shown as a magnitude through Math.abs, so a negative down value
		// appears without its sign.
		eDown4Text.setText(String.format("%.0f",Math.abs(statistics.getStatTrack().getAveDownDist())));
		
		sportTime4Text.setText(CommonUtils.getTimeCnt((long) statistics.getStatTrack().getAvsportTime(),false)); 
		totalTime4Text.setText(CommonUtils.getTimeCnt((long) statistics.getStatTrack().getAvtotalTime(),false));
		
		maxRd4Text.setText(String.format("%.2f",statistics.getStatTrack().getAvmaxR()/1000)); 
		burn4Text.setText(String.format("%.2f",statistics.getStatTrack().getAvBurn()));  
		tavs4Text.setText(String.format("%.2f",statistics.getStatTrack().getAvTavSpeed()));
		
		// Same rule as in fillStatsPanel3, but keyed on the average up distance rather than the up
		// elevation.
		if(statistics.getStatTrack().getAvUpDist()>0){
			((TextView) rootView.findViewById(R.id.td_textView_Updist4)).setText(String.format("%.2f",statistics.getStatTrack().getAvUpDist()/1000));	
			((TextView) rootView.findViewById(R.id.td_textView_downDist4)).setText(String.format("%.2f",statistics.getStatTrack().getAvDownDist()/1000));	
			((TextView) rootView.findViewById(R.id.td_textView_maxEle4)).setText(String.format("%.0f",statistics.getStatTrack().getAvMaxEle()));
			((TextView) rootView.findViewById(R.id.td_textView_minEle4)).setText(String.format("%.0f",statistics.getStatTrack().getAvMinEle()));
			}
		
		kmTime4Text.setText(CommonUtils.getTimeMS((long)statistics.getStatTrack().getAvKmTime()));

	}
	private void refreshAvsChart(){
		chartContainer = (LinearLayout) rootView.findViewById(R.id.st_distAvsChart);
		chartContainer.removeAllViews();
		startNaviByType(0);
	}
	private void refreshTypeChart(){
		chartContainer = (LinearLayout) rootView.findViewById(R.id.type_chart);
		chartContainer.removeAllViews();
		startNaviByType(1);
	}
	private void refreshTypeStatChart(){
		chartContainer = (LinearLayout) rootView.findViewById(R.id.st_type_chart);
		chartContainer.removeAllViews();
		startNaviByType(2);
	}
	private void fillSummaryStats(){
		// The count is the number of entries in the sbs list of the selected statistics.
		cntText.setText(String.format("%s",statistics.getSbs().size()));
		sumDistText.setText(String.format("%.2f",statistics.getStatTrack().getSumDist()/1000));
		sumSportTimeText.setText(CommonUtils.getTimeCnt((long) statistics.getStatTrack().getSumSportTime(),false));
		sumEupText.setText(String.format("%.0f", statistics.getStatTrack().getSumEup()));
		sumEdownText.setText(String.format("%.0f", Math.abs(statistics.getStatTrack().getSumEdown())));
		sumAllTimeText.setText(CommonUtils.getTimeCnt((long) statistics.getStatTrack().getSumTotalTime(),false));
		sumCostText.setText(String.format("%.0f", statistics.getStatTrack().getSumBurn()));
		if(statistics.getStatTrack().getSumUpDist()>0){
			((TextView) rootView.findViewById(R.id.ts_sum_updist)).setText(String.format("%.2f", statistics.getStatTrack().getSumUpDist()/1000));
			((TextView) rootView.findViewById(R.id.ts_sum_downdist)).setText(String.format("%.2f", statistics.getStatTrack().getSumDownDist()/1000));

		}
	}
    private void bindSummaryViews()
    {
    	sumDistanceView = (TextView)rootView.findViewById(R.id.sum_distance);
    	sumTotalTimeView = (TextView)rootView.findViewById(R.id.sum_total_time);
    	sumSportTimeView = (TextView)rootView.findViewById(R.id.sum_sport_time);
    	sumEupView = (TextView)rootView.findViewById(R.id.sum_eup);
    	sumCostView = (TextView)rootView.findViewById(R.id.sum_Cost);
    	sumAvsView = (TextView)rootView.findViewById(R.id.sum_avs);
    }

    private void fillSummaryText(){
    	// Unlike the panels above, these totals come from the app's overall statistics, not from
    	// the type-filtered statistics field.
    	sumDistanceView.setText(String.format(" %.2f", mainActivity.app.statistics.getSumDist()/1000));
    	sumTotalTimeView.setText(String.format(" %s",CommonUtils.getTimeCnt((long)mainActivity.app.statistics.getSumTotalTime(),false)));
    	sumSportTimeView.setText(String.format(" %s",CommonUtils.getTimeCnt( (long)mainActivity.app.statistics.getSumSportTime(),false)));
    	sumEupView.setText(String.format(" %.1f",mainActivity.app.statistics.getSumeUpDist()/1000));
    	sumCostView.setText(String.format(" %.2f",mainActivity.app.statistics.getSumCost()/1000));
    	// Skipped when sport time is not positive, so no division by zero occurs and the view
    	// keeps its old text. Example: a distance sum of 12000 and a sport time sum of 3600000
    	// give 3600*12000/3600000, shown as 12.00.
    	if(mainActivity.app.statistics.getSumSportTime()>0)
    	sumAvsView.setText(String.format(" %.2f",3600*mainActivity.app.statistics.getSumDist()/mainActivity.app.statistics.getSumSportTime()));
    }
	@Override
	public void updateUI(Location loc,Boolean stop) {
		// The distance, sport time, average speed and burn of the recording track are written
		// before the location is inspected, so they update even when no speed is shown.
		recordingDistText.setText(String.format("%.2f",mainActivity.app.getRecordingTrack().getTrackBean().getDistance()/1000));
		recordingSportTimeText.setText(CommonUtils.getTimeCnt((long)mainActivity.app.getRecordingTrack().getTrackBean().getSportTime(),false));
		recordingAvsText.setText(String.format("%.2f",mainActivity.app.getRecordingTrack().getTrackBean().getAvs()));
		recordingBurnText.setText(String.format("%.2f",mainActivity.app.getRecordingTrack().getTrackBean().getBurn()));
    	String str = "定位中";

    	if((CommonUtils.isLocOfGPS(loc))){
    		if(loc.getSpeed()>0){
    			// Location.getSpeed is in metres per second, and multiplying by 3.6 gives km/h;
    			// for example 2.5 becomes 9.00. Returning here skips the status text and the
    			// statistics refresh below.
    			str = String.format("%.2f",loc.getSpeed()*3.6f);
        		recordingNoSpeedText.setVisibility(View.GONE);
        		recordingSpeedText.setVisibility(View.VISIBLE);
        		recordingSpeedText.setText(str);
        		return;

    		}
    		else str = "静止";
    	}
     	else 
     		if(!CommonUtils.isGpsEnabled(mainActivity)) 
     			str = "GPS关闭";
     	// A paused recording overrides any status chosen above, whether it came from a GPS fix or
     	// from the GPS check.
     	if(mainActivity.app.getRecordingTrack().getTrackBean().getStatus() == RecordStatus.PAUSED) str = "暂停";
		recordingSpeedText.setVisibility(View.GONE);
		recordingNoSpeedText.setVisibility(View.VISIBLE);
		recordingNoSpeedText.setText(str);
		// Refreshes all panels only after both the app statistics and this fragment's statistics
		// exist, that is, after a successful query.
		if(( mainActivity.app.statistics!=null)&&(statistics!=null)){
			refreshAllStats();
		}	
	}
	
	private void setupUpdateButton(){
		 Button updateBtn =(Button)rootView.findViewById(R.id.readme_btnUpdate);
		 // The update button is optional in the layout; the version name is written only when the
		 // button is present.
		 if(updateBtn!=null){
		 updateBtn.setOnClickListener(new View.OnClickListener() {	  
			    @Override
			    public void onClick(View v) {
			   	 UpdateManager designManager = new UpdateManager(mainActivity);
			   	 designManager.checkUpdate();	
				    }
				});
		 TextView versionName =(TextView)rootView.findViewById(R.id.readme_version);
		 versionName.setText(UpdateManager.getVersionName(mainActivity.app));
		 }
	}
    @Override
    protected void zoomToRoadWaypoints(){
		// Start values lie outside any real coordinate, so the first point replaces all four, and
		// later points widen the box. Example: points at (30, 120) and (31, 121) give a northwest
		// corner of (31, 120) and a southeast corner of (30, 121).
		double latNW= -90000000, latSE = 90000000,
				lonNW =180000000, lonSE = -180000000;
		LatLng point;
		
		HashMap<Integer,GPItem> gpList = mainActivity.app.statistics.getGpList();
		// With no footprint points, the map view is left unchanged.
		if(!gpList.isEmpty() ){
			for(Integer key:gpList.keySet()){
				GPItem mapCenterItem = gpList.get(key);				
				if( mapCenterItem != null){
					point = CommonUtils.getLatLng(mapCenterItem.getLat(), mapCenterItem.getLng());
					// Points for which getLatLng returns null are skipped and do not affect the
					// bounds.
					if(point!=null){
					latNW = Math.max(latNW, point.latitude);
					lonNW = Math.min(lonNW, point.longitude);
					latSE = Math.min(latSE, point.latitude);
					lonSE = Math.max(lonSE, point.longitude);
					}
				}
			}
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			builder.include(new LatLng(latNW, lonNW)).include(new LatLng(latSE, lonSE));
			baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
		}
	}	
    
	private void loadFootprints() {
		// footLoading blocks a second load while one is running; it is cleared only by the
		// footprint handler.
		if (!footLoading) {
			footLoading = true;
			// Footprints are drawn only while none have been counted; after a load finds some,
			// later visits to the tab keep the existing overlays.
			if (footNumber <= 0) {
				footNoticeLayout.setVisibility(View.VISIBLE);
				footNoticeText.setText("[我曾经到过地方] "+ "正在为您寻找小脚印");
				footNumber = 0;
				// Created on the calling thread, the main thread when called from the tab
				// listener, so zoomToRoadWaypoints and the notice text run there.
				final Handler footHandler = new Handler(){
					public void handleMessage(Message paramMessage) {
						footLoading = false;
						if (paramMessage.what == 10) {
							if (footNumber > 0) {
								footNoticeText.setText(String.format("%s共找到%s只小脚印","[我曾经到过地方] ",footNumber));
								zoomToRoadWaypoints();
							} else {
								footNoticeText.setText("[我曾经到过地方] "+ "没有找到小脚印");
							}
						}

					}
				};

				new Thread() {
					public void run() {
						HashMap<Integer,GPItem> gpList = mainActivity.app.statistics.getGpList();
						for(Integer key:gpList.keySet()){
							GPItem gPItem = gpList.get(key);
							// Each footprint point in the app's statistics gets one overlay, built
							// by drawFootPoint with 100 as its second argument.
							baiduMap.addOverlay(drawFootPoint(gPItem,100));
						}

						addFootNumber(gpList.size());
						LogHolder.getLogger().d("com.elderix",
								"EldeRixConstant.IS_PROCESSING_GEO_FOOTMARK: "
										+ EldeRixConstant.IS_PROCESSING_GEO_FOOTMARK);
						// Polls once a second until EldeRixConstant.IS_PROCESSING_GEO_FOOTMARK
						// clears, so the result message waits for that processing to end.
						try {
							while (EldeRixConstant.IS_PROCESSING_GEO_FOOTMARK)
								Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						footHandler.sendEmptyMessage(10);
					}
				}.start();
			}

		}

	}    
    void updateUserInfo(){
    		((LinearLayout)rootView.findViewById(R.id.ll_user_info)).setVisibility(View.VISIBLE);
    		// A non-positive user id means nobody is logged in: the name view shows the login
    		// label with id -1 and the score is hidden.
    		if(mainActivity.app.userSession.getUserbean().getId()<=0){
    			setUserNameView((TextView)rootView.findViewById(R.id.textview_user_name),-1,"登录");
    			((TextView)rootView.findViewById(R.id.textView_user_score)).setVisibility(View.GONE);
    		}else {
                setUserNameView((TextView)rootView.findViewById(R.id.textview_user_name),mainActivity.app.userSession.getUserbean().getId(),mainActivity.app.userSession.getUserbean().getUserName());
    			((TextView)rootView.findViewById(R.id.textView_user_score)).setText(""+mainActivity.app.userSession.getUserbean().getScore());
    		}
    }
    
    private void bindMoreButtons(){
		editUserImageView = (ImageView)rootView.findViewById(R.id.img_btnEdituser);
		editUserImageView.setOnClickListener(buttonClickListener);
		historyButton = (Button)rootView.findViewById(R.id.btn_more_history);
		historyButton.setOnClickListener(buttonClickListener);
		configureButton =(Button)rootView.findViewById(R.id.btn_more_configure);
		configureButton.setOnClickListener(buttonClickListener);
		offlineMapButton =(Button)rootView.findViewById(R.id.btn_more_offlinemap);
		offlineMapButton.setOnClickListener(buttonClickListener);
		// The scan and score buttons are shown only when EldeRixConstant.SHOW_MORE_BUTTONS is set;
		// the other buttons are always visible.
		int visibility = View.GONE;
		if(EldeRixConstant.SHOW_MORE_BUTTONS ){visibility = View.VISIBLE;}
		
		scanButton =(Button)rootView.findViewById(R.id.btn_more_scan);
		scanButton.setOnClickListener(buttonClickListener);
		scanButton.setVisibility(visibility);
		scoreButton =(Button)rootView.findViewById(R.id.btn_more_score);
		scoreButton.setOnClickListener(buttonClickListener);

		scoreButton.setVisibility(visibility);

	}
    @Override
	void editUserInfo(){
		LogHolder.getLogger().d("com.elderix", String.format("to show user detial %s",mainActivity.app.userSession.getUserbean().getId()));		
		// A positive user id opens that user's details; otherwise the login screen is shown.
		if(mainActivity.app.userSession.getUserbean().getId()>0)
			showUserDetail(mainActivity.app.userSession.getUserbean().getId());
			else
			mainActivity.showLogin();
	}

	@Override
	void onNaviStartHook() {		
		mainActivity.showActvity(new Activity_bean());
	}


	@Override
	void onRestoreHook() {
        mainActivity.showGroup(new Group_bean());
	}
	@Override
	@TargetApi(android.os.Build.VERSION_CODES.FROYO)
	void styleTabWidgets( TabHost tabhost) {
            // Every tab gets the same height from the tab_top_height dimension and fills the
            // available width.
            int h =(int)(getResources().getDimensionPixelSize(R.dimen.tab_top_height));
            int w =LayoutParams.MATCH_PARENT;
            TabWidget tabWidget = tabhost.getTabWidget();

            for(int i = 0; i<tabWidget.getChildCount(); i++) {
            	tabWidget.getChildAt(i).getLayoutParams().height = h;
            	tabWidget.getChildAt(i).getLayoutParams().width = w;
            	TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title);
				if(tv != null)
				{
					tv.setPadding(2, 0, 0, 5);
					// Tabs 1 to 3 get a dark gray title and an icon chosen by position (chart,
					// footmark, wall), while tab 0 gets the statistics icon as a background; the
					// positions follow the tab order in onSetupExtra.
					if(i > 0)
					{
						tv.setTextColor(getResources().getColorStateList(R.color.darkgray));
						ImageView iv = new ImageView(mainActivity);
						iv.setScaleType(ScaleType.CENTER);
						if (i==1)
						{
							iv.setImageResource(R.drawable.icon_chart) ;
							 // The icon is inserted at index 0, before the title; if a tab view is
							 // not a LinearLayout, the cast fails and that tab is left without an
							 // icon.
							 try {  
								 ((LinearLayout)(tabWidget.getChildAt(i))).setGravity(Gravity.CENTER_VERTICAL);
							   ((LinearLayout)(tabWidget.getChildAt(i))).addView(iv, 0);  
						   } catch (ClassCastException e) {  
						   } 
						}
						else if (i==2)
						{
							iv.setImageResource(R.drawable.icon_footmark);
							tv.setPadding(0, 0, 0, 5);
							 try {  
								 ((LinearLayout)(tabWidget.getChildAt(i))).setGravity(Gravity.CENTER_VERTICAL);
							   ((LinearLayout)(tabWidget.getChildAt(i))).addView(iv, 0);  
						   } catch (ClassCastException e) {  
						   } 
						}
						else if(i==3)
						{
						   tv.setPadding(4, 0, 0, 5);
							iv.setImageResource(R.drawable.icon_wall);
							 try {
							   ((LinearLayout)(tabWidget.getChildAt(i))).setGravity(Gravity.CENTER_VERTICAL);
							   ((LinearLayout)(tabWidget.getChildAt(i))).addView(iv, 0);  
						   } catch (ClassCastException e) {
						   }				
						}
					}
					else
					{
						ImageView iv = new ImageView(mainActivity);
						 iv.setBackgroundResource(R.drawable.icon_statistics);
						 try {  
						   ((LinearLayout)(tabWidget.getChildAt(i))).setGravity(Gravity.CENTER_VERTICAL);
						   ((LinearLayout)(tabWidget.getChildAt(i))).addView(iv, 0);				   
						   } catch (ClassCastException e) { 

						   }
					}
				}
    	    }
    }
    @Override
	public void onResume(){
		super.onResume();	
		setFTag();
		// The recording panel is shown only when a last track exists.
		if(mainActivity.app.isLastTrackExist() ){
	        recordingLayout.setVisibility(View.VISIBLE); 
	        updateUI(null,false);
		}else
		 recordingLayout.setVisibility(View.GONE);
		 
        // Marks the UI as active; onPause sets it back to false before the base class pauses.
        mainActivity.app.updateUIstatus(true);
        updateUI(null,false);
        
		updateUserInfo();
	}
	@Override
	public void onPause() {
		mainActivity.app.updateUIstatus(false); 
		super.onPause();
	}
	@Override
	public boolean isShowBottomTabs(){
		return true;
	}
	@Override
	public void setTabOnFiling(){
		// 2 is the position of the footprint tab added in onSetupExtra.
		lastTabIndex = 2;
		mapViewTabIndex = 2;		
	}
	/**
	 * Number of footprints drawn, added to by the loading thread; 0 lets loadFootprints start a
	 * new load, and bindLayouts resets it.
	 */
	private int footNumber = 0;
	private boolean footLoading = false;
    public int getFootNumber() {
		return footNumber;
	}
	/**
	 * Adds to the count instead of replacing it, so repeated loads accumulate unless bindLayouts
	 * resets the count.
	 */
	public void addFootNumber(int footNumber) {
		this.footNumber += footNumber;
	}
	
}
