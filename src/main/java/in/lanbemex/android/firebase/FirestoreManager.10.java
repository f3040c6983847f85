package in.lanbemex.android.firebase;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.Source;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import app.data.RealmController;
import in.lanbemex.android.helper.LanbeMexException;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import app.clinic3.Doctor;
import app.clinic3.InvestigationTemplate;
import app.clinic3.MedicalCertificate;
import app.clinic3.ServiceCharge;
import app.clinic3.SyncState;
import app.clinic3.Visit;


import tracker.CacheTracker;

/**
 * FirestoreManager handles read/write operations to the Firestore database.
 * It interacts with the local Realm database to sync data between the cloud and the local device.
 */
public class FirestoreManager {

    public CacheTracker progressTracker = new CacheTracker();
    /**
     * Ids whose uploads are skipped by every download query here. If the list is empty, nothing is
     * filtered by updatedBy.
     */
    public ArrayList<String> updatedByIds = new ArrayList<>();

    public final FirebaseFirestore firestore = FirebaseFirestore.getInstance();

    /**
     * Documents uploaded after downloadTime for this doctor, oldest first, leaving out those whose
     * updatedBy is in updatedByIds. The ascending order lets the results be applied in upload
     * order.
     */
    public Query patientQuery(String doctorId, long downloadTime) {
        return firestore.collection(FirestoreCollection.PATIENT.getCollectionName())
                .whereEqualTo("doctorId", doctorId)
                .whereGreaterThanOrEqualTo("uploadedAt", new Date(downloadTime)).whereIn("updatedBy", updatedByIds)
                .orderBy("uploadedAt", Query.Direction.ASCENDING);
    }

    public boolean downloadUpdatedDoctorData(
            Realm realm,
            String doctorId,
            long downloadTime
    ) throws Exception {
        final Query query = buildDoctorQuery(doctorId, downloadTime);
        // Stamp the empty-result sync time 5 s behind the local clock, but never earlier than the
        // window start. Example: now=100000, downloadTime=90000 gives 95000. The 5 s gap leaves
        // room for writes committed just before the query that are not yet visible, so the next
        // run asks for them again.
        long txPostTime = Math.max(System.currentTimeMillis() - 5000, downloadTime);

        // The read is forced to the server so the local cache cannot hide changes or report an
        // empty result that would move the sync time forward.
        Task<QuerySnapshot> querySnapshotTask = query.get(Source.SERVER);
        try {
            QuerySnapshot qDoctorQuery = Tasks.await(querySnapshotTask);
            // The sync time is stored only when the query returns nothing. When documents arrive,
            // SyncState is left as it was, so the next run resumes from the same downloadTime.
            if (qDoctorQuery.getDocuments().isEmpty()) {
                progressTracker.countEmptyResult();
                realm.beginTransaction();
                SyncState syncState = realm.where(SyncState.class).equalTo("collectionName", FirestoreCollection.DOCTOR.getCollectionName()).findFirst();
                if (syncState == null) {
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreCollection.DOCTOR);
                }
                syncState.setLastSyncTime(txPostTime);
                realm.commitTransaction();
            } else {
                // Debug message is built but never logged.
                new StringBuilder().append("downloadUpdatedDoctorData: COUNT: ").append(qDoctorQuery.getDocuments().size());
                for (DocumentSnapshot doc : qDoctorQuery.getDocuments()) {
                    progressTracker.countDoctor();
                    restoreDoctor(realm, doc, false);
                }
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
            // Failures are rethrown, not swallowed: a caller must not treat a failed fetch as an
            // empty one. The empty branch is the only one that advances the sync time.
            throw ignored;
        }
        return true;
    }

    public String uploadService(Realm realm,
                                Doctor doctor,
                                ServiceCharge serviceCharge
    ) throws Exception {
        // The doctor must already have a cloud document id. The cloud maps built below are tied to
        // that doctor.
        if (doctor.getMetadata().getFirestoreId() == null)
            throw new LanbeMexException("Doctor is not uploaded for service: " + serviceCharge.getServiceName());

        final Map<String, Object> serviceMap = serviceCharge.toMap(doctor);

        // If service is Not Uploaded
        if (serviceCharge.getUpdatedByUser() == null || serviceCharge.getUpdatedByUser().getFirestoreId() == null) {
            Task<DocumentReference> doc = firestore.collection(FirestoreCollection.MY_SERVICE.getCollectionName()).add(serviceMap);
            try {
                DocumentReference document = Tasks.await(doc);
                String firebaseCreationId = document.getId();
                progressTracker.countService();
                realm.beginTransaction();
                // Clearing the modified flag and storing the id happen in one Realm transaction,
                // only after the remote write has finished. A failed upload therefore leaves the
                // record marked for retry.
                serviceCharge.getUpdatedByUser().setSynced(false);
                serviceCharge.getUpdatedByUser().setFirestoreId(firebaseCreationId);
                realm.commitTransaction();
                return document.getId();
            } catch (Exception ignored) {
                ignored.printStackTrace();
                // Roll back only if a transaction is open. The failure may have come from the
                // remote call, before beginTransaction.
                if (realm.isInTransaction()) realm.cancelTransaction();
                throw ignored;
            }
        } else {
            String documentName = serviceCharge.getUpdatedByUser().getFirestoreId();
            Task<Void> voidTask = firestore.collection(FirestoreCollection.MY_SERVICE.getCollectionName())
                    .document(documentName).set(serviceMap, SetOptions.merge());
            try {
                Tasks.await(voidTask);
                progressTracker.countService();
                realm.beginTransaction();
                serviceCharge.getUpdatedByUser().setSynced(false);
                serviceCharge.getUpdatedByUser().setFirestoreId(documentName);
                realm.commitTransaction();
                return serviceCharge.getUpdatedByUser().getFirestoreId();
            } catch (Exception ignored) {
                ignored.printStackTrace();
                if (realm.isInTransaction()) realm.cancelTransaction();
                throw ignored;
            }
        }
    }

    public String uploadInvestigationTemplate(
            Realm realm,
            Doctor doctor,
            InvestigationTemplate investigationTemplate
    ) throws Exception {
        if (doctor.getMetadata().getFirestoreId() == null)
            throw new LanbeMexException("Doctor is not uploaded for this Investigation Template");

        final Map<String, Object> templateMap = investigationTemplate.toMap(doctor);

        // If template is Not Uploaded
        if (investigationTemplate.getAuditValue() == null || investigationTemplate.getAuditValue().getFirestoreId() == null) {
            Task<DocumentReference> doc = firestore.collection(FirestoreCollection.INVESTIGATION_TEMPLATE.getCollectionName()).add(templateMap);
            try {
                DocumentReference document = Tasks.await(doc);
                String firebaseCreationId = document.getId();
                progressTracker.countInvestigationTemplate();
                realm.beginTransaction();
                investigationTemplate.getAuditValue().setFirestoreId(firebaseCreationId);
                investigationTemplate.getAuditValue().setSynced(false);
                realm.commitTransaction();
                return document.getId();
            } catch (Exception ignored) {
                ignored.printStackTrace();
                if (realm.isInTransaction()) realm.cancelTransaction();
                throw ignored;
            }
        } else {
            String documentName = investigationTemplate.getAuditValue().getFirestoreId();
            Task<Void> voidTask = firestore.collection(FirestoreCollection.INVESTIGATION_TEMPLATE.getCollectionName())
                    .document(documentName).set(templateMap, SetOptions.merge());
            try {
                Tasks.await(voidTask);
                progressTracker.countInvestigationTemplate();
                realm.beginTransaction();
                investigationTemplate.getAuditValue().setSynced(false);
                investigationTemplate.getAuditValue().setFirestoreId(documentName);
                realm.commitTransaction();
                return investigationTemplate.getAuditValue().getFirestoreId();
            } catch (Exception ignored) {
                ignored.printStackTrace();
                if (realm.isInTransaction()) realm.cancelTransaction();
                throw ignored;
            }
        }
    }

    public boolean downloadUpdatedFitnessCertData(
            Realm realm, String doctorId, long downloadTime
    ) throws Exception {
        final Query fitnessCertificateQuery = firestore.collection(FirestoreCollection.FITNESS_CERTIFICATE.getCollectionName())
                .whereEqualTo("doctorId", doctorId)
                .whereGreaterThanOrEqualTo("uploadedAt", new Date(downloadTime)).whereIn("updatedBy", updatedByIds)
                .orderBy("uploadedAt", Query.Direction.ASCENDING);
        // Same clock-skew margin as for the doctor download. Example: now=50000,
        // downloadTime=48000 gives max(45000, 48000) = 48000.
        long txPostTime = Math.max(System.currentTimeMillis() - 5000, downloadTime);

        Task<QuerySnapshot> querySnapshotTask = fitnessCertificateQuery.get(Source.SERVER);
        try {
            QuerySnapshot qFitnessCertQuery = Tasks.await(querySnapshotTask);
            // Debug message is built but never logged.
            new StringBuilder().append("downloadUpdatedFitnessCertData: Received: ").append(qFitnessCertQuery.getDocuments().size());
            if (qFitnessCertQuery.getDocuments().isEmpty()) {
                progressTracker.countEmptyResult();
                realm.beginTransaction();
                SyncState syncState = realm.where(SyncState.class).equalTo("collectionName", FirestoreCollection.FITNESS_CERTIFICATE.getCollectionName())
                        .findFirst();
                if (syncState == null) {
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreCollection.FITNESS_CERTIFICATE);
                }
                syncState.setLastSyncTime(txPostTime);
                realm.commitTransaction();
            } else {
                // Debug message is built but never logged.
                new StringBuilder().append("downloadUpdatedFitnessCertData: COUNT: ").append(qFitnessCertQuery.getDocuments().size());
                for (DocumentSnapshot doc : qFitnessCertQuery.getDocuments()) {
                    progressTracker.countFitnessCertificate();
                    saveFitnessCertificateToRealm(realm, doc, false);
                }
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
            throw ignored;
        }
        return true;
    }

    public Query patientVisitQuery(String doctorId, long downloadTime) {
        return firestore.collection(FirestoreCollection.PATIENT_VISIT.getCollectionName())
                .whereEqualTo("doctorId", doctorId)
                .whereGreaterThanOrEqualTo("uploadedAt", new Date(downloadTime)).whereIn("updatedBy", updatedByIds)
                .orderBy("uploadedAt", Query.Direction.ASCENDING);
    }

    public Query patientPaymentQuery(String doctorId, long downloadTime) {
        return firestore.collection(FirestoreCollection.PATIENT_PAYMENT.getCollectionName())
                .whereEqualTo("doctorId", doctorId)
                .whereGreaterThanOrEqualTo("uploadedAt", new Date(downloadTime)).whereIn("updatedBy", updatedByIds)
                .orderBy("uploadedAt", Query.Direction.ASCENDING);
    }

    public String uploadMedicalCertificate(
            Realm realm,
            Doctor doctor,
            MedicalCertificate medicalCertificate
    ) throws Exception {
        if (doctor.getMetadata().getFirestoreId() == null)
            throw new LanbeMexException("Doctor is not uploaded for this patient visit: Certificate");

        // Finding the visit falls back to a Realm search for a visit linked to this certificate.
        // The certificate cannot be uploaded until its visit has a document id.
        Visit visit = medicalCertificate.getVisitValue();
        if (visit == null)
            visit = realm.where(Visit.class).equalTo("referral.rowId", medicalCertificate.getRowIdValue()).findFirst();

        if (visit == null) {
            // With no linked visit at all, nothing is uploaded and an empty string is returned
            // instead of an exception. Callers must treat "" as skipped, not as a document id.
            if (medicalCertificate.getVisitValue() == null) return "";
            visit = realm.where(Visit.class).equalTo("id", medicalCertificate.getVisitValue().getId()).findFirst();
        }

        // A visit that exists but was never uploaded is an error, so the certificate is not
        // written ahead of its parent visit.
        if (visit == null || visit.getSyncMetadata() == null
                || visit.getSyncMetadata().getFirestoreId() == null)
            throw new LanbeMexException("Visit is not found for certificate: " + medicalCertificate.getRowIdValue());

        final Map<String, Object> certificateMap = medicalCertificate.toMap(doctor);

        // If certificate is Not Uploaded
        if (medicalCertificate.getAuditValue() == null || medicalCertificate.getAuditValue().getFirestoreId() == null) {
            Task<DocumentReference> doc = firestore.collection(FirestoreCollection.MEDICAL_CERTIFICATE.getCollectionName()).add(certificateMap);
            try {
                DocumentReference document = Tasks.await(doc);
                String firebaseCreationId = document.getId();
                progressTracker.countMedicalCertificate();
                realm.beginTransaction();
                medicalCertificate.getAuditValue().setFirestoreId(firebaseCreationId);
                medicalCertificate.getAuditValue().setSynced(false);
                realm.commitTransaction();
                return document.getId();
            } catch (Exception ignored) {
                ignored.printStackTrace();
                if (realm.isInTransaction()) realm.cancelTransaction();
                throw ignored;
            }
        } else {
            String documentName = medicalCertificate.getAuditValue().getFirestoreId();
            Task<Void> voidTask = firestore.collection(FirestoreCollection.MEDICAL_CERTIFICATE.getCollectionName())
                    .document(documentName).set(certificateMap, SetOptions.merge());
            try {
                Tasks.await(voidTask);
                progressTracker.countMedicalCertificate();
                realm.beginTransaction();
                medicalCertificate.getAuditValue().setSynced(false);
                medicalCertificate.getAuditValue().setFirestoreId(documentName);
                realm.commitTransaction();
                return medicalCertificate.getAuditValue().getFirestoreId();
            } catch (Exception ignored) {
                ignored.printStackTrace();
                if (realm.isInTransaction()) realm.cancelTransaction();
                throw ignored;
            }
        }
    }

    public boolean downloadUpdatedDoctorCalendarEvents(
            Realm realm,
            String doctorId,
            long downloadTime
    ) throws Exception {
        Query query = buildDoctorCalendarEventQuery(doctorId, downloadTime);
        // Same rule as the other downloads: the stored time trails the local clock by 5 s and
        // never goes back before downloadTime.
        long updateDownloadTime = Math.max(System.currentTimeMillis() - 5000, downloadTime);

        Task<QuerySnapshot> querySnapshotTask = query.get(Source.SERVER);
        try {
            QuerySnapshot snapshot = Tasks.await(querySnapshotTask);
            // Debug message is built but never logged.
            new StringBuilder().append("downloadUpdatedDoctorCalendarEvent: Received: ").append(snapshot.getDocuments().size());
            if (snapshot.getDocuments().isEmpty()) {
                progressTracker.countEmptyResult();
                realm.beginTransaction();
                SyncState syncState = realm.where(SyncState.class).equalTo("collectionName", FirestoreCollection.DOCTOR_CALENDAR_EVENT.getCollectionName())
                        .findFirst();
                if (syncState == null) {
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreCollection.DOCTOR_CALENDAR_EVENT);
                }
                syncState.setLastSyncTime(updateDownloadTime);
                realm.commitTransaction();
            } else {
                // Debug message is built but never logged.
                new StringBuilder().append("downloadUpdatedDoctorCalendarEvent: COUNT: ").append(snapshot.getDocuments().size());
                for (DocumentSnapshot doc : snapshot.getDocuments()) {
                    // Each document is saved before it is counted, so a save that throws is not
                    // reported as progress.
                    saveDoctorCalendarEventToRealm(realm, doc, false);
                    progressTracker.countDoctorCalendarEvent();
                }
            }
            return true;
        } catch (Exception ignored) {
            ignored.printStackTrace();
            throw ignored;
        }
    }

    /**
     * Each constant maps to a Firestore collection name. Changing a string points reads and writes
     * at a different collection and also changes the key used to look up SyncState rows.
     */
    public enum FirestoreCollection {
        DOCTOR_DEVICE("doctorDevice"),
        CLINIC("clinic"),
        DOCTOR("doctor"),
        TXN_COUNTER("txnCounter"),
        DOCTOR_CALENDAR_EVENT("doctorCalendarEvent"),
        MY_SERVICE("doctorService"),
        PATIENT("patient"),
        PATIENT_DOCUMENT("patientDocument"),
        PATIENT_PAYMENT("patientPayment"),
        PATIENT_PAYMENT_INVOICE("patientPaymentInvoice"),
        PATIENT_VISIT("patientVisit"),
        PRESCRIPTION_TEMPLATE("prescriptionTemplate"),
        MEDICAL_CERTIFICATE("medicalCertificate"),
        FITNESS_CERTIFICATE("fitnessCertificate"),
        RECEPTION_INVITE("receptionInvite"),
        RECEPTIONIST("receptionist"),
        PATIENT_QUEUE("patientQueue"),
        IN_APP_PAYMENT_HISTORY("inAppPaymentHistory"),
        DOCTOR_REWARD("doctorReward"),
        DOCTOR_REWARD_SKU("doctorRewardSKU"),
        DOCTOR_REWARD_JACKPOT("doctorRewardJackpot"),
        ADVICE_TEMPLATE("adviceTemplate"),
        INVESTIGATION_TEMPLATE("investigationTemplate"),
        STAFF_RX_PRINT_INFO("staffRxPrintInfo"),
        RECEPTION_APP_CONFIG("receptionAppConfig");

        private final String collection_name;

        FirestoreCollection(String collection_name) {
            this.collection_name = collection_name;
        }

        public String getCollectionName() {
            return collection_name;
        }
    }

    public interface Callback2 {
        void onSuccess();

        void onError(LanbeMexException ex);
    }
}
