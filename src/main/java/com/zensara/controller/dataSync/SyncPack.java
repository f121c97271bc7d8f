/*
 * Keeps a queue of course pack ids and brings each up to date in turn. For the head id it fetches
 * the pack's remote MD5 file; if that matches the local copy the pack is skipped. Otherwise the
 * zip is downloaded with resume enabled, then unpacked and deleted on a background task while the
 * next id starts. m_syncStep records which reply the next doSync expects, and m_curPkid the pack
 * being handled.
 */
package com.zensara.controller.dataSync;

import android.content.Context;
import android.os.AsyncTask;

import com.zensara.database.Database;
import com.zensara.util.httpclient.HttpTask;
import com.zensara.util.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SyncPack extends SyncData {

	private static final int STEP_INIT 		= 0;
	private static final int STEP_PACK_MD5	= 1;
	private static final int STEP_PACK		= 2;
	
	private int 			m_syncStep = STEP_INIT;
	private List<Integer> 	m_packIds;
	private int	  			m_curPkid;

	
	public SyncPack(Context context, HttpTask client) {
		super(context, client);
		m_syncType = SyncType.SYNC_PACKS;
		this.m_packIds = new ArrayList<Integer>();
	}

	@Override
	public boolean init() {
		super.init();
		m_syncStep = STEP_INIT;
		return true;
	}
	
	//把课程包添加到队列来同步，有可能不马上执行
	public boolean downloadPack(int packId) {
		//去掉重复编号的内容
		if (!this.m_packIds.contains(packId)) {
			this.m_packIds.add(packId);
			sendNotify(SyncStatus.SYNC_WAITING, SyncType.SYNC_PACK, ""+packId);
		}
		return true;
	}
	
	//取消同步某个课程包
	public void cancelDownloadPack(int packId) {
		Log.v("test", "cancel download:" + packId);
		if (this.m_packIds.contains(packId)) {
			// Boxing the id makes this remove by value; remove(int) would treat it as an index.
			this.m_packIds.remove(new Integer(packId));		
			sendNotify(SyncStatus.SYNC_FAILED, SyncType.SYNC_PACK, ""+packId);
		}
		// Cancelling the pack in flight aborts the request and, since it has already left the
		// queue, starts the new head or ends the run.
		if (m_curPkid == packId) {
			m_client.cancel();
			if (this.m_packIds.size()>0) {
				getMd5();
			} else {
				sendNotify(SyncStatus.SYNC_FINISHED);
			}
		}
	}
	
	@Override
	public void stop() {
		super.stop();
	}
	
	//重写下载进度的回调函数,把信息发给UI
	@Override
	public void onTaskProgress(int progress) {
		// Progress is only reported while the zip downloads, not during the MD5 fetch.
		if (m_syncStep == STEP_PACK) {
			sendNotify(SyncStatus.SYNC_RUNING, SyncType.SYNC_PACK, ""+this.m_curPkid, progress);
		}
	}
	
	//执行同步核心动作
	@Override
	public void doSync() {
		if (!m_cancel) {
			switch(m_syncStep) {
			case STEP_INIT:
				sendNotify(SyncStatus.SYNC_STARTED);
				getMd5();
				break;
				
			case STEP_PACK_MD5:
				treatMd5();
				break;
				
			case STEP_PACK:
				treatPack();
				break;
			}
		}
		
		if (m_cancel) {
			m_syncStep = STEP_INIT;
		}
	}

	@Override
	//同步过程中如果发生网络故障
	public void onSyncFailed() {
		m_error = SyncError.ERROR_NETWORK;
		sendNotify(SyncStatus.SYNC_FAILED, SyncType.SYNC_PACK, ""+this.m_curPkid);
		doParseError();
	}
	
	/*
	 * 课程包同步动作
	 * 1.获取新的MD5文件，和本地文件比较，决定是否下载
	 * 2.下载课程包，异步解压和修改数据库内容
	 */
	
	//获取新课程包的MD5文件
	private void getMd5() {
		
		// Needs a non-empty queue, as get(0) throws on an empty list; the head stays queued until
		// getNext removes it.
		m_curPkid = m_packIds.get(0);
		sendNotify(SyncStatus.SYNC_STARTED, SyncType.SYNC_PACK, ""+m_curPkid);
		
		m_syncStep = STEP_PACK_MD5;
		String md5File = String.format("%s/books/packs/pack_%d.md5", m_staticDomain, m_curPkid);
		// The small MD5 file is fetched fresh, while the zip download in getPack may resume a
		// partial file.
		m_client.setResumeFromBreakPoint(false);
		m_client.get(md5File);
	}
	
	//解析新的课程包MD5文件，如果和本地的不同，则下载新的课程包，相同则取下一个课程包
	private void treatMd5() {
		m_md5Data = getResponseString();
		
		//从本地文件获取课程包的md5信息,文件名和请求的http上的同名
		String localMd5 = getMd5FromFile(String.format("pack_%d.md5", m_curPkid));
		// A match needs exactly 32 characters, so an empty or malformed reply leads to a download.
		if (m_md5Data.length()==32 && m_md5Data.equals(localMd5)) {
			sendNotify(SyncStatus.SYNC_FINISHED, SyncType.SYNC_PACK, ""+this.m_curPkid);
			getNext();		
		} else {
			getPack();
		}
	}

	//下载新的课程包
	private void getPack() {
		m_syncStep = STEP_PACK;
		String filename = String.format("pack_%d.zip", m_curPkid);
		String packFile = String.format("%s/books/packs/%s", m_staticDomain, filename);
		m_client.setResumeFromBreakPoint(true);
		m_client.get(packFile, filename);
	}
	
	//重置下载内容
	private void getNext() {
		
		// m_curPkid is cleared first so no pack counts as in flight while the next one is chosen.
		m_curPkid = 0;
		if (m_packIds.size() >0) {
			m_packIds.remove(0);
		}
		
		if (m_packIds.size() > 0) {
			getMd5();
		} else {
			m_client.setResumeFromBreakPoint(false);
			sendNotify(SyncStatus.SYNC_FINISHED);
		}
	}
	
	//解压缩课程内容和更新数据库内容
	private void treatPack() {
		// The task gets the id now because getNext sets m_curPkid to 0 right after, while
		// unzipping runs alongside the next pack's MD5 fetch.
		new unzipPackTask(m_curPkid, m_client.absoluteFilePath()).execute();
		getNext();
	}
	
	//解压缩课程包的异步任务
	class unzipPackTask extends AsyncTask<Void, Void, Integer> {
		int    m_pkid;
		String m_fileName;
		
		unzipPackTask(int pkid, String filename) {
			this.m_pkid = pkid;
			this.m_fileName = filename;
		}
		
		@Override
		protected Integer doInBackground(Void... arrays) {
			int error = 0;
			if (!Database.instance().unzipPackFile(m_fileName)) {
				error = -1;
			}
			File file = new File(m_fileName);
			// The downloaded zip is deleted whether or not unzipping succeeded.
			file.delete();
			return error;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result >= 0) {
				sendNotify(SyncStatus.SYNC_FINISHED, SyncType.SYNC_PACK, ""+this.m_pkid);
			} else {
				sendNotify(SyncStatus.SYNC_FAILED, SyncType.SYNC_PACK, ""+this.m_pkid);
			}
		}
	};
}
