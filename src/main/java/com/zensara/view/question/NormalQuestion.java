/*
 * Renders one question card for a Krecord: question and answer text, a bracketed sound mark, speak
 * controls, an optional index and an HTML notes panel, laid out by questionDisplayType() values 1
 * to 5. render must come first: it inflates the normal_question layout once through initUI, fills
 * the text and sets up the speak and mark controls. showAnswer switches the answer and notes
 * between shown and hidden and then defers to QuestionBase. In display type 3 buttons let the user
 * mark the record at level 0, add it to or remove it from the notebook, or open a rank menu whose
 * choice returns through updateHandler to MarkController. The auto-speak toggle writes straight to
 * Pref, and release detaches touch listeners and destroys the notes WebView.
 */
package com.zensara.view.question;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zensara.controller.learn.MarkController;
import com.zensara.controller.speaker.Speaker;
import com.zensara.database.kbase.Kbase;
import com.zensara.database.krecord.Krecord;
import com.zensara.easyrote.R;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.model.krecord.NoteKrecordModel;
import com.zensara.pref.Pref;
import com.zensara.util.device.UnitConverter;
import com.zensara.util.view.ViewUtil;
import com.zensara.view.customview.ErAlertDialog;
import com.zensara.view.customview.NonLeakingWebView;
import com.zensara.view.customview.NoteListMenuView;

import java.util.ArrayList;
import java.util.List;

/**
 * Suppresses the lint warning raised by the inner Handler held in the updateHandler field.
 */
@SuppressLint("HandlerLeak") 
public class NormalQuestion extends QuestionBase implements CompoundButton.OnCheckedChangeListener,
    View.OnClickListener {
  /**
   * Ids given at runtime to inflated views; render finds the auto-speak toggle again through id 4.
   */
  private static final int QUESTION_CONTAINER_CHILD_SOUNDMARKID = 2;
  private static final int QUESTION_CONTAINER_CHILD_SPEAKERID = 3;
  private static final int QUESTION_CONTAINER_CHILD_AUTO_SPEAKEID = 4;

  private View mRootView;
  private LinearLayout mSoundMarkLayout;
  private TextView mQuestionPanel;
  private TextView mSoundmarkPanel;
  private TextView mAnswerPanel;
  private TextView mIndexPanel;
  private NonLeakingWebView mNotesPanel;

  private Context mContext;
  /**
   * Static, so the font asset is loaded once per process and shared by every instance; initUI
   * loads it on first use.
   */
  private static Typeface mFace;
  
  public NormalQuestion(Context context, int questionType, int displayType) {
    super(context, questionType, displayType);
    mContext = context;
  }
  
  @Override
  public void release() {
    super.release();
    // Touch listeners pointing at the host context are removed so the views stop referring to it;
    // the WebView is destroyed only after its listener is gone.
    if (mNotesPanel != null) mNotesPanel.setOnTouchListener(null);
    if (mAnswerPanel != null) mAnswerPanel.setOnTouchListener(null);
    if (mRootView != null) mRootView.setOnTouchListener(null);
    if (mNotesPanel != null) mNotesPanel.destroy();
  }
  
  @Override
  public void render() {
    super.render();

    initUI();
    
    resetRank(getKrecordData());
    
    String qString = this.getKrecordData().question;
    String aString = this.getKrecordData().answer;
    // In swapped mode the former answer becomes the question and goes through simplifyAnswer to
    // strip any notes it carries.
    if (getQuestionAsAnswer()) {
      String tmp = qString;
      qString = aString;
      aString = tmp;
      qString = simplifyAnswer(qString, false); // may contain notes...
    }
    mQuestionPanel.setText(qString);

    mAnswerPanel.setText(aString);
    
    if (canSpeak()) {
      mSoundMarkLayout.setVisibility(View.VISIBLE);
      ToggleButton autoBtn = (ToggleButton)findViewById(QUESTION_CONTAINER_CHILD_AUTO_SPEAKEID);
      if (autoBtn != null) {
        autoBtn.setChecked(autoSpeak());
        // The auto-speak toggle appears only in display types 2, 4 and 5, the same types in which
        // showAnswer speaks and tapping the question toggles the answer.
        if (questionDisplayType() == 2 ||
            questionDisplayType() == 4 ||
            questionDisplayType() == 5) {
          autoBtn.setVisibility(View.VISIBLE);
        } else {
          autoBtn.setVisibility(View.GONE);
        }
      }
      // notes1 is shown as a bracketed sound mark with "&nbsp;" turned into spaces; for example
      // "ab&nbsp;c" renders as "[ab c]".
      if (getKrecordData().notes1 != null && getKrecordData().notes1.length() > 0) {     
        mSoundmarkPanel.setTextAppearance(mContext, R.style.font_normal_grey_h);
        mSoundmarkPanel.setTypeface(mFace);
        mSoundmarkPanel.setText(String.format("[%s]", 
            getKrecordData().notes1.replace("&nbsp;", " ")));
      } else {
        mSoundmarkPanel.setText("");
      }
      // Hidden in swapped mode; showAnswer(true) makes it visible again.
      if (getQuestionAsAnswer()) {
        mSoundmarkPanel.setVisibility(View.GONE);
      }      
    } else {
      mSoundMarkLayout.setVisibility(View.GONE);
    }

    if (mIndexPanel != null) {
      mIndexPanel.setText(String.format("%d", getKrecordData().ordinal));
    }
    
    // Type 3 loads the formatted notes at once and wires the buttons on every render. A mem.id of
    // 0 shows the remember button; any other value shows the rank title with its rank background.
    if(questionDisplayType() == 3){
      String html = getFormatNotes(true);
      mNotesPanel.loadDataWithBaseURL("about:blank", html, "text/html", "utf-8", null);
      Button noteBtn = (Button) findViewById(R.id.addRemoveNote);
      Button remBtn = (Button) findViewById(R.id.remenberNote);
      TextView tv = (TextView) findViewById(R.id.mark_title);
      LinearLayout ll = (LinearLayout) findViewById(R.id.markContainer);
      noteBtn.setOnClickListener(this);
      remBtn.setOnClickListener(this);
      tv.setOnClickListener(this);
      ll.setOnClickListener(this);
      if (getKrecordData().mem.id == 0) {
        remBtn.setVisibility(View.VISIBLE);
        tv.setVisibility(View.GONE);
      } 
      else {      
        remBtn.setVisibility(View.GONE);
        tv.setVisibility(View.VISIBLE);
        setKrecordRankBackground();
      }
      if (NoteKrecordModel.instance().isNoted(getKrecordData().mongoId)) {
        noteBtn.setText(R.string.remove_notebook);
      } else {
        noteBtn.setText(R.string.add_notebook);
      }
    }    
    
    // Types 2 and 4 take their starting answer visibility from needShowAnswer, with speak allowed
    // so auto-speak can fire.
    if ((questionDisplayType() == 2) ||
        (questionDisplayType() == 4)) {
      // show answer if needed
      showAnswer(needShowAnswer(), false, true);
    }
  }

  @Override
  public void showAnswer(boolean yesno, boolean showSimple, boolean speak) {
    if (yesno) {
      if ((questionDisplayType() == 2 ||
          questionDisplayType() == 4 ||
          questionDisplayType() == 5) &&
          autoSpeak() &&
          speak) {
        Speaker.instance().cancel();
        this.speak();
      }
      mSoundmarkPanel.setVisibility(View.VISIBLE);
      if (mNotesPanel != null) {
        String s;
        if (showSimple) {
          s = getMemMethodWithCss();
        } else {
          s = getMemAndSamples();
        }
        mNotesPanel.loadDataWithBaseURL("about:blank", s, "text/html", "utf-8", null);
      }
      mAnswerPanel.setVisibility(View.VISIBLE);
    } else {
      if (getQuestionAsAnswer()) {
        mSoundmarkPanel.setVisibility(View.GONE);
      } else {
        mSoundmarkPanel.setVisibility(View.VISIBLE);
      }
      if (mNotesPanel != null) {
        mNotesPanel.loadDataWithBaseURL("about:blank", "", "text/html", "utf-8", null);
      }
      mAnswerPanel.setVisibility(View.INVISIBLE);
    }      
    super.showAnswer(yesno, showSimple, speak);
  }
  
  private void initUI() {
    // A null question panel means nothing is inflated yet; later renders only refresh the type 3
    // remember-button and title visibility.
    if (mQuestionPanel == null) {
      Context context = getContext();
      mRootView = (LayoutInflater.from(context)).inflate(R.layout.normal_question, null);
      if(mFace == null)
        mFace = Typeface.createFromAsset(mContext.getAssets(), "fonts/segoeui.ttf");
      
      mSoundMarkLayout = (LinearLayout)mRootView.findViewById(R.id.soundMarkLayout);

      mQuestionPanel = (TextView)mRootView.findViewById(R.id.questionPanel);
      mQuestionPanel.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          if (questionDisplayType() == 2 ||
              questionDisplayType() == 4 ||
              questionDisplayType() == 5) {
            showAnswer(mAnswerPanel.getVisibility() != View.VISIBLE, false, true);
          }
        }
      });
                  
      ImageView speakertn = (ImageView)mRootView.findViewById(R.id.speaker);
      speakertn.setClickable(true);
      // The layout id is replaced, so this view can only be found by the runtime constant from now
      // on.
      speakertn.setId(QUESTION_CONTAINER_CHILD_SPEAKERID);
      speakertn.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          speak();
        }
      });

      
      mSoundmarkPanel = (TextView)mRootView.findViewById(R.id.soundmarkPanel);
      mSoundmarkPanel.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          speak();
        }
      });
      mSoundmarkPanel.setId(QUESTION_CONTAINER_CHILD_SOUNDMARKID);
      mSoundmarkPanel.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) { 
          speak();
        }
      });
      
      ToggleButton autoSpeakBtn = (ToggleButton)mRootView.findViewById(R.id.autoSpeak);
      // The listener is attached before setChecked, so a change of state fires onCheckedChanged.
      // The explicit call after it applies the padding and the preference even when the state does
      // not change, because setChecked does not notify in that case.
      autoSpeakBtn.setOnCheckedChangeListener(this);
      autoSpeakBtn.setChecked(autoSpeak());
      onCheckedChanged(autoSpeakBtn, autoSpeak());
      autoSpeakBtn.setId(QUESTION_CONTAINER_CHILD_AUTO_SPEAKEID);
      
      mAnswerPanel = (TextView)mRootView.findViewById(R.id.answerPanel);
      // The host context is cast to a touch listener only when NoteListMenuView.isValidInstance
      // accepts it.
      if (NoteListMenuView.isValidInstance(context)) {
        mAnswerPanel.setOnTouchListener((OnTouchListener) context);
        mRootView.setOnTouchListener((OnTouchListener) context);
      }

      // Type 1 puts an index column beside the content; types 2 and 4 add a notes WebView that
      // fills the parent; type 5 shows the card alone; type 3 adds a notes WebView sized to its
      // content, shows the note buttons and then falls through to default.
      switch (questionDisplayType()) {
      case 1:
        // The left index panel
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = UnitConverter.dip2px(context, 5F); 
        layoutParams.rightMargin = UnitConverter.dip2px(context, 3F); 

        mIndexPanel = new TextView(context);
        mIndexPanel.setLayoutParams(layoutParams);
        mIndexPanel.setTextAppearance(context, R.style.font_normal_grey);
        mIndexPanel.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        addViewToContainer(mIndexPanel);
        
        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(layoutParams);
        contentLayout.addView(mRootView);

        addViewToContainer(contentLayout);
        break;
      
      case 2:
        // fall through
      case 4:
        addViewToContainer(mRootView);

        mNotesPanel = new NonLeakingWebView(context);
        // Colour 0 is fully transparent, so the card's own background shows through the notes.
        mNotesPanel.setBackgroundColor(0);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        layout.topMargin = UnitConverter.dip2px(context, 10F);
        layout.bottomMargin = UnitConverter.dip2px(context, 10F);
        layout.rightMargin = UnitConverter.dip2px(context, 10F);
        mNotesPanel.setLayoutParams(layout);
        addViewToContainer(mNotesPanel);
        if (NoteListMenuView.isValidInstance(context)) {
          mNotesPanel.setOnTouchListener((OnTouchListener) context);
        }
        break;
      case 5:
        addViewToContainer(mRootView);
        break;
      case 3:
        addViewToContainer(mRootView);
        mNotesPanel = new NonLeakingWebView(context);
        mNotesPanel.setBackgroundColor(0);
        layout = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.topMargin = UnitConverter.dip2px(context, 10F);
        layout.bottomMargin = UnitConverter.dip2px(context, 10F);
        layout.rightMargin = UnitConverter.dip2px(context, 10F);
        mNotesPanel.setLayoutParams(layout);
        if (NoteListMenuView.isValidInstance(context)) {
          mNotesPanel.setOnTouchListener((OnTouchListener) context);
        }
        addViewToContainer(mNotesPanel);    
        Button noteBtn = (Button) mRootView.findViewById(R.id.addRemoveNote);        
        Button remBtn = (Button) mRootView.findViewById(R.id.remenberNote);
        remBtn.setVisibility(View.VISIBLE);
        noteBtn.setVisibility(View.VISIBLE);
      default:
        break;
      }
    } else {
      if (questionDisplayType() == 3){
        Button  remBtn = (Button) findViewById(R.id.remenberNote);
        TextView tv = (TextView) findViewById(R.id.mark_title);
        if ((getKrecordData().mem.id == 0)) {
          remBtn.setVisibility(View.VISIBLE);
          tv.setVisibility(View.GONE);
        } else {
          remBtn.setVisibility(View.GONE);
          tv.setVisibility(View.VISIBLE);
        }
      }        
    }
  }
  
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Saves the choice as the global auto-speak preference, then moves the large padding to the
    // left when on and to the right when off, with 5 px on the other sides.
    Pref.instance().setAutoSpeak(isChecked);
    if (isChecked) {
      int nOff = (int) getResources().getDimension(R.dimen.learn_toggle_on);
      buttonView.setPadding(nOff, 5, 5, 5);
    } else {
      int nOff = (int) getResources().getDimension(R.dimen.learn_toggle_off);
      buttonView.setPadding(5, 5, nOff, 5);
    }
  }

  // for rank&levels
  private int m_kbaseId = 0;
  /**
   * Rank ids for the kbase cached in m_kbaseId, followed by -1.
   */
  private List<Integer> m_ranks;

  
  /**
   * Rebuilds the cache only when the record's kbase id is nonzero and differs from the cached one.
   * For example, a kbase with rank ids 3 and 5 gives [3, 5, -1]. If no kbase is found, m_kbaseId
   * is still updated and m_ranks is left empty.
   */
  private void resetRank(Krecord krecord) {
    int kbaseId = KrecordModel.instance().kbaseIdOfKrecord(krecord);
    if (kbaseId != 0 && m_kbaseId != kbaseId) { //different kbaseId become invalid.
      m_kbaseId = kbaseId;
      Kbase kbase = KbaseModel.instance().kbaseById(m_kbaseId);
      m_ranks = new ArrayList<Integer>();
      if (kbase != null) {
        for (int j = 0; j < kbase.ranks.size(); j++) {
          m_ranks.add(kbase.ranks.get(j).id);
        }
        m_ranks.add(-1); // level -1 allowed.
      } else {
        return;
      }
    } else {
      return;
    }
  }

  private void setKrecordRankBackground() {
    TextView tv = (TextView) findViewById(R.id.mark_title);
    int kbaseId = KrecordModel.instance().kbaseIdOfKrecord(getKrecordData());
    int level = MarkController.instance().lastLevel(getKrecordData());
    // -2 from lastLevel means no recent mark, so the stored memory level is used before it is
    // converted to a rank.
    if (level == -2) {
      level = getKrecordData().mem.level;
    }
    int rank = KbaseModel.instance().rankFromLevel(kbaseId, level);
    tv.setBackgroundDrawable(NoteListMenuView.getRankBackgroundImg(rank));    
  }
  
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.remenberNote:
      Button  remBtn = (Button) findViewById(R.id.remenberNote);
      remBtn.setVisibility(View.GONE);
      Krecord k = getKrecordData();        
      // Marks the record at level 0, then swaps the remember button for the rank title with the
      // unlearned background.
      MarkController.instance().markLevel(k, 0);
      TextView tv = (TextView) findViewById(R.id.mark_title);
      tv.setVisibility(View.VISIBLE);
      tv.setBackgroundResource(R.drawable.rank_unlearn);
      break;   
    case R.id.addRemoveNote:
      k = getKrecordData();
      if (NoteKrecordModel.instance().isNoted(k.mongoId) == false) {
        // A result of 0 or more flips the button to "remove"; -1 shows an alert; other negative
        // results change nothing. A successful removeNote flips the button back to "add".
        int r = NoteKrecordModel.instance().addNote(k);
        if (r >= 0) 
          ((Button) v).setText(R.string.remove_notebook);
        else if (r == -1) {
          String message = getResources().getString(R.string.remove_error_tip_1);
          ViewUtil.showAlert(message, mContext,null,ErAlertDialog.Icon.Information);
        }
      } else {
        if (NoteKrecordModel.instance().removeNote(k.mongoId))
          ((Button) v).setText(R.string.add_notebook);
      }
      break;
    case R.id.markContainer:
    case R.id.mark_title:
      tv = (TextView) findViewById(R.id.mark_title);
      // The rank menu opens only while the title is visible, meaning the record has been marked,
      // and only if the host implements NotepadListener; the menu reports back through
      // updateHandler.
      if (tv.getVisibility() == View.VISIBLE) {
        if (mContext instanceof NoteListMenuView.NotepadListener) {
          NoteListMenuView.NotepadListener lis = (NoteListMenuView.NotepadListener) mContext;
          View view = findViewById(R.id.mark_title);
          lis.onMenuButtonClicked(view, updateHandler, getKrecordData());
        }
      }
      break;
  }
  }
      
                                                                  
  /**
   * Created with the no-argument constructor, so it is bound to the looper of the thread that
   * builds the view. A menu click message carries the chosen rank in arg2, which is then passed to
   * MarkController.mark.
   */
  Handler updateHandler = new Handler(){
    @Override
    public void handleMessage(Message msg) {
      if (msg.what ==  NoteListMenuView.NOTEMENU_ACTION_CLICK) {
        int rank = msg.arg2;
        Krecord k = getKrecordData();
        MarkController.instance().mark(k, rank);
        }
    }
  };  
  
}
