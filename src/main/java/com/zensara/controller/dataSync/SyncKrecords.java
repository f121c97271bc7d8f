/*
 * Downloads word course content in queued batches: downloadKrecords turns book and record ids into
 * one request each, and doSync runs the step held in m_syncStep. In STEP_INIT it announces the
 * start and posts the head request. In STEP_KRECORD_DOWNLOAD it imports the reply on a background
 * task, whose completion calls reset to report the changed ids, drop that request and post the
 * next one.
 */
package com.zensara.controller.dataSync;

import android.content.Context;
import android.os.AsyncTask;

import com.zensara.database.Database;
import com.zensara.util.httpclient.HttpTask;
import com.zensara.util.httpclient.RequestParams;

import java.util.ArrayList;
import java.util.List;

public class SyncKrecords extends SyncData {

	private static final int STEP_INIT				= 0;
	private static final int STEP_KRECORD_DOWNLOAD 	= 1;
	
	private int 		m_syncStep = STEP_INIT;
	private List<String> m_krecordIds = new ArrayList<String>();
	private List<RequestParams> m_reqList;
	
	public SyncKrecords(Context context, HttpTask client) {
		super(context, client);
		m_syncType = SyncType.SYNC_KRECORDS;
		m_reqList = new ArrayList<RequestParams>();
	}
	
	@Override
	public boolean init() {
		super.init();
		m_syncStep = STEP_INIT;
		return true;
	}

	@Override
	public void stop() {
		m_reqList.clear();
		super.stop();
	}
	
	//下载某些单词课程的内容
	boolean downloadKrecords(List<String> bookIds, List<String> krecordIds) {
		// Both lists must be non-empty; otherwise nothing is queued and false is returned.
		if (bookIds.size()<=0 || krecordIds.size()<=0)
			return false;
		
		RequestParams req = getRequestParams();
		
		for (int i=0;  i<bookIds.size(); i++) {
			String id = bookIds.get(i);
			// Blank or null book ids are skipped but keep their index, so keys can have gaps, e.g.
			// ids a, "", c give books[0] and books[2].
			if (id != null && id.length()>0)
				req.put(String.format("books[%d]",i), String.format("%s",bookIds.get(i)));
		}

		for (int i=0;  i<krecordIds.size(); i++) {
			req.put(String.format("krecords[%d]",i), String.format("%s",krecordIds.get(i)));
		}
		
		m_reqList.add(req);
		return true;
	}
	
	//重写基类方法，执行同步动作
	@Override
	public void doSync() {
		if (!m_cancel) {
			switch (m_syncStep)
			{
			case STEP_INIT:
				//先发出一个通知
				SyncNotify notify = new SyncNotify(SyncStatus.SYNC_STARTED, m_syncType);
				notifyObservers(notify);
				begDownloadKrecords();
				break;
				
			case STEP_KRECORD_DOWNLOAD:
				treatRecv();
				break;
			}
		}
		// A cancel seen before or during the step sends the next run back to STEP_INIT.
		if (m_cancel) {
			m_syncStep = STEP_INIT;
		}
	}
	
	//开始下载课程内容
	void begDownloadKrecords() {
		// With an empty queue nothing is posted and the step stays at STEP_INIT.
		if ( m_reqList.size()>0) {
			m_syncStep = STEP_KRECORD_DOWNLOAD;	
			RequestParams req = m_reqList.get(0);
			String url = String.format("%s/sync2/linkData", m_serverDomain);
			m_client.post(url, req);
		}
	}
	
	//成功下载课程内容后的处理程序
	void treatRecv() {
		new ImportKrecordsTask().execute();
	}
	
	//重置同步过程
	void reset() {
		setChanged();
		SyncNotify notify = new SyncNotify(SyncStatus.SYNC_FINISHED, m_syncType);
		notify.m_changedIds = this.m_krecordIds;
		notifyObservers(notify);

		//重置当前内容的请求参数
		if (m_reqList.size() > 0) {
			// The head request is the one just answered, so it is dropped before the next one is
			// posted.
			m_reqList.remove(0);
		}
		
		//重置下载课程内容参数
		if (m_reqList.size() > 0) {
			begDownloadKrecords();
		} else {
			m_syncStep = STEP_INIT;
		}
	}
	
	//导入课程内容的异步任务
	class ImportKrecordsTask extends AsyncTask<Void,Void,Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			int error = 0;
			try {
				String data = getResponseString();
				
				//解析数据值的最后是否返回错误代码
				String err_str = "{error:";
				// A trailing error marker is split off, e.g. "rows{error:3}" gives code 3 and data
				// "rows"; an empty code leaves data untouched.
				int err = data.indexOf(err_str);
				if (err >= 0) {
					String code = data.substring(err+err_str.length()).replace("}", "");
					if (code.length()>0) {
						error = Integer.parseInt(code);
						data = data.substring(0, err);
					}
				}

				//如果没有错误，则加载数据
				if (error == 0) {
					m_krecordIds.clear();
					// updateCache refills m_krecordIds, the same list object that reset hands to
					// the finish notice.
					error = Database.instance().Krecords().updateCache(data, m_krecordIds);
				}
			} catch (Exception e) {
				error = SyncError.ERROR_DATA;
			}
			return error;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Only negative codes reach doParseError; any non-negative code, including a server
			// code that skipped updateCache, goes through reset.
			if (result >= 0) {
				reset();
			} else {
				doParseError();
			}
		}

	};
}
