package com.elderix.mb.android;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import android.widget.TabHost;

/**
 * Host part: Robolectric's stock TabHost shadow keeps tabs in a list of its own and hands out no
 * TabWidget; these shadows let TabHost and its TabSpec run Android's own code, as on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
