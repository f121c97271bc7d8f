/*
 * Holds one process-wide cache of kbase records from the database and answers lookups on it: by
 * id, name, language and pronunciation, or voice pkid. It also answers scheme, rank, view-scheme
 * and question-type queries keyed by kbase id and level. instance() creates the single object
 * lazily; it registers itself as a Pref observer and fills its kbase list only if the database is
 * open, otherwise starting empty until reset(). The current selection lives in Pref, and selection
 * changes or current-user notifications are forwarded to one optional OnLoadListener.
 */
package com.zensara.model.kbase;

import android.annotation.SuppressLint;
import android.util.Pair;

import com.zensara.database.Database;
import com.zensara.database.kbase.Kbase;
import com.zensara.database.kbase.Kbases;
import com.zensara.database.user.UserPref;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;
import com.zensara.pref.PrefChangedNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

@SuppressLint("UseSparseArrays")
public class KbaseModel implements Observer {

    private static KbaseModel g_model = null;
    /**
     * Index into the learned list written by getCurrentKbaseIndex; it is reset to 0 on every call,
     * so 0 means either first position or not found.
     */
    private int m_currentSelected = 0;

	/**
	 * Backs every id, name and language lookup; if the database was closed at construction it
	 * stays empty until reset() runs with the database open.
	 */
	private List<Kbase> m_kbases;
    /**
     * Filled lazily by getAllKbasesLearned from the same allValidKbases query;
     * getAllKbaseNamesLearned and getKbaseIdbyName read the field directly and see an empty list
     * until that getter has run.
     */
    private List<Kbase> m_AllLearnedKbases;

	/**
	 * Loaded on the first validKbaseIds call and kept afterwards, even across reset().
	 */
	private List<Integer> m_validKbaseIds;
    /**
     * onLoadFinished is raised from update on a current-user Pref change, onCurKbaseChanged from
     * setCurrentKbaseId.
     */
    public interface OnLoadListener {
        void onLoadFinished(int remotePullVersion);

        void onCurKbaseChanged();
    }

    private OnLoadListener listener;

	private KbaseModel() {
		Pref pref = Pref.instance();
		// Every Pref notification reaches update() for as long as the singleton lives.
		pref.addObserver(this);

		if (Database.instance().isOpen()) {
			m_kbases = Database.instance().Kbases().allValidKbases();
		} else {
			m_kbases = new ArrayList<Kbase>();
		}
        m_AllLearnedKbases = new ArrayList<Kbase>();
	}

	/**
	 * Synchronized so that concurrent first calls create one instance and one Pref observer
	 * registration.
	 */
	public static synchronized KbaseModel instance() {
		if (g_model==null) {
			g_model = new KbaseModel();
		}
		return g_model;
	}

	public List<Integer> validKbaseIds() {
		if (m_validKbaseIds == null) {
			m_validKbaseIds = Database.instance().Kbases().validKbaseIds();
		}
		return m_validKbaseIds;
	}

	public int baseVoiceKbaseId() {
		return 1;
	}

    /**
     * Reads the voice pkid of kbase baseVoiceKbaseId(), returning the constant 38 when that kbase
     * is not in the loaded list.
     */
    public int baseVoicePkid() {
        Kbase kbase = kbaseById(baseVoiceKbaseId());
        if (kbase != null)
            return kbase.voicePkid;
        else
            return 38;
    }

    /**
     * Returns the id of the first kbase whose voicePkid matches, or 0 when none does.
     */
    public int kbaseIdOfVoicePkid(int voicePkid) {
        int kbaseId = 0;
        for (int i = 0; i < m_kbases.size(); i++) {
            if (m_kbases.get(i).voicePkid == voicePkid) {
                kbaseId = m_kbases.get(i).id;
                break;
            }
        }
        return kbaseId;
    }

	/**
	 * The list is replaced only when the database is open; otherwise the old list stays. Clearing
	 * the learned list first makes getAllKbasesLearned see size 0 and query again.
	 */
	public void reset() {
		if (Database.instance().isOpen()) {
			m_kbases = Database.instance().Kbases().allValidKbases();
		}
        m_AllLearnedKbases.clear();
        getAllKbasesLearned();
	}

	/**
	 * Returns the field itself, so changes a caller makes to the list affect every lookup here.
	 */
	public List<Kbase> kbaseList() {
		return m_kbases;
	}
	/**
	 *
	 * 根据语言和发音查询kbaseId，找不到返回0
	 *
	 */
	public int kbaseIdByLangCode(String langCode, int pronounced) {
        // Scans in list order, so when two kbases share language and pronunciation the earlier one
        // is returned.
        int id;

		List<Kbase> list = kbaseList();

		for (int i = 0; i < list.size(); i++) {
			Kbase kbase = list.get(i);
			if (kbase.langCode.equals(langCode) && kbase.pronounced == pronounced){
                id = kbase.id;
                return id;
            }
		}

		return 0;
	}

	/**
	 * 
	 * 按id查询kbase，找不到返回null
	 * 
	 */
	public Kbase kbaseById(int kbaseId) {
		Kbase result = null;

		List<Kbase> list = kbaseList();
		for (int i = 0; i < list.size(); i++) {
			Kbase kbase = list.get(i);
			if (kbase.id == kbaseId) {
				result = kbase;
				break;
			}
		}

		return result;
	}

    public Kbase kbaseByName(String name) {
        Kbase result = null;

        List<Kbase> list = kbaseList();
        for (int i = 0; i < list.size(); i++) {
            Kbase kbase = list.get(i);
            // compareTo equal to 0 is an exact, case-sensitive match; the first match in list
            // order wins.
            if (kbase.name.compareTo(name) == 0) {
                result = kbase;
                break;
            }
        }

        return result;
    }

    public boolean isPoem(int kbaseId) {

        Kbase kbase = kbaseById(kbaseId);
        // True only for kbase id 14, and only when that kbase is in the loaded list.
        return kbase != null && kbase.id == 14;
    }

	public Kbase.KBASE_TYPE kbaseTypeById(int kbaseId) {
		// Type 1 with pronounced 1 gives vocabulary, type 1 with pronounced 2 gives oral, type 3
		// gives recite; any other combination, or an id not loaded, stays KBASE_TYPE_BEGIN.
		Kbase.KBASE_TYPE rtv = Kbase.KBASE_TYPE.KBASE_TYPE_BEGIN;
		Kbase kbase = kbaseById(kbaseId);
		if (kbase != null) {
			if (kbase.type == 1) {
				if (kbase.pronounced == 1) {
					rtv = Kbase.KBASE_TYPE.KBASE_TYPE_VOCABULARY;
				} else if (kbase.pronounced == 2) {
					rtv = Kbase.KBASE_TYPE.KBASE_TYPE_ORAL;
				}
			} else if (kbase.type == 3) {
				rtv = Kbase.KBASE_TYPE.KBASE_TYPE_RECITE;
			}
		}
		return rtv;
	}

	public int downgradeScheme(int kbaseId, int level) {
		int rtv = -1;

		// The user's study_pattern indexes downgradeSchemes directly and level reads entry
		// level-1. Example: pattern 0, level 3, scheme of size 5 returns rs.get(2).
		int review_scheme = Database.instance().UserPrefs().userPrefById(Pref.instance().userId()).study_pattern;
		Kbase kbase = kbaseById(kbaseId);
		if(kbase.downgradeSchemes.size() > review_scheme) {
			Kbase.DowngradeScheme rs = kbase.downgradeSchemes.get(review_scheme);
			// Levels outside 1..15 or beyond the scheme's size leave rtv at -1.
			if (level > 0 && level <= 15) {
				if (rs.size() >= level)
					rtv = rs.get(level - 1);
			}
		}
		// -1 means nothing found and is returned as 0, as is a scheme entry that is itself -1.
		if (rtv == -1)
			rtv = 0;
		return rtv;
	}

	/**
	 *
	 * 从kbase的id获取复习方案
	 */
	public int reviewScheme(int kbaseId, int level) {
		int rtv = 0;

		int review_scheme = Database.instance().UserPrefs().userPrefById(Pref.instance().userId()).study_pattern;
		// Unlike downgradeScheme, the pattern is shifted down by one, so patterns 0 and 1 both
		// select the first review scheme.
		if (review_scheme > 0)
			review_scheme -= 1;
		Kbase kbase = kbaseById(kbaseId);
		if(kbase.reviewSchemes.size() > review_scheme) {
			Kbase.ReviewScheme rs = kbase.reviewSchemes.get(review_scheme);
			// Here level reads entry level, not level-1, and must be 1..14 and below the scheme
			// size. Example: pattern 2, level 3 reads reviewSchemes.get(1).get(3); otherwise 0 is
			// returned.
			if (level > 0 && level < 15) {
				if (rs.size() > level)
					rtv = rs.get(level);
			}
		}
		return rtv;
	}

	public Map<Integer, String> rankNames(int kbaseId) {
		// Kbase ranks are used as given; only a missing kbase or one with no ranks gets Pref
		// defaults for 1, 3, 4 and 5.
		Map<Integer, String> rankNames = new HashMap<Integer, String>();

		Kbase kbase = kbaseById(kbaseId);
		if (kbase != null) {
			for (int j = 0; j < kbase.ranks.size(); j++) {
				rankNames.put(kbase.ranks.get(j).id, kbase.ranks.get(j).name);
			}
		}
		Pref pref = Pref.instance();
		if (rankNames.size() == 0) {
			rankNames.put(1, pref.defaultRankName(1));
			rankNames.put(3, pref.defaultRankName(3));
			rankNames.put(4, pref.defaultRankName(4));
			rankNames.put(5, pref.defaultRankName(5));
		}
		// Ranks 0, -1 and -2 are put last, so Pref defaults replace any kbase rank with those ids.
		rankNames.put(0, pref.defaultRankName(0));
		rankNames.put(-1, pref.defaultRankName(-1));
		rankNames.put(-2, pref.defaultRankName(-2));

		return rankNames;
	}

	/**
	 *
	 * 获取等级的档次
	 */
	public int rankFromLevel(int kbaseId, int level) {
		// Negative levels give -1 and level 0 gives 0 without a lookup. For positive levels the
		// first rank listing the level wins.
		int rtv = 0;
		if (level < 0)
			rtv = -1;
		if (level > 0) {
			boolean useDefalut = false;
			Kbase kbase = kbaseById(kbaseId);
			if (kbase != null) {
				for (int j = 0; j < kbase.ranks.size(); j++) {
					for (int k = 0; k < kbase.ranks.get(j).levels.size(); k++) {
						if (level == kbase.ranks.get(j).levels.get(k)) {
							rtv = kbase.ranks.get(j).id;
							return rtv;
						}
					}
				}
				useDefalut = true;
			}

			// Set only when the kbase is loaded but no rank lists the level: 1-9 gives 1, 10-14
			// gives 4, 15 gives 5, above 15 gives 0. Example: level 12 gives 4.
			if (useDefalut) {
				if (level > 0 && level < 10)
					rtv = 1;
				else if (level >= 10 && level < 15)
					rtv = 4;
				else if (level == 15)
					rtv = 5;
				else
					rtv = 0;
			}
		}

		return rtv;
	}

    public int levelFromRank(int kbaseId, int rank) {
        // The first element of the pair computed by Kbases.levelRange.
        int ret = levelRange(kbaseId, rank).first;
        return ret;
    }

    public Pair<Integer, Integer> levelRange(int kbaseId, int rank) {
        Kbase kbase  = kbaseById(kbaseId);
        // kbase is null when the id is not loaded; it is passed on as is.
        return Database.instance().Kbases().levelRange(kbase, rank);
    }

    public List<Kbase> getAllKbasesLearned() {
        Database database = Database.instance();
        // Queries only when the cache is empty and the database open, so an empty result is
        // queried again on each call.
        if (m_AllLearnedKbases.size() == 0 && database.isOpen()) {
            Kbases kbases = database.Kbases();
            m_AllLearnedKbases = kbases.allValidKbases();
        }

        return m_AllLearnedKbases;
    }


    public boolean isLearnedKbase(int kbaseId) {
        boolean learned = false;

        List<Kbase> kbases = getAllKbasesLearned();
        for (int i = 0; i < kbases.size(); i++) {
            if (kbases.get(i).id == kbaseId) {
                learned = true;
                break;
            }
        }

        return learned;
    }

    public List<Kbase> getKbasesByFilter(int filter) {
        List<Kbase> kbases = new ArrayList<Kbase>();
		Database database = Database.instance();
		if (database.isOpen()) {
            // Each cached valid id is resolved through kbaseById in id-list order; an id missing
            // from the loaded list adds a null entry.
            List<Integer> kbaseIds = validKbaseIds();
            for (int i = 0; i < kbaseIds.size(); i++) {
                Kbase kbase = kbaseById(kbaseIds.get(i));
                kbases.add(kbase);
            }
            return kbases;
        }

        return kbases;
	}

	public int currentKbaseId() {
		Pref pref = Pref.instance();
		int kbaseId = pref.currentKbaseId();
		// A stored 0 means no selection; the database default is used then, or 0 is kept when the
		// database is closed.
		if (kbaseId == 0) {
			Database database = Database.instance();
			if (database.isOpen()) {
				kbaseId = database.easyrote().defaultKbaseId();
			}
		}
		return kbaseId;
	}

	public void setCurrentKbaseId(int kbaseId) {
		Pref pref = Pref.instance();
		// Written to Pref before notifying, so a listener calling currentKbaseId sees the new id.
		pref.setCurrentKbaseId(kbaseId);
        if (listener != null)
            listener.onCurKbaseChanged();
	}

    public void setCurrentKbaseByName(String name) {
        // An unknown name gives 0, which currentKbaseId later replaces with the database default.
        int id = kbaseIdByName(name);
        setCurrentKbaseId(id);
    }

	public String currentKbaseName() {
		int curId = currentKbaseId();
		Kbase kbase = kbaseById(curId);
		return kbase != null ? kbase.name : "";
	}

	public int kbaseIdByName(String name) {
		Kbase kbase = kbaseByName(name);
		// Searches the full loaded list and returns 0 when not found, whereas getKbaseIdbyName
		// searches only the learned list and returns -1.
		return kbase != null ? kbase.id : 0;
	}

    public String[] getKbaseNames() {
        List<Kbase> kbases = getAllKbasesLearned();
        String[] kbaseNames = new String[kbases.size()];

        int n = 0;
        for (Kbase item : kbases) {
            kbaseNames[n++] = item.name;
        }

        return kbaseNames;
    }

    public int getCurrentKbaseIndex() {
        // Uses the same list and order as getKbaseNames, so the result indexes that array.
        List<Kbase> kbases = getAllKbasesLearned();
        int n = 0;
        int curId = currentKbaseId();
        m_currentSelected = 0;
        for (Kbase item : kbases) {
            if (item.id == curId) {
                m_currentSelected = n;
                break;
            } else {
                n++;
            }
        }

        return m_currentSelected;
    }

    public String[] getAllKbaseNamesLearned() {
        // Reads the field without the lazy load done by getKbaseNames.
        String[] kbases = new String[m_AllLearnedKbases.size()];
        int n = 0;
        for (Kbase item : m_AllLearnedKbases) {
            kbases[n++] = item.name;
        }

        return kbases;
    }

	public int getKbaseIdbyName(String name) {
        if (name == null || name.length() == 0) {
            return -1;
        }
        for (Kbase item : m_AllLearnedKbases) {
            if (item.name.equals(name))
                return item.id;
        }
        return -1;
	}

    public Kbase.TargetViewScheme getTargetViewScheme(int kbaseId, int level) {
        Kbase kbase = kbaseById(kbaseId);

        Kbase.TargetViewScheme viewScheme = null;
        // Indexes by level+1, falls back to the first scheme when the list is too short, and gives
        // null when empty. Example: level 2 needs at least 4 schemes to read index 3; with 3 it
        // reads index 0.
        if (kbase.targetViewSechemes.size() > level + 1)
            viewScheme = kbase.targetViewSechemes.get(level + 1);
        else if (kbase.targetViewSechemes.size() > 0)
            viewScheme = kbase.targetViewSechemes.get(0);

        return viewScheme;
    }

    public boolean isChoiceQuestion(int kbaseId, int level, boolean ignoreLevel) {

        Kbase.KBASE_TYPE kbaseType = kbaseTypeById(kbaseId);
        // Only vocabulary kbases can be choice questions; with ignoreLevel true that type check
        // alone decides.
        boolean rtv = kbaseType == Kbase.KBASE_TYPE.KBASE_TYPE_VOCABULARY;

        // 需要知道等级的题型
        if (rtv && !ignoreLevel) {
            UserPref userPref = UserModel.instance().userPref();

            // 用户设置的题型
            if (userPref.display_qtype == 0) {
                Kbase.TargetViewScheme viewScheme = getTargetViewScheme(kbaseId, level);
                if (viewScheme != null)
                    rtv = viewScheme.choice_question;
                else
                    rtv = false;
            }
            // 用户设置的所有题都显示填空题
            else if (userPref.display_qtype == 2) {
                // A display_qtype other than 0 or 2 keeps the vocabulary result true.
                rtv = false;
            }
        }

        return rtv;
    }

    public OnLoadListener getListener() {
        return listener;
    }

    public void setListener(OnLoadListener mListener) {
        this.listener = mListener;
    }

    /**
     * Only current-user notifications reach the listener, always with pull version 0.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof PrefChangedNotify) {
            PrefChangedNotify notify = (PrefChangedNotify) data;
            if (notify.m_type == PrefChangedNotify.PREF_NOTIFY_CURUSER && listener != null)
                listener.onLoadFinished(0);
        }
    }

}
