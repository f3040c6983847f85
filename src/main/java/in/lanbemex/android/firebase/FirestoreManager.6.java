package in.lanbemex.android.firebase;

import android.util.Log;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;
import com.google.gson.Gson;

import tracker.CacheTracker;

import app.data.RealmController;

import app.clinic2.FileManager;
import app.clinic2.ReminderTemplates;

import app.clinic3.Clinic;
import app.clinic3.Document;
import app.clinic3.Doctor;
import app.clinic3.Patient;
import app.clinic3.ReferenceCode;
import app.clinic3.Reminder;
import app.clinic3.ServiceCategory;
import app.clinic3.ServiceCharge;
import app.clinic3.SyncMetadata;
import app.clinic3.SyncState;
import app.clinic3.Tag;

import in.lanbemex.android.helper.LanbeMexException;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import app.util.AppUtils;

/**
 * All query tasks here are fetched with {@link Source#SERVER}.
 */
@SuppressWarnings( "FieldCanBeLocal" )
public class FirestoreManager {
    public final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    public ArrayList<String> updatedByIds = new ArrayList<>();
    public CacheTracker progressTracker = new CacheTracker();

    public final Gson gson = new Gson();


    @SuppressWarnings( "SameParameterValue" )
    public ServiceCharge saveMyService(Realm realm, DocumentSnapshot _service, boolean wasPending) throws Exception {
        try {
            String doctorId = _service.getString("doctorId");
            Doctor linkedDoctor = realm.where(Doctor.class)
                    .equalTo("firebaseUId", doctorId)
                    .findFirst();
            if (linkedDoctor == null) {
                // A doctor missing locally is fetched from the server. If it is still null, the
                // service is rejected as belonging to another doctor.
                linkedDoctor = downloadDoctor(realm, doctorId);
            }
            if(linkedDoctor == null) {throw new LanbeMexException(String.format(
                Locale.getDefault(),
                "Service [%s] does not belong to this doctor [%s]",
                _service.getId(), doctorId));}
            String serviceCategoryName = _service.getString("serviceCategory");
            // An empty or missing category is stored under "Miscellaneous", so such services share
            // one category.
            serviceCategoryName = (serviceCategoryName == null || serviceCategoryName.isEmpty()) ? "Miscellaneous" : serviceCategoryName;
            String serviceNameServer = _service.getString("serviceName");
            double serviceCharges = AppUtils.firstNonNull(_service.getDouble("serviceCharges"), 0D);
            boolean isApplicable = AppUtils.firstNonNull(_service.getBoolean("isApplicable"), false);
            // The server stores this as a long, and intValue truncates values outside the int
            // range.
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
                // A name match is reused only if it has no Firestore id yet or already carries
                // this document's id. If it is linked to another Firestore document, it is also
                // reused when its category and charge both equal the incoming ones. Otherwise a
                // new service is created below.
                if (serviceRealm != null &&
                        serviceRealm.getUpdatedByUser() != null &&
                        !(serviceRealm.getUpdatedByUser().getFirestoreId() == null) &&
                        !serviceRealm.getUpdatedByUser().getFirestoreId().equalsIgnoreCase(_service.getId())) {
                    // This assumes the matched service is listed in some ServiceCategory. If none
                    // lists it, findFirst returns null and the call that follows throws, which
                    // sends control to the catch block.
                    boolean matchesByCat = realm.where(ServiceCategory.class)
                            .equalTo("serviceRealmList.realmObjectId", serviceRealm.getServiceIdValue())
                            .findFirst().getCategoryName().equalsIgnoreCase(serviceCategoryName);
                    // The charges are compared with exact double equality, so 100.0 and 100.00001
                    // count as different and lead to a new service.
                    boolean matchesByCharge = serviceRealm.getServiceCharges() == serviceCharges;
                    if (!matchesByCat || !matchesByCharge) {
                        // Same Name Found But Some Other Mismatch Found, Go Create New One
                        serviceRealm = null;
                    }
                }
            }
            // Every read that can fail on a missing doctor happens before the transaction opens.
            // From here on, a failure is undone by cancelTransaction in the catch block.
            realm.beginTransaction();
            if(serviceRealm == null) {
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
            // This runs even for an existing service, so a service whose category name changed on
            // the server is also added to the new category's list. It is never removed from the
            // old list.
            ServiceCategory serviceCategoryEntry = realm
                .where(ServiceCategory.class)
                .equalTo("categoryName", serviceCategoryName, Case.INSENSITIVE)
                .findFirst();
            // The membership check keeps the same service from being added twice to a category
            // list.
            if(serviceCategoryEntry != null && (
                serviceCategoryEntry.getServicesList().where().equalTo("realmObjectId", serviceRealm.getServiceIdValue()).findFirst() == null
            )) {
                RealmList<ServiceCharge> serviceRealmList = serviceCategoryEntry.getServicesList();
                serviceRealmList = (serviceRealmList == null) ? new RealmList<>() : serviceRealmList;
                serviceRealmList.add(serviceRealm);
                serviceCategoryEntry.setServicesList(serviceRealmList);
            }

            // suppressStamp is set before the setters below run, presumably so that writes coming
            // from the server do not re-stamp the record as a local edit.
            serviceRealm.suppressStamp = true;
            if (serviceRealm.getUpdatedByUser() == null) {
                SyncMetadata syncMetadata = realm.createObject(SyncMetadata.class);
                syncMetadata.setTimestamp(0L);
                syncMetadata.setFirestoreId(_service.getId());
                serviceRealm.setUpdatedByUser(syncMetadata);
            }
            // This backfills the Firestore id on a service that was matched by name and had sync
            // metadata but no id.
            if (serviceRealm.getUpdatedByUser().getFirestoreId() == null) {
                serviceRealm.getUpdatedByUser().setFirestoreId(_service.getId());
            }
            SyncMetadata serviceSyncMetadata = serviceRealm.getUpdatedByUser();
            // Server data wins when its updatedOn is equal to or newer than the local one, so an
            // equal timestamp still overwrites local fields. A record created just above starts at
            // updatedOn 0, so any server value of 0 or more is applied on first download.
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
            // Only documents from the regular download advance the collection cursor. Documents
            // re-saved after a pending upload pass true, so they never move downloadedTill.
            if (!wasPending) {
                SyncState syncState = realm.where(SyncState.class)
                        .equalTo("collectionName", FirestoreCollection.MY_SERVICE.getCollectionName()).findFirst();
                if (syncState == null) {
                    // Create new SyncState for this collection
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreCollection.MY_SERVICE);
                }
                // downloadedTill takes this document's uploadedAt in milliseconds since the epoch.
                // A missing uploadedAt falls back to Timestamp(0, 0), which resets the cursor to
                // 0.
                syncState.setLastSyncTime(uploadedAt);
            }

            realm.commitTransaction();

            return serviceRealm;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Cancelling rolls back any partial creation of the service, category or SyncState.
            // The exception is then rethrown after its context is attached to Crashlytics.
            if (realm.isInTransaction()) realm.cancelTransaction();
            if (_service.exists()) {
                FirebaseCrashlytics.getInstance().setCustomKey("documentId", _service.getId());
                FirebaseCrashlytics.getInstance().setCustomKey("document", gson.toJson(_service.getData()));
            }
            throw ex;
        }
    }

    /**
     * Relinking runs after the bulk saves so that certificates and the default clinic point at
     * records that now exist.
     */
    public void saveAll(Realm _realm) {
        // Relink Linked Objects
        relinkMedicalCertificates(_realm);
        relinkFitnessCertificates(_realm);
        assignDefaultClinic(_realm);
    }

    public DocumentSnapshot getReceptionAppConfig(String doctorId) {
        Task<QuerySnapshot> invitesQueryTask = firestore
            .collection( FirestoreCollection.RECEPTION_APP_CONFIG.getCollectionName() )
                .whereEqualTo("doctorId", doctorId)
                .get( Source.SERVER );
        try {
            QuerySnapshot qs = Tasks.await(invitesQueryTask);
            // An empty result gives null. Errors are logged and also give null, so callers cannot
            // tell "no config" from a failure.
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
            // valueOf throws if documentType is missing or not a known constant. The exception
            // aborts the save before any write happens.
            FileManager.DocumentType documentType = FileManager.DocumentType.valueOf(_patientDoc.getString("documentType"));
            String patientId = _patientDoc.getString("patientId");
            Patient linkedPatient = null;
            // Only PHOTOS and AVATAR documents must resolve to a patient. For other types
            // linkedPatient stays null and is stored as null.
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
                // An unchecked cast: the tags field is assumed to be a list of strings.
                tags = (List<String>) AppUtils.firstNonNull(_patientDoc.get("tags"), tags);
            }
            int createdDate = AppUtils.firstNonNull(_patientDoc.getLong("createdDate"), 0L).intValue();
            ReminderTemplates.FileType fileType = ReminderTemplates.FileType.valueOf(_patientDoc.getString("fileType"));
            Document patDocument;
            String firestoreId = _patientDoc.getId();
            patDocument = realm.where(Document.class)
                .equalTo("audit.firestoreId", firestoreId)
                .findFirst();
            // Fallback match by fileName and createdOn, for a document uploaded from this device
            // before it received a Firestore id.
            if( patDocument == null ) {
                patDocument = realm.where(Document.class)
                    .equalTo("fileName", fileName)
                    .equalTo("createdOn", createdDateMillis)
                    .findFirst();
            }
            // A document that is unknown locally and already marked deleted on the server is
            // skipped before any transaction opens, so nothing needs rolling back.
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
            patDocument.suppressStamp = true;
            // Same last-writer rule as for services. With isDeleted set and the server copy as new
            // or newer, the local row is removed and none of the remaining fields are written.
            if(patDocument.getAudit() == null || patDocument.getAudit().getFirestoreId() == null || updatedOnServer >= patDocument.getAudit().getTimestamp()) {
                if( isDeleted ) {
                    patDocument.deleteFromRealm();
                }
                else {
                    patDocument.setFileSize(fileSize);
                    patDocument.setPatient(linkedPatient);
                    patDocument.setTitle(title);
                    patDocument.setDocumentType(documentType);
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
                    // clear only unlinks the Tag objects from this document. The Tag rows
                    // themselves stay in Realm.
                    if (patDocument.getTags() != null && !patDocument.getTags().isEmpty()) {
                        patDocument.getTags().clear();
                    }
                    patDocument.setTags(docTags);
                    // Optional fields overwrite local values only when the server sends them. An
                    // absent field keeps the current local value.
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
                        // The avatar is linked only when a patient was resolved, which the check
                        // above guarantees for AVATAR.
                        if (linkedPatient != null) {
                            linkedPatient.setLocation(patDocument);
                        }
                    // If Doctor Avatar
                    } else if( documentType.name().equalsIgnoreCase( FileManager.DocumentType.DOCTOR_AVATAR.name())) {
                        linkedDoctor.setProfileImage( patDocument );
                    } else if( documentType.name().equalsIgnoreCase( FileManager.DocumentType.CLINIC_LOGO.name()) ) {
                        Clinic defaultClinic = linkedDoctor.getClinics().first();
                        if( defaultClinic != null ) {
                            defaultClinic.setLocation( patDocument );
                        }
                    } else if( documentType.name().equalsIgnoreCase( FileManager.DocumentType.DOCTOR_SIGN.name())) {
                        linkedDoctor.setSignature( patDocument );
                    } else if( documentType.name().equalsIgnoreCase( FileManager.DocumentType.PAYMENT_QR.name())) {
                        linkedDoctor.setPaymentQr( patDocument );
                    } else if( documentType.name().equalsIgnoreCase( FileManager.DocumentType.HEADER_IMAGE.name() )) {
                        linkedDoctor.setLetterhead( patDocument );
                    }

                    // Save Reminder
                    Reminder myReminder = realm.createObject(Reminder.class, RealmController.getInstance().generateNextIdIn(Reminder.class, realm));
                    myReminder.setSchedule(patDocument);
                    myReminder.setEnabled(true);
                    myReminder.setConfirmed(false);
                    myReminder.setPriority(documentType.getPriority());
                }
            }

            // Same cursor rule as in saveMyService, but tracked under the PATIENT_DOCUMENT
            // collection state.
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
            if (_patientDoc.exists()) {
                FirebaseCrashlytics.getInstance().setCustomKey("documentId", _patientDoc.getId());
                FirebaseCrashlytics.getInstance().setCustomKey("document", gson.toJson(_patientDoc.getData()));
            }
            throw ex;
        }
    }

    public boolean deleteDocuments(String doctorId, String patientId) throws Exception {
        // Every document this query returns is acted on one by one. A failure in the await throws
        // to the caller, and the method otherwise always returns true.
        Task<QuerySnapshot> documentsQueryTask = queryPatientQueueForDay(doctorId, patientId)
            .get( Source.SERVER );
        QuerySnapshot qs = Tasks.await(documentsQueryTask);
        for( DocumentSnapshot document : qs.getDocuments() ) {
            document.getReference().delete();
        }
        return true;
    }

    /**
     * Returns the 25 newest non-deleted invites, newest first. The filter combined with orderBy on
     * uploadedAt needs a composite index.
     */
    public Query queryInvitesByDoctor(String doctorId) {
        return firestore
                .collection( FirestoreCollection.RECEPTION_INVITE.getCollectionName() )
                .whereEqualTo("doctorId", doctorId)
                .whereEqualTo("isDeleted", false)
                .orderBy( "uploadedAt", Query.Direction.DESCENDING)
                .limit( 25L );
    }

    public final ReferenceCode saveInvoice(Realm realm, DocumentSnapshot _invoice ) {
        String invoiceId = _invoice.getId();
        long expireBy = AppUtils.firstNonNull( _invoice.getLong("expireBy"), 0L );
        String paymentLink = _invoice.getString("paymentLink");
        boolean isCompleted = AppUtils.firstNonNull( _invoice.getBoolean("isCompleted"), false );

        ReferenceCode invoiceRealm;
        invoiceRealm = realm.where(ReferenceCode.class)
                .equalTo("code", invoiceId).findFirst();
        // Invoices are upserted by invoiceId. This runs with no transaction of its own, so the
        // caller must already hold a write transaction.
        if(invoiceRealm == null) {
            invoiceRealm = realm.createObject(ReferenceCode.class, RealmController.getInstance().generateNextIdIn(ReferenceCode.class, realm));
        }
        invoiceRealm.setCode(invoiceId);
        invoiceRealm.setName(paymentLink);
        // The cast keeps only the low 32 bits, so an expireBy beyond the int range wraps around.
        invoiceRealm.setSortOrder((int)expireBy);
        invoiceRealm.setActive(isCompleted);

        return invoiceRealm;
    }

    public ArrayList<String> downloadActiveDoctorDevices(Realm _realm, String doctorId) throws Exception {
        long downloadedTill = ( (Number) AppUtils.firstNonNull(
            _realm.where(SyncState.class).min("lastSyncTime"), 0L) ).longValue();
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
                // The progress counter grows by one for each device document, including this
                // device's own.
                progressTracker.increment();
                String deviceId = deviceDoc.getId();
                // The current device is excluded, so its own updates are not treated as coming
                // from another device.
                if(!AppUtils.getDeviceId().equals(deviceId) ) {
                    deviceIds.add( deviceId );
                }
            }
            // The empty string is appended on purpose, so that records whose updatedBy is empty
            // still match a filter on these ids.
            deviceIds.add("");
            this.updatedByIds = deviceIds;
            // Firestore "in" style filters accept only a limited number of values, so more than 10
            // ids is reported. The list is still returned unchanged.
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
                // On a server fetch failure the connection is reset before rethrowing, so the next
                // attempt starts fresh.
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
     * Returns only the newest non-deleted invite for the receptionist.
     */
    public Query queryLatestInviteByReceptionist(String receptionistId) {
        return firestore
                .collection( FirestoreCollection.RECEPTION_INVITE.getCollectionName() )
                .whereEqualTo("receptionistId", receptionistId)
                .whereEqualTo("isDeleted", false)
                .orderBy( "uploadedAt", Query.Direction.DESCENDING)
                .limit( 1L );
    }
}
