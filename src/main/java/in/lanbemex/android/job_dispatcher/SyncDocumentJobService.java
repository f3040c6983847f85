/*
 * syncDocuments is the one place that uploads, whether it is reached from WorkManager (periodic or
 * one-time) or from a plain thread while the app is in the foreground. The AtomicBoolean shared by
 * all these paths lets only one run go ahead at a time; a call made during a run returns 0 at
 * once. Each run posts SyncStatus values to the static LiveData, and every path ends with
 * UPTO_DATE or FINISHED. The network constraint is taken from the backup setting when a request is
 * built, not when it runs.
 */
package in.lanbemex.android.job_dispatcher;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tejpratapsingh.googledriverest.api.GDApiManager;
import com.tejpratapsingh.googledriverest.modal.GDAuthResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.clinic2.FileManager;
import app.clinic3.Document;
import app.data.RealmController;
import app.util.AppUtils;
import in.lanbemex.android.GoogleAuthActivity;
import in.lanbemex.android.job_dispatcher.SyncDocumentJobService.SyncStatus.SyncState;
import io.realm.Realm;

/**
 * Uploads the patient documents that are not on Google Drive yet (with their thumbnails) to the
 * Drive app folder and records the Drive ids on the documents, so the Firestore sync then uploads
 * their metadata and a new device can restore them.
 */
public class SyncDocumentJobService extends Worker {

    public static final String TAG = SyncDocumentJobService.class.getSimpleName();
    /**
     * Shared by every run and posted from background threads; with postValue, values posted in
     * quick succession may reach observers only as the last one, so intermediate STARTED messages
     * can be skipped.
     */
    public static MutableLiveData<SyncStatus> status = new MutableLiveData<>();
    /**
     * Set by the compareAndSet at the start of syncDocuments and cleared in its finally block, so
     * a WorkManager run and a foreground thread never upload at the same time.
     */
    public static AtomicBoolean syncRunning = new AtomicBoolean();

    public SyncDocumentJobService(Context context, WorkerParameters params) {
        super(context, params);
    }

    /** Wi-Fi only unless the backup settings allow cellular data. */
    private static Constraints constraints() {
        // When the setting string equals WIFI_ONLY an unmetered network is required; any other
        // value, including null, allows any connected network.
        boolean wifiOnly = AppUtils.BackupConnection.WIFI_ONLY.toString().equals(AppUtils.backupConnectionSetting);
        return new Constraints.Builder()
                .setRequiredNetworkType(wifiOnly ? NetworkType.UNMETERED : NetworkType.CONNECTED)
                .build();
    }

    /** Every 6 hours on the network the backup settings allow; KEEP leaves a scheduled job as it is. */
    public static synchronized void schedulePeriodicSync(Context context) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(SyncDocumentJobService.class, 6, TimeUnit.HOURS)
                .setConstraints(constraints())
                .addTag(TAG)
                .build();
        // With KEEP, calling this again after the backup setting changes does not replace the
        // already scheduled work, so that work keeps its old constraint.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(TAG, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /** One run as soon as the network the backup settings allow is there. */
    public static void startDocumentSync(Context context) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncDocumentJobService.class)
                .setConstraints(constraints())
                .addTag(TAG)
                .build();
        // A unique name separate from the periodic work, so the two never replace each other; KEEP
        // drops this request while one of the same name is still pending or running.
        WorkManager.getInstance(context).enqueueUniqueWork(TAG + "-now", ExistingWorkPolicy.KEEP, request);
    }

    /** Runs the upload now on a background thread, while the app is in the foreground. */
    public static void startAllSyncInForeground(Context context) {
        // The application context is passed so the thread holds no Activity while it runs.
        final Context appContext = context.getApplicationContext();
        // This path has no WorkManager constraints, so it runs on whatever network is present.
        new Thread(() -> syncDocuments(appContext), TAG).start();
    }

    @Override
    public Result doWork() {
        syncDocuments(getApplicationContext());
        // Success is returned even when uploads fail; documents that failed were not marked, and
        // no retry is scheduled for them here.
        return Result.success();
    }

    /**
     * Uploads each pending document of a doctor signed in to Drive. A document whose file is missing
     * or whose upload fails stays pending for the next run. Returns how many were uploaded.
     */
    public static int syncDocuments(Context context) {
        // This check sits before the try, so an early return here does not clear the flag that the
        // running call still holds.
        if (!syncRunning.compareAndSet(false, true)) {
            status.postValue(new SyncStatus(SyncState.FINISHED, "already running"));
            return 0;
        }
        int uploaded = 0;
        Realm realm = null;
        try {
            // Inside the try, so the finally block clears syncRunning on these early returns as
            // well.
            if (!AppUtils.isDoctor() || !AppUtils.googleDriveAuthorized) {
                status.postValue(new SyncStatus(SyncState.FINISHED, "Google Drive is not authorized"));
                return 0;
            }
            GDAuthResponse accessToken = GoogleAuthActivity.getGoogleAccessToken(context);
            if (accessToken == null) {
                status.postValue(new SyncStatus(SyncState.FINISHED, "No Google access token"));
                return 0;
            }
            realm = Realm.getDefaultInstance();
            // Copied into an ArrayList, so pending.size() in the progress messages stays the count
            // taken at the start.
            List<Document> pending = new ArrayList<>(RealmController.getInstance().getDocumentsForDriveSync(realm));
            if (pending.isEmpty()) {
                status.postValue(new SyncStatus(SyncState.UPTO_DATE, ""));
                return 0;
            }
            status.postValue(new SyncStatus(SyncState.STARTED, String.format(Locale.getDefault(), "Uploading %d documents", pending.size())));
            for (Document document : pending) {
                try {
                    File file = new File(FileManager.getInstance().getFilePath(context, document.getFileName()));
                    String resourceId = GDApiManager.getInstance().uploadFile(context, accessToken, file,
                            FileManager.getInstance().getMimeType(context, file));
                    File thumb = FileManager.getInstance().getFile(context, document.getFileName() + "-thumb.jpeg");
                    // The thumbnail is optional: it is looked up by the file name plus
                    // "-thumb.jpeg" and uploaded only if it exists as a regular file; otherwise
                    // null is recorded as its id.
                    String thumbResourceId = thumb.isFile()
                            ? GDApiManager.getInstance().uploadFile(context, accessToken, thumb, "image/jpeg") : null;
                    // Reached only after both uploads have returned; an exception from either one
                    // skips this line and the uploaded++ after it.
                    RealmController.getInstance().markDocumentDriveSynced(realm, document, resourceId, thumbResourceId);
                    uploaded++;
                    status.postValue(new SyncStatus(SyncState.STARTED, String.format(Locale.getDefault(), "Uploaded %d of %d", uploaded, pending.size())));
                } catch (Exception e) {
                    Log.w(TAG, "syncDocuments: upload failed for " + document.getFileName(), e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            // For example, 5 pending documents with 2 failures end with "Uploaded 3 of 5".
            status.postValue(new SyncStatus(SyncState.FINISHED, String.format(Locale.getDefault(), "Uploaded %d of %d", uploaded, pending.size())));
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            // String.valueOf turns a null exception message into the text "null".
            status.postValue(new SyncStatus(SyncState.FINISHED, String.valueOf(e.getMessage())));
        } finally {
            // Null when the run ended before the Realm instance was opened; otherwise it is closed
            // on the thread that opened it.
            if (realm != null) realm.close();
            // Cleared last, so another run can start only after this run's Realm instance is
            // closed.
            syncRunning.set(false);
        }
        // After an outer exception this is still the number of documents uploaded before it was
        // thrown.
        return uploaded;
    }

    public static class SyncStatus {
        public SyncState state;
        public String message;

        public SyncStatus(SyncState state, String message) {
            this.state = state;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public SyncState getState() {
            return state;
        }

        public enum SyncState {
            UPTO_DATE, STARTED, FINISHED
        }
    }
}
