/*
 * Lets the user choose a place on a Baidu map. A cross is shown over the map. When the map stops
 * moving, onMapStatusChanged reverse-geocodes the map centre, and handleReverseGeocode fills the
 * list with nearby points, selects the first row and shows it in the name and address fields.
 * Tapping a row centres the map on that point and uses reverseGeocodeEnabled to skip the geocode
 * caused by that move. Confirming copies the address details, the name and the converted
 * coordinates into mainActivity.geoAddress, then requests a share URL for the selected uid.
 * handleShareUrl stores that URL in mainActivity.addressText and goes back.
 */
package com.elderix.mb.android.ui.fragments;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.share.OnGetShareUrlResultListener;
import com.baidu.mapapi.search.share.PoiDetailShareURLOption;
import com.baidu.mapapi.search.share.ShareUrlResult;
import com.baidu.mapapi.search.share.ShareUrlSearch;
import com.elderix.mb.android.R;
import com.elderix.mb.android.beans.basic.GEOaddress;
import com.elderix.mb.android.utils.CategoryListAdapter;
import com.elderix.mb.android.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.NavigationListener;
import unnamed.LogHolder;

/**
 * Reuses the map and the view bindings of RouteFragment. The track and route hooks it must
 * implement are empty here.
 */
public class LocationPickerFragment extends RouteFragment implements NavigationListener {
    private ListView listView = null;
    boolean loadingFlag = false;
    EditText nameEditText;
    TextView addressTextView;
    Button confirmButton;
    CategoryListAdapter listAdapter2;
    /**
     * Taken from the "pt" entry of the row shown, and converted through CommonUtils only when the
     * user confirms.
     */
    double selectedLat, selectedLng;
    /**
     * A fallback row built from the business circle has no "uid" entry, so showing it sets this to
     * null.
     */
    String selectedUid = "";
    private ShareUrlSearch shareUrlSearch = null;
    private GeoCoder geoCoder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView has to be assigned before initViews, because every view is looked up inside it.
        rootView = inflater.inflate(R.layout.location_picker, container, false);
        mainActivity.updateActionBarTitle(R.string.frg_route);
        setFTag();
        initViews();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Resets the shared address state so that confirmLocation does nothing until a reverse
        // geocode result sets addressComponent again.
        mainActivity.geoAddress = new GEOaddress();
        mainActivity.addressComponent = null;
        followMyLocation = true;
        moveToLocation((Location) null);
        centerOnGpsCoordinate(mainActivity.currentLat, mainActivity.currentLng);
        // Only the finish event triggers a geocode, so a drag sends one request when it ends, not
        // one per movement.
        baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus status) {
            }

            @Override
            public void onMapStatusChange(MapStatus status) {
            }

            @Override
            public void onMapStatusChangeFinish(MapStatus status) {
                onMapStatusChanged();
            }
        });
    }

    /**
     * The picker has no track, footmark list or charts (its layout leaves the track tabs out), so
     * like the other track hooks these do nothing here.
     */
    @Override
    protected void initTrackViews() {
    }

    @Override
    protected void loadAllCharts() {
    }

    @Override
    protected void applyTrackEdits() {

    }

    @Override
    public void updateUI(final Location loc, Boolean unUsed) {
        // The Boolean argument is ignored.
        onUpdateAfter(loc);
    }

    @Override
    protected void refreshViews() {

    }

    @Override
    protected void initViews() {
        bindLayouts();
        bindCityViews();
        listView = (ListView) rootView.findViewById(R.id.loc_list);
        listView.setOnItemClickListener(onItemClickListener);
        nameEditText = (EditText) rootView.findViewById(R.id.text_selected_address_name);
        addressTextView = (TextView) rootView.findViewById(R.id.text_selected_address);
        confirmButton = (Button) rootView.findViewById(R.id.btn_location_confirm);
        confirmButton.setOnClickListener(buttonClickListener);
        // Marks the map centre, which is the point that gets reverse-geocoded.
        crossImage = (ImageView) rootView.findViewById(R.id.rt_cross);
        crossImage.setVisibility(View.VISIBLE);
        initPoiSearch();
        shareUrlSearch = ShareUrlSearch.newInstance();
        // Location and POI share results both end in handleShareUrl. Route share results are
        // ignored.
        shareUrlSearch.setOnGetShareUrlResultListener(new OnGetShareUrlResultListener() {
            @Override
            public void onGetLocationShareUrlResult(ShareUrlResult result) {
                handleShareUrl(result);
            }

            @Override
            public void onGetPoiDetailShareUrlResult(ShareUrlResult result) {
                handleShareUrl(result);
            }

            @Override
            public void onGetRouteShareUrlResult(ShareUrlResult arg0) {
            }
        });
        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                handleReverseGeocode(result);
            }

            @Override
            public void onGetGeoCodeResult(GeoCodeResult arg0) {
            }
        });

    }

    @Override
    void confirmLocation() {
        // Nothing happens until a geocode result has set addressComponent.
        if (mainActivity.addressComponent != null) {
            mainActivity.geoAddress = new GEOaddress();
            mainActivity.geoAddress.setCity(mainActivity.addressComponent.city);
            mainActivity.geoAddress.setDistrict(mainActivity.addressComponent.district);
            mainActivity.geoAddress.setProvince(mainActivity.addressComponent.province);
            mainActivity.geoAddress.setStreet(mainActivity.addressComponent.street);
            mainActivity.geoAddress.setStreetNo(mainActivity.addressComponent.streetNumber);
            mainActivity.geoAddress.setName(nameEditText.getText().toString());
            mainActivity.geoAddress.setAddress(addressTextView.getText().toString());
            // The selected pair is converted by CommonUtils and narrowed to float before it is
            // stored.
            mainActivity.geoAddress.setLat((float) CommonUtils.getggLat(selectedLat, selectedLng));
            mainActivity.geoAddress.setLon((float) CommonUtils.getggLon(selectedLat, selectedLng));
            // If the trimmed name is blank, the user stays on the page with the name field enabled
            // and focused, and no URL is requested.
            boolean emptyName = TextUtils.isEmpty(mainActivity.geoAddress.getName().trim());
            if (emptyName) {
                nameEditText.setEnabled(true);
                nameEditText.setSelected(true);
                nameEditText.requestFocus();
            } else {
                mainActivity.addressText = "";
                // Only the uid goes into the request. The coordinates are just logged.
                LatLng location = new LatLng(selectedLat, selectedLng);
                LogHolder.getLogger().d("com.elderix", " to share url lat,lng is" + selectedLat + " , " + selectedLng);
                // selectedUid follows the row shown in the name and address fields.
                shareUrlSearch.requestPoiDetailShareUrl(new PoiDetailShareURLOption().poiUid(selectedUid));
            }
        }
    }

    @Override
    protected void onRefresh2() {

    }

    @Override
    void onMapStatusChanged() {
        // After a row tap this is false, so the map move that follows skips one geocode, and the
        // flag is set back to true. The next drag by the user geocodes again.
        if (reverseGeocodeEnabled) {
            geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(baiduMap.getMapStatus().target));
        }
        reverseGeocodeEnabled = true;
    }

    List<Map<String, String>> results;

    /**
     * Rebuilds the list from a reverse geocode result. Points without a location are dropped. With
     * no point list at all, a single row is built from the business circle and address when a
     * location is present, and it has no "uid".
     */
    void handleReverseGeocode(ReverseGeoCodeResult res) {
        // Stays at -1 unless a result arrives. For a null result the list is emptied but not
        // rebuilt.
        selectedPosition3 = -1;
        results = new ArrayList<Map<String, String>>();
        if (res != null) {
            if (res.getPoiList() != null) {
                for (PoiInfo info : res.getPoiList()) {
                    if (info.location != null) {
                        LogHolder.getLogger().d("com.elderix", info.address);
                        Map<String, String> t = new HashMap<String, String>();
                        t.put("name", info.name);
                        t.put("address", info.address);
                        // Stored as "lat,lng" and split on the comma later. For example
                        // "39.9,116.4" gives 39.9 and 116.4.
                        t.put("pt", info.location.latitude + "," + info.location.longitude);
                        t.put("uid", info.uid);
                        results.add(t);
                    }
                }
            } else if (res.getLocation() != null) {
                LogHolder.getLogger().d("com.elderix", res.getAddress());
                Map<String, String> t = new HashMap<String, String>();
                t.put("name", res.getBusinessCircle());
                t.put("address", res.getAddress());
                t.put("pt", res.getLocation().latitude + "," + res.getLocation().longitude);
                results.add(t);
            }
            // Set even when no row was built, which makes confirmLocation active.
            mainActivity.addressComponent = res.getAddressDetail();
            // The first row is preselected. On an empty list, showSelectedAddress(0) returns at
            // once because 0 >= 0.
            selectedPosition3 = 0;
            setupListAdapter();
            if (followMyLocation) {
                moveToLocation((Location) null);
            }
        }
    }

    void handleShareUrl(ShareUrlResult res) {
        mainActivity.addressText = "";
        if (res == null) {
            LogHolder.getLogger().d("com.elderix", " return res is null");
        } else {
            mainActivity.addressText = res.getUrl();
            LogHolder.getLogger().d("com.elderix", "return url is " + res.getUrl());
        }
        // Goes back whether or not a URL was returned. In the null case addressText stays empty.
        onBack();
    }

    boolean reverseGeocodeEnabled = true;
    /**
     * Callback of Location information changed by click the ListView item.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            // Marks the tapped row and invalidates the adapter so the highlight is redrawn.
            selectedPosition3 = arg2;
            listAdapter2.setSelectItem(arg2);
            listAdapter2.notifyDataSetInvalidated();
            HashMap<String, String> localHashMap = (HashMap<String, String>) listAdapter2.getItem(arg2);
            String[] latlng = localHashMap.get("pt").split(",");
            selectedUid = localHashMap.get("uid");
            double lat = Double.parseDouble(latlng[0]);
            double lng = Double.parseDouble(latlng[1]);
            // skip the reverse geocode triggered by the map move below
            reverseGeocodeEnabled = false;
            if (followMyLocation) {
                moveToLocation((Location) null);
            }
            centerOnBdCoordinate(lat, lng);
            showSelectedAddress(arg2);
        }
    };
    int selectedPosition3 = -1;
    int pageIndex = 0;

    /**
     * Setup List Adapter
     */
    protected void setupListAdapter() {
        // Binds "name", "address" and "pt" of each map to the three text views of a row.
        listAdapter2 = new CategoryListAdapter(mainActivity, results, R.layout.simple_lv_detail, new String[] { "name", "address", "pt" }, new int[] { R.id.simple_lv_name, R.id.simple_lv_address, R.id.simple_lv_value });
        listView.setAdapter(listAdapter2);
        listAdapter2.setSelectItem(selectedPosition3);
        listView.setSelection(this.selectedPosition3);
        showSelectedAddress(selectedPosition3);
    }

    void showSelectedAddress(int index) {
        // Returns without change when the index is at or past the row count.
        if (index >= listAdapter2.getCount()) {
            return;
        }
        HashMap<String, String> localHashMap = (HashMap<String, String>) listAdapter2.getItem(index);
        selectedUid = localHashMap.get("uid");
        String[] latlng = localHashMap.get("pt").split(",");
        selectedLat = Double.parseDouble(latlng[0]);
        selectedLng = Double.parseDouble(latlng[1]);

        nameEditText.setText(localHashMap.get("name"));
        addressTextView.setText(localHashMap.get("address"));
        // The field is locked when the row has a name. It stays editable and selected when the
        // name is empty, because confirmLocation needs a name.
        nameEditText.setEnabled(false);
        if (TextUtils.isEmpty(nameEditText.getText())) {
            nameEditText.setEnabled(true);
            nameEditText.setSelected(true);
        }
    }

    @Override
    public void setFTag() {
        pageName = "com.elderix.LocaitonPicker_fragment";
    }

    public static String getFTag() {
        return "com.elderix.LocaitonPicker_fragment";
    }

    @Override
    public String getCurrentTag() {
        return "com.elderix.LocaitonPicker_fragment";
    }

    @Override
    public void onResume() {
        super.onResume();
        // The app's visibility flag is raised on resume and cleared again in onPause.
        mainActivity.app.updateUIstatus(true);
        mainActivity.app.uiVisible = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        mainActivity.app.updateUIstatus(false);
        mainActivity.app.uiVisible = false;
    }

    @Override
    public void onDestroy() {
        // Both Baidu search objects are created in initViews, so they may be null if no view was
        // made.
        if (geoCoder != null) {
            geoCoder.destroy();
        }
        if (shareUrlSearch != null) {
            shareUrlSearch.destroy();
        }
        super.onDestroy();
    }

    @Override
    void startRouteLoad() {

    }

    @Override
    protected void resetRoute() {

    }
}
