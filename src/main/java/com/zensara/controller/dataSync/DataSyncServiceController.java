/*
 * Keeps one shared controller that binds the application to DataSyncService and relays the
 * service's sync notifications to registered listeners. startService binds once. When the binding
 * connects, the returned binder is used as the DataSyncController, this object registers itself as
 * that controller's sync listener, and every listener gets onSyncServiceConnected. After that,
 * each onNotify from the controller is passed to every listener in registration order.
 */
package com.zensara.controller.dataSync;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zensara.util.log.Log;

import java.util.ArrayList;
import java.util.List;

public class DataSyncServiceController implements DataSyncListener {

    /**
     * Created lazily by instance(). startService and stopService reach the connection through this
     * field, so instance() must have run before either is called.
     */
    private static DataSyncServiceController g_syncService = null;
    public DataSyncController syncController = null;
    private List<DataSyncServiceListener> listeners = new ArrayList<DataSyncServiceListener>();
    /**
     * Set before binding and not cleared anywhere here, so later startService calls do nothing,
     * even after stopService.
     */
    private boolean started = false;

    public static interface DataSyncServiceListener {

        public void onSyncServiceConnected();

        // 同步时，发送 OnNotify
        public void onSyncNotify(SyncNotify notify);

    }

    public static DataSyncServiceController instance() {
        if (g_syncService == null) {
            g_syncService = new DataSyncServiceController();
        }
        return g_syncService;
    }

    public void startService(Context context) {
        if (!started) {
            started = true;
            Intent intent = new Intent(context, DataSyncService.class);
            // Binds through the application context so the binding is not tied to the caller's
            // lifetime. BIND_AUTO_CREATE creates the service if it is not already running.
            boolean result = context.getApplicationContext().bindService(intent,
                    g_syncService.svcConn, Context.BIND_AUTO_CREATE);
            if (!result) {
                Log.e("sync", "start service failed.");
            }
        }
    }

    public void stopService(Context context) {
        if (g_syncService.svcConn != null) {
            context.getApplicationContext().unbindService(g_syncService.svcConn);
            // Cleared after unbinding so that a second stopService call does not unbind again.
            g_syncService.svcConn = null;
        }
    }

    public void addListener(DataSyncServiceListener listener) {
        // Removing first keeps each listener registered at most once and moves a re-added one to
        // the end of the notify order.
        listeners.remove(listener);
        listeners.add(listener);
    }

    public void removeListener(DataSyncServiceListener listener) {
        this.listeners.remove(listener);
    }

    ServiceConnection svcConn = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder is cast directly, so the service must run in this process and hand back a
            // DataSyncController; any other binder throws ClassCastException here.
            syncController = ((DataSyncController) rawBinder);
            addSyncListener(syncController);

            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onSyncServiceConnected();
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            // Listeners are not told of the disconnect, and syncController stays null until the
            // next connection.
            removeSyncListener(syncController);
            syncController = null;
        }

    };

    void addSyncListener(DataSyncController controller) {
        controller.addSyncListener(this);
    }

    void removeSyncListener(DataSyncController controller) {
        controller.removeSyncListener(this);
    }

    @Override
    public void onNotify(SyncNotify notify) {
        for (int i = 0; i < this.listeners.size(); i++) {
            listeners.get(i).onSyncNotify(notify);
        }
    }

}
