/*
 * Worker that looks for gaps in the firebaseIndexedId values of local patients and restores each
 * missing patient from Firestore. It also restores the patient's visits, medical and fitness
 * certificates, payments, documents and appointments. Progress and errors are posted as text to
 * the static logs LiveData. schedulePeriodicSync registers a unique daily run that needs a network
 * connection, and runFixAsync enqueues a single run. doWork checks login and the Firestore flag,
 * then syncMissingPatients computes the missing ids, fetches each one with blocking server reads
 * and saves it through the FirestoreManager save methods. A failure on one id is logged and the
 * loop moves on to the next id.
 */
package in.lanbemex.android.firebase;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import app.data.RealmController;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.clinic3.Doctor;
import app.clinic3.Patient;

import app.util.AppUtils;
import app.util.SubscriptionManager;

public class FixFirestoreJobService extends Worker {

    /**
     * The LiveData is static, so an observer sees messages from any worker instance. postValue is
     * safe to call off the main thread, but when several messages are posted before the main
     * thread runs, only the last one is delivered.
     */
    public static final MutableLiveData<String> logs = new MutableLiveData<>();
    public final FirestoreManager firestore = FirestoreManager.getInstance();

    public FixFirestoreJobService(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static synchronized void schedulePeriodicSync(Context context) {
        // The periodic run happens only while a network connection is available.
        final Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // The periodic run repeats every 24 hours and is tagged with the class name.
        PeriodicWorkRequest periodicSyncRequest = new PeriodicWorkRequest.Builder(FixFirestoreJobService.class, 24, TimeUnit.HOURS)
                .setConstraints(constraints)
                .addTag(FixFirestoreJobService.class.getSimpleName())
                .build();

        // With KEEP, an existing schedule under the same name is left as it is, so calling this
        // method again does not reset the 24-hour period.
        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(FixFirestoreJobService.class.getSimpleName(), ExistingPeriodicWorkPolicy.KEEP, periodicSyncRequest);
    }

    /**
     * Enqueues a one-time run of this worker and returns the request.
     */
    public static synchronized WorkRequest runFixAsync(Context context) {
        // This one-time request has no network constraint, unlike the periodic one, so it can run
        // offline. In that case the per-id server reads fail and are logged.
        OneTimeWorkRequest request = OneTimeWorkRequest.from(FixFirestoreJobService.class);
        WorkManager.getInstance(context).enqueue(request);
        return request;
    }

    @NonNull
    @Override
    public Result doWork() {

        // Every run starts by posting this message, even when a guard below ends the run.
        logs.postValue("Started...");

        // Each guard posts a reason and returns success, so the work is not retried.
        if (!AppUtils.loggedIn) {
            logs.postValue("DO not proceed, if user is not logged in");
            return Result.success();
        }

        if (!SubscriptionManager.getInstance().isFirestoreEnabled()) {
            logs.postValue("Firestore Feature is turned OFF");
            return Result.success();
        }

        return syncMissingPatients();
    }

    public final Result syncMissingPatients() {
        // The Realm is opened on the worker thread and is closed on each return path below.
        Realm realm = Realm.getDefaultInstance();
        Doctor settings = RealmController.getInstance().getDoctor(realm);
        // Without a local Doctor record there is no account to query, so the run stops here.
        if (settings == null) {
            logs.postValue("No doctor found on realm, Stopping...");
            realm.close();
            return Result.success();
        }

        String doctorUId = settings.getFirebaseUId();
        // A doctor without a Firebase UID has nothing stored in Firestore to compare against.
        if (doctorUId == null || doctorUId.isEmpty()) {
            logs.postValue("doctor NOT Synced with firestore, Stopping...");
            realm.close();
            return Result.success();
        }

        // Only patients with a positive indexed id are used, sorted in ascending order, so that
        // gaps show up between neighbouring values.
        RealmResults<Patient> patients = realm.where(Patient.class)
                .greaterThan("firebaseIndexedId", 0)
                .sort("firebaseIndexedId", Sort.ASCENDING)
                .findAll();

        // Starting from 0 means that ids below the smallest one are also counted as missing. For
        // example, ids 3, 4 and 7 give the missing ids 1, 2, 5 and 6.
        long previousPatientId = 0;
        LinkedList<Long> patientMissingIds = new LinkedList<>();

        // looking for firebase indexed missing id in realm
        for (Patient patient : patients) {
            long currentFirebaseId = patient.getFirebaseIndexedId();
            // Only a gap of at least one id adds entries. Two patients with the same id produce no
            // gap, because current - 1 is then not greater than previous.
            if (currentFirebaseId - 1 > previousPatientId) {
                // missing ids
                for (long i = previousPatientId + 1; i < currentFirebaseId; i++) {
                    patientMissingIds.add(i);
                }
            }
            previousPatientId = patient.getFirebaseIndexedId();
        }


        // Every missing id is logged before any fetch starts, so the full list shows up first.
        logs.postValue("patientMissingIds.size(): " + patientMissingIds.size());

        for (Long patientMissingId :
                patientMissingIds) {
            logs.postValue("patientMissingId: " + patientMissingId);
        }


        for (Long patientMissingId :
                patientMissingIds) {
            if (patientMissingId == null)
                continue;
            try {
                // This lookup catches its own exceptions and returns null, so a failed read is
                // reported as "not found" rather than reaching the catch below.
                DocumentSnapshot patientDoc = getPatientByIndexedId(doctorUId, patientMissingId);

                if (patientDoc == null) {
                    logs.postValue("No patient document found for id: " + patientMissingId);
                    continue;
                }
                logs.postValue(String.format(Locale.getDefault(), "patient found for UID: %d -> FID: %s", patientMissingId, patientDoc.getId()));

                // Visits come back as null when there are none or when the user is not a doctor.
                // For each visit at most one medical certificate and one fitness certificate are
                // collected.
                List<DocumentSnapshot> patientVisitsDoc = getPatientVisits(doctorUId, patientDoc.getId());
                List<DocumentSnapshot> visitMedicalCertificatesDocs = new ArrayList<>();
                List<DocumentSnapshot> visitFitnessCertificatesDocs = new ArrayList<>();

                if (patientVisitsDoc != null) {
                    logs.postValue(String.format(Locale.getDefault(), "Total %d visits found for patient", patientVisitsDoc.size()));
                    for (DocumentSnapshot visitDoc : patientVisitsDoc) {
                        DocumentSnapshot medicalCertificateDoc = getVisitMedicalCertificate(doctorUId, visitDoc.getId());
                        if (medicalCertificateDoc != null) {
                            logs.postValue(String.format(Locale.getDefault(), "%s medical certificate found for visit %s", medicalCertificateDoc.getId(), visitDoc.getId()));
                            visitMedicalCertificatesDocs.add(medicalCertificateDoc);
                        }

                        DocumentSnapshot fitnessCertificateDoc = getVisitFitnessCertificate(doctorUId, visitDoc.getId());
                        if (fitnessCertificateDoc != null) {
                            logs.postValue(String.format(Locale.getDefault(), "%s fitness certificate found for visit %s", fitnessCertificateDoc.getId(), visitDoc.getId()));
                            visitFitnessCertificatesDocs.add(fitnessCertificateDoc);
                        }
                    }
                }

                // An empty or missing result is returned as null and logged as 0, and the save
                // step skips it.
                List<DocumentSnapshot> patientPaymentsDoc = getPatientPayments(doctorUId, patientDoc.getId());
                logs.postValue(String.format(Locale.getDefault(), "Total %d payments found for patient", patientPaymentsDoc != null ? patientPaymentsDoc.size() : 0));


                List<DocumentSnapshot> patientDocumentsDoc = getPatientDocuments(doctorUId, patientDoc.getId());
                logs.postValue(String.format(Locale.getDefault(), "Total %d documents found for patient", patientDocumentsDoc != null ? patientDocumentsDoc.size() : 0));

                List<DocumentSnapshot> patientAppointmentsDoc = getPatientAppointments(doctorUId, patientDoc.getId());
                logs.postValue(String.format(Locale.getDefault(), "Total %d appointments found for patient", patientAppointmentsDoc != null ? patientAppointmentsDoc.size() : 0));

                // A null return means the patient document could not be saved, and in that case
                // none of the related data was saved either.
                Patient savedPatient = saveMissingPatientData(realm, patientDoc, patientVisitsDoc, patientPaymentsDoc, patientDocumentsDoc, visitMedicalCertificatesDocs, visitFitnessCertificatesDocs, patientAppointmentsDoc);
                if (savedPatient != null) {
                    logs.postValue(String.format(Locale.getDefault(), "Saved Add Details of %s [%d]", savedPatient.getPatientName(), patientMissingId));
                } else {
                    logs.postValue(String.format(Locale.getDefault(), "Failed To Save patient [%d]", patientMissingId));
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                logs.postValue(Log.getStackTraceString(e));
            }
        }

        // The Realm is closed here on the normal path; the two early returns above close it too.
        if (!realm.isClosed())
            realm.close();
        return Result.success();
    }

    /**
     * Appointments are read from the doctor's calendar events for this patient. The method returns
     * null for an empty result and lets any read failure propagate to the caller.
     */
    public final List<DocumentSnapshot> getPatientAppointments(String doctorUId, String patientUID) throws Exception {
        logs.postValue("Getting patient appointments from Firestore... : patientId : " + patientUID);
        Task<QuerySnapshot> getPatientAppointmentsTask = firestore.doctorCalendarEventQuery(doctorUId, patientUID).get(Source.SERVER);
        QuerySnapshot snapshot = Tasks.await(getPatientAppointmentsTask);
        if (snapshot.isEmpty())
            return null;
        return snapshot.getDocuments();
    }

    public final List<DocumentSnapshot> getPatientDocuments(String doctorUId, String patientUid) throws Exception {
        // For users who are not doctors the method returns null, which looks the same as a patient
        // with no documents.
        if (!AppUtils.isDoctor())
            return null;

        logs.postValue("Getting patient documents from Firestore... : patientId : " + patientUid);
        Task<QuerySnapshot> getPatientDocumentsTask = firestore.patientDocumentQuery(doctorUId, patientUid).get(Source.SERVER);
        QuerySnapshot snapshot = Tasks.await(getPatientDocumentsTask);
        if (snapshot.isEmpty())
            return null;
        return snapshot.getDocuments();
    }

    /**
     * Returns the first document whose indexed id matches, or null when no document matches or the
     * read fails.
     */
    public final DocumentSnapshot getPatientByIndexedId(String doctorUId, long patientIndexedId) {
        try {
            logs.postValue("Getting patient from Firestore... : patientIndexedId: " + patientIndexedId);
            Task<QuerySnapshot> patientQueryTask = firestore.queryPatientByIndexedId(doctorUId, patientIndexedId).get(Source.SERVER);
            QuerySnapshot patientDocSnapshot = Tasks.await(patientQueryTask);
            if (patientDocSnapshot.isEmpty())
                return null;
            return patientDocSnapshot.getDocuments().get(0);
        } catch (Exception e) {
            e.printStackTrace();
            logs.postValue(Log.getStackTraceString(e));
        }
        return null;

    }

    /**
     * Unlike visits and documents, payments are fetched whatever the user's role.
     */
    public final List<DocumentSnapshot> getPatientPayments(String doctorUId, String patientUid) throws Exception {
        logs.postValue("Getting patient payments from Firestore... : patientId : " + patientUid);
        Task<QuerySnapshot> getPatientPaymentsTask = firestore.patientPaymentQuery(doctorUId, patientUid).get(Source.SERVER);
        QuerySnapshot paymentSnapshot = Tasks.await(getPatientPaymentsTask);
        if (paymentSnapshot.isEmpty())
            return null;
        return paymentSnapshot.getDocuments();
    }

    /**
     * Returns null both for users who are not doctors and when there are no visits, so callers
     * cannot tell the two cases apart.
     */
    public final List<DocumentSnapshot> getPatientVisits(String doctorUId, String patientUid) throws Exception {
        if (!AppUtils.isDoctor())
            return null;

        logs.postValue("Getting patient visits from Firestore... : patientId : " + patientUid);
        Task<QuerySnapshot> getPatientVisitsTask = firestore.patientVisitQuery(doctorUId, patientUid).get(Source.SERVER);
        QuerySnapshot visitSnapshot = Tasks.await(getPatientVisitsTask);
        if (visitSnapshot.isEmpty())
            return null;
        return visitSnapshot.getDocuments();
    }

    /**
     * Only the first matching fitness certificate is returned, even when the query finds more than
     * one.
     */
    public final DocumentSnapshot getVisitFitnessCertificate(String doctorUId, String visitUID) throws Exception {
        if (!AppUtils.isDoctor())
            return null;

        logs.postValue("Getting visit fitness certificate from Firestore... : visitUID : " + visitUID);
        Task<QuerySnapshot> firestoreTask = firestore.fitnessCertificateQuery(doctorUId, visitUID).get(Source.SERVER);
        QuerySnapshot fitnessCertificateSnapshot = Tasks.await(firestoreTask);
        if (fitnessCertificateSnapshot.isEmpty())
            return null;
        return fitnessCertificateSnapshot.getDocuments().get(0);
    }

    /**
     * Only the first matching medical certificate is returned; null when the user is not a doctor
     * or there is no match.
     */
    public final DocumentSnapshot getVisitMedicalCertificate(String doctorUId, String visitUID) throws Exception {
        if (!AppUtils.isDoctor())
            return null;

        logs.postValue("Getting visit medical certificates from Firestore... : visitUID : " + visitUID);
        Task<QuerySnapshot> firestoreTask = firestore.queryMedicalCertificates(doctorUId, visitUID).get(Source.SERVER);
        QuerySnapshot medicalCertificateSnapshot = Tasks.await(firestoreTask);
        if (medicalCertificateSnapshot.isEmpty())
            return null;
        return medicalCertificateSnapshot.getDocuments().get(0);
    }

    /**
     * The patient is saved first. Its related data is saved only when that first save returns a
     * patient, and each list that is null is skipped. The same ignoreMissingId value, true, is
     * passed to every save call.
     */
    public final Patient saveMissingPatientData(Realm realm, DocumentSnapshot patientDoc, List<DocumentSnapshot> patientVisitsDoc, List<DocumentSnapshot> patientPaymentsDoc, List<DocumentSnapshot> patientDocumentsDoc, List<DocumentSnapshot> medicalCertificatesDoc, List<DocumentSnapshot> fitnessCertificatesDoc, List<DocumentSnapshot> patientAppointmentsDoc) throws Exception {
        // saving patient
        final boolean ignoreMissingId = true;
        // When this returns null, the method stops and nothing related to the patient is written.
        Patient updatedPatient = firestore.savePatientToRealm(realm, patientDoc, ignoreMissingId);
        if (updatedPatient == null)
            return null;

        // saving visit data
        if (patientVisitsDoc != null)
            for (DocumentSnapshot visitDoc : patientVisitsDoc) {
                firestore.savePatientVisit(realm, visitDoc, ignoreMissingId);
            }

        // saving payment data
        if (patientPaymentsDoc != null) {
            for (DocumentSnapshot paymentDoc : patientPaymentsDoc) {
                firestore.savePatientPaymentToRealm(realm, paymentDoc, ignoreMissingId);
            }

        }

        // save documents data
        if (patientDocumentsDoc != null) {
            for (DocumentSnapshot documentDoc : patientDocumentsDoc) {
                // The literal true passed here is the same value that ignoreMissingId carries for
                // the other save calls.
                firestore.savePatientDocument(realm, documentDoc, true);
            }
        }

        // save medical certificates
        if (medicalCertificatesDoc != null) {
            for (DocumentSnapshot mcDoc : medicalCertificatesDoc) {
                firestore.saveMedicalCertificateToRealm(realm, mcDoc, ignoreMissingId);
            }
        }

        // save fitness certificates
        if (fitnessCertificatesDoc != null) {
            for (DocumentSnapshot fcDoc : fitnessCertificatesDoc) {
                firestore.saveFitnessCertificateToRealm(realm, fcDoc, ignoreMissingId);
            }
        }

        // save appointments
        if (patientAppointmentsDoc != null) {
            for (DocumentSnapshot doc : patientAppointmentsDoc) {
                firestore.saveDoctorCalendarEventToRealm(realm, doc, ignoreMissingId);
            }
        }

        // The patient returned is the one from the first save, and the caller uses it for its log
        // message.
        return updatedPatient;
    }
}
