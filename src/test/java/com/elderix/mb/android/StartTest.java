/*
 * Starts the app, checks that it opens on the statistics fragment, then clicks each of the home's
 * four tabs and each of three bottom-bar buttons, asserting which view or fragment ends up shown.
 * After every click the test calls Host.idle so that queued work and fragment transactions finish
 * before the next assertion. The current and button helpers both read the live view and fragment
 * trees.
 */
package com.elderix.mb.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;

import com.elderix.mb.android.ui.MainActivity;
import com.elderix.mb.android.ui.fragments.RecordingFragment;
import com.elderix.mb.android.ui.fragments.RouteFragment;
import com.elderix.mb.android.ui.fragments.TrackStatisticsFragment;
import com.elderix.mb.android.ui.fragments.WebListFragment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void appStartsToHomeWhoseTabsAndButtonsOpenTheScreens() {
		MainActivity activity = Host.startApp();
		Host.runStartedServices();
		assertTrue(current(activity) instanceof TrackStatisticsFragment);

		// the home screen's tabs: summary, detail, footprints, more
		TabHost tabs = (TabHost) activity.findViewById(R.id.tabhost);
		// These are listed in tab order: clicking tab i must make contents[i] the id of the
		// current tab view.
		int[] contents = { R.id.tab_statchart, R.id.tabType, R.id.tab_map, R.id.tabMore };
		assertEquals(contents.length, tabs.getTabWidget().getTabCount());
		for (int i = 0; i < contents.length; i++) {
			tabs.getTabWidget().getChildTabViewAt(i).performClick();
			Host.idle();
			assertEquals(contents[i], tabs.getCurrentView().getId());
			assertEquals(View.VISIBLE, tabs.getCurrentView().getVisibility());
		}

		// the bottom buttons; the recording and route pages hide them, Back returns home
		String[] labels = { "运动", "路书", "社区" };
		Class<?>[] screens = { RecordingFragment.class, RouteFragment.class, WebListFragment.class };
		// Each label pairs with the fragment class at the same index in screens.
		for (int i = 0; i < labels.length; i++) {
			Button b = button(activity.getWindow().getDecorView(), labels[i]);
			assertTrue(labels[i], b.isShown());
			b.performClick();
			Host.idle();
			assertEquals(labels[i], screens[i], current(activity).getClass());
			// A page that hides the bottom bar can only be left with Back, which must lead home
			// again. A page that keeps the bar, as the last one does, stays open for the tap on
			// the other label after the loop.
			if (!b.isShown()) {
				activity.onBackPressed();
				Host.idle();
				assertTrue(current(activity) instanceof TrackStatisticsFragment);
			}
		}
		// from the community lists, "我的" leads home
		button(activity.getWindow().getDecorView(), "我的").performClick();
		Host.idle();
		assertTrue(current(activity) instanceof TrackStatisticsFragment);
	}

	/**
	 * The fragment list is read in order, and the last fragment that is resumed and whose view is
	 * attached to a parent wins. Returns null when none qualifies.
	 */
	private static Fragment current(MainActivity activity) {
		Fragment shown = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f.isResumed() && f.getView() != null && f.getView().getParent() != null) {
				shown = f;
			}
		}
		return shown;
	}

	/**
	 * Depth-first search in child order that returns the first Button whose text equals the label,
	 * or null when none matches.
	 */
	private static Button button(View view, String text) {
		if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button b = button(((ViewGroup) view).getChildAt(i), text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}
}
