/*
 * Singleton front over the krecord database layer. It resolves book ids to Book rows through
 * BookModel and kbase ids through KbaseModel, then hands the query to
 * Database.instance().Krecords(). Three id lists are cached: all ids, unlearned ids and review
 * ids. The first two are keyed by book id and study method, the review list by book id only; each
 * reloads when a different key is asked for and is emptied by the clear methods. It also finds a
 * krecord's audio in a per-kbase voice pack file and adds notes from the kbase's dictionary book.
 * A missing book or kbase mostly yields an empty object rather than null.
 */
package com.zensara.model.krecord;

import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.zensara.database.Database;
import com.zensara.database.books.Book;
import com.zensara.database.kbase.Kbase;
import com.zensara.database.krecord.AudioFileInfo;
import com.zensara.database.krecord.Krecord;
import com.zensara.database.krecord.KrecordIdInfoOfBook;
import com.zensara.database.krecord.KrecordIdInfoOfKbase;
import com.zensara.model.books.BookModel;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.pref.Pref;
import com.zensara.util.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class KrecordModel {
	/**
	 * Created on the first instance() call; that method is synchronized so only one instance is
	 * built.
	 */
	private static KrecordModel g_krecordModel = null;
	//cache
	private KrecordIdInfoOfBook m_cacheAllBookIdInfo;
	private KrecordIdInfoOfBook m_cacheUnLearnedBookIdInfo;
	private KrecordIdInfoOfBook m_cacheReviewBookIdInfo;

	/**
	 * The caches exist from the start, so the getters can compare their bookMongoId and order
	 * straight away.
	 */
	private KrecordModel() {
		m_cacheAllBookIdInfo = new KrecordIdInfoOfBook();
		m_cacheUnLearnedBookIdInfo = new KrecordIdInfoOfBook();
		m_cacheReviewBookIdInfo = new KrecordIdInfoOfBook();
	}
	
	public synchronized static KrecordModel instance() {
		if (g_krecordModel == null)
			g_krecordModel = new KrecordModel();
		return g_krecordModel;
	}
	
	//clear all cache of this model
	public void clearCache() {
		//clear book krecord id cache
		m_cacheAllBookIdInfo.ids.clear();
		// Resetting the key makes the next getKrecordIds call reload for any book with a non-empty
		// id.
		m_cacheAllBookIdInfo.bookMongoId = "";
		clearUnLearnedKrecordIds();
		clearReviewKrecordIds();
	}
	
	// check if a krecord has audio info in the voice db
	public boolean hasAudioInfoInDb(Krecord krecord) {
		boolean bHasAudio = false;
		// The voice pack is chosen by the base voice kbase, not by the krecord's own kbase.
		int kbaseid = KbaseModel.instance().baseVoiceKbaseId();
		SQLiteDatabase kbaseSource = Database.instance().kbaseVoiceDb(kbaseid);
		if (kbaseSource != null) {
			// Example: audioPath "/a" and kbase 5 give "/a/books/voices/pack_kbase_5_voices.dat".
			String dbFileName = String.format("%s/books/voices/pack_kbase_%d_voices.dat",
					Pref.instance().audioPath(), kbaseid);
			File voicefile = new File(dbFileName);
			if (voicefile.exists()) {
				int krecord_kbaseid = kbaseIdOfKrecord(krecord);
				// 0 means kbaseIdOfKrecord found neither a kbase id on the record nor a book for
				// it.
				if (krecord_kbaseid > 0) {
					Kbase kbase = KbaseModel.instance().kbaseById(krecord_kbaseid);
					String str = krecord.question;
					if (str != null) {
						// A kbase with pronounced == 2 looks audio up by the answer text as it
						// stands instead of by the normalised question.
						boolean isExactQuestion = kbase != null && kbase.pronounced == 2;
						if (isExactQuestion) {
							str = krecord.answer;
						} else {
							// Each run of spaces or punctuation becomes one underscore, e.g. "How
							// are you?" becomes "How_are_you_".
							str = str.replaceAll("[ \\-,.?!:;'\"!`\\(\\)\\[\\]{}\\*\\/]+", "_");
						}
						if (!isExactQuestion)
							bHasAudio = Database.instance().Krecords().hasAudioInfo(str, kbaseid);
					} else {
						Log.e("test", "error krecord");
					}
				} else {
					Log.e("test", "error kbaseId");
				}
			} 
		} 
		return bHasAudio;
	}
	
	// get auido file info of krecord from db
	public AudioFileInfo getAudioFileFromDb(Krecord krecord) {
		// The result is never null; fileName is set only when the pack file exists and
		// getAudioInfo reports a match.
		AudioFileInfo info = new AudioFileInfo();
		int kbaseid = KbaseModel.instance().baseVoiceKbaseId();
		SQLiteDatabase kbaseSource = Database.instance().kbaseVoiceDb(kbaseid);
		if (kbaseSource != null) {
			String dbFileName = String.format("%s/books/voices/pack_kbase_%d_voices.dat",
					Pref.instance().audioPath(), kbaseid);
			File voicefile = new File(dbFileName);
			if (voicefile.exists()) {
				int krecord_kbaseid = kbaseIdOfKrecord(krecord);
				// Unlike hasAudioInfoInDb, a kbase id of 0 is not rejected here; if kbaseById
				// returns null, the normalised question is used.
				Kbase kbase = KbaseModel.instance().kbaseById(krecord_kbaseid);
				String str = krecord.question;
				if (str == null) return info;
				boolean isExactQuestion = kbase != null && kbase.pronounced == 2;
				if (isExactQuestion) {
					str = krecord.answer;
				} else {
					str = str.replaceAll("[ \\-,.?!:;'\"!`\\(\\)\\[\\]{}\\*\\/]+", "_");
				}
				// isExactQuestion is passed so the query knows whether str is a raw answer or a
				// normalised question.
				boolean bHasVoiceFile = Database.instance().Krecords().getAudioInfo(str, kbaseid, isExactQuestion, info);
				if (bHasVoiceFile)
					info.fileName = dbFileName;
			}
		}
		return info;
		
	}
	
	/**
	 * The record's own positive kbaseId wins; otherwise its book's kbaseId is used; with neither,
	 * or a null krecord, the result is 0.
	 */
	public int kbaseIdOfKrecord(Krecord krecord) {
		if (krecord != null) {
			if (krecord.kbaseId > 0) return krecord.kbaseId;  //krecord with kbaseid
			else if (krecord.book_mongoId != null) {
				Book book = BookModel.instance().bookById(krecord.book_mongoId);
				if (book != null)
					return book.kbaseId;
			}
		}
		
		return 0;
	}
	
	public List<Krecord> getKrecords(String book_mongoId, int limitIndex, int limit) {
		List<Krecord> list;
		Book book = BookModel.instance().bookById(book_mongoId);
		// Only a found book with id above 0 is queried; otherwise an empty list comes back.
		if (book != null && book.id > 0)
			list = Database.instance().Krecords().getKrecords(book, limitIndex, limit);
		else
			list = new ArrayList<Krecord>();
		return list;
	}
	
	/**
	 * Paged and not cached, unlike the two-argument overload below.
	 */
	public KrecordIdInfoOfBook getKrecordIds(String book_mongoId, int limitIndex, int limit, int study_method) {
		KrecordIdInfoOfBook list = null;
		Book book = BookModel.instance().bookById(book_mongoId);
		if (book != null && book.id > 0)
			list = Database.instance().Krecords().getKrecordIds(book, limitIndex, limit, study_method);
		else
			list = new KrecordIdInfoOfBook();
		return list;
	}
	
	public synchronized KrecordIdInfoOfBook getKrecordIds(String book_mongoId, int study_method) {
		KrecordIdInfoOfBook list = null;
		Book book = BookModel.instance().bookById(book_mongoId);
		if (book != null && book.id > 0) {
			//first to find cache, if not . to load the cache
			if (!m_cacheAllBookIdInfo.bookMongoId.equals(book_mongoId) || study_method != m_cacheAllBookIdInfo.order) {
				m_cacheAllBookIdInfo = Database.instance().Krecords().getKrecordIds(book, 0, 0, study_method);
			}
			list = m_cacheAllBookIdInfo;
		} else
			list = new KrecordIdInfoOfBook();
		return list;
	}
	
	public synchronized KrecordIdInfoOfBook getKrecordIdsOfUnLearned(String book_mongoId, int study_method) {
		KrecordIdInfoOfBook list = null;
		Book book = BookModel.instance().bookById(book_mongoId);
		if (book != null && book.id > 0) {
			if (!m_cacheUnLearnedBookIdInfo.bookMongoId.equals(book_mongoId) ||  study_method != m_cacheUnLearnedBookIdInfo.order) {
				// Uses the same key rule as the all-ids cache: book id and study method.
				m_cacheUnLearnedBookIdInfo = Database.instance().Krecords().getKrecordIdsOfUnLearned(book, study_method);
			}
			list = m_cacheUnLearnedBookIdInfo;
		} else
			list = new KrecordIdInfoOfBook();
		return list;
	}
	
	public KrecordIdInfoOfBook getKrecordIdsByLevelKbase(String book_mongoId, Kbase kbase,  Kbase.RANK_SCOPE filter) {
		KrecordIdInfoOfBook list = null;
		Book book = BookModel.instance().bookById(book_mongoId);
		if (book != null && book.id > 0) {
			list = Database.instance().Krecords().getKrecordIdsByLevelKbase(book, kbase, filter);
		} else
			list = new KrecordIdInfoOfBook();
		return list;
	}
	
	//delete unlearned cache
	public void clearUnLearnedKrecordIds() {
		m_cacheUnLearnedBookIdInfo.bookMongoId = "";
		m_cacheUnLearnedBookIdInfo.ids.clear();
	}
	
	public synchronized KrecordIdInfoOfBook getKrecordIdsOfReview(String book_mongoId) {
		KrecordIdInfoOfBook list = null;
		Book book = BookModel.instance().bookById(book_mongoId);
		if (book != null && book.id > 0) {
			// The review cache is keyed by book id alone.
			if (!m_cacheReviewBookIdInfo.bookMongoId.equals(book_mongoId))
				m_cacheReviewBookIdInfo = Database.instance().Krecords().getKrecordIdsOfReviewFromBook(book);
			list = m_cacheReviewBookIdInfo;
		} else	list = new KrecordIdInfoOfBook();
		return list;
	}
	
	//delete review cache
	public void clearReviewKrecordIds() {
		m_cacheReviewBookIdInfo.bookMongoId = "";
		m_cacheReviewBookIdInfo.ids.clear();
	}
	
	//get review ids of kbase
	public KrecordIdInfoOfKbase getKrecordIdsOfReviewKbase(int nKbaseId, boolean needDownload) {
		Kbase theKbase = KbaseModel.instance().kbaseById(nKbaseId);
		return Database.instance().Krecords().getKrecordIdsOfReviewFromKbase(nKbaseId,theKbase.dict_book_id, needDownload);
	}
	
	public List<Krecord> getKrecordsByIds(KrecordIdInfoOfBook info, int limitIndex, int limit, boolean bQuestionOfKbase, int study_method )
	{
		return Database.instance().Krecords().getKrecordsByIds(info, limitIndex, limit, bQuestionOfKbase, study_method);
	}
	
	public List<Krecord> getKrecordsByIds(KrecordIdInfoOfKbase info, int limitIndex, int limit, boolean bQuestionOfKbase )
	{
		return Database.instance().Krecords().getKrecordsByIds(info, limitIndex, limit, bQuestionOfKbase);
	}
	
	public List<Pair<Integer,String>> getQuestionByIds(KrecordIdInfoOfBook info)
	{
		return Database.instance().Krecords().getQuestionByIds(info);
	}
	
	public List<Krecord> getKrecordsOfUnLearned(String book_mongoId, int limitIndex, int limit, int study_method) {
		List<Krecord> list = null;
		Book book = BookModel.instance().bookById(book_mongoId);
		list = Database.instance().Krecords().getKrecordsOfUnLearned(book, limitIndex, limit, study_method);
		return list;
	}
	
	public List<Krecord> getKrecordsOfReview(String book_mongoId, int nKbaseId, int limitIndex, int limit, int study_method, boolean bNeedDownload) {
		List<Krecord> list = null;
		// A non-empty book id selects that book's reviews; an empty one reviews kbase nKbaseId
		// together with its dictionary book id.
		if (book_mongoId.length() > 0) {
			Book book = BookModel.instance().bookById(book_mongoId);
			list = Database.instance().Krecords().getKrecordsOfReviewFromBook(book, limitIndex, limit, study_method);
		} else {
			Kbase theKbase = KbaseModel.instance().kbaseById(nKbaseId);
			list = Database.instance().Krecords().getKrecordsOfReviewFromKbase(nKbaseId, theKbase.dict_book_id, limitIndex, limit, study_method, bNeedDownload);
		}
		
		return list;
	}
	
	public List<Krecord> getKrecordsForLearn(String book_mongoId, int limitIndex, int limit, int study_method) {
		List<Krecord> list = null;
	    Book book = BookModel.instance().bookById(book_mongoId);
		list = Database.instance().Krecords().getKrecordsForLearn(book, limitIndex, limit, study_method);
		return list;
	}
	
	public String getKrecordExtendNotes(Krecord cur_krecord) {
		// The record's own notes come first.
		String notes = cur_krecord.notes;
		int kbaseId =kbaseIdOfKrecord(cur_krecord);
		if (kbaseId > 0) {
			Kbase theKbase = KbaseModel.instance().kbaseById(kbaseId);
			if (theKbase != null && theKbase.dict_book_id.length() != 0) {
				// Only a record outside the kbase's dictionary book gets more notes: those of the
				// dictionary entry named by its refId, after a "<br>". E.g. "a" and dictionary "b"
				// give "a<br>b"; empty own notes give just "b".
				if (cur_krecord.book_mongoId.compareTo(theKbase.dict_book_id) != 0) {
					//not dict base, the notes should get from dict
					Krecord dictKrecord=krecordByRefId(cur_krecord.book_mongoId, cur_krecord.refId);
					if (notes.length() > 0) notes += "<br>";
					notes += dictKrecord.notes;
				}
			}	
		}
		return notes;
	}
	
	public void resetKrecordIdsOfKbase(int kbase_mongoId) {
	}
	
	public void resetKrecordIdsOfBook(String book_mongoId) {
		
	}

	public Krecord krecordById(int pkid, String bookMongoId, int krecordId) {	
		return Database.instance().Krecords().krecordById(pkid, bookMongoId, krecordId);
	}
	
	/**
	 * Finds the book's pkid first; a missing book or a pkid of 0 or less gives an empty Krecord
	 * rather than null.
	 */
	public Krecord krecordById(String bookMongoId, int krecordId) {	
		Book book = BookModel.instance().bookById(bookMongoId);
		if (book != null && book.pkid > 0) {
			return Database.instance().Krecords().krecordById(book.pkid, bookMongoId, krecordId);
		}
		return new Krecord();
	}
	
	public Krecord krecordByMongoId(String bookid, String mongodId, int fromPos) {
		Krecord krecord;
		// Above KR_LOC_CACHE it reads the book's own database; equal to it, the cache; below it,
		// or with no book database, it returns an empty Krecord whose location is fromPos.
		if (fromPos > Krecord.KR_LOC_CACHE) {
			Book book = BookModel.instance().bookById(bookid);
			if (book != null && book.pkid > 0) {
				SQLiteDatabase bookSource = Database.instance().krecordsDb(book.pkid);
				if (bookSource != null) {                             
					krecord = Database.instance().Krecords().krecordByMongoId(book.pkid, bookid, mongodId);
					return krecord;
				}
			}
		} else if (fromPos == Krecord.KR_LOC_CACHE) {
			krecord = Database.instance().Krecords().cacheKrecordByMongoId(bookid, mongodId);
			return krecord;
		} 
		
		krecord = new Krecord();
		krecord.location = fromPos;
		return krecord;
	}
	
	/**
	 * Goes from the book to its kbase to that kbase's dictionary book, then matches refid as a
	 * mongo id there; any missing link gives an empty Krecord.
	 */
	public Krecord krecordByRefId(String bookid, String refid) {
		Book book = BookModel.instance().bookById(bookid);
		if (book != null && book.pkid > 0) {
			Kbase kbase = KbaseModel.instance().kbaseById(book.kbaseId);
			if (kbase == null) return new Krecord();
			String dictBookId = kbase.dict_book_id;
			Book dictbook = BookModel.instance().bookById(dictBookId);
			if (dictbook == null) return new Krecord();
			SQLiteDatabase dictBookSource = Database.instance().krecordsDb(dictbook.pkid);
			if (dictBookSource != null) {                             
				return Database.instance().Krecords().krecordByMongoId(dictbook.pkid, dictBookId, refid);
			}
		}
		return new Krecord();
	}
	
	/**
	 * get sibling krecords of one krecord in the book, going forward or back.
	 */
	public List<Krecord> getKrecordOfgetKrecordsOfSiblings(String bookid, int count, int which, boolean forward, boolean noDecoration)
	{
		// count, which, forward and noDecoration are passed through unchanged with the resolved
		// book.
		Book book = BookModel.instance().bookById(bookid);
		return Database.instance().Krecords().getKrecordOfgetKrecordsOfSiblings(book, count, which, forward, noDecoration);
	}
}
