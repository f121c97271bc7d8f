/*
 * Displays one book as a list row, with its name, a description line, a download icon and
 * progress, a current-book mark and a sub-books button. Both constructors inflate the row and call
 * init. init finds the children, caches shared strings once, caps the text widths from the last
 * measured width and registers the row as a PackModel observer. updateContentByBook binds a
 * BookBase and refreshes every part of the row. After that, PackModel notifications for a pack
 * that contains the book refresh the download state. release unregisters the observer.
 */
package com.zensara.view.booklist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.database.books.BookBase;
import com.zensara.easyrote.BookListActivity;
import com.zensara.easyrote.R;
import com.zensara.model.books.BookModel;
import com.zensara.model.books.PackModel;
import com.zensara.util.device.UnitConverter;

import java.util.Observable;
import java.util.Observer;

public class BookListBookItem extends LinearLayout implements Observer, View.OnClickListener{
	private BookBase curBook;
	private TextView bookNamePanel;
	private TextView bookDescPanel;
	private ImageView synHolder;
	private ImageView currentBookHolder;
	private ImageView subBooksHolder;
    private TextView synProgress;
	/**
	 * Shared by all rows and loaded on the first init together with itemCountResource.
	 */
	private static String authorResource;
	
	private static String itemCountResource;
	
	/**
	 * The width most recently reported to any row by onSizeChanged. It is 0 until the first
	 * layout, and rows initialised after that use it to cap their text width.
	 */
	private static int viewWidth = 0;
	
	private Context mContext;
	
	public static final int SYN_UNKNOWN = -1;
	public static final int SYN_NONE = 0;
	public static final int SYN_NEEDADD = 1;
	public static final int SYN_ADD = 2;
	public static final int SYN_NEEDUPDATE = 3;	 	
	public static final int SYN_UPDATE = 4;
	public static final int SYN_WAITING = 5;
	
	public BookListBookItem(Context context) {
		super(context, null);
		LayoutInflater.from(context).inflate(R.layout.booklist_bookitem, this, true);
		mContext = context;
		init();
	}

	public BookListBookItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.booklist_bookitem, this, true);
		mContext = context;
		init();
	}

	/**
	 * init registers every row with PackModel, so until this is called the model keeps calling
	 * update on the row.
	 */
	public void release(){
		PackModel.instance().deleteObserver(this);
	}
	
	private void init(){
		View groupView = findViewById(R.id.bookinfo_layout);
		bookNamePanel = (TextView)groupView.findViewById(R.id.bookitem_bookname);
		bookDescPanel = (TextView)groupView.findViewById(R.id.bookitem_bookdesc);
		synHolder = (ImageView)groupView.findViewById(R.id.bookitem_syn);
		currentBookHolder = (ImageView)findViewById(R.id.bookitem_currentbook);
		subBooksHolder = (ImageView)findViewById(R.id.bookitem_subbooks);
        // synProgress is the text view where updateProgress writes the download percentage.
        synProgress	= (TextView)groupView.findViewById(R.id.bookitem_synprogress);	
		
		// Both strings are loaded together, so a non-null authorResource means itemCountResource
		// is set too.
		if(authorResource == null){
			authorResource = getResources().getString(R.string.author);
			itemCountResource = getResources().getString(R.string.item_count);
		}
		subBooksHolder.setOnClickListener(this);
        synHolder.setOnClickListener(this);
        // Example: viewWidth 720 and dip2px giving 60 for 30 dp cap both text views at 660.
        if (viewWidth != 0) {
            int maxLen = UnitConverter.dip2px(mContext, 30.0f);
            bookNamePanel.setMaxWidth(viewWidth-maxLen);
            bookDescPanel.setMaxWidth(viewWidth-maxLen);
        }
        PackModel.instance().addObserver(this);
	}
	
	/**
	 * Only the sub-books button acts. It does so for book types 1 and 2 when the context is a
	 * BookListActivity, and it needs curBook to be bound first.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.bookitem_subbooks){
			if(curBook.type == 2 || curBook.type == 1){
				if(mContext instanceof BookListActivity){
					BookListActivity activity = (BookListActivity)mContext;
					activity.showChild(curBook);
				}
			}
		}	
	}
	
	/**
	 * The download icon is visible while BookModel has no krecord for the book. Otherwise it is
	 * INVISIBLE, so it keeps its space.
	 */
	private void synStateChangeTo(){
		if(synHolder != null){
            boolean needDownload;
            if (BookModel.instance().krecordExist(curBook.mongoId)){
                needDownload = false;
            }else{
                needDownload = true;
            }
		
            if(needDownload){
                synHolder.setVisibility(VISIBLE);
            }else{
                synHolder.setVisibility(INVISIBLE);
            }
		}
	}
	
	/**
	 * Shows, for example, "42%" while BookModel reports the book as downloading. Otherwise the
	 * text is cleared.
	 */
	private void updateProgress() {
        if (BookModel.instance().downloading(curBook.mongoId)) {
            int progress = BookModel.instance().downloadProgress(curBook.mongoId);
            synProgress.setText(new StringBuilder().append(progress).append("%").toString());
        }else {
            synProgress.setText("");
        }
	}
	
	/**
	 * Visibility is only changed when it differs from the target, and a hidden mark is set to
	 * GONE.
	 */
	public void setCurrentBook(boolean bCurBook){
		if(currentBookHolder != null){
			if(bCurBook){
                if (currentBookHolder.getVisibility() != VISIBLE)
                    currentBookHolder.setVisibility(View.VISIBLE);
            }else {
               if (currentBookHolder.getVisibility() == VISIBLE)
                      currentBookHolder.setVisibility(View.GONE);
            }
		}
	}
	
	/**
	 * Requires updateContentByBook to have bound a book.
	 */
	public String BookId(){
		return curBook.mongoId;
	}
	
	/**
	 * The filter only affects which name is shown. Types 1 and 2 also show the sub-books button.
	 */
	public void updateContentByBook(BookBase base, int filter){
		curBook = base;
		updateBookNameAndDesc(filter);
		if(base.type == 1 || base.type == 2){
            if (subBooksHolder.getVisibility() != VISIBLE)
                subBooksHolder.setVisibility(View.VISIBLE);
		}else{
            if (subBooksHolder.getVisibility() != View.GONE)
                subBooksHolder.setVisibility(View.GONE);
		}
		initSynState();
	}

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Writing to the shared static affects only rows initialised later. Existing rows keep
        // their caps.
        viewWidth = w;
        super.onSizeChanged(w, h, oldw, oldh);
     }

    private void initSynState() {
        synStateChangeTo();
        updateProgress();
    }
	
	private void updateBookNameAndDesc(int filter) {
		if (curBook != null) {
            // Filters 1 and 2 show getFullName, and any other filter shows the plain name.
            if (filter == 1 || filter == 2) {
                bookNamePanel.setText(curBook.getFullName());
            } else {
                bookNamePanel.setText(curBook.name);
            }
			String bookDesc;
            // Example: author X, item_count 120 and count 100 on a type 0 book give "<author> X,
            // <item count> 120 (100)". Matching counts, or types 1 and 2, drop the parenthesis.
            if(curBook.count != curBook.item_count
                && curBook.type != 1 
                && curBook.type != 2) {
                bookDesc = java.lang.String.format("%s %s, %s %d (%d)", 
                        authorResource, curBook.author, itemCountResource, 
                        curBook.item_count, curBook.count);
            }else{
                bookDesc = java.lang.String.format("%s %s, %s %d", 
                        authorResource, curBook.author, itemCountResource, 
                        curBook.item_count);
            }
			bookDescPanel.setText(bookDesc);
		}
	}
	
	/**
	 * PackModel sends the pack id as an Integer. The row refreshes only when BookModel places this
	 * book in that pack.
	 */
	@Override
	public void update(Observable observed, Object data) {
		if (observed == PackModel.instance()) {
			Integer pkid = (Integer)data;
			if (BookModel.instance().inPack(curBook.mongoId, pkid)) {
				updateProgress();
				synStateChangeTo();
			}
		}
	}

}
