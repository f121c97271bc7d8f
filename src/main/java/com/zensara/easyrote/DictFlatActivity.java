/*
 * Implements a single-pane dictionary search. Each edit to the search box queries EsDicts for
 * matching entries, fills the list with their questions and shows the first match in a question
 * view. Key, text-watcher and touch listeners all run editTextFilter to strip the prompt text and
 * then onSearchRequested, whose case-insensitive oldKeyString check drops repeated queries.
 * onSearchWord loads one entry by id into a Krecord, skipping the reload when the id equals
 * mOldPid. The search text is saved to preferences on pause, and a NoteListMenuView in mMarkLayout
 * opens on request and closes on other touches.
 */
package com.zensara.easyrote;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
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

import com.zensara.database.Database;
import com.zensara.database.dict.EsDict;
import com.zensara.database.dict.EsDicts;
import com.zensara.database.krecord.Krecord;
import com.zensara.util.device.ErUtil;
import com.zensara.util.device.UnitConverter;
import com.zensara.util.log.Log;
import com.zensara.view.customview.ErActivity;
import com.zensara.view.customview.HeaderBar;
import com.zensara.view.customview.NoteListMenuView;
import com.zensara.view.question.QuestionBase;
import com.zensara.view.question.QuestionCreator;
import com.zensara.view.skin.ErSkinContext;

import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "HandlerLeak", "HandlerLeak" })
public class DictFlatActivity extends ErActivity implements View.OnClickListener,View.OnTouchListener,NoteListMenuView.NotepadListener{
	
	private final static String TAG = "DictActivity";
	// Gray used for the prompt text set at start-up.
	static final private int mDefaultColor = Color.rgb(180, 180, 180);
	
	// Id of the entry in the question view, 0 when none is shown.
	private int mOldPid = 0;
	private EditText mEtSearch;
	// Set only while onClick writes the prompt back, so the watcher neither filters nor searches
	// it.
	private boolean mDelAction = false;
    private ArrayAdapter<String> mAdapter;
    // Results of the last query, in adapter order, so a clicked position and index 0 both refer to
    // the same rows.
    private List<EsDict> mListItem = new ArrayList<EsDict>();
    private ArrayList<String> mStrings = new ArrayList<String>();
    private QuestionBase mCurQuestion;
	
	// Last query run, compared ignoring case so typing the same text again does not repeat the
	// database query.
	private String oldKeyString;
	private LinearLayout mMarkLayout;
	private NoteListMenuView mNoteMenuView;
    // Guard against editTextFilter's own setText re-entering it through the text watcher.
    private boolean m_reEnter = false;
    
    private String mDefaultWords;
    private View mLine;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// initUI must run before initListener, which uses mEtSearch; because the prompt is set
    	// before the watcher is attached, it starts no search.
    	if(needRestart()==false){
    	    ErSkinContext.setContentViewEx(this, R.layout.dictionary_flat);
            initBack();
    		initUI();
    		initListener();
    		resetNoteMenuView();
    	}
    }
    
    @Override
    public void onDestroy(){
        if (mCurQuestion != null){
            mCurQuestion.release();
        }
        super.onDestroy();
    }

	@Override
	protected void onPause() {
		super.onPause();
        // getPreferences is private to this activity; the current text, prompt included, is
        // written under "searchKey" with a synchronous commit.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("searchKey", mEtSearch.getText().toString());
        editor.commit();
	}
	
	
    private void initBack(){
     	Button btnBack = (Button)findViewById(R.id.dictBackbtn);
    	if (btnBack!= null){
    		btnBack.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
    				// Reports RESULT_OK to the caller before closing.
    				setResult(RESULT_OK);    				
    				DictFlatActivity.this.finish();
    			}
    		});
    	}	
    }
    
    public void initUI(){
    	// Starts with no entry shown and an empty previous query, so the first non-empty,
    	// non-digit query always runs.
    	mOldPid = 0;
    	this.oldKeyString = "";
    	this.mDefaultWords = this.getResources().getString(R.string.search_words);
    	HeaderBar header = (HeaderBar)this.findViewById(R.id.header);
        if (header != null){
            header.setActivity(this);
            header.setTitle(getResources().getString(R.string.dict_title));
        }
        
        mEtSearch = (EditText)this.findViewById(R.id.etword);
        mEtSearch.setText(mDefaultWords);
        // The prompt is drawn in gray; editTextFilter turns the text black once it strips the
        // prompt.
        mEtSearch.setTextColor(mDefaultColor);
        mEtSearch.setInputType(524288);
       
        mEtSearch.requestFocus();
        
        // The question view is created once and reused for every entry; onDestroy releases it.
        this.mCurQuestion = QuestionCreator.instance().CreateWithTypeAndDisplayType(this, 0, 3);
        LinearLayout questionContainer = (LinearLayout)findViewById(R.id.dict_questionContainer);
        questionContainer.addView(mCurQuestion);
        questionContainer.setOnTouchListener(this);

        this.mLine = this.findViewById(R.id.splitterLine);
        // The splitter stays hidden until onSetDataView finds matches.
        this.mLine.setVisibility(View.GONE);
        
        // The adapter is backed by mStrings, so clearing and adding through it change that list.
        mAdapter = new ArrayAdapter<String>(ErSkinContext.skinContext(), R.layout.simple_list_item_1, mStrings);
        ListView listViewDict = (ListView)findViewById(R.id.listViewDict);
        listViewDict.setAdapter(mAdapter); 
        // Touching the list or the question area closes the note menu through onTouch.
        listViewDict.setOnTouchListener(this);

    }
    
	private void resetNoteMenuView() {
		if (this.mNoteMenuView == null) {
			this.mMarkLayout = (LinearLayout) findViewById(R.id.markLayout);
			mNoteMenuView = new NoteListMenuView(this);
			mNoteMenuView.setNotepadListener(this);
			mMarkLayout.addView(mNoteMenuView);
			
		}
		mNoteMenuView.resetLayout(NoteListMenuView.NOTEMENU_LAYOUT_DETAIL, false);
	}
    
    
    private void initListener(){
    	this.mEtSearch.setOnKeyListener(new View.OnKeyListener(){
        	@Override
        	public boolean onKey(View v, int keyCode, KeyEvent event){
                // Enter searches and hides the keyboard; onKey fires for both press and release,
                // and the oldKeyString check drops the repeat.
                if (keyCode == KeyEvent.KEYCODE_ENTER){
                	DictFlatActivity.this.onSearchRequested(true);
        		}else{
        	    	// Other keys search without hiding the keyboard; if the watcher has already
        	    	// searched the same text, this call does nothing.
        	    	String queryKey = mEtSearch.getText().toString();
        	    	editTextFilter(queryKey, true);
        	    	DictFlatActivity.this.onSearchRequested(false);
        		}
        		// Only Enter is consumed; other keys still reach the EditText.
        		return (keyCode == KeyEvent.KEYCODE_ENTER);
        	}
        });
        
        this.mEtSearch.addTextChangedListener(new TextWatcher(){

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            	Log.d(TAG, "onTextChanged...");
            	// Only the prompt written by onClick is skipped; a list click's setText does pass
            	// through here and starts a search.
            	if(mDelAction==false){
            		String queryKey = mEtSearch.getText().toString();
            		editTextFilter(queryKey, true);
            		DictFlatActivity.this.onSearchRequested(false);
            	}
            }
            
            public void afterTextChanged(Editable s)
            {
            }
        
        });
        this.mEtSearch.setOnTouchListener(new View.OnTouchListener(){
        	public boolean onTouch(View v, MotionEvent event)
        	{
        		hideNoteMenu();
       			String queryKey = mEtSearch.getText().toString();
        		editTextFilter(queryKey, true);
           		DictFlatActivity.this.onSearchRequested(false);
        		// Returning false keeps the EditText's own touch handling for focus and the
        		// cursor.
        		return false;
        	}
        });
      
        LinearLayout linerDel = (LinearLayout)findViewById(R.id.dict_layout_del);
        Button btnDel = (Button)findViewById(R.id.btn_del);
        linerDel.setOnClickListener(this);
        btnDel.setOnClickListener(this);

        ListView listview = (ListView) this.findViewById(R.id.listViewDict);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
     			
     			// Trace: with results for "ap", clicking "apple" sets the box, the watcher queries
     			// "apple" and shows its first match, then onSearchWord(e.id) shows the clicked
     			// entry unless it was that first match.
     			EsDict e = mListItem.get(position);
     			String questionString = e.question;
     			
     			mEtSearch.setText(questionString);
    			// The cursor goes to the end of the chosen word.
    			mEtSearch.setSelection(questionString.length());
    			
    			onSearchWord(e.id);

    		}
    	 });
    }
    
	// Null-safe setter, used when a query finds no matches.
	private void setVisible(int visibility){
		if(mCurQuestion!=null){
			mCurQuestion.setVisibility(visibility);
		}
	}
    
    private void onSetDataView(){
		// Rebuilds the rows from mListItem on each call, so they follow the latest query in order.
		mAdapter.clear();
 	    if(mListItem.size()>0){
	        for (int i=0; i< mListItem.size(); i++){
	            mAdapter.add(mListItem.get(i).question);
	        }
	        // Shows the first match; onSearchWord skips the reload when that id is already
	        // displayed.
	        onSearchWord(mListItem.get(0).id);
	        mLine.setVisibility(View.VISIBLE);
	    }else{
	    	mLine.setVisibility(View.INVISIBLE);
	    	// No matches: the question view is hidden and mOldPid is cleared, so the next match
	    	// reloads and shows it again.
	    	mOldPid = 0;
	    	setVisible(View.INVISIBLE);
	    }
    }

	
	
    public boolean onSearchRequested(boolean bHide)
    {
    	boolean searched = false;
    	String queryKey = mEtSearch.getText().toString();
    	
    	// Removes the prompt wherever it occurs in the text before trimming.
    	String s = queryKey.replace(mDefaultWords, "");
    	s = s.trim();
    	
    	// An empty or all-digit query is skipped, because isDigitsOnly is true for an empty
    	// string, and so is one equal to oldKeyString ignoring case; bHide only decides whether
    	// the keyboard closes.
    	if (!TextUtils.isDigitsOnly(s)  && (oldKeyString == null || oldKeyString.compareToIgnoreCase(s)!=0)){
    		oldKeyString = s;

	    	EsDicts esDicts = Database.instance().EsDicts();
	    	// The list is replaced by the matches for s, passing 30 to the query.
	    	mListItem = esDicts.getListItems(s, 30);
 			this.onSetDataView();
    		
 			if(bHide){
 				ErUtil.hideSoftKeyboard(this);
 			}
    		searched = true;
    	}
    	// True only when a new query ran.
    	return searched;
    }
    
    private void editTextFilter(String sText, boolean bPlace){
        if (m_reEnter == false){
            m_reEnter = true;
            String queryKey = sText;
            try{
                // Only strips the prompt; the list is refilled by onSearchRequested, which every
                // caller here runs right after.
                if (queryKey.indexOf(mDefaultWords)>-1){
                    String s = queryKey.replace(mDefaultWords, "");
                
                    if (s.length()<=0 && bPlace == false){
                        mEtSearch.setTextAppearance(this, R.style.searchPrompText);
                    }else{
                        // The nested watcher call skips editTextFilter because of m_reEnter but
                        // still searches the stripped text, so the caller's own onSearchRequested
                        // afterwards sees the same oldKeyString and does nothing.
                        mEtSearch.setText(s);
                        mEtSearch.setSelection(s.length());
                        mEtSearch.setTextColor(getResources().getColor(android.R.color.black));
                    }
                }
            } catch (Exception e){
                // Failures are only logged; m_reEnter is cleared after the try so later edits are
                // still filtered.
                Log.e("test", e.toString());
            }
            m_reEnter = false;
        }
    }
    
    public boolean onSearchWord(int pid){
    	
    	boolean changed = false;
    	
    	// mOldPid is updated before the lookup, so an id with no entry also counts as shown and
    	// returns true while the view stays unchanged.
    	if(mOldPid != pid){
    		mOldPid = pid;
    		EsDicts esDicts = Database.instance().EsDicts();
	    	EsDict esDict = esDicts.getItemContent(pid);
 			if(esDict!=null){
 				
				Krecord krecord = new Krecord();
				krecord.krecordId = esDict.id;
				krecord.mongoId = esDict.mongoId;
				krecord.refId = esDict.refId;
				krecord.question = esDict.question;
				krecord.answer = esDict.answer;
				krecord.book_mongoId = esDict.book_mongoId;
				krecord.notes = esDict.notes;
				krecord.notes1 = esDict.notes1;
				// The Krecord built from the entry is replaced by the result of memsByKrecord
				// before it fills the question view.
				krecord = Database.instance().Krecords().memsByKrecord(krecord);
	      		
				QuestionCreator.instance().resetQuestionWithData(mCurQuestion, krecord, null, null);
        		
				// Makes the view visible again after onSetDataView hid it for an empty result.
				if(mCurQuestion.getVisibility()!= View.VISIBLE){
	    			mCurQuestion.setVisibility(View.VISIBLE);
	    		}
	        }
 			changed = true;
    	}
 	   return changed;
    }

	@Override
	public void onClick(View v) {
		hideNoteMenu();
		
		mDelAction = true;
		// Without mDelAction, the watcher would strip this prompt in editTextFilter and leave the
		// box empty.
		mEtSearch.setText(mDefaultWords);
		
		mEtSearch.setTextAppearance(this, R.style.searchPrompText);
		mDelAction = false;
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
        mMarkLayout.setVisibility(View.VISIBLE);
        
        mNoteMenuView.setHandler(handler);
        // Lays the menu out inside mMarkLayout before the margins are set.
        mNoteMenuView.resetFlatLayout(mMarkLayout, false);
        
        RelativeLayout.LayoutParams rightLayoutParams = (RelativeLayout.LayoutParams)mMarkLayout.getLayoutParams();
        rightLayoutParams.topMargin = UnitConverter.dip2px(this, (float)33.3);
        // The right margin is 30 raw pixels, while the top margin is converted from 33.3 dip.
        rightLayoutParams.rightMargin = 30;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		hideNoteMenu();
		// Returning false lets the touch reach the view's own handling, such as list scrolling.
		return false;
	}

	private void hideNoteMenu(){
		// isShown is also false when a parent is hidden; the layout is then left unchanged.
		if (mMarkLayout.isShown()){
			mMarkLayout.setVisibility(View.GONE);
		}
	
	}
	
}
