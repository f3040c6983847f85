package in.lanbemex.android.firebase;

import android.util.Log;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.SetOptions;
import com.google.gson.Gson;

import app.clinic2.ReminderTemplates;
import app.clinic3.AdviceTemplate;
import app.clinic3.CalendarEvent;
import app.clinic3.Clinic;
import app.clinic3.Counter;
import app.clinic3.DaySchedule;
import app.clinic3.Doctor;
import app.clinic3.DocumentParamsBuilder;
import app.clinic3.PatientAge;
import app.clinic3.Patient;
import app.clinic3.PaymentDetails;
import app.clinic3.ServiceCharge;
import app.clinic3.SyncMetadata;
import app.clinic3.SyncState;
import app.data.RealmController;

import in.lanbemex.android.CalendarActivity;
import in.lanbemex.android.helper.LanbeMexException;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.util.AppUtils;

import tracker.CacheTracker;

import billing.PurchaseInfo;

public class FirestoreManager {
    public CacheTracker progressTracker = new CacheTracker();
    public final Gson gson = new Gson();
    public ArrayList<String> updatedByIds = new ArrayList<>();
    public final FirebaseFirestore firestore = FirebaseFirestore.getInstance();

    public Query queryDoctorCalendarEvents(String value, final int loggedOn) {
        // Descending order with limit 1 returns only the latest event on that date for the doctor.
        return firestore.collection(FirestoreCollection.DOCTOR_CALENDAR_EVENT.getCollectionName())
                .whereEqualTo("doctorId", value)
                .whereEqualTo("eventDate", loggedOn)

                .orderBy("minutesFromMidnight", Query.Direction.DESCENDING)
                .limit(1)

                ;


    }

    /**
     * Records a Play purchase under its purchase token and blocks until Firestore confirms the
     * write, so it must not run on the main thread.
     */
    public boolean saveInAppPaymentHistory(String doctorId, PurchaseInfo purchase) throws Exception {
        // A purchase with no SKU or no token is skipped but still reported as success, so callers
        // treat it as handled.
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
        // The server fills in the upload time, so it does not depend on the device clock.
        dataMap.put("uploadedAt", FieldValue.serverTimestamp());

        // The purchase token is the document id and the write merges, so saving the same purchase
        // again updates one document instead of adding another.
        Tasks.await(firestore.collection(FirestoreCollection.IN_APP_PAYMENT_HISTORY.getCollectionName())
                .document(purchaseToken)
                .set(dataMap, SetOptions.merge()));


        return true;
    }

    public Query queryPatientDocuments(String value, final String value1) {
        // Returns only the newest document of that patient that is not deleted.
        return firestore.collection(FirestoreCollection.PATIENT_DOCUMENT.getCollectionName())
                .whereEqualTo("doctorId", value)
                .whereEqualTo("patientId", value1)
                .whereEqualTo("isDeleted", false)
                .orderBy("createdOn", Query.Direction.DESCENDING)
                .limit(1)

                ;


    }

    /**
     * Starts a new tracker instead of clearing the old one, so anyone still holding the old
     * instance keeps its values.
     */
    public void resetLastUpdated() {
        progressTracker = new CacheTracker();
        progressTracker.setStartTime(System.currentTimeMillis());

    }

    public Query queryPatientPayments(String value, final String value1) {
        // Returns only the most recent payment.
        return firestore.collection(FirestoreCollection.PATIENT_PAYMENT.getCollectionName())
                .whereEqualTo("doctorId", value)
                .whereEqualTo("patientId", value1)
                .orderBy("dateTime", Query.Direction.DESCENDING)
                .limit(1)

                ;


    }


    /**
     * Applies one advice template document to Realm inside a single transaction. The newer
     * document wins, judged by updatedOn against the stored sync timestamp. On failure the
     * transaction is rolled back, the document is attached to Crashlytics, and the exception is
     * rethrown.
     */
    public final void saveAdviceTemplateToRealm(Realm realm, DocumentSnapshot document, boolean ignoreLastSyncTime) throws Exception {
        try {
            final String doctorId = document.getString("doctorId");

            Doctor currentlySelectedDoctor = realm.where(Doctor.class).equalTo("firebaseUId", doctorId).findFirst();
            if (currentlySelectedDoctor == null) {
                throw new LanbeMexException("Invalid Doctor");
            }

            // Missing time fields fall back to 0, so a document without updatedOn can still
            // overwrite a template that was created locally with timestamp 0.
            final Long updatedOn = AppUtils.firstNonNull(document.getLong("updatedOn"), 0L);
            final String updatedBy = document.getString("updatedBy");
            final Timestamp uploadedAt = AppUtils.firstNonNull(document.getTimestamp("uploadedAt"), new Timestamp(0, 0));
            final long timestamp = uploadedAt.toDate().getTime();
            // Same fallback as an absent createdOn, which matters because createdOn is half of the
            // fallback lookup key below.
            final Long createdOn = document.contains("createdOn") ? AppUtils.firstNonNull(document.getLong("createdOn"), 0L) : 0L;


            final String templateName = document.getString("templateName");
            final Boolean isArchived = AppUtils.firstNonNull(document.getBoolean("isArchived"), false);
            List<String> adviceRealmList = new ArrayList<>();
            // Archived templates keep their old advice list, because their list is never read.
            if (!isArchived && document.contains("adviceRealmList")) {
                adviceRealmList = (List<String>) AppUtils.firstNonNull(document.get("adviceRealmList"), adviceRealmList);

            }
            final String firestoreId = document.getId();
            // Look the template up by its Firestore id first, then by name and creation time

            AdviceTemplate appAdvice = realm.where(AdviceTemplate.class).equalTo("lastUpdate.firestoreId", firestoreId).findFirst();
            // A template created on this device before its first upload has no Firestore id yet,
            // so it is matched by name and creation time instead.
            if (appAdvice == null)
                appAdvice = realm.where(AdviceTemplate.class).equalTo("title", templateName).equalTo("createdOn", createdOn).findFirst();


            // Counters and the template are created in the same transaction, so a failure leaves
            // neither behind.
            realm.beginTransaction();

            RealmList<Counter> counterRealmList = new RealmList<>();
            for (String adviceString : adviceRealmList) {
                new StringBuilder().append("saveAdviceTemplateToRealm: Advice: ").append(adviceString);
                // Existing counters are reused by advice text, so the same advice shared by
                // several templates maps to one Counter and keeps its count.
                Counter counter1 = realm.where(Counter.class).equalTo("label", adviceString).findFirst();
                if (counter1 == null) {
                    counter1 = realm.createObject(Counter.class, RealmController.getInstance().generateNextIdIn(Counter.class, realm));
                    counter1.setLabel(adviceString);

                    counter1.setCount(0);

                }
                counterRealmList.add(counter1);
            }


            if (appAdvice == null) {

                appAdvice = realm.createObject(AdviceTemplate.class, RealmController.getInstance().generateNextIdIn(AdviceTemplate.class, realm));
                appAdvice.updateTitle(templateName);
                appAdvice.updateCreatedOn(createdOn);

                // New metadata starts at timestamp 0, so the check below always applies the
                // incoming document to a template created here.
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
            // Set while writing from Firestore so this change is not treated as a local edit.
            appAdvice.locked = true;

            // Last write wins: an equal updatedOn still applies, so the same document delivered
            // twice gives the same result.
            if (appAdvice.getLastUpdate() == null || appAdvice.getLastUpdate().getFirestoreId() == null || updatedOn >= appAdvice.getLastUpdate().getTimestamp()) {

                if (isArchived) {
                    appAdvice.updateArchived(true);

                } else {
                    appAdvice.updateTitle(templateName);


                    // An empty list leaves the existing advice in place rather than clearing it.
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
                // Marked unsynced to match the other sync paths in this class, even though the
                // data came from the server.
                metaData.setSynced(false);

                appAdvice.updateLastUpdate(metaData);

            }


            // A single fetch of one document passes true here, so it does not move the
            // collection's sync cursor.
            if (!ignoreLastSyncTime) {
                SyncState syncState = realm.where(SyncState.class).equalTo("collectionName", FirestoreCollection.ADVICE_TEMPLATE.getCollectionName()).findFirst();
                if (syncState == null) {
                    syncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    syncState.setCollection(FirestoreCollection.ADVICE_TEMPLATE);
                }
                // The cursor uses the server upload time, not updatedOn, so the next incremental
                // query starts from what the server last stored.
                syncState.setLastSyncTime(timestamp);
            }

            realm.commitTransaction();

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

    public Query queryPatientVisits(String value, final String value1) {
        // Returns only the most recent visit.
        return firestore.collection(FirestoreCollection.PATIENT_VISIT.getCollectionName())
                .whereEqualTo("doctorId", value)
                .whereEqualTo("patientId", value1)
                .orderBy("createdOn", Query.Direction.DESCENDING)
                .limit(1)

                ;


    }


    /**
     * Applies a clinic document to Realm and returns the stored clinic. Returns null when a push
     * notification echoes this user's own change.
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


        final String updatedBy = AppUtils.firstNonNull(document.getString("updatedBy"), AppUtils.getDeviceId());
        final Long updatedOn = AppUtils.firstNonNull(document.getLong("updatedOn"), 0L);
        final Timestamp uploadedAt = AppUtils.firstNonNull(document.getTimestamp("uploadedAt"), new Timestamp(0, 0));
        final long timestamp = uploadedAt.toDate().getTime();


        // This check runs before any Realm lookups or writes, so an echo of the user's own edit
        // never overwrites newer local data.
        if (fromPushNotification && updatedBy.equals(AppUtils.getDeviceId())) {
            Log.i("LanbeMexFirestoreManager", "saveClinicToRealm: Document updated by same user");
            return null;
        }
        Doctor currentlySelectedDoctor = realm.where(Doctor.class).equalTo("firebaseUId", doctorId).findFirst();

        if (currentlySelectedDoctor == null) {
            // A clinic can arrive before its doctor, so the doctor is downloaded first and the
            // clinic is attached to it.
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
                // A name match is rejected only when it is already linked to another document. An
                // unlinked clinic with that name is taken over.
                if (!clinicHasSameFirestoreId) {
                    newClinic = null;
                }
            }
        }


        try {
            realm.beginTransaction();


            if (newClinic == null) {

                newClinic = realm.createObject(Clinic.class, RealmController.getInstance().generateNextIdIn(Clinic.class, realm));
                SyncMetadata metaData = realm.createObject(SyncMetadata.class);

                metaData.setTimestamp(0);
                metaData.setSynced(false);
                metaData.setLocalId(updatedBy);
                metaData.setFirestoreId(document.getId());
                newClinic.setAuditInfo(metaData);
                RealmList<Clinic> rtClinic = currentlySelectedDoctor.getClinics();
                rtClinic.add(newClinic);
                // Stops the doctor edit from being queued as a local change going back to
                // Firestore.
                currentlySelectedDoctor.syncSuppressed = true;
                currentlySelectedDoctor.setClinics(rtClinic);

            }

            // Make sure the audit info points at this document
            if (newClinic.getAuditInfo().getFirestoreId() == null) {
                newClinic.getAuditInfo().setFirestoreId(document.getId());
            }
            newClinic.syncSuppressed = true;
            // A push notification overwrites the clinic even when its updatedOn is older than the
            // stored one.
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
                    // valueOf throws for a null or unknown type name. Both cases fall back to
                    // IN_PERSON instead of failing the whole save.
                    final ReminderTemplates.ConsultationType t = ReminderTemplates.ConsultationType.valueOf(clinicType);
                    newClinic.setClinicType(t);

                } catch (Exception e) {
                    newClinic.setClinicType(ReminderTemplates.ConsultationType.IN_PERSON);
                    e.printStackTrace();
                }
                RealmList<DaySchedule> daySchedules = new RealmList<>();
                if (newClinic.getClinicTimes() != null && newClinic.getClinicTimes().size() > 0) {
                    // Old schedules are deleted from Realm and not only unlinked, so replacing
                    // them leaves no orphaned DaySchedule rows.
                    newClinic.getClinicTimes().deleteAllFromRealm();
                }
                for (Map rtMap : daySchedule) {
                    daySchedules.add(realm.copyToRealm(DaySchedule.fromMap(rtMap)));
                }
                newClinic.setClinicTimes(daySchedules);
                newClinic.setNoteText(printableClinicTimings);

                newClinic.getAuditInfo().setFirestoreId(document.getId());
                newClinic.getAuditInfo().setLocalId(updatedBy);
                newClinic.getAuditInfo().setSynced(false);
                newClinic.getAuditInfo().setTimestamp(updatedOn);
            }


            // A single fetch passes true so the clinic collection cursor is not moved.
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
     * Document id is the patient id and visit number joined by a dash, for example "p1" and 3 give
     * "p1-3", so each visit has one print record. Returns false on any failure and does not throw.
     */
    public boolean saveStaffRxPrintInfo(final String patientFirestoreId, final Long visitNumber, final String updatedByName) {
        DocumentReference reference = firestore.collection(FirestoreCollection.STAFF_RX_PRINT_INFO.getCollectionName())
                .document(patientFirestoreId + "-" + visitNumber)


                ;
        try {


            // Blocks the calling thread until Firestore confirms the write.
            Tasks.await(reference.set(new DocumentParamsBuilder(updatedByName).buildParams(patientFirestoreId, visitNumber), SetOptions.merge()));


            return true;
        } catch (Exception e) {
            e.printStackTrace();

        }

        return false;
    }

    public Query queryMedicalCertificates(String value, final String value1) {
        // There is no ordering here, so with several matches any one certificate may be returned.
        return firestore.collection(FirestoreCollection.MEDICAL_CERTIFICATE.getCollectionName())
                .whereEqualTo("doctorId", value)
                .whereEqualTo("patientVisitId", value1)
                .limit(1)

                ;


    }


    /**
     * Applies a calendar event document. Appointments resolve their patient, service and clinic,
     * downloading any that are missing, and fail if one cannot be found.
     */
    public CalendarEvent saveDoctorCalendarEventToRealm(Realm realm, DocumentSnapshot document, boolean ignoreLastSyncTime) throws Exception {
        try {
            final String doctorId = document.getString("doctorId");
            Doctor currentlySelectedDoctor = realm.where(Doctor.class).equalTo("firebaseUId", doctorId).findFirst();


            if (currentlySelectedDoctor == null) {
                throw new LanbeMexException(String.format(Locale.getDefault(), "Calendar Event [%s] does not belong to doctor [%s]", document.getId(), doctorId));
            }

            // valueOf throws for a missing or unknown eventType, so such documents fail the save
            // and are reported to Crashlytics.
            final CalendarActivity.EventType eventType = CalendarActivity.EventType.valueOf(document.getString("eventType"));

            Patient appointment = null;
            Clinic clinic = null;
            ServiceCharge service = null;

            if (eventType.name().equalsIgnoreCase(CalendarActivity.EventType.APPOINTMENT.name())) {
                final String appointmentString = document.getString("patientId");
                // Walk-in appointments use this marker instead of a patient id. They have no local
                // patient and no service lookup, but still need a clinic.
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

            // Firestore stores these numbers as longs. They are narrowed to int, and missing
            // values become 0.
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


            // An event made on this device may not carry its Firestore id yet, so it is matched by
            // its patient, slot and duration instead.
            if (newVisit == null) {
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
                    // Holidays have no patient, so any holiday in the same slot counts as the same
                    // event.
                    newVisit = realm.where(CalendarEvent.class)
                            .equalTo("eventDate", eventDate)
                            .equalTo("minutesFromMidnight", minutesFromMidnight)
                            .equalTo("durationInMinutes", durationInMinutes)
                            .findFirst();
                }

            }

            if (newVisit == null) {
                // A deleted event that was never stored locally is dropped before the transaction
                // starts.
                if (isDeleted) {
                    Log.w("LanbeMexFirestoreManager", "savePatientDocumentToRealm: Deleted Doc", new LanbeMexException("Document is not in Realm and is deleted from device, Do not save it, just return"));
                    // Nothing to save for an event that is deleted and not stored locally
                    return null;
                }
            }
            realm.beginTransaction();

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
            // Same last-write-wins rule as the other collections: an equal updatedOn still
            // applies.
            if (newVisit.getSyncMetadata() == null || newVisit.getSyncMetadata().getFirestoreId() == null || updatedOn >= newVisit.getSyncMetadata().getTimestamp()) {

                if (isDeleted) {
                    // Document is Deleted
                    newVisit.getSyncMetadata().deleteFromRealm();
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

                    // Walk-in details are kept only when there is no patient and an invoice id,
                    // and one record is made per invoice id. An existing record with that invoice
                    // is not re-linked here.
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


            // Single fetches pass true so the calendar cursor is not moved.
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
            if (document.exists()) {

                FirebaseCrashlytics.getInstance().setCustomKey("documentId", document.getId());
                FirebaseCrashlytics.getInstance().setCustomKey("document", gson.toJson(document.getData()));


            }
            throw ex;
        }

    }


    /**
     * Merges the payment details into the reception config document with the given id. Blocks
     * until the write is done and returns false on failure instead of throwing.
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


    public Query queryPatientByIndexedId(String value, final long value1) {
        // The indexed id is expected to be unique per doctor, so one result is enough.
        return firestore.collection(FirestoreCollection.PATIENT.getCollectionName())
                .whereEqualTo("doctorId", value)
                .whereEqualTo("firebaseIndexedId", value1)
                .limit(1)

                ;


    }


}
