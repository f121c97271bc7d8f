/*
 * Implements a dictionary lookup screen. A search box filters a word list from EsDicts as the user
 * types. Choosing a row, or pressing Enter, loads one entry, converts it into a Krecord and shows
 * it in a question view that replaces the list. The box holds the prompt mDefaultWords while
 * empty: editTextFilter strips it once typing starts, and the clear button puts it back. The
 * mDelAction, mListClicked and m_reEnter flags stop the code's own setText calls from feeding back
 * into filtering. A NoteListMenuView in mMarkLayout opens when the question view asks for it and
 * closes on other touches.
 */
package com.zensara.easyrote;

import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zensara.controller.learn.MarkController;
import com.zensara.database.Database;
import com.zensara.database.dict.EsDict;
import com.zensara.database.dict.EsDicts;
import com.zensara.database.krecord.Krecord;
import com.zensara.util.device.ErUtil;
import com.zensara.util.device.UnitConverter;
import com.zensara.util.log.Log;
import com.zensara.view.customview.ErActivity;
import com.zensara.view.customview.NoteListMenuView;
import com.zensara.view.question.QuestionBase;
import com.zensara.view.question.QuestionCreator;
import com.zensara.view.skin.ErSkinContext;

import java.util.ArrayList;
import java.util.List;

public class DictActivity extends ErActivity implements View.OnClickListener,View.OnTouchListener,NoteListMenuView.NotepadListener{

	/**
	 * Word the list was last loaded for; reloadWordList skips the query when it is asked for the
	 * same word again.
	 */
	private String m_curWord = "";
	/**
	 * Entry chosen by a list click or an Enter search; onSetDataView shows it only if it and its
	 * question are non-null.
	 */
	private EsDict mDictData = new EsDict();
	private EditText mEtSearch;
	/**
	 * Set while onClick writes the prompt back, so the text watcher does not filter it away at
	 * once.
	 */
	private boolean mDelAction = false;
	/**
	 * Set while a list click writes the chosen word into the box, so the text watcher does not
	 * reload and show the list over the entry being displayed.
	 */
	private boolean mListClicked = false;
	private ArrayAdapter<String> mAdapter;
	private ArrayList<String> mStrings = new ArrayList<String>(); 
	/**
	 * Rows of the last list query, in the same order as the adapter's strings, so a clicked
	 * position indexes both.
	 */
	private List<EsDict> mListItem = new ArrayList<EsDict>();
	private QuestionBase mCurQuestion;
	
	/**
	 * Last text searched with Enter, compared ignoring case so the same query is not run twice in
	 * a row.
	 */
	private String oldKeyString;
	private NoteListMenuView mNoteMenuView;
	private LinearLayout mMarkLayout;
    /**
     * Guard held during editTextFilter: its own setText calls fire the text watcher, which would
     * otherwise call straight back into it.
     */
    private boolean m_reEnter = false;
    private String mDefaultWords;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Order matters: initSearchView sets the prompt before initListener attaches the text
    	// watcher, so that first setText triggers no filtering, and initContent creates the
    	// adapter that reloadWordList later fills.
    	if(needRestart()==false){
    	    ErSkinContext.setContentViewEx(this, R.layout.dictionary);
    	    
    	    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            initBack();
    		initSearchView();
    		initContent();
    		initListener();
    		resetNoteMenuView();
    	}
    }

    @Override
    public void onDestroy(){
        // mCurQuestion is only assigned when onCreate did not need a restart, so it is released
        // only if initContent has run.
        if (mCurQuestion != null){
            mCurQuestion.release();
        }
        super.onDestroy();
    }
    
    @Override
	public void onStop(){
		super.onStop();
		// Commits MarkController's data whenever the activity stops being visible.
		MarkController.instance().saveAndCommit();
	}

    private void initBack(){
     	Button btnBack = (Button)findViewById(R.id.dictBackbtn);
    	if (btnBack!= null){
    		btnBack.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
    				// Reports RESULT_OK to the caller before closing; the null check allows a
    				// layout without this button.
    				setResult(RESULT_OK);
    				DictActivity.this.finish();
    			}
    		});
    	}	
    }
    
    private void initSearchView(){
    	this.oldKeyString = "";
    	this.mDefaultWords = this.getResources().getString(R.string.search_words);
        mEtSearch = (EditText)findViewById(R.id.etword);
        mEtSearch.setText(mDefaultWords);
        mEtSearch.setInputType(524288);       //No text suggestions
        mEtSearch.requestFocus();
    }

    private void initContent(){
        // The question view is created once here and reused for every entry shown; onDestroy
        // releases it.
        this.mCurQuestion = QuestionCreator.instance().CreateWithTypeAndDisplayType(this, 0, 3);
        LinearLayout questionContainer = (LinearLayout)findViewById(R.id.dict_questionContainer);
        questionContainer.addView(mCurQuestion);
        // Touching the question area closes the note menu through this activity's onTouch.
        questionContainer.setOnTouchListener(this);

        // The adapter is backed by mStrings, so clear and add on the adapter change that list too.
        mAdapter = new ArrayAdapter<String>(ErSkinContext.skinContext(), R.layout.dict_word_list, mStrings);
        ListView listViewDict = (ListView)findViewById(R.id.listViewDict);
        listViewDict.setAdapter(mAdapter); 
        // The screen starts with the word list visible and the question container gone.
        toggleWordList(true);    	
    }
    
	private void resetNoteMenuView() {
		// The menu view is built and attached only on the first call; later calls only reset its
		// layout.
		if (this.mNoteMenuView == null) {
			mMarkLayout = (LinearLayout) findViewById(R.id.markLayout);
			mNoteMenuView = new NoteListMenuView(this);
			mNoteMenuView.setNotepadListener(this);
			mMarkLayout.addView(mNoteMenuView);
			
		}
		mNoteMenuView.resetLayout(NoteListMenuView.NOTEMENU_LAYOUT_DETAIL, false);
	}
    
    private void initListener(){
        mEtSearch.setOnKeyListener(new View.OnKeyListener(){
        	@Override
        	public boolean onKey(View v, int keyCode, KeyEvent event){
                // onKey fires for both the press and the release of Enter; the second
                // onSearchRequested finds the same text in oldKeyString and does nothing.
                if (keyCode == KeyEvent.KEYCODE_ENTER){
                	DictActivity.this.onSearchRequested();
        		}
        		else
        		{
     	    	   String queryKey = mEtSearch.getText().toString();
     	    	   editTextFilter(queryKey, true);
        		}
        		// Returning true consumes Enter, so the EditText's own Enter handling does not
        		// run; every other key passes through.
        		return (keyCode == KeyEvent.KEYCODE_ENTER);
        	}
        });
        
        mEtSearch.addTextChangedListener(new TextWatcher(){

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
        		// Without the mListClicked check, a list click's setText would reach
        		// reloadWordList, which shows the list again over the entry being displayed.
        		if(mDelAction==false && mListClicked==false)
        		{
        			String queryKey = mEtSearch.getText().toString();
        			editTextFilter(queryKey, true);
        		}
            }
            
            public void afterTextChanged(Editable s)
            {
            }
        
        });
        
        mEtSearch.setOnTouchListener(new View.OnTouchListener(){
        	public boolean onTouch(View v, MotionEvent event)
        	{
        		hideNoteMenu();
       			String queryKey = mEtSearch.getText().toString();
        		editTextFilter(queryKey, true);
        		// Returning false lets the EditText still handle the touch itself, taking focus
        		// and placing the cursor.
        		return false;
        	}
        });
        
        LinearLayout linerDel = (LinearLayout)findViewById(R.id.dict_layout_del);
        Button btnDel = (Button)findViewById(R.id.btn_del);
        // Both the delete area and its button go to onClick, which resets the box to the prompt.
        linerDel.setOnClickListener(this);
        btnDel.setOnClickListener(this);


        ListView listview = (ListView) findViewById(R.id.listViewDict);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
     			// position indexes mListItem directly because reloadWordList adds the adapter rows
     			// in mListItem's order.
     			String word = mListItem.get(position).question; 
     			EsDicts esDicts = Database.instance().EsDicts();
     			mDictData = esDicts.getItemContent(mListItem.get(position).id);
   			    ErUtil.hideSoftKeyboard(DictActivity.this);
    			// The flag is raised only around this setText, so the watcher skips filtering for
    			// this one change and is live again afterwards.
    			mListClicked = true;
    			mEtSearch.setText(word);
    			mEtSearch.setSelection(mEtSearch.getText().length());
    			DictActivity.this.onSetDataView();
    			mListClicked = false;
     		}
    	 });    	
    }
    
    /**
     * Always hides the list; if there is no entry, the question container still shows, with the
     * question view inside it made invisible.
     */
    private void onSetDataView(){
		toggleWordList(false);
	    if(mDictData!=null && mDictData.question!=null){
	    	
	    	// The entry is copied field by field into a Krecord because the question view is
	    	// filled from a Krecord; the result of memsByKrecord replaces it before display.
	    	Krecord krecord = new Krecord();
	    	krecord.krecordId = mDictData.id;
	    	krecord.mongoId = mDictData.mongoId;
	    	krecord.refId = mDictData.refId;
	    	krecord.question = mDictData.question;
	    	krecord.answer = mDictData.answer;
	    	krecord.book_mongoId = mDictData.book_mongoId;
	    	krecord.notes = mDictData.notes;
	    	krecord.notes1 = mDictData.notes1;
	    	krecord = Database.instance().Krecords().memsByKrecord(krecord);
	    	
	        mCurQuestion.setVisibility(View.VISIBLE);
			QuestionCreator.instance().resetQuestionWithData(mCurQuestion, krecord, null, null);
	    }else{
	    	mCurQuestion.setVisibility(View.INVISIBLE);
	    }
    	
    }
    
    

	@Override
    public boolean onSearchRequested(){
    	
    	boolean searched = false;
    	String queryKey = mEtSearch.getText().toString();
    	
    	// Example: with the prompt P still in the box, the text P + " apple " becomes "apple"
    	// after the replace and trim.
    	String s = queryKey.replace(mDefaultWords, "");
    	s = s.trim();
    	
    	// TextUtils.isDigitsOnly is true for an empty string, so an empty or all-digit query is
    	// never searched; a query equal to oldKeyString ignoring case, such as "Apple" after
    	// "apple", is skipped too.
    	if (!TextUtils.isDigitsOnly(s)  && (oldKeyString == null || oldKeyString.compareToIgnoreCase(s)!=0)){
    		oldKeyString = s;
    		
    		mCurQuestion.resetButton(true);

	    	EsDicts esDicts = Database.instance().EsDicts();
			// Looks up one entry by the query text; onSetDataView hides the question view if the
			// result is null or has no question.
			mDictData = esDicts.getItemContent(s);
 			
			this.onSetDataView();
    		
    		ErUtil.hideSoftKeyboard(this);
    		searched = true;
    	}
    	// True only when a new query was run.
    	return searched;
    }
    
    private void editTextFilter(String sText, boolean bPlace){
        if (m_reEnter == false){
            m_reEnter = true;
            String queryKey = sText;
            try{
                // Typing while the prompt is shown leaves the prompt inside the text. Example: "a"
                // typed after prompt P gives P + "a", so s is "a", the box becomes "a" with the
                // cursor at the end, and the list reloads for "a".
                if (queryKey.indexOf(mDefaultWords)>-1){
                    String s = queryKey.replace(mDefaultWords, "");
                
                    // Callers here pass true for bPlace, so an empty remainder also takes the else
                    // branch, writing back an empty box and reloading the list for the empty
                    // string.
                    if (s.length()<=0 && bPlace == false){
                        mEtSearch.setTextAppearance(this, R.style.searchPrompText);
                    }else{
                        // This setText fires the text watcher again, but m_reEnter is still true,
                        // so the nested editTextFilter call returns at once.
                        mEtSearch.setText(s);
                        mEtSearch.setSelection(s.length());
                        mEtSearch.setTextColor(getResources().getColor(android.R.color.black));
                        reloadWordList(s);
                    }
                }else{
                    reloadWordList(queryKey);
                }
            } catch (Exception e){
                Log.e("test", e.toString());
            }
            m_reEnter = false;
        }
    }
    
    private void toggleWordList(boolean isShowWordList){
    	ListView listView =  (ListView)findViewById(R.id.listViewDict);
    	LinearLayout questionLayout = (LinearLayout)findViewById(R.id.dict_questionContainer);
    	if (isShowWordList){
    		listView.setVisibility(View.VISIBLE);
    		questionLayout.setVisibility(View.GONE);
    	}else{
    		listView.setVisibility(View.GONE);
    		questionLayout.setVisibility(View.VISIBLE);
    	}
    }
    
    
    private void reloadWordList(String word){
        try{
            // The same word as last time leaves the adapter, mListItem and the list's visibility
            // unchanged.
            if (word.equals(m_curWord) == false){
            	this.toggleWordList(true);
                mAdapter.clear();
                m_curWord = word;
                // mListItem is replaced together with the adapter rows, so clicked positions match
                // the new list.
                mListItem =  Database.instance().EsDicts().getListItems(word, 15);
                if (mListItem.size()>0){
                    for (int i=0; i< mListItem.size(); i++){
	                    mAdapter.add(mListItem.get(i).question);
                    }
                }
            }
        }catch(Exception e){
            Log.e("test", e.toString());
        }
    }
    
	@Override
	public void onClick(View v) {
		hideNoteMenu();
		// Without this flag, the watcher would pass the prompt to editTextFilter, which strips it
		// and sets the box to an empty string.
		this.mDelAction = true;
		this.mEtSearch.setText(mDefaultWords);
		this.mEtSearch.setTextAppearance(this, R.style.searchPrompText);
		this.mDelAction = false;
	}

	@Override
	public void onButtonClicked(int buttonId) {
		hideNoteMenu();
	}

	@Override
	public void onMenuButtonClicked(View v, Handler handler,
			Krecord rec) {
        mNoteMenuView.setKrecord(rec);
        mNoteMenuView.setClickedView(v);
        // Shows the menu for the record the question view passed in; hideNoteMenu closes it on
        // later touches.
        mMarkLayout.setVisibility(View.VISIBLE);
        mNoteMenuView.setHandler(handler);
        
        RelativeLayout.LayoutParams rightLayoutParams = (RelativeLayout.LayoutParams)mMarkLayout.getLayoutParams();
        // The top margin is 33.3 dip converted to pixels for the current screen, set on the
        // layout's existing params object.
        rightLayoutParams.topMargin = UnitConverter.dip2px(this, (float)33.3);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		hideNoteMenu();
		// Returning false lets the touch carry on to the view's own handling.
		return false;
	}

	private void hideNoteMenu(){
		// isShown is also false when a parent is hidden; the layout is then left as it is.
		if (mMarkLayout.isShown()){
			mMarkLayout.setVisibility(View.GONE);
		}
	
	}
	
};
