/*
 * Restores a doctor's patient documents from Google Drive when AppUtils marks a restore as
 * required. With an access token, it queries Realm for reminders whose documents need restoring.
 * For each one it downloads the Drive resource to a temporary file, copies it through FileManager
 * to the document's file name, deletes the temporary copy and marks the reminder restored.
 * Progress goes to a static LiveData and a notification; failed documents count as done, and a
 * "Google Drive Not Authorised" failure clears the stored authorization flag.
 */
package in.lanbemex.android.service;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import androidx.core.app.NotificationCompat;

import app.clinic2.FileManager;

import app.clinic3.Reminder;

import in.lanbemex.android.GoogleAuthActivity;
import in.lanbemex.android.helper.LanbeMexException;

import io.realm.Realm;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import app.util.AppUtils;

import com.tejpratapsingh.googledriverest.api.GDApiManager;

import com.tejpratapsingh.googledriverest.modal.GDAuthResponse;

import app.data.RealmController;


public class PatientDocumentRestoreService extends IntentService {

    public static final String TAG = PatientDocumentRestoreService.class.getSimpleName();
    /**
     * Holds the latest (total, done) pair; it is posted from the worker thread with postValue.
     */
    public static MutableLiveData<RestoreProgress> progressData = new MutableLiveData<>();

    public PatientDocumentRestoreService() {
        super(TAG);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        restoreDocuments();
    }

    public final synchronized void restoreDocuments() {

        if (!AppUtils.isDoctor()) {
            this.stopSelf();
            return;
        }

        if (!AppUtils.documentRestoreRequired) {
            this.stopSelf();
            return;
        }

        try {

            // A null token ends the run before Realm is opened.
            GDAuthResponse accessToken = GoogleAuthActivity.getGoogleAccessToken(this.getApplicationContext());
            if (null == accessToken) {
                this.stopSelf();
                return;
            }

            Realm realm = Realm.getDefaultInstance();

            List<Reminder> restorePatientDocumentJobs = RealmController.getInstance().getRestorableDocuments(realm);
            int total = restorePatientDocumentJobs.size();
            int done = 0;
            Log.i(TAG, "onHandleIntent: restorePatientDocumentJobs.size: " + total);

            // With nothing to restore, realm is closed and the service stops without posting
            // progress or a notification.
            if (restorePatientDocumentJobs.isEmpty()) {
                realm.close();
                this.stopSelf();
                return;
            }

            // The initial (total, 0) post lets observers show the count before the first download
            // finishes.
            progressData.postValue(new RestoreProgress(total, done));
            // Starts null; each builder returned by showProgressNotification is kept and passed
            // back in on the next call.
            NotificationCompat.Builder notificationBuilder = null;
            AppUtils.NotificationChannelType notificationChannelType = AppUtils.NotificationChannelType.DOWNLOAD;

            for (Reminder reminder: restorePatientDocumentJobs) {
                try {

                    String fileUrl = reminder.getSchedule().getGoogleResourceId();
                    Log.i(TAG, "onHandleIntent: Downloading Google Drive googleDriveResourceId: " + fileUrl);
                    // getName strips directories from the stored file name, so the temporary
                    // download is named by the last component only: "docs/scan.pdf" becomes
                    // "scan.pdf".
                    java.io.File tmpFile = GDApiManager.getInstance().downloadFile(this.getApplicationContext(), accessToken, fileUrl, new java.io.File(reminder.getSchedule().getFileName()).getName());
                    InputStream inputStream = new FileInputStream(tmpFile);

                    // save file at the document's file path
                    java.io.File savedFile = FileManager.getInstance().saveFile(this.getApplicationContext(), inputStream, reminder.getSchedule().getFileName(), true, false);

                    // The temporary copy is deleted only after saveFile returns; if saveFile
                    // throws, the catch runs and the temporary file remains.
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }

                    // Marking comes after the save, so a document whose download or save throws
                    // stays in the restorable set.
                    RealmController.getInstance().markRestoreComplete(realm, reminder);
                    // progress counts every processed document, failed ones included
                    int current = done + 1;
                    progressData.postValue(new RestoreProgress(total, current));

                    // With a total of 3, the second document shows "Downloading 2 of 3 files". The
                    // third, where current equals total, shows "Restore completed" and "3 files
                    // downloaded".
                    if (total > current) {
                        // show restore progress message in the notification
                        notificationBuilder = AppUtils.showProgressNotification(
                                this.getApplicationContext(),
                                notificationBuilder,
                                notificationChannelType,
                                "Restore in progress",
                                "Downloading " +
                                        current +
                                        " of " +
                                        total +
                                        " files",
                                total,
                                current
                        );
                    } else {
                        // show restore complete message in the notification
                        notificationBuilder = AppUtils.showProgressNotification(
                                this.getApplicationContext(),
                                notificationBuilder,
                                notificationChannelType,
                                "Restore completed",
                                total +
                                        " files downloaded",
                                total,
                                current
                        );
                    }

                    Log.i(TAG, "Saved File: " + savedFile.getPath());

                } catch (Exception e) {
                    e.printStackTrace();
                    int current = done + 1;
                    progressData.postValue(new RestoreProgress(total, current));
                    // On failure the notification changes only when this was the last document, so
                    // the completion message still appears.
                    if (total <= current) {
                        notificationBuilder = AppUtils.showProgressNotification(
                                this.getApplicationContext(),
                                notificationBuilder,
                                notificationChannelType,
                                "Restore completed",
                                total +
                                        " files downloaded",
                                total,
                                current
                        );
                    }
                    // Only this exact message, ignoring case, clears both the stored flag and its
                    // static copy. apply writes asynchronously while the static field changes at
                    // once. The loop still continues with the next document.
                    if ("Google Drive Not Authorised".equalsIgnoreCase(e.getMessage())) {

                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).edit();
                        editor.putBoolean("googleDriveAuthorized", false);
                        AppUtils.googleDriveAuthorized = false;
                        editor.apply();

                    }
                }

                // Incremented for every document, whether it succeeded or failed.
                done += 1;

            } // end of for-each loop

            // The only earlier close is in the empty-list branch, which returns, so realm is
            // normally still open here.
            if (!realm.isClosed()) {
                realm.close();
            }

        } catch (LanbeMexException e) {
            // Only LanbeMexException is caught at this level; other exceptions outside the
            // per-document handler are not caught by this method.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        this.stopSelf();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy: called");
        super.onDestroy();
    }

    /**
     * Immutable-by-convention pair of the total count and the number of documents processed so
     * far.
     */
    public static class RestoreProgress {

        public int total;
        public int getTotal() {
            return this.total;
        }

        public int done;
        public int getDone () {
            return this.done;
        }

        public RestoreProgress (int total, int done) {
            super();
            this.total = total;
            this.done = done;

        }
    }
}
