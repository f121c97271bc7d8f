/*
 * Represents one node in a tree of app entries backed by the BookApps table, loading its children
 * one level at a time on demand. The no-argument constructor builds the root, taking its id from
 * stored easyrote data and its title from Pref. The other constructor builds a child from a
 * BookApp row, where a positive type means a folder and a positive shortcut flag means a shortcut.
 * load queries the children once, with reload forcing a fresh query. The item also supplies
 * display data: a background drawable chosen by type, and an image URI when a PNG named after its
 * id exists.
 */
package com.zensara.model.apps;

import android.net.Uri;

import com.zensara.database.Database;
import com.zensara.database.apps.BookApp;
import com.zensara.database.apps.BookApps;
import com.zensara.database.easyrote.EasyroteData;
import com.zensara.easyrote.R;
import com.zensara.pref.Pref;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppItem 
{
    private String m_id;
    private String m_name;
    private boolean m_shortcut;
    private AppItemType m_type;
    private AppItem m_parent = null;
    private List<AppItem> m_children = null;
    /**
     * Once set, load returns without querying again; only reload clears it.
     */
    private boolean m_loaded = false;

    // construction
    public AppItem()
    {
        init();
        m_type = AppItemType.APPITEM_ROOT;
        // Overwrites the empty name that init assigns.
        m_name = Pref.instance().getAppTitleName();
    }
    
    public AppItem(AppItem parent, BookApp bookApp)
    {
        m_id = bookApp.id;
        m_name = bookApp.name;
        m_type = bookApp.type > 0 ? AppItemType.APPITEM_FOLDER : AppItemType.APPITEM_BOOK;
        m_shortcut = bookApp.shortcut > 0;
        m_parent = parent;
    }
    
    public String id()
    {
        return m_id;
    }

    public String name()
    {
        return m_name;
    }

    public AppItemType type()
    {
        return m_type;
    }
    
    public boolean shortcut()
    {
        return m_shortcut;
    }
    
    public int backgroundResource()
    {
        int bkr;
        
        if (m_type.equals(AppItemType.APPITEM_FOLDER))
            bkr = R.drawable.app_folder;
        else 
            bkr = R.drawable.app_bg;
        
        return bkr;
    }
    
    public Uri img()
    {
        Pref pref = Pref.instance();
        String dir = pref.appImgDirForRead();        
        // The directory is joined with no separator, so it must already end with one. For example,
        // a directory ".../img/" and id "12" give ".../img/bookapp_12.png".
        String imgString = dir + "bookapp_" + id() + ".png";
        File imgFile = new File(imgString);
        
        Uri img;
        if (!imgFile.exists())
            img = null;
        else 
            img = Uri.parse(imgString); 
        
        return img;
    }
    
    public AppItem parent()
    {
        return m_parent;
    }
    
    public List<AppItem> children()
    {
        return m_children;
    }
    
    public boolean load() 
    {
        // load returns true on every path.
        if (m_loaded)
            return m_loaded;

        BookApps bookApps = Database.instance().BookApps();
        List<BookApp> apps;
        
        // An empty id is stored as "0" so that the query targets the top tier.
        if (m_id.compareTo("") == 0)
            m_id = "0"; // first tier id is 0.
        
        // Roots and folders list their apps, while any other type lists its books.
        if (m_type != AppItemType.APPITEM_FOLDER && 
                m_type != AppItemType.APPITEM_ROOT)
            apps = bookApps.getBooks(m_id);
        else 
            apps = bookApps.getApps(m_id);
        
        // When the query returns no rows, m_children keeps its old value: null on the first load,
        // or the previous list after a reload.
        if (apps.size() > 0)
        {
            m_children = new ArrayList<AppItem>();
            for (BookApp app : apps) 
            {
                AppItem item = new AppItem(this, app);
                m_children.add(item);
            }
        }
        
        m_loaded = true;
        return m_loaded;
    }
    
    public boolean reload()
    {
        m_loaded = false;
        return load();
    }
    
    /**
     * Called only by the root constructor, before the type and the title are set.
     */
    private void init()
    {
        Database database = Database.instance();
        EasyroteData data = database.easyrote().data();
        m_id = data.bookapp_id;
        m_name = "";
    }
}
