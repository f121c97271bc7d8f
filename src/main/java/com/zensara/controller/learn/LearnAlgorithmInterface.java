package com.zensara.controller.learn;

/**
 * Callbacks from LearnAlgorithm to the session that owns it (LearnController). Indices are the
 * algorithm's, counted over every batch of the session.
 */
public interface LearnAlgorithmInterface {
	/**
	 * The session now counts itemCount items in all, newItem of them just added.
	 */
	void addItem(int itemCount, int newItem);

	/**
	 * The item leaves the session graded: passed 1 known, 0 not known, 2 ranked by hand; redo is
	 * how many times it was not known in this session.
	 */
	void passed(int index, int passed, int redo);

	/**
	 * The item leaves the queue (passed or skipped).
	 */
	void removeItem(int index);

	/**
	 * Every item held has left the queue.
	 */
	void finishStudy();
}
