/*
 * Runs a timed evaluation session over one kbase's knowledge records. onCreate reads kbaseId and
 * totalCount from the intent and builds an EvaluateController, then waits behind a progress dialog
 * for the controller's Observer update before showing the first question. Each record is drawn in
 * a QuestionBase view that is cached per question type and swapped into questionLayout. An answer
 * is scored through the controller and the answer is shown. A 900 ms Timer then posts
 * UPDATE_NEXT_QUESTION to mHandler, which either advances the controller or opens the finish
 * dialog. The m_opDisable flag gates every input path, and LearnTimerController tracks elapsed
 * time across the lifecycle callbacks.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.controller.evaluate.EvaluateController;
import com.zensara.controller.learn.LearnTimerController;
import com.zensara.controller.speaker.Speaker;
import com.zensara.database.kbase.Kbase;
import com.zensara.database.krecord.Krecord;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.util.log.Log;
import com.zensara.util.view.ViewUtil;
import com.zensara.view.customview.ErActivity;
import com.zensara.view.customview.ErAlertDialog;
import com.zensara.view.customview.ErProgressDialog;
import com.zensara.view.customview.EvaluateFinishDialog;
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
 * HandlerLeak is suppressed for the anonymous mHandler, which holds a reference to the activity;
 * its queued messages are removed in onDestroy. UseSparseArrays covers the Integer-keyed HashMap.
 */
@SuppressLint({ "UseSparseArrays", "HandlerLeak", "HandlerLeak" })
public class EvaluateActivity extends ErActivity implements
		View.OnClickListener, Observer {
	// Milliseconds between showing the answer and drawing the next question, so the result stays
	// visible before the view changes.
	private static final int DELAY_TIME = 900; 
	
	private EvaluateController mEvaluateController;

    private TextView mEvaluateCurIndexView;
    private TextView mEvaluateScoresView;
    private TextView mEvaluateTimeView;
      
    private LearnTimerController mLearnTimerController;
    
    private int mKbaseId;
    
    // Question views keyed by question type, so each type's view is built once and reused;
    // onDestroy releases and clears them.
    private Map<Integer, QuestionBase> mQuestions;
    
    // The view currently attached to questionLayout; it is null until the first record is drawn.
    private QuestionBase mCurQuestion;

    // Loading dialog that update dismisses and nulls once the controller reports data.
    private ErProgressDialog m_waitDlg;
    
    // Timer from the latest onShowNext; each timer cancels itself after posting, and onDestroy
    // cancels it if it has not fired yet.
    private Timer mNextTimer;
    

    private final int UPDATE_NEXT_QUESTION = 1;
    
    // Starts true so no input is accepted before data arrives; it is raised as soon as an answer
    // is taken and cleared by updateView or by the finish-dialog paths.
    private boolean m_opDisable = true;
    // Set when the question view itself revealed the answer, so scoring does not speak the answer
    // a second time.
    private boolean mShowAnswer = false;
     
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When needRestart is true, no layout, map or controller is set up.
		if (!this.needRestart()) {
			ErSkinContext.setContentViewEx(this, R.layout.evaluate);

			setVolumeControlStream(AudioManager.STREAM_MUSIC);
	
			mQuestions = new HashMap<Integer, QuestionBase>();
			// Any failure while building the views or the controller ends the activity instead of
			// leaving a half-built screen.
			try {
				initData();
			} catch (Exception e) {
				Log.e("test", "EvaluateActivity.onCreate exception:" + e.toString());
				finish();
			}
		}
	}

	public void onDestroy() {
		// The timer and queued messages are dropped first; otherwise a late UPDATE_NEXT_QUESTION
		// could call the controller and views after teardown.
		if (mNextTimer != null) {
			mNextTimer.cancel();
			mNextTimer = null;
		}
		mHandler.removeMessages(UPDATE_NEXT_QUESTION);
		if (mQuestions != null) {
			Iterator<HashMap.Entry<Integer, QuestionBase>> iter = mQuestions.entrySet().iterator();
			while (iter.hasNext()) {
				HashMap.Entry<Integer, QuestionBase> entry = iter.next();
				QuestionBase question = entry.getValue();
				
				// Every cached view is released, not only the one currently attached.
				question.release();
			}
			mQuestions.clear();
			mQuestions = null;
		}

		if (mLearnTimerController != null) {
			mLearnTimerController.stop();
			mLearnTimerController.dettachTextView();
		}
		if (mEvaluateController != null) {
			// Detaching stops the controller from calling update on a destroyed activity.
			mEvaluateController.deleteObserver(this);
		}

		super.onDestroy();
	}
	
	/**
	 * 初始化界面视图
	 */
	private void initData() {
		MarqueeTextView tv = (MarqueeTextView) findViewById(R.id.header_title);
		tv.setText(getString(R.string.evaluate_title));
		
		mEvaluateCurIndexView = (TextView) findViewById(R.id.evaluateCurIndexView);
		mEvaluateScoresView = (TextView) findViewById(R.id.evaluateScoresView);
		mEvaluateTimeView = (TextView) findViewById(R.id.evaluateTimeView);
		
		mLearnTimerController = new LearnTimerController(30);
		mLearnTimerController.attachTextView(mEvaluateTimeView);
		
		bindListener();

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Without extras there is no kbase to evaluate, so control goes back to the option screen
		// flagged as failed.
		if (bundle != null) {
			mKbaseId = bundle.getInt("kbaseId");
			int totalCount = bundle.getInt("totalCount");
			
			m_waitDlg = new ErProgressDialog(this, getString(R.string.evaluate_init_data_message), false);

			// The first question appears only when the controller notifies update.
			mEvaluateController = new EvaluateController(mKbaseId, totalCount);
			mEvaluateController.addObserver(this);
		} else {
			initFail();
		}
	}
	
	// Reopens EvaluateOptionActivity with initFailed set to true, which makes it show an alert,
	// and closes this screen.
	private void initFail() {
		Intent intent = new Intent(this, EvaluateOptionActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("initFailed", true);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}
	
	private void getMatchedQuestionPanel() {
		// Draws the controller's current record: initQuestionView picks and attaches the view,
		// then the view is filled with type-specific arguments.
		Krecord krecord = mEvaluateController.getCurrentItem();

		int qType = initQuestionView(krecord);

		int kbaseId = KrecordModel.instance().kbaseIdOfKrecord(krecord);
		Kbase.TargetViewScheme viewScheme =  KbaseModel.instance().getTargetViewScheme(kbaseId, krecord.mem.level);
		
		Bundle additionArgs = new Bundle();
		// q_as_a is true only when the level's scheme has answer 1 and question 0; when there is
		// no scheme, the key is not put at all.
		if (null != viewScheme) {
			additionArgs.putBoolean("q_as_a", viewScheme.answer == 1 && viewScheme.question == 0);
		}
		
		switch (qType) {
		// Types 4 and 16 allow a single try; type 16 also receives three records sampled by the
		// controller as additional data.
		case 4:
			additionArgs.putInt("maxTryTimes", 1);
			QuestionCreator.instance().resetQuestionWithData(mCurQuestion, krecord, null, additionArgs);
			break;
			
		case 16:
			List<Krecord> additionKrecords = mEvaluateController.randomSampling(3);
			additionArgs.putInt("maxTryTimes", 1);
			QuestionCreator.instance().resetQuestionWithData(mCurQuestion, krecord, additionKrecords, additionArgs);
			break;
		
		default:
			QuestionCreator.instance().resetQuestionWithData(mCurQuestion, krecord, null, additionArgs);
			break;
		}
		
		if (mCurQuestion.getVisibility() != View.VISIBLE) {
			mCurQuestion.setVisibility(View.VISIBLE);
		}
	}
	
	// Uses the record's own type unless the kbase marks this level as a choice question; for
	// example, a record of type 4 at a choice level yields 16.
	private int qTypeFromKrecord(Krecord krecord) {
		int type = krecord.type;
		
	    int kbaseId = KrecordModel.instance().kbaseIdOfKrecord(krecord);
	    boolean isChoiceQuestion = KbaseModel.instance().isChoiceQuestion(kbaseId, krecord.mem.level, true);
		
        if (isChoiceQuestion) {
        	type = 16;
        }
        
    	return type;
	}
	
	// Returns the cached view for the type, or creates and caches one. displayType matters only at
	// creation, so a cached view is returned regardless of the displayType passed later.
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
	
	private int initQuestionView(Krecord krecord) {
		int qType = qTypeFromKrecord(krecord);
		QuestionBase curQuestion = getQuestion(qType, 5);
		
		// The layout changes only when the type's view differs from the current one. The first
		// view is simply added, and later ones replace the previous view in the container.
		if (curQuestion != mCurQuestion) {
			if (mCurQuestion == null) {
				LinearLayout container = (LinearLayout) this.findViewById(R.id.questionLayout);
		    	curQuestion.setLayoutParams(new ViewGroup.LayoutParams(
		    			ViewGroup.LayoutParams.MATCH_PARENT,
		    			ViewGroup.LayoutParams.MATCH_PARENT));
		    	container.addView(curQuestion);
			} else {
				LinearLayout container = (LinearLayout)this.findViewById(R.id.questionLayout);
				container.removeView(mCurQuestion);

				curQuestion.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				container.addView(curQuestion);
			}
			mCurQuestion = curQuestion;
			

	    	// The listener is installed each time a view becomes current, and it routes the view's
	    	// events into scoring.
	    	mCurQuestion.setQuestonListener(new QuestionBase.questonListener() {
				@Override
				public void onPirctureClicked(QuestionBase q) {
					return;
				}
				
				@Override
				public void onSpeakFailed() {
					return;
				}

				@Override
				public void onAnswerDidShown(QuestionBase q) {
					mShowAnswer = true;
					return ;
				}

				@Override
				public void onAnswerDidHiden(QuestionBase q) {
					mShowAnswer = false;
					return ;
				}

				@Override
				public void onQuestionManualInputFinish(QuestionBase q,
						int userAnswer, int rightAnswer, int tryTimes,
						int maxTryTimes) {
					// Both scoring callbacks raise the gate first, so repeated events are ignored.
					// They then score, show the answer (speaking only if the view had not shown it
					// already), and schedule the next question.
					if (!m_opDisable) {
						m_opDisable = true;
						if (userAnswer == rightAnswer) {
							mEvaluateController.setPassed();
						} else {
							mEvaluateController.setWrong();
						}
						
						showAnswer(true, false, !mShowAnswer);
						onShowNext();
					}
					return ;
				}

				@Override
				public void onQuestonManualRightOrWrong(QuestionBase q, boolean right) {
					if (!m_opDisable) {
						m_opDisable = true;
						if (right) {
							mEvaluateController.setPassed();
						} else {
							mEvaluateController.setWrong();
						}
						
						showAnswer(true, false, !mShowAnswer);
						onShowNext();
					}
					return ;
					
				}

				// When tries run out, this moves on at once through mHandler, without calling
				// setPassed or setWrong and without the delay.
				@Override
				public void onAnswerMaxNum() {
					if (!m_opDisable) {
						Message msg = new Message();
						msg.what = UPDATE_NEXT_QUESTION;
						mHandler.sendMessage(msg);
					}
					return ;
				}
	    	});

		}
		
		return qType;
	}
	
	/**
	 * 根据对应的<kb,lv>获取相应的界面
	 */
	private void updateView() {
	    mLearnTimerController.pressTimer();
	    mLearnTimerController.start();

		String scoresStr = getResources().getString(R.string.evaluate_scores);
		mEvaluateScoresView.setText(scoresStr + Integer.toString(mEvaluateController.getScores()));		
		// The index is zero-based, so index 0 of 20 displays "1/20".
		mEvaluateCurIndexView.setText(String.format("%d/%d", mEvaluateController.getCurIndex() + 1, mEvaluateController.getEvaluateCount()));
      
		getMatchedQuestionPanel();
		
		// Input is enabled only after the new question has been filled.
		m_opDisable = false;
	}

	private void onHistoryBtnClicked() {
		try {
			Intent intent = new Intent(this, ExamEvaluateHistogramActivity.class);
			intent.putExtra("kbaseId", mKbaseId);
			intent.putExtra("type", ExamEvaluateHistogramActivity.DATA_TYPE_EST);
			startActivity(intent);
		} catch (Exception e) {
			Log.e("test",e.toString());
		}
	}
	
	private void onFinishBtnClicked() {
		String message = null;
		// The confirmation text includes the skip count whenever anything was skipped.
		if (mEvaluateController.getSkipCount() > 0) {
			String formatMessage = getResources().getString(R.string.evaluate_no_finish_message);		
			message = String.format(formatMessage, mEvaluateController.getSkipCount());
		} else {
			message = getResources().getString(R.string.evaluate_finish_message);
		}
		
		// Input stays blocked while the confirmation is open; button 0 proceeds to onFinish and
		// any other button re-enables input.
		m_opDisable = true;
		ViewUtil.showAlert("", message, this,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						if (whichButton == 0) {
							onFinish();
						} else {
							m_opDisable = false;
						}
					}
				}, ErAlertDialog.Icon.Question);
	}
	
	// Saving is offered only when nothing was skipped: a skipCount of 3 gives false, and 0 gives
	// true.
	private boolean needSaveEvaluateResult() {
		int skipCount = mEvaluateController.getSkipCount();
		boolean saveHistory = false;
		if (skipCount > 0) {
			saveHistory = false;
		} else {
			saveHistory = true;
		}
		
		return saveHistory;
	}
	
	private void onFinish() {
		Intent intent = new Intent(this, EvaluateFinishDialog.class);
		Bundle bundle = new Bundle();
			mLearnTimerController.pressTimer();
			// Elapsed time is read after pressTimer and is formatted for the dialog together with
			// the score and the counts.
			String strTime = mLearnTimerController.formatTime(mLearnTimerController.getLearnSeconds());
			bundle.putString("time", strTime);

			int skipCount = mEvaluateController.getSkipCount();
			bundle.putInt("skipCount", skipCount);
			
			boolean saveHistory = needSaveEvaluateResult();
			bundle.putBoolean("saveHistory", saveHistory);
			
			bundle.putInt("scoresCount", mEvaluateController.getScores());
			bundle.putInt("rightCount", mEvaluateController.getPassedCount());
			bundle.putInt("wrongCount", mEvaluateController.getUnpassedCount());
		
			intent.putExtras(bundle);
			new EvaluateFinishDialog(this, false, intent, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int resultCode) {
					// The SAVE result codes store history with the elapsed seconds first. The
					// FINISHED codes then close the screen, while the RESTARTED codes reset the
					// controller and timer behind a new wait dialog that update dismisses.
					if (resultCode == EvaluateFinishDialog.EVALUATE_FINISHED_SAVE || resultCode == EvaluateFinishDialog.EVALUATE_RESTARTED_SAVE) {
					    mEvaluateController.saveHistory(mLearnTimerController.getLearnSeconds());
					}
					
					if (resultCode == EvaluateFinishDialog.EVALUATE_FINISHED || resultCode == EvaluateFinishDialog.EVALUATE_FINISHED_SAVE) {
						finish();
					} else if (resultCode == EvaluateFinishDialog.EVALUATE_RESTARTED || resultCode == EvaluateFinishDialog.EVALUATE_RESTARTED_SAVE) {
						m_waitDlg = new ErProgressDialog(EvaluateActivity.this, getString(R.string.evaluate_init_data_message), false);

					    mEvaluateController.restart();
					    mLearnTimerController.reset();
						mLearnTimerController.start();
						m_opDisable = false;
					}
				}
			});

			// Input is re-enabled as soon as the dialog is built, before the user picks an option.
			m_opDisable = false;
	}

	// The TimerTask runs on the timer's own thread, so it only posts a message and the UI work
	// happens in mHandler.
	private void onShowNext() {
		mShowAnswer = false;
		
		final Timer timer = new Timer();
		mNextTimer = timer;
		timer.schedule(new TimerTask() { 
			@Override
			public void run() {
		    	Message msg = new Message();
				msg.what = UPDATE_NEXT_QUESTION;
				mHandler.sendMessage(msg);
				timer.cancel();
			}
		}, Integer.valueOf(DELAY_TIME));
	}
	
    
	/**
	 * 为学习界面的控件绑定监听器
	 * 
	 */
	private void bindListener() {
		Button btn = (Button) findViewById(R.id.evaluateUnKnowBtn);
		btn.setOnClickListener(this);
		// Stays hidden until update confirms that data exists.
		btn.setVisibility(View.GONE);

		Button historyBtn = (Button) findViewById(R.id.evaluateHistoryBtn);
		historyBtn.setOnClickListener(this);
		
		Button finishBtn = (Button) findViewById(R.id.evaluateFinishBtn);
		finishBtn.setOnClickListener(this);
	}

	private void showAnswer(boolean showAnswer, boolean showNotes, boolean speak) {
		// Checks for null because no view exists until the first record is drawn.
		if (mCurQuestion != null) {
			mCurQuestion.showAnswer(showAnswer, showNotes, speak);
		}
	}
	
    /**
     * 界面控件监听器
     */
    @Override
    public void onClick(View v) {
    	
    	// Every button, including history and finish, is ignored while input is blocked.
    	if (!m_opDisable) {
	    	switch (v.getId()) {
		    	case R.id.evaluateUnKnowBtn:
		    		// The unknown button counts as wrong, shows and speaks the answer, then moves
		    		// on after the delay.
		    		m_opDisable = true;
		    		mEvaluateController.setWrong();
		    		showAnswer(true, false, true);
		    		onShowNext();
			    	break;
	
		    	case R.id.evaluateHistoryBtn:
		    		onHistoryBtnClicked();
		    		break;
	    		
		    	case R.id.evaluateFinishBtn:
		    		onFinishBtnClicked();
		    		break;
				default:
					break;
	    	}
    	}
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back asks to confirm the finish and is consumed here.
			onFinishBtnClicked();
			return true;
		default:
			break;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	public void onStart() {
		super.onStart();
	}
    
    public void onStop() {
    	super.onStop();
    	// The timer is stopped here, whereas onPause/onResume only pause and resume it.
    	mLearnTimerController.stop();
    }

	public void onResume() {
		super.onResume();
		mLearnTimerController.resume();
	}
	
	public void onPause() {
		super.onPause();
		
		// Speech is cut off when the screen leaves the foreground.
		Speaker.instance().cancel();
		mLearnTimerController.pause();
	}
	
	// Reacts only to mEvaluateController. A positive count means data is ready; zero sends the
	// user back to the options screen.
	public void update(Observable observable, Object data) {
		if (observable == mEvaluateController) {
			if (mEvaluateController.getEvaluateCount() > 0) {
				if (m_waitDlg != null) {
					m_waitDlg.dismiss();
					m_waitDlg = null;
				}
				
			    mLearnTimerController.start();
		    	Button btn = (Button) findViewById(R.id.evaluateUnKnowBtn);
		    	btn.setVisibility(View.VISIBLE);
				updateView();
			} else {
				initFail();
			}
		}
	}
	
    // Bound to the looper of the thread that builds the activity. When next() returns true, the
    // next question is drawn; when it returns false, the session ends in the finish dialog.
    private Handler mHandler = new Handler(Looper.myLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case UPDATE_NEXT_QUESTION:
                if (mEvaluateController.next()) {
                	updateView();
                } else {
                	onFinish();
                }
                
                break;
            }
            super.handleMessage(msg);
        }
    };
}
