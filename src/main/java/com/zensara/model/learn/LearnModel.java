/*
 * Builds and pages the list of entries for one study session on top of LearnBaseModel's mKrecords
 * and mCurIndex. start records the option, the new and review totals and the first window sizes.
 * Each getMore then clears the list, fetches the next window through getKrecords (which hands note
 * books to getNoteKrecords), advances the windows and queues audio downloads. Id lists fetched on
 * first use stay in the m_*IdInfo fields until reset, so later pages slice the same ordering.
 * Entries with krecordId 0 are placeholders; getItem, reloadKrecord, randomSampling and
 * downloadVoice swap them for full records and carry over mem.
 */
package com.zensara.model.learn;

import android.util.Pair;

import com.zensara.controller.downloader.AudioFileDownloader;
import com.zensara.controller.session.SessionController;
import com.zensara.database.kbase.Kbase;
import com.zensara.database.krecord.Krecord;
import com.zensara.database.krecord.KrecordIdInfoOfBook;
import com.zensara.database.krecord.KrecordIdInfoOfKbase;
import com.zensara.database.krecord.NoteKrecordIdInfo;
import com.zensara.model.base.LearnBaseModel;
import com.zensara.model.books.BookModel;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.model.krecord.NoteKrecordModel;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;
import com.zensara.util.fileutil.FileUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * OPTION_* values choose which lists getMore fetches; KRECORD_* values are the modes passed to
 * getKrecords. Any option other than 1 to 3 is handled like OPTION_NEW_REVIEW_ALL.
 */
public class LearnModel extends LearnBaseModel {
	/**
	 * New entries are fetched in windows of this size, and review windows start at twice it.
	 */
	private final static int LEARN_PAGE_SIZE = 20;
	public static final int OPTION_NEW_REVIEW = 1;
	public static final int OPTION_NEW_ALL = 2;
	public static final int OPTION_REVIEW = 3;
	public static final int OPTION_NEW_REVIEW_ALL = 4;
	public static final int KRECORD_NEW = 1;
	public static final int KRECORD_REVIEW = 2;
	public static final int KRECORD_ALL = 3;
	
	/**
	 * Shared by the new-word and mixed modes; once non-null it is reused for every later page
	 * until reset.
	 */
	private KrecordIdInfoOfBook m_studyBookIdInfo;
	private KrecordIdInfoOfBook m_reviewBookIdInfo;
	private KrecordIdInfoOfKbase m_reviewKbaseIdInfo;
	private NoteKrecordIdInfo m_studyNoteKrecordIdInfo;
	private NoteKrecordIdInfo m_reviewNoteKrecordIdInfo;
	private int m_totalCount;
	private int m_learnTotalCount;
	private int m_reviewTotalCount;
	/**
	 * Each index/count pair is a window, offset and size, into its id list; getMore advances it
	 * after every fetch.
	 */
	private int m_limitLearnIndex;
	private int m_limitLearnCount;
	private int m_limitReviewIndex;
	private int m_limitReviewCount;
	private int m_learnOption;
	private boolean m_autoDownload;
	/**
	 * Copied from the user preference at reset; it controls review order, separately from the
	 * new-item order that getStudyOrderOfNewItemOption reads.
	 */
	private int m_studyOrder;
	
	/**
	 * Dropping the cached id lists here forces the next session to query them again.
	 */
	protected void reset() {
		super.reset();
		
		m_studyBookIdInfo = null;
		m_reviewBookIdInfo = null;
		m_reviewKbaseIdInfo = null;
		m_studyNoteKrecordIdInfo = null;
		m_reviewNoteKrecordIdInfo = null;
		m_learnOption = OPTION_NEW_REVIEW;
		
		m_totalCount = 0;
		m_learnTotalCount = 0;
		m_limitLearnIndex = 0;
		m_limitLearnCount = LEARN_PAGE_SIZE;
		
		m_reviewTotalCount = 0;
		m_limitReviewIndex = 0;
		m_limitReviewCount = m_limitLearnCount * 2;
		
		m_studyOrder = UserModel.instance().userPref().study_item_order;
	}
	
	/**
	 * Example: OPTION_NEW_REVIEW with 30 new and 50 review gives 80; OPTION_REVIEW gives 50; any
	 * other option gives 30.
	 */
	private void countTotal() {
		if (m_learnOption == OPTION_NEW_REVIEW) {
			m_totalCount = m_learnTotalCount + m_reviewTotalCount;
		}
		else if (m_learnOption == OPTION_NEW_ALL) {
			m_totalCount = m_learnTotalCount;
		}
		else if (m_learnOption == OPTION_REVIEW) {
			m_totalCount = m_reviewTotalCount;
		}
		else {
			m_totalCount = m_learnTotalCount;
		}
	}
	
	/**
	 * 准备数据或者进入学习状态
	 * @param learnOption 学习选项
	 */
	public void start(int learnOption, int studyCount, int reviewCount, boolean autoDownload) {
		// reset runs first, so it overwrites the option and the cached id lists of any earlier
		// session before the new values are set.
		reset();
		
		m_learnOption = learnOption;
		m_learnTotalCount = studyCount;
		m_reviewTotalCount = reviewCount;
		m_autoDownload = autoDownload;
		
		countTotal();
		
		m_limitLearnIndex = 0;
		// Example: 50 new and 100 review give windows of 20 and 40; 10 new and 15 review give 10
		// and 15. When new exceeds 20, the review window is 40 without being capped by
		// reviewCount.
		m_limitLearnCount = Math.min(studyCount, LEARN_PAGE_SIZE);
		m_limitReviewIndex = 0;
		if (studyCount > LEARN_PAGE_SIZE) {
			m_limitReviewCount = m_limitLearnCount * 2;
		}
		else {
			m_limitReviewCount = Math.min(reviewCount, LEARN_PAGE_SIZE * 2);
		}
	}
	
	/**
	 * 退出学习
	 */
	public void stop() {
		reset();
	}
	
	/**
	 * 学习选项
	 */
	public int learnOption() {
		return m_learnOption;
	}
	
	/** 
	 * 总共多少词需要学习
	 */
	public int totalCountForLearn() {
		return m_totalCount;
	}
	
	/**
	 * 统计使用了词条引用的条数
	 */
	public int checkUseRefid() {
		// Counts the current page's entries that were filled from a referenced dictionary entry
		// rather than their own record.
		int count = 0;
		for (int i = 0; i < mKrecords.size(); i++) {
			Krecord k = mKrecords.get(i);
			if (k.location == Krecord.KR_LOC_USEREF) {
				++count;
			}
		}
		
		return count;
	}
	
	// 统计需要从在线获取的词条
	public void checkNeedDownload(List<String> bookIds, List<String> krecordIds, boolean isOnline) {
		for (int i = 0; i < mKrecords.size(); ++i) {
			Krecord k = mKrecords.get(i);
			// Picks out entries whose location is at or below KR_LOC_NEED_DOWNLOAD.
			if (k.location <= Krecord.KR_LOC_NEED_DOWNLOAD) {
				// 离线时把需要下载的词条置为离线状态
				if (!isOnline) {
					// Offline, such entries are marked KR_LOC_OFFLINE, and no ids are collected.
					k.location = Krecord.KR_LOC_OFFLINE;
					mKrecords.set(i, k);
				}
				else {
					// Book ids are added only once, but each entry's mongoId is appended, even if
					// it repeats.
					if (k.book_mongoId != null && !bookIds.contains(k.book_mongoId)) {
						bookIds.add(k.book_mongoId);
					}
					if (k.mongoId != null) {
						krecordIds.add(k.mongoId);
						k.location = Krecord.KR_LOC_NEED_DOWNLOAD;
						mKrecords.set(i, k);
					}
				}
			}
		}
	}
	
	/**
	 * Returns false if any entry below KR_LOC_CACHE matches neither its own record nor a
	 * referenced dictionary record; those entries are marked KR_LOC_DOWNLOAD_FAILED.
	 */
	public boolean reloadKrecord() {
		boolean result = true;
		
		int downloadCount = 0;
		for (int i = 0; i < mKrecords.size(); ++i) {
			Krecord k = mKrecords.get(i);
			if (k.location < Krecord.KR_LOC_CACHE) {
				Krecord newKrecord = KrecordModel.instance().krecordByMongoId(k.book_mongoId, k.mongoId, 0);
				if (newKrecord != null && newKrecord.krecordId > 0) {
					// Copying mem keeps the session's memory progress on the replacement record.
					newKrecord.mem = k.mem;  // 拷贝记忆信息
					mKrecords.set(i, newKrecord);
					downloadCount++;
				}
				else {
					boolean useRefKrecord = false;
					// The fallback searches the dictionary book by refId, and a hit is tagged
					// KR_LOC_USEREF so checkUseRefid can count it.
					if (k.refId != null && k.refId.length() > 0) {
						// 查找引用的词条
						newKrecord = KrecordModel.instance().krecordByMongoId(BookModel.instance().dictBookId(), k.refId, 1);
						if (newKrecord != null && newKrecord.krecordId > 0) {
							newKrecord.mem = k.mem;  // 拷贝记忆信息
							newKrecord.location = Krecord.KR_LOC_USEREF;
							mKrecords.set(i, newKrecord);
							useRefKrecord = true;
						}
					}
					
					if (!useRefKrecord) {
						result = false;
						
						k.location = Krecord.KR_LOC_DOWNLOAD_FAILED;
						mKrecords.set(i, k);
					}
				}
			}
		}
		
		// Only records found under their own mongoId count here, so a page resolved wholly through
		// references starts no audio download.
		if (downloadCount > 0) {
			downloadVoice();
		}
		
		return result;
	}
	
	/**
	 * Returns null for an index out of range. A placeholder that loads is stored back into
	 * mKrecords, so later calls at that index return the full record.
	 */
	public Krecord getItem(int index) {
		Krecord krecord = null;
		if (index >= 0 && index < mKrecords.size()) {
			Krecord k = mKrecords.get(index);
			krecord = k;
			if (k.krecordId == 0) {
				// Placeholders at or below KR_LOC_NEED_DOWNLOAD are returned unchanged.
				if (k.location > Krecord.KR_LOC_NEED_DOWNLOAD) {
					if (k.mongoId != null && k.mongoId.length() > 0) {
						if (k.location >= Krecord.KR_LOC_CACHE) {
							krecord = KrecordModel.instance().krecordByMongoId(k.book_mongoId, k.mongoId, k.location);
							if (krecord.krecordId == 0) {
								krecord = KrecordModel.instance().krecordByRefId(k.book_mongoId, k.refId);
							}
						}
					}
					else {
						krecord = KrecordModel.instance().krecordByRefId(k.book_mongoId, k.refId);
					}
					
					// A cached lookup that still yields no record is marked failed in the list,
					// and the placeholder is returned.
					if (krecord.krecordId == 0 && krecord.location >= Krecord.KR_LOC_CACHE) {
						k.location = Krecord.KR_LOC_DOWNLOAD_FAILED;
						mKrecords.set(index, k);
					}
					else {
						krecord.mem = k.mem;  // 拷贝记忆信息
						mKrecords.set(index, krecord);
					}
				}
			}
		}
		return krecord;
	}
	
	/**
	 * Sampled placeholders are replaced by looked-up records in the returned list only. mKrecords
	 * is left as it is, and mem is not copied.
	 */
	public List<Krecord> randomSampling(int count) {
		List<Krecord> results = super.randomSampling(count);
		for (int i = 0; i < results.size(); ++i) {
			Krecord k = results.get(i);
			if (k.krecordId == 0) {
				if (k.mongoId != null && k.mongoId.length() > 0) {
					k = KrecordModel.instance().krecordByMongoId(k.book_mongoId, k.mongoId, 1);
				}
				else {
					k = KrecordModel.instance().krecordByRefId(k.book_mongoId, k.refId);
				}
				results.set(i, k);
			}
		}
		return results;
	}
	
	/**
	 * 获取更多学习词条
	 */
	public void getMore() {
		// Each call replaces the whole page and restarts the cursor at its first entry.
		mKrecords.clear();
		mCurIndex = 0;
		
		int learnCount = 0;
		int reviewCount = 0;
		if (m_learnOption == OPTION_NEW_REVIEW) {
			// 新词+复习词穿插方式
			if (m_limitLearnCount > 0) {
				learnCount = getKrecords(KRECORD_NEW, m_limitLearnIndex, m_limitLearnCount, false);
			}
			if (m_limitReviewCount > 0) {
				reviewCount = getKrecords(KRECORD_REVIEW, m_limitReviewIndex, m_limitReviewCount, true);
			}
		}
		else if (m_learnOption == OPTION_NEW_ALL) {
			// 只学新词
			if (m_limitLearnCount > 0) {
				learnCount = getKrecords(KRECORD_NEW, m_limitLearnIndex, m_limitLearnCount, false);
			}
		}
		else if (m_learnOption == OPTION_REVIEW) {
			// 只复习
			if (m_limitReviewCount > 0) {
				reviewCount = getKrecords(KRECORD_REVIEW, m_limitReviewIndex, m_limitReviewCount, false);
			}
		}
		else {
			// 新词+复习混合方式
			if (m_limitLearnCount > 0) {
				learnCount = getKrecords(KRECORD_ALL, m_limitLearnIndex, m_limitLearnCount, false);
			}
		}
		
		// getKrecords may have replaced m_learnTotalCount or m_reviewTotalCount with real id
		// counts, so the total is recomputed.
		countTotal();
		
		if (learnCount > 0) {
			m_limitLearnIndex += learnCount;
			// Example: with 45 new and a window of 20, the offset becomes 20 and the window stays
			// 20; next the offset becomes 40 and the window shrinks to 5; then it reaches 0 and no
			// new entries are fetched.
			if (m_limitLearnIndex + m_limitLearnCount >= m_learnTotalCount) {
				m_limitLearnCount = m_learnTotalCount - m_limitLearnIndex;
			}
		}
		if (reviewCount > 0) {
			m_limitReviewIndex += reviewCount;
			if (m_limitReviewIndex + m_limitReviewCount >= m_reviewTotalCount) {
				m_limitReviewCount = m_reviewTotalCount - m_limitReviewIndex;
			}
		}
		
		// An exception from the download step is printed and swallowed, so the page already built
		// is kept.
		try {
			downloadVoice();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps the stored preference to an order code: 0 to 0, 1 to 4, 2 to 5, 3 to 6, and 4 or any
	 * other value, including the default 3, to 3.
	 */
	public static int getStudyOrderOfNewItemOption() {
		int studyOrder = Pref.instance().getIntOfCurUser("study_order_new_item", 3);
		switch (studyOrder) {
		case 0:
			studyOrder = 0;
			break;
		case 1:
			studyOrder = 4;
			break;
		case 2:
			studyOrder = 5;
			break;
		case 3:
			studyOrder = 6;
			break;
		case 4:
			studyOrder = 3;
			break;
		default:
			studyOrder = 3;
			break;
		}
		return studyOrder;
	}
	
	/** 
	 * 重载获取词条
	 * @param mode
	 * @return 获取到的词条数量
	 */
	private int getKrecords(int mode, int limitIndex, int limit, boolean alternateStore) {
		// Returns how many entries it fetched. With alternateStore the fetched entries are
		// interleaved with the new entries already in mKrecords, so new entries must be loaded
		// first.
		int rtv;
		
		if (BookModel.instance().isNoteBook(mBookMongoId)) { // 笔记类词本
			rtv = getNoteKrecords(mode, limitIndex, limit, alternateStore);
		}
		else { // 普通词本
			List<Krecord> krecords;
			
			// An empty book id means the session covers a whole kbase rather than one book.
			if (mBookMongoId.length() > 0) {
				if (mode == KRECORD_NEW) {
					int studyOrder = 3;
					// Only vocabulary kbases read the preference; other kbases keep order 3, which
					// shuffles each page.
					if (Kbase.KBASE_TYPE.KBASE_TYPE_VOCABULARY == KbaseModel.instance().kbaseTypeById(mKbaseId)) {
						// 设置项控制新词学习方式
						studyOrder = getStudyOrderOfNewItemOption();
					}
					
					
					if (m_studyBookIdInfo == null || m_studyBookIdInfo.ids.size() == 0) {
						if (m_studyBookIdInfo == null) {
							if (mode == KRECORD_NEW) {
								m_studyBookIdInfo = KrecordModel.instance().getKrecordIdsOfUnLearned(mBookMongoId, studyOrder);
							}
							else {
								m_studyBookIdInfo = KrecordModel.instance().getKrecordIds(mBookMongoId, studyOrder);
							}
						}
						
						// The loaded id list, not the count passed to start, becomes the new-word
						// total.
						m_learnTotalCount = m_studyBookIdInfo.ids.size();
						
						// Example: questions cat, hat and dog reverse to tac, tah and god, giving
						// the order dog, cat, hat, so words with the same ending sit together.
						if (studyOrder == 6) {
							// 按反转后的问题文本排序
							List<Pair<Integer, String> > questions = KrecordModel.instance().getQuestionByIds(m_studyBookIdInfo);
							Collections.sort(questions, new Comparator<Pair<Integer, String> >() {

								public int compare(Pair<Integer, String> arg0,
										Pair<Integer, String> arg1) {
									String n0 = new StringBuffer(arg0.second).reverse().toString();
									String n1 = new StringBuffer(arg1.second).reverse().toString();
									return n0.compareToIgnoreCase(n1);
								}
								
							});
							
							m_studyBookIdInfo.ids.clear();
							for (int i = 0; i < questions.size(); ++i) {
								m_studyBookIdInfo.ids.add(questions.get(i).first);
							}
						}
					}

					// 接下去获取具体的词条们
					krecords = KrecordModel.instance().getKrecordsByIds(m_studyBookIdInfo, limitIndex, limit, true, studyOrder);
					
					// 随机显示新词
					if (studyOrder == 3) {
						// Order 3 shuffles within the page, while the id list keeps its order.
						Collections.shuffle(krecords);
					}
					else if (studyOrder == 6) {
						// 按反转后的问题文本排序显示
						Collections.sort(krecords, new Comparator<Krecord>() {

							// The page is sorted by the same reversed-text key as the id list.
							public int compare(Krecord arg0, Krecord arg1) {
								String n0 = new StringBuffer(arg0.question).reverse().toString();
								String n1 = new StringBuffer(arg1.question).reverse().toString();
								return n0.compareToIgnoreCase(n1);
							}
							
						});
					}
				}
				else if (mode == KRECORD_REVIEW) {
					// For random review order, the review ids are loaded and shuffled once, and
					// pages are sliced from that fixed order.
					if (3 == m_studyOrder) {
						if (m_reviewBookIdInfo == null || m_reviewBookIdInfo.ids.size() == 0) {
							m_reviewBookIdInfo = KrecordModel.instance().getKrecordIdsOfReview(mBookMongoId);
							m_reviewTotalCount = m_reviewBookIdInfo.ids.size();
							Collections.shuffle(m_reviewBookIdInfo.ids);
						}
						
						krecords = KrecordModel.instance().getKrecordsByIds(m_reviewBookIdInfo, limitIndex, limit, true, 3);
						Collections.shuffle(krecords);
					}
					else {
						boolean includeNeedDownload = m_autoDownload;
						// Other review orders pass offset 0 and the window size to
						// getKrecordsOfReview instead of slicing a cached id list.
						krecords = KrecordModel.instance().getKrecordsOfReview(mBookMongoId, mKbaseId, 0, limit, m_studyOrder, includeNeedDownload);
					}
				}
				else {
					// 混合方式
					if (m_studyBookIdInfo == null) {
						// Mixed mode takes every id of the book with order 0, and the new total
						// becomes their count.
						m_studyBookIdInfo = KrecordModel.instance().getKrecordIds(mBookMongoId, 0);
						m_learnTotalCount = m_studyBookIdInfo.ids.size();
					}
					
					krecords = KrecordModel.instance().getKrecordsByIds(m_studyBookIdInfo, limitIndex, limit, true, 0);
				}
			}
			else { 
				// 词库方式
				if (3 == m_studyOrder) {
					// The kbase review ids are loaded once and shuffled, and include entries still
					// to be downloaded when auto download is on.
					if (m_reviewKbaseIdInfo == null || m_reviewKbaseIdInfo.ids.size() == 0) {
						boolean includeNeedDownload = m_autoDownload;
						m_reviewKbaseIdInfo = KrecordModel.instance().getKrecordIdsOfReviewKbase(mKbaseId, includeNeedDownload);
						m_reviewTotalCount = m_reviewKbaseIdInfo.ids.size();
						Collections.shuffle(m_reviewKbaseIdInfo.ids);
					}
					
					krecords = KrecordModel.instance().getKrecordsByIds(m_reviewKbaseIdInfo, limitIndex, limit, true);
					Collections.shuffle(krecords);
				}
				else {
					boolean includeNeedDownload = m_autoDownload;
					krecords = KrecordModel.instance().getKrecordsOfReview(mBookMongoId, mKbaseId, 0, limit, m_studyOrder, includeNeedDownload);
				}
			}
			
			rtv = krecords.size();
			if (!alternateStore) {
				mKrecords.addAll(krecords);
			}
			else {
				// 学习新词与复习间隔插入
				int newCount = mKrecords.size();
				int reviewCount = krecords.size();
				int i = 0;
				// Example: new N0 N1 N2 and review R0 to R4 give N0 R0 N1 R1 N2 R2 R3 R4, with
				// surplus reviews appended at the end.
				for (; i < newCount && i < reviewCount; ++i) {
					mKrecords.add(i*2+1, krecords.get(i));
				}
				for (; i < reviewCount; ++i) {
					mKrecords.add(krecords.get(i));
				}
			}
		}
		
		return rtv;
	}
	
	/** 
	 * 获取自定义词条
	 * @param mode
	 * @return 获取到的词条数量
	 */
	private int getNoteKrecords(int mode, int limitIndex, int limit, boolean alternateStore) {
		// Same paging and interleaving as getKrecords, but ids come from NoteKrecordModel with
		// book and kbase arguments of 0.
		List<Krecord> krecords = null;
		
		boolean includeNeedDownload = m_autoDownload;
		if (mode == KRECORD_NEW) {
			if (m_studyNoteKrecordIdInfo == null) {
				// Note books use ids from all note books, shuffled once per run. Review ids in
				// random order are shuffled again only before the first page.
				m_studyNoteKrecordIdInfo = NoteKrecordModel.instance().getKrecordsOfUnLearned(0, 0, 3, includeNeedDownload);
				// As with normal books, the note id count replaces the new-word total given to
				// start.
				m_learnTotalCount = m_studyNoteKrecordIdInfo.ids.size();
				Collections.shuffle(m_studyNoteKrecordIdInfo.ids);
			}

			krecords = NoteKrecordModel.instance().getKrecordsByIds(m_studyNoteKrecordIdInfo, limitIndex, limit, true);
			Collections.shuffle(krecords);
		}
		else if (mode == KRECORD_REVIEW) {
			// The review id list and total are loaded only once per session.
			if (m_reviewNoteKrecordIdInfo == null) {
				m_reviewNoteKrecordIdInfo = NoteKrecordModel.instance().getKrecordsOfReview(0, 0, m_studyOrder, includeNeedDownload);
				m_reviewTotalCount = m_reviewNoteKrecordIdInfo.ids.size();
				if (3 == m_studyOrder) {
					Collections.shuffle(m_reviewNoteKrecordIdInfo.ids);
				}
			}
			if (3 == m_studyOrder) {
				// In random review order each first page reshuffles the cached ids, so a later
				// session start that resets paging sees a fresh order.
				if (limitIndex == 0) {
					Collections.shuffle(m_reviewNoteKrecordIdInfo.ids);
				}
				krecords = NoteKrecordModel.instance().getKrecordsByIds(m_reviewNoteKrecordIdInfo, limitIndex, limit, true);
				Collections.shuffle(krecords);
			}
			else {
				krecords = NoteKrecordModel.instance().getKrecordsByIds(m_reviewNoteKrecordIdInfo, limitIndex, limit, true);
			}
		}
		else if (mode == KRECORD_ALL) {
			// 获取所有笔记类词本下面的所有词条
			if (m_studyNoteKrecordIdInfo == null) {
				// Mixed mode keeps its id list in the same field as new mode, so whichever mode
				// loads it first fixes its contents.
				m_studyNoteKrecordIdInfo = NoteKrecordModel.instance().getKrecordsForLearn(0, 0, 0, includeNeedDownload);
			}

			krecords = NoteKrecordModel.instance().getKrecordsByIds(m_studyNoteKrecordIdInfo, limitIndex, limit, true);
		}
		
		int rtv = krecords.size();
		// Without an else branch, an unknown mode leaves krecords null.
		if (!alternateStore) {
			mKrecords.addAll(krecords);
		}
		else {
			// 学习新词与复习间隔插入
			int newCount = mKrecords.size();
			int reviewCount = krecords.size();
			int i = 0;
			for (; i < newCount && i < reviewCount; ++i) {
				mKrecords.add(i*2+1, krecords.get(i));
			}
			for (; i < reviewCount; ++i) {
				mKrecords.add(krecords.get(i));
			}
		}
		
		return rtv;
	}
	
	/**
	 * 下载需要下载的词条
	 */
	private void downloadVoice() {
		// Offline it returns at once, and placeholders stay unresolved.
		if (!SessionController.instance().isOnline()) {
			return;
		}
		
		List<Krecord> downloads = new ArrayList<Krecord>();
		for (int i = 0; i < mKrecords.size(); ++i) {
			Krecord k = mKrecords.get(i);
			Krecord newKrecord = k;
			if (k.krecordId == 0) {
				if (k.mongoId != null && k.mongoId.length() > 0) {
					// Placeholders with a mongoId are looked up only once cached. Those without
					// one are looked up by refId when it is not null.
					if (k.location >= Krecord.KR_LOC_CACHE) { // 只有已经下载的才更新
						newKrecord = KrecordModel.instance().krecordByMongoId(k.book_mongoId, k.mongoId, k.location);
						if (newKrecord.mongoId == null) {
							newKrecord = KrecordModel.instance().krecordByRefId(k.book_mongoId, k.refId);
						}
					}
				}
				else if (k.refId != null) {
					newKrecord = KrecordModel.instance().krecordByRefId(k.book_mongoId, k.refId);
				}
				
				// An entry still without a mongoId is marked failed unless it is waiting for
				// download.
				if (newKrecord.mongoId == null) {
					if (newKrecord.location != Krecord.KR_LOC_NEED_DOWNLOAD) {
						newKrecord.location = Krecord.KR_LOC_DOWNLOAD_FAILED;
					}
				}
				
				// 拷贝记忆信息
				newKrecord.mem = k.mem;
				
				// 更新
				mKrecords.set(i, newKrecord);
			}

			// Audio is queued only for real records that lack audio info in the database and have
			// no local audio file.
			if (newKrecord.krecordId > 0 && !KrecordModel.instance().hasAudioInfoInDb(newKrecord)) {
				if (!FileUtil.fileExist(AudioFileDownloader.instance().getAudioFileLocalPath(newKrecord))) {
					downloads.add(newKrecord);
				}				
			}
		}
		
		// The list can be empty, since every page, even one with nothing to fetch, reaches this
		// call.
		AudioFileDownloader.instance().downloadAudioFiles(downloads);
	}
}
