/*
 * Shows a reminder icon, a tip and the study/review counts taken from the shared ReminderModel,
 * and swings the icon while anything is due. onFinishInflate wires the clicks, loads both
 * animations and asks the model to load. onLoadFinished then fills the view through setStudyReview
 * and tells an optional OnLoadFinishedListener. Tapping the icon or the text row opens a
 * ReminderDialog when work is due, and the animation callbacks chain the left and right animations
 * into a repeating swing with a pause.
 */
package com.zensara.view.customview;

import android.app.NotificationManager;
import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.easyrote.R;
import com.zensara.model.reminder.ReminderModel;
import com.zensara.pref.Pref;
import com.zensara.util.view.ViewUtil;

public class ReminderView extends LinearLayout implements ReminderModel.OnLoadListener, Animation.AnimationListener {
	private ReminderModel reminderModel;
	private int needStudyCount = 0;
	private int needReviewCount = 0;
	private Animation leftAnimation;
	private Animation rightAnimation;
	private int animationIndex = 0;
	private Context m_context;
	/**
	 * Fixed id used by removeNotify; only a notification posted under this same id is cancelled.
	 */
	private static int notifyId = 12348765;
	private OnLoadFinishedListener listener;

	public static interface OnLoadFinishedListener {
		void onRemindViewLoadFinished();
	}

	public ReminderView(Context context) {
		super(context, null);
		m_context = context;
	}

	public ReminderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.reminder, this, true);
		m_context = context;
	}

	/**
	 * Reads both counts from the model and picks one of three states. Type 0 gives the coffee icon
	 * and the first tip. Type -1, or no learning and no review, gives the coffee icon and the
	 * second tip. Anything else shows the remind icon, the third tip and the counts as
	 * "(study/review)" in two colors, so 12 and 5 show "(12/5)".
	 */
	public void setStudyReview() {
		needStudyCount = reminderModel.totallearnCount();
		needReviewCount = reminderModel.totalreviewCount();

		ImageView img = (ImageView) findViewById(R.id.reminder_icon);
		TextView tipView = (TextView) findViewById(R.id.reminder_tip);
		TextView numberView = (TextView) findViewById(R.id.reminder_number);
		if (reminderModel.reminderType() == 0) {
			img.setBackgroundResource(R.drawable.coffee);
			tipView.setText(R.string.reminder_tip_text1);
			numberView.setText("");
		} else if (reminderModel.reminderType() == -1
				|| (needStudyCount == 0 && needReviewCount == 0)) {
			img.setBackgroundResource(R.drawable.coffee);
			tipView.setText(R.string.reminder_tip_text2);
			numberView.setText("");
		} else {
			img.setBackgroundResource(R.drawable.remind);
			tipView.setText(R.string.reminder_tip_text3);
			String html = String.format(
					"&nbsp;(<font color=#55B0B0>%d</font>/<font color=#C26767>%d</font>)",
					needStudyCount, needReviewCount);
			numberView.setText(Html.fromHtml(html));
		}

		// Resets the index so onAnimationEnd begins a fresh swing cycle. The icon animates
		// whenever either count is positive, even in the type 0 state.
		animationIndex = 0;
		if (needStudyCount <= 0 && needReviewCount <= 0) {
			img.clearAnimation();
		} else {
			img.startAnimation(leftAnimation);
		}
	}

	/**
	 * Opens the learn/review dialog, filled from the model's kbase info, only when either count is
	 * positive.
	 */
	void onShowReminderDialog() {
		if (needStudyCount > 0 || needReviewCount > 0) {
			ReminderDialog dialog = new ReminderDialog(m_context);
			dialog.setLearnReviewInfo(reminderModel.kbaseLearnReviewInfo());
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.show();
		} else {
			if ((needStudyCount > 0 || needReviewCount > 0)
					&& reminderModel.reminderType() == 1) {
				String message = getResources().getString(
						R.string.reminder_learn_onweb);
				ViewUtil.showAlert(message, this.getContext(), null,
						ErAlertDialog.Icon.Information);
			}
		}

	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		ImageView img = (ImageView) findViewById(R.id.reminder_icon);
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onShowReminderDialog();
			}
		});
		LinearLayout subLayout = (LinearLayout) findViewById(R.id.reminder_sublayout);
		subLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onShowReminderDialog();
			}
		});

		// Both animations must exist and report to this view before load() is called, because the
		// load callback runs setStudyReview, which starts leftAnimation.
		leftAnimation = AnimationUtils.loadAnimation(m_context,
				R.anim.remind_left);
		rightAnimation = AnimationUtils.loadAnimation(m_context,
				R.anim.remind_right);

		leftAnimation.setAnimationListener(this);
		rightAnimation.setAnimationListener(this);

		reminderModel = ReminderModel.instance();
		reminderModel.setListener(this);
		reminderModel.load();
	}

	@Override
	public void onLoadFinished(int error) {
		setStudyReview();
		if (listener != null) {
			listener.onRemindViewLoadFinished();
		}
	}

	/**
	 * Chooses the next animation by the parity of animationIndex: odd plays rightAnimation, even
	 * plays leftAnimation. Starting from 0, the icon swings left and right four times. When the
	 * index reaches 8 it wraps to 0 and the next left swing waits a 3000 ms start offset, which
	 * the following even step sets back to 0.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		ImageView img = (ImageView) findViewById(R.id.reminder_icon);
		animationIndex++;
		if (animationIndex % 2 == 0) {
			if (animationIndex > 6) {
				animationIndex = 0;
				leftAnimation.setStartOffset(3000);
			} else {
				leftAnimation.setStartOffset(0);
			}
			img.startAnimation(leftAnimation);
		} else {
			img.startAnimation(rightAnimation);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onDataChanged() {
		if (Pref.instance().isProgramFront()) {
		}

	}

	/**
	 * Cancels the notification posted under notifyId, using the context stored at construction.
	 */
	public void removeNotify() {
		NotificationManager nm = (NotificationManager) m_context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(notifyId);
	}

	public OnLoadFinishedListener getLoadFinishedListener() {
		return listener;
	}

	public void setOnLoadFinishedListener(OnLoadFinishedListener listener) {
		this.listener = listener;
	}

}
