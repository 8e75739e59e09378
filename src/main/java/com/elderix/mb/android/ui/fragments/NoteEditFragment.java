/*
 * Shows a form for writing a note or a message on a note, fills it from the objects given to
 * newInstance, and posts the result as JSON through the inherited postJson. The factory sets
 * isReply, currentNote and currentMsg before the fragment is attached. onCreateView builds the
 * views in initViews, which works out isEdit and shows, hides or locks the inputs, checkboxes and
 * category spinner by the user's admin, category-owner and author roles. onActivityCreated then
 * fills the inputs. The submit button calls submitNoteMsg or submitNote and disables itself, and
 * onApiMethod enables it again.
 */
package com.elderix.mb.android.ui.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elderix.mb.android.R;
import com.elderix.mb.android.beans.basic.Note;
import com.elderix.mb.android.beans.basic.NoteMessage;
import com.elderix.mb.android.utils.AppUtils;
import com.elderix.mb.android.utils.server.RestMethods;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import unnamed.ContentCategory;
import unnamed.LogHolder;

public class NoteEditFragment extends NoteListFragment {

	EditText titleInput, bodyInput;
	Button submitButton;
	private CheckBox mainTopCheck, cateTopCheck, topCheck, noReplyCheck;
	/**
	 * isEdit is worked out in initViews; isReply is fixed by whichever newInstance overload built
	 * the fragment.
	 */
	boolean isEdit,isReply;

	public NoteEditFragment() {
	}

	@Override
	public void setFTag() {
		pageName = "com.elderix.NoteNew";
	}

	public static String getFTag() {
		return "com.elderix.NoteNew";
	}

	@Override
	public String getCurrentTag() {
		return "com.elderix.NoteNew";
	}

	/**
	 * Non-reply form: isReply is false, so initViews works out isEdit from the note's id.
	 */
	public static NoteEditFragment newInstance(Note note) {
		NoteEditFragment fragment = new NoteEditFragment();
		fragment.currentNote = note;
		fragment.isReply = false;
		return fragment;
	}

	/**
	 * Reply form: both objects are kept and isReply is true, so isEdit stays false and the delete
	 * button shows whenever noteMessage is non-null.
	 */
	public static NoteEditFragment newInstance(Note note, NoteMessage noteMessage) {
		NoteEditFragment fragment = new NoteEditFragment();
		fragment.currentNote = note;
		fragment.currentMsg = noteMessage;
		fragment.isReply = true;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so it overrides the title visibility set in initViews. For a
		// reply with a message, only the body is editable and it is filled from the message. With
		// only a note, both title and body are filled from the note.
		if (isReply) {
			if (currentMsg!=null){
				titleInput.setVisibility(View.GONE);
				bodyInput.setText(currentMsg.getBody());
			}else if (currentNote!=null){
				titleInput.setVisibility(View.VISIBLE);
				titleInput.setText(currentNote.getTitle());
				bodyInput.setText(currentNote.getBody());
			}
		}else titleInput.setVisibility(isEdit?View.GONE:View.VISIBLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The title depends only on isReply, which the factory set before this runs.
		mainActivity.updateActionBarTitle(isReply ? R.string.frg_noteEdit : R.string.frg_noteNew);
		rootView = inflater.inflate(R.layout.notes_new, container, false);
		initViews();
		return rootView;
	}

	void initViews() {
		// True only for a non-reply on a note with a positive id: id 7 gives true and id 0 gives
		// false. The && keeps getId from being called on replies.
		isEdit = !isReply && currentNote.getId() > 0;
		titleInput = (EditText) rootView.findViewById(R.id.edit_note_title);
		bodyInput = (EditText) rootView.findViewById(R.id.edit_note_detail);
		submitButton = (Button) rootView.findViewById(R.id.btn_submitNote);
		// Temporary value; onActivityCreated sets the final visibility.
		titleInput.setVisibility(currentNote == null ? View.VISIBLE : View.INVISIBLE);
		deleteButton = (Button) rootView.findViewById(R.id.btn_delNote);
		deleteButton.setOnClickListener(this.buttonClickListener);

		// Routing. On a reply, no note means the message is edited, and otherwise the note itself
		// is edited. Outside a reply, a note with a non-zero id gets a new message, and anything
		// else is posted as a note.
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					AppUtils.hideSoftKeyboard(mainActivity);
					if (isReply) {
						if (currentNote==null) submitNoteMsg();
						else submitNote();
					} else {
						if (currentNote != null && currentNote.getId() != 0) {
							submitNoteMsg();
						} else { // new note;
							submitNote();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}
		});

		mainTopCheck = (CheckBox) rootView.findViewById(R.id.bbs_chk_main_top);
		cateTopCheck = (CheckBox) rootView.findViewById(R.id.bbs_chk_cate_top);
		topCheck = (CheckBox) rootView.findViewById(R.id.bbs_chk_top);
		noReplyCheck = (CheckBox) rootView.findViewById(R.id.bbs_chk_noreply);

		// Delete applies only to an existing message. The four priority boxes start hidden and are
		// shown further down by role.
		deleteButton.setVisibility(currentMsg == null ? View.GONE : View.VISIBLE);
		mainTopCheck.setVisibility(View.GONE);
		cateTopCheck.setVisibility(View.GONE);
		topCheck.setVisibility(View.GONE);
		noReplyCheck.setVisibility(View.GONE);

		if (currentMsg != null) {
			// Only the message's author or an admin may edit or submit it.
			boolean ena = currentMsg.getUserId() == mainActivity.app.userSession.getUserbean().getId() || isAdmin();
			bodyInput.setEnabled(ena);
			titleInput.setEnabled(ena);
			submitButton.setEnabled(ena);
		} else {
			// Runs only for a non-isEdit note. The spinner and boxes are set from the note's
			// stored values, where any positive field means checked.
			if (!isEdit ) if (currentNote != null) {
				rootView.findViewById(R.id.txtbbsCate).setVisibility(View.VISIBLE);
				categorySpinner = (Spinner) rootView.findViewById(R.id.sp_bbsCate);
				categorySpinner.setVisibility(View.VISIBLE);
				initCategorySpinner();
				// The stored category is used directly as the spinner position, which matches the
				// ContentCategory.values() order used to fill the spinner.
				categorySpinner.setSelection(currentNote.getCategory());
				mainTopCheck.setChecked(currentNote.getMainPriority() > 0);
				cateTopCheck.setChecked(currentNote.getCatePriority() > 0);
				topCheck.setChecked(currentNote.getPriority() > 0);
				noReplyCheck.setChecked(currentNote.getStatus() > 0);

				// A non-admin loses the no-reply box on a note with status above 1, but the owner
				// branch below shows it again for status 2.
				if (!isAdmin() && currentNote.getStatus() > 1)
					noReplyCheck.setVisibility(View.GONE);
				if (isAdmin()) {
					mainTopCheck.setVisibility(View.VISIBLE);
					cateTopCheck.setVisibility(View.VISIBLE);
					topCheck.setVisibility(View.VISIBLE);
					noReplyCheck.setVisibility(View.VISIBLE);
				} else {
					// A category owner can set the top flag and toggle no-reply on status 0 or 2
					// notes, but cannot change the category.
					if (currentNote.getCateOwnerId() == mainActivity.app.userSession.getUserbean().getId()) {
						topCheck.setVisibility(View.VISIBLE);
						if (currentNote.getStatus() == 2
								|| currentNote.getStatus() == 0)
							noReplyCheck.setVisibility(View.VISIBLE);

						categorySpinner.setVisibility(View.GONE);// 上级只能修改属性,不能改分类
						rootView.findViewById(R.id.txtbbsCate).setVisibility(View.GONE);
					}
					// The author gets the category spinner back even when also the category owner,
					// and can toggle no-reply while status is 0 or 1. A non-admin who is not the
					// author gets read-only text.
					if (currentNote.getUserId() == mainActivity.app.userSession.getUserbean().getId()) {
						categorySpinner.setVisibility(View.VISIBLE);
						rootView.findViewById(R.id.txtbbsCate).setVisibility(View.VISIBLE);
						if (currentNote.getStatus() <= 1)
							noReplyCheck.setVisibility(View.VISIBLE);
					} else {
						bodyInput.setEnabled(false);
						titleInput.setEnabled(false);
					}
				}
			}
		}
	}

	//发表回复
	public void submitNoteMsg() throws JSONException, UnsupportedEncodingException {
		NoteMessage note = null;
		// On a reply, the given message is edited in place. Otherwise a new top-level message
		// (parent 0) is built on currentNote and takes its category owner, id and title.
		if (isReply) {
			note = currentMsg;
		} else {
			note = new NoteMessage();
			note.setUserId(mainActivity.app.userSession.getUserbean().getId());
			note.setParentId(0);
			note.setCateOwnerId(currentNote.getCateOwnerId());
			note.setNoteId(currentNote.getId());
			note.setTitle(currentNote.getTitle());
		}

		if (currentNote != null) {
			note.setNoteOwnerId(currentNote.getUserId());
		}
		note.setLastEditBy(getEditorName());

		// Despite the name, this holds the body text.
		String title = bodyInput.getText().toString();
		// A case-insensitive match with the stored body counts as no change, so a change only in
		// letter case is not posted. An empty stored body always counts as changed.
		if (!TextUtils.isEmpty(note.getBody()) && note.getBody().equalsIgnoreCase(title)) {
			showNotes("没有更改需要提交", true);
		}
		else {
			note.setBody(title);

			// Whitespace-only input is rejected here, after setBody has already stored it on the
			// message.
			if (TextUtils.isEmpty(note.getBody().trim())) {
				showNotes("请输入内容", true);
				bodyInput.requestFocus();
				bodyInput.setHintTextColor(Color.RED);
			} else {
				// Stays disabled until onApiMethod runs, so a second tap cannot post twice.
				submitButton.setEnabled(false);
				postJson(AppUtils.getGsonString(note), RestMethods.NOTEMSG_P_IMPORT);// 对note的回复
				LogHolder.getLogger().d("com.elderix", "REPLY\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002");
				LogHolder.getLogger().d("com.elderix", AppUtils.getGsonString(note));
			}
		}
	}
	
	/**
	 * Builds a label from the user's name and id, e.g. name(42).
	 */
	private String getEditorName(){
		return (mainActivity.app.userSession.getUserbean().getUserName()+"("+mainActivity.app.userSession.getUserbean().getId()+")");
	}

	public void submitNote() throws JSONException, UnsupportedEncodingException {
		Note note = null;
		// On a reply, the note keeps its author and records the editor. Otherwise the current user
		// becomes the author, using a new Note when none was given.
		if (isReply) {
			note = currentNote;
			note.setLastEditBy(getEditorName());
		} else {
			note = currentNote == null?new Note():currentNote;
			note.setUserId(mainActivity.app.userSession.getUserbean().getId());
		}

		note.setBody(bodyInput.getText().toString());
		note.setTitle(titleInput.getText().toString());
		// Each checkbox becomes 1 or 0, so hidden boxes still send the state they were set to.
		note.setPriority(topCheck.isChecked() ? 1 : 0);
		note.setCatePriority(cateTopCheck.isChecked() ? 1 : 0);
		note.setMainPriority(mainTopCheck.isChecked() ? 1 : 0);

		// closed status level: 3 power user, 2 category owner, 1 others
		int towStatus = mainActivity.app.userSession.getUserbean().isPower() ? 3
				: (isCateOwner() ? 2 : 1);

		// Unchecked means open (0). Checked closes the note at the user's level: a category owner
		// who is not a power user gets 2.
		note.setStatus(!noReplyCheck.isChecked() ? 0 : towStatus);

		// The spinner position becomes the category code, the reverse of setSelection in
		// initViews.
		int cate = categorySpinner.getSelectedItemPosition();

		note.setCategory(cate);

		// The title is required. The body must have at least 5 characters after trimming, so "hi
		// " is rejected.
		if (TextUtils.isEmpty(note.getTitle().trim())) {
			showNotes("请输入标题", true);
			titleInput.requestFocus();
			titleInput.setHintTextColor(Color.RED);

		} else if (TextUtils.isEmpty(note.getBody().trim()) || note.getBody().trim().length() < 5) {
			showNotes("请输入内容（5-500个字）", true);
			bodyInput.requestFocus();
			bodyInput.setHintTextColor(Color.RED);
		} else {
			submitButton.setEnabled(false);
			postJson(AppUtils.getGsonString(note), RestMethods.NOTE_P_IMPORT);// post Note
			LogHolder.getLogger().d("com.elderix", "\u53d1\u5e03\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002");
			LogHolder.getLogger().d("com.elderix", AppUtils.getGsonString(note));
		}
	}

	/**
	 * False when there is no note.
	 */
	private boolean isCateOwner() {
		return (currentNote != null && currentNote.getCateOwnerId() == mainActivity.app.userSession.getUserbean().getId());
	}

	@Override
	void onApiMethod(String methodname) {
		// Enables again the submit button that the submit methods disabled, whatever method name
		// is reported.
		submitButton.setEnabled(true);
	}

	/**
	 * Fills the spinner with each category's display string in enum order, so positions match
	 * category codes.
	 */
	private void initCategorySpinner() {
		List<String> cateList = new ArrayList<String>();
		for (ContentCategory bbscate : ContentCategory.values()) {
			cateList.add(bbscate.toCHString());
		}
		categoryAdapter = new ArrayAdapter<String>(mainActivity, R.layout.myspinner, cateList) {
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				// Drop-down rows reuse the closed-spinner view with a new style, and the currently
				// selected position is shown in bold.
				TextView v = (TextView) super.getView(position, convertView, parent);
				v.setBackgroundResource(R.drawable.linearlayout_horizontal);
				v.setPadding(5, 8, 5, 8);
				int selected = categorySpinner.getSelectedItemPosition();
				if (position == selected) {
					v.setTypeface(null, Typeface.BOLD);
					v.setBackgroundResource(R.drawable.head_linearlayout);
				}
				v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				return v;
			}
		};
		categoryAdapter.setDropDownViewResource(R.layout.spinner_item);
		try {
			categorySpinner.setAdapter(categoryAdapter);
		} catch (Exception e1) {
			AppUtils.logStackTrace(e1, "bbs");
		}
	}

	/**
	 * These overrides do nothing: this form has no paged list or tabs.
	 */
	@Override
	void reloadFirstPage() {
	}

	@Override
	public void setTabOnFiling() {
	}

	@Override
	public boolean isShowBottomTabs() {
		return false;
	}
}
