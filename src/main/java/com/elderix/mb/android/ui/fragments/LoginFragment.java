/*
 * Runs the login screen with two routes into one server login call. Email login checks the fields,
 * hashes the password with MD5 and posts a User_bean to RestMethods.USER_P_USER_LOGIN. QQ login
 * goes through the Tencent SDK: the auth callback stores openid, token and expiry in static
 * AppConfig fields, requests the QQ profile, and onThirdPartyUserInfo reads those same fields back
 * to post a QQ-typed User_bean. So the auth step must finish before the profile step. A successful
 * login stores the user, registers a push alias, forces a statistics sync and leaves the screen;
 * HTTP 417 failures show the server body inline.
 */
package com.elderix.mb.android.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.R;
import com.elderix.mb.android.beans.basic.User_bean;
import com.elderix.mb.android.utils.AppUtils;
import com.elderix.mb.android.utils.server.RestMethods;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.LogHolder;
import com.loopj.android.http.RequestParams;

public class LoginFragment extends EldeRixBaseTabFragment {
	EditText accountInput;
	EditText passwordInput;
	TextView noticeText;
	Context context;
	String account;
	String password;
	ScrollView scrollView;

	/**
	 * The same literal tag is returned by the instance, static and current-tag methods, so they
	 * must be changed together.
	 */
	@Override
	public void setFTag() {
		this.pageName = "com.elderix.LoginFragment";
	}

	public static String getFTag(){
		return "com.elderix.LoginFragment";
	}
	@Override
	public String getCurrentTag(){
		return "com.elderix.LoginFragment";
	}
	
	public static LoginFragment newInstance() {
		LoginFragment fragment = new LoginFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The title is set and the application context captured before inflating, and initViews
		// needs rootView, so inflation must precede it.
		mainActivity.updateActionBarTitle(R.string.frg_login);
		this.context = mainActivity.getApplicationContext();
		rootView = inflater.inflate(R.layout.login, container, false);
		initViews();
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Touching the scroll area hides the keyboard. Returning false leaves the touch
		// unconsumed, so scrolling still works.
		scrollView = (ScrollView) rootView.findViewById(R.id.td_scrollView);
		if (scrollView != null) {
			scrollView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					AppUtils.hideSoftKeyboard(mainActivity);
					return false;
				}
			});
		}
	}

	void initViews() {
		accountInput = (EditText) rootView.findViewById(R.id.loginAccount);
		passwordInput = (EditText) rootView.findViewById(R.id.loginPassword);
		// Only a stored user with login type 0 has the email field prefilled; QQ users (type 1)
		// leave it blank.
		if(mainActivity.app.userSession.getUserbean()!=null){
			// 0: login with mail and password
			if(mainActivity.app.userSession.getUserbean().getLoginType()==0){
				accountInput.setText(mainActivity.app.userSession.getUserbean().getMail());
			}
		}
		qqLoginButton = (Button) rootView.findViewById(R.id.btnQQLogin);
		qqLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doQQLogin();
			}
		});
		registerButton = (Button) rootView
				.findViewById(R.id.btnLinkToRegisterScreen);
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The registering flag is set to true before opening registration, and the login
				// button resets it to false.
				mainActivity.registering = true;
				mainActivity.showRegist();
			}
		});
		loginButton = (Button) rootView.findViewById(R.id.btnLogin);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					AppUtils.hideSoftKeyboard(mainActivity);
					mainActivity.registering = false;
					// The JSON and encoding exceptions from loginUser are only printed, so a
					// failed build of the request leaves the screen unchanged.
					loginUser();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
		logoutButton = (Button) rootView.findViewById(R.id.btnLogout);
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmLogout();
			}
		});
		logoutButton
				.setVisibility(mainActivity.app.userSession.getUserbean().getId() > 0 ? TextView.VISIBLE
						: TextView.GONE);
		logoutButton.setVisibility(TextView.GONE);
		refreshLoginStatus();
	}

	void refreshLoginStatus() {
		TextView tv = (TextView) rootView
				.findViewById(R.id.current_loginAccount);
		// An id of zero or less counts as logged out, and the status line is hidden.
		if (mainActivity.app.userSession.getUserbean().getId() <= 0) {
			tv.setVisibility(TextView.GONE);
		} else {
			tv.setVisibility(TextView.VISIBLE);
			String loginTitle = mainActivity.app.userSession.getUserbean().getId() <= 0 ? ""
					: mainActivity.app.userSession.getUserbean().getUserName();
			// Type 1 is the QQ login type that onThirdPartyUserInfo sets, which picks the QQ label
			// in the formatted text.
			int loginType = mainActivity.app.userSession.getUserbean().getLoginType();
			tv.setText("登录状态");
			tv.setText(String.format("当前已登录%s：%s",
					loginType == 1 ? "(QQ认证用户)"
							: "用户",
					loginTitle));
		}
	}

	public void loginUser() throws JSONException, UnsupportedEncodingException {
		account = accountInput.getText().toString();
		password = passwordInput.getText().toString();
		// The AppUtils.validate check runs first, so an account it rejects gets the toast rather
		// than the empty-field note below.
		if (!AppUtils.validate(account)) {
			Toast.makeText(mainActivity, "请输入您注册用的邮箱", Toast.LENGTH_LONG)
					.show();
		} else if (!TextUtils.isEmpty(account)&&!TextUtils.isEmpty(password)) {
			// Only the MD5 hash of the password is placed in the bean and the password field; the
			// plain text is not sent.
			password = AppUtils.getMD5Str(password);
			User_bean user = new User_bean();
			user.setMail(account);
			user.setPassword(password);
			user.setPhoneId(mainActivity.app.getPhoneId());
			postJson(AppUtils.getGsonString(user),
					RestMethods.USER_P_USER_LOGIN);
			LogHolder.getLogger().d("com.elderix","\u767b\u9646\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002");
			LogHolder.getLogger().d("com.elderix",account);
		} else {
			showNotes("登录邮箱和密码不能为空", true);
		}
	}

	@Override
	void handleSuccess(String method, JSONObject response, String msg)
			throws JSONException {
		// Resetting the last sync time to 0 makes the next statistics sync treat the data as
		// stale.
		mainActivity.app.setLastStatSyncTime(0);//强制同步
		User_bean u = (User_bean) AppUtils.getGsonObject(response.toString(),
				User_bean.class);
		// If the server returns no user name but has an account, the account is used instead. For
		// example, an empty userName with account "abc" becomes userName "abc".
		if (TextUtils.isEmpty(u.getUserName()) && !TextUtils.isEmpty(u.getAccount())) {
			u.setUserName(u.getAccount());
		}
		// The session is updated before registerPushAlias, because that method reads the id from
		// the session.
		mainActivity.app.userSession.setUserbean(u);
		mainActivity.app.updateUserPref(u);
		mainActivity.app.setAuth();
		registerPushAlias();
		mainActivity.app.forceStatSync = true;//强制登陆，重新执行统计
		mainActivity.app.syncStatistics();
		LogHolder.getLogger().d("com.elderix",
				pageName + " response user:" + response.toString());
		// Leaving the screen happens only after the session, preferences, auth and sync calls have
		// run.
		onBack();
	}

	protected void registerPushAlias() {
		// An alias is added only for a positive id. The alias is the id's decimal text, e.g. 42
		// becomes "42".
		if (mainActivity.app.userSession.getUserbean().getId() > 0) {
			PushAgent mPushAgent = PushAgent.getInstance(mainActivity);
			String pushAlias = mainActivity.app.userSession.getUserbean().getId() + "";
			mPushAgent.addAlias(pushAlias, "i7lvid",
					new UTrack.ICallBack() {

						@Override
						public void onMessage(boolean isSuccess, String message) {
							LogHolder.getLogger().d("com.elderix", "   alia is success ?" + isSuccess + "," + message);
						}
					});
		}
	}

	/**
	 * A comma-separated list of Tencent permission scopes sent with the login request.
	 */
	String loginScopes="get_simple_userinfo,add_topic";
	public void doQQLogin() {
		// An anonymous subclass overrides the empty handleValues hook, so onComplete routes the
		// SDK result into handleQqAuthValues.
		IUiListener listener = new  LoginAuthListener(){
			@Override
			protected void handleValues(Object values) {
				handleQqAuthValues(values);
			}
		};
		mainActivity.tencent.login(this, loginScopes,listener);

		LogHolder.getLogger().d("com.elderix"," QQ Login begin......");
	}

	private void handleQqAuthValues(Object values) {
		try {
			JSONObject json = (JSONObject) values;
			AppConfig.openIdDefault=json.getString("openid");
			AppConfig.accessTokenDefault=json.getString("access_token");
			// expires_in is read in seconds and turned into an absolute time in milliseconds. For
			// example, "3600" gives now plus 3,600,000 ms.
			AppConfig.DEFAULT_EXPIRES_IN=System.currentTimeMillis()+Long.parseLong(json.getString("expires_in"))*1000;
			// A missing key throws JSONException above, which skips the token save and the profile
			// request entirely.
			mainActivity.app.saveAuth20Token();
			// 通过 QQ_ACCESS_TOKEN、QQ_OPENID、TENCENT_APPID ，获得用户信息
			String url = "https://graph.qq.com/user/get_user_info";
			RequestParams ps = new RequestParams();
			ps.put("access_token", AppConfig.accessTokenDefault);
			ps.put("oauth_consumer_key", "YOUR_QQ_APP_ID");// 你的应用在QQ互联上的APP ID
			ps.put("openid", AppConfig.openIdDefault);
			// The openid and token sent here are the same static values that onThirdPartyUserInfo
			// later copies into the user bean.
			requestWithParams(ps, url,false);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		LogHolder.getLogger().d("com.elderix"," QQ Login get response and begin to request user info from qq...");
	}

	/**
	 * 请求包含用户信息的数据，并与后台同步用户
	 * @param response
	 * @throws JSONException
     */
	@Override
	void onThirdPartyUserInfo(JSONObject response) throws JSONException{
		LogHolder.getLogger().d("com.elderix","  user info from qq success...");
		// A null response posts nothing; a missing figureurl_qq_1 or nickname key throws
		// JSONException to the caller.
		if (response!= null) {
			User_bean user = new User_bean();
			user.setQqOpenId(AppConfig.openIdDefault);
			user.setQqExprires(AppConfig.DEFAULT_EXPIRES_IN);
			user.setQqToken(AppConfig.accessTokenDefault);
			user.setQqAbulmUrl(response.getString("figureurl_qq_1"));
			user.setQqName(response.getString("nickname"));
			user.setUserName(response.getString("nickname"));
			// The QQ openid doubles as the account, and the nickname fills both the QQ name and
			// the user name.
			user.setAccount(AppConfig.openIdDefault);
			user.setLat(AppConfig.DEFAULT_LATITUDE);
			user.setLon(AppConfig.DEFAULT_LONGITUDE);
			user.setLoginType(1);
			user.setPhoneId(mainActivity.app.getPhoneId());
			postJson(AppUtils.getGsonString(user),
					RestMethods.USER_P_USER_LOGIN);
			LogHolder.getLogger().d("com.elderix"," QQ Login get response and syncing with i7lv...");

		}
	}

	@Override
	public void showNotes(String notes, Boolean showToast) {
		// Empty notes, or a fragment with no view, are ignored. The text goes into the inline
		// notice view, not a toast.
		if (!TextUtils.isEmpty(notes)&&rootView!=null){
			TextView txtNote = (TextView)rootView.findViewById(R.id.txtNotice);
			if(txtNote!=null){
				txtNote.setText(notes);
				txtNote.setVisibility(TextView.VISIBLE);
			}
		}
	}

	private Button loginButton;
	private Button qqLoginButton;
	private Button logoutButton;
	private Button registerButton;

	/**
	 * There is no tab behaviour on this screen, so the method is left empty.
	 */
	@Override
	public void setTabOnFiling() {
	}

	@Override
	public boolean isShowBottomTabs() {
		// Returning false keeps the bottom tabs hidden while logging in.
		return false;
	}

	@Override
	void handleFailure(int statusCode, String rawJsonResponse, Header[] headers) {
		// The base handling runs first; only status 417 adds the raw response text to the notice.
		super.handleFailure(statusCode, rawJsonResponse, headers);
		if(statusCode==417){
			showNotes("出错了，错误信息："+rawJsonResponse, true);
		}
	}

	/**
	 * Adapts Tencent's IUiListener. Completion is logged and passed to handleValues, errors log
	 * their code, message and detail, and cancel does nothing.
	 */
	private class LoginAuthListener implements IUiListener{

		@Override
		public void onComplete(Object response) {
			LogHolder.getLogger().d("com.elderix","Tencent Auth2.0 on Complete.");
			handleValues(response);
		}

		/**
		 * The default hook ignores the result; doQQLogin supplies the real handling by overriding
		 * it.
		 */
		protected void handleValues(Object values){

		}

		@Override
		public void onError(UiError e) {
			LogHolder.getLogger().e("onError:", "code:" + e.errorCode + ", msg:"
					+ e.errorMessage + ", detail:" + e.errorDetail);
		}

		@Override
		public void onCancel() {

		}
	}
}
