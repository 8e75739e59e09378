/*
 * Keeps Baidu offline city maps downloaded for the city named in each incoming request. onCreate
 * initialises MKOfflineMap with a listener that copies download progress into downloadPercent, and
 * it snapshots the known downloads into updateElements. onHandleIntent takes the city id from a
 * JSON address and calls ensureCityMap. ensureCityMap resumes pending or outdated downloads and
 * starts the requested city if it is not among them. downloadCityMap blocks the worker thread
 * while polling progress every second, and it restarts a download that never leaves zero percent.
 */
package com.elderix.mb.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.google.gson.Gson;
import com.elderix.mb.android.EldeRixApplication;
import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.beans.basic.GEOaddress;
import com.elderix.mb.android.utils.AppUtils;

import java.util.ArrayList;

import unnamed.LogHolder;

/**
 * 城市离线地图。
 */
public class OfflineMapService extends IntentService{

	/**
	 * 用来指定日志记录标号的前缀字符串
	 */
	public static String logPrefix="com.elderix.OfflineMapService";	
	public static String LOG_TAG="com.elderix";	
	
	protected EldeRixApplication app;	

	  private MKOfflineMap offlineMap = null;
	    
	    String cityName;
	    
	    /**
	     * mapListener writes this and the polling loop in downloadCityMap reads it on the worker
	     * thread; volatile makes each update visible to that loop.
	     */
	    volatile int downloadPercent=0;
	    /**
	     * Snapshot taken once in initOfflineMap; it is not refreshed between intents and is never
	     * null after onCreate.
	     */
	    private ArrayList<MKOLUpdateElement> updateElements=null;
	    
	    /**
	     * Restart counter for downloads stuck at zero; it is reset before requested or resumed
	     * downloads, but not before outdated ones.
	     */
	    int retryCount=0;



		public OfflineMapService() {
			super(logPrefix);
		}
		public OfflineMapService(String name) {
			super(name);
		}
		
		@Override
		public void onCreate() {
			super.onCreate();
			this.app=(EldeRixApplication) getApplication();
		    initOfflineMap();
		}

		@Override
		public void onDestroy() {
			// Releases the SDK's offline map only if onCreate got as far as creating it.
			if(offlineMap!=null)offlineMap.destroy();
			super.onDestroy();
		}
		

		@Override
		protected void onHandleIntent(Intent intent) {
			LogHolder.getLogger().d(LOG_TAG,logPrefix+" offmap update...Network location OfflineMap service get intent...");
			notifyState();
			//根据传入的地址信息，获取城市地理信息
			int cityCode=-1;
			String key=AppConfig.EXTRA_OFF_MAP;
			// getExtras() must be non-null; a missing or unparseable address leaves cityCode at
			// -1.
			String Gstring = intent.getExtras().getString(key);
			if(Gstring!=null)
			{
				Gson gson=new Gson();
				GEOaddress go = null;
				try {
					go = gson.fromJson(Gstring, GEOaddress.class);
				}
				catch(Exception e){
					Log.e(LOG_TAG,logPrefix+" fromJson error: "+Gstring);
			  		AppUtils.logStackTrace(e, LOG_TAG);
				}
				if(go!=null&&go.getCityId()!=null)
				{
					// cityId must be a decimal integer string, otherwise Integer.valueOf throws.
					cityCode=Integer.valueOf(go.getCityId());
					this.cityName=go.getCity();
					LogHolder.getLogger().d(LOG_TAG,String.format(" offmap update... %s trying check the current city offline map: %s",logPrefix,cityName));

				}
			}
			ensureCityMap(cityCode);
			app.setlastOffMapRequestTime();
	 }
		
		void ensureCityMap(int cityCode){

			//检查下载地图状态，
			//如果已经下载过，查询并根据已经下载数据情况再开启下载。
			//如果未下载，则开下载
	    	boolean rt=true;
	    	if(updateElements==null)
			{
				LogHolder.getLogger().d(LOG_TAG,logPrefix+" No offlineMap  downloaded before.");
			}
	    	else{
		    	for(MKOLUpdateElement e:updateElements){
					// Outdated cities restart from zero and incomplete ones resume from their
					// stored ratio. Each download finishes or times out before the next element is
					// examined. A match on the requested city suppresses the extra download below.
					if(e.update)
					{
						this.downloadPercent=0;
						downloadCityMap(e.cityID,e.cityName);
					}
					else if(e.ratio<100)
					{
						this.downloadPercent=e.ratio;
						retryCount=0;
						downloadCityMap(e.cityID,e.cityName);
					}
					if(e.cityID==cityCode)rt=false;
			    }
	    	}
	    	// -1: no city came with the intent, so only the downloads above are resumed
	    	if(rt&&cityCode!=-1)
	    	{
	    		this.retryCount=0;
	    		this.downloadPercent=0;
	    		downloadCityMap(cityCode,this.cityName);
	    	}
	    	notifyState();
	    }
		
		/**
		 * 下载城市地图
		 */
		boolean downloadCityMap(int cityCode,String cityName)
	    {
	    	app.offlineMapDownloading=true;
			offlineMap.start(cityCode);
			LogHolder.getLogger().d(LOG_TAG,logPrefix+" 开始下载离线地图. cityid: "+cityCode);
			long totalTime=0;
			int lastPcent=0;
			int dPcent=0;
			// 仅在WIFI下等待下载，进度停滞累计20秒后放弃
			while(this.downloadPercent<100&&(AppUtils.getNetworkType(this)==ConnectivityManager.TYPE_WIFI)&&totalTime<20000)
			{
				// While progress is still zero the baseline follows the current percent, so it is
				// fixed once progress starts.
				if(lastPcent==0)lastPcent=this.downloadPercent;
				try {
					LogHolder.getLogger().d(LOG_TAG,logPrefix+" "+cityName+" Offline map  download percent: "+this.downloadPercent);
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					AppUtils.logStackTrace(e, OfflineMapService.logPrefix);
				}
				dPcent+=this.downloadPercent-lastPcent;
				// Only seconds without progress add to totalTime, and progress never resets it.
				// For example, starting at 10, readings of 10, 15 and 15 add 2000 ms while dPcent
				// grows by 5.
				if(this.downloadPercent==lastPcent)totalTime+=1000;
				lastPcent=this.downloadPercent;
			}
			LogHolder.getLogger().d(LOG_TAG,logPrefix+" Offline map  download percent: "+dPcent);
			
		    if (this.downloadPercent==100)
		    {
		    	String msg=String.format("成功下载并导入 %s 离线地图", cityName);
		    			LogHolder.getLogger().d(LOG_TAG,logPrefix+" "+msg);
		    }
		    else{
		    	LogHolder.getLogger().d(LOG_TAG,logPrefix+String.format("  本次新下载了%d",dPcent));
			    // Reached when the download never moved off zero, including when there was no
			    // Wi-Fi and the loop never ran. The city's data is removed and the call recurses.
			    // retryCount goes 1, 2, 3, so at most two restarts follow the first try.
			    if(lastPcent==this.downloadPercent&&this.downloadPercent==0)
			    {
			    	//删除之前下载数据，重新开始下载
			    	offlineMap.remove(cityCode);
			    	LogHolder.getLogger().d(LOG_TAG,logPrefix+" 删除原有下载,重新开始下载");
			    	retryCount++;
			    	if(retryCount<3)
			    		downloadCityMap(cityCode,cityName);//重新下载
			    }
		    }
		    // A recursive retry has already cleared this flag and stamped the request time before
		    // its caller gets here.
		    app.offlineMapDownloading=false;
		    LogHolder.getLogger().d(LOG_TAG,logPrefix+" 本次处理结束.");
		    app.setlastOffMapRequestTime();
		    return true;
	    }
    
		/**
		 * 通知地图下载状态
		 */
		void notifyState()
		{
			//暂时没有通知机制 
			
		}
		 //    通过城市名查找城市id
	    private int search(String city) {
	    	int cityId=-1;
	        ArrayList<MKOLSearchRecord> records2 = offlineMap.searchCity(city);  
	        // Both an empty result and more than one match yield -1.
	        if(records2!=null&&records2.size()==1)
	        {
	        	cityId=records2.get(0).cityID;
	        }
	        return cityId;
	    }


	    MKOfflineMapListener mapListener = new MKOfflineMapListener() {

	        @Override
	        public void onGetOfflineMapState(int type, int state) {
	            switch (type) {
	            // Only download-progress events are handled; the state value is the key passed to
	            // getUpdateInfo.
	            case MKOfflineMap.TYPE_DOWNLOAD_UPDATE:
	            {
	                MKOLUpdateElement update = offlineMap.getUpdateInfo(state);
	                //处理下载进度更新提示
	                if (update != null) {
	                	downloadPercent=update.ratio;
	                }
	            } break;
	            default:
	                break;
	            }
	        }
	    };
	    
	    
	    
	    
	    //    地图初始化
	    void initOfflineMap(){
			LogHolder.getLogger().d(LOG_TAG, " offmap update... initializing mapview");
	        // 初始化离线地图服务
	        offlineMap = new MKOfflineMap();
	        offlineMap.init(mapListener);
	       
	        updateElements=offlineMap.getAllUpdateInfo();
	        // An empty list lets ensureCityMap loop safely when the SDK reports no downloads.
	        if(updateElements==null)updateElements=new ArrayList<MKOLUpdateElement>();
	    }
		
	
}
