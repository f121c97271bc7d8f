/*
 * Describes one knowledge base in memory: identity, language, type, scoring weights, ranks, and
 * lists of review, downgrade and display schemes, with no loading code of its own.
 */
package com.zensara.database.kbase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Kbase {
	
	public static enum KBASE_TYPE {
		KBASE_TYPE_BEGIN,
		KBASE_TYPE_VOCABULARY,
		KBASE_TYPE_ORAL,		
		KBASE_TYPE_RECITE,
		KBASE_TYPE_END,
	}	

	public static enum RANK_SCOPE {
		RANK_SCOPE_ALL,
		RANK_SCOPE_FINISHED,
		RANK_SCOPE_LEARNED,
		RANK_SCOPE_LEARNING,
	}
	
	/**
	 * These holders are inner non-static classes, so creating any of them needs an enclosing Kbase
	 * instance.
	 */
	public class Rank {
		public int id;
		public String name;
		public List<Integer> levels;
		public Rank() {
			levels = new ArrayList<Integer>();
		}
	}
	
	public class ReviewScheme {
		List<Integer> scheme;
		public ReviewScheme() {
			scheme = new ArrayList<Integer>();
		}
		public int size() {
			return scheme.size();
		}
		/**
		 * Unboxes the stored Integer; an index outside 0 to size()-1 throws
		 * IndexOutOfBoundsException.
		 */
		public int get(int i) {
			return scheme.get(i);
		}
	}
	
	public class DowngradeScheme {
		List<Integer> scheme;
		public DowngradeScheme() {
			scheme = new ArrayList<Integer>();
		}
		public int size() {
			return scheme.size();
		}
		public int get(int i) {
			return scheme.get(i);
		}
	}
	
	public class TargetViewScheme {
		public int question;
		public int answer;
		public int notes;
		public int notes1;
		public boolean choice_question;
	}
	
	public String mongoId;
	public int id;
	public String name;
	public String langCode;
	public int type;
	public int voicePkid;
	public int finish_weight;
	public int new_weight;
	public int review_weight;
	public boolean read_aided;
	public boolean has_guide;
	public String dict_book_id;
	/**
	 * ranks, targetViewSechemes, downgradeSchemes, reviewSchemes and answerPrefixes start as null,
	 * so whoever builds a Kbase must assign them before use.
	 */
	public List<Rank> ranks;
	public int rel_kbiid;
	public Map<Integer, TargetViewScheme> targetViewSechemes;	
	public List<DowngradeScheme> downgradeSchemes;
	public List<ReviewScheme> reviewSchemes;
	public List<String> answerPrefixes;
	public int pronounced;
}
