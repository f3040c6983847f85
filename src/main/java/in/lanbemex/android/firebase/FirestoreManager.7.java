package in.lanbemex.android.firebase;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Source;
import tracker.CacheTracker;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import app.data.RealmController;
import in.lanbemex.android.helper.LanbeMexException;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.clinic3.Clinic;
import app.clinic3.Consultant;
import app.clinic3.Doctor;
import app.clinic3.ImmunizationRecord;
import app.clinic3.Invoice;
import app.clinic3.LevelEntry;
import app.clinic3.Patient;
import app.clinic3.PatientHistoryRecord;
import app.clinic3.ReferenceCode;
import app.clinic3.Receipt;
import app.clinic3.Receipt2;
import app.clinic3.ServiceCharge;
import app.clinic3.ServiceCharge2;
import app.clinic3.SyncMetadata;
import app.clinic3.SyncState;
import app.clinic3.VisitRecord;


import app.util.AppUtils;

/**
 * Writes Firestore documents into the local Realm. Each save method reads everything it needs,
 * including blocking server fetches, before it opens a write transaction, and rolls back on any
 * failure.
 */
public class FirestoreManager {
    public CacheTracker progressTracker = new CacheTracker();
    public final Gson gson = new Gson();

    public final FirebaseFirestore firestore = FirebaseFirestore.getInstance();

    /**
     * Upserts one patient payment document as an Invoice. The doctor, patient and clinic must
     * resolve locally or by server fetch, or LanbeMexException is thrown. When deletePaymentGiven is
     * true, the PATIENT_PAYMENT sync cursor is left untouched.
     */
    public Invoice savePatientPaymentToRealm(io.realm.Realm realm, DocumentSnapshot document, boolean deletePaymentGiven) throws Exception {
        Invoice invoice = null;
        try {
            String doctorUid = document.getString("doctorId");
            // A document whose doctorId matches no local Doctor is rejected before any write
            // happens.
            Doctor theDoctor = realm.where(Doctor.class).equalTo("firebaseUId", doctorUid).findFirst();

            if (theDoctor == null) {
                throw new LanbeMexException("Payment does not belong to this doctor");
            }

            String patientId = document.getString("patientId");
            Patient thePatient = realm.where(Patient.class).equalTo("syncMetadata.firestoreId", patientId).findFirst();

            if (thePatient == null) {
                // This is a blocking server fetch. It runs before beginTransaction, so the
                // transaction is never held open across network I/O.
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

            // Missing numeric fields become zero rather than null, so every amount below is always
            // a plain number.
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
            // A missing uploadedAt becomes epoch 0. If it reaches the sync cursor, that cursor is
            // set back to 0.
            long uploadedAt = AppUtils.firstNonNull(document.getTimestamp("uploadedAt"), new Timestamp(0L, 0)).toDate().getTime();
            Map paymentReceiptMap = AppUtils.firstNonNull((Map) document.get("paymentReceipt"), new HashMap<String, Object>());

            // A missing or null paymentParticulars field yields an empty list. On an applied
            // update, that empty list clears the invoice's particulars.
            List paymentParticulars = new ArrayList();

            if (document.get("paymentParticulars") != null) {
                paymentParticulars = AppUtils.firstNonNull((List) document.get("paymentParticulars"), paymentParticulars);
            }

            // Maps each server serviceId to the Firestore id of the service downloaded here.
            // Services already stored locally get no entry.
            Map<String, String> serviceChargeIds = new HashMap<>();

            // Download any service referenced by the payment that is not yet stored locally
            for (Object single: paymentParticulars) {
                Map singleMap = (Map) single;
                String serviceChargeLocalId = (String) singleMap.get("serviceId");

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

            // Match by Firestore document id first, because it is the stable link to the server
            // record.
            invoice = realm.where(Invoice.class).equalTo("metadata.firestoreId", document.getId()).findFirst();

            // Fall back to matching an unsynced local payment by its date and amounts
            if (invoice == null) {
                // Matches on exact equality of dateTime, currentTotal and paidAmount, so any
                // difference in the amounts creates a new invoice instead.
                invoice = realm.where(Invoice.class).equalTo("dateTime", dateTime).equalTo("currentTotal", currentTotal).equalTo("paidAmount", paidAmount).findFirst();
            }

            // Every read and download is done by this point. All writes from here to commit are
            // atomic.
            realm.beginTransaction();

            if (invoice == null) {
                // A new invoice gets the next local primary key and its own metadata carrying the
                // document id. It is also appended to the patient's list, which is what the
                // balance sums below run over.
                invoice = realm.createObject(Invoice.class, RealmController.getInstance().generateNextIdIn(Invoice.class, realm));

                SyncMetadata myMetadata = realm.createObject(SyncMetadata.class);
                myMetadata.setFirestoreId(document.getId());
                invoice.setMetadata(myMetadata);

                RealmList<Invoice> appointments = new RealmList<>();

                if (thePatient.getAppointmentList() != null) {
                    appointments = thePatient.getAppointmentList();
                }

                appointments.add(invoice);
                thePatient.setAppointments(appointments);

                // Receipt acts as a per-device, per-day counter keyed by updatedBy and the day of
                // updatedOn. It is bumped once for each invoice created here, never on updates.
                int dateInteger = AppUtils.dateToInt(new Date(updatedOn));
                Receipt myReceipt = realm.where(Receipt.class).equalTo("receiptNumber", deviceName).equalTo("status", dateInteger).findFirst();

                if (myReceipt == null) {
                    myReceipt = realm.createObject(Receipt.class, RealmController.getInstance().generateNextIdIn(Receipt.class, realm));
                    myReceipt.setReceiptNumberValue(deviceName);
                    myReceipt.setStatusValue(dateInteger);
                }

                // ClosedAtValue counts invoices, while CreatedAtValue counts patients in
                // savePatientToRealm. Both share the same device/day Receipt row.
                myReceipt.setClosedAtValue(myReceipt.getClosedAtValue() + 1L);
            }

            if (invoice.getMetadata().getFirestoreId() == null) {
                invoice.getMetadata().setFirestoreId(document.getId());
            }

            // This is set on every pass, whether or not the remote values win the timestamp check
            // below.
            invoice.syncSuppressed = true;

            // Last writer wins. The remote copy applies when its updatedOn is at least the stored
            // timestamp. Equal timestamps also apply, so replaying the same document rewrites the
            // same values.
            if (invoice.getMetadata() == null || invoice.getMetadata().getFirestoreId() == null || updatedOn >= invoice.getMetadata().getTimestamp()) {
                invoice.setDateTime(dateTime);
                invoice.setCurrentTotal(currentTotal);
                invoice.setPreviousBalance(previousBalance);
                invoice.setPaidAmount(paidAmount);
                invoice.setNewBalance(newBalance);
                invoice.setDiscountAmount(discountAmount);

                // The invoice's clinic reference is taken from the clinic's uploadedAt value.
                invoice.setClinicId(theClinic.getUploadedAt());

                // An empty invoiceId is treated like a missing one. The existing payment account
                // is then kept.
                if (paymentAccountId != null && paymentAccountId.length() > 0) {
                    ReferenceCode myAccount = fetchPatientPaymentInvoice(realm, paymentAccountId);
                    invoice.setPaymentAccount(myAccount);
                }

                // Old particulars are deleted from Realm, not just unlinked, so replacing the list
                // leaves no orphan rows.
                if (invoice.getParticulars() != null) {
                    invoice.getParticulars().deleteAllFromRealm();
                }

                RealmList<ServiceCharge2> serviceCharge2List = new RealmList<>();

                // A particular that comes back null is logged and still added to the list.
                for (Object single: paymentParticulars) {
                    ServiceCharge2 myParticular = ServiceCharge2.fromMap(realm, (Map)single, serviceChargeIds);
                    if (myParticular == null) {
                        FirebaseCrashlytics.getInstance().log("paymentParticular returned null");
                    }
                    serviceCharge2List.add(myParticular);
                }

                invoice.setParticulars(serviceCharge2List);

                // The old receipt is always deleted. A new one is created only when paymentReceipt
                // is non-empty, so an empty map leaves the invoice without a receipt.
                if (invoice.getReceipt() != null) {
                    invoice.getReceipt().deleteFromRealm();
                }

                // Recompute the outstanding balance over all of the patient's payments and store it on the latest one
                Invoice latestInvoice = thePatient.getAppointmentList().where().sort("dateTime", Sort.DESCENDING).findFirst();

                // Falls back to this invoice when the query finds none.
                if (latestInvoice == null) {
                    latestInvoice = invoice;
                }

                // The sums run over all of the patient's invoices, including the one just written.
                // For example, a payable of 1000 with 100 discount and 600 received leaves 300. A
                // negative result means the patient has overpaid.
                double totalAmountPayable = thePatient.getAppointmentList().where().sum("currentTotal").doubleValue();
                double totalAmountReceived = thePatient.getAppointmentList().where().sum("paidAmount").doubleValue();
                double balanceFromDiscount = thePatient.getAppointmentList().where().sum("discountAmount").doubleValue();

                double balanceAmount = totalAmountPayable - balanceFromDiscount - totalAmountReceived;

                // Only the latest invoice by dateTime carries the running balance. Balances stored
                // on earlier invoices are left as they were.
                latestInvoice.setNewBalance(balanceAmount);

                // Any existing VisitRecord for this patient is removed first, so a repeated save
                // never leaves a stale one behind.
                VisitRecord existingVisit = realm.where(VisitRecord.class).equalTo("patient.updatedAt", thePatient.getUpdatedAtValue()).findFirst();

                if (existingVisit != null) {
                    existingVisit.deleteFromRealm();
                }

                // A VisitRecord is created only for a positive balance. A zero or negative balance
                // leaves the patient with none.
                if (balanceAmount > 0) {
                    VisitRecord askVisit = realm.createObject(VisitRecord.class, RealmController.getInstance().generateNextIdIn(VisitRecord.class, realm));
                    askVisit.setPatientRecord(thePatient);
                    askVisit.setClinicRecord(latestInvoice);
                    // The record is dated by the latest invoice, which need not be the invoice
                    // being saved.
                    askVisit.setTimestampValue(latestInvoice.getDateTime());
                }

                if (!paymentReceiptMap.isEmpty()) {
                    invoice.setReceipt(Receipt2.fromMap(realm, paymentReceiptMap));
                }

                // Stamping updatedOn here is what lets a later, older copy of this document lose
                // the timestamp check above.
                invoice.getMetadata().setFirestoreId(document.getId());
                invoice.getMetadata().setLocalId(deviceName);
                invoice.getMetadata().setTimestamp(updatedOn);
                invoice.getMetadata().setSynced(false);
            }

            // The cursor records the server-side uploadedAt, not the client's updatedOn. It is
            // skipped on the delete path, so deletions never move it.
            if (!deletePaymentGiven) {
                SyncState prescriptionSyncState = realm.where(SyncState.class).equalTo("collectionName", in.lanbemex.android.firebase.FirestoreManager.NotificationTopics.PATIENT_PAYMENT.getCollectionName()).findFirst();

                if (prescriptionSyncState == null) {
                    // The SyncState row for this collection is created on first use.
                    prescriptionSyncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    prescriptionSyncState.setCollection(in.lanbemex.android.firebase.FirestoreManager.NotificationTopics.PATIENT_PAYMENT);
                }

                prescriptionSyncState.setLastSyncTime(uploadedAt);
            }

            // Committing here makes the invoice, counters, balance, visit record and cursor
            // visible together.
            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();

            // Any exception rolls back every write from this call before the exception is rethrown
            // to the caller.
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }

            // Attaches the failing document to the crash report. This is done only if the document
            // exists.
            if (document.exists()) {
                FirebaseCrashlytics.getInstance().setCustomKey("documentId", document.getId());
                FirebaseCrashlytics.getInstance().setCustomKey("document", gson.toJson(document.getData()));
            }

            throw e;
        }

        return invoice;
    }

    /**
     * Always reads from the server, bypassing any cached copy.
     */
    public Task<DocumentSnapshot> fetchDoctorRewardSku(String id) {
        return firestore.collection(in.lanbemex.android.firebase.FirestoreManager.NotificationTopics.DOCTOR_REWARD_SKU.getCollectionName()).document(id).get(Source.SERVER);
    }

    /**
     * Blocks until the server responds, then saves the clinic. A failed fetch or save is rethrown
     * to the caller. Must be called outside a Realm transaction, because saveClinicToRealm runs
     * its own writes.
     */
    public Clinic fetchClinic(Realm realm, String firebaseId) throws Exception {
        Task<DocumentSnapshot> brandRef = firestore.collection(NotificationTopics.CLINIC.getCollectionName()).document(firebaseId).get(Source.SERVER);

        try {

            DocumentSnapshot document = Tasks.await(brandRef);
            // The progress tracker is refreshed once per downloaded document.
            progressTracker.refresh();

            return saveClinicToRealm(realm, document, true, false);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Upserts one patient document, following the same pattern as savePatientPaymentToRealm. The
     * doctor and default clinic must resolve, and the PATIENT cursor advances only when
     * deletePatientGiven is false.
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
                // A blocking server fetch, done before the transaction opens.
                theClinic = fetchClinic(realm, defaultClinicId);
            }

            if (theClinic == null) {
                throw new LanbeMexException("Patient clinic= does not belong to this doctor");
            }

            String firebaseId = document.getId();
            long updatedOn = AppUtils.firstNonNull(document.getLong("updatedOn"), 0L).longValue();
            String deviceName = document.getString("updatedBy");
            long uploadedAt = AppUtils.firstNonNull(document.getTimestamp("uploadedAt"), new Timestamp(0L, 0)).toDate().getTime();
            // A missing referredByConsultant becomes an empty map. The current consultant is then
            // kept, not cleared.
            Map referredBy = AppUtils.firstNonNull((Map) document.get("referredByConsultant"), new HashMap<String, Object>());

            String patientName = document.getString("patientName");

            String gender = document.getString("gender");
            String mobileNumber = document.getString("mobileNumber");
            String alternativeMobileNumber = document.getString("alternateMobileNumber");
            // Whole-number fields are read as long and narrowed to int.
            int birthDate = AppUtils.firstNonNull(document.getLong("birthDate"), 0L).intValue();
            // A missing age becomes 0.0, never null.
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

            // Each missing history list becomes empty. On an applied update, that clears the
            // matching stored history.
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

            thePatient = realm.where(Patient.class).equalTo("syncMetadata.firestoreId", firebaseId).findFirst();

            // Fall back to matching an unsynced local patient by creation time and name
            if (thePatient == null) {
                // Matches on exact createdOn and patientName. A renamed or re-timestamped patient
                // therefore becomes a new row.
                thePatient = realm.where(Patient.class).equalTo("createdOn", createdOn).equalTo("patientName", patientName).findFirst();
            }

            realm.beginTransaction();

            if (thePatient == null) {
                thePatient = realm.createObject(Patient.class, RealmController.getInstance().generateNextIdIn(Patient.class, realm));

                thePatient.setClinic(theClinic);

                SyncMetadata myMetadata = realm.createObject(SyncMetadata.class);
                myMetadata.setLocalId(deviceName);
                // Timestamp 0 guarantees the timestamp check below applies the remote fields to a
                // newly created patient.
                myMetadata.setTimestamp(0L);
                myMetadata.setSynced(false);
                myMetadata.setFirestoreId(document.getId());
                thePatient.setSyncMetadata(myMetadata);

                int dateInteger = AppUtils.dateToInt(new Date(updatedOn));
                Receipt myReceipt = realm.where(Receipt.class).equalTo("receiptNumber", deviceName).equalTo("status", dateInteger).findFirst();

                if (myReceipt == null) {
                    myReceipt = realm.createObject(Receipt.class, RealmController.getInstance().generateNextIdIn(Receipt.class, realm));
                    myReceipt.setReceiptNumberValue(deviceName);
                    myReceipt.setStatusValue(dateInteger);
                }

                // CreatedAtValue counts patients created from this device on this day.
                myReceipt.setCreatedAtValue(myReceipt.getCreatedAtValue() + 1L);
            }

            if (thePatient.getAuditInfo().getFirestoreId() == null) {
                thePatient.getAuditInfo().setFirestoreId(document.getId());
            }

            thePatient.syncSuppressed = true;

            // Last writer wins, with ties going to the remote copy, the same rule used for
            // invoices.
            if (thePatient.getAuditInfo() == null || thePatient.getAuditInfo().getFirestoreId() == null || updatedOn >= thePatient.getAuditInfo().getTimestamp()) {
                if (!referredBy.isEmpty()) {
                    // A consultant that resolves to null leaves the existing referral in place.
                    Consultant currentConsultant = Consultant.fromMap(referredBy, realm);
                    if (currentConsultant != null) {
                        thePatient.setConsultant(currentConsultant);
                    }
                }

                thePatient.setFirstNameValue(patientName);
                thePatient.setGender(gender);
                thePatient.setMobileNumber(mobileNumber);
                thePatient.setAlternateMobileNumber(alternativeMobileNumber);
                thePatient.setAgeInYears(birthDate);
                thePatient.setAgeInYearsValue(ageInYears);
                thePatient.setAgeRecordedOnValue(ageRecordedOn);
                thePatient.setAgeReferenceDob(referenceAgeDob);
                thePatient.setRemarks(bloodGroup);
                thePatient.setCustomOpdId(address);
                thePatient.setCustomOpdId(customOpdId);
                thePatient.setOccupation(occupation);
                thePatient.setReferenceNote(emailAddress);
                thePatient.setCity(city);
                thePatient.setAddressNote(state);
                thePatient.setPincode(pincode);
                thePatient.setMothersName(motherName);
                thePatient.setFirebaseIndexedId(firebaseIndexedId);
                thePatient.setCreatedOn(createdOn);
                thePatient.setArchived(isArchived);

                RealmList<LevelEntry> myAllergies = new RealmList<>();

                if (!allergies.isEmpty()) {
                    for (Object single: allergies) {
                        String inputS = (String) single;
                        // Allergy entries are shared and matched case-insensitively, so different
                        // casings of the same text reuse one row. New entries start at level 0.
                        LevelEntry existingAllergy = realm.where(LevelEntry.class).equalTo("text", inputS, Case.INSENSITIVE).findFirst();

                        if (existingAllergy == null) {
                            // New allergy rows are created only inside the transaction, after the
                            // matching search.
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
                        // Records that fail to parse are skipped instead of being stored as null.
                        ImmunizationRecord immunizationRecord = ImmunizationRecord.fromMap(thePatient, (Map)single, realm);
                        if (immunizationRecord == null) {
                            continue;
                        }
                        immunizations.add(immunizationRecord);
                    }
                }

                // Each record's age range is deleted before the records themselves, because
                // deleting the list's records does not remove objects they link to.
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
                        // The new records are built before the old ones are deleted, so the new
                        // list never points at removed rows.
                        PatientHistoryRecord historyRecord = PatientHistoryRecord.fromMap((Map)single, realm);
                        if (historyRecord == null) {
                            continue;
                        }
                        familyHistories.add(historyRecord);
                    }
                }

                if (thePatient.getFamilyHistory() != null && !thePatient.getFamilyHistory().isEmpty()) {
                    // Replaced histories are deleted from Realm rather than left unlinked.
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

                // The metadata takes the document's updatedOn, so older copies lose the timestamp
                // check on later saves.
                SyncMetadata currentMetaData = thePatient.getAuditInfo();

                currentMetaData.setLocalId(deviceName);
                currentMetaData.setTimestamp(updatedOn);
                currentMetaData.setSynced(false);
                currentMetaData.setFirestoreId(document.getId());
                thePatient.setSyncMetadata(currentMetaData);
            }

            if (!deletePatientGiven) {
                // Records the server upload time as the PATIENT cursor, in the same transaction as
                // the patient itself.
                SyncState prescriptionSyncState = realm.where(SyncState.class).equalTo("collectionName", in.lanbemex.android.firebase.FirestoreManager.NotificationTopics.PATIENT.getCollectionName()).findFirst();

                if (prescriptionSyncState == null) {
                    prescriptionSyncState = realm.createObject(SyncState.class, RealmController.getInstance().generateNextIdIn(SyncState.class, realm));
                    prescriptionSyncState.setCollection(in.lanbemex.android.firebase.FirestoreManager.NotificationTopics.PATIENT);
                }

                prescriptionSyncState.setLastSyncTime(uploadedAt);
            }

            realm.commitTransaction();


        } catch (Exception e) {
            e.printStackTrace();

            // Rolls back every write made by this call before rethrowing.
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

}
