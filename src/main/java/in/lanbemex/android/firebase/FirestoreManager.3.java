package in.lanbemex.android.firebase;

import android.os.Build;
import android.util.Log;
import tracker.CacheTracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;
import app.data.RealmController;
import in.lanbemex.android.helper.LanbeMexException;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;
import app.clinic3.Clinic;
import app.clinic3.ClinicSettings;
import app.clinic3.ConsultationTemplate;
import app.clinic3.Doctor;
import app.clinic3.Document;
import app.clinic3.FitnessCertificate;
import app.clinic3.InvestigationTemplate;
import app.clinic3.Invoice;
import app.clinic3.MedicalCertificate;
import app.clinic3.Patient;
import app.clinic3.ServiceCharge;
import app.clinic3.SyncMetadata;
import app.clinic3.SyncState;
import app.clinic3.Visit;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class FirestoreManager {

    public final FirebaseFirestore firestore = FirebaseFirestore.getInstance();

    public String lastError = "";

    public CacheTracker progressTracker = new CacheTracker();

    // Attaches a new sync tracker to rows that have none, 25 per transaction, until none are left.
    public final boolean prepareFitnessCertificates(String deviceId, Realm realm) throws LanbeMexException {
        try {
            while (true) {
                RealmResults<FitnessCertificate> items = realm
                        .where(FitnessCertificate.class)
                        .isNull("syncMetadata")
                        .findAll();
                int size = items.size();
                if (size == 0)
                    return true;
                // One timestamp is shared by every row in the batch.
                long ts = System.currentTimeMillis();
                // Caps each transaction at 25 rows. For example, 60 rows take passes of 25, 25 and
                // 10, then a fourth query finds 0 and returns.
                int limit = size >= 25 ? 25 : size;

                int counter = 0;
                realm.beginTransaction();
                for (FitnessCertificate d : items) {
                    if (counter == limit) break;
                    SyncMetadata c = realm.createObject(SyncMetadata.class);
                    c.setLocalId(deviceId);
                    c.setTimestamp(ts);
                    c.setSynced(true);
                    d.setSyncMetadata(c);
                    counter++;
                }

                if (realm.isInTransaction())
                    realm.commitTransaction();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (realm.isInTransaction())
                realm.cancelTransaction();
            throw new LanbeMexException("prepareFitnessCertificateForFirestore :: " + ex.getMessage());
        }
    }

    public Query doctorCalendarEventQuery(String doctorId, String patientId) {
        return firestore
                .collection(FirestoreCollection.DOCTOR_CALENDAR_EVENT.getCollectionName())
                .whereEqualTo("doctorId", doctorId)
                .whereEqualTo("patientId", patientId)
                .orderBy("uploadedAt", Query.Direction.ASCENDING);
    }

    public final boolean prepareInvestigationTemplates(String deviceId, Realm realm) throws LanbeMexException {
        try {
            // Same batching as the fitness certificates: re-query each pass, up to 25 rows per
            // transaction, stop when none are left.
            while (true) {
                RealmResults<InvestigationTemplate> items = realm
                        .where(InvestigationTemplate.class)
                        .isNull("audit")
                        .findAll();
                int size = items.size();
                if (size == 0)
                    return true;
                long ts = System.currentTimeMillis();
                int limit = size >= 25 ? 25 : size;

                int counter = 0;
                realm.beginTransaction();
                for (InvestigationTemplate d : items) {
                    if (counter == limit) break;
                    SyncMetadata c = realm.createObject(SyncMetadata.class);
                    c.setLocalId(deviceId);
                    c.setTimestamp(ts);
                    c.setSynced(true);
                    d.setAuditValue(c);
                    counter++;
                }

                if (realm.isInTransaction())
                    realm.commitTransaction();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (realm.isInTransaction())
                realm.cancelTransaction();
            throw new LanbeMexException("InvestigationTemplatesForFirestore :: " + ex.getMessage());
        }
    }

    /**
     * Returns the 50 newest rewards from the server only.
     */
    public Task<QuerySnapshot> doctorRewardQuery(String doctorId) {
        return firestore
                .collection(FirestoreCollection.DOCTOR_REWARD.getCollectionName())
                .whereEqualTo("doctorId", doctorId)
                .orderBy("createdOn", Query.Direction.DESCENDING)
                .limit(50)
                .get(Source.SERVER);
    }

    public final boolean prepareMedicalCertificates(String deviceId, Realm realm) throws LanbeMexException {
        try {
            // Same batching as the fitness certificates: re-query each pass, up to 25 rows per
            // transaction, stop when none are left.
            while (true) {
                RealmResults<MedicalCertificate> items = realm
                        .where(MedicalCertificate.class)
                        .isNull("audit")
                        .findAll();
                int size = items.size();
                if (size == 0)
                    return true;
                long ts = System.currentTimeMillis();
                int limit = size >= 25 ? 25 : size;

                int counter = 0;
                realm.beginTransaction();
                for (MedicalCertificate d : items) {
                    if (counter == limit) break;
                    SyncMetadata c = realm.createObject(SyncMetadata.class);
                    c.setLocalId(deviceId);
                    c.setTimestamp(ts);
                    c.setSynced(true);
                    d.setAuditValue(c);
                    counter++;
                }

                if (realm.isInTransaction())
                    realm.commitTransaction();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (realm.isInTransaction())
                realm.cancelTransaction();
            throw new LanbeMexException("prepareMedicalCertificateForFirestore :: " + ex.getMessage());
        }
    }

    public Query patientDocumentQuery(String doctorId, String patientId) {
        return firestore
                .collection(FirestoreCollection.PATIENT_DOCUMENT.getCollectionName())
                .whereEqualTo("doctorId", doctorId)
                .whereEqualTo("patientId", patientId)
                .orderBy("uploadedAt", Query.Direction.ASCENDING);
    }

    public final boolean preparePatientDocuments(String deviceId, Realm realm) throws LanbeMexException {
        try {
            // Same batching as the fitness certificates: re-query each pass, up to 25 rows per
            // transaction, stop when none are left.
            while (true) {
                RealmResults<Document> queryResult = realm
                        .where(Document.class)
                        .isNull("audit")
                        .findAll();
                int count = queryResult.size();
                if (count == 0)
                    return true;
                long ts = System.currentTimeMillis();
                int limit = count >= 25 ? 25 : count;

                int counter = 0;
                realm.beginTransaction();
                for (Document d : queryResult) {
                    if (counter == limit) break;
                    SyncMetadata c = realm.createObject(SyncMetadata.class);
                    c.setLocalId(deviceId);
                    c.setTimestamp(ts);
                    c.setSynced(true);
                    d.setAudit(c);
                    counter++;
                }

                if (realm.isInTransaction())
                    realm.commitTransaction();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (realm.isInTransaction())
                realm.cancelTransaction();
            throw new LanbeMexException("preparePatientDocumentsForFirestore :: " + ex.getMessage());
        }
    }

    public Query patientPaymentQuery(String doctorId, String patientId) {
        return firestore
                .collection(FirestoreCollection.PATIENT_PAYMENT.getCollectionName())
                .whereEqualTo("doctorId", doctorId)
                .whereEqualTo("patientId", patientId)
                .orderBy("uploadedAt", Query.Direction.ASCENDING);
    }

    // Gives patients without an indexed id consecutive ids starting at startUid; the steps are collected
    // and posted to the sync status log once the work ends.
    public boolean preparePatientIds(long startUid, long endUid, Realm realm) throws LanbeMexException {
        StringBuilder sb = new StringBuilder()
                .append(String.format(Locale.getDefault(), "\n1. startUid : %d endUid : %d", startUid, endUid));
        // This early return happens before the try, so the finally block never runs and nothing is
        // posted to the status log.
        if (startUid > endUid) {
            sb.append("\n2. startUid > endUid : Return true");
            return true;
        }
        try {
            // Starts at 0 so the first bound check passes. After that it holds the last id
            // assigned, not the next one.
            long iDId = 0;
            int duplicateCounter = 0;

            while (true) {
                sb.append(String.format(Locale.getDefault(), "\n3. indexedId : %d", iDId));
                if (iDId > endUid) {
                    sb.append("\n4. indexedId > endUid : return true");
                    return true;
                }
                // The query runs again on every pass. The loop ends only when no patient matches,
                // so each pass must assign ids that take patients out of this result.
                RealmResults<Patient> items = realm
                        .where(Patient.class)
                        .equalTo("firebaseIndexedId", 0)
                        .sort("createdOn", Sort.ASCENDING)
                        .findAll();
                int count = items.size();
                if (count == 0)
                    return true;
                int limit = count >= 25 ? 25 : count;

                int counter = 0;
                realm.beginTransaction();
                for (Patient p : items) {
                    if (counter == limit) {
                        sb.append("\n5. counter == limit : break ");
                        break;
                    }
                    sb.append(String.format(Locale.getDefault(), "\n6. Loop Start Counter: %d >> Position: %d :: %s",
                            counter, duplicateCounter, p.getUpdatedAtValue()));
                    // This compares against the id assigned on the previous step, before the next
                    // one is computed.
                    if (iDId > endUid) {
                        sb.append("\n7. indexedId > endUid : break");
                        break;
                    }
                    iDId = startUid + duplicateCounter;
                    sb.append(String.format(Locale.getDefault(), "\n8. indexedId : %d", iDId));
                    p.setFirebaseIndexedId(iDId);
                    duplicateCounter++;
                    counter++;
                }

                if (realm.isInTransaction())
                    realm.commitTransaction();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (realm.isInTransaction())
                realm.cancelTransaction();
            throw new LanbeMexException("preparePatientIdForFirestore :: " + ex.getMessage());
        } finally {
            SyncFirestoreJobService.SyncRunner.statusLog.l(new SyncFirestoreJobService.SyncRunner.SyncEvent(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.STARTED,
                    "preparePatientIdForFirestore:: " + sb.toString()));
        }
    }

    public Query patientVisitQuery(String doctorId, String patientId) {
        return firestore
                .collection(FirestoreCollection.PATIENT_VISIT.getCollectionName())
                .whereEqualTo("doctorId", doctorId)
                .whereEqualTo("patientId", patientId)
                .orderBy("uploadedAt", Query.Direction.ASCENDING);
    }

    public final boolean preparePatientPayments(String deviceId, Realm realm) throws LanbeMexException {
        try {
            // Same batching as the fitness certificates, applied to Invoice rows.
            while (true) {
                RealmResults<Invoice> items = realm
                        .where(Invoice.class)
                        .isNull("metadata")
                        .findAll();
                int size = items.size();
                if (size == 0)
                    return true;
                long ts = System.currentTimeMillis();
                int limit = size >= 25 ? 25 : size;

                int counter = 0;
                realm.beginTransaction();
                for (Invoice i : items) {
                    if (counter == limit) break;
                    SyncMetadata c = realm.createObject(SyncMetadata.class);
                    c.setLocalId(deviceId);
                    c.setTimestamp(ts);
                    c.setSynced(true);
                    i.setMetadata(c);
                    counter++;
                }

                if (realm.isInTransaction())
                    realm.commitTransaction();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (realm.isInTransaction())
                realm.cancelTransaction();
            throw new LanbeMexException("preparePatientPaymentsForFirestore :: " + ex.getMessage());
        }
    }

    /**
     * Builds the device record. createdOn is added only when there is no snapshot or response.exists()
     * is false, so an existing record keeps its value. uploadedAt is set on every call.
     */
    public Map<String, Object> buildDeviceInfoMap(String doctorId, DocumentSnapshot response) {
        Map<String, Object> map = new HashMap<>();
        map.put("doctorId", doctorId);
        map.put("deviceName", String.format(Locale.getDefault(), "%s %s", Build.MANUFACTURER, Build.MODEL));
        map.put("isActive", true);
        // The userEmail field is filled from lastError.
        map.put("userEmail", lastError);
        // The version code is fixed here rather than read from the build.
        map.put("versionCode", 119);
        if (response == null || !response.exists()) {
            map.put("createdOn", System.currentTimeMillis());
        }
        map.put("uploadedAt", System.currentTimeMillis());
        return map;
    }

    public final boolean preparePatientVisits(String deviceId, Realm realm) throws LanbeMexException {
        try {
            // Same batching as the fitness certificates: re-query each pass, up to 25 rows per
            // transaction, stop when none are left.
            while (true) {
                RealmResults<Visit> items = realm
                        .where(Visit.class)
                        .isNull("syncMetadata")
                        .findAll();
                int size = items.size();
                if (size == 0)
                    return true;
                long ts = System.currentTimeMillis();
                int limit = size >= 25 ? 25 : size;

                int counter = 0;
                realm.beginTransaction();
                for (Visit v : items) {
                    if (counter == limit)
                        break;
                    SyncMetadata c = realm.createObject(SyncMetadata.class);
                    c.setLocalId(deviceId);
                    c.setTimestamp(ts);
                    c.setSynced(true);
                    v.setSyncMetadata(c);
                    counter++;
                }

                if (realm.isInTransaction())
                    realm.commitTransaction();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (realm.isInTransaction())
                realm.cancelTransaction();
            throw new LanbeMexException("preparePatientVisitsForFirestore :: " + ex.getMessage());
        }
    }

    /**
     * Returns at most 25 doctors, read from the server only.
     */
    public void fetchDoctorsByFirebaseUId(ArrayList<String> firebaseIds, OnCompleteListener<QuerySnapshot> listener) {
        firestore.collection(FirestoreCollection.DOCTOR.getCollectionName())
                .whereIn("firebaseUId", firebaseIds)
                .limit(25)
                .get(Source.SERVER)
                .addOnCompleteListener(listener);
    }

    public final boolean preparePatients(String deviceId, Realm realm) throws LanbeMexException {
        try {
            // Same batching as the fitness certificates: re-query each pass, up to 25 rows per
            // transaction, stop when none are left.
            while (true) {
                RealmResults<Patient> items = realm
                        .where(Patient.class)
                        .isNull("syncMetadata")
                        .findAll();
                int size = items.size();
                if (size == 0)
                    return true;
                long ts = System.currentTimeMillis();
                int limit = size >= 25 ? 25 : size;

                int counter = 0;
                realm.beginTransaction();
                for (Patient p : items) {
                    if (counter == limit)
                        break;
                    SyncMetadata c = realm.createObject(SyncMetadata.class);
                    c.setLocalId(deviceId);
                    c.setTimestamp(ts);
                    c.setSynced(true);
                    p.setSyncMetadata(c);
                    counter++;
                }
                if (realm.isInTransaction())
                    realm.commitTransaction();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (realm.isInTransaction())
                realm.cancelTransaction();
            throw new LanbeMexException("preparePatientsForFirestore :: " + ex.getMessage());
        }
    }

    public Task<DocumentSnapshot> doctorTxnCounterQuery(String doctorId) {
        return firestore
                .collection(FirestoreCollection.DOCTOR.getCollectionName())
                .document(doctorId)
                .collection(FirestoreCollection.TXN_COUNTER.getCollectionName())
                .document("reward")
                .get(Source.SERVER);
    }

    public boolean prepareAllForFirestore(Realm realm) {
        boolean done = false;
        String deviceId = AppUtils.getDeviceId();

        try {
            // The SyncState rows are checked only when their count differs from the number of
            // synced collections. Inside, only missing collections get a new row, so existing sync
            // times are kept.
            if (realm.where(SyncState.class).count() != syncedCollections.size()) {
                realm.beginTransaction();
                for (FirestoreCollection thisCollection : syncedCollections) {
                    SyncState data = realm
                            .where(SyncState.class)
                            .equalTo("collectionName", thisCollection.getCollectionName())
                            .findFirst();
                    if (data == null) {
                        data = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                        // A last sync time of 0 marks a collection that has never been synced.
                        data.setLastSyncTime(0L);
                        data.setCollection(thisCollection);
                    }
                }
                realm.commitTransaction();
            }

            // Unlike the batched prepare methods, these tables are handled in one transaction
            // each, and every row gets its own timestamp.
            RealmResults<Doctor> realmResults = realm.where(Doctor.class).isNull("metadata").findAll();
            if (realmResults.size() > 0) {
                realm.beginTransaction();
                for (Doctor d : realmResults) {
                    SyncMetadata metadata = realm.createObject(SyncMetadata.class);
                    metadata.setLocalId(deviceId);
                    metadata.setTimestamp(System.currentTimeMillis());
                    metadata.setSynced(true);
                    d.setMetadata(metadata);
                }
                realm.commitTransaction();
            }

            RealmResults<Clinic> clinicResults = realm.where(Clinic.class).isNull("auditInfo").findAll();
            if (clinicResults.size() > 0) {
                realm.beginTransaction();
                for (Clinic clinic : clinicResults) {
                    SyncMetadata metadata = realm.createObject(SyncMetadata.class);
                    metadata.setLocalId(deviceId);
                    metadata.setTimestamp(System.currentTimeMillis());
                    metadata.setSynced(true);
                    clinic.setAuditInfo(metadata);
                }
                realm.commitTransaction();
            }

            RealmResults<ServiceCharge> serviceResults = realm.where(ServiceCharge.class).isNull("updatedByUser").findAll();
            if (serviceResults.size() > 0) {
                realm.beginTransaction();
                for (ServiceCharge s : serviceResults) {
                    SyncMetadata metadata = realm.createObject(SyncMetadata.class);
                    metadata.setLocalId(deviceId);
                    metadata.setTimestamp(System.currentTimeMillis());
                    metadata.setSynced(true);
                    s.setUpdatedByUser(metadata);
                }
                realm.commitTransaction();
            }

            RealmResults<ClinicSettings> codeUsages = realm.where(ClinicSettings.class).isNull("userProfile").findAll();
            if (codeUsages.size() > 0) {
                realm.beginTransaction();
                for (ClinicSettings code : codeUsages) {
                    SyncMetadata metadata = realm.createObject(SyncMetadata.class);
                    metadata.setLocalId(deviceId);
                    metadata.setTimestamp(System.currentTimeMillis());
                    metadata.setSynced(true);
                    code.setUserProfile(metadata);
                }
                realm.commitTransaction();
            }

            // Each prepare method shown returns true or throws. Failures therefore reach the catch
            // below, and the false branches are not taken by them.
            if (!preparePatients(deviceId, realm))
                return false;
            if (!preparePatientPayments(deviceId, realm))
                return false;
            if (!preparePatientVisits(deviceId, realm))
                return false;

            if (!prepareRxTemplates(deviceId, realm))
                return false;
            if (!prepareAdviceTemplatesForFirestore(deviceId, realm))
                return false;
            if (!prepareInvestigationTemplates(deviceId, realm)) {
                return false;
            }
            if (!prepareMedicalCertificates(deviceId, realm)) {
                return false;
            }
            if (!prepareFitnessCertificates(deviceId, realm)) {
                return false;
            }
            if (!preparePatientDocuments(deviceId, realm))
                return false;
            if (!preparePatientDocumentsForFirestore(deviceId, realm))
                return false;
            done = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            if (realm.isInTransaction())
                realm.cancelTransaction();
            String s = Log.getStackTraceString(ex);
            SyncFirestoreJobService.SyncRunner.statusLog.l(new SyncFirestoreJobService.SyncRunner.SyncEvent(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.STARTED, s));
            done = false;
        }
        return done;

    }

    public CacheTracker getConnectionState() {
        return progressTracker;
    }

    public final boolean prepareRxTemplates(String deviceId, Realm realm) throws LanbeMexException {
        try {
            // Same batching as the fitness certificates, applied to ConsultationTemplate rows.
            while (true) {
                RealmResults<ConsultationTemplate> items = realm
                        .where(ConsultationTemplate.class)
                        .isNull("audit")
                        .findAll();
                int size = items.size();
                if (size == 0)
                    return true;
                long ts = System.currentTimeMillis();
                int limit = size >= 25 ? 25 : size;

                int counter = 0;
                realm.beginTransaction();
                for (ConsultationTemplate d : items) {
                    if (counter == limit) break;
                    SyncMetadata c = realm.createObject(SyncMetadata.class);
                    c.setLocalId(deviceId);
                    c.setTimestamp(ts);
                    c.setSynced(true);
                    d.setAuditValue(c);
                    counter++;
                }

                if (realm.isInTransaction())
                    realm.commitTransaction();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (realm.isInTransaction())
                realm.cancelTransaction();
            throw new LanbeMexException("prepareRxTemplatesForFirestore :: " + ex.getMessage());
        }
    }


    public static FirestoreManager instance;

    public FirebaseFirestore getFirestore() {
        return firestore;
    }

    /**
     * Reserves a block of size patient ids through a transaction on the doctor's "patient" counter
     * document. It blocks until the transaction ends and rethrows its failure.
     */
    public long fetchPatientIds(String doctorId, int size) throws Exception {
        StringBuilder sb = new StringBuilder("prepareSpaceForPatientIds: ")
                .append(String.format(Locale.getDefault(), "getting Patient ids for %s [size: %d]", doctorId, size));

        DocumentReference reference = firestore.collection(FirestoreCollection.DOCTOR.getCollectionName())
                .document(doctorId)
                .collection(FirestoreCollection.TXN_COUNTER.getCollectionName())
                .document("patient");

        // The value returned comes from nextUid running inside the transaction. The transaction
        // may run the function more than once, so nextUid should only touch the transaction.
        Task<Long> transaction = firestore
                .runTransaction(transaction1 ->
                        nextUid(reference, size, transaction1));

        try {
            return Tasks.await(transaction);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Only the first matching certificate for the visit is returned.
     */
    public Query fitnessCertificateQuery(String doctorId, String patientVisitId) {
        return firestore
                .collection(FirestoreCollection.FITNESS_CERTIFICATE.getCollectionName())
                .whereEqualTo("doctorId", doctorId)
                .whereEqualTo("patientVisitId", patientVisitId)
                .limit(1);
    }

    /**
     * Returns the 50 newest invoices from the server only.
     */
    public void fetchPatientPaymentInvoices(String doctorId, OnCompleteListener<QuerySnapshot> listener) {
        firestore
                .collection(FirestoreCollection.PATIENT_PAYMENT_INVOICE.getCollectionName())
                .whereEqualTo("doctorId", doctorId)
                .orderBy("createdOn", Query.Direction.DESCENDING)
                .limit(50)
                .get(Source.SERVER)
                .addOnCompleteListener(listener);
    }

    public void fetchDoctorDocument(String firebaseId, OnCompleteListener<QuerySnapshot> listener) {
        queryLatestInviteByReceptionist(firebaseId).get(Source.SERVER).addOnCompleteListener(listener);
    }


    /**
     * Get the largest app version code among all registered devices of the user,
     *
     * @return largest versionCode found or 0 if none is found.
     */
    public long getLargestAppVersion(String doctorId) throws Exception {
        // Ordering by versionCode descending and keeping one result gives the largest value. Only
        // the server is read, so cached data is not used.
        Task<QuerySnapshot> querySnapshotTask =
                firestore.collection(FirestoreCollection.DOCTOR_DEVICE.getCollectionName())
                        .whereEqualTo("doctorId", doctorId)
                        .orderBy("versionCode", Query.Direction.DESCENDING)
                        .limit(1)
                        .get(Source.SERVER);

        try {
            QuerySnapshot snapshot = Tasks.await(querySnapshotTask);
            // An empty result counts as version 0 and is reported to the tracker as empty.
            if (snapshot.isEmpty()) {
                progressTracker.onEmptyResult();
                return 0;
            }
            progressTracker.onResult();
            // A document without versionCode also yields 0.
            return AppUtils.firstNonNull(snapshot.getDocuments().get(0).getLong("versionCode"), 0L).longValue();
        } catch (ExecutionException ex) {
            ex.printStackTrace();
            // Only this server-read failure resets the connection and is reported to Crashlytics
            // with the doctor id. Every ExecutionException is still rethrown.
            if (ex.getMessage().contains("Failed to get documents from server")) {
                Log.e("LanbeMexFirestoreManager", "getLargestAppVersionAmongAllDevices:", new LanbeMexException("Failed to get documents from server. " +
                        "ERROR"));
                resetFirestoreConnection();
                FirebaseCrashlytics.getInstance().setCustomKey("doctorId", doctorId);
                FirebaseCrashlytics.getInstance().log("Firebase Connection Error, resetting connection.");
            }
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Synchronized so that concurrent resets do not interleave. It clears the shared instance so
     * the next user builds a new manager.
     */
    public synchronized void resetFirestoreConnection() {
        FirebaseFirestore.getInstance().terminate();
        instance = null;
    }
}
