/*
 * Displays one Krecord as a list row, in one of three states chosen by its location: content,
 * progress or failed. In the content state a question panel is created once through
 * QuestionCreator and refilled with data on every bind. Clicks on the mark views open the note
 * menu through the context as a NotepadListener, which receives updateHandler. The handler then
 * adds or removes a note or applies a rank mark. Clicks on content views go to the context, which
 * must implement View.OnClickListener.
 */
package com.zensara.view.booklist;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.controller.learn.MarkController;
import com.zensara.database.krecord.Krecord;
import com.zensara.easyrote.R;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.model.krecord.NoteKrecordModel;
import com.zensara.util.view.ViewUtil;
import com.zensara.view.customview.ErAlertDialog;
import com.zensara.view.customview.NoteListMenuView;
import com.zensara.view.question.QuestionBase;
import com.zensara.view.question.QuestionCreator;

public class KrecordListItem extends LinearLayout implements View.OnClickListener {
	private Krecord m_krecord;
	/**
	 * Created on the first content bind and reused afterwards, so its question type comes from
	 * that first record.
	 */
	private QuestionBase m_qPanel;
	private LinearLayout m_questionContainer;
	private Context m_context;
	private boolean m_selected;
	private TextView m_rankView;

	/**
	 * True only between creating the panel and attaching listeners to its child views in
	 * showKrecord.
	 */
	private boolean m_init = false;

	public KrecordListItem(Context context) {
		super(context, null);

		LayoutInflater.from(context).inflate(R.layout.krecordlist_item, this, true);

		m_context = context;
		m_rankView = (TextView) findViewById(R.id.mark_button);
	}
	
	public Krecord krecord() {
		return m_krecord;
	}
	
	@Override
    public void onClick(View v) {
		// Mark clicks open the menu and pass it the rank view, the handler and the record. Clicks
		// on the content views are forwarded with this row as the source, so the context sees the
		// item rather than the child view.
		switch (v.getId()) {
		case R.id.markContainer:
		case R.id.mark_button:{
			if (m_context instanceof NoteListMenuView.NotepadListener) {
				NoteListMenuView.NotepadListener lis = (NoteListMenuView.NotepadListener)m_context;
				lis.onMenuButtonClicked(m_rankView, updateHandler, m_krecord);
			}
			break;
		}
		
		case R.id.titleMarkLayout:
		case R.id.questionPanel:
		case R.id.soundMarkLayout:
		case R.id.soundmarkPanel:
		case R.id.answerPanel:
		case R.id.noteMarkLayout:
			((View.OnClickListener)m_context).onClick(this);
			break;

		default:
			break;

		}
    }
	
	/**
	 * Example: location 5 with a mongoId shows the content, -1 shows the grey progress layout, and
	 * -3 shows the failed layout. A location of 0 or more with a null mongoId matches no branch
	 * and leaves the layouts unchanged.
	 */
	public void setKrecord(Context context, Krecord krecord, boolean selected) {
		m_krecord = krecord;
		m_selected = selected;
		m_context = context;
		
		if(m_krecord.location >= 0 && m_krecord.mongoId != null) {
			LinearLayout progressLayout = (LinearLayout)findViewById(R.id.ProgressLayout);
			progressLayout.setVisibility(View.GONE);

			LinearLayout failedLayout = (LinearLayout) findViewById(R.id.FailedLayout);
			failedLayout.setVisibility(View.GONE);
			
			LinearLayout contentLayout = (LinearLayout)findViewById(R.id.ContentLayout);
			contentLayout.setVisibility(View.VISIBLE);
			
			showKrecord();
		} else if(m_krecord.location == -1) {
			LinearLayout progressLayout = (LinearLayout)findViewById(R.id.ProgressLayout);
			progressLayout.setBackgroundColor(Color.LTGRAY); 

			progressLayout.setVisibility(View.VISIBLE);		
			
			LinearLayout contentLayout = (LinearLayout)findViewById(R.id.ContentLayout);
			contentLayout.setVisibility(View.GONE);
			
			LinearLayout failedLayout = (LinearLayout) findViewById(R.id.FailedLayout);
			failedLayout.setVisibility(View.GONE);
		} else if (m_krecord.location <= -2) {
			LinearLayout progressLayout = (LinearLayout)findViewById(R.id.ProgressLayout);
			progressLayout.setBackgroundColor(Color.LTGRAY); 
			
			progressLayout.setVisibility(View.GONE);
			
			LinearLayout contentLayout = (LinearLayout)findViewById(R.id.ContentLayout);
			contentLayout.setVisibility(View.GONE);
			
			LinearLayout failedLayout = (LinearLayout) findViewById(R.id.FailedLayout);
			failedLayout.setVisibility(View.VISIBLE);
		}
	}
	
	private void showKrecord() {
		m_questionContainer = (LinearLayout) findViewById(R.id.questionContainer);
		
		// create question panel
		if(m_qPanel == null) {
			m_init = true;
			
			// The third argument is passed as 1. The type is taken from the record being bound at
			// that moment.
			m_qPanel = QuestionCreator.instance().CreateWithTypeAndDisplayType(m_context, m_krecord.type, 1);
			m_questionContainer.addView(m_qPanel);
			
			// Clicks on the row itself also go to the context, which must therefore implement
			// View.OnClickListener.
			setOnClickListener((View.OnClickListener) m_context);
			
			LinearLayout ll = (LinearLayout)findViewById(R.id.markContainer);
			ll.setOnClickListener(this);
			m_rankView.setOnClickListener(this);
		}
		
		// Runs on every content bind, so a reused row shows the current record.
		QuestionCreator.instance().resetQuestionWithData(m_qPanel, m_krecord, null, null);

		// Listeners are attached to the panel's children only once, right after the panel is
		// created.
		if (m_init) {
			LinearLayout llTitle = ((LinearLayout) m_qPanel.findViewById(R.id.titleMarkLayout));
			llTitle.setOnClickListener(this);

			LinearLayout llSound = ((LinearLayout) m_qPanel.findViewById(R.id.soundMarkLayout));
			llSound.setOnClickListener(this);

			LinearLayout llNote = ((LinearLayout) m_qPanel.findViewById(R.id.noteMarkLayout));
			llNote.setOnClickListener(this);

			TextView tv = (TextView) m_qPanel.findViewById(R.id.answerPanel);
			tv.setOnClickListener(this);

			TextView tv1 = (TextView) m_qPanel.findViewById(R.id.questionPanel);
			tv1.setOnClickListener(this);

			TextView tv2 = (TextView) m_qPanel.findViewById(R.id.soundmarkPanel);
			// Some question layouts have no soundmark panel, so this view may be absent. The other
			// lookups above expect their views to exist.
			if (tv2 != null)
				tv2.setOnClickListener(this);

			m_init = false;
		}

			
		// Selection is re-applied on every bind, so a reused row does not keep a stale highlight.
		if(m_selected) {
			m_qPanel.setBackgroundResource(R.color.list_selected_bgcolor);
		} else {
			m_qPanel.setBackgroundColor(Color.TRANSPARENT);
		}
		setRankTitle(m_context, m_krecord);
	}
	
	/**
	 * With a kbase id of 0 the rank view is left as it was. A record without mem gets the rank 0
	 * image. Example: lastLevel returns -2 and mem.level is 3, so the rank comes from
	 * rankFromLevel(kbaseId, 3).
	 */
	private void setRankTitle(Context context, Krecord krecord) {
		int kbaseId = KrecordModel.instance().kbaseIdOfKrecord(krecord);
		if (kbaseId != 0 ) {
			if (krecord.mem != null) {
				int level = MarkController.instance().lastLevel(krecord);
	        	
	        	// no last level from the controller: fall back to the stored one
	        	if(level == -2) {
	    			level = krecord.mem.level;
	    		}
	        	
				int rank = KbaseModel.instance().rankFromLevel(kbaseId, level);
				m_rankView.setBackgroundDrawable(NoteListMenuView.getRankBackgroundImg(rank));
			} else {
				m_rankView.setBackgroundDrawable(NoteListMenuView.getRankBackgroundImg(0));
			}
			
		}
	}

	/**
	 * Runs when the note menu reports a click, reading the chosen action from arg2. Failing to add
	 * a note shows an information alert.
	 */
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == NoteListMenuView.NOTEMENU_ACTION_CLICK) {
				int which = msg.arg2;
				if (m_curRankIndex != which) {
					// Anything other than removing or adding the note is a rank
					if (which == NoteListMenuView.NOTEMENU_ACTION_NOTEREMOVE) {
						NoteKrecordModel.instance().removeNote(m_krecord.mongoId);
					} else if (which == NoteListMenuView.NOTEMENU_ACTION_NOTEADD) {
						if (NoteKrecordModel.instance().addNote(m_krecord) == -1) {
							String message = getResources ().getString (R.string.remove_error_tip_1);
							ViewUtil.showAlert(message, m_context, null, ErAlertDialog.Icon.Information);
						}
					} else {
						int rank = which;
						MarkController.instance().mark(m_krecord, rank);
					}
				}
			}
		}
	};
	
	/**
	 * No code in this class reassigns it, so a menu action equal to 0 is ignored.
	 */
	private int m_curRankIndex = 0;

}
