package com.zensara.controller.downloader;

/**
 * The file a Downloader fetches: url is saved as savePath/fileName.
 */
public class DownloadFileInfo {
	/**
	 * Empty defaults keep unset fields from being null.
	 */
	public String url = "";
	public String savePath = "";
	public String fileName = "";
}
