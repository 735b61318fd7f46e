/*
 * Coordinates backing up the user's data to an account server, restoring it from there, and
 * sending activation records once a day. The public trigger methods, called from app code and from
 * band events, honour the disabled flag and start ServerSyncService with an "upload", "download"
 * or "activation" extra. The package-private start methods do the server work on whatever thread
 * calls them. A one-thread scheduled executor groups bursts of delayed uploads into one. The start
 * methods share in-progress flags, the running thread and a lock with stopInProgressAndWait, and
 * forward the client's upload and restore callbacks to registered ServerSyncListener objects.
 */
package com.valvator.applications.chronometer;

import android.content.Intent;
import android.util.Log;

import com.telnonex.actrack.ActrackClient;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ServerSyncManager implements BandEventListener, ActrackClient.UploadListener, ActrackClient.RestoreListener {

    /**
     * Created eagerly and reached only through getInstance, since the constructor is private.
     */
    private static ServerSyncManager instance = new ServerSyncManager();

    /**
     * Handle to the pending delayed upload, so a newer trigger can cancel it before it fires.
     */
    private Future uploadFuture;
    private Runnable triggerUploadRunnable = new Runnable() {

        @Override
        public void run() {
            triggerUpload();
        }
    };
    
    /**
     * Copy-on-write, so listeners may be added or removed while callbacks are iterating the list
     * from the sync thread.
     */
    private List<ServerSyncListener> listeners = new CopyOnWriteArrayList<ServerSyncListener>();

    /**
     * Set by startUpload or startDownload, and cleared under lock in their finally blocks so that
     * stopInProgressAndWait is woken.
     */
    boolean uploadInProgress = false;
    boolean downloadInProgress = false;
    /**
     * The thread currently running an upload or download, kept so stopInProgress can interrupt it;
     * null when idle.
     */
    private Thread serverSyncThread = null;
    private Object lock = new Object();
    private boolean disabled;

    /**
     * Serials recorded by notifyJustPaired; bandEvent removes one when that device's sync ends.
     */
    private ArrayList<String> justPairedSerials = new ArrayList<String>();
    /**
     * Remaining count at the first nonzero report of an upload, used as the 100% baseline for
     * progress.
     */
    private int totalBatchSize;
    private int uploadProgressPercent;
    @SuppressWarnings("unused")
	private boolean wasError;
    private com.telnonex.logging.CentralExecutor executor = new com.telnonex.logging.CentralExecutor(
            Executors.newScheduledThreadPool(1));

    private ServerSyncManager() {
    }

    public static ServerSyncManager getInstance() {
        return instance;
    }
    
    public void addListener(ServerSyncListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ServerSyncListener listener) {
        listeners.remove(listener);
    }

    /**
     * Cancelling with false lets an already running delayed trigger finish, but drops one still
     * waiting. Failures to start the service are printed and swallowed.
     */
    public void triggerUpload() {
        if (disabled)
            return;
        if (uploadFuture != null)
            uploadFuture.cancel(false);
        try {
			ChronometerApplication.getApplication().startService(
        			new Intent(ChronometerApplication.getApplication(),
                    ServerSyncService.class).putExtra("upload", true));
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    
    public void triggerUploadOrDownloadForStartup() {
    }
    public void triggerUploadDelayed() {
        triggerUploadDelayed(true);
    }

    /**
     * Each call cancels the pending upload and schedules a new one 15 seconds out. For example,
     * calls at 0s, 5s and 10s give a single upload at about 25s.
     */
    public void triggerUploadDelayed(boolean markUploadNeeded) {
        if (disabled)
            return;
        // The flag makes triggerDownload run an upload instead until it is cleared.
        if (markUploadNeeded)
            AppPreferences.needUploadBeforeDownload(true);
        if (uploadFuture != null)
            uploadFuture.cancel(false);
        uploadFuture = executor.schedule(triggerUploadRunnable, 15, TimeUnit.SECONDS);
    }

    public void triggerDownload() {
        if (disabled)
            return;
        // Local changes not yet uploaded take priority, so the download request turns into an
        // upload request.
        if (AppPreferences.needUploadBeforeDownload()) {
            triggerUpload();
            return;
        }
        Log.d("problem", "ServerSync, triggerDownload function");
        try {
            ChronometerApplication.getApplication().startService(
                    new Intent(ChronometerApplication.getApplication(),
                            ServerSyncService.class).putExtra("download", true));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void triggerActivationRecordSend() {
        if (disabled)
            return;
        // Sends only if the last send fell on another local calendar day and at least one device
        // exists, so normally at most once a day. bandEvent clears the stored time to force a send
        // after pairing.
        if (!new org.joda.time.LocalDate().equals(new org.joda.time.LocalDate(AppPreferences.getLastActivationRecordSendTime())) && WatchHelper.deviceCount() > 0) {
            ChronometerApplication.getApplication().startService(
                    new Intent(ChronometerApplication.getApplication(),
                            ServerSyncService.class).putExtra("activation", true));
        }
    }

    public void stopInProgress() {
        // Copied to a local so the null check and the interrupt act on the same thread, even if
        // the job clears the field meanwhile.
        Thread thread = serverSyncThread;
        Log.d("BKC DEBUG", "in stopInProgress, serverSyncThread = " + thread);
        if (thread != null) {
            thread.interrupt();
        }
    }

    public void stopInProgressAndWait() {
        stopInProgress();
        // notifyAll fires when either job ends, so both flags are checked again after every
        // wake-up, under the lock so that an end between check and wait is not missed.
        // Interrupting the waiting thread ends the wait early.
        synchronized (lock) {
            while (uploadInProgress || downloadInProgress) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Log.wtf("ServerSync", "stopInProgressAndWait got interrupted:", e);
                    break;
                }
            }
        }
    }

    public boolean uploadInProgress() {
        return uploadInProgress;
    }

    public boolean downloadInProgress() {
        return downloadInProgress;
    }

    public void enable() {
        disabled = false;
    }

    public void disable() {
        disabled = true;
    }

    public void notifyJustPaired(String serial) {
        justPairedSerials.add(serial);
    }
    
    void startUpload() {
    	Log.d("problem", "ServerSync, startUpload function");
        final ChronometerApplication application = ChronometerApplication.getApplication();
        final String userEmail = AppPreferences.getUserEmail();
        AppPreferences.AccountType accountType = AppPreferences.getUserAccountType();
        // Checks for an account and for a job already running. The reason reported follows that
        // order, so a running upload is named before a running restore.
        if (userEmail == null || userEmail.length() <= 0 || accountType == AppPreferences.AccountType.NONE
                || uploadInProgress || downloadInProgress) {
            String reason;
            if (uploadInProgress) {
                reason = "backup already in progress";
            } else if (downloadInProgress) {
                reason = "restore still in progress";
            } else {
                reason = "no account to back up to";
            }
            Log.d("BKC DEBUG", "Not doing server backup because " + reason);
            return;
        }
        // Set before the try block so the finally block always clears it, even on an early return.
        uploadInProgress = true;
        serverSyncThread = Thread.currentThread();
        try {
            if (disabled)
                return;
            ActrackClient actrackClient = AccountTask.getActrackClient(application, AppPreferences.getUserEmail(), AppPreferences.getUserPassword(),
                    AppPreferences.getUserNameFirst(), AppPreferences.getUserNameLast());
            Log.d("BKC DEBUG", "Calling actrackClient.init");
            Log.d("problem", "ServerSync, startUpload function, Calling actrackClient.init");
            ActrackClient.Result result = actrackClient.init(null, null, false, true, "CHRONOS");

            if (result.isSuccess()) {
                // -1 means the server gave no device id, so the stored id is left as it was.
                if (result.initiatingDeviceId != -1) {
                	AppPreferences.lastKnownInitiatingDeviceId(result.initiatingDeviceId);
                }
                Log.d("BKC DEBUG", "Calling actrackClient.uploadBackup");
                for (ServerSyncListener listener : listeners) {
                    listener.onStart(false);
                }	
                
                // Passes this object as the upload listener, so progress, errors and completion
                // arrive through remainingCountToBeUploaded, onError and onFinished.
                actrackClient.uploadBackup(this, UPLOAD_BATCH_SIZE);
            } else if (result.isAuthFailed()) {
            	// A failed login logs the user out; the call is posted to the current screen's
            	// activity so it runs on the UI thread.
            	BaseScreen.getCurrentScreen().getLatchedActivity().runOnUiThread(new Runnable() {
            		public void run() {
            			BaseScreen.getCurrentScreen().forceLogOut();
            		}
            	});
            	
            } else {
                Log.e("CCDEBUG", "Backup failed");
            }
            Log.d("BKC DEBUG", "Backup over");
        } catch (Exception e) {
            for (ServerSyncListener listener : listeners) {
                listener.onError(false);
            }
            Log.d("BKC DEBUG", "Upload JSON export failed:", e);
        } finally {
            synchronized (lock) {
                uploadInProgress = false;
                lock.notifyAll();
            }
            serverSyncThread = null;
            // Clears any interrupt status left by stopInProgress, so the thread that ran the job
            // goes on uninterrupted.
            Thread.interrupted();
        }
    }

    private static final int UPLOAD_BATCH_SIZE = 1000;
    void startDownload() {
        Log.d("problem", "ServerSync, startDownload function");
        final ChronometerApplication application = ChronometerApplication.getApplication();
        AppPreferences.getUserEmail();
        AppPreferences.AccountType accountType = AppPreferences.getUserAccountType();
        // Restore runs only for NORMAL accounts, while upload accepts any type other than NONE
        // when an email is set.
        if (accountType != AppPreferences.AccountType.NORMAL) {
            Log.e("BKC DEBUG", "Not doing download-and-restore because accountType is "
                    + accountType);
            return;
        }
        downloadInProgress = true;
        try {
            serverSyncThread = Thread.currentThread();
            if (disabled)
                return;
            Log.d("BKC DEBUG", "Attempting to restore from server...");
            ActrackClient actrackClient = AccountTask.getActrackClient(application, AppPreferences.getUserEmail(),
                    AppPreferences.getUserPassword(), AppPreferences.getUserNameFirst(), AppPreferences.getUserNameLast());
            ActrackClient.Result result = actrackClient.init(null, null, false, true, "CHRONOS");

            if (result.isSuccess()) {
                if (result.initiatingDeviceId != -1) {
                    AppPreferences.lastKnownInitiatingDeviceId(result.initiatingDeviceId);
                }
                for (ServerSyncListener listener : listeners) {
                    listener.onStart(true);
                }
                Log.d("problem", "ServerSync, startDownload function, init is Success");
                // Passes this object as the restore listener; pages arrive through
                // onRestoreProgress.
                actrackClient.restoreBackup(this);
            }
            Log.d("BKC DEBUG", "restore backup done!");
        } catch (Exception e) {
            for (ServerSyncListener listener : listeners) {
                listener.onError(true);
            }
            Log.d("BKC DEBUG", "restore backup got exception:", e);
        } finally {
            synchronized (lock) {
                downloadInProgress = false;
                lock.notifyAll();
            }
            serverSyncThread = null;
            Thread.interrupted();
        }
        // Only reached when the restore was attempted (not when disabled)
        triggerUpload();
    }


    void startActivationRecordSend() {
        // Checked again because devices may have been removed after triggerActivationRecordSend
        // queued the service.
        if (WatchHelper.deviceCount() == 0) {
            Log.d("BKC DEBUG", "Was about to send activation records, but no longer have any devices!");
            return;
        }
        Log.d("BKC DEBUG", "Sending activation records");
        try {
            Map<String, String> params = new LinkedHashMap<String, String>();
            params.put("appVersion", "8.0.2");
            // Current offset from UTC in seconds, daylight saving included: for UTC+2 the
            // 7,200,000 ms offset becomes 7200.
            params.put("gmtOffset", String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000));
            params.put("osType", "Android");
            params.put("lastKnownDeviceId", Long.toString(AppPreferences.lastKnownInitiatingDeviceId()));
            ActrackClient.uploadActivationSyncRecord(AppConfig.getConfig(), "CHRONOS", com.telnonex.app.UniqueIdProvider.id(ChronometerApplication.getApplication()),
                    params);
            // Recorded only after a successful upload, so a failed send is retried on the next
            // trigger the same day.
            AppPreferences.setLastActivationRecordSendTime();
            Log.d("BKC DEBUG", "Sending activation records success!");
        } catch (Exception e) {
            Log.d("BKC DEBUG", "Sending activation records fail!", e);
        }
        Log.d("BKC DEBUG", "Sending activation records done");
    }

    @Override
    public void bandEvent(BandEvent event) {
        // Sync ends schedule a delayed upload without setting the upload-needed flag. For a
        // just-paired device they also clear the last send time, so the activation record goes out
        // even if one was sent today.
        switch (event.event) {
            case SYNC_END_OK:
            case SYNC_END_FAIL:
                triggerUploadDelayed(false);
                if (justPairedSerials.contains(event.device.serialNumber())) {
                    AppPreferences.clearLastActivationRecordSendTime();
                    justPairedSerials.remove(event.device.serialNumber());
                }
                triggerActivationRecordSend();
                break;
           // Only a just-paired device's config upload triggers an immediate backup; other
           // devices' config sends are ignored here.
           case SYNC_USER_CONFIG_SENT:
            if (justPairedSerials.contains(event.device.serialNumber())) {
                triggerUpload();
            }
            break;
            case BAND_DELETE_COMPLETE:
                triggerUpload();
                break;
            case EXPORTABLE_DATA_AVAILABLE:
                triggerUploadDelayed(false);
                AppPreferences.setLastExportableTime(System.currentTimeMillis());
                break;
            default:
                break;
        }
    }

    @Override
    public void onRestoreProgress(int page, int resultLimitSize) {
        // The page number, not a percentage, is passed on as download progress.
        Log.d("BKC DEBUG", "onRestoreProgress:page=" + page + ",resultLimitSize=" + resultLimitSize);
        for (ServerSyncListener listener : listeners) {
            listener.onDownloadProgress(page);
        }
    }

    @Override
    public void onError(Exception e) {
        Log.d("BKC DEBUG", "listener.onError got:", e);
        wasError = true;
        for (ServerSyncListener listener : listeners) {
            // downloadInProgress is still true while restoreBackup runs, so it tells listeners
            // whether the error belongs to a restore or an upload.
            listener.onError(downloadInProgress);
        }
    }

    @Override
    public void onError(int statusCode, String mimeType, String url) {
        Log.d("BKC DEBUG", String.format("listener.onError got: %d, %s, %s", statusCode, mimeType,
                url));
        wasError = true;
        for (ServerSyncListener listener : listeners) {
            listener.onError(downloadInProgress);
        }
    }

    @Override
    public void remainingCountToBeUploaded(int remainingCount) {
        Log.d("BKC DEBUG", "listener.remainingCount got " + remainingCount);
        // For example, reports of 400, 100 and 0 set the baseline to 400 and give 0% and 75%. The
        // 0 resets the baseline and notifies no one. Integer division rounds down the part
        // removed: 1 of 3 remaining gives 100 - 33 = 67%.
        if (remainingCount == 0) {
            totalBatchSize = 0;
        } else if (totalBatchSize == 0) {
            totalBatchSize = remainingCount;
        }
        if (totalBatchSize != 0) {
            uploadProgressPercent = 100 - (remainingCount * 100 / totalBatchSize);
            for (ServerSyncListener listener : listeners) {
                listener.onUploadProgress(uploadProgressPercent);
            }
        }
    }

    @Override
    public void onFinished() {
        Log.d("BKC DEBUG", "listener.onFinished");
        for (ServerSyncListener listener : listeners) {
            // Reports a restore when the download flag is set, and an upload otherwise.
            listener.onFinished(downloadInProgress);
        }
    }
    
    /**
     * All callbacks default to doing nothing, except that download progress and the end of a
     * restore call onNewData. A subclass can override just onNewData to refresh after restored
     * data arrives.
     */
    public static abstract class ServerSyncListener {
        public void onStart(boolean isRestore) {}
        public void onUploadProgress(int percent) {}
        public void onDownloadProgress(int percent) {onNewData();}
        public void onFinished(boolean isRestore) {if (isRestore) onNewData();}
        public void onError(boolean isRestore) {}
        public void onNewData() {}
    }

}
