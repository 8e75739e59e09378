/*
 * Drives MainActivity's community screens end to end under Robolectric. Each test seeds data
 * through the server's HTTP API with post, get and register, then taps through lists, forms,
 * pickers and dialogs, and checks both what the screens show and what the server stored. Work done
 * in the background is waited for with Host.await and Host.idle, and list rows are read by
 * building each row view from the adapter. Replies are unwrapped by reply, which fails the test on
 * any HTTP error status.
 */
package com.elderix.mb.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import com.elderix.mb.android.beans.basic.Activity_bean;
import com.elderix.mb.android.beans.basic.Group_bean;
import com.elderix.mb.android.beans.basic.User_bean;
import com.elderix.mb.android.ui.MainActivity;
import com.elderix.mb.android.ui.fragments.ActivityDetailFragment;
import com.elderix.mb.android.ui.fragments.ActivityHomeFragment;
import com.elderix.mb.android.ui.fragments.GpxDetailFragment;
import com.elderix.mb.android.ui.fragments.GroupDetailFragment;
import com.elderix.mb.android.ui.fragments.GroupHomeFragment;
import com.elderix.mb.android.ui.fragments.LocationPickerFragment;
import com.elderix.mb.android.ui.fragments.LoginFragment;
import com.elderix.mb.android.ui.fragments.NoteDetailFragment;
import com.elderix.mb.android.ui.fragments.UserDetailFragment;
import com.elderix.mb.android.ui.fragments.UserHomeFragment;
import com.elderix.mb.android.ui.fragments.WebListFragment;
import com.elderix.mb.android.utils.AppUtils;
import com.elderix.mb.android.utils.server.RestMethods;

import unnamed.ContentCategory;
import unnamed.ProgressState;

/**
 * The community screens against the server stand-in. The stand-in keeps its data for the
 * whole run, so each test uses its own names and looks its rows up by them.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {

	// ---------- jobs ----------

	/** The five server lists load (notes page by page) and each row opens its detail. */
	@Test
	public void serverListsLoadPageByPageAndOpenTheirDetails() throws Exception {
		// register returns the reply payload, here the new user's record with its id; the user
		// name becomes the part of the mail before '@', lists-owner.
		int owner = register("lists-owner@ride.cn", "secret1").getInt("id");
		// Twelve notes span two pages of ten: the first page holds 翻页12 down to 翻页3, and the
		// second adds 翻页2 and 翻页1.
		for (int i = 1; i <= 12; i++) {
			post(RestMethods.NOTE_P_IMPORT, new JSONObject().put("title", "翻页" + i).put("body", "第" + i + "帖")
					.put("category", 0).put("userId", owner));
		}
		// The roadbook's server number is what the tracks tab queries by at the end of the test.
		int track = post(RestMethods.TRACK_P_IMPORT, roadbook("列表路书", owner)).getInt("svrNumber");
		post(RestMethods.ACT_P_IMPORT, new JSONObject().put("name", "列表夜骑").put("description", "d").put("userId", owner));
		// The group's id is what the groups tab queries by further on.
		int group = post(RestMethods.GRP_P_IMPORT, new JSONObject().put("name", "列表车队").put("desc", "d").put("userId", owner))
				.getInt("id");

		MainActivity activity = Host.startApp();
		clickText(activity, "社区");
		// clickText taps the touchable view with this text; landing on WebListFragment shows the
		// tap opened the server lists.
		assertTrue(current(activity) instanceof WebListFragment);

		// notes: the newest page of ten, then the next page appended when the list is scrolled to its end
		Host.await(() -> rowTexts(list(activity), R.id.list_note_name).contains("翻页12"));
		List<String> titles = rowTexts(list(activity), R.id.list_note_name);
		assertEquals(10, titles.size());
		// Newest first and without gaps: 翻页3 sits exactly nine rows after 翻页12.
		assertEquals(titles.indexOf("翻页12") + 9, titles.indexOf("翻页3"));
		// The footer's label shows more pages can be loaded.
		assertEquals("加载更多", text(activity, R.id.loadMoreLable));
		// Reaching the end of the list is what asks for the next page.
		scrollToEnd(list(activity));
		Host.await(() -> rowTexts(list(activity), R.id.list_note_name).contains("翻页1"));
		titles = rowTexts(list(activity), R.id.list_note_name);
		// The second page is appended after 翻页3 instead of replacing the first, so 翻页1 is two rows
		// further on.
		assertEquals(titles.indexOf("翻页3") + 2, titles.indexOf("翻页1"));
		clickRow(list(activity), titles.indexOf("翻页12"));
		Host.await(() -> current(activity) instanceof NoteDetailFragment);
		assertEquals("翻页12", text(activity, R.id.view_note_title));
		// back pops the note detail and returns to the server lists for the next tab.
		back(activity);

		// activities: the keyword category shows its field; empty it blocks the query, filled it finds the activity
		listTab(activity, 2);
		// Tab 2 holds activities; listTab has waited for the tab's first reply, so the keyword
		// query below does not overlap it.
		pick(activity, "关键字");
		EditText filter = (EditText) activity.findViewById(R.id.txt_webinput);
		assertEquals(View.VISIBLE, filter.getVisibility());
		activity.findViewById(R.id.btn_WebQuery).performClick();
		// With the keyword field empty, the query button only selects the field, which is what is
		// checked here.
		assertTrue(filter.isSelected());
		filter.setText("列表夜骑");
		// query waits for a new adapter, so the rows read next are the reply to this keyword.
		query(activity);
		Host.await(() -> rowTexts(list(activity), R.id.actList_name).equals(list("列表夜骑")));
		clickRow(list(activity), 0);
		Host.await(() -> current(activity) instanceof ActivityHomeFragment);
		// On the activity home the name is read from a view with the same id as the list row's
		// name.
		assertEquals("列表夜骑", text(activity, R.id.actList_name));
		back(activity);

		// groups by number
		listTab(activity, 3);
		// Tab 3 holds groups; 编号 queries by number, here the group id returned when it was posted.
		pick(activity, "编号");
		((EditText) activity.findViewById(R.id.txt_webinput)).setText(String.valueOf(group));
		query(activity);
		Host.await(() -> rowTexts(list(activity), R.id.actList_name).equals(list("列表车队")));
		clickRow(list(activity), 0);
		Host.await(() -> current(activity) instanceof GroupHomeFragment);
		assertEquals("列表车队", text(activity, R.id.grp_name));
		back(activity);

		// users by name
		listTab(activity, 4);
		// Tab 4 holds users; the query text is the user name register took from the mail.
		pick(activity, "驴友");
		((EditText) activity.findViewById(R.id.txt_webinput)).setText("lists-owner");
		query(activity);
		Host.await(() -> rowTexts(list(activity), R.id.actList_name).equals(list("lists-owner")));
		clickRow(list(activity), 0);
		Host.await(() -> current(activity) instanceof UserHomeFragment);
		assertEquals("lists-owner", text(activity, R.id.usr_name));
		back(activity);

		// shared tracks by number; the row opens the roadbook's detail
		listTab(activity, 1);
		// Tab 1 holds shared tracks, queried by the server number TRACK_P_IMPORT returned.
		pick(activity, "编号");
		((EditText) activity.findViewById(R.id.txt_webinput)).setText(String.valueOf(track));
		query(activity);
		Host.await(() -> rowTexts(list(activity), R.id.trakList_tv_svrNo).equals(list(String.valueOf(track))));
		clickRow(list(activity), 0);
		Host.await(() -> current(activity) instanceof GpxDetailFragment);
		// Opening the row makes the roadbook the app's current track, matched here by its server
		// number.
		assertEquals(track, activity.app.getCurrentTrack().getTrackBean().getSvrNumber());
	}

	/** Back on the list from a note, the first category picked queries at once. */
	@Test
	public void firstCategoryPickedAfterComingBackQueries() throws Exception {
		// Two notes by one owner, one in the LEARNING category; the pick of 软件使用 below is expected
		// to list only that one.
		int owner = register("pick-owner@ride.cn", "secret1").getInt("id");
		post(RestMethods.NOTE_P_IMPORT, new JSONObject().put("title", "回来前").put("body", "b").put("category", 0).put("userId", owner));
		post(RestMethods.NOTE_P_IMPORT, new JSONObject().put("title", "软件帖").put("body", "b")
				.put("category", ContentCategory.LEARNING.toInt()).put("userId", owner));
		MainActivity activity = Host.startApp();
		clickText(activity, "社区");
		Host.await(() -> rowTexts(list(activity), R.id.list_note_name).contains("回来前"));
		// The row is found by title, since notes from other tests may be listed too.
		clickRow(list(activity), rowTexts(list(activity), R.id.list_note_name).indexOf("回来前"));
		Host.await(() -> current(activity) instanceof NoteDetailFragment);
		back(activity);
		pick(activity, "软件使用");
		Host.await(() -> rowTexts(list(activity), R.id.list_note_name).equals(list("软件帖")));
	}

	/** An activity is filled in, submitted with its banner, updated, left and joined again. */
	@Test
	public void activityIsCreatedWithItsBannerUpdatedLeftAndJoined() throws Exception {
		// loggedIn registers the mail and logs in through LoginFragment, so the session's user id
		// is known from here on.
		MainActivity activity = loggedIn("act-owner@ride.cn");
		int me = activity.app.userSession.getUserbean().getId();
		clickText(activity, "社区");
		tab(activity, 2);
		// img_webAdd on the activities tab opens an empty ActivityDetailFragment form.
		activity.findViewById(R.id.img_webAdd).performClick();
		Host.idle();
		assertTrue(current(activity) instanceof ActivityDetailFragment);

		// Two days ahead at 08:30 keeps the start in the future; seconds and milliseconds are
		// zeroed because the picker sets only date, hour and minute, and the stored startDate is
		// compared exactly.
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DAY_OF_MONTH, 2);
		start.set(Calendar.HOUR_OF_DAY, 8);
		start.set(Calendar.MINUTE, 30);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		Calendar end = (Calendar) start.clone();
		// The end is 18:00 on the same day, after the start.
		end.set(Calendar.HOUR_OF_DAY, 18);
		fill(activity, R.id.act_edit_title, "周末环湖");
		fill(activity, R.id.act_edit_startGeo, "湖滨门");
		fill(activity, R.id.act_edit_endGeo, "山顶");
		fill(activity, R.id.act_edit_distance, "42");
		fill(activity, R.id.act_edit_speed, "21");
		fill(activity, R.id.act_edit_desc, "带灯");
		pickTime(activity, R.id.act_edit_starttime, start);
		pickTime(activity, R.id.act_edit_endtime, end);
		// act_rd_single is the counterpart of act_rd_multi, which shows the weekday boxes;
		// act_rd_cycle gives the type CYCLE read back below.
		activity.findViewById(R.id.act_rd_single).performClick();
		activity.findViewById(R.id.act_rd_cycle).performClick();
		activity.findViewById(R.id.btn_submitAct).performClick();
		// The server number appears once the create request has been answered.
		Host.await(() -> text(activity, R.id.act_textview_svrNo).length() > 0);
		int svr = Integer.parseInt(text(activity, R.id.act_textview_svrNo));

		// Every field is read back from the server, not from the screen.
		JSONObject saved = get(RestMethods.ACT_G_FIND_BY_ID + "?id=" + svr);
		assertEquals("周末环湖", saved.getString("name"));
		assertEquals("湖滨门", saved.getString("startPlace"));
		assertEquals("山顶", saved.getString("endPlace"));
		assertEquals(42, saved.getDouble("distance"), 0);
		assertEquals(21, saved.getDouble("avSpeed"), 0);
		assertEquals("带灯", saved.getString("description"));
		assertEquals(start.getTimeInMillis(), saved.getLong("startDate"));
		assertEquals(end.getTimeInMillis(), saved.getLong("endDate"));
		assertEquals("CYCLE", saved.getString("type"));
		assertEquals(me, saved.getInt("userId"));
		// the creator joins it
		Host.await(() -> "退出".equals(text(activity, R.id.act_btn_join)));
		// Creating the activity also makes the creator a member: the join button reads 退出 and
		// membership reports DONE.
		assertEquals(ProgressState.DONE.toInt(), membership(RestMethods.ACT_G_IS_MEMBER_HAS_ACT, "actId", svr, me));

		// the banner is picked from the gallery and uploaded
		activity.findViewById(R.id.imgTopBanner).performClick();
		// Tapping the banner starts a gallery pick; answerImagePick hands it a picture, which the
		// screen then uploads.
		answerImagePick(activity);
		Host.await(() -> "图片上传成功！".equals(ShadowToast.getTextOfLatestToast()));
		// The uploaded banner's album path starts with album/activity/ followed by the activity's
		// number.
		assertTrue(get(RestMethods.ACT_G_FIND_BY_ID + "?id=" + svr).getString("album").startsWith("album/activity/" + svr));

		// an edit goes to the same activity
		fill(activity, R.id.act_edit_title, "周末环湖（改）");
		// Submitting again with a server number on the form updates that activity, so reading svr
		// back shows the new title.
		activity.findViewById(R.id.btn_submitAct).performClick();
		Host.await(() -> "更新成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("周末环湖（改）", get(RestMethods.ACT_G_FIND_BY_ID + "?id=" + svr).getString("name"));

		// leaving asks first, then joining again
		activity.findViewById(R.id.act_btn_join).performClick();
		// After the confirm, membership drops to NORMAL and the button reads 加入.
		confirm();
		Host.await(() -> "加入".equals(text(activity, R.id.act_btn_join)));
		assertEquals(ProgressState.NORMAL.toInt(), membership(RestMethods.ACT_G_IS_MEMBER_HAS_ACT, "actId", svr, me));
		// Joining again needs no confirmation; the button goes back to 退出 and membership to DONE.
		activity.findViewById(R.id.act_btn_join).performClick();
		Host.await(() -> "退出".equals(text(activity, R.id.act_btn_join)));
		assertEquals(ProgressState.DONE.toInt(), membership(RestMethods.ACT_G_IS_MEMBER_HAS_ACT, "actId", svr, me));
	}

	/** The activity home lists notes, roadbooks, members, shares and live positions. */
	@Test
	public void activityHomeShowsItsListsAndAddsAndRemovesARoadbook() throws Exception {
		MainActivity activity = loggedIn("home-owner@ride.cn");
		int me = activity.app.userSession.getUserbean().getId();
		// eve is a second member who owns the note, roadbook and shared position, so the owner's
		// lists show content that is not the owner's.
		int eve = register("home-eve@ride.cn", "secret1").getInt("id");
		JSONObject act = post(RestMethods.ACT_P_IMPORT, new JSONObject().put("name", "月光骑").put("description", "d")
				.put("userId", me).put("distance", 60).put("avSpeed", 20));
		int svr = act.getInt("svrNumber");
		post(RestMethods.ACT_P_ADD_MEMBER, new JSONObject().put("svrId", svr).put("userId", me));
		post(RestMethods.ACT_P_ADD_MEMBER, new JSONObject().put("svrId", svr).put("userId", eve));
		// The note is posted with category 1 and subCate set to the activity's number, and the
		// home's note list is expected to show it.
		post(RestMethods.NOTE_P_IMPORT, new JSONObject().put("title", "要带灯吗").put("body", "b").put("category", 1)
				.put("subCate", svr).put("userId", eve));
		int roadbook = post(RestMethods.TRACK_P_IMPORT, roadbook("月光路书", eve)).getInt("svrNumber");
		// Only eve shares a live position, so the live list below holds just her row.
		post(RestMethods.LIVE_P_SHARE_LOCATION, new JSONObject().put("id", eve).put("name", "home-eve").put("lat", 39.9)
				.put("lon", 116.4).put("msg", "路上"));

		// The home is opened directly from the posted activity's JSON, turned into an
		// Activity_bean.
		activity.showActvityHome(AppUtils.getGsonObject(act.toString(), Activity_bean.class));
		Host.idle();
		assertEquals("月光骑", text(activity, R.id.actList_name));
		// The expected 3 equals distance 60 divided by avSpeed 20.
		assertEquals("3", text(activity, R.id.actList_sportTime));
		Host.await(() -> rowTexts(list(activity), R.id.list_note_name).equals(list("要带灯吗")));

		// roadbooks: added by number, refused twice, refused to remove when absent
		tab(activity, 1);
		// Tab 1 holds roadbooks; adding by number updates the list and sets the server's roadbooks
		// array to just this number.
		fill(activity, R.id.act_edit_roadbook, String.valueOf(roadbook));
		activity.findViewById(R.id.act_btn_loadRoadbook).performClick();
		Host.await(() -> rowTexts(list(activity), R.id.trakList_tv_svrNo).equals(list(String.valueOf(roadbook))));
		Host.await(() -> "路书已更新".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[" + roadbook + "]", get(RestMethods.ACT_G_FIND_BY_ID + "?id=" + svr).getJSONArray("roadbooks").toString());
		// The toast is read without waiting, so the duplicate is refused as soon as the button is
		// tapped.
		activity.findViewById(R.id.act_btn_loadRoadbook).performClick();
		assertEquals("已经添加了该路书", ShadowToast.getTextOfLatestToast());
		// act_rd_removeroadbook switches the button to removing, and a number the activity lacks
		// is refused; the radio stays selected for the removal further down.
		activity.findViewById(R.id.act_rd_removeroadbook).performClick();
		fill(activity, R.id.act_edit_roadbook, String.valueOf(roadbook + 1000));
		activity.findViewById(R.id.act_btn_loadRoadbook).performClick();
		assertEquals("活动没有添加该路书", ShadowToast.getTextOfLatestToast());

		// the members' shared tracks, the members
		tab(activity, 3);
		// Tab 3 lists tracks shared by members, which includes eve's roadbook.
		Host.await(() -> rowTexts(list(activity), R.id.trakList_tv_svrNo).equals(list(String.valueOf(roadbook))));
		tab(activity, 2);
		// Members are expected in the order they were added: owner, then eve.
		Host.await(() -> rowTexts(list(activity), R.id.actList_name).equals(list("home-owner", "home-eve")));

		// live: the members' positions, and the first roadbook fetched for the map
		tab(activity, 4);
		activity.findViewById(R.id.share_btn_refresh).performClick();
		ListView live = (ListView) activity.findViewById(R.id.act_live_list);
		// The owner shared no position, so eve's is the only row.
		Host.await(() -> rowTexts(live, R.id.share_name).equals(list("home-eve")));
		assertEquals("路上", rowTexts(live, R.id.share_msg).get(0));
		// The live tab also fetches the activity's first roadbook into the app's track cache,
		// keyed by server number.
		Host.await(() -> activity.app.getTrackCache().get(roadbook) != null);
		assertEquals("月光路书", activity.app.getTrackCache().get(roadbook).getTrackBean().getName());

		// the roadbook is removed after asking
		tab(activity, 1);
		// Remove mode from act_rd_removeroadbook is still on, so the same button now removes the
		// roadbook once the dialog is confirmed.
		fill(activity, R.id.act_edit_roadbook, String.valueOf(roadbook));
		activity.findViewById(R.id.act_btn_loadRoadbook).performClick();
		confirm();
		// optJSONArray's length reaching 0 shows the server has dropped the roadbook.
		Host.await(() -> get(RestMethods.ACT_G_FIND_BY_ID + "?id=" + svr).optJSONArray("roadbooks").length() == 0);
		assertEquals(0, rowTexts(list(activity), R.id.trakList_tv_svrNo).size());

		// the owner removes a member, after asking
		tab(activity, 2);
		Host.await(() -> rowTexts(list(activity), R.id.actList_name).contains("home-eve"));
		int row = rowTexts(list(activity), R.id.actList_name).indexOf("home-eve");
		// The delete button is read from a freshly built row for eve.
		View remove = list(activity).getAdapter().getView(row, null, list(activity)).findViewById(R.id.lst_btnDelUser);
		assertEquals(View.VISIBLE, remove.getVisibility());
		remove.performClick();
		confirm();
		// eve is back to NORMAL once the removal has reached the server.
		Host.await(() -> membership(RestMethods.ACT_G_IS_MEMBER_HAS_ACT, "actId", svr, eve) == ProgressState.NORMAL.toInt());
	}

	/** A group is created (place from the picker), updated, left and joined, and its home shown. */
	@Test
	public void groupIsCreatedUpdatedJoinedAndShown() throws Exception {
		MainActivity activity = loggedIn("grp-owner@ride.cn");
		int me = activity.app.userSession.getUserbean().getId();
		clickText(activity, "社区");
		tab(activity, 3);
		activity.findViewById(R.id.img_webAdd).performClick();
		Host.idle();
		assertTrue(current(activity) instanceof GroupDetailFragment);
		// a group's founding time is the server's: its field takes no input
		assertFalse(activity.findViewById(R.id.act_edit_starttime).isEnabled());

		// each check in turn, the place through the picker
		fill(activity, R.id.act_edit_title, "");
		// Title and description are emptied so each check below fires on its own, in the order
		// name, name length, place, description.
		fill(activity, R.id.act_edit_desc, "");
		submitExpecting(activity, "请输入队伍名称");
		// A one-character name is rejected as too short.
		fill(activity, R.id.act_edit_title, "飞");
		submitExpecting(activity, "队伍名称太短了");
		fill(activity, R.id.act_edit_title, "飞轮车队");
		submitExpecting(activity, "请设置队伍地点");
		// The place is set through LocationPickerFragment, whose list of places fills after the
		// map is dragged.
		activity.findViewById(R.id.act_txt_startGeo_picker).performClick();
		Host.idle();
		LocationPickerFragment picker = (LocationPickerFragment) current(activity);
		pan(activity.findViewById(R.id.tm_bmapView));
		ListView places = (ListView) activity.findViewById(R.id.loc_list);
		Host.await(() -> places.getCount() > 0);
		String place = rowTexts(places, R.id.simple_lv_name).get(0);
		clickRow(places, 0);
		activity.findViewById(R.id.btn_location_confirm).performClick();
		// Comparing with the picker instance waits until the confirm has taken the picker off
		// screen.
		Host.await(() -> current(activity) != picker);
		Host.idle();
		assertEquals(place, text(activity, R.id.act_edit_startGeo));
		// The title typed before the picker opened is still there, so the form keeps its state
		// across the picker.
		assertEquals("飞轮车队", text(activity, R.id.act_edit_title));
		submitExpecting(activity, "请输入队伍介绍");
		fill(activity, R.id.act_edit_desc, "周末一起骑");
		// act_rd_private gives the type PRIVATE checked below.
		activity.findViewById(R.id.act_rd_private).performClick();
		activity.findViewById(R.id.btn_submitAct).performClick();
		Host.await(() -> text(activity, R.id.act_textview_svrNo).length() > 0);
		int id = Integer.parseInt(text(activity, R.id.act_textview_svrNo));

		JSONObject saved = get(RestMethods.GRP_G_FIND_BY_ID + "?id=" + id);
		assertEquals("飞轮车队", saved.getString("name"));
		assertEquals(place, saved.getString("place"));
		assertEquals("周末一起骑", saved.getString("desc"));
		assertEquals("PRIVATE", saved.getString("type"));
		assertEquals(me, saved.getInt("userId"));
		// As with activities, the creator becomes a member and the join button reads 退出.
		Host.await(() -> "退出".equals(text(activity, R.id.act_btn_join)));
		assertEquals(ProgressState.DONE.toInt(), membership(RestMethods.GRP_G_IS_MEMBER_HAS_GRP, "groupId", id, me));
		// The share button is shown once the group exists.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.act_btn_share).getVisibility());

		fill(activity, R.id.act_edit_desc, "每周六早上");
		activity.findViewById(R.id.btn_submitAct).performClick();
		Host.await(() -> "更新成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("每周六早上", get(RestMethods.GRP_G_FIND_BY_ID + "?id=" + id).getString("desc"));

		activity.findViewById(R.id.act_btn_join).performClick();
		confirm();
		Host.await(() -> "加入".equals(text(activity, R.id.act_btn_join)));
		assertEquals(ProgressState.NORMAL.toInt(), membership(RestMethods.GRP_G_IS_MEMBER_HAS_GRP, "groupId", id, me));
		activity.findViewById(R.id.act_btn_join).performClick();
		Host.await(() -> "退出".equals(text(activity, R.id.act_btn_join)));

		// the group's home: its members and their activities
		post(RestMethods.ACT_P_IMPORT, new JSONObject().put("name", "车队活动").put("description", "d").put("userId", me));
		// The group is read back from the server so the home shows saved values; the activity
		// posted just before is owned by its only member.
		activity.showGroupHome(AppUtils.getGsonObject(get(RestMethods.GRP_G_FIND_BY_ID + "?id=" + id).toString(), Group_bean.class));
		Host.idle();
		assertEquals("飞轮车队", text(activity, R.id.grp_name));
		// Tab 1 of the group home lists members, tab 2 their activities.
		tab(activity, 1);
		Host.await(() -> rowTexts(list(activity), R.id.actList_name).equals(list("grp-owner")));
		tab(activity, 2);
		Host.await(() -> rowTexts(list(activity), R.id.actList_name).contains("车队活动"));
	}

	/** A user's home and details; mail, description and avatar are saved; logout. */
	@Test
	public void userIsShownEditedAndLoggedOut() throws Exception {
		MainActivity activity = Host.startApp();
		// a QQ user has no mail yet; the session is set as LoginFragment sets it after its request
		JSONObject qq = post(RestMethods.USER_P_USER_LOGIN, new JSONObject().put("loginType", 1).put("qqOpenId", "qq-usr-1")
				.put("userName", "小青").put("account", "qq-usr-1"));
		// The login reply becomes the User_bean that the session and the stored preferences are
		// set to by hand.
		User_bean user = AppUtils.getGsonObject(qq.toString(), User_bean.class);
		activity.app.userSession.setUserbean(user);
		activity.app.updateUserPref(user);

		// showUserHome opens this user's home directly.
		activity.showUserHome(user);
		Host.idle();
		assertEquals("小青", text(activity, R.id.usr_name));
		activity.findViewById(R.id.btnHeadDetail).performClick();
		Host.idle();
		assertTrue(current(activity) instanceof UserDetailFragment);
		assertEquals(String.valueOf(user.getId()), text(activity, R.id.act_textview_svrNo));
		EditText mail = (EditText) activity.findViewById(R.id.user_mailbox);
		// The mail field is editable for this user, who has no mail yet.
		assertTrue(mail.isEnabled());

		// A value without '@' fails the mail check, and its message is read at once.
		fill(activity, R.id.user_mailbox, "xiaoqing-at-ride");
		submitExpecting(activity, "请输入正确的邮箱");
		fill(activity, R.id.user_mailbox, "xiaoqing@ride.cn");
		fill(activity, R.id.act_edit_desc, "爱骑车");
		activity.findViewById(R.id.btn_submitAct).performClick();
		Host.await(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject saved = get(RestMethods.USER_G_FIND_BY_ID + "?id=" + user.getId());
		assertEquals("xiaoqing@ride.cn", saved.getString("mail"));
		assertEquals("爱骑车", saved.getString("userDesc"));

		activity.findViewById(R.id.user_abulm).performClick();
		answerImagePick(activity);
		// Waits first for the server to record the avatar, then for the session's bean to carry
		// it, and then checks both hold the same path.
		Host.await(() -> get(RestMethods.USER_G_FIND_BY_ID + "?id=" + user.getId()).has("album"));
		Host.await(() -> activity.app.userSession.getUserbean().getAlbum() != null);
		assertEquals(get(RestMethods.USER_G_FIND_BY_ID + "?id=" + user.getId()).getString("album"),
				activity.app.userSession.getUserbean().getAlbum());

		// Logout asks first; after the confirm the session's user id is 0.
		activity.findViewById(R.id.usr_btn_logout).performClick();
		confirm();
		assertEquals(0, activity.app.userSession.getUserbean().getId());
		assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
	}

	// ---------- rules ----------

	/** Checks: login first, each empty field and bad date its message; a draft is kept locally. */
	@Test
	public void activityFormChecksEachFieldAndKeepsADraft() throws Exception {
		// The user is registered but not logged in, so the first submit leads to LoginFragment.
		register("act-checker@ride.cn", "secret1");
		MainActivity activity = Host.startApp();
		clickText(activity, "社区");
		tab(activity, 2);
		activity.findViewById(R.id.img_webAdd).performClick();
		Host.idle();
		// Place and description are emptied here so they fail the field checks after login.
		fill(activity, R.id.act_edit_title, "草稿骑行");
		fill(activity, R.id.act_edit_startGeo, "");
		fill(activity, R.id.act_edit_desc, "");
		activity.findViewById(R.id.btn_submitAct).performClick();
		Host.idle();
		assertTrue(current(activity) instanceof LoginFragment);
		login(activity, "act-checker@ride.cn");
		// After login the app returns to the same activity form.
		assertTrue(current(activity) instanceof ActivityDetailFragment);

		// A single space counts as no title.
		fill(activity, R.id.act_edit_title, " ");
		submitExpecting(activity, "请输入活动标题");
		fill(activity, R.id.act_edit_title, "草稿骑行");
		submitExpecting(activity, "请设置活动起始地点");
		fill(activity, R.id.act_edit_startGeo, "北门");
		submitExpecting(activity, "请输入活动须知信息");
		fill(activity, R.id.act_edit_desc, "早到");
		// In single-day mode the start and end times are checked.
		activity.findViewById(R.id.act_rd_single).performClick();
		// Yesterday is rejected as a start time.
		Calendar past = Calendar.getInstance();
		past.add(Calendar.DAY_OF_MONTH, -1);
		pickTime(activity, R.id.act_edit_starttime, past);
		submitExpecting(activity, "请输入正确的活动开始时间");
		// A start in three days and an end in two puts the end first, which is rejected.
		Calendar later = Calendar.getInstance();
		later.add(Calendar.DAY_OF_MONTH, 3);
		pickTime(activity, R.id.act_edit_starttime, later);
		Calendar earlier = Calendar.getInstance();
		earlier.add(Calendar.DAY_OF_MONTH, 2);
		pickTime(activity, R.id.act_edit_endtime, earlier);
		submitExpecting(activity, "请输入正确的活动结束时间");
		// Multi-day mode with all seven weekday boxes cleared is rejected for having no days.
		activity.findViewById(R.id.act_rd_multi).performClick();
		for (int day : new int[] { R.id.act_chk_day_1, R.id.act_chk_day_2, R.id.act_chk_day_3, R.id.act_chk_day_4,
				R.id.act_chk_day_5, R.id.act_chk_day_6, R.id.act_chk_day_7 }) {
			((android.widget.CheckBox) activity.findViewById(day)).setChecked(false);
		}
		submitExpecting(activity, "请设置活动周期数据");

		// the draft: saved, then back in a new form
		activity.findViewById(R.id.act_chk_day_6).performClick();
		activity.findViewById(R.id.btn_SaveAct).performClick();
		back(activity);
		activity.findViewById(R.id.img_webAdd).performClick();
		Host.idle();
		assertEquals("草稿骑行", text(activity, R.id.act_edit_title));
		assertEquals("北门", text(activity, R.id.act_edit_startGeo));
		assertEquals("早到", text(activity, R.id.act_edit_desc));
		assertTrue(((android.widget.CheckBox) activity.findViewById(R.id.act_chk_day_6)).isChecked());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.act_ll_days).getVisibility());
	}

	// ---------- helpers ----------

	private static MainActivity loggedIn(String mail) throws Exception {
		// The password secret1 matches what login types.
		register(mail, "secret1");
		MainActivity activity = Host.startApp();
		activity.showLogin();
		Host.idle();
		login(activity, mail);
		return activity;
	}

	/** Logs in through LoginFragment with the password "secret1". */
	private static void login(MainActivity activity, String mail) {
		fill(activity, R.id.loginAccount, mail);
		fill(activity, R.id.loginPassword, "secret1");
		activity.findViewById(R.id.btnLogin).performClick();
		// Done when the session holds a user id and the login screen has closed; the extra idle
		// lets the screen shown after login settle.
		Host.await(() -> activity.app.userSession.getUserbean().getId() > 0 && !(current(activity) instanceof LoginFragment));
		Host.idle();
	}

	private static JSONObject register(String mail, String password) throws Exception {
		return post(RestMethods.USER_P_REGIST, new JSONObject().put("mail", mail).put("account", mail)
				.put("userName", mail.substring(0, mail.indexOf('@'))).put("password", AppUtils.getMD5Str(password)));
	}

	/** A roadbook as the app uploads one: two points 1.5 km apart. */
	private static JSONObject roadbook(String name, int owner) throws JSONException {
		JSONArray points = new JSONArray();
		for (int i = 0; i < 2; i++) {
			// 0.0135 degrees of latitude at about 111 km a degree is 1.5 km, matching sumDist
			// 1500; the two points are five minutes apart.
			points.put(new JSONObject().put("latitude", 31.30 + i * 0.0135).put("longitude", 120.62)
					.put("time", 1700000000000L + i * 300000L).put("sumDist", i * 1500));
		}
		// startWp and lastWp wrap the first and last point under wb, and the same two points serve
		// as trkseg and roadWps.
		return new JSONObject().put("name", name).put("type", "GPX").put("distance", 1500).put("userid", owner)
				.put("avStatus", "ACTIVE").put("startTime", 1700000000000L).put("startWp", new JSONObject().put("wb", points.get(0)))
				.put("lastWp", new JSONObject().put("wb", points.get(1))).put("trkseg", points).put("roadWps", points);
	}

	private static int membership(String method, String idName, int id, int userId) {
		// The reply's simple value is the membership state the tests compare with ProgressState;
		// optInt gives 0 when it is absent.
		return get(method + "?" + idName + "=" + id + "&userId=" + userId).optInt(AppConfig.SIGN_KEY_SIMPLE);
	}

	private static Fragment current(MainActivity activity) {
		List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
		// The last fragment in the manager's list is taken as the one on screen.
		return fragments.get(fragments.size() - 1);
	}

	private static void back(MainActivity activity) {
		activity.onBackPressed();
		Host.idle();
	}

	private static void clickText(MainActivity activity, String text) {
		// Only touchable views are searched and the first whose text matches is clicked; no match
		// fails the test.
		for (View v : activity.getWindow().getDecorView().getTouchables()) {
			if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
				v.performClick();
				Host.idle();
				return;
			}
		}
		throw new AssertionError("no " + text);
	}

	private static void tab(MainActivity activity, int index) {
		// queryTabhost is the tab host of whichever screen is open: the server lists, an activity
		// home or a group home.
		TabHost tabs = (TabHost) activity.findViewById(R.id.queryTabhost);
		tabs.getTabWidget().getChildTabViewAt(index).performClick();
		Host.idle();
	}

	/** Shows a tab of the server lists and waits for its first query's reply to be bound. */
	private static void listTab(MainActivity activity, int index) {
		// The adapter object before the switch is kept so the wait ends only once a reply has
		// bound a new one.
		Object before = list(activity).getAdapter();
		tab(activity, index);
		Host.await(() -> list(activity).getAdapter() != before);
	}

	/** Picks the category spinner's entry named name. */
	private static void pick(MainActivity activity, String name) {
		Spinner spinner = (Spinner) activity.findViewById(R.id.sp_Web_inputType);
		for (int i = 0; i < spinner.getCount(); i++) {
			// Items are compared with equals against name, so the spinner's items are expected to
			// be Strings; the selection listener runs during the idle.
			if (name.equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
				Host.idle();
				return;
			}
		}
		throw new AssertionError("no " + name);
	}

	/** Runs the list's query and waits for its reply to be bound. */
	private static void query(MainActivity activity) {
		Object before = list(activity).getAdapter();
		activity.findViewById(R.id.btn_WebQuery).performClick();
		Host.await(() -> list(activity).getAdapter() != before);
	}

	private static ListView list(MainActivity activity) {
		return (ListView) activity.findViewById(R.id.tr_listWeb);
	}

	/**
	 * Builds a list to compare with rowTexts by equals.
	 */
	private static List<String> list(String... values) {
		List<String> l = new ArrayList<String>();
		for (String v : values)
			l.add(v);
		return l;
	}

	/** The texts of view id in the list's rows (the load-more footer has none). */
	private static List<String> rowTexts(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		if (list.getAdapter() == null)
			return texts;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh with a null convertView, so texts come from the adapter's
			// data rather than the screen; rows lacking the view are skipped.
			TextView t = (TextView) list.getAdapter().getView(i, null, list).findViewById(id);
			if (t != null)
				texts.add(t.getText().toString());
		}
		return texts;
	}

	private static void clickRow(ListView list, int position) {
		// The position is passed as the row id too.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Host.idle();
	}

	/**
	 * Scrolls to the list's end as a finger does: the list shows its last row, then reports the
	 * scroll's start and stop (Robolectric moves no finger, so the list's own report is called).
	 */
	private static void scrollToEnd(ListView list) {
		// Selecting the last row moves the list's visible range to its end.
		list.setSelection(list.getAdapter().getCount() - 1);
		Host.idle();
		// Measuring and laying out at 480 by 800 gives the list a size, so it has visible rows for
		// the scroll report.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// reportScrollStateChange is not public, so it is called through reflection; touch scroll
		// followed by idle is what a listener sees when a finger drags and lets go.
		ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "reportScrollStateChange",
				ClassParameter.from(int.class, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL));
		ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "reportScrollStateChange",
				ClassParameter.from(int.class, AbsListView.OnScrollListener.SCROLL_STATE_IDLE));
		Host.idle();
	}

	/** Drags the map a little, as a finger does. */
	private static void pan(View map) {
		long t = SystemClock.uptimeMillis();
		// Starting from the centre, the drag moves 40 px left and 40 px down over 100 ms.
		float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - 40, y + 40, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - 40, y + 40, 0));
		Host.idle();
	}

	private static void fill(MainActivity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void submitExpecting(MainActivity activity, String message) {
		activity.findViewById(R.id.btn_submitAct).performClick();
		Host.idle();
		// The latest toast is read right after the idle, so the form's check must show its message
		// without a request in between.
		assertEquals(message, ShadowToast.getTextOfLatestToast());
	}

	/** Touches the time field and sets the picker dialog it opens to when. */
	private static void pickTime(MainActivity activity, int id, Calendar when) {
		View field = activity.findViewById(id);
		long t = SystemClock.uptimeMillis();
		// The field gets a touch down and up, as a finger would, rather than a click.
		field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		field.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
		Host.idle();
		// The dialog holds a DatePicker and a TimePicker; date, hour and minute are copied from
		// when, and seconds are left unset.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH),
				when.get(Calendar.DAY_OF_MONTH));
		TimePicker time = (TimePicker) dialog.findViewById(R.id.time_picker);
		time.setCurrentHour(when.get(Calendar.HOUR_OF_DAY));
		time.setCurrentMinute(when.get(Calendar.MINUTE));
		// The positive button applies the picked time to the field.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	private static void confirm() {
		// Always the most recent dialog, so confirm must follow the tap that opened it.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	/** Answers the gallery pick the screen started with a picture file. */
	private static void answerImagePick(MainActivity activity) throws IOException {
		Host.idle();
		// other activities (the share chooser) may have been started around it
		ShadowActivity.IntentForResult pick = null, next;
		// Every started-for-result intent is drained and the last ACTION_PICK is kept.
		while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
			if (Intent.ACTION_PICK.equals(next.intent.getAction()))
				pick = next;
		}
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// uptimeMillis in the name gives each pick its own file.
		File picture = new File(activity.getCacheDir(), "pick-" + SystemClock.uptimeMillis() + ".jpg");
		// A 64 by 48 single-colour JPEG is enough to be read and uploaded.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF3366CC);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The result goes back against the pick's own intent, with the file's URI as the chosen
		// picture.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Host.idle();
	}

	/** A request to the stand-in's own HTTP API; gives the reply's payload. */
	private static JSONObject post(String path, JSONObject body) {
		try {
			// The body is written as UTF-8 JSON.
			HttpURLConnection c = (HttpURLConnection) new URL(url() + path).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			return reply(c);
		} catch (IOException e) {
			// IO failures become unchecked, which lets post and get be called inside Host.await
			// lambdas.
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject get(String pathAndQuery) {
		try {
			return reply((HttpURLConnection) new URL(url() + pathAndQuery).openConnection());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String url() {
		// Host.server() runs before AppConfig.SERVER_URL is read, on every request.
		Host.server();
		return AppConfig.SERVER_URL;
	}

	private static JSONObject reply(HttpURLConnection c) throws IOException {
		// Error statuses are read from the error stream so the body still parses; the assert after
		// parsing puts that body in the failure message.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			JSONObject envelope = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			assertTrue(envelope.toString(), c.getResponseCode() < 400);
			// The payload sits under AppConfig.SIGN_KEY_JOKEY in the reply envelope.
			return envelope.getJSONObject(AppConfig.SIGN_KEY_JOKEY);
		} catch (JSONException e) {
			// JSON errors become IOException, which post and get then turn into
			// IllegalStateException.
			throw new IOException(e);
		}
	}
}
