// Stand-in for the Umeng push SDK (com.umeng.message.UTrack): only the callback type the app uses.
package com.umeng.message;

public class UTrack {

	public interface ICallBack {
		void onMessage(boolean isSuccess, String message);
	}
}
