/*
 * Runs one study session screen. It asks the shared LearnController to start a session from the
 * intent extras, listens to it as an Observer, and for each current record shows a cached question
 * view or a download placeholder. User grades arrive through the pass, fail and skip buttons, a
 * left swipe, manual input in the question view or the note menu, and all of them go through
 * onKrecordLearned, which records the result with the elapsed time from LearnTimerController.
 * Depending on the user's pause preferences it then moves on at once, shows the answer and moves
 * on after a timer, or shows the answer and waits for another press. Timers post to mHandler so
 * their follow-up work runs on the main thread, and mOpDisable blocks new input from the moment an
 * action is taken until the next item is shown.
 */
package com.zensara.easyrote;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensara.controller.learn.LearnController;
import com.zensara.controller.learn.LearnNotify;
import com.zensara.controller.learn.LearnTimerController;
import com.zensara.controller.session.SessionController;
import com.zensara.controller.speaker.Speaker;
import com.zensara.database.base.DataTable;
import com.zensara.database.books.Book;
import com.zensara.database.kbase.Kbase;
import com.zensara.database.krecord.Krecord;
import com.zensara.database.user.UserPref;
import com.zensara.model.books.BookModel;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.model.krecord.NoteKrecordModel;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;
import com.zensara.util.device.DeviceInfo;
import com.zensara.util.device.UnitConverter;
import com.zensara.util.log.Log;
import com.zensara.util.view.ViewUtil;
import com.zensara.view.cloudview.CloudView;
import com.zensara.view.customview.AnimationLayout;
import com.zensara.view.customview.ErActivity;
import com.zensara.view.customview.ErAlertDialog;
import com.zensara.view.customview.ErProgressDialog;
import com.zensara.view.customview.ErPromptDlg;
import com.zensara.view.customview.ImageTextButton;
import com.zensara.view.customview.NoteListMenuView;
import com.zensara.view.question.QuestionBase;
import com.zensara.view.question.QuestionCreator;
import com.zensara.view.skin.ErSkinContext;
import com.zensara.view.sync.SyncDialog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity behind the learning screen; it is the observer of the controller and also the listener
 * for its own buttons, animations, gestures, the sync dialog and the note menu, so all these
 * callbacks share the fields below.
 */
@SuppressLint( { "UseSparseArrays", "HandlerLeak" })
public class LearnActivity extends ErActivity implements Observer,
		View.OnClickListener, View.OnTouchListener, SyncDialog.SyncDialogListener,
		Animation.AnimationListener, NoteListMenuView.NotepadListener,
		GestureDetector.OnGestureListener {

	// Message codes for mHandler: DELAY_ANIMATION resets the animated layout, MOVE_NEXT ends a
	// timed answer display, and TIME_OUT_ONFINISHED runs the end-of-session prompt.
	private static final int DELAY_ANIMATION = 10;
	private static final int MOVE_NEXT = 1;
	private static final int TIME_OUT_ONFINISHED = 2;
	// Shared singleton from LearnController.instance(), assigned in initViews; start and update
	// rely on it being set first.
	private LearnController mLearnController;

	// Measures the time spent on each item; pressTimer returns the elapsed value passed to
	// learnAs, and the timer is stopped on pause, at the end of the session and on destroy.
	private LearnTimerController mLearnTimerController;
	private TextView mLearnRank;
	private TextView mLastLearnTime;
	private TextView mLearnProgress;
	private TextView mLearnTimeView;
	// One question view per question type, created lazily by getQuestion and reused for later
	// items of that type; every one of them is released in onDestroy.
	private Map<Integer, QuestionBase> mQuestions;
	// The question view currently attached to questionLayout, or null before the first item.
	private QuestionBase mCurQuestion;
	// Session option from the intent extra, default 1; option 2 makes an expired date close the
	// screen and makes the end of a round ask before continuing.
	private int mLearnOption = 1;
	private ErProgressDialog mWaitDlg;
	// Last action passed to onKrecordLearned; onLearnFinished uses no pause when it is -1, a skip.
	private int mCurAction = 0;
	// 0 when no extra press is pending; set to 1 when the answer is shown and the screen waits for
	// the user, then raised to 2 by resetAnswerButton. While it is above 0, the next pass or fail
	// press records -2 and moves on instead of grading again.
	private int mWaitManualNext = 0;
	private LinearLayout mMarkLayout;
	// Input lock: true from the moment an answer is taken until updateItem shows the next item, so
	// double taps cannot grade one item twice. It starts true so nothing reacts before the session
	// starts.
	private boolean mOpDisable = true;
	// When true, the next answer display keeps the normal pass and fail labels, and the flag is
	// cleared there.
	private boolean mOpPass = false;
	// Whether the answer is on screen, kept in step by resetAnswerButton from the question view's
	// show and hide callbacks.
	private boolean mShowAnswer = false;
	private boolean mShowSimpleNotes = false;
	// Set once the controller reports the end or that there is nothing to learn; grades given
	// after that are still recorded but no longer advance.
	private boolean mLearnFinished = false;
	// True only while a rank or mark header click runs onMenuButtonClicked, which places the menu
	// beside the mark title in that case.
	private boolean mOnClickButton = false;
	// Limits the reference-item tip to once per activity.
	private boolean m_showUseRefDlg = false;
	// Static, so it is cleared in onDestroy; non-null tells onSyncFinish that the activation
	// dialog was shown and it should react.
	private static ErAlertDialog mActivateDlg = null;
	private NoteListMenuView mNoteMenuView;
	private AnimationLayout mLytAnimal;
	private LinearLayout mProgressLayout = null;
	private LinearLayout mFailedLayout = null;
	private Button m_retryDownloadButton = null;
	private SyncDialog mSyncDlg;

	static int g_index = 0;
	private CloudView mCloudView;

	private GestureDetector mGestureDetector;
	// Time of the last accepted click, for the 250 ms debounce in onClick.
	private long mLastClickTime = 0;
	Map<String, String> mBookNames = null;
	// Limits the no-voice tip to once per activity.
	private boolean m_showNoViceTip = false;
	
	// Created on the thread that constructs the activity, so timer tasks that post here have their
	// work run on the main thread, where views may be changed.
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MOVE_NEXT:
				if (mLearnTimerController == null) {
					break;
				}
				// -2: the item was shown and the user moves on
				int elaspe = mLearnTimerController.pressTimer();
				mLearnController.learnAs(-2, elaspe);
				// Clears any pending manual step so the next item starts in the normal grading
				// state.
				mWaitManualNext = 0;
				moveNext();

				break;
			case TIME_OUT_ONFINISHED:
				timeoutOfLearnFinished();
				break;
			case DELAY_ANIMATION:
				// Runs 500 ms after onCreate, posted by delayUpdateAnimation.
				mLytAnimal.resetTranslate();
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// needRestart comes from ErActivity; when it returns true nothing below is built.
		if (needRestart())
			return;

		// Tablets get the flat layout; resetAnswerButton picks the matching _2x drawables with the
		// same check.
		if (DeviceInfo.isTabletPC()) {
			ErSkinContext.setContentViewRx(this, R.layout.learn_flat);
		}
		else {
			ErSkinContext.setContentViewRx(this, R.layout.learn);
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Touches on the learn area reach this detector through onTouch; this activity is its
		// gesture listener.
		mGestureDetector = new GestureDetector(this);

		// Order matters: initViews needs mLytAnimal, bindListener needs the views found by
		// initViews, and start needs mLearnController, which initViews sets. Any failure logs the
		// error and closes the screen.
		try {
			mLytAnimal = new AnimationLayout(this);
			delayUpdateAnimation();
			initViews();
			bindListener();
			start();

		}
		catch (Exception e) {
			Log.e("Error init learn", e.toString());
			finish();
		}

	}

	private void delayUpdateAnimation() {
		// Posts DELAY_ANIMATION so resetTranslate runs 500 ms after creation rather than during
		// onCreate.
		Message msg = new Message();
		msg.what = DELAY_ANIMATION;
		mHandler.sendMessageDelayed(msg, 500);
	}

	public void onDestroy() {
		// Releases every cached question view, not only the current one.
		if (mQuestions != null) {
			Iterator<Map.Entry<Integer, QuestionBase>> it = mQuestions.entrySet()
					.iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, QuestionBase> entry = it.next();
				QuestionBase question = entry.getValue();
				question.release();
			}
			mQuestions.clear();
			mQuestions = null;
		}

		if (mLearnTimerController != null) {
			mLearnTimerController.stop();
			mLearnTimerController.dettachTextView();
		}
		mLearnTimerController = null;

		// The controller is a singleton that outlives this activity, so the observer must be
		// removed or update would keep being called on a destroyed screen.
		LearnController.instance().deleteObserver(this);

		if (mSyncDlg != null) {
			mSyncDlg.onDestroy();
			mSyncDlg = null;
		}

		mGestureDetector = null;
		// The dialog field is static, so it must be cleared here or it would keep the dialog
		// reachable after the activity is gone.
		mActivateDlg = null;

		if (mBookNames != null) {
			mBookNames.clear();
			mBookNames = null;
		}

		mNoteMenuView = null;

		super.onDestroy();
	}

	private void initViews() {
		mQuestions = new HashMap<Integer, QuestionBase>();

		// Both placeholders start hidden; getMatchedQuestionPanel moves one of them into
		// questionLayout when the current record has no usable content.
		mProgressLayout = (LinearLayout) findViewById(R.id.ProgressLayout);
		mFailedLayout = (LinearLayout) findViewById(R.id.FailedLayout);
		mProgressLayout.setVisibility(View.GONE);
		mFailedLayout.setVisibility(View.GONE);

		m_retryDownloadButton = (Button) findViewById(R.id.flushLearnItem);
		m_retryDownloadButton
				.setOnClickListener(new Button.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Restarts the download of the current record and refreshes the screen at
						// once when its location is below KR_LOC_CACHE; update also runs
						// updateItem when the controller reports that a download finished or
						// failed.
						mLearnController.reStartDownload();
						Krecord krecord = mLearnController.getItem();
						if (krecord.location < Krecord.KR_LOC_CACHE) {
							updateItem();
						}
					}
				});

		mLearnRank = (TextView) findViewById(R.id.learnRank);
		mLastLearnTime = (TextView) findViewById(R.id.lastLearnTime);
		mLearnProgress = (TextView) findViewById(R.id.learnProgress);
		mLearnController = LearnController.instance();
		mLearnTimeView = (TextView) findViewById(R.id.learnTime);
		mLearnTimerController = new LearnTimerController(30);
		mLearnTimerController.attachTextView(mLearnTimeView);
		mMarkLayout = (LinearLayout) findViewById(R.id.markLayout);
		mMarkLayout.setVisibility(View.GONE);

		// Restores the saved toolbar position; the position button in onClick cycles and saves it.
		mLytAnimal.mLayoutMode = Pref.instance().getLearnLayoutMode();
		mLytAnimal.layoutLearnArea();

		LinearLayout learnArean = (LinearLayout) findViewById(R.id.learnArea);
		LinearLayout container = (LinearLayout) findViewById(R.id.questionLayout);
		// Both areas send their touches to onTouch, which feeds the gesture detector.
		learnArean.setOnTouchListener(this);
		container.setOnTouchListener(this);
		learnArean.setLongClickable(true);
		container.setLongClickable(true);
	}

	private void showUpdateDlg(int option) {
		// A positive day count shows a tip with that number; exactly 0 only matters for option 2,
		// where the alert closes the screen when dismissed; negative values show nothing.
		int days = LearnController.instance().checkDateForUpdate();
		if (days > 0) {
			String message = String.format(getResources().getString(
					R.string.update_tip), days);
			ViewUtil.showAlert(message, this, null, ErAlertDialog.Icon.Information);

		}
		else if (days == 0) {
			if (option == 2) {
				String message = getResources().getString(R.string.expire_tip);
				ViewUtil.showAlert("", message, this,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}

						}, ErAlertDialog.Icon.Information);
			}
		}
	}

	private void startSyncDlg() {
		// Reuses one SyncDialog and passes this activity as its listener, through which
		// onSyncFinish reports the result.
		if (mSyncDlg == null) {
			mSyncDlg = new SyncDialog();
		}

		mSyncDlg.setContext(this);

		mSyncDlg.syncUserBaseData(this);
	}

	private void showActivateDlg() {
		String tip = getResources().getString(R.string.no_activate_tip);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				// Button 0 retries: it syncs only when online, otherwise an alert asks the user to
				// log in; any other button closes the screen.
				if (which == 0) {
					SessionController sessionCtrl = SessionController.instance();

					if (sessionCtrl.isOnline()) {
						startSyncDlg();
					}
					else {
						String message = getResources().getString(
								R.string.no_login_tip);
						ViewUtil.showAlert(message, LearnActivity.this, null,
								ErAlertDialog.Icon.Information);
					}
				} else {
					finish();
				}
			}
		};

		// The outcome handled in onSyncFinish decides whether the session starts or this dialog is
		// shown again.
		mActivateDlg = new ErAlertDialog(this, ErAlertDialog.Icon.Question, true, listener);

		mActivateDlg.setMessage(tip, 0);
		mActivateDlg.setLeftButtonText(getResources().getString(
				R.string.activate_retry));
		mActivateDlg.setRightButtonText(getResources().getString(
				R.string.activate_close));
		mActivateDlg.mBtnOK.requestFocus();
		
	}

	private void start() throws Exception {
		// Locks input until updateItem shows the first item.
		mOpDisable = true;
		int learnCount = 0;
		int reviewCount = 0;
		String bookMongoId = "";
		int kbaseId = 0;

		if (getIntent() != null) {
			Bundle extraBundle = getIntent().getExtras();
			if (extraBundle != null) {
				// Missing extras fall back to option 1, zero counts and kbaseId 0; bookMongoId
				// becomes null when the key is absent and stays empty only when there are no
				// extras at all.
				mLearnOption = extraBundle.getInt("option", 1);

				learnCount = extraBundle.getInt("learnCount", 0);
				reviewCount = extraBundle.getInt("reviewCount", 0);
				bookMongoId = extraBundle.getString("bookMongoId");
				kbaseId = extraBundle.getInt("kbaseId");
			}
		}

		// Registered before the controller starts, so no notification sent while it is starting is
		// missed.
		mLearnController.addObserver(this);

		// When checkActivateState(0) is true the session is not started here; it starts later from
		// onSyncFinish once the user is activated.
		if (mLearnController.checkActivateState(0)) {
			showActivateDlg();
		}
		else {
			showUpdateDlg(mLearnOption);
			// Shown until update receives NOTIFY_STARTED or NOTIFY_FINISH_NODATA.
			mWaitDlg = new ErProgressDialog(this,
					getString(R.string.learn_init_data_message), false);

			// Stops any earlier session of the shared controller before starting a new one with
			// these parameters.
			mLearnController.stop();
			mLearnController.start(mLearnOption, learnCount, reviewCount,
					bookMongoId, kbaseId);
		}
	}

	private void moveNext() {
		// When next() returns false nothing changes here; the item timer restarts only for a real
		// new item, and saveMem runs after the screen is refreshed.
		if (mLearnController.next()) {
			mLearnTimerController.start();
			updateItem();
			mLearnController.saveMem();
		}
	}

	private void moveTo(int index) {
	}

	private void updateTitle() {
		// update upper Title
		TextView label = (TextView) findViewById(R.id.bookName);

		// Prefers the book name; an empty one falls back to the knowledge base name.
		String bookName = mLearnController.currentBookName();
		if (bookName.length() > 0) {
			label.setText(bookName);
		}
		else {
			label.setText(mLearnController.currentKbaseName());
		}

	}

	// Formats the time since the last study, treating the difference as seconds: days alone when
	// at least one day has passed, otherwise hours and minutes, with seconds only when under an
	// hour. For 3725 s that gives 1 hour 2 minutes plus the postfix; an input of 0 returns an
	// empty string.
	private String formatLearnTime(long time) {
		String formatStr = "";
		if (time != 0) {
			// A time in the future clamps to 0, which also returns an empty string.
			int t = (int)Math.max(DataTable.adjustedNowUtc() - time, 0);
			if (t == 0) {
				return formatStr;
			}

			int days = t / (60 * 60 * 24);
			int hours = t / (60 * 60) % 24;
			int minutes = t / 60 % 60;
			int seconds = t % 60;
			if (days > 0) {
				formatStr += String.valueOf(days)
						+ getResources().getString(R.string.time_day);
			}
			else {
				String sHours;
				String sMinutes;
				String sSeconds;
				if (hours > 0) {
					sHours = String.valueOf(hours)
							+ getResources().getString(R.string.time_hour);
					formatStr += sHours;
				}
				if (minutes > 0) {
					sMinutes = String.valueOf(minutes)
							+ getResources().getString(R.string.time_minute);
					formatStr += sMinutes;
				}
				if (seconds > 0 && hours == 0) {
					sSeconds = String.valueOf(seconds)
							+ getResources().getString(R.string.time_second);
					formatStr += sSeconds;
				}
			}
			formatStr += getResources().getString(
					R.string.last_learn_time_postfix);

		}
		return formatStr;
	}

	private void updateLastLearnTime() {
		long lastLearnTime = mLearnController.lastLearnTime();
		mLastLearnTime.setText(formatLearnTime(lastLearnTime));
	}

	private void updateLevelAndDifficultyLine() {
		Krecord krecord = mLearnController.getItem();
		int level = krecord.mem.level;
		int difficulty = krecord.mem.difficulty;

		// Difficulty is capped at 15 so its bar cannot exceed its container; level is not capped.
		if (difficulty > 15) {
			difficulty = 15;
		}

		LinearLayout leftLayout = (LinearLayout) findViewById(R.id.leftLayout);
		int width = leftLayout.getWidth();

		// Bar width is the value's share of 15 across the container: level 5 in a 300 px container
		// gives 100 px. Widths of 3 px or less, including a container not yet measured, become 3
		// px.
		int imgWidth = level * width / 15;
		ImageView leftImg = (ImageView) findViewById(R.id.leftImg);
		ViewGroup.LayoutParams params = leftImg.getLayoutParams();
		params.width = imgWidth > 3 ? imgWidth : 3;
		leftImg.setLayoutParams(params);

		LinearLayout rightLayout = (LinearLayout) findViewById(R.id.rightLayout);
		width = rightLayout.getWidth();
		imgWidth = difficulty * width / 15;
		ImageView rightImg = (ImageView) findViewById(R.id.rightImg);
		ViewGroup.LayoutParams params2 = rightImg.getLayoutParams();
		params2.width = imgWidth > 3 ? imgWidth : 3;
		params = rightImg.getLayoutParams();
		rightImg.setLayoutParams(params);
	}

	private void updateRankAndProgress() {
		mLearnRank.setText(mLearnController.currentRankName());
		// Skipped items count as done, and the shown count is capped at the total, so 8 passed
		// plus 4 skipped out of 10 reads 10/10.
		int passedCount = mLearnController.passedCount()
				+ mLearnController.skipCount();
		int totalCount = mLearnController.totalCount();
		mLearnProgress.setText(String.format("%d/%d", passedCount >= totalCount ? totalCount
				: passedCount, totalCount));

		TextView tvMark = (TextView) findViewById(R.id.mark_title);
		tvMark.setBackgroundDrawable(NoteListMenuView
				.getRankBackgroundImg(mLearnController.currentRank()));
	}

	private void updateItem() {
		// Reopens input; every path that shows an item goes through here.
		mOpDisable = false;
		// The question panel is rebuilt first; the three status updates below read the same
		// current record.
		getMatchedQuestionPanel();

		updateLastLearnTime();
		updateLevelAndDifficultyLine();
		updateRankAndProgress();
	}

	private void getMatchedQuestionPanel() {
		Krecord krecord = mLearnController.getItem();
		int kbaseId = KrecordModel.instance().kbaseIdOfKrecord(krecord);

		// A record without an id or knowledge base has no content to show, so a placeholder takes
		// the question view's place: the progress panel while it still needs downloading, and the
		// failed panel with its retry button in any other case.
		if (krecord.krecordId <= 0 || kbaseId <= 0) {
			LinearLayout container = (LinearLayout) findViewById(R.id.questionLayout);
			if (mCurQuestion != null) {
				container.removeView(mCurQuestion);
				mCurQuestion.setVisibility(View.GONE);
			}

			if (krecord.location == Krecord.KR_LOC_NEED_DOWNLOAD) {
				mProgressLayout.setVisibility(View.VISIBLE);
				// Both placeholders are removed before one is added, so the container never holds
				// two and a repeated call adds no duplicate.
				container.removeView(mProgressLayout);
				container.removeView(mFailedLayout);
				container.addView(mProgressLayout);
			}
			else {
				mFailedLayout.setVisibility(View.VISIBLE);
				container.removeView(mProgressLayout);
				container.removeView(mFailedLayout);
				container.addView(mFailedLayout);
				TextView view = (TextView) findViewById(R.id.downloadFailedTip);
				if (krecord.location == Krecord.KR_LOC_DOWNLOAD_FAILED) {
					view.setText(getResources().getString(
							R.string.learn_item_donwload_failed));
					m_retryDownloadButton.setVisibility(View.VISIBLE);
				}
				else {
					view.setText(getResources().getString(
							R.string.learn_item_donwload_failed));
					m_retryDownloadButton.setVisibility(View.VISIBLE);
				}
			}

			return;
		}

		// Attaches the view for the record's type and returns that type, which picks the extra
		// data below.
		int qType = initQuestionView(krecord);

		Kbase.TargetViewScheme viewScheme = KbaseModel.instance()
				.getTargetViewScheme(kbaseId, krecord.mem.level);

		Bundle additionArgs = new Bundle();

		if (viewScheme != null) {
			// q_as_a is true only when the scheme for this level has answer 1 and question 0.
			boolean qAsA = (viewScheme.answer == 1)
					&& (viewScheme.question == 0);
			additionArgs.putBoolean("q_as_a", qAsA);
		}

		switch (qType) {
		// Type 4 gets one record from siblings(1, true) and a single try.
		case 4: {
			List<Krecord> additionKrecords = mLearnController.siblings(1, true);
			additionArgs.putInt("maxTryTimes", 1);
			QuestionCreator.instance().resetQuestionWithData(mCurQuestion,
					krecord, additionKrecords, additionArgs);
		}
			break;

		// choice question: other items serve as distractors
		case 16: {
			// Three records are sampled and the user gets a single try.
			List<Krecord> randomKrecords = mLearnController.randomSampling(3);
			additionArgs.putInt("maxTryTimes", 1);
			QuestionCreator.instance().resetQuestionWithData(mCurQuestion,
					krecord, randomKrecords, additionArgs);
		}
			break;

		default:
			QuestionCreator.instance().resetQuestionWithData(mCurQuestion,
					krecord, null, additionArgs);
			break;
		}
		// The view can still be GONE after a placeholder was shown, so it is made visible again.
		if (mCurQuestion.getVisibility() != View.VISIBLE) {
			mCurQuestion.setVisibility(View.VISIBLE);
		}

		// Records at the reference location trigger the tip, which shows at most once.
		if (krecord.location == Krecord.KR_LOC_USEREF) {
			showUseRefTipDialog();
		}
	}

	private int qTypeFromKrecord(Krecord krecord) {
		// Starts from the record's own type, overridden to 16 whenever the knowledge base marks
		// this level as a choice question; the result then keys the view cache.
		int type = krecord.type;

		int kbaseId = KrecordModel.instance().kbaseIdOfKrecord(krecord);
		boolean isChoiceQuestion = KbaseModel.instance().isChoiceQuestion(
				kbaseId, krecord.mem.level, false);

		if (isChoiceQuestion) {
			type = 16;
		}
		return type;
	}

	private QuestionBase getQuestion(int type, int displayType) {
		QuestionBase question;

		// The cache key is only the type; displayType is used only when a new view is created, so
		// a later call with another displayType gets the cached view.
		if (mQuestions.containsKey(type)) {
			question = mQuestions.get(type);
		}
		else {
			question = QuestionCreator.instance()
					.CreateWithTypeAndDisplayType(this, type, displayType);
			mQuestions.put(type, question);
		}
		return question;
	}

	private int initQuestionView(Krecord krecord) {
		int qType = qTypeFromKrecord(krecord);
		QuestionBase curQuestion = getQuestion(qType, 2);
		LinearLayout container = (LinearLayout) findViewById(R.id.questionLayout);

		// Checked before the placeholders are removed, because removing them makes isShown false;
		// true means a placeholder replaced the current view earlier and the view must be added
		// back.
		boolean reAddQuestionView = mProgressLayout.isShown()
				|| mFailedLayout.isShown();

		mProgressLayout.setVisibility(View.GONE);
		container.removeView(mProgressLayout);
		container.removeView(mFailedLayout);

		// Only a change of type swaps the view and sets a new listener; a view reused for the next
		// item keeps the listener it already has.
		if (curQuestion != mCurQuestion) {
			if (mCurQuestion == null) {
				curQuestion.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				container.addView(curQuestion);
			}
			else {
				container.removeView(mCurQuestion);
				curQuestion.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				container.addView(curQuestion);
			}

			mCurQuestion = curQuestion;
			mCurQuestion.setQuestonListener(new QuestionBase.questonListener() {

				// Opens the detail screen for the current record when its book is known locally;
				// otherwise nothing happens.
				public void onPirctureClicked(QuestionBase q) {

					Krecord krecord = mLearnController.getItem();
					Book book = BookModel.instance().bookById(
							krecord.book_mongoId);

					if (book != null) {

						Intent intent = new Intent(
								"com.zensara.easyrote.intent.action.ShowKrecordDetail");

						intent.putExtra("pkid", book.pkid);
						intent.putExtra("book", book.mongoId);
						intent.putExtra("single", true);
						intent.putExtra("krecord", krecord.krecordId);
						startActivity(intent);
					}
				}

				// The answer buttons follow the question's own show and hide events, which keeps
				// mShowAnswer in step.
				public void onAnswerDidShown(QuestionBase q) {
					resetAnswerButton(true);
				}

				public void onAnswerDidHiden(QuestionBase q) {
					resetAnswerButton(false);
				}

				public void onQuestionManualInputFinish(QuestionBase q,
						int userAnswer, int rightAnswer, int tryTimes,
						int maxTryTimes) {
					// Ignored while input is locked. A correct answer grades 1 and a wrong one
					// grades 0; after a wrong answer, a pause_no of 0 or more sets mOpPass so the
					// answer display keeps the normal labels.
					if (!mOpDisable) {
						mOpDisable = true;
						int pass = 0;
						if (rightAnswer == userAnswer) {
							pass = 1;
							mOpPass = true;
						}
						else {
							UserPref userPref = UserModel.instance()
									.userPref();

							if (userPref.pause_no >= 0) {
								mOpPass = true;
							}
						}

						onKrecordLearned(pass);

					}
				}

				public void onQuestonManualRightOrWrong(QuestionBase q,
						boolean right) {

				}

				// When the question runs out of tries it moves on without grading through
				// onKrecordLearned.
				public void onAnswerMaxNum() {
					if (!mOpDisable) {
						if (mWaitManualNext > 0) {
							mWaitManualNext = 0;
						}
						moveNext();
					}
				}

				@Override
				public void onSpeakFailed() {
					showNoVoiceTip();					
				}
			});
		}
		else if (reAddQuestionView) {
			curQuestion.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			container.addView(curQuestion);

		}

		return qType;
	}

	// Called by the controller for each notification. NOTIFY_STARTED dismisses the wait dialog and
	// either reports an empty session or starts the timer, sets the title and shows the first
	// item; download results refresh the current item.
	public void update(Observable observable, Object data) {
		if (observable == mLearnController) {
			LearnNotify notifyObject = (LearnNotify) data;

			if (notifyObject.m_id == LearnController.NOTIFY_STARTED) {
				if (mWaitDlg != null) {
					mWaitDlg.dismiss();
					mWaitDlg = null;
				}

				// A session that starts with no items ends here with a message that closes the
				// screen.
				if (mLearnController.totalCount() == 0) {
					onNoLearnedItem();
				}
				else {
					mLearnTimerController.start();
					updateTitle();
					moveNext();
					mLearnFinished = false;
				}

			}
			else if (notifyObject.m_id == LearnController.NOTIFY_USE_REFID) {
				showUseRefTipDialog();
			}
			else if (notifyObject.m_id == LearnController.NOTIFY_FINISH) {
				onLearnFinished();
			}
			else if (notifyObject.m_id == LearnController.NOTIFY_FINISH_NODATA) {
				if (mWaitDlg != null) {
					mWaitDlg.dismiss();
					mWaitDlg = null;
				}

				onNoLearnedItem();
			}
			else if (notifyObject.m_id == LearnController.NOTIFY_KBASECHANGED) {
				onKbaseChanged();
			}
			else if (notifyObject.m_id == LearnController.NOTIFY_BOOKCHANGED) {
				updateTitle();
			}
			else if (notifyObject.m_id == LearnController.NOTIFY_KRECORD_DOWNLOADED) {
				updateItem();
			}
			else if (notifyObject.m_id == LearnController.NOTIFY_KRECORD_DOWNLOAD_FAILED) {
				updateItem();
			}
		}
	}

	private void bindListener() {
		// Button
		Button btn = (Button) findViewById(R.id.btnAnswer);
		btn.setOnClickListener(this);
		btn.setLongClickable(true);
		btn.setOnTouchListener(mLytAnimal);

		btn = (Button) findViewById(R.id.vbtnAnswer);
		btn.setOnClickListener(this);
		btn.setLongClickable(true);
		btn.setOnTouchListener(mLytAnimal);

		btn = (Button) findViewById(R.id.btnPass);
		btn.setOnClickListener(this);
		btn.setLongClickable(true);
		btn.setOnTouchListener(mLytAnimal);
		btn = (Button) findViewById(R.id.vbtnPass);
		btn.setOnClickListener(this);
		btn.setLongClickable(true);
		btn.setOnTouchListener(mLytAnimal);

		btn = (Button) findViewById(R.id.btnFail);
		btn.setOnClickListener(this);
		btn.setLongClickable(true);
		btn.setOnTouchListener(mLytAnimal);
		btn = (Button) findViewById(R.id.vbtnFail);
		btn.setOnClickListener(this);
		btn.setLongClickable(true);
		btn.setOnTouchListener(mLytAnimal);

		btn = (Button) findViewById(R.id.btnSkip);
		btn.setOnClickListener(this);
		btn.setLongClickable(true);
		btn.setOnTouchListener(mLytAnimal);
		btn = (Button) findViewById(R.id.vbtnSkip);
		btn.setOnClickListener(this);
		btn.setLongClickable(true);
		btn.setOnTouchListener(mLytAnimal);

		btn = (Button) findViewById(R.id.btnMenu);
		btn.setOnClickListener(this);
		btn.setLongClickable(true);
		btn.setOnTouchListener(mLytAnimal);
		btn = (Button) findViewById(R.id.vbtnMenu);
		btn.setOnClickListener(this);
		btn.setLongClickable(true);
		btn.setOnTouchListener(mLytAnimal);

		btn = (Button) findViewById(R.id.btnPosition);
		btn.setOnClickListener(this);
		btn.setLongClickable(true);
		btn.setOnTouchListener(mLytAnimal);
		btn = (Button) findViewById(R.id.vbtnPosition);
		btn.setOnClickListener(this);
		btn.setLongClickable(true);
		btn.setOnTouchListener(mLytAnimal);

		btn = (Button) findViewById(R.id.finishLearn);
		btn.setOnClickListener(this);
		btn.setLongClickable(true);
		btn.setOnTouchListener(mLytAnimal);

		LinearLayout ll = (LinearLayout) findViewById(R.id.markContainer);
		TextView tvMark = (TextView) findViewById(R.id.mark_title);

		// The rank label, the mark title and its container all open the note menu from onClick.
		mLearnRank.setOnClickListener(this);
		tvMark.setOnClickListener(this);
		ll.setOnClickListener(this);

		if (mCloudView != null) {
			mCloudView.setCloudListener(new CloudView.cloudViewListener() {

				public void onItemClicked(int index) {
					moveTo(index);
				}

			});
		}
	}

	// Sets labels and backgrounds for the answer state. With the answer shown and a manual step
	// pending, pass reads known and fail reads next; with no step pending they read right and
	// wrong. If mOpPass was set, it is cleared instead and those labels stay as they are. Hiding
	// the answer restores pass, fail and show answer.
	private void resetAnswerButton(boolean showAnswer) {
		mShowAnswer = showAnswer;

		Button btn = (Button) findViewById(R.id.btnAnswer);
		Button vbtn = (Button) findViewById(R.id.vbtnAnswer);

		if (mShowAnswer) {
			if (DeviceInfo.isTabletPC()) {
				btn.setBackgroundResource(R.drawable.learn_ycda_2x);
				vbtn.setBackgroundResource(R.drawable.learn_ycda_2x);
			}
			else {
				btn.setBackgroundResource(R.drawable.learn_ycda);
				vbtn.setBackgroundResource(R.drawable.learn_ycda);
			}
			btn.setText(getResources().getString(R.string.learn_hide_answer));
			vbtn.setText(getResources().getString(R.string.learn_hide_answer));
			// A value above 1 means the answer is being shown again during the same wait, so the
			// pending step ends.
			if (mWaitManualNext > 1) {
				mWaitManualNext = 0;
			}

			if (!mOpPass) {
				Button btn1 = (Button) findViewById(R.id.btnPass);
				btn1.setText(getResources().getString(
						mWaitManualNext > 0 ? R.string.learn_known
								: R.string.learn_right));
				Button vbtn1 = (Button) findViewById(R.id.vbtnPass);
				vbtn1.setText(getResources().getString(
						mWaitManualNext > 0 ? R.string.learn_known
								: R.string.learn_right));
				btn = (Button) findViewById(R.id.btnFail);
				vbtn = (Button) findViewById(R.id.vbtnFail);
				if (mWaitManualNext > 0) {
					btn.setText(getResources()
							.getString(R.string.learn_next));
					vbtn.setText(getResources().getString(
							R.string.learn_next));

					if (DeviceInfo.isTabletPC()) {
						btn.setBackgroundResource(R.drawable.learn_xyg_2x);
						vbtn.setBackgroundResource(R.drawable.learn_xyg_2x);
					}
					else {
						btn.setBackgroundResource(R.drawable.learn_xyg);
						vbtn.setBackgroundResource(R.drawable.learn_xyg);
					}
				}
				else {
					btn.setText(getResources()
							.getString(R.string.learn_wrong));
					vbtn.setText(getResources().getString(
							R.string.learn_wrong));
					if (DeviceInfo.isTabletPC()) {
						btn.setBackgroundResource(R.drawable.learn_bzd_2x);
						vbtn.setBackgroundResource(R.drawable.learn_bzd_2x);
					}
					else {
						btn.setBackgroundResource(R.drawable.learn_bzd);
						vbtn.setBackgroundResource(R.drawable.learn_bzd);
					}
				}
			}
			else {
				mOpPass = false;
			}

			// Moves a fresh wait from 1 to 2, so the next showing of the answer clears it.
			if (mWaitManualNext > 0) {
				mWaitManualNext += 1;
			}
		}
		else {
			if (DeviceInfo.isTabletPC()) {
				btn.setBackgroundResource(R.drawable.learn_xsda_2x);
				vbtn.setBackgroundResource(R.drawable.learn_xsda_2x);
			}
			else {
				btn.setBackgroundResource(R.drawable.learn_xsda);
				vbtn.setBackgroundResource(R.drawable.learn_xsda);
			}
			btn.setText(getResources().getString(R.string.learn_show_answer));
			vbtn.setText(getResources().getString(R.string.learn_show_answer));
			Button btn1 = (Button) findViewById(R.id.btnPass);
			btn1.setText(getResources().getString(R.string.learn_pass));
			Button vbtn1 = (Button) findViewById(R.id.vbtnPass);
			vbtn1.setText(getResources().getString(R.string.learn_pass));
			btn = (Button) findViewById(R.id.btnFail);
			btn.setText(getResources().getString(R.string.learn_fail));
			vbtn = (Button) findViewById(R.id.vbtnFail);
			vbtn.setText(getResources().getString(R.string.learn_fail));
			if (DeviceInfo.isTabletPC()) {
				vbtn.setBackgroundResource(R.drawable.learn_bzd_2x);
				btn.setBackgroundResource(R.drawable.learn_bzd_2x);
			}
			else {
				vbtn.setBackgroundResource(R.drawable.learn_bzd);
				btn.setBackgroundResource(R.drawable.learn_bzd);
			}
		}
	}

	private void onTagAnswer() {
		// Toggles the answer with notes hidden.
		showAnswer(mShowAnswer ? false : true, false);
	}

	// action: 1 = known, 0 = not known, -1 = skipped, 2 = marked
	private void onKrecordLearned(int action) {
		// With a manual step pending, the press only confirms: it records -2 and moves on.
		// Otherwise the action is recorded with the elapsed time. After the session has ended, the
		// answer is shown and progress refreshed without moving; before that, the pause preference
		// decides the next step.
		mCurAction = action;
		if (mWaitManualNext > 0) {
			mLearnController.learnAs(-2,
					mLearnTimerController.pressTimer());
			mWaitManualNext = 0;
			moveNext();
		}
		else {
			int elapsed = mLearnTimerController.pressTimer();
			mLearnController.learnAs(action, elapsed);

			if (mLearnFinished) {
				if (action != -1 && !mShowAnswer) {
					mShowSimpleNotes = action != 0;
					showAnswer(true, mShowSimpleNotes);
				}
				updateRankAndProgress();
			}
			else {
				int delayTime = 0;
				// A skip, or an answer already on screen, leaves the delay at 0, so the screen
				// moves on at once.
				if (action != -1 && !mShowAnswer
						&& mWaitManualNext == 0) {

					// pause_no applies to a wrong answer and pause_yes to the other actions. A
					// value of 0 becomes 50 ms and values above 250 lose 250 ms, so 1000 gives 750
					// ms while 200 stays 200; negative values mean wait for the user.
					UserPref userPref = UserModel.instance().userPref();
					if (action == 0) {
						delayTime = userPref.pause_no;
					}
					else {
						delayTime = userPref.pause_yes;
					}

					if (delayTime == 0) {
						delayTime = 50;
					}
					else if (delayTime > 250) {
						delayTime -= 250;
					}
				}

				// positive: show the answer then move on; zero: move on now;
				// negative: show the answer and wait for the user
				if (delayTime > 0) {
					mWaitManualNext = 0;
					mShowSimpleNotes = action != 0;
					showAnswer(true, mShowSimpleNotes);

					// A one-shot timer: its task posts MOVE_NEXT to the main thread and cancels
					// the timer so its thread ends. mOpDisable stays true until the next item
					// appears.
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {

						@Override
						public void run() {
							Message msg = new Message();
							msg.what = MOVE_NEXT;
							mHandler.sendMessage(msg);
							timer.cancel();
						}

					}, delayTime);
				}
				else if (delayTime == 0) {
					mWaitManualNext = 0;
					mOpDisable = false;
					moveNext();
				}
				else {
					// Input is reopened so the next pass or fail press can confirm the move.
					mWaitManualNext = 1;
					mShowSimpleNotes = action != 0;
					mOpDisable = false;
					showAnswer(true, mShowSimpleNotes);
				}
			}

		}
	}

	private void onMarkAs(int rank) {
		mMarkLayout.setVisibility(View.GONE);
		// A rank change the controller accepts counts as action 2; otherwise input is simply
		// reopened.
		if (mLearnController.markAs(rank)) {
			onKrecordLearned(2);
		}
		else {
			mOpDisable = false;
		}
	}

	private void onNoLearnedItem() {
		// Locks input, marks the session finished and stops the timer before showing the message;
		// its button stops the controller and closes the screen.
		mOpDisable = true;
		mLearnFinished = true;
		mLearnTimerController.stop();

		String message = getResources().getString(R.string.no_need_learn_message);
		ViewUtil.showAlert(message, this, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				mLearnController.stop();
				finish();
			}

		}, ErAlertDialog.Icon.Information);
	}

	private void onLearnFinished() {
		mOpDisable = true;
		mLearnFinished = true;
		mLearnTimerController.stop();

		int delayTime = 0;
		// The pause before the end prompt is pause_yes, or 300 ms when that is 0, and none when
		// the last action was a skip. The posted message makes timeoutOfLearnFinished run on the
		// main thread.
		if (mCurAction != -1) {
			UserPref userPref = UserModel.instance().userPref();
			delayTime = userPref.pause_yes;
			if (delayTime == 0) {
				delayTime = 300;
			}
		}

		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				Message msg = new Message();
				msg.what = TIME_OUT_ONFINISHED;
				mHandler.sendMessage(msg);
				timer.cancel();
			}
		}, delayTime);
	}

	private void timeoutOfLearnFinished() {
		// With nothing left, the session closes after the message. With more items, option 2 asks
		// first (button 0 continues, any other closes) and other options continue at once.
		if (!mLearnController.hasMore()) {
			String message = getResources().getString(R.string.learn_finish_message);

			ViewUtil.showAlert(message, this,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							mLearnController.stop();
							finish();

						}

					}, ErAlertDialog.Icon.Information);
		}
		else {
			if (mLearnOption == 2) {
				String message = getResources().getString(R.string.learn_finish_and_continue_message);

				ViewUtil.showAlert(message, this,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								if (which == 0) {
									mLearnController.continueStudy();
								}
								else {
									mLearnController.stop();
									finish();
								}
							}

						}, ErAlertDialog.Icon.Question);
			}
			else {
				mLearnController.continueStudy();
			}
		}
	}

	private void onKbaseChanged() {
		// The note menu is created on first use and added to the mark layout; later calls only
		// load the current record and its noted state.
		if (mNoteMenuView == null) {
			mNoteMenuView = new NoteListMenuView(this);
			mNoteMenuView.setNotepadListener(this);
			mMarkLayout.addView(mNoteMenuView);
			mNoteMenuView.resetFlatLayout(mMarkLayout, true);
		}

		Krecord krecord = mLearnController.getItem();
		if (krecord != null) {
			mNoteMenuView.setKrecord(krecord);
			mNoteMenuView.resetLayout(NoteListMenuView.NOTEMENU_LAYOUT_ITEM,
					NoteKrecordModel.instance().isNoted(krecord.mongoId));
		}
	}

	private void showAnswer(boolean showAnswer, boolean showNotes) {
		if (mCurQuestion != null) {
			mCurQuestion.showAnswer(showAnswer, showNotes, true);
		}
	}

	public void onClick(View v) {
		// Clicks within 250 ms of the last accepted click are dropped, and nothing reacts while
		// input is locked.
		long now = System.currentTimeMillis();
		if ((now - mLastClickTime) < 250) {
			return;
		}
		mLastClickTime = now;
		if (!mOpDisable) {
			switch (v.getId()) {
			case R.id.markContainer:
			case R.id.mark_title:
			case R.id.learnRank:
				// Set only for this call, so onMenuButtonClicked places the menu beside the mark
				// title.
				mOnClickButton = true;
				onMenuButtonClicked();
				mOnClickButton = false;
				break;
			case R.id.finishLearn:
				if (!mOpDisable) {
					// Locks input while the confirm dialog is open; the dialog's listener reopens
					// it.
					mOpDisable = true;
					mMarkLayout.setVisibility(View.GONE);
					onFinishButtonClicked();
				}
				break;
			case R.id.vbtnAnswer:
			case R.id.btnAnswer:
				onTagAnswer();
				mMarkLayout.setVisibility(View.GONE);
				break;
			case R.id.vbtnPass:
			case R.id.btnPass:
				if (!mOpDisable) {
					mOpDisable = true;
					// mOpPass keeps the normal labels when the answer is then displayed.
					mOpPass = true;
					onKrecordLearned(1);
					mMarkLayout.setVisibility(View.GONE);
				}
				break;
			case R.id.vbtnFail:
			case R.id.btnFail:
				if (!mOpDisable) {
					mOpDisable = true;
					onKrecordLearned(0);
					mMarkLayout.setVisibility(View.GONE);
				}
				break;
			case R.id.vbtnMenu:
			case R.id.btnMenu:
				onMenuButtonClicked();
				break;
			case R.id.vbtnSkip:
			case R.id.btnSkip:
				if (!mOpDisable) {
					mOpDisable = true;
					onKrecordLearned(-1);
					mMarkLayout.setVisibility(View.GONE);

				}
				break;

			case R.id.vbtnPosition:
			case R.id.btnPosition:
				mMarkLayout.setVisibility(View.GONE);
				// Steps the layout mode down through 3, 2, 1, 0 and round again: 0 becomes 4, then
				// (4 - 1) % 4 = 3, while 1 gives 0. The new mode is saved and applied.
				if (mLytAnimal.mLayoutMode == 0)
					mLytAnimal.mLayoutMode = 4;
				mLytAnimal.mLayoutMode = (mLytAnimal.mLayoutMode - 1) % 4;
				Pref.instance().setLearnLayoutMode(mLytAnimal.mLayoutMode);
				mLytAnimal.layoutLearnArea();
				break;

			default:
				break;
			}
		}
	}

	private void onMenuButtonClicked() {
		// Toggles the mark layout. When opening it, its rules and margins are rewritten for the
		// current toolbar position: beside the mark title for header clicks, or near the menu
		// button otherwise.
		if (mMarkLayout.getVisibility() != View.GONE) {
			mMarkLayout.setVisibility(View.GONE);
		}
		else if (mMarkLayout.getVisibility() == View.GONE) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMarkLayout
					.getLayoutParams();
			int width = mMarkLayout.getWidth();
			if (width <= 0) {
				width = UnitConverter.dip2px(this, 240);
			}

			int height = mMarkLayout.getHeight();
			if (height <= 0) {
				height = UnitConverter.dip2px(this, 148);
			}

			int nLeft = 0, nTop = 0;

			// Alignment rules are cleared first because the same params object is reused each time
			// the menu opens.
			params.addRule(RelativeLayout.ALIGN_LEFT, 0);
			params.addRule(RelativeLayout.ALIGN_TOP, 0);
			if (mOnClickButton) {

				if (mLytAnimal.mLayoutMode == AnimationLayout.POSITION_RIGHT) {
					params.addRule(RelativeLayout.RIGHT_OF,
							R.id.ToolButtonsVLayout);
					params.addRule(RelativeLayout.LEFT_OF, 0);
				}
				else if (mLytAnimal.mLayoutMode == AnimationLayout.POSITION_LEFT) {
					params.addRule(RelativeLayout.LEFT_OF, 0);
					params.addRule(RelativeLayout.RIGHT_OF, 0);
					params.addRule(RelativeLayout.ALIGN_LEFT);
				}
				else if (mLytAnimal.mLayoutMode == AnimationLayout.POSITION_BOTTOM) {
					params.addRule(RelativeLayout.BELOW,
							R.id.ToolButtonsHLayout);
					params.addRule(RelativeLayout.ABOVE, 0);
				}
				else if (mLytAnimal.mLayoutMode == AnimationLayout.POSITION_TOP) {
					params.addRule(RelativeLayout.BELOW, 0);
					params.addRule(RelativeLayout.ABOVE, 0);
					params.addRule(RelativeLayout.ALIGN_TOP);
				}
				TextView tvMark = (TextView) findViewById(R.id.mark_title);
				nLeft = tvMark.getLeft();
				nTop = UnitConverter.dip2px(this, 40);
				params.topMargin = nTop;
				params.leftMargin = nLeft;
			}
			else {
				if (mLytAnimal.mLayoutMode == AnimationLayout.POSITION_BOTTOM) {
					params.addRule(RelativeLayout.BELOW,
							R.id.ToolButtonsHLayout);
					params.addRule(RelativeLayout.ABOVE, 0);
					Button btn = (Button) findViewById(R.id.btnMenu);
					nLeft = btn.getLeft();
					nTop = -(DeviceInfo.isTabletPC() ? 0 : 10);
					params.topMargin = nTop;
					params.leftMargin = nLeft - 150;
				}
				else if (mLytAnimal.mLayoutMode == AnimationLayout.POSITION_TOP) {
					params.addRule(RelativeLayout.BELOW, 0);
					params.addRule(RelativeLayout.ABOVE,
							R.id.ToolButtonsHLayout);
					Button btn = (Button) findViewById(R.id.btnMenu);
					nLeft = btn.getLeft();
					params.leftMargin = nLeft - 150;

				}
				else if (mLytAnimal.mLayoutMode == AnimationLayout.POSITION_LEFT) {
					params.addRule(RelativeLayout.LEFT_OF,
							R.id.ToolButtonsVLayout);
					params.addRule(RelativeLayout.RIGHT_OF, 0);
					Button vbtn = (Button) findViewById(R.id.vbtnMenu);
					nTop = vbtn.getTop();
					params.leftMargin = 0;
					params.topMargin = nTop - 20;
				}
				else {
					params.addRule(RelativeLayout.RIGHT_OF,
							R.id.ToolButtonsVLayout);
					params.addRule(RelativeLayout.LEFT_OF, 0);
					Button vbtn = (Button) findViewById(R.id.vbtnMenu);
					nTop = vbtn.getTop();
					params.leftMargin = 0;
					params.topMargin = nTop - 20;

				}
			}

			// After positioning, the layout is shown and the menu content is refreshed for the
			// current record.
			mMarkLayout.setVisibility(View.VISIBLE);
			mNoteMenuView.resetFlatLayout(mMarkLayout, true);
			onKbaseChanged();
		}

	}

	private void onFinishButtonClicked() {
		String message = getResources().getString(R.string.learn_end_message);
		// The count is the items neither passed nor skipped.
		String msg = String.format(message, mLearnController.totalCount()
				- mLearnController.passedCount() - mLearnController.skipCount());

		ViewUtil.showAlert("", msg, this, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Any button reopens input; only button 0 stops the session and closes the screen.
				mOpDisable = false;

				if (which == 0) {
					mLearnController.stop();
					finish();
				}
			}

		}, ErAlertDialog.Icon.Question);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation instead of closing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onFinishButtonClicked();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

	}

	public boolean onContextItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The item timer resumes only in a running session; onPause stops it.
		if (!mLearnFinished) {
			mLearnTimerController.resume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels speech when the screen goes to the background.
		Speaker.instance().cancel();
		mLearnTimerController.stop();
	}

	public void onSyncFinish(int result) {
		// Only acts if the activation dialog was shown: once the user is activated the session is
		// started, otherwise the dialog is shown again.
		if (mActivateDlg != null) {
			if (UserModel.instance().activated()) {
				mActivateDlg = null;
				try {
					start();
				}
				catch (Exception e) {

				}
			}
			else {
				showActivateDlg();
			}
		}
	}

	@Override
	public void onMenuButtonClicked(View v, Handler h, Krecord k) {
	}

	@Override
	public void onButtonClicked(int buttonId) {
		switch (buttonId) {

		case R.id.layout_notepad_quit:
		case R.id.note_btn_quits:
			mMarkLayout.setVisibility(View.GONE);
			break;

		case R.id.note_btn_learned:
		case R.id.note_btn_learning:
		case R.id.note_btn_finished:
		case R.id.note_btn_finishing:
		case R.id.note_btn_ignore: {
			// Each rank button carries its rank in its tag; mOpPass keeps the normal labels for
			// the answer display that grading may bring.
			mOpPass = true;
			ImageTextButton btn = (ImageTextButton) findViewById(buttonId);
			int rank = (Integer) btn.getTag();
			onMarkAs(rank);
		}
			break;

		case R.id.note_btn_addnote: {
			Krecord krecord = mLearnController.getItem();

			// Adding a note needs a real record id; a result of -1 shows an error.
			if (krecord.krecordId > 0) {
				if (NoteKrecordModel.instance().addNote(krecord) == -1) {
					String message = getResources().getString(
							R.string.remove_error_tip_1);
					ViewUtil.showAlert(message, this, null, ErAlertDialog.Icon.Information);
				}
			}
			mOpDisable = false;
			mMarkLayout.setVisibility(View.GONE);
			break;
		}

		case R.id.note_btn_removenote: {

			Krecord krecord = mLearnController.getItem();
			NoteKrecordModel.instance().removeNote(krecord.mongoId);
			mOpDisable = false;
			mMarkLayout.setVisibility(View.GONE);
			break;
		}
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Each finished animation refreshes the current item.
		updateItem();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Any touch closes the open note menu before the gesture is handled.
		if (mMarkLayout.isShown()) {
			mMarkLayout.setVisibility(View.GONE);
		}

		return mGestureDetector.onTouchEvent(event);

	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true claims the gesture, so the detector receives the rest of it and onFling
		// can fire.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A left swipe of more than 30 px at over 100 px/s acts as the skip button, so it goes
		// through the same debounce and lock checks.
		if (e1.getX() - e2.getX() > 30 && Math.abs(velocityX) > 100) {

			View v = findViewById(R.id.btnSkip);
			onClick(v);
		}

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	private void showUseRefTipDialog() {
		// Shown at most once per activity and only while the preference allows it; checking the
		// box stores that it should not show again.
		if (Pref.instance().showUseRefIdTip() && !m_showUseRefDlg) {

			m_showUseRefDlg = true;
			String message = getResources().getString(
					R.string.learn_item_use_refid);
			String checkTip = getResources()
					.getString(R.string.never_show_tip);

			ErPromptDlg promptDlg = new ErPromptDlg(this, message,
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {

						}
					}, false);

			promptDlg.setCheckBox(checkTip,
					new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							Pref.instance().setShowUseRefIdTip(!isChecked);
						}
					});
		}
	}
	
	private void showNoVoiceTip() {
		// Shown at most once per activity, only when offline and while the preference allows it;
		// the checkbox turns the tip off for later sessions.
		if (m_showNoViceTip) {
			return;
		}
		if (SessionController.instance().isOnline()) {
			return;
		}
		if (!Pref.instance().showNoVoiceTip()) {
			return;
		}

		m_showNoViceTip = true;

		String message = getResources().getString(R.string.learn_item_no_voice);
		String checkTip = getResources()
				.getString(R.string.never_show_tip);

		ErPromptDlg promptDlg = new ErPromptDlg(this, message,
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

					}
				}, false);

		promptDlg.setCheckBox(checkTip,
				new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Pref.instance().setShowNoVoiceTip(!isChecked);
					}
				});
	}
}
