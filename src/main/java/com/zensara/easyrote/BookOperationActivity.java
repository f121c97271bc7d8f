/*
 * Shows one book's detail screen: the title, author and item count taken from the launching
 * intent, its pack's size and state, the favourite, download, voice, study and chart buttons, and
 * a paged list of the book's records fed by KrecordListAdapter. Setup in onCreate must run in
 * order: initUI binds the views, initListener adds scroll paging, and initData reads the extras,
 * sets mBookId, fills the buttons and creates the adapter. The activity also watches PackModel, so
 * download progress for the book's pack redraws the buttons, and the list reloads once the pack is
 * downloaded. mMarkLayout holds a per-record note menu; most touches and clicks hide it again.
 */
package com.zensara.easyrote;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zensara.controller.learn.MarkController;
import com.zensara.database.books.Book;
import com.zensara.database.books.Pack;
import com.zensara.database.krecord.Krecord;
import com.zensara.model.books.BookModel;
import com.zensara.model.books.PackModel;
import com.zensara.model.krecord.KrecordListAdapter;
import com.zensara.model.krecord.NoteKrecordModel;
import com.zensara.model.user.UserModel;
import com.zensara.util.device.DeviceInfo;
import com.zensara.util.device.UnitConverter;
import com.zensara.view.booklist.KrecordListItem;
import com.zensara.view.customview.ErActivity;
import com.zensara.view.customview.HeaderBar;
import com.zensara.view.customview.ImageTextDownload;
import com.zensara.view.customview.NoteListMenuView;
import com.zensara.view.skin.ErSkinContext;

import java.util.Observable;
import java.util.Observer;

/**
 * One object serves as click, touch, observer and note-menu listener, so onClick tells its sources
 * apart by view id, and list rows fall through to the default branch.
 */
public class BookOperationActivity extends ErActivity implements View.OnClickListener,Observer,View.OnTouchListener,NoteListMenuView.NotepadListener{

	ListView mListView;
	ImageView mIvToolbar;
	ImageView mIvListbar;
	TextView mIvToolText;
	TextView mIvListText;

	LinearLayout mllToolbar;
	LinearLayout mllListbar;
	LinearLayout mMarkLayout;
	NoteListMenuView mNoteMenuView;
	
	/**
	 * Created in initData from mBookId; stays null when setup is skipped in onCreate.
	 */
	KrecordListAdapter mAdapter;
	String mBookId;
	/**
	 * Holds the state the next toggle applies: true means the next click on the title row shows
	 * the toolbar, and then the flag flips to false.
	 */
	boolean mToolExpand = true;
	boolean mListExpand = true;
	/**
	 * Time of the last accepted default-branch click, used for the 250 ms debounce.
	 */
	long mLastClickTime = 0;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// When needRestart() returns true, none of the setup below runs, so the views, adapter and
		// observer are never set.
		if(!needRestart()){
			ErSkinContext.setContentViewEx(this, R.layout.book_operation);
			this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			initUI();
			initListener();
			// initData needs the views found in initUI, so these two calls cannot swap order.
			initData();
			// This registration is paired with deleteObserver in onDestroy.
			PackModel.instance().addObserver(this);
		}
	}

	public void onDestroy(){
		// mNoteMenuView is only created on the same setup path that registers the observer, so
		// this null check also tells whether there is an observer to remove.
		if(mNoteMenuView != null){
			mNoteMenuView.setNotepadListener(null);
			PackModel.instance().deleteObserver(this);
		}
		super.onDestroy();
	}
	
	public void onStop(){
		super.onStop();
		// Marks are saved on every stop, so they survive leaving for the study or detail screens.
		MarkController.instance().saveAndCommit();
	}
	
	public void onResume(){
		super.onResume();
		// Rows are redrawn on return only when MarkController.needSave() reports true.
		if (MarkController.instance().needSave()) {
			mAdapter.notifyDataSetChanged();
		}
	}

	private void initUI(){
		LinearLayout llButtons = (LinearLayout)findViewById(R.id.layout_titlebar_buttons);
		LinearLayout llPack = (LinearLayout)findViewById(R.id.layout_titlebar_pack);
		
		mListView = (ListView)findViewById(R.id.book_info_plain);
		mllToolbar = (LinearLayout)findViewById(R.id.layout_titlebar_options);
		mllListbar = (LinearLayout)findViewById(R.id.layout_listbar);
		mMarkLayout = (LinearLayout)findViewById(R.id.markLayout);
		
		mIvToolbar = (ImageView) findViewById(R.id.kbaseitem_expand);
		mIvListbar = (ImageView)findViewById(R.id.imageview_book_expand);
		mIvToolText = (TextView)findViewById(R.id.kbaseitem_name);
		mIvListText = (TextView)findViewById(R.id.textview_item_name);

		Button btnFav = (Button)findViewById(R.id.btn_fav);
		Button btnDelFav = (Button)findViewById(R.id.btn_del_fav);
		ImageTextDownload btnDownload = (ImageTextDownload)findViewById(R.id.btn_download);
		ImageTextDownload btnVoice = (ImageTextDownload)findViewById(R.id.btn_voice);
		Button btnStudy = (Button)findViewById(R.id.btn_study);
		Button btnChart = (Button)findViewById(R.id.btn_chart);

		// Touch listeners exist only to hide the note menu; onTouch returns false, so the views
		// still handle the touch normally.
		mListView.setOnTouchListener(this);
		btnFav.setOnClickListener(this);
		btnDelFav.setOnClickListener(this);
		btnDownload.setOnClickListener(this);
		btnVoice.setOnClickListener(this);
		btnStudy.setOnClickListener(this);
		btnChart.setOnClickListener(this);
		mllToolbar.setOnTouchListener(this);
		llButtons.setOnTouchListener(this);
		llPack.setOnTouchListener(this);
		// Blocking descendant focus keeps the child views of these rows from taking focus away
		// from the row itself.
		llPack.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		
		LinearLayout llMain = (LinearLayout) findViewById(R.id.layout_main_title);
		LinearLayout llSub = (LinearLayout)findViewById(R.id.layout_subtitle);

		// Calling onClick directly applies the first toggle. Both flags start true, so the toolbar
		// and the list are shown with the expand icon, and both flags become false. This depends
		// on mMarkLayout already being found, because onClick calls hideNoteMenu first.
		onClick(llMain);
		onClick(llSub);
		llMain.setOnClickListener(this);
		llSub.setOnClickListener(this);
		llMain.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		llSub.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		resetNoteMenuView();
	}
	
	
	private void resetNoteMenuView(){
		// The menu view is built and added to mMarkLayout only once; later calls just reset its
		// layout.
		if(mNoteMenuView == null){
			mNoteMenuView = new NoteListMenuView(this);
			mNoteMenuView.setNotepadListener(this);
			mMarkLayout.addView(mNoteMenuView);
		}
		mNoteMenuView.resetLayout(NoteListMenuView.NOTEMENU_LAYOUT_ITEM, false);
	}
	
	private void initListener(){
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Paging check on each scroll state change. For example, with 20 rows loaded, a
				// last visible position of 16 or more triggers loadMore.
				int nCount = mAdapter.getCount();
				if (view.getLastVisiblePosition() >= nCount - 4) {
					mMarkLayout.setVisibility(View.GONE);
					mAdapter.loadMore();
				}
			}
			public void onScroll(AbsListView view,
					int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// The menu is placed next to a row, so any scroll hides it.
				mMarkLayout.setVisibility(View.GONE);
				// The visible rows of a picture book fetch their pictures and thumbnails (the
				// first call comes before the list has its adapter).
				if (mAdapter != null)
					mAdapter.getExtraData(firstVisibleItem, firstVisibleItem + visibleItemCount - 1);
			}
		});
	}
	
	/**
	 * A null title leaves the header's existing title unchanged.
	 */
	private void initHeader(String title){
		HeaderBar headerBar = (HeaderBar)findViewById(R.id.header);
		if(headerBar != null)
		{
			headerBar.setActivity(this);
			if(title != null){
				headerBar.setTitle(title);
			}
		}
	}
	
	private void initData(){
		// Defaults used when the intent has no extras or lacks a key.
		String title = "";
		String author = "";
		int itemCnt = 0;
		if(getIntent() != null){
			Bundle extralBundle = getIntent().getExtras();
			if(extralBundle != null){
				if(extralBundle.containsKey("title"))
					title = extralBundle.getString("title");
				if(extralBundle.containsKey("author"))
					author = extralBundle.getString("author");
				if(extralBundle.containsKey("item_count"))
					itemCnt = extralBundle.getInt("item_count");
			}
	
			initHeader(title);
			mIvToolText.setText(title);
			mIvListText.setText(getResources().getString(R.string.bookitem_list));
			
			// Builds text such as "<author label> Name. <item count label> 12" from the two string
			// resources.
			String sInfo = String.format("%s %s. %s %d",getResources().getString(R.string.author),
				author, getResources().getString(R.string.item_count), itemCnt);

			TextView tv = (TextView)findViewById(R.id.textview_author);
			tv.setText(sInfo);
			// mBookId must be set here, before initButtonsState and the adapter, because both read
			// it.
			mBookId = extralBundle.getString("book");

			initButtonsState();
			
			mAdapter = new KrecordListAdapter(this, mBookId);
			mListView.setAdapter(mAdapter);
			// The list bar is shown only after the adapter is attached.
			setListBarVisiable(true);
		}
	}
	
	private void setListBarVisiable(boolean bVisible){
		mllListbar.setVisibility(bVisible?View.VISIBLE : View.GONE);
	}

	/**
	 * Every click first hides the note menu, then is dispatched by view id.
	 */
	public void onClick(View v) {
		hideNoteMenu();
		switch(v.getId()){
		case R.id.layout_main_title:
			// Same toggle as described at mToolExpand: it shows or hides the toolbar, swaps the
			// icon, then inverts the flag.
			if(mToolExpand == true){
				mIvToolbar.setBackgroundResource(R.drawable.booklist_expand);
				mllToolbar.setVisibility(View.VISIBLE);
			}else{
				mIvToolbar.setBackgroundResource(R.drawable.booklist_collapse);
				mllToolbar.setVisibility(View.GONE);
			}
			mToolExpand = !mToolExpand;
			break;
			
		case R.id.btn_fav:
			// The model is updated first, then the two favourite buttons are swapped.
			BookModel.instance().addFavBook(mBookId);
			changeButtonFavState(true);
			break;
			
		case R.id.btn_del_fav:
			BookModel.instance().removeFavBook(mBookId);
			changeButtonFavState(false);
			break;
		case R.id.btn_study:
		{
			Intent iLearn = new Intent(this, LearnOptionActivity.class);
			iLearn.putExtra("book", mBookId);
			startActivity(iLearn);
			// The current book is recorded after the learn screen is started.
			UserModel.instance().setCurrentBookId(mBookId);
		}
			break;
		case R.id.btn_chart:
		{
			Intent intent = new Intent(this, StatisticActivity.class);
			intent.putExtra("bookId", mBookId);
			startActivity(intent);
		}
			break;
		case R.id.btn_download:
		{
			ImageTextDownload btnDownload = (ImageTextDownload)findViewById(R.id.btn_download);
			Book book = BookModel.instance().bookById(mBookId);
        	// book.pkid is read directly, so a book must exist for mBookId.
        	Pack pack = PackModel.instance().packById(book.pkid);
        	if(pack != null){
        		// Flags at or below SYNC_PACK_NEED_DOWNLOAD start a download. While downloading, a
        		// second press cancels it and resets the label. Any other flag does nothing here.
        		if(pack.syncFlag <= PackModel.SYNC_PACK_NEED_DOWNLOAD){
        			PackModel.instance().startDownload(book.pkid);
        		}
        		else if(pack.syncFlag == PackModel.SYNC_PACK_DOWNLOADING){
        			PackModel.instance().cancelDownload(book.pkid);
        			btnDownload.setText(getResources().getString(R.string.btn_download_pack));
        		}
        	}
		}
			break;
		case R.id.btn_voice:
		{
			Book book = BookModel.instance().bookById(mBookId);
        	Pack pack = PackModel.instance().packById(book.pkid);
        	if(pack != null){
        		// Voice works as a toggle: flags at or below need-download start it, and every
        		// other flag stops it.
        		if(pack.voicePackSyncFlag <= PackModel.SYNC_VOICE_NEED_DOWNLOAD){
        			PackModel.instance().startDownloadVoice(book.pkid);
        		}
        		else
        			PackModel.instance().stopDownloadVoice(book.pkid);
        	}
		}
			break;
		case R.id.layout_subtitle:
			// Same toggle scheme as the toolbar, applied to the record list.
			if(mListExpand == true){
				mIvListbar.setBackgroundResource(R.drawable.booklist_expand);
				mListView.setVisibility(View.VISIBLE);
			}else{
				mIvListbar.setBackgroundResource(R.drawable.booklist_collapse);
				mListView.setVisibility(View.GONE);
			}
			mListExpand = !mListExpand;
			break;
		default:
		{
			// ignore clicks that follow each other within 250 ms
			long now = System.currentTimeMillis();
			// The time is updated only for accepted clicks. With the last one at 1000 ms, a click
			// at 1200 (200 ms later) is dropped and a click at 1300 (300 ms later) passes.
			long timeDiff = now - mLastClickTime;
			if(timeDiff < 250)
				return;
			mLastClickTime = now;

			// Only record rows open the detail screen; other views pass the debounce and do
			// nothing.
			if(v instanceof KrecordListItem)
			{
				KrecordListItem krecordItem = (KrecordListItem)v;
				if(krecordItem != null){
					Krecord krecord = krecordItem.krecord();
					if(krecord != null){
						// Opens the detail screen through an action string. It passes the
						// adapter's pack id, the record's ids, and the title from this activity's
						// own extras.
						Intent intent = new Intent("com.zensara.easyrote.intent.action.ShowKrecordDetail");
						intent.putExtra("pkid", mAdapter.pkid());
						intent.putExtra("krecord", krecord.krecordId);
						intent.putExtra("book", krecord.book_mongoId);
						intent.putExtra("single", false);
						Bundle extralBundle = getIntent().getExtras();
						if(extralBundle != null){
							if(extralBundle.containsKey("title"))
								intent.putExtra("title", extralBundle.getString("title"));
						}
						startActivity(intent);
					}
				}
			}
		}
			break;
		}
	}
	
	/**
	 * Re-registers the same click listeners set in initUI, then fills the pack info, the download
	 * state and the favourite buttons for mBookId.
	 */
	private void initButtonsState(){
		Button btnFav = (Button)findViewById(R.id.btn_fav);
		Button btnDelFav = (Button)findViewById(R.id.btn_del_fav);
		ImageTextDownload btnDownload = (ImageTextDownload)findViewById(R.id.btn_download);
		ImageTextDownload btnVoice = (ImageTextDownload)findViewById(R.id.btn_voice);
		Button btnStudy = (Button)findViewById(R.id.btn_study);
		Button btnChart = (Button)findViewById(R.id.btn_chart);
		
		btnFav.setOnClickListener(this);
		btnDelFav.setOnClickListener(this);
		btnDownload.setOnClickListener(this);
		btnVoice.setOnClickListener(this);
		btnStudy.setOnClickListener(this);
		btnChart.setOnClickListener(this);

		Book book = BookModel.instance().bookById(mBookId);
		initPackInfo(book.pkid);
		setDownloadStatus(book.pkid);
		boolean isFav = BookModel.instance().isFavorited(mBookId);
		changeButtonFavState(isFav);
	}
	
	/**
	 * Values below 1,048,576 bytes are shown in KB. For example, 512000 gives "500.00KB" and
	 * 3145728 gives "3.00MB". String.format uses the default locale, so the decimal separator may
	 * differ.
	 */
	private String getSizeDesc(int size){
		StringBuilder builder = new StringBuilder();
		if(size < 1024*1024){
			builder.append(String.format("%.2fKB", (float)size/1024));
		}else{
			builder.append(String.format("%.2fMB", (float)size/1024/1024));
		}
		return builder.toString();
	}
	
	private void initPackInfo(int pkid){
		Pack pack = PackModel.instance().packById(pkid);
		if(pack != null){
			TextView tvPackNames = (TextView)findViewById(R.id.textview_packnames);
			// Fills the book_pack_info pattern with the quoted pack name and the pack's two book
			// counts.
			String info = String.format(getResources().getString(R.string.book_pack_info), "\""+pack.name+"\"", pack.books0_count, pack.books_count);
			tvPackNames.setText(info);
			
			TextView tvPackSize = (TextView)findViewById(R.id.textview_packsize);
			
			String sInfo = String.format("%s: %s, %s: %s.",getResources().getString(R.string.pack_book_info),
				getSizeDesc(pack.size), getResources().getString(R.string.pack_voice_info), getSizeDesc(pack.voiceSize));
			tvPackSize.setText(sInfo);
		}
	}
	
	/**
	 * Maps the pack's syncFlag and voicePackSyncFlag to button visibility, images and labels. The
	 * pack name and size texts stay visible only while the pack or its voice still needs
	 * downloading.
	 */
	private void setDownloadStatus(int pkid){
		Pack pack = PackModel.instance().packById(pkid);
		if(pack != null){
			ImageTextDownload btnDownload = (ImageTextDownload)findViewById(R.id.btn_download);
			ImageTextDownload btnVoice = (ImageTextDownload)findViewById(R.id.btn_voice);
			Button btnStudy = (Button)findViewById(R.id.btn_study);
			Button btnChart = (Button)findViewById(R.id.btn_chart);
			TextView tvPackNames = (TextView)findViewById(R.id.textview_packnames);
			TextView tvPackSize = (TextView)findViewById(R.id.textview_packsize);
			
			String progressText = "";
			boolean bPackInfoVisible = false;
			// Once the pack is downloaded, study replaces download. Chart is hidden for book types
			// 1 and 2.
			if(pack.syncFlag >= PackModel.SYNC_PACK_DOWNLOADED){
        		btnDownload.setVisibility(View.GONE);
        		btnStudy.setVisibility(View.VISIBLE);
        		Book book = BookModel.instance().bookById(mBookId);
        		if(book.type == 2 || book.type == 1)
        			btnChart.setVisibility(View.GONE);
        		else
        			btnChart.setVisibility(View.VISIBLE);
        	}else{
        		btnStudy.setVisibility(View.GONE);
        		btnChart.setVisibility(View.GONE);
        		// Covers both not-yet-downloaded and failed; only the failed flag gets the fail
        		// image and text.
        		if(pack.syncFlag <= PackModel.SYNC_PACK_NEED_DOWNLOAD){
        			bPackInfoVisible = true;
        			btnDownload.setVisibility(View.VISIBLE);
        			if(pack.syncFlag == PackModel.SYNC_PACK_DOWNLOAD_FAILED){
        				btnDownload.setImage(R.drawable.pack_download_fail);
        				btnDownload.setText(getResources().getString(R.string.download_pack_failed));
        			}
        			else{
            			btnDownload.setImage(R.drawable.pack_download);
            			btnDownload.setText(getResources().getString(R.string.btn_download_pack));
        			}
        		}
        		else{
        			// States between need-download and downloaded show progress. A negative value
        			// shows the waiting text, and 0 to 100 shows a percentage, so 42 gives
        			// "...-42%". A value above 100 leaves the previous label in place.
        			btnDownload.setVisibility(View.VISIBLE);
        			if(pack.progress < 0){
        				btnDownload.setImage(R.drawable.pack_cancel_download);
        				btnDownload.setText(getResources().getString(R.string.btn_download_pack) + "-" + 
        					getResources().getString(R.string.download_waitting_desc));
        			}
        			else if(pack.progress >= 0 && pack.progress <= 100){
        				btnDownload.setImage(R.drawable.pack_cancel_download);
        				btnDownload.setText(getResources().getString(R.string.btn_download_pack) + "-" + String.format("%d%%", pack.progress));
        			}
        		}
        	}

			// Re-enabled on every call because the unzip branch below disables it.
			btnVoice.setEnabled(true);
			if(pack.voicePackSyncFlag == PackModel.SYNC_VOICE_DOWNLOADED){
				btnVoice.setVisibility(View.GONE);
			}else if(pack.voicePackSyncFlag <= PackModel.SYNC_VOICE_NEED_DOWNLOAD){
				btnVoice.setVisibility(View.VISIBLE);
				bPackInfoVisible = true;
				if(pack.voicePackSyncFlag == PackModel.SYNC_VOICE_DOWNLOAD_FAILED){
        			btnVoice.setImage(R.drawable.pack_download_fail);
        			btnVoice.setText(getResources().getString(R.string.download_voice_failed));
				}
				else{
	    			btnVoice.setImage(R.drawable.pack_download);
	    			btnVoice.setText(getResources().getString(R.string.btn_download_voice));
				}
			}else if(pack.voicePackSyncFlag == PackModel.SYNC_VOICE_DOWNLOADING || pack.voicePackSyncFlag == PackModel.SYNC_VOICE_DEPEND_DOWNLOADING){
				bPackInfoVisible = false;
				btnVoice.setVisibility(View.VISIBLE);
				btnVoice.setImage(R.drawable.pack_cancel_download);
				btnVoice.setText(getResources().getString(R.string.btn_download_voice) + "-" + String.format("%d%%", pack.voicePackProgress));
			}else if(pack.voicePackSyncFlag == PackModel.SYNC_VOICE_WAITTING){
				bPackInfoVisible = false;
				btnVoice.setVisibility(View.VISIBLE);
				btnVoice.setImage(R.drawable.pack_cancel_download);
				btnVoice.setText(getResources().getString(R.string.btn_download_voice) + "-" + getResources().getString(R.string.download_waitting_desc));
			}else if(pack.voicePackSyncFlag == PackModel.SYNC_VOICE_UNZIPING||pack.voicePackSyncFlag == PackModel.SYNC_VOICE_DEPEND_UNZIPING){
				bPackInfoVisible = false;
				btnVoice.setEnabled(false);
				btnVoice.setImage(R.drawable.pack_download);
				btnVoice.setText(getResources().getString(R.string.btn_download_voice) + "-" + getResources().getString(R.string.unzip_voice_progress_desc));
			}
			
			// Both pack texts follow the single flag set by the branches above.
			tvPackNames.setVisibility(bPackInfoVisible?View.VISIBLE : View.GONE);
			tvPackSize.setVisibility(bPackInfoVisible?View.VISIBLE : View.GONE);

			TextView tvProgress = (TextView)findViewById(R.id.textview_download_progress);
			tvProgress.setText(progressText);
		}
	}
	
	/**
	 * Exactly one of the two favourite buttons is visible at any time.
	 */
	private void changeButtonFavState(boolean bFav){
		Button btnFav = (Button)findViewById(R.id.btn_fav);
		Button btnDelFav = (Button)findViewById(R.id.btn_del_fav);
		if(bFav){
			btnFav.setVisibility(View.GONE);
			btnDelFav.setVisibility(View.VISIBLE);
		}else{
			btnFav.setVisibility(View.VISIBLE);
			btnDelFav.setVisibility(View.GONE);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// PackModel passes the changed pack id as an Integer. Packs the book is not in are
		// ignored.
		if(observable == PackModel.instance()){
			Integer pkid = (Integer)data;
			if(BookModel.instance().inPack(mBookId, pkid)){
				setDownloadStatus(pkid);
				Pack pack = PackModel.instance().packById(pkid);
				// The list reloads only when the pack is in the downloaded state.
				if(pack.syncFlag == PackModel.SYNC_PACK_DOWNLOADED)
					mAdapter.reload();
			}
				
			
		}		
	}

	@Override
	public void onButtonClicked(int buttonId) {
		hideNoteMenu();
	}
	
	@Override
	public void onMenuButtonClicked(View clickedView, Handler handler,
			Krecord krecord) {

		// On tablets, the menu is moved next to the row, using ordinal minus one as the list child
		// index.
		if(DeviceInfo.isTabletPC())
			resetMenuViewPosition(krecord.ordinal -1);
		mNoteMenuView.setKrecord(krecord);
		mNoteMenuView.setClickedView(clickedView);
		// The menu layout reflects whether this record already has a note.
		mNoteMenuView.resetLayout(NoteListMenuView.NOTEMENU_LAYOUT_ITEM, NoteKrecordModel.instance().isNoted(krecord.mongoId));
		mMarkLayout.setVisibility(View.VISIBLE);
		// bringToFront keeps the overlay above the list inside its parent.
		mMarkLayout.bringToFront();
		mNoteMenuView.setHandler(handler);
		mNoteMenuView.resetFlatFrameLayout(mMarkLayout);
	}
	
	/**
	 * Places the menu at the row's top, clamped so it does not run past the list. For example,
	 * with a list height of 800, a menu height of 296 and a row top of 600, 896 exceeds 800, so
	 * the top becomes 484. The list bar top plus 60 is then added, and the menu is right-aligned
	 * with a 50 px margin.
	 */
	private void resetMenuViewPosition(int pos)
	{
		// A position of -1 or less, from an ordinal of 0, leaves the menu where it was.
		if(pos > -1){
			int lvHeight = mListView.getHeight();
			int top = mllListbar.getTop() + 60;
			int nTop = 0;
			int menuHeight = mMarkLayout.getHeight();
			// Before its first layout the menu height is 0, so a 148 dp estimate is used instead.
			if(menuHeight<=0)
				menuHeight = UnitConverter.dip2px(this, 148.0f);
			
			View child = mListView.getChildAt(pos);
			if(child != null)
				nTop = child.getTop();
			if(nTop + menuHeight > lvHeight)
				nTop = lvHeight - menuHeight-20;
			nTop += top;
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)mMarkLayout.getLayoutParams();
			lp.gravity = Gravity.RIGHT;
			lp.topMargin = nTop;
			lp.rightMargin = 50;
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		hideNoteMenu();
		// Returning false lets the touched view go on to handle the event.
		return false;
	}
	
	private void hideNoteMenu(){
		// isShown is true only if the layout and all its ancestors are visible.
		if(mMarkLayout.isShown()){
			mMarkLayout.setVisibility(View.GONE);
		}
	}
}
