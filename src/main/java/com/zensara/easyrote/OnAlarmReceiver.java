/*
 * Handles each alarm broadcast after the first by restarting the session when the last login is
 * older than the interval, then refreshing reminders. alermCount is static, so the skipped first
 * alarm is counted once per process.
 */
package com.zensara.easyrote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zensara.controller.session.SessionController;
import com.zensara.database.Database;
import com.zensara.database.base.DataTable;
import com.zensara.model.reminder.ReminderModel;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;

public class OnAlarmReceiver extends BroadcastReceiver {
    private static final int SESSION_INTERVAL=12*3600;
    private static int alermCount=0;
    
	@Override
	public void onReceive(Context context, Intent intent) {
	    alermCount++;
	    if (alermCount==1) {
	        // skip the first wakeup
	        return;
	    }

	    // Nothing is done while the database is closed or no user id is stored.
	    if (!Database.instance().isOpen() || Pref.instance().userId()<=0) {
	        return;
	    }
	        
	    int interval = SESSION_INTERVAL;
	    if (!UserModel.instance().activated()) {
	        // Users who are not activated get half the interval: 43200 becomes 21600.
	        interval /= 2;
	    }
    	SessionController c = SessionController.instance();
    	long lastLogin = c.lastLoginTime();
    	long now = DataTable.adjustedNowUtc();
    	if (now-lastLogin>interval) {
    	    c.start(true);
    	}

		ReminderModel.instance().refresh(false);
	}

}
