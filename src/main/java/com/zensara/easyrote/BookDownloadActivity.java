/*
 * Shows which packs the current book needs and drives that pack's download through PackModel.
 * onCreate records the book's pack id, registers as an observer of PackModel and draws the button.
 * Taps start or cancel the download, and each PackModel notice for this pack id redraws the button
 * through updateStatus. The screen finishes itself as soon as the pack exists, and onDestroy
 * unregisters it so the shared model stops calling a closed screen.
 */
package com.zensara.easyrote;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zensara.database.books.Book;
import com.zensara.database.books.Pack;
import com.zensara.model.books.BookModel;
import com.zensara.model.books.PackModel;
import com.zensara.view.customview.ErActivity;
import com.zensara.view.customview.HeaderBar;
import com.zensara.view.customview.ImageTextDownload;
import com.zensara.view.skin.ErSkinContext;

import java.util.Observable;
import java.util.Observer;

/**
 * Asks for the current book's pack, downloads it through PackModel on tap and closes once the
 * pack is installed, so the screen that opened it (e.g. the exam options) can go on.
 */
public class BookDownloadActivity extends ErActivity implements Observer, View.OnClickListener {
	private int m_pkid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!needRestart()) {
			ErSkinContext.setContentViewEx(this, R.layout.book_download);
			HeaderBar headerBar = (HeaderBar) findViewById(R.id.header);
			headerBar.setActivity(this);
			headerBar.setTitle(getResources().getString(R.string.pack_download_title));

			Book book = BookModel.instance().currentBook();
			// Only this pack id is tracked; notices for any other pack are ignored in update.
			m_pkid = book.pkid;
			String packs = TextUtils.join("、", BookModel.instance().packNames(book.mongoId, false));
			TextView tv = (TextView) findViewById(R.id.download_desc);
			tv.setText(String.format(getResources().getString(R.string.need_download_tip), book.getFullName(), packs));

			findViewById(R.id.btn_download_book).setOnClickListener(this);
			PackModel.instance().addObserver(this);
			// Runs at once, so a pack that is already installed closes the screen before any tap.
			updateStatus();
		}
	}

	@Override
	public void onDestroy() {
		PackModel.instance().deleteObserver(this);
		super.onDestroy();
	}

	public void onClick(View v) {
		Pack pack = PackModel.instance().packById(m_pkid);
		// Flags up to SYNC_PACK_NEED_DOWNLOAD start a download and a running download is
		// cancelled; any other flag leaves the pack as it is.
		if (pack.syncFlag <= PackModel.SYNC_PACK_NEED_DOWNLOAD) {
			PackModel.instance().startDownload(m_pkid);
		} else if (pack.syncFlag == PackModel.SYNC_PACK_DOWNLOADING) {
			PackModel.instance().cancelDownload(m_pkid);
		}
		updateStatus();
	}

	private void updateStatus() {
		Pack pack = PackModel.instance().packById(m_pkid);
		ImageTextDownload btn = (ImageTextDownload) findViewById(R.id.btn_download_book);
		String title = getResources().getString(R.string.btn_download_pack);
		// An installed pack closes the screen whatever its flag says.
		if (PackModel.instance().existPack(pack)) {
			finish();
		} else if (pack.syncFlag == PackModel.SYNC_PACK_DOWNLOAD_FAILED) {
			btn.setImage(R.drawable.pack_download_fail);
			btn.setText(getResources().getString(R.string.download_pack_failed));
		} else if (pack.syncFlag == PackModel.SYNC_PACK_NEED_DOWNLOAD) {
			btn.setImage(R.drawable.pack_download);
			btn.setText(title);
		} else {
			// downloading: a negative progress means it is still queued
			btn.setImage(R.drawable.pack_cancel_download);
			// For example, progress 42 shows the button title followed by "-42%".
			btn.setText(title + "-" + (pack.progress < 0 ? getResources().getString(R.string.download_waitting_desc)
					: String.format("%d%%", pack.progress)));
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// data is read as the id of the changed pack, so only notices from PackModel for m_pkid
		// redraw the button.
		if (observable == PackModel.instance() && ((Integer) data).intValue() == m_pkid) {
			updateStatus();
		}
	}
}
