/*
 * Registration form built on LoginFragment, reusing its progress dialog, postJson and response
 * callbacks. registNewUser validates the name, email and password fields and builds a User_bean
 * with an MD5-hashed password and the default location. It then posts the bean as JSON to the
 * register method. When the server answers, the inherited flow calls handleSuccess, which stores
 * the returned user, marks the session authenticated, registers the push alias and goes to the
 * home tab.
 */
package com.elderix.mb.android.ui.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.R;
import com.elderix.mb.android.beans.basic.User_bean;
import com.elderix.mb.android.utils.AppUtils;
import com.elderix.mb.android.utils.server.RestMethods;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.LogHolder;

/**
 * 注册
 */
public class RegisterFragment extends LoginFragment {

    EditText nameEdit;
    EditText emailEdit;
    EditText passwordEdit;
    TextView errorText;
    /**
     * Holds the password last read from the form.
     */
    String password2;
    Context context2;
    private Button registerButton;
    private Button loginLinkButton;

    @Override
    public void setFTag() {
        this.pageName = "com.elderix.RegistFragment";
    }

    public static String getFTag() {
        return "com.elderix.RegistFragment";
    }

    @Override
    public String getCurrentTag() {
        return "com.elderix.RegistFragment";
    }

    public static RegisterFragment newInstance() {
        RegisterFragment fragment = new RegisterFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the activity is not in its registering state, onBack is called, but the view is still
        // inflated and returned.
        if (!mainActivity.registering) {
            onBack();
        }
        mainActivity.updateActionBarTitle(R.string.frg_regist);
        context2 = mainActivity.getApplicationContext();
        rootView = inflater.inflate(R.layout.register, container, false);
        initViews();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    void initViews() {
        errorText = (TextView) rootView.findViewById(R.id.register_error);
        nameEdit = (EditText) rootView.findViewById(R.id.registerName);
        emailEdit = (EditText) rootView.findViewById(R.id.registerEmail);
        passwordEdit = (EditText) rootView.findViewById(R.id.registerPassword);

        // A new dialog is made each time the views are built; the inherited request code uses this
        // field.
        progressDialog = new ProgressDialog(mainActivity);

        registerButton = (Button) rootView.findViewById(R.id.btnRegister);
        registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both exceptions are only printed; the user sees no message.
                try {
                    registNewUser();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
        loginLinkButton = (Button) rootView.findViewById(R.id.btnLinkToLoginScreen);
        loginLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.showLogin();
            }
        });
    }

    public void registNewUser() throws JSONException, UnsupportedEncodingException {
        String name = nameEdit.getText().toString();
        String email = emailEdit.getText().toString();
        password2 = passwordEdit.getText().toString();
        // All three fields must be non-empty before any other check. Then the rules run in order:
        // no space in the name, at least 2 characters, and a valid email unless TEST_MODE is on.
        // For example, "a" fails on length and "a b" fails on the space.
        if (!TextUtils.isEmpty(email)
                && !TextUtils.isEmpty(password2)
                && !TextUtils.isEmpty(name)) {

            if (TextUtils.indexOf(name, " ") >= 0) {
                Toast.makeText(mainActivity, "账户名不能有空格", Toast.LENGTH_LONG).show();
            } else if (name.length() < 2) {
                Toast.makeText(mainActivity, "账户名太短了", Toast.LENGTH_LONG).show();
            } else if (!AppConfig.TEST_MODE && !AppUtils.validate(email)) {
                Toast.makeText(mainActivity, "请输入正确的邮箱", Toast.LENGTH_LONG).show();
            } else {
                User_bean registBean = new User_bean();
                // Only the MD5 hex of the password is sent, never the typed text.
                registBean.setPassword(AppUtils.getMD5Str(password2));
                registBean.setMail(email);
                registBean.setAccount(name);
                registBean.setUserName(name);
                // New accounts start at the configured default coordinates with login type 0.
                registBean.setLat(AppConfig.DEFAULT_LATITUDE);
                registBean.setLon(AppConfig.DEFAULT_LONGITUDE);
                registBean.setPhoneId(mainActivity.app.getPhoneId());
                registBean.setLoginType(0);
                postJson(AppUtils.getGsonString(registBean), RestMethods.USER_P_REGIST);
            }
        } else {
            Toast.makeText(mainActivity, "请输入完整的注册信息", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    void handleSuccess(String method, JSONObject response, String msg) throws JSONException {
        // The whole response object is mapped onto User_bean.
        User_bean userBean = (User_bean) AppUtils.getGsonObject(response.toString(), User_bean.class);
        LogHolder.getLogger().d("com.elderix", "注册成功");
        LogHolder.getLogger().d("com.elderix", response.toString());
        Toast.makeText(mainActivity, "注册成功！", Toast.LENGTH_LONG).show();
        // The user is stored before setAuth and the push alias registration, which run in this
        // order before the home tab is shown.
        mainActivity.app.updateUserPref(userBean);
        mainActivity.app.setAuth();
        registerPushAlias();
        mainActivity.isTabHome();
    }

    @Override
    public boolean isShowBottomTabs() {
        return false;
    }

    @Override
    public void setTabOnFiling() {
    }

    @Override
    public void showNotes(String notes, Boolean showToast) {
        // Any non-empty note is shown as a short toast, whatever showToast says; empty notes are
        // dropped.
        if (!TextUtils.isEmpty(notes)) {
            Toast.makeText(mainActivity, notes, Toast.LENGTH_SHORT).show();
        }
    }
}
