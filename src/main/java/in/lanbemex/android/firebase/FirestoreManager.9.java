package in.lanbemex.android.firebase;

import firestore.ApiResponse;
import firestore.FetchSource;
import firestore.QuerySnapshot;
import firestore.WriteBatch;
import firestore.WriteOptions;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.gson.Gson;

import app.clinic3.AdviceTemplate;
import app.clinic3.CalendarEvent;
import app.clinic3.Clinic;
import app.clinic3.ConsultationTemplate;
import app.clinic3.Diagnosis;
import model.Doctor;
import app.clinic3.FitnessCertificate;
import model.Patient;
import app.clinic3.PrescriptionItem;
import app.clinic3.ReferenceCode;
import app.clinic3.SyncMetadata;
import app.clinic3.SyncState;
import model.Visit;

import in.lanbemex.android.helper.LanbeMexException;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.util.AppUtils;

import app.data.RealmController;

import sync.ProgressTracker;

import time.Timestamp;

import tasks.OnCompleteListener;
import tasks.Task;
import tasks.Tasks;

import crash.CrashReporter;

public class FirestoreManager {
    public final FirebaseFirestore firestore = FirebaseFirestore.h();
    public ProgressTracker progressTracker = new ProgressTracker();
    public final Gson gson = new Gson();

    public ArrayList<String> updatedByIds = new ArrayList<>();

    /**
     * Uploads a clinic under the doctor's document. The doctor must already have a remote id or
     * the method throws. An existing remote id overwrites that document; otherwise a new document
     * is added.
     */
    public String uploadClinic(Realm realm, Doctor doctor, Clinic clinic) throws Exception {
        if (doctor.getAuditValue().getFirestoreId() == null) {
            throw new LanbeMexException("Doctor is not uploaded for clinic: " + clinic.getName());
        }
        Map<String, Object> data = clinic.toMap(doctor);
        if (clinic.getAuditValue() != null && clinic.getAuditValue().getFirestoreId() != null) {
            Task<Void> task = firestore.d(
                    FirestoreCollection.CLINIC.getCollectionName()
            ).I(clinic.getAuditValue().getFirestoreId()).s(data, WriteOptions.c());
            try {
                Tasks.a(task);
                progressTracker.onClinicUploaded();
                // The local transaction starts only after the remote write has completed. A remote
                // failure leaves Realm untouched, and the rollback runs only if a transaction is
                // actually open.
                realm.beginTransaction();
                clinic.getAuditValue().setSynced(false);
                realm.G();
                return clinic.getAuditValue().getFirestoreId();
            } catch (Exception e) {
                e.printStackTrace();
                if (realm.J0()) {
                    realm.b();
                }
                throw e;
            }
        }
        //ADD DOCUMENT, NO DOCUMENT ID is given
        Task<DocumentReference> task = firestore.d(
                FirestoreCollection.CLINIC.getCollectionName()
        ).G(data);
        try {
            DocumentReference documentRef = Tasks.a(task);
            progressTracker.onClinicUploaded();
            realm.beginTransaction();
            // A clinic without sync metadata gets new metadata here, with this device's id as
            // localId.
            if (clinic.getAuditValue() == null) {
                SyncMetadata syncMetadata = realm.d1(SyncMetadata.class);
                syncMetadata.setLocalId(AppUtils.getDeviceId());
                clinic.setAuditValue(syncMetadata);
            }
            // On the add path, the new document's id becomes the clinic's remote id, so the next
            // upload takes the overwrite branch.
            clinic.getAuditValue().setFirestoreId(documentRef.k());
            clinic.getAuditValue().setSynced(false);
            realm.G();
            return documentRef.k();
        } catch (Exception e) {
            e.printStackTrace();
            if (realm.J0()) {
                realm.b();
            }
            throw e;
        }
    }

    public final void savePatientVisit2(Realm realm, ApiResponse document, boolean updateSyncState) throws Exception {
        try {
            String doctorId = document.t("doctorId");
            if (realm.s1(Doctor.class).y("firebaseUId", doctorId).B() == null) {
                throw new LanbeMexException("Invalid Doctor");
            }
            // A missing updatedOn becomes 0. It then wins the timestamp check below only against a
            // local template whose timestamp is 0 or less.
            long updatedOn = AppUtils.firstNonNull(document.q("updatedOn"), 0L);
            String updatedBy = document.t("updatedBy");

            //UTC Time
            long uploadedTimestamp = AppUtils.firstNonNull(document.u("uploadedAt"), new Timestamp(0L,0)).l().getTime();

            // createdOn is 0 when absent. It is part of the fallback match below, so two undated
            // templates with the same name match each other.
            long createdOn = document.c("createdOn") ?
                    AppUtils.firstNonNull(document.q("createdOn"), 0L) : 0L;

            String templateName = document.t("templateName");
            boolean isArchived = AppUtils.firstNonNull(document.j("isArchived"), false);


            List diagnosisList = new ArrayList();
            List prescriptionList = new ArrayList();
            // For archived documents the lists are never read. The template is only cleared and
            // flagged below.
            if (!isArchived) {
                if (document.c("diagnosisList")) {
                    diagnosisList = AppUtils.firstNonNull(document.h("diagnosisList"), diagnosisList);
                }
                if (document.c("prescriptionList")) {
                    prescriptionList = AppUtils.firstNonNull(document.h("prescriptionList"), prescriptionList);
                }
            }

            String firestoreId = document.o();

            // The template is looked up by remote id first. If that fails, name plus createdOn is
            // tried, so a template made on this device before its first upload is reused instead
            // of duplicated.
            ConsultationTemplate consultationTemplate = realm.s1(ConsultationTemplate.class).y("firebaseSyncTracker.firestoreId", firestoreId).B();
            if(consultationTemplate == null) {
                consultationTemplate = realm.s1(ConsultationTemplate.class).y("templateName", templateName).x("createdOn", createdOn).B();
            }

            // The transaction opens only after the lookups. Everything from here to realm.G() is
            // rolled back together in the catch block.
            realm.beginTransaction();
            if (consultationTemplate == null) {
                // A new template takes its metadata from the document: localId is updatedBy and
                // timestamp is 0, so the overwrite check below always passes for it.
                consultationTemplate = realm.e1(ConsultationTemplate.class, RealmController.getInstance().generateNextId(ConsultationTemplate.class, realm));
                consultationTemplate.setTemplateName(templateName);
                consultationTemplate.setCreatedOn(createdOn);
                SyncMetadata syncMetadata = realm.d1(SyncMetadata.class);
                syncMetadata.setLocalId(updatedBy);
                syncMetadata.setTimestamp(0L);
                syncMetadata.setSynced(false);
                syncMetadata.setFirestoreId(firestoreId);
                consultationTemplate.setAuditValue(syncMetadata);
            }

            // A template found by name and createdOn has no remote id yet, so the document's id is
            // attached here.
            if (consultationTemplate.getAuditValue().getFirestoreId() == null) {
                consultationTemplate.getAuditValue().setFirestoreId(firestoreId);
            }
            consultationTemplate.skipAudit = true;

            //Overwrite the local template when it is untracked or the remote copy is at least as new.
            if (consultationTemplate.getAuditValue() == null
                    || consultationTemplate.getAuditValue().getFirestoreId() == null
                    || (updatedOn >= consultationTemplate.getAuditValue().getTimestamp())) {
                if (isArchived) {
                    if (consultationTemplate.getDiagnosesValue() != null)
                        consultationTemplate.getDiagnosesValue().clear();
                    if (consultationTemplate.getPrescriptionsValue() != null)
                        consultationTemplate.getPrescriptionsValue().x();

                    consultationTemplate.setArchivedValue(true);
                } else {
                    consultationTemplate.setTemplateName(templateName);

                    //Rebuild the diagnoses from the document
                    RealmList<Diagnosis> diagnosisRealmList = new RealmList<>();
                    // Entries for which fromMap returns null are skipped rather than failing the
                    // whole document.
                    if (!diagnosisList.isEmpty()) {
                        for (Object dO : diagnosisList) {
                            Diagnosis diagnosis = Diagnosis.fromMap((Map) dO, realm);
                            if (diagnosis == null) continue;
                            diagnosisRealmList.add(diagnosis);
                        }
                    }
                    // The old entries are cleared before the new list is set, so nothing from the
                    // previous version remains.
                    if (consultationTemplate.getDiagnosesValue() != null && !consultationTemplate.getDiagnosesValue().isEmpty()) {
                        consultationTemplate.getDiagnosesValue().clear();
                    }
                    consultationTemplate.setDiagnosesValue(diagnosisRealmList);

                    //Rebuild the prescriptions from the document
                    RealmList<PrescriptionItem> prescriptionRealmList = new RealmList<>();
                    if (!prescriptionList.isEmpty()) {
                        for (Object pO : prescriptionList) {
                            PrescriptionItem prescriptionItem = PrescriptionItem.fromMap((Map) pO, realm);
                            if (prescriptionItem == null) continue;
                            new StringBuilder().append("savePatientVisitToRealm: Rx ").append(prescriptionItem.getMedicine().getName());
                            prescriptionRealmList.add(prescriptionItem);
                        }
                    }
                    if (consultationTemplate.getPrescriptionsValue() != null && !consultationTemplate.getPrescriptionsValue().isEmpty()) {
                        consultationTemplate.getPrescriptionsValue().x();
                    }
                    consultationTemplate.setPrescriptionsValue(prescriptionRealmList);

                    consultationTemplate.setArchivedValue(false);
                }
                // The stored timestamp becomes the document's updatedOn. A later document with an
                // older updatedOn will then fail the check above and leave this content in place.
                consultationTemplate.setUpdatedOnValue(updatedOn);
                SyncMetadata syncMetadata = consultationTemplate.getAuditValue();
                syncMetadata.setFirestoreId(firestoreId);
                syncMetadata.setLocalId(updatedBy);
                syncMetadata.setTimestamp(updatedOn);
                syncMetadata.setSynced(false);
                consultationTemplate.setAuditValue(syncMetadata);
            }

            // The collection's sync time is moved to this document's uploadedAt only when
            // updateSyncState is false.
            if (!updateSyncState) {
                SyncState syncState = realm.s1(SyncState.class).y("collectionName", FirestoreCollection.PRESCRIPTION_TEMPLATE.getCollectionName()).B();
                if (syncState == null) {
                    syncState = realm.e1(SyncState.class, RealmController.getInstance().generateNextId(SyncState.class, realm));
                    syncState.setCollection(FirestoreCollection.PRESCRIPTION_TEMPLATE);
                }
                syncState.setLastSyncTime(uploadedTimestamp);
            }
            realm.G();

        } catch (Exception e) {
            e.printStackTrace();
            if(realm.J0()) {
                realm.b();
            }
            if (document.d()) {
                CrashReporter.a().g("documentId", document.o());
                CrashReporter.a().g("document", gson.toJson(document.k()));
            }
            throw e;
        }
    }

    /**
     * Reads the patient document with FetchSource.SERVER and saves it with true as the final flag.
     * Errors are logged and rethrown.
     */
    public Patient fetchPatient(Realm realm, String firestoreId) throws Exception {
        Task<ApiResponse> task = firestore.d(
                FirestoreCollection.PATIENT.getCollectionName()
        ).I(firestoreId).i(FetchSource.SERVER);
        try {
            ApiResponse snapshot = Tasks.a(task);
            progressTracker.onPatientDownloaded();
            return savePatientToRealm(realm, snapshot, true);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * The incremental queries all share this shape. updatedByIds is read when the query is built,
     * so changes to the list affect only queries built afterwards.
     */
    public Query queryClinics(String doctorId, long timestamp) {
        return firestore.d(FirestoreCollection.CLINIC.getCollectionName()).B("doctorId", doctorId).C("uploadedAt", new Date(timestamp))
                .E("updatedBy", updatedByIds).t("uploadedAt", Query.Direction.ASCENDING);
    }

    /**
     * Same upload pattern as the clinic. On the add path, the advice template must already have an
     * audit value, or line 294 throws a NullPointerException.
     */
    public String uploadAdviceTemplate(Realm realm, Doctor doctor, AdviceTemplate adviceTemplate) throws Exception {
        if (doctor.getAuditValue().getFirestoreId() == null) {
            throw new LanbeMexException("Doctor is not uploaded for this Advice Template");
        }
        Map<String, Object> data = adviceTemplate.toMap(doctor);
        if (adviceTemplate.getAuditValue() != null && adviceTemplate.getAuditValue().getFirestoreId() != null) {
            String docId = adviceTemplate.getAuditValue().getFirestoreId();
            Task<Void> task = firestore.d(
                    FirestoreCollection.ADVICE_TEMPLATE.getCollectionName()
            ).I(docId).s(data, WriteOptions.c());
            try {
                Tasks.a(task);
                progressTracker.onAdviceTemplateUploaded();
                realm.beginTransaction();
                adviceTemplate.getAuditValue().setSynced(false);
                adviceTemplate.getAuditValue().setFirestoreId(docId);
                realm.G();
                return adviceTemplate.getAuditValue().getFirestoreId();
            } catch (Exception e) {
                e.printStackTrace();
                if (realm.J0()) {
                    realm.b();
                }
                throw e;
            }
        }
        Task<DocumentReference> task = firestore.d(
                FirestoreCollection.ADVICE_TEMPLATE.getCollectionName()
        ).G(data);
        try {
            String docId = Tasks.a(task).k();
            progressTracker.onAdviceTemplateUploaded();
            realm.beginTransaction();
            adviceTemplate.getAuditValue().setFirestoreId(docId);
            adviceTemplate.getAuditValue().setSynced(false);
            realm.G();
            return docId;
        } catch (Exception e) {
            e.printStackTrace();
            if (realm.J0()) {
                realm.b();
            }
            throw e;
        }
    }

    public ReferenceCode fetchInvoice(Realm realm, String firestoreId) throws Exception {
        Task<ApiResponse> task = firestore.d(
                FirestoreCollection.PATIENT_PAYMENT_INVOICE.getCollectionName()
        ).I(firestoreId).i(FetchSource.SERVER);
        try {
            ApiResponse snapshot = Tasks.a(task);
            progressTracker.onInvoiceDownloaded();
            return saveInvoiceToRealm(realm, snapshot);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public final Query queryCalendarEvents(String doctorId, long timestamp) {
        return firestore.d(FirestoreCollection.DOCTOR_CALENDAR_EVENT.getCollectionName()).B("doctorId", doctorId).C("uploadedAt", new Date(timestamp))
                .E("updatedBy", updatedByIds).t("uploadedAt", Query.Direction.ASCENDING);
    }

    /**
     * Asynchronous form of fetchInvoice. The result goes to the listener and nothing is saved to
     * Realm here.
     */
    public void fetchInvoiceAsync(String firestoreId, OnCompleteListener<ApiResponse> listener) {
        firestore.d(FirestoreCollection.PATIENT_PAYMENT_INVOICE.getCollectionName()).I(firestoreId).i(FetchSource.SERVER).d(listener);
    }

    public Query queryDoctors(String firebaseUId, long timestamp) {
        return firestore.d(FirestoreCollection.DOCTOR.getCollectionName()).B("firebaseUId", firebaseUId).C("uploadedAt", new Date(timestamp))
                .E("updatedBy", updatedByIds).t("uploadedAt", Query.Direction.ASCENDING);
    }

    /**
     * Writes the clinic and this device's record in one batch. The doctor must have a remote id;
     * otherwise the listener receives a failed task and nothing is written.
     */
    public void uploadClinicAndDevice(Doctor doctor, Clinic clinic, OnCompleteListener<Void> listener) {
        if (doctor.getAuditValue() != null && doctor.getAuditValue().getFirestoreId() != null) {
            DocumentReference deviceRef = firestore.d(FirestoreCollection.DOCTOR_DEVICE.getCollectionName()).I(AppUtils.getDeviceId());
            Task<ApiResponse> task = deviceRef.i(FetchSource.SERVER);
            ApiResponse deviceSnapshot = null;
            try {
                // A failed device fetch is only logged, so a null snapshot is passed on to
                // buildDeviceInfoMap.
                deviceSnapshot = Tasks.a(task);
                progressTracker.onDoctorDeviceDownloaded();
            } catch (Exception e) {
                e.printStackTrace();
            }
            FirebaseFirestore firestoreInstance = getInstance().getFirestore();
            FirestoreCollection collection = FirestoreCollection.CLINIC;
            // A new clinic id is generated on every call, but it is used only when the clinic has
            // no remote id yet.
            String newClinicId = firestoreInstance.d(collection.getCollectionName()).H().k();
            // The clinic keeps its existing remote id when it has one, so repeating this call
            // writes to the same document.
            String clinicId = clinic.getAuditValue() != null && clinic.getAuditValue().getFirestoreId() != null ? clinic.getAuditValue().getFirestoreId() : newClinicId;
            // Write the clinic and this device's record together
            WriteBatch batch = firestore.c();
            batch.b(firestore.d(collection.getCollectionName()).I(clinicId), clinic.toMap(doctor));
            batch.b(deviceRef, buildDeviceInfoMap(doctor.getAuditValue().getFirestoreId(), deviceSnapshot));
            batch.a().d(listener);
            return;
        }
        listener.a(Tasks.e(new LanbeMexException("Your multi device support is not enabled. Please wait for sometime or contact support.")));
    }

    public Visit fetchVisit(Realm realm, String firestoreId) throws Exception {
        Task<ApiResponse> task = firestore.d(
                FirestoreCollection.PATIENT_VISIT.getCollectionName()
        ).I(firestoreId).i(FetchSource.SERVER);
        try {
            ApiResponse snapshot = Tasks.a(task);
            progressTracker.onVisitDownloaded();
            return savePatientVisitToRealm(realm, snapshot, true);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public Query queryInvestigationTemplates(String doctorId, long timestamp) {
        return firestore.d(FirestoreCollection.INVESTIGATION_TEMPLATE.getCollectionName()).B("doctorId", doctorId).C("uploadedAt", new Date(timestamp))
                .E("updatedBy", updatedByIds).t("uploadedAt", Query.Direction.ASCENDING);
    }

    /**
     * Same upload pattern as the clinic, with a second progress callback after the local commit.
     * An audit value must already exist on the add path.
     */
    public String uploadCalendarEvent(Realm realm, Doctor doctor, CalendarEvent calendarEvent) throws Exception {
        if (doctor.getAuditValue().getFirestoreId() == null) {
            throw new LanbeMexException("Doctor is not uploaded for this document");
        }
        Map<String, Object> data = calendarEvent.toMap(doctor);
        if (calendarEvent.getAuditValue() != null && calendarEvent.getAuditValue().getFirestoreId() != null) {
            String docId = calendarEvent.getAuditValue().getFirestoreId();
            Task<Void> task = firestore.d(
                    FirestoreCollection.DOCTOR_CALENDAR_EVENT.getCollectionName()
            ).I(docId).s(data, WriteOptions.c());
            try {
                Tasks.a(task);
                progressTracker.onCalendarEventUploaded();
                realm.beginTransaction();
                calendarEvent.getAuditValue().setSynced(false);
                calendarEvent.getAuditValue().setFirestoreId(docId);
                realm.G();
                progressTracker.onCalendarEventSaved();
                return calendarEvent.getAuditValue().getFirestoreId();
            } catch (Exception e) {
                e.printStackTrace();
                if (realm.J0()) {
                    realm.b();
                }
                throw e;
            }
        }
        Task<DocumentReference> task = firestore.d(
                FirestoreCollection.DOCTOR_CALENDAR_EVENT.getCollectionName()
        ).G(data);
        try {
            String docId = Tasks.a(task).k();
            progressTracker.onCalendarEventUploaded();
            realm.beginTransaction();
            calendarEvent.getAuditValue().setFirestoreId(docId);
            calendarEvent.getAuditValue().setSynced(false);
            realm.G();
            progressTracker.onCalendarEventSaved();
            return docId;
        } catch (Exception e) {
            e.printStackTrace();
            if (realm.J0()) {
                realm.b();
            }
            throw e;
        }
    }

    public boolean downloadUpdatedAdviceTemplates(Realm realm, String doctorId, long timestamp) throws Exception {
        Query query = queryAdviceTemplates(doctorId, timestamp);
        // The stored sync time is the later of the caller's timestamp and five seconds before now.
        // For example, now = 1,000,000 ms and timestamp = 990,000 gives 995,000; timestamp =
        // 998,000 gives 998,000. It never moves below the caller's timestamp, and it is written
        // only when the query returns no documents.
        long maxTimestampBuffer = Math.max(System.currentTimeMillis() - 5000, timestamp);
        Task<QuerySnapshot> task = query.j(FetchSource.SERVER);
        try {
            QuerySnapshot snapshot = Tasks.a(task);
            new StringBuilder().append("downloadUpdatedAdviceTemplateData: Received: ").append(snapshot.l().size());
            if (snapshot.l().isEmpty()) {
                progressTracker.onNothingToDownload();
                realm.beginTransaction();
                SyncState state = realm.s1(SyncState.class).y("collectionName", FirestoreCollection.ADVICE_TEMPLATE.getCollectionName()).B();
                if (state == null) {
                    state = realm.e1(SyncState.class, RealmController.getInstance().generateNextId(SyncState.class, realm));
                    state.setCollection(FirestoreCollection.ADVICE_TEMPLATE);
                }
                state.setLastSyncTime(maxTimestampBuffer);
                realm.G();
            } else {
                new StringBuilder().append("downloadUpdatedAdviceTemplateData: COUNT: ").append(snapshot.l().size());
                // When there are results, no SyncState is written here. Each document passes
                // false, so the per-document save is left to advance the sync time.
                for (ApiResponse document : snapshot.l()) {
                    saveAdviceTemplateToRealm(realm, document, false);
                    progressTracker.onAdviceTemplateDownloaded();
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public Query queryMyServices(String doctorId, long timestamp) {
        return firestore.d(FirestoreCollection.MY_SERVICE.getCollectionName()).B("doctorId", doctorId).C("uploadedAt", new Date(timestamp))
                .E("updatedBy", updatedByIds).t("uploadedAt", Query.Direction.ASCENDING);
    }

    /**
     * The doctor document is keyed by firebaseUId rather than a generated id. The method throws
     * unless there are pending changes.
     */
    public String uploadDoctor(Realm realm, Doctor doctor) throws Exception {
        if (!doctor.getAuditValue().hasPendingChanges()) {
            throw new LanbeMexException("Not Updated");
        }
        Map<String, Object> data = doctor.toMap();
        Task<Void> task = firestore.d(
                FirestoreCollection.DOCTOR.getCollectionName()
        ).I(doctor.getFirebaseUId()).s(data, WriteOptions.c());
        try {
            Tasks.a(task);
            realm.beginTransaction();
            progressTracker.onDoctorUploaded();
            // After a successful write, firebaseUId is recorded as the remote id, so other
            // uploads' "doctor is uploaded" checks pass from then on.
            doctor.getAuditValue().setFirestoreId(doctor.getFirebaseUId());
            doctor.getAuditValue().setSynced(false);
            realm.G();
            return doctor.getFirebaseUId();
        } catch (Exception e) {
            e.printStackTrace();
            if (realm.J0()) {
                realm.b();
            }
            // A null firebaseUId is reported as the text "NULL" so the crash key is always set.
            CrashReporter.a().g("documentId", doctor.getFirebaseUId() != null ? doctor.getFirebaseUId() : "NULL");
            CrashReporter.a().f("realmId", doctor.getRealmObjectId());
            CrashReporter.a().g("document", gson.toJson(data));
            throw e;
        }
    }

    public boolean downloadUpdatedClinics(Realm realm, String doctorId, long timestamp) throws Exception {
        Query query = queryClinics(doctorId, timestamp);
        // Same rule as the advice-template download. The sync time is max(now - 5000 ms,
        // timestamp) and is stored only when nothing new comes back.
        long maxTimestampBuffer = Math.max(System.currentTimeMillis() - 5000, timestamp);
        Task<QuerySnapshot> task = query.j(FetchSource.SERVER);
        try {
            QuerySnapshot snapshot = Tasks.a(task);
            if (snapshot.l().isEmpty()) {
                progressTracker.onNothingToDownload();
                realm.beginTransaction();
                SyncState state = realm.s1(SyncState.class).y("collectionName", FirestoreCollection.CLINIC.getCollectionName()).B();
                if (state == null) {
                    state = realm.e1(SyncState.class, RealmController.getInstance().generateNextId(SyncState.class, realm));
                    state.setCollection(FirestoreCollection.CLINIC);
                }
                state.setLastSyncTime(maxTimestampBuffer);
                realm.G();
            } else {
                new StringBuilder().append("downloadUpdatedClinicData: COUNT: ").append(snapshot.l().size());
                // Progress is counted before each save, so a failing document has already been
                // counted when the exception propagates.
                for (ApiResponse document : snapshot.l()) {
                    progressTracker.onClinicDownloaded();
                    saveClinicToRealm(realm, document, false, false);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public final Query queryPatientDocuments(String doctorId, long timestamp) {
        return firestore.d(FirestoreCollection.PATIENT_DOCUMENT.getCollectionName()).B("doctorId", doctorId).C("uploadedAt", new Date(timestamp))
                .E("updatedBy", updatedByIds).t("uploadedAt", Query.Direction.ASCENDING);
    }

    /**
     * Uploads a certificate only when its visit has a remote id. When the certificate has no
     * visit, the visit holding this certificate is searched for instead.
     */
    public String uploadFitnessCertificate(Realm realm, Doctor doctor, FitnessCertificate certificate) throws Exception {
        if (doctor.getAuditValue().getFirestoreId() == null) {
            throw new LanbeMexException("Doctor is not uploaded for this patient visit: Certificate");
        }
        Visit visit = null;
        if (certificate.getVisit() == null) {
            visit = realm.s1(Visit.class).x("fitnessCertificate.realmObjectId", certificate.getRealmObjectId()).B();
        }
        if (visit == null) {
            if (certificate.getVisit() == null) {
                // When neither the certificate nor any visit points to it, an empty string is
                // returned and nothing is uploaded.
                return "";
            }
            visit = realm.s1(Visit.class).x("realmObjectId", certificate.getVisit().getRealmObjectId()).B();
        }
        if (visit == null || visit.getAuditValue() == null || visit.getAuditValue().getFirestoreId() == null) {
            // A visit that is found but not yet uploaded is an error, not a silent skip.
            throw new LanbeMexException("Visit is not found for certificate: " + certificate.getRealmObjectId());
        }
        Map<String, Object> data = certificate.toMap(doctor);
        if (certificate.getAuditValue() != null && certificate.getAuditValue().getFirestoreId() != null) {
            String docId = certificate.getAuditValue().getFirestoreId();
            Task<Void> task = firestore.d(
                    FirestoreCollection.FITNESS_CERTIFICATE.getCollectionName()
            ).I(docId).s(data, WriteOptions.c());
            try {
                Tasks.a(task);
                progressTracker.onFitnessCertificateUploaded();
                realm.beginTransaction();
                certificate.getAuditValue().setSynced(false);
                certificate.getAuditValue().setFirestoreId(docId);
                realm.G();
                return certificate.getAuditValue().getFirestoreId();
            } catch (Exception e) {
                e.printStackTrace();
                if (realm.J0()) {
                    realm.b();
                }
                throw e;
            }
        }
        Task<DocumentReference> task = firestore.d(
                FirestoreCollection.FITNESS_CERTIFICATE.getCollectionName()
        ).G(data);
        try {
            String docId = Tasks.a(task).k();
            progressTracker.onFitnessCertificateUploaded();
            realm.beginTransaction();
            // On the add path, the certificate must already have an audit value.
            certificate.getAuditValue().setFirestoreId(docId);
            certificate.getAuditValue().setSynced(false);
            realm.G();
            return docId;
        } catch (Exception e) {
            e.printStackTrace();
            if (realm.J0()) {
                realm.b();
            }
            throw e;
        }
    }

}
