/*
 * Lets the user start and stop a data sync by hand through a controller obtained by binding to
 * DataSyncService. The static nested SyncState holds the service connection, the controller and
 * the sync listener. It is handed to the next activity instance through
 * onRetainNonConfigurationInstance, so a rotation reuses the existing binding instead of binding
 * again. When the service connects, or when any sync notification arrives, updateView enables only
 * the button that matches the current syncing state. On a real destroy the binding is dropped,
 * unless a sync is still running, in which case only the listener is removed.
 */
package com.zensara.easyrote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;

import com.zensara.controller.dataSync.DataSyncController;
import com.zensara.controller.dataSync.DataSyncListener;
import com.zensara.controller.dataSync.DataSyncService;
import com.zensara.controller.dataSync.SyncNotify;
import com.zensara.view.customview.ErActivity;
import com.zensara.view.skin.ErSkinContext;

/**
 * for manual invoke sync.
 */
public class SyncActivity extends ErActivity 
implements View.OnClickListener
{
    /**
     * Being static, this class holds no hidden reference to the activity that created it; its
     * activity field is re-pointed by attach in each new onCreate.
     */
    static class SyncState implements DataSyncListener
    {
        public DataSyncController syncController = null;
        
        SyncActivity activity = null;
        ServiceConnection svcConn = new ServiceConnection(){
            public void onServiceConnected(ComponentName className, IBinder rawBinder) {
                // The binder the service returns is cast straight to the controller, so the
                // service must hand back a binder that is itself a DataSyncController.
                syncController = (DataSyncController)rawBinder;
                addListener(syncController);
                
                // A connection that arrives while no activity is attached still registers the
                // listener; the view refresh is only skipped.
                if (activity != null)
                {
                    activity.updateView();
                }
            }
            public void onServiceDisconnected(ComponentName className) {
                // Clearing the controller turns updateView, startSync and stopSync into no-ops
                // until the service connects again.
                removeListener(syncController);
                syncController = null;
            }
        };
        
        void attach(SyncActivity activity)
        {
            this.activity = activity;
        }
        
        void addListener(DataSyncController syncController)
        {
            syncController.addSyncListener(this);
        }
        
        void removeListener(DataSyncController syncController)
        {
            syncController.removeSyncListener(this);
        }
        
        public void onNotify(SyncNotify notify) 
        {
            // The activity refreshed here is whichever one was last passed to attach.
            activity.updateView();
        }
    }
    
    private SyncState state = null;
    private boolean isConfigurationChanging = false;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When needRestart is true, no layout or binding is set up and state stays null, which
        // onDestroy checks.
        if (needRestart()) return;
        
        ErSkinContext.setContentViewEx(this, R.layout.sync);
        
        Button startButton = (Button) findViewById(R.id.button1);
        startButton.setOnClickListener(this);
        Button stopButton = (Button) findViewById(R.id.button2);
        stopButton.setOnClickListener(this);
        
        // Both buttons stay disabled until a controller is available and updateView can decide
        // which one applies.
        startButton.setEnabled(false);
        stopButton.setEnabled(false);
        
        // A non-null result is the SyncState retained across a configuration change, so binding
        // happens only on the first creation. Binding through the application context keeps the
        // connection independent of this particular activity instance.
        state = (SyncState)getLastNonConfigurationInstance();
        if (state == null)
        {
            state = new SyncState();
            getApplicationContext().bindService(
                    new Intent(this, DataSyncService.class), state.svcConn,
                    Context.BIND_AUTO_CREATE);
        }
        else if (state.syncController != null)
        {
            // An already-connected controller will not trigger onServiceConnected again, so the
            // buttons are refreshed here instead.
            updateView();
        }
        
        // Re-points the retained state at this instance so that later notifications update the
        // views now on screen.
        state.attach(this);
    }

    public void onDestroy()
    {
        super.onDestroy();
        // During a configuration change, the binding and the listener are kept for the next
        // instance.
        if (isConfigurationChanging || state == null) 
            return;
        
        if (state.syncController != null && 
                !state.syncController.isSyncing())
        {
            getApplicationContext().unbindService(state.svcConn);
        }
        else if (state.syncController != null)  // keep the binding while syncing, only detach the listener
        {
            state.removeListener(state.syncController);
        }
    }
    
    public Object onRetainNonConfigurationInstance()
    {
        // onDestroy reads this flag to tell a configuration change from a real exit.
        isConfigurationChanging = true;
        return state;
    }
    
    public void onClick(View v) {
        Button startButton = (Button) findViewById(R.id.button1);
        // Only the two buttons use this listener, so any view other than the start button means
        // stop.
        if (startButton == v) startSync(); else stopSync();
    }

    public void updateView()
    {
        Button startButton = (Button) findViewById(R.id.button1);
        Button stopButton = (Button) findViewById(R.id.button2);
        
        if (state.syncController != null)
        {
            // Start is enabled only while idle, and stop only while a sync is running.
            boolean isSyncing = state.syncController.isSyncing();
            startButton.setEnabled(!isSyncing);
            stopButton.setEnabled(isSyncing);        
        }
    }
    
    private void startSync() {
        if (state.syncController != null)
        {
            state.syncController.syncUserInfo(0);
            state.syncController.syncMems();
        }
    }
    
    private void stopSync() {
        if (state.syncController != null)
            state.syncController.stopSync();
    }
}
