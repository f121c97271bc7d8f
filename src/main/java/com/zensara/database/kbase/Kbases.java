/*
 * Reads knowledge-base rows from the kbases table into Kbase objects and answers level-range
 * queries over their ranks. Each loader runs a raw SQL select, copies the columns by position into
 * a new Kbase, and passes the settings JSON text to parseSettings. parseSettings fills the answer
 * prefixes, the review and downgrade schemes, the target view schemes and the ranks. validKbaseIds
 * supplies the kbase ids referenced by bookDb.books, and loadKbaseList and getEvaluateKbaseIds
 * turn them into an IN filter. levelRange reads the ranks that parseSettings built and falls back
 * to fixed ranges when a kbase or rank has none.
 */
package com.zensara.database.kbase;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.zensara.database.base.DataTable;
import com.zensara.util.log.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Table wrapper bound to the "kbases" table through DataTable; m_db is the inherited database
 * handle that every query here uses.
 */
public class Kbases extends DataTable {

	public Kbases(SQLiteDatabase db) {
		super(db, "kbases");
	}

	/**
	 * Returns kbases filtered to the ids found in bookDb.books, with the easyrote join as a
	 * fallback; see loadKbaseList.
	 */
	public List<Kbase> allValidKbases() {
		return loadKbaseList();
	}

	/**
	 * Maps a rank scope to an inclusive level range whose upper bound is 15 for every scope.
	 * FINISHED starts at the lowest level of rank 4 and LEARNING at the lowest level of rank 1, so
	 * with the default ranges FINISHED gives (10, 15) and LEARNING gives (1, 15).
	 */
	public Pair<Integer, Integer> levelRange(Kbase kbase, Kbase.RANK_SCOPE s) {
		Pair<Integer, Integer> rtv = null;
		switch (s) {
		case RANK_SCOPE_FINISHED:
			rtv = Pair.create(levelRange(kbase, 4).first, 15);
			break;
		case RANK_SCOPE_LEARNED:
			rtv = Pair.create(1, 15);
			break;
		case RANK_SCOPE_LEARNING:
			rtv = Pair.create(levelRange(kbase, 1).first, 15);
			break;
		case RANK_SCOPE_ALL:
		default:
			rtv = Pair.create(-1, 15);
			break;
		}
		return rtv;
	}

	/**
	 * Returns the inclusive (min, max) of the levels listed for the rank whose id equals rank. For
	 * rank <= 0 the rank itself is both bounds, so 0 gives (0, 0). Example: a rank 1 with levels
	 * [3, 1, 6] yields (1, 6).
	 */
	public Pair<Integer, Integer> levelRange(Kbase kbase, int rank) {
		Pair<Integer, Integer> rtv = null;
		if (rank > 0) {
			// Sentinel start values. A rank with an empty levels list leaves min at 9999, which
			// fails the check below and sends control to the defaults.
			int max = -1, min = 9999;
			boolean useDefalut = false;
			if (kbase != null) {
				int i = 0;
				for (i = 0; i < kbase.ranks.size(); i++) {
					if (rank == kbase.ranks.get(i).id) {
						int j = 0;
						for (j = 0; j < kbase.ranks.get(i).levels.size(); j++) {
							if (kbase.ranks.get(i).levels.get(j) > max) {
								max = kbase.ranks.get(i).levels.get(j);
							}

							if (kbase.ranks.get(i).levels.get(j) < min) {
								min = kbase.ranks.get(i).levels.get(j);
							}
						}

						// Only a found rank whose smallest level is at most 15 returns here;
						// otherwise break leaves the loop and the fixed table is used.
						if (min <= 15)
							return Pair.create(min, max);

						break;
					}
				}

				// Reached both when no rank id matched and when the matched rank's levels were
				// empty or all above 15.
				useDefalut = true;
			} else
				useDefalut = true;

			if (useDefalut) {
				// Fixed ranges exist for ranks 1, 3, 4 and 5; any other id, such as 2, gets (0,
				// 0).
				switch (rank) {
				case 1:
					rtv = Pair.create(1, 7);
					break;
				case 3:
					rtv = Pair.create(8, 9);
					break;
				case 4:
					rtv = Pair.create(10, 14);
					break;
				case 5:
					rtv = Pair.create(15, 15);
					break;
				default:
					rtv = Pair.create(0, 0);
					break;
				}
			}
		} else {
			rtv = Pair.create(rank, rank);
		}

		return rtv;
	}

	/**
	 * Loads one kbase by its integer iid, or logs and returns null when no row matches. This
	 * select leaves out rel_kbiid, so that field keeps whatever a new Kbase holds.
	 */
	public Kbase kbaseById(int kbid) {
		Kbase kbase = null;
		String sqlStr = String
				.format("select Kbase.iid, Kbase._id, Kbase.name, Kbase.type, Kbase.has_guide, Kbase.pronounced, Kbase.read_aided, Kbase.dict_bkid, Kbase.lang_code, Kbase.voice_pkiid, Kbase.settings from kbases as Kbase where Kbase.iid =%d",
						kbid);
		// The reads below use the running index i, so they must follow the select list order
		// exactly; a new column needs its read inserted at the matching position.
		Cursor cursor = m_db.rawQuery(sqlStr, null);
		if (cursor.moveToFirst()) {
			kbase = new Kbase();
			int i = 0;
			kbase.id = cursor.getInt(i++);
			kbase.mongoId = cursor.getString(i++);
			kbase.name = cursor.getString(i++);
			kbase.type = cursor.getInt(i++);
			// has_guide and read_aided are stored as integers, and any positive value means true.
			kbase.has_guide = cursor.getShort(i++) > 0;
			kbase.pronounced = cursor.getInt(i++);
			kbase.read_aided = cursor.getShort(i++) > 0;
			kbase.dict_book_id = cursor.getString(i++);
			// Callers get an empty string rather than null when dict_bkid is NULL.
			if (kbase.dict_book_id == null)
				kbase.dict_book_id = "";
			kbase.langCode = cursor.getString(i++);
			kbase.voicePkid = cursor.getInt(i++);

			String settings = cursor.getString(i++);
			parseSettings(kbase, settings);

		} else {
			Log.e("db", "kbases is null");
		}
		cursor.close();
		return kbase;
	}

	/**
	 * Forwards the JSON update to the inherited updateRows with a null second argument.
	 */
	public int update(JsonNode m) {
		return updateRows(m, null);
	}

	/**
	 * Reads every kbase row without filtering; an empty table gives an empty list plus an error
	 * log. Unlike kbaseById, this select reads rel_kbiid before settings.
	 */
	public List<Kbase> allKbases() {
		List<Kbase> kbaseList = new ArrayList<Kbase>();
		String sqlStr = "SELECT Kbase.iid, Kbase._id, Kbase.name, Kbase.type, Kbase.has_guide, Kbase.pronounced, Kbase.read_aided, Kbase.dict_bkid, Kbase.lang_code, Kbase.voice_pkiid, Kbase.rel_kbiid, Kbase.settings FROM kbases as Kbase";

		Cursor cursor = m_db.rawQuery(sqlStr, null);
		if (cursor.moveToFirst()) {
			Kbase kbase;
			do {
				kbase = new Kbase();

				int i = 0;
				kbase.id = cursor.getInt(i++);
				kbase.mongoId = cursor.getString(i++);
				kbase.name = cursor.getString(i++);
				kbase.type = cursor.getInt(i++);
				kbase.has_guide = cursor.getShort(i++) > 0;
				kbase.pronounced = cursor.getInt(i++);
				kbase.read_aided = cursor.getShort(i++) > 0;
				kbase.dict_book_id = cursor.getString(i++);
				if (kbase.dict_book_id == null)
					kbase.dict_book_id = "";
				kbase.langCode = cursor.getString(i++);
				kbase.voicePkid = cursor.getInt(i++);
				kbase.rel_kbiid = cursor.getInt(i++);

				String settings = cursor.getString(i++);
				parseSettings(kbase, settings);

				kbaseList.add(kbase);
			} while (cursor.moveToNext());
		} else {
			Log.e("error", "loadKbaseList failed");
		}

		cursor.close();
		return kbaseList;
	}

	private List<Kbase> loadKbaseList() {
		List<Kbase> kbaseList = new ArrayList<Kbase>();
		List<Integer> nums = validKbaseIds();
		StringBuilder cond = new StringBuilder();
		// Builds the IN list from the valid ids, so [3, 7] becomes " Where iid in(3,7)".
		cond.append(" Where iid in(");
		for (int i = 0; i < nums.size(); ++i) {
			int kbid = nums.get(i);
			if (i == 0)
				cond.append(kbid);
			else
				cond.append(",").append(kbid);
		}
		cond.append(")");
		String sqlStr ="SELECT Kbase.iid, Kbase._id, Kbase.name, Kbase.type, Kbase.has_guide, Kbase.pronounced, Kbase.read_aided, Kbase.dict_bkid, Kbase.lang_code, Kbase.voice_pkiid, Kbase.rel_kbiid, Kbase.settings FROM kbases as Kbase"
				+ cond;
		Cursor cursor = m_db.rawQuery(sqlStr, null);
		// When the filtered query returns no rows, the first cursor is closed and replaced by a
		// query over the kbases that have a row in easyrote. The method therefore falls back
		// rather than returning nothing.
		if (!cursor.moveToFirst()) {
			cursor.close();

			sqlStr = "select Kbase.iid, Kbase._id, Kbase.name, Kbase.type, Kbase.has_guide, Kbase.pronounced, Kbase.read_aided, Kbase.dict_bkid, Kbase.lang_code, Kbase.voice_pkiid, Kbase.rel_kbiid, Kbase.settings from kbases as Kbase"
					+ " inner join easyrote on (easyrote.kbiid  = Kbase.iid)  order by Kbase.id";

			cursor = m_db.rawQuery(sqlStr, null);
		}

		// Same positional mapping as allKbases. The cursor is whichever of the two queries ran
		// last.
		if (cursor.moveToFirst()) {
			Kbase kbase;
			do {
				kbase = new Kbase();

				int i = 0;
				kbase.id = cursor.getInt(i++);
				kbase.mongoId = cursor.getString(i++);
				kbase.name = cursor.getString(i++);
				kbase.type = cursor.getInt(i++);
				kbase.has_guide = cursor.getShort(i++) > 0;
				kbase.pronounced = cursor.getInt(i++);
				kbase.read_aided = cursor.getShort(i++) > 0;
				kbase.dict_book_id = cursor.getString(i++);
				if (kbase.dict_book_id == null)
					kbase.dict_book_id = "";
				kbase.langCode = cursor.getString(i++);
				kbase.voicePkid = cursor.getInt(i++);
				kbase.rel_kbiid = cursor.getInt(i++);

				String settings = cursor.getString(i++);
				parseSettings(kbase, settings);

				kbaseList.add(kbase);
			} while (cursor.moveToNext());
		} else {
			Log.e("error", "loadKbaseList failed");
		}

		cursor.close();
		return kbaseList;
	}

	/**
	 * Returns the ids of valid kbases whose type and pronounced columns are both 1. It uses the
	 * same IN filter as loadKbaseList but has no fallback, so the list is empty when no valid
	 * kbase matches.
	 */
	public List<Integer> getEvaluateKbaseIds() {
		List<Integer> kbids = new ArrayList<Integer>();
		List<Integer> nums = validKbaseIds();
		StringBuilder cond = new StringBuilder();
		cond.append(" Where iid in(");
		for (int i = 0; i < nums.size(); ++i) {
			int kbid = nums.get(i);
			if (i == 0)
				cond.append(kbid);
			else
				cond.append(",").append(kbid);
		}
		cond.append(")");
		String sqlStr = String
				.format("SELECT Kbase.iid FROM kbases as Kbase %s AND Kbase.type = 1 AND Kbase.pronounced = 1",
						cond);
		Cursor cursor = m_db.rawQuery(sqlStr, null);
		if (cursor.moveToFirst()) {
			do {
				kbids.add(cursor.getInt(0));
			} while (cursor.moveToNext());
		}

		cursor.close();
		return kbids;
	}

	/**
	 * Collects each distinct kbiid referenced by the books table of the bookDb schema, which must
	 * be reachable from m_db for the query to run.
	 */
	public List<Integer> validKbaseIds() {
		List<Integer> kbids = new ArrayList<Integer>();
		String sqlStr = "SELECT distinct kbiid FROM bookDb.books";

		Cursor cursor = m_db.rawQuery(sqlStr, null);
		if (cursor.moveToFirst()) {
			do {
				kbids.add(cursor.getInt(0));
			} while (cursor.moveToNext());
		}

		cursor.close();
		return kbids;
	}

	/**
	 * Fills the kbase's collection fields from the settings JSON. Each field is replaced with a
	 * fresh empty collection just before its section is read, so a missing key leaves an empty
	 * collection. A parse failure stops partway and leaves the later fields as they were before
	 * the call.
	 */
	private void parseSettings(Kbase kbase, String settings) {
		ObjectMapper m = new ObjectMapper();
		try {
			JsonNode dict = m.readValue(settings, JsonNode.class);
			kbase.answerPrefixes = new ArrayList<String>();
			JsonNode answerPrefix = dict.get("answer_prefixes");
			int i = 0;
			if (answerPrefix != null && answerPrefix.isArray()) {
				for (i = 0; i < answerPrefix.size(); i++) {
					String prefix = answerPrefix.get(i).asText();
					kbase.answerPrefixes.add(prefix);
				}
			}

			kbase.reviewSchemes = new ArrayList<Kbase.ReviewScheme>();
			JsonNode reviewSchemes = dict.get("review_schemes");
			if (reviewSchemes != null && reviewSchemes.isArray()) {
				for (i = 0; i < reviewSchemes.size(); i++) {
					Kbase.ReviewScheme scheme = kbase.new ReviewScheme();
					JsonNode reviewScheme = reviewSchemes.get(i);
					int j = 0;
					// Each element of review_schemes is itself an array of integers copied in
					// order, so [1, 2, 4] becomes a scheme holding those three values.
					for (j = 0; j < reviewScheme.size(); j++) {
						int value = reviewScheme.get(j).asInt();
						scheme.scheme.add(value);
					}
					kbase.reviewSchemes.add(scheme);
				}
			}

			kbase.downgradeSchemes = new ArrayList<Kbase.DowngradeScheme>();
			JsonNode downgradeSchemes = dict.get("downgrade_schemes");
			if (downgradeSchemes != null && downgradeSchemes.isArray()) {
				for (i = 0; i < downgradeSchemes.size(); i++) {
					Kbase.DowngradeScheme scheme = kbase.new DowngradeScheme();
					JsonNode downgradeScheme = downgradeSchemes.get(i);
					int j = 0;
					for (j = 0; j < downgradeScheme.size(); j++) {

						scheme.scheme.add(new Integer(downgradeScheme.get(j)
								.asInt()));
					}
					kbase.downgradeSchemes.add(scheme);
				}
			}

			kbase.targetViewSechemes = new HashMap<Integer, Kbase.TargetViewScheme>();
			JsonNode targetViewSchemes = dict.get("target_view_schemes");
			// Only the keys "-1" through "15" are looked up, and any other key is ignored. Key
			// "-1" is stored under map key 0 and key "15" under map key 16.
			if (targetViewSchemes != null) {
				// levels -1..15 are stored under keys shifted by one
				for (i = -1; i <= 15; i++) {

					String key = String.format("%d", i);
					JsonNode targetScheme = targetViewSchemes.get(key);
					if (targetScheme != null) {
						Kbase.TargetViewScheme scheme = kbase.new TargetViewScheme();
						// Each listed scheme needs all five fields. answer, notes, notes1 and
						// question are read as ints and choice_question as a boolean.
						scheme.answer = targetScheme.get("answer").asInt();
						scheme.choice_question = targetScheme.get(
								"choice_question").asBoolean();
						scheme.notes = targetScheme.get("notes").asInt();
						scheme.notes1 = targetScheme.get("notes1").asInt();
						scheme.question = targetScheme.get("question").asInt();
						kbase.targetViewSechemes.put(i + 1, scheme);
					}
				}
			}

			kbase.ranks = new ArrayList<Kbase.Rank>();

			JsonNode ranks = dict.get("ranks");
			if (ranks != null && ranks.isArray()) {

				for (i = 0; i < ranks.size(); i++) {
					Kbase.Rank rank = kbase.new Rank();
					JsonNode rankNode = ranks.get(i);
					// Each rank entry gives its id under "rank", a name and a levels array;
					// levelRange later scans these levels by id.
					rank.id = rankNode.get("rank").asInt();
					rank.name = rankNode.get("name").asText();
					rank.levels = new ArrayList<Integer>();
					JsonNode levelNode = rankNode.get("levels");
					for (int j = 0; j < levelNode.size(); j++)
						rank.levels.add(new Integer(levelNode.get(j).asInt()));

					kbase.ranks.add(rank);
				}
			}

		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
