/*
 * Downloads pronunciation audio for word records one at a time through a shared Downloader,
 * keeping a FIFO queue of pending records. Each finished or failed download is passed to this
 * class's observers as an AudoiImgFileDownLoadNotify holding the record and a success flag, and
 * the next queued record then starts. The server path is built from the record's kbase and word,
 * and the local file path mirrors it under the audio folder. When load balancing is on, each
 * download picks a random host from a list read once at construction.
 */
package com.zensara.controller.downloader;

import com.zensara.database.kbase.Kbase;
import com.zensara.database.krecord.Krecord;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.pref.Pref;
import com.zensara.util.fileutil.FileUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

/**
 * 音频文件下载控制
 */
public class AudioFileDownloader extends Observable implements Observer {
	private static AudioFileDownloader	mAudioFileDownloader;
	private Downloader					mDownloader;
	private List<Krecord>				mDownloadQueue;
	/**
	 * The record whose file is being downloaded, so update can name it in the notification; it is
	 * set to null once the queue is empty.
	 */
	private Krecord						mDownloading;
	private List<String>				mVoiceServerList;					//额外的语音资源站点
	/**
	 * Read from Pref only in the constructor, so changed settings take effect only in a new
	 * instance.
	 */
	private boolean						mNeedSupportLoadBalance = false;	//是否需要支持负载均衡
	
	public static AudioFileDownloader instance()
	{
		if ( mAudioFileDownloader == null ) {
			mAudioFileDownloader = new AudioFileDownloader();
		}
		
		return mAudioFileDownloader;
	}
	
	private AudioFileDownloader()
	{
		mDownloader = new Downloader();
		mDownloader.addObserver(this);
		
		mDownloadQueue = new ArrayList<Krecord>();
		
		loadBalanceInfo();
	}
	
	/**
	 * 取消下载
	 */
	public void cancelAll()
	{
		if ( mDownloader.isDownloading() ) {
			mDownloader.stop();
		}

		mDownloadQueue.clear();
	}
	
	/**
	 * 下载一个词语的发音文件
	 * @param krecord 需要下载发音的词对象
	 */
	public void downloadAudioFile(Krecord krecord)
	{
		// When offline, the request is dropped rather than queued.
		if ( !mDownloader.isOnline() ) return;

		mDownloadQueue.add(krecord);
		startDownload();
	}
	
	/**
	 * 下载多个词语的发音文件
	 * 在加入下载队列前先清空下载队列
	 * @param krecords 需要下载发音的词对象
	 */
	public void downloadAudioFiles(List<Krecord> krecords)
	{
		if ( !mDownloader.isOnline() ) return;

		// Replaces any pending work: the current transfer is stopped and the queue is cleared
		// before the new records are added.
		cancelAll();
		mDownloadQueue.addAll(krecords);
		startDownload();
	}
	
	/**
	 * Gives the path where the file for this record is or will be saved, creating its folder if
	 * needed.
	 */
	public String getAudioFileLocalPath(Krecord krecord)
	{
		String fileUrl = getAudioFileUrl(krecord);
		String audiofile = getAudioFileLocalPath(fileUrl);
		
		// 创建目录
		String path = audiofile.substring(0, audiofile.lastIndexOf('/'));
		if ( !FileUtil.fileExist(path) ) {
			FileUtil.makeDirs(path);
		}
		
        return audiofile;
	}
	
	/**
	 * 开始下载
	 */
	private void startDownload()
	{
		// Also runs after each completion, so an empty queue ends the chain.
		if ( mDownloadQueue.size() == 0 ) {
			mDownloading = null;
			return;
		}
		
		// If a download is already running, the record just added waits in the queue until update
		// starts it.
		if ( !mDownloader.isDownloading() ) {
			mDownloading = mDownloadQueue.get(0);
			mDownloadQueue.remove(0);
			
			String fileUrl = getAudioFileUrl(mDownloading);
			String url = "";
			if (mNeedSupportLoadBalance) {// 支持负载均衡，返回可用的资源站，从服务器配置列表中随机选取
				Random random = new Random();
				// Picks one of the configured hosts at random for each file.
				int 			i = random.nextInt(mVoiceServerList.size());
				url = mVoiceServerList.get(i) + fileUrl;
			} else {
				url = Pref.instance().serverDomain() + fileUrl;
			}
			String fileLocalPath = getAudioFileLocalPath(fileUrl);
			
			//分割成保存路径和文件名
			int pos = fileLocalPath.lastIndexOf('/');
			String path = fileLocalPath.substring(0, pos);
			if ( !FileUtil.fileExist(path) ) {
				FileUtil.makeDirs(path);
			}
			
			mDownloader.downloadFile(url, path, fileLocalPath.substring(pos+1));		
		}
	}
	
	/**
	 * 获取发音文件的本地文件名
	 */
    private String getAudioFileName(Krecord krecord, Kbase kbase)
    {
        String name = krecord.question;
        // For a kbase with pronounced equal to 2, the answer is spoken instead of the question.
        if ( kbase != null && kbase.pronounced == 2 ) {
            name = krecord.answer;
        }
        
        // Each run of spaces or listed punctuation becomes one underscore, e.g. "what's up?"
        // becomes "what_s_up_".
        name = name.replaceAll("[ \\-,.?!:;'\"!`\\(\\)\\[\\]{}\\*\\/]+", "_");
        
        return name;
    }
	
    /**
     * url编码
     * @param url 需要编码的url地址
     * @return 返回编码后的url, 编码失败返回原url
     */
	private String encodeUrl(String url)
	{
		try {
			url = URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch( Exception e ) {
			e.printStackTrace();
		}
		
		return url;
	}
	
	/**
	 * 取下载地址
	 * @param krecord
	 * @return
	 */
	private String getAudioFileUrl(Krecord krecord)
	{
		String url = "";

		int kbaseId = KrecordModel.instance().kbaseIdOfKrecord(krecord);
		if ( kbaseId != 0 ) {
			Kbase kbase = KbaseModel.instance().kbaseById(kbaseId);
			String fileName = getAudioFileName(krecord, kbase);
			
			int enKbaseId = KbaseModel.instance().kbaseIdByLangCode("en", 1);
			// The English kbase gets a folder named after the first character, e.g. "ice_cream" in
			// kbase 3 gives "/books/voices/3/voice/i/ice_cream.mp3".
			if ( kbase != null && kbase.id == enKbaseId) {
				url = String.format("/books/voices/%d/voice/%c/%s.mp3", kbase.id, fileName.charAt(0), fileName);
			} else {
				fileName = encodeUrl(fileName);
				url = String.format("/books/voices/%d/voice/%s.mp3", kbaseId, fileName);
			}
			// Lowercasing follows URL encoding, so percent escapes also end up in lowercase.
			url = url.toLowerCase();
		}
		
		return url;
	}
	
	/**
	 * 取全路径文件名
	 * @param url
	 * @return
	 */
	private String getAudioFileLocalPath(String url)
	{
		// The local path is the audio folder followed by the server path, so local folders mirror
		// the server layout.
		return String.format("%s%s",Pref.instance().audioPath(), url);
	}
	
	/**
	 * 观察者更新的方法
	 */
	public void update(Observable observable, Object data) {
		if ( observable == mDownloader ) {
			DownloadNotify	notify = (DownloadNotify)data;
			switch( notify.m_id ) {
				case Downloader.NOTIFY_DOWNLOAD_SUCCEED: // 下载完成
					setChanged();
					notifyObservers(new AudoiImgFileDownLoadNotify(
							AudoiImgFileDownLoadNotify.AUDIOFILE_DOWNLOAD,
							mDownloading, -1, true));
					// Success and failure both move on to the next queued record, so a failed file
					// is not retried.
					startDownload();
					break;
				case Downloader.NOTIFY_DOWNLOAD_FAILED: // 下载失败
					setChanged();
					notifyObservers(new AudoiImgFileDownLoadNotify(
							AudoiImgFileDownLoadNotify.AUDIOFILE_DOWNLOAD,
							mDownloading, -1, false));
					startDownload();
					break;
					
				default:
					break;
			}
		}
	}
	
	private void loadBalanceInfo() {
		this.mNeedSupportLoadBalance = Pref.instance().supportLoadBalance();
		if ( mNeedSupportLoadBalance) {
			this.mVoiceServerList = Pref.instance().voiceServerList();
		}
	}
}
