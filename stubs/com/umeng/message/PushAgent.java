// Stand-in for the Umeng push SDK (com.umeng.message.PushAgent), which is not served.
// There is no push server: an alias is accepted and its callback told it succeeded.
package com.umeng.message;

import android.content.Context;

public class PushAgent {
	private static PushAgent instance;

	private PushAgent() {
	}

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null) {
			instance = new PushAgent();
		}
		return instance;
	}

	public void addAlias(String alias, String aliasType, UTrack.ICallBack callBack) {
		if (callBack != null) {
			callBack.onMessage(true, "");
		}
	}
}
