package com.zensara.controller.iamgetrimmer;

/**
 * Payload sent to ImageTrimmer observers: the thumbnail of this record's sub-image is ready.
 */
public class ImageTrimmerNotifyData {
	/**
	 * Copied from the trimImage arguments so observers can match the request.
	 */
	public int krecordId;
	public int subId;

	public ImageTrimmerNotifyData(int krecordId, int subId) {
		this.krecordId = krecordId;
		this.subId = subId;
	}
}
