/*
 * Camera QR scanner used to join an activity or a group. Once the user is logged in,
 * onActivityCreated attaches this fragment as the result handler and starts the camera. A
 * logged-out user is sent to login once and, on returning still logged out, leaves the screen.
 * handleResult parses the scanned text as JSON. A join request sends a member request, greets the
 * user and opens the matching detail page. Any other result restarts the camera to scan again. The
 * list query hooks inherited from WebListFragment do nothing here.
 */
package com.elderix.mb.android.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.Result;
import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.R;
import com.elderix.mb.android.utils.server.RestMethods;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONObject;

public class ScanFragment extends WebListFragment implements ZXingScannerView.ResultHandler {
    private ZXingScannerView scannerView;
    /** Login was asked for; still logged out when shown again, the user came back from it. */
    private boolean loginAsked;


    public static ScanFragment newInstance() {
        ScanFragment fragment = new ScanFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity.updateActionBarTitle(R.string.frg_notes);
        scannerView = new ZXingScannerView(mainActivity);
        // The scanner view is the whole content of this screen.
        rootView = scannerView;
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A user id of 0 or less means no one is logged in.
        if (mainActivity.app.userSession.getUserbean().getId() <= 0) {
            if (loginAsked) { // back from the login page leaves the scanner too
                onBack();
                return;
            }
            loginAsked = true;
            showNoticeAndToast("请登录");
            mainActivity.showLogin();
        } else {
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        }
    }

    @Override
    public void onDestroyView() {
        // The camera is released before the base view teardown.
        scannerView.stopCamera();
        super.onDestroyView();
    }

    @Override
    public void handleResult(Result rawResult) {
        Log.v(pageName, rawResult.getText());
        Log.v(pageName, rawResult.getBarcodeFormat().toString());
        String result = rawResult.getText();
        // The camera stops on every result and is restarted only when the code is not a join
        // request.
        scannerView.stopCamera();
        String rest = "";
        int svrId = 0;
        JSONObject jo = new JSONObject();
        // Text that is not JSON, or lacks either key, leaves rest empty and svrId 0, so it matches
        // no join method and scanning resumes.
        try {
            jo = new JSONObject(result);
            rest = jo.getString(AppConfig.EXTRA_REST_METHOD);
            svrId = jo.getInt(AppConfig.EXTRA_SERVER_ID);
        } catch (Exception e) {
        }
        if (rest.equalsIgnoreCase(RestMethods.ACT_P_ADD_MEMBER) || rest.equalsIgnoreCase(RestMethods.GRP_P_ADD_MEMBER)) {
            String svrName = "";
            int ownerId = 0;
            try {
                // A missing name or owner id falls back to "" and 0, and the request is still
                // sent.
                svrName = jo.getString("svrName");
                ownerId = jo.getInt("ownerId");
            } catch (Exception e) {
            }
            // Sends the target id, name and owner together with the logged-in user's id and name;
            // rest selects activity or group.
            sendMemberRequest(svrId, svrName, ownerId, mainActivity.app.userSession.getUserbean().getId(), mainActivity.app.userSession.getUserbean().getUserName(), rest);
            showNoticeAndToast("欢迎加入" + svrName);
            if (rest.equalsIgnoreCase(RestMethods.ACT_P_ADD_MEMBER))
                loadActivityDetail(svrId);
            else if (rest.equalsIgnoreCase(RestMethods.GRP_P_ADD_MEMBER))
                loadGroupDetail(svrId);
        } else {
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        }
    }

    @Override
    protected void onStartQuery() {
    }

    @Override
    public void doQuery() {
    }


    @Override
    public void setFTag() {
        this.pageName = "com.elderix.Scan_fragment";

    }

    public static String getFTag() {
        return "com.elderix.Scan_fragment";
    }

    @Override
    public String getCurrentTag() {
        return "com.elderix.Scan_fragment";
    }

    @Override
    public boolean isShowBottomTabs() {
        return false;
    }

    @Override
    public void setTabOnFiling() {
    }
}
