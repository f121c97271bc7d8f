/*
 * Keeps one app-tree root for the whole process. getRootItem builds and loads the root on its
 * first call. On later calls it reloads the root only when BookApps reports changed data, then
 * clears that flag. find looks up an item by id, ignoring case, searching up to three levels below
 * the root. It loads each node it checks, so the next level down is ready to search.
 */
package com.zensara.model.apps;

import com.zensara.database.Database;
import com.zensara.database.apps.BookApps;

import java.util.List;

// singleton
public class AppModel 
{
    private static AppModel g_instance = null;
    
    public static synchronized AppModel instance()
    {
        if (g_instance == null) 
            g_instance = new AppModel();
    
        return g_instance;
    }
    
    private AppItem m_root = null;

    private AppModel()
    {
        
    }
    
    /**
     * Call this before find, because find reads m_root without creating it.
     */
    public AppItem getRootItem()
    {
        if (m_root == null)
        {
            m_root = new AppItem();
            m_root.load();
        }
        else
        {
            Database database = Database.instance();
            BookApps bookApps = database.BookApps();
            if (bookApps.dataChanged())
            {
                m_root.reload();
                // The flag is cleared only after a reload, so each reported change triggers
                // exactly one reload.
                bookApps.setDataChanged(false);
            }
        }
        
        return m_root;
    }
    
    public AppItem find(String id)
    {
        AppItem item = findInApp(id, m_root);
        List<AppItem> childs = m_root.children();
        // For example, an id found only among a root child's grandchildren fails the first two
        // passes. It matches in the second nested loop, after earlier passes have loaded the
        // intermediate nodes.
        if (item == null && childs != null)
        {
            // 1. search the grandchildren of the root.
            for (AppItem child : childs)
            {
                item = findInApp(id, child);
                if (item != null)
                    break;
            }

            // 2. search one level further down.
            if (item == null)
            {
                for (AppItem child : childs)
                {
                    List<AppItem> childChilds = child.children();
                    if (childChilds == null)
                        continue;
                    for (AppItem childChild : childChilds)
                    {
                        item = findInApp(id, childChild);
                        if (item != null)
                            break;
                    }
                    if (item != null)
                        break;
                }
            }
        }
        
        return item;
    }

    private AppItem findInApp(String id, AppItem parent) 
    {
        AppItem item = null;
        
        List<AppItem> childs = parent.children();
        if (childs == null)
            return null;
        for (AppItem child : childs)
        {
            // Loading each child before comparing ids fills in its children, so a deeper pass can
            // search them.
            child.load();
            if (child.id().equalsIgnoreCase(id))
            {   // found
                item = child;
                break;
            }
        }
        return item;
    }    
}
