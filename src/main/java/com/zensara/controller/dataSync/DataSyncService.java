/*
 * An Android Service that owns one DataSyncController and returns it as its binder. It hands the
 * controller its own context on creation, stops its syncs on destruction, and registers itself as
 * a sync listener whose handler takes no action.
 */
package com.zensara.controller.dataSync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DataSyncService extends Service implements DataSyncListener {
    private final DataSyncController binder = new DataSyncController();

    public void onCreate() {
        super.onCreate();
        
        binder.onCreate(this);       
        binder.addSyncListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    
    @Override
    public void onDestroy() {
            super.onDestroy();
            
            binder.onDestroy();
    }
    
    // DataSyncListener
    public void onNotify(SyncNotify notify) {
        if (notify.m_status == SyncStatus.SYNC_FINISHED
                && notify.m_type == SyncType.SYNC_ALL) {
        }
    }
}
