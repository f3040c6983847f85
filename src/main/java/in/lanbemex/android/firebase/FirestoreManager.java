/*
 * Moves a clinic app's records between the device's Realm database and Firestore through one
 * shared FirestoreManager. The prepare methods give every local record that lacks sync metadata a
 * SyncMetadata with synced set to true, which marks it as waiting for upload. Each upload method
 * then merges the record into its stored Firestore document or adds a new one, and afterwards sets
 * synced to false and keeps the document id. Each download method reads the documents whose
 * uploadedAt is at or after that collection's SyncState cursor and whose updatedBy is in
 * updatedByIds, so downloadActiveDoctorDevices has to run first. Each save method upserts one
 * document and prefers the remote copy when its updatedOn is not older; it fetches any patient,
 * visit, clinic, doctor or service it references that is not stored yet, and that fetch leaves the
 * other collection's cursor alone.
 */
package in.lanbemex.android.firebase;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.Source;
import com.google.firebase.firestore.Transaction;
import com.google.gson.Gson;
import in.lanbemex.android.helper.LanbeMexException;

import app.data.RealmController;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

import tracker.CacheTracker;

import app.util.AppUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.firestore.FieldValue;
import android.os.AsyncTask;
import app.clinic3.SyncMetadata;
import in.lanbemex.android.exception.PatientNotFoundException;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import java.util.Calendar;
import android.os.Build;
import android.util.Log;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import io.realm.Sort;
import app.clinic3.ClinicSettings;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import com.google.firebase.Timestamp;
import app.clinic2.ReminderTemplates;
import app.clinic3.Counter;
import app.clinic3.DaySchedule;
import app.clinic3.DocumentParamsBuilder;
import app.clinic3.PatientAge;
import app.clinic3.PaymentDetails;
import in.lanbemex.android.CalendarActivity;
import io.realm.RealmList;
import billing.PurchaseInfo;
import app.patient.CertificateData;
import app.clinic3.InvestigationEntry;
import app.clinic2.FileManager;
import app.clinic3.ReferenceCode;
import app.clinic3.Reminder;
import app.clinic3.ServiceCategory;
import app.clinic3.Tag;
import io.realm.Case;
import app.clinic3.Consultant;
import app.clinic3.ImmunizationRecord;
import app.clinic3.LevelEntry;
import app.clinic3.PatientHistoryRecord;
import app.clinic3.Receipt;
import app.clinic3.PaymentReceipt;
import app.clinic3.ServiceCharge2;
import app.clinic3.VisitRecord;
import app.clinic3.Diagnosis;
import app.clinic3.PrescriptionItem;
import app.clinic3.Symptom;
import app.clinic3.Tally;
import app.clinic3.VitalSign;
import com.google.firebase.firestore.WriteBatch;

/**
 * FirestoreManager handles read/write operations to the Firestore database.
 * It interacts with the local Realm database to sync data between the cloud and the local device.
 * Uploads local records to Firestore and downloads remote changes into Realm.
 * Downloads documents from Firestore and saves them to Realm.
 * All query tasks here are fetched with {@link Source#SERVER}.
 * Writes Firestore documents into the local Realm. Each save method reads everything it needs,
 * including blocking server fetches, before it opens a write transaction, and rolls back on any
 * failure.
 */
@SuppressWarnings( "FieldCanBeLocal" )
public class FirestoreManager {

    /**
     * Receives the outcome of the asynchronous uploadPatientPayment. onError comes at once for a
     * failed precondition or later for a failed Firestore write. onSuccess comes only after the
     * local payment has been updated inside a committed Realm transaction.
     */
    public interface UploadCallback {
        void onSuccess();
        void onError(LanbeMexException exception);
    }

    /**
     * The shared manager. getInstance creates it on first use, and resetFirestoreConnection sets
     * it back to null so that the next getInstance builds a new one with a new Firestore client.
     */
    public static FirestoreManager instance;
    /**
     * The constructor fills this with the signed-in user's email, and it stays empty when nobody
     * is signed in. It is written as userEmail in the device record and as addedBy on patient
     * queue entries.
     */
    public String lastError = "";

    /**
     * Marks a queue document as visited and only prints a failure, so the background runnable
     * started by processInBackground never ends with an exception.
     */
    private void processQuietly(DocumentSnapshot apiResponse) {
        try {
            markPatientQueueVisited( apiResponse);
        } catch (Exception  ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Bound once in the constructor. After resetFirestoreConnection terminates the default
     * instance, any call through this field fails, and only a manager obtained again from
     * getInstance has a working client.
     */
    public final FirebaseFirestore firestore;
    /** The synced-record cap of the sync setup. */
    public static long MAX_PATIENT_COUNT_FOR_SETUP = 2000L;
    /**
     * Collects the upload and download counts of the current sync run. resetLastUpdated replaces
     * the whole object, so a reference taken earlier through getConnectionState keeps the old
     * counts.
     */
    public CacheTracker progressTracker = new CacheTracker();

    /**
     * The thirteen collections that have a SyncState cursor. isReadyForSync requires exactly this
     * many SyncState rows, and prepareAllForFirestore creates any missing ones with cursor 0.
     */
    public final List<FirestoreManager.FirestoreCollection> syncedCollections = Arrays.asList(
            FirestoreManager.FirestoreCollection.CLINIC,
            FirestoreManager.FirestoreCollection.DOCTOR,
            FirestoreManager.FirestoreCollection.MY_SERVICE,
            FirestoreManager.FirestoreCollection.PATIENT,
            FirestoreManager.FirestoreCollection.PATIENT_PAYMENT,
            FirestoreManager.FirestoreCollection.PATIENT_VISIT,
            FirestoreManager.FirestoreCollection.MEDICAL_CERTIFICATE,
            FirestoreManager.FirestoreCollection.FITNESS_CERTIFICATE,
            FirestoreManager.FirestoreCollection.PRESCRIPTION_TEMPLATE,
            FirestoreManager.FirestoreCollection.PATIENT_DOCUMENT,
            FirestoreCollection.DOCTOR_CALENDAR_EVENT,
            FirestoreCollection.ADVICE_TEMPLATE,
            FirestoreCollection.INVESTIGATION_TEMPLATE
    );

    /**
     * Serialises a failing document's data into a Crashlytics custom key in every save method's
     * catch block, before the exception is rethrown.
     */
    public final Gson gson = new Gson();
    /**
     * Ids that the download queries filter updatedBy against: the doctor's other active devices.
     */
    public ArrayList<String> updatedByIds = new ArrayList<>();
    /**
     * Turning persistence off leaves Firestore with no local cache, which is why the reads in this
     * class ask for Source.SERVER. Firestore accepts settings only before the instance is first
     * used, so they are applied here, before any query is built through this manager.
     */
    public FirestoreManager() {
        firestore = FirebaseFirestore.getInstance();
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(false)
                .build();
        firestore.setFirestoreSettings(settings);

        // Copies the signed-in user's email into lastError. With no current user the field keeps
        // its empty default.
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser != null) {
            lastError = currentUser.getEmail();
        }
    }

    /**
     * Synchronized so that two threads cannot each build a manager. After resetFirestoreConnection
     * has cleared instance, the next call runs the constructor again, which fetches a new
     * FirebaseFirestore and applies the settings to it.
     */
    public static synchronized FirestoreManager getInstance() {
        if (instance == null) {
            instance = new FirestoreManager();
        }
        return instance;
    }


    /**
     * Reserves a block of uid consecutive ids inside a Firestore transaction and returns the first
     * one. The counter document holds the next free id. If the document does not exist yet the
     * block starts at 1, and if it exists but has no nextUid the block starts at 0. Example: a
     * stored nextUid of 101 and a uid of 25 writes 126 and returns 101, so the caller owns ids 101
     * to 125. The set call replaces the whole counter document.
     */
    public static Long nextUid(DocumentReference docRef, int uid, Transaction transaction) throws FirebaseFirestoreException {
        // The read comes before the write because a Firestore transaction must do all of its reads
        // first. Reading through the transaction also makes Firestore rerun the function if
        // another client changes the counter before the commit.
        DocumentSnapshot documentReference = transaction.get(docRef);
        Long lastUid = 1L;
        if (documentReference.exists()) {
            lastUid = AppUtils.firstNonNull(documentReference.getLong("nextUid"), 0L);
        }
        // Long arithmetic, so a block size given as an int is widened before it is added.
        Long newUid = lastUid + uid;
        Map<String, Object> data = new HashMap<>();
        data.put("nextUid", newUid);
        transaction.set(docRef, data);
        return lastUid;
    }

    /**
     * @return true if there are pending sync data
     */
    public boolean hasUnsyncedLocalChanges(Realm realm) {
        // A SyncMetadata with synced true marks a record that still has to be uploaded: the
        // prepare methods stamp records with true, and every upload method sets the flag back to
        // false. The checks run type by type in this order and return at the first type that has
        // any such record.
        if (realm.where(Doctor.class)
                .equalTo("metadata.synced", true)
                .findFirst() != null) {
            return true;
        }
        if (realm.where(Clinic.class)
                .equalTo("auditInfo.synced", true)
                .findFirst() != null)
            return true;
        // ServiceCharge keeps its sync metadata in updatedByUser. saveMyService and uploadService
        // read and write that same field.
        if (realm.where(ServiceCharge.class)
                .equalTo("updatedByUser.synced", true)
                .findFirst() != null)
            return true;
        if (realm.where(Patient.class)
                .equalTo("syncMetadata.synced", true)
                .findFirst() != null)
            return true;
        if (realm.where(Invoice.class)
                .equalTo("metadata.synced", true)
                .findFirst() != null)
            return true;
        if (realm.where(Visit.class)
                .equalTo("syncMetadata.synced", true)
                .findFirst() != null)
            return true;
        if (realm.where(MedicalCertificate.class)
                .equalTo("audit.synced", true)
                .findFirst() != null)
            return true;
        if (realm.where(FitnessCertificate.class)
                .equalTo("syncMetadata.synced", true)
                .findFirst() != null)
            return true;
        if (realm.where(ConsultationTemplate.class)
                .equalTo("audit.synced", true)
                .findFirst() != null)
            return true;
        if (realm.where(Document.class)
                .equalTo("audit.synced", true)
                .findFirst() != null)
            return true;
        if (realm.where(CalendarEvent.class)
                .equalTo("syncMetadata.synced", true)
                .findFirst() != null)
            return true;
        // AdviceTemplate keeps its sync metadata in lastUpdate, as uploadAdviceTemplate and
        // saveAdviceTemplateToRealm do.
        if (realm.where(AdviceTemplate.class)
                .equalTo("lastUpdate.synced", true)
                .findFirst() != null)
            return true;
        if (realm.where(InvestigationTemplate.class)
            .equalTo("audit.synced", true)
            .findFirst() != null) {
          return true;
        }
        // Reached only when no type has a record flagged as pending. Records whose metadata is
        // still null do not count here; isReadyForSync reports those.
        return false;
    }

    /**
     * Completion handler for the add() path of the callback upload. No executor is passed to
     * addOnCompleteListener, so the handler runs on the main thread and writes through the same
     * Realm instance the caller passed. That instance therefore has to be usable on that thread.
     * On success the handler stores the generated document id and clears the pending flag.
     */
    private void onPatientPaymentUploaded(UploadCallback callback, Realm backgroundRealm, Invoice patientPayment,
                                          Task<DocumentReference> addTask) {
        // A failed add leaves the payment flagged as pending, so a later sync run tries to upload
        // it again.
        if (!addTask.isSuccessful()) {
            callback.onError(new LanbeMexException("Error uploading patient payment"));
            return;
        }
        DocumentReference docRef = addTask.getResult();
        String docId = docRef.getId();
        progressTracker.patientPaymentUploaded();
        backgroundRealm.beginTransaction();
        patientPayment.getMetadata().setSynced(false);
        patientPayment.getMetadata().setFirestoreId(docId);
        backgroundRealm.commitTransaction();
        callback.onSuccess();
    }

    /**
     * Completion handler for the set-with-merge path. The payment already has its Firestore id
     * there, so only the pending flag needs clearing.
     */
    private void onPatientPaymentUploadedNoId(UploadCallback callback, Realm backgroundRealm,
                                              Invoice patientPayment, Task<Void> addTask) {
        if (!addTask.isSuccessful()) {
            callback.onError(new LanbeMexException("Error uploading patient payment"));
            return;
        }
        progressTracker.patientPaymentUploaded();
        backgroundRealm.beginTransaction();
        patientPayment.getMetadata().setSynced(false);
        backgroundRealm.commitTransaction();
        callback.onSuccess();
    }


  /**
   * Prescription templates of one doctor that were uploaded at or after updatedTime by one of the
   * ids in updatedByIds, oldest first. The updatedBy parameter is compared with the doctorId
   * field. The range filter and the ordering use the same field, uploadedAt, as Firestore requires
   * when the two are combined. Firestore rejects an in filter with an empty list, so updatedByIds
   * must be filled before this query runs.
   */
  public Query getPrescriptionTemplateQuery(String updatedBy, long updatedTime) {
    Query query = firestore.collection(FirestoreCollection.PRESCRIPTION_TEMPLATE.getCollectionName())
        .whereEqualTo("doctorId", updatedBy)
        .whereGreaterThanOrEqualTo("uploadedAt", new Date(updatedTime))
        .whereIn("updatedBy", updatedByIds)
        .orderBy("uploadedAt", Query.Direction.ASCENDING);
    return query;
  }

  /**
   * Writes one patient to the patient collection and returns its Firestore id. A patient that
   * already has a Firestore id is merged into that document. Otherwise add() creates a document
   * and the generated id is stored on the patient. If the doctor has no Firestore id,
   * LanbeMexException is thrown before anything is written.
   */
  public String uploadPatient(Realm realm, Doctor doctor, Patient patient) throws Exception {
    if (doctor.getMetadata().getFirestoreId() == null) {
      throw new LanbeMexException("Doctor is not uploaded for patient: " + patient.getPatientName());
    }
    Map<String, Object> data = patient.buildRecord(doctor);
    // Check for update
    if (patient.getAuditInfo() != null && patient.getAuditInfo().getFirestoreId() != null) {
      final String docId = patient.getAuditInfo().getFirestoreId();
      Task<Void> addTask = firestore.collection(FirestoreCollection.PATIENT.getCollectionName())
          .document(docId)
          .set(data, SetOptions.merge());
      // Tasks.await blocks and throws IllegalStateException on the main thread, so this method and
      // the other blocking uploads and downloads here must be called from a background thread.
      try {
        Tasks.await(addTask);
        progressTracker.patientUploaded();
        realm.beginTransaction();
        // Setting synced to false marks the patient as uploaded. The same Realm transaction also
        // stores the document id.
        patient.getAuditInfo().setSynced(false);
        patient.getAuditInfo().setFirestoreId(docId);
        realm.commitTransaction();
        return patient.getAuditInfo().getFirestoreId();
      } catch (Exception e) {
        e.printStackTrace();
        if(realm.isInTransaction()) {
          realm.cancelTransaction();
        }
        throw e;
      }
    } else {
      // The patient has no Firestore id yet, so add() lets Firestore choose the document id, which
      // is then copied into the audit info.
      Task<DocumentReference> addTask = firestore.collection(FirestoreCollection.PATIENT.getCollectionName())
          .add(data);

      try {
        DocumentReference docRef = Tasks.await(addTask);
        String docId = docRef.getId();
        progressTracker.patientUploaded();
        realm.beginTransaction();
        patient.getAuditInfo().setFirestoreId(docId);
        patient.getAuditInfo().setSynced(false);
        realm.commitTransaction();
        return docRef.getId();
      } catch (Exception e) {
        e.printStackTrace();
        if(realm.isInTransaction()) {
          realm.cancelTransaction();
        }
        throw e;
      }
    }
  }

  /**
   * Downloads the medical certificates that other devices changed since updatedTime and saves them
   * one at a time. The updatedBy parameter is matched against doctorId. When nothing is new, the
   * MEDICAL_CERTIFICATE cursor moves to oldValue. Otherwise each save moves the cursor to that
   * document's uploadedAt, so after a failure partway through, the next run resumes at the last
   * saved document.
   */
  public boolean downloadUpdatedMedicalCertData(Realm realm, String updatedBy, long updatedTime) throws Exception {
    Query query = firestore.collection(FirestoreCollection.MEDICAL_CERTIFICATE.getCollectionName())
        .whereEqualTo("doctorId", updatedBy)
        .whereGreaterThanOrEqualTo("uploadedAt", new Date(updatedTime))
        .whereIn("updatedBy", updatedByIds)
        .orderBy("uploadedAt", Query.Direction.ASCENDING);
    // The cursor to store when the result is empty: five seconds behind the device clock, but
    // never below the previous cursor. Example: now 1,000,000 ms and updatedTime 990,000 give
    // 995,000, while updatedTime 999,000 stays 999,000. The value is taken before the query runs,
    // so anything uploaded during the read still lies at or after it.
    long oldValue = Math.max(System.currentTimeMillis() - 5_000L, updatedTime);
    // Asks the server directly. An offline device fails here and the exception is rethrown, rather
    // than being treated as an empty result that would move the cursor.
    Task<QuerySnapshot> addTask = query.get(Source.SERVER);

    try {
      QuerySnapshot querySnapshot = Tasks.await(addTask);
      new StringBuilder().append("downloadUpdatedMedicalCertData: Received: ").append(querySnapshot.getDocuments().size());
      if (querySnapshot.getDocuments().isEmpty()) {
        progressTracker.collectionUpToDate();
        // The empty branch opens its own short transaction only to store the new cursor. It
        // creates the SyncState row if prepareAllForFirestore has not made it yet.
        realm.beginTransaction();
        SyncState syncState = realm.where(SyncState.class)
            .equalTo("collectionName", FirestoreCollection.MEDICAL_CERTIFICATE.getCollectionName())
            .findFirst();
        if (syncState == null) {
          syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
          syncState.setCollection(FirestoreCollection.MEDICAL_CERTIFICATE);
        }
        syncState.setLastSyncTime(oldValue);
        realm.commitTransaction();
        return true;
      }
      new StringBuilder().append("downloadUpdatedMedicalCertData: COUNT: ").append(querySnapshot.getDocuments().size());
      // Documents come in ascending uploadedAt order, and saveMedicalCertificateToRealm with false
      // writes each one's uploadedAt as the cursor, so the cursor only moves forward. Because the
      // query uses >=, the document sitting at the cursor is read again next time; the save
      // matches it by Firestore id and updates it instead of adding a copy.
      for (DocumentSnapshot apiResponse : querySnapshot.getDocuments()) {
        progressTracker.medicalCertificateDownloaded();
        saveMedicalCertificateToRealm(realm, apiResponse, false);
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
    return true;
  }


  /**
   * Starts a server read of the jackpot offers addressed to this doctor's email or to one of two
   * fixed recipients, and returns the task without waiting for it.
   */
  public Task<QuerySnapshot> getDoctorRewardJackpotData(String docEmail) {
    Task<QuerySnapshot> getTask = firestore.collection(FirestoreCollection.DOCTOR_REWARD_JACKPOT.getCollectionName())
        .whereIn("offerEmailId", Arrays.asList(docEmail, "all@lanbemex.in", "none@lanbemex.in"))
            .get(Source.SERVER)
            ;

    return getTask;
  }

  /**
   * Same update-or-add flow as uploadPatient, applied to a Document record, whose sync metadata
   * lives in audit. It returns the Firestore id that ends up stored on the record.
   */
  public String uploadPatientDocument(Realm realm, Doctor doctor, Document patientDocument) throws Exception {
    if (doctor.getMetadata().getFirestoreId() == null) {
      throw new LanbeMexException("Doctor is not uploaded for this document");
    }
    Map<String, Object> data = patientDocument.toMap(doctor);
    // Check for update
    if (patientDocument.getAudit() != null && patientDocument.getAudit().getFirestoreId() != null) {
      final String docId = patientDocument.getAudit().getFirestoreId();
      Task<Void> addTask = firestore.collection(FirestoreCollection.PATIENT_DOCUMENT.getCollectionName())
          .document(docId)
          .set(data, SetOptions.merge());
      try {
        Tasks.await(addTask);
        progressTracker.patientDocumentUploaded();
        realm.beginTransaction();
        patientDocument.getAudit().setSynced(false);
        patientDocument.getAudit().setFirestoreId(docId);
        realm.commitTransaction();
        return patientDocument.getAudit().getFirestoreId();
      } catch (Exception e) {
        e.printStackTrace();
        if(realm.isInTransaction()) {
          realm.cancelTransaction();
        }
        throw e;
      }
    } else {
      Task<DocumentReference> addTask = firestore.collection(FirestoreCollection.PATIENT_DOCUMENT.getCollectionName())
          .add(data);

      try {
        DocumentReference docRef = Tasks.await(addTask);
        String docId = docRef.getId();
        progressTracker.patientDocumentUploaded();
        realm.beginTransaction();
        patientDocument.getAudit().setFirestoreId(docId);
        patientDocument.getAudit().setSynced(false);
        realm.commitTransaction();
        return docRef.getId();
      } catch (Exception e) {
        e.printStackTrace();
        if(realm.isInTransaction()) {
          realm.cancelTransaction();
        }
        throw e;
      }
    }
  }

  /**
   * Downloads services the same way as the other download methods, but has no catch block of its
   * own, so a failed query or save reaches the caller directly. saveMyService with false advances
   * the MY_SERVICE cursor for each document.
   */
  public boolean downloadUpdatedMyServiceData(Realm realm, String updatedBy, long updatedTime) throws Exception {
    Query query = queryMyServices(updatedBy, updatedTime);
    long oldValue = Math.max(System.currentTimeMillis() - 5_000L, updatedTime);
    Task<QuerySnapshot> addTask = query.get(Source.SERVER);
    QuerySnapshot querySnapshot = Tasks.await(addTask);
    if (querySnapshot.getDocuments().isEmpty()) {
      progressTracker.collectionUpToDate();
      realm.beginTransaction();
      SyncState syncState = realm.where(SyncState.class)
          .equalTo("collectionName", FirestoreCollection.MY_SERVICE.getCollectionName())
          .findFirst();
      if (syncState == null) {
        syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
        syncState.setCollection(FirestoreCollection.MY_SERVICE);
      }
      syncState.setLastSyncTime(oldValue);
      realm.commitTransaction();
      return true;
    }
    new StringBuilder().append("downloadUpdatedMyServiceData: COUNT: ").append(querySnapshot.getDocuments().size());
    for (DocumentSnapshot apiResponse : querySnapshot.getDocuments()) {
      progressTracker.myServiceDownloaded();
      saveMyService(realm, apiResponse, false);
    }
    return true;
  }

  //----------------------------------
  // Patient payments
  //----------------------------------
  public String uploadPatientPayment(Realm realm, Doctor doctor, Invoice patientPayment) throws Exception {
    // Blocking upload of one Invoice. Its owner is the patient whose appointments list contains
    // the invoice; savePatientPaymentToRealm adds downloaded invoices to that same list.
    if (doctor.getMetadata().getFirestoreId() == null) {
      throw new LanbeMexException("Doctor is not uploaded for patientPayment: " + patientPayment.getLocalId());
    }
    Patient patient = realm.where(Patient.class).equalTo("appointments.localId", patientPayment.getLocalId())
            .findFirst();
    // A payment that no patient owns is deleted from Realm before the exception is thrown, so no
    // later run picks it up again.
    if (patient == null) {
        realm.beginTransaction();
        patientPayment.deleteFromRealm();
        realm.commitTransaction();
        throw new LanbeMexException("Patient is null");
    }
    // The owning patient needs a Firestore id. If it has none, the payment stays flagged and this
    // exception is thrown.
    if (patient.getAuditInfo() == null || patient.getAuditInfo().getFirestoreId() == null) {
      throw new LanbeMexException("Patient is not found for patientPayment: " + patientPayment.getLocalId());
    }
    Map<String, Object> map = patientPayment.toMap(doctor, patient);
    // Check for update
    if (patientPayment.getMetadata() != null && patientPayment.getMetadata().getFirestoreId() != null) {
      final String docId = patientPayment.getMetadata().getFirestoreId();
      Task<Void> addTask = firestore.collection(FirestoreCollection.PATIENT_PAYMENT.getCollectionName())
          .document(docId)
          .set(map, SetOptions.merge());
      try {
        Tasks.await(addTask);
        progressTracker.patientPaymentUploaded();
        realm.beginTransaction();
        patientPayment.getMetadata().setSynced(false);
        patientPayment.getMetadata().setFirestoreId(docId);
        realm.commitTransaction();
        return patientPayment.getMetadata().getFirestoreId();
      } catch (Exception e) {
        e.printStackTrace();
        if(realm.isInTransaction()) {
          realm.cancelTransaction();
        }
        throw e;
      }
    } else {
      Task<DocumentReference> addTask = firestore.collection(FirestoreCollection.PATIENT_PAYMENT.getCollectionName())
          .add(map);
      try {
        DocumentReference docRef = Tasks.await(addTask);
        String docId = docRef.getId();
        progressTracker.patientPaymentUploaded();
        realm.beginTransaction();
        patientPayment.getMetadata().setSynced(false);
        patientPayment.getMetadata().setFirestoreId(docId);
        realm.commitTransaction();
        return docRef.getId();
      } catch (Exception e) {
        e.printStackTrace();
        if(realm.isInTransaction()) {
          realm.cancelTransaction();
        }
        throw e;
      }
    }
  }

  /**
   * Downloads the patients that other devices changed since updatedTime. savePatientToRealm runs
   * with false, so each saved patient moves the PATIENT cursor to its own uploadedAt. An empty
   * result moves the cursor to oldValue instead. Errors are printed and rethrown.
   */
  public boolean downloadUpdatedPatientData(Realm realm, String updatedBy, long updatedTime) throws Exception {
    Query query = patientQuery(updatedBy, updatedTime);
    long oldValue = Math.max(System.currentTimeMillis() - 5_000L, updatedTime);
    Task<QuerySnapshot> addTask = query.get(Source.SERVER);
    try {
      QuerySnapshot querySnapshot = Tasks.await(addTask);
      new StringBuilder().append("downloadUpdatedPatientData: Received: ").append(querySnapshot.getDocuments().size());
      if (querySnapshot.getDocuments().isEmpty()) {
        progressTracker.collectionUpToDate();
        realm.beginTransaction();
        SyncState syncState = realm.where(SyncState.class)
            .equalTo("collectionName", FirestoreCollection.PATIENT.getCollectionName())
            .findFirst();
        if (syncState == null) {
          syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
          syncState.setCollection(FirestoreCollection.PATIENT);
        }
        syncState.setLastSyncTime(oldValue);
        realm.commitTransaction();
        return true;
      }
      new StringBuilder().append("downloadUpdatedPatientData: COUNT: ").append(querySnapshot.getDocuments().size());
      String updatedId = AppUtils.getDeviceId();
      new StringBuilder().append("downloadUpdatedPatientData: Current updatedBy: ").append(updatedId);
      // Each document is counted before it is saved, so a document whose save throws still appears
      // in the progress counts.
      for (DocumentSnapshot apiResponse : querySnapshot.getDocuments()) {
        progressTracker.patientDownloaded();
        savePatientToRealm(realm, apiResponse, false);

      }

    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
    return true;
  }

  /**
   * Downloads investigation templates like the other download methods. Here each document is
   * counted only after its save returns, so a failing document is not counted.
   * saveInvestigationTemplateToRealm with false advances the INVESTIGATION_TEMPLATE cursor.
   */
  public boolean downloadUpdatedInvestigationTemplateData(Realm realm, String updatedBy, long updatedTime) throws Exception {
    Query query = queryInvestigationTemplates(updatedBy, updatedTime);
    long oldValue = Math.max(System.currentTimeMillis() - 5_000L, updatedTime);
    Task<QuerySnapshot> addTask = query.get(Source.SERVER);
    try {
      QuerySnapshot querySnapshot = Tasks.await(addTask);
      new StringBuilder().append("downloadUpdatedInvestigationTemplateData: Received: ").append(querySnapshot.getDocuments().size());
      if (querySnapshot.getDocuments().isEmpty()) {
        progressTracker.collectionUpToDate();
        realm.beginTransaction();
        SyncState syncState = realm.where(SyncState.class)
            .equalTo("collectionName", FirestoreCollection.INVESTIGATION_TEMPLATE.getCollectionName())
            .findFirst();
        if (syncState == null) {
          syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
          syncState.setCollection(FirestoreCollection.INVESTIGATION_TEMPLATE);
        }
        syncState.setLastSyncTime(oldValue);
        realm.commitTransaction();
        return true;
      }
      new StringBuilder().append("downloadUpdatedInvestigationTemplateData: COUNT: ").append(querySnapshot.getDocuments().size());
      for (DocumentSnapshot apiResponse : querySnapshot.getDocuments()) {
        saveInvestigationTemplateToRealm(realm, apiResponse, false);
        progressTracker.investigationTemplateDownloaded();
      }

    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
    return true;
  }
    public String currentValue = "";


    /**
     * Checks that prepareAllForFirestore has finished its work: there is one SyncState per synced
     * collection, and no record of any synced type still lacks its metadata. It returns false at
     * the first failed check and posts the reason to the sync status log. Example: with 12
     * SyncState rows for 13 collections it stops at the first check.
     */
    public boolean isReadyForSync(Realm realm) {
        long syncMastersCount = realm.where(SyncState.class).count();
        if (syncMastersCount != syncedCollections.size()) {
            SyncFirestoreJobService.SyncRunner.statusLog.postValue(new SyncFirestoreJobService.SyncRunner.SyncEvent(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.STARTED, "Count not Matching. syncMastersCount: " + syncMastersCount + " | firebaseCollectionsWithSyncMaster.size(): " + syncedCollections.size()));
            return false;
        } else if (realm.where(Doctor.class).isNull("metadata").findFirst() != null) {
            SyncFirestoreJobService.SyncRunner.statusLog.postValue(new SyncFirestoreJobService.SyncRunner.SyncEvent(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.STARTED, "Doctor is NULL"));
            return false;
        } else if (realm.where(Clinic.class).isNull("auditInfo").findFirst() != null) {
            SyncFirestoreJobService.SyncRunner.statusLog.postValue(new SyncFirestoreJobService.SyncRunner.SyncEvent(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.STARTED, "Clinic is NULL"));
            return false;
        } else if (realm.where(ServiceCharge.class).isNull("updatedByUser").findFirst() != null) {
            SyncFirestoreJobService.SyncRunner.statusLog.postValue(new SyncFirestoreJobService.SyncRunner.SyncEvent(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.STARTED, "MyService is NULL"));
            return false;
        } else if (realm.where(Patient.class).isNull("syncMetadata").findFirst() != null) {
            SyncFirestoreJobService.SyncRunner.statusLog.postValue(new SyncFirestoreJobService.SyncRunner.SyncEvent(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.STARTED, "Patient is NULL"));
            return false;
        } else if (realm.where(Invoice.class).isNull("metadata").findFirst() != null) {
            SyncFirestoreJobService.SyncRunner.statusLog.postValue(new SyncFirestoreJobService.SyncRunner.SyncEvent(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.STARTED, "PatientPayment has pending sync"));
            return false;
        } else if (realm.where(Visit.class).isNull("syncMetadata").findFirst() != null) {
            SyncFirestoreJobService.SyncRunner.statusLog.postValue(new SyncFirestoreJobService.SyncRunner.SyncEvent(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.STARTED, "PatientVisit has pending sync"));
            return false;
        } else if (realm.where(ConsultationTemplate.class).isNull("audit").findFirst() != null) {
            SyncFirestoreJobService.SyncRunner.statusLog.postValue(new SyncFirestoreJobService.SyncRunner.SyncEvent(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.STARTED, "PrescriptionTemplate has pending sync"));
            return false;
        } else if (realm.where(MedicalCertificate.class).isNull("audit").findFirst() != null) {
            SyncFirestoreJobService.SyncRunner.statusLog.postValue(new SyncFirestoreJobService.SyncRunner.SyncEvent(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.STARTED, "MedicalCertificate has pending sync"));
            return false;
        } else if (realm.where(FitnessCertificate.class).isNull("syncMetadata").findFirst() != null) {
            SyncFirestoreJobService.SyncRunner.statusLog.postValue(new SyncFirestoreJobService.SyncRunner.SyncEvent(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.STARTED, "FitnessCertificate has pending sync"));
            return false;
        } else if (realm.where(Document.class).isNull("audit").findFirst() != null) {
            SyncFirestoreJobService.SyncRunner.statusLog.postValue(new SyncFirestoreJobService.SyncRunner.SyncEvent(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.STARTED, "PatientDocument has pending sync"));
            return false;
        } else if (realm.where(CalendarEvent.class).isNull("syncMetadata").findFirst() != null) {
            SyncFirestoreJobService.SyncRunner.statusLog.postValue(new SyncFirestoreJobService.SyncRunner.SyncEvent(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.STARTED, "DoctorCalendarEvent has pending sync"));
            return false;
        } else if (realm.where(AdviceTemplate.class).isNull("lastUpdate").findFirst() != null) {
            SyncFirestoreJobService.SyncRunner.statusLog.postValue(new SyncFirestoreJobService.SyncRunner.SyncEvent(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.STARTED, "AdviceTemplate has pending sync"));
            return false;
        } else if (realm.where(InvestigationTemplate.class).isNull("audit").findFirst() == null) {
            return true;
        } else {
            SyncFirestoreJobService.SyncRunner.statusLog.postValue(new SyncFirestoreJobService.SyncRunner.SyncEvent(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.STARTED, "InvestigationTemplate has pending sync"));
            return false;
        }
    }

    /**
     * Callback version of the payment upload. It first runs preparePatientPayments so that every
     * payment, this one included, has metadata before toMap and the completion handlers use it.
     * The Firestore write is not awaited; its result reaches the callback through
     * onPatientPaymentUploaded or onPatientPaymentUploadedNoId.
     */
    public void uploadPatientPayment(Realm realm, Doctor doctor, Invoice payment, final UploadCallback callback) {
        // getMetadata() is dereferenced without a null check here, unlike the patient check
        // below.
        if (doctor.getMetadata().getFirestoreId() == null) {
            callback.onError(new LanbeMexException("Doctor is not uploaded for patientPayment: " + payment.getLocalId()));
            return;
        }
        Patient patient = realm.where(Patient.class).equalTo("appointments.localId", payment.getLocalId()).findFirst();
        // Unlike the blocking overload, a payment with no owning patient here is only reported; it
        // stays in Realm.
        if (patient == null || patient.getAuditInfo() == null || patient.getAuditInfo().getFirestoreId() == null) {
            callback.onError(new LanbeMexException("Patient is not found for patientPayment: " + payment.getLocalId()));
        } else {
            boolean z;
            try {
                // preparePatientPayments stamps every Invoice that has no metadata, 25 per
                // transaction, and throws LanbeMexException on failure; that exception is turned
                // into an onError message.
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
            // A payment without a Firestore id goes through add(), and one that already has an id
            // goes through set with merge. Each path has its own completion handler, because only
            // add() returns a new document id to store.
            if (payment.getMetadata() == null || payment.getMetadata().getFirestoreId() == null) {
                this.firestore.collection(FirestoreCollection.PATIENT_PAYMENT.getCollectionName()).add(paymentMap).addOnCompleteListener(task -> onPatientPaymentUploaded(callback, realm, payment, task));
                return;
            }
            this.firestore.collection(FirestoreCollection.PATIENT_PAYMENT.getCollectionName()).document(payment.getMetadata().getFirestoreId()).set(paymentMap, SetOptions.merge()).addOnCompleteListener(task -> onPatientPaymentUploadedNoId(callback, realm, payment, task));
        }
    }

    /**
     * Downloads the patient documents that other devices changed since lastDownloadTime. Each
     * document is saved before it is counted, and savePatientDocument with false moves the
     * PATIENT_DOCUMENT cursor. An empty result moves the cursor to newLastDownloadTime. Errors are
     * printed and rethrown.
     */
    public boolean downloadUpdatedPatientDocuments(
            Realm realm,
            String doctorId,
            long lastDownloadTime
    ) throws Exception {

        Query query = queryPatientDocuments(doctorId, lastDownloadTime);
        // The same rule as in the other download methods: now minus 5000 ms, but never below the
        // previous cursor.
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

            if (snapshot.getDocuments().isEmpty()) {
                progressTracker.onNothingToDownload();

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

                if (state == null) {
                    state = realm.createObject(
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
                    progressTracker.onPatientDocumentDownloaded();
                }
            }

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Blocking upload of one Visit. Its patient is the one whose prescriptions list contains the
     * visit, which is the list savePatientVisit adds downloaded visits to. A visit with no patient
     * throws PatientNotFoundException, and a patient with no Firestore id throws
     * LanbeMexException; in both cases the visit stays flagged.
     */
    public String uploadPatientVisit(Realm realm, Doctor doctor, Visit patientVisit) throws Exception {
        if (doctor.getMetadata().getFirestoreId() == null) {
            throw new LanbeMexException("Doctor is not uploaded for this patient visit: ");
        }
        Patient patient = realm.where(Patient.class).equalTo("prescriptions.id", patientVisit.getId()).findFirst();
        if (patient == null) {
            throw new PatientNotFoundException("Patient is not found for visit: " + patientVisit.getId());
        } else if (patient.getAuditInfo() == null || patient.getAuditInfo().getFirestoreId() == null) {
            throw new LanbeMexException("Patient is not uploaded to Firestore, visit: " + patientVisit.getId());
        } else {
            Map visitMap = patientVisit.toMap(doctor, patient);
            // The visit has no Firestore id yet, so a new document is added and its generated id
            // is stored.
            if (patientVisit.getSyncMetadata() == null || patientVisit.getSyncMetadata().getFirestoreId() == null) {
                try {
                    DocumentReference doc = Tasks.await(this.firestore.collection(FirestoreCollection.PATIENT_VISIT.getCollectionName()).add(visitMap));
                    progressTracker.onPatientVisitUploaded();
                    realm.beginTransaction();
                    // getSyncMetadata() may be null on this path, given the check above. The
                    // resulting exception is caught below and rethrown.
                    patientVisit.getSyncMetadata().setFirestoreId(doc.getId());
                    patientVisit.getSyncMetadata().setSynced(false);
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
            // The visit already has a Firestore id, so the data is merged into that document under
            // the stored id.
            String id = patientVisit.getSyncMetadata().getFirestoreId();
            Task<Void> task = this.firestore.collection(FirestoreCollection.PATIENT_VISIT.getCollectionName()).document(id).set(visitMap, SetOptions.merge());
            try {
                Tasks.await(task);
                progressTracker.onPatientVisitUploaded();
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


    /**
     * Downloads the patient payments that other devices changed since lastDownloadTime. Each
     * payment goes through savePatientPaymentToRealm with false, which moves the PATIENT_PAYMENT
     * cursor; an empty result stores newLastDownloadTime instead.
     */
    public boolean downloadUpdatedPatientPayments(Realm realm, String doctorId, long lastDownloadTime) throws Exception {
        Query query = patientPaymentQuery(doctorId, lastDownloadTime);
        long newLastDownloadTime = Math.max(System.currentTimeMillis() - 5000, lastDownloadTime);
        Task<QuerySnapshot> task = query.get(Source.SERVER);
        try {
            QuerySnapshot querySnapshot = Tasks.await(task);
            if (querySnapshot.getDocuments().isEmpty()) {
                progressTracker.onNothingToDownload();
                realm.beginTransaction();
                RealmQuery<SyncState> query2 = realm.where(SyncState.class);
                SyncState syncState = query2.equalTo("collectionName", FirestoreCollection.PATIENT_PAYMENT.getCollectionName()).findFirst();
                if (syncState == null) {
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreCollection.PATIENT_PAYMENT);
                }
                syncState.setLastSyncTime(newLastDownloadTime);
                realm.commitTransaction();
            } else {
                "downloadUpdatedPatientPaymentData: COUNT: ".concat(String.valueOf(querySnapshot.getDocuments().size()));
                for (DocumentSnapshot doc : querySnapshot.getDocuments()) {
                    progressTracker.onPatientPaymentDownloaded();
                    // Counted before saving, so a payment whose save throws is still counted.
                    savePatientPaymentToRealm(realm, doc, false);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Creates or merges the receptionist record under the Firebase user id, so repeated calls
     * update a single document. The Firestore server fills in uploadedAt. The listener gets the
     * result; this method does not wait for it.
     */
    public void uploadReceptionist(FirebaseUser firebaseUser, OnCompleteListener<Void> onCompleteListener) {
        Map hashMap = new HashMap();
        hashMap.put("receptionistId", firebaseUser.getUid());
        hashMap.put("displayName", firebaseUser.getDisplayName());
        hashMap.put("emailAddress", firebaseUser.getEmail());
        hashMap.put("uploadedAt", FieldValue.serverTimestamp());
        this.firestore.collection(FirestoreCollection.RECEPTIONIST.getCollectionName()).document(firebaseUser.getUid()).set(hashMap, SetOptions.merge()).addOnCompleteListener(onCompleteListener);
    }

    /**
     * Downloads the visits that other devices changed since lastDownloadTime, storing the full or
     * the summary form according to the user's role. Each save with false moves the PATIENT_VISIT
     * cursor; an empty result stores newLastDownloadTime.
     */
    public boolean downloadUpdatedPatientVisits(Realm realm, String doctorId, long lastDownloadTime) throws Exception {
        Query query = patientVisitQuery(doctorId, lastDownloadTime);
        long newLastDownloadTime = Math.max(System.currentTimeMillis() - 5000, lastDownloadTime);
        Task<QuerySnapshot> task = query.get(Source.SERVER);
        try {
            QuerySnapshot querySnapshot = Tasks.await(task);
            "downloadUpdatedPatientVisitData: Received: ".concat(String.valueOf(querySnapshot.getDocuments().size()));
            if (querySnapshot.getDocuments().isEmpty()) {
                progressTracker.onNothingToDownload();
                realm.beginTransaction();
                RealmQuery<SyncState> query2 = realm.where(SyncState.class);
                SyncState syncState = query2.equalTo("collectionName", FirestoreCollection.PATIENT_VISIT.getCollectionName()).findFirst();
                if (syncState == null) {
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreCollection.PATIENT_VISIT);
                }
                syncState.setLastSyncTime(newLastDownloadTime);
                realm.commitTransaction();
            } else {
                "downloadUpdatedPatientVisitData: COUNT: ".concat(String.valueOf(querySnapshot.getDocuments().size()));
                for (DocumentSnapshot doc : querySnapshot.getDocuments()) {
                    // Doctors get the full visit and receptionists only the summary. If neither
                    // role check is true, nothing is saved but the visit is still counted. Each
                    // save method also returns null by itself when the role does not match.
                    if (AppUtils.isDoctor()) {
                        savePatientVisit(realm, doc, false);
                    } else if (AppUtils.isReceptionist()) {
                        savePatientVisitSummary(realm, doc, false);
                    }
                    progressTracker.onPatientVisitDownloaded();
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Upload of one ConsultationTemplate, using the same update-or-add flow as the other uploads.
     * Its metadata is read and written through getAuditValue.
     */
    public String uploadPrescriptionTemplate(Realm realm, Doctor doctor, ConsultationTemplate rxTemplate) throws Exception {
        if (doctor.getMetadata().getFirestoreId() == null) {
            throw new LanbeMexException("Doctor is not uploaded for this Rx Template");
        }
        Map templateMap = rxTemplate.toMap(doctor);
        if (rxTemplate.getAuditValue() == null || rxTemplate.getAuditValue().getFirestoreId() == null) {
            try {
                DocumentReference doc = Tasks.await(this.firestore.collection(FirestoreCollection.PRESCRIPTION_TEMPLATE.getCollectionName()).add(templateMap));
                progressTracker.onPrescriptionTemplateUploaded();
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
            progressTracker.onPrescriptionTemplateUploaded();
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

    /**
     * Downloads the prescription templates that other devices changed since lastDownloadTime. The
     * documents are stored by savePatientVisit2, which builds ConsultationTemplate rows; passing
     * false to it moves the PRESCRIPTION_TEMPLATE cursor.
     */
    public boolean downloadUpdatedRxTemplates(Realm realm, String doctorId, long lastDownloadTime) throws Exception {
        Query query = getPrescriptionTemplateQuery(doctorId, lastDownloadTime);
        long newLastDownloadTime = Math.max(System.currentTimeMillis() - 5000, lastDownloadTime);
        Task<QuerySnapshot> task = query.get(Source.SERVER);
        try {
            QuerySnapshot querySnapshot = Tasks.await(task);
            "downloadUpdatedRxTemplateData: Received: ".concat(String.valueOf(querySnapshot.getDocuments().size()));
            if (querySnapshot.getDocuments().isEmpty()) {
                progressTracker.onNothingToDownload();
                realm.beginTransaction();
                RealmQuery<SyncState> query2 = realm.where(SyncState.class);
                SyncState syncState = query2.equalTo("collectionName", FirestoreCollection.PRESCRIPTION_TEMPLATE.getCollectionName()).findFirst();
                if (syncState == null) {
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreCollection.PRESCRIPTION_TEMPLATE);
                }
                syncState.setLastSyncTime(newLastDownloadTime);
                realm.commitTransaction();
            } else {
                "downloadUpdatedRxTemplateData: COUNT: ".concat(String.valueOf(querySnapshot.getDocuments().size()));
                for (DocumentSnapshot doc : querySnapshot.getDocuments()) {
                    // The template is saved before it is counted, so a failing template is not
                    // counted.
                    savePatientVisit2(realm, doc, false);
                    progressTracker.onPrescriptionTemplateDownloaded();
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Gives every patient that has no clinic the first Clinic row Realm returns. If no clinic
     * exists, the patients receive null and stay as they were. A failure cancels the whole batch
     * and is only printed.
     */
    public void assignDefaultClinic(Realm realm) {
        Clinic clinic = realm.where(Clinic.class).findFirst();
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
     * Merges isVisited true into the queue document that has the same id as the given snapshot,
     * and blocks until the server confirms the write.
     */
    public void markPatientQueueVisited(DocumentSnapshot document) throws Exception {
        String id = document.getId();
        Map hashMap = new HashMap();
        hashMap.put("isVisited", Boolean.TRUE);
        Tasks.await(this.firestore.collection(FirestoreCollection.PATIENT_QUEUE.getCollectionName()).document(id).set(hashMap, SetOptions.merge()));
    }

    /**
     * Blocking read of the doctor's ten latest in-app payment records, newest first.
     */
    public QuerySnapshot fetchInAppPaymentHistory(String doctorId) throws Exception {
        return (QuerySnapshot) Tasks.await(inAppPaymentHistoryQuery(doctorId).get(Source.SERVER));
    }


    /**
     * Runs the queue update on AsyncTask's shared executor and returns at once. processQuietly
     * only prints failures.
     */
    public void processInBackground(final DocumentSnapshot apiResponse) {
        AsyncTask.execute(() -> {
            FirestoreManager.this.processQuietly(apiResponse);
        });
    }

    /**
     * Non-blocking form of fetchInAppPaymentHistory: the same ten-record query, with the result
     * sent to the listener.
     */
    public void fetchInAppPaymentHistoryAsync(String doctorId, OnCompleteListener<QuerySnapshot> onCompleteListener) {
        inAppPaymentHistoryQuery(doctorId).get(Source.SERVER).addOnCompleteListener(onCompleteListener);
    }

    /**
     * Stamps every AdviceTemplate without lastUpdate with pending metadata: this device's id, the
     * time of the pass, and synced true. It does this 25 templates per transaction and loops until
     * the query finds none. Example: 60 unstamped templates take passes of 25, 25 and 10, then an
     * empty pass returns true. A failure cancels only the open batch, keeps the batches already
     * committed, and is rethrown as LanbeMexException.
     */
    public final boolean prepareAdviceTemplatesForFirestore(String syncedByDeviceId, Realm realm) throws LanbeMexException {
        try {
            while (true) {
                // The query runs again on every pass because stamped templates no longer match
                // isNull on lastUpdate; that is what lets the loop end.
                RealmResults<AdviceTemplate> records = realm.where(AdviceTemplate.class).isNull("lastUpdate").findAll();
                int countRecords = records.size();
                if (countRecords == 0) {
                    return true;
                }
                // All templates stamped in one pass share this timestamp.
                long millis = System.currentTimeMillis();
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
                    SyncMetadata syncMetadataRealmObject = realm.createObject(SyncMetadata.class);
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
            throw new LanbeMexException("AdviceTemplatesForFirestore :: " + e.getMessage());
        }
    }

    /**
     * The doctor's ten most recent in-app payment records by uploadedAt, newest first.
     */
    public final Query inAppPaymentHistoryQuery(String doctorId) {
        return this.firestore.collection(FirestoreCollection.IN_APP_PAYMENT_HISTORY.getCollectionName()).whereEqualTo("doctorId", doctorId).orderBy("uploadedAt", Query.Direction.DESCENDING).limit(10);
    }

    /**
     * Prepares CalendarEvent records. It first deletes events dated more than one month back, then
     * stamps the rest in batches of 25.
     */
    public final boolean prepareCalendarEventsForFirestore(String syncedByDeviceId, Realm realm) throws LanbeMexException {
        Calendar calendar = Calendar.getInstance();
        // One month before today, compared as the integer date form produced by AppUtils.dateToInt.
        calendar.add(Calendar.MONTH, -1);
        // Turns the day one calendar month back into the same integer form as the stored
        // eventDate, so lessThan compares whole days.
        int eventDate = AppUtils.dateToInt(calendar.getTime());
        // Drop calendar events older than one month before preparing the rest for sync
        realm.beginTransaction();
        // This delete runs in its own transaction before the try block, so if it fails the
        // exception is thrown as it is rather than wrapped in LanbeMexException.
        realm.where(CalendarEvent.class).lessThan("eventDate", eventDate).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        try {
            while (true) {
                // From here the method uses the same batched stamping as the other prepare
                // methods, applied to events that survived the delete and have no syncMetadata.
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
                    SyncMetadata syncMetadataRealmObject = realm.createObject(SyncMetadata.class);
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
            throw new LanbeMexException("prepareCalendarEventsForFirestore :: " + e.getMessage());
        }
    }

    /**
     * The events of one doctor on one day, oldest upload first. eventDate is the integer day form
     * that AppUtils.dateToInt produces.
     */
    public Query doctorCalendarEventQuery(String doctorId, int eventDate) {
        return this.firestore.collection(FirestoreCollection.DOCTOR_CALENDAR_EVENT.getCollectionName()).whereEqualTo("doctorId", doctorId).whereEqualTo("eventDate", eventDate).orderBy("uploadedAt", Query.Direction.ASCENDING);
    }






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
                long ts = System.currentTimeMillis();
                // Example: 30 pending certificates give a limit of 25 on the first pass and 5 on
                // the second.
                int limit = size >= 25 ? 25 : size;

                int counter = 0;
                realm.beginTransaction();
                for (FitnessCertificate d : items) {
                    // items holds every unstamped row, so the loop stops itself at the limit; the
                    // rest are picked up on the next pass.
                    if (counter == limit) break;
                    SyncMetadata c = realm.createObject(SyncMetadata.class);
                    c.setLocalId(deviceId);
                    c.setTimestamp(ts);
                    c.setSynced(true);
                    d.setSyncMetadata(c);
                    counter++;
                }

                // Each pass commits separately, so batches committed earlier stay stamped even if
                // a later pass fails.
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

    /**
     * Every calendar event of one doctor for one patient, oldest upload first.
     */
    public Query doctorCalendarEventQuery(String doctorId, String patientId) {
        return firestore
                .collection(FirestoreCollection.DOCTOR_CALENDAR_EVENT.getCollectionName())
                .whereEqualTo("doctorId", doctorId)
                .whereEqualTo("patientId", patientId)
                .orderBy("uploadedAt", Query.Direction.ASCENDING);
    }

    /**
     * Batched stamping of InvestigationTemplate rows without audit: 25 per transaction until none
     * are left, returning true or throwing LanbeMexException.
     */
    public final boolean prepareInvestigationTemplates(String deviceId, Realm realm) throws LanbeMexException {
        try {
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
     * Starts a server read of the doctor's latest 50 rewards by createdOn, newest first, and
     * returns the task without waiting.
     */
    public Task<QuerySnapshot> doctorRewardQuery(String doctorId) {
        return firestore
                .collection(FirestoreCollection.DOCTOR_REWARD.getCollectionName())
                .whereEqualTo("doctorId", doctorId)
                .orderBy("createdOn", Query.Direction.DESCENDING)
                .limit(50)
                .get(Source.SERVER);
    }

    /**
     * Batched stamping of MedicalCertificate rows without audit, with the same 25-per-transaction
     * loop and the same error handling as the other prepare methods.
     */
    public final boolean prepareMedicalCertificates(String deviceId, Realm realm) throws LanbeMexException {
        try {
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

    /**
     * Every patient document of one doctor for one patient, oldest upload first.
     */
    public Query patientDocumentQuery(String doctorId, String patientId) {
        return firestore
                .collection(FirestoreCollection.PATIENT_DOCUMENT.getCollectionName())
                .whereEqualTo("doctorId", doctorId)
                .whereEqualTo("patientId", patientId)
                .orderBy("uploadedAt", Query.Direction.ASCENDING);
    }

    /**
     * Batched stamping of Document rows without audit, 25 per transaction, until the query comes
     * back empty.
     */
    public final boolean preparePatientDocuments(String deviceId, Realm realm) throws LanbeMexException {
        try {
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
            throw new LanbeMexException("prepareCalendarEventsForFirestore :: " + ex.getMessage());
        }
    }

    /**
     * Every payment of one doctor for one patient, oldest upload first.
     */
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
        // The step log is posted only by the finally block of the try below. The early return for
        // an empty range happens before that block is entered, so nothing is posted for it.
        StringBuilder sb = new StringBuilder()
                .append(String.format(Locale.getDefault(), "\n1. startUid : %d endUid : %d", startUid, endUid));
        if (startUid > endUid) {
            sb.append("\n2. startUid > endUid : Return true");
            return true;
        }
        try {
            // Starts at 0. After that it holds the last id assigned, not the next one.
            long iDId = 0;
            // Counts the ids handed out so far across all passes, so startUid + duplicateCounter
            // is always the next id to assign.
            int duplicateCounter = 0;

            while (true) {
                sb.append(String.format(Locale.getDefault(), "\n3. indexedId : %d", iDId));
                // Example: startUid 101, endUid 130 and 40 unindexed patients. The first pass
                // assigns 101 to 125. The second assigns 126 to 130 and breaks because the next
                // id, 131, is past 130. The next loop then returns here, leaving 10 patients at 0
                // for a later range.
                if (startUid + duplicateCounter > endUid) {
                    sb.append("\n4. indexedId > endUid : return true");
                    return true;
                }
                // Patients still at firebaseIndexedId 0 are the ones without an id. Sorting by
                // createdOn gives older patients the lower ids. A patient that has been given an
                // id no longer matches, so each pass sees only the rest.
                RealmResults<Patient> items = realm
                        .where(Patient.class)
                        .equalTo("firebaseIndexedId", 0)
                        .sort("createdOn", Sort.ASCENDING)
                        .findAll();
                int count = items.size();
                // Returning here means every patient received an id before the range ran out.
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
                    // This compares the next id to be assigned against the end of the range.
                    if (startUid + duplicateCounter > endUid) {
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
            SyncFirestoreJobService.SyncRunner.statusLog.postValue(new SyncFirestoreJobService.SyncRunner.SyncEvent(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.STARTED,
                    "preparePatientIdForFirestore:: " + sb.toString()));
        }
    }

    /**
     * Every visit of one doctor for one patient, oldest upload first.
     */
    public Query patientVisitQuery(String doctorId, String patientId) {
        return firestore
                .collection(FirestoreCollection.PATIENT_VISIT.getCollectionName())
                .whereEqualTo("doctorId", doctorId)
                .whereEqualTo("patientId", patientId)
                .orderBy("uploadedAt", Query.Direction.ASCENDING);
    }

    /**
     * Batched stamping of Invoice rows without metadata. The callback uploadPatientPayment also
     * calls it right before writing a payment.
     */
    public final boolean preparePatientPayments(String deviceId, Realm realm) throws LanbeMexException {
        try {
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
        // Joins the manufacturer and model strings reported by android.os.Build.
        map.put("deviceName", String.format(Locale.getDefault(), "%s %s", Build.MANUFACTURER, Build.MODEL));
        map.put("isActive", true);
        // lastError holds the signed-in user's email, taken when the manager was constructed.
        map.put("userEmail", lastError);
        map.put("versionCode", 119);
        if (response == null || !response.exists()) {
            map.put("createdOn", System.currentTimeMillis());
        }
        // uploadedAt is written in device milliseconds, not as a server timestamp;
        // downloadActiveDoctorDevices filters this field with a plain millisecond number.
        map.put("uploadedAt", System.currentTimeMillis());
        return map;
    }

    /**
     * Batched stamping of Visit rows without syncMetadata, 25 per transaction.
     */
    public final boolean preparePatientVisits(String deviceId, Realm realm) throws LanbeMexException {
        try {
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
     * Doctors whose firebaseUId is in the given list, at most 25 results. Firestore rejects an in
     * filter with an empty list, so the list must have at least one id.
     */
    public void fetchDoctorsByFirebaseUId(ArrayList<String> firebaseIds, OnCompleteListener<QuerySnapshot> listener) {
        firestore.collection(FirestoreCollection.DOCTOR.getCollectionName())
                .whereIn("firebaseUId", firebaseIds)
                .limit(25)
                .get(Source.SERVER)
                .addOnCompleteListener(listener);
    }

    /**
     * Batched stamping of Patient rows without syncMetadata. prepareAllForFirestore runs it first
     * among the batched preparers.
     */
    public final boolean preparePatients(String deviceId, Realm realm) throws LanbeMexException {
        try {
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

    /**
     * Reads the reward counter document under doctor/{doctorId}/txnCounter. fetchPatientIds keeps
     * its patient-id counter in the same subcollection.
     */
    public Task<DocumentSnapshot> doctorTxnCounterQuery(String doctorId) {
        return firestore
                .collection(FirestoreCollection.DOCTOR.getCollectionName())
                .document(doctorId)
                .collection(FirestoreCollection.TXN_COUNTER.getCollectionName())
                .document("reward")
                .get(Source.SERVER);
    }

    /**
     * Stamps every local record that has no sync metadata so that it becomes pending upload. It
     * first makes sure each synced collection has a SyncState row. Doctors, clinics, services and
     * clinic settings are then stamped in one transaction per type, without batching, and the
     * larger types go through their batched prepare methods in a fixed order. Any exception
     * cancels the open transaction, posts the stack trace to the sync status log and makes the
     * method return false.
     */
    public boolean prepareAllForFirestore(Realm realm) {
        boolean done = false;
        String deviceId = AppUtils.getDeviceId();

        try {
            // Rows are created only when the count differs; existing rows and their cursors are
            // left alone.
            if (realm.where(SyncState.class).count() != syncedCollections.size()) {
                realm.beginTransaction();
                for (FirestoreCollection thisCollection : syncedCollections) {
                    SyncState data = realm
                            .where(SyncState.class)
                            .equalTo("collectionName", thisCollection.getCollectionName())
                            .findFirst();
                    if (data == null) {
                        data = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                        // A cursor of 0 makes the first download of this collection read every
                        // document from the epoch on.
                        data.setLastSyncTime(0L);
                        data.setCollection(thisCollection);
                    }
                }
                realm.commitTransaction();
            }

            // Doctors, clinics, services and clinic settings are stamped in a single transaction
            // per type; each row gets its own call to System.currentTimeMillis.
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

            // ClinicSettings keeps its sync metadata in the userProfile field.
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

            // Patients are stamped before payments and visits, and the certificate, document and
            // calendar preparers run last. Each batched preparer commits every 25 records, so a
            // failure partway through keeps what was already stamped.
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
            if (!prepareCalendarEventsForFirestore(deviceId, realm))
                return false;
            done = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            if (realm.isInTransaction())
                realm.cancelTransaction();
            String s = Log.getStackTraceString(ex);
            SyncFirestoreJobService.SyncRunner.statusLog.postValue(new SyncFirestoreJobService.SyncRunner.SyncEvent(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.STARTED, s));
            done = false;
        }
        return done;

    }

    /**
     * Returns the current progress tracker. After resetLastUpdated this is a different object than
     * before.
     */
    public CacheTracker getConnectionState() {
        return progressTracker;
    }

    /**
     * Batched stamping of ConsultationTemplate rows without audit, 25 per transaction.
     */
    public final boolean prepareRxTemplates(String deviceId, Realm realm) throws LanbeMexException {
        try {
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



    /**
     * The Firestore client this manager was built with.
     */
    public FirebaseFirestore getFirestore() {
        return firestore;
    }

    /**
     * Reserves size patient ids on the server and returns the first one, blocking until the
     * transaction commits. The counter lives at doctor/{doctorId}/txnCounter/patient. Example: a
     * returned 101 for a size of 25 means this device owns ids 101 to 125.
     */
    public long fetchPatientIds(String doctorId, int size) throws Exception {
        StringBuilder sb = new StringBuilder("prepareSpaceForPatientIds: ")
                .append(String.format(Locale.getDefault(), "getting Patient ids for %s [size: %d]", doctorId, size));

        DocumentReference reference = firestore.collection(FirestoreCollection.DOCTOR.getCollectionName())
                .document(doctorId)
                .collection(FirestoreCollection.TXN_COUNTER.getCollectionName())
                .document("patient");

        // runTransaction may call the lambda more than once when the counter changes underneath
        // it; nextUid reads through the transaction each time, so concurrent callers get blocks
        // that do not overlap.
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
     * At most one fitness certificate of this doctor for the given visit.
     */
    public Query fitnessCertificateQuery(String doctorId, String patientVisitId) {
        return firestore
                .collection(FirestoreCollection.FITNESS_CERTIFICATE.getCollectionName())
                .whereEqualTo("doctorId", doctorId)
                .whereEqualTo("patientVisitId", patientVisitId)
                .limit(1);
    }

    /**
     * Sends the doctor's latest 50 payment invoices by createdOn, newest first, to the listener.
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

    /**
     * Runs queryLatestInviteByReceptionist against the server. The listener gets the newest
     * non-deleted reception invite whose receptionistId equals firebaseId.
     */
    public void fetchDoctorDocument(String firebaseId, OnCompleteListener<QuerySnapshot> listener) {
        queryLatestInviteByReceptionist(firebaseId).get(Source.SERVER).addOnCompleteListener(listener);
    }


    /**
     * Get the largest app version code among all registered devices of the user,
     *
     * @return largest versionCode found or 0 if none is found.
     */
    public long getLargestAppVersion(String doctorId) throws Exception {
        // Ordering by versionCode descending with limit 1 returns only the highest version among
        // the doctor's device records.
        Task<QuerySnapshot> querySnapshotTask =
                firestore.collection(FirestoreCollection.DOCTOR_DEVICE.getCollectionName())
                        .whereEqualTo("doctorId", doctorId)
                        .orderBy("versionCode", Query.Direction.DESCENDING)
                        .limit(1)
                        .get(Source.SERVER);

        try {
            QuerySnapshot snapshot = Tasks.await(querySnapshotTask);
            if (snapshot.isEmpty()) {
                progressTracker.onEmptyResult();
                return 0;
            }
            progressTracker.onResult();
            return AppUtils.firstNonNull(snapshot.getDocuments().get(0).getLong("versionCode"), 0L).longValue();
        } catch (ExecutionException ex) {
            ex.printStackTrace();
            // The message checked here is the one Firestore gives when a Source.SERVER read cannot
            // reach the server. In that case the client is terminated and the singleton cleared,
            // so the next getInstance starts a new connection. The exception is rethrown either
            // way.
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
     * Terminates the default Firestore client and drops the singleton. Code still holding this
     * manager or its client keeps the terminated client, so it must call getInstance again.
     */
    public synchronized void resetFirestoreConnection() {
        FirebaseFirestore.getInstance().terminate();
        instance = null;
    }

    /**
     * The latest event of one doctor's day, taken as the one with the highest minutesFromMidnight.
     */
    public Query queryDoctorCalendarEvents(String value, final int loggedOn) {
        return firestore.collection(FirestoreCollection.DOCTOR_CALENDAR_EVENT.getCollectionName())
                .whereEqualTo("doctorId", value)
                .whereEqualTo("eventDate", loggedOn)

                .orderBy("minutesFromMidnight", Query.Direction.DESCENDING)
                .limit(1)

                ;


    }

    /**
     * Records one purchase under its purchase token, so saving the same purchase again merges into
     * the same document. An empty SKU or an empty token returns true without writing anything. The
     * method blocks until the write finishes and lets a failure propagate.
     */
    public boolean saveInAppPaymentHistory(String doctorId, PurchaseInfo purchase) throws Exception {
        if (purchase.getSku().isEmpty()) return true;
        String purchaseToken = purchase.getPurchaseToken();
        if (purchaseToken.isEmpty()) return true;

        String skuId = purchase.getSku();


        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("doctorId", doctorId);

        dataMap.put("orderId", purchase.getOrderId());
        dataMap.put("purchaseToken", purchase.getPurchaseToken());
        dataMap.put("purchaseState", purchase.getPurchaseState());
        dataMap.put("purchaseTime", purchase.getPurchaseTime());

        dataMap.put("sku", skuId);
        dataMap.put("isAcknowledged", purchase.isAcknowledged());
        dataMap.put("originalJson", purchase.getOriginalJson());

        dataMap.put("updatedBy", AppUtils.getDeviceId());
        dataMap.put("uploadedAt", FieldValue.serverTimestamp());

        Tasks.await(firestore.collection(FirestoreCollection.IN_APP_PAYMENT_HISTORY.getCollectionName())
                .document(purchaseToken)
                .set(dataMap, SetOptions.merge()));


        return true;
    }

    /**
     * The newest non-deleted document of one patient, by createdOn.
     */
    public Query queryPatientDocuments(String value, final String value1) {
        return firestore.collection(FirestoreCollection.PATIENT_DOCUMENT.getCollectionName())
                .whereEqualTo("doctorId", value)
                .whereEqualTo("patientId", value1)
                .whereEqualTo("isDeleted", false)
                .orderBy("createdOn", Query.Direction.DESCENDING)
                .limit(1)

                ;


    }

    /**
     * Starts a new sync run: a fresh tracker whose start time is now.
     */
    public void resetLastUpdated() {
        progressTracker = new CacheTracker();
        progressTracker.setStartTime(System.currentTimeMillis());

    }

    /**
     * The latest payment of one patient, by its dateTime field.
     */
    public Query queryPatientPayments(String value, final String value1) {
        return firestore.collection(FirestoreCollection.PATIENT_PAYMENT.getCollectionName())
                .whereEqualTo("doctorId", value)
                .whereEqualTo("patientId", value1)
                .orderBy("dateTime", Query.Direction.DESCENDING)
                .limit(1)

                ;


    }


    /**
     * Upserts one advice template. The doctor must already be stored locally. Advice lines become
     * Counter rows found by exact label and created with count 0 when new; they are collected even
     * if the remote copy later turns out to be older. An archived document only sets the archived
     * flag. With ignoreLastSyncTime false, the ADVICE_TEMPLATE cursor moves to this document's
     * uploadedAt.
     */
    public final void saveAdviceTemplateToRealm(Realm realm, DocumentSnapshot document, boolean ignoreLastSyncTime) throws Exception {
        try {
            final String doctorId = document.getString("doctorId");

            Doctor currentlySelectedDoctor = realm.where(Doctor.class).equalTo("firebaseUId", doctorId).findFirst();
            if (currentlySelectedDoctor == null) {
                throw new LanbeMexException("Invalid Doctor");
            }

            // A missing updatedOn reads as 0, which only wins against a local timestamp of 0, as
            // on a template just created here. A missing uploadedAt reads as the epoch.
            final Long updatedOn = AppUtils.firstNonNull(document.getLong("updatedOn"), 0L);
            final String updatedBy = document.getString("updatedBy");
            final Timestamp uploadedAt = AppUtils.firstNonNull(document.getTimestamp("uploadedAt"), new Timestamp(0, 0));
            final long timestamp = uploadedAt.toDate().getTime();
            final Long createdOn = document.contains("createdOn") ? AppUtils.firstNonNull(document.getLong("createdOn"), 0L) : 0L;


            final String templateName = document.getString("templateName");
            final Boolean isArchived = AppUtils.firstNonNull(document.getBoolean("isArchived"), false);
            List<String> adviceRealmList = new ArrayList<>();
            // The advice list of an archived template is not read, so archiving leaves the
            // template's current advice in place.
            if (!isArchived && document.contains("adviceRealmList")) {
                adviceRealmList = (List<String>) AppUtils.firstNonNull(document.get("adviceRealmList"), adviceRealmList);

            }
            final String firestoreId = document.getId();
            // Look the template up by its Firestore id first, then by name and creation time

            AdviceTemplate appAdvice = realm.where(AdviceTemplate.class).equalTo("lastUpdate.firestoreId", firestoreId).findFirst();
            if (appAdvice == null)
                appAdvice = realm.where(AdviceTemplate.class).equalTo("title", templateName).equalTo("createdOn", createdOn).findFirst();


            // The transaction opens only after the lookups. The Counter rows below are created
            // inside it, so a failure rolls them back together with the template.
            realm.beginTransaction();

            RealmList<Counter> counterRealmList = new RealmList<>();
            for (String adviceString : adviceRealmList) {
                new StringBuilder().append("saveAdviceTemplateToRealm: Advice: ").append(adviceString);
                // Labels are matched exactly here, while savePatientVisit matches advice labels
                // ignoring case.
                Counter counter1 = realm.where(Counter.class).equalTo("label", adviceString).findFirst();
                if (counter1 == null) {
                    counter1 = realm.createObject(Counter.class, RealmController.getInstance().generateNextIdIn(Counter.class, realm));
                    counter1.setLabel(adviceString);

                    counter1.setCount(0);

                }
                counterRealmList.add(counter1);
            }


            if (appAdvice == null) {

                // A new template gets metadata with timestamp 0, so the check below always lets
                // this document fill it.
                appAdvice = realm.createObject(AdviceTemplate.class, RealmController.getInstance().generateNextIdIn(AdviceTemplate.class, realm));
                appAdvice.updateTitle(templateName);
                appAdvice.updateCreatedOn(createdOn);

                SyncMetadata metaData = realm.createObject(SyncMetadata.class);
                metaData.setLocalId(updatedBy);
                metaData.setTimestamp(0);
                metaData.setSynced(false);

                metaData.setFirestoreId(firestoreId);

                appAdvice.updateLastUpdate(metaData);
            }


            // Make sure the sync metadata points at this document
            if (appAdvice.getLastUpdate().getFirestoreId() == null) {
                appAdvice.getLastUpdate().setFirestoreId(firestoreId);
            }
            appAdvice.locked = true;

            // The remote copy wins when its updatedOn is at least the local timestamp. Example:
            // local 5000 with remote 4000 keeps the local template, while remote 5000 replaces it,
            // so a tie goes to the server copy.
            if (appAdvice.getLastUpdate() == null || appAdvice.getLastUpdate().getFirestoreId() == null || updatedOn >= appAdvice.getLastUpdate().getTimestamp()) {

                if (isArchived) {
                    appAdvice.updateArchived(true);

                } else {
                    appAdvice.updateTitle(templateName);


                    // An empty advice list from the server leaves the current advice unchanged
                    // instead of clearing it.
                    if (!counterRealmList.isEmpty())
                        appAdvice.replaceAdvice(counterRealmList);
                    appAdvice.updateArchived(false);
                }


                // Save the advice template
                appAdvice.updateUpdatedOn(updatedOn);
                SyncMetadata metaData = appAdvice.getLastUpdate();
                metaData.setFirestoreId(firestoreId);
                metaData.setLocalId(updatedBy);
                metaData.setTimestamp(updatedOn);
                metaData.setSynced(false);

                appAdvice.updateLastUpdate(metaData);

            }


            // downloadUpdatedAdviceTemplates passes false, so each saved document moves the cursor
            // to its own uploadedAt, in ascending order.
            if (!ignoreLastSyncTime) {
                SyncState syncState = realm.where(SyncState.class).equalTo("collectionName", FirestoreCollection.ADVICE_TEMPLATE.getCollectionName()).findFirst();
                if (syncState == null) {
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreCollection.ADVICE_TEMPLATE);
                }
                syncState.setLastSyncTime(timestamp);
            }

            realm.commitTransaction();

        } catch (Exception ex) {
            ex.printStackTrace();
            if (realm.isInTransaction())
                realm.cancelTransaction();
            // The failing document's id and data are set as Crashlytics custom keys, which are
            // attached to the next report. The exception is then rethrown, which ends the calling
            // download loop.
            if (document.exists()) {

                FirebaseCrashlytics.getInstance().setCustomKey("documentId", document.getId());
                FirebaseCrashlytics.getInstance().setCustomKey("document", gson.toJson(document.getData()));


            }
            throw ex;
        }

    }

    /**
     * The newest visit of one patient, by createdOn.
     */
    public Query queryPatientVisits(String value, final String value1) {
        return firestore.collection(FirestoreCollection.PATIENT_VISIT.getCollectionName())
                .whereEqualTo("doctorId", value)
                .whereEqualTo("patientId", value1)
                .orderBy("createdOn", Query.Direction.DESCENDING)
                .limit(1)

                ;


    }


    /**
     * Upserts one clinic. A clinic document without doctorId is rejected, and the doctor is
     * downloaded if it is not stored yet. With fromPushNotification true, a document last written
     * by this device is skipped and null is returned, and any other document overwrites the local
     * clinic whatever the timestamps say. New clinics are added to the doctor's clinic list. The
     * CLINIC cursor moves unless ignoreLastSyncTime is true, as fetchClinic passes.
     */
    public Clinic saveClinicToRealm(Realm realm, DocumentSnapshot document, boolean ignoreLastSyncTime, boolean fromPushNotification) throws Exception {
        final String doctorId = document.getString("doctorId");
        if (doctorId == null) {
            throw new LanbeMexException("Clinic does not have doctor reference");
        }
        final String clinicName = document.getString("displayName");
        final String mobileNumber = document.getString("phoneNumber");
        final String address = document.getString("address");
        final String city = document.getString("city");
        final String state = document.getString("state");
        final String country = document.getString("country");
        final String pincode = document.getString("pincode");
        final String timeZone = document.getString("timeZone");
        final String timeZoneReadable = document.getString("timeZoneReadable");
        final Double onlineAppointmentAmount = AppUtils.firstNonNull(document.getDouble("onlineBookingAmount"), 0D);
        final Boolean enableOnlineAppointment = AppUtils.firstNonNull(document.getBoolean("onlineAppointmentEnabled"), false);
        final String clinicType = document.getString("clinicType");
        List<Map> daySchedule = new ArrayList();

        Object rtObject = document.get("clinicTimes");
        if (rtObject != null) {
            daySchedule = (List<Map>) rtObject;
        }

        final String printableClinicTimings = document.getString("printableClinicTimings");


        // A missing updatedBy counts as this device, so the push-notification check below skips
        // such documents.
        final String updatedBy = AppUtils.firstNonNull(document.getString("updatedBy"), AppUtils.getDeviceId());
        final Long updatedOn = AppUtils.firstNonNull(document.getLong("updatedOn"), 0L);
        final Timestamp uploadedAt = AppUtils.firstNonNull(document.getTimestamp("uploadedAt"), new Timestamp(0, 0));
        final long timestamp = uploadedAt.toDate().getTime();


        if (fromPushNotification && updatedBy.equals(AppUtils.getDeviceId())) {
            Log.i("LanbeMexFirestoreManager", "saveClinicToRealm: Document updated by same user");
            return null;
        }
        // The doctor is resolved before the transaction opens, because downloadDoctor runs
        // restoreDoctor, which opens its own transaction, and Realm does not allow a second write
        // transaction while one is open.
        Doctor currentlySelectedDoctor = realm.where(Doctor.class).equalTo("firebaseUId", doctorId).findFirst();

        if (currentlySelectedDoctor == null) {
            currentlySelectedDoctor = downloadDoctor(realm, doctorId);
        }

        if (currentlySelectedDoctor == null) {
            throw new LanbeMexException("Clinic doctor does not belong to this doctor");
        }
        Clinic newClinic = realm.where(Clinic.class)
                .equalTo("auditInfo.firestoreId", document.getId()).findFirst();
        if (newClinic == null) {
            // No clinic with this Firestore id yet, so look it up by display name
            newClinic = realm.where(Clinic.class).equalTo("displayName", clinicName).findFirst();
            if (newClinic != null &&
                    newClinic.getAuditInfo() != null && newClinic.getAuditInfo().getFirestoreId() != null) {
                // A clinic of that name linked to another Firestore document is a different clinic
                boolean clinicHasSameFirestoreId = document.getId().equalsIgnoreCase(newClinic.getAuditInfo().getFirestoreId());
                if (!clinicHasSameFirestoreId) {
                    newClinic = null;
                }
            }
        }


        try {
            realm.beginTransaction();


            if (newClinic == null) {

                // A new clinic's metadata starts at timestamp 0, so the update below always
                // applies to it.
                newClinic = realm.createObject(Clinic.class, RealmController.getInstance().generateNextIdIn(Clinic.class, realm));
                SyncMetadata metaData = realm.createObject(SyncMetadata.class);

                metaData.setTimestamp(0);
                metaData.setSynced(false);
                metaData.setLocalId(updatedBy);
                metaData.setFirestoreId(document.getId());
                newClinic.setAuditInfo(metaData);
                RealmList<Clinic> rtClinic = currentlySelectedDoctor.getClinics();
                rtClinic.add(newClinic);
                currentlySelectedDoctor.syncSuppressed = true;
                currentlySelectedDoctor.setClinics(rtClinic);

            }

            // Make sure the audit info points at this document
            if (newClinic.getAuditInfo().getFirestoreId() == null) {
                newClinic.getAuditInfo().setFirestoreId(document.getId());
            }
            newClinic.syncSuppressed = true;
            // Push notifications skip the timestamp comparison. Otherwise the usual rule applies:
            // a remote updatedOn equal to or newer than the local timestamp wins.
            if (newClinic.getAuditInfo().getFirestoreId() == null || updatedOn >= newClinic.getAuditInfo().getTimestamp() || fromPushNotification) {
                newClinic.setDisplayName(clinicName);
                newClinic.setPhoneNumber(mobileNumber);

                newClinic.setAddress(address);
                newClinic.setCity(city);
                newClinic.setState(state);
                newClinic.setCountry(country);
                newClinic.setPincode(pincode);

                newClinic.setTimeZoneId(timeZone);
                newClinic.setTimeZoneReadable(timeZoneReadable);
                new StringBuilder().append("saveClinicToRealm: onlineAppointmentEnabled: ").append(enableOnlineAppointment);
                newClinic.setOnlineAppointmentEnabled(enableOnlineAppointment);
                new StringBuilder().append("saveClinicToRealm: onlineBookingAmount: ").append(onlineAppointmentAmount);
                newClinic.setOnlineBookingAmount(onlineAppointmentAmount);
                try {
                    // valueOf throws for an unknown clinicType, and for a null one; the catch then
                    // falls back to IN_PERSON.
                    final ReminderTemplates.ConsultationType t = ReminderTemplates.ConsultationType.valueOf(clinicType);
                    newClinic.setClinicType(t);

                } catch (Exception e) {
                    newClinic.setClinicType(ReminderTemplates.ConsultationType.IN_PERSON);
                    e.printStackTrace();
                }
                RealmList<DaySchedule> daySchedules = new RealmList<>();
                // The old DaySchedule rows are deleted rather than just unlinked, because each
                // save copies new ones from the document.
                if (newClinic.getClinicTimes() != null && newClinic.getClinicTimes().size() > 0) {
                    newClinic.getClinicTimes().deleteAllFromRealm();
                }
                for (Map rtMap : daySchedule) {
                    // copyToRealm turns each unmanaged DaySchedule built from the map into a
                    // managed row inside this transaction.
                    daySchedules.add(realm.copyToRealm(DaySchedule.fromMap(rtMap)));
                }
                newClinic.setClinicTimes(daySchedules);
                newClinic.setPrintableClinicTimings(printableClinicTimings);

                newClinic.getAuditInfo().setFirestoreId(document.getId());
                newClinic.getAuditInfo().setLocalId(updatedBy);
                newClinic.getAuditInfo().setSynced(false);
                newClinic.getAuditInfo().setTimestamp(updatedOn);
            }


            if (!ignoreLastSyncTime) {
                SyncState syncState = realm.where(SyncState.class).equalTo("collectionName", FirestoreCollection.CLINIC.getCollectionName()).findFirst();
                if (syncState == null) {
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreCollection.CLINIC);
                }
                syncState.setLastSyncTime(timestamp);
            }

            realm.commitTransaction();
            return newClinic;
        } catch (Exception ex) {
            ex.printStackTrace();
            if (realm.isInTransaction())
                realm.cancelTransaction();
            if (document.exists()) {

                FirebaseCrashlytics.getInstance().setCustomKey("documentId", document.getId());
                FirebaseCrashlytics.getInstance().setCustomKey("document", gson.toJson(document.getData()));


            }
            throw ex;
        }

    }

    /**
     * Merges print info into the document named patientFirestoreId-visitNumber, for example abc-3
     * for visit 3, so each visit has a single record. The method blocks, and returns false instead
     * of throwing when the write fails.
     */
    public boolean saveStaffRxPrintInfo(final String patientFirestoreId, final Long visitNumber, final String updatedByName) {
        DocumentReference reference = firestore.collection(FirestoreCollection.STAFF_RX_PRINT_INFO.getCollectionName())
                .document(patientFirestoreId + "-" + visitNumber)


                ;
        try {


            Tasks.await(reference.set(new DocumentParamsBuilder(updatedByName).buildParams(patientFirestoreId, visitNumber), SetOptions.merge()));


            return true;
        } catch (Exception e) {
            e.printStackTrace();

        }

        return false;
    }

    /**
     * At most one medical certificate of this doctor for the given visit.
     */
    public Query queryMedicalCertificates(String value, final String value1) {
        return firestore.collection(FirestoreCollection.MEDICAL_CERTIFICATE.getCollectionName())
                .whereEqualTo("doctorId", value)
                .whereEqualTo("patientVisitId", value1)
                .limit(1)

                ;


    }


    /**
     * Upserts one calendar event. The doctor must already be stored locally. For appointments, the
     * patient, the optional service and the clinic are resolved, each fetched from the server if
     * missing. A deleted event that is not stored locally is skipped with null. A deleted event
     * that wins the timestamp check is removed together with its metadata and location. The
     * DOCTOR_CALENDAR_EVENT cursor moves unless ignoreLastSyncTime is true.
     */
    public CalendarEvent saveDoctorCalendarEventToRealm(Realm realm, DocumentSnapshot document, boolean ignoreLastSyncTime) throws Exception {
        try {
            final String doctorId = document.getString("doctorId");
            Doctor currentlySelectedDoctor = realm.where(Doctor.class).equalTo("firebaseUId", doctorId).findFirst();


            if (currentlySelectedDoctor == null) {
                throw new LanbeMexException(String.format(Locale.getDefault(), "Calendar Event [%s] does not belong to doctor [%s]", document.getId(), doctorId));
            }

            // valueOf throws for a missing or unknown eventType, which fails the whole save before
            // any transaction opens.
            final CalendarActivity.EventType eventType = CalendarActivity.EventType.valueOf(document.getString("eventType"));

            Patient appointment = null;
            Clinic clinic = null;
            ServiceCharge service = null;

            if (eventType.name().equalsIgnoreCase(CalendarActivity.EventType.APPOINTMENT.name())) {
                final String appointmentString = document.getString("patientId");
                // UNKNOWN_PATIENT_ID is compared ignoring case. For it, no patient or service is
                // looked up, but a clinic is still required.
                if (!"UNKNOWN_PATIENT_ID".equalsIgnoreCase(appointmentString)) {
                    appointment = realm.where(Patient.class).equalTo("syncMetadata.firestoreId", appointmentString).findFirst();
                    if (appointment == null) {
                        appointment = fetchPatient(realm, appointmentString);
                    }
                    if (appointment == null) {
                        throw new LanbeMexException(String.format(Locale.getDefault(), "Calendar Event Patient [%s] does not belong to doctor [%s]", appointmentString, doctorId));
                    }

                    final String serviceId = document.getString("serviceId");
                    if (serviceId != null && !serviceId.isEmpty()) {
                        service = realm.where(ServiceCharge.class).equalTo("updatedByUser.firestoreId", serviceId).findFirst();
                        if (service == null) {
                            service = downloadService(realm, serviceId);
                        }
                        if (service == null) {
                            throw new LanbeMexException(String.format(Locale.getDefault(), "Calendar Event Service [%s] does not belong to doctor [%s]", appointmentString, doctorId));
                        }
                    }
                }
                // Only appointments get a clinic; other event types keep clinic, patient and
                // service null.
                final String clinicFirestoreId = document.getString("clinicId");
                clinic = realm.where(Clinic.class).equalTo("auditInfo.firestoreId", clinicFirestoreId).findFirst();
                if (clinic == null) {
                    clinic = fetchClinic(realm, clinicFirestoreId);
                }
                if (clinic == null) {
                    throw new LanbeMexException(String.format(Locale.getDefault(), "Calendar Event Clinic [%s] does not belong to doctor [%s]", appointmentString, doctorId));
                }
            }


            final Long updatedOn = AppUtils.firstNonNull(document.getLong("updatedOn"), 0L);
            final String updatedBy = document.getString("updatedBy");
            final Timestamp uploadedAt = AppUtils.firstNonNull(document.getTimestamp("uploadedAt"), new Timestamp(0, 0));
            final long timestamp = uploadedAt.toDate().getTime();

            // eventDate, minutesFromMidnight and durationInMinutes come from Firestore as longs
            // and are narrowed to int.
            final Integer eventDate = AppUtils.firstNonNull(document.getLong("eventDate"), 0L).intValue();
            final Integer minutesFromMidnight = AppUtils.firstNonNull(document.getLong("minutesFromMidnight"), 0L).intValue();
            final Integer durationInMinutes = AppUtils.firstNonNull(document.getLong("durationInMinutes"), 0L).intValue();

            final String note = document.getString("note");
            final Boolean isDeleted = AppUtils.firstNonNull(document.getBoolean("isDeleted"), false);

            final String invoiceId = document.getString("invoiceId");
            final String uId = document.getString("patientUId");
            final String patientName = document.getString("patientName");
            final String patientGender = document.getString("patientGender");
            final String patientPhone = document.getString("patientPhone");
            final String labels = document.getString("token");
            final Integer ageInMonths = AppUtils.firstNonNull(document.getLong("patientAgeInMonths"), 0L).intValue();
            final Integer sortOrder = AppUtils.firstNonNull(document.getLong("queueIndex"), 0L).intValue();


            final String firestoreId = document.getId();


            CalendarEvent newVisit = realm.where(CalendarEvent.class).equalTo("syncMetadata.firestoreId", firestoreId).findFirst();


            if (newVisit == null) {
                // When no event has this Firestore id, an appointment is matched by its patient's
                // updatedAt and its exact slot, and a holiday by the slot alone. A local event
                // that has not been uploaded yet is then reused instead of duplicated.
                if (eventType.name().equalsIgnoreCase(CalendarActivity.EventType.APPOINTMENT.name()) && appointment != null) {
                    Log.i("LanbeMexFirestoreManager", "saveDoctorCalendarEventToRealm: Duplicate appointment found");
                    newVisit = realm.where(CalendarEvent.class)
                            .equalTo("appointment.updatedAt", appointment.getUpdatedAtValue())
                            .equalTo("eventDate", eventDate)
                            .equalTo("minutesFromMidnight", minutesFromMidnight)
                            .equalTo("durationInMinutes", durationInMinutes)

                            .findFirst();
                } else if (eventType.name().equalsIgnoreCase(CalendarActivity.EventType.HOLIDAY.name())) {
                    Log.i("LanbeMexFirestoreManager", "saveDoctorCalendarEventToRealm: Duplicate holiday found");
                    newVisit = realm.where(CalendarEvent.class)
                            .equalTo("eventDate", eventDate)
                            .equalTo("minutesFromMidnight", minutesFromMidnight)
                            .equalTo("durationInMinutes", durationInMinutes)
                            .findFirst();
                }

            }

            // Checked before the transaction opens, so a skipped deleted event leaves Realm and
            // the cursor untouched.
            if (newVisit == null) {
                if (isDeleted) {
                    Log.w("LanbeMexFirestoreManager", "savePatientDocumentToRealm: Deleted Doc", new LanbeMexException("Document is not in Realm and is deleted from device, Do not save it, just return"));
                    // Nothing to save for an event that is deleted and not stored locally
                    return null;
                }
            }
            realm.beginTransaction();

            // A new event gets metadata with timestamp 0, so the check below always applies the
            // document to it.
            if (newVisit == null) {
                newVisit = realm.createObject(CalendarEvent.class, RealmController.getInstance().generateNextIdIn(CalendarEvent.class, realm));
                SyncMetadata metaData = realm.createObject(SyncMetadata.class);
                metaData.setLocalId(updatedBy);
                metaData.setTimestamp(0);
                metaData.setSynced(false);
                metaData.setFirestoreId(firestoreId);
                newVisit.setSyncMetadata(metaData);


            }

            if (newVisit.getSyncMetadata().getFirestoreId() == null) {
                newVisit.getSyncMetadata().setFirestoreId(firestoreId);
            }
            newVisit.syncSuppressed = true;
            // The remote copy wins when its updatedOn is at least the local timestamp; ties go to
            // the server.
            if (newVisit.getSyncMetadata() == null || newVisit.getSyncMetadata().getFirestoreId() == null || updatedOn >= newVisit.getSyncMetadata().getTimestamp()) {

                if (isDeleted) {
                    // Document is Deleted
                    newVisit.getSyncMetadata().deleteFromRealm();
                    // Realm does not cascade deletes, so the metadata and location rows are
                    // removed one by one before the event itself.
                    if (newVisit.getLocation() != null) {
                        newVisit.getLocation().deleteFromRealm();
                    }
                    newVisit.deleteFromRealm();
                } else {


                    newVisit.setService(service);
                    newVisit.setClinic(clinic);
                    newVisit.setAppointment(appointment);
                    newVisit.setEventDate(eventDate);
                    newVisit.setEventType(eventType);
                    newVisit.setMinutesFromMidnight(minutesFromMidnight);
                    newVisit.setDurationInMinutes(durationInMinutes);
                    newVisit.setNote(note);

                    // An appointment with no linked patient but with an invoiceId keeps the
                    // document's patient details on a PatientAge row, found by invoiceId so that a
                    // second save does not create another. A row that already exists is left as it
                    // is.
                    if (appointment == null && invoiceId != null && !invoiceId.isEmpty()) {
                        PatientAge notMyPatient = realm.where(PatientAge.class).equalTo("invoiceId", invoiceId).findFirst();
                        if (notMyPatient == null) {
                            PatientAge patientAge = realm.createObject(PatientAge.class, RealmController.getInstance().generateNextIdIn(PatientAge.class, realm));
                            patientAge.setPatientUidValue(invoiceId);
                            patientAge.setAgeUnitValue(uId);
                            patientAge.setDoctorIdValue(patientName);
                            patientAge.setPatientNameValue(patientGender);
                            patientAge.setAgeTextValue(patientPhone);

                            patientAge.setAgeInMonthsValue(ageInMonths);

                            patientAge.setSortOrderValue(sortOrder);
                            patientAge.setRemarksValue(labels);
                            newVisit.setLocation(patientAge);
                        }
                    }
                }
            }


            // Runs even when the event was skipped as older or was just deleted, so the cursor
            // still moves past this document.
            if (!ignoreLastSyncTime) {
                SyncState syncState = realm.where(SyncState.class).equalTo("collectionName", FirestoreCollection.DOCTOR_CALENDAR_EVENT.getCollectionName()).findFirst();
                if (syncState == null) {
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreCollection.DOCTOR_CALENDAR_EVENT);
                }
                syncState.setLastSyncTime(timestamp);
            }
            realm.commitTransaction();
            return newVisit;
        } catch (Exception ex) {
            ex.printStackTrace();
            if (realm.isInTransaction())
                realm.cancelTransaction();
            if (document.exists()) {

                FirebaseCrashlytics.getInstance().setCustomKey("documentId", document.getId());
                FirebaseCrashlytics.getInstance().setCustomKey("document", gson.toJson(document.getData()));


            }
            throw ex;
        }

    }


    /**
     * Merges the payment details into the reception config document with the given id. Returns
     * false instead of throwing when the write fails.
     */
    public boolean saveReceptionAppConfig(String rpacCollecitonId, PaymentDetails paymentDetails) {
        DocumentReference reference = firestore.collection(FirestoreCollection.RECEPTION_APP_CONFIG.getCollectionName())
                .document(rpacCollecitonId)


                ;
        try {


            Tasks.await(reference.set(paymentDetails.toMap(rpacCollecitonId), SetOptions.merge()));


            return true;
        } catch (Exception e) {
            e.printStackTrace();

        }

        return false;
    }


    /**
     * At most one patient of this doctor with the given firebaseIndexedId.
     */
    public Query queryPatientByIndexedId(String value, final long value1) {
        return firestore.collection(FirestoreCollection.PATIENT.getCollectionName())
                .whereEqualTo("doctorId", value)
                .whereEqualTo("firebaseIndexedId", value1)
                .limit(1)

                ;


    }





    /**
     * Applies a doctor document to the doctor already stored with the same serverId. It never
     * creates a doctor and throws if none exists. Fields are overwritten when the remote updatedOn
     * is at least the local timestamp. The DOCTOR cursor moves to uploadedAt unless
     * ignoreSyncState is true, which is what downloadDoctor passes.
     */
    public Doctor restoreDoctor(Realm realm, DocumentSnapshot restoredDocument, boolean ignoreSyncState) throws Exception {
        DocumentSnapshot restoredDoctor = restoredDocument;
        boolean includeDrTitle;
        // includeDrTitle defaults to true when the field is absent, and also when it is present
        // but null.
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
        long lastSyncDate = AppUtils.firstNonNull(restoredDoctor.getTimestamp("uploadedAt"), new Timestamp(0, 0)).toDate().getTime();

        try {
            Doctor doctor = realm.where(Doctor.class).equalTo("serverId", serverId).findFirst();
            if (doctor == null) {
                throw new LanbeMexException("Doctor not available, cannot restore from Firestore.");
            }
            realm.beginTransaction();
            doctor.syncSuppressed = true;
            // A doctor with no metadata gets one with timestamp 0, so this document always wins
            // the check below.
            if (doctor.getMetadata() == null) {
                SyncMetadata auditInfo = realm.createObject(SyncMetadata.class);
                auditInfo.setLocalId(localId);
                auditInfo.setTimestamp(0L);
                auditInfo.setSynced(false);
                doctor.setMetadata(auditInfo);
            }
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
            // downloadUpdatedDoctorData passes false here; downloadDoctor passes true so that a
            // doctor fetched on demand does not move the cursor.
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
     * Puts a patient's visit on today's queue. The document id is today's integer day and the
     * patient's Firestore id joined by a colon, so a patient has at most one entry per day. set()
     * without merge replaces any earlier entry for that day and resets isVisited to false.
     */
    public void addToPatientQueue(Doctor doctor, Patient patient, Visit patientVisit, final OnCompleteListener<Void> onCompleteListener) {
        Map<String, Object> queueEntry = patientVisit.toMap(doctor, patient);
        queueEntry.put("addedBy", lastError);
        queueEntry.put("isVisited", false);
        int todayDate = AppUtils.dateToInt(new Date());
        // getAuditInfo() must be non-null with a Firestore id, so the patient has to have been
        // uploaded before it can be queued.
        String documentName = String.format(Locale.getDefault(), "%d:%s", todayDate,
                patient.getAuditInfo().getFirestoreId());
        firestore.collection(FirestoreCollection.PATIENT_QUEUE.getCollectionName())
                .document(documentName)
                .set(queueEntry)
                .addOnCompleteListener(onCompleteListener);
    }

    /**
     * Sends to the listener the queue entry for this doctor and patient on today's date, if there
     * is one.
     */
    public void getPatientQueueDocument(String doctorId, final String patientId, final OnCompleteListener<QuerySnapshot> listener) {
        int todayDate = AppUtils.dateToInt(new Date());
        new StringBuilder().append("getPatientQueueDocumentAsync: todayDate: ").append(todayDate);
        new StringBuilder().append("getPatientQueueDocumentAsync: patientId: ").append(patientId);
        firestore.collection(FirestoreCollection.PATIENT_QUEUE.getCollectionName())
                .whereEqualTo("doctorId", doctorId)
                .whereEqualTo("visitDate", todayDate)
                .whereEqualTo("patientId", patientId)
                .limit(1)
                .get(Source.SERVER)
                .addOnCompleteListener(listener);
    }

    /**
     * Upserts one fitness certificate and links it to its visit through visit.setPayment, the link
     * that uploadFitnessCertificate and relinkFitnessCertificates look up by payment.version. The
     * doctor must already be stored locally, and the patient and visit are fetched if missing. For
     * a non-doctor user, fetchVisit returns null because savePatientVisit does, so the method
     * throws Invalid Visit.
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
                visit = fetchVisit(realm, firestoreVisitId);
            }
            if (visit == null) {
                throw new LanbeMexException("Invalid Visit");
            }
            String fitnessCertificateJSON = firestoreFitnessCertificate.getString("fitnessCertificateJSON");
            long timestamp = AppUtils.firstNonNull(firestoreFitnessCertificate.getLong("updatedOn"), 0L);
            String localId = firestoreFitnessCertificate.getString("updatedBy");
            long lastSyncDate = AppUtils.firstNonNull(firestoreFitnessCertificate.getTimestamp("uploadedAt"), new Timestamp(0, 0)).toDate().getTime();
            long createdOn = firestoreFitnessCertificate.contains("createdOn") ? AppUtils.firstNonNull(firestoreFitnessCertificate.getLong("createdOn"), 0L) : 0L;
            String firestoreDocumentId = firestoreFitnessCertificate.getId();
            // When no certificate has this Firestore id, one that has not been uploaded yet is
            // matched by its patient, its visit and createdOn.
            FitnessCertificate fitnessCertificate = realm.where(FitnessCertificate.class).equalTo("syncMetadata.firestoreId", firestoreDocumentId).findFirst();
            if (fitnessCertificate == null) {
                fitnessCertificate = realm.where(FitnessCertificate.class)
                        .equalTo("patient.updatedAt", patient.getUpdatedAtValue())
                        .equalTo("patientVisit.id", visit.getId())
                        .equalTo("createdOn", createdOn)
                        .findFirst();
            }
            realm.beginTransaction();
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
            fitnessCertificate.skipSync = true;
            // The patient and visit links are refreshed on every save, even when the content is
            // older than the local copy.
            fitnessCertificate.setPatient(patient);
            fitnessCertificate.setPatientVisit(visit);
            // The certificate JSON is parsed with Gson only when the remote copy wins; a null JSON
            // string gives null data.
            if (fitnessCertificate.getSyncMetadata() == null || timestamp >= fitnessCertificate.getSyncMetadata().getTimestamp()) {
                fitnessCertificate.setFitnessCertificateData(new Gson().fromJson(fitnessCertificateJSON, app.patient.FitnessCertificate.class));
                fitnessCertificate.setCreatedOn(createdOn);
                SyncMetadata auditInfo = fitnessCertificate.getSyncMetadata();
                auditInfo.setLocalId(localId);
                auditInfo.setTimestamp(timestamp);
                auditInfo.setSynced(false);
                fitnessCertificate.setSyncMetadata(auditInfo);
            }
            // The visit link is written on every save, so the visit always points at this
            // certificate.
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
     * Registers or refreshes this device's record under its device id. The current record is read
     * only so that buildDeviceInfoMap can decide whether to write createdOn; if the read fails,
     * doc stays null and createdOn is written again. appToken ends up in the doctorId field.
     * Returns true when the write succeeds and false otherwise.
     */
    public boolean syncDoctorDevice(String appToken) {
        DocumentReference docRef = firestore.collection(FirestoreCollection.DOCTOR_DEVICE.getCollectionName())
                .document(AppUtils.getDeviceId());
        Task<DocumentSnapshot> fetchTask = docRef.get(Source.SERVER);
        // Stays null when the read throws, which buildDeviceInfoMap treats like a record that does
        // not exist.
        DocumentSnapshot doc = null;
        try {
            doc = Tasks.await(fetchTask);
            progressTracker.markRead();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Tasks.await(docRef.set(buildDeviceInfoMap(appToken, doc), SetOptions.merge()));
            progressTracker.markWritten();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Today's queue entries for one doctor and clinic, in the order they were uploaded.
     */
    public Query queryPatientQueueForDay(String doctorId, String practiceId) {
        int todayDate = AppUtils.dateToInt(new Date());
        return firestore.collection(FirestoreCollection.PATIENT_QUEUE.getCollectionName())
                .whereEqualTo("doctorId", doctorId)
                .whereEqualTo("clinicId", practiceId)
                .whereEqualTo("visitDate", todayDate)
                .orderBy("uploadedAt", Query.Direction.ASCENDING);
    }

    /**
     * Upserts one investigation template in the same way as saveAdviceTemplateToRealm. Its items
     * are stored as InvestigationEntry rows found by exact name and created with count 0. The
     * INVESTIGATION_TEMPLATE cursor moves unless shouldSkipSyncState is true.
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
            // Archived documents skip the item list, so archiving keeps the existing
            // investigations.
            if (!isArchived && firestoreInvestigationTemplate.contains("investigationRealmList")) {
                investigations = (List<String>) AppUtils.firstNonNull(firestoreInvestigationTemplate.get("investigationRealmList"), investigations);
            }
            String firestoreDocumentId = firestoreDocument.getId();
            InvestigationTemplate investigationTemplate = realm.where(InvestigationTemplate.class).equalTo("audit.firestoreId", firestoreDocumentId).findFirst();
            if (investigationTemplate == null) {
                investigationTemplate = realm.where(InvestigationTemplate.class)
                        .equalTo("templateName", templateName)
                        .equalTo("createdOn", createdOn)
                        .findFirst();
            }
            realm.beginTransaction();
            RealmList<InvestigationEntry> realmList = new RealmList<>();
            for (String item : investigations) {
                new StringBuilder().append("saveInvestigationTemplateToRealm: Investigation: ").append(item);
                // Each name maps to one shared InvestigationEntry row, so several templates can
                // point at the same entry.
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
            // The remote copy wins when its updatedOn is at least the local timestamp. A non-empty
            // item list replaces the current one, and an empty list leaves it unchanged.
            if (investigationTemplate.getAuditValue() == null || investigationTemplate.getAuditValue().getFirestoreId() == null
                    || timestamp >= investigationTemplate.getAuditValue().getTimestamp()) {
                if (isArchived) {
                    investigationTemplate.setArchivedValue(true);
                } else {
                    investigationTemplate.setTemplateNameValue(templateName);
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
                SyncState syncState = realm.where(SyncState.class).equalTo("collectionName", FirestoreCollection.INVESTIGATION_TEMPLATE.getCollectionName()).findFirst();
                if (syncState == null) {
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreCollection.INVESTIGATION_TEMPLATE);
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
     * Repairs certificates that have lost their visit link. Each one is matched to the visit whose
     * payment has the same version, and both sides are linked in a transaction of their own. Every
     * certificate that still has no visit is then deleted. A failed relink is recorded to
     * Crashlytics and leaves that certificate for the delete step.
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
     * Pages through the doctor's patients ordered by patientAllergies. Firestore leaves out
     * documents that lack an ordered field, so only patients that have it appear. Passing the last
     * snapshot of the previous page continues after it, and null starts from the top.
     */
    public Query buildPatientAllergiesQuery(String doctorId, DocumentSnapshot lastDocument, int pageSize) {
        Query query = firestore.collection(FirestoreCollection.PATIENT.getCollectionName()).whereEqualTo("doctorId", doctorId)
                .orderBy("patientAllergies", Query.Direction.DESCENDING);
        if (lastDocument != null) query = query.startAfter(lastDocument);
        query = query.limit(pageSize);
        return query;
    }

    /**
     * Upserts one medical certificate and links it to its visit through visit.setReferral, the
     * link that uploadMedicalCertificate and relinkMedicalCertificates look up by referral.rowId.
     * The doctor must already be stored locally, and the patient and visit are fetched from the
     * server if missing. The MEDICAL_CERTIFICATE cursor moves unless shouldSkipSyncState is true.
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
                visit = fetchVisit(realm, firestoreVisitId);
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
                // When no certificate has this Firestore id, one that has not been uploaded yet is
                // matched by its patient, its visit and createdOn.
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
            if (medicalCertificate.getAuditValue() == null || medicalCertificate.getAuditValue().getFirestoreId() == null || timestamp >= medicalCertificate.getAuditValue().getTimestamp()) {
                medicalCertificate.setCertificateData(new Gson().fromJson(medicalCertificateJSON, CertificateData.class));
                medicalCertificate.setCreatedOnValue(createdOn);
                SyncMetadata auditInfo = medicalCertificate.getAuditValue();
                auditInfo.setLocalId(localId);
                auditInfo.setTimestamp(timestamp);
                auditInfo.setSynced(false);
                medicalCertificate.setAuditValue(auditInfo);
            }
            // The visit's referral is set on every save, even when the certificate content was
            // older than the local copy.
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
     * Same repair as relinkFitnessCertificates for medical certificates: they are matched through
     * the visit's referral.rowId, and those still without a visit are deleted.
     */
    public void relinkMedicalCertificates(Realm realm) {
        //find all MedicalCertificate without patientVisit
        RealmResults<MedicalCertificate> res = realm.where(MedicalCertificate.class).isNull("visit").findAll();
        for (MedicalCertificate item : res) {
            Visit visit = item.getVisitValue();
            if (visit == null) {
                // Finds the visit whose referral has this certificate's rowId.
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
     * Pages through the doctor's patients ordered by immunizationHistory. Only documents that have
     * that field are returned, and startAfter continues after the previous page's last snapshot.
     */
    public Query buildImmunizationHistoryQuery(String doctorId, DocumentSnapshot lastDocument, int pageSize) {
        Query query = firestore.collection(FirestoreCollection.PATIENT.getCollectionName()).whereEqualTo("doctorId", doctorId)
                .orderBy("immunizationHistory", Query.Direction.DESCENDING);
        if (lastDocument != null) query = query.startAfter(lastDocument);
        query = query.limit(pageSize);
        return query;
    }



    /**
     * Upserts one service. The doctor is downloaded if missing. A service found only by name,
     * ignoring case, is reused unless it is already linked to another Firestore document and
     * differs in category or charge; in that case a new service is created. The service is then
     * made sure to be listed under its category. wasPending true, as downloadService passes,
     * leaves the MY_SERVICE cursor alone.
     */
    @SuppressWarnings( "SameParameterValue" )
    public ServiceCharge saveMyService(Realm realm, DocumentSnapshot _service, boolean wasPending) throws Exception {
        try {
            String doctorId = _service.getString("doctorId");
            Doctor linkedDoctor = realm.where(Doctor.class)
                    .equalTo("firebaseUId", doctorId)
                    .findFirst();
            if (linkedDoctor == null) {
                linkedDoctor = downloadDoctor(realm, doctorId);
            }
            if(linkedDoctor == null) {throw new LanbeMexException(String.format(
                Locale.getDefault(),
                "Service [%s] does not belong to this doctor [%s]",
                _service.getId(), doctorId));}
            String serviceCategoryName = _service.getString("serviceCategory");
            // A missing or empty serviceCategory becomes Miscellaneous, and the category lookups
            // below then use that name.
            serviceCategoryName = (serviceCategoryName == null || serviceCategoryName.isEmpty()) ? "Miscellaneous" : serviceCategoryName;
            String serviceNameServer = _service.getString("serviceName");
            double serviceCharges = AppUtils.firstNonNull(_service.getDouble("serviceCharges"), 0D);
            boolean isApplicable = AppUtils.firstNonNull(_service.getBoolean("isApplicable"), false);
            int serviceTimeInMinutes = AppUtils.firstNonNull(_service.getLong("serviceTimeInMinutes"), 0L).intValue();
            long updatedOn = AppUtils.firstNonNull(_service.getLong("updatedOn"), 0L);
            String updatedBy = _service.getString("updatedBy");
            long uploadedAt = AppUtils.firstNonNull(_service.getTimestamp("uploadedAt"), new Timestamp(0L, 0)).toDate().getTime();
            // If This Service Already Exists In Realm, then Update it
            ServiceCharge serviceRealm = realm.where(ServiceCharge.class)
                    .equalTo("updatedByUser.firestoreId", _service.getId()) // Find By FirestoreId
                    .findFirst();
            if (serviceRealm == null) {
                // Check For Service With Same Name
                serviceRealm = realm.where(ServiceCharge.class)
                        .equalTo("serviceName", serviceNameServer, Case.INSENSITIVE)
                        .findFirst();
                if (serviceRealm != null &&
                        serviceRealm.getUpdatedByUser() != null &&
                        !(serviceRealm.getUpdatedByUser().getFirestoreId() == null) &&
                        !serviceRealm.getUpdatedByUser().getFirestoreId().equalsIgnoreCase(_service.getId())) {
                    // The category is the one whose list holds the matched service, and its name
                    // is compared ignoring case.
                    boolean matchesByCat = realm.where(ServiceCategory.class)
                            .equalTo("serviceRealmList.realmObjectId", serviceRealm.getServiceIdValue())
                            .findFirst().getCategoryName().equalsIgnoreCase(serviceCategoryName);
                    // The charges are compared exactly as doubles. Example: 500.0 against 500.0
                    // keeps the match, while 500 against 550 creates a new service.
                    boolean matchesByCharge = serviceRealm.getServiceCharges() == serviceCharges;
                    if (!matchesByCat || !matchesByCharge) {
                        // Same Name Found But Some Other Mismatch Found, Go Create New One
                        serviceRealm = null;
                    }
                }
            }
            realm.beginTransaction();
            if(serviceRealm == null) {
                // A new service is added to the existing category with the same name, ignoring
                // case, or to a new category created here.
                serviceRealm = realm.createObject(ServiceCharge.class, RealmController.getInstance().generateNextIdIn(ServiceCharge.class, realm));
                // Check For ServiceCategory
                ServiceCategory serviceCategory = realm.where(ServiceCategory.class)
                        .equalTo("categoryName", serviceCategoryName, Case.INSENSITIVE)
                        .findFirst();
                if (serviceCategory == null) {
                    // Create new Object for ServiceCategory
                    serviceCategory = realm.createObject(ServiceCategory.class, RealmController.getInstance().generateNextIdIn(ServiceCategory.class, realm));
                    serviceCategory.setCategoryName(serviceCategoryName);
                    RealmList<ServiceCharge> serviceRealmList = serviceCategory.getServicesList();
                    serviceRealmList.add(serviceRealm);
                    serviceCategory.setServicesList(serviceRealmList);
                } else {
                    RealmList<ServiceCharge> serviceRealmList = serviceCategory.getServicesList();
                    serviceRealmList = (serviceRealmList == null) ? new RealmList<>() : serviceRealmList;
                    serviceRealmList.add(serviceRealm);
                    serviceCategory.setServicesList(serviceRealmList);
                }
            }
            // Runs for new and existing services alike. If the category does not list this service
            // yet, it is added; it is not removed from any other category's list.
            ServiceCategory serviceCategoryEntry = realm
                .where(ServiceCategory.class)
                .equalTo("categoryName", serviceCategoryName, Case.INSENSITIVE)
                .findFirst();
            if(serviceCategoryEntry != null && (
                serviceCategoryEntry.getServicesList().where().equalTo("realmObjectId", serviceRealm.getServiceIdValue()).findFirst() == null
            )) {
                RealmList<ServiceCharge> serviceRealmList = serviceCategoryEntry.getServicesList();
                serviceRealmList = (serviceRealmList == null) ? new RealmList<>() : serviceRealmList;
                serviceRealmList.add(serviceRealm);
                serviceCategoryEntry.setServicesList(serviceRealmList);
            }

            serviceRealm.suppressStamp = true;
            // A service with no metadata gets one with timestamp 0 and this document's id, so the
            // check below applies the document to it.
            if (serviceRealm.getUpdatedByUser() == null) {
                SyncMetadata syncMetadata = realm.createObject(SyncMetadata.class);
                syncMetadata.setTimestamp(0L);
                syncMetadata.setFirestoreId(_service.getId());
                serviceRealm.setUpdatedByUser(syncMetadata);
            }
            if (serviceRealm.getUpdatedByUser().getFirestoreId() == null) {
                serviceRealm.getUpdatedByUser().setFirestoreId(_service.getId());
            }
            SyncMetadata serviceSyncMetadata = serviceRealm.getUpdatedByUser();
            // The remote copy wins when its updatedOn is at least the local timestamp; only then
            // are name, charge, applicability and duration overwritten.
            if (serviceRealm.getUpdatedByUser() == null || serviceRealm.getUpdatedByUser().getFirestoreId() == null || updatedOn >= serviceRealm.getUpdatedByUser().getTimestamp()) {
                serviceRealm.setServiceName(serviceNameServer);
                serviceRealm.setServiceCharges(serviceCharges);
                serviceRealm.setApplicable(isApplicable);
                serviceRealm.setServiceTimeInMinutes(serviceTimeInMinutes);
                serviceSyncMetadata.setFirestoreId(_service.getId());
                serviceSyncMetadata.setLocalId(updatedBy);
                serviceSyncMetadata.setTimestamp(updatedOn);
                serviceSyncMetadata.setSynced(false);
            }
            // The cursor moves to uploadedAt only for a download-loop save.
            if (!wasPending) {
                SyncState syncState = realm.where(SyncState.class)
                        .equalTo("collectionName", FirestoreCollection.MY_SERVICE.getCollectionName()).findFirst();
                if (syncState == null) {
                    // Create new SyncState for this collection
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreCollection.MY_SERVICE);
                }
                syncState.setLastSyncTime(uploadedAt);
            }

            realm.commitTransaction();

            return serviceRealm;
        } catch (Exception ex) {
            ex.printStackTrace();
            if (realm.isInTransaction()) realm.cancelTransaction();
            if (_service.exists()) {
                FirebaseCrashlytics.getInstance().setCustomKey("documentId", _service.getId());
                FirebaseCrashlytics.getInstance().setCustomKey("document", gson.toJson(_service.getData()));
            }
            throw ex;
        }
    }

    /**
     * Repair pass: relink both kinds of certificate to their visits, deleting those still
     * unlinked, then give every patient without a clinic a default one. Each step opens its own
     * transactions, so the realm must not already be in a transaction when this is called.
     */
    public void saveAll(Realm _realm) {
        // Relink Linked Objects
        relinkMedicalCertificates(_realm);
        relinkFitnessCertificates(_realm);
        assignDefaultClinic(_realm);
    }

    /**
     * Returns the first reception config document for the doctor, or null when there is none or
     * the read fails. Errors are printed, not thrown.
     */
    public DocumentSnapshot getReceptionAppConfig(String doctorId) {
        Task<QuerySnapshot> invitesQueryTask = firestore
            .collection( FirestoreCollection.RECEPTION_APP_CONFIG.getCollectionName() )
                .whereEqualTo("doctorId", doctorId)
                .get( Source.SERVER );
        try {
            QuerySnapshot qs = Tasks.await(invitesQueryTask);
            if( qs.getDocuments().size() == 0 ) return null;
            DocumentSnapshot appConfigDocResp = qs.getDocuments().get(0);
            String paymentQRUPIID = AppUtils.firstNonNull( appConfigDocResp.getString("paymentQRCode"), "" );
            return appConfigDocResp;
        } catch (ExecutionException ex) {
            ex.printStackTrace();
            if (ex.getMessage().contains("Failed to get documents from server")) {
                Log.e("LanbeMexFirestoreManager",
                        "getReceptionAppConfig:",
                        new LanbeMexException("Failed to get documents from server. ERROR"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * Upserts one patient document, such as a photo, avatar, logo or signature. A patient is
     * required only for the PHOTOS and AVATAR types. Deleted documents that are not stored locally
     * are skipped, and deleted ones that win the timestamp check are removed. Depending on
     * documentType, the saved row is also set on the patient, the doctor or the doctor's first
     * clinic. Every non-deleted save that wins creates a new Reminder row. wasPending false moves
     * the PATIENT_DOCUMENT cursor.
     */
    @SuppressWarnings( {"SameParameterValue", "unchecked"} )
    public void savePatientDocument(Realm realm, DocumentSnapshot _patientDoc, boolean wasPending) throws Exception {
        try {
            String doctorId = _patientDoc.getString("doctorId");
            Doctor linkedDoctor = realm.where(Doctor.class)
                    .equalTo("firebaseUId", doctorId)
                    .findFirst();
            if (linkedDoctor == null) {
                throw new LanbeMexException("Invalid Doctor");
            }
            // valueOf throws for a missing or unknown documentType, as it does for fileType below.
            FileManager.DocumentType documentType = FileManager.DocumentType.valueOf(_patientDoc.getString("documentType"));
            String patientId = _patientDoc.getString("patientId");
            Patient linkedPatient = null;
            // For other document types linkedPatient stays null, and setPatient below stores that
            // null.
            if(documentType.name().equalsIgnoreCase( FileManager.DocumentType.PHOTOS.name() )
            || documentType.name().equalsIgnoreCase( FileManager.DocumentType.AVATAR.name() )) {
                linkedPatient = realm.where(Patient.class)
                    .equalTo("syncMetadata.firestoreId", patientId)
                    .findFirst();
                if (linkedPatient == null) {
                    linkedPatient = fetchPatient(realm, patientId);
                }
                if (linkedPatient == null) {
                    throw new LanbeMexException("Invalid Patient");
                }
            }
            long updatedOnServer = AppUtils.firstNonNull(_patientDoc.getLong("updatedOn"), 0L);
            String updatedByServer = _patientDoc.getString("updatedBy");
            long uploadedAt = AppUtils.firstNonNull(_patientDoc.getTimestamp("uploadedAt"), new Timestamp(0L, 0)).toDate().getTime();
            long createdDateMillis = _patientDoc.contains("createdOn") ? AppUtils.firstNonNull(_patientDoc.getLong("createdOn"), 0L) : 0L;
            String title = _patientDoc.getString("title");
            // Optional fields read as null when absent. Null values are not written later, so the
            // local record keeps whatever value it had.
            String imageURL = _patientDoc.contains("googleResourceId") ? _patientDoc.getString("googleResourceId") : null;
            String thumbImageURL = _patientDoc.contains("thumbGoogleResourceId") ? _patientDoc.getString("thumbGoogleResourceId") : null;
            String notes = _patientDoc.contains("notes") ? _patientDoc.getString("notes") : null;
            String viaStaffEmailID = _patientDoc.contains("viaStaffEmailID") ? _patientDoc.getString("viaStaffEmailID") : null;
            String viaStaffUploadPath = _patientDoc.contains("viaStaffUploadPath") ? _patientDoc.getString("viaStaffUploadPath") : null;
            String fileName = _patientDoc.getString("fileName");
            boolean isDeleted = AppUtils.firstNonNull(_patientDoc.getBoolean("isDeleted"), false);
            long fileSize = AppUtils.firstNonNull(_patientDoc.getLong("fileSize"), 0L);
            List<String> tags = new ArrayList<>();
            if (_patientDoc.contains("tags")) {
                tags = (List<String>) AppUtils.firstNonNull(_patientDoc.get("tags"), tags);
            }
            int createdDate = AppUtils.firstNonNull(_patientDoc.getLong("createdDate"), 0L).intValue();
            FileManager.DocumentType fileType = FileManager.DocumentType.valueOf(_patientDoc.getString("fileType"));
            Document patDocument;
            String firestoreId = _patientDoc.getId();
            patDocument = realm.where(Document.class)
                .equalTo("audit.firestoreId", firestoreId)
                .findFirst();
            if( patDocument == null ) {
                // When no document has this Firestore id, one that has not been uploaded yet is
                // matched by fileName and createdOn.
                patDocument = realm.where(Document.class)
                    .equalTo("fileName", fileName)
                    .equalTo("createdOn", createdDateMillis)
                    .findFirst();
            }
            // Checked before the transaction, so nothing is written for a deleted document that is
            // not stored locally.
            if( patDocument == null && isDeleted ) {
                Log.w("LanbeMexFirestoreManager", "savePatientDocumentToRealm: Deleted Doc",
                    new LanbeMexException("Document is not in Realm and is deleted from device, Do not save it, just return"));
                return;
            }
            realm.beginTransaction();
            if( patDocument == null ) {
                patDocument = realm.createObject(Document.class, RealmController.getInstance().generateNextIdIn(Document.class, realm));
                patDocument.setFileName( fileName );
                patDocument.setCreatedOn( createdDateMillis );
                SyncMetadata syncMetadata = realm.createObject(SyncMetadata.class);
                syncMetadata.setLocalId(updatedByServer);
                syncMetadata.setTimestamp(0L);
                syncMetadata.setSynced(false);
                syncMetadata.setFirestoreId(firestoreId);
                patDocument.setAudit(syncMetadata);
            }
            if( patDocument.getAudit().getFirestoreId() == null ) {
                patDocument.getAudit().setFirestoreId( firestoreId );
            }
            patDocument.auditSuppressed = true;
            if(patDocument.getAudit() == null || patDocument.getAudit().getFirestoreId() == null || updatedOnServer >= patDocument.getAudit().getTimestamp()) {
                if( isDeleted ) {
                    patDocument.deleteFromRealm();
                }
                else {
                    patDocument.setFileSize(fileSize);
                    patDocument.setPatient(linkedPatient);
                    patDocument.setTitle(title);
                    // The value is converted by name into ReminderTemplates.ImageType, so valueOf
                    // throws unless that enum has a constant with the same name.
                    patDocument.setDocumentType(ReminderTemplates.ImageType.valueOf(documentType.name()));
                    patDocument.setFileType(fileType);
                    patDocument.setCreatedDate(createdDate);
                    // Create Tags
                    RealmList<Tag> docTags = new RealmList<>();
                    if (!tags.isEmpty()) {
                        for (String tag : tags) {
                            Tag tagObj = realm.where(Tag.class)
                                    .equalTo("name", tag, Case.INSENSITIVE)
                                    .findFirst();
                            if (tagObj == null) {
                                tagObj = realm.createObject(Tag.class, RealmController.getInstance().generateNextIdIn(Tag.class, realm));
                                tagObj.setName(tag);
                            }
                            docTags.add(tagObj);
                        }
                    }
                    // The tag links are cleared and replaced. The Tag rows stay in Realm, because
                    // each name maps to one shared row.
                    if (patDocument.getTags() != null && !patDocument.getTags().isEmpty()) {
                        patDocument.getTags().clear();
                    }
                    patDocument.setTags(docTags);
                    if (imageURL != null) {
                        patDocument.setGoogleResourceId(imageURL);
                    }
                    if (thumbImageURL != null) {
                        patDocument.setThumbGoogleResourceId(thumbImageURL);
                    }
                    if (notes != null) {
                        patDocument.setNotes(notes);
                    }
                    if (viaStaffEmailID != null) {
                        patDocument.setViaStaffEmailId(viaStaffEmailID);
                    }
                    if (viaStaffUploadPath != null) {
                        patDocument.setViaStaffUploadPath(viaStaffUploadPath);
                    }
                    patDocument.setPendingSync(false);
                    SyncMetadata syncMetadata = patDocument.getAudit();
                    syncMetadata.setFirestoreId(firestoreId);
                    syncMetadata.setLocalId(updatedByServer);
                    syncMetadata.setTimestamp(updatedOnServer);
                    syncMetadata.setSynced(false);
                    patDocument.setAudit(syncMetadata);

                    // Is Patient Avatar?
                    if (documentType.name().equalsIgnoreCase(FileManager.DocumentType.AVATAR.name())) {
                        if (linkedPatient != null) {
                            linkedPatient.setLocation(patDocument);
                        }
                    // If Doctor Avatar
                    } else if( documentType.name().equalsIgnoreCase( FileManager.DocumentType.DOCTOR_AVATAR.name())) {
                        linkedDoctor.setProfileImage( patDocument );
                    } else if( documentType.name().equalsIgnoreCase( FileManager.DocumentType.CLINIC_LOGO.name()) ) {
                        // first(null) returns null for a doctor with no clinics, and the logo is
                        // then not attached.
                        Clinic defaultClinic = linkedDoctor.getClinics().first(null);
                        if( defaultClinic != null ) {
                            defaultClinic.setLocation( patDocument );
                        }
                    } else if( documentType.name().equalsIgnoreCase( FileManager.DocumentType.DOCTOR_SIGN.name())) {
                        linkedDoctor.setSignature( patDocument );
                    } else if( documentType.name().equalsIgnoreCase( FileManager.DocumentType.PAYMENT_QR.name())) {
                        linkedDoctor.setLetterhead( patDocument );
                    } else if( documentType.name().equalsIgnoreCase( FileManager.DocumentType.HEADER_IMAGE.name() )) {
                        linkedDoctor.setStamp( patDocument );
                    }

                    // Save Reminder
                    Reminder myReminder = realm.createObject(Reminder.class, RealmController.getInstance().generateNextIdIn(Reminder.class, realm));
                    myReminder.setSchedule(patDocument);
                    myReminder.setEnabled(true);
                    myReminder.setConfirmed(false);
                    myReminder.setPriority(documentType.getPriority());
                }
            }

            // downloadUpdatedPatientDocuments passes false, which moves the cursor to this
            // document's uploadedAt.
            if (!wasPending) {
                SyncState syncState = realm.where(SyncState.class)
                    .equalTo("collectionName", FirestoreCollection.PATIENT_DOCUMENT.getCollectionName()).findFirst();
                if (syncState == null) {
                    // Create new SyncState for this collection
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreCollection.PATIENT_DOCUMENT);
                }
                syncState.setLastSyncTime(uploadedAt);
            }

            realm.commitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            if (realm.isInTransaction())
                realm.cancelTransaction();
            if (_patientDoc.exists()) {
                FirebaseCrashlytics.getInstance().setCustomKey("documentId", _patientDoc.getId());
                FirebaseCrashlytics.getInstance().setCustomKey("document", gson.toJson(_patientDoc.getData()));
            }
            throw ex;
        }
    }

    /**
     * Deletes today's queue entries for the doctor and clinic. Only the query is awaited; each
     * delete is started without waiting, so true means the deletes were issued, not that they
     * finished.
     */
    public boolean deleteDocuments(String doctorId, String clinicId) throws Exception {
        Task<QuerySnapshot> documentsQueryTask = queryPatientQueueForDay(doctorId, clinicId)
            .get( Source.SERVER );
        QuerySnapshot qs = Tasks.await(documentsQueryTask);
        for( DocumentSnapshot document : qs.getDocuments() ) {
            // The returned delete task is not observed, so a failed delete goes unnoticed here.
            document.getReference().delete();
        }
        return true;
    }

    /**
     * The doctor's 25 most recent non-deleted reception invites, newest first.
     */
    public Query queryInvitesByDoctor(String doctorId) {
        return firestore
                .collection( FirestoreCollection.RECEPTION_INVITE.getCollectionName() )
                .whereEqualTo("doctorId", doctorId)
                .whereEqualTo("isDeleted", false)
                .orderBy( "uploadedAt", Query.Direction.DESCENDING)
                .limit( 25L );
    }

    /**
     * Stores a payment invoice as a ReferenceCode whose code is the document id. It opens no
     * transaction, so the caller must already be in one; savePatientPaymentToRealm reaches it
     * through fetchInvoice inside its own transaction. A document without fields gives a null
     * link, 0 and false.
     */
    public final ReferenceCode saveInvoice(Realm realm, DocumentSnapshot _invoice ) {
        String invoiceId = _invoice.getId();
        long expireBy = AppUtils.firstNonNull( _invoice.getLong("expireBy"), 0L );
        String paymentLink = _invoice.getString("paymentLink");
        boolean isCompleted = AppUtils.firstNonNull( _invoice.getBoolean("isCompleted"), false );

        ReferenceCode invoiceRealm;
        invoiceRealm = realm.where(ReferenceCode.class)
                .equalTo("code", invoiceId).findFirst();
        if(invoiceRealm == null) {
            invoiceRealm = realm.createObject(ReferenceCode.class, RealmController.getInstance().generateNextIdIn(ReferenceCode.class, realm));
        }
        invoiceRealm.setCode(invoiceId);
        invoiceRealm.setName(paymentLink);
        // The int cast keeps only the low 32 bits of the long expireBy.
        invoiceRealm.setSortOrder((int)expireBy);
        invoiceRealm.setActive(isCompleted);

        return invoiceRealm;
    }

    /**
     * Builds updatedByIds, the list that every incremental download query applies to updatedBy.
     * The lower bound is the smallest lastSyncTime over all SyncState rows, so any device active
     * since the oldest cursor is included. This device is left out, so its own uploads are not
     * downloaded again. It must run before the download methods. On the server-unreachable message
     * the connection is reset and the exception rethrown.
     */
    public ArrayList<String> downloadActiveDoctorDevices(Realm _realm, String doctorId) throws Exception {
        // With no SyncState rows, min returns null and the bound falls back to 0.
        long downloadedTill = AppUtils.firstNonNull(
            _realm.where(SyncState.class).min("lastSyncTime"), 0L).longValue();
        Task<QuerySnapshot> devicesQueryTask = firestore
            .collection( FirestoreCollection.DOCTOR_DEVICE.getCollectionName() )
            .whereEqualTo( "doctorId", doctorId)
            .whereGreaterThanOrEqualTo("uploadedAt", downloadedTill)
            .whereEqualTo("isActive", true)
            .orderBy("uploadedAt", Query.Direction.ASCENDING)
            .get( Source.SERVER );
        try {
            QuerySnapshot dqs = Tasks.await( devicesQueryTask );
            ArrayList<String> deviceIds = new ArrayList<>();
            for( DocumentSnapshot deviceDoc : dqs.getDocuments() ) {
                progressTracker.increment();
                String deviceId = deviceDoc.getId();
                // Skips this device's own id.
                if(!AppUtils.getDeviceId().equals(deviceId) ) {
                    deviceIds.add( deviceId );
                }
            }
            deviceIds.add("");
            this.updatedByIds = deviceIds;
            // More than ten ids only records a non-fatal Crashlytics exception; the list is still
            // stored and returned.
            if( updatedByIds.size() > 10 ) {
                FirebaseCrashlytics.getInstance().setCustomKey("doctorId", doctorId);
                FirebaseCrashlytics.getInstance().setCustomKey("downloadedTill", downloadedTill);
                FirebaseCrashlytics.getInstance().recordException(new LanbeMexException("Size More Than 10, firestore will fail going ahead"));
            }
            return this.updatedByIds;
        } catch ( ExecutionException ex ) {
            ex.printStackTrace();
            if(ex.getMessage().contains("Failed to get documents from server")) {
                Log.e( "LanbeMexFirestoreManager", "downloadActiveDoctorDevices:",
                    new LanbeMexException("Failed to get documents from server. ERROR"));
                resetFirestoreConnection();
                FirebaseCrashlytics.getInstance().setCustomKey("doctorId", doctorId);
                FirebaseCrashlytics.getInstance().log("Firebase Connection Error, resetting connection.");
            }
            throw ex;
        } catch ( Exception ex ) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * The newest non-deleted reception invite of one receptionist.
     */
    public Query queryLatestInviteByReceptionist(String receptionistId) {
        return firestore
                .collection( FirestoreCollection.RECEPTION_INVITE.getCollectionName() )
                .whereEqualTo("receptionistId", receptionistId)
                .whereEqualTo("isDeleted", false)
                .orderBy( "uploadedAt", Query.Direction.DESCENDING)
                .limit( 1L );
    }


    /**
     * Upserts one patient payment document as an Invoice. The doctor, patient and clinic must
     * resolve locally or by server fetch, or LanbeMexException is thrown. When deletePaymentGiven is
     * true, the PATIENT_PAYMENT sync cursor is left untouched.
     */
    public Invoice savePatientPaymentToRealm(io.realm.Realm realm, DocumentSnapshot document, boolean deletePaymentGiven) throws Exception {
        // Stays null if anything fails, but a failure rethrows, so a normal return always carries
        // the invoice.
        Invoice invoice = null;
        try {
            String doctorUid = document.getString("doctorId");
            Doctor theDoctor = realm.where(Doctor.class).equalTo("firebaseUId", doctorUid).findFirst();

            if (theDoctor == null) {
                throw new LanbeMexException("Payment does not belong to this doctor");
            }

            String patientId = document.getString("patientId");
            Patient thePatient = realm.where(Patient.class).equalTo("syncMetadata.firestoreId", patientId).findFirst();

            // Fetching the patient saves it without touching the PATIENT cursor, and commits its
            // own transaction before this method opens one.
            if (thePatient == null) {
                thePatient = fetchPatient(realm, patientId);
            }

            if (thePatient == null) {
                throw new LanbeMexException("Payment patient does not belong to this patient");
            }

            String clinicId = document.getString("clinicId");
            Clinic theClinic = realm.where(Clinic.class).equalTo("auditInfo.firestoreId", clinicId).findFirst();
            if (theClinic == null) {
                theClinic = fetchClinic(realm, clinicId);
            }

            if (theClinic == null) {
                throw new LanbeMexException("Clinic does not belong to this doctor");
            }

            long dateTime = AppUtils.firstNonNull(document.getLong("dateTime"), 0L).longValue();
            double currentTotal = AppUtils.firstNonNull(document.getDouble("currentTotal"), 0.0).doubleValue();
            double previousBalance = AppUtils.firstNonNull(document.getDouble("previousBalance"), 0.0).doubleValue();
            double paidAmount = AppUtils.firstNonNull(document.getDouble("paidAmount"), 0.0).doubleValue();
            double newBalance = AppUtils.firstNonNull(document.getDouble("newBalance"), 0.0).doubleValue();
            double discountAmount = AppUtils.firstNonNull(document.getDouble("discountAmount"), 0.0).doubleValue();
            String paymentAccountId = document.getString("invoiceId");
            String paymentLink = document.getString("paymentLink");
            long updatedOn = AppUtils.firstNonNull(document.getLong("updatedOn"), 0L).longValue();
            String deviceName = document.getString("updatedBy");
            long uploadedAt = AppUtils.firstNonNull(document.getTimestamp("uploadedAt"), new Timestamp(0L, 0)).toDate().getTime();
            // A missing paymentReceipt becomes an empty map, which the update below treats as no
            // receipt.
            Map paymentReceiptMap = AppUtils.firstNonNull((Map) document.get("paymentReceipt"), new HashMap<String, Object>());

            List paymentParticulars = new ArrayList();

            if (document.get("paymentParticulars") != null) {
                paymentParticulars = AppUtils.firstNonNull((List) document.get("paymentParticulars"), paymentParticulars);
            }

            Map<String, String> serviceChargeIds = new HashMap<>();

            // Download any service referenced by the payment that is not yet stored locally
            for (Object single: paymentParticulars) {
                Map singleMap = (Map) single;
                String serviceChargeLocalId = (String) singleMap.get("serviceId");

                // serviceChargeIds maps each service id that was not stored locally to the
                // Firestore id of the service downloaded for it; ServiceCharge2.fromMap receives
                // this map.
                ServiceCharge existingService = realm.where(ServiceCharge.class).equalTo("updatedByUser.firestoreId", serviceChargeLocalId).findFirst();

                if (existingService == null) {
                    FirebaseCrashlytics.getInstance().log(String.format(Locale.getDefault(),"savePatientPaymentToRealm: serviceId [%s] is missing in realm, downloading", serviceChargeLocalId));
                    ServiceCharge myService = downloadService(realm, serviceChargeLocalId);
                    FirebaseCrashlytics.getInstance().log(String.format(Locale.getDefault(),"savePatientPaymentToRealm: serviceId [%s] is available [%b]", serviceChargeLocalId, myService != null));

                    if (myService.getCurrentUpdatedByUser() != null) {
                        FirebaseCrashlytics.getInstance().log(String.format(Locale.getDefault(),"savePatientPaymentToRealm: serviceId [%s] has local firebaseId [%s]", serviceChargeLocalId, myService.getCurrentUpdatedByUser().getFirestoreId()));
                        serviceChargeIds.put(serviceChargeLocalId, myService.getCurrentUpdatedByUser().getFirestoreId());
                    } else {
                        FirebaseCrashlytics.getInstance().log(String.format(Locale.getDefault(),"savePatientPaymentToRealm: serviceId [%s] has NULL local firebaseId", serviceChargeLocalId));
                    }
                }
            }

            // The Firestore id is tried first; the fallback below matches a payment that has not
            // been uploaded yet by date and amounts.
            invoice = realm.where(Invoice.class).equalTo("metadata.firestoreId", document.getId()).findFirst();

            // Fall back to matching an unsynced local payment by its date and amounts
            if (invoice == null) {
                invoice = realm.where(Invoice.class).equalTo("dateTime", dateTime).equalTo("currentTotal", currentTotal).equalTo("paidAmount", paidAmount).findFirst();
            }

            realm.beginTransaction();

            if (invoice == null) {
                invoice = realm.createObject(Invoice.class, RealmController.getInstance().generateNextIdIn(Invoice.class, realm));

                SyncMetadata myMetadata = realm.createObject(SyncMetadata.class);
                myMetadata.setFirestoreId(document.getId());
                invoice.setMetadata(myMetadata);

                // The new invoice is added to the patient's appointments list, the list
                // uploadPatientPayment searches to find a payment's owner.
                RealmList<Invoice> appointments = new RealmList<>();

                if (thePatient.getAppointmentList() != null) {
                    appointments = thePatient.getAppointmentList();
                }

                appointments.add(invoice);
                thePatient.setAppointments(appointments);

                // A Receipt row keyed by the updating device id and the day of updatedOn. Its
                // closedAt value counts payments created here from that device's uploads on that
                // day.
                int dateInteger = AppUtils.dateToInt(new Date(updatedOn));
                Receipt myReceipt = realm.where(Receipt.class).equalTo("receiptNumber", deviceName).equalTo("status", dateInteger).findFirst();

                if (myReceipt == null) {
                    myReceipt = realm.createObject(Receipt.class, RealmController.getInstance().generateNextIdIn(Receipt.class, realm));
                    myReceipt.setReceiptNumberValue(deviceName);
                    myReceipt.setStatusValue(dateInteger);
                }

                // Incremented only when the invoice is new here, so saving the same document again
                // does not count it twice.
                myReceipt.setClosedAtValue(myReceipt.getClosedAtValue() + 1L);
            }

            if (invoice.getMetadata().getFirestoreId() == null) {
                invoice.getMetadata().setFirestoreId(document.getId());
            }

            invoice.syncSuppressed = true;

            // The remote copy wins when its updatedOn is at least the local timestamp. A new
            // invoice's metadata has timestamp 0, so it always takes the document's values.
            if (invoice.getMetadata() == null || invoice.getMetadata().getFirestoreId() == null || updatedOn >= invoice.getMetadata().getTimestamp()) {
                invoice.setDateTime(dateTime);
                invoice.setCurrentTotal(currentTotal);
                invoice.setPreviousBalance(previousBalance);
                invoice.setPaidAmount(paidAmount);
                invoice.setNewBalance(newBalance);
                invoice.setDiscountAmount(discountAmount);

                invoice.setClinicId(theClinic.getUploadedAt());

                if (paymentAccountId != null && paymentAccountId.length() > 0) {
                    // A blocking server read inside the open transaction; saveInvoice relies on
                    // that transaction for createObject.
                    ReferenceCode myAccount = fetchInvoice(realm, paymentAccountId);
                    invoice.setPaymentAccount(myAccount);
                }

                // The old particulars are deleted, not just unlinked, because each save rebuilds
                // them from the document.
                if (invoice.getParticulars() != null) {
                    invoice.getParticulars().deleteAllFromRealm();
                }

                RealmList<ServiceCharge2> serviceCharge2List = new RealmList<>();

                // A particular that comes back null is logged and skipped.
                for (Object single: paymentParticulars) {
                    ServiceCharge2 myParticular = ServiceCharge2.fromMap(realm, (Map)single, serviceChargeIds);
                    if (myParticular == null) {
                        FirebaseCrashlytics.getInstance().log("paymentParticular returned null");
                        continue;
                    }
                    serviceCharge2List.add(myParticular);
                }

                invoice.setParticulars(serviceCharge2List);

                if (invoice.getReceipt() != null) {
                    invoice.getReceipt().deleteFromRealm();
                }

                // Recompute the outstanding balance over all of the patient's payments and store it on the latest one
                Invoice latestInvoice = thePatient.getAppointmentList().where().sort("dateTime", Sort.DESCENDING).findFirst();

                if (latestInvoice == null) {
                    latestInvoice = invoice;
                }

                double totalAmountPayable = thePatient.getAppointmentList().where().sum("currentTotal").doubleValue();
                double totalAmountReceived = thePatient.getAppointmentList().where().sum("paidAmount").doubleValue();
                double balanceFromDiscount = thePatient.getAppointmentList().where().sum("discountAmount").doubleValue();

                // Example: payments totalling 800 with 50 discount and 600 paid leave 150, stored
                // on the latest invoice by dateTime. The sums include this invoice's new amounts
                // because they run inside the same write transaction.
                double balanceAmount = totalAmountPayable - balanceFromDiscount - totalAmountReceived;

                latestInvoice.setNewBalance(balanceAmount);

                // The first VisitRecord found for the patient is always deleted, and a new one is
                // created only while a balance remains.
                VisitRecord existingVisit = realm.where(VisitRecord.class).equalTo("patient.updatedAt", thePatient.getUpdatedAtValue()).findFirst();

                if (existingVisit != null) {
                    existingVisit.deleteFromRealm();
                }

                // A balance of exactly 0, or a negative balance, creates no record.
                if (balanceAmount > 0) {
                    VisitRecord askVisit = realm.createObject(VisitRecord.class, RealmController.getInstance().generateNextIdIn(VisitRecord.class, realm));
                    askVisit.setPatientRecord(thePatient);
                    askVisit.setClinicRecord(latestInvoice);
                    askVisit.setTimestampValue(latestInvoice.getDateTime());
                }

                // An empty receipt map leaves the invoice without a receipt, because the old
                // receipt was deleted above.
                if (!paymentReceiptMap.isEmpty()) {
                    invoice.setReceipt(PaymentReceipt.fromMap(realm, paymentReceiptMap));
                }

                invoice.getMetadata().setFirestoreId(document.getId());
                invoice.getMetadata().setLocalId(deviceName);
                invoice.getMetadata().setTimestamp(updatedOn);
                invoice.getMetadata().setSynced(false);
            }

            // The cursor moves to uploadedAt unless deletePaymentGiven is true.
            if (!deletePaymentGiven) {
                SyncState prescriptionSyncState = realm.where(SyncState.class).equalTo("collectionName", FirestoreCollection.PATIENT_PAYMENT.getCollectionName()).findFirst();

                if (prescriptionSyncState == null) {
                    prescriptionSyncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    prescriptionSyncState.setCollection(FirestoreCollection.PATIENT_PAYMENT);
                }

                prescriptionSyncState.setLastSyncTime(uploadedAt);
            }

            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();

            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }

            if (document.exists()) {
                FirebaseCrashlytics.getInstance().setCustomKey("documentId", document.getId());
                FirebaseCrashlytics.getInstance().setCustomKey("document", gson.toJson(document.getData()));
            }

            throw e;
        }

        return invoice;
    }

    /**
     * Starts a server read of one reward SKU document and returns the task without waiting.
     */
    public Task<DocumentSnapshot> fetchDoctorRewardSku(String id) {
        return firestore.collection(FirestoreCollection.DOCTOR_REWARD_SKU.getCollectionName()).document(id).get(Source.SERVER);
    }

    /**
     * Downloads one clinic and saves it with ignoreLastSyncTime true, so the CLINIC cursor stays
     * put. It runs when another record points at a clinic that is not stored yet. A document that
     * does not exist has no doctorId, so saveClinicToRealm rejects it.
     */
    public Clinic fetchClinic(Realm realm, String firebaseId) throws Exception {
        Task<DocumentSnapshot> brandRef = firestore.collection(FirestoreCollection.CLINIC.getCollectionName()).document(firebaseId).get(Source.SERVER);

        try {

            DocumentSnapshot document = Tasks.await(brandRef);
            progressTracker.refresh();

            return saveClinicToRealm(realm, document, true, false);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Upserts one patient. The doctor must already be stored locally, and the default clinic is
     * fetched if missing. A patient not found by Firestore id is matched by createdOn and exact
     * name before a new one is created. When the remote copy wins, the scalar fields are
     * overwritten and every history list is rebuilt from the document. deletePatientGiven false
     * moves the PATIENT cursor; fetchPatient passes true.
     */
    public Patient savePatientToRealm(io.realm.Realm realm, DocumentSnapshot document, boolean deletePatientGiven) throws Exception {
        Patient thePatient = null;

        try {
            String doctorUid = document.getString("doctorId");
            Doctor theDoctor = realm.where(Doctor.class).equalTo("firebaseUId", doctorUid).findFirst();

            if (theDoctor == null) {
                throw new LanbeMexException("Patient doctor does not belong to this doctor");
            }

            String defaultClinicId = document.getString("defaultClinicId");
            Clinic theClinic = realm.where(Clinic.class).equalTo("auditInfo.firestoreId", defaultClinicId).findFirst();
            if (theClinic == null) {
                theClinic = fetchClinic(realm, defaultClinicId);
            }

            if (theClinic == null) {
                throw new LanbeMexException("Patient clinic= does not belong to this doctor");
            }

            String firebaseId = document.getId();
            long updatedOn = AppUtils.firstNonNull(document.getLong("updatedOn"), 0L).longValue();
            String deviceName = document.getString("updatedBy");
            long uploadedAt = AppUtils.firstNonNull(document.getTimestamp("uploadedAt"), new Timestamp(0L, 0)).toDate().getTime();
            Map referredBy = AppUtils.firstNonNull((Map) document.get("referredByConsultant"), new HashMap<String, Object>());

            String patientName = document.getString("patientName");

            String gender = document.getString("gender");
            String mobileNumber = document.getString("mobileNumber");
            String alternativeMobileNumber = document.getString("alternateMobileNumber");
            int birthDate = AppUtils.firstNonNull(document.getLong("birthDate"), 0L).intValue();
            Double ageInYears = AppUtils.firstNonNull(document.getDouble("ageInYears"), 0.0);

            int ageRecordedOn = AppUtils.firstNonNull(document.getLong("ageRecordedOn"), 0L).intValue();

            int referenceAgeDob = AppUtils.firstNonNull(document.getLong("referenceAgeDOB"), 0L).intValue();

            String bloodGroup = document.getString("bloodGroup");
            String address = document.getString("address");
            String city = document.getString("city");
            String state = document.getString("state");
            String pincode = document.getString("pincode");

            String motherName = document.getString("mothersName");
            String customOpdId = document.getString("customOPDId");
            String occupation = document.getString("occupation");
            String emailAddress = document.getString("emailAddress");
            long firebaseIndexedId = AppUtils.firstNonNull(document.getLong("firebaseIndexedId"), 0L).longValue();
            long createdOn = AppUtils.firstNonNull(document.getLong("createdOn"), 0L).longValue();
            boolean isArchived = AppUtils.firstNonNull(document.getBoolean("isArchived"), Boolean.FALSE).booleanValue();

            List allergies = new ArrayList();

            if (document.get("patientAllergies") != null) {
                allergies = AppUtils.firstNonNull((List) document.get("patientAllergies"), allergies);
            }

            List immunizationHistory = new ArrayList();

            if (document.get("immunizationHistory") != null) {
                immunizationHistory = AppUtils.firstNonNull((List) document.get("immunizationHistory"), immunizationHistory);
            }

            List familyHistory = new ArrayList();

            if (document.get("patientFamilyHistory") != null) {
                familyHistory = AppUtils.firstNonNull((List) document.get("patientFamilyHistory"), familyHistory);
            }

            List birthHistory = new ArrayList();

            if (document.get("patientBirthHistory") != null) {
                birthHistory = AppUtils.firstNonNull((List) document.get("patientBirthHistory"), birthHistory);
            }

            List riskHistory = new ArrayList();

            if (document.get("patientRiskHistory") != null) {
                riskHistory = AppUtils.firstNonNull((List) document.get("patientRiskHistory"), riskHistory);
            }

            List surgicalHistory = new ArrayList();

            if (document.get("patientSurgicalHistory") != null) {
                surgicalHistory = AppUtils.firstNonNull((List) document.get("patientSurgicalHistory"), surgicalHistory);
            }

            List lmpHistory = new ArrayList();

            if (document.get("patientLMPHistory") != null) {
                lmpHistory = AppUtils.firstNonNull((List) document.get("patientLMPHistory"), lmpHistory);
            }

            List otherHistory = new ArrayList();

            if (document.get("patientOtherHistory") != null) {
                otherHistory = AppUtils.firstNonNull((List) document.get("patientOtherHistory"), otherHistory);
            }

            // The Firestore id is tried first. The fallback below matches a patient that has not
            // been uploaded yet, created at the same moment with the same name.
            thePatient = realm.where(Patient.class).equalTo("syncMetadata.firestoreId", firebaseId).findFirst();

            // Fall back to matching an unsynced local patient by creation time and name
            if (thePatient == null) {
                thePatient = realm.where(Patient.class).equalTo("createdOn", createdOn).equalTo("patientName", patientName).findFirst();
            }

            realm.beginTransaction();

            if (thePatient == null) {
                thePatient = realm.createObject(Patient.class, RealmController.getInstance().generateNextIdIn(Patient.class, realm));

                // Only a newly created patient gets this default clinic; an existing patient keeps
                // the clinic it already has.
                thePatient.setClinic(theClinic);

                SyncMetadata myMetadata = realm.createObject(SyncMetadata.class);
                myMetadata.setLocalId(deviceName);
                myMetadata.setTimestamp(0L);
                myMetadata.setSynced(false);
                myMetadata.setFirestoreId(document.getId());
                thePatient.setSyncMetadata(myMetadata);

                // The same per-device, per-day Receipt counter as for payments, but here createdAt
                // counts new patients.
                int dateInteger = AppUtils.dateToInt(new Date(updatedOn));
                Receipt myReceipt = realm.where(Receipt.class).equalTo("receiptNumber", deviceName).equalTo("status", dateInteger).findFirst();

                if (myReceipt == null) {
                    myReceipt = realm.createObject(Receipt.class, RealmController.getInstance().generateNextIdIn(Receipt.class, realm));
                    myReceipt.setReceiptNumberValue(deviceName);
                    myReceipt.setStatusValue(dateInteger);
                }

                myReceipt.setCreatedAtValue(myReceipt.getCreatedAtValue() + 1L);
            }

            if (thePatient.getAuditInfo().getFirestoreId() == null) {
                thePatient.getAuditInfo().setFirestoreId(document.getId());
            }

            thePatient.syncSuppressed = true;

            if (thePatient.getAuditInfo() == null || thePatient.getAuditInfo().getFirestoreId() == null || updatedOn >= thePatient.getAuditInfo().getTimestamp()) {
                // An empty referredByConsultant, or one that Consultant.fromMap returns null for,
                // leaves the current consultant as it is.
                if (!referredBy.isEmpty()) {
                    Consultant currentConsultant = Consultant.fromMap(referredBy, realm);
                    if (currentConsultant != null) {
                        thePatient.setConsultant(currentConsultant);
                    }
                }

                thePatient.setPatientName(patientName);
                thePatient.setGender(gender);
                thePatient.setMobileNumber(mobileNumber);
                thePatient.setAlternateMobileNumber(alternativeMobileNumber);
                thePatient.setBirthDate(birthDate);
                thePatient.setAgeInYearsValue(ageInYears);
                thePatient.setAgeRecordedOnValue(ageRecordedOn);
                thePatient.setAgeReferenceDob(referenceAgeDob);
                thePatient.setBloodGroup(bloodGroup);
                thePatient.setAddress(address);
                thePatient.setCustomOpdId(customOpdId);
                thePatient.setOccupation(occupation);
                thePatient.setEmail(emailAddress);
                thePatient.setCity(city);
                thePatient.setState(state);
                thePatient.setPincode(pincode);
                thePatient.setMothersName(motherName);
                // The server's firebaseIndexedId overwrites the local one. Patients still at 0
                // afterwards are the ones preparePatientIds will number.
                thePatient.setFirebaseIndexedId(firebaseIndexedId);
                thePatient.setCreatedOn(createdOn);
                thePatient.setArchived(isArchived);

                RealmList<LevelEntry> myAllergies = new RealmList<>();

                if (!allergies.isEmpty()) {
                    for (Object single: allergies) {
                        String inputS = (String) single;
                        // Allergies are shared LevelEntry rows matched by text ignoring case; new
                        // ones start at level 0.
                        LevelEntry existingAllergy = realm.where(LevelEntry.class).equalTo("text", inputS, Case.INSENSITIVE).findFirst();

                        if (existingAllergy == null) {
                            existingAllergy = realm.createObject(LevelEntry.class, RealmController.getInstance().generateNextIdIn(LevelEntry.class, realm));
                            existingAllergy.setText(inputS);
                            existingAllergy.setLevel(0);
                        }

                        myAllergies.add(existingAllergy);
                    }
                }

                thePatient.setAllergies(myAllergies);

                RealmList<ImmunizationRecord> immunizations = new RealmList<>();

                if (!immunizationHistory.isEmpty()) {
                    for (Object single: immunizationHistory) {
                        ImmunizationRecord immunizationRecord = ImmunizationRecord.fromMap(thePatient, (Map)single, realm);
                        if (immunizationRecord == null) {
                            continue;
                        }
                        immunizations.add(immunizationRecord);
                    }
                }

                // Realm does not cascade deletes, so each immunization's age-range row is deleted
                // before the immunization rows themselves.
                if (thePatient.getImmunizations() != null && !thePatient.getImmunizations().isEmpty()) {
                    for (ImmunizationRecord myRecord: thePatient.getImmunizations()) {
                        if (myRecord.getAgeRangeValue() != null) {
                            myRecord.getAgeRangeValue().deleteFromRealm();
                        }
                    }

                    thePatient.getImmunizations().deleteAllFromRealm();
                }

                thePatient.setImmunizations(immunizations);

                RealmList<PatientHistoryRecord> familyHistories = new RealmList<>();

                if (!familyHistory.isEmpty()) {
                    for (Object single: familyHistory) {
                        PatientHistoryRecord historyRecord = PatientHistoryRecord.fromMap((Map)single, realm);
                        if (historyRecord == null) {
                            continue;
                        }
                        familyHistories.add(historyRecord);
                    }
                }

                // Each history list owns its rows, so the old rows are deleted before the rebuilt
                // list is set. The same happens for the birth, risk, surgical, LMP and other
                // histories below.
                if (thePatient.getFamilyHistory() != null && !thePatient.getFamilyHistory().isEmpty()) {
                    thePatient.getFamilyHistory().deleteAllFromRealm();
                }

                thePatient.setFamilyHistory(familyHistories);

                RealmList<PatientHistoryRecord> birthHistories = new RealmList<>();

                if (!birthHistory.isEmpty()) {
                    for (Object single: birthHistory) {
                        PatientHistoryRecord historyRecord = PatientHistoryRecord.fromMap((Map)single, realm);
                        if (historyRecord == null) {
                            continue;
                        }
                        birthHistories.add(historyRecord);
                    }
                }

                if (thePatient.getBirthHistory() != null && !thePatient.getBirthHistory().isEmpty()) {
                    thePatient.getBirthHistory().deleteAllFromRealm();
                }

                thePatient.setBirthHistory(birthHistories);

                RealmList<PatientHistoryRecord> riskHistories = new RealmList<>();

                if (!riskHistory.isEmpty()) {
                    for (Object single: riskHistory) {
                        PatientHistoryRecord historyRecord = PatientHistoryRecord.fromMap((Map)single, realm);
                        if (historyRecord == null) {
                            continue;
                        }
                        riskHistories.add(historyRecord);
                    }
                }

                if (thePatient.getRiskHistory() != null && !thePatient.getRiskHistory().isEmpty()) {
                    thePatient.getRiskHistory().deleteAllFromRealm();
                }

                thePatient.setRiskHistory(riskHistories);

                RealmList<PatientHistoryRecord> surgicalHistories = new RealmList<>();

                if (!surgicalHistory.isEmpty()) {
                    for (Object single: surgicalHistory) {
                        PatientHistoryRecord historyRecord = PatientHistoryRecord.fromMap((Map)single, realm);
                        if (historyRecord == null) {
                            continue;
                        }
                        surgicalHistories.add(historyRecord);
                    }
                }

                if (thePatient.getSurgicalHistory() != null && !thePatient.getSurgicalHistory().isEmpty()) {
                    thePatient.getSurgicalHistory().deleteAllFromRealm();
                }

                thePatient.setSurgicalHistory(surgicalHistories);

                RealmList<PatientHistoryRecord> lmpHistories = new RealmList<>();

                if (!lmpHistory.isEmpty()) {
                    for (Object single: lmpHistory) {
                        PatientHistoryRecord historyRecord = PatientHistoryRecord.fromMap((Map)single, realm);
                        if (historyRecord == null) {
                            continue;
                        }
                        lmpHistories.add(historyRecord);
                    }
                }

                if (thePatient.getLmpHistory() != null && !thePatient.getLmpHistory().isEmpty()) {
                    thePatient.getLmpHistory().deleteAllFromRealm();
                }

                thePatient.setLmpHistory(lmpHistories);

                RealmList<PatientHistoryRecord> otherHistories = new RealmList<>();

                if (!otherHistory.isEmpty()) {
                    for (Object single: otherHistory) {
                        PatientHistoryRecord historyRecord = PatientHistoryRecord.fromMap((Map)single, realm);
                        if (historyRecord == null) {
                            continue;
                        }
                        otherHistories.add(historyRecord);
                    }
                }

                if (thePatient.getOtherHistory() != null && !thePatient.getOtherHistory().isEmpty()) {
                    thePatient.getOtherHistory().deleteAllFromRealm();
                }

                thePatient.setOtherHistory(otherHistories);

                SyncMetadata currentMetaData = thePatient.getAuditInfo();

                currentMetaData.setLocalId(deviceName);
                currentMetaData.setTimestamp(updatedOn);
                currentMetaData.setSynced(false);
                currentMetaData.setFirestoreId(document.getId());
                thePatient.setSyncMetadata(currentMetaData);
            }

            // Only a download-loop save, with false, moves the PATIENT cursor.
            if (!deletePatientGiven) {
                SyncState prescriptionSyncState = realm.where(SyncState.class).equalTo("collectionName", FirestoreCollection.PATIENT.getCollectionName()).findFirst();

                if (prescriptionSyncState == null) {
                    prescriptionSyncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    prescriptionSyncState.setCollection(FirestoreCollection.PATIENT);
                }

                prescriptionSyncState.setLastSyncTime(uploadedAt);
            }

            realm.commitTransaction();


        } catch (Exception e) {
            e.printStackTrace();

            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }

            if (document.exists()) {
                FirebaseCrashlytics.getInstance().setCustomKey("documentId", document.getId());
                FirebaseCrashlytics.getInstance().setCustomKey("document", gson.toJson(document.getData()));
            }

            throw e;
        }

        return thePatient;
    }


    /**
     * Fetches doctor/{doctorUId} and applies it with restoreDoctor and true, so the DOCTOR cursor
     * stays put. It only updates a doctor already stored locally with the matching serverId;
     * otherwise restoreDoctor throws.
     */
    public Doctor downloadDoctor(Realm realm, String doctorUId) throws Exception {
        DocumentReference doctorDocRef = firestore.collection(FirestoreCollection.DOCTOR.getCollectionName())
                .document(doctorUId);
        Task<DocumentSnapshot> task = doctorDocRef.get(Source.SERVER);
        DocumentSnapshot apiResponse;
        try {
            apiResponse = Tasks.await(task);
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
        // No ordering is applied, so the first document of the result is used as the latest one.
        Query printInfoQuery = firestore.collection(FirestoreCollection.STAFF_RX_PRINT_INFO.getCollectionName())
                .whereEqualTo("doctorId", doctorId)
                .whereEqualTo("patientUId", patientUID);

        Task<QuerySnapshot> task = printInfoQuery.get(Source.SERVER);
        QuerySnapshot querySnapshot;
        try {
            querySnapshot = Tasks.await(task);
            if (querySnapshot.getDocuments().size() == 0) {
                return null;
            }

            // A missing uploadedAt reads as the epoch, which is always older than a day and so
            // returns an empty string.
            long lastUpdatedAt = AppUtils.firstNonNull(querySnapshot.getDocuments().get(0)
                            .getTimestamp("uploadedAt")
                    , new Timestamp(0L, 0)).toDate().getTime();
            // 86,400,000 ms is 24 hours. Example: a record uploaded 25 hours ago returns an empty
            // string, and one from 2 hours ago returns its printDocumentName.
            if (System.currentTimeMillis() - lastUpdatedAt > 86400000L)
                return "";

            // A missing printDocumentName makes toString throw, and the generic catch then returns
            // null.
            return querySnapshot.getDocuments().get(0).get("printDocumentName").toString();
        } catch (ExecutionException e) {
            e.printStackTrace();
            if (e.getMessage().contains("Failed to get documents from server")) {
                Log.e("LanbeMexFirestoreManager", "downloadActiveDoctorDevices:",
                        new LanbeMexException("Failed to get documents from server. ERROR"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Upserts one full visit for a doctor user; for anyone else it returns null without reading
     * the document. The doctor must already be stored locally, and the patient and clinic are
     * fetched if missing. When the remote copy wins, each clinical list is rebuilt from the
     * document. A new visit is added to the patient's prescriptions list. After the commit,
     * RealmController.syncPrescriptions runs with the visit's prescriptions.
     */
    public Visit savePatientVisit(Realm realm, DocumentSnapshot visitDoc, boolean skipSyncState) throws Exception {
        if (!AppUtils.isDoctor())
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

            // IN_PERSON is used when visitType is absent or null; an unknown value makes valueOf
            // throw.
            ReminderTemplates.ConsultationMode visitType = ReminderTemplates.ConsultationMode.IN_PERSON;
            if (visitDoc.contains("visitType") && visitDoc.get("visitType") != null)
                visitType = ReminderTemplates.ConsultationMode.valueOf(visitDoc.getString("visitType"));

            int visitDate = AppUtils.firstNonNull(visitDoc.getLong("visitDate"), 0L).intValue();
            int visitTime = AppUtils.firstNonNull(visitDoc.getLong("visitTime"), 0L).intValue();

            List<Map> complaintsList = new ArrayList<>();
            if (visitDoc.contains("complaintList"))
                complaintsList = (List<Map>) AppUtils.firstNonNull(
                        visitDoc.get("complaintList"), complaintsList);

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

            // When no visit has this Firestore id, the fallback matches one that has not been
            // uploaded yet by visitDate, visitTime and createdOn.
            Visit visit = null;
            String documentId = visitDoc.getId();
            visit = realm.where(Visit.class).equalTo("syncMetadata.firestoreId", documentId).findFirst();
            if (visit == null)
                visit = realm.where(Visit.class)
                        .equalTo("visitDate", visitDate)
                        .equalTo("visitTime", visitTime)
                        .equalTo("createdOn", createdOn).findFirst();

            realm.beginTransaction();

            // A new visit gets metadata with timestamp 0, so the check below always fills it from
            // the document.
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

                // The per-device, per-day Receipt counter again, here counting new visits in
                // paidAt.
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

            if (visit.getSyncMetadata().getFirestoreId() == null)
                visit.getSyncMetadata().setFirestoreId(visitDoc.getId());

            visit.syncSuppressed = true;
            // The local copy is kept only when its timestamp is strictly newer. That is the
            // remote-wins-ties rule of the other save methods, written the other way round.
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
                // Complaint rows belong to this visit and are deleted before the new list is set;
                // the vitals and prescriptions below are handled the same way.
                if (visit.getComplaints() != null && !visit.getComplaints().isEmpty())
                    visit.getComplaints().deleteAllFromRealm();
                visit.setComplaints(complaints);

                RealmList<Tally> clinicalFindings = new RealmList<>();
                if (!clinicalFinding.isEmpty()) {
                    for (String finding : clinicalFinding) {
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
                // Findings are shared Tally rows found by label ignoring case, so the list is only
                // cleared and the rows stay for other visits. Investigations, diagnoses and advice
                // are also only cleared.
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
                        Counter adviceObj = realm.where(Counter.class)
                                .equalTo("label", advice, Case.INSENSITIVE)
                                .findFirst();
                        if (adviceObj == null) {
                            adviceObj = realm.createObject(Counter.class,
                                    RealmController.getInstance().generateNextIdIn(Counter.class, realm));
                            adviceObj.setLabel(advice);
                            // New advice Counter rows start at count 1 here, while
                            // saveAdviceTemplateToRealm starts them at 0.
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

            if (!skipSyncState) {
                SyncState syncState = realm.where(SyncState.class)
                        .equalTo("collectionName", FirestoreCollection.PATIENT_VISIT.getCollectionName())
                        .findFirst();
                if (syncState == null) {
                    syncState = realm.createObject(SyncState.class,
                            RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreCollection.PATIENT_VISIT);
                }
                syncState.setLastSyncTime(uploadedAt);
            }
            realm.commitTransaction();
            // Runs after the commit, outside the transaction, with the visit's rebuilt
            // prescription list.
            RealmController.getInstance().syncPrescriptions(realm, visit.getPrescriptions());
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

    /**
     * Fetches one service by id and saves it with wasPending true, which leaves the MY_SERVICE
     * cursor alone. The read blocks.
     */
    public ServiceCharge downloadService(Realm realm, String id) throws Exception {
        DocumentSnapshot serviceDoc = Tasks.await(firestore
                .collection(FirestoreCollection.MY_SERVICE.getCollectionName())
                .document(id)
                .get(Source.SERVER));
        progressTracker.onServiceDownloaded();

        return saveMyService(realm, serviceDoc, true);
    }

    /* This is not the total records in firebase but only the records that are synced
     * back to the device and can be found locally in Realm.
     * */
    public long countSyncedRecords(Realm realm) {
        // A record counts once it has any metadata, whether pending or uploaded.
        long patientsCount = realm.where(Patient.class)
                .isNotNull("syncMetadata")
                .count();

        long visitsCount = realm.where(Visit.class)
                .isNotNull("syncMetadata")
                .count();

        return patientsCount + visitsCount;
    }

    /**
     * Receptionist counterpart of savePatientVisit. It returns null for a doctor user, and
     * otherwise stores only the visit's date, time, mode, clinic, follow-up and creation fields.
     * All clinical lists are set empty and both notes to null, even when the document carries
     * them. It does not touch the Receipt counters.
     */
    public Visit savePatientVisitSummary(Realm realm, DocumentSnapshot visitDoc, boolean skipSyncState) throws Exception {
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
                // Setting new empty lists unlinks the old list rows without deleting them.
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
                        .equalTo("collectionName", FirestoreCollection.PATIENT_VISIT.getCollectionName())
                        .findFirst();
                if (syncState == null) {
                    syncState = realm.createObject(SyncState.class,
                            RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreCollection.PATIENT_VISIT);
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

    /**
     * A one-off server read: at most one patient of the doctor whose firebaseIndexedId equals
     * updatedAt, sent to the listener.
     */
    public void addPatientListener(String doctorId, long updatedAt,
                                   OnCompleteListener<QuerySnapshot> listener) {
        firestore.collection(FirestoreCollection.PATIENT.getCollectionName())
                .whereEqualTo("doctorId", doctorId)
                .whereEqualTo("firebaseIndexedId", updatedAt)
                .limit(1)
                .get(Source.SERVER)
                .addOnCompleteListener(listener);
    }

    /**
     * Advice templates of the doctor uploaded at or after lastSyncOn by a device in updatedByIds,
     * oldest first.
     */
    public Query queryAdviceTemplates(String doctorUid, long lastSyncOn) {
        Query adviceTemplateQuery = firestore.collection(FirestoreCollection.ADVICE_TEMPLATE.getCollectionName())
                .whereEqualTo("doctorId", doctorUid)
                .whereGreaterThanOrEqualTo("uploadedAt", new Date(lastSyncOn))
                .whereIn("updatedBy", updatedByIds)
                .orderBy("uploadedAt", Query.Direction.ASCENDING);

        return adviceTemplateQuery;
    }


    /**
     * Upload of one clinic. If it already has a Firestore id, only the pending flag is cleared
     * after the merge. Otherwise add() is used, audit info is created with this device's id if
     * missing, and the generated id is stored.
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
            // Only the add path creates audit info; the update path above requires it to exist
            // already.
            if (clinic.getAuditInfo() == null) {
                SyncMetadata syncMetadata = realm.createObject(SyncMetadata.class);
                syncMetadata.setLocalId(AppUtils.getDeviceId());
                clinic.setAuditInfo(syncMetadata);
            }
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

    /**
     * Upserts one prescription template as a ConsultationTemplate; downloadUpdatedRxTemplates
     * calls it. The doctor must already be stored locally. When the remote copy wins, the
     * template's diagnoses and prescriptions are rebuilt, or, for an archived document, cleared
     * and flagged. With updateSyncState false the PRESCRIPTION_TEMPLATE cursor moves to
     * uploadedAt; true leaves it alone.
     */
    public final void savePatientVisit2(Realm realm, DocumentSnapshot document, boolean updateSyncState) throws Exception {
        try {
            String doctorId = document.getString("doctorId");
            if (realm.where(Doctor.class).equalTo("firebaseUId", doctorId).findFirst() == null) {
                throw new LanbeMexException("Invalid Doctor");
            }
            long updatedOn = AppUtils.firstNonNull(document.getLong("updatedOn"), 0L);
            String updatedBy = document.getString("updatedBy");

            //UTC Time
            long uploadedTimestamp = AppUtils.firstNonNull(document.getTimestamp("uploadedAt"), new Timestamp(0L,0)).toDate().getTime();

            long createdOn = document.contains("createdOn") ?
                    AppUtils.firstNonNull(document.getLong("createdOn"), 0L) : 0L;

            String templateName = document.getString("templateName");
            boolean isArchived = AppUtils.firstNonNull(document.getBoolean("isArchived"), false);


            List diagnosisList = new ArrayList();
            List prescriptionList = new ArrayList();
            if (!isArchived) {
                if (document.contains("diagnosisList")) {
                    diagnosisList = AppUtils.firstNonNull((List) document.get("diagnosisList"), diagnosisList);
                }
                if (document.contains("prescriptionList")) {
                    prescriptionList = AppUtils.firstNonNull((List) document.get("prescriptionList"), prescriptionList);
                }
            }

            String firestoreId = document.getId();

            ConsultationTemplate consultationTemplate = realm.where(ConsultationTemplate.class).equalTo("audit.firestoreId", firestoreId).findFirst();
            if(consultationTemplate == null) {
                consultationTemplate = realm.where(ConsultationTemplate.class).equalTo("templateName", templateName).equalTo("createdOn", createdOn).findFirst();
            }

            // The transaction opens only after the lookups. Everything from here to realm.commitTransaction() is
            // rolled back together in the catch block.
            realm.beginTransaction();
            if (consultationTemplate == null) {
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

            if (consultationTemplate.getAuditValue().getFirestoreId() == null) {
                consultationTemplate.getAuditValue().setFirestoreId(firestoreId);
            }
            consultationTemplate.skipAudit = true;

            //Overwrite the local template when it is untracked or the remote copy is at least as new.
            if (consultationTemplate.getAuditValue() == null
                    || consultationTemplate.getAuditValue().getFirestoreId() == null
                    || (updatedOn >= consultationTemplate.getAuditValue().getTimestamp())) {
                if (isArchived) {
                    // Archiving clears the diagnosis links, deletes the prescription rows and sets
                    // the flag; the name is not updated.
                    if (consultationTemplate.getDiagnosesValue() != null)
                        consultationTemplate.getDiagnosesValue().clear();
                    if (consultationTemplate.getPrescriptionsValue() != null)
                        consultationTemplate.getPrescriptionsValue().deleteAllFromRealm();

                    consultationTemplate.setArchivedValue(true);
                } else {
                    consultationTemplate.setTemplateNameValue(templateName);

                    //Rebuild the diagnoses from the document
                    RealmList<Diagnosis> diagnosisRealmList = new RealmList<>();
                    if (!diagnosisList.isEmpty()) {
                        for (Object dO : diagnosisList) {
                            Diagnosis diagnosis = Diagnosis.fromMap((Map) dO, realm);
                            if (diagnosis == null) continue;
                            diagnosisRealmList.add(diagnosis);
                        }
                    }
                    // Diagnosis links are cleared, not deleted, while the prescription rows below
                    // are deleted, because prescription items are rebuilt each time.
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
                consultationTemplate.setUpdatedOnValue(updatedOn);
                SyncMetadata syncMetadata = consultationTemplate.getAuditValue();
                syncMetadata.setFirestoreId(firestoreId);
                syncMetadata.setLocalId(updatedBy);
                syncMetadata.setTimestamp(updatedOn);
                syncMetadata.setSynced(false);
                consultationTemplate.setAuditValue(syncMetadata);
            }

            // false means move the cursor, which is what downloadUpdatedRxTemplates passes.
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
     * Clinics of the doctor uploaded at or after timestamp by a device in updatedByIds, oldest
     * first.
     */
    public Query queryClinics(String doctorId, long timestamp) {
        return firestore.collection(FirestoreCollection.CLINIC.getCollectionName()).whereEqualTo("doctorId", doctorId).whereGreaterThanOrEqualTo("uploadedAt", new Date(timestamp))
                .whereIn("updatedBy", updatedByIds).orderBy("uploadedAt", Query.Direction.ASCENDING);
    }

    /**
     * Upload of one AdviceTemplate, whose metadata lives in lastUpdate. Same update-or-add flow as
     * the other uploads; it returns the stored Firestore id.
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

    /**
     * Reads one invoice document and passes it to saveInvoice. saveInvoice opens no transaction,
     * so this must be called inside a write transaction such as the one in
     * savePatientPaymentToRealm.
     */
    public ReferenceCode fetchInvoice(Realm realm, String firestoreId) throws Exception {
        Task<DocumentSnapshot> task = firestore.collection(
                FirestoreCollection.PATIENT_PAYMENT_INVOICE.getCollectionName()
        ).document(firestoreId).get(Source.SERVER);
        try {
            DocumentSnapshot snapshot = Tasks.await(task);
            progressTracker.onInvoiceDownloaded();
            return saveInvoice(realm, snapshot);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Calendar events of the doctor uploaded at or after timestamp by a device in updatedByIds,
     * oldest first.
     */
    public final Query queryCalendarEvents(String doctorId, long timestamp) {
        return firestore.collection(FirestoreCollection.DOCTOR_CALENDAR_EVENT.getCollectionName()).whereEqualTo("doctorId", doctorId).whereGreaterThanOrEqualTo("uploadedAt", new Date(timestamp))
                .whereIn("updatedBy", updatedByIds).orderBy("uploadedAt", Query.Direction.ASCENDING);
    }

    /**
     * Non-blocking read of one invoice document, sent to the listener without saving it.
     */
    public void fetchInvoiceAsync(String firestoreId, OnCompleteListener<DocumentSnapshot> listener) {
        firestore.collection(FirestoreCollection.PATIENT_PAYMENT_INVOICE.getCollectionName()).document(firestoreId).get(Source.SERVER).addOnCompleteListener(listener);
    }

    /**
     * Doctor documents whose firebaseUId matches and that were uploaded at or after timestamp by a
     * device in updatedByIds.
     */
    public Query queryDoctors(String firebaseUId, long timestamp) {
        return firestore.collection(FirestoreCollection.DOCTOR.getCollectionName()).whereEqualTo("firebaseUId", firebaseUId).whereGreaterThanOrEqualTo("uploadedAt", new Date(timestamp))
                .whereIn("updatedBy", updatedByIds).orderBy("uploadedAt", Query.Direction.ASCENDING);
    }

    /**
     * Writes the clinic and this device's record in one batch, so either both are written or
     * neither is. The device record is read first only to decide on createdOn; a failed read is
     * printed and treated as no record. A clinic without a Firestore id uses a new id from
     * document(), which writes nothing by itself. The clinic is written with a full set, not a
     * merge.
     */
    public void uploadClinicAndDevice(Doctor doctor, Clinic clinic, OnCompleteListener<Void> listener) {
        if (doctor.getMetadata() != null && doctor.getMetadata().getFirestoreId() != null) {
            DocumentReference deviceRef = firestore.collection(FirestoreCollection.DOCTOR_DEVICE.getCollectionName()).document(AppUtils.getDeviceId());
            Task<DocumentSnapshot> task = deviceRef.get(Source.SERVER);
            DocumentSnapshot deviceSnapshot = null;
            try {
                deviceSnapshot = Tasks.await(task);
                progressTracker.onDoctorDeviceDownloaded();
            } catch (Exception e) {
                e.printStackTrace();
            }
            FirebaseFirestore firestoreInstance = getInstance().getFirestore();
            FirestoreCollection collection = FirestoreCollection.CLINIC;
            // document() only makes a reference with a random id; the document is created by the
            // batch below.
            String newClinicId = firestoreInstance.collection(collection.getCollectionName()).document().getId();
            String clinicId = clinic.getAuditInfo() != null && clinic.getAuditInfo().getFirestoreId() != null ? clinic.getAuditInfo().getFirestoreId() : newClinicId;
            // Write the clinic and this device's record together
            WriteBatch batch = firestore.batch();
            // Without SetOptions.merge, this replaces every field of the clinic document.
            batch.set(firestore.collection(collection.getCollectionName()).document(clinicId), clinic.toMap(doctor));
            batch.set(deviceRef, buildDeviceInfoMap(doctor.getMetadata().getFirestoreId(), deviceSnapshot));
            batch.commit().addOnCompleteListener(listener);
            return;
        }
        // Tasks.forException gives the listener an already-failed task, so the caller sees the
        // error through the same path as a failed batch.
        listener.onComplete(Tasks.forException(new LanbeMexException("Your multi device support is not enabled. Please wait for sometime or contact support.")));
    }

    /**
     * Fetches one visit and saves it with skipSyncState true. For a non-doctor user
     * savePatientVisit returns null, so this returns null and the certificate saves then throw
     * Invalid Visit.
     */
    public Visit fetchVisit(Realm realm, String firestoreId) throws Exception {
        Task<DocumentSnapshot> task = firestore.collection(
                FirestoreCollection.PATIENT_VISIT.getCollectionName()
        ).document(firestoreId).get(Source.SERVER);
        try {
            DocumentSnapshot snapshot = Tasks.await(task);
            progressTracker.onVisitDownloaded();
            return savePatientVisit(realm, snapshot, true);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Investigation templates of the doctor uploaded at or after timestamp by a device in
     * updatedByIds, oldest first.
     */
    public Query queryInvestigationTemplates(String doctorId, long timestamp) {
        return firestore.collection(FirestoreCollection.INVESTIGATION_TEMPLATE.getCollectionName()).whereEqualTo("doctorId", doctorId).whereGreaterThanOrEqualTo("uploadedAt", new Date(timestamp))
                .whereIn("updatedBy", updatedByIds).orderBy("uploadedAt", Query.Direction.ASCENDING);
    }

    /**
     * Upload of one CalendarEvent with the same update-or-add flow; onCalendarEventSaved is
     * counted only after the Realm commit succeeds.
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
                // Counted after the commit, so it counts only events whose local update went
                // through.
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

    /**
     * Downloads the advice templates that other devices changed since timestamp; each document is
     * saved before it is counted. An empty result moves the ADVICE_TEMPLATE cursor to
     * maxTimestampBuffer.
     */
    public boolean downloadUpdatedAdviceTemplates(Realm realm, String doctorId, long timestamp) throws Exception {
        Query query = queryAdviceTemplates(doctorId, timestamp);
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

    /**
     * Services of the doctor uploaded at or after timestamp by a device in updatedByIds, oldest
     * first.
     */
    public Query queryMyServices(String doctorId, long timestamp) {
        return firestore.collection(FirestoreCollection.MY_SERVICE.getCollectionName()).whereEqualTo("doctorId", doctorId).whereGreaterThanOrEqualTo("uploadedAt", new Date(timestamp))
                .whereIn("updatedBy", updatedByIds).orderBy("uploadedAt", Query.Direction.ASCENDING);
    }

    /**
     * Uploads the doctor only when its metadata is pending (synced true); otherwise it throws Not
     * Updated. The document id is the doctor's firebaseUId, and that id is also stored as the
     * Firestore id, so the doctor always maps to doctor/{firebaseUId}.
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
            // From here on the Firestore id equals firebaseUId, which the other uploads check
            // before they write.
            doctor.getMetadata().setFirestoreId(doctor.getFirebaseUId());
            doctor.getMetadata().setSynced(false);
            realm.commitTransaction();
            return doctor.getFirebaseUId();
        } catch (Exception e) {
            e.printStackTrace();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            // The doctor's ids and payload are set as Crashlytics keys before the exception is
            // rethrown.
            FirebaseCrashlytics.getInstance().setCustomKey("documentId", doctor.getFirebaseUId() != null ? doctor.getFirebaseUId() : "NULL");
            FirebaseCrashlytics.getInstance().setCustomKey("realmId", doctor.getLocalId());
            FirebaseCrashlytics.getInstance().setCustomKey("document", gson.toJson(data));
            throw e;
        }
    }

    /**
     * Downloads the clinics that other devices changed since timestamp. Each document is counted
     * before it is saved. An empty result moves the CLINIC cursor to maxTimestampBuffer.
     */
    public boolean downloadUpdatedClinics(Realm realm, String doctorId, long timestamp) throws Exception {
        Query query = queryClinics(doctorId, timestamp);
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
                for (DocumentSnapshot document : snapshot.getDocuments()) {
                    progressTracker.onClinicDownloaded();
                    // fromPushNotification is false, so timestamps decide, and false for
                    // ignoreLastSyncTime moves the cursor.
                    saveClinicToRealm(realm, document, false, false);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Patient documents of the doctor uploaded at or after timestamp by a device in updatedByIds,
     * oldest first.
     */
    public final Query queryPatientDocuments(String doctorId, long timestamp) {
        return firestore.collection(FirestoreCollection.PATIENT_DOCUMENT.getCollectionName()).whereEqualTo("doctorId", doctorId).whereGreaterThanOrEqualTo("uploadedAt", new Date(timestamp))
                .whereIn("updatedBy", updatedByIds).orderBy("uploadedAt", Query.Direction.ASCENDING);
    }

    /**
     * Upload of one fitness certificate. It needs a visit that is already in Firestore: the visit
     * is found through payment.version or through the certificate's own patientVisit. It returns
     * an empty string, uploading nothing, when the certificate has no visit link and no visit
     * points at it.
     */
    public String uploadFitnessCertificate(Realm realm, Doctor doctor, FitnessCertificate certificate) throws Exception {
        if (doctor.getMetadata().getFirestoreId() == null) {
            throw new LanbeMexException("Doctor is not uploaded for this patient visit: Certificate");
        }
        Visit visit = null;
        // Only a certificate without a direct visit link is looked up through payment.version.
        if (certificate.getPatientVisit() == null) {
            visit = realm.where(Visit.class).equalTo("payment.version", certificate.getVersion()).findFirst();
        }
        if (visit == null) {
            if (certificate.getPatientVisit() == null) {
                return "";
            }
            visit = realm.where(Visit.class).equalTo("id", certificate.getPatientVisit().getId()).findFirst();
        }
        // The visit must already have a Firestore id; otherwise the certificate stays flagged and
        // this throws.
        if (visit == null || visit.getSyncMetadata() == null || visit.getSyncMetadata().getFirestoreId() == null) {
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




    /**
     * Patients of the doctor uploaded at or after downloadTime by a device in updatedByIds, oldest
     * first.
     */
    public Query patientQuery(String doctorId, long downloadTime) {
        return firestore.collection(FirestoreCollection.PATIENT.getCollectionName())
                .whereEqualTo("doctorId", doctorId)
                .whereGreaterThanOrEqualTo("uploadedAt", new Date(downloadTime)).whereIn("updatedBy", updatedByIds)
                .orderBy("uploadedAt", Query.Direction.ASCENDING);
    }

    /**
     * Downloads the doctor record changed on other devices since downloadTime. Each document goes
     * through restoreDoctor with false, which moves the DOCTOR cursor and throws if the doctor is
     * not stored locally. An empty result moves the cursor to txPostTime.
     */
    public boolean downloadUpdatedDoctorData(
            Realm realm,
            String doctorId,
            long downloadTime
    ) throws Exception {
        final Query query = queryDoctors(doctorId, downloadTime);
        long txPostTime = Math.max(System.currentTimeMillis() - 5000, downloadTime);

        Task<QuerySnapshot> querySnapshotTask = query.get(Source.SERVER);
        try {
            QuerySnapshot qDoctorQuery = Tasks.await(querySnapshotTask);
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
            throw ignored;
        }
        return true;
    }

    /**
     * Upload of one ServiceCharge, whose metadata lives in updatedByUser. Same update-or-add flow
     * as the other uploads; it returns the stored Firestore id.
     */
    public String uploadService(Realm realm,
                                Doctor doctor,
                                ServiceCharge serviceCharge
    ) throws Exception {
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
                serviceCharge.getUpdatedByUser().setSynced(false);
                serviceCharge.getUpdatedByUser().setFirestoreId(firebaseCreationId);
                realm.commitTransaction();
                return document.getId();
            } catch (Exception ignored) {
                ignored.printStackTrace();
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

    /**
     * Upload of one InvestigationTemplate, whose metadata is reached through getAuditValue. Same
     * update-or-add flow; it returns the stored Firestore id.
     */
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

    /**
     * Downloads the fitness certificates that other devices changed since downloadTime, with the
     * query built inline. Each certificate is counted, then saved with false, which moves the
     * FITNESS_CERTIFICATE cursor.
     */
    public boolean downloadUpdatedFitnessCertData(
            Realm realm, String doctorId, long downloadTime
    ) throws Exception {
        final Query fitnessCertificateQuery = firestore.collection(FirestoreCollection.FITNESS_CERTIFICATE.getCollectionName())
                .whereEqualTo("doctorId", doctorId)
                .whereGreaterThanOrEqualTo("uploadedAt", new Date(downloadTime)).whereIn("updatedBy", updatedByIds)
                .orderBy("uploadedAt", Query.Direction.ASCENDING);
        // The same five-second margin as the other downloads, never below the previous cursor.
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

    /**
     * Visits of the doctor uploaded at or after downloadTime by a device in updatedByIds, oldest
     * first.
     */
    public Query patientVisitQuery(String doctorId, long downloadTime) {
        return firestore.collection(FirestoreCollection.PATIENT_VISIT.getCollectionName())
                .whereEqualTo("doctorId", doctorId)
                .whereGreaterThanOrEqualTo("uploadedAt", new Date(downloadTime)).whereIn("updatedBy", updatedByIds)
                .orderBy("uploadedAt", Query.Direction.ASCENDING);
    }

    /**
     * Payments of the doctor uploaded at or after downloadTime by a device in updatedByIds, oldest
     * first.
     */
    public Query patientPaymentQuery(String doctorId, long downloadTime) {
        return firestore.collection(FirestoreCollection.PATIENT_PAYMENT.getCollectionName())
                .whereEqualTo("doctorId", doctorId)
                .whereGreaterThanOrEqualTo("uploadedAt", new Date(downloadTime)).whereIn("updatedBy", updatedByIds)
                .orderBy("uploadedAt", Query.Direction.ASCENDING);
    }

    /**
     * Upload of one medical certificate. It needs a visit that is already in Firestore, found
     * through the certificate's own visit or through referral.rowId.
     */
    public String uploadMedicalCertificate(
            Realm realm,
            Doctor doctor,
            MedicalCertificate medicalCertificate
    ) throws Exception {
        if (doctor.getMetadata().getFirestoreId() == null)
            throw new LanbeMexException("Doctor is not uploaded for this patient visit: Certificate");

        Visit visit = medicalCertificate.getVisitValue();
        if (visit == null)
            visit = realm.where(Visit.class).equalTo("referral.rowId", medicalCertificate.getRowIdValue()).findFirst();

        if (visit == null) {
            // Returns an empty string, uploading nothing, when neither link finds a visit.
            if (medicalCertificate.getVisitValue() == null) return "";
            visit = realm.where(Visit.class).equalTo("id", medicalCertificate.getVisitValue().getId()).findFirst();
        }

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

    /**
     * Downloads the calendar events that other devices changed since downloadTime. Each event is
     * saved before it is counted, and the save with false moves the DOCTOR_CALENDAR_EVENT cursor.
     */
    public boolean downloadUpdatedDoctorCalendarEvents(
            Realm realm,
            String doctorId,
            long downloadTime
    ) throws Exception {
        Query query = queryCalendarEvents(doctorId, downloadTime);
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
     * Maps each constant to its Firestore collection name. That name is also the key stored in
     * SyncState.collectionName, so changing a constant's string means the existing cursor row is
     * no longer found for it.
     */
    public enum FirestoreCollection {
        DOCTOR_DEVICE("doctorDevice"),
        CLINIC("clinic"),
        DOCTOR("doctor"),
        /**
         * Used as a subcollection under a doctor document, not as a top-level collection.
         */
        TXN_COUNTER("txnCounter"),
        DOCTOR_CALENDAR_EVENT("doctorCalendarEvent"),
        /**
         * Services are stored in the collection named doctorService.
         */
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

        /**
         * The Firestore collection name given to each constant, returned by getCollectionName.
         */
        private final String collection_name;

        FirestoreCollection(String collection_name) {
            this.collection_name = collection_name;
        }

        public String getCollectionName() {
            return collection_name;
        }
    }

}
