/*
 * Creates and edits a group: a new group starts from a saved local draft or a blank bean owned by
 * the session user, and a saved group is shown with its server id. fillFields copies currentGroup
 * into the inherited form views. readFieldsIntoBean copies the name and description back. The
 * place comes from the shared map-picker state in setFindResult. checkInputs gates submitActivity,
 * which posts the bean as JSON. handleSuccess then adopts the server id, drops the draft, adds the
 * creator as a member and uploads the banner image kept as a local path until then.
 */
package com.elderix.mb.android.ui.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.gson.JsonSyntaxException;
import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.R;
import com.elderix.mb.android.beans.basic.GEO_bean;
import com.elderix.mb.android.beans.basic.Group_bean;
import com.elderix.mb.android.beans.basic.Media;
import com.elderix.mb.android.beans.basic.Waypoint;
import com.elderix.mb.android.utils.AppUtils;
import com.elderix.mb.android.utils.server.RestMethods;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ContentCategory;
import unnamed.GroupType;
import unnamed.MediaType;
import com.loopj.android.http.RequestParams;

public class GroupDetailFragment extends ActivityDetailFragment {


	/**
	 * Speed view found in findExtraViews; fillFields writes to it only when the group has a
	 * positive sport time.
	 */
	EditText speedInput2;

	/**
	 * Group being shown or edited. It is set by newInstance or setCurrentGroup, replaced by an
	 * empty bean in onCreateView if still null, and may be swapped for a draft or a fresh bean by
	 * createNewGroup.
	 */
	private Group_bean currentGroup;

	public void setFTag() {
		this.pageName = "com.elderix.GroupDetail";
	}

	public static String getFTag() {
		return "com.elderix.GroupDetail";
	}

	public static GroupDetailFragment newInstance(Group_bean newGroup) {
		GroupDetailFragment fragment = new GroupDetailFragment();
		fragment.currentGroup = newGroup;
		return fragment;
	}

	public static GroupDetailFragment newInstance() {
		GroupDetailFragment fragment = new GroupDetailFragment();
		return fragment;
	}

	public void setCurrentGroup(Group_bean newGroup) {
		currentGroup = newGroup;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Marks the content as a group for the inherited code; fillFields sets it again together
		// with subCate for saved groups.
		this.category = ContentCategory.GROUP.toInt(); // 默认新建的是队伍
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Guarantees a bean before the title and initLayout read it, so a fragment built with the
		// no-argument newInstance opens as a new group.
		if (currentGroup == null) {
			currentGroup = new Group_bean();
		}
		// A positive id means the group exists on the server, so the title shows the detail label
		// plus the name; otherwise it shows the new-group label.
		title = currentGroup.getId() > 0 ? getResources().getString(R.string.frg_groupdetail) + "｜" + currentGroup.getName()
				: getResources().getString(R.string.frg_groupnew);
		layoutResId = R.layout.group_detail_edit;
		rootView = inflater.inflate(layoutResId, container, false);
		initLayout();
		return rootView;
	}

	@Override
	void findExtraViews() {
		speedInput2 = (EditText) rootView.findViewById(R.id.act_edit_speed);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	Group_bean getCurrentGroup() {
		return this.currentGroup;
	}

	@Override
	void initData() {

		// A group without a server id is treated as new: createNewGroup may replace currentGroup
		// with a stored draft before the form is filled.
		if (currentGroup.getId() <= 0 || currentGroup == null) {
			createNewGroup();
		}
		fillFields();
	}

	@Override
	protected void initLayout() {
		super.initLayout();
	}

	@Override
	void loadActivityState() { // 队伍数据已由 initLayout -> initData 加载，此页没有活动
	}

	void createNewGroup() {

		// loadDraft can overwrite currentGroup. When nothing usable comes back (null) or it
		// already carries a server id, a blank group stamped with the session user's id and name
		// is started instead.
		loadDraft(); // 先检查是否已有草稿
		if (currentGroup == null || currentGroup.getId() > 0) {
			currentGroup = new Group_bean();
			currentGroup.setUserId(mainActivity.app.userSession.getUserbean().getId());
			currentGroup.setUserName(mainActivity.app.userSession.getUserbean().getUserName());
		}

	}

	void loadDraft() { // 加载草稿
		try {
			// Slot 0 / 0l holds the unsaved draft; handleSuccess clears the same slot with
			// deleteTrackFile(0, 0l) once a new group is stored. On a parse or IO error the
			// assignment is skipped and currentGroup keeps its earlier value.
			currentGroup = loadGroup(0, 0l);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	void fillFields() {

		if (currentGroup.getId() > 0) {
			// Only saved groups get a creator link and the subCate id and name that scope
			// inherited requests to this group.
			bindUserLink(creatorText, currentGroup.getUserId(), currentGroup.getUserName());
			this.category = ContentCategory.GROUP.toInt();
			this.subCate = currentGroup.getId();
			this.subCateName = currentGroup.getName();

		} else { // 新建
			creatorText.setText(mainActivity.app.userSession.getUserbean().getUserName());
		}

		if (!TextUtils.isEmpty(currentGroup.getAlbum())) {
			if (currentGroup.getId() > 0) { // 已保存的使用全路径 ； 否则使用本地路径
				imageLoader.DisplayImage("https://www.server.example/" + currentGroup.getAlbum(), bannerImage);
			} else {
				imageLoader.DisplayImage(currentGroup.getAlbum(), bannerImage);
			}
		} else {
			bannerImage.setBackgroundResource(R.drawable.icon_grpbanner);
		}
		titleInput.setText(currentGroup.getName());
		startPlaceInput.setText(currentGroup.getPlace());
		// Reads getGeo() unguarded, so the bean must carry a GEO_bean here.
		setMapLink(R.id.act_txt_startGeo_map, R.id.act_txt_startGeo_share, currentGroup.getGeo().getSharedAddressUrl());
		if (currentGroup.getId() > 0) {
			serialText.setText("" + currentGroup.getId());
		}

		descriptionInput.setText(currentGroup.getDesc());
		((RadioButton) typeGroup.getChildAt(currentGroup.getType().toInt())).setChecked(true);
		ratingBar.setRating(currentGroup.getLevel());

		startTimeInput.setText(AppUtils.getFormatedTime(currentGroup.getCreated()));
		// Distance in metres shown as km with one decimal, e.g. 12345 becomes 12.345, shown as
		// "12.3".
		distanceInput.setText(String.format("%.1f", (float) (currentGroup.getDistance() / 1000.0f)));
		if (currentGroup.getSportTime() > 0) {
			// Metres per second times 3.6 gives km/h. For example, distance 3000 and sport time
			// 600000 give 3000 / 600 = 5 m/s, shown as "18.0".
			float spd = currentGroup.getDistance() / (currentGroup.getSportTime() / 1000) * 3.6f;
			speedInput2.setText(String.format("%.1f", spd)); // km/h

		}

	}

	void readFieldsIntoBean() {

		// An unsaved group, or one without an owner, is stamped with the session user before
		// validation; checkInputs sends the user to login if this still leaves no positive id.
		if (currentGroup.getId() == 0 || currentGroup.getUserId() <= 0) { // 新建
			currentGroup.setUserId(mainActivity.app.userSession.getUserbean().getId());
			currentGroup.setUserName(mainActivity.app.userSession.getUserbean().getUserName());
			creatorText.setText(currentGroup.getUserName());
		}

		if (!TextUtils.isEmpty(currentGroup.getAlbum())) {
			imageLoader.DisplayImage(currentGroup.getAlbum(), bannerImage);
		} else {
			bannerImage.setBackgroundResource(R.drawable.icon_banner);
		}

		// Only name and description are read back from the form; place and coordinates arrive
		// through setFindResult and type through setActivityType.
		currentGroup.setName(titleInput.getText().toString());

		currentGroup.setDesc(descriptionInput.getText().toString());

	}

	void validInputs() {

		boolean editable = canEdit();
		int visiable = editable ? View.VISIBLE : View.GONE;
		// Fires the membership request for saved groups; checkMembership returns early for id 0 or
		// no user id.
		checkMembership(currentGroup.getId(), mainActivity.app.userSession.getUserbean().getId());
		startPicker.setVisibility(visiable);
		submitButton.setVisibility(visiable);
		submitButton.setEnabled(editable);
		// Saving a draft is offered only while the group has no server id, because drafts live in
		// the 0 slot.
		saveButton.setEnabled(currentGroup.getId() == 0);
		saveButton.setVisibility(currentGroup.getId() == 0 ? View.VISIBLE : View.GONE);
		submitButton.setText(currentGroup.getId() > 0 ? R.string.act_update : R.string.act_submit);

		titleInput.setEnabled(editable);
		startPlaceInput.setEnabled(editable);
		// the founding time is the server's; a group has no end time
		startTimeInput.setEnabled(false);
		endTimeInput.setEnabled(false);

		descriptionInput.setEnabled(editable);

		// Join and share appear only once the group has a server id; visiable is reused so share
		// follows join.
		boolean joinable = currentGroup.getId() > 0;
		 visiable= joinable ? View.VISIBLE : View.GONE;
		joinButton.setVisibility(visiable);
		joinButton.setEnabled(joinable);

		shareButton.setVisibility(visiable);

	}

	@Override
	boolean checkInputs() {

		// Checks run in order and the first failure marks its field or shows a notice, leaving
		// valid false. A missing owner opens login instead of a notice.
		boolean valid = false;
		if (currentGroup.getUserId() <= 0) {

			mainActivity.showLogin();

		} else if (TextUtils.isEmpty(currentGroup.getName())) {

			titleInput.setHintTextColor(Color.RED);
			titleInput.setSelected(true);
			showNoticeAndToast("请输入队伍名称");

		} else if (currentGroup.getName() != null && currentGroup.getName().trim().length() < 2) {

			titleInput.setHintTextColor(Color.RED);
			titleInput.setSelected(true);
			showNoticeAndToast("队伍名称太短了");

		} else if (currentGroup.getGeo() == null || TextUtils.isEmpty(currentGroup.getPlace())) { // 起点地址描述无效

			EditText startGeoText = (EditText) rootView.findViewById(R.id.act_edit_startGeo);
			startGeoText.setHintTextColor(Color.RED);
			showNoticeAndToast("请设置队伍地点");

		} else if (TextUtils.isEmpty(currentGroup.getDesc().trim())) {

			descriptionInput.setHintTextColor(Color.RED);
			showNoticeAndToast("请输入队伍介绍");
		} else
			valid = !TextUtils.isEmpty(currentGroup.getName().trim()) && currentGroup.getGeo() != null
			&& !TextUtils.isEmpty(currentGroup.getPlace()) && !TextUtils.isEmpty(currentGroup.getDesc().trim()) && validateDates();

		return valid;

	}

	void submitActivity() {
		// Create and update use the same import call; handleSuccess tells them apart by comparing
		// the returned id with the current one.
		postJson(AppUtils.getGsonString(currentGroup), RestMethods.GRP_P_IMPORT);

	}

	void persistDraft() {
		saveGroup(currentGroup);
		showNotes("已保存草稿", false);
	}

	// 上报到服务器
	void joinTrack() {

		int userId = mainActivity.app.userSession.getUserbean().getId();
		int grpId = currentGroup.getId();
		String userName = mainActivity.app.userSession.getUserbean().getUserName();
		// The button label carries the join state: only text matching the join string, ignoring
		// case, sends add-member, and any other label sends delete-member.
		String rest = RestMethods.GRP_P_DEL_MEMBER; // 假设是退出队伍
		if (joinButton.getText().toString().equalsIgnoreCase(getResources().getString(R.string.act_join))) { // 是加入队伍
			rest = RestMethods.GRP_P_ADD_MEMBER;
		}
		sendMemberRequest(grpId, currentGroup.getName(), currentGroup.getUserId(), userId, userName, rest);
	}

	@Override
	void setShareTitleVisible(int userId) {

		// Removes userId from the group through the delete-member request, passing an empty user
		// name.
		sendMemberRequest(currentGroup.getId(), currentGroup.getName(), currentGroup.getUserId(), userId, "", RestMethods.GRP_P_DEL_MEMBER);

	}

	@Override
	void setActivityType(GroupType type) {
		currentGroup.setType(type);
	}

	@Override
	// 设置找坐标的 参数
	void setFinderCoordinates(int textViewId) {
		// Only the start picker is handled; it seeds the picker's starting coordinates from the
		// group.
		if (textViewId == R.id.act_txt_startGeo_picker) {
			mainActivity.currentLat = currentGroup.getLat();
			mainActivity.currentLng = currentGroup.getLon();
		}

	}

	@Override
	boolean canEdit() {
		return currentGroup.getId() == 0 || currentGroup == null || currentGroup.getId() == 0
				|| currentGroup.getUserId() == mainActivity.app.userSession.getUserbean().getId() || isAdmin();
	}

	@Override
	void setFindResult() {

		if (!canEdit()) {
			return;
		}
		// A picker result is used only when an address with positive latitude and a picker view id
		// are both present.
		if (mainActivity.geoAddress == null || mainActivity.geoAddress.getLat() <= 0 || mainActivity.pickerViewId == 0) {

			return;
		}
		int txtid = -1;
		if (mainActivity.pickerViewId == R.id.act_txt_startGeo_picker) { // 起点
			txtid = R.id.act_edit_startGeo;
		}

		// The city must be non-empty even after removing the literal text "null", so an address
		// with no real city is ignored.
		if ((txtid != -1) && (mainActivity.geoAddress != null) && (!TextUtils.isEmpty(mainActivity.geoAddress.getCity()))
				&& (!TextUtils.isEmpty(mainActivity.geoAddress.getCity().replace("null", "")))) {

			EditText text = (EditText) rootView.findViewById(txtid);

			if (text != null) {
				text.setText(mainActivity.geoAddress.getName());
				if (txtid == R.id.act_edit_startGeo) { // 起点
					// Geo, coordinates, place name and address are all taken from the one picked
					// address, keeping them consistent with the map link set next.
					currentGroup.setGeo(new GEO_bean(mainActivity.geoAddress));
					currentGroup.getGeo().setSharedAddressUrl(mainActivity.addressText);
					currentGroup.setLat(mainActivity.geoAddress.getLat());
					currentGroup.setLon(mainActivity.geoAddress.getLon());
					currentGroup.setPlace(mainActivity.geoAddress.getName());
					currentGroup.setAddress(mainActivity.geoAddress.getAddress());
					setMapLink(R.id.act_txt_startGeo_map, R.id.act_txt_startGeo_share, mainActivity.addressText);
				}

				// Clears the shared picker state only after applying it, so the same result is not
				// applied again; if the text view is missing the state is kept.
				mainActivity.geoAddress = null;
				mainActivity.pickerViewId = 0;
			}
		}

	}

	@Override
	void checkMembership(int groupId, int userId) {

		// No request is sent for an unsaved group or when the user id is not positive.
		if (groupId <= 0 || userId <= 0) {
			return;
		}
		RequestParams params1 = new RequestParams();
		params1.add("groupId", String.valueOf(groupId));
		params1.add("userId", String.valueOf(userId));
		requestWithParams(params1, RestMethods.GRP_G_IS_MEMBER_HAS_GRP, true);
	}

	@Override
	void onShareGeoClicked(int textViewId) {

		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		String content = currentGroup.getGeo().getSharedAddressUrl();
		String whatTitle = startPlaceInput.getText().toString();
		whatTitle = String.format("【%s】 %s", currentGroup.getName(), whatTitle);
		if (textViewId == R.id.act_txt_startGeo_share) {
			sendIntent.putExtra(Intent.EXTRA_TEXT, content);
		}
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, whatTitle)); // 标题会出现在弹出的窗口上方。
	}

	@Override
	void handleSuccess(String apiMethod, JSONObject responseBody, String notice) throws JSONException {

		super.handleSuccess(apiMethod, responseBody, notice);
		if (apiMethod.equalsIgnoreCase(RestMethods.GRP_P_IMPORT)) { // 新建或更新队伍成功
			// Only a positive server id counts as stored; other responses leave the bean
			// unchanged.
			int svrNo = responseBody.getInt("id");
			if (svrNo > 0) {
				currentGroup.setLastupdated(responseBody.getInt("lastupdated"));
				// Id 0 means this import created the group, so the local draft in slot 0 is
				// deleted.
				if (currentGroup.getId() == 0) {
					deleteTrackFile(0, 0l);
				}
				// A changed id means first creation: the bean takes the id, the creator joins as a
				// member, the local banner is uploaded and onImported runs. An unchanged id was an
				// update and only shows the notice.
				if (currentGroup.getId() != svrNo) {
					currentGroup.setId(svrNo);
					sendMemberRequest(svrNo, currentGroup.getName(), currentGroup.getUserId(), mainActivity.app.userSession.getUserbean().getId(),
							mainActivity.app.userSession.getUserbean().getUserName(), RestMethods.GRP_P_ADD_MEMBER);
					if (!TextUtils.isEmpty(currentGroup.getAlbum())) {
						// Runs after setId, so attachMedia now takes its upload path instead of
						// storing the local path again.
						attachMedia(currentGroup.getAlbum(), 0, null, null); // 上传图片
					}
					onImported(svrNo);
				} else { // 仅提交
					showNoticeAndToast(notice);
				}
			}

		}

	}

	@Override
	void showGroupHome(Group_bean group) {

		fillFields();
	}

	@Override
	boolean validateDates() {

		return true;
	}

	@Override
	protected void attachMedia(String picAddress, long startTime, Waypoint wp, MediaType mdType) {
		imageLoader.DisplayImage(picAddress, bannerImage);

		// A saved group uploads the image at once; an unsaved one keeps the local path in album
		// until handleSuccess uploads it.
		if (currentGroup.getId() > 0) { // 上传头像

			Media md = new Media();
			md.setTrackSvrNumber(currentGroup.getId());

			md.setUri(picAddress);
			md.setType(MediaType.PIC);
			md.setSvrUri(currentGroup.getAlbum());
			try {
				super.uploadMedia(md, RestMethods.GRP_P_UPLOAD_ALBUM);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				showNoticeAndToast("图片上传失败！");
			} catch (JSONException e) {
				e.printStackTrace();
				showNoticeAndToast("图片上传失败！");
			}
		} else { // 头像 本地存储 rul
			currentGroup.setAlbum(picAddress);
		}

	}

	@Override
	void onMediaUploaded(JSONObject respBody) { // 图片上传二进制流成功后

		showNoticeAndToast("图片上传成功！");
		if (respBody != null) {
			try {

				if (currentGroup != null) {
					// Album now holds the server-relative path, which fillFields prefixes for
					// saved groups.
					currentGroup.setAlbum(respBody.getString("svrUri"));
				}
				imageLoader.DisplayImage("https://www.server.example/" + respBody.getString("svrUri"), bannerImage);

			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
	}

	@Override
	void showQrCode() {

		// Only saved groups get a QR code. Its JSON pairs the group id, owner and name with the
		// add-member method.
		if (currentGroup.getId() > 0) {

			JSONObject json = new JSONObject();
			try {
				json.put(AppConfig.EXTRA_SERVER_ID, String.valueOf(currentGroup.getId()));
				json.put("ownerId", String.valueOf(currentGroup.getUserId()));
				json.put("svrName", currentGroup.getName());
				json.put(AppConfig.EXTRA_REST_METHOD, RestMethods.GRP_P_ADD_MEMBER);
				json.put(AppConfig.EXTRA_QCODE_DESC, currentGroup.getName());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mainActivity.showQcode(json.toString());
		}
	}

	public void onResume() {
		super.onResume();
	}

}
