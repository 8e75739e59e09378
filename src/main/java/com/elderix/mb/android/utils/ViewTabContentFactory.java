/*
 * Gives every tab an empty plain View, whatever its tag, so a TabHost tab can be created without
 * its own content layout.
 */
package com.elderix.mb.android.utils;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

public class ViewTabContentFactory implements TabHost.TabContentFactory {
	private Context context;
	
	public ViewTabContentFactory(Context context) {
		this.context = context;
	}

	@Override
	public View createTabContent(String tag) {
		View v = new View(context);
		return v;
	}

}
