/*
 * Shows a popup menu with five rank buttons, add-note and remove-note buttons, and two quit
 * controls. setKrecord relabels the rank buttons from the ranks of the record's kbase and selects
 * the button that matches the record's current level. onClick reports every handled click to the
 * NotepadListener, so a listener must be set before any click. For rank and note clicks it also
 * sends one Message to the Handler given by setHandler and then drops that handler. The view saved
 * by setClickedView is likewise repainted once and then forgotten, so callers set both again each
 * time the menu is shown.
 */
package com.zensara.view.customview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zensara.database.kbase.Kbase;
import com.zensara.database.krecord.Krecord;
import com.zensara.easyrote.DictActivity;
import com.zensara.easyrote.DictFlatActivity;
import com.zensara.easyrote.KrecordDetailActivity;
import com.zensara.easyrote.LearnActivity;
import com.zensara.easyrote.R;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.pref.Pref;
import com.zensara.util.device.DeviceInfo;
import com.zensara.util.device.UnitConverter;
import com.zensara.util.log.Log;

import java.util.ArrayList;
import java.util.List;

public class NoteListMenuView extends LinearLayout implements
		View.OnClickListener {
	public interface NotepadListener {
		/**
		 * Receives the view id of the clicked control, for rank, note and quit clicks alike.
		 */
		void onButtonClicked(int buttonId);

		void onMenuButtonClicked(View v, Handler handler, Krecord krecord);// 弹出的菜单按钮点击事件
	}

	/**
	 * These values match the rank ids handled by the switch statements below (-1, 1, 3, 4, 5). The
	 * add/remove values (10, 11) are the tags of the note buttons and arrive as msg.arg2.
	 */
	public static final int NOTEMENU_ACTION_IGNORE = -1;
	public static final int NOTEMENU_ACTION_LEARNING = 1;
	public static final int NOTEMENU_ACTION_FINISHING = 3;
	public static final int NOTEMENU_ACTION_FINISHED = 4;
	public static final int NOTEMENU_ACTION_LEARNED = 5;
	public static final int NOTEMENU_ACTION_NOTEADD = 10;
	public static final int NOTEMENU_ACTION_NOTEREMOVE = 11;
	/**
	 * NOTEMENU_ACTION_CLICK is used as msg.what. The two layout values are the nType argument of
	 * resetLayout.
	 */
	public static int NOTEMENU_ACTION_CLICK = 1100;
	public static int NOTEMENU_LAYOUT_DETAIL = 1101;
	public static int NOTEMENU_LAYOUT_ITEM = 1102;

	private Context mContext;
	private Handler mHandler;
	private ImageTextButton mBtnAddNote;
	private ImageTextButton mBtnRemoveNote;
	private NotepadListener mNotepadLis;
	private View mClickedView;
	/**
	 * This is the kbase whose ranks are on the buttons now. It starts at 0, so the first
	 * setKrecord relabels unless the kbase id is 0.
	 */
	private int mKbaseId;
	/**
	 * The buttons are kept in a fixed order: learned, learning, finished, finishing, ignore.
	 * setKrecord gives the kbase's ranks to the buttons by position in this order, not by button
	 * name.
	 */
	private List<ImageTextButton> m_markButtons;

	public NoteListMenuView(Context context) {
		super(context);
		mContext = context;
		initUI();
	}

	public NoteListMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initUI();
	}

	/**
	 * Buttons are relabelled only when the record belongs to a different kbase than last time.
	 * Selection is recomputed on every call.
	 */
	public void setKrecord(Krecord item) {
		int kbaseId = KrecordModel.instance().kbaseIdOfKrecord(item);
		if (mKbaseId != kbaseId) {
			mKbaseId = kbaseId;
			Kbase kbase = KbaseModel.instance().kbaseById(mKbaseId);
			if (kbase != null) {
				int j = 0;
				// This fills the first min(ranks, 5) buttons with the rank id as tag, plus its
				// icon, selector and name. For example, a kbase with 3 ranks fills buttons 0 to 2.
				while (j < kbase.ranks.size() && j < m_markButtons.size()) {
					int rank = kbase.ranks.get(j).id;
					Log.v("test", rank + ":" + kbase.ranks.get(j).name);

					m_markButtons.get(j).setTag(rank);
					m_markButtons.get(j).setImage(getRankBackgroundImg(rank));
					m_markButtons.get(j).setBackgroundResource(
							getRankBackgroundColorResourceId(rank));
					m_markButtons.get(j).setText(kbase.ranks.get(j).name);
					j++;
				}

				// The next free button becomes the -1 rank with the default name from Pref. In the
				// 3-rank example, button 3 gets tag -1 and button 4 keeps whatever tag and text it
				// had before. With 5 or more ranks nothing happens here.
				if (j < m_markButtons.size()) {
					m_markButtons.get(j).setTag(-1);
					m_markButtons.get(j).setText(
							Pref.instance().defaultRankName(-1));
				}
			}
		}

		for (int j = 0; j < m_markButtons.size(); j++) {
			m_markButtons.get(j).setSelected(false);
		}

		// A record without mem leaves every button unselected. Otherwise its level is mapped to a
		// rank for this kbase and the first button whose tag equals that rank is selected.
		if (item.mem != null) {
			int level = item.mem.level;
			int rank = KbaseModel.instance().rankFromLevel(kbaseId,
					level);
			for (int j = 0; j < m_markButtons.size(); j++) {
				// Tags were set from autoboxed ints, so Integer.equals matches them. A null tag
				// never matches.
				if (Integer.valueOf(rank).equals(m_markButtons.get(j).getTag())) {
					m_markButtons.get(j).setSelected(true);
					break;
				}
			}
		}
	}

	/**
	 * Tablets get the flat layout. Any exception while inflating or wiring is only logged, which
	 * can leave listeners unset and m_markButtons null for later calls.
	 */
	private void initUI() {
		try {
			if (DeviceInfo.isTabletPC())
				LayoutInflater.from(mContext).inflate(
						R.layout.notelist_menu_flat, this, true);
			else
				LayoutInflater.from(mContext).inflate(R.layout.notelist_menu,
						this, true);
			initListener();
		} catch (Exception e) {
			Log.e("NoteListMenuView", "Error = " + e.getMessage());
		}
	}

	private void initListener() {
		ImageTextButton btnLearned = (ImageTextButton) findViewById(R.id.note_btn_learned);
		ImageTextButton btnLearning = (ImageTextButton) findViewById(R.id.note_btn_learning);
		ImageTextButton btnFinished = (ImageTextButton) findViewById(R.id.note_btn_finished);
		ImageTextButton btnFinishing = (ImageTextButton) findViewById(R.id.note_btn_finishing);
		ImageTextButton btnIgnore = (ImageTextButton) findViewById(R.id.note_btn_ignore);
		mBtnAddNote = (ImageTextButton) findViewById(R.id.note_btn_addnote);
		mBtnRemoveNote = (ImageTextButton) findViewById(R.id.note_btn_removenote);
		Button btnQuit = (Button) findViewById(R.id.note_btn_quits);

		// The quit button and the surrounding quit layout both close the menu through the same
		// quit branch in onClick.
		LinearLayout llQuit = (LinearLayout) findViewById(R.id.layout_notepad_quit);

		btnLearned.setOnClickListener(this);
		btnLearning.setOnClickListener(this);
		btnFinished.setOnClickListener(this);
		btnFinishing.setOnClickListener(this);
		btnIgnore.setOnClickListener(this);
		mBtnAddNote.setOnClickListener(this);
		mBtnRemoveNote.setOnClickListener(this);
		btnQuit.setOnClickListener(this);
		llQuit.setOnClickListener(this);

		m_markButtons = new ArrayList<ImageTextButton>();
		m_markButtons.add(btnLearned);
		m_markButtons.add(btnLearning);
		m_markButtons.add(btnFinished);
		m_markButtons.add(btnFinishing);
		m_markButtons.add(btnIgnore);

		// Only the note buttons get tags here. The rank buttons are tagged in setKrecord.
		mBtnAddNote.setTag(new Integer(NOTEMENU_ACTION_NOTEADD));
		mBtnRemoveNote.setTag(new Integer(NOTEMENU_ACTION_NOTEREMOVE));
	}

	@Override
	public void onClick(View v) {
		boolean bValid = false;
		int nClickedId = v.getId();
		switch (nClickedId) {
		case R.id.note_btn_learned:
		case R.id.note_btn_learning:
		case R.id.note_btn_finished:
		case R.id.note_btn_finishing:
		case R.id.note_btn_ignore:
			// A rank button with no tag yet (setKrecord not called, or its kbase not found) is
			// ignored completely.
			if (v.getTag() == null)
				break;
			// This paints the saved clicked view with the icon of the chosen rank.
			setClickedViewBackground((Integer) v.getTag());
			bValid = true;
			break;
		case R.id.note_btn_addnote:
		case R.id.note_btn_removenote:
			bValid = true;
			break;
		case R.id.note_btn_quits:
		case R.id.layout_notepad_quit:
			// Quit clicks reach only the listener and never the handler.
			mNotepadLis.onButtonClicked(nClickedId);
			break;
		default:
			break;
		}

		if (bValid) {
			mNotepadLis.onButtonClicked(nClickedId);
			// The handler is cleared after one message, so each setHandler call yields at most one
			// click message.
			if (mHandler != null) {
				Message msg = new Message();
				msg.what = NOTEMENU_ACTION_CLICK;
				msg.obj = v;
				msg.arg1 = nClickedId;

				// The tag is an Integer here in every valid case: rank tags were checked non-null
				// above, and note tags are set in initListener.
				msg.arg2 = (Integer) v.getTag();
				mHandler.sendMessage(msg);
				mHandler = null;
			}
		}
	}

	/**
	 * The saved view is used once and then forgotten.
	 */
	void setClickedViewBackground(int rank) {
		// An unknown rank gets the rank_unlearn drawable from getRankBackgroundImg.
		if (mClickedView != null) {
			mClickedView.setBackgroundDrawable(getRankBackgroundImg(rank));
			mClickedView = null;
		}
	}

	public void setHandler(Handler h) {
		mHandler = h;
	}

	public void setNotepadListener(NotepadListener lis) {
		mNotepadLis = lis;
	}

	public void setClickedView(View v) {
		mClickedView = v;
	}

	/**
	 * This acts on tablets only. It keeps the view's measured size, but a side of 0 or less falls
	 * back to 300dp wide, and 238dp tall when bLearn is set or 185dp otherwise. The view's params
	 * must be RelativeLayout.LayoutParams or the cast throws.
	 */
	public void resetFlatLayout(View v, boolean bLearn) {
		if (DeviceInfo.isTabletPC()) {
			RelativeLayout.LayoutParams lpOut = (RelativeLayout.LayoutParams) v.getLayoutParams();
			int w = v.getWidth();
			int h = v.getHeight();
			if (w <= 0)
				w = UnitConverter.dip2px(mContext, 300);

			if (h <= 0)
				h = UnitConverter.dip2px(mContext, bLearn ? 238 : 185);

			lpOut.width = w;
			lpOut.height = h;
		}
	}

	/**
	 * This works like resetFlatLayout but for FrameLayout params, with a fixed 238dp fallback
	 * height.
	 */
	public void resetFlatFrameLayout(View v) {
		if (DeviceInfo.isTabletPC()) {
			FrameLayout.LayoutParams lpOut = (FrameLayout.LayoutParams) v
					.getLayoutParams();
			int w = v.getWidth();
			int h = v.getHeight();
			if (w <= 0)
				w = UnitConverter.dip2px(mContext, 300);

			if (h <= 0)
				h = UnitConverter.dip2px(mContext, 238);

			lpOut.width = w;
			lpOut.height = h;
		}
	}

	/**
	 * Selection uses fixed button ids, not the tags from setKrecord. For example, rank 3 selects
	 * the finishing button. Any rank outside -1, 1, 3, 4, 5 leaves all buttons unselected.
	 */
	public void setMenuButtonFocus(int rank) {
		for (int j = 0; j < m_markButtons.size(); j++) {
			m_markButtons.get(j).setSelected(false);
		}

		int btnId = 0;
		switch (rank) {
		case -1:
			btnId = R.id.note_btn_ignore;
			break;
		case 1:
			btnId = R.id.note_btn_learning;
			break;
		case 3:
			btnId = R.id.note_btn_finishing;
			break;
		case 4:
			btnId = R.id.note_btn_finished;
			break;
		case 5:
			btnId = R.id.note_btn_learned;
			break;
		}

		if (btnId > 0) {
			Button btn = (Button) findViewById(btnId);
			if (btn != null)
				btn.setSelected(true);
		}
	}

	/**
	 * For ITEM, bAdd true means the note already exists, so only remove is shown. DETAIL hides the
	 * whole notepad row. Any other nType changes nothing.
	 */
	public void resetLayout(int nType, boolean bAdd) {
		if (NOTEMENU_LAYOUT_ITEM == nType) {
			if (bAdd) {
				mBtnAddNote.setVisibility(View.GONE);
				mBtnRemoveNote.setVisibility(View.VISIBLE);
			} else {
				mBtnAddNote.setVisibility(View.VISIBLE);
				mBtnRemoveNote.setVisibility(View.GONE);
			}
		} else if (NOTEMENU_LAYOUT_DETAIL == nType) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.layout_notepad);
			ll.setVisibility(View.GONE);
		}
	}

	public int getRankBackgroundColorResourceId(int rank) {
		// A rank without a case, such as 2, keeps the learning selector.
		int resoureId = R.drawable.selector_menu_learning;
		switch (rank) {
		case -1:
			resoureId = R.drawable.selector_menu_ignore;
			break;
		case 1:
			resoureId = R.drawable.selector_menu_learning;
			break;
		case 3:
			resoureId = R.drawable.selector_menu_finishing;
			break;
		case 4:
			resoureId = R.drawable.selector_menu_finished;
			break;
		case 5:
			resoureId = R.drawable.selector_menu_learned;
			break;
		}
		return resoureId;
	}

	/**
	 * This is static, so it takes resources from the context held by Pref. For example, rank 3
	 * gives rank_almost and an unlisted rank gives rank_unlearn.
	 */
	public static Drawable getRankBackgroundImg(int rank) {
		Context context = Pref.instance().getContext();
		Drawable resoureId = context.getResources().getDrawable(
				R.drawable.rank_unlearn);
		switch (rank) {
		case -1:
			resoureId = context.getResources().getDrawable(
					R.drawable.rank_ignore);
			break;
		case 1:
			resoureId = context.getResources().getDrawable(
					R.drawable.rank_learning);
			break;
		case 3:
			resoureId = context.getResources().getDrawable(
					R.drawable.rank_almost);
			break;
		case 4:
			resoureId = context.getResources().getDrawable(
					R.drawable.rank_finished);
			break;
		case 5:
			resoureId = context.getResources().getDrawable(R.drawable.rank_known);
			break;
		}
		return resoureId;
	}

	/**
	 * Only these four activity classes count as valid hosts for the menu.
	 */
	public static boolean isValidInstance(Context context) {
		boolean result = false;
		if (context instanceof LearnActivity
				|| context instanceof DictActivity
				|| context instanceof DictFlatActivity
				|| context instanceof KrecordDetailActivity)
			result = true;
		return result;
	}
}
