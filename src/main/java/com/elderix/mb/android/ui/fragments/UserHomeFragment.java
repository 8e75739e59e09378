/*
 * Shows one user's home page: a header with name, calories, total distance, distance from the
 * default location and region, above five tabs of lists about that user. The user is held in
 * currentUser, from newInstance, setCurrentUser or the saved state, and the saving and restoring
 * is shared with UserDetailFragment. The GroupHomeFragment superclass runs the tabs and queries
 * and calls back here to bind views, fill the header, set mode flags for the chosen tab and build
 * request parameters that tie each query to this user's id.
 */
package com.elderix.mb.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.R;
import com.elderix.mb.android.beans.basic.User_bean;
import com.elderix.mb.android.utils.AppUtils;

import unnamed.ContentCategory;
import com.loopj.android.http.RequestParams;

/**
 * 用户主页
 */
public class UserHomeFragment extends GroupHomeFragment {

    @Override
    public void setFTag() {
        // Sets pageName to the same string that getFTag returns.
        pageName = "com.elderix.UserHome";
    }

    public static String getFTag() {
        return "com.elderix.UserHome";
    }

    /**
     * currentUser must be set here or through setCurrentUser before onCreateView, which
     * dereferences it. It is kept in the saved state when the fragment is recreated.
     */
    public static UserHomeFragment newInstance(User_bean user) {
        UserHomeFragment f = new UserHomeFragment();
        f.currentUser = user;
        return f;
    }


    public static UserHomeFragment newInstance() {
        UserHomeFragment f = new UserHomeFragment();
        return f;
    }

    public void setCurrentUser(User_bean user) {
        currentUser = user;
    }

    private TextView nameView, calorieView, totalDistanceView, farawayView, serialView;
    private User_bean currentUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (currentUser == null) {
            // Restores the user that onSaveInstanceState wrote, using the same key and JSON form
            // as UserDetailFragment.
            currentUser = UserDetailFragment.savedUser(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        UserDetailFragment.saveUser(outState, currentUser);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.user_home, container, false);
        initViews();
        // Own-profile text when the user has a positive id equal to the session user's id;
        // otherwise the user-detail string, a full-width bar and the name.
        title = currentUser.getId() > 0 && currentUser.getId() == mainActivity.app.userSession.getUserbean().getId() ? "我的信息" : getResources().getString(R.string.frg_userdetail) + '｜' + currentUser.getUserName();
        return rootView;
    }

    @Override
    void bindEndViews() {
        nameView = (TextView) rootView.findViewById(R.id.usr_name);
        calorieView = (TextView) rootView.findViewById(R.id.usr_calorie);
        totalDistanceView = (TextView) rootView.findViewById(R.id.usr_dist);
        farawayView = (TextView) rootView.findViewById(R.id.usr_faraway);
        serialView = (TextView) rootView.findViewById(R.id.usr_svrno);
    }

    @Override
    void loadActivityState() {
        if (currentUser != null) {
            fillFields();
        }
    }

    /**
     * The add order fixes the tab positions: bbs, share, activity, group, live. Hint values 0 to 4
     * in updateForActivity follow this order.
     */
    @Override
    void addTabsToHost() {
        tabHost.addTab(bbsTab);
        tabHost.addTab(shareTab);
        tabHost.addTab(activityTab);
        tabHost.addTab(groupTab);
        tabHost.addTab(spareTabSpecF);
    }

    @Override
    void updateForActivity(int hint) {
        // Sets exactly one flag for hints 0 to 4, in the tab order above; any other hint clears
        // all five.
        noteMode = hint == 0; //查询评论信息
        groupMode = hint == 3;
        activityMode = hint == 2;
        clickBusy = hint == 1;
        myTracksOnly = hint == 4; //查询自己的trip
    }

    @Override
    void showHeadDetail() {
        // Tapping the header opens the detail page for this same user.
        mainActivity.showUserDetails(currentUser);
    }

    @Override
    void fillFields() {
        category = ContentCategory.USER.toInt();
        subCate = currentUser.getId();
        subCateName = currentUser.getUserName();
        cateOwnerId = currentUser.getId();
        nameView.setText(currentUser.getUserName());
        // Calories have no decimals; distance is divided by 1000 and rounded, so 12600 shows as
        // "13".
        calorieView.setText(String.format("%.0f", currentUser.getCalorie()));
        totalDistanceView.setText(String.format("%.0f", currentUser.getDistance() / 1000.0f));
        // Straight-line distance in kilometres to the default location, with one decimal; "--"
        // when either latitude is not positive.
        farawayView.setText(
                currentUser.getLat() > 0 && AppConfig.DEFAULT_LATITUDE > 0 ?
                        String.format("%.1f", AppUtils.getDistanceFromXtoY(currentUser.getLat(), currentUser.getLon(), AppConfig.DEFAULT_LATITUDE, AppConfig.DEFAULT_LONGITUDE) / 1000.0)
                        : "--"
        );
        serialView.setText(
                String.format("%s %s", currentUser.getGeo().getCityName(), currentUser.getGeo().getDistrictName()).replace("null", "")
        );
    }

    @Override
    void refresh() {
        // The first tab reloads the user by id; the other tabs run the list query, except in
        // own-tracks mode.
        if (currentTabIndex == 0) {
            requestUserById(currentUser.getId());
        } else {
            if (!myTracksOnly) {
                initialWebQuery();
            }
        }
    }

    @Override
    RequestParams buildShareParams() {
        RequestParams cp = new RequestParams();
        cp.add("userId", String.valueOf(currentUser.getId()));
        // lastSharedTime is sent as the "from" value with the user id.
        cp.add("from", String.valueOf(lastSharedTime));
        return cp;
    }

    @Override
    void showUserHome(User_bean user) {
        currentUser = user;
        fillFields();
    }

    @Override
    RequestParams buildListParams() {
        RequestParams cp = super.buildListParams();
        // ownerId is added only for a user with a positive id, so with no id the superclass
        // parameters are used unchanged.
        if (currentUser.getId() > 0) {
            cp.add("ownerId", String.valueOf(currentUser.getId()));
        }
        return cp;
    }

    @Override
    RequestParams buildActivityParams() {
        RequestParams cp = new RequestParams();
        cp.add("userId", String.valueOf(currentUser.getId()));
        return cp;
    }

    @Override
    RequestParams buildGroupParams() {
        RequestParams cp = super.buildGroupParams();
        cp.add("ownerId", String.valueOf(currentUser.getId()));
        return cp;
    }

    @Override
    public void setTabOnFiling() {
        // The map tab and the last tab index are both 5.
        lastTabIndex = 5;
        mapViewTabIndex = lastTabIndex;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


}
