/*
 * Shows one note with its paged list of reply messages, reusing the list, paging and button logic
 * it inherits. newInstance stores the note, the message or both, and onCreateView inflates the
 * detail layout and wires the views. onActivityCreated fills the header through bindNote, and
 * queryNotes then loads the replies, which come back through onNotesList and bindListAdapter. When
 * only a message is given, that message is fetched by id and handleApiResponse switches the
 * fragment to message mode by clearing currentNote. Tapping the sub-category label opens the
 * linked activity, group, user, track or geo list, and objects that had to be fetched are cached
 * under pendingCacheKey.
 */
package com.elderix.mb.android.ui.fragments;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.R;
import com.elderix.mb.android.beans.basic.Activity_bean;
import com.elderix.mb.android.beans.basic.Group_bean;
import com.elderix.mb.android.beans.basic.Note;
import com.elderix.mb.android.beans.basic.NoteMessage;
import com.elderix.mb.android.beans.basic.User_bean;
import com.elderix.mb.android.utils.AppUtils;
import com.elderix.mb.android.utils.CategoryListAdapter;
import com.elderix.mb.android.utils.image.QroundimageView;
import com.elderix.mb.android.utils.server.RestMethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppException;
import unnamed.ContentCategory;
import unnamed.LogHolder;
import com.loopj.android.http.RequestParams;
import unnamed.TrackRecord;

public class NoteDetailFragment extends NoteListFragment {
	EditText editTitle;
	EditText editDetail;
	Button editButton;
	TextView viewTitle, viewDetail, categoryText, subCategoryText;
	
	/**
	 * Replaces the parent's note click handler on this screen: a tapped reply row becomes the
	 * current message instead of starting a note lookup.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	// clicking the last item (the load-more footer) gives position + 1 == count
        	LogHolder.getLogger().d("com.elderix", String.format("adapter count %s,postion is %s",parent.getCount(),position));
        	// clickEnabled3 is cleared while the click is handled so that a repeated tap is
        	// ignored, and selectMessage runs only while queryPending is set.
        	if(parent.getCount() != position + 1 && clickEnabled3){
        		clickEnabled3 = false;
            	// pagedSelection = -1 drops any remembered paging position, so the clicked row,
            	// held in selectedPosition4 and passed to bindListAdapter, counts as the
            	// selection.
            	pagedSelection = -1;
            	selectedPosition4 = position;
            	if(queryPending){
            		selectMessage(position);
            		clickEnabled3 = true;
            	}
        	}
        }
	};
	/**
	 * Cache key of the sub-category object last requested from the label, in the form
	 * "<category>-<subCate>" (for example "2-17"); the show and onTrackLoaded overrides below
	 * store what they receive under it.
	 */
	private String pendingCacheKey = "";
	
	
	@Override
	public void setFTag() {
		pageName = "com.elderix.NoteDetail";
	}
	public static String getFTag(){
		return "com.elderix.NoteDetail";
	}
	 public String getCurrentTag(){
		 return getFTag();
	 }
	
	/**
	 * Either argument may be null: with only a message, queryNotes fetches that message by id
	 * instead of listing replies.
	 */
	public static NoteDetailFragment newInstance(Note note, NoteMessage msg) {
		NoteDetailFragment f = new NoteDetailFragment();
		f.currentNote = note;
		f.currentMsg = msg;
		return f;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainActivity.updateActionBarTitle(R.string.frg_notedetail);
		rootView = inflater.inflate(R.layout.notes_detail, container, false);
		initQueryViews();
		return rootView;
	}
	/**
	 * Runs the parent's setup first (image loader, load-more footer, new button), then looks up
	 * the detail views; the list listeners are set again, so itemClickListener replaces the
	 * parent's noteClickListener.
	 */
	protected  void initQueryViews(){
		super.initQueryViews();
		editTitle = (EditText) rootView.findViewById(R.id.edit_note_title);
		editDetail = (EditText) rootView.findViewById(R.id.edit_note_detail);
		deleteButton = (Button) rootView.findViewById(R.id.btn_delNote);
		editButton = (Button) rootView.findViewById(R.id.btn_editNote);
		
		// Both buttons share the parent's buttonClickListener, which routes by view id to
		// onEditClicked or confirmDelete.
		editButton.setOnClickListener(buttonClickListener);
		deleteButton.setOnClickListener(buttonClickListener);
		
		viewTitle = (TextView) rootView.findViewById(R.id.view_note_title);
		viewDetail = (TextView) rootView.findViewById(R.id.view_note_detail);
		categoryText = (TextView) rootView.findViewById(R.id.txt_note_cate);
		subCategoryText = (TextView) rootView.findViewById(R.id.txt_note_subcate);
		
		listView = (ListView) rootView.findViewById(R.id.listNotes);
		listView.setOnScrollListener( new ListScrollListener());
		listView.setOnItemClickListener(itemClickListener);
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Delete needs canEdit and edit needs isEditable; since isEditable returns canEdit, the
		// two buttons appear or hide together.
		bindNote();
		deleteButton.setVisibility(canEdit() ? View.VISIBLE : View.GONE);
		editButton.setVisibility(isEditable() ? View.VISIBLE : View.GONE);
	}
	/**
	 * Reads every header value from currentNote, so it needs the note set before
	 * onActivityCreated.
	 */
	private void bindNote(){
		viewTitle.setVisibility(View.VISIBLE);
		listView.setVisibility(View.VISIBLE);
		newButton.setVisibility(View.VISIBLE);
		viewTitle.setText(currentNote.getTitle()
				.toString());
		viewDetail.setText(currentNote.getBody()
				.toString());
		// Replies can be added only while the note's status is 0; any other status disables the
		// new button.
		newButton.setEnabled(currentNote.getStatus() == 0);
		TextView txt = (TextView) rootView.findViewById(R.id.view_note_author);
		bindUserLink(txt, currentNote.getUserId(), currentNote.getUserName());
		
		QroundimageView imgv = (QroundimageView) rootView.findViewById(R.id.msgimgUserAbulm);
		imageLoader.DisplayImage(AppUtils.getUserAlbum(currentNote.getUserAlbum()), imgv);
		
		((TextView) rootView.findViewById(R.id.view_note_created)).setText(AppUtils
				.getFormatedTime((currentNote.getCreated())));
		// The category label is set only when both the fragment's category and sub-category differ
		// from the note's. Both default to 0 here, so a note with category 2 and sub-category 17
		// gets the label, while a note with either value at 0 does not.
		if(category2 != currentNote.getCategory() && subCategory != currentNote.getSubCate()){
			// The category int indexes ContentCategory.values() directly, so it must be a valid
			// ordinal.
			categoryText.setText("[" + ContentCategory.values()[currentNote.getCategory()].toCHString() + "]");
			final String text1 = currentNote.getSubCateName();
			SpannableString spannableString1 = new SpannableString(text1);
			// The whole sub-category name is a single clickable span; LinkMovementMethod, set
			// below, is what lets the span receive taps.
			spannableString1.setSpan(new ClickableSpan() {
				public void onClick(View view) {
					// Sub-category 0 means there is no linked object, so the tap does nothing.
					if(currentNote.getSubCate() != 0){
						int cate = currentNote.getCategory();
						pendingCacheKey = cate + "-" + currentNote.getSubCate();
						String restMethod = "";
						// For activity, group, user and track, a cached object is shown directly.
						// Otherwise restMethod names the fetch by id, and the matching override
						// below caches the result when it is shown.
						Boolean isCached = mainActivity.app.getWebObjcache().containsKey(pendingCacheKey );
						if(cate == ContentCategory.ACT.toInt()){
							if(isCached){
								Activity_bean obj = (Activity_bean) mainActivity.app.getWebObjcache().get(pendingCacheKey);
								showActivityHome(obj);
							}else{
								restMethod = RestMethods.ACT_G_FIND_BY_ID;
							}
						}else if(cate == ContentCategory.GROUP.toInt()){
							if(isCached){
								Group_bean obj = (Group_bean) mainActivity.app.getWebObjcache().get(pendingCacheKey);
								showGroupHome(obj);
							}else{
								restMethod = RestMethods.GRP_G_FIND_BY_ID;
							}
						}else if(cate == ContentCategory.USER.toInt()){
							if(isCached){
								User_bean obj = (User_bean) mainActivity.app.getWebObjcache().get(pendingCacheKey);
								showUserHome(obj);
							}else{
								restMethod = RestMethods.USER_G_FIND_BY_ID;
							}
							
						}else if(cate == ContentCategory.TRACK.toInt()){
							if(isCached){
								TrackRecord obj = (TrackRecord) mainActivity.app.getWebObjcache().get(pendingCacheKey);
								onTrackLoaded(obj);
							}else{
								restMethod = RestMethods.TRACK_G_FIND_BY_ID;
							}
						}else if(cate == ContentCategory.GEO.toInt()){
							// Geo sub-categories need no fetch: the tap goes straight to the note
							// list filtered by that category and sub-category.
							mainActivity.showNoteList(cate, currentNote.getSubCate(), currentNote.getSubCateName());
						}
						
						// restMethod stays empty when the object was cached, when the category is
						// geo, or when it matches none of the branches, and in those cases no
						// request is sent.
						if(!TextUtils.isEmpty(restMethod)){
							RequestParams params = new RequestParams();
							params.add("id", String.valueOf(currentNote.getSubCate()));
							params.add("swidth", String.valueOf(AppConfig.SCREEN_WIDTH_PX));
							params.add("sheight", String.valueOf(AppConfig.NO_ID_B));
							LogHolder.getLogger().d("com.elderix", pageName + " web query params: " + params);
							requestWithParams(params, restMethod, true);
						}
					}
				}
			}, 0, text1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			subCategoryText.setText(spannableString1);
			subCategoryText.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
	}

	private void onMessageLoaded() {
	}

	@Override
	void onEditClicked(){
		if (isEditable()) {
			mainActivity.showEditNote(currentNote, null);
		}
	}
	
	private void editCurrentMessage(){
		mainActivity.showEditNote(null, currentMsg);
	}
	/**
	 * Loads the message by id when only a message is given, otherwise queries the replies of the current note
	 */
	@Override
	void queryNotes(){
		// Message-only mode: with currentNote null there is no note to list replies for, so the
		// single message is fetched instead.
		if(currentNote == null && currentMsg != null){
			queryNoteById(currentMsg.getId());
		}else{
			AppUtils.hideSoftKeyboard(mainActivity);
			queryPending = true;
			LogHolder.getLogger().d("com.elderix", pageName + "------begin Note reply query--------- ");
			// The note id travels as svrNo with ownerId 0; page and page size come from
			// buildParams.
			RequestParams param = buildParams(0, currentNote.getId());
			if(param != null){
				LogHolder.getLogger().d("com.elderix", queryLabel);
				LogHolder.getLogger().d("com.elderix", param.toString());
				requestWithParams(param, RestMethods.NOTEMSG_G_LIST, true);
				// -1 means no row is selected when the next page is bound.
				selectedPosition4 = -1;
			}
		}
		
	}
	
	@Override
	void onNotesList(JSONArray jsonArrary) {
		ArrayList<Map<String, String>> tmpData = new ArrayList<Map<String, String>>();
		// Each row keeps its own JSON so selectMessage can rebuild a NoteMessage from a clicked
		// position.
		if (jsonArrary != null) {
			for (int i=0; i<jsonArrary.length(); i++) {
				NoteMessage ab = null;
				JSONObject jo = null;
				
				try {
					jo = jsonArrary.getJSONObject(i);
					// Elements that are not objects, fail to parse as a NoteMessage or parse to
					// null are skipped, so one bad element does not stop the rest of the page.
					if (jo == null) continue;
					ab = (NoteMessage)AppUtils.getGsonObject(jo.toString(), NoteMessage.class);
					if (ab == null) continue;
				} catch (JsonSyntaxException je) {
					AppUtils.logStackTrace(je, pageName);
					continue;
				} catch (JSONException e) {
					AppUtils.logStackTrace(e, pageName);
					continue;
				}
				
				Map<String, String> t = new HashMap<String, String>();
				t.put("id", String.valueOf(ab.getId()));
				t.put("body", ab.getBody());
				
				// Name and user id are packed into one string with a fixed separator because
				// SimpleAdapter hands each view a single value; the ViewBinder splits it again to
				// build the user link.
				t.put("username", ab.getUserName() + "split%.A.#B&.#C" + ab.getUserId());
				t.put("created", AppUtils.getFormatedTime(ab.getCreated()));
				t.put("album", AppUtils.getUserAlbum(ab.getUserAlbum()));
				t.put("userid", String.valueOf(ab.getUserId()));
				t.put("json", jo.toString());
				tmpData.add(t);
			}
		}
		// New rows are added to those already shown, so paging grows one list instead of replacing
		// it.
		noteRows = appendListData(noteRows, tmpData);
		// Add items to the list
		onNoRecords( noteRows.size() == 0 );
		bindListAdapter();
		fitListViewHeight(listView);
		// Logs the requested page next to the row count divided by pageSize in integer division;
		// 45 rows with pageSize 20 gives 2.
		LogHolder.getLogger().e("com.elderix", String.format("notesPageNo is%s, actual pageno is %s ", pageNo, noteRows.size()/pageSize ));
	}
	@Override
	protected void bindListAdapter(){
		// Each key feeds the view id at the same index; json and userid stay in the row maps
		// without a view.
		final String[] keys = new String[] { "body", "id", "username" , "created", "album" };
		final int[] values = new int[] { R.id.list_note_body, R.id.list_note_id,
				R.id.list_note_username, R.id.list_note_created, R.id.list_note_imgUserAbulm};
		adapter = new CategoryListAdapter(mainActivity, noteRows,
				R.layout.notes_list_detail_msg, keys, values);
		adapter.setViewBinder(new SimpleAdapter.ViewBinder(){
			@Override
			public boolean setViewValue(View view, Object data,
					String textRepresentation)  {
				// Returning true means the binder set the view itself, and false lets
				// SimpleAdapter apply its default binding.
				switch(view.getId()){
				case R.id.list_note_imgUserAbulm:
					QroundimageView imgv = (QroundimageView) view;
					// A null album is left to the default binding.
					if (data != null) {
						LogHolder.getLogger().d("com.elderix", " displaying available image of " + data.toString());
						imageLoader.DisplayImage(data.toString(), imgv);
						return true;
					}else{
						return false;
					}
				case R.id.list_note_username:
					if(data != null){
						// value is "<user name><separator><user id>"
						String[] res = data.toString().split("split%.A.#B&.#C");
						// String.split reads the separator as a regular expression in which each
						// '.' matches any character, and the literal separator still matches
						// itself. Only a two-part result becomes a link; any other result still
						// returns true, so the view is left as it is.
						if(res.length == 2){
							int userId = Integer.valueOf(res[1]);
							String name = res[0];
							TextView txt = (TextView) view;
							bindUserLink(txt, userId, name);
						}
						return true;
					}
					return false;
				}
				return false;
			}
			})	;
		// The inherited overload installs the adapter and receives selectedPosition4 as the
		// selection and lastPage as set by handleNotesPage.
		bindListAdapter(adapter, listView, selectedPosition4, lastPage);
		listView.setDividerHeight(2);
		
	}
	@Override
	void queryNoteById(int noteId) {
		// Ids of 0 or below send nothing; here the lookup fetches a reply message, not a note.
		if (noteId>0) {
			RequestParams params = new RequestParams();
			params.add("id", String.valueOf(noteId));
			requestWithParams(params,RestMethods.NOTEMSG_G_FIND_BY_ID, true);
		}	
	}
	void selectMessage(int position){
		try {
			LogHolder.getLogger().d("com.elderix", pageName + " get selected noteId:" + selectedNoteId);
			// The message is rebuilt from the JSON kept in its row, so no request is needed; a
			// missing row or key ends in the catch blocks, which only log.
			currentMsg = (NoteMessage)AppUtils.getGsonObject(((Map<?, ?>) noteRows.get(position)).get("json").toString(), NoteMessage.class);
			
			// Messages that are not editable are still parsed into currentMsg but are not opened.
			if(isEditable()){
				adapter.setSelectItem(position);
				adapter.notifyDataSetInvalidated();
				listView.setSelection(position);
				editCurrentMessage();
			}
		} catch (NumberFormatException numberException) {
			AppUtils.logStackTrace(numberException,pageName);
			showNoticeAndToast("出错了");
		} catch (IndexOutOfBoundsException indexException ){
			AppUtils.logStackTrace(indexException,pageName);
		} catch (Exception exception) {
			AppUtils.logStackTrace(exception,pageName);
		}

	}
	
	@Override
	void handleApiResponse(String method,JSONObject jsonObject,String msg) throws JSONException,NullPointerException,AppException{
		// The parent handles the response first. A single-message response then clears
		// currentNote, so canEdit and confirmDelete act on currentMsg.
		super.handleApiResponse( method, jsonObject, msg);
		if (method.equalsIgnoreCase(RestMethods.NOTEMSG_G_FIND_BY_ID)) {
			currentNote = null;
			currentMsg = (NoteMessage)AppUtils.getGsonObject(jsonObject.toString(), NoteMessage.class);
			onMessageLoaded();
		}
		
	}
	@Override
	void showActivityHome(Activity_bean act){
		// Each of these overrides stores the shown object under pendingCacheKey before delegating,
		// so a later tap on the same sub-category label finds it in the web object cache.
		mainActivity.app.getWebObjcache().put(pendingCacheKey, act);
		super.showActivityHome(act);
	}
	@Override
	void onTrackLoaded(TrackRecord tr) {
		mainActivity.app.getWebObjcache().put(pendingCacheKey, tr);
		super.onTrackLoaded(tr);
	}
	@Override
	void showGroupHome(Group_bean group){
		mainActivity.app.getWebObjcache().put(pendingCacheKey, group);
		super.showGroupHome(group);
		
	}
	@Override
	void showUserHome(User_bean user){
		mainActivity.app.getWebObjcache().put(pendingCacheKey, user);
		super.showUserHome(user);
	}
}
