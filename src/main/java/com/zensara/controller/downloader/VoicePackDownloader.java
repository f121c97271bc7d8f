/*
 * Installs voice packs by id. It queues pack ids, downloads each pack's MD5 file and then its zip
 * through one shared Downloader, unpacks the zip in an AsyncTask, and reports each stage to
 * Observers as VoicePackDownloadNotify. m_curPkid holds the pack in progress (0 when idle),
 * m_pkidList holds the waiting ids, and m_downloadType tells which of the two files is being
 * fetched. Downloader callbacks drive the sequence in update: MD5 success leads to checkUpdate and
 * the zip download, zip success starts unzipping and the next pack, and failures retry from the
 * MD5 step. The instance is a lazily created singleton.
 */
package com.zensara.controller.downloader;

import android.os.AsyncTask;

import com.zensara.model.kbase.KbaseModel;
import com.zensara.pref.Pref;
import com.zensara.util.fileutil.FileUtil;
import com.zensara.util.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class VoicePackDownloader extends Observable implements Observer {
	
	public static final int NOTIFY_DOWNLOAD_WAITTING = 0;
	public static final int NOTIFY_DOWNLOAD_STARTED = 1;
	public static final int NOTIFY_DOWNLOAD_FINISHED = 2;
	public static final int NOTIFY_DOWNLOAD_FAILED = 3;
	public static final int NOTIFY_DOWNLOAD_CANCEL = 4;
	public static final int NOTIFY_DOWNLOAD_PROGRESS = 5;
	
	public static final int NOTIFY_UNZIP_STARTED = 10;
	public static final int NOTIFY_UNZIP_FINISHED = 11;
	public static final int NOTIFY_UNZIP_FAILED = 12;
	public static final int NOTIFY_UNZIP_PROGRESS = 13;
	
	private static final int DOWNLOAD_MD5 = 1;
	private static final int DOWNLOAD_ZIP = 2;
	
	/**
	 * Failures are counted across both stages of a pack, so with 3 a pack gets up to four attempts
	 * before NOTIFY_DOWNLOAD_FAILED is sent.
	 */
	private static final int MAX_TRY_NUM = 3;
	
	private static VoicePackDownloader g_controller = null;

	private Downloader m_downloader;	
	private List<Integer> m_pkidList;
	private int m_downloadType = DOWNLOAD_MD5;
	private int m_tryNum = 0;
	private int m_curPkid;

	private VoicePackDownloader() {
		m_downloader = new Downloader();
		m_downloader.addObserver(this);
		
		m_pkidList = new ArrayList<Integer>();
	}
	
	public static VoicePackDownloader instance() {
		if (g_controller == null) {
			g_controller = new VoicePackDownloader();
		}
		return g_controller;
	}
	
	//	public methods
	public boolean startDownload(int pkid) {
		// Returns false for an id that is already waiting, and also when another pack is in
		// progress, because the id then only waits. Otherwise it returns what the MD5 download
		// start reports.
		boolean result;
		if (m_pkidList.contains(pkid)) {
			result = false;
		} else {
			m_pkidList.add(pkid);
			VoicePackDownloadNotify object = new VoicePackDownloadNotify(pkid, NOTIFY_DOWNLOAD_WAITTING);
			sendNotify(object);		
			
			result = false;
			if (m_curPkid == 0) {
				result = getNext();
			}
		}
		return result;
	}
	
	/**
	 * Only waiting ids count; the pack currently downloading or unzipping has already been taken
	 * off the list.
	 */
	public boolean downloading(int pkid) {
		return m_pkidList.contains(pkid);
	}
	
	/**
	 * A waiting id is dropped from the queue. The current pack is cancelled in the Downloader and
	 * the queue moves on. Ids found in neither place are ignored.
	 */
	public void stopDownload(int pkid) {
		if (m_pkidList.contains(pkid)) {
			// Boxed so that remove(Object) is called; remove(int) would treat pkid as an index.
			m_pkidList.remove(new Integer(pkid));
			VoicePackDownloadNotify object = new VoicePackDownloadNotify(pkid, NOTIFY_DOWNLOAD_CANCEL);
			sendNotify(object);
		} else if (m_curPkid == pkid) {
			m_downloader.stop();
			VoicePackDownloadNotify object = new VoicePackDownloadNotify(m_curPkid, NOTIFY_DOWNLOAD_CANCEL);
			sendNotify(object);
			getNext();
		}
	}
	
	//	implemented of Observer
	@Override
	public void update(Observable observable, Object data) {
		if (observable == m_downloader) {
			DownloadNotify object = (DownloadNotify) data;
			switch (object.m_id) {
				case Downloader.NOTIFY_DOWNLOAD_STARTED:
					// Start and progress of the MD5 fetch are not forwarded, so observers only see
					// the zip stage.
					if (m_downloadType == DOWNLOAD_ZIP) {
						VoicePackDownloadNotify voicePackObj = new VoicePackDownloadNotify(m_curPkid, NOTIFY_DOWNLOAD_STARTED);
					 	sendNotify(voicePackObj);
					}
					break;
				case Downloader.NOTIFY_DOWNLOAD_PROGRESS:
					if (m_downloadType == DOWNLOAD_ZIP) {
						VoicePackDownloadNotify voicePackObj = new VoicePackDownloadNotify(m_curPkid, NOTIFY_DOWNLOAD_PROGRESS, object.m_progress);
					 	sendNotify(voicePackObj);
					}
					break;
				case Downloader.NOTIFY_DOWNLOAD_SUCCEED: {
					if (m_downloadType == DOWNLOAD_ZIP) {
						VoicePackDownloadNotify voicePackObj = new VoicePackDownloadNotify(m_curPkid, NOTIFY_DOWNLOAD_FINISHED);
						sendNotify(voicePackObj);

						DownloadFileInfo info = m_downloader.info();
							
						//new copy file task
						unzipVoicePackTask unzipTask = new unzipVoicePackTask(m_curPkid, info.savePath + "/" + info.fileName);
						unzipTask.execute();
							
						//whether to start a new download task
						getNext();
						
					} else {
						checkUpdate();
					}					
				}
					break;
				case Downloader.NOTIFY_DOWNLOAD_FAILED: {
					m_tryNum++;
					if (m_tryNum > MAX_TRY_NUM) {
						VoicePackDownloadNotify voicePackObj = new VoicePackDownloadNotify(m_curPkid, NOTIFY_DOWNLOAD_FAILED);
					 	sendNotify(voicePackObj);
						//whethter to start new download task
						getNext();						
					} else {
						// Every retry restarts from the MD5 file, even after a failed zip
						// download.
						getMd5();
					}										
				}
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Resets the retry count, then takes the head of the queue as the current pack. With an empty
	 * queue m_curPkid stays 0, which startDownload reads as idle.
	 */
	private boolean getNext() {
		m_tryNum = 0;
		
		m_curPkid = 0;
		boolean result = false;
		if (m_pkidList.size() == 0) {
			result = false;
		} else {
			//	start a new download task
			m_curPkid = m_pkidList.get(0);
			m_pkidList.remove(0);
			result = getMd5();
		}
		
		return result;	
	}
	
	/**
	 * When KbaseModel maps the pack to a positive kbase id, the name uses that id. For example,
	 * pkid 7 with kbase id 3 gives pack_kbase_3_voices.md5, and with kbase id 0 it gives
	 * pack_7_voices.md5.
	 */
	private String md5FileName(int pkid) {
		String filename;
		int kbaseId = KbaseModel.instance().kbaseIdOfVoicePkid(pkid);
		if (kbaseId > 0) {
			filename = String.format("pack_kbase_%d_voices.md5", kbaseId);
		} else {
			filename = String.format("pack_%d_voices.md5", pkid);
		}
		return filename;
	}
	
	/**
	 * Same naming rule as md5FileName with a .zip suffix, so both files of a pack are named after
	 * the same id.
	 */
	private String packFileName(int pkid) {
		String filename;
		int kbaseId = KbaseModel.instance().kbaseIdOfVoicePkid(pkid);
		if (kbaseId > 0) {
			filename = String.format("pack_kbase_%d_voices.zip", kbaseId);
		} else {
			filename = String.format("pack_%d_voices.zip", pkid);
		}
		return filename;
	}
	
	/**
	 * Both files are saved in the temp dir under their own names, where checkUpdate and the unzip
	 * task read them.
	 */
	private boolean getMd5() {
		m_downloadType = DOWNLOAD_MD5;
		String fileName = md5FileName(m_curPkid);
		
		String url = String.format("%s/books/packs/%s", 
									Pref.instance().staticDomain(), 
									fileName);
		return m_downloader.downloadFile(url, Pref.instance().tempDir(), fileName);
	}
	
	/**
	 * The MD5 just downloaded is compared with the copy stored earlier. When they differ, the zip
	 * left in the temp dir is deleted and the new MD5 is stored. The zip is requested in either
	 * case.
	 */
	private void checkUpdate() {
		//	check md5 file, whether to update the md5 file
		String fileName = md5FileName(m_curPkid);		
		String newMd5 = FileUtil.getContentOfFile(Pref.instance().tempDir() + "/" + fileName);
		String oldMd5 = getMd5FromFile(fileName);
		if (!newMd5.equals(oldMd5)) {
			String filePath = Pref.instance().tempDir() + "/" + packFileName(m_curPkid);
			File file = new File(filePath);
			file.delete();
			
			saveMd5ToFile(fileName, newMd5);
		}
		getVoicePack();
	}
	
	private boolean getVoicePack() {
		boolean result = false;
		// The guard allows the switch to the zip stage only once per MD5 success, and never when
		// no pack is current.
		if ((m_curPkid > 0) && (m_downloadType == DOWNLOAD_MD5)) {
			m_downloadType = DOWNLOAD_ZIP;
			String fileName = packFileName(m_curPkid);			
			String url = String.format("%s/books/packs/%s", 
										Pref.instance().staticDomain(), 
										fileName);
			result = m_downloader.downloadFile(url, Pref.instance().tempDir(), fileName);
		}
		return result;
	}
	
	private void sendNotify(VoicePackDownloadNotify object) {
		setChanged();
		notifyObservers(object);
	}
	
	class unzipVoicePackTask extends AsyncTask<Void, Void, Integer> {
		private String m_packFileName;
		private int m_pkid;

		/**
		 * The constructor runs on the caller's thread, so UNZIP_STARTED is sent before execute is
		 * called.
		 */
		unzipVoicePackTask(int pkid, String pkFileName) {
			m_pkid = pkid;
			m_packFileName = pkFileName;
			
			VoicePackDownloadNotify notifyObj = new VoicePackDownloadNotify(m_pkid, VoicePackDownloader.NOTIFY_UNZIP_STARTED);
			sendNotify(notifyObj);
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			 // AsyncTask runs this off the main thread. 0 means success and -1 failure, which
			 // onPostExecute turns into UNZIP_FINISHED or UNZIP_FAILED.
			 return unzipVoice() ? 0 : -1;
		}
		
		@Override
	    protected void onPostExecute(Integer result) {
			if (result >= 0) {
				VoicePackDownloadNotify notifyObj = new VoicePackDownloadNotify(m_pkid, VoicePackDownloader.NOTIFY_UNZIP_FINISHED);
				sendNotify(notifyObj);
			} else {
				VoicePackDownloadNotify notifyObj = new VoicePackDownloadNotify(m_pkid, VoicePackDownloader.NOTIFY_UNZIP_FAILED);
				sendNotify(notifyObj);
			}
		}
		
		private boolean unzipVoice() {
			boolean result = true;
			
			String voiceBookroot = Pref.instance().audioPath() + "/books/voices/";
	        
	        try {
	            // The canonical root ends with a separator, so the prefix test below rejects both
	            // .. paths and sibling folders whose names merely begin with the root's name.
	            String voiceRootPath = new File(voiceBookroot).getCanonicalPath() + File.separator;
	            FileInputStream fi = new FileInputStream(m_packFileName);
	            ZipInputStream zi = new ZipInputStream(new BufferedInputStream(fi));
	            try {
	                byte[] buffer = new byte[8192];

	                for (ZipEntry ze = zi.getNextEntry();
	                		ze != null;
	                		ze = zi.getNextEntry()) {
	                	String fileRelativePath = ze.getName();
	                	
	                	// directories are created from the file paths below
	                	if (ze.isDirectory()) {
	                		continue;
	                	}
	                	
	                	String voicePlace = voiceBookroot + "/" + fileRelativePath;
	                	
	                	// skip entries that would end up outside the voices directory
	                	if (!new File(voicePlace).getCanonicalPath().startsWith(voiceRootPath)) {
	                		continue;
	                	}
	                	
	                	int pos = voicePlace.lastIndexOf("/");
	                	if (pos <= 0) {
	                		continue ;
	                	}
	                	
	                	String dirPath = voicePlace.substring(0, pos);
	                	
						FileUtil.makeDirs(dirPath);
						
	                	BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(voicePlace));
	                	
	                    for (int c = zi.read(buffer); c != -1; c = zi.read(buffer)) {
	                        out.write(buffer, 0, c);
	                    }
	                    
	                    out.close();
	                }
	            } finally {
	                zi.close();
	            }
	            
	            // Reached only when no IOException was thrown, so the pack is marked installed
	            // only after a complete extraction.
	            fi.close();
	            
	            //write 
	            Pref.instance().setVoicePackInstalled(m_pkid, true);
	        } catch (IOException e) {
	        	result = false;
	            Log.e("db", "Error voice packs: ", e);
	        }
	        
	        //delete temp file
	        File file = new File(m_packFileName);
			// The zip is deleted whether extraction succeeded or not.
			file.delete();
	        
			return result;
		}
	}
	
	//	private methods
	private String getMd5FromFile(String fileName) {
		// Stored MD5 files live in md5DirForWrite under the name <appKey>_<fileName>, so key K and
		// pack_7_voices.md5 give K_pack_7_voices.md5. saveMd5ToFile writes to the same path.
		Pref pref = Pref.instance();
		String appKey = pref.appKey();
		String path = String.format("%s/%s_%s", pref.md5DirForWrite(), appKey, fileName);
		String md5 = FileUtil.getContentOfFile(path);
		return md5;
	}
	
	private void saveMd5ToFile(String fileName, String md5) {
		Pref pref = Pref.instance();
		String appKey = pref.appKey();
		String path = String.format("%s/%s_%s", 
											pref.md5DirForWrite(), 
											appKey,									
											fileName);
		FileUtil.saveContentToFile(path, md5);
	}
}
