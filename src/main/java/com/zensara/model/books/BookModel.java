/*
 * Process-wide cache and query layer for books: it resolves book records from the database, keeps
 * them in a map, and answers questions about their parents, text, packs and download state through
 * PackModel. A synthetic notebook book for the current user is built once in the constructor and
 * placed in the same map, so bookById returns it without a database lookup. Pack queries first
 * check a book's primary pkid and then its pkids list. A flag records whether favourites were
 * added or removed since the caller last reset it.
 */
package com.zensara.model.books;

import com.zensara.database.Database;
import com.zensara.database.books.Book;
import com.zensara.database.books.Pack;
import com.zensara.database.krecord.Krecord;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.model.krecord.NoteKrecordModel;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;
import com.zensara.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookModel {
    private static BookModel g_model = null;

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls share one object.
     */
    public synchronized static BookModel instance() {
        if (null == g_model) {
            g_model = new BookModel();
        }
        return g_model;
    }

    /**
     * Runs once per process, so the notebook id and item count reflect the user id and notes at
     * the first instance() call.
     */
    private BookModel() {
        m_noteBookId = Database.instance().Users().notebookIdById(Pref.instance().userId());
        // Falls back to a fixed id when the user row gives none.
        if (m_noteBookId == null || m_noteBookId.length() == 0) {
            m_noteBookId = "notebook";
        }

        m_notebook = new Book();
        m_notebook.mongoId = m_noteBookId;
        m_notebook.fullName = "我的笔记本";
        m_notebook.name  = m_notebook.fullName;
        int itemCount = NoteKrecordModel.instance().itemCount();
        m_notebook.count = itemCount;
        m_notebook.item_count = itemCount;
        // Field initializers run before this body even though they are declared at the end, so
        // m_books already exists here.
        m_books.put(m_noteBookId, m_notebook);
    }

    public String noteBookId() {
        return m_noteBookId;
    }

    public String dictBookId() {
        return Database.instance().Books().dictBookId();
    }

    public int dictPickId() {
        return Database.instance().Books().dictPickId();
    }

    public Book currentBook() {
        String bookId = UserModel.instance().currentBookId();
        return bookById(bookId);
    }

    public boolean isDict(String bookId) {
        return Database.instance().Books().isDict(bookId);
    }

    public boolean isNoteBook(String bookId) {
        return m_noteBookId != null ? m_noteBookId.equals(bookId) : false;
    }

    /**
     * Any exception is logged and reported as not favourited.
     */
    public boolean isFavorited(String bookId) {
        boolean favorited = false;
        try {
            favorited = Database.instance().FavBooks().isFavorited(Pref.instance().userId(), bookId);
        }
        catch (Exception e) {
            Log.e("test", e.toString());
        }
        return favorited;
    }

    public void addFavBook(String bookId) {
        // Set before the database write, so it stays set even if the write throws.
        m_favOp = true;
        Database.instance().FavBooks().add(Pref.instance().userId(), bookId);
    }

    public void removeFavBook(String bookId) {
        m_favOp = true;
        Database.instance().FavBooks().remove(Pref.instance().userId(), bookId);
    }

    /**
     * True after any addFavBook or removeFavBook since the last resetFavOperation, whatever the
     * net change.
     */
    public boolean hasFavOperation() {
        return m_favOp;
    }

    public void resetFavOperation() {
        m_favOp = false;
    }

    public Book noteBook() {
        return m_notebook;
    }

    /**
     * A miss loads from the database and stores the result; nothing in this class removes entries,
     * and the cached object is returned on later calls.
     */
    public Book bookById(String bookMongoId) {
        if (!m_books.containsKey(bookMongoId)) {
            Book book = Database.instance().Books().bookById(bookMongoId);
            // Missing books are not cached, so each later call queries the database again.
            if (book == null) {
                return null;
            }
            m_books.put(bookMongoId, book);
        }
        return m_books.get(bookMongoId);
    }

    /**
     * With cache false the map is neither read nor filled.
     */
    public Book bookById(String bookMongoId, boolean cache) {
        if (cache) {
            return bookById(bookMongoId);
        }
        return Database.instance().Books().bookById(bookMongoId);
    }

    /**
     * Follows the first parent until none is left: for C with parent B whose parent is A, it
     * returns A. A book with no parent looks up the empty id.
     */
    public Book rootParentBook(String childBookMongoId) {
        String parentId = "";
        String tempId = null;

        tempId = parentId(childBookMongoId);
        if (tempId.length() > 0) {
            do {
                parentId = tempId;
                tempId = parentId(tempId);
            }
            while (tempId.length() > 0);
        }

        return bookById(parentId);
    }

    public Book parentBook(String childBookMongoId) {
        String parentId = parentId(childBookMongoId);
        return bookById(parentId);
    }

    /**
     * Only the first parent id counts; the empty string means none.
     */
    public String parentId(String childBookMongoId) {
        List<String> ids = Database.instance().Books().getParentIds(childBookMongoId);
        return ids.size() > 0 ? ids.get(0) : "";
    }
    
    /**
     * Uses the stored text when present; otherwise, for a poem kbase, joins the answers of the
     * book's records with line breaks, and for any other book returns the empty string.
     */
    public String bookText(String bookMongoId) {
        String bookText;
        Book book = instance().bookById(bookMongoId);
        bookText = Database.instance().Books().bookText(book);
        if (bookText.length() == 0) {
            if (KbaseModel.instance().isPoem(book.kbaseId)) {
                List<Krecord> krecords = KrecordModel.instance().getKrecords(bookMongoId, 0, 0);
                StringBuffer stringBuffer = new StringBuffer(4096);
                for (Krecord krecord : krecords) {
                    if (stringBuffer.length() == 0) {
                        stringBuffer.append(krecord.answer);
                    } else {
                        stringBuffer.append("<br/>" + krecord.answer);
                    }
                }
                bookText = stringBuffer.toString();
            }
        } else {
            // Strips opening and closing pre tags and turns newlines into line breaks: a
            // pre-wrapped "a", newline, "b" becomes "a<br/>b".
            bookText = bookText.replaceAll("</?pre>", "").replaceAll("\n", "<br/>");
        }

        return bookText;
    }

    public int kbaseIdOfBook(String bookMongoId) {
        Book book = bookById(bookMongoId);
        return book != null ? book.kbaseId : 0;
    }

    public String bookNameById(String bookMongoId) {
        Book book = bookById(bookMongoId);
        return book != null ? book.name : "";
    }

    public String bookFullNameById(String bookMongoId) {
        Book book = bookById(bookMongoId);
        return book != null ? book.getFullName() : "";
    }

    /**
     * The random pick is limited to installed packs.
     */
    public String randomBookIdByKbase(int kbaseId) {
        return Database.instance().Books().randomBookIdByKbase(kbaseId,
                PackModel.instance().installPackIds());
    }

    /**
     * True when pkid is the book's primary pack or is listed in its pkids.
     */
    public boolean inPack(String bookMongoId, int pkid) {
        boolean inThePack = false;
        Book book = bookById(bookMongoId);
        if (book != null) {
            if (book.pkid == pkid) {
                inThePack = true ;
            } else if (book.pkids != null && book.pkids.contains(pkid)) {
                inThePack = true;
            }
        }
        return inThePack;
    }

    /**
     * The notebook always counts as present; any other book counts only if its primary pack is
     * known and installed, and its pkids are not checked.
     */
    public boolean krecordExist(String bookMongoId) {
        boolean exist = false;

        if (isNoteBook(bookMongoId)) {
            exist = true;
        } else {
            Book book = bookById(bookMongoId);
            if (book != null) {
                PackModel packModel = PackModel.instance();
                Pack pack = packModel.packById(book.pkid);
                exist = (pack != null && packModel.existPack(pack));
            }
        }

        return exist;
    }

    public boolean isVoiceDownload(String bookMongoId) {
        boolean result = false;

        Book book = bookById(bookMongoId);
        if (book != null) {
            PackModel packModel = PackModel.instance();
            Pack pack = packModel.packById(book.pkid);
            // Any flag at or below SYNC_VOICE_NEED_DOWNLOAD counts as needing the voice download.
            if (pack != null && pack.voicePackSyncFlag <= PackModel.SYNC_VOICE_NEED_DOWNLOAD) {
                result = true;
            }
        }

        return result;
    }

    /**
     * The primary pack's name comes first whether or not it is installed; names from pkids follow
     * in list order.
     */
    public List<String> packNames(String bookMongoId, boolean includeExistPack) {
        List<String> result = new ArrayList<String>();

        Book book = bookById(bookMongoId);
        if (null != book) {
            PackModel packModel = PackModel.instance();
            Pack pack = packModel.packById(book.pkid);
            if (pack != null) {
                result.add(pack.name);
            }
            if (book.pkids != null) {
                for (int i = 0; i < book.pkids.size(); i++) {
                    Pack pack1 = packModel.packById(book.pkids.get(i));
                    // Names already in the result are skipped, so two packs sharing a name appear
                    // once.
                    if (pack1 != null && !result.contains(pack1.name)) {
                        boolean exist = packModel.existPack(pack1);
                        // Together with the next branch, a listed pack is added when it is not
                        // installed, or when it is installed and includeExistPack is true.
                        if (!exist) {
                            result.add(pack1.name);
                        } else if (exist && includeExistPack) {
                            result.add(pack1.name);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Checks the primary pack first, then stops at the first downloading pack in pkids.
     */
    public boolean downloading(String bookMongoId) {
        boolean result = false;

        Book book = bookById(bookMongoId);
        if (book != null) {
            PackModel packModel = PackModel.instance();
            Pack pack = packModel.packById(book.pkid);
            if (pack != null && packModel.isPackDownloading(pack)) {
                result = true;
            } else {
                if (book.pkids != null) {
                    for (int i = 0 ; i < book.pkids.size () ; i++) {
                        int pkid = book.pkids.get(i);
                        Pack otherPack = packModel.packById(pkid);
                        if (otherPack != null && packModel.isPackDownloading(otherPack)) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Follows the same search order as downloading, so it reports the pack that made downloading
     * true, or 0 when none is downloading.
     */
    public int downloadProgress(String bookMongoId) {
        int result = 0;

        Book book = bookById(bookMongoId);
        if (book != null) {
            PackModel packModel = PackModel.instance();
            Pack pack = packModel.packById(book.pkid);
            if (pack != null && packModel.isPackDownloading(pack)) {
                result = pack.progress;
            } else {
                if (book.pkids != null) {
                    for (int i = 0 ; i < book.pkids.size () ; i++) {
                        int pkid = book.pkids.get(i);
                        Pack otherPack = packModel.packById(pkid);
                        if (otherPack != null && packModel.isPackDownloading(otherPack)) {
                            result = otherPack.progress;
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    private String m_noteBookId = "";
    private boolean m_favOp     = false;
    private Book    m_notebook;

    /**
     * Keyed by book mongo id; holds the notebook from construction on and every book found by the
     * caching bookById.
     */
    private Map<String, Book> m_books = new HashMap<String, Book>();
}
