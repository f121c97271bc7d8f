/*
 * Plays the audio clips of Krecord items through a single shared MediaPlayer, either a whole file
 * or a series of byte ranges within it, and queues records whose audio still has to be downloaded.
 * speakForMe() finds the local file through getAudioFile(), then either plays it via speak() and
 * speakOne() or puts the record at the head of mWaiting and asks AudioFileDownloader for it. Clip
 * completion, player errors and failed setup all post SPEAK_FINISHED to mHandler; speakNext() then
 * plays the next stored range of mFileInfo, or else the head of mWaiting. update() receives
 * download results from the downloader and resumes the queue.
 */
package com.zensara.controller.speaker;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.zensara.controller.downloader.AudioFileDownloader;
import com.zensara.controller.downloader.AudoiImgFileDownLoadNotify;
import com.zensara.database.krecord.AudioFileInfo;
import com.zensara.database.krecord.Krecord;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.util.fileutil.FileUtil;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

@SuppressLint("HandlerLeak")
public class Speaker implements Observer {
	/**
	 * Created on the first instance() call, which also registers it as an observer of
	 * AudioFileDownloader so that update() receives download results.
	 */
	private static Speaker mSpeaker = null;
	private MediaPlayer mPlayer = null;
	/**
	 * Info of the clip last started; speakNext() consumes its remaining position/length pairs from
	 * the front.
	 */
	private AudioFileInfo mFileInfo;
	/**
	 * Records awaiting playback, head first; new requests are inserted at index 0, so the latest
	 * request is played next.
	 */
	private List<Krecord> mWaiting = new ArrayList<Krecord>();
	
	private static final int SPEAK_FINISHED = 100; //播放完毕
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Both completion and error listeners post it, so any finished or failed clip
			// advances playback.
			case SPEAK_FINISHED:
				speakNext();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	private Speaker() {
	}
	
	public static Speaker instance() {
		if (mSpeaker == null) {
			mSpeaker = new Speaker();
			
			AudioFileDownloader.instance().addObserver(mSpeaker);
		}
		return mSpeaker;
	}
	
	/**
	 * Returns false only when no local file exists and autoDownload is false; a record that is
	 * queued or sent for download still yields true.
	 */
	public boolean speakForMe(Krecord krecord, boolean autoDownload) {
		boolean result = true;
		//已经下载完了，移动到最前面，现在就播放
		if (this.mWaiting.contains(krecord)) { 
			this.mWaiting.remove(krecord);
		}

		AudioFileInfo info = this.getAudioFile(krecord);
		//文件已经存在
		if (info.fileName != null && FileUtil.fileExist(info.fileName)) {
			// The request is not lost: once the current clip and its ranges finish, speakNext()
			// takes it from the head of the list.
			if (this.mPlayer != null && this.mPlayer.isPlaying()) { //如果在播放的话，放到最前面
				this.mWaiting.add(0, krecord);
			} 
			else { 
				//播放
				if (autoDownload) {
					//如果后面还要从网络上下载，先去下载配置文件
					if (info.lens.size() > 0) {
						AudioFileDownloader.instance().downloadAudioFile(krecord);
					}
				}
				this.speak(info);
			}
		}
		//文件不存在
		else {
			if (autoDownload) {//自动下载
				// update() plays this record once the downloader reports success for it.
				this.mWaiting.add(0, krecord);
				AudioFileDownloader.instance().downloadAudioFile(krecord);
			}
			else { //播放失败了
				result = false;
			}
		}
		return result;
	}
	
	public void cancel() {
		if (this.mPlayer != null) {
			this.mPlayer.stop();
			this.mPlayer.release();
			this.mPlayer = null;
		}
		this.mWaiting.clear();
	}
	
	/**
	 * Tries the downloader's local path first and falls back to the database record, whose
	 * fileName speakForMe() checks for null.
	 */
	private AudioFileInfo getAudioFile(Krecord krecord) {
		AudioFileInfo info = new AudioFileInfo();
		info.fileName = AudioFileDownloader.instance().getAudioFileLocalPath(krecord);
		if (!FileUtil.fileExist(info.fileName)) {
			info = KrecordModel.instance().getAudioFileFromDb(krecord);
		}
		return info;
	}
	
	private void speak(AudioFileInfo info) {
		// Pairs are taken together from the front; for example, positions [1000, 5000] and lens
		// [2000, 800] play bytes 1000 to 2999 now and leave one pair for speakNext().
		if (info.lens.size() > 0 && info.positions.size() > 0) {
			int pos = info.positions.get(0);
			int len = info.lens.get(0);
			info.positions.remove(0);
			info.lens.remove(0);

			this.speakOne(info.fileName, pos, len);
		}
		else {
			// A length of 0 makes speakOne() play the whole file from its path.
			this.speakOne(info.fileName, 0, 0);
		}
		
		this.mFileInfo = info;
	}
	
	private void speakOne(String fileName, int pos, int len) {
		if (this.mPlayer == null) {
			this.initPlayer();
		}
		if (this.mPlayer.isPlaying()) {
			this.mPlayer.stop();
		}
		// After reset the player accepts a new data source, whatever its previous state.
		this.mPlayer.reset();

		try {
			//不是从第一个字开始读
			if (len > 0) {
				FileDescriptor fd = new FileInputStream(fileName).getFD();
				// Plays only len bytes starting at byte offset pos of the file.
				this.mPlayer.setDataSource(fd, pos, len);
			} 
			else {//从第一个字开始读
				this.mPlayer.setDataSource(fileName);
			}
			this.mPlayer.prepare();
			this.mPlayer.start();
			return;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// setDataSource or prepare threw: the clip is not started and counts as finished, so the
		// next one still plays.
		this.mHandler.sendEmptyMessage(SPEAK_FINISHED);
	}
	
	private void initPlayer() {
		this.mPlayer = new MediaPlayer();
		
		this.mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Speaker.this.mHandler.sendEmptyMessage(SPEAK_FINISHED);
			}
		});
		
		this.mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Speaker.this.mHandler.sendEmptyMessage(SPEAK_FINISHED);
				return false;
			}
		});
	}
	
	private void speakNext() {
		//正在播放，先把配置文件的内容播放完
		if (this.mFileInfo.lens.size() > 0 && this.mFileInfo.positions.size() > 0) {
			int pos = this.mFileInfo.positions.get(0);
			int len = this.mFileInfo.lens.get(0);
			this.mFileInfo.positions.remove(0);
			this.mFileInfo.lens.remove(0);
			this.speakOne(this.mFileInfo.fileName, pos, len);
		}
		//等待表里还有没播放的
		else if(this.mWaiting.size() > 0) {
			Krecord krecord = this.mWaiting.get(0);
			this.speakForMe(krecord, true);
		}
	}
	
	/**
	 * On a successful audio download, the head record is played at once if its id matches;
	 * otherwise, and on failure, the reported record is dropped from the queue; the new head is
	 * then requested with autoDownload on.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (observable == AudioFileDownloader.instance()) {
			AudoiImgFileDownLoadNotify notifyObject = (AudoiImgFileDownLoadNotify) data;
			if (notifyObject.mType == AudoiImgFileDownLoadNotify.AUDIOFILE_DOWNLOAD) {
				if (this.mWaiting.size() > 0) {
					//下载成功播放下载的
					if (notifyObject.downloadSuccess) {
						if (this.mWaiting.size() > 0) {
							Krecord krecord = this.mWaiting.get(0);
							// Matching is by krecordId here, while the removals below rely on the
							// list's equals() lookup.
							if (krecord.krecordId == notifyObject.krecord.krecordId) {
								this.mWaiting.remove(0);
								this.speakForMe(krecord, false);
							}
							else {
								this.mWaiting.remove(notifyObject.krecord);
							}
						}
					}
					//下载失败,放弃这次的数据 
					else { 
						this.mWaiting.remove(notifyObject.krecord);
					}
					
					//播放等待表里的下一个
					if (this.mWaiting.size() > 0) {
						Krecord krecord = this.mWaiting.get(0);
						this.speakForMe(krecord, true);
					}
				}
			}
		}
	}
}
