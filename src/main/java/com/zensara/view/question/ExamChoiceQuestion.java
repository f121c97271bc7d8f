/*
 * Renders a multiple-choice exam question as a question panel followed by option rows. The panel
 * is either text with an optional sound mark and speaker controls, or a picture frame, depending
 * on the record's type. render() calls initUI() to swap in the right panel and grow the option
 * rows, puts the correct record at the stored right-answer slot, fills every option, and then
 * calls showAnswer() to apply answer marking. Option clicks are debounced, counted against a try
 * limit, and reported to the question listener. setInterferents() must be called before render(),
 * because the option count and the correct record's placement come from that list's size.
 */
package com.zensara.view.question;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zensara.controller.speaker.Speaker;
import com.zensara.database.krecord.Krecord;
import com.zensara.easyrote.R;
import com.zensara.pref.Pref;
import com.zensara.util.device.UnitConverter;
import com.zensara.view.customview.NonLeakingWebView;
import com.zensara.view.customview.NoteListMenuView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/*
 * Class for rendering the question belongs to choice type.
 */
public class ExamChoiceQuestion extends QuestionBase implements CompoundButton.OnCheckedChangeListener {
    /**
     * Each panel id is this base plus the record type, so 100 marks the text panel and 101 the
     * image frame; getQuestionPanel compares ids to decide whether the current panel can be
     * reused.
     */
    private static final int QUESTION_CONTAINER_ID_BEGIN = 100;

    /**
     * Fixed ids given to the text panel's children after inflation, so they can be found again
     * with findViewById once their layout ids are replaced.
     */
    private static final int QUESTION_CONTAINER_CHILD_QPANELID = 1;
    private static final int QUESTION_CONTAINER_CHILD_SOUNDMARKID = 2;
    private static final int QUESTION_CONTAINER_CHILD_SPEAKERID = 3;
    private static final int QUESTION_CONTAINER_CHILD_AUTO_SPEAKEID = 4;
    
    /**
     * Left margin, in dp, applied to every option row.
     */
    private static final int LEFTMARGIN_BASE = 4; // DP
    /**
     * Set on the first render, so the background pass over the option rows runs once per instance.
     */
    private boolean mInitItemBackgroundFlag = false;

    private View mCurQuestionPanel;

    private LinearLayout mSoundMarkLayout;
    /**
     * Wrong-answer records; with n of them there are n + 1 options, and the correct record takes
     * the right-answer slot.
     */
    private List<Krecord> mInterferents;
    /**
     * Option rows are grown on demand and reused; rows beyond the current option count are hidden,
     * not removed.
     */
    private ArrayList<OptionItem> mOptionItems;
    private TextView mDetailAnswer;
    private NonLeakingWebView mNotesPanel;

    private ImageView mRightAnswerDecoration;
    private TextView mRightAnswerPanel;

    private Context mContext;
    /**
     * Tracks whether the answer is shown, so that a click on the question panel can toggle it.
     */
    private boolean mCurShowAnswer = false;
    /**
     * Time of the last accepted option click, used for a 200 ms debounce.
     */
    private long mLastClickTime = 0;
    /**
     * Selections made since the last render; it is compared with mMaxTryTimes, where -1 means no
     * limit.
     */
    private int mTryTimes;
    private int mMaxTryTimes;

    /**
     * Loaded once from assets and shared by all instances for the sound-mark text.
     */
    private static Typeface mFace;

    public ExamChoiceQuestion(Context context, int questionType, int displayType) {
        super(context, questionType, displayType);
        mContext = context;
        // By default one selection is allowed per render.
        mMaxTryTimes = 1;
    }
    
    @Override
    public void release() {
        super.release();
        if (mNotesPanel != null) {
            mNotesPanel.setOnTouchListener(null);
        }
        if (mDetailAnswer != null) {
            mDetailAnswer.setOnTouchListener(null);
        }
        if (mNotesPanel != null) {
            mNotesPanel.destroy();
        }
        // Only the panel with id 101 is an ImageFrame, so the id check guards the cast.
        if(mCurQuestionPanel != null && mCurQuestionPanel.getId() == QUESTION_CONTAINER_ID_BEGIN + 1) {
            ImageFrame imageFrame = (ImageFrame)mCurQuestionPanel;
            imageFrame.release();
        }
    }

    @Override
    public void render() {
        super.render();

        initUI();

        mTryTimes = 0;

        // Text panel: shows the question, or the simplified answer when the question is used as
        // the answer.
        if (mCurQuestionPanel.getId() == QUESTION_CONTAINER_ID_BEGIN + 0) {
            TextView qPanel = (TextView)mCurQuestionPanel.findViewById(QUESTION_CONTAINER_CHILD_QPANELID);
            String qStr = getKrecordData().question;
            if(getQuestionAsAnswer()) {
                qStr = QuestionBase.simplifyAnswer(getKrecordData().answer, false);
            }
            qPanel.setText(qStr);

            // The sound-mark row appears only when speaking is possible, and the auto-speak toggle
            // inside it is visible only for display types 2, 4 and 5.
            if (canSpeak()) {
                mSoundMarkLayout.setVisibility(View.VISIBLE);
                ToggleButton autoBtn = (ToggleButton)findViewById(QUESTION_CONTAINER_CHILD_AUTO_SPEAKEID);
                if(autoBtn != null) {
                    autoBtn.setChecked(autoSpeak());
                    if(questionDisplayType() == 2 || questionDisplayType() == 4 ||
                       questionDisplayType() == 5) {
                        autoBtn.setVisibility(View.VISIBLE);
                    } else {
                        autoBtn.setVisibility(View.GONE);
                    }
                }

                TextView soundMarkPanel = (TextView)mCurQuestionPanel.findViewById(QUESTION_CONTAINER_CHILD_SOUNDMARKID);
    
                if(getKrecordData().notes1 != null && getKrecordData().notes1.length() > 0) {
                    soundMarkPanel.setTextAppearance(mContext, R.style.font_normal_grey_h);
                    soundMarkPanel.setTypeface(mFace);
                    // notes1 is wrapped in brackets with &nbsp; entities turned into spaces; for
                    // example "a&nbsp;b" is shown as "[a b]".
                    soundMarkPanel.setText(String.format("[%s]", getKrecordData().notes1.replace("&nbsp;", " ")));
                } else {
                    soundMarkPanel.setText("");
                }
    
                // Hidden in question-as-answer mode, since the panel then already shows answer
                // text.
                if (getQuestionAsAnswer()) {
                    soundMarkPanel.setVisibility(View.GONE);
                }
            } else {
                mSoundMarkLayout.setVisibility(View.GONE);
            }
        } else if(mCurQuestionPanel.getId() == QUESTION_CONTAINER_ID_BEGIN + 1) {
            ImageFrame imageFrame = (ImageFrame)mCurQuestionPanel;
            // Picks a random starting picture; starts at 0 when notes1 yields no valid cells.
            List<Integer> subIds = PictureInfoParser.getItems(getKrecordData().notes1);
            Random random = new Random();
            // With three valid picture ids, the starting picture is one of them chosen at random.
            imageFrame.setImgList(getKrecordData(), subIds, subIds.isEmpty() ? 0 : random.nextInt(subIds.size()));
        }

        int rightAnswer = getRightAnswer();

        // Valid slots run from 0 to mInterferents.size(); with 3 interferents the right answer
        // must be 0 to 3. Any other value is replaced by a random slot and stored back, so later
        // renders and showAnswer use the same slot.
        if (rightAnswer < 0 || rightAnswer >= mInterferents.size() + 1) {
            Random random = new Random();
            rightAnswer = random.nextInt(mInterferents.size() + 1);
            setRightAnswer(rightAnswer);
        }

        // i walks the option slots while index walks the interferents and skips the right slot;
        // for example, 3 interferents with right answer 1 gives interferent 0, the correct record,
        // interferent 1, interferent 2.
        for (int i = 0, index = 0; i < mInterferents.size() + 1; i++) {
            Krecord krecord = null;
            if (i == rightAnswer) {
                krecord = getKrecordData();
            } else {
                krecord = mInterferents.get(index);
                index++;
            }

            String answer;
            // In question-as-answer mode each option shows a record's question; otherwise it shows
            // the simplified answer, with the second argument false only for display type 4.
            if(getQuestionAsAnswer()) {
            	answer = krecord.question;
            } else {
            	answer = QuestionBase.simplifyAnswer(krecord.answer, questionDisplayType() != 4);
            }
            OptionItem optionItem = mOptionItems.get(i);
            optionItem.updateOptoionContent(answer);
            // Question type 16 switches the option rows to their alternate choice style.
            optionItem.updateOptoionChoice(questionType() == 16);
        }

        if (mInitItemBackgroundFlag == false) {
            mInitItemBackgroundFlag = true;

            for (int i = 0; i < mInterferents.size() + 1; i++) {
                OptionItem optionItem = mOptionItems.get(i);

                if (questionType() == 16)
                    optionItem.updateItemBackground(true);

                optionItem.updateItemBackground(false);
            }
        }

        // Reapplies the answer state so that a re-rendered question follows needShowAnswer();
        // speaking is allowed on this call.
        showAnswer(needShowAnswer(), false, true);
    }

    @Override
    public void showAnswer(boolean yesno, boolean showSimple, boolean speak) {
        mCurShowAnswer = yesno;
        TextView soundMarkPanel = (TextView)mCurQuestionPanel.findViewById(QUESTION_CONTAINER_CHILD_SOUNDMARKID);
        if (yesno) {
            // Speech here needs display type 2, 4 or 5, auto-speak on, and the speak flag; any
            // current speech is cancelled first so the two don't overlap.
            if((questionDisplayType() == 2 || questionDisplayType() == 4 ||
                questionDisplayType() == 5) && autoSpeak() && speak) {
                Speaker.instance().cancel();
                speak();
            }
            soundMarkPanel.setVisibility(View.VISIBLE);
            for (int i = 0; i < mInterferents.size() + 1; i++) {
                OptionItem optionItem = mOptionItems.get(i);
                boolean right = (i == getRightAnswer());
                boolean showSubline = false;
                switch(questionDisplayType()){
                    case 2: showSubline = (i == getRightAnswer()); break; 
                    case 4: showSubline = (i == getUserAnswer() || i == getRightAnswer());break;
                    case 5: showSubline = (i == getUserAnswer() || i == getRightAnswer());break;
                } 

                boolean showPrefix = false;
                if (getUserAnswer() >= 0 && getUserAnswer() == i) {
                	showPrefix = true;
                }
                // For display type 4 the prefix follows the user's choice alone, so a negative
                // user answer marks no option.
                if(questionDisplayType() == 4){
                	if(getUserAnswer() == i){
                		showPrefix = true;
                	} else {
                		showPrefix = false;
                	}
                }
                optionItem.showPrefix(showPrefix, right);
                optionItem.showSubLine(showSubline, right);
            }
            // Notes are filled only for display type 2 with a non-picture record; showSimple picks
            // the shorter memory text.
            setNotes(showSimple);
        } else {
            if (getQuestionAsAnswer()) {
                soundMarkPanel.setVisibility(View.GONE);
            } else {
                soundMarkPanel.setVisibility(View.VISIBLE);
            }

            // The notes views exist only after getNotesArea ran for display type 2, so the check
            // skips them otherwise; the web view is emptied by loading a blank page.
            if (mDetailAnswer != null) {
                mDetailAnswer.setText("");
                mNotesPanel.loadDataWithBaseURL("about:blank", "", "text/html", "utf-8", null);
            }
            if (mRightAnswerDecoration != null) {
                mRightAnswerDecoration.setImageLevel(100);
                mRightAnswerPanel.setText("");
            }

            for (int i = 0; i < mInterferents.size() + 1; i++) {
                OptionItem optionItem = mOptionItems.get(i);
                boolean showUserSel = false;
                if(questionDisplayType() == 4){
                    if(getUserAnswer() == i){
                        showUserSel = true;
                    } else {
                        showUserSel = false;
                    }
                }
                optionItem.showPrefix(showUserSel, false);
                optionItem.showSubLine(false, false);
            }
        }

        super.showAnswer(yesno, showSimple, speak); 
    }

    /**
     * With -1 there is no limit; once the limit is reached, further clicks call onAnswerMaxNum
     * instead of recording an answer.
     */
    public void setMaxTryTimes(int max) {
        mMaxTryTimes = max;
    }

    /**
     * Only the reference is kept, so the option count follows this list's size at each render.
     */
    public void setInterferents(List<Krecord> interferents) {
        mInterferents = interferents;
    }

    /**
     * Swaps the question panel into position 0 of the content container when the record type needs
     * a different panel, and attaches the click-to-toggle handler once for each new panel. It then
     * makes sure there are enough option rows and, for display type 2, the notes area.
     */
    private void initUI() {

        View qPanel = getQuestionPanel();
        if (qPanel != mCurQuestionPanel) {
            if (mCurQuestionPanel != null) {
                getContentContainer().removeView(mCurQuestionPanel);
            }
            getContentContainer().addView(qPanel, 0);

            mCurQuestionPanel = qPanel;

            if (mFace == null) {
                mFace = Typeface.createFromAsset(mContext.getAssets(),
                        "fonts/segoeui.ttf");
            }

            TextView questionPanel = (TextView) mCurQuestionPanel
                    .findViewById(QUESTION_CONTAINER_CHILD_QPANELID);
            questionPanel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    if(questionDisplayType() == 2 || questionDisplayType() == 4 ||
                       questionDisplayType() == 5) {
                        showAnswer(!mCurShowAnswer, false, true);
                    }
                }
            });
        }

        getOptionItems();

        if(questionDisplayType() == 2) {
            getNotesArea();
        }
    }

    /**
     * Reuses the current panel when its id equals 100 plus the record type; otherwise it builds a
     * text panel for type 0 or an ImageFrame for type 1, and returns null for any other type. The
     * do-while(false) only allows break as an early exit.
     */
    private View getQuestionPanel() {
        View qContainer = null;

        do {
            if (mCurQuestionPanel != null && mCurQuestionPanel.getId() == getKrecordData().type + QUESTION_CONTAINER_ID_BEGIN) {
                qContainer = mCurQuestionPanel;
                break;
            }

            switch (getKrecordData().type) {
            case 0: {
                    Context context = getContext();
                    qContainer = LayoutInflater.from(context).inflate(R.layout.normal_question, null);
                    qContainer.setId(getKrecordData().type + QUESTION_CONTAINER_ID_BEGIN);

                    TextView qPart = (TextView)qContainer.findViewById(R.id.questionPanel);
                    // The layout ids are replaced with the fixed child ids that render and
                    // showAnswer look up later.
                    qPart.setId(QUESTION_CONTAINER_CHILD_QPANELID);
                    if(questionDisplayType() == 5) {
                        qPart.setTextAppearance(context, R.style.font_size_title_larger);
                    }
                    mSoundMarkLayout = (LinearLayout)qContainer.findViewById(R.id.soundMarkLayout);
                    ImageView speakertn = (ImageView)qContainer.findViewById(R.id.speaker);
                    speakertn.setClickable(true);
                    speakertn.setId(QUESTION_CONTAINER_CHILD_SPEAKERID);
                    speakertn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            speak();
                        }
                    });
                    TextView soundmarkPanel = (TextView)qContainer.findViewById(R.id.soundmarkPanel);
                    soundmarkPanel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            speak();
                        }
                    });

                    soundmarkPanel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            speak();
                        }
                    });

                    soundmarkPanel.setId(QUESTION_CONTAINER_CHILD_SOUNDMARKID);
                    ToggleButton autoSpeak = (ToggleButton)qContainer.findViewById(R.id.autoSpeak);
                    // The listener is set before setChecked, and onCheckedChanged is also called
                    // directly, so the preference and padding are applied even when the checked
                    // state does not change.
                    autoSpeak.setOnCheckedChangeListener(this);
                    autoSpeak.setChecked(autoSpeak());
                    onCheckedChanged(autoSpeak, autoSpeak());
                    autoSpeak.setId(QUESTION_CONTAINER_CHILD_AUTO_SPEAKEID);
                    TextView answerPanel = (TextView)qContainer.findViewById(R.id.answerPanel);
                    answerPanel.setVisibility(View.GONE);
                } break;
            case 1: {
                    Context context = getContext();
                    ImageFrame imgFrame = new ImageFrame(context, false, false);
                    imgFrame.setId(getKrecordData().type + QUESTION_CONTAINER_ID_BEGIN);
                    qContainer = imgFrame;
                } break;
            }
        } while (false);

        return qContainer;
    }

    /**
     * Creates rows until there are mInterferents.size() + 1, each using its position as its index,
     * then shows the needed rows and hides any extras. Nothing happens while the interferents are
     * null.
     */
    private void getOptionItems() {
        if (mInterferents != null) {
            if (mOptionItems == null) {
                mOptionItems = new ArrayList<OptionItem>();
            }

            int nCount = mInterferents.size() + 1;
            Context context = getContext();
            while (mOptionItems.size() < nCount) {
                OptionItem optionItem = new OptionItem(context, mOptionItems.size(),
                        true, (questionDisplayType() == 4));

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                
                if(questionDisplayType() == 2) {
                    layoutParams.leftMargin = UnitConverter.dip2px(context, LEFTMARGIN_BASE);
                } else {
                    layoutParams.leftMargin = UnitConverter.dip2px(context, LEFTMARGIN_BASE);
                }
                layoutParams.topMargin = UnitConverter.dip2px(context, 2);
                optionItem.setLayoutParams(layoutParams);

                addViewToContainer(optionItem);
                optionItem
                        .setOnOptionItemSelectedListener(new OptionItem.OnOptionItemSelectedListener() {
                            public void onOptionItemSelected(int index) {
                            	// A context that is a notepad listener is told the quit button was
                            	// clicked before the selection is handled.
                            	if (mContext instanceof NoteListMenuView.NotepadListener){
									((NoteListMenuView.NotepadListener) mContext).onButtonClicked(R.id.note_btn_quits);
								}
                                long current = System.currentTimeMillis();
                                // Clicks within 200 ms of the last accepted one are ignored; for
                                // clicks at 1000 and 1150 ms only the first counts.
                                if (current - mLastClickTime >= 200) {
                                    mLastClickTime = current;
                                    // With mMaxTryTimes 1, the first click records an answer and
                                    // raises mTryTimes to 1; the next click reports
                                    // onAnswerMaxNum.
                                    if (mMaxTryTimes != -1 && mTryTimes >= mMaxTryTimes) {
                                        if (getQuestonListener() != null) {
                                            getQuestonListener()
                                                    .onAnswerMaxNum();
                                        }
                                    } else {
                                        setUserAnswer(index);

                                        // For display type 4 the chosen option's prefix is marked
                                        // at once, styled by whether it is the right slot.
                                        if(questionDisplayType() == 4) {
                                            int nCount = mInterferents.size() + 1;
                                            for (int i = 0; i < nCount; i++) {
                                                OptionItem optionItem = mOptionItems
                                                        .get(i);
                                                optionItem
                                                        .showPrefix(
                                                                (i == getUserAnswer()),
                                                                (i == getRightAnswer()));
                                            }
                                        }
                                        // The count goes up before the listener is notified, so it
                                        // receives the attempt number that includes this click.
                                        mTryTimes += 1;
                                        if (getQuestonListener() != null) {
                                            getQuestonListener()
                                                    .onQuestionManualInputFinish(
                                                            ExamChoiceQuestion.this,
                                                            index,
                                                            getRightAnswer(),
                                                            mTryTimes,
                                                            mMaxTryTimes);
                                        }
                                    }
                                }
                            }
                        });
                mOptionItems.add(optionItem);
            }

            for (int i = 0; i < mOptionItems.size(); i++) {
                OptionItem optionItem = mOptionItems.get(i);
                if (i < mInterferents.size() + 1) {
                    if (optionItem.getVisibility() != View.VISIBLE) {
                        optionItem.setVisibility(View.VISIBLE);
                    }
                } else {
                    optionItem.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Inflates the notes area once, for display type 2. When the context is a valid note list menu
     * instance, its touch listener is attached to both views; release() later detaches it.
     */
    private void getNotesArea() {
        if(questionDisplayType() == 2 && mDetailAnswer == null) {
            View v = LayoutInflater.from(mContext).inflate(R.layout.exam_notes, null);
            mDetailAnswer = (TextView)v.findViewById(R.id.detailAnswer);
            mNotesPanel = (NonLeakingWebView)v.findViewById(R.id.notesPanel);
			if(NoteListMenuView.isValidInstance(mContext)){
				mDetailAnswer.setLongClickable(true);
				mDetailAnswer.setOnTouchListener((View.OnTouchListener)mContext);
				mNotesPanel.setLongClickable(true);
				mNotesPanel.setOnTouchListener((View.OnTouchListener)mContext);
			}

            addViewToContainer(v);
        }
    }

    private void setNotes(boolean simple) {
        // Writes the record's full answer as text, then loads either the memory method or the
        // memory-and-samples HTML into the web view.
        if(questionDisplayType() == 2 && getKrecordData().type != 1) {
            String answerStr = getKrecordData().answer;
            mDetailAnswer.setText(answerStr);
            
            String s = simple ? getMemMethodWithCss() : getMemAndSamples();
            mNotesPanel.loadDataWithBaseURL("about:blank", s, "text/html", "utf-8", null);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Pref.instance().setAutoSpeak(isChecked);
        if(isChecked) {
            int nOff = (int)getResources().getDimension(R.dimen.learn_toggle_on);
            buttonView.setPadding(nOff, 5, 5, 5);
        } else {
            int nOff = (int)getResources().getDimension(R.dimen.learn_toggle_off);
            buttonView.setPadding(5, 5, nOff, 5);
        }
    }
}
