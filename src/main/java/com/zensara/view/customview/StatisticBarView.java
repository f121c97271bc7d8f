/*
 * Shows a table of six progress rows with counts for the current kbase's statistics, plus a title
 * and a kbase selector. Rows start hidden and zeroed in onFinishInflate. loadData creates a
 * KbaseStatisticModel for the current kbase, and its onLoadFinished callback shows and fills one
 * row per rank entry, then writes the total into the prompt. initKbaseName enables the title
 * click, which opens a choice dialog; choosing a kbase reloads the same statistics model and
 * updates the title, so loadData must have run first.
 */
package com.zensara.view.customview;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.zensara.database.mems.RankCountInfo;
import com.zensara.easyrote.R;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.statistic.KbaseStatisticModel;
import com.zensara.model.statistic.StatisticLoadListener;
import com.zensara.util.device.DeviceInfo;
import com.zensara.util.view.ViewUtil;

import java.util.Iterator;
import java.util.Map;

public class StatisticBarView extends LinearLayout implements
		StatisticLoadListener, android.view.View.OnClickListener {
	/**
	 * The three id arrays are parallel and indexed by the ROW_ constants 0..5; update and showRow
	 * reject any row outside that range.
	 */
	private static final int progressBarIds[] = { R.id.learn_level_01_2,
			R.id.learn_level_02_2, R.id.learn_level_03_2,
			R.id.learn_level_04_2, R.id.learn_level_05_2, R.id.learn_level_06_2 };
	private static final int countPanelIds[] = {
			R.id.statisticbar_level_01_3, R.id.statisticbar_level_02_3,
			R.id.statisticbar_level_03_3, R.id.statisticbar_level_04_3,
			R.id.statisticbar_level_05_3, R.id.statisticbar_level_06_3 };
	private static final int rowIds[] = { R.id.statisticbar_row_01,
			R.id.statisticbar_row_02, R.id.statisticbar_row_03,
			R.id.statisticbar_row_04, R.id.statisticbar_row_05,
			R.id.statisticbar_row_06 };
	public static final int ROW_LEARNED = 0;
	public static final int ROW_FINISHED = 1;
	public static final int ROW_WILLFINISHED = 2;
	public static final int ROW_LEARNING = 3;
	public static final int ROW_NOTLEARNED = 4;
	public static final int ROW_EMPHAASIS = 5;

	private KbaseStatisticModel m_kbaseStatModel = null;

	private KbaseModel model;

	public StatisticBarView(Context context) {
		super(context, null);
	}

	public StatisticBarView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Tablets get the flat layout. Either way the bar's extra button and the trend button are
		// hidden, and the kbase name and image row are shown.
		if (DeviceInfo.isTabletPC()) {
			LayoutInflater.from(context).inflate(R.layout.statisticbar_flat,
					this, true);
		} else {
			LayoutInflater.from(context).inflate(R.layout.statisticbar, this,
					true);
		}

		KbaseStatBar bar = (KbaseStatBar) findViewById(R.id.statis_kbasestatbar);
		bar.setForPhone(false);
		TextView tv = (TextView) bar.findViewById(R.id.currentkbasename);
		LinearLayout ll = (LinearLayout) findViewById(R.id.imgLayout);
		ImageButton btnButton = (ImageButton) bar
				.findViewById(R.id.statbartutton);
		btnButton.setVisibility(View.GONE);

		ImageButton btnTrend = (ImageButton) findViewById(R.id.trendpatternbutton);
		btnTrend.setVisibility(View.GONE);

		tv.setVisibility(View.VISIBLE);
		ll.setVisibility(View.VISIBLE);
	}

	/**
	 * Switches the bar to a fixed, non-clickable book name and hides the image row and the bar
	 * button.
	 */
	public void updateBookView(String bookName) {
		KbaseStatBar bar = (KbaseStatBar) findViewById(R.id.statis_kbasestatbar);
		TextView tv = (TextView) bar.findViewById(R.id.currentkbasename);
		tv.setText(bookName);
		tv.setEnabled(false);

		LinearLayout ll = (LinearLayout) findViewById(R.id.imgLayout);
		ImageButton btnButton = (ImageButton) bar
				.findViewById(R.id.statbartutton);
		btnButton.setVisibility(View.GONE);

		ll.setVisibility(View.GONE);
	}

	/**
	 * Each call creates a new statistics model for whichever kbase is current, registers this view
	 * for its load callback and hides the tool row.
	 */
	public void loadData(Context context) {

		m_kbaseStatModel = new KbaseStatisticModel(KbaseModel.instance()
				.currentKbaseId());
		m_kbaseStatModel.setListener(this);
		m_kbaseStatModel.load(false);

		LinearLayout toolLayout = (LinearLayout) this
				.findViewById(R.id.statisticbar_tool_laytout);
		toolLayout.setVisibility(android.view.View.GONE);
	}

	/**
	 * Shows the row, then fills it. The return value is update's result, which is true when the
	 * row is out of range.
	 */
	public boolean set(int row, int progress, int count) {
		showRow(row, true);
		return update(row, progress, count);
	}

	public void setLearnedCount(int count) {
		String messTemplate = getResources().getString(R.string.statistic_prompt);
		String message = String.format(messTemplate, count);
		TextView statisticTitle = (TextView) findViewById(R.id.statPrompt);
		statisticTitle.setText(message);
	}

	/**
	 * Returns true on failure, that is, when row is outside 0..5, and then touches no view.
	 */
	private boolean update(int row, int progress, int count) {
		boolean failed = true;
		if (row >= 0 && row <= 5) {
			ProgressBar p = (ProgressBar) findViewById(progressBarIds[row]);
			TextView lb = (TextView) findViewById(countPanelIds[row]);
			lb.setText(String.format("%d", count));

			// progress ranges from 0 to 100.
			p.setProgress(progress);

			failed = false;
		}

		return failed;
	}

	private boolean showRow(int row, boolean show) {
		boolean failed = true;
		if (row >= 0 && row <= 5) {
			TableRow rowPanel = (TableRow) findViewById(rowIds[row]);
			if (show)
				rowPanel.setVisibility(View.VISIBLE);
			else
				rowPanel.setVisibility(View.GONE);

			// Row 05 (index ROW_NOTLEARNED) has a separator line that is shown and hidden along
			// with it.
			if (R.id.statisticbar_row_05 == rowIds[row]) {
				View vLine = (View) findViewById(R.id.statisticbar_line_05);
				if (show)
					vLine.setVisibility(View.VISIBLE);
				else
					vLine.setVisibility(View.GONE);
			}

			failed = false;
		}

		return failed;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		init();

	}

	/**
	 * Hides every row and clears its count and bar, so only ranks present in the loaded statistics
	 * become visible.
	 */
	private void init() {
		for (int i = 0; i <= 5; ++i) {
			showRow(i, false);
			update(i, 0, 0);
		}
	}

	/**
	 * Each map key is used directly as the row index, and set drops keys outside 0..5. Progress is
	 * count*1000/total/10, truncated into 0..100: a count of 37 out of a total of 120 gives
	 * 37000/120 = 308, then 30. A total of 0 leaves every bar empty while the counts are still
	 * shown.
	 */
	private void updateKbaseStatistic() {
		Map<Integer, RankCountInfo> rankInfos = m_kbaseStatModel.getRankInfos();
		int total = m_kbaseStatModel.getTotal();
		Iterator<Map.Entry<Integer, RankCountInfo>> iter = rankInfos.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, RankCountInfo> entry = iter.next();
			int keyValue = entry.getKey();
			RankCountInfo info = entry.getValue();
			int nProgress = 0;
			if (total > 0) {
				// progress ranges from 0 to 100.
				nProgress = info.count * 1000 / total / 10;
			}
			set(keyValue, nProgress, info.count);
		}
	}

	@Override
	public void onLoadFinished(int error) {
		updateKbaseStatistic();
		setLearnedCount(m_kbaseStatModel.getTotal());
	}

	public void initKbaseName() {
		LinearLayout linearlayout = (LinearLayout) findViewById(R.id.statics_layout_bar);
		linearlayout.setVisibility(View.VISIBLE);

		TextView kbaseNamePanel = (TextView) findViewById(R.id.statics_title);
		LinearLayout ll = (LinearLayout) findViewById(R.id.statics_Layout_img);

		ll.setOnClickListener(this);
		kbaseNamePanel.setOnClickListener(this);
		model = KbaseModel.instance();
		showKbaseName();
	}

	/**
	 * Preselects the current kbase in the choice dialog. On selection the model switches by name
	 * and the existing m_kbaseStatModel reloads for the new id, so loadData must have created that
	 * model before this dialog can be used.
	 */
	private void selectKbase() {
		final String[] names = model.getKbaseNames();
		int selected = model.getCurrentKbaseIndex();
		String strTitle = getResources().getString(
				R.string.change_kbase_title);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				model.setCurrentKbaseByName(names[which]);
				m_kbaseStatModel.reload(model
						.currentKbaseId(), false);

				showKbaseName();
			}
		};

		ViewUtil.showChoice(strTitle, names, getContext(), listener, selected);
	}

	private void showKbaseName() {
		TextView kbaseNamePanel = (TextView) findViewById(R.id.statics_title);
		kbaseNamePanel.setText(model.currentKbaseName());
	}

	/**
	 * The title text and the image layout, both wired in initKbaseName, open the kbase chooser;
	 * clicks on other views are ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.statics_title:
		case R.id.statics_Layout_img:
			selectKbase();
			break;
		default:
			break;
		}
	}
}
