package in.lanbemex.android.firebase;


import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.Source;
import android.os.AsyncTask;
import app.clinic3.AdviceTemplate;
import app.clinic3.Clinic;
import app.clinic3.ConsultationTemplate;
import app.clinic3.Doctor;
import app.clinic3.Invoice;
import app.clinic3.InvestigationTemplate;
import app.clinic3.Patient;
import app.clinic3.SyncMetadata;
import app.clinic3.SyncState;
import app.clinic3.Visit;
import app.clinic3.CalendarEvent;
import app.clinic3.Document;
import app.clinic3.FitnessCertificate;
import app.clinic3.MedicalCertificate;
import app.clinic3.ServiceCharge;
import app.data.RealmController;
import app.util.AppUtils;
import tracker.CacheTracker;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import in.lanbemex.android.exception.PatientNotFoundException;
import in.lanbemex.android.helper.LanbeMexException;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Uploads local records to Firestore and downloads remote changes into Realm.
public class FirestoreManager {
    public String currentValue = "";
    public final FirebaseFirestore firestore;
    public CacheTracker cacheTracker;

    public interface Callback2 {
        void onError(LanbeMexException exception);

        void onSuccess();
    }

    public FirestoreManager() {
        this.cacheTracker = new CacheTracker();
        this.firestore = FirebaseFirestore.getInstance();
    }

    /**
     * Sync may start only when every synced collection has a SyncState row and no record of the
     * checked types is still missing its firebaseSyncTracker. The first failing check is logged
     * and stops the evaluation.
     */
    public boolean isReadyForSync(Realm realm) {
        long syncMastersCount = realm.where(SyncState.class).count();
        // The counts must match exactly, so extra SyncState rows block the sync just as missing
        // ones do.
        if (syncMastersCount != syncedCollections.size()) {
            SyncFirestoreJobService.SyncRunner.statusLog.add(new SyncFirestoreJobService.SyncRunner.SyncEvent(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.STARTED, "Count not Matching. syncMastersCount: " + syncMastersCount + " | firebaseCollectionsWithSyncMaster.size(): " + syncedCollections.size()));
            return false;
        } else if (realm.where(Doctor.class).isNull("metadata").findFirst() != null) {
            SyncFirestoreJobService.SyncRunner.statusLog.add(new SyncFirestoreJobService.SyncRunner.SyncEvent(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.STARTED, "Doctor is NULL"));
            return false;
        } else if (realm.where(Clinic.class).isNull("auditInfo").findFirst() != null) {
            SyncFirestoreJobService.SyncRunner.statusLog.add(new SyncFirestoreJobService.SyncRunner.SyncEvent(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.STARTED, "Clinic is NULL"));
            return false;
        } else if (realm.where(ServiceCharge.class).isNull("updatedByUser").findFirst() != null) {
            SyncFirestoreJobService.SyncRunner.statusLog.add(new SyncFirestoreJobService.SyncRunner.SyncEvent(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.STARTED, "MyService is NULL"));
            return false;
        } else if (realm.where(Patient.class).isNull("syncMetadata").findFirst() != null) {
            SyncFirestoreJobService.SyncRunner.statusLog.add(new SyncFirestoreJobService.SyncRunner.SyncEvent(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.STARTED, "Patient is NULL"));
            return false;
        } else if (realm.where(Invoice.class).isNull("metadata").findFirst() != null) {
            SyncFirestoreJobService.SyncRunner.statusLog.add(new SyncFirestoreJobService.SyncRunner.SyncEvent(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.STARTED, "PatientPayment has pending sync"));
            return false;
        } else if (realm.where(Visit.class).isNull("syncMetadata").findFirst() != null) {
            SyncFirestoreJobService.SyncRunner.statusLog.add(new SyncFirestoreJobService.SyncRunner.SyncEvent(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.STARTED, "PatientVisit has pending sync"));
            return false;
        } else if (realm.where(ConsultationTemplate.class).isNull("audit").findFirst() != null) {
            SyncFirestoreJobService.SyncRunner.statusLog.add(new SyncFirestoreJobService.SyncRunner.SyncEvent(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.STARTED, "PrescriptionTemplate has pending sync"));
            return false;
        } else if (realm.where(MedicalCertificate.class).isNull("audit").findFirst() != null) {
            SyncFirestoreJobService.SyncRunner.statusLog.add(new SyncFirestoreJobService.SyncRunner.SyncEvent(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.STARTED, "MedicalCertificate has pending sync"));
            return false;
        } else if (realm.where(FitnessCertificate.class).isNull("syncMetadata").findFirst() != null) {
            SyncFirestoreJobService.SyncRunner.statusLog.add(new SyncFirestoreJobService.SyncRunner.SyncEvent(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.STARTED, "FitnessCertificate has pending sync"));
            return false;
        } else if (realm.where(Document.class).isNull("audit").findFirst() != null) {
            SyncFirestoreJobService.SyncRunner.statusLog.add(new SyncFirestoreJobService.SyncRunner.SyncEvent(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.STARTED, "PatientDocument has pending sync"));
            return false;
        } else if (realm.where(CalendarEvent.class).isNull("syncMetadata").findFirst() != null) {
            SyncFirestoreJobService.SyncRunner.statusLog.add(new SyncFirestoreJobService.SyncRunner.SyncEvent(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.STARTED, "DoctorCalendarEvent has pending sync"));
            return false;
        } else if (realm.where(AdviceTemplate.class).isNull("lastUpdate").findFirst() != null) {
            SyncFirestoreJobService.SyncRunner.statusLog.add(new SyncFirestoreJobService.SyncRunner.SyncEvent(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.STARTED, "AdviceTemplate has pending sync"));
            return false;
        } else if (realm.where(InvestigationTemplate.class).isNull("audit").findFirst() == null) {
            return true;
        } else {
            SyncFirestoreJobService.SyncRunner.statusLog.add(new SyncFirestoreJobService.SyncRunner.SyncEvent(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.STARTED, "InvestigationTemplate has pending sync"));
            return false;
        }
    }

    /**
     * Runs asynchronously and reports through the callback. The doctor must already have a
     * Firestore id, and the owning patient is found through its patientPayments list.
     */
    public void uploadPatientPayment(Realm realm, Doctor doctor, Invoice payment, final Callback2 callback) {
        // getMetadata() is dereferenced without a null check here, unlike the patient check
        // below.
        if (doctor.getMetadata().getFirestoreId() == null) {
            callback.onError(new LanbeMexException("Doctor is not uploaded for patientPayment: " + payment.getLocalId()));
            return;
        }
        Patient patient = (Patient) realm.where(Patient.class).equalTo("appointments.localId", payment.getLocalId()).findFirst();
        if (patient == null || patient.getAuditInfo() == null || patient.getAuditInfo().getFirestoreId() == null) {
            callback.onError(new LanbeMexException("Patient is not found for patientPayment: " + payment.getLocalId()));
        } else {
            boolean z;
            try {
                // Every pending payment is stamped with tracker metadata before this one is
                // uploaded. A false result or an exception aborts the upload.
                z = preparePatientPayments(AppUtils.getDeviceId(), realm);
            } catch (LanbeMexException e) {
                callback.onError(new LanbeMexException("Cannot prepare patientPayment: " + payment.getLocalId() + " Error Message: " + e.getMessage()));
                return;
            }
            if (!z) {
                callback.onError(new LanbeMexException("Cannot prepare patientPayment: " + payment.getLocalId()));
                return;
            }
            Map paymentMap = payment.toMap(doctor, patient);
            // A record without a document id is added to get a server-generated id. One that
            // already has an id is merged into its existing document, so fields not in the map are
            // kept.
            if (payment.getMetadata() == null || payment.getMetadata().getFirestoreId() == null) {
                this.firestore.collection(FirestoreCollection.PATIENT_PAYMENT.getCollectionName()).add(paymentMap).addOnCompleteListener(task -> onPatientPaymentUploaded(callback, realm, payment, task));
                return;
            }
            this.firestore.collection(FirestoreCollection.PATIENT_PAYMENT.getCollectionName()).document(payment.getMetadata().getFirestoreId()).set(paymentMap, SetOptions.merge()).addOnCompleteListener(task -> onPatientPaymentUploadedNoId(callback, realm, payment, task));
        }
    }

    public boolean downloadUpdatedPatientDocuments(
            Realm realm,
            String doctorId,
            long lastDownloadTime
    ) throws Exception {

        Query query = buildPatientDocumentQuery(doctorId, lastDownloadTime);
        // The cursor lags the clock by 5 s so writes that land just before this query are caught
        // on the next run. Math.max keeps it from moving backwards; for example, with now =
        // 1,000,000 and lastDownloadTime = 998,000, the new value is max(995,000, 998,000) =
        // 998,000.
        long newLastDownloadTime = Math.max(System.currentTimeMillis() - 5000L, lastDownloadTime);

        // Source.SERVER bypasses the local cache, so an offline device fails here and does
        // not record an empty result as a successful sync.
        Task<QuerySnapshot> task =
                query.get(Source.SERVER);

        try {
            QuerySnapshot snapshot = Tasks.await(task);

            StringBuilder b = new StringBuilder();
            b.append("downloadUpdatedPatientDocumentData: Received: ");
            b.append(snapshot.getDocuments().size());

            // The cursor only advances when the server returns nothing. When there are documents,
            // SyncState is left unchanged, so the cursor is presumably moved by the save path or
            // on a later empty pass.
            if (snapshot.getDocuments().isEmpty()) {
                cacheTracker.onNothingToDownload();

                // Both the lookup and the possible creation of the SyncState row happen inside one
                // transaction, so a first-time sync creates and stamps the row atomically.
                realm.beginTransaction();

                RealmQuery emptyQuery =
                        realm.where(SyncState.class);

                SyncState state =
                        (SyncState) emptyQuery
                                .equalTo(
                                        "collectionName",
                                        FirestoreCollection.PATIENT_DOCUMENT.getCollectionName()
                                )
                                .findFirst();

                // This is the first sync for this collection. The row is created keyed by a
                // generated id, and its collection is set so later lookups by collectionName find
                // it.
                if (state == null) {
                    state = (SyncState) realm.createObject(
                            SyncState.class,
                            RealmController.getInstance().generateNextIdIn(
                                    SyncState.class,
                                    realm
                            )
                    );

                    state.setCollection(
                            FirestoreCollection.PATIENT_DOCUMENT
                    );
                }

                state.setLastSyncTime(newLastDownloadTime);
                realm.commitTransaction();

            } else {
                StringBuilder b2 = new StringBuilder();
                b2.append("downloadUpdatedPatientDocsData: COUNT: ");
                b2.append(snapshot.getDocuments().size());

                List<DocumentSnapshot> docs =
                        snapshot.getDocuments();

                for (DocumentSnapshot document : docs) {
                    savePatientDocument(realm, document, false);
                    cacheTracker.onPatientDocumentDownloaded();
                }
            }

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Blocks the calling thread on Tasks.await, so it must not be called on the main thread. It
     * returns the Firestore document id and clears the pending flag only after the server write
     * succeeds.
     */
    public String uploadPatientVisit(Realm realm, Doctor doctor, Visit patientVisit) throws Exception {
        if (doctor.getMetadata().getFirestoreId() == null) {
            throw new LanbeMexException("Doctor is not uploaded for this patient visit: ");
        }
        Patient patient = (Patient) realm.where(Patient.class).equalTo("prescriptions.id", patientVisit.getId()).findFirst();
        // A missing patient gets its own exception type, separate from a patient that exists but
        // has not been uploaded yet.
        if (patient == null) {
            throw new PatientNotFoundException("Patient is not found for visit: " + patientVisit.getId());
        } else if (patient.getAuditInfo() == null || patient.getAuditInfo().getFirestoreId() == null) {
            throw new LanbeMexException("Patient is not uploaded to Firestore, visit: " + patientVisit.getId());
        } else {
            Map visitMap = patientVisit.toMap(doctor, patient);
            if (patientVisit.getSyncMetadata() == null || patientVisit.getSyncMetadata().getFirestoreId() == null) {
                try {
                    DocumentReference doc = (DocumentReference) Tasks.await(this.firestore.collection(FirestoreCollection.PATIENT_VISIT.getCollectionName()).add(visitMap));
                    cacheTracker.onPatientVisitUploaded();
                    realm.beginTransaction();
                    // getSyncMetadata() may be null on this path, given the check above. The
                    // resulting exception is caught below and rethrown.
                    patientVisit.getSyncMetadata().setFirestoreId(doc.getId());
                    patientVisit.getSyncMetadata().setSynced(false);
                    realm.commitTransaction();
                    return doc.getId();
                } catch (Exception e) {
                    e.printStackTrace();
                    // The transaction is rolled back only if it was opened, since the failure may
                    // come from the await before beginTransaction.
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    throw e;
                }
            }
            String id = patientVisit.getSyncMetadata().getFirestoreId();
            // A set with merge updates only the mapped fields of the existing document.
            Task<Void> task = this.firestore.collection(FirestoreCollection.PATIENT_VISIT.getCollectionName()).document(id).set(visitMap, SetOptions.merge());
            try {
                Tasks.await(task);
                this.cacheTracker.onPatientVisitUploaded();
                realm.beginTransaction();
                patientVisit.getSyncMetadata().setSynced(false);
                patientVisit.getSyncMetadata().setFirestoreId(id);
                realm.commitTransaction();
                return patientVisit.getSyncMetadata().getFirestoreId();
            } catch (Exception e) {
                e.printStackTrace();
                if (realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
                throw e;
            }
        }
    }


    public boolean downloadUpdatedPatientPayments(Realm realm, String doctorId, long lastDownloadTime) throws Exception {
        Query query = patientPaymentQuery(doctorId, lastDownloadTime);
        // Uses the same 5 s lag and never-go-backwards rule as the patient document download.
        long newLastDownloadTime = Math.max(System.currentTimeMillis() - 5000, lastDownloadTime);
        Task<QuerySnapshot> task = query.get(Source.SERVER);
        try {
            QuerySnapshot querySnapshot = Tasks.await(task);
            // The payment cursor is only stamped on an empty result, matching the other download
            // methods.
            if (querySnapshot.getDocuments().isEmpty()) {
                this.cacheTracker.onNothingToDownload();
                realm.beginTransaction();
                RealmQuery<SyncState> query2 = realm.where(SyncState.class);
                SyncState syncState = (SyncState) query2.equalTo("collectionName", FirestoreCollection.PATIENT_PAYMENT.getCollectionName()).findFirst();
                if (syncState == null) {
                    syncState = (SyncState) realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreCollection.PATIENT_PAYMENT);
                }
                syncState.setLastSyncTime(newLastDownloadTime);
                realm.commitTransaction();
            } else {
                "downloadUpdatedPatientPaymentData: COUNT: ".concat(String.valueOf(querySnapshot.getDocuments().size()));
                for (DocumentSnapshot doc : querySnapshot.getDocuments()) {
                    this.cacheTracker.onPatientPaymentDownloaded();
                    savePatientPaymentToRealm(realm, doc, false);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public void uploadReceptionist(FirebaseUser firebaseUser, OnCompleteListener<Void> onCompleteListener) {
        Map hashMap = new HashMap();
        hashMap.put("receptionistId", firebaseUser.getUid());
        hashMap.put("displayName", firebaseUser.getDisplayName());
        hashMap.put("emailAddress", firebaseUser.getEmail());
        hashMap.put("uploadedAt", FieldValue.serverTimestamp());
        this.firestore.collection(FirestoreCollection.RECEPTIONIST.getCollectionName()).document(firebaseUser.getUid()).set(hashMap, SetOptions.merge()).addOnCompleteListener(onCompleteListener);
    }

    public boolean downloadUpdatedPatientVisits(Realm realm, String doctorId, long lastDownloadTime) throws Exception {
        Query query = patientVisitQuery(doctorId, lastDownloadTime);
        // Uses the same 5 s lag and never-go-backwards rule as the other downloads.
        long newLastDownloadTime = Math.max(System.currentTimeMillis() - 5000, lastDownloadTime);
        Task<QuerySnapshot> task = query.get(Source.SERVER);
        try {
            QuerySnapshot querySnapshot = Tasks.await(task);
            "downloadUpdatedPatientVisitData: Received: ".concat(String.valueOf(querySnapshot.getDocuments().size()));
            if (querySnapshot.getDocuments().isEmpty()) {
                this.cacheTracker.onNothingToDownload();
                realm.beginTransaction();
                RealmQuery<SyncState> query2 = realm.where(SyncState.class);
                SyncState syncState = (SyncState) query2.equalTo("collectionName", FirestoreCollection.PATIENT_VISIT.getCollectionName()).findFirst();
                if (syncState == null) {
                    syncState = (SyncState) realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreCollection.PATIENT_VISIT);
                }
                syncState.setLastSyncTime(newLastDownloadTime);
                realm.commitTransaction();
            } else {
                "downloadUpdatedPatientVisitData: COUNT: ".concat(String.valueOf(querySnapshot.getDocuments().size()));
                for (DocumentSnapshot doc : querySnapshot.getDocuments()) {
                    // Full sync takes priority over summary sync. If neither mode is enabled, the
                    // document is skipped but still counted as downloaded.
                    if (AppUtils.isDoctor()) {
                        savePatientVisit(realm, doc, false);
                    } else if (AppUtils.isReceptionist()) {
                        savePatientVisitSummary(realm, doc, false);
                    }
                    this.cacheTracker.onPatientVisitDownloaded();
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Works the same way as uploadPatientVisit: add when there is no id, merge when there is one.
     * It also blocks the calling thread.
     */
    public String uploadPrescriptionTemplate(Realm realm, Doctor doctor, ConsultationTemplate rxTemplate) throws Exception {
        if (doctor.getMetadata().getFirestoreId() == null) {
            throw new LanbeMexException("Doctor is not uploaded for this Rx Template");
        }
        Map templateMap = rxTemplate.toMap(doctor);
        if (rxTemplate.getAuditValue() == null || rxTemplate.getAuditValue().getFirestoreId() == null) {
            try {
                DocumentReference doc = (DocumentReference) Tasks.await(this.firestore.collection(FirestoreCollection.PRESCRIPTION_TEMPLATE.getCollectionName()).add(templateMap));
                this.cacheTracker.onPrescriptionTemplateUploaded();
                realm.beginTransaction();
                rxTemplate.getAuditValue().setFirestoreId(doc.getId());
                rxTemplate.getAuditValue().setSynced(false);
                realm.commitTransaction();
                return doc.getId();
            } catch (Exception e) {
                e.printStackTrace();
                if (realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
                throw e;
            }
        }
        String id = rxTemplate.getAuditValue().getFirestoreId();
        Task<Void> task = this.firestore.collection(FirestoreCollection.PRESCRIPTION_TEMPLATE.getCollectionName()).document(id).set(templateMap, SetOptions.merge());
        try {
            Tasks.await(task);
            this.cacheTracker.onPrescriptionTemplateUploaded();
            realm.beginTransaction();
            rxTemplate.getAuditValue().setSynced(false);
            rxTemplate.getAuditValue().setFirestoreId(id);
            realm.commitTransaction();
            return rxTemplate.getAuditValue().getFirestoreId();
        } catch (Exception e) {
            e.printStackTrace();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            throw e;
        }
    }

    public boolean downloadUpdatedRxTemplates(Realm realm, String doctorId, long lastDownloadTime) throws Exception {
        Query query = getPrescriptionTemplateQuery(doctorId, lastDownloadTime);
        // Uses the same 5 s lag and never-go-backwards rule as the other downloads.
        long newLastDownloadTime = Math.max(System.currentTimeMillis() - 5000, lastDownloadTime);
        Task<QuerySnapshot> task = query.get(Source.SERVER);
        try {
            QuerySnapshot querySnapshot = Tasks.await(task);
            "downloadUpdatedRxTemplateData: Received: ".concat(String.valueOf(querySnapshot.getDocuments().size()));
            if (querySnapshot.getDocuments().isEmpty()) {
                this.cacheTracker.onNothingToDownload();
                realm.beginTransaction();
                RealmQuery<SyncState> query2 = realm.where(SyncState.class);
                SyncState syncState = (SyncState) query2.equalTo("collectionName", FirestoreCollection.PRESCRIPTION_TEMPLATE.getCollectionName()).findFirst();
                if (syncState == null) {
                    syncState = (SyncState) realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreCollection.PRESCRIPTION_TEMPLATE);
                }
                syncState.setLastSyncTime(newLastDownloadTime);
                realm.commitTransaction();
            } else {
                "downloadUpdatedRxTemplateData: COUNT: ".concat(String.valueOf(querySnapshot.getDocuments().size()));
                for (DocumentSnapshot doc : querySnapshot.getDocuments()) {
                    downloadPrescriptionTemplate(realm, doc, false);
                    this.cacheTracker.onPrescriptionTemplateDownloaded();
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Gives every patient that has no default clinic the first clinic found. If there is no
     * clinic, findFirst returns null and those patients get null.
     */
    public void assignDefaultClinic(Realm realm) {
        Clinic clinic = (Clinic) realm.where(Clinic.class).findFirst();
        RealmResults<Patient> findAll = realm.where(Patient.class).isNull("clinic").findAll();
        try {
            realm.beginTransaction();
            for (Patient patient : findAll) {
                        patient.setClinic(clinic);
            }
            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        }
    }

    /**
     * Merges only isVisited into the queue document, so its other fields stay untouched. Blocks
     * until the write completes.
     */
    public void markPatientQueueVisited(DocumentSnapshot document) throws Exception {
        String id = document.getId();
        Map hashMap = new HashMap();
        hashMap.put("isVisited", Boolean.TRUE);
        Tasks.await(this.firestore.collection(FirestoreCollection.PATIENT_QUEUE.getCollectionName()).document(id).set(hashMap, SetOptions.merge()));
    }

    /**
     * Blocks the calling thread, and reads from the server only.
     */
    public QuerySnapshot fetchInAppPaymentHistory(String doctorId) throws Exception {
        return (QuerySnapshot) Tasks.await(inAppPaymentHistoryQuery(doctorId).get(Source.SERVER));
    }


    /**
     * Runs processQuietly on AsyncTask's shared executor, so the caller returns without waiting
     * for it.
     */
    public void processInBackground(final DocumentSnapshot apiResponse) {
        AsyncTask.execute(() -> {
            FirestoreManager.this.processQuietly(apiResponse);
        });
    }

    public void fetchInAppPaymentHistoryAsync(String doctorId, OnCompleteListener<QuerySnapshot> onCompleteListener) {
        inAppPaymentHistoryQuery(doctorId).get(Source.SERVER).addOnCompleteListener(onCompleteListener);
    }

    /**
     * Stamps records in batches of at most 25 per transaction, keeping each commit small. The loop
     * re-queries until no untracked record remains; for example, 60 records take batches of 25, 25
     * and 10, then one empty pass.
     */
    public final boolean prepareAdviceTemplatesForFirestore(String syncedByDeviceId, Realm realm) throws LanbeMexException {
        try {
            while (true) {
                RealmResults<AdviceTemplate> records = realm.where(AdviceTemplate.class).isNull("lastUpdate").findAll();
                int countRecords = records.size();
                if (countRecords == 0) {
                    return true;
                }
                long millis = System.currentTimeMillis();
                // The batch cap prevents the loop from running past the records it intends to
                // stamp in this pass.
                int maxBatchSize = 25;
                if (countRecords < 25) {
                    maxBatchSize = countRecords;
                }
                realm.beginTransaction();
                int i = 0;
                for (AdviceTemplate adviceTemplate : records) {
                    if (i == maxBatchSize) {
                        break;
                    }
                    // All records in a batch share the same createdAt and deviceId. pendingSync
                    // starts true until an upload clears it.
                    SyncMetadata syncMetadataRealmObject = (SyncMetadata) realm.createObject(SyncMetadata.class);
                    syncMetadataRealmObject.setLocalId(syncedByDeviceId);
                    syncMetadataRealmObject.setTimestamp(millis);
                    syncMetadataRealmObject.setSynced(true);
                    adviceTemplate.updateLastUpdate(syncMetadataRealmObject);
                    i++;
                }
                if (realm.isInTransaction()) {
                    realm.commitTransaction();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            // Any failure rolls back the current batch only. Batches committed earlier keep their
            // trackers.
            throw new LanbeMexException("AdviceTemplatesForFirestore :: " + e.getMessage());
        }
    }

    /**
     * Returns only the 10 newest entries, by uploadedAt.
     */
    public final Query inAppPaymentHistoryQuery(String doctorId) {
        return this.firestore.collection(FirestoreCollection.IN_APP_PAYMENT_HISTORY.getCollectionName()).whereEqualTo("doctorId", doctorId).orderBy("uploadedAt", Query.Direction.DESCENDING).limit(10);
    }

    /**
     * Despite the name, this prepares CalendarEvent records. It first deletes events dated more
     * than one month back, then stamps the rest in batches of 25.
     */
    public final boolean preparePatientDocumentsForFirestore(String syncedByDeviceId, Realm realm) throws LanbeMexException {
        Calendar calendar = Calendar.getInstance();
        // Field 2 is Calendar.MONTH, so this date is one month before today. It is compared as the
        // integer date form produced by AppUtils.dateToInt.
        calendar.add(2, -1);
        int eventDate = AppUtils.dateToInt(calendar.getTime());
        // Drop calendar events older than one month before preparing the rest for sync
        realm.beginTransaction();
        realm.where(CalendarEvent.class).lessThan("eventDate", eventDate).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        try {
            while (true) {
                RealmResults<CalendarEvent> records = realm.where(CalendarEvent.class).isNull("syncMetadata").findAll();
                int countRecords = records.size();
                if (countRecords == 0) {
                    return true;
                }
                long millis = System.currentTimeMillis();
                int maxBatchSize = 25;
                if (countRecords < 25) {
                    maxBatchSize = countRecords;
                }
                realm.beginTransaction();
                int i = 0;
                for (CalendarEvent calendarEvent : records) {
                    if (i == maxBatchSize) {
                        break;
                    }
                    SyncMetadata syncMetadataRealmObject = (SyncMetadata) realm.createObject(SyncMetadata.class);
                    syncMetadataRealmObject.setLocalId(syncedByDeviceId);
                    syncMetadataRealmObject.setTimestamp(millis);
                    syncMetadataRealmObject.setSynced(true);
                    calendarEvent.setSyncMetadata(syncMetadataRealmObject);
                    i++;
                }
                if (realm.isInTransaction()) {
                    realm.commitTransaction();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            throw new LanbeMexException("preparePatientDocumentsForFirestore :: " + e.getMessage());
        }
    }

    /**
     * Matches one doctor and one day, with the earliest uploads first.
     */
    public Query doctorCalendarEventQuery(String doctorId, int eventDate) {
        return this.firestore.collection(FirestoreCollection.DOCTOR_CALENDAR_EVENT.getCollectionName()).whereEqualTo("doctorId", doctorId).whereEqualTo("eventDate", eventDate).orderBy("uploadedAt", Query.Direction.ASCENDING);
    }


}
