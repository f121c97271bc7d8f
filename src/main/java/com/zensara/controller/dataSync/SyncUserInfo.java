/*
 * Runs a user-information sync with the server as a step machine driven by repeated doSync calls.
 * Each request method records the next step in m_syncStep and posts a form to the server; the next
 * doSync call hands the saved response file to an AsyncTask that parses it with Jackson and writes
 * it into the local Database tables. m_syncFlag picks the path: 2 goes straight to the extended
 * request, 1 stops after the base info, and any other value does base info and then extended info.
 * Success ends in resetUserInfo, and a failure stores m_error and calls doParseError.
 */
package com.zensara.controller.dataSync;

import android.content.Context;
import android.os.AsyncTask;

import com.zensara.database.Database;
import com.zensara.database.books.FavBooks;
import com.zensara.database.books.UsedBooks;
import com.zensara.database.evaluate.EstvocabBooks;
import com.zensara.database.evaluate.Estvocabs;
import com.zensara.database.exam.Exams;
import com.zensara.database.kbase.Kbases;
import com.zensara.database.mems.Hardranks;
import com.zensara.database.user.UserCurrentBook;
import com.zensara.database.user.Users;
import com.zensara.model.user.UserModel;
import com.zensara.util.httpclient.HttpTask;
import com.zensara.util.httpclient.RequestParams;

import java.io.File;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * 同步用户信息
 */
public class SyncUserInfo extends SyncData {
	/**
	 * Holds which response the next doSync call must parse; it is set just before each post and
	 * put back to STEP_INIT after a finished sync or a failed base import.
	 */
	private int m_syncStep;
	/**
	 * Chooses the path through doSync: with 2, the base request is skipped; with 1, onPostExecute
	 * of the base import finishes the sync instead of asking for extended info.
	 */
	private int m_syncFlag;


    /**
     * Codes sent through publishProgress during the extended import; onStartImport turns only
     * PROGRESS_USEDBOOKS (3) and PROGRESS_FAV (1) into notifications, so codes 2 and 4 produce
     * none.
     */
    private static final int PROGRESS_USEDBOOKS = 3;
    private static final int PROGRESS_EXAMS = 4;
    private static final int PROGRESS_ESTBOOKS = 4;
    private static final int PROGRESS_EST = 4;
	private static final int PROGRESS_CURBOOK = 2;
    private static final int PROGRESS_FAV = 1;

	// step
	private static final int STEP_INIT = 0;
	private static final int STEP_USER_BASE_INFO = 1;
	private static final int STEP_USER_EXTEND_INFO = 2;

	public SyncUserInfo(Context context, HttpTask client)
	{
		super(context, client);
		m_syncStep = STEP_INIT;
		m_syncFlag = 0;
		m_syncType = SyncType.SYNC_USERINFO;
	}

	/**
	 * Puts the step back to STEP_INIT so the next doSync starts with a new request rather than
	 * parsing an old response.
	 */
	public boolean init()
	{
		super.init();

		m_syncStep = STEP_INIT;
		return true;
	}
	
	public void setSyncFlag(int flag)
	{
		m_syncFlag = flag;
	}

	public void stop() 
	{
		super.stop();
	}

	/**
	 * Each call does one step: at STEP_INIT it sends a request, and at the other steps it parses
	 * the response for the step stored before that request was posted.
	 */
	public void doSync()
	{
		switch (m_syncStep) {
			case STEP_INIT:
				if (m_syncFlag == 2) {
					getUserExtendInfo();
				} else {
					getUserBaseInfo();
				}
				break;
			case STEP_USER_BASE_INFO:
				treatUserBaseInfo();
				break;
			case STEP_USER_EXTEND_INFO:
				treatUserExtendInfo();
				break;
			default:
				break;
		}
	}
	
	//-------------------------------------------------------------------------------------------------------------
	// 获取用户基本信息-----------------------------------------------------------------------------------------------

	void getUserBaseInfo()
	{
		sendNotify(SyncStatus.SYNC_STARTED);
		getUserBaseInfoByDynamic(); // 动态数据
	}
	
	void getUserBaseInfoByDynamic()
	{
		// The step is set before posting so that the doSync call made after the response arrives
		// runs treatUserBaseInfo.
		m_syncStep = STEP_USER_BASE_INFO;
		String userPrefSyncData = UserModel.instance().userPrefDataForSync();
		RequestParams	p = getRequestParams();
		p.put("userpref", userPrefSyncData);
		
		String	url = String.format("%s/sync2/userInfo", m_serverDomain);
		m_client.post(url, p);
	}

	//-------------------------------------------------------------------------------------------------------------
	// 获取用户扩展信息-----------------------------------------------------------------------------------------------

	void getUserExtendInfo()
	{
		getUserExtendInfoByDynamic(); // 动态数据
	}

	void getUserExtendInfoByDynamic()
	{
		m_syncStep = STEP_USER_EXTEND_INFO;
		String uid = UserModel.instance().userMongoId();
		
		RequestParams p = getRequestParams();
		p.put("uid",uid);

		// 取上次的同步时间
		int syncTime = UserModel.instance().lastSyncTime();
		// The last sync time is sent as a decimal string, e.g. 1700 becomes "1700", so the server
		// can send back only what changed since then.
		p.put("last_sync_time", String.format("%d", syncTime));

		// 收藏书籍数据
		String sendPostData = UserModel.instance().userFavBookDataForSync();
		// Sections with no local data are left out of the form, while the three timestamps below
		// are always sent.
		if ( sendPostData.length() > 0 ) {
			p.put("favbooks", sendPostData);
		}
		// 当前书籍数据
		sendPostData = UserModel.instance().userCurrentBookDataForSync();
		if ( sendPostData.length() > 0 ) {
			p.put("currentbook", sendPostData);
		}		
		// 加入书籍数据
		sendPostData = UserModel.instance().userUsedBookDataForSync();
		if ( sendPostData.length() > 0 ) {
			p.put("usedbooks", sendPostData);
		}
		// 考试数据
		sendPostData = UserModel.instance().userExamDataForSync();
		if ( sendPostData.length() > 0 ) {
			p.put("exams", sendPostData);
		}
		// 评估数据
		sendPostData = UserModel.instance().userEvaluateDataForSync();
		if ( sendPostData.length() > 0 ) {
			p.put("estvocabs", sendPostData);
		}
		//评估书时间戳
		p.put("estvocabbooks[ts]", Database.instance().EstvocabBooks().lastModified());
		//单词时间戳
		p.put("kbases[ts]", Database.instance().Kbases().lastModified());
		//等级时间戳
		p.put("hardranks[ts]", Database.instance().Hardranks().lastModified());

		String	url = String.format("%s/sync2/userExtendInfo", m_serverDomain);
		m_client.post(url, p);
	}

	//---------------------------------------------------------------------------------------
	// 同步文件数据
	void treatUserBaseInfo()
	{
		// Parsing and database writes run off the main thread, and the result comes back through
		// onPostExecute.
		new ImportUserBaseInfoTask().execute();
	}

	void treatUserExtendInfo()
	{
		new ImportUserExtendInfoTask().execute();
	}

	/**
	 * Resets the step and reloads the user before notifying, so a listener that starts a new sync
	 * begins at STEP_INIT and sees the synced user (e.g. its group after activation).
	 */
	void resetUserInfo()
	{
		m_syncStep = STEP_INIT;
		UserModel.instance().resetAfterSync();
		sendNotify(SyncStatus.SYNC_FINISHED);
	}

	/**
	 * Runs on the main thread through onProgressUpdate and reports the start of the used-book and
	 * favourite imports as their own sync types.
	 */
	void onStartImport(int progress)
	{
		if ( progress == PROGRESS_USEDBOOKS) {
			sendNotify(SyncStatus.SYNC_STARTED, SyncType.SYNC_USER_USEDBOOK, "");
		} else if ( progress == PROGRESS_FAV) {
            sendNotify(SyncStatus.SYNC_STARTED, SyncType.SYNC_USER_FAV, "");
		}
	}

	class ImportUserBaseInfoTask extends AsyncTask<Void, Void, Integer>
	{
		@Override protected Integer doInBackground(Void... params)
		{
			int rc = 0;

			boolean  hasUserInfo = false;
			Database 	db = Database.instance();
			Users		users = db.Users();
			ObjectMapper objectMapper = new ObjectMapper();
			try {
				// The HTTP client saved the response body to a file, which is read here as a JSON
				// tree.
				JsonNode rootObj = objectMapper.readValue(new File(m_client.absoluteFilePath()),JsonNode.class); 

				JsonNode errorObj = rootObj.get("error");
				if ( errorObj != null ) rc = errorObj.asInt();

				if ( rc == 0 ) {
					JsonNode userObj = rootObj.get("user");
					if ( userObj != null ) {
						// Any result from update that is zero or more counts as success; without a
						// "user" object, hasUserInfo stays false.
						if ( users.update(userObj) >= 0 ) hasUserInfo = true;
					}
				}
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A reply with no error code but no usable user, or a parse exception that left rc at
			// 0, is reported as ERROR_DATA.
			if ( hasUserInfo == false && rc == 0) rc = SyncError.ERROR_DATA;

			return rc;
		}

		@Override protected void onPostExecute(Integer result)
		{
			if ( result == 0) {
				// With flag 1, the sync ends here; otherwise the extended request is posted at
				// once from the main thread.
				if (m_syncFlag == 1) {
					resetUserInfo();
				} else {
					getUserExtendInfo();
				}
			} else {
				m_error = result;
				doParseError();
				// Returning to STEP_INIT lets a later doSync start over with a new request.
				m_syncStep = STEP_INIT;
			}
		}
	}

	class ImportUserExtendInfoTask extends AsyncTask<Void, Integer, Integer>
	{
		@Override protected Integer doInBackground(Void... params)
		{
			int rc = 0;

			Database db = Database.instance();
			ObjectMapper objectMapper = new ObjectMapper();
			try {
				JsonNode rootObj = objectMapper.readValue(new File(m_client.absoluteFilePath()), JsonNode.class);

				JsonNode errorObj = rootObj.get("error");
				if ( errorObj != null ) rc = errorObj.asInt();

				if ( rc == 0 ) {
					JsonNode favbookObj = rootObj.get("favbooks");
					if ( favbookObj != null ) {
						// The progress code is published before each table update, so a listener
						// learns of the import before it starts.
						publishProgress(PROGRESS_FAV);
						FavBooks favBooks = db.FavBooks();
						favBooks.update(favbookObj);
					}

					JsonNode currentBookObj = rootObj.get("currentBook");
					if ( currentBookObj != null ) {
						publishProgress(PROGRESS_CURBOOK);
						UserCurrentBook curBook = db.userCurrentBook();
						curBook.update(currentBookObj);
					}
					
					JsonNode usedbookObj = rootObj.get("usedbooks");
					if ( usedbookObj != null ) {
						publishProgress(PROGRESS_USEDBOOKS);
						UsedBooks usedBooks = db.UsedBooks();
						usedBooks.update(usedbookObj);
					}
					
					JsonNode examObj = rootObj.get("exams");
					if ( examObj != null ) {
						publishProgress(PROGRESS_EXAMS);
						Exams exams = db.Exams();
						exams.update(examObj);
					}
					
					JsonNode estvocabObj = rootObj.get("estvocabs");
					if ( estvocabObj != null ) {
						publishProgress(PROGRESS_EST);
						Estvocabs estvocabs = db.Estvocabs();
						estvocabs.update(estvocabObj);
					}
					
					JsonNode estvocabbooksOBj = rootObj.get("estvocabbooks");
					if ( estvocabbooksOBj != null ) {
						publishProgress(PROGRESS_ESTBOOKS);
						EstvocabBooks estvocabBooks = db.EstvocabBooks();
						estvocabBooks.update(estvocabbooksOBj);
					}
					
					// Knowledge-base and rank data are imported without any progress notice.
					JsonNode kbasesObj = rootObj.get("kbases");
					if ( kbasesObj != null ) {
						Kbases kbases = db.Kbases();
						kbases.update(kbasesObj);
					}
					
					JsonNode hardranksObj = rootObj.get("hardranks");
					if ( hardranksObj != null ) {
						Hardranks hardranks = db.Hardranks();
						hardranks.update(hardranksObj);
					}

					// The server sync time is stored only after every table above was updated
					// without an exception, so after a failure the next request still sends the
					// previous last_sync_time.
					JsonNode syncTsObj = rootObj.get("sync_ts");
					if ( syncTsObj != null ) {
						int	syncTime = Integer.parseInt(syncTsObj.toString());
						UserModel.instance().setLastSyncTime(syncTime);
					}

				}
			} catch (JsonParseException e) {
				// Unlike the base import, any exception here turns the result into ERROR_DATA.
				rc = SyncError.ERROR_DATA;
				e.printStackTrace();
			} catch (JsonMappingException e) {
				rc = SyncError.ERROR_DATA;
				e.printStackTrace();
			} catch (Exception e) {
				rc = SyncError.ERROR_DATA;
				e.printStackTrace();
			}

			return rc;
		}

		@Override protected void onProgressUpdate(Integer... progress)
		{
			int pro = progress[0];
			onStartImport(pro);
		}

		@Override protected void onPostExecute(Integer result)
		{
			if ( result == 0) {
				resetUserInfo();
			} else {
				m_error = result;
				doParseError();
			}
		}
	}
}
