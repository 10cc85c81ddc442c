/*
 * Initializes WorkManager at process start from a ContentProvider's onCreate, which runs before
 * Application.onCreate. It uses a custom configuration unless an instance can already be obtained.
 * The configuration sets the default process name to the current process and sets logging to INFO.
 * The provider serves no data: its query, insert, update, delete and getType methods return null
 * or 0.
 */
package com.prilefen.notificationandroidhandler;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.WorkManager;

public class MyWorkManagerInitializer extends ContentProvider{

    @Override
    public boolean onCreate() {
        Log.i("ANR-Watchdog", "MyWorkManagerInitializer onCreate called " +  Thread.currentThread().getId()+ " , p:" + MFMessageListenerService.getProcessName());
        // WorkManager.initialize throws if WorkManager is already initialized, so the
        // existing-instance check keeps it from running twice.
        if(!isWorkManagerInitialized())
        {
            WorkManager.initialize(getContext(), getMyWorkManagerConfiguration());
            Log.d("ANR-Watchdog", "Custom WorkManager init called from MyWorkManagerInitializer");
        }else
        {
            Log.d("ANR-Watchdog", "MyWorkManagerInitializer : WorkManager already inited");
        }

        // True reports that the provider loaded successfully.
        return true;
    }

    /**
     * Any exception from getInstance is taken to mean WorkManager is not initialized yet.
     */
    private boolean isWorkManagerInitialized() {
        try
        {
            WorkManager.getInstance(getContext());
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }


    /**
     * The default process name is set to whichever process creates this provider, and that process
     * is where WorkManager does its scheduling work.
     */
    public Configuration getMyWorkManagerConfiguration() {
        Log.i("ANR-Watchdog", "getWorkManagerConfiguration called " +  Thread.currentThread().getId()+ " , p:" + MFMessageListenerService.getProcessName());
        return new Configuration.Builder()
                .setDefaultProcessName(MFMessageListenerService.getProcessName())
                .setMinimumLoggingLevel(android.util.Log.INFO)
                .build();
    }


    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
