/*
 * Kinds of node in the app tree; AppItem assigns root, folder or book.
 */
package com.zensara.model.apps;

public enum AppItemType 
{
    APPITEM_ROOT,
    APPITEM_FOLDER,
    APPITEM_BOOK_COLLECTION,
    APPITEM_BOOK,
}
