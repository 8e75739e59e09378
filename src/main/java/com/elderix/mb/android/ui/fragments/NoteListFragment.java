/*
 * Shows a paged list of notes filtered by category and sub-category, and holds the query, paging,
 * selection, delete and permission logic that the detail subclass overrides. Each resume reloads
 * page 1 through queryNotes, which sends NOTE_G_LIST with the page parameters from buildParams.
 * The page arrives in handleNotesPage, which records whether it is the last one and passes its
 * content to onNotesList to append rows and rebind the adapter. Scrolling to the end calls
 * onLoadMore for the next page, and tapping a row looks the note up by id. The buttons start a new
 * note or, after confirmation, delete, and handleSuccess goes back once the server confirms.
 */
package com.elderix.mb.android.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.JsonSyntaxException;
import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.R;
import com.elderix.mb.android.beans.basic.Note;
import com.elderix.mb.android.beans.basic.NoteMessage;
import com.elderix.mb.android.utils.AppUtils;
import com.elderix.mb.android.utils.CategoryListAdapter;
import com.elderix.mb.android.utils.ImageLoader2;
import com.elderix.mb.android.utils.server.RestMethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.LogHolder;
import com.loopj.android.http.RequestParams;

public class NoteListFragment extends BaseQueryFragment {
	CategoryListAdapter adapter;
	/**
	 * Set from the page response's "last" flag and passed to bindListAdapter.
	 */
	boolean lastPage;
	NoteMessage currentMsg;
	Note currentNote;
	/**
	 * Set by queryNotes; onLoadMore advances the page only while it is set, and the detail
	 * subclass gates reply clicks on it.
	 */
	boolean queryPending;
	String queryLabel;
	int selectedNoteId;
	int spareIndex;
	/**
	 * Category filter sent as cate1 and cate2; both stay 0 unless the newInstance overload with
	 * arguments sets them.
	 */
	int category2 = 0;
	int subCategory = 0;	
	int offset = 0; 
	String keyword = "";
	ListView listView  = null;
	/**
	 * Rows gathered across pages, one string map per note, shared with the adapter.
	 */
	List<Map<String, String>> noteRows;
	Button newButton,deleteButton;
	
	/**
	 * Row kept selected on rebind; queryNotes sets it to -1 for no selection.
	 */
	int selectedPosition4 = 0;
	/**
	 * Shared by the new, edit and delete buttons and routed by view id, so a subclass only
	 * overrides the handler methods.
	 */
	protected View.OnClickListener buttonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_newNote:
				onNewClicked();
				break;
			
			case R.id.btn_editNote:
				onEditClicked();
				break;
				
			case R.id.btn_delNote:
				// show dialog, check, continue
				confirmDelete();
				
				break;
			}
		}
	};
	/**
	 * Cleared while a row click is handled, so that overlapping clicks are ignored.
	 */
	boolean clickEnabled3 = true;
	int spareCounter = 0;
	
	AdapterView.OnItemClickListener noteClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The load-more footer (the last item) is skipped.
			if(parent.getCount() != position + 1 && clickEnabled3){
				clickEnabled3 = false;
				pagedSelection = -1;
				selectedPosition4 = position;
				selectNote(position);
				clickEnabled3 = true;
			}
		}
	};
	
	@Override
	public void setFTag() {
		pageName = "com.elderix.NoteList";
	}
	public static String getFTag(){
		return "com.elderix.NoteList";
	}
	 public String getCurrentTag(){
		 return getFTag();
	 }
	
	public static NoteListFragment newInstance() {
		NoteListFragment f = new NoteListFragment();
		return f;
	}
	
	public static NoteListFragment newInstance(int cate, int subCate, String subCateName) {
		NoteListFragment f = new NoteListFragment();
		f.category2 = cate;
		f.subCategory = subCate;
		f.subCateName = subCateName;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainActivity.updateActionBarTitle(R.string.frg_notes);
		rootView = inflater.inflate(R.layout.notes_list, container, false);
		initQueryViews();
		return rootView;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onResume runs after onActivityCreated, so the first query in reloadFirstPage already
		// asks for 20 rows per page.
		pageSize = 20;
	}
	@Override
	protected  void initQueryViews(){
		// The image loader and load-more footer are set up before the list is wired; the subclass
		// relies on this by calling super first.
		imageLoader=new ImageLoader2(mainActivity);
		inflateLoadMoreFooter();
		
		newButton = (Button) rootView.findViewById(R.id.btn_newNote);
		newButton.setOnClickListener(buttonClickListener);
		listView = (ListView) rootView.findViewById(R.id.listNotes);
		listView.setOnScrollListener(new ListScrollListener());
		listView.setOnItemClickListener(noteClickListener);
	}
	/**
	 * Respond to the Edit button being clicked
	 */
	void onEditClicked() {
	}

	/**
	 * Respond to the New Note button being clicked
	 */
	void onNewClicked() {
		// The list has no current note: a new note is started in the list's category.
		Note note = currentNote;
		// Any existing current note, as in the detail subclass, is passed on unchanged.
		if (note == null) {
			note = new Note();
			note.setUserId(getUser().getId());
			note.setCategory(category2);
			note.setSubCate(subCategory);
			note.setSubCateName(subCateName);
		}
		mainActivity.showNewNote(note);
	}
	
	public void setCurrentMsg(NoteMessage msg){
		currentMsg = msg;
	}
	public void setCurrentNote(Note note){
		currentNote = note;
	}

	/**
	 * Launch the notes query; used in first and later paging
	 */
	void queryNotes() {
		 
		AppUtils.hideSoftKeyboard(mainActivity);
		queryPending = true;
		LogHolder.getLogger().d("com.elderix", pageName + "------begin Note query--------- ");
		// For the plain list, ownerId and svrNo are 0, and the filter goes in cate1 and cate2
		// instead.
		RequestParams param = buildParams(0, 0);
		if(param != null){
			param.add("cate1", String.valueOf(category2));
			param.add("cate2", String.valueOf(subCategory));
			LogHolder.getLogger().d("com.elderix", queryLabel);
			LogHolder.getLogger().d("com.elderix", param.toString());
			requestWithParams(param, RestMethods.NOTE_G_LIST, true);
			selectedPosition4 = -1;
		}
	}
	
	RequestParams buildParams(int ownerId, int svrNo){
		RequestParams params = new RequestParams();
		params.add("ownerId", String.valueOf(ownerId));
		// current page
		params.add("page", String.valueOf(pageNo));
		params.add("pagesize", String.valueOf(pageSize));
		params.add("svrNo", String.valueOf(svrNo));
		return params;
	}

	/**
	 * Select the note based on the position the user has clicked on
	 * 
	 * @param position
	 *            The position that has been clicked in the list
	 */
	void selectNote(int position) {
		try {
			// The row is highlighted before its id is read, so the highlight shows even when
			// parsing fails.
			adapter.setSelectItem(position);
			adapter.notifyDataSetInvalidated();
			listView.setSelection(position);
			// A non-numeric id shows a toast and returns without a lookup. Other failures only
			// log, and the lookup below then runs with the selectedNoteId held before.
			selectedNoteId = Integer.parseInt(((HashMap<String, String>) adapter
					.getItem(position)).get("id"));
			LogHolder.getLogger().d("com.elderix", pageName + " get selected noteId:" + selectedNoteId);
		} catch (NumberFormatException numberException) {
			AppUtils.logStackTrace(numberException,pageName);
			showNoticeAndToast("出错了");
			return;
		} catch (IndexOutOfBoundsException indexException ){
			AppUtils.logStackTrace(indexException,pageName);
		} catch (Exception exception) {
			AppUtils.logStackTrace(exception,pageName);
		}
		queryNoteById(selectedNoteId);
	}
	
	void queryNoteById(int noteId) {
		// Ids of 0 or below, such as the initial selectedNoteId, send no request.
		if (noteId >0) {
			RequestParams params = new RequestParams();
			params.add("id", String.valueOf(noteId));
			requestWithParams(params, RestMethods.NOTE_G_FIND_BY_ID, true);		}
		
	}
	@Override
	void onNotesList(JSONArray jsonArrary) {
		ArrayList<Map<String, String>> tmpData = new ArrayList<Map<String, String>>();
		
		if (jsonArrary != null) {
			for (int i=0; i<jsonArrary.length(); i++) {
				Note ab = null;
				
				try {
					JSONObject jo = jsonArrary.getJSONObject(i);
					if (jo == null) continue;
					ab = (Note)AppUtils.getGsonObject(jo.toString(), Note.class);
					if (ab == null) continue;
				} catch (JsonSyntaxException je) {
					AppUtils.logStackTrace(je, pageName);
					continue;
				} catch (JSONException e) {
					AppUtils.logStackTrace(e, pageName);
					continue;
				}
				
				Map<String, String> t = new HashMap<String, String>();
				t.put("title", ab.getTitle());
				t.put("id", String.valueOf(ab.getId()));
				t.put("body", ab.getBody());
				t.put("username", ab.getUserName());
				t.put("created", AppUtils.getFormatedTime(ab.getCreated()));
				t.put("replycnt",ab.getReplyCnt() + "");

				// The last replier is shown only when the note changed after it was created:
				// created 1000 and lastupdated 1500 gives the replier, while equal times give an
				// empty string.
				t.put("lastreply", ab.getLastupdated() > ab.getCreated() ?ab.getLastReplyer():"");
				tmpData.add(t);
			}
		}
		noteRows = appendListData(noteRows, tmpData);
		// Add items to the list
		onNoRecords( noteRows.size() == 0 );
		bindListAdapter();
		LogHolder.getLogger().e("com.elderix", String.format("notesPageNo is%s, actual pageno is %s ", pageNo, noteRows.size()/pageSize ));
	}
	protected void bindListAdapter(){
		// Show the data in the ListView
		final String[] keys = new String[] { "title", "body", "id", "username" , "created", "replycnt", "lastreply" };
		// Each key maps to the view at the same index, so both arrays must keep the same length
		// and order.
		final int[] values = new int[] { R.id.list_note_name, R.id.list_note_body, R.id.list_note_id,
				R.id.list_note_username, R.id.list_note_created, R.id.list_note_reply_cnt, R.id.list_note_reply_user};
		adapter = new CategoryListAdapter(mainActivity, noteRows,
				R.layout.notes_list_detail, keys, values);
		bindListAdapter(adapter, listView, selectedPosition4, lastPage);
		listView.setDividerHeight(2);
		
	}

	@Override void handleNotesPage(JSONObject jo) throws JSONException{
		// A null page still runs onNotesList, which appends nothing but rebinds and reports no
		// records when the list is empty.
		if (jo == null) {
			onNotesList((JSONArray)null);
		}
		else {
			// lastPage is read before the rows are processed, so the rebind in onNotesList already
			// sees it.
			lastPage = jo.getBoolean("last");
			LogHolder.getLogger().d("com.elderix", pageName + "   isNoteLastPage--- " + lastPage );
			onNotesList(jo.getJSONArray("content"));
		}

	}
	@Override void onLoadMore() {
		LogHolder.getLogger().d("com.elderix", "------ can loading more 2  .. " + canLoadMore);
		loadingMore = true;
		// The last visible row is remembered so the list can keep its place after the next page is
		// bound.
		pagedSelection = lastVisibleIndex;
		if(queryPending){
			// The page number rises before queryNotes, so buildParams sends the next page.
			pageNo++;	
			queryNotes();
		}
	}
	/**
	 * Reload from the first page
	 */
	void reloadFirstPage() {
		// Page numbering starts at 1.
		pageNo = 1;
		queryNotes();
	}
	
	@Override
	public void onResume() {
		// Every resume reloads page 1 before the base class resumes.
		reloadFirstPage();
		super.onResume();
		
	}
	@Override
	public boolean isShowBottomTabs() {
		return false;
	}
	@Override
	public void setTabOnFiling() {
		
	}
	@Override
	public void doQuery() {
		reloadFirstPage();
	}
	
	
	
	void confirmDelete(){
		
		int id;
		final JSONObject json = new JSONObject();
		// With no current note the fragment is in message mode, so the message id and the message
		// delete method are used; the body is always {"noteId": id}.
		if (currentNote == null) {
			id = currentMsg.getId();
		} else {
			id = currentNote.getId();
		}
		final String s; 
		if (currentNote == null) {
			s =  RestMethods.NOTEMSG_P_DEL;
		} else {
			s =  RestMethods.NOTE_P_DEL;
		}
		
		try {
			json.put("noteId", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
			// The request is posted only from the confirm button; setCancelable(false) stops back
			// or an outside tap from closing the dialog, so the user must choose a button.
			AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
			builder.setMessage("确认删除吗？");
			builder.setTitle("提示");
			builder.setCancelable(false);
			builder.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							postJson(json.toString(), s);
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();	
		}
	@Override
	void handleSuccess(String method, JSONObject response, String msg) throws JSONException{
		// The server message is toasted on every success.
		showNoticeAndToast( msg );
		if(method.equalsIgnoreCase( RestMethods.NOTE_P_DEL)
				|| method.equalsIgnoreCase( RestMethods.NOTEMSG_P_DEL)){
			// The SIGN_KEY_SIMPLE field is read as a string, and a missing field throws
			// JSONException to the caller. Only "true", in any case, sets the refresh flag and
			// goes back; any other value stays on this screen.
			if(Boolean.valueOf(response.getString(AppConfig.SIGN_KEY_SIMPLE))){
				mainActivity.refreshRequired = true;
				onBack();
			}
		}else if(method.equalsIgnoreCase(RestMethods.NOTE_P_IMPORT) 
				|| method.equalsIgnoreCase(RestMethods.NOTEMSG_P_IMPORT)){
			if(Boolean.valueOf(response.getString(AppConfig.SIGN_KEY_SIMPLE))){
				mainActivity.refreshRequired = true;
				onBack();
			}
		}
	}
	/**
	 * Works out whether or not the current note can be edited - the note or message
	 * must have been created by the logged in user, or the user is an admin or
	 * the owner of the note's category
	 * 
	 * @return true if the current note can be edited by user
	 */
	boolean canEdit() {
		// Any one of these grants is enough: the user wrote the note, wrote the message, or owns
		// the note's category. An admin passes whenever a note or a message is present.
		return ( currentNote != null && (currentNote.getUserId() == getUser().getId() || isAdmin()) )
				|| (currentMsg != null && (currentMsg.getUserId() == getUser().getId() || isAdmin()))
				|| (currentNote != null && currentNote.getCateOwnerId() == getUser().getId());
	}
	/**
	 * Returns canEdit; the detail subclass uses it for the edit button and for opening messages.
	 */
	boolean isEditable(){
		return canEdit();
	}
}
