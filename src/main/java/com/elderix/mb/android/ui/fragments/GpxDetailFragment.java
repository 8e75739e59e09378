/*
 * Shows the detail page for a GPX route (a roadbook) on top of TrackDetailFragment, and reshapes
 * the base page according to the uploadBlocked flag. When the flag is set, the page offers import,
 * a public/private toggle and delete; the toggle sends the new status to the server, and
 * handleSuccess applies the reply and writes a cache file keyed by lastTrackId plus the track's
 * lastdbTime. When the flag is clear, a checkbox adds the route to the app's set of GPX tracks
 * shown on the map. refreshTrackInfo fills in the creator, source and route type, then builds a
 * per-day list split at TENT waypoints.
 */
package com.elderix.mb.android.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.R;
import com.elderix.mb.android.beans.basic.Statics_bean;
import com.elderix.mb.android.beans.basic.Track_bean;
import com.elderix.mb.android.beans.basic.Waypoint_bean;
import com.elderix.mb.android.utils.AppUtils;
import com.elderix.mb.android.utils.CategoryListAdapter;
import com.elderix.mb.android.utils.image.QimageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityType;
import unnamed.ItemStatus;
import unnamed.LogHolder;
import unnamed.TrackPointType;
import unnamed.WorkTrackType;

public class GpxDetailFragment extends TrackDetailFragment {

	/**
	 * setFTag and getCurrentTag both return this one constant, so the page name and the lookup tag
	 * always match.
	 */
	public static String getFTag(){
		return "com.elderix.GpxDetail_fragment";
	}
	
	public GpxDetailFragment(){
		super();
		// trackMode is set in the constructor, so it is already in place before any lifecycle
		// callback runs.
		this.trackMode = WorkTrackType.GPX;
	}
	
	@Override
	public void setFTag(){
		this.pageName =  GpxDetailFragment.getFTag(); 
	}
	
	@Override
	public String getCurrentTag() {
		return GpxDetailFragment.getFTag();
	}

	/**
    * Create a new instance for the given track, type and query source.
    */
    public static GpxDetailFragment newInstance(int inType, int trackId, boolean isWebQuery) {
        // Values are passed through the arguments Bundle rather than constructor parameters,
        // because Android recreates fragments through the no-argument constructor and keeps their
        // arguments.
        GpxDetailFragment f = new GpxDetailFragment();

        // Supply track id, type and web flag as arguments.
        Bundle args = new Bundle();
        args.putInt(AppConfig.COLUMN_ID, trackId);
        args.putInt(AppConfig.COLUMN_TYPE, inType);
        args.putBoolean(AppConfig.EXTRA_WEB_REQUEST, isWebQuery);
        f.setArguments(args);

        return f;
    }
    

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHolder.getLogger().d("com.elderix", pageName + " onCreate, app Current trackid is: " + app.getCurrentTrack().getTrackBean().getTrackId());
        // This is only the default layout; onCreateView may swap it for the roadbook layout before
        // inflation.
        layoutId = R.layout.gpx_detail_fragment;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout must be chosen before super.onCreateView, which inflates whatever layoutId
		// holds at that moment.
		resetTrackView();
		if (currentTrack != null) {
			if(currentTrack.isLushu()){
				layoutId = R.layout.gpx_lushu_fragment;
			}
		}

		// Every lookup below runs on the layout the base just inflated; if an id is missing,
		// findViewById returns null and the setOnClickListener calls throw.
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		creatorView = (TextView) rootView.findViewById(R.id.td_textView_creator);
		srcView = (TextView) rootView.findViewById(R.id.td_textView_src);
		gpxCheckBox = (android.widget.CheckBox) rootView.findViewById(R.id.chk_showGpxDetail);
		editButton = (Button) rootView.findViewById(R.id.rt_btn_edit);
		// The roadbook edit button, and the base's delete button (td_btnDelTtrack), whose
		// removeTrack toggles a web copy between public and private.
		instructionButton = editButton;
		kmPointsButton = (Button) rootView.findViewById(R.id.td_btnDelTtrack);
		deleteButton = (Button) rootView.findViewById(R.id.td_btnDeleteTtrack);
		deleteButton.setOnClickListener(buttonClickListener);
		editButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A categoryId of zero or less means there is no route to open, so the click does
				// nothing.
				if (categoryId > 0)
		    		mainActivity.showRoute(categoryId);
			}
		});
		editButton.setVisibility(View.VISIBLE);
		tentListView = (ListView) rootView.findViewById(R.id.tent_list);
		importButton = (Button) rootView.findViewById(R.id.td_btnImport);
		importButton.setOnClickListener(buttonClickListener);
		routeTypeView = (TextView)rootView.findViewById(R.id.td_textView_routeType);
		return rootView;
	}
	
	/**
	 * Copy of categoryId, taken only in the uploadBlocked branch of onActivityCreated (otherwise
	 * it stays 0). It is used in the cache file name in handleSuccess and in the last-navigation
	 * key in startNavi.
	 */
	int lastTrackId;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if (uploadBlocked) {
			// trackStatics is assigned before the base call runs, built from the app's current
			// track bean.
			trackStatics = new Statics_bean(app.getCurrentTrack()
					.getTrackBean());
			gpxCheckBox.setVisibility(View.GONE);
			super.onActivityCreated(savedInstanceState);
			//使用GPX_CACHE存储路书
			lastTrackId = categoryId;
		}else{
			super.onActivityCreated(savedInstanceState);
			// The checkbox starts checked when the app's showing set already contains this
			// categoryId, and its listener is attached after the base setup.
			gpxCheckBox.setChecked(app.getGpxShowingTracks().contains(categoryId));
			gpxCheckBox.setOnClickListener(new CheckBoxClickListener());
		}
	}
	
	
	
	@Override
	protected void updateSummary() {
		super.updateSummary();
		// Editing needs a positive categoryId and a clear uploadBlocked flag; the type spinner
		// also stays locked for GPX statistics. Example: categoryId 5, not blocked, statisticsType
		// GPX gives editable name and description but a disabled type spinner.
		boolean editable = this.categoryId > 0 && !uploadBlocked;
		shareButton.setEnabled(editable);
		nameEdit.setEnabled(editable);
		descEdit.setEnabled(editable);
		trackTypeSpinner3.setEnabled(editable && statisticsType!=ActivityType.GPX.toInt());//自建的路线可以改变类型
		
		int visible = View.VISIBLE;
		if (!editable){
			// INVISIBLE hides the save button but keeps its space in the layout, unlike GONE.
			visible = View.INVISIBLE;
		}
		
		if (saveTrackButton != null) {
			saveTrackButton.setVisibility(visible);
			saveTrackButton.setOnClickListener(buttonClickListener);
		}
	}

	@Override
	protected void onTrackStateChanged() {
		super.onTrackStateChanged();
		// The edit button follows the export button's enabled state, which the base sets in its
		// own onTrackStateChanged.
		editButton.setEnabled(exportButton.isEnabled());
		if (shareListButton != null) {
			shareListButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void applyTrackEdits() {
	}

	/**
	 * Stores this track id in the app's showing set with the checkbox state. When checked, it also
	 * puts currentTrack into the track cache; unchecking does not remove the cached entry. Ids of
	 * zero or less are ignored.
	 */
	class CheckBoxClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			LogHolder.getLogger().d("com.elderix", "gpx_checkbox checked?" + gpxCheckBox.isChecked());
			if(trackBean!=null && trackBean.getTrackId()>0){
				mainActivity.app.setGpxShowingTracks(String.valueOf(trackBean.getTrackId()), gpxCheckBox.isChecked());
				if(gpxCheckBox.isChecked()){
					if(currentTrack!=null){
						mainActivity.app.getTrackCache().put(trackBean.getTrackId(), currentTrack);
					}
				}
			}
		}
	}

	@Override
	protected void fillAvgStats() {}

	@Override
	protected void fillLastStatics() {
	}

	@Override
	protected void refreshTrackInfo() {
		super.refreshTrackInfo();
		// Any exception in this block is logged, and the remaining steps are skipped, including
		// the tent list.
		try {
			if(trackStatics!=null){
				if(creatorView!=null){
					creatorView.setText(trackStatics.getCreator());
				}
				if (srcView != null) {
					srcView.setText(trackStatics.getSrc());
				}
			}
			
			// For the signed-in user's own track, the session user name is shown; otherwise the
			// statistics creator is shown. This replaces the text set just above.
			String creator = currentTrack.getTrackBean().getUserid()==mainActivity.app.userSession.getUserbean().getId()?
					mainActivity.app.userSession.getUserbean().getUserName(): trackStatics.getCreator();
			creatorView.setText(creator);
			if(routeTypeView!=null){
				routeTypeView.setText(getTypeLabel(currentTrack.getTrackBean().getIsCheckedIn()));
			}

				// Tracks with a server number, and every track in uploadBlocked mode, show a
				// server address built from that number, and the creator view is bound to a user
				// link.
				if (currentTrack.getTrackBean().getSvrNumber() > 0 || uploadBlocked) {
					srcView.setText("https://www.tracks.example/gpx/"
							+ currentTrack.getTrackBean().getSvrNumber()
							+ ".gpx");
					bindUserLink(
							creatorView, currentTrack.getTrackBean().getUserid(),
							currentTrack.getTrackBean().getUserName());
				}
			// The per-day list is built only for GPX-type tracks.
			if (trackBean.getType() == ActivityType.GPX) {
				buildTentList();
			}
		} catch (Exception ex) {
			AppUtils.logStackTrace(ex, "com.elderix");
		}
	}

	private String getTypeLabel(int isCheckedIn) {
		// Codes 0, 1 and 2 map to three labels; any other value falls back to the label for 0.
		String result = "骑行";
		switch (isCheckedIn){
		case 0:
			result = "骑行";
			break;
		case 1:
			result = "徒步";
			break;
		case 2:
			result = "机动";
			break;
		}
		return result;
	}

	@Override
	protected void drawTrackEndMarker() {
		super.drawTrackEndMarker();
		if (trackBean != null) {
			String timeText = AppUtils.getTimeCnt(trackBean.getTotalTime(),
					false);
			shareTimeView.setText(timeText);
			float avs = trackBean.getTavs();
			// A zero or negative average shows "--"; otherwise two decimals, e.g. 12.345 becomes
			// "12.35" (using the default locale).
			String avsFormat = avs > 0 ? String.format("%.2f", avs) : "--";
			shareSpeedView.setText(avsFormat);
		}
	}

	@Override
	void importTrack() {
		// Resetting the track id and the server number to 0 makes the import be stored as a new
		// local track.
		trackBean.setTrackId(0);
		trackBean.setType(ActivityType.GPX);
		String creatorChain = trackBean.getCreator();
		// An empty creator, or the literal text "null", is replaced by the user name; otherwise
		// the user name is appended. Example: creator "Ann", user "Bob" gives "Ann -- Bob".
		if (TextUtils.isEmpty(creatorChain)
				|| creatorChain.equalsIgnoreCase("null")) {
			creatorChain = trackBean.getUserName();
		} else
			creatorChain += " -- " + trackBean.getUserName();
		trackBean.setCreator(creatorChain);
		trackBean.setSvrNumber(0);
		// The import list is cleared first, so impGpx receives only this track.
		mainActivity.app.getImportedGpx().clear();
		mainActivity.app.getImportedGpx().add(currentTrack);
		mainActivity.app.impGpx();
		showNoticeAndToast("导入任务已提交,您可以在 菜单-->我的记录-->路书 列表中找到导入到路线。");
		// Disabled after submitting so the same import cannot be queued twice.
		importButton.setEnabled(false);
	}

	@Override
	void handleSuccess(String url, JSONObject jResult, String errMsg)
			throws JSONException {
		if (!uploadBlocked)
			super.handleSuccess(url, jResult, errMsg);
		else {
			// to update avstatus
			logCookies();
			LogHolder.getLogger().d("com.elderix", "to update avstatus:"+ jResult);
			// In uploadBlocked mode, any non-null reply counts as success.
			boolean success = jResult != null;
			if (success) {
				// A deleted track updates the app, flags the main activity for refresh and leaves
				// the page; the return skips the cache write.
				if (trackBean.getAvStatus() == ItemStatus.DELETED) {
					this.showNoticeAndToast("删除成功！");
					mainActivity.refreshRequired = true;
					app.updateTrackAvStatus(this.trackBean.getTrackId());
					onBack();
					return;
				}
				this.showNoticeAndToast("更新成功！");
				// This local variable shadows the field and is used only for lastdbTime in the
				// cache file name; the file content comes from the field.
				Track_bean trackBean = (Track_bean) AppUtils.getGsonObject(jResult.toString(), Track_bean.class);
				app.updateTrackAvStatus(this.trackBean.getTrackId());
				updateUploadButton();
				// update cache
				try {
					// The name joins lastTrackId and lastdbTime as strings, e.g. 42 and 1700 give
					// "421700"; startNavi builds the same key. An IOException is only printed.
					AppUtils.writeSDFile(getEncodedFilePath(AppConfig.GPX_CACHE_DIR, String.valueOf(this.lastTrackId)  + trackBean.getLastdbTime()), this.trackBean.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else
				this.showNoticeAndToast("未知错误");
		}
	}

	@Override
	void updateUploadButton() {
		super.updateUploadButton();

		// True for the track's owner or an admin; this local shadows the isAdmin() method within
		// this body.
		boolean isAdmin = trackBean.getUserid() == mainActivity.app.userSession
				.getUserbean().getId() || isAdmin();
		if (uploadBlocked) {
			importButton.setVisibility(View.VISIBLE);
			if (saveTrackButton != null) {
				saveTrackButton.setEnabled(false);
				// The instruction button is hidden only when a save button exists.
				instructionButton.setVisibility(View.INVISIBLE);
			}
			kmPointsButton.setEnabled(isAdmin);
			// The label names the target state: a PRIVATE track shows the make-public text, and
			// any other status shows make-private.
			kmPointsButton
					.setText(trackBean.getAvStatus() == ItemStatus.PRIVATE ? R.string.track_edit_public
							: R.string.track_edit_private);
			deleteButton
					.setVisibility(trackBean.getSvrNumber() > 0
							&& trackBean.getUserid() == app.userSession.getUserbean()
									.getId() ? View.VISIBLE : View.GONE);// 如果向导本地的，不能删除
			deleteButton
					.setEnabled(trackBean.getUserid() == app.userSession.getUserbean()
							.getId() ? true : false);
		} else {
			importButton.setVisibility(View.GONE);
			if(instructionButton!=null){
				instructionButton.setEnabled(isAdmin);
			}
		}
	}

	@Override
	protected void startNavi(boolean isSimulation) {
		super.startNavi(isSimulation);
		// Only real navigation in uploadBlocked mode is recorded, using the same key format as the
		// cache file.
		if (!isSimulation && uploadBlocked) {
			app.setLastNavWeb(String.valueOf(lastTrackId) + currentTrack.getTrackBean().getLastdbTime());
		}
	}

	@Override
	protected void removeTrack() {
		if (uploadBlocked) {
			// PRIVATE becomes PUBLIC, and any other status becomes PRIVATE. The status changes
			// locally before the request, and the reply arrives in handleSuccess.
			ItemStatus itst = trackBean.getAvStatus() == ItemStatus.PRIVATE ? ItemStatus.PUBLIC
					: ItemStatus.PRIVATE;
			trackBean.setAvStatus(itst);
			updateServerTrackStatus(trackBean.getSvrNumber(), itst);
		} else
			super.removeTrack();
	}

	private TextView creatorView, srcView, routeTypeView;

	private Button editButton, deleteButton;

	@Override
	public void onResume() {
		super.onResume();
	}

	private ListView tentListView = null;

	/**
	 * Built once and then reused; it stays null until a track with at least one TENT waypoint is
	 * processed.
	 */
	private List<Map<String, String>> tentItems;

	void buildTentList() {
		if (tentItems == null) {
			// Each TENT waypoint closes one day, measured from lastWb. Example: start at sumDist 0
			// with tents at 80 and 150 and the last point at 200 gives D1 0–80, D2 80–150, and a
			// final D3 150–200.
			Waypoint_bean lastWb = trackBean.getStartWp().getWb();
			int dnight = 0;
			for (Waypoint_bean wb : trackBean.getRoadWps()) {
				if (wb.getTurnFlag() == TrackPointType.TENT) {
					Map<String, String> item = new HashMap<String, String>();
					item.put("number", "D" + (++dnight));
					// Only the first day gets the start icon; later days get the tent icon.
					item.put("icon", String.valueOf(dnight > 1 ? R.drawable.icon_tent
							: R.drawable.icon_sstart));
					// A blank placeholder is used when there is no geo data. Otherwise the text is
					// city plus district, or the province via getProvince plus district when the
					// city is empty, then passed to getGeoDistrict with 9.
					String startgeo = "              ";
					if (lastWb.getGeo() != null) {
						startgeo = (TextUtils.isEmpty(lastWb.getGeo().getCity())? AppUtils.getProvince(lastWb.getGeo().getProvince()):
							lastWb.getGeo().getCity()+"，") + lastWb.getGeo().getDistrict();
					    LogHolder.getLogger().d("com.elderix", "lastWb.getGeo().getProvince:" + lastWb.getGeo().getProvince());
					    LogHolder.getLogger().d("com.elderix", "lastWb.getGeo().getCity():" + lastWb.getGeo().getCity());
					    LogHolder.getLogger().d("com.elderix", "lastWb.getGeo().getDistrict():" + lastWb.getGeo().getDistrict());
					}
					item.put("start", AppUtils.getGeoDistrict(startgeo, 9));
					String endgeo = "              ";
					if (wb.getGeo() != null) {
						endgeo = (TextUtils.isEmpty(wb.getGeo().getCity())? AppUtils.getProvince(wb.getGeo().getProvince()):
							wb.getGeo().getCity()+"，") + wb.getGeo().getDistrict();
					    LogHolder.getLogger().d("com.elderix", "wb.getGeo().getProvince:" + wb.getGeo().getProvince());
					    LogHolder.getLogger().d("com.elderix", "wb.getGeo().getCity():" + wb.getGeo().getCity());
					    LogHolder.getLogger().d("com.elderix", "wb.getGeo().getDistrict():" + wb.getGeo().getDistrict());
					}
					item.put("to", AppUtils.getGeoDistrict(endgeo, 9));
					item.put("distance", AppUtils.getFormatedDistance(wb.getSumDist() - lastWb.getSumDist()));
					item.put("time", String.valueOf(wb.getTime()));
					item.put("cmnt", wb.getComment());
					lastWb = wb;
					if (tentItems == null)
						tentItems = new ArrayList<Map<String, String>>();
					tentItems.add(item);
				}
			}
			// The closing day, from the last tent to the track's last waypoint, is added only when
			// at least one tent was found.
			if (tentItems != null) {
				Map<String, String> item = new HashMap<String, String>();
				item.put("number", "D" + (++dnight));
				item.put("icon", String.valueOf( R.drawable.icon_send));
				String startgeo = "              ";
				if (lastWb.getGeo() != null)
					startgeo = (TextUtils.isEmpty(lastWb.getGeo().getCity())? AppUtils.getProvince(lastWb.getGeo().getProvince()):
						lastWb.getGeo().getCity()+"，") + lastWb.getGeo().getDistrict();
				item.put("start", AppUtils.getGeoDistrict(startgeo, 9));
				String endgeo = "              ";
				if (trackBean.getLastWp().getWb().getGeo() != null)
					endgeo = (TextUtils.isEmpty(trackBean.getLastWp().getWb().getGeo().getCity())? AppUtils.getProvince(trackBean.getLastWp().getWb().getGeo().getProvince()):
								trackBean.getLastWp().getWb().getGeo().getCity()+"，") + trackBean.getLastWp().getWb().getGeo().getDistrict();
				item.put("to", AppUtils.getGeoDistrict(endgeo, 9));
				item.put("distance", AppUtils.getFormatedDistance(
						trackBean.getLastWp().getWb().getSumDist()
								- lastWb.getSumDist()));
				item.put("time", String.valueOf(trackBean.getLastWp().getWb().getTime()));
				item.put("cmnt", trackBean.getLastWp().getWb().getComment());
				tentItems.add(item);
			}
		}
		if (tentItems != null) {
			// Keys map in order to the view ids; "cmnt" is stored but not bound to any view.
			CategoryListAdapter adapter = new CategoryListAdapter(mainActivity, tentItems, R.layout.tent_list_detail, new String[] {"number", "icon","start", "to", "distance", "time"},
					new int[] { R.id.tent_number, R.id.tent_img, R.id.tent_from, R.id.tent_to, R.id.tent_km, R.id.tent_time });
			adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Object data,
						String textRepresentation) {
					// Visibility is reset first because list rows are reused.
					view.setVisibility(View.VISIBLE);
					if (data == null || TextUtils.isEmpty(data.toString())) {//字段为空时隐藏该view
						view.setVisibility(View.GONE);
						return true;
					}else if (view instanceof QimageView && data instanceof String) {
						QimageView iv = (QimageView) view;
						// The icon value is a drawable resource id stored as a string, so it is
						// parsed back to an int.
						iv.setBackgroundResource(Integer.valueOf(data.toString()));
						return true;
					} else if (view.getId() == R.id.tent_time) {
						view.setVisibility(View.GONE);//时间不需要显示了
						// Returning false lets the adapter's default binding handle the time view
						// after it has been hidden.
						return false;
					} 
					return false;
				}
			});
			tentListView.setAdapter(adapter);
			// Restores selectedPosition as the adapter's highlight, and setSelection below scrolls
			// the list to it.
			adapter.setSelectItem(this.selectedPosition);
			tentListView.setSelection(this.selectedPosition);// also need set this to make selection show
			bindTrackListView(R.id.tent_list);
		}
	}
}
