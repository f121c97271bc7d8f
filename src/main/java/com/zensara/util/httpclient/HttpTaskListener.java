package com.zensara.util.httpclient;

/**
 * Callbacks of an HttpTask, on the UI thread. error >= 0 is a success.
 */
public interface HttpTaskListener {
	public void onTaskStart();

	public void onTaskProgress(int progress);

	/**
	 * Success is judged by error being at least 0, not by statusCode.
	 */
	public void onTaskFinished(int statusCode, int error);
}
