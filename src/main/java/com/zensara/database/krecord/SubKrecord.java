package com.zensara.database.krecord;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.Database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The sub words of a record: the dictionary records of the words its answer is made of.
 */
public class SubKrecord {
	/**
	 * Null until initIgnoreWords runs; after that the same set is kept for good.
	 */
	private static Set<String> g_ignoreWords = null;

	// Words never taken as sub words (function words, part-of-speech marks); loaded once.
	public static void initIgnoreWords() {
		if (g_ignoreWords == null) {
			g_ignoreWords = new HashSet<String>(Arrays.asList("an", "the", "and", "or", "but", "not", "no", "of", "to",
					"in", "on", "at", "by", "for", "with", "from", "as", "into", "is", "am", "are", "was", "were", "be",
					"been", "do", "does", "did", "has", "have", "had", "it", "its", "this", "that", "these", "those",
					"me", "you", "he", "she", "we", "they", "him", "her", "us", "them", "my", "your", "his", "our",
					"their", "sb", "sth", "vt", "vi", "adj", "adv", "prep", "conj", "pron", "num", "art", "int", "abbr"));
		}
	}

	/**
	 * The words of the answer, markup and punctuation left out, lower-cased, each once, without
	 * ignore words or single letters, looked up in the dictionary pack. Returns the ref_id (else
	 * the _id) of each word found there.
	 */
	public static List<String> subKrecords(int dictPkid, String answer) {
		List<String> ids = new ArrayList<String>();
		SQLiteDatabase db = Database.instance().krecordsDb(dictPkid);
		// No open dictionary pack gives an empty list.
		if (db == null) {
			return ids;
		}
		initIgnoreWords();

		// Tags become spaces and every run of non a-z characters splits words. "<b>Take</b> off,
		// take it" gives take, off, take, it; the set keeps take, off, it in first-seen order.
		// Letters outside a-z split words too.
		Set<String> words = new LinkedHashSet<String>(Arrays.asList(answer.replaceAll("<[^>]*>", " ").toLowerCase().split("[^a-z]+")));
		// dictPkid is formatted with %d, so only an integer reaches the table name. limit 1 takes
		// the first case-insensitive match.
		String sqlStr = String.format("select ref_id, _id from krDb_%d.krecords where question = ? COLLATE NOCASE limit 1", dictPkid);
		for (String word : words) {
			// Drops the empty string a leading separator leaves, and one-letter words.
			if (word.length() < 2 || g_ignoreWords.contains(word)) {
				continue;
			}
			Cursor cursor = db.rawQuery(sqlStr, new String[]{word});
			if (cursor.moveToFirst()) {
				String refId = cursor.getString(0);
				// A null or empty ref_id falls back to _id. Two words that map to the same record
				// add its id twice.
				ids.add(refId != null && refId.length() > 0 ? refId : cursor.getString(1));
			}
			cursor.close();
		}
		return ids;
	}
}
