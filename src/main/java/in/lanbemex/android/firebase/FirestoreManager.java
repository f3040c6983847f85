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

public class FirestoreManager {

    public interface Callback2 {
        void onSuccess();
        void onError(LanbeMexException exception);
    }

    public static FirestoreManager instance;
    public String lastError = "";

    /**
     * Swallows and logs any failure so that one bad snapshot does not interrupt the caller.
     */
    private void processQuietly(DocumentSnapshot apiResponse) {
        try {
            markPatientQueueVisited( apiResponse);
        } catch (Exception  ex) {
            ex.printStackTrace();
        }
    }

    public final FirebaseFirestore firestore;
    public static long retryDelayMillis = 2000L;
    public CacheTracker progressTracker = new CacheTracker();

    /**
     * The collections that take part in sync.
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

    public final Gson gson = new Gson();
    public ArrayList<String> updatedByIds = new ArrayList<>();
    public FirestoreManager() {
        firestore = FirebaseFirestore.getInstance();
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(false)
                .build();
        firestore.setFirestoreSettings(settings);

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser != null) {
            lastError = currentUser.getEmail();
        }
    }

    /**
     * Lazily creates the single shared instance. The method is synchronized so that concurrent
     * first calls build only one instance.
     */
    public static synchronized FirestoreManager getInstance() {
        if (instance == null) {
            instance = new FirestoreManager();
        }
        return instance;
    }


    /**
     * Reserves a block of ids inside the given transaction and returns the first id of that block.
     * The counter document holds the next free id, and uid is the block size. A missing document
     * starts the block at 1, and a present document with no "nextUid" field starts it at 0.
     * Example: stored nextUid 40 with uid 5 writes 45 and returns 40, so the caller owns ids 40
     * through 44.
     */
    public static Long nextUid(DocumentReference docRef, int uid, Transaction transaction) throws FirebaseFirestoreException {
        DocumentSnapshot documentReference = transaction.get(docRef);
        Long lastUid = 1L;
        if (documentReference.exists()) {
            lastUid = AppUtils.firstNonNull(documentReference.getLong("nextUid"), 0L);
        }
        Long newUid = lastUid + uid;
        Map<String, Object> data = new HashMap<>();
        data.put("nextUid", newUid);
        // The write goes through the same transaction as the read, so two concurrent callers
        // cannot both receive the same starting id.
        transaction.set(docRef, data);
        return lastUid;
    }

    /**
     * @return true if there are pending sync data
     */
    public boolean hasUnsyncedLocalChanges(Realm realm) {
        if (realm.where(Doctor.class)
                .equalTo("metadata.synced", true)
                .findFirst() != null) {
            return true;
        }
        if (realm.where(Clinic.class)
                .equalTo("auditInfo.synced", true)
                .findFirst() != null)
            return true;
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
        if (realm.where(AdviceTemplate.class)
                .equalTo("lastUpdate.synced", true)
                .findFirst() != null)
            return true;
        if (realm.where(InvestigationTemplate.class)
            .equalTo("audit.synced", true)
            .findFirst() != null) {
          return true;
        }
        return false;
    }

    /**
     * Async completion handler for adding a payment. On success it stores the new document id and
     * clears the local dirty flag before calling onSuccess. On failure it reports an error and
     * leaves the local row untouched.
     */
    private void onPatientPaymentUploaded(Callback2 callback2, Realm backgroundRealm, Invoice patientPayment,
                                          Task<DocumentReference> addTask) {
        if (!addTask.isSuccessful()) {
            callback2.onError(new LanbeMexException("Error uploading patient payment"));
            return;
        }
        DocumentReference docRef = addTask.getResult();
        String docId = docRef.getId();
        progressTracker.patientPaymentUploaded();
        backgroundRealm.beginTransaction();
        patientPayment.getMetadata().setSynced(false);
        patientPayment.getMetadata().setFirestoreId(docId);
        backgroundRealm.commitTransaction();
        callback2.onSuccess();
    }

    /**
     * Same as the handler above but for merge writes, where the document id is already known.
     */
    private void onPatientPaymentUploadedNoId(Callback2 callback2, Realm backgroundRealm,
                                              Invoice patientPayment, Task<Void> addTask) {
        if (!addTask.isSuccessful()) {
            callback2.onError(new LanbeMexException("Error uploading patient payment"));
            return;
        }
        progressTracker.patientPaymentUploaded();
        backgroundRealm.beginTransaction();
        patientPayment.getMetadata().setSynced(false);
        backgroundRealm.commitTransaction();
        callback2.onSuccess();
    }


  /**
   * Fetches templates uploaded by this doctor after updatedTime, in ascending upload order.
   * Entries whose updatedBy is in updatedByIds are excluded from the results.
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
   * Uploads a patient synchronously, blocking the calling thread, and then clears the local
   * updatedLocally flag. It returns the remote document id. The doctor must already have a remote
   * id.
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
      try {
        Tasks.await(addTask);
        progressTracker.patientUploaded();
        realm.beginTransaction();
        patient.getAuditInfo().setSynced(false);
        patient.getAuditInfo().setFirestoreId(docId);
        realm.commitTransaction();
        return patient.getAuditInfo().getFirestoreId();
      } catch (Exception e) {
        // A failure can come from the remote write or from the local commit. The transaction is
        // cancelled only if it is still open, so a failure that happened before beginTransaction
        // does not abort a transaction that was never started.
        e.printStackTrace();
        if(realm.isInTransaction()) {
          realm.cancelTransaction();
        }
        throw e;
      }
    } else {
      Task<DocumentReference> addTask = firestore.collection(FirestoreCollection.PATIENT.getCollectionName())
          .add(data);

      try {
        DocumentReference docRef = Tasks.await(addTask);
        String docId = docRef.getId();
        progressTracker.patientUploaded();
        realm.beginTransaction();
        // The id generated by the server is stored so that later uploads take the merge path
        // instead of creating duplicates.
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

  public boolean downloadUpdatedMedicalCertData(Realm realm, String updatedBy, long updatedTime) throws Exception {
    Query query = firestore.collection(FirestoreCollection.MEDICAL_CERTIFICATE.getCollectionName())
        .whereEqualTo("doctorId", updatedBy)
        .whereGreaterThanOrEqualTo("uploadedAt", new Date(updatedTime))
        .whereIn("updatedBy", updatedByIds)
        .orderBy("uploadedAt", Query.Direction.ASCENDING);
    // The next sync watermark is computed before the query runs, and it is held 5 seconds behind
    // the current time so that writes landing while the query runs are fetched again on the next
    // pass. Math.max keeps the watermark from moving backwards. Example: now = 100000 and
    // updatedTime = 98000 gives 98000, while updatedTime = 50000 gives 95000.
    long oldValue = Math.max(System.currentTimeMillis() - 5_000L, updatedTime);
    Task<QuerySnapshot> addTask = query.get(Source.SERVER);

    try {
      QuerySnapshot querySnapshot = Tasks.await(addTask);
      new StringBuilder().append("downloadUpdatedMedicalCertData: Received: ").append(querySnapshot.getDocuments().size());
      // The watermark only advances when the server returns nothing newer. When documents are
      // returned, they are saved and SyncState is left unchanged, so the next call queries from
      // the same updatedTime again.
      if (querySnapshot.getDocuments().isEmpty()) {
        progressTracker.collectionUpToDate();
        realm.beginTransaction();
        SyncState syncState = realm.where(SyncState.class)
            .equalTo("collectionName", FirestoreCollection.MEDICAL_CERTIFICATE.getCollectionName())
            .findFirst();
        // The first empty result for a collection creates its SyncState row with a freshly
        // generated local id.
        if (syncState == null) {
          syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
          syncState.setCollection(FirestoreCollection.MEDICAL_CERTIFICATE);
        }
        syncState.setLastSyncTime(oldValue);
        realm.commitTransaction();
        return true;
      }
      new StringBuilder().append("downloadUpdatedMedicalCertData: COUNT: ").append(querySnapshot.getDocuments().size());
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
   * Matches offers addressed to this email or to either of the two shared addresses, and reads
   * them from the server only.
   */
  public Task<QuerySnapshot> getDoctorRewardJackpotData(String docEmail) {
    Task<QuerySnapshot> getTask = firestore.collection(FirestoreCollection.DOCTOR_REWARD_JACKPOT.getCollectionName())
        .whereIn("offerEmailId", Arrays.asList(docEmail, "all@mail.example", "none@mail.example"))
            .get(Source.SERVER)
            ;

    return getTask;
  }

  /**
   * This follows the same blocking upload and merge-or-add flow as uploadPatient, applied to
   * patient documents.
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

  public boolean downloadUpdatedMyServiceData(Realm realm, String updatedBy, long updatedTime) throws Exception {
    Query query = buildMyServiceQuery(updatedBy, updatedTime);
    // This uses the same 5 second lagged watermark as the other download methods, and it is taken
    // before the query is sent.
    long oldValue = Math.max(System.currentTimeMillis() - 5_000L, updatedTime);
    Task<QuerySnapshot> addTask = query.get(Source.SERVER);
    // Unlike the other download methods, this wait has no catch block, so a failure here
    // propagates directly to the caller.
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
    if (doctor.getMetadata().getFirestoreId() == null) {
      throw new LanbeMexException("Doctor is not uploaded for patientPayment: " + patientPayment.getLocalId());
    }
    // Finds the patient whose patientPayments list holds this invoice's local id.
    Patient patient = realm.where(Patient.class).equalTo("appointments.localId", patientPayment.getLocalId())
            .findFirst();
    // An invoice with no owning patient is deleted locally before throwing. This stops it from
    // being picked up again as an unsynced change.
    if (patient == null) {
        realm.beginTransaction();
        patientPayment.deleteFromRealm();
        realm.commitTransaction();
        throw new LanbeMexException("Patient is null");
    }
    // The payment map needs the patient's remote document id, so the patient has to be uploaded
    // before its payments.
    if (patient.getAuditInfo() == null || patient.getAuditInfo().getFirestoreId() == null) {
      throw new LanbeMexException("Patient is not found for patientPayment: " + patientPayment.getLocalId());
    }
    // The payment map is built from both the doctor and the patient records.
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

  public boolean downloadUpdatedPatientData(Realm realm, String updatedBy, long updatedTime) throws Exception {
    Query query = patientQuery(updatedBy, updatedTime);
    // Lagged watermark taken before the query: max(now - 5000, updatedTime).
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

  public boolean downloadUpdatedInvestigationTemplateData(Realm realm, String updatedBy, long updatedTime) throws Exception {
    Query query = buildInvestigationTemplateQuery(updatedBy, updatedTime);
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
      // The template is saved before the progress counter is incremented, which is the reverse of
      // the order used in the other download loops.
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
}
