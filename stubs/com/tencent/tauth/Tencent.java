// Stand-in for the Tencent QQ open SDK (com.tencent.tauth.Tencent), which is not served.
// No QQ authorisation is possible here: every login fails, and the listener hears so through
// onError on the main thread, as the real SDK answers after its login screen.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

public class Tencent {
	/** The real SDK's code for an error it cannot name more closely. */
	private static final int ERROR_UNKNOWN = -6;

	private final String appId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public int login(Fragment fragment, String scope, IUiListener listener) {
		return answerFailed(listener);
	}

	public int login(Activity activity, String scope, IUiListener listener) {
		return answerFailed(listener);
	}

	private int answerFailed(final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onError(new UiError(ERROR_UNKNOWN, "QQ login is not available",
						"no QQ SDK in this build (app id " + appId + ")"));
			}
		});
		return ERROR_UNKNOWN;
	}
}
