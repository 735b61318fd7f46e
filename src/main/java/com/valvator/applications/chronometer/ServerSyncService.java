/*
 * Runs ServerSyncManager sync jobs off the UI thread: as an IntentService it handles queued
 * intents one at a time on a worker thread, and each intent's boolean extras choose which jobs
 * start.
 */
package com.valvator.applications.chronometer;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class ServerSyncService extends IntentService
{
    /**
     * These runnables keep no state and fetch the ServerSyncManager instance each time they run,
     * so nothing carries over between intents.
     */
    private static final Runnable startDownload = new Runnable()
    {
        @Override
        public void run()
        {
            Log.d("problem", "ServerSyncService, Runnable startDownload");
            ServerSyncManager.getInstance().startDownload();
        }
    };

    private static final Runnable startUpload = new Runnable()
    {
        @Override
        public void run()
        {
            ServerSyncManager.getInstance().startUpload();
        }
    };

    private static final Runnable startActivationRecordSend = new Runnable()
    {
        @Override
        public void run()
        {
            ServerSyncManager.getInstance().startActivationRecordSend();
        }
    };


    public ServerSyncService()
    {
        // The name labels the IntentService's worker thread.
        super("ServerSyncService");
    }

    @Override
    public void onHandleIntent(Intent intent)
    {
        // ServerSyncManager names the job by a boolean extra.
        if (intent == null)
            return;
        // The checks are independent, so an intent with several extras set to true runs upload,
        // then download, then activation, in that order; an intent with none set does nothing.
        if (intent.getBooleanExtra("upload", false))
            startUpload.run();
        if (intent.getBooleanExtra("download", false))
            startDownload.run();
        if (intent.getBooleanExtra("activation", false))
            startActivationRecordSend.run();
    }

}
