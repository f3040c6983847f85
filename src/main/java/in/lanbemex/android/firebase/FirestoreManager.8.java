package in.lanbemex.android.firebase;

import com.google.android.gms.tasks.OnCompleteListener;
import android.util.Log;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;
import com.google.gson.Gson;
import app.clinic2.ReminderTemplates;
import app.data.RealmController;
import in.lanbemex.android.helper.LanbeMexException;
import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmList;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import app.clinic3.Clinic;
import app.clinic3.Counter;
import app.clinic3.Diagnosis;
import app.clinic3.Doctor;
import app.clinic3.InvestigationEntry;
import app.clinic3.Patient;
import app.clinic3.PrescriptionItem;
import app.clinic3.Receipt;
import app.clinic3.ServiceCharge;
import app.clinic3.SyncMetadata;
import app.clinic3.SyncState;
import app.clinic3.Symptom;
import app.clinic3.Tally;
import app.clinic3.VitalSign;
import app.clinic3.Visit;
import tracker.CacheTracker;
import app.util.AppUtils;

// Downloads documents from Firestore and saves them to Realm.
public class FirestoreManager {
    public CacheTracker progressTracker = new CacheTracker();
    public final Gson gson = new Gson();
    /**
     * Ids that queryAdviceTemplates filters updatedBy against.
     */
    public ArrayList<String> updatedByIds = new ArrayList<>();
    public final FirebaseFirestore firestore = FirebaseFirestore.getInstance();

    public Doctor downloadDoctor(Realm realm, String doctorUId) throws Exception {
        // Reads straight from the server rather than the cache, and blocks the calling thread
        // until done; it must not run on the main thread.
        DocumentReference doctorDocRef = firestore.collection(NotificationTopics.DOCTOR.getCollectionName())
                .document(doctorUId);
        Task<DocumentSnapshot> task = doctorDocRef.get(Source.SERVER);
        DocumentSnapshot apiResponse;
        try {
            apiResponse = Tasks.await(task);
            // Progress counts the doctor once the read succeeds, before it is restored. A failed
            // restore is still counted.
            progressTracker.onDoctorDownloaded();
            return restoreDoctor(realm, apiResponse, true);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /*
     * Returns the print document name of the latest print info, "" if it is older
     * than a day and a new print job has to be done, and null when there is none
     * or it could not be fetched, which means nothing is to be done.
     * */
    public String getRecentPrintDocumentName(String doctorId, String patientUID) {
        Query printInfoQuery = firestore.collection(NotificationTopics.STAFF_RX_PRINT_INFO.getCollectionName())
                .whereEqualTo("doctorId", doctorId)
                .whereEqualTo("patientUId", patientUID);

        Task<QuerySnapshot> task = printInfoQuery.get(Source.SERVER);
        QuerySnapshot querySnapshot;
        try {
            querySnapshot = Tasks.await(task);
            if (querySnapshot.getDocuments().size() == 0) {
                return null;
            }

            long lastUpdatedAt = AppUtils.firstNonNull(querySnapshot.getDocuments().get(0)
                            .getTimestamp("uploadedAt")
                    , new Timestamp(0L, 0)).toDate().getTime();
            // Print info uploaded more than 24 hours ago (86,400,000 ms) counts as stale. For
            // example, print info uploaded 25 hours ago returns "". A missing uploadedAt becomes
            // epoch 0, so it is always stale.
            if (System.currentTimeMillis() - lastUpdatedAt > 86400000L)
                return "";

            // Only the first matching document is used; the query has no ordering, so with several
            // matches which one comes first is not fixed.
            return querySnapshot.getDocuments().get(0).get("printDocumentName").toString();
        } catch (ExecutionException e) {
            e.printStackTrace();
            // Only the "Failed to get documents from server" case is logged under its own error.
            // In every failure case the method returns null.
            if (e.getMessage().contains("Failed to get documents from server")) {
                Log.e("LanbeMexFirestoreManager", "downloadActiveDoctorDevices:",
                        new LanbeMexException("Failed to get documents from server. ERROR"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Visit savePatientVisit(Realm realm, DocumentSnapshot visitDoc, boolean skipSyncState) throws Exception {
        // Full visit details are stored only on a doctor's device. Other devices return null here
        // and use savePatientVisitSummary instead.
        if (!AppUtils.isDoctor())
            return null;

        try {
            String doctorId = visitDoc.getString("doctorId");
            // The doctor must already be stored locally, since it is never fetched here. A missing
            // doctor aborts with an exception before any write.
            Doctor doctor = realm.where(Doctor.class).equalTo("firebaseUId", doctorId).findFirst();
            if (doctor == null)
                throw new LanbeMexException("Invalid Doctor");

            String patientId = visitDoc.getString("patientId");
            Patient patient = realm.where(Patient.class).equalTo("syncMetadata.firestoreId", patientId).findFirst();
            // A patient or clinic not found locally is fetched; if it is still missing, the save
            // aborts before the transaction starts.
            if (patient == null)
                patient = fetchPatient(realm, patientId);

            if (patient == null)
                throw new LanbeMexException("Invalid Patient");

            String clinicId = visitDoc.getString("clinicId");
            Clinic clinic = realm.where(Clinic.class).equalTo("auditInfo.firestoreId", clinicId).findFirst();
            if (clinic == null)
                clinic = fetchClinic(realm, clinicId);

            if (clinic == null)
                throw new LanbeMexException("Invalid Clinic");

            long updatedOn = AppUtils.firstNonNull(visitDoc.getLong("updatedOn"), 0L);
            String updatedBy = visitDoc.getString("updatedBy");
            // A missing uploadedAt becomes epoch 0, so the sync cursor can move back to 0 and
            // cause a full re-download.
            long uploadedAt = AppUtils.firstNonNull(visitDoc.getTimestamp("uploadedAt"), new Timestamp(0L, 0)).toDate().getTime();

            ReminderTemplates.ConsultationMode visitType = ReminderTemplates.ConsultationMode.IN_PERSON;
            if (visitDoc.contains("visitType") && visitDoc.get("visitType") != null)
                visitType = ReminderTemplates.ConsultationMode.valueOf(visitDoc.getString("visitType"));

            int visitDate = AppUtils.firstNonNull(visitDoc.getLong("visitDate"), 0L).intValue();
            int visitTime = AppUtils.firstNonNull(visitDoc.getLong("visitTime"), 0L).intValue();

            List<Map> complaintsList = new ArrayList<>();
            if (visitDoc.contains("complaintList"))
                complaintsList = (List<Map>) AppUtils.firstNonNull(
                        visitDoc.get("complaintList"), complaintsList);

            // Runs only when no stored sync timestamp is newer than updatedOn; on a tie the
            // document still overwrites the local copy.
            List<String> clinicalFinding = new ArrayList<>();
            if (visitDoc.contains("clinicalFindingList"))
                clinicalFinding = (List<String>) AppUtils.firstNonNull(
                        visitDoc.get("clinicalFindingList"), clinicalFinding);

            List<Map> vitalsList = new ArrayList<>();
            if (visitDoc.contains("vitalList"))
                vitalsList = (List<Map>) AppUtils.firstNonNull(
                        visitDoc.get("vitalList"), vitalsList);


            List<String> investigationList = new ArrayList<>();
            if (visitDoc.contains("investigationList"))
                investigationList = (List<String>) AppUtils.firstNonNull(
                        visitDoc.get("investigationList"), investigationList);


            String inNote = null;
            if (visitDoc.contains("investigationNote"))
                inNote = visitDoc.getString("investigationNote");

            String internalNotes = null;
            if (visitDoc.contains("internalNotes"))
                internalNotes = visitDoc.getString("internalNotes");


            List<Map> diagnosisList = new ArrayList<>();
            if (visitDoc.contains("diagnosisList"))
                diagnosisList = (List<Map>) AppUtils.firstNonNull(
                        visitDoc.get("diagnosisList"), diagnosisList);

            List<Map> rxList = new ArrayList<>();
            if (visitDoc.contains("prescriptionList"))
                rxList = (List<Map>) AppUtils.firstNonNull(
                        visitDoc.get("prescriptionList"), rxList);

            List<String> advices = new ArrayList<>();
            if (visitDoc.contains("visitAdviceList"))
                advices = (List<String>) AppUtils.firstNonNull(
                        visitDoc.get("visitAdviceList"), advices);

            int followUpDate = visitDoc.contains("followUpDate") ? AppUtils.firstNonNull(
                    visitDoc.getLong("followUpDate"), 0L).intValue() : 0;

            String followUpNote = visitDoc.contains("followUpNote") ? visitDoc.getString("followUpNote") : null;

            long createdOn = visitDoc.contains("createdOn") ? AppUtils.firstNonNull(
                    visitDoc.getLong("createdOn"), 0L) : 0;

            Visit visit = null;
            String documentId = visitDoc.getId();
            visit = realm.where(Visit.class).equalTo("syncMetadata.firestoreId", documentId).findFirst();
            // Second lookup by visitDate, visitTime and createdOn, which catches a visit that
            // exists locally but was never linked to this document. Missing fields are all 0 here,
            // so they can match another visit whose fields are also 0.
            if (visit == null)
                visit = realm.where(Visit.class)
                        .equalTo("visitDate", visitDate)
                        .equalTo("visitTime", visitTime)
                        .equalTo("createdOn", createdOn).findFirst();

            // Every lookup and network fetch above runs outside the transaction. Everything from
            // here to the commit is written at once, and the catch block cancels it on any
            // exception.
            realm.beginTransaction();

            if (visit == null) {
                visit = realm.createObject(Visit.class,
                        RealmController.getInstance().generateNextIdIn(Visit.class, realm));
                RealmList<Visit> visitRealmList = new RealmList<>();
                if (patient.getPrescriptionList() == null) {
                    visitRealmList.add(visit);
                    patient.setPrescriptions(visitRealmList);
                } else
                    patient.getPrescriptionList().add(visit);

                SyncMetadata syncMetadata = realm.createObject(SyncMetadata.class);
                syncMetadata.setLocalId(updatedBy);
                syncMetadata.setTimestamp(0);
                syncMetadata.setSynced(false);
                syncMetadata.setFirestoreId(visitDoc.getId());
                visit.setSyncMetadata(syncMetadata);

                // The receipt for a new visit is keyed by the updating device and by updatedOn
                // turned into a date int. Its paid-at value goes up by one for each visit created
                // this way, so it counts visits per device per day.
                int receiptNumber = AppUtils.dateToInt(new Date(updatedOn));
                Receipt receipt = realm.where(Receipt.class).equalTo("receiptNumber", updatedBy)
                        .equalTo("status", receiptNumber).findFirst();
                if (receipt == null) {
                    receipt = realm.createObject(Receipt.class,
                            RealmController.getInstance().generateNextIdIn(Receipt.class, realm));
                    receipt.setReceiptNumberValue(updatedBy);
                    receipt.setStatusValue(receiptNumber);
                }

                long paidAt = receipt.getPaidAtValue();
                receipt.setPaidAtValue(paidAt + 1L);
            }

            // A visit found by date, time and createdOn may have no Firestore id yet; it takes
            // this document's id here, before the timestamp check below reads it.
            if (visit.getSyncMetadata().getFirestoreId() == null)
                visit.getSyncMetadata().setFirestoreId(visitDoc.getId());

            visit.syncSuppressed = true;
            // A visit whose stored timestamp is newer than the document's updatedOn is left
            // unchanged, so a stale download never overwrites it. The SyncState update further
            // down still runs either way.
            if (visit.getSyncMetadata() != null && visit.getSyncMetadata().getFirestoreId()
                    != null && visit.getSyncMetadata().getTimestamp() > updatedOn) {
                // database has updated data don't overwrite it.
                // do nothing
            } else {
                visit.setClinicId(clinic.getUploadedAt());
                visit.setVisitDate(visitDate);
                visit.setVisitTime(visitTime);
                visit.setVisitMode(visitType);

                RealmList<Symptom> complaints = new RealmList<>();
                if (!complaintsList.isEmpty()) {
                    for (Map complaintMap : complaintsList) {
                        Symptom complaint = Symptom.fromMap(complaintMap, realm);
                        if (complaint == null) continue;
                        complaints.add(complaint);
                    }
                }
                // Complaints, vitals and prescriptions are deleted from Realm before being
                // replaced, because they belong to this visit. Clinical findings, investigations,
                // diagnoses and advice only have their links cleared, because those rows are
                // shared lookup entries reused across visits.
                if (visit.getComplaints() != null && !visit.getComplaints().isEmpty())
                    visit.getComplaints().deleteAllFromRealm();
                visit.setComplaints(complaints);

                RealmList<Tally> clinicalFindings = new RealmList<>();
                if (!clinicalFinding.isEmpty()) {
                    for (String finding : clinicalFinding) {
                        // A finding is matched case-insensitively to an existing Tally, so "Fever"
                        // and "fever" share one row. A Tally is created only on a miss.
                        Tally findingTallyEntry = realm.where(Tally.class)
                                .equalTo("label", finding, Case.INSENSITIVE)
                                .findFirst();
                        if (findingTallyEntry == null) {
                            findingTallyEntry = realm.createObject(Tally.class,
                                    RealmController.getInstance().generateNextIdIn(Tally.class, realm));
                            findingTallyEntry.setLabel(finding);
                        }
                        clinicalFindings.add(findingTallyEntry);
                    }
                }
                if (visit.getClinicalFindings() != null && !visit.getClinicalFindings().isEmpty())
                    visit.getClinicalFindings().clear();
                visit.setClinicalFindings(clinicalFindings);

                RealmList<VitalSign> vitalsRealmList = new RealmList<>();
                if (!vitalsList.isEmpty()) {
                    for (Map vitalSignMap : vitalsList) {
                        VitalSign vitalSign = VitalSign.fromMap(patient, visit, vitalSignMap, realm);
                        if (vitalSign == null) continue;
                        vitalsRealmList.add(vitalSign);
                    }
                }
                if (visit.getVitals() != null && !visit.getVitals().isEmpty())
                    visit.getVitals().deleteAllFromRealm();
                visit.setVitals(vitalsRealmList);

                RealmList<InvestigationEntry> investigations = new RealmList<>();
                if (!investigationList.isEmpty()) {
                    for (String investigationEntry : investigationList) {
                        InvestigationEntry investigation = realm.where(InvestigationEntry.class)
                                .equalTo("name", investigationEntry, Case.INSENSITIVE)
                                .findFirst();
                        if (investigation == null) {
                            investigation = realm.createObject(InvestigationEntry.class,
                                    RealmController.getInstance().generateNextIdIn(InvestigationEntry.class, realm));
                            investigation.setNameValue(investigationEntry);
                        }
                        investigations.add(investigation);
                    }
                }
                if (visit.getInvestigations() != null && !visit.getInvestigations().isEmpty())
                    visit.getInvestigations().clear();
                visit.setInvestigations(investigations);
                visit.setInvestigationNote(inNote);

                visit.setInternalNotes(internalNotes);

                RealmList<Diagnosis> diagnoses = new RealmList<>();
                if (!diagnosisList.isEmpty()) {
                    for (Map diagnosisMap : diagnosisList) {
                        Diagnosis diagnosis = Diagnosis.fromMap(diagnosisMap, realm);
                        if (diagnosis == null) continue;
                        diagnoses.add(diagnosis);
                    }
                }
                if (visit.getDiagnoses() != null && !visit.getDiagnoses().isEmpty())
                    visit.getDiagnoses().clear();
                visit.setDiagnoses(diagnoses);

                RealmList<PrescriptionItem> rxItems = new RealmList<>();
                if (!rxList.isEmpty()) {
                    for (Map rxMap : rxList) {
                        PrescriptionItem prescriptionItem = PrescriptionItem.fromMap(rxMap, realm);
                        if (prescriptionItem == null) continue;
                        new StringBuilder().append("savePatientVisitToRealm: Rx ")
                                .append(prescriptionItem.getMedicine().getMedicineName());
                        rxItems.add(prescriptionItem);
                    }
                }
                if (visit.getPrescriptions() != null && !visit.getPrescriptions().isEmpty())
                    visit.getPrescriptions().deleteAllFromRealm();
                visit.setPrescriptions(rxItems);

                RealmList<Counter> advicesList = new RealmList<>();
                if (!advices.isEmpty()) {
                    for (String advice : advices) {
                        // A new advice row starts with a count of 1. An existing row is reused
                        // without changing its count.
                        Counter adviceObj = realm.where(Counter.class)
                                .equalTo("label", advice, Case.INSENSITIVE)
                                .findFirst();
                        if (adviceObj == null) {
                            adviceObj = realm.createObject(Counter.class,
                                    RealmController.getInstance().generateNextIdIn(Counter.class, realm));
                            adviceObj.setLabel(advice);
                            adviceObj.setCount(1);
                        }
                        advicesList.add(adviceObj);
                    }
                }
                if (visit.getVisitAdvice() != null && !visit.getVisitAdvice().isEmpty())
                    visit.getVisitAdvice().clear();
                visit.setVisitAdvice(advicesList);

                visit.setFollowUpDate(followUpDate);
                visit.setFollowUpNote(followUpNote);
                visit.setCreatedOn(createdOn);
                visit.setSyncedAt(updatedOn);

                SyncMetadata syncMetadata = visit.getSyncMetadata();
                syncMetadata.setFirestoreId(visitDoc.getId());
                syncMetadata.setLocalId(updatedBy);
                syncMetadata.setTimestamp(updatedOn);
                syncMetadata.setSynced(false);
                visit.setSyncMetadata(syncMetadata);
            }

            // With skipSyncState false, the PATIENT_VISIT sync cursor moves to this document's
            // uploadedAt. This happens even when the overwrite was skipped, so the next
            // incremental query starts after this document.
            if (!skipSyncState) {
                SyncState syncState = realm.where(SyncState.class)
                        .equalTo("collectionName", NotificationTopics.PATIENT_VISIT.getCollectionName())
                        .findFirst();
                if (syncState == null) {
                    syncState = realm.createObject(SyncState.class,
                            RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(NotificationTopics.PATIENT_VISIT);
                }
                syncState.setLastSyncTime(uploadedAt);
            }
            realm.commitTransaction();
            // Runs after the commit, outside the transaction, on the prescriptions that were just
            // saved.
            RealmController.getInstance().syncPrescriptions(realm, visit.getPrescriptions());
            return visit;
        } catch (Exception e) {
            e.printStackTrace();

            // Cancels a transaction left open by a failure so the Realm is not left mid-write. The
            // document id and its data go to Crashlytics as custom keys before the exception is
            // rethrown.
            if (realm.isInTransaction())
                realm.cancelTransaction();

            if (visitDoc.exists()) {
                FirebaseCrashlytics.getInstance().setCustomKey("documentId", visitDoc.getId());
                FirebaseCrashlytics.getInstance().setCustomKey("document", gson.toJson(visitDoc.getData()));
            }
            throw e;
        }
    }

    public ServiceCharge downloadService(Realm realm, String id) throws Exception {
        // Blocks until the server read completes. Progress counts the service before it is saved.
        DocumentSnapshot serviceDoc = Tasks.await(firestore
                .collection(NotificationTopics.MY_SERVICE.getCollectionName())
                .document(id)
                .get(Source.SERVER));
        progressTracker.onServiceDownloaded();

        return saveMyService(realm, serviceDoc, true);
    }

    /* This is not the total records in firebase but only the records that are synced
     * back to the device and can be found locally in Realm.
     * */
    public long countSyncedRecords(Realm realm) {
        // Only rows with a firebaseSyncTracker are counted, meaning patients and visits that have
        // been linked to Firestore.
        long patientsCount = realm.where(Patient.class)
                .isNotNull("syncMetadata")
                .count();

        long visitsCount = realm.where(Visit.class)
                .isNotNull("syncMetadata")
                .count();

        return patientsCount + visitsCount;
    }

    public Visit savePatientVisitSummary(Realm realm, DocumentSnapshot visitDoc, boolean skipSyncState) throws Exception {
        // This summary is the counterpart of savePatientVisit for devices that are not a doctor's.
        // It stores only the visit header, follow-up, and sync fields. On an overwrite, every
        // clinical list is replaced with an empty list, and both notes are set to null.
        if (AppUtils.isDoctor())
            return null;

        try {
            String doctorId = visitDoc.getString("doctorId");
            Doctor doctor = realm.where(Doctor.class).equalTo("firebaseUId", doctorId).findFirst();
            if (doctor == null)
                throw new LanbeMexException("Invalid Doctor");

            String patientId = visitDoc.getString("patientId");
            Patient patient = realm.where(Patient.class).equalTo("syncMetadata.firestoreId", patientId).findFirst();
            if (patient == null)
                patient = fetchPatient(realm, patientId);

            if (patient == null)
                throw new LanbeMexException("Invalid Patient");

            String clinicId = visitDoc.getString("clinicId");
            Clinic clinic = realm.where(Clinic.class).equalTo("auditInfo.firestoreId", clinicId).findFirst();
            if (clinic == null)
                clinic = fetchClinic(realm, clinicId);

            if (clinic == null)
                throw new LanbeMexException("Invalid Clinic");

            long updatedOn = AppUtils.firstNonNull(visitDoc.getLong("updatedOn"), 0L);
            String updatedBy = visitDoc.getString("updatedBy");
            long uploadedAt = AppUtils.firstNonNull(visitDoc.getTimestamp("uploadedAt"), new Timestamp(0L, 0)).toDate().getTime();

            ReminderTemplates.ConsultationMode visitType = ReminderTemplates.ConsultationMode.IN_PERSON;
            if (visitDoc.contains("visitType") && visitDoc.get("visitType") != null)
                visitType = ReminderTemplates.ConsultationMode.valueOf(visitDoc.getString("visitType"));

            int visitDate = AppUtils.firstNonNull(visitDoc.getLong("visitDate"), 0L).intValue();
            int visitTime = AppUtils.firstNonNull(visitDoc.getLong("visitTime"), 0L).intValue();

            List<Map> complaintsList = new ArrayList<>();
            List<String> clinicalFinding = new ArrayList<>();
            List<Map> vitalsList = new ArrayList<>();
            List<String> investigationList = new ArrayList<>();
            List<Map> diagnosisList = new ArrayList<>();
            List<Map> rxList = new ArrayList<>();
            List<String> advices = new ArrayList<>();

            String inNote = null;
            String internalNotes = null;
            int followUpDate = visitDoc.contains("followUpDate") ? AppUtils.firstNonNull(
                    visitDoc.getLong("followUpDate"), Long.valueOf(0L)).intValue() : 0;

            String followUpNote = visitDoc.contains("followUpNote") ? visitDoc.getString("followUpNote") : null;

            long createdOn = visitDoc.contains("createdOn") ? AppUtils.firstNonNull(
                    visitDoc.getLong("createdOn"), 0L) : 0;

            Visit visit = null;
            String documentId = visitDoc.getId();
            visit = realm.where(Visit.class).equalTo("syncMetadata.firestoreId", documentId).findFirst();
            if (visit == null)
                visit = realm.where(Visit.class)
                        .equalTo("visitDate", visitDate)
                        .equalTo("visitTime", visitTime)
                        .equalTo("createdOn", createdOn).findFirst();

            realm.beginTransaction();

            if (visit == null) {
                visit = realm.createObject(Visit.class,
                        RealmController.getInstance().generateNextIdIn(Visit.class, realm));
                RealmList<Visit> visitRealmList = new RealmList<>();
                if (patient.getPrescriptionList() == null) {
                    visitRealmList.add(visit);
                    patient.setPrescriptions(visitRealmList);
                } else
                    patient.getPrescriptionList().add(visit);

                SyncMetadata syncMetadata = realm.createObject(SyncMetadata.class);
                syncMetadata.setLocalId(updatedBy);
                syncMetadata.setTimestamp(0);
                syncMetadata.setSynced(false);
                syncMetadata.setFirestoreId(visitDoc.getId());
                visit.setSyncMetadata(syncMetadata);
            }

            if (visit.getSyncMetadata().getFirestoreId() == null)
                visit.getSyncMetadata().setFirestoreId(visitDoc.getId());

            visit.syncSuppressed = true;
            if (visit.getSyncMetadata() != null && visit.getSyncMetadata().getFirestoreId()
                    != null && visit.getSyncMetadata().getTimestamp() > updatedOn) {
                // database has updated data don't overwrite it.
                // do nothing
            } else {
                visit.setClinicId(clinic.getUploadedAt());
                visit.setVisitDate(visitDate);
                visit.setVisitTime(visitTime);
                visit.setVisitMode(visitType);
                // New lists replace the links without deleting the old child rows from Realm.
                visit.setComplaints(new RealmList<>());
                visit.setClinicalFindings(new RealmList<>());
                visit.setVitals(new RealmList<>());
                visit.setInvestigations(new RealmList<>());
                visit.setInvestigationNote(inNote);
                visit.setInternalNotes(internalNotes);
                visit.setDiagnoses(new RealmList<>());
                visit.setPrescriptions(new RealmList<>());
                visit.setVisitAdvice(new RealmList<>());
                visit.setFollowUpDate(followUpDate);
                visit.setFollowUpNote(followUpNote);
                visit.setCreatedOn(createdOn);
                visit.setSyncedAt(updatedOn);

                SyncMetadata syncMetadata = visit.getSyncMetadata();
                syncMetadata.setFirestoreId(visitDoc.getId());
                syncMetadata.setLocalId(updatedBy);
                syncMetadata.setTimestamp(updatedOn);
                syncMetadata.setSynced(false);
                visit.setSyncMetadata(syncMetadata);
            }

            if (!skipSyncState) {
                SyncState syncState = realm.where(SyncState.class)
                        .equalTo("collectionName", NotificationTopics.PATIENT_VISIT.getCollectionName())
                        .findFirst();
                if (syncState == null) {
                    syncState = realm.createObject(SyncState.class,
                            RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(NotificationTopics.PATIENT_VISIT);
                }
                syncState.setLastSyncTime(uploadedAt);
            }
            realm.commitTransaction();
            return visit;
        } catch (Exception e) {
            e.printStackTrace();

            if (realm.isInTransaction())
                realm.cancelTransaction();

            if (visitDoc.exists()) {
                FirebaseCrashlytics.getInstance().setCustomKey("documentId", visitDoc.getId());
                FirebaseCrashlytics.getInstance().setCustomKey("document", gson.toJson(visitDoc.getData()));
            }
            throw e;
        }
    }

    public void addPatientListener(String doctorId, long updatedAt,
                                   OnCompleteListener<QuerySnapshot> listener) {
        // Asks the server for at most one patient of this doctor whose firebaseIndexedId equals
        // the given value. The result goes to the given listener.
        firestore.collection(NotificationTopics.PATIENT.getCollectionName())
                .whereEqualTo("doctorId", doctorId)
                .whereEqualTo("firebaseIndexedId", updatedAt)
                .limit(1)
                .get(Source.SERVER)
                .addOnCompleteListener(listener);
    }

    public Query queryAdviceTemplates(String doctorUid, long lastSyncOn) {
        // Advice templates of this doctor, filtered on uploadedAt against lastSyncOn and on
        // updatedBy against updatedByIds, oldest upload first. The query reads updatedByIds when
        // it is built, so that list should be filled beforehand.
        Query adviceTemplateQuery = firestore.collection(NotificationTopics.ADVICE_TEMPLATE.getCollectionName())
                .whereEqualTo("doctorId", doctorUid)
                .whereGreaterThanOrEqualTo("uploadedAt", new Date(lastSyncOn))
                .whereIn("updatedBy", updatedByIds)
                .orderBy("uploadedAt", Query.Direction.ASCENDING);

        return adviceTemplateQuery;
    }
}
