/*
 * Manages offline map downloads. The user searches for a city by name, then starts or pauses its
 * download, and a list shows every package the offline map object reports, with its progress.
 * initViews creates the MKOfflineMap through initOfflineMap before the adapter reads updateList,
 * so the adapter always has a non-null list. The listener gets progress callbacks, writes a status
 * line and reloads updateList through updateView. Each row's buttons resume or remove its package.
 * onPause pauses the city in the id field, and onDestroy releases the map object.
 */
package com.elderix.mb.android.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.elderix.mb.android.R;
import com.elderix.mb.android.utils.AppUtils;

import java.util.ArrayList;

import unnamed.LogHolder;

public class OfflineMapsFragment extends EldeRixBaseTabFragment {

	private View rootView3;
	private TextView cityIdText, stateText;
	private EditText cityNameInput;
	private Button startButton, stopButton, searchButton;
	boolean isInitialized = false;
	private MKOfflineMap offlineMap = null;
	/**
	 * List of downloaded packages behind LocalMapAdapter. It is replaced on each refresh and is
	 * non-null once initOfflineMap has run.
	 */
	private ArrayList<MKOLUpdateElement> updateList = null;

	private LocalMapAdapter adapter = null;

	public OfflineMapsFragment() {

	}

	@Override
	public void setFTag() {
		pageName = "com.elderix.OfflineMaps_fragment";
	}

	public static String getFTag() {
		return "com.elderix.OfflineMaps_fragment";
	}

	@Override
	public String getCurrentTag() {
		return "com.elderix.OfflineMaps_fragment";
	}

	public static OfflineMapsFragment newInstance() {
		OfflineMapsFragment fragment = new OfflineMapsFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainActivity.updateActionBarTitle(R.string.frg_offlinemap);
		rootView3 = inflater.inflate(R.layout.offlinemaps_fragment, container, false);
		initViews();
		// Touching the layout hides the keyboard. Returning false leaves the touch unconsumed.
		rootView3.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				AppUtils.hideSoftKeyboard(mainActivity);
				return false;
			}
		});
		return rootView3;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	void initViews() {
		// Must run before the adapter is set, because getCount reads updateList.
		initOfflineMap();

		ListView localMapListView = (ListView) rootView3.findViewById(R.id.localmaplist);
		adapter = new LocalMapAdapter();
		localMapListView.setAdapter(adapter);

		cityIdText = (TextView) rootView3.findViewById(R.id.off_cityid);
		cityNameInput = (EditText) rootView3.findViewById(R.id.off_city);
		stateText = (TextView) rootView3.findViewById(R.id.off_state);
		startButton = (Button) rootView3.findViewById(R.id.off_start);
		stopButton = (Button) rootView3.findViewById(R.id.off_stop);
		searchButton = (Button) rootView3.findViewById(R.id.off_search);

		startButton.setOnClickListener(buttonClickListener);
		stopButton.setOnClickListener(buttonClickListener);
		searchButton.setOnClickListener(buttonClickListener);

		// Filled from the app's location info when known. The id field falls back to a fixed city
		// id, so start, stop and onPause always have a number to parse.
		if (mainActivity.app.getGEOinfo() != null) {
			cityIdText.setText(mainActivity.app.getGEOinfo().getCityId());
			cityNameInput.setText(mainActivity.app.getGEOinfo().getCity());
		}
		if (TextUtils.isEmpty(cityIdText.getText())) {
			cityIdText.setText("224");
		}

		// The download buttons stay off until search finds exactly one city.
		startButton.setEnabled(false);
		stopButton.setEnabled(false);

	}

	void initOfflineMap() {
		LogHolder.getLogger().d("com.elderix", " offmap update... initializing mapview");
		// Destroys any earlier instance before replacing it, for example when the view is created
		// again.
		if (offlineMap != null) {
			offlineMap.destroy();
		}
		offlineMap = new MKOfflineMap();
		offlineMap.init(offlineMapListener);
		updateList = offlineMap.getAllUpdateInfo(); // 获取已下过的离线地图信息
		if (updateList == null) {
			updateList = new ArrayList<MKOLUpdateElement>();
		}
	}

	/**
	 * MKOfflineMapListener 回调函数外抛接口 MKOLUpdateElement 离线地图信息对象
	 */
	MKOfflineMapListener offlineMapListener = new MKOfflineMapListener() {
		@Override
		public void onGetOfflineMapState(int type, int state) {
			// For type 0, state is used as the city id to look up that package's progress. Types 4
			// and 6 are only logged, and other types are ignored.
			switch (type) {
			case 0: {
				MKOLUpdateElement update = offlineMap.getUpdateInfo(state);
				// 处理下载进度更新提示
				if (update != null) {
					// Produces a line such as "name : 1.5M , 40%".
					stateText.setText(String.format("%s : %s , %d%%", update.cityName,
							formatDataSize(update.size), update.ratio));
					updateView();
				}
			}
				break;
			case 4:
				LogHolder.getLogger().d("com.elderix", String.format("new offlinemap ver"));
				break;
			case 6:
				LogHolder.getLogger().d("com.elderix", String.format("add offlinemap num:%d", state));
				break;
			default:
				break;
			}
		}
	};

	// 点击事件
	protected View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.off_start:
				start();
				break;
			case R.id.off_stop:
				stop();
				break;
			case R.id.off_search:
				search();
				break;
			}
		}
	};

	public void search() {
		ArrayList<MKOLSearchRecord> records = offlineMap.searchCity(cityNameInput
				.getText().toString()); // 搜索离线城市
		// Zero matches or several matches disable both buttons and leave the id field as it was.
		// One match stores its id and shows its size.
		if (records != null && records.size() == 1) {
			startButton.setEnabled(true);
			stopButton.setEnabled(true);
			cityIdText.setText(String.valueOf(records.get(0).cityID));
			stateText.setText(String.format("离线包大小%s",
					formatDataSize(records.get(0).size)));
		} else {
			startButton.setEnabled(false);
			stopButton.setEnabled(false);
		}
	}

	public void clickLocalMapListButton() {

	}

	public void start() {
		// The id field is parsed as an int, so it must hold digits. start, stop and remove all act
		// on the city in this field.
		int cityid = Integer.parseInt(cityIdText.getText().toString());
		offlineMap.start(cityid);
		clickLocalMapListButton();
		Toast.makeText(mainActivity, "开始下载离线地图. cityid: " + cityid, Toast.LENGTH_SHORT)
				.show();
	}

	public void stop() {
		int cityid = Integer.parseInt(cityIdText.getText().toString());
		offlineMap.pause(cityid);
		Toast.makeText(mainActivity, "暂停下载离线地图. cityid: " + cityid, Toast.LENGTH_SHORT)
				.show();
	}

	public void remove() {
		int cityid = Integer.parseInt(cityIdText.getText().toString());
		offlineMap.remove(cityid);
		Toast.makeText(mainActivity, "删除离线地图. cityid: " + cityid, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Reads the full list again instead of updating it in place, then redraws the list.
	 */
	public void updateView() {
		updateList = offlineMap.getAllUpdateInfo();
		if (updateList == null) {
			updateList = new ArrayList<MKOLUpdateElement>();
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * 离线地图管理列表适配器
	 */
	class LocalMapAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return updateList.size();
		}

		@Override
		public Object getItem(int index) {
			return updateList.get(index);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int index, View arg1, ViewGroup arg2) {
			// A new row is inflated on every call; the recycled view is not reused.
			MKOLUpdateElement e = (MKOLUpdateElement) getItem(index);
			View view = View.inflate(mainActivity, R.layout.offline_localmap_list,
					null);
			bindItemView(view, e);
			return view;
		}

		/**
		 * 绑定单个离线地图条目的显示和按钮
		 */
		void bindItemView(View view, final MKOLUpdateElement e) {
			Button btnUpdate = (Button) view.findViewById(R.id.off_btnupdate);
			Button remove = (Button) view.findViewById(R.id.off_remove);
			TextView title = (TextView) view.findViewById(R.id.off_title);
			TextView update = (TextView) view.findViewById(R.id.off_update);
			TextView ratio = (TextView) view.findViewById(R.id.off_ratio);
			ratio.setText(e.ratio + "%");
			title.setText(e.cityName);
			if (e.update) {
				update.setText("待更新");
			} else {
				update.setText("最新");
			}
			// The update button is enabled when a newer version exists or the download is
			// incomplete, and below 100% it is relabelled as continue. start serves both cases.
			if (e.update || e.ratio != 100) {
				btnUpdate.setEnabled(true);
			} else {
				btnUpdate.setEnabled(false);
			}
			if (e.ratio != 100) {
				btnUpdate.setText("继续");
			}
			// Remove refreshes the list at once, while the update button waits for listener
			// callbacks to redraw.
			remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					offlineMap.remove(e.cityID);
					updateView();
				}
			});
			btnUpdate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					offlineMap.start(e.cityID);
				}
			});
		}
	}

	public String formatDataSize(int size) {
		String ret = "";
		// Below 1 MiB the size is shown in whole kilobytes by integer division: 524288 gives 512K
		// and 1000 gives 0K. From 1 MiB up it is shown in megabytes with one decimal: 1572864
		// gives 1.5M.
		if (size < (1024 * 1024)) {
			ret = String.format("%dK", size / 1024);
		} else {
			ret = String.format("%.1fM", size / (1024 * 1024.0));
		}
		return ret;
	}

	@Override
	public void onPause() {
		// Pauses whatever city id the field holds when the screen is left.
		int cityid = Integer.parseInt(cityIdText.getText().toString());
		offlineMap.pause(cityid);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Set to null after destroy, so the null check in initOfflineMap skips the released
		// object.
		if (offlineMap != null) {
			offlineMap.destroy();
			offlineMap = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean isShowBottomTabs() {
		return false;
	}

	@Override
	public void setTabOnFiling() {
	}
}
