/*
 * Runs a timed exam over one book's records, driven by an ExamController that this activity
 * observes. The controller's loaded notification builds the answer card, starts the timer and
 * shows the current item. Each item is shown by picking a cached question view for its type and
 * filling it from the current Krecord. An answer, from the Right/Wrong buttons or from the
 * question view itself, marks the answer card and the controller, then a delayed message on
 * mHandler moves to the next item. mOpDisable blocks input between items and while alerts are
 * open; mViewMode switches the screen to reviewing answers after the finish dialog.
 */
package com.zensara.easyrote;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensara.controller.exam.ExamController;
import com.zensara.controller.learn.LearnTimerController;
import com.zensara.controller.speaker.Speaker;
import com.zensara.database.books.Book;
import com.zensara.database.kbase.Kbase;
import com.zensara.database.krecord.Krecord;
import com.zensara.model.books.BookModel;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.util.device.DeviceInfo;
import com.zensara.util.device.UnitConverter;
import com.zensara.util.log.Log;
import com.zensara.util.view.ViewUtil;
import com.zensara.view.answercardview.AnswerCardView;
import com.zensara.view.customview.ErActivity;
import com.zensara.view.customview.ErAlertDialog;
import com.zensara.view.customview.ErProgressDialog;
import com.zensara.view.customview.ExamFinishDialog;
import com.zensara.view.customview.MarqueeTextView;
import com.zensara.view.question.QuestionBase;
import com.zensara.view.question.QuestionCreator;
import com.zensara.view.skin.ErSkinContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The lint suppression covers mQuestions, a HashMap keyed by Integer question type.
 */
@SuppressLint("UseSparseArrays")
public class ExamActivity extends ErActivity implements Observer, AdapterView.OnItemClickListener, View.OnTouchListener, GestureDetector.OnGestureListener, View.OnClickListener{
	/**
	 * Sent as the "initFailed" extra to ExamOptionActivity when the loaded exam has zero items.
	 */
	public final static int   NO_EXAM_ITEMS = 1;

	/**
	 * Milliseconds the Timer waits after an answer before the next item is shown.
	 */
	private static final int DELAY_TIME = 300;
	
	/**
	 * Set true only by the finish dialog's explore choice. Answers are then revealed, the timer is
	 * no longer paused or resumed, and the finish button or Back closes the screen directly.
	 */
	private boolean mViewMode = false;
	/**
	 * Starts true so clicks are ignored until NOTIFY_LOADED. It is set true when an item is
	 * answered or an alert opens, and set false again by updateView or when the alert is
	 * dismissed.
	 */
	private boolean mOpDisable = true;

	private ExamController mExamController;
	
	/**
	 * One question view per question type. getQuestion creates it lazily and reuses it, and
	 * onDestroy releases it.
	 */
	private Map<Integer, QuestionBase> mQuestions;
	private QuestionBase mCurQuestion;
	private TextView mExamCurIndexView;
	private TextView mExamTimeView;
	private AnswerCardView mAnswerCardView;
    private GestureDetector mGestureDetector;
	private int mQuestionNum;
	private int mQuestionRange;
	private String mBookMongoId;
	private ErProgressDialog mWaitDlg;
	private LearnTimerController mLearnTimerController;
	
	/**
	 * Created with the looper of the thread that constructs the activity, so Timer-thread posts
	 * from onShowNext run their view work there.
	 */
	private Handler mHandler = new Handler(Looper.myLooper()){

		@Override
		public void handleMessage(Message msg)	{
			
			// what 1 redraws the current item; what 2 advances to the next item and redraws only
			// if the controller actually moved.
			switch(msg.what){
			case 1:
				updateView();
				break;
			case 2:
				// mQuestions is null after onDestroy, so a delayed advance that arrives late does
				// nothing.
				if (mQuestions != null && mExamController.nextBtnClicked())
					updateView();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}    	
    };
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // When a restart is needed, setup is skipped entirely. mLearnTimerController and
        // mExamController then stay null, so onDestroy checks them before use.
        if (needRestart()) {
        	return;
        }
        
        ErSkinContext.setContentViewEx(this, R.layout.exam);
        
        //volume keys control the media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
 
        // Every gesture callback below returns false or does nothing, so the detector reports no
        // gesture as handled.
        mGestureDetector = new GestureDetector(this);
        mGestureDetector.setIsLongpressEnabled(true);
        
        // Any exception from reading extras or finding views is logged and closes the screen.
        try{
        
        	initData();
        	initAnswerCardHeight();
        } catch(Exception ex){
        	Log.e("test", "ExamActiviy.OnCreate:" + ex.toString());
        	finish();
        }
    }

    @Override
    public void onDestroy() {
    	// Each cached question view is released before the map is dropped, and the null map then
    	// also blocks late what-2 messages.
    	if (mQuestions != null) {
	    	Iterator<Map.Entry<Integer, QuestionBase> > iter = mQuestions.entrySet().iterator();
	    	while (iter.hasNext()) {
	    		Map.Entry< Integer, QuestionBase> entry = iter.next();
	    		QuestionBase question = entry.getValue();
	    		question.release();
	    	}
	    	
        	mQuestions.clear();
    		mQuestions = null;
    	}
    	
    	// Both fields stay null when onCreate returned early for a restart, hence the checks.
    	if (mLearnTimerController != null) {
    		mLearnTimerController.stop();
    		mLearnTimerController.dettachTextView();
    	}
    	if (mExamController != null)
    		mExamController.deleteObserver(this);
    	
    	super.onDestroy();
    }
    
    //////////////////////////////////////////////////////////////////////
    private void initData(){
    	
    	mViewMode = false;
    	
    	mQuestions = new HashMap<Integer, QuestionBase>();
    	mExamCurIndexView =(TextView) findViewById(R.id.examCurIndexView);
    	mExamTimeView = (TextView) findViewById(R.id.examTimeView);
    	mLearnTimerController = new LearnTimerController(30);
    	mLearnTimerController.attachTextView(mExamTimeView);
    	
    	bindListener();
    	
        //get exam options
    	final Intent intent = getIntent();
    	// If the intent has no extras, bl is null and the resulting exception is caught in
    	// onCreate, which finishes the activity.
    	final Bundle bl = intent.getExtras();
    	
    	mQuestionNum = bl.getInt("questionNum");
    	mQuestionRange = bl.getInt("questionRange");
    	int questionType = bl.getInt("questionType");
        mBookMongoId = bl.getString("bookMongoId");
        
        MarqueeTextView tv = (MarqueeTextView)findViewById(R.id.header_title);
    	// The header title is set only when the book id resolves to a book.
    	Book book = BookModel.instance().bookById( mBookMongoId );
    	if (book != null)
    		tv.setText(book.getFullName());
    	
    	((RelativeLayout)findViewById(R.id.bottomBtnLayout)).setVisibility(View.GONE);
    	// Kept in a field so the NOTIFY_LOADED branch of update() can dismiss it.
    	mWaitDlg = new ErProgressDialog(this, getString(R.string.exam_init_data_message), false);
    	
    	// The controller is created after the views and timer are ready, because its notifications
    	// drive update().
    	mExamController = new ExamController(mQuestionNum, mQuestionRange, questionType, mBookMongoId);
    	mExamController.addObserver(this);
    }

    /**
     * Hands the failure reason back to the exam option screen and closes this one.
     */
    private void initFail(int what) {
    	final Intent intent = new Intent(ExamActivity.this, ExamOptionActivity.class);
    	  
    	final Bundle bl = new Bundle();
        bl.putInt("initFailed", what);
        
        intent.putExtras(bl);
    	
    	startActivity(intent);
    	
    	finish();
    }
    
    /**
     * The cache is keyed by type only, so displayType matters only when a view is first created.
     * For example, two calls with type 16 return the same instance.
     */
    private QuestionBase getQuestion(int type, int displayType) {
    	QuestionBase question;
    	if (mQuestions.containsKey(type)) {
    		question = mQuestions.get(type);
    	} else {
    		question = QuestionCreator.instance().CreateWithTypeAndDisplayType(this, type, displayType);
    		mQuestions.put(type, question);
    	}
    	
    	return question;
    }
    
    /**
     * Fills the current question view from the controller's current record, choosing arguments and
     * the bottom bar by question type.
     */
    private void getMatchedQuestionPanel() {
    	
    	Krecord krecord = mExamController.getExamModel().getItem();
    	
    	int qType = initQuestionView(krecord);
    	
    	RelativeLayout bottomBtnLayout = (RelativeLayout)findViewById(R.id.bottomBtnLayout);
    	
    	int kbaseId = KrecordModel.instance().kbaseIdOfKrecord(krecord);
    	// viewScheme may be null, in which case no q_as_a argument is passed.
    	Kbase.TargetViewScheme viewScheme = KbaseModel.instance().getTargetViewScheme(kbaseId, krecord.mem.level);
    	
    	Bundle additionArgs = new Bundle();

    	if (viewScheme != null) {
	    	// q_as_a is true only when the scheme's answer is 1 and its question is 0.
	    	boolean bQasA =  viewScheme.answer == 1 && viewScheme.question == 0;
	     
	    	additionArgs.putBoolean("q_as_a", bQasA);
    	}
    	
    	// Type 0 uses the Right/Wrong bar for self-marking. Types 4 and 16 are choice items given
    	// the right answer, and 16 also gets three extra records sampled from the exam model.
    	switch (qType) {
    	case 0:
    		// non-choice question
    		bottomBtnLayout.setVisibility(View.VISIBLE);
    		
    		QuestionCreator.instance().resetQuestionWithData(mCurQuestion, krecord, null, additionArgs );
    		break;
    		
    	case 4:
    		// choice question
    		bottomBtnLayout.setVisibility(View.GONE);
    		
    		// One attempt during the exam and none in view mode.
    		additionArgs.putInt("maxTryTimes", mViewMode ? 0 : 1);
    		
    		additionArgs.putInt("r_a", mExamController.getExamModel().getCurRightAnswer());
    		// Type 4 receives the user's answer only in view mode, while type 16 always receives
    		// it.
    		if (mViewMode)
        		additionArgs.putInt("u_a", mExamController.getCurUserAnswer());

    		QuestionCreator.instance().resetQuestionWithData(mCurQuestion, krecord, null, additionArgs );
    		
    		break;
    	case 16:
    		// choice question
    		bottomBtnLayout.setVisibility(View.GONE);
    		
    		List<Krecord> additionKrecords = mExamController.getExamModel().randomSampling(3);
    		
    		additionArgs.putInt("maxTryTimes", mViewMode ? 0 : 1);
    		
    		additionArgs.putInt("r_a", mExamController.getExamModel().getCurRightAnswer());
    		additionArgs.putInt("u_a", mExamController.getCurUserAnswer());
    		
    		QuestionCreator.instance().resetQuestionWithData(mCurQuestion, krecord, additionKrecords, additionArgs );
    		break;
    		
    	default:
    		bottomBtnLayout.setVisibility(View.GONE);
    		
    		QuestionCreator.instance().resetQuestionWithData(mCurQuestion, krecord, null, additionArgs);
    		
    		break;
    	} 
    	
    	if (mCurQuestion.getVisibility() != View.VISIBLE)
    		mCurQuestion.setVisibility(View.VISIBLE);
    	
    	// In view mode every item is shown with its answer revealed.
    	if (mViewMode)
    		mCurQuestion.showAnswer(true, true, true);
    }
    
    /**
     * Starts from the record's own type. It becomes 16 when the kbase marks this level as a choice
     * question, or when the type is 1. For example, type 1 gives 16, and type 0 on a non-choice
     * level stays 0.
     */
    private int qTypeFromKrecord(Krecord krecord) {
		int type = krecord.type;
		
		int kbaseId = KrecordModel.instance().kbaseIdOfKrecord(krecord);
		boolean bIsChoiceQuestion = KbaseModel.instance().isChoiceQuestion(kbaseId, krecord.mem.level, true);
		
		if (bIsChoiceQuestion) {
			// choice question
			type = 16;
		}
		
		if (type == 1) {
			type = 16;
		}

		return type;
    }
    
	/**
	 * Puts the view for the record's type into the question layout, swapping out the previous one
	 * when the type changes, and returns that type.
	 */
	private int initQuestionView(Krecord krecord) {
    
    	int qType = qTypeFromKrecord(krecord);
    	
    	QuestionBase curQuestion = getQuestion(qType, 4);
    	
		// When the type is unchanged the same view stays attached and keeps its listener.
		if (curQuestion != mCurQuestion) {
			if(mCurQuestion == null){
        		LinearLayout container = (LinearLayout) findViewById(R.id.questionLayout);
        		// The view fills the whole question layout.
        		curQuestion.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            	container.addView(curQuestion);
        	}
        	else{
        		LinearLayout container = (LinearLayout) findViewById(R.id.questionLayout);
        		container.removeView(mCurQuestion);
        		curQuestion.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        		container.addView(curQuestion);
        	}
			
			mCurQuestion = curQuestion;
	
			// A fresh listener is set on each swap. Only the two answer callbacks act; the rest
			// are empty.
			mCurQuestion.setQuestonListener(new QuestionBase.questonListener(){

				@Override
				public void onPirctureClicked(QuestionBase q) {
					
				}

				@Override
				public void onAnswerDidShown(QuestionBase q) {
					
				}

				@Override
				public void onAnswerDidHiden(QuestionBase q) {
					
				}

				@Override
				public void onQuestionManualInputFinish(QuestionBase q, int userAnswer, int rightAnswer, int tryTimes, int maxTryTimes) {
					// The gate lets one answer per item through until updateView re-enables input.
					if (!mOpDisable) {
						mOpDisable = true;
						
						mExamController.setCurUserAnswer(userAnswer);
						
						// Correctness is decided here by comparing the chosen answer with the
						// right answer reported by the view.
						boolean bRight = userAnswer == rightAnswer;
	
						mAnswerCardView.setAnswer(mExamController.getCurIndex(), bRight);							
	
						if (bRight) {
							mExamController.setPassed();
						} else {
							mExamController.setWrong();
						}
						
						// The next item appears after DELAY_TIME, giving the marked answer a
						// moment on screen.
						ExamActivity.this.onShowNext();
					}
				}

				@Override
				public void onQuestonManualRightOrWrong(QuestionBase q, boolean bRight) {
					// Self-marked answers are also ignored in view mode.
					if (!mViewMode && !mOpDisable) {
						mOpDisable = true;
						
						mAnswerCardView.setAnswer(mExamController.getCurIndex(), bRight);							

						if (bRight) {
							mExamController.setPassed();
						} else {
							mExamController.setWrong();
						}
						
						ExamActivity.this.onShowNext();
					}
				}

				@Override
				public void onSpeakFailed() {
					
				}

				@Override
				public void onAnswerMaxNum() {
					
				}
			});
			
		}
		
		return qType;
    }
    

    /**
     * Redraws the current item and re-enables input last, after the panel is filled.
     */
    private void updateView(){
    	mLearnTimerController.pressTimer();
    	mLearnTimerController.start();
    	
    	// The label is 1-based: index 0 of 20 items shows "1/20".
    	mExamCurIndexView.setText(String.format("%d/%d", mExamController.getCurIndex() + 1, mExamController.getExamCount()));
    	
    	mAnswerCardView.scrollToPosition(mExamController.getCurIndex());
    	
    	getMatchedQuestionPanel();
    	
    	mOpDisable = false;
    }
    
    /**
     * On short screens the answer card is shrunk. For example, 800 px at density 2.0 is 400 dp,
     * which is at most 500, so the card becomes 80 dp tall; 1280 px at 2.0 is 640 dp and is left
     * alone.
     */
    private void initAnswerCardHeight() {
    	mAnswerCardView = (AnswerCardView)findViewById(R.id.answer_card_view);
    	if (mAnswerCardView != null) {
    		DisplayMetrics dm = DeviceInfo.getScreenOrgWidthHeight();
    		if (dm.heightPixels / dm.density <= 500) {
    			ViewGroup.LayoutParams p = mAnswerCardView.getLayoutParams();
    			p.height = UnitConverter.dip2px(this, 80);
    		}
    	}
    }
    
    /**
     * Runs after loading, when the item count is known. Grid clicks jump to an item through
     * onItemClick, and grid touches go to the gesture detector.
     */
    private void initAnswerCard() {
    	mAnswerCardView = (AnswerCardView)findViewById(R.id.answer_card_view);
    	if (mAnswerCardView != null) {
    		mAnswerCardView.setView(mExamController.getExamCount());

    		mAnswerCardView.getGridView().setOnItemClickListener(this);
    		mAnswerCardView.getGridView().setOnTouchListener(this);
    	}
    }
    
    /**
     * Opens the exam history chart for this book; any failure is only logged.
     */
    private void onHistoryBtnClicked(){
    	try{
        	final Intent intent = new Intent(ExamActivity.this, ExamEvaluateHistogramActivity.class);
         
            intent.putExtra("bookId", mBookMongoId);
            intent.putExtra("type", ExamEvaluateHistogramActivity.DATA_TYPE_EXAM);
            
        	startActivity(intent);
        } catch (Exception ex) {
        	Log.e("test", ex.toString());
        	
        }
    }
    
    /**
     * During the exam, asks for confirmation, naming the skip count when items were skipped;
     * button 0 finishes. In view mode the screen just closes.
     */
    private void onFinishBtnClicked() {
    	if (!mViewMode) {
	    	String message = "";
	    	if (mExamController.getSkipCount() > 0) {
	    		String formatMessage = getResources().getString(R.string.exam_no_finish_message);
	    		message = String.format(formatMessage, mExamController.getSkipCount());
	    	} else {
	    		message = getResources().getString(R.string.exam_finish_message);
	    	}
	    	
	    	ViewUtil.showAlert("", message, this, new DialogInterface.OnClickListener(){
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					if (which == 0) {
						ExamActivity.this.onFinish();
					}
					
				}
	    		
	    	}, ErAlertDialog.Icon.Question);
    	} else {
    		finish();
    	}
    }
    
    /**
     * Results are offered for saving only when no item was skipped. For example, a skip count of 2
     * gives false.
     */
    private boolean needSaveExamResult() {
    	int skipCount = mExamController.getSkipCount();
    	
    	boolean saveHistory = false;
    	
    	if (skipCount > 0)
    		saveHistory = false;
    	else 
    		saveHistory = true;
    	
    	return saveHistory;
    }
    
    /**
     * Reads and stops the timer, then passes the time, skip count, score and right/wrong counts to
     * ExamFinishDialog, whose result code chooses the next step.
     */
    private void onFinish(){

    	final Intent intent = new Intent(ExamActivity.this, ExamFinishDialog.class);

    	final Bundle bl = new Bundle();
    
    	mLearnTimerController.pressTimer();
    	String strTime = mLearnTimerController.formatTime(mLearnTimerController.getLearnSeconds());
        bl.putString("time", strTime);
        mLearnTimerController.stop();
    	
    	final int skipCount = mExamController.getSkipCount();
    	bl.putInt("skipCount", skipCount);
        
        final boolean saveHistory = needSaveExamResult();
        bl.putBoolean("saveHistory", saveHistory);
        
        bl.putInt("scoresCount", mExamController.getExamScores());
        bl.putInt("rightCount", mExamController.getPassedCount());
        bl.putInt("wrongCount", mExamController.getUnpassedCount());
        
        intent.putExtras(bl);
        
        new ExamFinishDialog(this, false, intent, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int resultCode) {
				
				// The _SAVE codes first store history with the elapsed seconds, then act like
				// their plain counterparts.
				if (resultCode == ExamFinishDialog.EXAM_FINISHED_SAVE || resultCode == ExamFinishDialog.EXAM_RESTARTED_SAVE || resultCode == ExamFinishDialog.EXAM_EXPLORER_SAVE) {
					mExamController.saveHistory(mLearnTimerController.getLearnSeconds());
				}
				
				if (resultCode == ExamFinishDialog.EXAM_FINISHED || resultCode == ExamFinishDialog.EXAM_FINISHED_SAVE) {
					//exit
					finish();
				} else if (resultCode == ExamFinishDialog.EXAM_RESTARTED || resultCode == ExamFinishDialog.EXAM_RESTARTED_SAVE) {
					//redo
					mWaitDlg = new ErProgressDialog(ExamActivity.this, getString(R.string.exam_init_data_message), false);
					
					// Restart clears the card, restarts the controller and the timer from zero,
					// and shows a new wait dialog for the reload.
					mAnswerCardView.reset();
					mExamController.restart();	
					mLearnTimerController.reset();
					mLearnTimerController.start();
					
					mOpDisable = false;
				} else if (resultCode == ExamFinishDialog.EXAM_EXPLORER || resultCode == ExamFinishDialog.EXAM_EXPLORER_SAVE) {
					//view
					Button btn = (Button)findViewById(R.id.examFinishBtn);
					btn.setText(R.string.exam_end_view_btn);
					
					mViewMode = true;
					mAnswerCardView.setViewMode(true);
					mLearnTimerController.reset();
					
					mExamController.moveTo(0);
					updateView();		
				} 
				
			}
        });
    }
    
    /**
     * Uses a one-shot Timer whose run happens off the UI thread, so it only posts message 2 to
     * mHandler and then cancels itself to end the timer thread.
     */
    private void onShowNext() {
    	
    	final Timer timer = new Timer();  
    	
    	timer.schedule(new TimerTask() {  
    		@Override  
	    	public void run() {
    			Message msg = new Message();
        		msg.what = 2;
    			ExamActivity.this.mHandler.sendMessage(msg);
    			timer.cancel();
    		}  
    	 }, DELAY_TIME);
    }
    
    /**
     * Handles all six exam buttons. Previous and Next redraw only when the controller reports a
     * move, and Right and Wrong self-mark a type-0 item outside view mode.
     */
    @Override
	public void onClick(View v) {
    	//avoid quick click.
    	if (mOpDisable) {
    		return;
    	}
    	
		switch(v.getId()){
		case R.id.examFinishBtn:
			onFinishBtnClicked();
			break;
		case R.id.examHistoryBtn:
			onHistoryBtnClicked();
			break;
			
		case R.id.examNextBtn:
			if (mExamController.nextBtnClicked())
				updateView();
			break;
		case R.id.examPreviousBtn:
			if (mExamController.previousBtnClicked())
				updateView();
			break;
			
		case R.id.examRightBtn:
			if (!mViewMode) {
				mOpDisable = true;
				
				mAnswerCardView.setAnswer(mExamController.getCurIndex(), true);
				mExamController.onRight();
				// The controller's recorded answer is shown on the view before the delayed
				// advance.
				mCurQuestion.setUserAnswer(mExamController.getCurUserAnswer());
				
				onShowNext();
			}
			break;
		case R.id.examWrongBtn:
			if (!mViewMode) {
				mOpDisable = true;
				
				mAnswerCardView.setAnswer(mExamController.getCurIndex(), false);
				mExamController.onWrong();
				mCurQuestion.setUserAnswer(mExamController.getCurUserAnswer());
			
				onShowNext();
			}
			break;
			
		default:
			break;		
		}
	}
    
    /**
     * All six buttons share onClick, which dispatches by view id.
     */
    private void bindListener(){
    	Button btn = (Button) findViewById(R.id.examPreviousBtn);
		btn.setOnClickListener(this);

		btn = (Button) findViewById(R.id.examNextBtn);
		btn.setOnClickListener(this);
		
		btn = (Button) findViewById(R.id.examHistoryBtn);
		btn.setOnClickListener(this);
		
		btn = (Button) findViewById(R.id.examFinishBtn);
		btn.setOnClickListener(this);
		
		btn = (Button) findViewById(R.id.examRightBtn);
		btn.setOnClickListener(this);
		
		btn = (Button) findViewById(R.id.examWrongBtn);
		btn.setOnClickListener(this);
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back asks for confirmation and is consumed here.
			onFinishBtnClicked();
			return true;
	    }
		return super.onKeyDown(keyCode, event);
	}
    
    /**
     * The jump redraws when moveTo succeeds, and the posted what-1 message redraws again once the
     * handler runs, whatever moveTo returned.
     */
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		if(mExamController.moveTo(position))
			updateView();
		
		Message msg = new Message();
		msg.what = 1;
		mHandler.sendMessage(msg);
	}
    
    @Override
    public void onStart(){
    	super.onStart();
    }
    
    @Override
    public void onStop(){
    	super.onStop();
    	// The timer is stopped, paused and resumed only during the exam; in view mode its state is
    	// left alone.
    	if (!mViewMode)
    		mLearnTimerController.stop();
    }
   
	@Override
    public void onResume(){
    	super.onResume();
    	if (!mViewMode)
    		mLearnTimerController.resume();
    }

    @Override
    public void onPause(){
    	super.onPause();
    	
    	// Any speech in progress is cancelled when the screen leaves the foreground.
    	Speaker.instance().cancel(); 
    	
    	if (!mViewMode)
    		mLearnTimerController.pause();
    }
    
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Grid touches pass through the gesture detector; its result decides whether the touch is
		// consumed.
		return mGestureDetector.onTouchEvent(event);
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Reacts to the controller's notifications. At the last or first item, input is blocked while
	 * an alert shows, and dismissing the alert re-enables it. Once loaded, the exam starts, or the
	 * screen returns to the options when there are no items.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if(observable == mExamController){
			// The controller's notification data is an Integer.
			int notifyId = (Integer)data;
			if(ExamController.NOTIFY_LAST_ITEM == notifyId){
				mOpDisable = true;
				if (!mViewMode) {
					String message = getResources().getString(R.string.exam_last_item_tip);
					// In the exam, button 0 of this prompt finishes the exam.
					ViewUtil.showAlert(message, this, new DialogInterface.OnClickListener(){
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mOpDisable = false;
							
							if (which == 0) {
								ExamActivity.this.onFinish();
							}
						}
						
					}, ErAlertDialog.Icon.Question);
				} else {
					String message = getResources().getString(R.string.view_exam_last_item_tip);
					ViewUtil.showAlert(message, this, new DialogInterface.OnClickListener(){
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mOpDisable = false;
						}
						
					}, ErAlertDialog.Icon.Information);
				}
			}else if(ExamController.NOTIFY_FIRST_ITEM == notifyId){
				mOpDisable = true;
				
				String message = getResources().getString(R.string.exam_first_item_tip);
				ViewUtil.showAlert(message, this, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mOpDisable = false;
					}
					
				}, ErAlertDialog.Icon.Information);
			} else if (ExamController.NOTIFY_LOADED == notifyId) {
				// An empty exam goes back to the option screen with NO_EXAM_ITEMS instead of
				// showing an item.
				if (mExamController.getExamCount() == 0) {
					initFail(NO_EXAM_ITEMS);
				} else {
					if (mWaitDlg != null) {
						mWaitDlg.dismiss();
						mWaitDlg = null;
					}
					
					// The card is built here because the item count is only known once loading is
					// done.
					initAnswerCard();
					
					mOpDisable = false;
					
					mLearnTimerController.start();
					
					updateView();
				}
			}
		}
		
	}
	
}
