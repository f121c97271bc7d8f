/*
 * Fetches sub-images of Krecord entries through a private Downloader, one download at a time, and
 * tells its own Observers when each one ends. Requests go to downloadSingleForKrecord: if a slot
 * is free, the image is started and recorded in mDownloadingItems under its full URL; otherwise it
 * joins mWaitingItems. When the Downloader reports success or failure for a known URL, update
 * removes the entry, forwards an AudoiImgFileDownLoadNotify and calls downloadNext to start queued
 * work. The instance is a lazily created singleton.
 */
package com.zensara.controller.downloader;

import com.zensara.database.krecord.Krecord;
import com.zensara.pref.Pref;
import com.zensara.util.fileutil.FileUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

/**
 * 
 * 暂时 一次就下载一个
 * 
 */
public class ImageFileDownloader extends Observable implements Observer {

	// 下载子像素默认一次只下载一个
	private static int mMaxDownloading = 1;
	private Downloader mDownloader;
	private boolean mNeedSupportLoadBalance = false;
	private List<String> mImageServers;
	private static ImageFileDownloader mImageFileDownloader;

	private List<DownLoadItem> mWaitingItems;
	private Map<String, DownLoadItem> mDownloadingItems;

	private ImageFileDownloader() {
		mDownloader = new Downloader();
		mDownloader.addObserver(this);
		loadBalanceInfo();
		mDownloadingItems = new HashMap<String, ImageFileDownloader.DownLoadItem>();
		mWaitingItems = new ArrayList<ImageFileDownloader.DownLoadItem>();
	}

	public static ImageFileDownloader instance() {
		if (mImageFileDownloader == null) {
			mImageFileDownloader = new ImageFileDownloader();
		}
		return mImageFileDownloader;
	}

	
	public void clearWaiting(){
		mWaitingItems.clear();
	}
	/**
	 * Starts firstSubId before the others so it takes the single download slot, and the rest are
	 * queued. If firstSubId is not in subIds, the second loop simply handles every id in list
	 * order.
	 */
	public void downloadImageForKrecord(Krecord krecord, List<Integer> subIds,
			int firstSubId) {

		for (Integer subId : subIds) {
			if (subId == firstSubId) {
				downloadSingleForKrecord(krecord, subId);
				break;
			}
		}

		for (Integer subId : subIds) {
			if (subId != firstSubId) {
				downloadSingleForKrecord(krecord, subId);
			}
		}
	}

	public void downloadSingleForKrecord(Krecord krecord, final int subId) {
		// 先检查是否有网络
		if (!mDownloader.isOnline()) {
			// Requests made while offline are dropped, not queued.
			return;
		}
		String loaclFile = localPathFromKrecord(krecord, subId);
		// 检查文件是不是已经存在了
		boolean exist = FileUtil.fileExist(loaclFile);
		if (exist) {
			return;
		}

		if (mDownloadingItems.size() < mMaxDownloading) {
			String url = imageUrlFromKrecord(krecord, subId);
			// With load balancing on, each image takes a random server from the configured list as
			// its URL prefix.
			if (mNeedSupportLoadBalance) {
				Random random = new Random();
				int index = random.nextInt(mImageServers.size());
				url = mImageServers.get(index) + url;
			} else {
				url = Pref.instance().serverDomain() + url;
			}
			// Splits a path such as <dir>/bks/abc/12_3.jpg into the directory <dir>/bks/abc and
			// the file name 12_3.jpg.
			int pos = loaclFile.lastIndexOf('/');
			String localPath = loaclFile.substring(0, pos);
			boolean pathExist = FileUtil.fileExist(localPath);
			if (!pathExist) {
				FileUtil.makeDirs(localPath);
				// 新建目录
			}
			String fileName= loaclFile.substring(pos + 1);
			mDownloader.downloadFile(url, localPath, fileName);

			// Keyed by the full URL because the Downloader's finish notification carries that URL
			// as its message.
			mDownloadingItems.put(url, new DownLoadItem(krecord, subId));
		} else {
			// A repeat request for an item that is already queued moves it to the back of the
			// queue instead of adding it twice.
			int pos = findItem(krecord, subId);
			if (pos != -1) {
				mWaitingItems.remove(pos);
			}
			// add to the mWaitingItems
			mWaitingItems.add(new DownLoadItem(krecord, subId));
		}

	}

	// ////////////////从 Observer 继承下来的虚拟函数
	@Override
	public void update(Observable observable, Object data) {
		if (observable == mDownloader) {

			DownloadNotify notifyObject = (DownloadNotify) data;

			switch (notifyObject.m_id) {
			case Downloader.NOTIFY_DOWNLOAD_SUCCEED:
			case Downloader.NOTIFY_DOWNLOAD_FAILED: {
				if (mDownloadingItems != null
						&& mDownloadingItems.containsKey(notifyObject.m_message)) {

					DownLoadItem item = mDownloadingItems
							.get(notifyObject.m_message);
					// Removed before downloadNext so that the slot counts as free there.
					mDownloadingItems.remove(notifyObject.m_message);
					// send to the upstream
					setChanged();
					boolean succeed = (Downloader.NOTIFY_DOWNLOAD_SUCCEED == notifyObject.m_id);
					notifyObservers(new AudoiImgFileDownLoadNotify(
							AudoiImgFileDownLoadNotify.IMAGEFILE_DOWNLOAD,
							item.krecord, item.subId, succeed));
					// 再次开启下载 mdownloading 里面已经没有这项了
					downloadNext();
				}

			}
				break;
			default:
				break;

			}

		}
	}

	// ////////////////private method
	private void loadBalanceInfo() {
		mNeedSupportLoadBalance = Pref.instance().supportLoadBalance();
		if (mNeedSupportLoadBalance) {
			mImageServers = Pref.instance().imageServerList();
		}

	}

	// the first 8 hex digits of the mongo id are the creation time in seconds
	private String imageUrlFromKrecord(Krecord krecord, int subId) {
		String idPart = krecord.mongoId;
		idPart = idPart.substring(0, 8);
		// For example, a prefix of 00000010 gives 16 seconds, which is 16000 ms. The date is
		// formatted as yyMMdd in the default time zone and becomes the folder under books/krs.
		long timeStamp = Integer.decode("0x" + idPart).intValue() * 1000l;
		Date today = new Date();
		today.setTime(timeStamp);
		SimpleDateFormat DF = new SimpleDateFormat("yyMMdd");
		String yearMonthDay = DF.format(today);

		String fileUrl = String.format("books/krs/%s/%s_%d.jpg", yearMonthDay,
				krecord.mongoId, subId);

		return fileUrl;

	}

	/**
	 * Builds <bookDirForRead>bks/<book_mongoId>/<krecordId>_<subId>.jpg, so krecordId 12 with
	 * subId 3 gives 12_3.jpg.
	 */
	private String localPathFromKrecord(Krecord krecord, int subId) {

		String bookImgsPath = Pref.instance().bookDirForRead()
				+ String.format("bks/%s/", krecord.book_mongoId);

		return bookImgsPath
				+ String.format("%d_%d.jpg", krecord.krecordId, subId);
	}

	class DownLoadItem {
		Krecord krecord;
		int subId;

		public DownLoadItem(Krecord k, int sub) {
			krecord = k;
			subId = sub;
		}
	}

	/**
	 * Matches on krecordId and subId rather than object identity, and returns the queue index or
	 * -1.
	 */
	private int findItem(Krecord krecord, int subId) {
		if (mWaitingItems != null) {
			for (DownLoadItem downLoadItem : mWaitingItems) {
				if (downLoadItem.krecord.krecordId == krecord.krecordId
						&& downLoadItem.subId == subId)
					return mWaitingItems.indexOf(downLoadItem);
			}
		}
		return -1;
	}

	/**
	 * Takes items from the head while a slot is free. An item whose file already exists starts
	 * nothing, so the loop goes on to the next one. The loop stops once offline, because every
	 * further item would just be dropped by downloadSingleForKrecord.
	 */
	private void downloadNext() {
		while (mWaitingItems.size() > 0
				&& mDownloadingItems.size() < mMaxDownloading) {
			DownLoadItem item = mWaitingItems.get(0);
			mWaitingItems.remove(0);
			downloadSingleForKrecord(item.krecord, item.subId);
			if (!mDownloader.isOnline()) {
				break;
			}
		}
	}

}
