/*
 * Restores document thumbnails from Google Drive for a doctor, using each reminder's thumbnail
 * resource ID. It follows the same per-item steps as the document restore: download to a temporary
 * file, save through FileManager, delete the temporary copy, mark the reminder. It saves under the
 * document's file name plus "-thumb.jpeg" and reports no progress. Per-item failures are logged
 * and the loop goes on, with a "Google Drive Not Authorised" failure clearing the stored
 * authorization flag.
 */
package in.lanbemex.android.service;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import app.clinic2.FileManager;

import app.clinic3.Reminder;

import in.lanbemex.android.GoogleAuthActivity;
import in.lanbemex.android.helper.LanbeMexException;

import io.realm.RealmResults;
import io.realm.Realm;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import app.util.AppUtils;

import com.tejpratapsingh.googledriverest.api.GDApiManager;

import com.tejpratapsingh.googledriverest.modal.GDAuthResponse;

import app.data.RealmController;


public class PatientDocumentThumbRestoreService extends IntentService {

    public static final String TAG = PatientDocumentThumbRestoreService.class.getSimpleName();

    public PatientDocumentThumbRestoreService() {
        super(TAG);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        restoreThumbnails();
    }

    public final synchronized void restoreThumbnails() {

        if (!AppUtils.isDoctor()) {
            this.stopSelf();
            return;
        }

        // Declared outside the loop so the catch block can log the reminder that failed.
        GDAuthResponse accessToken;
        Reminder reminder;
        InputStream inputStream;
        java.io.File tmpFile;
        java.io.File savedFile;

        // Opened before the try so the finally closes it on every path, including the null-token
        // return.
        Realm realm = Realm.getDefaultInstance();

        try {

            accessToken = GoogleAuthActivity.getGoogleAccessToken(this.getApplicationContext());
            if (null == accessToken) {
                this.stopSelf();
                return;
            }

            RealmResults<Reminder> restorePatientDocumentJobs = RealmController.getInstance().getThumbRestorableDocuments(realm);
            Log.i(TAG, "onHandleIntent: restorePatientDocumentJobs.size: " + restorePatientDocumentJobs.size());

            for (Reminder reminder1: restorePatientDocumentJobs) {
                reminder = reminder1;
                try {

                    String fileUrl = reminder.getSchedule().getThumbGoogleResourceId();
                    Log.i(TAG, "onHandleIntent: Downloading Google Drive Id: Thumb: " + fileUrl);
                    // The thumbnail name is the document's file name plus "-thumb.jpeg", reduced
                    // to the last path component for the temporary file ("docs/scan.pdf" becomes
                    // "scan.pdf-thumb.jpeg") but saved under the full name.
                    tmpFile = GDApiManager.getInstance().downloadFile(this.getApplicationContext(), accessToken, fileUrl, new java.io.File(reminder.getSchedule().getFileName() + "-thumb.jpeg").getName());
                    inputStream = new FileInputStream(tmpFile);

                    // save the thumbnail next to the document's file path
                    savedFile = FileManager.getInstance().saveFile(this.getApplicationContext(), inputStream, reminder.getSchedule().getFileName() + "-thumb.jpeg", true, false);

                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }

                    // Marked only after the save succeeds, so any failure leaves the reminder for
                    // the next run.
                    RealmController.getInstance().markThumbRestoreComplete(realm, reminder);

                    Log.i(TAG, "Saved File: Thumb" + savedFile.getPath());

                } catch (Exception e) {
                    // Logs the document type, and the thumbnail file name when a thumbnail
                    // resource ID exists; the loop then moves to the next reminder.
                    Log.i(TAG, "startDocumentThumbRestore: failed " + reminder.getSchedule().getDocumentTypeEnum().name());
                    if (null != reminder.getSchedule().getThumbGoogleResourceId()) {
                        Log.i(TAG, "startDocumentThumbRestore: failed " + reminder.getSchedule().getFileName() + "-thumb.jpeg");
                    }
                    // Clears the stored flag and its static copy on this exact message, ignoring
                    // case; apply writes asynchronously and later thumbnails are still attempted.
                    if ("Google Drive Not Authorised".equalsIgnoreCase(e.getMessage())) {
                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).edit();
                        editor.putBoolean("googleDriveAuthorized", false);
                        AppUtils.googleDriveAuthorized = false;
                        editor.apply();
                    }
                    e.printStackTrace();
                }

            }

        } catch (LanbeMexException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            // The isClosed check avoids a second close.
            if (!realm.isClosed()) {
                realm.close();
            }
        }

        this.stopSelf();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy: called");
        super.onDestroy();
    }

}
