/*
 * Uploads the user's memory data and notes in one request and imports the reply from a file.
 * doSync runs commitMems in STEP_INIT, which posts mems, memstats, kbasememstats and notes and
 * moves to STEP_COMMIT_MEMS, so the following run calls treatMems to start ImportMemsTask. The
 * task reads the reply in chunks: a comma list of table names, then for each table a header line
 * of field names and rows ended by "&|", then the new sync time. A finished import updates the
 * memory model and sends SYNC_FINISHED through resetMems.
 */
package com.zensara.controller.dataSync;

import android.content.Context;
import android.os.AsyncTask;

import com.zensara.database.Database;
import com.zensara.database.mems.MemStat;
import com.zensara.database.mems.Mems;
import com.zensara.model.krecord.NoteKrecordModel;
import com.zensara.model.mems.MemModel;
import com.zensara.pref.Pref;
import com.zensara.util.httpclient.HttpTask;
import com.zensara.util.httpclient.RequestParams;
import com.zensara.util.log.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;

public class SyncMems extends SyncData {
	
	private static final int STEP_INIT 		= 0;
	private static final int STEP_COMMIT_MEMS = 1;
	
	/*
	 * 同步记忆数据的步骤
	 * 1.直接提交数据，不分片
	 * 2.接收数据，进行处理
	 */
	
	private int m_syncStep = STEP_INIT; //同步所处的步骤 
	
	public SyncMems(Context context, HttpTask client) {
		super(context, client);
		m_syncType = SyncType.SYNC_MEMS;
	}
	
	@Override
	public boolean init() {
		super.init();
		m_syncStep = STEP_INIT;
		return true;
	}
		
	@Override
	public void stop() {
		super.stop();
	}
	
	//重写函数，具体执行同步动作
	@Override
	public void doSync() {

		// Any exception from a step is logged and handed to doParseError instead of escaping
		// doSync.
		if (!m_cancel) {
			try {
				switch(m_syncStep) {
				case STEP_INIT:
					commitMems();
					break;
					
				case STEP_COMMIT_MEMS:
					treatMems();
					break;
				}
			} catch (Exception e) {
				Log.e("test", e.toString());
				doParseError();
			}
		}
		
		if (m_cancel) {
			m_syncStep = STEP_INIT; 
		}
	}
	
	//提交全部的掌握，不分片
	void commitMems() {
		sendNotify(SyncStatus.SYNC_STARTED);
		// The step moves before the post, so the next doSync handles the reply rather than
		// committing again.
		m_syncStep = STEP_COMMIT_MEMS;
		
		//准备要上传的掌握数据，包括了mems,memstats[0-4],kbasememstats[0-4]和笔记
		Pref pref = Pref.instance();
		int userId = pref.userId();
		Database db = Database.instance();
		Mems mems = db.Mems();
		RequestParams req = getRequestParams();
		// The stored time for this user is sent; parseLastSyncTime replaces it after a successful
		// import.
		req.put("last_sync_time", String.format("%d", mems.lastSyncTime(userId)));
		String data = mems.dataForSync(userId);
		
		req.put("mems", data);
		MemStat memStat = db.MemStat();
		// Indexes 0 through 4 give five entries per kind; the boolean picks the kbase variant of
		// each statistic.
		for (int i=0; i<=4; i++) {
			data = memStat.dataForSync(userId, i, false);
			req.put(String.format("memstats[%d]", i), data);
		}
		for (int i=0; i<=4; i++) {
			data = memStat.dataForSync(userId, i, true);
			req.put(String.format("kbasememstats[%d]", i), data);
		}
		String notesData = Database.instance().NoteKrecords().dataForSync();
		req.put("notes", notesData);
		if (pref.syncAllNotebookItem())
			req.put("get_whole_notebook", "1");
		
		//执行同步动作
		String url = String.format("%s/sync2/dynamicData", m_serverDomain);
		m_client.post(url, req, "mems.dat");
	}
	
	//直接上传后的处理过程
	void treatMems() {
		// The import reads the file at m_client.absoluteFilePath() rather than a response string.
		new ImportMemsTask().execute();
	}
	
	void resetMems(int syncMemCounts) {

		// The memory model is told only when at least one mem row arrived; the step returns to
		// STEP_INIT either way.
		if (syncMemCounts>0) {

			//改变内存数据模型
			MemModel mem_model = MemModel.instance();
			mem_model.notifyAfterSync();
		}	
		
		//通知同步状态改变
		m_syncStep = STEP_INIT;
		sendNotify(SyncStatus.SYNC_FINISHED);
	}
	
	void onStartImportNote() {

		//通知同步状态改变
		sendNotify(SyncStatus.SYNC_STARTED, SyncType.SYNC_MEMS_NOTE, "");
	}

	//导入掌握数据的异步任务
	class ImportMemsTask extends AsyncTask<Void,Integer,Integer> {
		static final String  m_lineSeparator	= "\n";
		static final String  m_tableSeparator 	= "&|";

		private int  m_syncMemsCount = 0; //同步过来的单词数量
		
		String[]		m_tableNames = null;
		BufferedReader	m_reader = null;
		StringBuilder 	m_builder = null;
		/**
		 * Chunk buffer of 32768 chars; m_builder holds text not yet parsed and m_builderOffset
		 * marks how much of it is consumed.
		 */
		char[]			m_buf = new char[4096*8];
		int	 			m_builderOffset = 0;
		int				m_lastSyncTime = 0;
		
		/**
		 * Appends the next chunk to m_builder. append copies the whole buffer, so
		 * setLength(size+rc) cuts it back to the rc chars actually read, e.g. 100 read chars keep
		 * 100, not 32768. Returns false at end of file or on a read error.
		 */
		boolean readData() {
			try {
				int rc = m_reader.read(m_buf);
				if (rc > 0) {
					int size = m_builder.length();
					m_builder.append(m_buf);
					m_builder.setLength(size+rc);
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return false;
		}
		
		// 获取数据表的名称，作为每个表记录的开头
		int getTableNames() {
			int error = 0;
			if (readData()) {
				//解析错误信息
				String s = "{error:";
				int pos = m_builder.indexOf(s, 0);
				if (pos >= 0) {
					String err = m_builder.substring(pos+s.length()).replace("}", "");
					error = Integer.parseInt(err);
				}
				
				if (error == 0) {
					pos = m_builder.indexOf(m_tableSeparator, m_builderOffset);
					if (pos > 0) {

						//获取数据段落名称,这里多数是表格的名称
						m_tableNames = m_builder.substring(m_builderOffset, pos).split(",");
						m_builderOffset = pos + m_tableSeparator.length();
					} 
				}
			}
			if (m_tableNames == null)
				error = SyncError.ERROR_DATA;
			return error;
		}
		
		/**
		 * Strips every "&|" and a "{error:0}" marker from the rest of the buffer and parses what
		 * remains as the new sync time; only a positive value is stored for the current user, and
		 * a parse failure gives ERROR_DATA.
		 */
		int parseLastSyncTime() {
			int error = 0;
			String s = m_builder.substring(m_builderOffset);
			try {
				while (s.indexOf(m_tableSeparator) >= 0) {
					s = s.replace(m_tableSeparator, "");
				};
				m_lastSyncTime = Integer.parseInt(s.replace("{error:0}", ""));
				if (m_lastSyncTime >0) {
					//更新最新的同步时间
					Pref pref = Pref.instance();
					int userId = pref.userId();
					Database db = Database.instance();
					db.Mems().setLastSyncTime(userId, m_lastSyncTime);
				}
			} catch (Exception e) {
				error = SyncError.ERROR_DATA;
			}
			
			return error;
		}
		
		/**
		 * Returns the next table's header line as comma-split names, reading one more chunk if no
		 * newline is buffered. If a "&|" comes before that newline the table is empty: the offset
		 * moves past the separator and null is returned.
		 */
		String[] getFieldNames() {
			String [] names = null;
			
			int pos = m_builder.indexOf(m_lineSeparator, m_builderOffset);
			int pos0 = m_builder.indexOf(m_tableSeparator, m_builderOffset);
			if (pos <= 0) {
				//如果没有找到换行符，则先读入一段数据
				if (readData()) {
					pos = m_builder.indexOf(m_lineSeparator, m_builderOffset);
				}
			}
			
			if (pos > 0) {
				// pos0 below the offset means no separator ahead; pos0 at or past pos means it
				// belongs to a later line.
				if (pos0 <m_builderOffset || pos0 >=pos) { //如果最开头就是结束标志
					String names_str = m_builder.substring(m_builderOffset, pos);
					m_builderOffset = pos + m_lineSeparator.length();
					names = names_str.split(",");
				}
				else {
					m_builderOffset = pos0 + m_tableSeparator.length();
				}
			} 
			else if (pos0 >= m_builderOffset) {
				m_builderOffset = pos0 + m_tableSeparator.length();
			}
			
			return names;
		}
		
		//解析一个数据表中的所有记录
		int parseTableContent(String[] names, int table_id) {
			int error = 0;
			String data = "";
			
			do {
				// Each pass either finishes the table at its "&|" or saves the complete lines
				// buffered so far.
				int pos0 = m_builder.indexOf(m_tableSeparator, m_builderOffset);
				if (pos0 > 0) { //数据表的结束
					data += m_builder.substring(m_builderOffset, pos0);
					m_builderOffset = pos0 + m_tableSeparator.length();
					
					//保存数据表的内容
					error = saveSyncData(table_id, names, data);
					break;
					
				} else {
					// Without a separator, rows up to the last buffered newline are saved; the
					// partial row after it is carried in data and the builder is emptied so it
					// does not grow across chunks.
					int offset = m_builder.lastIndexOf(m_lineSeparator, m_builder.length());
					if (offset > m_builderOffset) {
						data += m_builder.substring(m_builderOffset, offset);
						
						//保存同步数据
						error = saveSyncData(table_id, names, data);
						data = m_builder.substring(offset+m_lineSeparator.length());
						if (data == null) data = "";
						
						m_builderOffset = 0;
						m_builder.setLength(0);
					}
				}
			} while((error >= 0) && readData() && (error >= 0) && !m_cancel);
			
			return error;
		}
		
		int parseTable(int table_id) {
			int error = 0;
			
			//获取数据字段名称，多数是同一个数据表中的
			String[] names = getFieldNames();
			// A table without field names is skipped with code 0, so the caller moves on to the
			// next index.
			if (names == null || names.length <= 0)
				return error;
			
			//解析同一个数据表的内容，在上一个函数的下一行
			error = parseTableContent(names, table_id);
			
			return error;
		}
		
		/**
		 * Dispatches rows by the name at table_id: "mem" exactly updates Mems and adds to the
		 * synced count; a name starting with "ms" or "kms" carries a statistic index, e.g. "ms3"
		 * updates statistic 3 and "kms3" its kbase variant; one starting with "notes" updates the
		 * notes model and clears the whole-notebook request. Unknown names and indexes past the
		 * list are ignored, and 0 is returned unless an exception escapes.
		 */
		int saveSyncData(int table_id, String[] names, String data) {
			int error = 0;
			
			if (table_id < m_tableNames.length) {
				if (m_tableNames[table_id].equals("mem")) {
					int count = Database.instance().Mems().update(names, data);
					if (count >0)
						m_syncMemsCount += count;
				} else if (m_tableNames[table_id].indexOf("ms") == 0) {
					String index = m_tableNames[table_id].substring(2);
					if (index.length() > 0) {
						int mstat_id = Integer.parseInt(index);
						Database.instance().MemStat().update(mstat_id, names, data, false);
					}
				} else if (m_tableNames[table_id].indexOf("kms") == 0) {
					String index = m_tableNames[table_id].substring(3);
					if (index.length() > 0) {
						int mstat_id = Integer.parseInt(index);
						Database.instance().MemStat().update(mstat_id, names, data, true);
					}
				} else if (m_tableNames[table_id].indexOf("notes") == 0) {
					NoteKrecordModel.instance().update(names, data);
					if (Pref.instance().syncAllNotebookItem())
						Pref.instance().setSyncAllNotebookItem(false);
				}
			}
			
			return error;
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			int error = 0;
			String filename = m_client.absoluteFilePath();
			try {
				// The flag is set to 1 before reading and cleared only after an import that was
				// not cancelled and threw nothing.
				Pref.instance().setSyncMemFlag(1);
				
				m_builder = new StringBuilder();
				m_reader = new BufferedReader(new FileReader(filename));
				
				//获取表格的名字
				if ((error=getTableNames())==0) {

					//获取记录的开头信息,允许对每一个表格解析
					for (int i=0; !m_cancel && (error==0) && (i<m_tableNames.length-1); i++) {
						// publishProgress lets onProgressUpdate announce the notes import on the
						// UI thread.
						publishProgress(i);
						error = parseTable(i);

					}
					
					if (error>=0 && !m_cancel) {
						error = parseLastSyncTime();
					}
				}

				//重新合并下数据的耦合关系
				if (error >=0 && m_syncMemsCount > 0) {
					MemModel.instance().resetAfterSync();
				}

				if (!m_cancel) {
					Pref.instance().setSyncMemFlag(0);
				}
			} catch (FileNotFoundException e) {
				error = SyncError.ERROR_DATA;
				e.printStackTrace();
			} catch (Exception e) {
				Log.e("test", e.toString());
				error = SyncError.ERROR_DATA;
			}

			return error;
		}

		@Override
	    protected void onProgressUpdate(Integer... progress) {
			int id = progress[0];
			// Only a table whose name starts with "notes" sends the SYNC_MEMS_NOTE start notice.
			if (m_tableNames != null && m_tableNames.length > id 
					&& m_tableNames[id].indexOf("notes") == 0 ) {
				onStartImportNote();
			} 
	    }
		
		@Override
		protected void onPostExecute(Integer result) {
			// A cancelled task reports nothing, whether it succeeded or failed.
			if (result >= 0 && !m_cancel) {
				resetMems(m_syncMemsCount);
			} else {
				if (!m_cancel) {
					m_error = result;	// the import's error code is what the notice reports
					doParseError();
				}
			}
		}
	}
}
