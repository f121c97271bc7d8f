package com.zensara.database.books;

/**
 * A content pack. The last five fields are runtime state: dbSize and syncFlag come from the pack
 * file, the others are kept by PackModel.
 */
public class Pack {
	public int pkid;
	public String name;
	public String desc;
	// JSON array of the pack's books, e.g. [{"_id":"...","name":"..."}]
	public String books;
	public int books_count;
	public int books0_count;
	public int size;
	public int voiceSize;
	public boolean hasVoicePack;
	public int voicePkid;

	/**
	 * File size in bytes; 0 when the file is missing.
	 */
	public int dbSize;
	/**
	 * 1 when the pack file exists, -1 when it must be downloaded.
	 */
	public int syncFlag;
	public int progress;
	public int voicePackSyncFlag;
	public int voicePackProgress;
}
