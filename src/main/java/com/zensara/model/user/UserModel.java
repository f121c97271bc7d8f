/*
 * Singleton holding the current user's profile, and an Observable that announces user-data
 * changes. Construction registers with Pref and reads the registered-user list from regusers.txt
 * in the temp directory. init, reached through load, resetAfterSync and current-user Pref changes,
 * reads the name, group, icon level, display string, prefs and current book from the Database.
 * Setters write to the Database first, then notify observers with a UserDataChangedNotify.
 * needSync and the DataForSync methods expose pending per-table data for syncing.
 */
package com.zensara.model.user;

import com.zensara.database.Database;
import com.zensara.database.base.DataTable;
import com.zensara.database.books.Book;
import com.zensara.database.books.FavBooks;
import com.zensara.database.books.UsedBooks;
import com.zensara.database.easyrote.EasyroteData;
import com.zensara.database.evaluate.Estvocabs;
import com.zensara.database.exam.Exams;
import com.zensara.database.user.UserCurrentBook;
import com.zensara.database.user.UserPref;
import com.zensara.database.user.UserPrefs;
import com.zensara.database.user.Userinfos;
import com.zensara.database.user.Users;
import com.zensara.model.books.BookModel;
import com.zensara.pref.Pref;
import com.zensara.pref.PrefChangedNotify;
import com.zensara.util.fileutil.FileUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class UserModel extends Observable implements Observer {
	/**
	 * Group ids: 3 marks a normal user and 4 marks an unactivated one; activated() treats 0–3 as
	 * activated.
	 */
	private static final int GROUR_ID_NORMAL_USER      = 3; 
	private static final int GROUR_ID_UNACTIVATED      = 4; 
	
	private OnLoadListener listener;
	private List<RegUser> m_loginUsers;
	private int m_UserID = -1;
	private String m_UserName = "";
	/**
	 * Stays unactivated until init reads a real group.
	 */
	private int m_groupId = GROUR_ID_UNACTIVATED;
	private boolean m_isManager = false;
	private int m_UserIconLevel = -1;
	private String m_UserString = "";
	private UserPref m_UserPref = null;
	private EasyroteData m_easyroteData = null;
	private String m_curBookId = null;
	
	public interface OnLoadListener {
		
		public void onLoadFinished(int errCode);
	}
	
	private static UserModel g_userInfo = null;
    private UserModel()
    {
    	Pref pref = Pref.instance();
    	pref.addObserver(this);
    	
    	loadRegUsers();
    }
    
    public static synchronized UserModel instance()
    {
        if ( g_userInfo == null )
        	g_userInfo = new UserModel();

        return g_userInfo;
    }
    
	public void load()
	{
		init();
	}
	
	public List<RegUser> regUsers() { return m_loginUsers; } 
	
	/**
	 * Exceptions are swallowed, so any failure reads as not registered.
	 */
	public boolean isRegUser( String email )
	{
		boolean result = false;
		
		try {
			
			for ( int i=0; i < m_loginUsers.size(); i++) {
				RegUser reguser = m_loginUsers.get(i);
				if ( reguser.m_email.equals(email) ) {
					result = true;
					break;
				}
			}			
		}
		catch ( Exception e )
		{}
		
		return result;
	}
	
	/**
	 * Only the first entry with that email is handled. Its database files go first, then the entry
	 * is dropped and the file rewritten.
	 */
	public boolean removeUserData( String email )
	{
		boolean result = false;		
		try {
			
			for ( int i=0; i < m_loginUsers.size(); i++) {
				
				RegUser reguser = m_loginUsers.get(i);
				if ( reguser.m_email.equals(email) ) {
					Database db = Database.instance();
					db.removeUserDbFiles(reguser.m_userId);
					
					result = true;
					m_loginUsers.remove(i);
					saveRegUsers();
					break;					
				}
			}			
		}
		catch ( Exception e )
		{}
		
		return result;		
	}
	
	/**
	 * Matching is by email only: an existing email keeps its old userId and the file is not
	 * rewritten.
	 */
	public void regUser( String email, int userId )
	{
		boolean hasReged = false;
		for ( int i=0; i < m_loginUsers.size(); i++) {
			RegUser reguser = m_loginUsers.get(i);
			if ( reguser.m_email.equals(email) ) {
				hasReged = true;
				break;
			}
		}		
		
		if ( !hasReged ) {
			RegUser newreguser = new RegUser(email, userId);
			m_loginUsers.add(newreguser);
			saveRegUsers();
		}			
	}
	
	// Each line of the file is "email,userId"
	private void loadRegUsers()
	{
		m_loginUsers = new ArrayList<RegUser>();
		
		String filename = Pref.instance().tempDir() + "/regusers.txt";
		String content = FileUtil.getContentOfFile(filename);
		if ( content.length() > 0 )
		{
			String[] lines = content.split("\n");
			for ( int i=0; i < lines.length; i++)
			{
				String[] items = lines[i].split(",");
				// Lines with a different number of fields or an empty field are skipped. The id
				// must parse as an int.
				if ( items.length == 2 && items[0].length() > 0 && items[1].length() > 0 ) {
					RegUser reguser = new RegUser(items[0], Integer.parseInt(items[1]));
					m_loginUsers.add(reguser);
				}
			}
		}
	}
	
	private void saveRegUsers()
	{
		String filename = Pref.instance().tempDir() + "/regusers.txt";
		String content = "";
		for ( int i=0; i < m_loginUsers.size(); i++)
		{
			RegUser reguser = m_loginUsers.get(i);
			// Writes the same comma-and-newline format that loadRegUsers reads.
			content += reguser.m_email + "," + reguser.m_userId + "\n";
		}		
		
		FileUtil.saveContentToFile(filename, content);
	}
    
	private void init() {
		
		int errCode = 0;		

        Pref pref = Pref.instance();

		m_UserID = pref.userId();
		// A user id of 0 leaves all fields as they were and does not call the listener. A closed
		// database below does the same.
		if ( m_UserID != 0 )
		{
            Database db = Database.instance();
            if ( db.isOpen() ) {
                Users users = db.Users();
                m_UserName = users.nameById(m_UserID);
                m_groupId = users.groupIDById(m_UserID);
                m_isManager = users.isManager(m_UserID);

                Userinfos userinfos = db.Userinfos();
                int gender = userinfos.genderById(m_UserID);
                // Gender 1 gives icon level 0, gender 2 gives 1, and any other value gives 2.
                if ( gender == 1 ) // male
                    m_UserIconLevel = 0;
                else if ( gender == 2 ) // female
                    m_UserIconLevel = 1;
                else
                    m_UserIconLevel = 2;

                // Unactivated users show the group name, normal users show the vip name, and any
                // other group shows the group name with "..." appended when a vip name exists.
                if ( m_groupId == GROUR_ID_UNACTIVATED )
                    m_UserString = users.groupNameById(m_UserID);
                else if ( m_groupId == GROUR_ID_NORMAL_USER )
                    m_UserString = users.vipnameById(m_UserID);
                else {
                    m_UserString = users.groupNameById(m_UserID);
                    String vipname = users.vipnameById(m_UserID);
                    if ( vipname.length() > 0 )
                        m_UserString += "...";
                }

                m_UserPref = db.UserPrefs().userPrefById(m_UserID);
                m_easyroteData = db.easyrote().data();
                // m_easyroteData must be read first, because both this lookup and setCurrentBookId
                // use its mongoId.
                String bookId = Database.instance().userCurrentBook().getCurrentBook(m_UserID, m_easyroteData.mongoId);
                // Writes back and notifies only when the id differs from the cached one. The first
                // init starts from null, so it stores and notifies for any non-null book id.
                // bookId itself must not be null.
                setCurrentBookId(bookId);

                if ( listener != null )
                    listener.onLoadFinished(errCode);
            }
		}
	}
	
	public String userName()
	{
		return m_UserName;
	}
	
	public int userGroupId()
    {
        return m_groupId;
    }

    public boolean isManager()
    {
        return m_isManager;
    }

    public boolean activated() {
        // Example: group 3 is activated, while 4 or a negative id is not.
        return ( m_groupId >= 0 && m_groupId < GROUR_ID_UNACTIVATED );
    }


	public String userMongoId()
	{
		return Database.instance().Users().mongoIdById(m_UserID);
	}
	
	public int userIconLevel() { return m_UserIconLevel; }
	
	public String userString() { return m_UserString; }
	
	public UserPref userPref() { return m_UserPref; }

	public void savePref(UserPref pref)
	{
		Database.instance().UserPrefs().save(m_UserID, pref);
        // Saved before notifying, so observers read the new prefs.
        notifyChanged(new UserDataChangedNotify(UserDataChangedNotify.USER_PREF_CHANGED));
	}
	public String currentBookId() { return m_curBookId; }
	
	public void setCurrentBookId(String bookId)
	{
        if ( !bookId.equals(m_curBookId) )
        {
            Database.instance().userCurrentBook().setCurrentBook(m_UserID, m_easyroteData.mongoId, bookId) ;
            m_curBookId = bookId;
            notifyChanged(new UserDataChangedNotify(UserDataChangedNotify.USER_CURRENTBOOK_CHANGED));
        }
	}

	public void addUsedBook(String bookId) {
		Book book = BookModel.instance().bookById(bookId);
		if ( book != null ) {
			// Dictionary books are never recorded. Observers are notified only when the update
			// reports changed rows.
			if ( !BookModel.instance().isDict(bookId) )
			{	
				int result = Database.instance().UsedBooks().updateBookLearned( m_UserID, bookId , book.kbaseId, 0);
				if ( result > 0 ) {
					notifyChanged(new UserDataChangedNotify(UserDataChangedNotify.USER_USEDBOOK_ADD));
				}
			}
		}			
	}

    public List<String> usedBookIdByKbase(int kbaseId) {
        return Database.instance().UsedBooks().usedBookIdByKbase(m_UserID, kbaseId);
    }

    public void onExamAdd() {
        notifyChanged(new UserDataChangedNotify(UserDataChangedNotify.USER_EXAM_ADD));
    }

    public void onEvaluateAdd() {
        notifyChanged(new UserDataChangedNotify(UserDataChangedNotify.USER_EVALUATE_ADD));
    }

    public  int lastSyncTime() {
        Database db = Database.instance();
        Users users = db.Users();
        return users.lastSyncTime(m_UserID);
    }

    // Sync when the last sync is older than a day or any local data is pending
    public boolean needSync() {
        int tyme = lastSyncTime();
        // A gap of more than 86400, one day in seconds, forces a sync before any table is checked.
        if ( DataTable.adjustedNowUtc() - tyme > 60*60*24 ) return true;

        // Checks stop at the first table with pending data.
        if ( userPrefDataForSync().length() > 0 ) return true;
        if ( userFavBookDataForSync().length() > 0 ) return true;
        if ( userCurrentBookDataForSync().length() > 0 ) return true;
        if ( userUsedBookDataForSync().length() > 0 ) return true;
        if ( userExamDataForSync().length() > 0 ) return true;
        return userEvaluateDataForSync().length() > 0;

    }

    public void setLastSyncTime(int num) {
        Database db = Database.instance();
        Users users = db.Users();
        users.setLastSyncTime(m_UserID, num);
    }

    public String userPrefDataForSync() {
        Database db = Database.instance();
        UserPrefs userprefs = db.UserPrefs();
        return userprefs.dataForSync(m_UserID);
    }

    public String userFavBookDataForSync() {
        Database db = Database.instance();
        FavBooks favBooks = db.FavBooks();
        return favBooks.dataForSync(m_UserID);
    }

    public String userCurrentBookDataForSync() {
        Database db = Database.instance();
        UserCurrentBook userCurrentBook = db.userCurrentBook();
        return userCurrentBook.dataForSync(m_UserID);
    }

    public String userUsedBookDataForSync() {
        Database db = Database.instance();
        UsedBooks usedBooks = db.UsedBooks();
        return usedBooks.dataForSync(m_UserID);
    }

    public String userExamDataForSync() {
        Database db = Database.instance();
        Exams exams = db.Exams();
        return exams.dataForSync(m_UserID);
    }

    public String userEvaluateDataForSync() {
        Database db = Database.instance();
        Estvocabs estvocabs = db.Estvocabs();
        return estvocabs.dataForSync(m_UserID);
    }

    /**
     * Re-reads everything from the Database, since a sync may have changed the user's rows.
     */
    public void resetAfterSync() {
        init();
    }

    public OnLoadListener getListener() {
		return listener;
	}

	public void setListener(OnLoadListener listener) {
		this.listener = listener;
	}

	@Override
	public void update(Observable observable, Object data) {
		
		// Other notification types are ignored.
		if ( data instanceof PrefChangedNotify )		
		{
			PrefChangedNotify notify = (PrefChangedNotify)data;
			// A current-user change reloads the user; MemModel is not observed here.
			if( notify.m_type == PrefChangedNotify.PREF_NOTIFY_CURUSER ) {
                init();
			}
		}		
	}
    private void notifyChanged(UserDataChangedNotify notify)
    {
        // setChanged must come first, because Observable.notifyObservers does nothing unless the
        // object is marked changed.
        setChanged();
        notifyObservers(notify);
    }
}
