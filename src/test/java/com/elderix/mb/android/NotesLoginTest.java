/*
 * Robolectric tests that drive the note, login and registration screens through MainActivity and
 * check the results both on screen and on the server at AppConfig.SERVER_URL. Each test starts the
 * app with Host.startApp and seeds users, notes and replies by posting JSON straight to the
 * RestMethods paths. It then types into and clicks views of whichever fragment is resumed and
 * attached. After each asynchronous step, a Host.await condition on the shown fragment class or
 * the list's row count gates the next step. Each note test uses its own sub-category from 701 to
 * 705, and each login test uses its own mail.
 */
package com.elderix.mb.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elderix.mb.android.service.sync;
import com.elderix.mb.android.ui.MainActivity;
import com.elderix.mb.android.ui.fragments.LoginFragment;
import com.elderix.mb.android.ui.fragments.NoteDetailFragment;
import com.elderix.mb.android.ui.fragments.NoteEditFragment;
import com.elderix.mb.android.ui.fragments.NoteListFragment;
import com.elderix.mb.android.ui.fragments.RegisterFragment;
import com.elderix.mb.android.utils.AppUtils;
import com.elderix.mb.android.utils.server.RestMethods;
import com.umeng.message.PushAgent;

@RunWith(RobolectricTestRunner.class)
public class NotesLoginTest {

	// Notes live in the server stand-in for the whole run; each test uses its own sub-category.
	private static final int GEO = 5;

	/**
	 * Two notes go to different sub-categories, so a list showing one row for 701 proves the list
	 * is filtered by sub-category. The two replies to the first note make its reply count read 2.
	 */
	@Test
	public void noteListOfACategoryOpensANoteWithItsReplies() throws Exception {
		MainActivity activity = Host.startApp();
		// The author id 0 means the note belongs to no logged-in user; reading lists needs no
		// login here.
		JSONObject note = postNote(GEO, 701, "Western hills", "Ride up the western hills on Sunday", 0, "guide");
		postNote(GEO, 702, "Elsewhere", "Not in this sub-category", 0, "guide");
		postReply(note.getInt("id"), "Count me in", 0, "joe");
		postReply(note.getInt("id"), "Me too", 0, "ann");

		// The title argument matches the "sub " + subCate name that postNote stores.
		activity.showNoteList(GEO, 701, "sub 701");
		Host.await(() -> rows(activity) == 1);
		assertEquals("Western hills", text(activity, R.id.list_note_name));
		assertEquals("2", text(activity, R.id.list_note_reply_cnt));

		ListView list = (ListView) activity.findViewById(R.id.listNotes);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The detail screen reuses R.id.listNotes for its replies, so rows counts replies there,
		// not notes.
		Host.await(() -> on(activity, NoteDetailFragment.class) && rows(activity) == 2);
		assertEquals("Western hills", text(activity, R.id.view_note_title));
		assertEquals("Ride up the western hills on Sunday", text(activity, R.id.view_note_detail));
		// findViewById returns the first matching view in the detail screen, which is expected to
		// be the reply posted first.
		assertEquals("Count me in", text(activity, R.id.list_note_body));
	}

	@Test
	public void aNoteAndAReplyAreWrittenAndEdited() throws Exception {
		MainActivity activity = Host.startApp();
		// The returned server id is later compared with the userId the app stores on the new note.
		int me = login(activity, "writer@example.com", "pass123", "writer");
		activity.showNoteList(GEO, 703, "sub 703");
		Host.await(() -> on(activity, NoteListFragment.class));

		// a new note in the list's category
		click(activity, R.id.btn_newNote);
		assertTrue(on(activity, NoteEditFragment.class));
		type(activity, R.id.edit_note_title, "Night ride");
		type(activity, R.id.edit_note_detail, "Meet at the gate at eight");
		click(activity, R.id.btn_submitNote);
		Host.await(() -> on(activity, NoteListFragment.class) && rows(activity) == 1);
		JSONObject stored = notes(GEO, 703).getJSONObject(0);
		assertEquals("Night ride", stored.getString("title"));
		assertEquals(me, stored.getInt("userId"));
		// The sub-category name is taken from the list's title argument, "sub 703", not typed by
		// the user.
		assertEquals("sub 703", stored.getString("subCateName"));

		// a reply to it
		ListView list = (ListView) activity.findViewById(R.id.listNotes);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Host.await(() -> on(activity, NoteDetailFragment.class));
		// On the detail screen the same button id starts a reply, and the form is expected to fill
		// only the body.
		click(activity, R.id.btn_newNote);
		type(activity, R.id.edit_note_detail, "Bring lights");
		click(activity, R.id.btn_submitNote);
		Host.await(() -> on(activity, NoteDetailFragment.class) && rows(activity) == 1);
		assertEquals("Bring lights", replies(stored.getInt("id")).getJSONObject(0).getString("body"));

		// the note edited
		click(activity, R.id.btn_editNote);
		assertTrue(on(activity, NoteEditFragment.class));
		type(activity, R.id.edit_note_detail, "Meet at the gate at nine");
		click(activity, R.id.btn_submitNote);
		Host.await(() -> on(activity, NoteDetailFragment.class));
		assertEquals("Meet at the gate at nine", notes(GEO, 703).getJSONObject(0).getString("body"));
	}

	@Test
	public void noteAndReplyAreDeletedOnlyAfterConfirming() throws Exception {
		MainActivity activity = Host.startApp();
		int me = login(activity, "owner@example.com", "pass123", "owner");
		// The note and reply are stored with the logged-in user's id as author.
		JSONObject note = postNote(GEO, 704, "Old plan", "This plan is outdated", me, "owner");
		postReply(note.getInt("id"), "Outdated indeed", me, "owner");
		activity.showNoteList(GEO, 704, "sub 704");
		Host.await(() -> rows(activity) == 1);
		ListView list = (ListView) activity.findViewById(R.id.listNotes);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Host.await(() -> on(activity, NoteDetailFragment.class) && rows(activity) == 1);

		// the reply: open it, delete, cancel first
		list = (ListView) activity.findViewById(R.id.listNotes);
		// On the detail screen, tapping a reply row opens that reply in NoteEditFragment, which
		// has the delete button.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Host.await(() -> on(activity, NoteEditFragment.class));
		click(activity, R.id.btn_delNote);
		// Cancelling the confirm dialog must leave the reply on the server; the count is read
		// straight from the server.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, replies(note.getInt("id")).length());
		click(activity, R.id.btn_delNote);
		answer(AlertDialog.BUTTON_POSITIVE);
		Host.await(() -> on(activity, NoteDetailFragment.class));
		assertEquals(0, replies(note.getInt("id")).length());

		// the note
		click(activity, R.id.btn_delNote);
		answer(AlertDialog.BUTTON_POSITIVE);
		Host.await(() -> on(activity, NoteListFragment.class) && rows(activity) == 0);
		assertEquals(0, notes(GEO, 704).length());
	}

	@Test
	public void noteInputChecksGiveTheirMessages() throws Exception {
		MainActivity activity = Host.startApp();
		int me = login(activity, "checker@example.com", "pass123", "checker");
		JSONObject note = postNote(GEO, 705, "Checks", "A note to reply to", me, "checker");
		postReply(note.getInt("id"), "First words", me, "checker");
		activity.showNoteList(GEO, 705, "sub 705");
		Host.await(() -> rows(activity) == 1);

		click(activity, R.id.btn_newNote);
		// A title of one space is expected to count as missing, and the four-character body to
		// fail the 5–500 length rule. Both toasts are checked at once, with no wait, so these
		// checks run before any request.
		type(activity, R.id.edit_note_title, " ");
		type(activity, R.id.edit_note_detail, "Long enough body");
		click(activity, R.id.btn_submitNote);
		assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
		type(activity, R.id.edit_note_title, "Title");
		type(activity, R.id.edit_note_detail, "four");
		click(activity, R.id.btn_submitNote);
		assertEquals("请输入内容（5-500个字）", ShadowToast.getTextOfLatestToast());
		// Leaves the note form unsaved and returns to the list with its one seeded note.
		activity.onBackPressed();

		ListView list = (ListView) activity.findViewById(R.id.listNotes);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Host.await(() -> on(activity, NoteDetailFragment.class) && rows(activity) == 1);
		// a new reply left blank
		click(activity, R.id.btn_newNote);
		// A body of spaces only gets the plain "empty" message, not the length message used for
		// notes.
		type(activity, R.id.edit_note_detail, "   ");
		click(activity, R.id.btn_submitNote);
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		activity.onBackPressed();
		Host.await(() -> on(activity, NoteDetailFragment.class) && rows(activity) == 1);
		// a reply edited without a change
		list = (ListView) activity.findViewById(R.id.listNotes);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Host.await(() -> on(activity, NoteEditFragment.class));
		// Submitting an opened reply with nothing changed is refused locally, and the server still
		// holds one reply.
		click(activity, R.id.btn_submitNote);
		assertEquals("没有更改需要提交", ShadowToast.getTextOfLatestToast());
		assertEquals(1, replies(note.getInt("id")).length());
	}

	@Test
	public void loginStoresTheSessionSetsThePushAliasAndStartsTheSync() throws Exception {
		MainActivity activity = Host.startApp();
		Host.runStartedServices();
		// The account is created over HTTP, so only the login itself goes through the UI.
		int id = registerOnServer("rider@example.com", "secret1", "rider");

		activity.findViewById(R.id.img_btnEdituser).performClick();
		assertTrue(on(activity, LoginFragment.class));
		type(activity, R.id.loginAccount, "rider@example.com");
		type(activity, R.id.loginPassword, "secret1");
		click(activity, R.id.btnLogin);
		// An id of 0 in the session's user bean means no one is logged in; a positive id shows the
		// login finished.
		Host.await(() -> activity.app.userSession.getUserbean().getId() > 0);

		assertEquals(id, activity.app.userSession.getUserbean().getId());
		assertEquals("rider", activity.app.userSession.getUserbean().getUserName());
		// The push alias is the user id in decimal, set under the alias type passed here.
		assertEquals(String.valueOf(id), PushAgent.getInstance(activity).getAlias("i7lvid"));
		Intent started;
		// Started-service intents are popped in start order until the first one aimed at the sync
		// class.
		do {
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!sync.class.getName().equals(started.getComponent().getClassName()));
		assertEquals("1", started.getStringExtra(AppConfig.ACTION_SYNC_STATISTICS));
		// the session is kept for the next start
		assertEquals(id, activity.app.prefs.getInt(EldeRixApplication.PREF_AUTH_USER_ID, 0));
		assertTrue(activity.app.prefs.getString(EldeRixApplication.PREF_USER, "").contains("rider@example.com"));
	}

	@Test
	public void loginRefusesBadInputAndQqLoginEndsInItsErrorPath() throws Exception {
		MainActivity activity = Host.startApp();
		registerOnServer("known@example.com", "right1", "known");
		activity.showLogin();
		Host.idle();

		// A value that is not a mail address is rejected with a toast before any request.
		type(activity, R.id.loginAccount, "not-a-mail");
		type(activity, R.id.loginPassword, "right1");
		click(activity, R.id.btnLogin);
		assertEquals("请输入您注册用的邮箱", ShadowToast.getTextOfLatestToast());

		type(activity, R.id.loginAccount, "known@example.com");
		type(activity, R.id.loginPassword, "");
		click(activity, R.id.btnLogin);
		// An empty password is reported in the txtNotice view instead of a toast.
		assertEquals("登录邮箱和密码不能为空", text(activity, R.id.txtNotice));

		type(activity, R.id.loginPassword, "wrong1");
		click(activity, R.id.btnLogin);
		// A wrong password reaches the server; the notice is expected to start with the error
		// prefix and carry the server's message.
		Host.await(() -> text(activity, R.id.txtNotice).startsWith("出错了"));
		assertTrue(text(activity, R.id.txtNotice).contains("邮箱或密码错误"));

		click(activity, R.id.btnQQLogin);
		Host.idle();
		// In this environment the QQ login ends by logging under the tag "onError:", leaving the
		// session at id 0 and the login screen in place.
		assertFalse(ShadowLog.getLogsForTag("onError:").isEmpty());
		assertEquals(0, activity.app.userSession.getUserbean().getId());
		assertTrue(on(activity, LoginFragment.class));
	}

	@Test
	public void registrationRegistersTheUser() throws Exception {
		MainActivity activity = Host.startApp();
		activity.showLogin();
		Host.idle();
		click(activity, R.id.btnLinkToRegisterScreen);
		assertTrue(on(activity, RegisterFragment.class));
		type(activity, R.id.registerName, "newbie");
		type(activity, R.id.registerEmail, "newbie@example.com");
		type(activity, R.id.registerPassword, "fresh1");
		click(activity, R.id.btnRegister);
		Host.await(() -> activity.app.userSession.getUserbean().getId() > 0);

		assertEquals("注册成功！", ShadowToast.getTextOfLatestToast());
		int id = activity.app.userSession.getUserbean().getId();
		// The id is appended directly to the lookup path, and the user record sits under
		// SIGN_KEY_JOKEY in the reply.
		JSONObject user = new JSONObject(get(RestMethods.USER_G_FIND_BY_ID + id)).getJSONObject(AppConfig.SIGN_KEY_JOKEY);
		assertEquals("newbie@example.com", user.getString("mail"));
		assertEquals("newbie", user.getString("account"));
		// the account logs in with its password
		JSONObject login = new JSONObject();
		login.put("mail", "newbie@example.com");
		// The server compares MD5 hex strings, so this login succeeding proves the app sent the
		// same hash of "fresh1".
		login.put("password", AppUtils.getMD5Str("fresh1"));
		assertEquals(id, new JSONObject(post(RestMethods.USER_P_USER_LOGIN, login.toString())).getJSONObject(AppConfig.SIGN_KEY_JOKEY)
				.getInt("id"));
	}

	@Test
	public void registrationInputChecksGiveTheirMessages() throws Exception {
		MainActivity activity = Host.startApp();
		registerOnServer("taken@example.com", "taken1", "taken");
		activity.showLogin();
		Host.idle();
		click(activity, R.id.btnLinkToRegisterScreen);

		// Each row holds name, mail, password and the expected toast. The rows follow the order of
		// checks: incomplete input, a space in the name, a one-letter name, then a mail without a
		// dot.
		String[][] cases = { { "", "a@example.com", "pw1234", "请输入完整的注册信息" },
				{ "new user", "a@example.com", "pw1234", "账户名不能有空格" },
				{ "n", "a@example.com", "pw1234", "账户名太短了" },
				{ "newname", "a@example", "pw1234", "请输入正确的邮箱" } };
		for (String[] c : cases) {
			type(activity, R.id.registerName, c[0]);
			type(activity, R.id.registerEmail, c[1]);
			type(activity, R.id.registerPassword, c[2]);
			click(activity, R.id.btnRegister);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		// a mail the server already has
		type(activity, R.id.registerName, "other");
		type(activity, R.id.registerEmail, "taken@example.com");
		click(activity, R.id.btnRegister);
		Host.await(() -> ShadowToast.getTextOfLatestToast().contains("该邮箱已注册"));
		assertEquals(0, activity.app.userSession.getUserbean().getId());
	}

	// ---------------------------------------------------------------- helpers

	/** Logs in through the login screen a user registered on the server; returns its id. */
	private static int login(MainActivity activity, String mail, String password, String name) throws Exception {
		// Creates the account over HTTP, then logs in through the UI. It waits until the session
		// holds exactly this id and the login screen has been left.
		int id = registerOnServer(mail, password, name);
		activity.showLogin();
		Host.idle();
		type(activity, R.id.loginAccount, mail);
		type(activity, R.id.loginPassword, password);
		click(activity, R.id.btnLogin);
		Host.await(() -> activity.app.userSession.getUserbean().getId() == id && !(on(activity, LoginFragment.class)));
		return id;
	}

	/** The screen on show is exactly that class (the note screens extend each other). */
	private static boolean on(MainActivity activity, Class<?> screen) {
		Fragment f = current(activity);
		// Compares classes with ==, so a screen that extends the requested class does not count; a
		// missing screen gives false.
		return f != null && f.getClass() == screen;
	}

	private static Fragment current(MainActivity activity) {
		// Idles first so that pending fragment transactions have run before the fragments are
		// inspected.
		Host.idle();
		Fragment shown = null;
		// Keeps the last fragment in the manager's list that is resumed and whose view is
		// attached. Fragments on the back stack have detached views and are skipped, and null is
		// returned when none qualifies.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f.isResumed() && f.getView() != null && f.getView().getParent() != null) {
				shown = f;
			}
		}
		return shown;
	}

	private static View view(MainActivity activity, int id) {
		// Searches only the shown screen's view, so ids reused across screens, such as btn_newNote
		// on both list and detail, resolve to the visible one.
		return current(activity).getView().findViewById(id);
	}

	private static void type(MainActivity activity, int id, String text) {
		((EditText) view(activity, id)).setText(text);
	}

	private static void click(MainActivity activity, int id) {
		view(activity, id).performClick();
		// Idles after the click so work the click posted to the main looper has run before the
		// caller checks toasts or screens.
		Host.idle();
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) view(activity, id)).getText().toString();
	}

	/** Rows of the current screen's list, without its load-more footer. */
	private static int rows(MainActivity activity) {
		Fragment f = current(activity);
		if (f == null || f.getView() == null) {
			// -1 for a missing screen, list or adapter never equals an expected count, so an await
			// on rows keeps waiting.
			return -1;
		}
		ListView list = (ListView) f.getView().findViewById(R.id.listNotes);
		// For example, an adapter count of 3 with one load-more footer gives 2 rows.
		return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	private static void answer(int button) {
		// Acts on the most recent dialog shown; the caller must have opened it with the preceding
		// click.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		Host.idle();
	}

	// ---------------------------------------------------------------- the server stand-in's HTTP API

	private static int registerOnServer(String mail, String password, String name) throws IOException, JSONException {
		JSONObject user = new JSONObject();
		user.put("mail", mail);
		// The server stores and compares the MD5 hex of the password, never the plain text.
		user.put("password", AppUtils.getMD5Str(password));
		user.put("account", name);
		user.put("userName", name);
		// The new user's id comes from the payload under SIGN_KEY_JOKEY.
		return new JSONObject(post(RestMethods.USER_P_REGIST, user.toString())).getJSONObject(AppConfig.SIGN_KEY_JOKEY).getInt("id");
	}

	private static JSONObject postNote(int cate, int subCate, String title, String body, int userId, String userName)
			throws IOException, JSONException {
		JSONObject note = new JSONObject();
		note.put("category", cate);
		note.put("subCate", subCate);
		// Stores "sub " + subCate as the name, the same text the tests pass to showNoteList.
		note.put("subCateName", "sub " + subCate);
		note.put("title", title);
		note.put("body", body);
		note.put("userId", userId);
		note.put("userName", userName);
		return new JSONObject(post(RestMethods.NOTE_P_IMPORT, note.toString())).getJSONObject(AppConfig.SIGN_KEY_JOKEY);
	}

	private static JSONObject postReply(int noteId, String body, int userId, String userName) throws IOException, JSONException {
		JSONObject reply = new JSONObject();
		reply.put("noteId", noteId);
		reply.put("body", body);
		reply.put("userId", userId);
		reply.put("userName", userName);
		// Returns the stored reply payload, with the server's fields such as its id.
		return new JSONObject(post(RestMethods.NOTEMSG_P_IMPORT, reply.toString())).getJSONObject(AppConfig.SIGN_KEY_JOKEY);
	}

	private static JSONArray notes(int cate, int subCate) throws IOException, JSONException {
		// cate1 and cate2 select the category and sub-category; the notes are in the payload's
		// "content" array.
		return new JSONObject(get(RestMethods.NOTE_G_LIST + "?cate1=" + cate + "&cate2=" + subCate))
				.getJSONObject(AppConfig.SIGN_KEY_JOKEY).getJSONArray("content");
	}

	private static JSONArray replies(int noteId) throws IOException, JSONException {
		// Replies are selected by the note's server id, passed as svrNo.
		return new JSONObject(get(RestMethods.NOTEMSG_G_LIST + "?svrNo=" + noteId)).getJSONObject(AppConfig.SIGN_KEY_JOKEY)
				.getJSONArray("content");
	}

	private static String get(String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.SERVER_URL + path).openConnection();
		return read(c);
	}

	private static String post(String path, String json) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.SERVER_URL + path).openConnection();
		// setDoOutput must precede getOutputStream, and the stream is closed before the response
		// is read so that the body is sent first.
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		return read(c);
	}

	private static String read(HttpURLConnection c) throws IOException {
		// For status 400 and above the error stream is read, so error bodies come back as text
		// instead of as an IOException.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
				Scanner s = new Scanner(in, "UTF-8")) {
			// "\\A" matches only at the start of input, so next() returns the whole body as one
			// token.
			return s.useDelimiter("\\A").next();
		}
	}
}
