/*
 * Android service that the sync framework binds to run the app's SyncAdapter; every bind returns
 * the binder of the single adapter made in onCreate.
 */
package com.garvira.sonhar.morpheus.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Lets the sync framework bind the app's SyncAdapter.
 */
public class SyncService extends Service {

    private SyncAdapter mSyncAdapter;

    @Override
    public void onCreate() {
        // The adapter gets the application context, which outlives this service, so it never keeps
        // a destroyed service alive.
        mSyncAdapter = new SyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mSyncAdapter.getSyncAdapterBinder();
    }
}
