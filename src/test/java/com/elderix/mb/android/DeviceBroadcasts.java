package com.elderix.mb.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import android.content.Intent;
import android.os.Parcel;

/**
 * A device parcels a broadcast's intent when it is sent, so the sender may change or clear its
 * extras afterwards (LocationService clears the waypoint list it has just sent). Robolectric hands
 * the receivers the sender's own objects later; this shadow sends a parcelled copy, as a device does.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class DeviceBroadcasts extends ShadowContextImpl {

	@Implementation
	@Override
	protected void sendBroadcast(Intent intent) {
		Parcel parcel = Parcel.obtain();
		try {
			intent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			super.sendBroadcast(Intent.CREATOR.createFromParcel(parcel));
		} finally {
			parcel.recycle();
		}
	}
}
