/*
 * Runs a two-way sync between the local Realm database and Firestore, either as periodic
 * WorkManager work or on demand from app code. The sync entry points, doWork included, call
 * SyncRunner.runSync. That method checks its preconditions and prepares local records. It then
 * compares the largest app version stored for the doctor against 119 and downloads each collection
 * from its own stored SyncState time. It uploads rows flagged as changed only when local changes
 * are pending. One Realm instance opened in runSync is passed to every download and upload helper
 * and closed by runSync. Progress, skips and errors reach observers as SyncEvent values posted to
 * the shared statusLog LiveData.
 */
package in.lanbemex.android.firebase;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.auth.FirebaseAuth;

import app.clinic3.AdviceTemplate;
import app.clinic3.CalendarEvent;
import app.clinic3.Clinic;
import app.clinic3.ConsultationTemplate;
import app.clinic3.Doctor;
import app.clinic3.Document;
import app.clinic3.FitnessCertificate;
import app.clinic3.InvestigationTemplate;
import app.clinic3.Invoice;
import app.clinic3.MedicalCertificate;
import app.clinic3.Patient;
import app.clinic3.ServiceCharge;
import app.clinic3.SyncState;
import app.clinic3.Visit;

import app.clinic2.NetworkUtils;
import app.data.RealmController;
import app.util.AppUtils;
import app.util.SubscriptionManager;

import in.lanbemex.android.R;
import in.lanbemex.android.exception.PatientNotFoundException;
import in.lanbemex.android.helper.LanbeMexException;
import in.lanbemex.android.service.PatientDocumentThumbRestoreService;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import tracker.CacheTracker;

/**
 * WorkManager worker whose doWork and static helpers all delegate to the one SyncRunner returned
 * by getInstance. Scheduled and manual syncs therefore share the same lock, the same syncRunning
 * flag and the same status stream.
 */
public class SyncFirestoreJobService extends Worker {

    /**
     * Set to true just before the download and upload phase, and cleared on both the success path
     * and the failure path of runSync. While it is true, runSync returns success at once and posts
     * a FINISHED "already running" event. The early precondition exits never touch it. Being
     * public and static, it is a single flag for the whole process.
     */
    public static AtomicBoolean syncRunning = new AtomicBoolean();

    /**
     * WorkManager creates the worker through this two-argument constructor, so it must keep this
     * signature for scheduled runs to start.
     */
    public SyncFirestoreJobService(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Runs the whole sync on the calling thread and drops the Result. The caller blocks until
     * runSync returns, and if another run holds the SyncRunner lock it waits for that run first.
     */
    public static void runSyncNow(Context context) {
        SyncRunner.getInstance().runSync(context);
    }

    public static void schedulePeriodicSync(Context context) {

        // No battery requirement is set, but WorkManager starts the work only while a network is
        // connected. runSync still checks connectivity itself, which also covers the manual entry
        // points that do not pass through WorkManager.
        androidx.work.Constraints constraints = new androidx.work.Constraints.Builder()
                .setRequiresBatteryNotLow(false)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Fifteen minutes is the smallest repeat interval WorkManager accepts for periodic work.
        // The tag and the unique name are both the simple class name, so either can be used to
        // find or cancel this work.
        PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(SyncFirestoreJobService.class, 15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .addTag(SyncFirestoreJobService.class.getSimpleName())
                .build();

        // KEEP leaves an already enqueued unique work with this name untouched, so calling this on
        // every app start neither duplicates the work nor resets its timing.
        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(SyncFirestoreJobService.class.getSimpleName(), ExistingPeriodicWorkPolicy.KEEP, work);

    }

    /**
     * Fire-and-forget form: the sync runs on an AsyncTask background executor and its Result is
     * lost. Callers learn the outcome only by observing statusLog.
     */
    public static void runSyncAsync(Context context) {
        AsyncTask.execute(() -> runSyncNow(context));
    }

    /**
     * Same blocking call as runSyncNow, but the success or retry Result is handed back to the
     * caller.
     */
    public static ListenableWorker.Result syncNow(Context context) {
        return SyncRunner.getInstance().runSync(context);
    }

    /**
     * WorkManager calls this on a background thread. A retry result from runSync makes WorkManager
     * run it again with backoff. Every skip reason returns success, so a skipped run just waits
     * for the next period.
     */
    @Override
    public ListenableWorker.Result doWork() {
        return SyncRunner.getInstance().runSync(getApplicationContext());
    }

    /**
     * Holds the sync pipeline and its helpers. runSync is synchronized on the single instance
     * handed out by getInstance, so two callers on different threads run one after the other and
     * never interleave on Realm or Firestore.
     */
    public static class SyncRunner {
        /**
         * Observers receive progress messages, stack traces and the final outcome through this
         * LiveData. postValue hands values to the main thread. If several values are posted before
         * the main thread handles them, observers see only the latest, so intermediate STARTED
         * messages can be missed.
         */
        public static MutableLiveData<SyncEvent> statusLog = new MutableLiveData<>();
        public static SyncRunner instance = null;

        /**
         * Lazy singleton. The class-level lock makes sure only one SyncRunner is ever created,
         * even when several threads ask at the same moment.
         */
        public static synchronized SyncRunner getInstance() {

            if (instance == null) {
                instance = new SyncRunner();
            }
            return instance;
        }

        /**
         * starts the Firestore Sync process.
         *
         * @return the result of the work
         */
        public synchronized ListenableWorker.Result runSync(Context context) {

            // This check comes before any Realm, network or Firebase work, so a refused request
            // changes nothing. The caller still receives success, which keeps WorkManager from
            // scheduling a retry for it.
            if (syncRunning.get()) {
                Log.e("FirestoreOperations", "startFirestoreSync x: already running");

                statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.FINISHED, "already running"));

                return ListenableWorker.Result.success();

            } else {
                Log.i("FirestoreOperations", "startFirestoreSync x: starting: " + System.currentTimeMillis());
            }

            // Runs before any of the static AppUtils flags below are read.
            AppUtils.loadPreferences(context);

            new StringBuilder().append("startFirestoreSync: Firestore Enabled: ").append(SubscriptionManager.getInstance().isFirestoreEnabled());

            // Precondition chain: each failed check posts one FINISHED event naming its reason and
            // returns success. None of them counts as a failure, triggers a WorkManager retry, or
            // touches syncRunning. A disabled Firestore subscription, no login, no connection,
            // missing Drive authorization and a missing Firebase user all end the run here.
            if (!SubscriptionManager.getInstance().isFirestoreEnabled()) {
                statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.FINISHED, "Firestore Disabled."));
                return ListenableWorker.Result.success();
            }


            if (!AppUtils.loggedIn) {
                statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.FINISHED, "NOT Logged In"));
                return ListenableWorker.Result.success();
            }


            if (!NetworkUtils.isConnected()) {
                statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.FINISHED, "Phone is not connected to Internet, closing sync."));
                return ListenableWorker.Result.success();
            }


            if (!AppUtils.googleDriveAuthorized) {
                statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.FINISHED, "Utilities.IS_GOOGLE_DRIVE_AUTHORIZED == false"));
                return ListenableWorker.Result.success();
            }


            // A signed-in Firebase user is required for every run. Its uid is used below only when
            // the local doctor record has no Firebase uid yet.
            FirebaseUser currentFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            if (currentFirebaseUser == null) {
                statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.FINISHED, "currentFirebaseUser == null"));
                return ListenableWorker.Result.success();
            }

            // This Realm instance is passed to every helper below and must be closed on each exit
            // path. Realm instances belong to the thread that opened them, so all helpers have to
            // run on this same thread.
            Realm realm = Realm.getDefaultInstance();
            Doctor settings = RealmController.getInstance().getDoctor(realm);

            // Without a local doctor record there is nothing to sync. The Realm is closed before
            // returning, as on every later early exit.
            if (settings == null) {
                statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.FINISHED, "DOCTOR is not present in Realm"));
                realm.close();
                return ListenableWorker.Result.success();
            }

            // A doctor record without a Firebase uid is bound to the signed-in user here. A
            // receptionist ends the run instead. For any other role, the current user's uid is
            // written in a single transaction, with syncSuppressed raised only around the setter
            // call.
            if (settings.getFirebaseUId() == null) {

                if (AppUtils.isReceptionist()) {
                    statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.FINISHED, "DOCTOR Restored DB does NOT have his doctorId attached."));
                    realm.close();
                    return ListenableWorker.Result.success();
                }

                realm.beginTransaction();
                settings.syncSuppressed = true;
                settings.setFirebaseUId(currentFirebaseUser.getUid());
                settings.syncSuppressed = false;
                realm.commitTransaction();
            }

            // From here on the stored uid of the local doctor, not the signed-in user's uid,
            // identifies the remote data for every download, the version check and device
            // registration.
            String firestoreDoctorId = settings.getFirebaseUId();

            // Reached only if the doctor still has no Firebase uid after the binding step above.
            // Crashlytics receives the signed-in uid and a "Not Found" marker as custom keys, then
            // a non-fatal exception. The run still ends with success.
            if (firestoreDoctorId == null) {

                FirebaseCrashlytics.getInstance().setCustomKey("doctorId", currentFirebaseUser.getUid());
                FirebaseCrashlytics.getInstance().setCustomKey("realmDoctorId", "Not Found");
                FirebaseCrashlytics.getInstance().recordException(new LanbeMexException("DOCTOR does not have firestoreUid Attached."));

                statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.FINISHED, "DOCTOR does not have firestoreUid Attached."));

                realm.close();
                return ListenableWorker.Result.success();
            }


            // A synced-record count above FirestoreManager.MAX_PATIENT_COUNT_FOR_SETUP ends the
            // run with success. A count exactly equal to the limit still continues.
            long totalCount = FirestoreManager.getInstance().countSyncedRecords(realm);

            if (totalCount > FirestoreManager.MAX_PATIENT_COUNT_FOR_SETUP) {

                statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.FINISHED, "totalCount > LanbeMexFirestoreManager.MAX_PATIENT_COUNT_FOR_SETUP"));

                realm.close();
                return ListenableWorker.Result.success();
            }


            // Background gate: a run continues if the app is in the foreground, or caller id was
            // used recently, or local changes are waiting to upload. It stops only when all three
            // are false. For example, a background run with no recent caller-id use but one
            // pending local edit still continues.
            if (!AppUtils.isAppInForeground(context)) {
                if (!AppUtils.isCallerIdUsedRecently(context)) {

                    if (!FirestoreManager.getInstance().hasUnsyncedLocalChanges(realm)) {

                        Log.w("FirestoreOperations", "startFirestoreSync: ", new Exception("Firestore Sync called from background, caller id NOT used recently"));

                        statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.FINISHED, "Called from background, caller id NOT used recently, no local changes."));


                        if (!realm.isClosed()) {
                            realm.close();
                        }

                        return ListenableWorker.Result.success();

                    } else {
                        Log.i("FirestoreOperations", "startFirestoreSync: [isCalledIdUsedRecently=false] Firestore Sync called from background, HAVE local data to upload, Sync Will CONTINUE");
                    }
                }

                Log.i("FirestoreOperations", "startFirestoreSync: Firestore Sync called from background, HAVE local data to upload, Sync Will CONTINUE");
            }

            Log.i("FirestoreOperations", "startFirestoreSync: Firestore Sync Will continue, app is not in background.");

            // From this point the flag stays true until one of the two end paths clears it. The
            // STARTED event with an empty message is the first progress event of a real run.
            syncRunning.set(true);

            statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, ""));


            try {

                // Setup phase: lastUpdated is reset, and records are prepared only if
                // isReadyForSync reports they are not ready. Then saveAll runs. A false result
                // from preparation throws, which goes to the outer catch and returns retry.
                FirestoreManager.getInstance().resetLastUpdated();

                boolean allReady = FirestoreManager.getInstance().isReadyForSync(realm);

                if (!allReady) {
                    boolean preparedForSync = FirestoreManager.getInstance().prepareAllForFirestore(realm);
                    if (!preparedForSync) {

                        throw new LanbeMexException("startFirestoreSync: realm having issue preparing for firestore");
                    }
                }

                FirestoreManager.getInstance().saveAll(realm);


                // Version gate, run after saveAll: the largest app version stored for this doctor
                // id is compared with the literal 119, which the messages call Current. For
                // example, 120 shows an update notification and throws, so nothing is downloaded
                // or uploaded and runSync returns retry. A value of 119 or lower continues.
                long largestAppVersion = FirestoreManager.getInstance().getLargestAppVersion(firestoreDoctorId);

                statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, String.format(Locale.getDefault(), "checkAppVersion: largestAppVersion: [%d], Current [%d]", largestAppVersion, 119)));


                new StringBuilder().append("checkAppVersion: largestAppVersion: ").append(largestAppVersion);

                if (largestAppVersion > 119) {

                    String notificationTitle = context.getString(R.string.text_update_to_latest);

                    String notificationMessage = String.format(Locale.getDefault(), context.getString(R.string.text_update_to_latest_msg), largestAppVersion, 119);

                    AppUtils.showCustomNotification(context, notificationTitle, notificationMessage, AppUtils.NotificationChannelType.APP_UPDATE_AVAILABLE);

                    throw new Exception(String.format(Locale.getDefault(), "Update App to latest version from Play Store.\n\nFound [%d], Current [%d]", largestAppVersion, 119));
                }


                try {
                    // Device ids are fetched before downloading. A LanbeMexException is logged and
                    // rethrown, so it fails the whole sync.
                    ArrayList<String> activeDevices = FirestoreManager.getInstance().downloadActiveDoctorDevices(realm, firestoreDoctorId);

                    new StringBuilder().append("startFirestoreSync: activeDevices: ").append(activeDevices.size());
                    for (String activeDevice : activeDevices) {
                        new StringBuilder().append("startFirestoreSync: activeDevice: ").append(activeDevice);
                    }
                } catch (LanbeMexException e) {
                    e.printStackTrace();
                    throw e;
                }


                statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, "Completed Realm Firebase preparation"));


                // Building this marker event sets SyncEvent.startTime, so that time records the
                // start of the download phase.
                statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, "SYNC_STARTED_WITH_UPLOAD"));


                // Downloads run in a fixed order, doctor first and appointments last, each from
                // its own SyncState time. Every download finishes before any upload starts. Any
                // exception skips the remaining downloads, all uploads and device registration,
                // and sends the run to the outer catch.
                downloadDoctor(realm, firestoreDoctorId);
                statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, "Downloaded Updated Doctor data"));


                downloadClinics(realm, firestoreDoctorId);
                statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, "Downloaded Updated Clinic data"));


                downloadMyServices(realm, firestoreDoctorId);
                statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, "Downloaded Updated My Services data"));


                downloadPatients(realm, firestoreDoctorId);
                statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, "Downloaded Updated Patients data"));


                downloadPatientPayments(realm, firestoreDoctorId);
                statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, "Downloaded Updated Patient Payments"));


                downloadPatientVisits(realm, firestoreDoctorId);
                statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, "Downloaded Updated Patient Visits"));


                downloadMedicalCertificates(realm, firestoreDoctorId);
                statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, "Downloaded Updated medical certificates"));


                downloadFitnessCertificates(realm, firestoreDoctorId);
                statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, "Downloaded Updated fitness certificates"));


                downloadPrescriptionTemplates(realm, firestoreDoctorId);
                statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, "Downloaded Updated Rx Templates"));


                downloadAdviceTemplates(realm, firestoreDoctorId);
                statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, "Downloaded Updated Advice Templates"));


                downloadInvestigationTemplates(realm, firestoreDoctorId);
                statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, "Downloaded Updated Investigation Templates"));


                downloadPatientDocuments(realm, firestoreDoctorId);
                statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, "Downloaded Updated Patient Documents"));

                downloadAppointments(realm, firestoreDoctorId);
                statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, "Downloaded Updated Appointments"));


                // Uploads and device registration happen only when local changes are pending.
                // Otherwise the run finishes after the downloads, and syncDoctorDevice is not
                // called at all.
                if (FirestoreManager.getInstance().hasUnsyncedLocalChanges(realm)) {
                    try {

                        // Uploads follow the same collection order as the downloads. The first
                        // exception stops the remaining uploads, and this catch only prints it and
                        // rethrows it.
                        uploadDoctor(realm);
                        statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, "Uploaded Updated Doctor"));


                        uploadClinics(realm);
                        statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, "Uploaded Updated Clinic"));


                        uploadMyServices(realm);
                        statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, "Uploaded Updated My Services"));


                        uploadPatients(realm);
                        statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, "Uploaded Updated Patient"));


                        uploadPatientPayments(realm);
                        statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, "Uploaded Updated Payments"));


                        uploadPatientVisits(realm);
                        statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, "Uploaded Updated Visits"));


                        uploadMedicalCertificates(realm);
                        statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, "Uploaded Updated medical certificates"));


                        uploadFitnessCertificates(realm);
                        statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, "Uploaded Updated fitness certificates"));


                        uploadPrescriptionTemplates(realm);
                        statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, "Uploaded Updated Rx Templates"));


                        uploadAdviceTemplates(realm);
                        statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, "Uploaded Updated Advice Templates"));


                        uploadInvestigationTemplates(realm);
                        statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, "Uploaded Updated Investigation Templates"));


                        uploadPatientDocuments(realm);
                        statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, "Uploaded Updated Patient Documents"));

                        uploadAppointments(realm);
                        statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, "Uploaded Updated Appointments"));


                        // Built only after every upload step has succeeded, or on the
                        // no-local-changes branch below. Building it updates SyncEvent.finishTime.
                        statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.FINISHED, "SYNC_COMPLETED_WITH_DOWNLOAD"));

                    } catch (Exception e) {
                        e.printStackTrace();
                        throw e;
                    } finally {

                        // The finally block runs whether the uploads succeeded or threw. If
                        // registration returns false, the exception thrown here replaces any
                        // upload exception already in flight, so the outer catch reports the
                        // registration failure instead.
                        if (!FirestoreManager.getInstance().syncDoctorDevice(firestoreDoctorId)) {

                            throw new LanbeMexException("Error registering device to firestore");
                        }

                        statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, "Registered current device"));
                    }

                } else {
                    statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.FINISHED, "SYNC_COMPLETED_WITH_DOWNLOAD"));
                }

                // The Realm is closed before the follow-up work below. The catch checks isClosed
                // before closing because an exception can still arise after this point.
                realm.close();


                // Final status event of a successful run, posted with an empty message after the
                // marker event.
                statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.FINISHED, ""));

                // Cleared before the follow-up work below. The failure path in the catch clears
                // the flag as well.
                syncRunning.set(false);


                // The connection tracker records the finish time. Building its summary is wrapped
                // on its own, so an exception there cannot turn a finished sync into a retry.
                CacheTracker connectionState = FirestoreManager.getInstance().getConnectionState();
                connectionState.setSyncFinishedAt(System.currentTimeMillis());


                try {
                    String summary = connectionState.getSummary();

                    new StringBuilder().append("startFirestoreSync: ").append(summary);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Thumbnail restoration starts only when this run downloaded at least one
                // document. Starting a service can throw, for example under Android's background
                // start limits. The error is sent to Crashlytics and the run still returns
                // success.
                if (FirestoreManager.getInstance().getConnectionState().getDownloadedDocumentCount() > 0) {
                    try {
                        context.startService(new Intent(context, PatientDocumentThumbRestoreService.class));
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }


                // Success-only follow-ups: the realtime service and the allergy fix work start
                // only after a complete run, never after an early skip. An exception thrown by
                // either one goes to the catch below and turns the result into retry.
                FirestoreRealtimeService.startSyncService(context);

                FixAllergiesJobService.enqueueFixWork(context);

                return ListenableWorker.Result.success();

            } catch (Exception e) {

                // Failure path for any exception from the try block. The Realm is closed if still
                // open, the error goes to Crashlytics and the flag is cleared. Two events are
                // posted: the full stack trace as STARTED, then the exception message as FINISHED.
                // Returning retry makes WorkManager run again with backoff, and manual callers of
                // syncNow receive the same value.
                e.printStackTrace();

                if (!realm.isClosed()) {
                    realm.close();
                }

                FirebaseCrashlytics.getInstance().recordException(e);

                syncRunning.set(false);

                String errorMessage = Log.getStackTraceString(e);
                statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, errorMessage));
                statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.FINISHED, e.getMessage()));

                return ListenableWorker.Result.retry();
            }
        }

        /**
         * Uploads every calendar event marked updatedLocally. Deleted events that already have a
         * remote id are removed from the local realm only after all uploads succeed. The first
         * LanbeMexException stops the method before any local removal happens.
         */
        public final void uploadAppointments(Realm realm) throws Exception {

            // Events are selected by the syncMetadata.synced field path. Each upload helper
            // queries its own path, such as metadata, audit, lastUpdate or updatedByUser, and
            // these strings must match the model field names.
            RealmResults<CalendarEvent> calendarEvents = realm.where(CalendarEvent.class)
                    .equalTo("syncMetadata.synced", true)
                    .findAll();

            Doctor doctor = RealmController.getInstance().getDoctor(realm);

            // Deletions are collected in an unmanaged list and applied after the loop. No event
            // leaves Realm until every upload has passed, and the live results are not changed
            // while being iterated.
            RealmList<CalendarEvent> deletedCalendarEvents = new RealmList<>();

            for (CalendarEvent calendarEvent : calendarEvents) {
                try {

                    FirestoreManager.getInstance().uploadCalendarEvent(realm, doctor, calendarEvent);

                    // Only events marked deleted that already carry a Firestore id are purged
                    // locally. A deleted event without a Firestore id stays in Realm.
                    if (calendarEvent.isDeleted() && calendarEvent.getSyncMetadata().getFirestoreId() != null) {
                        deletedCalendarEvents.add(calendarEvent);
                    }
                } catch (LanbeMexException e) {
                    e.printStackTrace();
                    String errorMessage = Log.getStackTraceString(e);
                    statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, errorMessage));
                    throw e;
                }
            }

            // The transaction is opened and committed even when nothing was collected.
            realm.beginTransaction();
            for (CalendarEvent deletedCalendarEvent : deletedCalendarEvents) {
                // Child objects are deleted first: once the event itself is deleted its getters
                // can no longer be read, so its sync metadata and optional location could not be
                // reached. Reversing this order would fail or leave orphaned rows.
                deletedCalendarEvent.getSyncMetadata().deleteFromRealm();
                if (deletedCalendarEvent.getLocation() != null) {
                    deletedCalendarEvent.getLocation().deleteFromRealm();
                }
                deletedCalendarEvent.deleteFromRealm();
            }
            realm.commitTransaction();
        }

        /**
         * uploads Connected Clinic data to Firestore
         *
         * @param realm : {@link Realm}
         */
        public final void uploadClinics(Realm realm) throws Exception {

            // Only the doctor role uploads clinics. Any other role returns without contacting
            // Firestore or changing Realm.
            if (!AppUtils.isDoctor()) {
                String.format(Locale.getDefault(),
                        "uploadUpdatedClinics: You are not a doctor: cannot access: %s", FirestoreManager.FirestoreCollection.CLINIC.getCollectionName());
                return;
            }

            // Walks every Doctor row in Realm, not only the current one, and uploads each clinic
            // whose audit info reports synced. Each clinic goes up with its owning doctor. The
            // first LanbeMexException posts its stack trace and stops the remaining clinics.
            RealmResults<Doctor> doctors = realm.where(Doctor.class)
                    .findAll();

            for (Doctor doctor : doctors) {
                for (Clinic clinic : doctor.getClinics()) {
                    if (clinic.getAuditInfo().isSynced()) {
                        new StringBuilder().append("uploadUpdatedClinics: clinic: ").append(clinic.getDisplayName());
                        try {

                            FirestoreManager.getInstance().uploadClinic(realm, doctor, clinic);

                        } catch (LanbeMexException e) {
                            e.printStackTrace();
                            String errorMessage = Log.getStackTraceString(e);
                            statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, errorMessage));
                            throw e;
                        }
                    }
                }
            }
        }

        /**
         * uploads doctor data onto firestore
         *
         * @param realm               {@link Realm}
         * @throws LanbeMexException
         */
        public final void uploadDoctor(Realm realm) throws Exception {

            // Only the doctor role uploads the doctor record. Any other role returns at once.
            if (!AppUtils.isDoctor()) {
                String.format(Locale.getDefault(),
                        "uploadUpdatedDoctor: You are not a doctor: cannot access: %s", FirestoreManager.FirestoreCollection.DOCTOR.getCollectionName());
                return;
            }

            // Unlike the checks in runSync, a missing Firebase user here is an error. It throws,
            // the upload phase stops, and runSync returns retry.
            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

            if (firebaseUser == null) {
                throw new LanbeMexException("FirebaseUser not logged in");
            }

            // Every doctor row whose metadata.synced flag is true is uploaded. With none, the
            // method returns without touching Firestore.
            RealmResults<Doctor> doctors = realm.where(Doctor.class)
                    .equalTo("metadata.synced", true)
                    .findAll();

            new StringBuilder().append("uploadUpdatedDoctor: updated Doctors: ").append(doctors.size());

            if (doctors.isEmpty()) {
                return;
            }

            for (Doctor doctor : doctors) {
                new StringBuilder().append("uploadUpdatedDoctor: doctor: ").append(doctor.getTitledDisplayName());
                try {
                    FirestoreManager.getInstance().uploadDoctor(realm, doctor);

                } catch (LanbeMexException e) {
                    e.printStackTrace();
                    String errorMessage = Log.getStackTraceString(e);
                    statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, errorMessage));
                    throw e;
                }
            }
        }

        /**
         * uploads changed {@link Document}s to Firestore
         *
         * @param realm {@link Realm}
         */
        public final void uploadPatientDocuments(Realm realm) throws Exception {

            // Documents are selected by audit.synced. The current doctor is read once and passed
            // to every upload.
            RealmResults<Document> documentList = realm.where(Document.class)
                    .equalTo("audit.synced", true)
                    .findAll();

            Doctor doctor = RealmController.getInstance().getDoctor(realm);

            RealmList<Document> deletedDocuments = new RealmList<>();

            for (Document document : documentList) {

                try {

                    // Skip rules depend on role. A doctor skips documents that have neither a
                    // Google resource id nor a Firestore id. A receptionist skips documents whose
                    // staff upload path is null or blank, for example a path of three spaces. A
                    // user who is neither role skips nothing here.
                    if ((AppUtils.isDoctor() && document.getGoogleResourceId() == null && document.getAudit().getFirestoreId() == null) ||
                            (AppUtils.isReceptionist() && (document.getViaStaffUploadPath() == null || document.getViaStaffUploadPath().trim().length() == 0))) {
                        continue;
                    }

                    FirestoreManager.getInstance().uploadPatientDocument(realm, doctor, document);

                    // Deleted documents already known to Firestore are queued and removed only
                    // after every upload in the loop has passed.
                    if (document.isDeleted() && document.getAudit().getFirestoreId() != null) {
                        deletedDocuments.add(document);
                    }
                } catch (LanbeMexException e) {
                    e.printStackTrace();
                    String errorMessage = Log.getStackTraceString(e);
                    statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, errorMessage));
                    throw e;
                }
            }

            // No transaction is opened when nothing was queued. Each document's audit row is
            // deleted before the document, because a deleted document's getters can no longer be
            // read.
            if (deletedDocuments.size() > 0) {
                realm.beginTransaction();
                for (Document deletedDocument : deletedDocuments) {
                    deletedDocument.getAudit().deleteFromRealm();
                    deletedDocument.deleteFromRealm();
                }
                realm.commitTransaction();
            }
        }

        /**
         * uploads Patients data to Firestore
         *
         * @param realm {@link Realm}
         * @throws LanbeMexException custom exception
         */
        public final void uploadPatients(Realm realm) throws Exception {

            // Works in two phases. First, patients still at firebaseIndexedId 0 receive a block of
            // sequential ids reserved from Firestore. Then every patient flagged by
            // syncMetadata.synced is uploaded, so numbering always finishes before any upload.
            Doctor doctor = RealmController.getInstance().getDoctor(realm);

            RealmResults<Patient> newPatients = realm.where(Patient.class).equalTo("firebaseIndexedId", 0).findAll();

            if (!newPatients.isEmpty()) {

                try {

                    // The value returned for a request of n ids is used as the first id, and the
                    // block runs from first to first + n - 1. For example, a returned 101 with 3
                    // new patients gives ids 101 to 103, which preparePatientIds writes.
                    long latestId = FirestoreManager.getInstance().fetchPatientIds(doctor.getFirebaseUId(), newPatients.size());

                    long firstId = latestId;
                    long lastId = firstId + newPatients.size() - 1;
                    FirestoreManager.getInstance().preparePatientIds(firstId, lastId, realm);

                } catch (LanbeMexException e) {

                    // Any Realm transaction still open when the exception arrives is cancelled
                    // before the rethrow. This keeps the instance from being left mid-write when
                    // runSync's catch closes it.
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    e.printStackTrace();
                    String errorMessage = Log.getStackTraceString(e);
                    statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, errorMessage));

                    throw e;
                }
            }

            // Queried after the numbering step, so the results include patients numbered above. An
            // empty result returns before any upload.
            RealmResults<Patient> updatedPatients = realm.where(Patient.class).equalTo("syncMetadata.synced", true).findAll();

            new StringBuilder().append("uploadUpdatedPatients: updated patients: ").append(updatedPatients.size());


            if (updatedPatients.isEmpty()) {
                return;
            }

            for (Patient patient : updatedPatients) {
                new StringBuilder().append("uploadUpdatedPatients: patient: ").append(patient.getPatientName());

                try {

                    FirestoreManager.getInstance().uploadPatient(realm, doctor, patient);

                } catch (LanbeMexException e) {

                    e.printStackTrace();
                    String errorMessage = Log.getStackTraceString(e);
                    statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, errorMessage));

                    throw e;
                }
            }
        }

        /**
         * uploads payments data to Firestore
         *
         * @param realm {@link Realm}
         * @throws LanbeMexException custom exception
         */
        public final void uploadPatientPayments(Realm realm) throws Exception {

            // This method has no role check, so receptionists upload payments too. The doctor is
            // looked up only when at least one invoice has metadata.synced set.
            RealmResults<Invoice> updatedPayments = realm.where(Invoice.class)
                    .equalTo("metadata.synced", true).findAll();

            new StringBuilder().append("uploadUpdatedPatientPayments: updated payments: ").append(updatedPayments.size());

            if (updatedPayments.isEmpty()) {
                return;
            }

            Doctor doctor = RealmController.getInstance().getDoctor(realm);

            for (Invoice payment : updatedPayments) {

                new StringBuilder().append("uploadUpdatedPatientPayments: payment: ").append(payment.getPaidAmount());

                try {

                    FirestoreManager.getInstance().uploadPatientPayment(realm, doctor, payment);

                } catch (LanbeMexException e) {

                    e.printStackTrace();
                    String errorMessage = Log.getStackTraceString(e);
                    statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, errorMessage));

                    throw e;
                }
            }
        }

        /**
         * uploads patient visit data to Firestore
         *
         * @param realm {@link Realm}
         * @throws LanbeMexException in case if Firestore throws error
         */
        public final void uploadPatientVisits(Realm realm) throws Exception {

            // Doctor role only. A PatientNotFoundException is treated as recoverable: the visit is
            // queued for local deletion, its stack trace is posted, and the loop continues. Any
            // other LanbeMexException stops the method.
            if (!AppUtils.isDoctor()) {
                String.format(Locale.getDefault(),
                        "downloadUpdatedPatientPayments: You are not a doctor: cannot access: %s", FirestoreManager.FirestoreCollection.PATIENT_VISIT.getCollectionName());
                return;
            }

            RealmResults<Visit> updatedVisits = realm.where(Visit.class)
                    .equalTo("syncMetadata.synced", true)
                    .findAll();

            Doctor doctor = RealmController.getInstance().getDoctor(realm);

            RealmList<Visit> deletedVisit = new RealmList<>();

            for (Visit updatedVisit : updatedVisits) {
                try {
                    FirestoreManager.getInstance().uploadPatientVisit(realm, doctor, updatedVisit);
                } catch (PatientNotFoundException e) {
                    e.printStackTrace();
                    deletedVisit.add(updatedVisit);
                    String errorMessage = Log.getStackTraceString(e);
                    statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, errorMessage));
                } catch (LanbeMexException e) {
                    e.printStackTrace();
                    String errorMessage = Log.getStackTraceString(e);
                    statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, errorMessage));
                    throw e;
                }
            }

            // Each queued visit is deleted in its own transaction. If one fails, the open
            // transaction is cancelled and the error rethrown, while earlier deletions stay
            // committed. With three queued visits and a failure on the second, the first is
            // already gone.
            try {

                for (Visit visit : deletedVisit) {
                    realm.beginTransaction();
                    visit.deleteFromRealm();
                    realm.commitTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
                throw e;
            }
        }

        /**
         * uploads patient medical certificate data to Firestore
         *
         * @param realm {@link Realm}
         * @throws LanbeMexException in case if Firestore throws error
         */
        public final void uploadMedicalCertificates(Realm realm) throws Exception {

            // Doctor role only. Certificates flagged by audit.synced are uploaded one by one, and
            // the first LanbeMexException stops the rest.
            if (!AppUtils.isDoctor()) {
                String.format(Locale.getDefault(),
                        "downloadUpdatedPatientPayments: You are not a doctor: cannot access: %s", FirestoreManager.FirestoreCollection.MEDICAL_CERTIFICATE.getCollectionName());
                return;
            }

            RealmResults<MedicalCertificate> updatedMedicalCerts = realm.where(MedicalCertificate.class)
                    .equalTo("audit.synced", true)
                    .findAll();

            Doctor doctor = RealmController.getInstance().getDoctor(realm);

            for (MedicalCertificate updatedMedicalCert : updatedMedicalCerts) {
                try {
                    FirestoreManager.getInstance().uploadMedicalCertificate(realm, doctor, updatedMedicalCert);
                } catch (LanbeMexException e) {
                    e.printStackTrace();
                    String errorMessage = Log.getStackTraceString(e);
                    statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, errorMessage));
                    throw e;
                }
            }
        }

        /**
         * uploads patient fitness certificate data to Firestore
         *
         * @param realm {@link Realm}
         * @throws LanbeMexException in case if Firestore throws error
         */
        public final void uploadFitnessCertificates(Realm realm) throws Exception {

            // Doctor role only. Fitness certificates are selected by syncMetadata.synced, a
            // different path from the audit.synced used for medical certificates.
            if (!AppUtils.isDoctor()) {
                String.format(Locale.getDefault(),
                        "downloadUpdatedPatientPayments: You are not a doctor: cannot access: %s", FirestoreManager.FirestoreCollection.FITNESS_CERTIFICATE.getCollectionName());
                return;
            }

            RealmResults<FitnessCertificate> updatedFitnessCerts = realm.where(FitnessCertificate.class)
                    .equalTo("syncMetadata.synced", true)
                    .findAll();

            Doctor doctor = RealmController.getInstance().getDoctor(realm);

            for (FitnessCertificate updatedFitnessCert : updatedFitnessCerts) {
                try {
                    FirestoreManager.getInstance().uploadFitnessCertificate(realm, doctor, updatedFitnessCert);
                } catch (LanbeMexException e) {
                    e.printStackTrace();
                    String errorMessage = Log.getStackTraceString(e);
                    statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, errorMessage));
                    throw e;
                }
            }
        }

        /**
         * uploads patient prescription data to Firestore
         *
         * @param realm {@link Realm}
         * @throws LanbeMexException in case if Firestore throws error
         */
        public final void uploadPrescriptionTemplates(Realm realm) throws Exception {

            // Doctor role only. Consultation templates flagged by audit.synced go through
            // FirestoreManager's prescription-template upload.
            if (!AppUtils.isDoctor()) {
                String.format(Locale.getDefault(),
                        "downloadUpdatedPatientPayments: You are not a doctor: cannot access: %s", FirestoreManager.FirestoreCollection.PRESCRIPTION_TEMPLATE.getCollectionName());
                return;
            }

            RealmResults<ConsultationTemplate> updatedPrescriptions = realm.where(ConsultationTemplate.class)
                    .equalTo("audit.synced", true)
                    .findAll();

            Doctor doctor = RealmController.getInstance().getDoctor(realm);

            for (ConsultationTemplate updatedPrescription : updatedPrescriptions) {
                try {
                    FirestoreManager.getInstance().uploadPrescriptionTemplate(realm, doctor, updatedPrescription);
                } catch (LanbeMexException e) {
                    e.printStackTrace();
                    String errorMessage = Log.getStackTraceString(e);
                    statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, errorMessage));
                    throw e;
                }
            }
        }

        /**
         * uploads advice template data to Firestore
         *
         * @param realm {@link Realm}
         * @throws LanbeMexException in case if Firestore throws error
         */
        public final void uploadAdviceTemplates(Realm realm) throws Exception {

            // Doctor role only. Advice templates are selected by lastUpdate.synced, the field path
            // on this model.
            if (!AppUtils.isDoctor()) {
                String.format(Locale.getDefault(),
                        "uploadUpdatedAdviceTemplates: You are not a doctor: cannot access: %s", FirestoreManager.FirestoreCollection.ADVICE_TEMPLATE.getCollectionName());
                return;
            }

            RealmResults<AdviceTemplate> updatedAdviceTemplates = realm.where(AdviceTemplate.class)
                    .equalTo("lastUpdate.synced", true)
                    .findAll();

            Doctor doctor = RealmController.getInstance().getDoctor(realm);

            for (AdviceTemplate updatedAdviceTemplate : updatedAdviceTemplates) {
                try {
                    FirestoreManager.getInstance().uploadAdviceTemplate(realm, doctor, updatedAdviceTemplate);
                } catch (LanbeMexException e) {
                    e.printStackTrace();
                    String errorMessage = Log.getStackTraceString(e);
                    statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, errorMessage));
                    throw e;
                }
            }
        }

        /**
         * uploads investigation template data to Firestore
         *
         * @param realm {@link Realm}
         * @throws LanbeMexException in case if Firestore throws error
         */
        public final void uploadInvestigationTemplates(Realm realm) throws Exception {

            // Doctor role only. Investigation templates flagged by audit.synced are uploaded in
            // result order, and the first failure stops the rest.
            if (!AppUtils.isDoctor()) {
                String.format(Locale.getDefault(),
                        "uploadUpdatedInvestigationTemplates: You are not a doctor: cannot access: %s", FirestoreManager.FirestoreCollection.INVESTIGATION_TEMPLATE.getCollectionName());
                return;
            }

            RealmResults<InvestigationTemplate> updatedInvestigationTemplates = realm.where(InvestigationTemplate.class)
                    .equalTo("audit.synced", true)
                    .findAll();

            Doctor doctor = RealmController.getInstance().getDoctor(realm);

            for (InvestigationTemplate updatedInvestigationTemplate : updatedInvestigationTemplates) {
                try {
                    FirestoreManager.getInstance().uploadInvestigationTemplate(realm, doctor, updatedInvestigationTemplate);
                } catch (LanbeMexException e) {
                    e.printStackTrace();
                    String errorMessage = Log.getStackTraceString(e);
                    statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, errorMessage));
                    throw e;
                }
            }
        }

        /**
         * Doctor role only. Service charges are selected by updatedByUser.synced. An empty result
         * returns before the doctor lookup and before any Firestore call.
         */
        public final void uploadMyServices(Realm realm) throws Exception {

            if (!AppUtils.isDoctor()) {
                String.format(Locale.getDefault(),
                        "uploadUpdatedMyServices: You are not a doctor: cannot access: %s", FirestoreManager.FirestoreCollection.MY_SERVICE.getCollectionName());
                return;
            }

            RealmResults<ServiceCharge> updatedServices = realm.where(ServiceCharge.class)
                    .equalTo("updatedByUser.synced", true)
                    .findAll();

            new StringBuilder().append("uploadUpdatedMyServices: updated services: ").append(updatedServices.size());

            if (updatedServices.isEmpty()) {
                return;
            }

            Doctor doctor = RealmController.getInstance().getDoctor(realm);

            for (ServiceCharge updatedService : updatedServices) {
                new StringBuilder().append("uploadUpdatedMyServices: service: ").append(updatedService.getServiceNameValue());

                try {
                    FirestoreManager.getInstance().uploadService(realm, doctor, updatedService);

                } catch (LanbeMexException e) {
                    e.printStackTrace();
                    String errorMessage = Log.getStackTraceString(e);
                    statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, errorMessage));
                    throw e;
                }
            }
        }

        /**
         * downloads patient appointment data from Firestore
         *
         * @param realm              {@link Realm}
         * @param firestoreDoctorId  the doctor's Firestore id
         * @throws LanbeMexException in case if Firestore throws error
         */
        public final void downloadAppointments(Realm realm, String firestoreDoctorId) throws Exception {

            // Cursor pattern shared by the download helpers: the SyncState row for the collection
            // name is looked up. If it is missing, a row is created with the next generated id and
            // lastSyncTime 0, so the first run passes 0 to FirestoreManager. A failure while
            // creating it cancels the open transaction and rethrows.
            SyncState syncState = realm.where(SyncState.class).equalTo("collectionName", FirestoreManager.FirestoreCollection.DOCTOR_CALENDAR_EVENT.getCollectionName()).findFirst();

            if (syncState == null) {
                try {
                    realm.beginTransaction();
                    // Later runs find this row only if setCollection stores the same name that the
                    // collectionName query compares against. Otherwise a new cursor row would be
                    // created on every run.
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreManager.FirestoreCollection.DOCTOR_CALENDAR_EVENT);
                    syncState.setLastSyncTime(0);
                    realm.commitTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                    String errorMessage = Log.getStackTraceString(e);
                    statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, errorMessage));
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    throw e;
                }
            }

            // Nothing in this helper changes lastSyncTime after the download. Appointments are
            // downloaded for every role.
            FirestoreManager.getInstance().downloadUpdatedDoctorCalendarEvents(realm, firestoreDoctorId, syncState.getLastSyncTime());
        }

        /**
         * downloads Doctor data from Firestore
         *
         * @param realm              {@link Realm}
         * @param firestoreDoctorId  the doctor's Firestore id
         * @throws LanbeMexException
         */
        public final void downloadDoctor(Realm realm, String firestoreDoctorId) throws Exception {

            // Same cursor lookup for the doctor collection, with no role check. The doctor
            // download is the first step of every run.
            SyncState syncState = realm.where(SyncState.class).equalTo("collectionName", FirestoreManager.FirestoreCollection.DOCTOR.getCollectionName()).findFirst();

            if (syncState == null) {
                try {
                    realm.beginTransaction();
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreManager.FirestoreCollection.DOCTOR);
                    syncState.setLastSyncTime(0);
                    realm.commitTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                    String errorMessage = Log.getStackTraceString(e);
                    statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, errorMessage));
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    throw e;
                }
            }

            new StringBuilder().append("downloadUpdatedDoctor: Downloaded Till: ").append(syncState.getLastSyncTime());

            // The stored time is passed unchanged to FirestoreManager together with the doctor's
            // Firestore id.
            FirestoreManager.getInstance().downloadUpdatedDoctorData(realm, firestoreDoctorId, syncState.getLastSyncTime());

        }

        /**
         * downloads connected clinic data from Firestore
         *
         * @param realm              {@link Realm}
         * @param firestoreDoctorId  the doctor's Firestore id
         * @throws LanbeMexException
         */
        public final void downloadClinics(Realm realm, String firestoreDoctorId) throws Exception {

            // Clinic cursor. Downloads run for every role, although only doctors upload clinics.
            SyncState syncState = realm.where(SyncState.class).equalTo("collectionName", FirestoreManager.FirestoreCollection.CLINIC.getCollectionName()).findFirst();

            if (syncState == null) {
                try {
                    realm.beginTransaction();
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreManager.FirestoreCollection.CLINIC);
                    syncState.setLastSyncTime(0);
                    realm.commitTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                    String errorMessage = Log.getStackTraceString(e);
                    statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, errorMessage));
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    throw e;
                }
            }

            new StringBuilder().append("downloadUpdatedClinics: Downloaded Till: ").append(syncState.getLastSyncTime());

            FirestoreManager.getInstance().downloadUpdatedClinics(realm, firestoreDoctorId, syncState.getLastSyncTime());
        }

        /**
         * Cursor for the service-charge collection. Downloads run for every role, while uploads
         * are limited to doctors.
         */
        public final void downloadMyServices(Realm realm, String firestoreDoctorId) throws Exception {

            SyncState syncState = realm.where(SyncState.class).equalTo("collectionName", FirestoreManager.FirestoreCollection.MY_SERVICE.getCollectionName()).findFirst();

            if (syncState == null) {
                try {
                    realm.beginTransaction();
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreManager.FirestoreCollection.MY_SERVICE);
                    syncState.setLastSyncTime(0);
                    realm.commitTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                    String errorMessage = Log.getStackTraceString(e);
                    statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, errorMessage));
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    throw e;
                }
            }

            new StringBuilder().append("downloadUpdatedMyService: Downloaded Till: ").append(syncState.getLastSyncTime());

            FirestoreManager.getInstance().downloadUpdatedMyServiceData(realm, firestoreDoctorId, syncState.getLastSyncTime());
        }

        /**
         * Patient cursor, with no role check. Patient data is downloaded before payments and
         * visits, following the order set in runSync.
         */
        public final void downloadPatients(Realm realm, String firestoreDoctorId) throws Exception {

            SyncState syncState = realm.where(SyncState.class).equalTo("collectionName", FirestoreManager.FirestoreCollection.PATIENT.getCollectionName()).findFirst();

            if (syncState == null) {
                try {

                    realm.beginTransaction();
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreManager.FirestoreCollection.PATIENT);
                    syncState.setLastSyncTime(0);
                    realm.commitTransaction();

                } catch (Exception e) {
                    e.printStackTrace();

                    String errorMessage = Log.getStackTraceString(e);
                    statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, errorMessage));

                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }

                    throw e;
                }
            }

            new StringBuilder().append("downloadUpdatedPatients: Downloaded Till: ").append(syncState.getLastSyncTime());

            FirestoreManager.getInstance().downloadUpdatedPatientData(realm, firestoreDoctorId, syncState.getLastSyncTime());
        }

        /**
         * Payment cursor. Like uploadPatientPayments, this runs for every role.
         */
        public final void downloadPatientPayments(Realm realm, String firestoreDoctorId) throws Exception {

            SyncState syncState = realm.where(SyncState.class).equalTo("collectionName", FirestoreManager.FirestoreCollection.PATIENT_PAYMENT.getCollectionName()).findFirst();

            if (syncState == null) {
                try {
                    realm.beginTransaction();
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreManager.FirestoreCollection.PATIENT_PAYMENT);
                    syncState.setLastSyncTime(0);
                    realm.commitTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                    String errorMessage = Log.getStackTraceString(e);
                    statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, errorMessage));
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    throw e;
                }
            }

            new StringBuilder().append("downloadUpdatedPatientPayments: Downloaded Till: ").append(syncState.getLastSyncTime());

            FirestoreManager.getInstance().downloadUpdatedPatientPayments(realm, firestoreDoctorId, syncState.getLastSyncTime());
        }

        /**
         * downloads patient visit data from Firestore
         *
         * @param realm              {@link Realm}
         * @param firestoreDoctorId  the doctor's Firestore id
         * @throws LanbeMexException in case if Firestore throws error
         */
        public final void downloadPatientVisits(Realm realm, String firestoreDoctorId) throws Exception {

            // Visit cursor. Downloads have no role check, although uploadPatientVisits is limited
            // to doctors.
            SyncState syncState = realm.where(SyncState.class).equalTo("collectionName", FirestoreManager.FirestoreCollection.PATIENT_VISIT.getCollectionName()).findFirst();

            if (syncState == null) {
                try {
                    realm.beginTransaction();
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreManager.FirestoreCollection.PATIENT_VISIT);
                    syncState.setLastSyncTime(0);
                    realm.commitTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                    String errorMessage = Log.getStackTraceString(e);
                    statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, errorMessage));
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    throw e;
                }
            }

            FirestoreManager.getInstance().downloadUpdatedPatientVisits(realm, firestoreDoctorId, syncState.getLastSyncTime());
        }

        /**
         * downloads patient medical certificate data from Firestore
         *
         * @param realm              {@link Realm}
         * @param firestoreDoctorId  the doctor's Firestore id
         * @throws LanbeMexException in case if Firestore throws error
         */

        public final void downloadMedicalCertificates(Realm realm, String firestoreDoctorId) throws Exception {

            // Non-doctors download nothing. The cursor row is created if needed and set to the
            // current time in one transaction, then the method returns. If the same data is later
            // synced under the doctor role, this download receives that time instead of 0.
            if (!AppUtils.isDoctor()) {

                SyncState syncState = realm.where(SyncState.class).equalTo("collectionName", FirestoreManager.FirestoreCollection.MEDICAL_CERTIFICATE.getCollectionName()).findFirst();

                realm.beginTransaction();

                if (syncState == null) {
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                }
                syncState.setCollection(FirestoreManager.FirestoreCollection.MEDICAL_CERTIFICATE);
                syncState.setLastSyncTime(System.currentTimeMillis());
                realm.commitTransaction();

                String.format(Locale.getDefault(),
                        "downloadUpdatedPatientPayments: You are not a doctor: cannot access: %s", FirestoreManager.FirestoreCollection.MEDICAL_CERTIFICATE.getCollectionName());

                return;
            }

            // Doctor path: same create-if-missing cursor as the other helpers, starting from 0.
            SyncState syncState = realm.where(SyncState.class).equalTo("collectionName", FirestoreManager.FirestoreCollection.MEDICAL_CERTIFICATE.getCollectionName()).findFirst();

            if (syncState == null) {
                try {

                    realm.beginTransaction();
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreManager.FirestoreCollection.MEDICAL_CERTIFICATE);
                    syncState.setLastSyncTime(0);
                    realm.commitTransaction();

                } catch (Exception e) {
                    e.printStackTrace();
                    String errorMessage = Log.getStackTraceString(e);
                    statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, errorMessage));
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    throw e;
                }
            }

            FirestoreManager.getInstance().downloadUpdatedMedicalCertData(realm, firestoreDoctorId, syncState.getLastSyncTime());
        }

        /**
         * downloads patient fitness certificate data from Firestore
         *
         * @param realm              {@link Realm}
         * @param firestoreDoctorId  the doctor's Firestore id
         * @throws LanbeMexException in case if Firestore throws error
         */

        public final void downloadFitnessCertificates(Realm realm, String firestoreDoctorId) throws Exception {

            // Same non-doctor handling as medical certificates, except the transaction begins
            // before the lookup query instead of after it.
            if (!AppUtils.isDoctor()) {

                realm.beginTransaction();

                SyncState syncState = realm.where(SyncState.class).equalTo("collectionName", FirestoreManager.FirestoreCollection.FITNESS_CERTIFICATE.getCollectionName()).findFirst();

                if (syncState == null) {
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                }
                syncState.setCollection(FirestoreManager.FirestoreCollection.FITNESS_CERTIFICATE);
                syncState.setLastSyncTime(System.currentTimeMillis());
                realm.commitTransaction();

                String.format(Locale.getDefault(),
                        "downloadUpdatedPatientPayments: You are not a doctor: cannot access: %s", FirestoreManager.FirestoreCollection.FITNESS_CERTIFICATE.getCollectionName());

                return;
            }

            SyncState syncState = realm.where(SyncState.class).equalTo("collectionName", FirestoreManager.FirestoreCollection.FITNESS_CERTIFICATE.getCollectionName()).findFirst();

            if (syncState == null) {
                try {
                    realm.beginTransaction();
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreManager.FirestoreCollection.FITNESS_CERTIFICATE);
                    syncState.setLastSyncTime(0);
                    realm.commitTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                    String errorMessage = Log.getStackTraceString(e);
                    statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, errorMessage));
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    throw e;
                }
            }

            FirestoreManager.getInstance().downloadUpdatedFitnessCertData(realm, firestoreDoctorId, syncState.getLastSyncTime());
        }

        /**
         * downloads patient prescription data from Firestore
         *
         * @param realm              {@link Realm}
         * @param firestoreDoctorId  the doctor's Firestore id
         * @throws LanbeMexException in case if Firestore throws error
         */

        public final void downloadPrescriptionTemplates(Realm realm, String firestoreDoctorId) throws Exception {


            // Non-doctors move the prescription-template cursor to the current time and return
            // without downloading.
            if (!AppUtils.isDoctor()) {

                SyncState syncState = realm.where(SyncState.class).equalTo("collectionName", FirestoreManager.FirestoreCollection.PRESCRIPTION_TEMPLATE.getCollectionName()).findFirst();
                realm.beginTransaction();

                if (syncState == null) {
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                }
                syncState.setCollection(FirestoreManager.FirestoreCollection.PRESCRIPTION_TEMPLATE);
                syncState.setLastSyncTime(System.currentTimeMillis());
                realm.commitTransaction();

                String.format(Locale.getDefault(),
                        "downloadUpdatedPatientPayments: You are not a doctor: cannot access: %s", FirestoreManager.FirestoreCollection.PRESCRIPTION_TEMPLATE.getCollectionName());

                return;
            }

            SyncState syncState = realm.where(SyncState.class).equalTo("collectionName", FirestoreManager.FirestoreCollection.PRESCRIPTION_TEMPLATE.getCollectionName()).findFirst();

            if (syncState == null) {
                try {
                    realm.beginTransaction();
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreManager.FirestoreCollection.PRESCRIPTION_TEMPLATE);
                    syncState.setLastSyncTime(0);
                    realm.commitTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                    String errorMessage = Log.getStackTraceString(e);
                    statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, errorMessage));
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    throw e;
                }
            }

            FirestoreManager.getInstance().downloadUpdatedRxTemplates(realm, firestoreDoctorId, syncState.getLastSyncTime());
        }

        /**
         * downloads advice template data from Firestore
         *
         * @param realm              {@link Realm}
         * @param firestoreDoctorId  the doctor's Firestore id
         * @throws LanbeMexException in case if Firestore throws error
         */

        public final void downloadAdviceTemplates(Realm realm, String firestoreDoctorId) throws Exception {


            // Non-doctors move the advice-template cursor to the current time and return without
            // downloading.
            if (!AppUtils.isDoctor()) {

                SyncState syncState = realm.where(SyncState.class).equalTo("collectionName", FirestoreManager.FirestoreCollection.ADVICE_TEMPLATE.getCollectionName()).findFirst();
                realm.beginTransaction();

                if (syncState == null) {
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                }
                syncState.setCollection(FirestoreManager.FirestoreCollection.ADVICE_TEMPLATE);
                syncState.setLastSyncTime(System.currentTimeMillis());
                realm.commitTransaction();

                String.format(Locale.getDefault(),
                        "downloadUpdatedAdviceTemplates: You are not a doctor: cannot access: %s", FirestoreManager.FirestoreCollection.ADVICE_TEMPLATE.getCollectionName());

                return;
            }

            SyncState syncState = realm.where(SyncState.class).equalTo("collectionName", FirestoreManager.FirestoreCollection.ADVICE_TEMPLATE.getCollectionName()).findFirst();

            if (syncState == null) {
                try {
                    realm.beginTransaction();
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreManager.FirestoreCollection.ADVICE_TEMPLATE);
                    syncState.setLastSyncTime(0);
                    realm.commitTransaction();
                } catch (Exception e) {
                    e.printStackTrace();

                    String errorMessage = Log.getStackTraceString(e);
                    statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, errorMessage));

                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }

                    throw e;
                }
            }

            FirestoreManager.getInstance().downloadUpdatedAdviceTemplates(realm, firestoreDoctorId, syncState.getLastSyncTime());
        }

        /**
         * downloads investigation template data from Firestore
         *
         * @param realm              {@link Realm}
         * @param firestoreDoctorId  the doctor's Firestore id
         * @throws LanbeMexException in case if Firestore throws error
         */

        public final void downloadInvestigationTemplates(Realm realm, String firestoreDoctorId) throws Exception {


            // Non-doctors move the investigation-template cursor to the current time and return
            // without downloading.
            if (!AppUtils.isDoctor()) {

                SyncState syncState = realm.where(SyncState.class).equalTo("collectionName", FirestoreManager.FirestoreCollection.INVESTIGATION_TEMPLATE.getCollectionName()).findFirst();
                realm.beginTransaction();

                if (syncState == null) {
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                }
                syncState.setCollection(FirestoreManager.FirestoreCollection.INVESTIGATION_TEMPLATE);
                syncState.setLastSyncTime(System.currentTimeMillis());
                realm.commitTransaction();

                String.format(Locale.getDefault(),
                        "downloadUpdatedInvestigationTemplates: You are not a doctor: cannot access: %s", FirestoreManager.FirestoreCollection.INVESTIGATION_TEMPLATE.getCollectionName());

                return;
            }

            SyncState syncState = realm.where(SyncState.class).equalTo("collectionName", FirestoreManager.FirestoreCollection.INVESTIGATION_TEMPLATE.getCollectionName()).findFirst();

            if (syncState == null) {
                try {
                    realm.beginTransaction();
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreManager.FirestoreCollection.INVESTIGATION_TEMPLATE);
                    syncState.setLastSyncTime(0);
                    realm.commitTransaction();

                } catch (Exception e) {
                    e.printStackTrace();
                    String errorMessage = Log.getStackTraceString(e);
                    statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, errorMessage));
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }

                    throw e;
                }
            }

            FirestoreManager.getInstance().downloadUpdatedInvestigationTemplateData(realm, firestoreDoctorId, syncState.getLastSyncTime());
        }

        public final void downloadPatientDocuments(Realm realm, String firestoreDoctorId) throws Exception {

            // Non-doctors skip document downloads and move the cursor to the current time. The
            // downloaded-document count that runSync checks before starting thumbnail restoration
            // then receives nothing from this step.
            if (!AppUtils.isDoctor()) {

                SyncState syncState = realm.where(SyncState.class).equalTo("collectionName", FirestoreManager.FirestoreCollection.PATIENT_DOCUMENT.getCollectionName()).findFirst();

                realm.beginTransaction();

                if (syncState == null) {
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                }
                syncState.setCollection(FirestoreManager.FirestoreCollection.PATIENT_DOCUMENT);
                syncState.setLastSyncTime(System.currentTimeMillis());
                realm.commitTransaction();


                String.format(Locale.getDefault(),
                        "downloadUpdatedPatientPayments: You are not a doctor: cannot access: %s", FirestoreManager.FirestoreCollection.PATIENT_DOCUMENT.getCollectionName());
                return;
            }

            SyncState syncState = realm.where(SyncState.class).equalTo("collectionName", FirestoreManager.FirestoreCollection.PATIENT_DOCUMENT.getCollectionName()).findFirst();

            if (syncState == null) {
                try {
                    realm.beginTransaction();
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreManager.FirestoreCollection.PATIENT_DOCUMENT);
                    syncState.setLastSyncTime(0);
                    realm.commitTransaction();

                } catch (Exception e) {
                    e.printStackTrace();
                    String errorMessage = Log.getStackTraceString(e);
                    statusLog.postValue(new SyncEvent(SyncEvent.SyncStatus.STARTED, errorMessage));
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    throw e;
                }
            }

            FirestoreManager.getInstance().downloadUpdatedPatientDocuments(realm, firestoreDoctorId, syncState.getLastSyncTime());
        }

        /**
         * Immutable status record posted to statusLog. The two static times are shared by all
         * events and change only when an event carrying one of the two marker messages is
         * constructed.
         */
        public static class SyncEvent {
            public static long finishTime;
            public static long startTime;
            public final SyncStatus status;
            public final String message;

            public SyncEvent(SyncStatus status, String message) {
                this.status = status;
                this.message = message;

                // Compared with ==, so this matches the marker literal passed by runSync because
                // equal string literals are the same interned object. An equal string built at
                // runtime would not set the time.
                if (status == SyncStatus.STARTED && message == "SYNC_STARTED_WITH_UPLOAD") {
                    startTime = System.currentTimeMillis();
                }

                // Only the SYNC_COMPLETED_WITH_DOWNLOAD marker updates finishTime, so a failed run
                // leaves the previous value in place.
                if (status == SyncStatus.FINISHED && message == "SYNC_COMPLETED_WITH_DOWNLOAD") {
                    finishTime = System.currentTimeMillis();
                }
            }

            /**
             * Static and shared across all events. The value is 0 until the first completed run in
             * this process.
             */
            public static long getFinishTime() {
                return finishTime;
            }

            public String getMessage() {
                return message;
            }

            public SyncStatus getStatus() {
                return status;
            }

            /**
             * STARTED carries both progress steps and error stack traces. FINISHED covers skips,
             * failures and success alike, so observers need the message to tell them apart.
             */
            public enum SyncStatus {
                STARTED, FINISHED
            }
        }
    }
}
