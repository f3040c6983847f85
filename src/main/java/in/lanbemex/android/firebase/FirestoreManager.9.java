package in.lanbemex.android.firebase;


import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.Source;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.gson.Gson;

import app.clinic3.AdviceTemplate;
import app.clinic3.CalendarEvent;
import app.clinic3.Clinic;
import app.clinic3.ConsultationTemplate;
import app.clinic3.Diagnosis;
import app.clinic3.Doctor;
import app.clinic3.FitnessCertificate;
import app.clinic3.Patient;
import app.clinic3.PrescriptionItem;
import app.clinic3.ReferenceCode;
import app.clinic3.SyncMetadata;
import app.clinic3.SyncState;
import app.clinic3.Visit;

import in.lanbemex.android.helper.LanbeMexException;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.util.AppUtils;

import app.data.RealmController;

import tracker.CacheTracker;




public class FirestoreManager {
    public final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    public CacheTracker progressTracker = new CacheTracker();
    public final Gson gson = new Gson();

    public ArrayList<String> updatedByIds = new ArrayList<>();

    /**
     * Uploads a clinic under the doctor's document. The doctor must already have a remote id or
     * the method throws. An existing remote id overwrites that document; otherwise a new document
     * is added.
     */
    public String uploadClinic(Realm realm, Doctor doctor, Clinic clinic) throws Exception {
        if (doctor.getMetadata().getFirestoreId() == null) {
            throw new LanbeMexException("Doctor is not uploaded for clinic: " + clinic.getDisplayName());
        }
        Map<String, Object> data = clinic.toMap(doctor);
        if (clinic.getAuditInfo() != null && clinic.getAuditInfo().getFirestoreId() != null) {
            Task<Void> task = firestore.collection(
                    FirestoreCollection.CLINIC.getCollectionName()
            ).document(clinic.getAuditInfo().getFirestoreId()).set(data, SetOptions.merge());
            try {
                Tasks.await(task);
                progressTracker.onClinicUploaded();
                // The local transaction starts only after the remote write has completed. A remote
                // failure leaves Realm untouched, and the rollback runs only if a transaction is
                // actually open.
                realm.beginTransaction();
                clinic.getAuditInfo().setSynced(false);
                realm.commitTransaction();
                return clinic.getAuditInfo().getFirestoreId();
            } catch (Exception e) {
                e.printStackTrace();
                if (realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
                throw e;
            }
        }
        //ADD DOCUMENT, NO DOCUMENT ID is given
        Task<DocumentReference> task = firestore.collection(
                FirestoreCollection.CLINIC.getCollectionName()
        ).add(data);
        try {
            DocumentReference documentRef = Tasks.await(task);
            progressTracker.onClinicUploaded();
            realm.beginTransaction();
            // A clinic without sync metadata gets new metadata here, with this device's id as
            // localId.
            if (clinic.getAuditInfo() == null) {
                SyncMetadata syncMetadata = realm.createObject(SyncMetadata.class);
                syncMetadata.setLocalId(AppUtils.getDeviceId());
                clinic.setAuditInfo(syncMetadata);
            }
            // On the add path, the new document's id becomes the clinic's remote id, so the next
            // upload takes the overwrite branch.
            clinic.getAuditInfo().setFirestoreId(documentRef.getId());
            clinic.getAuditInfo().setSynced(false);
            realm.commitTransaction();
            return documentRef.getId();
        } catch (Exception e) {
            e.printStackTrace();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            throw e;
        }
    }

    public final void savePatientVisit2(Realm realm, DocumentSnapshot document, boolean updateSyncState) throws Exception {
        try {
            String doctorId = document.getString("doctorId");
            if (realm.where(Doctor.class).equalTo("firebaseUId", doctorId).findFirst() == null) {
                throw new LanbeMexException("Invalid Doctor");
            }
            // A missing updatedOn becomes 0. It then wins the timestamp check below only against a
            // local template whose timestamp is 0 or less.
            long updatedOn = AppUtils.firstNonNull(document.getLong("updatedOn"), 0L);
            String updatedBy = document.getString("updatedBy");

            //UTC Time
            long uploadedTimestamp = AppUtils.firstNonNull(document.getTimestamp("uploadedAt"), new Timestamp(0L,0)).l().getTime();

            // createdOn is 0 when absent. It is part of the fallback match below, so two undated
            // templates with the same name match each other.
            long createdOn = document.contains("createdOn") ?
                    AppUtils.firstNonNull(document.getLong("createdOn"), 0L) : 0L;

            String templateName = document.getString("templateName");
            boolean isArchived = AppUtils.firstNonNull(document.getBoolean("isArchived"), false);


            List diagnosisList = new ArrayList();
            List prescriptionList = new ArrayList();
            // For archived documents the lists are never read. The template is only cleared and
            // flagged below.
            if (!isArchived) {
                if (document.contains("diagnosisList")) {
                    diagnosisList = AppUtils.firstNonNull(document.get("diagnosisList"), diagnosisList);
                }
                if (document.contains("prescriptionList")) {
                    prescriptionList = AppUtils.firstNonNull(document.get("prescriptionList"), prescriptionList);
                }
            }

            String firestoreId = document.getId();

            // The template is looked up by remote id first. If that fails, name plus createdOn is
            // tried, so a template made on this device before its first upload is reused instead
            // of duplicated.
            ConsultationTemplate consultationTemplate = realm.where(ConsultationTemplate.class).equalTo("audit.firestoreId", firestoreId).findFirst();
            if(consultationTemplate == null) {
                consultationTemplate = realm.where(ConsultationTemplate.class).equalTo("templateName", templateName).equalTo("createdOn", createdOn).findFirst();
            }

            // The transaction opens only after the lookups. Everything from here to realm.commitTransaction() is
            // rolled back together in the catch block.
            realm.beginTransaction();
            if (consultationTemplate == null) {
                // A new template takes its metadata from the document: localId is updatedBy and
                // timestamp is 0, so the overwrite check below always passes for it.
                consultationTemplate = realm.createObject(ConsultationTemplate.class, RealmController.getInstance().generateNextIdIn(ConsultationTemplate.class, realm));
                consultationTemplate.setTemplateNameValue(templateName);
                consultationTemplate.setCreatedOnValue(createdOn);
                SyncMetadata syncMetadata = realm.createObject(SyncMetadata.class);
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
                        consultationTemplate.getPrescriptionsValue().deleteAllFromRealm();

                    consultationTemplate.setArchivedValue(true);
                } else {
                    consultationTemplate.setTemplateNameValue(templateName);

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
                            new StringBuilder().append("savePatientVisitToRealm: Rx ").append(prescriptionItem.getMedicine().getMedicineName());
                            prescriptionRealmList.add(prescriptionItem);
                        }
                    }
                    if (consultationTemplate.getPrescriptionsValue() != null && !consultationTemplate.getPrescriptionsValue().isEmpty()) {
                        consultationTemplate.getPrescriptionsValue().deleteAllFromRealm();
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
                SyncState syncState = realm.where(SyncState.class).equalTo("collectionName", FirestoreCollection.PRESCRIPTION_TEMPLATE.getCollectionName()).findFirst();
                if (syncState == null) {
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreCollection.PRESCRIPTION_TEMPLATE);
                }
                syncState.setLastSyncTime(uploadedTimestamp);
            }
            realm.commitTransaction();

        } catch (Exception e) {
            e.printStackTrace();
            if(realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            if (document.exists()) {
                FirebaseCrashlytics.getInstance().setCustomKey("documentId", document.getId());
                FirebaseCrashlytics.getInstance().setCustomKey("document", gson.toJson(document.getData()));
            }
            throw e;
        }
    }

    /**
     * Reads the patient document with Source.SERVER and saves it with true as the final flag.
     * Errors are logged and rethrown.
     */
    public Patient fetchPatient(Realm realm, String firestoreId) throws Exception {
        Task<DocumentSnapshot> task = firestore.collection(
                FirestoreCollection.PATIENT.getCollectionName()
        ).document(firestoreId).get(Source.SERVER);
        try {
            DocumentSnapshot snapshot = Tasks.await(task);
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
        return firestore.collection(FirestoreCollection.CLINIC.getCollectionName()).whereEqualTo("doctorId", doctorId).whereGreaterThanOrEqualTo("uploadedAt", new Date(timestamp))
                .whereIn("updatedBy", updatedByIds).orderBy("uploadedAt", Query.Direction.ASCENDING);
    }

    /**
     * Same upload pattern as the clinic. On the add path, the advice template must already have an
     * audit value, or line 294 throws a NullPointerException.
     */
    public String uploadAdviceTemplate(Realm realm, Doctor doctor, AdviceTemplate adviceTemplate) throws Exception {
        if (doctor.getMetadata().getFirestoreId() == null) {
            throw new LanbeMexException("Doctor is not uploaded for this Advice Template");
        }
        Map<String, Object> data = adviceTemplate.toPayload(doctor);
        if (adviceTemplate.getLastUpdate() != null && adviceTemplate.getLastUpdate().getFirestoreId() != null) {
            String docId = adviceTemplate.getLastUpdate().getFirestoreId();
            Task<Void> task = firestore.collection(
                    FirestoreCollection.ADVICE_TEMPLATE.getCollectionName()
            ).document(docId).set(data, SetOptions.merge());
            try {
                Tasks.await(task);
                progressTracker.onAdviceTemplateUploaded();
                realm.beginTransaction();
                adviceTemplate.getLastUpdate().setSynced(false);
                adviceTemplate.getLastUpdate().setFirestoreId(docId);
                realm.commitTransaction();
                return adviceTemplate.getLastUpdate().getFirestoreId();
            } catch (Exception e) {
                e.printStackTrace();
                if (realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
                throw e;
            }
        }
        Task<DocumentReference> task = firestore.collection(
                FirestoreCollection.ADVICE_TEMPLATE.getCollectionName()
        ).add(data);
        try {
            String docId = Tasks.await(task).getId();
            progressTracker.onAdviceTemplateUploaded();
            realm.beginTransaction();
            adviceTemplate.getLastUpdate().setFirestoreId(docId);
            adviceTemplate.getLastUpdate().setSynced(false);
            realm.commitTransaction();
            return docId;
        } catch (Exception e) {
            e.printStackTrace();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            throw e;
        }
    }

    public ReferenceCode fetchInvoice(Realm realm, String firestoreId) throws Exception {
        Task<DocumentSnapshot> task = firestore.collection(
                FirestoreCollection.PATIENT_PAYMENT_INVOICE.getCollectionName()
        ).document(firestoreId).get(Source.SERVER);
        try {
            DocumentSnapshot snapshot = Tasks.await(task);
            progressTracker.onInvoiceDownloaded();
            return saveInvoiceToRealm(realm, snapshot);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public final Query queryCalendarEvents(String doctorId, long timestamp) {
        return firestore.collection(FirestoreCollection.DOCTOR_CALENDAR_EVENT.getCollectionName()).whereEqualTo("doctorId", doctorId).whereGreaterThanOrEqualTo("uploadedAt", new Date(timestamp))
                .whereIn("updatedBy", updatedByIds).orderBy("uploadedAt", Query.Direction.ASCENDING);
    }

    /**
     * Asynchronous form of fetchInvoice. The result goes to the listener and nothing is saved to
     * Realm here.
     */
    public void fetchInvoiceAsync(String firestoreId, OnCompleteListener<DocumentSnapshot> listener) {
        firestore.collection(FirestoreCollection.PATIENT_PAYMENT_INVOICE.getCollectionName()).document(firestoreId).get(Source.SERVER).addOnCompleteListener(listener);
    }

    public Query queryDoctors(String firebaseUId, long timestamp) {
        return firestore.collection(FirestoreCollection.DOCTOR.getCollectionName()).whereEqualTo("firebaseUId", firebaseUId).whereGreaterThanOrEqualTo("uploadedAt", new Date(timestamp))
                .whereIn("updatedBy", updatedByIds).orderBy("uploadedAt", Query.Direction.ASCENDING);
    }

    /**
     * Writes the clinic and this device's record in one batch. The doctor must have a remote id;
     * otherwise the listener receives a failed task and nothing is written.
     */
    public void uploadClinicAndDevice(Doctor doctor, Clinic clinic, OnCompleteListener<Void> listener) {
        if (doctor.getMetadata() != null && doctor.getMetadata().getFirestoreId() != null) {
            DocumentReference deviceRef = firestore.collection(FirestoreCollection.DOCTOR_DEVICE.getCollectionName()).document(AppUtils.getDeviceId());
            Task<DocumentSnapshot> task = deviceRef.get(Source.SERVER);
            DocumentSnapshot deviceSnapshot = null;
            try {
                // A failed device fetch is only logged, so a null snapshot is passed on to
                // buildDeviceInfoMap.
                deviceSnapshot = Tasks.await(task);
                progressTracker.onDoctorDeviceDownloaded();
            } catch (Exception e) {
                e.printStackTrace();
            }
            FirebaseFirestore firestoreInstance = getInstance().getFirestore();
            FirestoreCollection collection = FirestoreCollection.CLINIC;
            // A new clinic id is generated on every call, but it is used only when the clinic has
            // no remote id yet.
            String newClinicId = firestoreInstance.collection(collection.getCollectionName()).document().getId();
            // The clinic keeps its existing remote id when it has one, so repeating this call
            // writes to the same document.
            String clinicId = clinic.getAuditInfo() != null && clinic.getAuditInfo().getFirestoreId() != null ? clinic.getAuditInfo().getFirestoreId() : newClinicId;
            // Write the clinic and this device's record together
            WriteBatch batch = firestore.batch();
            batch.set(firestore.collection(collection.getCollectionName()).document(clinicId), clinic.toMap(doctor));
            batch.set(deviceRef, buildDeviceInfoMap(doctor.getMetadata().getFirestoreId(), deviceSnapshot));
            batch.commit().addOnCompleteListener(listener);
            return;
        }
        listener.onComplete(Tasks.forException(new LanbeMexException("Your multi device support is not enabled. Please wait for sometime or contact support.")));
    }

    public Visit fetchVisit(Realm realm, String firestoreId) throws Exception {
        Task<DocumentSnapshot> task = firestore.collection(
                FirestoreCollection.PATIENT_VISIT.getCollectionName()
        ).document(firestoreId).get(Source.SERVER);
        try {
            DocumentSnapshot snapshot = Tasks.await(task);
            progressTracker.onVisitDownloaded();
            return savePatientVisitToRealm(realm, snapshot, true);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public Query queryInvestigationTemplates(String doctorId, long timestamp) {
        return firestore.collection(FirestoreCollection.INVESTIGATION_TEMPLATE.getCollectionName()).whereEqualTo("doctorId", doctorId).whereGreaterThanOrEqualTo("uploadedAt", new Date(timestamp))
                .whereIn("updatedBy", updatedByIds).orderBy("uploadedAt", Query.Direction.ASCENDING);
    }

    /**
     * Same upload pattern as the clinic, with a second progress callback after the local commit.
     * An audit value must already exist on the add path.
     */
    public String uploadCalendarEvent(Realm realm, Doctor doctor, CalendarEvent calendarEvent) throws Exception {
        if (doctor.getMetadata().getFirestoreId() == null) {
            throw new LanbeMexException("Doctor is not uploaded for this document");
        }
        Map<String, Object> data = calendarEvent.toMap(doctor);
        if (calendarEvent.getSyncMetadata() != null && calendarEvent.getSyncMetadata().getFirestoreId() != null) {
            String docId = calendarEvent.getSyncMetadata().getFirestoreId();
            Task<Void> task = firestore.collection(
                    FirestoreCollection.DOCTOR_CALENDAR_EVENT.getCollectionName()
            ).document(docId).set(data, SetOptions.merge());
            try {
                Tasks.await(task);
                progressTracker.onCalendarEventUploaded();
                realm.beginTransaction();
                calendarEvent.getSyncMetadata().setSynced(false);
                calendarEvent.getSyncMetadata().setFirestoreId(docId);
                realm.commitTransaction();
                progressTracker.onCalendarEventSaved();
                return calendarEvent.getSyncMetadata().getFirestoreId();
            } catch (Exception e) {
                e.printStackTrace();
                if (realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
                throw e;
            }
        }
        Task<DocumentReference> task = firestore.collection(
                FirestoreCollection.DOCTOR_CALENDAR_EVENT.getCollectionName()
        ).add(data);
        try {
            String docId = Tasks.await(task).getId();
            progressTracker.onCalendarEventUploaded();
            realm.beginTransaction();
            calendarEvent.getSyncMetadata().setFirestoreId(docId);
            calendarEvent.getSyncMetadata().setSynced(false);
            realm.commitTransaction();
            progressTracker.onCalendarEventSaved();
            return docId;
        } catch (Exception e) {
            e.printStackTrace();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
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
        Task<QuerySnapshot> task = query.get(Source.SERVER);
        try {
            QuerySnapshot snapshot = Tasks.await(task);
            new StringBuilder().append("downloadUpdatedAdviceTemplateData: Received: ").append(snapshot.getDocuments().size());
            if (snapshot.getDocuments().isEmpty()) {
                progressTracker.onNothingToDownload();
                realm.beginTransaction();
                SyncState state = realm.where(SyncState.class).equalTo("collectionName", FirestoreCollection.ADVICE_TEMPLATE.getCollectionName()).findFirst();
                if (state == null) {
                    state = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    state.setCollection(FirestoreCollection.ADVICE_TEMPLATE);
                }
                state.setLastSyncTime(maxTimestampBuffer);
                realm.commitTransaction();
            } else {
                new StringBuilder().append("downloadUpdatedAdviceTemplateData: COUNT: ").append(snapshot.getDocuments().size());
                // When there are results, no SyncState is written here. Each document passes
                // false, so the per-document save is left to advance the sync time.
                for (DocumentSnapshot document : snapshot.getDocuments()) {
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
        return firestore.collection(FirestoreCollection.MY_SERVICE.getCollectionName()).whereEqualTo("doctorId", doctorId).whereGreaterThanOrEqualTo("uploadedAt", new Date(timestamp))
                .whereIn("updatedBy", updatedByIds).orderBy("uploadedAt", Query.Direction.ASCENDING);
    }

    /**
     * The doctor document is keyed by firebaseUId rather than a generated id. The method throws
     * unless there are pending changes.
     */
    public String uploadDoctor(Realm realm, Doctor doctor) throws Exception {
        if (!doctor.getMetadata().isSynced()) {
            throw new LanbeMexException("Not Updated");
        }
        Map<String, Object> data = doctor.toMap();
        Task<Void> task = firestore.collection(
                FirestoreCollection.DOCTOR.getCollectionName()
        ).document(doctor.getFirebaseUId()).set(data, SetOptions.merge());
        try {
            Tasks.await(task);
            realm.beginTransaction();
            progressTracker.onDoctorUploaded();
            // After a successful write, firebaseUId is recorded as the remote id, so other
            // uploads' "doctor is uploaded" checks pass from then on.
            doctor.getMetadata().setFirestoreId(doctor.getFirebaseUId());
            doctor.getMetadata().setSynced(false);
            realm.commitTransaction();
            return doctor.getFirebaseUId();
        } catch (Exception e) {
            e.printStackTrace();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            // A null firebaseUId is reported as the text "NULL" so the crash key is always set.
            FirebaseCrashlytics.getInstance().setCustomKey("documentId", doctor.getFirebaseUId() != null ? doctor.getFirebaseUId() : "NULL");
            FirebaseCrashlytics.getInstance().setCustomKey("realmId", doctor.getLocalId());
            FirebaseCrashlytics.getInstance().setCustomKey("document", gson.toJson(data));
            throw e;
        }
    }

    public boolean downloadUpdatedClinics(Realm realm, String doctorId, long timestamp) throws Exception {
        Query query = queryClinics(doctorId, timestamp);
        // Same rule as the advice-template download. The sync time is max(now - 5000 ms,
        // timestamp) and is stored only when nothing new comes back.
        long maxTimestampBuffer = Math.max(System.currentTimeMillis() - 5000, timestamp);
        Task<QuerySnapshot> task = query.get(Source.SERVER);
        try {
            QuerySnapshot snapshot = Tasks.await(task);
            if (snapshot.getDocuments().isEmpty()) {
                progressTracker.onNothingToDownload();
                realm.beginTransaction();
                SyncState state = realm.where(SyncState.class).equalTo("collectionName", FirestoreCollection.CLINIC.getCollectionName()).findFirst();
                if (state == null) {
                    state = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    state.setCollection(FirestoreCollection.CLINIC);
                }
                state.setLastSyncTime(maxTimestampBuffer);
                realm.commitTransaction();
            } else {
                new StringBuilder().append("downloadUpdatedClinicData: COUNT: ").append(snapshot.getDocuments().size());
                // Progress is counted before each save, so a failing document has already been
                // counted when the exception propagates.
                for (DocumentSnapshot document : snapshot.getDocuments()) {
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
        return firestore.collection(FirestoreCollection.PATIENT_DOCUMENT.getCollectionName()).whereEqualTo("doctorId", doctorId).whereGreaterThanOrEqualTo("uploadedAt", new Date(timestamp))
                .whereIn("updatedBy", updatedByIds).orderBy("uploadedAt", Query.Direction.ASCENDING);
    }

    /**
     * Uploads a certificate only when its visit has a remote id. When the certificate has no
     * visit, the visit holding this certificate is searched for instead.
     */
    public String uploadFitnessCertificate(Realm realm, Doctor doctor, FitnessCertificate certificate) throws Exception {
        if (doctor.getMetadata().getFirestoreId() == null) {
            throw new LanbeMexException("Doctor is not uploaded for this patient visit: Certificate");
        }
        Visit visit = null;
        if (certificate.getPatientVisit() == null) {
            visit = realm.where(Visit.class).equalTo("payment.version", certificate.getVersion()).findFirst();
        }
        if (visit == null) {
            if (certificate.getPatientVisit() == null) {
                // When neither the certificate nor any visit points to it, an empty string is
                // returned and nothing is uploaded.
                return "";
            }
            visit = realm.where(Visit.class).equalTo("id", certificate.getPatientVisit().getId()).findFirst();
        }
        if (visit == null || visit.getSyncMetadata() == null || visit.getSyncMetadata().getFirestoreId() == null) {
            // A visit that is found but not yet uploaded is an error, not a silent skip.
            throw new LanbeMexException("Visit is not found for certificate: " + certificate.getVersion());
        }
        Map<String, Object> data = certificate.toMap(doctor);
        if (certificate.getSyncMetadata() != null && certificate.getSyncMetadata().getFirestoreId() != null) {
            String docId = certificate.getSyncMetadata().getFirestoreId();
            Task<Void> task = firestore.collection(
                    FirestoreCollection.FITNESS_CERTIFICATE.getCollectionName()
            ).document(docId).set(data, SetOptions.merge());
            try {
                Tasks.await(task);
                progressTracker.onFitnessCertificateUploaded();
                realm.beginTransaction();
                certificate.getSyncMetadata().setSynced(false);
                certificate.getSyncMetadata().setFirestoreId(docId);
                realm.commitTransaction();
                return certificate.getSyncMetadata().getFirestoreId();
            } catch (Exception e) {
                e.printStackTrace();
                if (realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
                throw e;
            }
        }
        Task<DocumentReference> task = firestore.collection(
                FirestoreCollection.FITNESS_CERTIFICATE.getCollectionName()
        ).add(data);
        try {
            String docId = Tasks.await(task).getId();
            progressTracker.onFitnessCertificateUploaded();
            realm.beginTransaction();
            // On the add path, the certificate must already have an audit value.
            certificate.getSyncMetadata().setFirestoreId(docId);
            certificate.getSyncMetadata().setSynced(false);
            realm.commitTransaction();
            return docId;
        } catch (Exception e) {
            e.printStackTrace();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            throw e;
        }
    }

}
