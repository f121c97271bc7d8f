/*
 * Runs at startup to give the shared preference, session and database singletons the application
 * context. It then reads the stored update flag and either opens the main or login screen at once,
 * runs a partial database update, or runs a full data migration on background tasks. The full
 * migration chains three tasks. ExportOldDbTask dumps each per-user old database in the app data
 * directory to comma-separated temp files. InstallDbTask checks free space and installs the new
 * database. UpdateDataTask reopens each user's new database and imports those files. Each task's
 * onPostExecute starts the next step on the UI thread, and the steps share the activity's
 * exported-file list, user-name list and skip flag.
 */
package com.zensara.easyrote;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.zensara.controller.session.SessionController;
import com.zensara.database.Database;
import com.zensara.pref.Pref;
import com.zensara.util.device.DeviceInfo;
import com.zensara.util.fileutil.FileUtil;
import com.zensara.util.log.Log;
import com.zensara.util.view.ViewUtil;
import com.zensara.view.customview.ErActivity;
import com.zensara.view.customview.ErAlertDialog;
import com.zensara.view.skin.ErSkinContext;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class EntryActivity extends ErActivity {
	/**
	 * Checked in onDestroy: when true, destroying this activity closes the shared database and
	 * ends the whole process.
	 */
	private boolean m_exist = false;
    /**
     * Also read by InstallDbTask.onPostExecute to choose between importing user data and ending
     * the update at once.
     */
    private boolean m_skipUpdate = false; // if export old db failed or there is no user's data,then we will skip update user's data
    /**
     * Marker that picks out per-user old database files. Removing it and the ".rdb" suffix leaves
     * the user id, e.g. "easyrote-zensara_42.rdb" gives the export name "easyrote-zensara_42" and
     * then "42".
     */
    private final String m_searchStr = "easyrote-zensara_";
    /**
     * Export base names of users whose old data was fully exported, index-aligned with
     * m_exportUserNames; filled by ExportOldDbTask and read by installNewDb and UpdateDataTask.
     */
    private List<String> m_exportFiles = new ArrayList<String>();
    private List<String> m_exportUserNames = new ArrayList<String>();
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.doLog(false);
		
		// The singletons get the application context before anything else, since the update flag
		// read just below comes from Pref.
		initPref();
		initSessionController();
		initDatabase();
		
		Pref pref = Pref.instance();
		int updateFlag = pref.updateDb();
		
		// Three routes: a partial update runs only UpdatePartDbTask, any other positive flag runs
		// the export, install and import chain, and zero or less goes straight on.
		if (updateFlag == Pref.DB_NEED_UPDATE_PART) {
			// The progress layout must be the content view before the update methods run, because
			// they look up its text views.
			showUpdateData();
			updatePartDb();
		}
		else if (updateFlag > 0) {
			showUpdateData();
			exportOldDb();
		}
		else {
			showMain();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (m_exist) {
			//exit the software
			Database.instance().close();
			System.exit(0);
		}
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Back is consumed and ignored, so this screen cannot be dismissed with it while a task is
        // running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	void showUpdateData() {
		// Any exception during skin and layout setup is printed and swallowed, and the caller
		// continues.
		try {
			ErSkinContext skinContext = ErSkinContext.instance();
	    	skinContext.init(this);
	    	ErSkinContext.skinContext().setTheme(R.style.themeNormal);
			ErSkinContext.setContentViewEx(this, R.layout.entry);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Both text setters expect the entry layout set by showUpdateData to be the current content
	 * view.
	 */
	void setUpdateTitle(String text) {
		TextView v = (TextView)findViewById(R.id.updateTitle);
		v.setText(text);
	}
	
	void setUpdateText(String text) {
		TextView v = (TextView)findViewById(R.id.updateTip);
		v.setText(text);
	}
	
	//export old db of mobile
	void exportOldDb() {
		setUpdateText(getResources().getString(R.string.export_olddb_tip));
		// An AsyncTask can be executed only once, so each stage builds a new task object.
		ExportOldDbTask exportTask = new ExportOldDbTask();
		exportTask.execute();
	}
	
	//update the part database
	void updatePartDb() {
		setUpdateTitle(getResources().getString(R.string.update_db_title));
		setUpdateText(getResources().getString(R.string.update_db_tip));
		UpdatePartDbTask updateTask = new UpdatePartDbTask();
		updateTask.execute();
	}

	//if failed,then skip the update user data
	void onExportOldDbFailed(int error) {
		// A failed export still installs the new database, but with this flag set the install task
		// ends the update without importing anything.
		m_skipUpdate = true;
		installNewDb();
	}
	
	//install new db
	void installNewDb() {
		//only when there is no user's data exported from the old database,we rewrite the update flag here,
		//otherwise the flag is rewritten after the user's data has been updated.
		if (m_exportFiles.size() == 0) {
			// Nothing was exported, so the import step is skipped and the flag is written now;
			// InstallDbTask then calls onUpdateDataEnd directly.
			m_skipUpdate = true;
			Pref.instance().setUpdateDb(Pref.DB_UPDATED);
		}
		
		setUpdateText(getResources().getString(R.string.install_newdb_tip));
		InstallDbTask installTask = new InstallDbTask();
		installTask.execute();
	}
	
	//if failed, let the software exit
	void onInstallNewDbFailed(int error) {
		// -1 comes from the free-space check in InstallDbTask. Any other negative value means
		// Database.install failed.
		if (error == -1) {
			String errorStr = getResources().getString(R.string.initDbError);
			// The message template is filled with the two free-space thresholds checked in
			// InstallDbTask.
			String message = String.format(errorStr, SessionController.MIN_SD_SPACE, SessionController.MIN_RAM_SPACE);
			
			// Only button index 0 is handled. It finishes the activity with m_exist false, so
			// onDestroy neither closes the database nor exits the process.
			ViewUtil.showAlert(message, this, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	switch(which) {    
	            	case 0: {
	            		m_exist = false;
	            		finish();
	            		break;
	            	}               
	            }
	            }
	        }, ErAlertDialog.Icon.Information);
		}
		else {
			String message = getResources().getString(R.string.database_error_message);
			ViewUtil.showAlert(message, this, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	switch(which) {    
	            	case 0: {
	            		m_exist = false;
	            		finish();
	            		break;
	            	}               
	            }
	            }
	        }, ErAlertDialog.Icon.Information);
		}
	}
	
	//update user's data
	void updateUserData() {
		setUpdateText(getResources().getString(R.string.update_userdata_tip));
		UpdateDataTask updateTask = new UpdateDataTask();
		updateTask.execute();
	}
	
	//if failed,then just show the login page
	void onUpdateUserDataFailed(int error) {
		// The update flag is not written here and the temp files stay in place; the login screen
		// opens instead of going through showMain.
		showLogin();
	}
	
	//update the status of db
	void onUpdateDataEnd() {
		// Written before leaving, so the next onCreate sees the update as done and goes to
		// showMain.
		Pref.instance().setUpdateDb(Pref.DB_UPDATED);
		showMain();
	}
	
	//remove old db
	void removeOldDb() {
		Pref pref = Pref.instance();
		// Runs after a successful export and before the new install, passing "rdb" and the SQLite
		// "-shm" and "-wal" companion suffixes for both the app data and SD card directories.
		FileUtil.delFile(pref.appDataDir(), "rdb");
		FileUtil.delFile(pref.appDataDir(), "rdb-shm");
		FileUtil.delFile(pref.appDataDir(), "rdb-wal");
		
		FileUtil.delFile(pref.sdCardDir(), "rdb");
		FileUtil.delFile(pref.sdCardDir(), "rdb-shm");
		FileUtil.delFile(pref.sdCardDir(), "rdb-wal");
	}
	
	void showMain() {
		int userId = Pref.instance().userId();
		// Opens the main screen only for a stored user id above zero with auto-login on and an id
		// different from visitorId; every other case opens the login screen.
		if (userId > 0 && Pref.instance().autoLogin() && Pref.instance().visitorId() != userId) {
			showEasyrote();
		}
		else {
			showLogin();
		}
	}
	
	void showEasyrote() {
		Intent intent = new Intent(this, EasyroteActivity.class);
    	startActivity(intent);
    	// finish removes this activity, so Back from the next screen does not return to it.
    	finish();
	}
	
	void showLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
    	startActivity(intent);
    	finish();
	}
	
    //get descriptions of data
    private String getTypeDesc(int type) {
    	// Codes match progress values modulo 4: 0 for mems, 1 for favorite books, 2 for current
    	// books and 3 for used books. Any other code falls back to the label for 0.
    	String desc;
    	switch (type) {
		case 0:
			desc = "学习记录";
			break;
		case 1:
			desc = "收藏";
			break;
		case 2:
			desc = "当前课本";
			break;
		case 3:
			desc = "最近学习课";
			break;
		default:
			desc = "学习记录";
			break;
		}
    	return desc;
    }
	
	private void initPref() {
		Pref pref = Pref.instance();
		pref.setContext(getApplicationContext());
	}
	
	private void initDatabase() {
		Database database = Database.instance();
		database.setContext(getApplicationContext());
	}
	
	private void initSessionController() {
		SessionController sessionCtrl = SessionController.instance();
		sessionCtrl.setContext(getApplicationContext());
	}
	
	//********************************* database task ***************************************
	class UpdatePartDbTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			int error = 0;
			Database database = Database.instance();
			
			if (database.updatePartDb()) {
				Pref.instance().setDbInstalled(true);
			}
			else {
				error = -2;
			}
			return Integer.valueOf(error);
		}
		
        @Override
        protected void onPostExecute(Integer result) {
        	// On success the flag is set to updated through onUpdateDataEnd; on failure showMain
        	// runs without touching the flag.
        	if (result.intValue() >= 0) {
        		onUpdateDataEnd();
        	}
        	else {
        		showMain();
        	}
        }
    }
	
	class ExportOldDbTask extends AsyncTask<Void, Integer, Integer> {
		/**
		 * Written on the background thread and read in onProgressUpdate on the UI thread to name
		 * the user in the progress text.
		 */
		private String m_userName;
		/**
		 * Counts opened databases, so it is 1-based for the current one and offsets progress
		 * values by four per user.
		 */
		private int m_userNum = 0;
		
		/**
		 * Writes each row of the query as one line, with columns joined by commas and null or
		 * empty values written as "&" so every line keeps its column count. For example, the row
		 * (5, null, 7) becomes "5,&,7\n". A query with no rows still leaves an empty file. On any
		 * exception it returns -1 and deletes the partial file.
		 */
		private int exportFile(SQLiteDatabase db, String fileName, String sqlStr) {
			int error = 0;
			
			try {
		         BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(fileName));
			 
		         Cursor cursor = db.rawQuery(sqlStr, null);
		         if (cursor.moveToFirst()) {
			        	 		
	        		//columnCount
	        		int columnCount = cursor.getColumnCount();
        		
		         	do {
		         		String line = "";
		         		int index = 0;
		         		for (int i = 0; i < columnCount; i++) {
		         			if (i > 0) {
		         				line += ",";
		         			}
		         			
		         			String value = cursor.getString(index++);
		         			line += value != null && value.length() != 0 ? value : "&";
		         		}
		         		line += "\n";
		         		
		         		// Bytes are written in the platform default charset.
		         		os.write(line.getBytes());
		         	} while (cursor.moveToNext());
		         }
		         cursor.close();
		         os.flush();
		         os.close();
			 }
			 catch (Exception e) {
				 error = -1;
				 e.printStackTrace();
				 //delete the file
				 File file = new File(fileName);
				 file.delete();
			 }
			
			 return error;
		}
		
		//last sync time
		private int exportLastSyncTime(SQLiteDatabase db, String exportFileName) {
			Pref pref = Pref.instance();
			// Every export file is named tempDir/<export name>.<suffix>, and UpdateDataTask
			// rebuilds the same names to read them back.
			String lastSyncFileName = pref.tempDir() + "/" + exportFileName + ".lastsync";
			String sqlStr = "select id, mem_ts, ext_info_ts, uid from last_sync";
			 
			return exportFile(db, lastSyncFileName, sqlStr);
		}
		
		//mem stat
		private int exportMemStat(SQLiteDatabase db, String exportFileName, String extendName) {
			Pref pref = Pref.instance();
			String memStatFileName = pref.tempDir() + "/" + exportFileName + "." + extendName;
			// The table name doubles as the file suffix.
			String sqlStr = "select * from " + extendName;
			 
			return exportFile(db, memStatFileName, sqlStr);
		}
		
		private int exportMemStats(SQLiteDatabase db, String exportFileName) {
			int error = 0;
			// Covers ten tables, each of the five prefixes joined with "memstats" and
			// "kbasememstats", e.g. "hourly" gives hourlymemstats and hourlykbasememstats.
			String[] table_prefix = new String[] {"all", "hourly", "daily", "weekly", "monthly"};
			for (int i = 0; i < table_prefix.length; i++) {
				for (int j = 0; j < 2; j++) {
					String tableName = table_prefix[i] + (j == 1 ? "kbasememstats" : "memstats");
					error = exportMemStat(db, exportFileName, tableName);
					if (error < 0) {
						break;
					}
				}
			}
			return error;
		}
		
		private String getBkid(String krid, SQLiteDatabase db) {
			// Returned as "&" when the krecords database is closed or has no row for the id,
			// matching the empty-value marker of exportFile.
			String bkid = "&";
			 
			if (db.isOpen()) {
			 	String sqlStr = "select bkid from krecords where _id = ?";
			 	Cursor cursor = db.rawQuery(sqlStr, new String[] {String.valueOf(krid)});
			 	if (cursor.moveToFirst()) {
			 		bkid = cursor.getString(0);
			 	}
			 	cursor.close();
			 }
			 
			 return bkid;
		}
		
		private int exportMems(SQLiteDatabase db, String exportFileName) {
			 // Progress value 0 of this user's group of four, e.g. the second user publishes 4.
			 publishProgress((m_userNum - 1) * 4 + 0);
			 
			 int error = 0;
			 Pref pref = Pref.instance();
			 
			 SQLiteDatabase krecordDb = null;
			 
			 String memFileName = pref.tempDir() + "/" + exportFileName + ".mems";
			 // The twelve columns end with krid and krid1; the loop below relies on that by taking
			 // the last two columns as the keys.
			 String sqlStr = "select id, level, ts, df, nrt, sync, _id, uid, kbid, memo, krid, krid1 from mems";
			 
			 try {
		         // Opens the krecords database on the SD card read-only to resolve each record id
		         // to its book id.
		         krecordDb = SQLiteDatabase.openDatabase(pref.sdCardDir() + "/krecords.rdb", null, SQLiteDatabase.OPEN_READONLY);
		         BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(memFileName));
			 
		         Cursor cursor = db.rawQuery(sqlStr, null);
		         if (cursor.moveToFirst()) {
			         		
	        		//columnCount
	        		int columnCount = cursor.getColumnCount();
	        		 
	        		String krid = "";
	        		String krid1 = "";
        		
		         	do {
		         		String line = "";
		         		int index = 0;
		         		for (int i = 0; i < columnCount; i++) {
		         			if (i > 0) {
		         				line += ",";
		         			}
		         			
		         			String value = cursor.getString(index++);
		         			line += value != null && value.length() != 0 ? value : "&";
		         			
		         			// The raw cursor value is kept, not the "&" written to the line.
		         			if (i == columnCount - 2) {
		         				krid = value;
		         			}
		         			else if (i == columnCount - 1) {
		         				krid1 = value;
		         			}
		         		}
		         		// Two resolved book ids are appended, so each mems line has fourteen
		         		// fields, matching the fourteen field names used by importMems.
		         		line += "," + getBkid(krid, krecordDb) + "," + getBkid(krid1, krecordDb) + "\n";
		         		
		         		os.write(line.getBytes());
		         	} while (cursor.moveToNext());
		         }
		         cursor.close();
		         os.flush();
		         os.close();
			 }
			 catch (Exception e) {
				 error = -1;
				 e.printStackTrace();
				 //delete the file
				 File file = new File(memFileName);
				 file.delete();
			 }
			
			 // The krecords database is closed after both success and failure.
			 if (krecordDb != null && krecordDb.isOpen()) {
				 krecordDb.close();
			 }
			 
			 return error;
		}
		
		private int exportFavBooks(SQLiteDatabase db, String exportFileName) {
			 publishProgress((m_userNum - 1) * 4 + 1);
			 
			 Pref pref = Pref.instance();
			 String favFileName = pref.tempDir() + "/" + exportFileName + ".fav";
			 String sqlStr = "select id, ts, sync, bkid, uid, kbid from favbooks";
			 
			 return exportFile(db, favFileName, sqlStr);
		}
		
		private int exportCurBooks(SQLiteDatabase db, String exportFileName) {
			 publishProgress((m_userNum - 1) * 4 + 2);
			 
			 Pref pref = Pref.instance();
			 String curBookFileName = pref.tempDir() + "/" + exportFileName + ".curbook";
			 String sqlStr = "select id, ts, sync, bkid, uid, erid from current_books";
			 
			 return exportFile(db, curBookFileName, sqlStr);
		}
		
		/**
		 * Unlike the other steps, schedules publish no progress.
		 */
		private int exportSchedules(SQLiteDatabase db, String exportFileName) {
			 Pref pref = Pref.instance();
			 String scheduleFileName = pref.tempDir() + "/" + exportFileName + ".sch";
			 String sqlStr = "select id, uid, bkid, kbid, count, time from schedules";
			 
			 return exportFile(db, scheduleFileName, sqlStr);
		}
		
		private int exportUsedBooks(SQLiteDatabase db, String exportFileName) {
			 publishProgress((m_userNum - 1) * 4 + 3);
			 Pref pref = Pref.instance();
			 String usedBookFileName = pref.tempDir() + "/" + exportFileName + ".usedbook";
			 String sqlStr = "select id, ts, reading, sync, bkid, uid, kbid from usedbooks";
			 
			 return exportFile(db, usedBookFileName, sqlStr);
		}
		
		/**
		 * Exports users, userprefs and userinfos in order; each runs only if the previous one
		 * succeeded, and the first error is returned.
		 */
		private int exportUser(SQLiteDatabase db, String exportFileName) {
			 Pref pref = Pref.instance();
			 String fileName = pref.tempDir() + "/" + exportFileName + ".users";
			 String sqlStr = "select * from users";
			 
			 int error = exportFile(db, fileName, sqlStr);
			 if (error >= 0) {
				 fileName = pref.tempDir() + "/" + exportFileName + ".userprefs";
				 sqlStr = "select * from userprefs";
				 
				 error = exportFile(db, fileName, sqlStr);
			 }
			 
			 if (error >= 0) {
				 fileName = pref.tempDir() + "/" + exportFileName + ".userinfos";
				 sqlStr = "select * from userinfos";
				 
				 error = exportFile(db, fileName, sqlStr);
			 }
			 
			 return error;
		}
		
		private String getUserName(SQLiteDatabase db, int userId) {
			// Left empty when no users row matches, which makes doInBackground skip this database.
			String name = "";
			String sqlStr = "select username from users where id =" + userId;
			Cursor cursor = db.rawQuery(sqlStr, null);
			if (cursor.moveToFirst()) {
				name = cursor.getString(0);
			}
			cursor.close();
			
			return name;
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			int error = 0;
			
			int updateFlag = Pref.instance().updateDb();
			// When the flag is above 1 nothing is exported and 0 is returned, so onPostExecute
			// goes on as after a successful export with empty lists.
			if (updateFlag > 1) {
				return error;
			}
			
			int succeedNum = 0;
			int failedNum = 0;
			
			//get all db files in data dir
			Pref pref = Pref.instance();
			String path = pref.appDataDir();
			
			File file = new File(path);
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				String fileName = f.getName();
				// Only files whose name ends in ".rdb" and contains the marker are treated as
				// per-user old databases.
				if (!fileName.endsWith(".rdb") || !fileName.contains(m_searchStr)) {
					continue;
				}
				
				String exportFileName = fileName.replace(".rdb", "");
				
				SQLiteDatabase db = SQLiteDatabase.openDatabase(path + "/" + fileName, null, SQLiteDatabase.OPEN_READONLY);
				if (!db.isOpen()) {
					failedNum++;
					continue;
				}
				
				// Counted before the user-name check, so a skipped database still advances the
				// progress numbering.
				m_userNum++;
             	//get user name
				m_userName = "";
				// The text left after removing the marker is parsed as the user id; an empty
				// remainder leaves the name empty.
				String value = exportFileName.replace(m_searchStr, "");
				if (value.length() > 0) {
					int userId = Integer.parseInt(value);
					m_userName = getUserName(db, userId);
				}
				
				//only update data for a exist user
				if (m_userName.length() <= 0) {
					failedNum++;
					db.close();
					continue;
				}
             	
             	// do-while(false) lets each step break out at its first failure. Files written by
             	// earlier steps stay on disk.
             	do {
             		error = exportLastSyncTime(db, exportFileName);
             		if (error < 0) {
             			break;
             		}
    			
             		error = exportMems(db, exportFileName);
            			
             		if (error < 0) {
             			break;
             		}
            			
             		error = exportMemStats(db, exportFileName);
             		if (error < 0) {
             			break;
             		}
            			
             		error = exportFavBooks(db, exportFileName);
             		if (error < 0) {
             			break;
             		}
            			
	            	error = exportCurBooks(db, exportFileName);
	            	if (error < 0) {
	            		break;
	            	}
	            			
	            	error = exportUsedBooks(db, exportFileName);
	            	if (error < 0) {
	            		break;
	            	}

		            error = exportUser(db, exportFileName);
		            if (error < 0) {
		            	break;
		            }
		            
		            error = exportSchedules(db, exportFileName);
		            if (error < 0) {
		            	break;
		            }
             	} while (false);
             			
             	// Only fully exported users are added, and both lists grow together so their
             	// indexes stay aligned.
             	if (error >= 0) {
             		m_exportFiles.add(exportFileName);
             		m_exportUserNames.add(m_userName);
             		succeedNum++;
             	}
             	else {
             		failedNum++;
             	}
             		
             	db.close();
			}
			
			//only show error when all data export failed
			if (failedNum > 0 && succeedNum == 0) {
				// For example, three databases with one failure and two successes still return 0.
				error = -1;
			}
			else {
				error = 0;
			}
			
			return error;
		}
		
		@Override
		protected void onProgressUpdate(Integer... params) {
			// Modulo 4 gives the data-type code, e.g. 5 gives 1 for favorite books.
			int type = params[0].intValue() % 4;
			
			String dataDesc = getTypeDesc(type);
			String message = String.format(getResources().getString(R.string.export_data_tip), 
					"'" + m_userName + "'", dataDesc);
			setUpdateText(message);
		}
		
        @Override
        protected void onPostExecute(Integer result) {
        	if (result.intValue() >= 0) {
        		// The in-progress flag is set before the old database files are removed and the
        		// new one is installed.
        		Pref.instance().setUpdateDb(Pref.DB_UPDATEING);
        		removeOldDb();
        		//install new db
        		installNewDb();
        	}
        	else {
        		onExportOldDbFailed(result);
        	}
        }
	}
	
	class InstallDbTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * The constructor runs on the UI thread inside installNewDb, so the folder deletes and
		 * voice-folder renames finish before doInBackground starts. Each of the two fixed voice
		 * folders is renamed only if it exists.
		 */
		InstallDbTask() {
			Pref pref = Pref.instance();
			
			//delete the old md5, image and book folders
			FileUtil.delFolder(pref.md5DirForWrite());
			FileUtil.delFolder(pref.appImgDirForWrite());
			FileUtil.delFolder(pref.bookDirForWrite());
			
			String path = pref.audioPath() + "/books/voices/4cb102007e021e334006137e";
			File file = new File(path);
			if (file.exists()) {
				file.renameTo(new File(pref.audioPath() + "/books/voices/1"));
			}
			path = pref.audioPath() + "/books/voices/4cb102007e021e3340061383";
			file = new File(path);
			if (file.exists()) {
				file.renameTo(new File(pref.audioPath() + "/books/voices/7"));
			}
		}
		
       
		@Override
		protected Integer doInBackground(Void... params) {
			int error = 0;
            boolean hasSd = DeviceInfo.hasSdCard();
            long sdFreeSize = DeviceInfo.availableSdSpace();
            long ramFreeSize = DeviceInfo.availableSpace();
            if (hasSd) {
            	// The thresholds are in whatever unit DeviceInfo reports. A device with an SD card
            	// needs MIN_SD_SPACE free there. If internal space is under MIN_RAM_SPACE, the SD
            	// card must have both together, and then every database is placed on the SD card.
            	// Without an SD card, internal storage needs both together.
            	if (sdFreeSize < SessionController.MIN_SD_SPACE) {
            		//show error message
            		error = -1;
            	}
            	else if (ramFreeSize < SessionController.MIN_RAM_SPACE) {
            		// For example, with thresholds of 100 and 30 units, an SD card with 120 free
            		// and 10 internal fails here, while 130 free passes and moves every database
            		// to the card.
            		if (sdFreeSize < SessionController.MIN_SD_SPACE + SessionController.MIN_RAM_SPACE) {
                		//show error message
                		error = -1;
                	}
                	else {
                		//move all databases to sd card
                		Pref.instance().setAllDbInSdCard(true);
                	}
            	}
            }
            else {
            	if (ramFreeSize < SessionController.MIN_SD_SPACE + SessionController.MIN_RAM_SPACE) {
            		//show error message
            		error = -1;
            	}
            }
            
            // Install is attempted only after the space check passes. The result is -1 for too
            // little space or -2 for a failed install, matching the branches of
            // onInstallNewDbFailed.
            if (error >= 0) {
            	Database database = Database.instance();
            	if (database.install(false)) {
            		Pref.instance().setDbInstalled(true);
            	}
            	else {
            		error = -2;
            	}
            }
            return Integer.valueOf(error);
		}
		
        @Override
        protected void onPostExecute(Integer result) {
        	if (result.intValue() >= 0) {
        		// The skip flag set by a failed or empty export decides between importing user
        		// data and ending the update at once.
        		if (m_skipUpdate) {
        			onUpdateDataEnd();
        		}
        		else {
        			updateUserData();
        		}
        	}
        	else {
        		onInstallNewDbFailed(result);
        	}
        }
    }
	
	class UpdateDataTask extends AsyncTask<Void, Integer, Integer> {
		/**
		 * One less than the positive value returned by the mems import, or 0 if none was returned;
		 * importLastSyncTime uses it as an upper bound.
		 */
		private int m_lastSyncTime = 0;
		private String m_userName;
 
		private int importMems(String fileName) {
			 int error = 0;
			 String memFileName = Pref.instance().tempDir() + "/" + fileName + ".mems";
			 // Names follow the exported column order: the exported kbid column is imported as
			 // kbiid, and the two resolved book ids are added as bkid and bkid1.
			 String[] fieldNames = new String[] {"id", "level", "ts", "df", "nrt", "sync", "_id", "uid", "kbiid", "memo", "krid", "krid1", "bkid", "bkid1"};
			 
			 String content = FileUtil.getContentOfFile(memFileName);
			 int ts = Database.instance().Mems().importData(fieldNames, content);
			 if (ts < 0) {
				 error = ts;
			 }
			 else if (ts > 0) {
				 // For example, a returned 1000 stores 999.
				 m_lastSyncTime = ts - 1;
			 }
			 
			 return error;
		}
		
		private int importMemStats(String fileName) {
			int error = 0;
			String[] table_prefix = new String[] {"all", "hourly", "daily", "weekly", "monthly"};
			// The outer index picks memstats (0) or kbasememstats (1, which adds kbiid). The inner
			// index picks the set with "ts" for the "all" tables or the set without it for the
			// other prefixes.
			String[][][] fieldNames = new String[][][]{
					{{"id", "_id", "uid", "time", "score", "ts0", "ts", "new", "fin", "rvw", "sync", "offset_time", "offset_new", "offset_fin", "offset_rvw", "offset_score"}, {"id", "_id", "uid", "time", "score", "ts0", "new", "fin", "rvw", "sync", "offset_time", "offset_new", "offset_fin", "offset_rvw", "offset_score"}},
					{{"id", "_id", "uid", "kbiid", "time", "score", "ts0", "ts", "new", "fin", "rvw", "sync", "offset_time", "offset_new", "offset_fin", "offset_rvw", "offset_score"}, {"id", "_id", "uid", "kbiid", "time", "score", "ts0", "new", "fin", "rvw", "sync", "offset_time", "offset_new", "offset_fin", "offset_rvw", "offset_score"}}
			};
			for (int i = 0; i < table_prefix.length; i++) {
				for (int j = 0; j < 2; j++) {
					String extendName = table_prefix[i] + (j == 1 ? "kbasememstats" : "memstats");
					String content = FileUtil.getContentOfFile(Pref.instance().tempDir() + "/" + fileName + "." + extendName);
					// For example, daily kbase stats use i = 2 and j = 1, so the names come from
					// fieldNames[1][1]. The prefix index and a kbase flag are passed along with
					// the names.
					error = Database.instance().MemStat().importData(i, fieldNames[j][(i == 0 ? 0 : 1)], content, j == 1);
					if (error < 0) {
						break;
					}
				}
			}
			return error;
		}
		
		private int importFavBooks(String fileName) {
			 String favBookFileName = Pref.instance().tempDir() + "/" + fileName + ".fav";
			 String[] fieldNames = new String[] {"id", "ts", "sync", "bkid", "uid", "kbiid"};
			 
			 String content = FileUtil.getContentOfFile(favBookFileName);
			 return Database.instance().FavBooks().importData(fieldNames, content);
		}
		
		private int importCurBook(String fileName) {
			String curBookFileName = Pref.instance().tempDir() + "/" + fileName + ".curbook";
			String[] fieldNames = new String[] {"id", "ts", "sync", "bkid", "uid", "erid"};
			 
			String content = FileUtil.getContentOfFile(curBookFileName);
			return Database.instance().userCurrentBook().importData(fieldNames, content);
		}
		
		private int importUsedBook(String fileName) {
			String usedBookFileName = Pref.instance().tempDir() + "/" + fileName + ".usedbook";
			String[] fieldNames = new String[] {"id", "ts", "reading", "sync", "bkid", "uid", "kbiid"};
			 
			String content = FileUtil.getContentOfFile(usedBookFileName);
			return Database.instance().UsedBooks().importData(fieldNames, content);
		}
		
		private int importScheduls(String fileName) {
			String scheduleFileName = Pref.instance().tempDir() + "/" + fileName + ".sch";
			String[] fieldNames = new String[] {"id", "uid", "bkid", "kbiid", "count", "time"};
			
			String content = FileUtil.getContentOfFile(scheduleFileName);
			return Database.instance().Schedules().importData(fieldNames, content);
		}
		
		private int importUser(String fileName) {
			 String dataFileName = Pref.instance().tempDir() + "/" + fileName + ".users";
			 String[] fieldNames = new String[] {"id", "_id", "username", "password", "email", "grpid", "ts", "del", "vip", "role"};
			  
			 String content = FileUtil.getContentOfFile(dataFileName);
			 int error = Database.instance().Users().importData(fieldNames, content);
			 if (error >= 0) {
				 dataFileName = Pref.instance().tempDir() + "/" + fileName + ".userprefs";
				 String[] userprefFields = new String[] {"id", "skin_id", "review_order", "uid", "review_pattern", "easyread", "show_new_answer", "def_qtype", "pause_no", "pause_yes", "ts", "sync"};
				 
				 content = FileUtil.getContentOfFile(dataFileName);
				 error = Database.instance().UserPrefs().importData(userprefFields, content);
			 }
			 
			 if (error >= 0) {
				 dataFileName = Pref.instance().tempDir() + "/" + fileName + ".userinfos";
				 String[] userinfoFields = new String[] {"id", "uid", "full_name", "gender", "birthdate", "country", "province", "city", "telephone", "mobile", "alipay_account", "qq", "msn", "gtalk", "wangwang", "education", "school", "occupation", "company", "rank", 
						 "ts", "del", "isintegrity", "last_remind", "remind_index"};
				 
				 content = FileUtil.getContentOfFile(dataFileName);
				 error = Database.instance().Userinfos().importData(userinfoFields, content);
			 }

			 return error;
		}
		
		private int importLastSyncTime(String fileName, int userId) {
			// Reads the one-row export "id,mem_ts,ext_info_ts,uid". If mem_ts is "&", nothing is
			// set. Otherwise mem_ts is lowered to m_lastSyncTime when that is set and smaller,
			// e.g. 2000 becomes 999. Any other shape returns -1, including a file with two rows,
			// which splits into seven fields.
			int error = -1;
			String lastSyncFileName = Pref.instance().tempDir() + "/" + fileName + ".lastsync";
			String content = FileUtil.getContentOfFile(lastSyncFileName);
			String[] row = content.split(",");
			//id, mem_ts, ext_info_ts, uid
			if (row.length == 4 && row[1].equals("&")) {
				error = 0;
			}
			else if (row.length == 4 && row[1].length() > 0) {
				int time = Integer.parseInt(row[1]);
				if (m_lastSyncTime > 0 && time > m_lastSyncTime) {
					time = m_lastSyncTime;
				}
				
				Database.instance().Mems().setLastSyncTime(userId, time);
				error = 0;
			}
			return error;
		}
		
		//remove temporary files
		private void removeTempFiles() {
			 // Deletes the nine suffixed files and the ten stats files for each exported user; it
			 // is called only after a successful import.
			 String[] extendNames = new String[] {"mems", "fav", "curbook", "usedbook", "users", "userprefs", "userinfos", "sch", "lastsync"};
			 
			 for (int i = 0; i < m_exportFiles.size(); i++) {
				 String exportFileName = m_exportFiles.get(i);
		 
				 for (int j = 0; j < extendNames.length; j++) {
					 String fileName = Pref.instance().tempDir() + "/" + exportFileName + "." + extendNames[j];
					 File file = new File(fileName);
					 file.delete();
				 }
				 
				 //delete sta files
				 String[] table_prefix = new String[] {"all", "hourly", "daily", "weekly", "monthly"};
				 for (int k = 0; k < table_prefix.length; k++) {
						for (int m = 0; m < 2; m++) {
							String extendName = table_prefix[k] + (m == 1 ? "kbasememstats" : "memstats");
							String fileName = Pref.instance().tempDir() + "/" + exportFileName + "." + extendName;
							File file = new File(fileName);
							file.delete();
						}
				 }
			 }
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			int error = 0;
			int failedNum = 0;
			for (int i = 0; i < m_exportFiles.size(); i++) {
				// The name and export-file lists are index-aligned, so the same index gives the
				// matching user.
				m_userName = m_exportUserNames.get(i);
				
				String exportFileName = m_exportFiles.get(i);
				
				int userId = 0;
				// The user id is rebuilt from the export name in the same way as during export,
				// and stays 0 if nothing remains.
				String value = exportFileName.replace(m_searchStr, "");
				if (value.length() > 0) {
					userId = Integer.parseInt(value);
				}
				
				//delete db files
				Database.instance().removeUserDbFiles(userId);
				
				boolean openDb = false;
				// The loop body runs at most once; every path ends in break, so a failure can
				// leave before the database is closed.
				while (true) {
					//reopen db
					if (Database.instance().open(userId)) {
						openDb = true;
					}
					else if (Database.instance().open(userId)) {
						openDb = true;
					}
					else {
						failedNum++;
						break;
					}
					
					do {
						// Progress is published before mems, favorite books, current books and
						// used books, the four types that getTypeDesc labels, e.g. the third
						// user's used books publish 11.
						publishProgress(i * 4 + 0);
						error = importMems(exportFileName);
						
						if (error < 0) {
							break;
						}
						
						error = importMemStats(exportFileName);
						if (error < 0) {
							break;
						}
						
						publishProgress(i * 4 + 1);
						error = importFavBooks(exportFileName);
						if (error < 0) {
							break;
						}
						
						publishProgress(i * 4 + 2);
		            	error = importCurBook(exportFileName);
		            	if (error < 0) {
		            		break;
		            	}
		            			
		            	publishProgress(i * 4 + 3);
		            	error = importUsedBook(exportFileName);
		            	if (error < 0) {
		            		break;
		            	}

			            error = importUser(exportFileName);
			            if (error < 0) {
			            	break;
			            }
			            
			            error = importScheduls(exportFileName);
			            if (error < 0) {
			            	break;
			            }
			            
			            //last sync time
			            error = importLastSyncTime(exportFileName, userId);
			            if (error < 0) {
			            	break;
			            }
					}
					while (false);
					
					// A failed import is counted and the loop moves on to the next user.
					if (error < 0) {
						failedNum++;
						break;
					}
					
					//close db
					Database.instance().close();
					
					break;
				}
			}
			
			//if any import failed then return error
			if (failedNum > 0) {
				error = -1;
			}
			
			return error;
		}
		
		@Override
		protected void onProgressUpdate(Integer... params) {
			int type = params[0].intValue() % 4;
			
			String dataDesc = getTypeDesc(type);
			String message = String.format(getResources().getString(R.string.import_data_tip), 
					m_userName, dataDesc);
			setUpdateText(message);
		}
		
        @Override
        protected void onPostExecute(Integer result) {
        	if (result.intValue() >= 0) {
        		// Temp files are removed only after every user imported successfully, and only
        		// then is the flag set to updated.
        		removeTempFiles();
        		onUpdateDataEnd();
        	}
        	else {
        		onUpdateUserDataFailed(result);
        	}
        }
	}
	//*****************************************************************************************	
}
