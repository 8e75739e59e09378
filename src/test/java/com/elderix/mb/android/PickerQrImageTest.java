/*
 * Robolectric tests, with native graphics, of the place picker, activity QR codes, the scanner's
 * join flow and the picture pager, all reached from MainActivity as a user would. Server data is
 * seeded over HTTP with post and read back with get. Device data is written as JPEG files under
 * AppConfig.SD_ROOT_DIR and as track rows in TrackProvider. The QR tests decode the saved
 * qrcode.jpg with ZXing to recover the join payload. scan then hands that payload to the scanner
 * view's result handler, where a camera would. Screens are identified by the last fragment the
 * manager lists, so steps idle before checking them.
 */
package com.elderix.mb.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.elderix.mb.android.beans.basic.Activity_bean;
import com.elderix.mb.android.beans.basic.Waypoint;
import com.elderix.mb.android.content_providers.TrackProvider;
import com.elderix.mb.android.ui.MainActivity;
import com.elderix.mb.android.ui.fragments.ActivityHomeFragment;
import com.elderix.mb.android.ui.fragments.ImagePagerFragment;
import com.elderix.mb.android.ui.fragments.LocationPickerFragment;
import com.elderix.mb.android.ui.fragments.LoginFragment;
import com.elderix.mb.android.ui.fragments.ScanFragment;
import com.elderix.mb.android.ui.fragments.TrackDetailFragment;
import com.elderix.mb.android.ui.fragments.TrackStatisticsFragment;
import com.elderix.mb.android.utils.AppUtils;
import com.elderix.mb.android.utils.server.RestMethods;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import me.dm7.barcodescanner.zxing.ZXingScannerView;
import unnamed.ActivityType;
import unnamed.MediaType;
import unnamed.ProgressState;
import unnamed.RecordStatus;
import unnamed.TrackRecord;

/**
 * The place picker, QR codes, the scanner and the image viewer, from the app's start.
 * Native graphics, so that pictures are really encoded and decoded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickerQrImageTest {

	/** The map is dragged, the rows are the places around its new centre, a row goes back to the activity. */
	@Test
	public void pickedPlaceGoesBackToTheActivity() {
		MainActivity activity = openStartPicker();
		// A drag of 200 px right and 300 px down moves the map centre; the picker then lists the
		// places around it.
		drag(activity.findViewById(R.id.tm_bmapView), 200, 300);
		Host.idle();

		ListView rows = activity.findViewById(R.id.loc_list);
		assertEquals(3, rows.getCount());
		TextView name = activity.findViewById(R.id.text_selected_address_name);
		TextView address = activity.findViewById(R.id.text_selected_address);
		assertTrue(address.getText().toString().startsWith("北京市"));
		// getView builds a fresh row for position 1, which performItemClick passes along with the
		// position and id.
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
		String picked = name.getText().toString();
		// The chosen row's name carries its direction and distance from the centre in brackets.
		assertTrue(picked, picked.endsWith("(北30米)"));
		activity.findViewById(R.id.btn_location_confirm).performClick();
		Host.idle();

		assertTrue(current(activity) instanceof com.elderix.mb.android.ui.fragments.ActivityDetailFragment);
		assertEquals(picked, ((TextView) activity.findViewById(R.id.act_edit_startGeo)).getText().toString());
		// The share label appears once a start place is set.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.act_txt_startGeo_share).getVisibility());
		Spanned link = (Spanned) ((TextView) activity.findViewById(R.id.act_txt_startGeo_map)).getText();
		// The first URLSpan in the map label holds the map link; its title parameter must equal
		// the picked name.
		String url = link.getSpans(0, link.length(), URLSpan.class)[0].getURL();
		assertEquals(picked, Uri.parse(url).getQueryParameter("title"));
		// The picker's pending address is cleared after the place is handed back.
		assertNull(activity.geoAddress);
	}

	/** Check: the place the picker selects by itself goes back with its own map link. */
	@Test
	public void firstPlaceGoesBackWithItsMapLink() {
		MainActivity activity = openStartPicker();
		drag(activity.findViewById(R.id.tm_bmapView), 200, 300);
		Host.idle();
		// No row is tapped, so this is the name the picker selected by itself after the drag.
		String picked = ((TextView) activity.findViewById(R.id.text_selected_address_name)).getText().toString();
		activity.findViewById(R.id.btn_location_confirm).performClick();
		Host.idle();

		CharSequence link = ((TextView) activity.findViewById(R.id.act_txt_startGeo_map)).getText();
		// The map label must be Spanned, that is, a real link and not plain text.
		assertTrue(link instanceof Spanned);
		String url = ((Spanned) link).getSpans(0, link.length(), URLSpan.class)[0].getURL();
		assertEquals(picked, Uri.parse(url).getQueryParameter("title"));
	}

	/** Check: confirming with no place yet, or with a blank name, keeps the picker open. */
	@Test
	public void pickerStaysWithoutAName() {
		MainActivity activity = openStartPicker();
		// Confirming before any drag finds no name and must not leave the picker.
		activity.findViewById(R.id.btn_location_confirm).performClick();
		Host.idle();
		assertTrue(current(activity) instanceof LocationPickerFragment);

		drag(activity.findViewById(R.id.tm_bmapView), 100, 100);
		Host.idle();
		// After a drag, confirming does return, which sets the start place.
		activity.findViewById(R.id.btn_location_confirm).performClick();
		Host.idle();
		// the end place: the name is still blank when it is confirmed at once
		activity.findViewById(R.id.act_txt_endGeo_picker).performClick();
		Host.idle();
		activity.findViewById(R.id.btn_location_confirm).performClick();
		Host.idle();
		assertTrue(current(activity) instanceof LocationPickerFragment);
		// no place was found since the picker opened, so the start place's city is not taken
		assertNull(activity.geoAddress.getCity());
	}

	/** The QR screen of a saved activity shows its name and saves a code of its join payload. */
	@Test
	public void qrCodeOfSavedActivity() throws Exception {
		MainActivity activity = Host.startApp();
		int owner = register("pq-qr-owner@ride.cn", "owner1").getInt("id");
		// The import reply carries the activity's server number as svrNumber, which the QR payload
		// must repeat.
		JSONObject act = post(RestMethods.ACT_P_IMPORT, new JSONObject().put("name", "西山骑行").put("userId", owner));

		Result code = showQrCode(activity, act);

		assertEquals("西山骑行", ((TextView) activity.findViewById(R.id.txt_qcode)).getText().toString());
		JSONObject payload = new JSONObject(code.getText());
		// The payload names the activity, its owner and the REST method to call, here
		// ACT_P_ADD_MEMBER.
		assertEquals(act.getInt("svrNumber"), payload.getInt(AppConfig.EXTRA_SERVER_ID));
		assertEquals(owner, payload.getInt("ownerId"));
		assertEquals(RestMethods.ACT_P_ADD_MEMBER, payload.getString(AppConfig.EXTRA_REST_METHOD));
	}

	/** The scanner asks to log in first, then a scanned activity code joins it on the server. */
	@Test
	public void scannedCodeJoinsTheActivity() throws Exception {
		MainActivity activity = Host.startApp();
		int owner = register("pq-scan-owner@ride.cn", "owner1").getInt("id");
		JSONObject act = post(RestMethods.ACT_P_IMPORT, new JSONObject().put("name", "环湖夜骑").put("userId", owner));
		register("pq-rider@ride.cn", "secret1");
		Result code = showQrCode(activity, act);
		// The first back leaves the QR screen, the second the activity's detail, returning to the
		// home with btn_more_scan.
		activity.onBackPressed();
		activity.onBackPressed();
		Host.idle();

		// Not logged in, the scan button shows "请登录" and opens the login screen instead of the
		// scanner.
		activity.findViewById(R.id.btn_more_scan).performClick();
		Host.idle();
		assertEquals("请登录", ShadowToast.getTextOfLatestToast());
		assertTrue(current(activity) instanceof LoginFragment);
		logIn(activity, "pq-rider@ride.cn", "secret1");
		// After logging in, the scanner must open by itself.
		assertTrue(current(activity) instanceof ScanFragment);

		scan(activity, code);
		// A valid join code ends on the activity's home, with a welcome toast naming the activity.
		Host.await(() -> current(activity) instanceof ActivityHomeFragment);
		assertEquals("欢迎加入环湖夜骑", ShadowToast.getTextOfLatestToast());
		int rider = activity.app.userSession.getUserbean().getId();
		JSONObject member = get(RestMethods.ACT_G_IS_MEMBER_HAS_ACT + "?actId=" + act.getInt("svrNumber") + "&userId=" + rider);
		// The membership check returns its status under SIGN_KEY_SIMPLE; DONE shows the rider
		// joined on the server.
		assertEquals(ProgressState.DONE.toInt(), member.getInt(AppConfig.SIGN_KEY_SIMPLE));
	}

	/** Back from the login page the scanner opened leaves the scanner too. */
	@Test
	public void backFromTheScannersLoginLeavesTheScanner() {
		MainActivity activity = Host.startApp();
		activity.findViewById(R.id.btn_more_scan).performClick();
		Host.idle();
		assertTrue(current(activity) instanceof LoginFragment);
		activity.onBackPressed();
		Host.idle();
		// The scanner must not reappear: back lands on the statistics home.
		assertTrue(current(activity) instanceof TrackStatisticsFragment);
	}

	/** Check: a code that is no join code (a user's card, plain text) starts the camera again. */
	@Test
	public void otherCodesKeepScanning() throws Exception {
		MainActivity activity = Host.startApp();
		register("pq-other@ride.cn", "secret2");
		activity.showLogin();
		Host.idle();
		logIn(activity, "pq-other@ride.cn", "secret2");
		activity.findViewById(R.id.btn_more_scan).performClick();
		Host.idle();

		// A user's card has the shape of a join code but names USER_G_FIND_BY_ID, so it must not
		// join anything.
		String card = new JSONObject().put(AppConfig.EXTRA_SERVER_ID, "1").put(AppConfig.EXTRA_REST_METHOD, RestMethods.USER_G_FIND_BY_ID)
				.toString();
		int toasts = ShadowToast.shownToastCount();
		for (String text : new String[] { card, "http://www.ride.cn/" }) {
			scan(activity, new Result(text, null, null, BarcodeFormat.QR_CODE));
			Host.idle();
			assertTrue(current(activity) instanceof ScanFragment);
			// scan clears the handler before calling it, so a non-null handler here means the
			// screen registered itself again to keep scanning.
			assertNotNull(resultHandler(activity));
		}
		// An unchanged toast count shows neither code produced a message.
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	/** A track's picture opens the pager at that picture, and the pages show the pictures. */
	@Test
	public void imageViewerPagesTrackPictures() throws Exception {
		MainActivity activity = Host.startApp();
		File dir = new File(AppConfig.SD_ROOT_DIR, "pics");
		File[] pics = new File[3];
		for (int i = 0; i < 3; i++) {
			pics[i] = new File(dir, "p" + i + ".jpg");
			// Widths 40, 50 and 60 px tell the pages apart by the drawable's intrinsic width.
			writePicture(pics[i], 40 + 10 * i, i == 0 ? Color.RED : i == 1 ? Color.GREEN : Color.BLUE);
		}
		openFootmarks(activity, saveTrack(activity, pics));

		ListView footmarks = activity.findViewById(R.id.fm_list);
		// Tapping footmark row 1 opens the pager at index 1, hence "2/3".
		footmarks.performItemClick(footmarks.getAdapter().getView(1, null, footmarks), 1, 1);
		Host.idle();
		assertTrue(current(activity) instanceof ImagePagerFragment);
		ViewPager pager = activity.findViewById(R.id.pager);
		TextView indicator = activity.findViewById(R.id.indicator);
		assertEquals("2/3", indicator.getText().toString());
		assertEquals(50, shownPicture(pager).getIntrinsicWidth());

		// Moving to index 2 must update both the indicator and the loaded picture.
		pager.setCurrentItem(2);
		Host.idle();
		assertEquals("3/3", indicator.getText().toString());
		assertEquals(60, shownPicture(pager).getIntrinsicWidth());
	}

	/** Check: a picture whose file is gone and one that is no image each give their toast. */
	@Test
	public void imageViewerReportsBadPictures() throws Exception {
		MainActivity activity = Host.startApp();
		File dir = new File(AppConfig.SD_ROOT_DIR, "bad");
		dir.mkdirs();
		// gone.jpg is never written, and note.jpg holds text, so it cannot be decoded as an image.
		File gone = new File(dir, "gone.jpg");
		File text = new File(dir, "note.jpg");
		Files.write(text.toPath(), "no picture".getBytes(StandardCharsets.UTF_8));
		openFootmarks(activity, saveTrack(activity, gone, text));

		ListView footmarks = activity.findViewById(R.id.fm_list);
		footmarks.performItemClick(footmarks.getAdapter().getView(0, null, footmarks), 0, 0);
		// Only row 0 is tapped, yet both toasts are awaited: the ViewPager's default offscreen
		// limit of one also loads the second page.
		Host.await(() -> ShadowToast.showedToast("下载错误，图片不存在") && ShadowToast.showedToast("图片无法显示"));
	}

	// ---------- the user's steps ----------

	/** Starts the app and opens the place picker for a new activity's start place. */
	private static MainActivity openStartPicker() {
		MainActivity activity = Host.startApp();
		// null opens the detail form of a new activity.
		activity.showActvity(null);
		Host.idle();
		activity.findViewById(R.id.act_txt_startGeo_picker).performClick();
		Host.idle();
		return activity;
	}

	/** Opens the activity's detail page, taps its QR button and reads the code the QR screen saved. */
	private static Result showQrCode(MainActivity activity, JSONObject act) throws Exception {
		// The activity JSON from the server is converted to an Activity_bean through Gson before
		// the detail page opens.
		activity.showActvity(AppUtils.getGsonObject(act.toString(), Activity_bean.class));
		Host.idle();
		activity.findViewById(R.id.act_btn_qcode).performClick();
		Host.idle();
		ImageView image = activity.findViewById(R.id.img_qcode);
		// The drawable appears once the QR screen has written its image, so the file is read only
		// after that.
		Host.await(() -> image.getDrawable() != null);
		// The path is joined by plain concatenation, so SD_ROOT_DIR must end with a separator.
		byte[] data = Files.readAllBytes(new File(AppConfig.SD_ROOT_DIR + "qrcode.jpg").toPath());
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		// getPixels yields ARGB ints in rows of the bitmap's width, the layout RGBLuminanceSource
		// expects. QRCodeReader throws NotFoundException if no code is found.
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))));
	}

	private static void logIn(MainActivity activity, String mail, String password) {
		((EditText) activity.findViewById(R.id.loginAccount)).setText(mail);
		((EditText) activity.findViewById(R.id.loginPassword)).setText(password);
		activity.findViewById(R.id.btnLogin).performClick();
		// A positive session id means the login finished; the extra idle lets the screen change
		// that follows it run.
		Host.await(() -> activity.app.userSession.getUserbean().getId() > 0);
		Host.idle();
	}

	/**
	 * The camera is a device: the test hands what it decoded to the scanner view's result handler,
	 * which the view, as on a device, lets go of first.
	 */
	private static void scan(MainActivity activity, Result result) throws ReflectiveOperationException {
		ZXingScannerView.ResultHandler handler = resultHandler(activity);
		// The handler is read first; once the field is cleared, reading it would give null.
		Field f = ZXingScannerView.class.getDeclaredField("mResultHandler");
		f.setAccessible(true);
		f.set(current(activity).getView(), null);
		handler.handleResult(result);
	}

	private static ZXingScannerView.ResultHandler resultHandler(MainActivity activity) throws ReflectiveOperationException {
		// The current fragment's root view must be the ZXingScannerView itself, because the
		// private field is read from that view.
		Field f = ZXingScannerView.class.getDeclaredField("mResultHandler");
		f.setAccessible(true);
		return (ZXingScannerView.ResultHandler) f.get(current(activity).getView());
	}

	/** History list (from the home page's button) → the track → its footmark tab in picture mode. */
	private static void openFootmarks(MainActivity activity, int trackId) {
		activity.findViewById(R.id.btn_more_history).performClick();
		Host.idle();
		ListView tracks = activity.findViewById(R.id.tr_list);
		// Waits until the history adapter has at least one row beyond its footers.
		Host.await(() -> tracks.getAdapter() != null && tracks.getAdapter().getCount() > tracks.getFooterViewsCount());
		// The track id is passed as the item id, which is what opens that track's details.
		tracks.performItemClick(tracks.getAdapter().getView(0, null, tracks), 0, trackId);
		Host.await(() -> {
			// Starting services is repeated on each check, so services the detail screen starts
			// also get run.
			Host.runStartedServices();
			return current(activity) instanceof TrackDetailFragment && activity.findViewById(R.id.tabhost) != null;
		});
		((TabHost) activity.findViewById(R.id.tabhost)).setCurrentTabByTag("足迹");
		Host.idle();
	}

	private static void drag(View view, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		// Down at (100,100), then move and up at (100+dx,100+dy), 50 ms apart, all sharing the
		// down time t. With dx 200 and dy 300 the gesture ends at (300,400).
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
	}

	private static Fragment current(MainActivity activity) {
		List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
		// Takes the last fragment the manager lists, with no check that it is resumed or attached.
		return fragments.get(fragments.size() - 1);
	}

	/** The picture on the pager's current page, once loaded. */
	private static android.graphics.drawable.Drawable shownPicture(ViewPager pager) {
		// instantiateItem returns the fragment the pager already created for the current position,
		// so its view exists.
		Fragment page = (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, pager.getCurrentItem());
		ImageView image = page.getView().findViewById(R.id.image);
		Host.await(() -> image.getDrawable() != null);
		return image.getDrawable();
	}

	// ---------- what the device and the server hold before ----------

	private static void writePicture(File file, int width, int color) throws IOException {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888);
		// Fills a width × 30 bitmap with one colour; the file is saved as a JPEG at quality 90.
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** A finished ride stored as the recording stores it, with one picture per waypoint. */
	private static int saveTrack(MainActivity activity, File... pictures) {
		TrackRecord track = new TrackRecord();
		StringBuilder content = new StringBuilder();
		for (int i = 0; i < pictures.length; i++) {
			Waypoint wp = new Waypoint();
			// Each waypoint lies 0.001° further north, one minute later and 150 m further along,
			// so three pictures give a 300 m track.
			wp.getWb().setLatitude(31.30f + i * 0.001f);
			wp.getWb().setLongitude(120.62f);
			wp.getWb().setTime(System.currentTimeMillis() + i * 60000);
			wp.getWb().setSumDist(i * 150);
			content.append(wp.toJsonWp()).append(",");
			// setMd links the picture's path to its waypoint as a PIC item; the resulting JSON
			// comes from mdJsonBuffer.
			track.setMd(pictures[i].getPath(), wp, MediaType.PIC);
		}
		ContentValues v = new ContentValues();
		v.put(TrackProvider.COL_TRACK_NAME, "太湖");
		v.put(TrackProvider.COL_DISTANCE, 150 * (pictures.length - 1));
		v.put(TrackProvider.COL_TRACK_STATUS, RecordStatus.FINISHED.toInt());
		v.put(TrackProvider.COL_TRACK_TYPE, ActivityType.BIKE.toInt());
		v.put(TrackProvider.COL_START_TIME, System.currentTimeMillis());
		// The AV status is taken from the TrackRecord's bean after the pictures were added.
		v.put(TrackProvider.COL_AV_STATUS, track.getTrackBean().getAvStatus().toInt());
		v.put(TrackProvider.COL_TRACK_CONTENT, content.toString());
		v.put(TrackProvider.COL_ROAD_BEARS, "");
		v.put(TrackProvider.COL_MD_WPS, track.mdJsonBuffer.toString());
		return (int) ContentUris.parseId(activity.getContentResolver().insert(TrackProvider.URI_TRACKS, v));
	}

	private static JSONObject register(String mail, String password) throws IOException, JSONException {
		return post(RestMethods.USER_P_REGIST, new JSONObject().put("mail", mail).put("account", mail)
				.put("userName", mail.substring(0, mail.indexOf('@'))).put("password", AppUtils.getMD5Str(password)));
	}

	/** A request to the server stand-in's HTTP API; gives the payload of its reply. */
	private static JSONObject post(String path, JSONObject body) throws IOException, JSONException {
		HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.SERVER_URL + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		// The body is written and the stream closed before the reply is read.
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		return reply(c);
	}

	private static JSONObject get(String pathAndQuery) throws IOException, JSONException {
		return reply((HttpURLConnection) new URL(AppConfig.SERVER_URL + pathAndQuery).openConnection());
	}

	private static JSONObject reply(HttpURLConnection c) throws IOException, JSONException {
		// For status 400 and above the error stream is read. getJSONObject throws JSONException
		// when the reply has no SIGN_KEY_JOKEY object.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject(AppConfig.SIGN_KEY_JOKEY);
		}
	}
}
