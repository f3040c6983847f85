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
import tracker.CacheTracker;
import app.patient.CertificateData;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.gson.Gson;
import app.data.RealmController;
import in.lanbemex.android.helper.LanbeMexException;
import app.clinic3.SyncMetadata;
import app.clinic3.Doctor;
import app.clinic3.FitnessCertificate;
import app.clinic3.InvestigationEntry;
import app.clinic3.InvestigationTemplate;
import app.clinic3.MedicalCertificate;
import app.clinic3.Patient;
import app.clinic3.SyncState;
import app.clinic3.Visit;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;



import app.util.AppUtils;

public class FirestoreManager {

    public String lastError = "";
    public final FirebaseFirestore mFirestore = FirebaseFirestore.getInstance();
    public CacheTracker progressTracker = new CacheTracker();
    public static FirestoreManager instance;
    public final Gson gson = new Gson();

    /**
     * The retry wait is 2000 ms, which is two seconds.
     */
    public static long retryDelayMillis = 2000L;

    /**
     * Writes a downloaded doctor document into the local doctor that has the same serverId. It
     * never creates a doctor; an unknown serverId throws. When ignoreSyncState is false, it also
     * moves the DOCTOR collection's last sync time to this document's uploadedAt. On any failure
     * it rolls back an open transaction, attaches the document id and JSON to the crash report,
     * and rethrows.
     */
    public Doctor restoreDoctor(Realm realm, DocumentSnapshot restoredDocument, boolean ignoreSyncState) throws Exception {
        DocumentSnapshot restoredDoctor = restoredDocument;
        boolean includeDrTitle;
        // The title flag defaults to true both when the key is absent and when it is present but
        // holds null.
        if (restoredDoctor.getData() != null && restoredDoctor.getData().containsKey("includeDrTitle")) {
            includeDrTitle = AppUtils.firstNonNull(restoredDoctor.getBoolean("includeDrTitle"), true);
        } else includeDrTitle = true;
        String displayName = restoredDoctor.getString("displayName");
        String emailAddress = restoredDoctor.getString("emailAddress");
        String mobileNumber = restoredDoctor.getString("mobileNumber");
        String password = restoredDoctor.getString("password");
        String practiceType = restoredDoctor.getString("practiceType");
        String displayPracticeAs = restoredDoctor.getString("displayPracticeAs");
        String degree = restoredDoctor.getString("degree");
        String medicalRegistrationNumber = restoredDoctor.getString("medicalRegistrationNumber");
        String city = restoredDoctor.getString("city");
        String state = restoredDoctor.getString("state");
        String country = restoredDoctor.getString("country");
        String pincode = restoredDoctor.getString("pincode");
        String serverId = restoredDoctor.getString("serverId");
        long timestamp = AppUtils.firstNonNull(restoredDoctor.getLong("updatedOn"), 0L);
        String localId = restoredDoctor.getString("updatedBy");
        // A missing uploadedAt falls back to Timestamp(0, 0), which is 0 ms since the epoch. The
        // SyncState would then record 0 as its last sync time.
        long lastSyncDate = AppUtils.firstNonNull(restoredDoctor.getTimestamp("uploadedAt"), new Timestamp(0, 0)).toDate().getTime();

        try {
            Doctor doctor = realm.where(Doctor.class).equalTo("serverId", serverId).findFirst();
            if (doctor == null) {
                throw new LanbeMexException("Doctor not available, cannot restore from Firestore.");
            }
            realm.beginTransaction();
            // This is set inside the transaction so that the field writes below are marked as
            // coming from the server rather than from a local edit.
            doctor.syncSuppressed = true;
            if (doctor.getMetadata() == null) {
                SyncMetadata auditInfo = realm.createObject(SyncMetadata.class);
                auditInfo.setLocalId(localId);
                // A new metadata record starts at timestamp 0, so any incoming updatedOn of 0 or
                // more passes the check below and fills the doctor in.
                auditInfo.setTimestamp(0L);
                auditInfo.setSynced(false);
                doctor.setMetadata(auditInfo);
            }
            // This runs before the newer-or-equal check below, so a doctor that had no Firestore
            // id takes the document's id first. The check then compares timestamps only.
            if (doctor.getMetadata().getFirestoreId() == null) {
                doctor.getMetadata().setFirestoreId(restoredDoctor.getId());
            }
            //do not update if recent local objects exists
            if (doctor.getMetadata().getFirestoreId() == null || timestamp >= doctor.getMetadata().getTimestamp()) {
                doctor.setIncludeDrTitle(includeDrTitle);
                doctor.setDisplayName(displayName);
                doctor.setEmailAddress(emailAddress);
                doctor.setMobileNumber(mobileNumber);
                doctor.setPassword(password);
                doctor.setPracticeType(practiceType);
                doctor.setDisplayPracticeAs(displayPracticeAs);
                doctor.setDegree(degree);
                doctor.setMedicalRegistrationNumber(medicalRegistrationNumber);
                doctor.setCity(city);
                doctor.setState(state);
                doctor.setCountry(country);
                doctor.setPincode(pincode);
                doctor.getMetadata().setFirestoreId(restoredDoctor.getId());
                doctor.getMetadata().setTimestamp(timestamp);
                doctor.getMetadata().setSynced(false);
                doctor.getMetadata().setLocalId(localId);
            }
            if (!ignoreSyncState) {
                SyncState syncState = realm.where(SyncState.class).equalTo("collectionName", FirestoreCollection.DOCTOR.getCollectionName()).findFirst();
                if (syncState == null) {
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreCollection.DOCTOR);
                }
                syncState.setLastSyncTime(lastSyncDate);
            }
            realm.commitTransaction();
            return doctor;
        } catch (Exception e) {
            e.printStackTrace();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            if (restoredDocument.exists()) {
                FirebaseCrashlytics.getInstance().setCustomKey("documentId", restoredDocument.getId());
                FirebaseCrashlytics.getInstance().setCustomKey("document", gson.toJson(restoredDocument.getData()));
            }
            throw e;
        }
    }

    /**
     * Writes today's queue entry for the patient. The document name is today's date as an int,
     * then a colon, then the patient's Firestore id. Adding the same patient twice on one day
     * therefore writes to the same document instead of creating a second one.
     */
    public void addToPatientQueue(Doctor doctor, Patient patient, Visit patientVisit, final OnCompleteListener<Void> onCompleteListener) {
        Map<String, Object> queueEntry = patientVisit.toMap(doctor, patient);
        queueEntry.put("addedBy", lastError);
        queueEntry.put("isVisited", false);
        int todayDate = AppUtils.dateToInt(new Date());
        String documentName = String.format(Locale.getDefault(), "%d:%s", todayDate,
                patient.getAuditInfo().getFirestoreId());
        mFirestore.collection(FirestoreCollection.PATIENT_QUEUE.getCollectionName())
                .document(documentName)
                .set(queueEntry)
                .addOnCompleteListener(onCompleteListener);
    }

    /**
     * Looks for at most one queue entry for this doctor and patient dated today. The read goes to
     * the server rather than the local cache, so entries written by other devices are seen.
     */
    public void getPatientQueueDocument(String doctorId, final String patientId, final OnCompleteListener<QuerySnapshot> listener) {
        int todayDate = AppUtils.dateToInt(new Date());
        new StringBuilder().append("getPatientQueueDocumentAsync: todayDate: ").append(todayDate);
        new StringBuilder().append("getPatientQueueDocumentAsync: patientId: ").append(patientId);
        mFirestore.collection(FirestoreCollection.PATIENT_QUEUE.getCollectionName())
                .whereEqualTo("doctorId", doctorId)
                .whereEqualTo("visitDate", todayDate)
                .whereEqualTo("patientId", patientId)
                .limit(1)
                .get(Source.SERVER)
                .addOnCompleteListener(listener);
    }

    /**
     * Saves a downloaded fitness certificate and links it to its local patient and visit. A
     * patient or visit that is not stored locally is fetched first. If either still cannot be
     * found, or the doctor is unknown, it throws before any write.
     */
    public void saveFitnessCertificateToRealm(Realm realm, DocumentSnapshot firestoreDocument, boolean ignoreSyncState) throws Exception {
        try {
            DocumentSnapshot firestoreFitnessCertificate = firestoreDocument;
            String firestoreDoctorId = firestoreFitnessCertificate.getString("doctorId");
            Doctor doctor = realm.where(Doctor.class).equalTo("firebaseUId", firestoreDoctorId).findFirst();
            if (doctor == null) {
                throw new LanbeMexException("Invalid Doctor");
            }
            String firestorePatientId = firestoreFitnessCertificate.getString("patientId");
            Patient patient = realm.where(Patient.class).equalTo("syncMetadata.firestoreId", firestorePatientId).findFirst();
            if (patient == null) {
                // patient might not have been downloaded from Firestore server
                patient = fetchPatient(realm, firestorePatientId);
            }
            if (patient == null) {
                throw new LanbeMexException("Invalid Patient");
            }
            String firestoreVisitId = firestoreFitnessCertificate.getString("patientVisitId");
            Visit visit = realm.where(Visit.class).equalTo("syncMetadata.firestoreId", firestoreVisitId).findFirst();
            if (visit == null) {
                // visit might not have been downloaded from Firestore server
                visit = fetchPatientVisit(realm, firestoreVisitId);
            }
            if (visit == null) {
                throw new LanbeMexException("Invalid Visit");
            }
            String fitnessCertificateJSON = firestoreFitnessCertificate.getString("fitnessCertificateJSON");
            long timestamp = AppUtils.firstNonNull(firestoreFitnessCertificate.getLong("updatedOn"), 0L);
            String localId = firestoreFitnessCertificate.getString("updatedBy");
            long lastSyncDate = AppUtils.firstNonNull(firestoreFitnessCertificate.getTimestamp("uploadedAt"), new Timestamp(0, 0)).toDate().getTime();
            // A document without createdOn uses 0. The fallback match above then looks for a local
            // certificate whose createdOn is also 0.
            long createdOn = firestoreFitnessCertificate.contains("createdOn") ? AppUtils.firstNonNull(firestoreFitnessCertificate.getLong("createdOn"), 0L) : 0L;
            String firestoreDocumentId = firestoreFitnessCertificate.getId();
            // The certificate is matched by Firestore id first. If that fails, it is matched by
            // patient, visit and createdOn, so a copy made locally before its first upload is
            // reused instead of duplicated.
            FitnessCertificate fitnessCertificate = realm.where(FitnessCertificate.class).equalTo("syncMetadata.firestoreId", firestoreDocumentId).findFirst();
            if (fitnessCertificate == null) {
                fitnessCertificate = realm.where(FitnessCertificate.class)
                        .equalTo("patient.updatedAt", patient.getUpdatedAtValue())
                        .equalTo("patientVisit.id", visit.getId())
                        .equalTo("createdOn", createdOn)
                        .findFirst();
            }
            realm.beginTransaction();
            // A new certificate gets a metadata record with timestamp 0 and the document's id, so
            // the newer-or-equal check below always applies the remote data to it.
            if (fitnessCertificate == null) {
                fitnessCertificate = realm.createObject(FitnessCertificate.class, RealmController.getInstance().generateNextIdIn(FitnessCertificate.class, realm));
                SyncMetadata auditInfo = realm.createObject(SyncMetadata.class);
                auditInfo.setLocalId(localId);
                auditInfo.setTimestamp(0L);
                auditInfo.setSynced(false);
                auditInfo.setFirestoreId(firestoreDocumentId);
                fitnessCertificate.setSyncMetadata(auditInfo);
            }
            //fill firestoreId if missing
            if (fitnessCertificate.getSyncMetadata().getFirestoreId() == null) {
                fitnessCertificate.getSyncMetadata().setFirestoreId(firestoreDocument.getId());
            }
            // This is set before the field updates so they are not queued for upload again.
            fitnessCertificate.skipSync = true;
            fitnessCertificate.setPatient(patient);
            fitnessCertificate.setPatientVisit(visit);
            // Remote data replaces the local certificate only when its updatedOn is at least the
            // stored one. The patient and visit links above are refreshed either way.
            if (fitnessCertificate.getSyncMetadata() == null || timestamp >= fitnessCertificate.getSyncMetadata().getTimestamp()) {
                fitnessCertificate.setFitnessCertificateData(new Gson().fromJson(fitnessCertificateJSON, app.patient.FitnessCertificate.class));
                fitnessCertificate.setCreatedOn(createdOn);
                SyncMetadata auditInfo = fitnessCertificate.getSyncMetadata();
                auditInfo.setLocalId(localId);
                auditInfo.setTimestamp(timestamp);
                auditInfo.setSynced(false);
                fitnessCertificate.setSyncMetadata(auditInfo);
            }
            // The visit is pointed back at the certificate so both sides of the link agree, even
            // when the data itself was kept.
            visit.setPayment(fitnessCertificate);
            if (!ignoreSyncState) {
                SyncState syncState = realm.where(SyncState.class).equalTo("collectionName", FirestoreCollection.FITNESS_CERTIFICATE.getCollectionName()).findFirst();
                if (syncState == null) {
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreCollection.FITNESS_CERTIFICATE);
                }
                syncState.setLastSyncTime(lastSyncDate);
            }
            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            if (firestoreDocument.exists()) {
                FirebaseCrashlytics.getInstance().setCustomKey("documentId", firestoreDocument.getId());
                FirebaseCrashlytics.getInstance().setCustomKey("document", gson.toJson(firestoreDocument.getData()));
            }
            throw e;
        }
    }

    /**
     * Reads this device's document, then merges the device info into it. A failed read still goes
     * on to the write with a null document. Returns true only when the merge write completes.
     */
    public boolean syncDoctorDevice(String appToken) {
        DocumentReference docRef = mFirestore.collection(FirestoreCollection.DOCTOR_DEVICE.getCollectionName())
                .document(AppUtils.getDeviceId());
        Task<DocumentSnapshot> fetchTask = docRef.get(Source.SERVER);
        DocumentSnapshot doc = null;
        try {
            doc = Tasks.await(fetchTask);
            progressTracker.markRead();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The merge option keeps any fields the map does not mention.
            Tasks.await(docRef.set(buildDeviceInfoMap(appToken, doc), SetOptions.merge()));
            progressTracker.markWritten();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Today's queue for one doctor and clinic, oldest upload first. The date is taken when the
     * query is built, so a query kept past midnight still targets the earlier day.
     */
    public Query queryPatientQueueForDay(String doctorId, String practiceId) {
        int todayDate = AppUtils.dateToInt(new Date());
        return mFirestore.collection(FirestoreCollection.PATIENT_QUEUE.getCollectionName())
                .whereEqualTo("doctorId", doctorId)
                .whereEqualTo("clinicId", practiceId)
                .whereEqualTo("visitDate", todayDate)
                .orderBy("uploadedAt", Query.Direction.ASCENDING);
    }

    /**
     * Saves a downloaded investigation template. Each investigation name is linked to an existing
     * entry with that name, or to a new entry whose count is 0. An archived template keeps its old
     * investigation list and only gets its archived flag set.
     */
    public final void saveInvestigationTemplateToRealm(Realm realm, DocumentSnapshot firestoreDocument, boolean shouldSkipSyncState) throws Exception {
        try {
            DocumentSnapshot firestoreInvestigationTemplate = firestoreDocument;
            String firestoreDoctorId = firestoreInvestigationTemplate.getString("doctorId");
            Doctor doctor = realm.where(Doctor.class).equalTo("firebaseUId", firestoreDoctorId).findFirst();
            if (doctor == null) {
                throw new LanbeMexException("Invalid Doctor");
            }
            long timestamp = AppUtils.firstNonNull(firestoreInvestigationTemplate.getLong("updatedOn"), 0L);
            String localId = firestoreInvestigationTemplate.getString("updatedBy");
            long lastSyncDate = AppUtils.firstNonNull(firestoreInvestigationTemplate.getTimestamp("uploadedAt"), new Timestamp(0, 0)).toDate().getTime();
            long createdOn = firestoreInvestigationTemplate.contains("createdOn") ? AppUtils.firstNonNull(firestoreInvestigationTemplate.getLong("createdOn"), 0L) : 0L;
            String templateName = firestoreInvestigationTemplate.getString("templateName");
            boolean isArchived = AppUtils.firstNonNull(firestoreInvestigationTemplate.getBoolean("isArchived"), false);
            List<String> investigations = new ArrayList<>();
            // The list is read only for templates that are not archived; otherwise it stays empty
            // and the stored list is not touched.
            if (!isArchived && firestoreInvestigationTemplate.contains("investigationRealmList")) {
                investigations = (List<String>) AppUtils.firstNonNull(firestoreInvestigationTemplate.get("investigationRealmList"), investigations);
            }
            String firestoreDocumentId = firestoreDocument.getId();
            InvestigationTemplate investigationTemplate = realm.where(InvestigationTemplate.class).equalTo("audit.firestoreId", firestoreDocumentId).findFirst();
            // With no Firestore-id match, the template is matched by name and createdOn, so an
            // unsynced local copy is reused.
            if (investigationTemplate == null) {
                investigationTemplate = realm.where(InvestigationTemplate.class)
                        .equalTo("templateName", templateName)
                        .equalTo("createdOn", createdOn)
                        .findFirst();
            }
            realm.beginTransaction();
            // The entries are looked up or created inside the transaction because new entries must
            // be written to the realm.
            RealmList<InvestigationEntry> realmList = new RealmList<>();
            for (String item : investigations) {
                new StringBuilder().append("saveInvestigationTemplateToRealm: Investigation: ").append(item);
                InvestigationEntry entry = realm.where(InvestigationEntry.class).equalTo("name", item).findFirst();
                if (entry == null) {
                    entry = realm.createObject(InvestigationEntry.class, RealmController.getInstance().generateNextIdIn(InvestigationEntry.class, realm));
                    entry.setNameValue(item);
                    entry.setCountValue(0);
                }
                realmList.add(entry);
            }
            if (investigationTemplate == null) {
                investigationTemplate = realm.createObject(InvestigationTemplate.class, RealmController.getInstance().generateNextIdIn(InvestigationTemplate.class, realm));
                investigationTemplate.setTemplateNameValue(templateName);
                investigationTemplate.setCreatedOnValue(createdOn);
                SyncMetadata auditInfo = realm.createObject(SyncMetadata.class);
                auditInfo.setLocalId(localId);
                auditInfo.setTimestamp(0L);
                auditInfo.setSynced(false);
                auditInfo.setFirestoreId(firestoreDocumentId);
                investigationTemplate.setAuditValue(auditInfo);
            }
            //fill firestoreId if missing
            if (investigationTemplate.getAuditValue().getFirestoreId() == null) {
                investigationTemplate.getAuditValue().setFirestoreId(firestoreDocumentId);
            }
            investigationTemplate.skipAudit = true;
            if (investigationTemplate.getAuditValue() == null || investigationTemplate.getAuditValue().getFirestoreId() == null
                    || timestamp >= investigationTemplate.getAuditValue().getTimestamp()) {
                if (isArchived) {
                    investigationTemplate.setArchivedValue(true);
                } else {
                    investigationTemplate.setTemplateNameValue(templateName);
                    // An empty incoming list leaves the stored investigations as they are rather
                    // than clearing them.
                    if (!realmList.isEmpty()) {
                        investigationTemplate.setInvestigationsValue(realmList);
                    }
                    investigationTemplate.setArchivedValue(false);
                }
                investigationTemplate.setUpdatedOnValue(timestamp);
                SyncMetadata auditInfo = investigationTemplate.getAuditValue();
                auditInfo.setFirestoreId(firestoreDocumentId);
                auditInfo.setLocalId(localId);
                auditInfo.setTimestamp(timestamp);
                auditInfo.setSynced(false);
                investigationTemplate.setAuditValue(auditInfo);
            }
            if (!shouldSkipSyncState) {
                SyncState syncState = realm.where(SyncState.class).equalTo("collectionName", FirestoreCollection.ADVICE_TEMPLATE.getCollectionName()).findFirst();
                if (syncState == null) {
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreCollection.ADVICE_TEMPLATE);
                }
                syncState.setLastSyncTime(lastSyncDate);
            }
            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            if (firestoreDocument.exists()) {
                FirebaseCrashlytics.getInstance().setCustomKey("documentId", firestoreDocument.getId());
                FirebaseCrashlytics.getInstance().setCustomKey("document", gson.toJson(firestoreDocument.getData()));
            }
            throw e;
        }
    }

    /**
     * Repairs fitness certificates that have no visit link. It first relinks each one to a visit
     * that points back at it, then deletes whichever still have no visit.
     */
    public void relinkFitnessCertificates(Realm realm) {
        //find all FitnessCertificate without patientVisit
        RealmResults<FitnessCertificate> res = realm.where(FitnessCertificate.class).isNull("patientVisit").findAll();
        for (FitnessCertificate item : res) {
            Visit visit = item.getPatientVisit();
            if (visit == null) {
                visit = realm.where(Visit.class).equalTo("payment.version", item.getVersion()).findFirst();
            }
            if (visit != null) {
                // Each relink has its own transaction, so one failure is reported and rolled back
                // without stopping the rest.
                try {
                    realm.beginTransaction();
                    item.setPatientVisit(visit);
                    visit.setPayment(item);
                    realm.commitTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                }
            }
        }
        //delete all remaining FitnessCertificate without patientVisit;
        res = realm.where(FitnessCertificate.class).isNull("patientVisit").findAll();
        try {
            realm.beginTransaction();
            res.deleteAllFromRealm();
            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        }
    }

    /**
     * One page of the doctor's patients, ordered by patientAllergies descending. Passing the last
     * document of the previous page resumes after it; null starts from the top.
     */
    public Query buildPatientAllergiesQuery(String doctorId, DocumentSnapshot lastDocument, int pageSize) {
        Query query = mFirestore.collection(FirestoreCollection.PATIENT.getCollectionName()).whereEqualTo("doctorId", doctorId)
                .orderBy("patientAllergies", Query.Direction.DESCENDING);
        if (lastDocument != null) query = query.startAfter(lastDocument);
        query = query.limit(pageSize);
        return query;
    }

    /**
     * Saves a downloaded medical certificate, following the same rules as the fitness certificate:
     * look up or fetch the patient and visit, match by id or by patient, visit and createdOn, and
     * apply only data that is not older.
     */
    public void saveMedicalCertificateToRealm(Realm realm, DocumentSnapshot firestoreDocument, boolean shouldSkipSyncState) throws Exception {
        try {
            DocumentSnapshot firestoreMedicalCertificate = firestoreDocument;
            String firestoreDoctorId = firestoreMedicalCertificate.getString("doctorId");
            Doctor doctor = realm.where(Doctor.class).equalTo("firebaseUId", firestoreDoctorId).findFirst();
            if (doctor == null) {
                throw new LanbeMexException("Invalid Doctor");
            }
            String firestorePatientId = firestoreMedicalCertificate.getString("patientId");
            Patient patient = realm.where(Patient.class).equalTo("syncMetadata.firestoreId", firestorePatientId).findFirst();
            if (patient == null) {
                // patient might have not been downloaded from Firestore server
                patient = fetchPatient(realm, firestorePatientId);
            }
            if (patient == null) {
                throw new LanbeMexException("Invalid Patient");
            }
            String firestoreVisitId = firestoreMedicalCertificate.getString("patientVisitId");
            Visit visit = realm.where(Visit.class).equalTo("syncMetadata.firestoreId", firestoreVisitId).findFirst();
            if (visit == null) {
                // visit might have not been downloaded from Firestore server
                visit = fetchPatientVisit(realm, firestoreVisitId);
            }
            if (visit == null) {
                throw new LanbeMexException("Invalid Visit");
            }
            String medicalCertificateJSON = firestoreMedicalCertificate.getString("medicalCertificateJSON");
            long timestamp = AppUtils.firstNonNull(firestoreMedicalCertificate.getLong("updatedOn"), 0L);
            String localId = firestoreMedicalCertificate.getString("updatedBy");
            long lastSyncDate = AppUtils.firstNonNull(firestoreMedicalCertificate.getTimestamp("uploadedAt"), new Timestamp(0, 0)).toDate().getTime();
            long createdOn = firestoreMedicalCertificate.contains("createdOn") ? AppUtils.firstNonNull(firestoreMedicalCertificate.getLong("createdOn"), 0L) : 0L;
            String firestoreDocumentId = firestoreMedicalCertificate.getId();
            MedicalCertificate medicalCertificate = realm.where(MedicalCertificate.class).equalTo("audit.firestoreId", firestoreDocumentId).findFirst();
            if (medicalCertificate == null) {
                medicalCertificate = realm.where(MedicalCertificate.class)
                        .equalTo("patient.updatedAt", patient.getUpdatedAtValue())
                        .equalTo("visit.id", visit.getId())
                        .equalTo("createdOn", createdOn)
                        .findFirst();
            }
            realm.beginTransaction();
            if (medicalCertificate == null) {
                medicalCertificate = realm.createObject(MedicalCertificate.class, RealmController.getInstance().generateNextIdIn(MedicalCertificate.class, realm));
                SyncMetadata auditInfo = realm.createObject(SyncMetadata.class);
                auditInfo.setLocalId(localId);
                auditInfo.setTimestamp(0L);
                auditInfo.setSynced(false);
                auditInfo.setFirestoreId(firestoreDocumentId);
                medicalCertificate.setAuditValue(auditInfo);
            }
            //fill firestoreId if missing
            if (medicalCertificate.getAuditValue().getFirestoreId() == null) {
                medicalCertificate.getAuditValue().setFirestoreId(firestoreDocument.getId());
            }
            medicalCertificate.skipAudit = true;
            medicalCertificate.setPatientValue(patient);
            medicalCertificate.setVisitValue(visit);
            new StringBuilder().append("saveMedicalCertificateToRealm: ").append(medicalCertificate.getAuditValue().getTimestamp());
            // An equal timestamp still overwrites, so downloading the same document again rewrites
            // identical values.
            if (medicalCertificate.getAuditValue() == null || medicalCertificate.getAuditValue().getFirestoreId() == null || timestamp >= medicalCertificate.getAuditValue().getTimestamp()) {
                medicalCertificate.setCertificateData(new Gson().fromJson(medicalCertificateJSON, CertificateData.class));
                medicalCertificate.setCreatedOnValue(createdOn);
                SyncMetadata auditInfo = medicalCertificate.getAuditValue();
                auditInfo.setLocalId(localId);
                auditInfo.setTimestamp(timestamp);
                auditInfo.setSynced(false);
                medicalCertificate.setAuditValue(auditInfo);
            }
            visit.setReferral(medicalCertificate);
            if (!shouldSkipSyncState) {
                SyncState syncState = realm.where(SyncState.class).equalTo("collectionName", FirestoreCollection.MEDICAL_CERTIFICATE.getCollectionName()).findFirst();
                if (syncState == null) {
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreCollection.MEDICAL_CERTIFICATE);
                }
                syncState.setLastSyncTime(lastSyncDate);
            }
            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            if (firestoreDocument.exists()) {
                FirebaseCrashlytics.getInstance().setCustomKey("documentId", firestoreDocument.getId());
                FirebaseCrashlytics.getInstance().setCustomKey("document", gson.toJson(firestoreDocument.getData()));
            }
            throw e;
        }
    }

    /**
     * Relinks medical certificates that have no visit to a visit that points back at them, then
     * deletes the ones that still have none.
     */
    public void relinkMedicalCertificates(Realm realm) {
        //find all MedicalCertificate without patientVisit
        RealmResults<MedicalCertificate> res = realm.where(MedicalCertificate.class).isNull("visit").findAll();
        for (MedicalCertificate item : res) {
            Visit visit = item.getVisitValue();
            if (visit == null) {
                visit = realm.where(Visit.class).equalTo("referral.rowId", item.getRowIdValue()).findFirst();
            }
            if (visit != null) {
                try {
                    realm.beginTransaction();
                    item.setVisitValue(visit);
                    visit.setReferral(item);
                    realm.commitTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                }
            }
        }
        //delete all remaining MedicalCertificate without patientVisit;
        res = realm.where(MedicalCertificate.class).isNull("visit").findAll();
        try {
            realm.beginTransaction();
            res.deleteAllFromRealm();
            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        }
    }

    /**
     * One page of the doctor's patients ordered by immunizationHistory descending. Pass the
     * previous page's last document to continue, or null to start.
     */
    public Query buildImmunizationHistoryQuery(String doctorId, DocumentSnapshot lastDocument, int pageSize) {
        Query query = mFirestore.collection(FirestoreCollection.PATIENT.getCollectionName()).whereEqualTo("doctorId", doctorId)
                .orderBy("immunizationHistory", Query.Direction.DESCENDING);
        if (lastDocument != null) query = query.startAfter(lastDocument);
        query = query.limit(pageSize);
        return query;
    }
}
