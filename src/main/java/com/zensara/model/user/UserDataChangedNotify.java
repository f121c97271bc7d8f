/*
 * Payload UserModel sends to its observers, with m_type holding one of the five codes below.
 */
package com.zensara.model.user;

public class UserDataChangedNotify {
    public static int USER_CURRENTBOOK_CHANGED = 1;
    public static int USER_PREF_CHANGED = 2;
    public static int USER_EXAM_ADD = 3;
    public static int USER_EVALUATE_ADD = 4;
    public static int USER_USEDBOOK_ADD = 5;

    UserDataChangedNotify(int nType)
    {
        m_type = nType;
    }
    public int m_type ;
}
