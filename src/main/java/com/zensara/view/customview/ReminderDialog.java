/*
 * Extends MyDialogFrame but, after super.onCreate, replaces its content with the reminder_prompt
 * layout through the skin helper. It adds one row per KbaseLearnReviewInfo, with the kbase name,
 * study and review buttons, and a summary line. Each button stores its launch data as a
 * comma-joined string tag. The click parses that tag back into LearnActivity extras, starts the
 * activity and dismisses the dialog. setLearnReviewInfo must be called before the dialog is
 * created, because onCreate reads the list without a null check.
 */
package com.zensara.view.customview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.easyrote.LearnActivity;
import com.zensara.easyrote.R;
import com.zensara.model.books.BookModel;
import com.zensara.model.reminder.KbaseLearnReviewInfo;
import com.zensara.util.device.DeviceInfo;
import com.zensara.view.skin.ErSkinContext;

import java.util.List;

public class ReminderDialog extends MyDialogFrame {

	Context m_context;
	List<KbaseLearnReviewInfo> m_LearnReviewInfo;

	public ReminderDialog(Context context) {
		super(context);
		m_context = context;
	}

	public void setLearnReviewInfo(List<KbaseLearnReviewInfo> info) {
		m_LearnReviewInfo = info;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ErSkinContext.setContentViewEx(this, R.layout.reminder_prompt);
		
		Button btnClose = (Button) findViewById(R.id.btn_reminderclose);

		LinearLayout lyContain = (LinearLayout) findViewById(R.id.reminder_contain);
		LinearLayout lyRoot = (LinearLayout) findViewById(R.id.ly_reminder_root);

		int screenWidth = DeviceInfo.getScreenWidth();
		// The root is made at least as wide as the screen minus 10 pixels.
		lyRoot.setMinimumWidth(screenWidth - 10);

		
		int nListSize = m_LearnReviewInfo.size();
		if (nListSize > 0) {
			for (int i = 0; i < nListSize; i++) {
				final KbaseLearnReviewInfo item = m_LearnReviewInfo.get(i);
				LayoutInflater inflater = LayoutInflater.from(m_context);

				// The row is inflated without a parent, so its XML root layout attributes are
				// dropped and addView gives it default LinearLayout params.
				View vwItemRoot = inflater.inflate(R.layout.reminder_prompt_item, null);
				lyContain.addView(vwItemRoot);

				TextView nameText = (TextView) vwItemRoot.findViewById(R.id.tv_kbasename);
				nameText.setText(item.kbaseName);

				boolean bCnt = false;
				String strReminderSummary = "";

				Button studyButton = (Button) vwItemRoot.findViewById(R.id.btn_reminder_study);
				// tag holds "kbaseId,count,bookId"
				if (item.learnCount > 0 || item.time > 0) {
					bCnt = true;

					String learnFormat = m_context.getResources().getString(R.string.reminder_learn);
					if (item.learnCount > 0)
						strReminderSummary = String.format(learnFormat, item.learnCount);

					// For example, the tag is "12,0,abc" for kbase 12, learn count 0 and book abc.
					studyButton.setTag(item.kbaseId + "," + item.learnCount + "," + item.bookId);
					studyButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String[] values = ((String) v.getTag()).split(",");
							if (values.length >= 2) {
								Intent intent = new Intent(m_context, LearnActivity.class);
								Bundle bl = new Bundle();

								bl.putInt("option", 2);
								int count = Integer.parseInt(values[1]);
								// A study row shown only because of remaining time has count 0,
								// which becomes 30 here.
								if (count <= 0)
									count = 30;
								bl.putInt("learnCount", count);
								bl.putString("bookMongoId",
										values.length == 3 ? values[2] : "");
								bl.putInt("kbaseId", Integer.parseInt(values[0]));
								intent.putExtras(bl);
								m_context.startActivity(intent);
								ReminderDialog.this.dismiss();
							}
						}
					});
				} else {
					studyButton.setVisibility(View.GONE);
				}

				Button reviewButton = (Button) vwItemRoot.findViewById(R.id.btn_reminder_review);
				if (item.reviewCount > 0) {
					bCnt = true;

					final String reviewFormat = m_context.getResources().getString(
							R.string.reminder_review);
					// A comma resource separates the learn and review parts when both are present.
					if (strReminderSummary.length() > 0)
						strReminderSummary += m_context.getResources().getString(
								R.string.other_sign_comma);
					strReminderSummary += String.format(reviewFormat, item.reviewCount);

					// The book id is kept only for note books. Otherwise the trailing comma splits
					// away and the review opens with an empty bookMongoId.
					if (BookModel.instance().isNoteBook(item.bookId))
						reviewButton.setTag(item.kbaseId + "," + item.reviewCount + ","
								+ item.bookId);
					else
						reviewButton.setTag(item.kbaseId + "," + item.reviewCount + ",");

					reviewButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String[] values = ((String) v.getTag()).split(",");
							if (values.length >= 2) {
								Intent intent = new Intent(m_context, LearnActivity.class);
								Bundle bl = new Bundle();

								bl.putInt("option", 3);
								bl.putInt("reviewCount", Integer.parseInt(values[1]));
								bl.putString("bookMongoId", values.length > 2 ? values[2] : "");
								bl.putInt("kbaseId", Integer.parseInt(values[0]));
								bl.putInt("reviewMode", 1);
								intent.putExtras(bl);
								m_context.startActivity(intent);
								ReminderDialog.this.dismiss();
							}
						}
					});
				} else {
					reviewButton.setVisibility(View.GONE);
				}

				TextView sumTextView = (TextView) vwItemRoot.findViewById(R.id.tv_sum);

				// A row with no learn count, review count or time hides the summary. Remaining
				// time is appended on its own line after the counts.
				if (!bCnt) {
					sumTextView.setVisibility(View.GONE);
				} else {					
					if (item.time > 0) {
						String format = m_context.getResources().getString(R.string.reminder_left_time);
						strReminderSummary += "\n";
						strReminderSummary += String.format(format,
								UserLearnInfoView.formatStudyTime(getContext(), item.time));
					}
					sumTextView.setText(strReminderSummary);
				}

			}
		} else {
			// An empty list hides the container, leaving only the close button.
			lyContain.setVisibility(View.GONE);
		}

		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ReminderDialog.this.dismiss();
			}
		});
	}

}
