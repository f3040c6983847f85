package in.lanbemex.android.firebase;

import a9.b0_2;
import a9.d0_2;
import a9.i_2;
import a9.z_2;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import app.data.RealmController;
import in.lanbemex.android.helper.LanbeMexException;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import model.Doctor;
import app.clinic3.InvestigationTemplate;
import app.clinic3.MedicalCertificate;
import app.clinic3.ServiceCharge;
import app.clinic3.SyncState;
import model.Visit;

import s5.g_2;
import s5.j_2;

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

    public final FirebaseFirestore firestore = FirebaseFirestore.h();

    /**
     * Documents uploaded after downloadTime for this doctor, oldest first, leaving out those whose
     * updatedBy is in updatedByIds. The ascending order lets the results be applied in upload
     * order.
     */
    public Query patientQuery(String doctorId, long downloadTime) {
        return firestore.d(FirestoreCollection.PATIENT.getCollectionName())
                .B("doctorId", doctorId)
                .C("uploadedAt", new Date(downloadTime)).E("updatedBy", updatedByIds)
                .t("uploadedAt", Query.Direction.ASCENDING);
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
        g_2<z_2> querySnapshotTask = query.j(d0_2.SERVER);
        try {
            z_2 qDoctorQuery = j_2.a(querySnapshotTask);
            // The sync time is stored only when the query returns nothing. When documents arrive,
            // SyncState is left as it was, so the next run resumes from the same downloadTime.
            if (qDoctorQuery.l().isEmpty()) {
                progressTracker.countEmptyResult();
                realm.beginTransaction();
                SyncState syncState = realm.where(SyncState.class).y("collectionName", FirestoreCollection.DOCTOR.getCollectionName()).B();
                if (syncState == null) {
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().newPrimaryKey(SyncState.class, realm));
                    syncState.setCollection(FirestoreCollection.DOCTOR);
                }
                syncState.setLastSyncTime(txPostTime);
                realm.G();
            } else {
                // Debug message is built but never logged.
                new StringBuilder().append("downloadUpdatedDoctorData: COUNT: ").append(qDoctorQuery.l().size());
                for (i_2 doc : qDoctorQuery.l()) {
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
        if (doctor.getSyncInfo().getDocumentId() == null)
            throw new LanbeMexException("Doctor is not uploaded for service: " + serviceCharge.getName());

        final Map<String, Object> serviceMap = serviceCharge.toMap(doctor);

        // If service is Not Uploaded
        if (serviceCharge.getSyncInfo() == null || serviceCharge.getSyncInfo().getDocumentId() == null) {
            g_2<DocumentReference> doc = firestore.d(FirestoreCollection.MY_SERVICE.getCollectionName()).G(serviceMap);
            try {
                DocumentReference document = j_2.a(doc);
                String firebaseCreationId = document.k();
                progressTracker.countService();
                realm.beginTransaction();
                // Clearing the modified flag and storing the id happen in one Realm transaction,
                // only after the remote write has finished. A failed upload therefore leaves the
                // record marked for retry.
                serviceCharge.getSyncInfo().setModified(false);
                serviceCharge.getSyncInfo().setDocumentId(firebaseCreationId);
                realm.G();
                return document.k();
            } catch (Exception ignored) {
                ignored.printStackTrace();
                // Roll back only if a transaction is open. The failure may have come from the
                // remote call, before beginTransaction.
                if (realm.J0()) realm.b();
                throw ignored;
            }
        } else {
            String documentName = serviceCharge.getSyncInfo().getDocumentId();
            g_2<Void> voidTask = firestore.d(FirestoreCollection.MY_SERVICE.getCollectionName())
                    .I(documentName).s(serviceMap, b0_2.c());
            try {
                j_2.a(voidTask);
                progressTracker.countService();
                realm.beginTransaction();
                serviceCharge.getSyncInfo().setModified(false);
                serviceCharge.getSyncInfo().setDocumentId(documentName);
                realm.G();
                return serviceCharge.getSyncInfo().getDocumentId();
            } catch (Exception ignored) {
                ignored.printStackTrace();
                if (realm.J0()) realm.b();
                throw ignored;
            }
        }
    }

    public String uploadInvestigationTemplate(
            Realm realm,
            Doctor doctor,
            InvestigationTemplate investigationTemplate
    ) throws Exception {
        if (doctor.getSyncInfo().getDocumentId() == null)
            throw new LanbeMexException("Doctor is not uploaded for this Investigation Template");

        final Map<String, Object> templateMap = investigationTemplate.toMap(doctor);

        // If template is Not Uploaded
        if (investigationTemplate.getSyncInfo() == null || investigationTemplate.getSyncInfo().getDocumentId() == null) {
            g_2<DocumentReference> doc = firestore.d(FirestoreCollection.INVESTIGATION_TEMPLATE.getCollectionName()).G(templateMap);
            try {
                DocumentReference document = j_2.a(doc);
                String firebaseCreationId = document.k();
                progressTracker.countInvestigationTemplate();
                realm.beginTransaction();
                investigationTemplate.getSyncInfo().setDocumentId(firebaseCreationId);
                investigationTemplate.getSyncInfo().setModified(false);
                realm.G();
                return document.k();
            } catch (Exception ignored) {
                ignored.printStackTrace();
                if (realm.J0()) realm.b();
                throw ignored;
            }
        } else {
            String documentName = investigationTemplate.getSyncInfo().getDocumentId();
            g_2<Void> voidTask = firestore.d(FirestoreCollection.INVESTIGATION_TEMPLATE.getCollectionName())
                    .I(documentName).s(templateMap, b0_2.c());
            try {
                j_2.a(voidTask);
                progressTracker.countInvestigationTemplate();
                realm.beginTransaction();
                investigationTemplate.getSyncInfo().setModified(false);
                investigationTemplate.getSyncInfo().setDocumentId(documentName);
                realm.G();
                return investigationTemplate.getSyncInfo().getDocumentId();
            } catch (Exception ignored) {
                ignored.printStackTrace();
                if (realm.J0()) realm.b();
                throw ignored;
            }
        }
    }

    public boolean downloadUpdatedFitnessCertData(
            Realm realm, String doctorId, long downloadTime
    ) throws Exception {
        final Query fitnessCertificateQuery = firestore.d(FirestoreCollection.FITNESS_CERTIFICATE.getCollectionName())
                .B("doctorId", doctorId)
                .C("uploadedAt", new Date(downloadTime)).E("updatedBy", updatedByIds)
                .t("uploadedAt", Query.Direction.ASCENDING);
        // Same clock-skew margin as for the doctor download. Example: now=50000,
        // downloadTime=48000 gives max(45000, 48000) = 48000.
        long txPostTime = Math.max(System.currentTimeMillis() - 5000, downloadTime);

        g_2<z_2> querySnapshotTask = fitnessCertificateQuery.j(d0_2.SERVER);
        try {
            z_2 qFitnessCertQuery = j_2.a(querySnapshotTask);
            // Debug message is built but never logged.
            new StringBuilder().append("downloadUpdatedFitnessCertData: Received: ").append(qFitnessCertQuery.l().size());
            if (qFitnessCertQuery.l().isEmpty()) {
                progressTracker.countEmptyResult();
                realm.beginTransaction();
                SyncState syncState = realm.where(SyncState.class).y("collectionName", FirestoreCollection.FITNESS_CERTIFICATE.getCollectionName())
                        .B();
                if (syncState == null) {
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().newPrimaryKey(SyncState.class, realm));
                    syncState.setCollection(FirestoreCollection.FITNESS_CERTIFICATE);
                }
                syncState.setLastSyncTime(txPostTime);
                realm.G();
            } else {
                // Debug message is built but never logged.
                new StringBuilder().append("downloadUpdatedFitnessCertData: COUNT: ").append(qFitnessCertQuery.l().size());
                for (i_2 doc : qFitnessCertQuery.l()) {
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
        return firestore.d(FirestoreCollection.PATIENT_VISIT.getCollectionName())
                .B("doctorId", doctorId)
                .C("uploadedAt", new Date(downloadTime)).E("updatedBy", updatedByIds)
                .t("uploadedAt", Query.Direction.ASCENDING);
    }

    public Query patientPaymentQuery(String doctorId, long downloadTime) {
        return firestore.d(FirestoreCollection.PATIENT_PAYMENT.getCollectionName())
                .B("doctorId", doctorId)
                .C("uploadedAt", new Date(downloadTime)).E("updatedBy", updatedByIds)
                .t("uploadedAt", Query.Direction.ASCENDING);
    }

    public String uploadMedicalCertificate(
            Realm realm,
            Doctor doctor,
            MedicalCertificate medicalCertificate
    ) throws Exception {
        if (doctor.getSyncInfo().getDocumentId() == null)
            throw new LanbeMexException("Doctor is not uploaded for this patient visit: Certificate");

        // Finding the visit falls back to a Realm search for a visit linked to this certificate.
        // The certificate cannot be uploaded until its visit has a document id.
        Visit visit = medicalCertificate.getVisit();
        if (visit == null)
            visit = realm.where(Visit.class).x("medicalCertificate.realmObjectId", medicalCertificate.getRealmObjectId()).B();

        if (visit == null) {
            // With no linked visit at all, nothing is uploaded and an empty string is returned
            // instead of an exception. Callers must treat "" as skipped, not as a document id.
            if (medicalCertificate.getVisit() == null) return "";
            visit = realm.where(Visit.class).x("realmObjectId", medicalCertificate.getVisit().getRealmObjectId()).B();
        }

        // A visit that exists but was never uploaded is an error, so the certificate is not
        // written ahead of its parent visit.
        if (visit == null || visit.getSyncInfo() == null
                || visit.getSyncInfo().getDocumentId() == null)
            throw new LanbeMexException("Visit is not found for certificate: " + medicalCertificate.getRealmObjectId());

        final Map<String, Object> certificateMap = medicalCertificate.toMap(doctor);

        // If certificate is Not Uploaded
        if (medicalCertificate.getSyncInfo() == null || medicalCertificate.getSyncInfo().getDocumentId() == null) {
            g_2<DocumentReference> doc = firestore.d(FirestoreCollection.MEDICAL_CERTIFICATE.getCollectionName()).G(certificateMap);
            try {
                DocumentReference document = j_2.a(doc);
                String firebaseCreationId = document.k();
                progressTracker.countMedicalCertificate();
                realm.beginTransaction();
                medicalCertificate.getSyncInfo().setDocumentId(firebaseCreationId);
                medicalCertificate.getSyncInfo().setModified(false);
                realm.G();
                return document.k();
            } catch (Exception ignored) {
                ignored.printStackTrace();
                if (realm.J0()) realm.b();
                throw ignored;
            }
        } else {
            String documentName = medicalCertificate.getSyncInfo().getDocumentId();
            g_2<Void> voidTask = firestore.d(FirestoreCollection.MEDICAL_CERTIFICATE.getCollectionName())
                    .I(documentName).s(certificateMap, b0_2.c());
            try {
                j_2.a(voidTask);
                progressTracker.countMedicalCertificate();
                realm.beginTransaction();
                medicalCertificate.getSyncInfo().setModified(false);
                medicalCertificate.getSyncInfo().setDocumentId(documentName);
                realm.G();
                return medicalCertificate.getSyncInfo().getDocumentId();
            } catch (Exception ignored) {
                ignored.printStackTrace();
                if (realm.J0()) realm.b();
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

        g_2<z_2> querySnapshotTask = query.j(d0_2.SERVER);
        try {
            z_2 snapshot = j_2.a(querySnapshotTask);
            // Debug message is built but never logged.
            new StringBuilder().append("downloadUpdatedDoctorCalendarEvent: Received: ").append(snapshot.l().size());
            if (snapshot.l().isEmpty()) {
                progressTracker.countEmptyResult();
                realm.beginTransaction();
                SyncState syncState = realm.where(SyncState.class).y("collectionName", FirestoreCollection.DOCTOR_CALENDAR_EVENT.getCollectionName())
                        .B();
                if (syncState == null) {
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().newPrimaryKey(SyncState.class, realm));
                    syncState.setCollection(FirestoreCollection.DOCTOR_CALENDAR_EVENT);
                }
                syncState.setLastSyncTime(updateDownloadTime);
                realm.G();
            } else {
                // Debug message is built but never logged.
                new StringBuilder().append("downloadUpdatedDoctorCalendarEvent: COUNT: ").append(snapshot.l().size());
                for (i_2 doc : snapshot.l()) {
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
