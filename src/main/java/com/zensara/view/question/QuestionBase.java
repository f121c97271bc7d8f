/*
 * Builds the shared view for one study item. It inflates either a flat row layout for list mode or
 * a scrolling layout with a header and footer, holds the item's record plus answer and speech
 * state, and reports answer and speech events to one listener. Subclasses fill the container and
 * call render and showAnswer, while a creator sets state between initWithKrecord and render. The
 * HTML getters split the record's extended notes into a memory-method part and a samples part and
 * add CSS, and the static helpers reduce a long answer string to a short display form.
 */
package com.zensara.view.question;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.zensara.controller.speaker.Speaker;
import com.zensara.database.kbase.Kbase;
import com.zensara.database.krecord.Krecord;
import com.zensara.easyrote.R;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;
import com.zensara.view.customview.NoteListMenuView;

import java.util.Random;

/*
 * 题目基类
 */
@SuppressLint("ViewConstructor")
public class QuestionBase extends LinearLayout
{

	/**
	 * Display modes as int codes; BEGIN (-1) and END (6) sit just outside the real codes 0 to 5,
	 * so a value v is a real mode when BEGIN < v < END.
	 */
	public  static final class QuestionDisplayType
	{
		public static final int QUESTION_DISPLAY_TYPE_BEGIN = -1;
		public static final int QUESTION_DISPLAY_TYPE_ONLYDATA = 0;
		public static final int QUESTION_DISPLAY_TYPE_LIST = 1;
		public static final int QUESTION_DISPLAY_TYPE_STUDY = 2;
		public static final int QUESTION_DISPLAY_TYPE_DETAIL = 3;
		public static final int QUESTION_DISPLAY_TYPE_EXAM = 4;
		public static final int QUESTION_DISPLAY_TYPE_EVALUTE = 5;
		public static final int QUESTION_DISPLAY_TYPE_END = 6;
	}
    
    /**
     * Callbacks sent to the screen that hosts the panel; this class itself fires only
     * onSpeakFailed, onAnswerDidShown and onAnswerDidHiden.
     */
    public	interface questonListener
    {
    	void onSpeakFailed(); // 播音失败
    	void onAnswerDidShown(QuestionBase qPanel); // 答案显示
    	void onAnswerDidHiden(QuestionBase qPanel); // 答案隐藏
    	void onQuestionManualInputFinish(QuestionBase qPanel, int userAnswer, int rightAnswer, int tryTimes, int maxTryTimes); // 主观题，手动输入并显示完成答案
    	void onQuestonManualRightOrWrong(QuestionBase qPanel, boolean isRight); // 主观题，手动评判对或错
    	void onAnswerMaxNum(); // 完成题目
    	void onPirctureClicked(QuestionBase qPanel); // 图片被点击
    }
    
    /**
     * Single listener; each event is skipped while it is null.
     */
    private questonListener mListener; 
    
	private LinearLayout mContainer;
    private LinearLayout mHeader;
    private LinearLayout mFooter;
    
	private int mQuestionType;
	private int mQuestionDiplayType;
    protected boolean mResetButton;
    
    /**
     * Set by showAnswer and read back through getAnswerShown.
     */
    private boolean mAnswerShown;
    /**
     * The creator stores -1 here, as it does in mRightAnswer, when it gets no arguments Bundle.
     */
    private int mUserAnswer;
    private int mRightAnswer;
    private boolean mQuestionAsAnswer;
    // notes1 相关字段
    private boolean mNotes1NeedHide;
    private boolean mCanSpeak;

    /**
     * Cache for getExtendNotes; initWithKrecord empties it so the next read loads the notes of the
     * new record.
     */
    private String mExtendNotes;
    
    private Krecord mQuestionData;
    
    public QuestionBase(Context context, int questionType, int questionDisplayType)
	{
		super(context, null);
		
	    // List mode gets the plain layout with no header or footer; every other mode gets the
	    // scrolling layout. So mHeader and mFooter stay null in list mode, and addHeader and
	    // addFooter need a non-list panel.
	    if (questionDisplayType == QuestionDisplayType.QUESTION_DISPLAY_TYPE_LIST)
	    {
	       	LayoutInflater.from(context).inflate(R.layout.question, this, true);
	    }
	    else
	    {       
	       	(LayoutInflater.from(context)).inflate(R.layout.question_scroll, this, true);
	       	
	    	mHeader = (LinearLayout) this.findViewById(R.id.QuestionHeader);
	    	mFooter = (LinearLayout) this.findViewById(R.id.QuestionFooter);
	    }
	    
	    mContainer = (LinearLayout) this.findViewById(R.id.QuestionContainer);
	    // When the context qualifies it must also implement OnTouchListener, because it is cast
	    // here; release removes this registration.
	    if (NoteListMenuView.isValidInstance(context)) {
	    	mContainer.setOnTouchListener((OnTouchListener)context);
	    	mContainer.setLongClickable(true);
	    }
	    
	    mQuestionType    = questionType;
	    mQuestionDiplayType = questionDisplayType;
		// List rows lay their parts out side by side.
		if (mQuestionDiplayType == QuestionDisplayType.QUESTION_DISPLAY_TYPE_LIST)
		{
			mContainer.setOrientation(HORIZONTAL);
		}
	}
	
	/**
	 * Drops the touch listener that the constructor may have set on the container.
	 */
	public void release()
	{
		if (mContainer != null) {
		    mContainer.setOnTouchListener(null);
		}
	}
	
	/**
	 * Must run before any notes getter: mExtendNotes starts null, and setting it to "" here makes
	 * getExtendNotes load the notes for this record.
	 */
	public void initWithKrecord(Krecord krecord)
	{
		mQuestionData = krecord;
		mExtendNotes = "";
	}
	
	public Krecord getKrecordData()
	{
		return mQuestionData;
	}
	
	public int questionType()
	{
		return mQuestionType;
	}
	
    public void resetButton(boolean b)
    {
    	mResetButton = b;
    }
	
	public int questionDisplayType()
	{
		return mQuestionDiplayType;
	}
	
	public boolean getAnswerShown()
	{
		return mAnswerShown;
	}
	
	public void setUserAnswer(int userAnswer)
	{
		mUserAnswer = userAnswer;
	}
	
	public int getUserAnswer()
	{
		return mUserAnswer;
	}
	
	public void setRightAnswer(int rightAnswer)
	{
		mRightAnswer = rightAnswer;
	}
	
	public int getRightAnswer()
	{
		return mRightAnswer;
	}
	
	public void setQuestionAsAnswer(boolean yesOrNo)
	{
		mQuestionAsAnswer = yesOrNo;
	}
	
	public boolean getQuestionAsAnswer()
	{
		return mQuestionAsAnswer;
	}
	
	public void setCanSpeak(boolean yesOrNo)
	{
		mCanSpeak = yesOrNo;
	}
	
	public boolean canSpeak()
	{
		return mCanSpeak;
	}
	
	public void setNotes1NeedHide(boolean yesOrNo)
	{
		mNotes1NeedHide = yesOrNo;
	}
	
	/**
	 * Nothing happens while canSpeak is false. A progress indicator is shown only in detail, list
	 * and evaluate modes, and when Speaker returns false the listener gets onSpeakFailed.
	 */
	public void speak()
	{
		if (canSpeak())
		{
			boolean showProgress = false;
			if (questionDisplayType() == QuestionBase.QuestionDisplayType.QUESTION_DISPLAY_TYPE_DETAIL
					|| questionDisplayType() == QuestionBase.QuestionDisplayType.QUESTION_DISPLAY_TYPE_LIST
					|| questionDisplayType() == QuestionBase.QuestionDisplayType.QUESTION_DISPLAY_TYPE_EVALUTE)
			{
				showProgress = true;
			}

			if (!Speaker.instance().speakForMe(getKrecordData(), showProgress))
			{
				if (mListener != null)
				{
					mListener.onSpeakFailed();
				}
			}
		}
	}
	
	public boolean getNotes1NeedHide()
	{
		return mNotes1NeedHide;
	}
	
    /**
     * Memory-method HTML with its own CSS and without the dictionary answer block (dictWithAnswer
     * is false); its title style keeps a 10px bottom margin instead of the inline-block badge used
     * by the other two getters.
     */
    public String getMemMethodWithCss()
    {
    	String css = "<style type=\"text/css\">#dict_notes p{line-height:1.2em; margin-top:2px;margin-bottom:2px;}" +
    			"#notes_mmethod p{line-height:1.2em; margin-top:2px;margin-bottom:2px;}" +
    			"#notes_samples p{line-height:1.2em; margin-top:2px;margin-bottom:4px;}" +
    			"#notes_samples li{margin-left:-22px;}" +
    			"#notes_samples {margin-top:2px;}" +
    			"#notes_samples p:nth-child(3n){color:#cccccc;margin-bottom:12px;}" +
    			".title {padding-left:10px;padding-right:10px;padding-top:2px;padding-bottom:2px;margin-bottom:10px;background-color: #cccccc;}" +
    			"img.tipimg {margin-bottom:10px;}" +
    			"p{color:#6e6e6e;}" +
    			"</style>";
    	StringBuffer html = new StringBuffer(css);
    	html.append(getMemMethod(false));
    	return html.toString();
    }
	/**
	 * The memory method is the text before the samples div, taken only when a notes_mmethod div
	 * exists, with the "【记】<br>" marker removed; when it is empty the part becomes a lone "<br>".
	 * With dictWithAnswer, a record whose refId differs from its mongoId looks up the referenced
	 * record and, if that record's answer differs, prepends it as a dictionary block, adding the
	 * referenced question when that differs too.
	 */
	public String getMemMethod(boolean dictWithAnswer)
	{
		String memMethod = "";
		String extendNoteStr = getExtendNotes();
		if (extendNoteStr != null)
		{
			int pos = extendNoteStr.indexOf("<div id=\"notes_mmethod\">");
			if (pos != -1)
			{
				pos = extendNoteStr.indexOf("<div id=\"notes_samples\">");
				if (pos != -1)
				{
					memMethod = extendNoteStr.substring(0, pos).replace("【记】<br>", "");
				}
			}
		}
		
		memMethod = memMethod.trim();
		if (memMethod.length() > 0)
		{
			memMethod = "<span class=\"title\">" + getContext().getResources().getString(R.string.dict_mem) + "</span><br>" + memMethod;
		}
		else
		{
			memMethod = "<br>";
		}
		
		String dictAnswer = "";
		// Needs mQuestionData set and its refId non-null, since equals is called on it.
		if (dictWithAnswer && !mQuestionData.refId.equals(mQuestionData.mongoId))
		{
			String answerStr = getKrecordData().answer;
			Krecord dictData = KrecordModel.instance().krecordByRefId(mQuestionData.book_mongoId, mQuestionData.refId);
			if (dictData != null)
			{
				String dictAnswerStr = dictData.answer;
				if (dictAnswerStr != null && !dictAnswerStr.equals(answerStr))
				{
					String question = "";
					if (!dictData.question.equals(getKrecordData().question))
					{
						question = dictData.question + "<br>";
					}
					
					dictAnswer = "<span class=\"title\">" + getContext().getResources().getString(R.string.dict_answer) + "</span>";
				   	dictAnswer += "<br><div id=\"dict_notes\"><p>" + question + dictAnswerStr + "</p></div><br>";
				}
			}
		}
		
		return dictAnswer + memMethod;
	}
	
    /**
     * Memory method with the dictionary answer, then at most 30 sample items unwrapped from their
     * <li> tags under one examples title; without a samples div only the memory part is returned.
     */
    public String getMemAndSamples()
    {
    	String css = "<style type=\"text/css\">#dict_notes p{line-height:1.2em; margin-top:2px;margin-bottom:2px;}" +
    			"#notes_mmethod p{line-height:1.2em; margin-top:2px;margin-bottom:2px;}" +
    			"#notes_samples p{line-height:1.2em; margin-top:2px;margin-bottom:4px;}" +
    			"#notes_samples li{margin-left:-22px;}" +
    			"#notes_samples {margin-top:2px;}" +
    			"#notes_samples p:nth-child(3n){color:#cccccc;margin-bottom:12px;}" +
    			".title {padding-left:10px;padding-right:10px;padding-top:2px;padding-bottom:2px;margin-bottom:2px;background-color: #cccccc;min-width:60px; display:inline-block; text-align:center;}" +
    			"img.tipimg {margin-bottom:10px;}" +
    			"p{color:#6e6e6e;}" +
    			"</style>";
    	StringBuffer html = new StringBuffer(css);
    	String mms = getMemMethod(true);
    	if (mms.length() > 0)
    	{
    		html.append(mms);
    	}
        
    	String notes = getExtendNotes();
    	int pos = notes.indexOf("<div id=\"notes_samples\">");
    	if (pos != -1)
    	{
    		notes = notes.substring(pos);
    		
    		notes = notes.trim();
    		// Only one leading <br> is dropped; later ones stay.
    		notes = notes.replaceFirst("^<br>", "");
    		
    		int num = 0;
    		StringBuffer samples = new StringBuffer("");
    		// Each pass takes the text between the first <li> and the first </li>, then cuts past
    		// that </li> so the next pass sees the following item; the loop ends when either tag
    		// is missing or after 30 items.
    		while (true)
    		{
    			int start = notes.indexOf("<li>");
    			if (start != -1)
    			{
    				int end  = notes.indexOf("</li>");
    				if (end != -1)
    				{
    					String sample = notes.substring(start + 4, end);
    					sample = sample.trim();
    					sample = sample.replaceAll("<p >", "<p>");
    					samples.append(sample);
    					notes = notes.substring(end+5);
    				}
    				else
    				{
    					break;
    				}
    			}
    			else
    			{
    				break;
    			}
    			
    			// 最多显示30例句
    			if (++num >= 30)
    			{
    				break;
    			}
    		}
    				
    		String html_samples = String.format("<span class=\"title\">%s</span><br><div id=\"notes_samples\">%s</div>", getContext().getResources().getString(R.string.dict_exmaples), samples.toString());
    		html.append(html_samples);
    	}
    	
    	return html.toString();
    }
    /**
     * Like getMemAndSamples but keeps the samples section as stored, list markup included. When
     * includeFirst is false, CSS hides the first list item rather than removing it. Without a
     * samples div the whole extended notes follow the memory part.
     */
    public String getFormatNotes(boolean includeFirst)
    {
    	String css = String.format("<style type=\"text/css\">#dict_notes p{line-height:1.2em; margin-top:2px;margin-bottom:2px;}" +
    			"#notes_mmethod p{line-height:1.2em; margin-top:2px;margin-bottom:2px;}" +
    			"#notes_samples p{line-height:1.2em; margin-top:2px;margin-bottom:4px;}" +
    			"#notes_samples li{margin-left:-22px;}" +
    			"#notes_samples {margin-top:-20px;}" +
    			"#notes_samples p:nth-child(3n){color:#cccccc;margin-bottom:12px;}" +
    			".title {padding-left:10px;padding-right:10px;padding-top:2px;padding-bottom:2px;margin-bottom:2px;background-color: #cccccc;min-width:60px; display:inline-block; text-align:center;}" +
    			"img.tipimg {margin-bottom:10px;}" +
    			"p{color:#6e6e6e;}%s" +
    			"</style>", includeFirst ? "" : "#notes_samples ul li:nth-child(1){display:none;}");
    	
    	StringBuffer html = new StringBuffer(css);
    	String mms = getMemMethod(true);
    	if (mms.length() > 0)
    	{
    		html.append(mms);
    	}
    	
    	String notes = getExtendNotes();
    	int pos = notes.indexOf("<div id=\"notes_samples\">");
    	if (pos != -1)
    	{
    		notes = notes.substring(pos);
    		
    		notes = notes.trim();
    		notes = notes.replaceFirst("^<br>", "");
    		if (notes.length() > 0)
    		{
    			html.append(notes);
    		}
    	}
    	else
    	{
    		html.append(notes);
    	}
    	// Runs over the whole HTML, CSS included, so any newline anywhere turns into a line break.
    	String result = html.toString().replaceAll("\n", "<br>");
    	return result;
    }
	
	public void setQuestonListener(questonListener listener)
	{
		mListener = listener;
	}
	protected questonListener getQuestonListener()
	{
		return mListener;
	}
	
	/**
	 * The base version only scrolls back to the top.
	 */
	public void render()// 初始化，将信息呈现给用户
	{
		scrollToTop();
	}
	
	/**
	 * Scrolls to the top, records whether the answer is shown and tells the listener which way it
	 * changed.
	 */
	public void showAnswer(boolean showOrHide, boolean emphasize, boolean speak)
	{
		scrollToTop();
		mAnswerShown = showOrHide;

		if (mListener != null)
		{
			if (showOrHide)
			{
				mListener.onAnswerDidShown(this);
			}
			else
			{
				mListener.onAnswerDidHiden(this);
			}
		}
	}
	
	/*
	 * 下面是帮助填补用户界面使用的函数，其它类无需使用
	 */
    protected void addViewToContainer(View view)
    {
    	mContainer.addView(view);
    }
    
    protected void insertViewToContainer(View view, int index)
    {
    	mContainer.addView(view, index);
    }
    
	protected void addHeader(View header)
	{
		mHeader.addView(header);
	}
	
	protected void addFooter(View footer)
	{
		mFooter.addView(footer);
	}
    
    protected LinearLayout getContentContainer()
    {
    	return mContainer;
    }
    
    protected LinearLayout getHeader()
    {
    	return mHeader;
    }
    
    protected LinearLayout getFooter()
    {
    	return mFooter;
    }
	    
	/**
	 * Reads the app-wide preference; it does not check canSpeak.
	 */
	protected boolean autoSpeak()
	{
		return Pref.instance().autoSpeak();
	}
	
	/**
	 * True only outside exam and evaluate modes, for a record at memory level 0. User option 1
	 * forces it; option 0 defers to the kbase's view scheme for level 0, where answer > 0 shows
	 * it. Any other option, or a missing scheme, leaves it false.
	 */
	protected boolean needShowAnswer()
	{
		boolean ret = false;
		
		if (mQuestionDiplayType != QuestionDisplayType.QUESTION_DISPLAY_TYPE_EXAM
			&& mQuestionDiplayType != QuestionDisplayType.QUESTION_DISPLAY_TYPE_EVALUTE && mQuestionData != null)
		{
			int option = UserModel.instance().userPref().show_first_study_answer;
			int memoryLevel = mQuestionData.mem.level;
			if (memoryLevel == 0)
			{
				if (option == 1)
				{
					ret = true;
				}
				else if (option == 0)
				{
					int kbaseId = KrecordModel.instance().kbaseIdOfKrecord(mQuestionData);
					Kbase.TargetViewScheme htScheme = KbaseModel.instance().getTargetViewScheme(kbaseId, memoryLevel);
					if (htScheme != null)
					{
						if (htScheme.answer > 0)
						{
							ret = true;
						}
						else
						{
							ret = false;
						}
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Does nothing when the inflated layout has no QuestionScroller view.
	 */
	private void scrollToTop()
	{
		if (findViewById(R.id.QuestionScroller) != null)
		{
			ScrollView theScroll =  (ScrollView) findViewById(R.id.QuestionScroller);
			theScroll.scrollTo(0, 0);
		}
	}
	
	/**
	 * Loads lazily, and a cached empty string counts as not loaded, so an empty result is fetched
	 * again on the next call. When the record has user notes, the first paragraph of the
	 * memory-method div (up to its first <br>) and the first <p>…</p> of the samples div are cut
	 * out. The record's notes must not be null.
	 */
	private String getExtendNotes()
	{
		if (mExtendNotes.length() == 0)
		{
			mExtendNotes = KrecordModel.instance().getKrecordExtendNotes(mQuestionData);
			
			// 用户已有笔记时，去掉扩展笔记中默认的首段内容
			if (mQuestionData.notes.length() > 0)
			{
				mExtendNotes = mExtendNotes.replaceAll("<div id=\"notes_mmethod\"><p>.*?<br>", "<div id=\"notes_mmethod\"><p>");
				mExtendNotes = mExtendNotes.replaceAll("<div id=\"notes_samples\"><p>.*?</p>", "<div id=\"notes_samples\">");
			}
		}
		
		return mExtendNotes;
	}
	
	/**
	 * Strips bracketed glosses in [], (), <>, 【】 and （） form: one at the start, one at the end,
	 * and those touching a period, comma or semicolon, which collapse into that mark in ASCII
	 * form. Example: "(v.)run(跑),go" loses "(v.)" at the start, then "(跑)," becomes ",", giving
	 * "run,go".
	 */
	private static String removeBracketOfAnswer(String answer)
	{
		String ret = answer;
		
		// 移除开始的括号标记
		ret = ret.replaceAll("^\\[[^\\]]*\\]|^\\([^)]*\\)|^<[^>]*>|^【[^】]*】|^（[^）]*）", "");
		
		// 移除后部及标点旁的括号标记
		ret = ret.replaceAll("\\[[^\\]]*\\]$|\\([^)]*\\)$|<[^>]*>$|【[^】]*?】$|（[^）]*?）$", "")
		         .replaceAll("\\.\\[[^\\]]*\\]|\\.\\([^)]*\\)|\\.<[^>]*>|\\.【[^】]*】|\\.（[^）]*）", ".")
		         .replaceAll("\\[[^\\]]*\\][,，]|\\([^)]*\\)[,，]|<[^>]*>[,，]|【[^】]*】[,，]|（[^）]*）[,，]", ",")
		         .replaceAll("\\[[^\\]]*\\][;；]|\\([^)]*\\)[;；]|<[^>]*>[;；]|【[^】]*】[;；]|（[^）]*）[;；]", ";")
		         .replaceAll("[,，]\\[[^\\]]*\\]|[,，]\\([^)]*\\)|[,，]<[^>]*>|[,，]【[^】]*】|[,，]（[^）]*）", ",")
		         .replaceAll("[;；]\\[[^\\]]*\\]|[;；]\\([^)]*\\)|[;；]<[^>]*>|[;；]【[^】]*】|[;；]（[^）]*）", ";");
		
		return ret;
	}
	
	/**
	 * When splitting on bracket groups yields more than one segment, the groups are dropped and
	 * every comma and semicolon, half or full width, is masked as ∵ or ∴. The later splits then
	 * keep the whole answer as one word, and randChoiceWord turns the marks back. With no bracket
	 * the input returns unchanged.
	 */
	private static String replaceInnerRacketOfAnswer(String answer)
	{
		String ret = answer;
		
		String[] segs = ret.split("\\[[^\\]]*\\]|\\([^)]*\\)|<[^>]*>|【[^】]*】|（[^）]*）");
		
		// 检查有无括号，不存在的话，直接返回
		if (segs.length != 1)
		{
			StringBuilder sb = new StringBuilder(ret.length());
			for (int i = 0; i < segs.length; ++ i)
			{
				// 替换掉原来逗号和分号， 便于识别，最后再替换回来
				String seg = segs[i].replace(";", "∴").replace("；", "∴").replace(",", "∵").replace("，", "∵");
				sb.append(seg);
			}
			
			ret = sb.toString();
		}
		
		return ret;
	}
	
	/**
	 * Picks an index in [0, itemNum) with weight itemNum - i, so earlier items win more often;
	 * returns -1 when itemNum is 0 or less. For itemNum 3 the scope is 1+2+3 = 6: draws 0–2 give
	 * 0, 3–4 give 1 and 5 gives 2, i.e. 3/6, 2/6 and 1/6.
	 */
	static int indexOfWeightRandom(int itemNum)
	{
		int k = -1;
		
		if (itemNum > 0)
		{
		    int randomScope = 0;
		    int i = 0;
			for (; i < itemNum; ++ i)
			{
				randomScope = randomScope + (i + 1);
			}
			
			Random random = new Random();
			int selected = random.nextInt(randomScope);
			
			// 越靠前的项权重越大
			int maxNum = 0;
			for (i = 0; i < itemNum; ++ i)
			{
				maxNum += (itemNum - i);
				if (selected < maxNum)
				{
					k = i;
					break;
				}
			}
		}
		
		return k;
	}
	
	/**
	 * Splits on commas, takes item 0 or a weighted random item and restores the masked marks. It
	 * then drops a prefix ending in a period when every char before the period is at most U+0100,
	 * so "adj.quick" gives "quick". A result over 20 chars keeps only its first segment before a
	 * semicolon, comma or mask mark.
	 */
	private static String randChoiceWord(String words, boolean doRandom)
	{
		String[] arrayWords = words.split("[,，]");
		String ret = "";
		
		int k = 0;
		if (doRandom)
		{
			k = indexOfWeightRandom(arrayWords.length);
		}

		if (k >= 0)
		{
			ret = arrayWords[k].replace("∴", ";").replace("∵", ",");
			
			int dotIndex = ret.indexOf(".");
			if (dotIndex > 0)
			{
				boolean isSimpleWord = true;
				for (int i = 0; i < dotIndex; ++ i)
				{
					char ch = ret.charAt(i);
					if (ch > 0x0100)
					{
						isSimpleWord = false;
						break;
					}
				}
				
				if (isSimpleWord)
				{
					ret = ret.substring(dotIndex + 1);
				}
			}
		}
		
		if (ret.length() > 20)
		{
			arrayWords = ret.split("[;；∴∵]");
			if (arrayWords.length > 0)
			{
				ret = arrayWords[0];
			}
		}
		
		return ret.trim();
	}
	
	/**
	 * True when any char lies in U+4E00–U+9FFF, the CJK unified ideographs block.
	 */
	private static boolean hasChinese(String word)
	{
		boolean ret = false;
		
		for (int i = 0; i < word.length() && !ret; ++ i)
		{
			char ch = word.charAt(i);
			if (ch >= 0x4e00 && ch <= 0x9fff)
			{
				ret = true;
			}
		}
		
		return ret;
	}
	
	
	// 移除前部的标点符号
	private static String trimMark(String word)
	{
		// Counts the leading chars that are neither CJK ideographs nor letters; a string made only
		// of such marks becomes empty.
		int removeLen = 0;
		
		for (int i = 0; i < word.length(); ++i)
		{
			char ch = word.charAt(i);
			if ((ch >= 0x4e00 && ch <= 0x9fff) || Character.isLetter(ch))
			{
				break;
			}
			
			removeLen += 1;
		}
		
		String ret = word.substring(removeLen);
		return ret;
	}
	
	/**
	 * Shortens an answer for display. With doRandom false, "[名]苹果；水果，果实；梨" loses its leading
	 * gloss, splits into three meanings, takes the first word of each and yields "苹果,水果,梨". At
	 * most three meanings are kept. A single meaning without Chinese falls back to the raw input,
	 * an empty result falls back to the trimmed input, and null gives "".
	 */
	protected static String simplifyAnswer(String complixAnswer, boolean doRandom)
	{
		if (complixAnswer == null)
			return "";
		
		// 去掉回车，空格等
		String answer = complixAnswer.trim();

		// 去掉[]、()和<>标记的词解释
		{
			String tmp = removeBracketOfAnswer(answer);
			// Keeps the unstripped text when the answer was nothing but brackets.
			if (tmp.length() > 0)
			{
				answer = tmp;
			}
		}
		
		// 处理内层括号的情况
		answer = replaceInnerRacketOfAnswer(answer);
		
		// 分成多个词，每个词内部再选一个词或只选定一个词
		StringBuilder sb = new StringBuilder();
		
		String[] arrayAnswer = answer.split("[;；]");
		for (int i = 0; i < arrayAnswer.length && i < 3; ++ i)
		{
			String newWord = randChoiceWord(arrayAnswer[i], doRandom);
			sb.append(newWord);
			
			sb.append(i < arrayAnswer.length - 1 ? "," : "");
		}
		
		answer = sb.toString();
		
		// 当只有一个词或短语，并且不含中文的时候, 显示原来的内容
		if (arrayAnswer.length < 2 && !hasChinese(answer))
		{
			answer = complixAnswer;
		}
		
		answer = trimMark(answer);
		if (answer.length() == 0)
		{
			answer = complixAnswer.trim();
		}
		
		return answer;
	}
	
	
	public static void testSimplifyAnswer()
	{
	}
}
