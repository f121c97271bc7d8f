/*
 * Observer payload reporting that an audio or image file for a word record finished downloading,
 * and whether it succeeded.
 */
package com.zensara.controller.downloader;

import com.zensara.database.krecord.Krecord;

public class AudoiImgFileDownLoadNotify {

	public static int AUDIOFILE_DOWNLOAD = 1;
	public static int IMAGEFILE_DOWNLOAD = 2;
	public int mType 				= 1;
	public Krecord krecord 			= null;
	/**
	 * The audio downloader always passes -1 here.
	 */
	public int subId 				= -1;
	public boolean downloadSuccess 	= false;

	public AudoiImgFileDownLoadNotify(int type, Krecord krecord, int subId, boolean downloadSuccess)
	{
		this.mType 				= type;
		this.krecord 			= krecord;
		this.subId 				= subId;
		this.downloadSuccess 	= downloadSuccess;
	}

}
