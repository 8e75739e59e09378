/*
 * Shows one user's profile and, when allowed, lets it be edited and sent to the server, including
 * the avatar picture and the home location. The user is held in currentUser, taken from
 * newInstance or setCurrentUser, or read back from the saved state as JSON. The
 * GroupDetailFragment superclass runs the flow and calls back into it: bindEndViews finds the
 * views, fillFields copies the user into them, validInputs sets what may be edited, checkInputs
 * and readFieldsIntoBean check the fields and copy them back, and submitActivity posts the user as
 * JSON. Server replies come back through handleApiResponse, handleSuccess and onMediaUploaded, and
 * a location picked on the map comes back through setFindResult.
 */
package com.elderix.mb.android.ui.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.R;
import com.elderix.mb.android.beans.basic.GEO_bean;
import com.elderix.mb.android.beans.basic.Media;
import com.elderix.mb.android.beans.basic.User_bean;
import com.elderix.mb.android.beans.basic.Waypoint;
import com.elderix.mb.android.utils.AppUtils;
import com.elderix.mb.android.utils.image.QroundimageView;
import com.elderix.mb.android.utils.server.RestMethods;
import com.umeng.analytics.MobclickAgent;

import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppException;
import unnamed.ContentCategory;
import unnamed.LogHolder;
import unnamed.MediaType;

/**
 * 注册用户/更新用户资料
 */
public class UserDetailFragment extends GroupDetailFragment {

    @Override
    public void setFTag() {
        // Sets pageName to the same string that getFTag returns.
        pageName = "com.elderix.UserDetails";
    }

    public static String getFTag() {
        return "com.elderix.UserDetails";
    }

    /**
     * currentUser is a plain field, not a fragment argument, kept in the saved state when the
     * fragment is recreated. It must be set here or through setCurrentUser before onCreateView.
     */
    public static UserDetailFragment newInstance(User_bean user) {
        UserDetailFragment f = new UserDetailFragment();
        f.currentUser = user;
        return f;
    }

    public static UserDetailFragment newInstance() {
        UserDetailFragment f = new UserDetailFragment();
        return f;
    }


    public void setCurrentUser(User_bean currentUser) {
        this.currentUser = currentUser;
    }

    /**
     * Shared by nearly every callback below; most of them dereference it without a null check, so
     * it must be set before the views are filled.
     */
    private User_bean currentUser;
    //其他个性化字段
    EditText mailboxEdit, scoreEdit;
    TextView accountText;
    QroundimageView avatarView;
    private Button logoutButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        category = ContentCategory.USER.toInt();
        // An instance built by the system on recreation has no user, so the one stored by
        // onSaveInstanceState is restored here.
        if (currentUser == null) {
            currentUser = savedUser(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveUser(outState, currentUser);
    }

    /** The user that saveUser put in a saved state, or null. */
    static User_bean savedUser(Bundle state) {
        // A null bundle or a missing key both give null; otherwise the JSON is parsed back into a
        // User_bean with Gson.
        String json = state == null ? null : state.getString("currentUser");
        return json == null ? null : (User_bean) AppUtils.getGsonObject(json, User_bean.class);
    }

    static void saveUser(Bundle outState, User_bean user) {
        // A null user writes nothing, so savedUser later returns null for that state.
        if (user != null) {
            outState.putString("currentUser", AppUtils.getGsonString(user));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.user_detail_edit, container, false);
        initViews();
        // Title is the own-profile text only when the user has a positive id equal to the session
        // user's id; otherwise the user-detail string plus a full-width bar and the user name, or
        // with no suffix when there is no user.
        title = currentUser != null && currentUser.getId() > 0 && currentUser.getId() == mainActivity.app.userSession.getUserbean().getId() ? "我的信息" : getResources().getString(R.string.frg_userdetail) + (currentUser == null ? "" : '｜' + currentUser.getUserName());
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void initViews() {
        super.initViews();
        logoutButton = (Button) rootView.findViewById(R.id.usr_btn_logout);
        // The logout button shares the superclass click listener, which tells the buttons apart.
        logoutButton.setOnClickListener(buttonClickListener);
    }

    @Override
    void bindEndViews() {
        accountText = (TextView) rootView.findViewById(R.id.user_account);
        mailboxEdit = (EditText) rootView.findViewById(R.id.user_mailbox);
        scoreEdit = (EditText) rootView.findViewById(R.id.act_edit_score);
        avatarView = (QroundimageView) rootView.findViewById(R.id.user_abulm);
        avatarView.setOnClickListener(buttonClickListener);
        addressView = (TextView) rootView.findViewById(R.id.act_edit_startGeo);
        regTimeView = (TextView) rootView.findViewById(R.id.act_edit_starttime);
        idView = (TextView) rootView.findViewById(R.id.act_textview_svrNo);
        // lockedField is the same view as regTimeView and is always disabled in validInputs.
        lockedField = rootView.findViewById(R.id.act_edit_starttime);
        spareButton = (Button) rootView.findViewById(R.id.usr_btn_spare);
    }

    @Override
    void loadActivityState() {
        // With no user the views keep their layout defaults.
        if (currentUser != null) {
            fillFields();
        }
    }

    @Override
    void readFieldsIntoBean() {
        // A user with id 0 has not been saved on the server, so none of the fields are copied into
        // it.
        if (currentUser == null || currentUser.getId() == 0) {
            return;
        }
        currentUser.setUserDesc(descriptionInput.getText().toString());
        currentUser.setMail(mailboxEdit.getText().toString());
        // The old score is kept when the box is blank or not a number; for example "abc" leaves a
        // score of 42 at 42.
        int score = currentUser.getScore();
        if (!TextUtils.isEmpty(scoreEdit.getText().toString())) {
            try {
                score = Integer.valueOf(scoreEdit.getText().toString());
            } catch (Exception ignored) {
            }
        }
        currentUser.setScore(score);
        if (currentUser.getId() == mainActivity.app.userSession.getUserbean().getId()) {
            // Editing your own profile resets the expiry value to the default.
            currentUser.setQqExprires(AppConfig.DEFAULT_EXPIRES_IN);
        } else {
            // When another user's profile is edited outside admin mode, the bean's id is replaced
            // with the session user's id before it is sent.
            if (!AppConfig.ADMIN_MODE) {
                currentUser.setId(mainActivity.app.userSession.getUserbean().getId());
            }
        }
    }

    @Override
    void fillFields() {
        category = ContentCategory.USER.toInt();
        subCate = currentUser.getId();
        subCateName = currentUser.getUserName();
        accountText.setText(currentUser.getUserName());
        if (currentUser.getGeo() != null) {
            // The map and share links and the address text are filled only when the user has a geo
            // record.
            setMapLink(R.id.act_txt_startGeo_map, R.id.act_txt_startGeo_share, currentUser.getGeo().getSharedAddressUrl());
            addressView.setText((TextUtils.isEmpty(currentUser.getGeo().getCityName()) ? "" : currentUser.getGeo().getCityName())
                    + (TextUtils.isEmpty(currentUser.getGeo().getDistrictName()) ? "" : currentUser.getGeo().getDistrictName()));
        }
        mailboxEdit.setText(currentUser.getMail());
        descriptionInput.setText(currentUser.getUserDesc());
        regTimeView.setText(AppUtils.getFormatedTime(currentUser.getRegtime()));
        // Distance is divided by 1000 and shown with one decimal, so 12345 becomes "12.3".
        distanceInput.setText(String.format("%.1f", currentUser.getDistance() / 1000.0f));
        scoreEdit.setText("" + currentUser.getScore());
        String imgUrl = AppUtils.getUserAlbum(currentUser);
        if (!TextUtils.isEmpty(imgUrl)) {
            imageLoader.DisplayImage(imgUrl, avatarView);
        }
        // A user with an id of zero or less shows an empty id field.
        idView.setText(currentUser.getId() > 0 ? ("" + currentUser.getId()) : "");
        subCateName = currentUser.getUserName();
    }

    @Override
    void validInputs() {
        boolean canEdit = canEdit();
        // One flag drives the save and submit buttons, the address, the description and the logout
        // button.
        int visible = canEdit ? View.VISIBLE : View.GONE;
        saveButton.setVisibility(visible); //保存草稿
        submitButton.setVisibility(visible);//编辑用户
        submitButton.setEnabled(canEdit);
        joinButton.setVisibility(View.GONE);
        submitButton.setText(R.string.act_submit);
        addressView.setEnabled(canEdit);
        descriptionInput.setEnabled(canEdit);
        // The mailbox can be edited only while it is empty (after trimming), so once an address is
        // set it stays read-only in this screen.
        mailboxEdit.setEnabled(canEdit && (TextUtils.isEmpty(mailboxEdit.getText().toString().trim())));
        spareButton.setVisibility(View.GONE);
        // The score is editable only in admin mode, whoever owns the profile.
        scoreEdit.setEnabled(AppConfig.ADMIN_MODE);
        lockedField.setEnabled(false);
        avatarView.setEnabled(canEdit() || AppConfig.ADMIN_MODE);
        logoutButton.setVisibility(canEdit ? View.VISIBLE : View.GONE);
    }

    @Override
    boolean checkInputs() {
        boolean result = true;
        // Returns false, shows a note and marks the field in red when AppUtils.validate rejects
        // the mailbox text.
        if (!AppUtils.validate(mailboxEdit.getText().toString())) {
            showNotes("请输入正确的邮箱", true);
            mailboxEdit.setHintTextColor(Color.RED);
            mailboxEdit.setSelected(true);
            result = false;
        }
        return result;
    }


    @Override
    void submitActivity() {
        // Posts the whole user bean as JSON, so readFieldsIntoBean has to have copied the fields
        // first.
        postJson(AppUtils.getGsonString(currentUser), RestMethods.USER_P_UPDATE);
    }

    @Override
    void persistDraft() {
        //空实现
    }

    @Override
    void joinTrack() {
    } //空实现

    @Override
    void setFinderCoordinates(int lastStatus) {
        /*
         * currentLat/currentLng设置后，等地图显示后，点击坐标，获取地址并反显到输入框后,
         * setFindResult()根据pickerViewId 设置相关地址，再
         * mainActivity.pickerViewId重置
         */
        if (currentUser.getLat() > 0 && currentUser.getLon() > 0) {
            if (lastStatus == R.id.act_txt_startGeo_picker) {
                mainActivity.currentLat = currentUser.getLat();
                mainActivity.currentLng = currentUser.getLon();
            }
        }
    }

    @Override
    boolean canEdit() {
        // True for the session user's own profile or for an admin; false when there is no user and
        // the caller is not an admin.
        return (currentUser != null && currentUser.getId() == mainActivity.app.userSession.getUserbean().getId()) || isAdmin();
    }

    @Override
    void setFindResult() {
        // Only the start-location picker is handled; any other picker id gives -1 and returns
        // without change.
        int txtid = mainActivity.pickerViewId == R.id.act_txt_startGeo_picker ? R.id.act_edit_startGeo : -1;
        // A city that is empty or made only of "null" text, such as "null", counts as no result.
        if (mainActivity.geoAddress == null || TextUtils.isEmpty(mainActivity.geoAddress.getCity()) || TextUtils.isEmpty(mainActivity.geoAddress.getCity().replace("null", "")) || txtid == -1)
            return;
        EditText txt = (EditText) rootView.findViewById(txtid);
        if (txt != null) {
            txt.setText(mainActivity.geoAddress.getCity() + mainActivity.geoAddress.getDistrict());
            if (txtid == R.id.act_edit_startGeo) {
                // A new GEO_bean replaces the old one, so the shared link and name are set again
                // on it right after.
                currentUser.setGeo(new GEO_bean(mainActivity.geoAddress));
                if (currentUser.getGeo() != null) {
                    currentUser.getGeo().setSharedAddressUrl(mainActivity.addressText);
                    currentUser.getGeo().setName(mainActivity.geoAddress.getCity() + mainActivity.geoAddress.getDistrict());
                    setMapLink(R.id.act_txt_startGeo_map, R.id.act_txt_startGeo_share, mainActivity.addressText);
                }
                currentUser.setLat(mainActivity.geoAddress.getLat());
                currentUser.setLon(mainActivity.geoAddress.getLon());
            }
            // Clearing the picked address and picker id makes the result apply once; they are kept
            // when the text view is not found.
            mainActivity.geoAddress = null;
            mainActivity.pickerViewId = 0;
        }
    }

    @Override
    void onShareGeoClicked(int resId) {
        if (currentUser.getGeo() == null) return;
        // Nothing is shared when the user has no shared address link.
        if (!TextUtils.isEmpty(currentUser.getGeo().getSharedAddressUrl())) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            String shareContent = currentUser.getGeo().getSharedAddressUrl();
            String title = addressView.getText().toString();
            title = String.format("【%s】 %s", currentUser.getUserName(), title);
            // Only the share link id adds the text; any other id opens the chooser with no text.
            if (resId == R.id.act_txt_startGeo_share) {
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
            }
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, title));
        }
    }


    @Override
    void handleApiResponse(String method, JSONObject response, String info) throws JSONException, NullPointerException, AppException {
        if (method.equalsIgnoreCase(RestMethods.USER_G_FIND_BY_ID)) {
            // A lookup by id, the method that showQrCode puts into the code, replaces the whole
            // user and fills the views again.
            currentUser = (User_bean) AppUtils.getGsonObject(response.toString(), User_bean.class);
            fillFields();
        } else {
            super.handleApiResponse(method, response, info);
        }
    }

    @Override
    void handleSuccess(String method, JSONObject jResponse, String info) throws JSONException {
        super.handleSuccess(method, jResponse, info);
        // The toast is shown only for the user update call, after the superclass has handled the
        // reply.
        if (method.equalsIgnoreCase(RestMethods.USER_P_UPDATE)) {
            showNoticeAndToast(info);
        }
    }

    @Override
    void showUserHome(User_bean user) {
        fillFields();
    }

    @Override
    protected void attachMedia(String filePath, long mfileSize, Waypoint wpoint, MediaType mdType) {
        // A user that is already on the server uploads the picture now; otherwise only the local
        // path is kept as the album.
        if (currentUser.getId() > 0) {
            Media md = new Media();
            md.setTrackSvrNumber(currentUser.getId());
            md.setUri(filePath);
            // The media type is always PIC, whatever mdType is passed.
            md.setType(MediaType.PIC);
            md.setSvrUri(currentUser.getAlbum());
            // The global screen size is set to 128 only for this upload and set back to the
            // previous value afterwards, so later uploads use the old size again.
            int tmp = AppConfig.DEFAULT_SCREEN_DIM;
            try {
                AppConfig.DEFAULT_SCREEN_DIM = 128;
                super.uploadMedia(md, RestMethods.USER_P_UPLOAD_ALBUM);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                showNotes("图片上传失败", true);
            } catch (JSONException e) {
                e.printStackTrace();
                showNotes("图片上传失败", true);
            }
            AppConfig.DEFAULT_SCREEN_DIM = tmp;
        } else {
            currentUser.setAlbum(filePath);
        }
    }

    @Override
    void onMediaUploaded(JSONObject jo) {
        showNoticeAndToast("图片上传成功！");
        if (null != jo) {
            try {
                if (currentUser != null) {
                    // The server path in svrUri becomes the album; for your own profile the
                    // session bean and stored preferences are updated too.
                    currentUser.setAlbum(jo.getString("svrUri"));
                    if (currentUser.getId() == mainActivity.app.userSession.getUserbean().getId()) {
                        mainActivity.app.userSession.getUserbean().setAlbum(currentUser.getAlbum());
                        mainActivity.app.updateUserPref(currentUser);
                    }
                }
                imageLoader.DisplayImage("https://www.sportsite.example/" + jo.getString("svrUri"), avatarView);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    void onShare() {
        // Totals above 100 in distance units use a title with the kilometre text shown on screen;
        // smaller totals use an invitation title.
        String shareTitle = currentUser.getDistance() > 100f ? "共运动了" + distanceInput.getText() + "公里" : "和我一起运动吧";
        String shareContent = "约吗？\n" + subCateName;
        Bitmap icon = AppUtils.getBitmapFromView(avatarView);
        // The event name uses the ContentCategory constant at index category.
        MobclickAgent.onEvent(mainActivity, "shareObj-" + ContentCategory.values()[category]);
        LogHolder.getLogger().d("com.elderix", " sharecontent is " + shareContent + ",title is " + title);
        mainActivity.doShare(shareTitle, shareContent, "", icon, "https://www.sportsite.example/list?user=" + currentUser.getId());
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    void showQrCode() {
        // No code is shown for a user without a server id.
        if (currentUser.getId() > 0) {
            JSONObject extras = new JSONObject();
            try {
                // The extras carry the user id, name and the lookup-by-id method, so a scanned
                // code can load this user again.
                extras.put(AppConfig.EXTRA_SERVER_ID, String.valueOf(currentUser.getId()));
                extras.put("ownerId", String.valueOf(currentUser.getId()));
                extras.put("svrName", currentUser.getUserName());
                extras.put(AppConfig.EXTRA_REST_METHOD, RestMethods.USER_G_FIND_BY_ID);
                extras.put(AppConfig.EXTRA_QCODE_DESC, currentUser.getUserName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mainActivity.showQcode(extras.toString());
        }
    }


}
