/*
 * Shows or hides the soft keyboard for an activity, swallowing any exception so a call never
 * throws.
 */
package com.zensara.util.device;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class ErUtil {
    public static void hideSoftKeyboard(Activity activity)
    {
        try {
          InputMethodManager imm = (InputMethodManager) activity
            .getSystemService(Activity.INPUT_METHOD_SERVICE);
          // Uses the window token of the focused view; with no focused view getCurrentFocus
          // returns null, the exception is swallowed and nothing happens.
          imm.hideSoftInputFromWindow(activity.getCurrentFocus()
            .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
          // ignored
        }
    }

    public static void showSoftKeyboard(Activity activity, View v)
    {
        try {
          InputMethodManager imm = (InputMethodManager) activity
            .getSystemService(Activity.INPUT_METHOD_SERVICE);
          // Flag 0 requests the keyboard with no extra show options.
          imm.showSoftInput(v, 0);
        } catch (Exception e) {
          // ignored
        }
    }
}
