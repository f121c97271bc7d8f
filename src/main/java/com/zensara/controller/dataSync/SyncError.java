package com.zensara.controller.dataSync;

/**
 * Error codes of a sync object. As with HttpTask's errors, a result >= 0 is a success, so every
 * error is negative.
 */
public class SyncError {
	/**
	 * Zero is success, so any new error code must stay negative.
	 */
	public static final int ERROR_NONE = 0;
	public static final int ERROR_NETWORK = -1;	//网络错误
	public static final int ERROR_SESSION = -2;	//会话错误，需要重新登录
	public static final int ERROR_DATA = -3;	//数据错误
}
