/*
 * Checks for and downloads a newer APK of the app through one shared Downloader, and reports each
 * stage to its own observers as ApkDownloadNotify objects. checkUpdate fetches an update text
 * file; when the download succeeds, checkUpdateText reads version, url and desc from it and
 * compares the version with the installed versionCode. startDownload then fetches the APK from
 * that url, holding a partial wake lock while it runs. m_downloadType tells update which of the
 * two downloads a Downloader notification belongs to. setContext must be called before
 * checkUpdateText or startDownload, which both use the context.
 */
package com.zensara.controller.downloader;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.PowerManager;

import com.zensara.pref.Pref;
import com.zensara.util.device.DeviceInfo;
import com.zensara.util.fileutil.FileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;

/**
 * 应用程序下载器
 */
public class ApkDownloader extends Observable  implements Observer {
	private static ApkDownloader	g_controller = null;

	/**
	 * Set by checkUpdate and startDownload; update uses it to decide whether a finished download
	 * is the update text or the APK.
	 */
	private int			m_downloadType;
	private int			m_apkVersion;
	private String		m_apkUrl;
	private String		m_apkDesc;
	private Downloader	m_downloader;
	/**
	 * Chosen by hasSpace, and read by apkSaveDir, so the save folder follows the storage that had
	 * enough room.
	 */
	private boolean		m_saveSd;
	private PowerManager.WakeLock	m_wakeLock;

	private Context		m_context;

	// types
	private static final int DOWNLOAD_TXT = 1; // 现在云上的可用版本信息
	private static final int DOWNLOAD_APK = 2; // 下载apk

	/**
	 * Compared directly with the free-space values returned by DeviceInfo, in the same unit.
	 */
	private static final int MIN_APK_SPACE = 180;

	// notify id
	public static final int NOTIFY_HAS_UPDATE = 1; // 有最新版本
	public static final int NOTIFY_DOWNLOAD_STARTED = 2; // 开始下载新版本
	public static final int NOTIFY_DOWNLOAD_FINISHED = 3; // 新版本下载完成
	public static final int NOTIFY_DOWNLOAD_FAILED = 4; // 下载失败
	public static final int NOTIFY_DOWNLOAD_PROGRESS = 5; // 下载进度
	public static final int NOTIFY_DOWNLOAD_NOSPACE = 6; // 没有存储空间

	private ApkDownloader()
	{
		m_downloadType = DOWNLOAD_TXT;
		m_apkVersion = 1;
		m_apkUrl = "";
		m_apkDesc = "";
		m_saveSd = true;
		m_context = null;

		m_downloader = new Downloader();
		m_downloader.addObserver(this);
	}

	/**
	 * Lazily creates the single instance, so every caller shares one Downloader and one set of
	 * observers.
	 */
	public static ApkDownloader instance()
	{
		if ( g_controller == null ) {
			g_controller = new ApkDownloader();
		}

		return g_controller;
	}

	public void	setContext(Context context)
	{
		m_context = context;
	}

	/**
	 * Only starts the text download; the result is handled later in update, which calls
	 * checkUpdateText.
	 */
	public void checkUpdate()
	{
		m_downloadType = DOWNLOAD_TXT;
		m_downloader.downloadFile(Pref.instance().getString("update_url", "http://download.vendor.example/download/easyword-android_update.txt"),
				Pref.instance().tempDir(), "easyword-android_update.txt");
	}

	public int newApkVersion()
	{
		return m_apkVersion;
	}

	public String newApkDesc()
	{
		return m_apkDesc;
	}

	public String apkFileName()
	{
		return apkSaveDir()+"/easyword-android.apk";
	}

	/**
	 * Returns true only if the Downloader accepted the APK download; with no room, it notifies
	 * NOTIFY_DOWNLOAD_NOSPACE and returns false.
	 */
	public boolean startDownload()
	{
		boolean ret = false;

		// 安装之前，需要有空间
		removeOldApk();
		// hasSpace must run before apkSaveDir below, because it sets m_saveSd, which picks the
		// target folder.
		if ( hasSpace() == false ) {
			sendNotify(new ApkDownloadNotify(NOTIFY_DOWNLOAD_NOSPACE, MIN_APK_SPACE));
		} else {
			// An empty url, as when no update text has been parsed yet, returns false without any
			// notification.
			if ( m_apkUrl.length() > 0 ) {
				PowerManager pm = (PowerManager)m_context.getSystemService(Context.POWER_SERVICE);
				m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "easyrote");
				m_wakeLock.acquire(); // 唤醒cpu，否则长时间下载可能被中断，导致下载失败

				m_downloadType = DOWNLOAD_APK;
				ret = m_downloader.downloadFile(m_apkUrl, apkSaveDir(), "easyword-android.apk");
			}
		}

		return ret;
	}

	/**
	 * Releases the wake lock and stops the transfer only for an APK download; a running text
	 * download is not stopped.
	 */
	public void stopDownload()
	{
		if ( m_downloadType == DOWNLOAD_APK ) {
			if ( m_wakeLock != null ) {
				m_wakeLock.release();
				m_wakeLock = null;
			}

			m_downloader.stop();
		}
	}

	public void checkUpdateText()
	{
		String filename = Pref.instance().tempDir()+"/"+"easyword-android_update.txt";
		String data = FileUtil.getContentOfFile(filename);
		// Each line is checked in the order version, url, desc, so a line such as "version=42"
		// sets m_apkVersion to 42.
		String[] lines = data.split("\n");
		for ( int i = 0; i < lines.length; i++ ) {
			String s = lines[i];
			if ( s.contains("version=") ) {
				String	versionStr = s.replace("version=", "");
				versionStr = versionStr.trim();
				// A blank version value leaves the earlier m_apkVersion as it is, which starts at
				// 1.
				if ( versionStr.length() > 0 ) {
					m_apkVersion = Integer.parseInt(versionStr);
				}
			} else if ( s.contains("url=") ){
				m_apkUrl = s.replace("url=", "");
				m_apkUrl = m_apkUrl.trim();
			} else if ( s.contains("desc=") ){
				m_apkDesc = s.replace("desc=", "");
				m_apkDesc = m_apkDesc.trim();
			}
		}

		try {
			// 找到当前版本号
			PackageInfo info = m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0);
			int apkVersion = info.versionCode;
			// Only a strictly higher remote version raises NOTIFY_HAS_UPDATE; an equal or lower
			// one deletes any leftover APK instead.
			if ( m_apkVersion > apkVersion ) { // 有新版本，弹出提示
				sendNotify(new ApkDownloadNotify(NOTIFY_HAS_UPDATE));
			} else {
				removeOldApk();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch( Exception e  ) {
			e.printStackTrace();
		}
		
	}
	
	// IObserver
	public void update(Observable observable, Object data)
	{
		// Notifications from any other Observable are ignored; failure, start and progress of the
		// text download are not passed on.
		if ( observable == m_downloader ) {
			DownloadNotify note = (DownloadNotify)data;
			switch ( note.m_id ) {
				case Downloader.NOTIFY_DOWNLOAD_SUCCEED: { // 下载完成
					if ( m_downloadType == DOWNLOAD_TXT ) {
						checkUpdateText();
					} else if ( m_downloadType == DOWNLOAD_APK ) {
						// A downloaded APK counts as finished only if it matches the installed
						// app's package and signatures; otherwise it is deleted and reported as
						// failed.
						if ( isSignedLikeInstalledApp(apkFileName()) ) {
							sendNotify(new ApkDownloadNotify(NOTIFY_DOWNLOAD_FINISHED));
						} else {
							removeOldApk();
							sendNotify(new ApkDownloadNotify(NOTIFY_DOWNLOAD_FAILED));
						}

						// The wake lock taken in startDownload is released on success, on failure
						// and in stopDownload.
						if ( m_wakeLock != null ) {
							m_wakeLock.release();
							m_wakeLock = null;
						}
					}

					break;
				}
				case Downloader.NOTIFY_DOWNLOAD_FAILED: { // 下载失败
					if ( m_downloadType == DOWNLOAD_APK ) {
						sendNotify(new ApkDownloadNotify(NOTIFY_DOWNLOAD_FAILED));

						if ( m_wakeLock != null ) {
							m_wakeLock.release();
							m_wakeLock = null;
						}
					}
					
					break;
				}
				case Downloader.NOTIFY_DOWNLOAD_STARTED: { // 开始下载
					if ( m_downloadType == DOWNLOAD_APK ) {
						sendNotify(new ApkDownloadNotify(NOTIFY_DOWNLOAD_STARTED));
					}
					break;
				}

				case Downloader.NOTIFY_DOWNLOAD_PROGRESS:{ // 下载进度
					if ( m_downloadType == DOWNLOAD_APK ) {
						sendNotify(new ApkDownloadNotify(NOTIFY_DOWNLOAD_PROGRESS, note.m_progress));
					}
					break;
				}

				default:
					break;
			}
		}
	}

	private void sendNotify(ApkDownloadNotify object)
	{
		// java.util.Observable only delivers to observers after setChanged, so both calls are
		// needed for each notification.
		setChanged();
		notifyObservers(object);
	}

	private boolean isSignedLikeInstalledApp(String apkPath)
	{
		try {
			PackageManager pm = m_context.getPackageManager();
			PackageInfo installed = pm.getPackageInfo(m_context.getPackageName(), PackageManager.GET_SIGNATURES);
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			if ( installed == null || archive == null || installed.signatures == null || archive.signatures == null
					|| archive.signatures.length == 0 ) {
				return false;
			}
			// The signatures are compared as sets, so their order does not matter but every
			// signature on each side must match; any exception counts as no match.
			if ( !installed.packageName.equals(archive.packageName) ) return false;
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch ( Exception e ) {
			e.printStackTrace();
			return false;
		}
	}

	private String apkSaveDir()
	{
		return (m_saveSd ? Pref.instance().sdCardDir() : Pref.instance().tempDir());
	}

	boolean hasSpace()
	{
		boolean ok = true;
		int error = 0;
		boolean hasSd = DeviceInfo.hasSdCard();
		long sdSpace = DeviceInfo.availableSdSpace();
		long romSpace = DeviceInfo.availableSpace();
		// With an SD card, only SD space decides; e.g. 100 free is below 180, so hasSpace returns
		// false and m_saveSd keeps its previous value.
		if ( hasSd ) { // 先看SD卡是否够
			if ( sdSpace < MIN_APK_SPACE ){
				error = -1;
			} else {
				m_saveSd = true;
			}
		} else { // 看系统内存是否够
			if ( romSpace < MIN_APK_SPACE ) {
				error = -1;
			} else  {
				m_saveSd = false;
			}
		}

		if ( error < 0 ) ok = false;
		return ok;
	}

	/**
	 * Deletes the APK in the SD folder if it is there, and checks the temp folder only when there
	 * is none on SD.
	 */
	void removeOldApk()
	{
		// 删除sd卡下面的历史apk文件
		File file = new File(Pref.instance().sdCardDir()+"/easyword-android.apk");
		if ( file.exists() ) { // 删除旧的文件
			file.delete();
		} else { // 删除系统内存中的历史文件
			file = new File(Pref.instance().tempDir()+"/easyword-android.apk");
			if ( file.exists() ) file.delete();
		}
	}
}
