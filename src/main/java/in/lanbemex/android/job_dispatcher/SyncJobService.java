/*
 * Backs up the local Realm database to a server, either as a daily WorkManager job or on demand
 * through runSync and runSyncAsync. handleSync is the shared entry point. It checks login, role
 * and subscription, and skips scheduled runs that are recent or on a non-primary device. It then
 * calls backupDatabase, which compares the database's MD5 with the last uploaded fingerprint,
 * writes an encrypted copy, checks that it opens, and hands it to uploadDbBackup and uploadFile.
 * Progress goes out through the static statusEvents LiveData, and updatePreferences records each
 * outcome in SharedPreferences and in AppUtils static fields that the next run reads.
 */
package in.lanbemex.android.job_dispatcher;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.JsonObject;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import app.clinic3.Doctor;

import in.lanbemex.android.R;
import in.lanbemex.android.helper.LanbeMexException;
import in.lanbemex.android.job_dispatcher.SyncJobService.SyncStatus.SyncState;
import in.lanbemex.android.rest.ApiClient;
import in.lanbemex.android.rest.ApiInterface;
import in.lanbemex.android.rest.RequestObject;
import in.lanbemex.android.rest.ResponseObject;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util.AppUtils;
import app.util.SubscriptionManager;
import app.data.RealmController;

import retrofit2.Call;
import retrofit2.Response;


public class SyncJobService extends Worker {

    /**
     * Progress stream for observers, written with postValue because every writer runs off the main
     * thread; LiveData delivers only the latest pending value, so quick successive posts can reach
     * observers as just the last one.
     */
    public static MutableLiveData<SyncStatus> statusEvents = new MutableLiveData<>();
    /**
     * Set true just before backupDatabase in handleSync and cleared on each return path that
     * follows it, including the exception path.
     */
    public static AtomicBoolean backupRunning = new AtomicBoolean();

    /**
     * WorkManager's default factory creates workers through this (Context, WorkerParameters)
     * constructor, so its signature must stay as it is.
     */
    public SyncJobService(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Runs the whole sync on the calling thread and discards the Result; it performs blocking
     * network calls, so it must not run on the main thread.
     */
    public static void runSync(Context context, boolean doBackupNow) {
        handleSync(context, doBackupNow);
    }

    /**
     * Three steps in order: fetch server time, request a signed upload URL stamped with that time,
     * then upload to that URL. Returns false on any server or connection failure reported in a
     * response; transport errors are rethrown as LanbeMexException.
     */
    public static synchronized Boolean uploadDbBackup(final Context ctx, final File file, final String md5HashStr) throws LanbeMexException {
        new StringBuilder().append("retrofitProcessDBBackup: fileExist: ").append(file.exists());
        ApiInterface apiInterface = ApiClient.getClient().create(in.lanbemex.android.rest.ApiInterface.class);

        // The first request fetches server time; its TTL value becomes the base for the signed-URL
        // request's time-to-live.
        Call<ResponseObject> call = apiInterface.doServerTimeSync(AppUtils.buildTimeSyncRequest());
        try {
            Response<ResponseObject> response = call.execute();
            if (response != null && response.body() != null) {
                new StringBuilder().append("onResponse: ").append(response.body().getStatus());
                // Only a status equal to SUCCESS, ignoring case, continues; any other status posts
                // "Server Error. (2)" and returns false.
                if (response.body().getStatus().equalsIgnoreCase("SUCCESS")) {

                    final String fileSize = AppUtils.formatFileSize(file.length());
                    statusEvents.postValue(new SyncStatus(SyncState.STARTED, String.format(Locale.getDefault(), "Upload DB File (%s)", fileSize)));

                    long timestamp = response.body().getRespJsonObject().get("TTL").getAsLong();
                    // The database is opened only to read the doctor identifiers and counts for
                    // the request, and it is closed before the next network call.
                    Realm realm = Realm.getDefaultInstance();
                    JsonObject reqJsonObject = new JsonObject();
                    reqJsonObject.addProperty("EMAIL_ADDRESS", AppUtils.keySource);
                    reqJsonObject.addProperty("MD5HASH", md5HashStr);
                    reqJsonObject.addProperty("FILE_NAME", file.getName());
                    reqJsonObject.addProperty("FILE_TYPE", "application/x-download");
                    reqJsonObject.addProperty("FILE_SIZE", fileSize);
                    reqJsonObject.addProperty("OPCODE", "BACKUP");
                    reqJsonObject.addProperty("MOBILE_NUMBER", RealmController.getInstance().getDoctorMobileNumber(realm));
                    reqJsonObject.addProperty("DOCTOR_SERVER_ID", RealmController.getInstance().getDoctorServerId(realm));
                    reqJsonObject.addProperty("TOTAL_PATIENTS", RealmController.getInstance().countPatients(realm));
                    reqJsonObject.addProperty("TOTAL_VISITS", RealmController.getInstance().countPatientVisits(realm));
                    realm.close();

                    RequestObject requestObject = new RequestObject();
                    requestObject.setOpCode("getSignedUrlForDBBackup");
                    requestObject.setVersionNumber("119");
                    // The time-to-live is the server's TTL value plus 90, in whatever unit the
                    // server sent.
                    requestObject.setTimeToLive(timestamp + 90L);
                    requestObject.setReqJsonObject(reqJsonObject);

                    Response<ResponseObject> response_2 = apiInterface.getSignedURL(requestObject).execute();
                    if (response_2 != null && response_2.body() != null) {
                        new StringBuilder().append("onResponse: ").append(response_2.body().getStatus());
                        // Only FAILED or ERROR count as rejection here; any other status goes on
                        // to read SignedURL from the response.
                        if (response_2.body().getStatus().equalsIgnoreCase("FAILED") || response_2.body().getStatus().equalsIgnoreCase("ERROR")) {
                            new StringBuilder().append("onResponse: ").append(ctx.getString(R.string.msg_server_error));
                            statusEvents.postValue(new SyncStatus(SyncState.STARTED, "File upload failed, Server Error (1)"));
                            return false;
                        }
                        String signedURL = response_2.body().getRespJsonObject().get("SignedURL").getAsString();
                        new StringBuilder().append("onResponse: signedURL -> ").append(signedURL);
                        // The upload result becomes this method's result; uploadFile throws
                        // LanbeMexException rather than IOException, so that exception passes
                        // through the catch below unchanged.
                        return uploadFile(signedURL, file, md5HashStr, "application/x-download");

                    } else {
                        new StringBuilder().append("onResponse: ").append(ctx.getString(R.string.msg_connection_error));
                        statusEvents.postValue(new SyncStatus(SyncState.STARTED, "File upload failed, please check your internet connection. (1)"));
                        return false;
                    }
                } else {
                    statusEvents.postValue(new SyncStatus(SyncState.STARTED, "File upload failed, Server Error. (2)"));
                    return false;
                }
            } else {
                new StringBuilder().append("onResponse: ").append(ctx.getString(R.string.msg_connection_error));
                statusEvents.postValue(new SyncStatus(SyncState.STARTED, ctx.getString(R.string.msg_connection_error)));
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            throw new LanbeMexException(e.getMessage());
        }
    }


    public static synchronized void schedulePeriodicSync(Context context) {

        // Work runs only with a network connection, and it may run when the battery is low.
        Constraints constraints = new Constraints.Builder()
                .setRequiresBatteryNotLow(false)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // 86400000 ms is a 24-hour interval; no input data is set, so doWork reads backupNow as
        // false for these runs.
        PeriodicWorkRequest syncWorkRequest =
                new PeriodicWorkRequest.Builder(SyncJobService.class, 86400000L, TimeUnit.MILLISECONDS)
                        .setConstraints(constraints)
                        .addTag(SyncJobService.class.getSimpleName())
                        .build();

        // With KEEP, a repeat call while this unique work already exists leaves the existing
        // schedule and its timing unchanged.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(SyncJobService.class.getSimpleName(), ExistingPeriodicWorkPolicy.KEEP, syncWorkRequest);
    }

    /**
     * The three gates return success without writing preferences or posting status, so a
     * logged-out or unsubscribed user just ends the run as complete.
     */
    public static synchronized ListenableWorker.Result handleSync(Context context, boolean doBackupNow) {
        if (!AppUtils.loggedIn) return ListenableWorker.Result.success();
        if (!AppUtils.isDoctor()) return ListenableWorker.Result.success();
        if (!SubscriptionManager.getInstance().isActive()) return ListenableWorker.Result.success();

        final long currentTimestamp = System.currentTimeMillis();
        try {
            new StringBuilder().append("onHandleIntent: Do backup now: ").append(doBackupNow);
            long lastUploadTimestamp = AppUtils.lastSyncUploadTime;
            new StringBuilder().append("currentTimestamp: ").append(currentTimestamp).append(" | lastUploadTimestamp: ").append(lastUploadTimestamp);
            if (!doBackupNow) {
                // scheduled runs skip the backup within 12 hours of a successful sync
                long hoursDiff24Hourss = 12 * DateUtils.HOUR_IN_MILLIS;
                // For example, an upload at 08:00 and a scheduled run at 18:00 give 10 hours,
                // which is under 12; if the last sync succeeded, only the sync time is recorded
                // and nothing is uploaded.
                if (((currentTimestamp - lastUploadTimestamp) < hoursDiff24Hourss) && AppUtils.lastSyncSucceeded) {
                    // isUpload is false, so LSST and LSS are written but the upload time and
                    // fingerprint stay as they were.
                    updatePreferences(context, "", null, false, currentTimestamp, true, doBackupNow);
                    return ListenableWorker.Result.success();
                }
            } else {
                statusEvents.postValue(new SyncStatus(SyncState.STARTED, ""));
            }

            // Manual runs skip the primary-device check and always go ahead.
            boolean isPrimaryDevice = true;
            if (!doBackupNow) {
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                // Despite its name, this holds yesterday's date, because the calendar was moved
                // back one day before the conversion.
                final int today = AppUtils.dateToInt(calendar.getTime());

                Realm realm = Realm.getDefaultInstance();
                isPrimaryDevice = RealmController.getInstance().isSyncRequired(realm, today);
                realm.close();
            }
            // A non-primary device records a successful sync without uploading, and it also posts
            // a message on scheduled runs.
            if (!isPrimaryDevice) {
                statusEvents.postValue(new SyncStatus(SyncState.STARTED, "This device is not your Primary Device."));
                updatePreferences(context, "", null, false, currentTimestamp, true, doBackupNow);
                return ListenableWorker.Result.success();
            }

            backupRunning.set(true);
            // backupDatabase returns false only when the encrypted copy is missing after writing;
            // a failed upload still returns true and is recorded as LSS false.
            boolean updated = backupDatabase(context, currentTimestamp, doBackupNow);

            if (!updated) {
                backupRunning.set(false);
                return ListenableWorker.Result.failure();
            }

            // For manual runs, observers see FINISHED from updatePreferences first and then
            // UPTO_DATE, unless postValue merges the two.
            if (doBackupNow) {
                statusEvents.postValue(new SyncStatus(SyncState.UPTO_DATE, ""));
            }
            backupRunning.set(false);
            return ListenableWorker.Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            new StringBuilder().append("onHandleIntent: Error ").append(e.getMessage());
            updatePreferences(context, "", null, false, currentTimestamp, false, doBackupNow);
            backupRunning.set(false);
            return ListenableWorker.Result.failure();
        }
    }

    public static void runSyncAsync(final Context applicationContext, final boolean doBackup) {
        // Queued on AsyncTask's shared serial executor, so the caller returns at once and the
        // Result is dropped.
        AsyncTask.execute(() -> runSync(applicationContext, doBackup));
    }

    public static synchronized boolean backupDatabase(Context context, long currentTimestamp, boolean doBackupNow) throws LanbeMexException {
        // The stored fingerprint is the hash of the live database at its last successful upload,
        // set through updatePreferences from mainFileHash.
        String xFileMD5Hash = AppUtils.storedFingerprint;
        String filePath = context.getFilesDir().getAbsolutePath() + File.separator + "mDocAssistDB.realm";
        File inFile = new File(filePath);
        final String mainFileHash = AppUtils.hashFileMd5(inFile);
        new StringBuilder().append("xFileMD5Hash: ").append(xFileMD5Hash).append(" | mainFileHash: ").append(mainFileHash);
        // If the database hasn't changed since the last upload, the run is recorded as successful
        // with no copy and no network call.
        if (xFileMD5Hash.equals(mainFileHash)) {
            statusEvents.postValue(new SyncStatus(SyncState.STARTED, context.getString(R.string.msg_backup_upto_date)));
            updatePreferences(context, "", null, false, currentTimestamp, true, doBackupNow);
            return true;
        }


        String filePathX = context.getFilesDir().getAbsolutePath() + File.separator + "xfile.lanbemex.realm";
        File outFile = new File(filePathX);
        // A leftover copy from an earlier run is removed, because Realm's writeEncryptedCopyTo
        // refuses to write over an existing file.
        if (outFile.exists()) {
            outFile.delete();
        }
        Realm realm = Realm.getDefaultInstance();
        String realmFileName = realm.getConfiguration().getRealmFileName();
        // An unexpected file name is logged and posted, but the run is recorded as successful and
        // true is returned, so handleSync does not report failure.
        if (!realmFileName.equalsIgnoreCase("mDocAssistDB.realm")) {
            String msg = String.format("Realm file name [%s] is not default", realmFileName);
            Log.e("SyncJobService", "startDBBackup:", new Exception(msg));
            realm.close();
            statusEvents.postValue(new SyncStatus(SyncState.STARTED, msg));
            updatePreferences(context, "", null, false, currentTimestamp, true, doBackupNow);
            return true;
        }
        // write an encrypted copy of the database, then check that it opens with the same key
        byte[] buff = AppUtils.buildSecretBytes();
        // The second instance shares the configuration; both are closed in the finally block even
        // if writing the copy throws.
        Realm copyRealm = Realm.getInstance(realm.getConfiguration());
        try {
            copyRealm.writeEncryptedCopyTo(outFile, buff);
        } finally {
            copyRealm.close();
            realm.close();
        }
        new StringBuilder().append("Size of uploadFile: ").append(outFile.length());
        if (outFile.exists()) {
            // The builder's default directory is the app's files directory, so this name resolves
            // to the same file as outFile, opened with the same key buff.
            RealmConfiguration realmConfiguration1 = new RealmConfiguration.Builder()
                    .name("xfile.lanbemex.realm")
                    .schemaVersion(42)
                    .encryptionKey(buff)
                    .allowWritesOnUiThread(true)
                    .allowQueriesOnUiThread(true)
                    .build();

            Realm realm1 = Realm.getInstance(realmConfiguration1);
            // Opening the copy and reading a Doctor confirms it is readable with buff before
            // upload; any exception here reaches handleSync's catch.
            Doctor doctor = realm1.where(Doctor.class).findFirst();
            new StringBuilder().append("Doctor Info : ").append(doctor.getTitledDisplayName());
            realm1.close();

            // The hash sent to the server is the hash of the encrypted copy, while mainFileHash,
            // the hash of the live file, is what gets stored locally.
            boolean dbFileUploadedSuccessfully = uploadDbBackup(context, outFile, AppUtils.hashFileMd5(outFile));
            new StringBuilder().append("run: dbFileUploadedSuccessfully: ").append(dbFileUploadedSuccessfully);
            // On success this stores mainFileHash and the upload time; on failure it records only
            // LSS false. Either way the copy is deleted and true is returned.
            updatePreferences(context, mainFileHash, outFile, dbFileUploadedSuccessfully, currentTimestamp, dbFileUploadedSuccessfully, doBackupNow);
            return true;
        }
        // Reached only when no copy file exists after writing.
        updatePreferences(context, "", null, false, currentTimestamp, false, doBackupNow);
        return false;
    }

    /**
     * LSST and LSS are written on every call, while LSUT and SFH are written only when isUpload is
     * true. Example: after a failed upload LSS is false and LSUT keeps its old value, so the next
     * scheduled run fails the lastSyncSucceeded test at the 12-hour gate and tries again.
     */
    public static synchronized void updatePreferences(Context context, String xFileMD5Hash,
                                                      File outFile, boolean isUpload, long currentTimestamp, boolean isSyncOperationSuccessful, boolean doBackupNow) {
        new StringBuilder().append("updateApplicationPreferences => xFileMD5Hash : ").append(xFileMD5Hash).append(" | currentTimestamp: ").append(currentTimestamp).append(" | isSyncOperationSuccessful: ").append(isSyncOperationSuccessful);
        SharedPreferences sharedPreferences = context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("LSST", currentTimestamp);
        editor.putBoolean("LSS", isSyncOperationSuccessful);
        if (isUpload) {
            editor.putLong("LSUT", currentTimestamp);
            AppUtils.lastSyncUploadTime = currentTimestamp;
            editor.putString("SFH", xFileMD5Hash);
            AppUtils.storedFingerprint = xFileMD5Hash;
        }
        // commit writes synchronously; the AppUtils fields below mirror the stored values so later
        // checks in this class read them from memory.
        editor.commit();
        AppUtils.lastSyncSucceeded = isSyncOperationSuccessful;
        AppUtils.lastServerSyncTime = currentTimestamp;
        // Removes the encrypted copy once its result has been recorded.
        if (outFile != null && outFile.exists()) {
            outFile.delete();
        }
        // Only manual runs post FINISHED; scheduled runs post progress text but never a final
        // state.
        if (doBackupNow) {
            statusEvents.postValue(new SyncStatus(SyncState.FINISHED, ""));
        }
    }

    /**
     * Not synchronized itself, but its only caller here, uploadDbBackup, is, so uploads from this
     * class don't overlap.
     */
    public static Boolean uploadFile(final String signedURL, File file, String hashStr, String fileType) throws LanbeMexException {
        try {
            new StringBuilder().append("uploadFile: FileExists: ").append(file.exists());
            ApiInterface apiInterface = ApiClient.getClient().create(in.lanbemex.android.rest.ApiInterface.class);
            RequestBody requestFile = RequestBody.create(MediaType.parse("multipart"), file);
            new StringBuilder().append("uploadFile: requestFile contentLength: ").append(requestFile.contentLength());
            Response<Void> response = apiInterface.uploadDB(signedURL, hashStr, fileType, requestFile).execute();
            // Only status 200 counts as success; any other code, including other 2xx codes, posts
            // "Server Error. (3)" and returns false.
            if (response.code() == 200) {
                statusEvents.postValue(new SyncStatus(SyncState.STARTED, "DB File uploaded successfully."));
                return true;
            } else {
                statusEvents.postValue(new SyncStatus(SyncState.STARTED, "File upload failed, Server Error. (3)"));
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            statusEvents.postValue(new SyncStatus(SyncState.STARTED, "File upload failed, Please check your internet connection. (2)"));
            new StringBuilder().append("uploadFile: Error Message - ").append(e.getMessage());
            throw new LanbeMexException(e.getMessage());
        }
    }

    @Override
    public ListenableWorker.Result doWork() {
        // Scheduled requests carry no input data, so backupNow defaults to false and the
        // scheduled-run checks apply.
        boolean backupNow = getInputData().getBoolean("backupNow", false);
        return handleSync(getApplicationContext(), backupNow);
    }

    @Override
    public void onStopped() {

    }

    /**
     * Pairs a state with a message for statusEvents; most posts use STARTED, including error text,
     * and the message carries the detail.
     */
    public static class SyncStatus {
        public SyncState state = SyncState.STARTED;
        public String message = "";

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

        /**
         * STARTED marks progress or error text, FINISHED comes from updatePreferences on manual
         * runs, and UPTO_DATE comes from handleSync after a manual run whose backupDatabase
         * returned true.
         */
        public enum SyncState {
            UPTO_DATE, STARTED, FINISHED
        }
    }
}
