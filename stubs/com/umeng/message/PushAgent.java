// Stand-in for the Umeng push SDK (com.umeng.message.PushAgent), which is not served.
// There is no push server: an alias is kept here, as the push server would keep it, and its
// callback told it succeeded.
package com.umeng.message;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PushAgent {
	private static PushAgent instance;
	private final Map<String, String> aliases = new HashMap<String, String>();

	private PushAgent() {
	}

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null) {
			instance = new PushAgent();
		}
		return instance;
	}

	public void addAlias(String alias, String aliasType, UTrack.ICallBack callBack) {
		aliases.put(aliasType, alias);
		if (callBack != null) {
			callBack.onMessage(true, "");
		}
	}

	/** The alias last set for aliasType, or null. */
	public String getAlias(String aliasType) {
		return aliases.get(aliasType);
	}
}
