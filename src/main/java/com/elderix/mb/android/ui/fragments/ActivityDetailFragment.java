/*
 * Shows one group ride activity as an editable form, from a blank or locally saved draft through
 * upload to membership and sharing. onCreateView inflates the layout and initViews binds the
 * widgets; onActivityCreated then loads the bean, using the local draft when it has no server
 * number, and copies it into the widgets through fillFields. User actions copy the widgets back
 * into the bean with readFieldsIntoBean, save it as the draft, or post it to the server. Server
 * replies come back through handleSuccess and handleApiResponse and update the bean, the join
 * button and the roadbook list. onResume applies any place picked in the location finder and sets
 * which controls can be edited.
 */
package com.elderix.mb.android.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonSyntaxException;
import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.R;
import com.elderix.mb.android.beans.basic.Activity_bean;
import com.elderix.mb.android.beans.basic.GEO_bean;
import com.elderix.mb.android.beans.basic.Media;
import com.elderix.mb.android.beans.basic.Waypoint;
import com.elderix.mb.android.utils.AppUtils;
import com.elderix.mb.android.utils.ImageLoader2;
import com.elderix.mb.android.utils.image.QimageView;
import com.elderix.mb.android.utils.server.RestMethods;
import com.umeng.analytics.MobclickAgent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ContentCategory;
import unnamed.AppException;
import unnamed.GroupType;
import unnamed.LogHolder;
import unnamed.MediaType;
import unnamed.ProgressState;
import com.loopj.android.http.RequestParams;

public class ActivityDetailFragment extends WebListFragment {

    /**
     * Form inputs; the place inputs are also read straight from the view by id in
     * readFieldsIntoBean and validateDates.
     */
    EditText titleInput,
            roadbookInput,
            startTimeInput,
            endTimeInput,
            startPlaceInput,// guide startGeo.place
    distanceInput,
            speedInput,
            descriptionInput,
            endPlaceInput,// guide endGeo.place
            spareInput,
            extraInput;

    Button submitButton,
            saveButton,
            extraButton,
            secondaryButton,
            qrButton,
            joinButton,
            spareButton;
    TextView startPicker,
            startShareLink,
            endPicker,
            endShareLink,
            creatorText,
            serialText;
    RadioGroup repeatGroup,
            typeGroup,
            spareGroup;

    RatingBar ratingBar;

    /**
     * Set by the roadbook radio buttons; loadRoadbook reads it to choose between adding and
     * removing the typed roadbook id.
     */
    boolean roadbookRemoveMode;

    /**
     * One listener is shared by the repeat and type radio groups, and it may also handle the
     * roadbook add/remove buttons. It branches on the checked button id, so each id can belong to
     * only one group.
     */
    RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            // The group's checked id is read again rather than using the callback argument, so the
            // branch always matches the button now selected.
            int checkId = radioGroup.getCheckedRadioButtonId();
            if (checkId == R.id.act_rd_addroadbook) {
                roadbookRemoveMode = false;
            } else if (checkId == R.id.act_rd_removeroadbook) {
                roadbookRemoveMode = true;
            } else if (checkId == R.id.act_rd_single) {
                // Single activities get linen time fields and hide the weekday row; repeatable
                // ones get ivory fields and show it. setDaysVisible also records the choice in
                // repeatable.
                startTimeInput.setBackgroundColor(getResources().getColor(
                        R.color.linen));
                endTimeInput.setBackgroundColor(getResources().getColor(
                        R.color.linen));
                setDaysVisible(false);
            } else if (checkId == R.id.act_rd_multi) {
                startTimeInput.setBackgroundColor(getResources().getColor(
                        R.color.ivory));
                endTimeInput.setBackgroundColor(getResources().getColor(
                        R.color.ivory));
                setDaysVisible(true);
            } else if (checkId == R.id.act_rd_public) {
                setActivityType(GroupType.PUBLIC);
            } else if (checkId == R.id.act_rd_cycle) {
                setActivityType(GroupType.CYCLE);
            } else if (checkId == R.id.act_rd_private) {
                setActivityType(GroupType.PRIVATE);
            }
        }
    };

    /**
     * The bean that the whole form edits. It is replaced by createActivityBean when a draft is
     * used and gets its server number from the import reply.
     */
    protected Activity_bean activity;

    protected String emptyText = "";

    QimageView bannerImage;
    protected LinearLayout headerLayout;
    protected LinearLayout footerLayout;
    protected int layoutResId;

    List<Map<String, String>> mapEntries;

    String title;

    boolean repeatable;

    /**
     * Tab titles shown by updateSpeechIcon; the roadbook tab lists the roadbooks linked to the
     * activity.
     */
    String roadbookTabTitle = "路书"; //专门显示活动关联的各路书信息
    final String liveTabTitle = "直播";
    final int tabContentId = R.id.tab_webquery;

    public ActivityDetailFragment() {
        super();
    }

    @Override
    public String getCurrentTag() {
        setFTag();
        return pageName;
    }

    @Override
    public void setFTag() {
        pageName = "com.elderix.ActivityDetail";
    }

    public static String getFTag() {
        return "com.elderix.ActivityDetail";
    }

    /**
     * The bean is stored directly in the field; onCreateView later substitutes an empty bean if
     * none was given.
     */
    public static ActivityDetailFragment newInstance(Activity_bean actbean) {
        ActivityDetailFragment f = new ActivityDetailFragment();
        f.activity = actbean;
        return f;
    }

    public static ActivityDetailFragment newInstance() {
        ActivityDetailFragment f = new ActivityDetailFragment();
        return f;
    }

    public void setCurrentAct(Activity_bean bean) {
        this.activity = bean;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing bean becomes an empty one, whose server number is not positive, so it is
        // treated as a new activity.
        if (activity == null)
            activity = new Activity_bean();

        // Uploaded activities (server number > 0) get the detail title followed by the activity
        // name; all others get the new-activity title.
        title = activity.getSvrNumber() > 0 ? getResources().getString(R.string.frg_actdetail) + "｜" + activity.getName() : getResources().getString(R.string.frg_actnew);
        layoutResId = R.layout.activity_detail;
        rootView = inflater.inflate(layoutResId, container, false);
        webTabTitle = "活动";
        initViews();
        return rootView;
    }

    @Override
    Activity_bean currentActivity() {
        return activity;
    }


    @Override
    void bindLayouts() {
        super.bindLayouts();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The image loader is created here, before loadActivityState, because fillFields uses it
        // to show the banner.
        imageLoader = new ImageLoader2(mainActivity);
        loadActivityState();
    }


    void loadActivityState() {
        // The activity's own number is passed in, so updateForActivity keeps the bean only when
        // that number is positive; otherwise it loads the draft.
        updateForActivity(activity.getSvrNumber());
    }

    @Override
    void updateNoteVisibility() {
        // Centers the map on the activity's start coordinates if its latitude is positive, else on
        // the configured default, else leaves the map as it is.
        if (activity != null && activity.getLat() > 0) {
            centerOnGpsCoordinate(activity.getLat(), activity.getLon());
        } else if (AppConfig.DEFAULT_LATITUDE > 0) {
            centerOnGpsCoordinate(AppConfig.DEFAULT_LATITUDE, AppConfig.DEFAULT_LONGITUDE);
        }
    }

    @Override
    ArrayList<Integer> toggleSpeech() {

        // Supplies the roadbook ids that the base list queries; an empty list when there is no
        // bean.
        if (activity == null) {
            return new ArrayList<>();
        } else {
            return activity.getRoadbooks();
        }
    }

    @Override
    protected void initViews() {
        // Binds the header and start-place widgets; every clickable view shares
        // buttonClickListener, which dispatches on view id.
        bannerImage = (QimageView) rootView.findViewById(R.id.imgTopBanner);
        bannerImage.setOnClickListener(buttonClickListener);

        saveButton = (Button) rootView.findViewById(R.id.btn_SaveAct);
        saveButton.setOnClickListener(buttonClickListener);

        shareButton = (Button) rootView.findViewById(R.id.act_btn_share);
        shareButton.setOnClickListener(buttonClickListener);

        submitButton = (Button) rootView.findViewById(R.id.btn_submitAct);
        submitButton.setOnClickListener(buttonClickListener);


        descriptionInput = (EditText) rootView.findViewById(R.id.act_edit_desc);
        ratingBar = (RatingBar) rootView.findViewById(R.id.act_levlRatingBar);
        creatorText = (TextView) rootView.findViewById(R.id.act_textview_creator);
        serialText = (TextView) rootView.findViewById(R.id.act_textview_svrNo);
        titleInput = (EditText) rootView.findViewById(R.id.act_edit_title);
        noticeText = (TextView) rootView.findViewById(R.id.txt_web_note);
        startPlaceInput = (EditText) rootView.findViewById(R.id.act_edit_startGeo);
        distanceInput = (EditText) rootView.findViewById(R.id.act_edit_distance);
        speedInput = (EditText) rootView.findViewById(R.id.act_edit_speed);
        joinButton = (Button) rootView.findViewById(R.id.act_btn_join);
        joinButton.setOnClickListener(buttonClickListener);

        qrButton = (Button) rootView.findViewById(R.id.act_btn_qcode);
        qrButton.setOnClickListener(buttonClickListener);
        // The QR button is shown only when the config flag allows it.
        qrButton.setVisibility(AppConfig.SHOW_QCODE ? View.VISIBLE : View.GONE);

        startPicker = (TextView) rootView.findViewById(R.id.act_txt_startGeo_picker);
        startPicker.setOnClickListener(buttonClickListener);

        startShareLink = (TextView) rootView.findViewById(R.id.act_txt_startGeo_share);
        startShareLink.setOnClickListener(buttonClickListener);

        startTimeInput = (EditText) rootView.findViewById(R.id.act_edit_starttime);
        cacheText = (TextView) rootView.findViewById(R.id.textcache);

        bindEndViews();
    }

    void bindEndViews() {
        endPlaceInput = (EditText) rootView.findViewById(R.id.act_edit_endGeo);
        // One time listener serves both the start and end inputs, and the picked value comes back
        // through onDatePicked with the input's id.
        TimeTouchListener dtpl = new TimeTouchListener();
        this.dateTouchListener = new DateTouchListener();
        endTimeInput = (EditText) rootView.findViewById(R.id.act_edit_endtime);
        startTimeInput.setOnTouchListener(dtpl);
        endTimeInput.setOnTouchListener(dtpl);

        repeatGroup = (RadioGroup) rootView.findViewById(R.id.act_rdGroup_repeat);
        // The radio groups may be absent from the layout, so the listener is attached only when
        // they are found.
        if (repeatGroup != null)
            repeatGroup.setOnCheckedChangeListener(checkedChangeListener);
        typeGroup = (RadioGroup) rootView.findViewById(R.id.act_rdGroup_type);
        if (typeGroup != null)
            typeGroup.setOnCheckedChangeListener(checkedChangeListener);
        endPicker = (TextView) rootView.findViewById(R.id.act_txt_endGeo_picker);
        endPicker.setOnClickListener(buttonClickListener);
        endShareLink = (TextView) rootView.findViewById(R.id.act_txt_endGeo_share);
        endShareLink.setOnClickListener(buttonClickListener);

        // Marks the base fragment's content category as activity; fillFields sets it again along
        // with subCate.
        category = ContentCategory.ACT.toInt();
    }

    @Override
    void onPickerClicked(int id) {
        // Saves the current edits as a draft before leaving for the location finder. The picker id
        // is recorded so setFindResult knows which place field to fill on return.
        saveTrack();
        mainActivity.pickerViewId = id;
        setFinderCoordinates(id);
        mainActivity.showLocationFinder();
    }


    void setFinderCoordinates(int viewId) {
        if (viewId == R.id.act_txt_startGeo_picker) {
            // Seeds the finder with the stored start or end coordinates; any other view id leaves
            // the current values unchanged.
            mainActivity.currentLat = activity.getLat();
            mainActivity.currentLng = activity.getLon();
        } else if (viewId == R.id.act_txt_endGeo_picker) {
            mainActivity.currentLat = activity.getEndGeo().getLat();
            mainActivity.currentLng = activity.getEndGeo().getLon();
        }
    }

    void setActivityType(GroupType type) {
        activity.setType(type);
    }

    void setDaysVisible(boolean show) {
        repeatable = show;
        rootView.findViewById(R.id.act_ll_days).setVisibility(
                show ? View.VISIBLE : View.GONE);
    }

    @Override
    void onDatePicked(int what, long timestamp) {
        // Only the start and end time inputs map to bean fields; other ids are ignored.
        if (what == R.id.act_edit_starttime) {
            activity.setStartDate(timestamp);
        } else if (what == R.id.act_edit_endtime) {
            activity.setEndDate(timestamp);
        }
    }

    @Override
    void updateSpeechIcon() {
        // Builds the tab specs; each tab uses the same shared content view id, so only its
        // indicator text differs.
        usersTabName = "成员";
        bbsTab = tabHost.newTabSpec(bbsTabName);
        bbsTab.setIndicator(bbsTabName);
        bbsTab.setContent(tabContentId);
        spareTabSpecG = tabHost.newTabSpec(roadbookTabTitle);
        spareTabSpecG.setIndicator(roadbookTabTitle);
        spareTabSpecG.setContent(R.id.tab_webquery);
        usersTab = tabHost.newTabSpec(usersTabName);
        usersTab.setIndicator(usersTabName);
        usersTab.setContent(R.id.tab_webquery);

        shareTab = tabHost.newTabSpec(shareTabName);
        shareTab.setIndicator(shareTabName);
        shareTab.setContent(R.id.tab_webquery);
        spareTabSpecF = tabHost.newTabSpec(liveTabTitle);
        spareTabSpecF.setIndicator(liveTabTitle);
        spareTabSpecF.setContent(R.id.tab_webquery);

        activityTab = tabHost.newTabSpec(actTabName);
        activityTab.setIndicator(actTabName);
        activityTab.setContent(R.id.tab_webquery);

        groupTab = tabHost.newTabSpec(groupTabName);
        groupTab.setIndicator(groupTabName);
        groupTab.setContent(R.id.tab_webquery);
    }

    @Override
    void loadRoadbook() {
        // In remove mode this acts as a delete. Otherwise a typed id that is not yet linked is
        // appended, the list is requeried and the change is pushed to the server; a duplicate only
        // shows a toast.
        if (roadbookRemoveMode) {
            deleteRoadbook();
        } else {
            roadbookMode = false;
            baseQuery = "";
            if (!TextUtils.isEmpty(roadbookInput.getText())) {
                if (!activity.getRoadbooks().contains(Integer.valueOf(roadbookInput.getText().toString()))) {
                    activity.getRoadbooks().add(Integer.valueOf(roadbookInput.getText().toString()));
                    queryTrackList();
                    applyTrackEdits();
                } else {
                    Toast.makeText(mainActivity, "已经添加了该路书", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    void deleteRoadbook() {
        roadbookMode = false;
        // Removal is asked for in a dialog that cannot be cancelled by tapping outside; the
        // confirm handler does the work.
        if (!TextUtils.isEmpty(roadbookInput.getText())) {
            if (activity.getRoadbooks().contains(Integer.valueOf(roadbookInput.getText().toString()))) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setMessage("是否删除该路书？");
                builder.setTitle("提示");
                builder.setCancelable(false);
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The id is boxed with Integer.valueOf, so List.remove(Object) drops that
                        // id instead of treating the number as a list index.
                        activity.getRoadbooks().remove(Integer.valueOf(roadbookInput.getText().toString()));
                        Toast.makeText(mainActivity, "移除路书成功", Toast.LENGTH_SHORT).show();
                        // With roadbooks left the list is requeried; with none, an empty list is
                        // shown, because querying needs at least one id.
                        if (activity.getRoadbooks().size() > 0) {
                            queryTrackList();
                        } else {
                            webData = new ArrayList<>();
                            prepareListData(webData);
                        }
                        applyTrackEdits();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.create().show();
            } else {
                Toast.makeText(mainActivity, "活动没有添加该路书", Toast.LENGTH_SHORT).show();
            }
        }
    }

    void applyTrackEdits() {
        // Only uploaded activities are synced. The posted bean carries just the server number and
        // roadbook ids, so other edits are not sent.
        if (activity.getSvrNumber() > 0) {
            Activity_bean tmp = new Activity_bean();
            tmp.setSvrNumber(activity.getSvrNumber());
            tmp.setRoadbooks(activity.getRoadbooks());
            postJson(AppUtils.getGsonString(tmp), RestMethods.ACT_P_UPDATE_ROODBOOK);
        }
    }


    private void updateForActivity(int actid) {

        // A positive number that matches the bean means an existing activity, so the submit button
        // reads update. Any other case starts from the draft.
        if (actid > 0 && activity != null && actid == activity.getSvrNumber()) {
            submitButton.setText("更新");
        } else {
            createActivityBean();
        }
        fillFields();
    }

    void createActivityBean() {
        // loadDraft may replace activity with the local draft. If no draft came back, or the draft
        // has a server number, a fresh bean owned by the session user is used.
        loadDraft();

        if (activity == null || activity.getSvrNumber() > 0) {
            activity = new Activity_bean();
            activity.setUserId(mainActivity.app.userSession.getUserbean().getId());
            activity.setUserName(mainActivity.app.userSession.getUserbean().getUserName());
        }
    }

    void fillFields() {
        // Uploaded activities link the creator name and become the base fragment's sub-category
        // for queries and sharing; new ones just show the current user's name.
        if (activity.getSvrNumber() > 0) {
            bindUserLink(creatorText, activity.getUserId(), activity.getUserName());
            category = ContentCategory.ACT.toInt();
            subCate = activity.getSvrNumber();
            subCateName = activity.getName();
        } else {
            creatorText.setText(mainActivity.app.userSession.getUserbean().getUserName());
        }
        // Album paths of uploaded activities are server-relative and get the server base address
        // prepended; new activities hold a local path that is shown as is.
        if (!TextUtils.isEmpty(activity.getAlbum())) {
            if (activity.getSvrNumber() > 0)
                imageLoader.DisplayImage("https://www.app-server.example/" + activity.getAlbum(), bannerImage);
            else
                imageLoader.DisplayImage(activity.getAlbum(), bannerImage);
        } else {
            bannerImage.setBackgroundResource(R.drawable.icon_actbanner);
        }
        titleInput.setText(activity.getName());
        startPlaceInput.setText(activity.getStartPlace());
        setMapLink(R.id.act_txt_startGeo_map, R.id.act_txt_startGeo_share, activity.getStartAddressUrl());

        endPlaceInput.setText(activity.getEndPlace());
        setMapLink(R.id.act_txt_endGeo_map, R.id.act_txt_endGeo_share, activity.getEndAddressUrl());
        descriptionInput.setText(activity.getDescription());
        ratingBar.setRating(activity.getRateLevel());
        startTimeInput.setText(AppUtils.getFormatedTime(activity.getStartDate()));
        endTimeInput.setText(AppUtils.getFormatedTime(activity.getEndDate()));
        // Distance and speed are shown rounded with no decimals, e.g. 12.6 shows as 13.
        distanceInput.setText(String.format("%.0f", activity.getDistance()));
        speedInput.setText(String.format("%.0f", activity.getAvSpeed()));
        if (activity.getSvrNumber() > 0)
            serialText.setText("" + activity.getSvrNumber());

        // The second repeat radio button means repeatable and is checked or unchecked to match.
        repeatable = activity.isRepeatable();
        setDaysVisible(repeatable);
        ((RadioButton) repeatGroup.getChildAt(1)).setChecked(repeatable);

        // Each weekday number 1 to 7 checks its checkbox; other values are ignored and boxes are
        // never cleared here. The type group's child at the type's integer value is then checked,
        // so the child order must match that value.
        for (int i : activity.getDays()) {
            switch (i) {
                case (1):
                    ((CheckBox) rootView.findViewById(R.id.act_chk_day_1)).setChecked(true);
                    break;
                case (2):
                    ((CheckBox) rootView.findViewById(R.id.act_chk_day_2)).setChecked(true);
                    break;
                case (3):
                    ((CheckBox) rootView.findViewById(R.id.act_chk_day_3)).setChecked(true);
                    break;
                case (4):
                    ((CheckBox) rootView.findViewById(R.id.act_chk_day_4)).setChecked(true);
                    break;
                case (5):
                    ((CheckBox) rootView.findViewById(R.id.act_chk_day_5)).setChecked(true);
                    break;
                case (6):
                    ((CheckBox) rootView.findViewById(R.id.act_chk_day_6)).setChecked(true);
                    break;
                case (7):
                    ((CheckBox) rootView.findViewById(R.id.act_chk_day_7)).setChecked(true);
                    break;
            }
        }
        ((RadioButton) typeGroup.getChildAt(activity.getType().toInt())).setChecked(true);

    }

    void readFieldsIntoBean() {

        // New or ownerless activities are assigned to the session user before anything else is
        // copied.
        if (activity.getSvrNumber() == 0 || activity.getUserId() <= 0) {
            activity.setUserId(mainActivity.app.userSession.getUserbean().getId());
            activity.setUserName(mainActivity.app.userSession.getUserbean().getUserName());
            creatorText.setText(activity.getUserName());
        }

        activity.setName(titleInput.getText().toString());
        activity.setDescription(descriptionInput.getText().toString());
        activity.setRateLevel(ratingBar.getRating());
        activity.setStartPlace(((EditText) rootView.findViewById(R.id.act_edit_startGeo)).getText().toString());
        activity.setEndPlace(((EditText) rootView.findViewById(R.id.act_edit_endGeo)).getText().toString());

        // Empty or non-numeric distance and speed text leaves the bean's previous value unchanged.
        if (!TextUtils.isEmpty(distanceInput.getText()))
            try {
                activity.setDistance(Float.valueOf(distanceInput.getText().toString().trim()));
            } catch (NumberFormatException ex) {
            }
        if (!TextUtils.isEmpty(speedInput.getText()))
            try {
                activity.setAvSpeed(Float.valueOf(speedInput.getText().toString().trim()));
            } catch (NumberFormatException ex) {
            }
        activity.setRepeatable(repeatable);
        // Weekdays are rebuilt from the checkboxes, so the list ends up holding the checked days
        // in ascending order from 1 to 7.
        activity.getDays().clear();
        for (int i = 1; i < 8; i++) {
            switch (i) {
                case (1):
                    if (((CheckBox) rootView.findViewById(R.id.act_chk_day_1)).isChecked())
                        activity.getDays().add(i);
                    break;
                case (2):
                    if (((CheckBox) rootView.findViewById(R.id.act_chk_day_2)).isChecked())
                        activity.getDays().add(i);
                    break;
                case (3):
                    if (((CheckBox) rootView.findViewById(R.id.act_chk_day_3)).isChecked())
                        activity.getDays().add(i);
                    break;
                case (4):
                    if (((CheckBox) rootView.findViewById(R.id.act_chk_day_4)).isChecked())
                        activity.getDays().add(i);
                    break;
                case (5):
                    if (((CheckBox) rootView.findViewById(R.id.act_chk_day_5)).isChecked())
                        activity.getDays().add(i);
                    break;
                case (6):
                    if (((CheckBox) rootView.findViewById(R.id.act_chk_day_6)).isChecked())
                        activity.getDays().add(i);
                    break;
                case (7):
                    if (((CheckBox) rootView.findViewById(R.id.act_chk_day_7)).isChecked())
                        activity.getDays().add(i);
                    break;
            }
        }
    }

    void setFindResult() {
        // A found place counts only with latitude > 0. geoAddress and pickerViewId are cleared only
        // when the result is applied, so an unapplied result stays for the next resume.
        if (canEdit() && mainActivity.geoAddress != null
                && mainActivity.geoAddress.getLat() > 0 && mainActivity.pickerViewId != 0) {
            // Only the start and end pickers map to a field; txtid stays -1 for any other id and
            // nothing is applied.
            int txtid = -1;
            if (mainActivity.pickerViewId == R.id.act_txt_startGeo_picker) {
                txtid = R.id.act_edit_startGeo;
            } else if (mainActivity.pickerViewId == R.id.act_txt_endGeo_picker) {
                txtid = R.id.act_edit_endGeo;
            }
            // The city must be non-empty even after removing any "null" text, so a city of just
            // "null" is rejected.
            if (txtid != -1 && mainActivity.geoAddress != null
                    && !TextUtils.isEmpty(mainActivity.geoAddress.getCity())
                    && !TextUtils.isEmpty(mainActivity.geoAddress.getCity().replace("null", ""))) {
                EditText text = ((EditText) rootView.findViewById(txtid));
                if (text != null) {
                    text.setText(mainActivity.geoAddress.getName());
                    if (txtid == R.id.act_edit_startGeo) {
                        // The start place fills the start geo, the address link, the place name
                        // and the activity's own coordinates; the end place fills only the end geo
                        // fields and does not change those coordinates.
                        activity.setStartGeo(new GEO_bean(mainActivity.geoAddress));
                        activity.getStartGeo().setSharedAddressUrl(mainActivity.addressText);
                        activity.setStartAddressUrl(mainActivity.addressText);
                        activity.setStartAddress(mainActivity.geoAddress.getAddress());
                        activity.setStartPlace(mainActivity.geoAddress.getName());
                        activity.setLat(mainActivity.geoAddress.getLat());
                        activity.setLon(mainActivity.geoAddress.getLon());
                        setMapLink(R.id.act_txt_startGeo_map, R.id.act_txt_startGeo_share, mainActivity.addressText);
                    } else if (txtid == R.id.act_edit_endGeo) {
                        activity.setEndGeo(new GEO_bean(mainActivity.geoAddress));
                        activity.getEndGeo().setSharedAddressUrl(mainActivity.addressText);
                        activity.setEndAddressUrl(mainActivity.addressText);
                        activity.setEndAddress(mainActivity.geoAddress.getAddress());
                        activity.setEndPlace(mainActivity.geoAddress.getName());
                        setMapLink(R.id.act_txt_endGeo_map, R.id.act_txt_endGeo_share, activity.getEndAddressUrl());
                    }

                    mainActivity.geoAddress = null;
                    mainActivity.pickerViewId = 0;
                }
            }
        }
    }

    // new activities, the creator and admins may edit
    boolean canEdit() {
        // A null activity also counts as editable.
        return activity == null || activity.getSvrNumber() == 0 || activity.getUserId() == mainActivity.app.userSession.getUserbean().getId() || isAdmin();
    }

    void validInputs() {
        // Editability drives the pickers, submit button and inputs. The membership check is
        // started here, and its reply sets the join button.
        boolean status = canEdit();
        bannerImage.setEnabled(status);
        int vstate = (status ? View.VISIBLE : View.GONE);
        checkMembership(activity.getSvrNumber(), mainActivity.app.userSession.getUserbean().getId());

        startPicker.setVisibility(vstate);
        endPicker.setVisibility(vstate);
        submitButton.setVisibility(vstate);
        submitButton.setEnabled(status);


        // Saving a draft is only offered before upload; submit reads update once a server number
        // exists.
        saveButton.setEnabled(activity.getSvrNumber() == 0);
        saveButton.setVisibility(activity.getSvrNumber() == 0 ? View.VISIBLE : View.GONE);

        submitButton.setText(activity.getSvrNumber() > 0 ? R.string.act_update : R.string.act_submit);

        titleInput.setEnabled(status);
        endPlaceInput.setEnabled(status);
        startPlaceInput.setEnabled(status);
        descriptionInput.setEnabled(status);
        ratingBar.setEnabled(status);
        startTimeInput.setEnabled(status);
        endTimeInput.setEnabled(status);
        distanceInput.setEnabled(status);
        speedInput.setEnabled(status);

        repeatGroup.setEnabled(status);
        for (int i = 0; i < repeatGroup.getChildCount(); i++) {
            repeatGroup.getChildAt(i).setEnabled(status);
        }

        for (int i = 0; i < typeGroup.getChildCount(); i++) {
            typeGroup.getChildAt(i).setEnabled(status);
        }

        // Join and share make sense only for uploaded activities, so both are hidden until a
        // server number exists.
        boolean creatorVisible = activity.getSvrNumber() > 0;
        vstate = (creatorVisible ? View.VISIBLE : View.GONE);
        joinButton.setVisibility(vstate);
        shareButton.setVisibility(vstate);
    }

    void setMapLink(int mapViewId, int shareViewId, String mapUrl) {
        TextView txtmap = (TextView) rootView.findViewById(mapViewId);
        TextView txtshare = (TextView) rootView.findViewById(shareViewId);
        // The share link starts hidden and is shown only when a usable map URL exists; an empty
        // URL or the text "null" leaves the map text as it was.
        txtshare.setVisibility(View.GONE);
        if (!(TextUtils.isEmpty(mapUrl) || mapUrl.equalsIgnoreCase("null"))) {
            String formatter = "\n<a href='%s'>地图</a>";
            String urlified = String.format(formatter, mapUrl);
            CharSequence descTxt = Html.fromHtml(urlified);
            txtmap.setText(descTxt);
            txtmap.setMovementMethod(LinkMovementMethod.getInstance());
            txtshare.setVisibility(View.VISIBLE);
        }
    }

    // repeatable activities need weekdays; single ones need a future start before the end
    boolean validateDates() {

        // sd and ed are read before a repeatable activity's empty start date is set to now, so the
        // check below still sees sd as 0.
        long sd = activity.getStartDate();
        long ed = activity.getEndDate();

        if (activity.isRepeatable() && sd == 0) {
            activity.setStartDate(System.currentTimeMillis());
        }

        // Parsed as repeatable-with-days OR ((uploaded OR future start) AND start before end).
        // Example: a new single activity starting an hour from now and ending three hours from now
        // passes. A new repeatable one with no days and a zero start fails, because 0 is not after
        // now.
        boolean bResult = (activity.isRepeatable() && activity.getDays().size() > 0)
                || (activity.getSvrNumber() > 0 || (sd > System.currentTimeMillis())) && sd < ed;

        if (!bResult) {
            // The message follows the first failed rule. A past start on a new activity moves the
            // old time into a red hint and clears the text; otherwise an end not after the start
            // is marked the same way.
            if (activity.isRepeatable()) {
                showNoticeAndToast("请设置活动周期数据");
            } else if (activity.getSvrNumber() == 0 && sd < System.currentTimeMillis()) {
                if (sd > 0) {
                    ((EditText) rootView.findViewById(R.id.act_edit_starttime)).setText("");
                    ((EditText) rootView.findViewById(R.id.act_edit_starttime)).setHint(AppUtils.getFormatedTime(sd));
                    ((EditText) rootView.findViewById(R.id.act_edit_starttime)).setHintTextColor(Color.RED);
                }
                showNoticeAndToast("请输入正确的活动开始时间");
            } else if (sd >= ed) {
                ((EditText) rootView.findViewById(R.id.act_edit_endtime)).setText("");
                ((EditText) rootView.findViewById(R.id.act_edit_endtime)).setHint(AppUtils.getFormatedTime(ed));
                ((EditText) rootView.findViewById(R.id.act_edit_endtime)).setHintTextColor(Color.RED);
                showNoticeAndToast("请输入正确的活动结束时间");
            }
        }

        return bResult;
    }


    @Override
    void submitTrack() {
        // Widget values are copied into the bean first because checkInputs validates the bean, not
        // the widgets. A valid bean is saved as a draft before it is posted.
        readFieldsIntoBean();
        if (checkInputs()) {
            saveTrack();
            submitActivity();
        }
    }

    void submitActivity() {
        postJson(AppUtils.getGsonString(activity), RestMethods.ACT_P_IMPORT);
    }

    @Override
    boolean checkInputs() {
        boolean result = false;
        // Checks stop at the first failure: login, then title, start place and description. Only
        // when all pass are the dates validated.
        if (activity.getUserId() <= 0) {
            mainActivity.showLogin();
        } else if (TextUtils.isEmpty(activity.getName().trim())) {
            this.titleInput.setHintTextColor(Color.RED);
            titleInput.setSelected(true);
            showNoticeAndToast("请输入活动标题");
        } else if (TextUtils.isEmpty(activity.getStartPlace())) {
            ((EditText) rootView.findViewById(R.id.act_edit_startGeo)).setHintTextColor(Color.RED);
            showNoticeAndToast("请设置活动起始地点");
        } else if (TextUtils.isEmpty(activity.getDescription().trim())) {
            this.descriptionInput.setHintTextColor(Color.RED);
            showNoticeAndToast("请输入活动须知信息");
        } else {
            // The fields are checked again with trimming; because of && short-circuiting,
            // validateDates, which may edit the inputs and show notices, runs only when all three
            // are non-empty.
            result = !(TextUtils.isEmpty(activity.getName().toString().trim()) ||
                    TextUtils.isEmpty(activity.getStartPlace().toString().trim()) ||
                    TextUtils.isEmpty(activity.getDescription().toString().trim())) && validateDates();
        }
        return result;
    }

    @Override
    void saveTrack() {
        readFieldsIntoBean();
        persistDraft();
    }

    void persistDraft() {
        saveActivity(activity);
        showNotes("已保存草稿", false);
    }

    void loadDraft() {
        try {
            // The draft is stored under ids 0 and 0. On a parse or IO error the current bean is
            // kept.
            activity = loadActivity(0, 0);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    void joinTrack() {
        int userId = mainActivity.app.userSession.getUserbean().getId();
        int actId = activity.getSvrNumber();
        String userName = mainActivity.app.userSession.getUserbean().getUserName();
        // The join button's label holds the membership state: with the join label a join request
        // is sent, otherwise a leave request.
        String rest = RestMethods.ACT_P_DEL_MEMBER;

        if (joinButton.getText().toString().equalsIgnoreCase(getResources().getString(R.string.act_join))) {
            rest = RestMethods.ACT_P_ADD_MEMBER;
        }

        sendMemberRequest(actId, activity.getName(), activity.getUserId(), userId, userName, rest);
    }

    @Override
    void setShareTitleVisible(int userId) {
        // Sends a leave request for the given user id on behalf of this activity.
        sendMemberRequest(activity.getSvrNumber(), activity.getName(), activity.getUserId(), userId, mainActivity.app.userSession.getUserbean().getUserName(), RestMethods.ACT_P_DEL_MEMBER);
    }

    @Override
    void handleSuccess(String method, JSONObject resp, String msg) throws JSONException {
        logCookies();
        if (resp != null) {
            // The reply's state code sets the join button to leave when done, or pending and
            // disabled when in progress; the share prompt is then opened.
            if (method.equalsIgnoreCase(RestMethods.ACT_P_ADD_MEMBER)
                    || method.equalsIgnoreCase(RestMethods.GRP_P_ADD_MEMBER)) {
                if (resp != null && resp.has(AppConfig.SIGN_KEY_SIMPLE)) {
                    ProgressState defaultState = ProgressState.NORMAL;
                    ProgressState optype = ProgressState.valueOf(Integer.valueOf(resp.getString(AppConfig.SIGN_KEY_SIMPLE)));

                    if (optype == ProgressState.DONE) {
                        joinButton.setText(R.string.act_left);
                    } else if (optype == ProgressState.INPROGRESS) {
                        joinButton.setText(R.string.act_joinInprogress);
                        joinButton.setEnabled(false);
                    } else if (optype == ProgressState.NORMAL) {

                    }

                    onShare();
                }
                showNoticeAndToast(msg);
            } else if (method.equalsIgnoreCase(RestMethods.ACT_P_DEL_MEMBER)
                    || method.equalsIgnoreCase(RestMethods.GRP_P_DEL_MEMBER)) {
                // The delete reply holds a boolean string; on true the button reverts to join, and
                // either way the server message is shown.
                if (Boolean.valueOf(resp.getString(AppConfig.SIGN_KEY_SIMPLE))) {
                    showNoticeAndToast(msg);
                    if(joinButton != null){
                        joinButton.setText(R.string.act_join);
                    }
                } else {
                    showNoticeAndToast(msg);
                }
            } else if (method.equalsIgnoreCase(RestMethods.ACT_P_IMPORT)) {
                // A positive server number marks a successful upload. When it differs from the
                // bean's, this was the first upload: the creator is added as a member, the
                // numbered bean is saved locally, a local album image is uploaded, and the UI is
                // refreshed. A matching number is a plain update and only shows the message.
                int svrNo = resp.getInt("svrNumber");
                if (svrNo > 0) {
                    activity.setLastupdated(resp.getInt("lastupdated"));
                    if (activity.getSvrNumber() != svrNo) {
                        activity.setSvrNumber(svrNo);
                        sendMemberRequest(svrNo, activity.getName(), activity.getUserId(), mainActivity.app.userSession.getUserbean().getId(), mainActivity.app.userSession.getUserbean().getUserName(), RestMethods.ACT_P_ADD_MEMBER);
                        saveActivity(activity);
                        if (!TextUtils.isEmpty(activity.getAlbum())) {
                            attachMedia(activity.getAlbum(), 0, null, null);
                        }
                        onImported(svrNo);
                    } else {

                        showNoticeAndToast(msg);
                    }
                }
            } else if (method.equalsIgnoreCase(RestMethods.ACT_P_UPDATE_ROODBOOK)) {
                if (Boolean.valueOf(resp.getString(AppConfig.SIGN_KEY_SIMPLE))) {
                    showNoticeAndToast(msg);
                } else {
                    showNoticeAndToast(msg);
                }
            }
        }
    }

    @Override
    void onShare() {
        // The shared link uses the category's lower-case name and the sub-category id as its
        // query. category indexes ContentCategory.values(), so it must equal the enum's ordinal
        // position.
        String title = subCateName;
        String content = "欢迎加入" + (activity != null ? "活动" : "队伍") + "，约吗？";
        Bitmap thumb = AppUtils.getBitmapFromView(bannerImage);
        String contentType = ContentCategory.values()[category].toString();
        String uri = String.format("%slist?%s=%s", "https://www.app-server.example/", contentType.toLowerCase(), subCate);
        MobclickAgent.onEvent(mainActivity, "shareObj-" + contentType);
        LogHolder.getLogger().d("com.elderix", "url is:" + uri + ", sharecontent is " + content + ",title is " + this.title);
        mainActivity.doShare(title, content, "", thumb, uri);
    }

    void updateJoinButton(JSONObject resp) throws JSONException {
        // Replies without the state key leave the button unchanged. Otherwise DONE gives leave,
        // INPROGRESS gives pending and disables the button, and any other state gives join and
        // enables it.
        if (resp != null && resp.has(AppConfig.SIGN_KEY_SIMPLE)) {
            ProgressState defaultState = ProgressState.NORMAL;
            ProgressState optype = ProgressState.valueOf(Integer.valueOf(resp.getString(AppConfig.SIGN_KEY_SIMPLE)));

            int res = R.string.act_join;// 默认值
            if (optype == ProgressState.DONE) {
                res = R.string.act_left;
            } else if (optype == ProgressState.INPROGRESS) {
                res = R.string.act_joinInprogress;
            }
            joinButton.setEnabled(optype != ProgressState.INPROGRESS);
            joinButton.setText(res);
        }
    }

    void checkMembership(int actId, int userId) {
        // Skipped for new activities or when no user id is set; the reply is handled in
        // handleApiResponse.
        if (actId > 0 && userId > 0) {
            RequestParams params = new RequestParams();
            params.add("actId", String.valueOf(actId));
            params.add("userId", String.valueOf(userId));
            requestWithParams(params, RestMethods.ACT_G_IS_MEMBER_HAS_ACT, true);
        }
    }

    @Override
    void handleApiResponse(String method, JSONObject resp, String msg) throws JSONException, NullPointerException, AppException {
        // The base class handles the reply first; membership replies for activities and groups
        // then update the join button.
        super.handleApiResponse(method, resp, msg);
        if (method.equalsIgnoreCase(RestMethods.ACT_G_IS_MEMBER_HAS_ACT)) {
            updateJoinButton(resp);
        } else if (method.equalsIgnoreCase(RestMethods.GRP_G_IS_MEMBER_HAS_GRP)) {
            updateJoinButton(resp);
        }
    }

    void onImported(int svrNo) {
        // Refreshes the form after the first upload: serial number, editability (which hides save
        // and starts the membership check), fields, map, then the share prompt.
        serialText.setText("" + svrNo);
        showNoticeAndToast("上传成功！云编号：" + svrNo);
        mainActivity.updateActionBarTitle(title);
        validInputs();
        fillFields();
        updateNoteVisibility();
        onShare();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void attachMedia(String pathTo, long trackSvrNumber, Waypoint currentWpt, MediaType type) {
        // Uploaded activities upload the image and get the server path back in onMediaUploaded.
        // New ones only keep the local path in the album, and it is uploaded after import.
        if (activity.getSvrNumber() > 0) {
            Media md = new Media();
            md.setTrackSvrNumber(activity.getSvrNumber());
            md.setUri(pathTo);
            md.setType(MediaType.PIC);
            md.setSvrUri(activity.getAlbum());
            try {
                super.uploadMedia(md, RestMethods.ACT_P_UPLOAD_ALBUM);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                showNoticeAndToast("图片上传失败！");
            } catch (JSONException e) {
                e.printStackTrace();
                showNoticeAndToast("图片上传失败！");
            }
        } else {
            imageLoader.DisplayImage(pathTo, bannerImage);
            activity.setAlbum(pathTo);
        }
    }


    @Override
    void onMediaUploaded(JSONObject jo) {
        showNoticeAndToast("图片上传成功！");
        if (jo != null) {
            try {
                if (activity != null) {
                    // The server-relative path replaces the album, and the banner is reloaded from
                    // the server base address.
                    activity.setAlbum(jo.getString("svrUri"));
                }
                imageLoader.DisplayImage("https://www.app-server.example/" + jo.getString("svrUri"), bannerImage);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set again because it can change after import. A place picked in the finder
        // is applied before validInputs sets which controls are enabled.
        mainActivity.updateActionBarTitle(title);
        setFindResult();
        validInputs();
    }

    @Override
    void showQrCode() {
        // Only uploaded activities get a QR code. It carries the server id, owner, name and the
        // add-member method, so scanning it can request to join.
        if (activity.getSvrNumber() > 0) {
            JSONObject json = new JSONObject();
            try {
                json.put(AppConfig.EXTRA_SERVER_ID, String.valueOf(activity.getSvrNumber()));
                json.put("ownerId", String.valueOf(activity.getUserId()));
                json.put("svrName", activity.getName());
                json.put(AppConfig.EXTRA_REST_METHOD, RestMethods.ACT_P_ADD_MEMBER);
                json.put(AppConfig.EXTRA_QCODE_DESC, activity.getName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mainActivity.showQcode(json.toString());
        }
    }

    @Override
    void onShareGeoClicked(int id) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        String url;
        // The start share link sends the start address URL; any other id sends the end one.
        if (id == R.id.act_txt_startGeo_share) {
            url = activity.getStartAddressUrl();
        } else {
            url = activity.getEndAddressUrl();
        }

        String s = (id == R.id.act_txt_startGeo_share) ? activity.getStartPlace() : activity.getEndPlace();
        String title = activity.getName() + "【活动地址】" + s;

        // The place title and the URL are joined with no separator.
        sendIntent.putExtra(Intent.EXTRA_TEXT, title + url);

        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, title));
    }

    @Override
    public boolean isShowBottomTabs() {
        return false;
    }

}
