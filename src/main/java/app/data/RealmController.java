package app.data;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.clinic2.ComplaintItem;
import app.clinic2.CustomTemplateItem;
import app.clinic2.FileManager;
import app.clinic2.ReminderTemplates;
import app.clinic2.TemplateInvestigation;
import app.clinic3.AdviceTemplate;
import app.clinic3.AgeRecommendation;
import app.clinic3.AppointmentGroup;
import app.clinic3.AppointmentReminder;
import app.clinic3.CalendarEvent;
import app.clinic3.Category;
import app.clinic3.Clinic;
import app.clinic3.ClinicSettings;
import app.clinic3.Consultant;
import app.clinic3.Complaint;
import app.clinic3.ConsultationTemplate;
import app.clinic3.Counter;
import app.clinic3.Diagnosis;
import app.clinic3.DaySchedule;
import app.clinic3.Doctor;
import app.clinic3.Document;
import app.clinic3.FitnessCertificate;
import app.clinic3.Immunization;
import app.clinic3.ImmunizationRecord;
import app.clinic3.InvestigationEntry;
import app.clinic3.InvestigationTemplate;
import app.clinic3.Invoice;
import app.clinic3.Item;
import app.clinic3.MedicalCertificate;
import app.clinic3.Medicine;
import app.clinic3.LevelEntry;
import app.clinic3.MessageTemplate;
import app.clinic3.NameRecord;
import app.clinic3.NamedEntry;
import app.clinic3.Patient;
import app.clinic3.PatientAge;
import app.clinic3.PatientHistoryRecord;
import app.clinic3.PatientHistoryType;
import app.clinic3.PharmaCompany;
import app.clinic3.PrescriptionItem;
import app.clinic3.PrescriptionRef;
import app.clinic3.ReferenceCode;
import app.clinic3.ReferralContact;
import app.clinic3.Reminder;
import app.clinic3.ServiceCategory;
import app.clinic3.ServiceCharge;
import app.clinic3.ServiceCharge2;
import app.clinic3.Specialty;
import app.clinic3.SyncMetadata;
import app.clinic3.Symptom;
import app.clinic3.Tag;
import app.clinic3.Tally;
import app.clinic3.Visit;
import app.clinic3.VisitRecord;
import app.clinic3.ReferralLetter;
import app.clinic3.VitalSign;
import app.clinic3.VitalThreshold;
import app.patient.CertificateData;
import app.patient.PrescriptionPrintSettings;
import app.util.AppUtils;
import entity.DailyVisitCounter;
import in.lanbemex.android.CalendarActivity;
import in.lanbemex.android.LanbeMexApplication;
import in.lanbemex.android.PatientHistoryActivity;
import in.lanbemex.android.helper.LanbeMexException;
import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;

/**
 * The app's data layer: one controller over the default Realm. Methods that take a Realm use it
 * when it is given and the controller's own instance when it is null. Writes join a transaction
 * already open on that Realm, and otherwise run in their own.
 */
public class RealmController {

    private static RealmController instance;

    private Realm realm;

    private interface Work<T> {
        T run(Realm realm);
    }

    public static synchronized RealmController getInstance() {
        if (instance == null) {
            instance = new RealmController();
        }
        return instance;
    }

    /**
     * Drops the controller after the default configuration changed, so the next getInstance
     * opens the new default Realm. With close set, the old instance is closed first.
     */
    public static synchronized void resetInstance(boolean close) {
        if (instance != null && close && instance.realm != null && !instance.realm.isClosed()) {
            instance.realm.close();
        }
        instance = null;
    }

    public Realm getRealm() {
        if (realm == null || realm.isClosed()) {
            realm = Realm.getDefaultInstance();
        }
        return realm;
    }

    public File getRealmFile() {
        return new File(getRealm().getPath());
    }

    private Realm realmOf(Realm given) {
        return given != null ? given : getRealm();
    }

    /** Runs the work inside the Realm's open transaction, or in one of its own. */
    private <T> T write(Realm given, Work<T> work) {
        Realm r = realmOf(given);
        if (r.isInTransaction()) {
            return work.run(r);
        }
        r.beginTransaction();
        try {
            T result = work.run(r);
            r.commitTransaction();
            return result;
        } catch (RuntimeException e) {
            if (r.isInTransaction()) {
                r.cancelTransaction();
            }
            throw e;
        }
    }

    /** As write, reporting a failed write as LanbeMexException. */
    private <T> T writeOrThrow(Realm given, Work<T> work) throws LanbeMexException {
        try {
            return write(given, work);
        } catch (RuntimeException e) {
            throw new LanbeMexException(String.valueOf(e.getMessage()));
        }
    }

    // ---------------------------------------------------------------- primary keys

    /** The field the class marks as its primary key. */
    static String primaryKeyOf(Class<?> cls) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(PrimaryKey.class)) return f.getName();
            }
        }
        throw new IllegalArgumentException(cls.getName() + " has no primary key");
    }

    /** The next primary key for the class: the largest stored key plus one, 1 for an empty table. */
    public long generateNextIdIn(Class<? extends RealmObject> cls, Realm realm) {
        Number max = realmOf(realm).where(cls).max(primaryKeyOf(cls));
        return max == null ? 1 : max.longValue() + 1;
    }

    public long generateNextId(Class<? extends RealmObject> cls) {
        return generateNextIdIn(cls, null);
    }

    private <E extends RealmObject> E byId(Realm realm, Class<E> cls, long id) {
        return realmOf(realm).where(cls).equalTo(primaryKeyOf(cls), id).findFirst();
    }

    private <E extends RealmObject> E create(Realm r, Class<E> cls) {
        return r.createObject(cls, generateNextIdIn(cls, r));
    }

    private static SyncMetadata newSyncMetadata(Realm r) {
        SyncMetadata metadata = r.createObject(SyncMetadata.class);
        metadata.setTimestamp(System.currentTimeMillis());
        metadata.setLocalId(AppUtils.getDeviceId());
        metadata.setSynced(true);
        return metadata;
    }

    // ---------------------------------------------------------------- dates

    private static long startOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static long endOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startOfDay(date));
        c.add(Calendar.DATE, 1);
        return c.getTimeInMillis() - 1;
    }

    private static int dateInt(Date date, int open) {
        return date == null ? open : AppUtils.dateToInt(date);
    }

    // ---------------------------------------------------------------- doctor row and settings

    /** The doctor's profile row; the database holds one. */
    public Doctor getDoctor(Realm realm) {
        return realmOf(realm).where(Doctor.class).findFirst();
    }

    public Doctor getDoctor() {
        return getDoctor(null);
    }

    /** The app settings row (flags, printer settings, currency, licence data). */
    public ClinicSettings getConfig(Realm realm) {
        return realmOf(realm).where(ClinicSettings.class).findFirst();
    }

    public ClinicSettings getConfig() {
        return getConfig(null);
    }

    /** The doctor's country. */
    public String getDoctorCountry(Realm realm) {
        Doctor doctor = getDoctor(realm);
        return doctor == null ? null : doctor.getCountry();
    }

    /** The doctor's mobile number. */
    public String getDoctorMobileNumber(Realm realm) {
        Doctor doctor = getDoctor(realm);
        return doctor == null ? null : doctor.getMobileNumber();
    }

    /** The doctor's id on the app's server. */
    public String getDoctorServerId(Realm realm) {
        Doctor doctor = getDoctor(realm);
        return doctor == null ? null : doctor.getServerId();
    }

    /** The doctor's specialty (practice type). */
    public String getDoctorPracticeType(Realm realm) {
        Doctor doctor = getDoctor(realm);
        return doctor == null ? null : doctor.getPracticeType();
    }

    /** The user token of the app's server. */
    public String getAuthToken(Realm realm) {
        ClinicSettings settings = getConfig(realm);
        return settings == null ? null : settings.getUserToken();
    }

    /** Prescription printer settings of the current clinic. */
    public PrescriptionPrintSettings getPrescriptionPrintSettings() {
        return getConfig().getPrescriptionPrinterSettings((int) AppUtils.customerId);
    }

    /** Receipt printer settings of the current clinic. */
    public PrescriptionPrintSettings getReceiptPrintSettings() {
        return getConfig().getReceiptPrinterSettings((int) AppUtils.customerId);
    }

    public void savePrescriptionPrintSettings(PrescriptionPrintSettings settings) {
        write(null, r -> {
            getConfig(r).savePrescriptionPrinterSettings(settings);
            return null;
        });
    }

    public void saveReceiptPrintSettings(PrescriptionPrintSettings settings) {
        write(null, r -> {
            getConfig(r).saveReceiptPrinterSettings(settings);
            return null;
        });
    }

    /** SMS reminders on or off. */
    public void setSmsRemindersEnabled(boolean enabled) throws LanbeMexException {
        writeOrThrow(null, r -> {
            getConfig(r).setShowPrescriptionAndSave(enabled);
            return null;
        });
    }

    /** Welcome SMS on or off. */
    public void setWelcomeSmsEnabled(boolean enabled) throws LanbeMexException {
        writeOrThrow(null, r -> {
            getConfig(r).setShowReceiptAndSave(enabled);
            return null;
        });
    }

    /** Clinic phone in the SMS on or off. */
    public void setClinicPhoneInSmsEnabled(boolean enabled) throws LanbeMexException {
        writeOrThrow(null, r -> {
            getConfig(r).setPrintPreviewAndSave(enabled);
            return null;
        });
    }

    /** Sending SMS through the extension app on or off. */
    public void setSmsViaExtensionAppEnabled(boolean enabled) {
        write(null, r -> {
            getConfig(r).setAutoPrintAndSave(enabled);
            return null;
        });
    }

    /** Saves the review URL and returns the settings, or null when it cannot be saved. */
    public ClinicSettings setReviewUrl(String reviewUrl) {
        try {
            return write(null, r -> {
                ClinicSettings settings = getConfig(r);
                settings.setFooterAndSave(reviewUrl);
                return settings;
            });
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stores the doctor verified at sign-up and the licence data the server sent with it: the
     * patient quota hash under the settings' clinicName and the server key, encrypted, under
     * publicKey. A new database also gets the default clinic, whose id is AppUtils.customerId.
     * Returns null when the rows cannot be written.
     */
    public Doctor createDoctor(String name, String email, String mobileNumber, String hashedPassword,
                               String patientQuota, String publicKey, long doctorKey, String referredBy) {
        try {
            return write(null, r -> {
                Doctor doctor = getDoctor(r);
                if (doctor == null) {
                    doctor = create(r, Doctor.class);
                }
                doctor.setDisplayName(name);
                doctor.setEmailAddress(email);
                doctor.setMobileNumber(mobileNumber);
                doctor.setPassword(hashedPassword);
                doctor.setServerId(String.valueOf(doctorKey));
                doctor.setInvitedBy(referredBy);
                ClinicSettings settings = getConfig(r);
                if (settings == null) {
                    settings = r.createObject(ClinicSettings.class);
                }
                settings.setClinicNameAndSave(patientQuota);
                settings.setEncryptedPublicKey(publicKey);
                Clinic clinic = byId(r, Clinic.class, AppUtils.customerId);
                if (clinic == null && r.where(Clinic.class).count() == 0) {
                    clinic = r.createObject(Clinic.class, AppUtils.customerId);
                    clinic.setDisplayName(name);
                    clinic.setPhoneNumber(mobileNumber);
                }
                RealmList<Clinic> clinics = doctor.getClinics() != null ? doctor.getClinics() : new RealmList<>();
                if (clinic != null && !clinics.contains(clinic)) {
                    clinics.add(clinic);
                    doctor.setClinics(clinics);
                }
                return doctor;
            });
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Binds the doctor row to its public profile path and Firebase user. */
    public void updateSettingsInfo(Doctor doctor, String seoPath, String firebaseUid) throws LanbeMexException {
        writeOrThrow(null, r -> {
            doctor.setSeoPath(seoPath);
            doctor.setFirebaseUId(firebaseUid);
            return null;
        });
    }

    /** Links a saved image to the doctor row by its type: signature, payment QR or header image. */
    public Doctor setSettingDocumentByType(Doctor doctor, Document document, ReminderTemplates.ImageType type)
            throws LanbeMexException {
        return writeOrThrow(null, r -> {
            if (type == ReminderTemplates.ImageType.DOCTOR_SIGN) {
                doctor.setSignature(document);
            } else if (type == ReminderTemplates.ImageType.PAYMENT_QR) {
                doctor.setLetterhead(document);
            } else if (type == ReminderTemplates.ImageType.HEADER_IMAGE) {
                doctor.setStamp(document);
            } else {
                doctor.setProfileImage(document);
            }
            return doctor;
        });
    }

    /** Sets the clinic's logo. */
    public void setClinicDocument(Clinic clinic, Document document) throws LanbeMexException {
        writeOrThrow(null, r -> {
            clinic.setLocation(document);
            return null;
        });
    }

    /** The currency rows. */
    public RealmList<ReferralContact> getCurrencies() {
        RealmList<ReferralContact> list = new RealmList<>();
        list.addAll(getRealm().where(ReferralContact.class).sort("name").findAll());
        return list;
    }

    /**
     * True when this device recorded the most visits on the date, i.e. it is the one that
     * uploads the backup for that day.
     */
    public boolean isSyncRequired(Realm realm, int date) {
        String device = getLatestSyncDevice(realm, date);
        return device != null && device.equals(AppUtils.getDeviceId());
    }

    /** The device that recorded the most visits on the date, or null when none did. */
    public String getLatestSyncDevice(Realm realm, int date) {
        DailyVisitCounter top = realmOf(realm).where(DailyVisitCounter.class).equalTo("date", date)
                .sort("count", Sort.DESCENDING).findFirst();
        return top == null ? null : top.deviceId;
    }

    // ---------------------------------------------------------------- clinics

    public Clinic getClinicById(long clinicId, Realm realm) {
        return byId(realm, Clinic.class, clinicId);
    }

    public Clinic getClinicById(long clinicId) {
        return getClinicById(clinicId, null);
    }

    /** The clinic the app is working in (AppUtils.customerId). */
    public Clinic getClinic() {
        return getClinicById(AppUtils.customerId);
    }

    public Clinic getClinicByFirestoreId(String firestoreId, Realm realm) {
        return realmOf(realm).where(Clinic.class).equalTo("auditInfo.firestoreId", firestoreId).findFirst();
    }

    public RealmResults<Clinic> getAllClinics() {
        return getRealm().where(Clinic.class).sort("displayName").findAll();
    }

    // ---------------------------------------------------------------- patients

    public Patient getPatientById(long patientId) {
        return byId(null, Patient.class, patientId);
    }

    public Patient getPatientByFirestoreId(String firestoreId) {
        return getRealm().where(Patient.class).equalTo("syncMetadata.firestoreId", firestoreId).findFirst();
    }

    public Patient getPatientByGuid(String patientUid, Realm realm) {
        return realmOf(realm).where(Patient.class).equalTo("patientUid", patientUid).findFirst();
    }

    /** A patient with at least one visit, for previews of printed documents. */
    public Patient getPatientWithVisits() {
        return getRealm().where(Patient.class).isNotEmpty("prescriptions").findFirst();
    }

    public long countPatients(Realm realm) {
        return realmOf(realm).where(Patient.class).count();
    }

    public long countPatientVisits(Realm realm) {
        return realmOf(realm).where(Visit.class).count();
    }

    /** Patients not archived of the clinic, or of every clinic when it is null. */
    public long countPatientsForClinic(Clinic clinic) {
        RealmQuery<Patient> query = getRealm().where(Patient.class).equalTo("archived", false);
        if (clinic != null) {
            query.equalTo("clinic." + primaryKeyOf(Clinic.class), idOf(clinic));
        }
        return query.count();
    }

    /** Patients of the clinic (every clinic when null); archived ones only when includeArchived. */
    public RealmResults<Patient> getPatientsForClinic(Clinic clinic, boolean includeArchived) {
        RealmQuery<Patient> query = getRealm().where(Patient.class);
        if (clinic != null) {
            query.equalTo("clinic." + primaryKeyOf(Clinic.class), idOf(clinic));
        }
        if (!includeArchived) {
            query.equalTo("archived", false);
        }
        return query.sort("patientName").findAll();
    }

    /**
     * The patient list filter: patients not archived, with a visit between the two days when
     * they are given (either end may be open), of the clinic when one is given, and with an
     * outstanding balance when outstanding is set. Newest patients first.
     */
    public RealmResults<Patient> getFilteredPatients(Realm realm, Date fromDate, Date toDate, Clinic clinic,
                                                     boolean outstanding) {
        Realm r = realmOf(realm);
        RealmQuery<Patient> query = r.where(Patient.class).equalTo("archived", false);
        if (fromDate != null || toDate != null) {
            query.between("prescriptions.visitDate", dateInt(fromDate, 0), dateInt(toDate, Integer.MAX_VALUE));
        }
        if (clinic != null) {
            query.equalTo("clinic." + primaryKeyOf(Clinic.class), idOf(clinic));
        }
        if (outstanding) {
            inIds(query, primaryKeyOf(Patient.class), outstandingPatientIds(r));
        }
        return query.sort("createdOn", Sort.DESCENDING).findAll();
    }

    /** Patients registered (created) between the two days; archived ones only when includeArchived. */
    public RealmResults<Patient> getRegisteredPatients(Realm realm, Date fromDate, Date toDate, Clinic clinic,
                                                       boolean includeArchived) {
        RealmQuery<Patient> query = realmOf(realm).where(Patient.class)
                .between("createdOn", fromDate == null ? 0 : startOfDay(fromDate),
                        toDate == null ? Long.MAX_VALUE : endOfDay(toDate));
        if (clinic != null) {
            query.equalTo("clinic." + primaryKeyOf(Clinic.class), idOf(clinic));
        }
        if (!includeArchived) {
            query.equalTo("archived", false);
        }
        return query.sort("createdOn").findAll();
    }

    /** Patients registered on the day (a yyyyMMdd date). */
    public RealmResults<Patient> getPatientsCreatedOn(Realm realm, int date) {
        Date day = AppUtils.intToDate(date);
        return realmOf(realm).where(Patient.class).between("createdOn", startOfDay(day), endOfDay(day))
                .sort("createdOn", Sort.DESCENDING).findAll();
    }

    /** Patients with a payment dated between the two instants (millis, both inclusive). */
    public RealmResults<Patient> getPatientsWithPaymentsBetween(Realm realm, long from, long to) {
        return realmOf(realm).where(Patient.class).between("appointments.dateTime", from, to)
                .sort("patientName").findAll();
    }

    /**
     * Narrows the patient list by the search text under a criteria: 0 name, 1 UID (the indexed
     * id, "u:" prefix allowed), 2 mobile number, 3 custom OPD id, 4 diagnosis of a visit, 5 group.
     */
    public RealmResults<Patient> searchPatientsByCriteria(RealmResults<Patient> patients, String text,
                                                          boolean outstanding, long criteria) {
        RealmQuery<Patient> query = patients != null ? patients.where() : getRealm().where(Patient.class);
        String key = text == null ? "" : text.trim();
        if (outstanding) {
            inIds(query, primaryKeyOf(Patient.class), outstandingPatientIds(getRealm()));
        }
        if (key.isEmpty()) {
            return query.findAll();
        }
        if (criteria == 1L) {
            try {
                query.equalTo("firebaseIndexedId", Long.parseLong(key.replace("u:", "").trim()));
            } catch (NumberFormatException e) {
                query.alwaysFalse();
            }
        } else if (criteria == 2L) {
            query.beginGroup().contains("mobileNumber", key).or().contains("alternateMobileNumber", key).endGroup();
        } else if (criteria == 3L) {
            query.contains("customOpdId", key, Case.INSENSITIVE);
        } else if (criteria == 4L) {
            query.contains("prescriptions.diagnoses.diagnosisName", key, Case.INSENSITIVE);
        } else if (criteria == 5L) {
            query.contains("vitalsList.name", key, Case.INSENSITIVE);
        } else {
            query.contains("patientName", key, Case.INSENSITIVE);
        }
        return query.findAll();
    }

    /** Patients whose name or mobile number contains the text, within the given list or all. */
    public RealmResults<Patient> searchPatients(RealmResults<Patient> patients, String text, boolean includeArchived) {
        RealmQuery<Patient> query = patients != null ? patients.where() : getRealm().where(Patient.class);
        if (!includeArchived) {
            query.equalTo("archived", false);
        }
        String key = text == null ? "" : text.trim();
        if (!key.isEmpty()) {
            query.beginGroup().contains("patientName", key, Case.INSENSITIVE).or().contains("mobileNumber", key).endGroup();
        }
        return query.sort("patientName").findAll();
    }

    /** Other patients with the same name or mobile number. */
    public RealmResults<Patient> findDuplicatePatients(Patient patient) {
        String pk = primaryKeyOf(Patient.class);
        RealmQuery<Patient> query = getRealm().where(Patient.class).notEqualTo(pk, idOf(patient)).beginGroup()
                .equalTo("patientName", patient.getPatientName(), Case.INSENSITIVE);
        if (patient.getMobileNumber() != null && !patient.getMobileNumber().isEmpty()) {
            query.or().equalTo("mobileNumber", patient.getMobileNumber());
        }
        return query.endGroup().findAll();
    }

    /** Patients other than the given one whose name or mobile number contains the text. */
    public RealmResults<Patient> searchPatientsById(long patientId, String text) {
        return getRealm().where(Patient.class).notEqualTo(primaryKeyOf(Patient.class), patientId).beginGroup()
                .contains("patientName", text, Case.INSENSITIVE).or().contains("mobileNumber", text).endGroup()
                .sort("patientName").findAll();
    }

    /** Archives the patient or brings it back. */
    public void setPatientArchived(Patient patient, boolean archived) throws LanbeMexException {
        writeOrThrow(patient.getRealm(), r -> {
            patient.setArchived(archived);
            return null;
        });
    }

    /** Saves the patient's e-mail address. */
    public void updatePatientEmail(Patient patient, String email) throws LanbeMexException {
        writeOrThrow(patient.getRealm(), r -> {
            patient.setEmail(email);
            return null;
        });
    }

    public void updatePatientMobile(Patient patient, String mobileNumber) throws LanbeMexException {
        writeOrThrow(patient.getRealm(), r -> {
            patient.setMobileNumber(mobileNumber);
            return null;
        });
    }

    /** The family group of a patient. */
    public AppointmentGroup getFamilyGroupById(long groupId) {
        return byId(null, AppointmentGroup.class, groupId);
    }

    /** Patients in the group. */
    public RealmResults<Patient> getPatientsInGroup(long groupId) {
        return getRealm().where(Patient.class).equalTo("vitalsList." + primaryKeyOf(Specialty.class), groupId)
                .sort("patientName").findAll();
    }

    /** Saves the patient's immunization history as given, storing new records. */
    public void savePatientImmunizations(Patient patient, RealmList<ImmunizationRecord> records) throws LanbeMexException {
        writeOrThrow(patient.getRealm(), r -> {
            RealmList<ImmunizationRecord> saved = new RealmList<>();
            for (ImmunizationRecord record : records) {
                if (record.isManaged()) {
                    saved.add(record);
                    continue;
                }
                ImmunizationRecord stored = create(r, ImmunizationRecord.class);
                stored.setImmunizationValue(storedImmunization(r, record.getImmunizationValue(), record.getAgeRangeValue()));
                stored.setAgeRangeValue(record.getAgeRangeValue() == null || record.getAgeRangeValue().isManaged()
                        ? record.getAgeRangeValue() : r.copyToRealmOrUpdate(record.getAgeRangeValue()));
                stored.setDateGivenDays(record.getDateGivenDays());
                stored.setExtraNote(record.getExtraNoteText());
                stored.setPatientValue(patient);
                saved.add(stored);
            }
            patient.setImmunizations(saved);
            return null;
        });
    }

    private Immunization storedImmunization(Realm r, Immunization immunization, AgeRecommendation ageRange) {
        if (immunization == null || immunization.isManaged()) {
            return immunization;
        }
        Immunization stored = r.where(Immunization.class)
                .equalTo("immunizationText", immunization.getTextValue(), Case.INSENSITIVE).findFirst();
        if (stored == null) {
            stored = create(r, Immunization.class);
            stored.setTextValue(immunization.getTextValue());
            stored.setAgeRangeValue(ageRange != null && ageRange.isManaged() ? ageRange : null);
        }
        return stored;
    }

    /** Sets the date a stored immunization was given. */
    public void setImmunizationDateGiven(ImmunizationRecord record, int dateGiven) throws LanbeMexException {
        writeOrThrow(record.getRealm(), r -> {
            record.setDateGivenDays(dateGiven);
            return null;
        });
    }

    public RealmResults<Immunization> getAllImmunizations() {
        return getRealm().where(Immunization.class).sort("immunizationText").findAll();
    }

    public Immunization getImmunizationByText(String text) {
        return getRealm().where(Immunization.class).equalTo("immunizationText", text, Case.INSENSITIVE).findFirst();
    }

    /** The recommended age ranges, youngest first. */
    public RealmResults<AgeRecommendation> getAgeRecommendations() {
        return getRealm().where(AgeRecommendation.class).sort("recommendedDaysMin").findAll();
    }

    /** Replaces the patient's history of the type with the given records. */
    public void savePatientHistory(Patient patient, PatientHistoryActivity.HistoryType type,
                                   RealmList<PatientHistoryRecord> records) {
        write(patient.getRealm(), r -> {
            RealmList<PatientHistoryRecord> saved = new RealmList<>();
            for (PatientHistoryRecord record : records) {
                if (record.isManaged()) {
                    saved.add(record);
                    continue;
                }
                PatientHistoryType history = record.getHistory();
                if (history != null && !history.isManaged()) {
                    history = addHistoryType(r, history.getHistoryName(), type);
                }
                if (history != null) {
                    history.incrementCount();
                }
                PatientHistoryRecord stored = create(r, PatientHistoryRecord.class);
                stored.setHistory(history);
                stored.setDate(record.getDate());
                stored.setPlace(record.getPlace());
                saved.add(stored);
            }
            switch (type) {
                case FAMILY_HISTORY: patient.setFamilyHistory(saved); break;
                case BIRTH_HISTORY: patient.setBirthHistory(saved); break;
                case RISK_HISTORY: patient.setRiskHistory(saved); break;
                case SURGICAL_HISTORY: patient.setSurgicalHistory(saved); break;
                case LMP_HISTORY: patient.setLmpHistory(saved); break;
                default: patient.setOtherHistory(saved); break;
            }
            return null;
        });
    }

    private PatientHistoryType addHistoryType(Realm r, String name, PatientHistoryActivity.HistoryType type) {
        PatientHistoryType history = r.where(PatientHistoryType.class).equalTo("historyType", type.name())
                .equalTo("historyName", name, Case.INSENSITIVE).findFirst();
        if (history == null) {
            history = create(r, PatientHistoryType.class);
            history.setHistoryName(name);
            history.setHistoryType(type);
            history.setCount(0);
        }
        return history;
    }

    public PatientHistoryType addPatientHistory(String name, PatientHistoryActivity.HistoryType type) {
        return write(null, r -> addHistoryType(r, name, type));
    }

    /** History names of the type, most used first. */
    public RealmResults<PatientHistoryType> getHistoriesByType(PatientHistoryActivity.HistoryType type) {
        return getRealm().where(PatientHistoryType.class).equalTo("historyType", type.name())
                .sort("count", Sort.DESCENDING).findAll();
    }

    // ---------------------------------------------------------------- visits

    /** The visit with the id. */
    public Visit getVisitById(long visitId) {
        return byId(null, Visit.class, visitId);
    }

    public RealmResults<Visit> getVisitsOnDate(Realm realm, int date) {
        return realmOf(realm).where(Visit.class).equalTo("visitDate", date).findAll();
    }

    public RealmResults<Visit> getVisitsBetween(Date fromDate, Date toDate) {
        return getRealm().where(Visit.class)
                .between("visitDate", dateInt(fromDate, 0), dateInt(toDate, Integer.MAX_VALUE)).findAll();
    }

    /** Visits whose follow-up falls on the day (a yyyyMMdd date). */
    public RealmResults<Visit> getFollowUpsByDate(Realm realm, int date) {
        return realmOf(realm).where(Visit.class).equalTo("followUpDate", date).sort("visitDate").findAll();
    }

    /** Patients with a visit whose follow-up falls on the day (a yyyyMMdd date). */
    public RealmResults<Patient> getFollowUpPatientsByDate(Realm realm, int date) {
        return realmOf(realm).where(Patient.class).equalTo("prescriptions.followUpDate", date).findAll();
    }

    /**
     * The patient's latest visit before the given date and time, other than the visit being
     * edited; null when there is none.
     */
    public Visit getLastPatientVisit(long patientId, long visitId, int date, int time) {
        Patient patient = getPatientById(patientId);
        if (patient == null || patient.getPrescriptionList() == null) {
            return null;
        }
        Visit last = null;
        for (Visit visit : patient.getPrescriptionList()) {
            boolean before = visit.getVisitDate() < date || (visit.getVisitDate() == date && visit.getVisitTime() < time);
            if (visit.getId() == visitId || !before) {
                continue;
            }
            if (last == null || visit.getVisitDate() > last.getVisitDate()
                    || (visit.getVisitDate() == last.getVisitDate() && visit.getVisitTime() > last.getVisitTime())) {
                last = visit;
            }
        }
        return last;
    }

    /** The patient's recorded values of one vital, oldest visit first. */
    public RealmResults<VitalSign> getVitalHistory(Patient patient, VitalThreshold vital) {
        RealmQuery<VitalSign> query = getRealm().where(VitalSign.class)
                .equalTo("parameter." + primaryKeyOf(VitalThreshold.class), vital.getRecordId());
        List<Long> visitIds = new ArrayList<>();
        if (patient.getPrescriptionList() != null) {
            for (Visit visit : patient.getPrescriptionList()) {
                visitIds.add(visit.getId());
            }
        }
        inIds(query, "visit." + primaryKeyOf(Visit.class), visitIds);
        return query.sort("visit.visitDate").findAll();
    }

    /** Stores a medical certificate for the visit and links it to the visit. */
    public MedicalCertificate addMedicalCertificate(Patient patient, Visit visit, CertificateData data)
            throws LanbeMexException {
        return writeOrThrow(visit.getRealm(), r -> {
            MedicalCertificate certificate = create(r, MedicalCertificate.class);
            certificate.setAuditValue(newSyncMetadata(r));
            certificate.setPatientValue(patient);
            certificate.setVisitValue(visit);
            certificate.setCreatedOnValue(System.currentTimeMillis());
            certificate.setCertificateData(data);
            visit.setReferral(certificate);
            return certificate;
        });
    }

    /** Stores a fitness certificate for the visit and links it to the visit. */
    public FitnessCertificate addFitnessCertificate(Patient patient, Visit visit,
                                                    app.patient.FitnessCertificate data) throws LanbeMexException {
        return writeOrThrow(visit.getRealm(), r -> {
            FitnessCertificate certificate = create(r, FitnessCertificate.class);
            certificate.setSyncMetadata(newSyncMetadata(r));
            certificate.setPatient(patient);
            certificate.setPatientVisit(visit);
            certificate.setCreatedOn(System.currentTimeMillis());
            certificate.setFitnessCertificateData(data);
            visit.setPayment(certificate);
            return certificate;
        });
    }

    /** Stores a referral letter for the visit. */
    public ReferralLetter createReferral(Patient patient, Visit visit, Consultant consultant, String note,
                                       boolean includeDiagnosis, boolean includeAllergies) throws LanbeMexException {
        return writeOrThrow(null, r -> {
            ReferralLetter referral = create(r, ReferralLetter.class);
            referral.audit = newSyncMetadata(r);
            referral.setPatientValue(patient);
            referral.setVisitValue(visit);
            visit.setReferralLetter(referral);
            fillReferral(referral, consultant, note, includeDiagnosis, includeAllergies);
            return referral;
        });
    }

    public ReferralLetter updateReferral(ReferralLetter referral, Consultant consultant, String note,
                                       boolean includeDiagnosis, boolean includeAllergies) throws LanbeMexException {
        return writeOrThrow(referral.getRealm(), r -> {
            fillReferral(referral, consultant, note, includeDiagnosis, includeAllergies);
            return referral;
        });
    }

    private static void fillReferral(ReferralLetter referral, Consultant consultant, String note,
                                     boolean includeDiagnosis, boolean includeAllergies) {
        referral.setConsultantValue(consultant);
        referral.setRemarksValue(note);
        referral.setUrgentValue(includeDiagnosis);
        referral.setReviewedValue(includeAllergies);
    }

    public ReferralLetter getReferralById(long referralId) {
        return byId(null, ReferralLetter.class, referralId);
    }

    /** Active consultants, by name. */
    public RealmResults<Consultant> getConsultants() {
        return getRealm().where(Consultant.class).equalTo("active", true).sort("consultantName").findAll();
    }

    // ---------------------------------------------------------------- payments and balances

    public Invoice getBillById(long invoiceId) {
        return byId(null, Invoice.class, invoiceId);
    }

    /** Payments of the clinic dated between the two instants (millis, both inclusive). */
    public RealmResults<Invoice> getBillsForClinic(long clinicId, long from, long to) {
        return getRealm().where(Invoice.class).equalTo("clinicId", clinicId).between("dateTime", from, to)
                .sort("dateTime").findAll();
    }

    /** Payments dated within the two days, both inclusive; a null end is open. */
    public RealmResults<Invoice> getPaymentsBetween(Date fromDate, Date toDate) {
        return getRealm().where(Invoice.class)
                .between("dateTime", fromDate == null ? 0 : startOfDay(fromDate),
                        toDate == null ? Long.MAX_VALUE : endOfDay(toDate))
                .sort("dateTime", Sort.DESCENDING).findAll();
    }

    /** The amount paid by all patients on the day (a yyyyMMdd date). */
    public double getPaidAmountForDate(Realm realm, int date) {
        Date day = AppUtils.intToDate(date);
        Number sum = realmOf(realm).where(Invoice.class).between("dateTime", startOfDay(day), endOfDay(day))
                .sum("paidAmount");
        return sum == null ? 0 : sum.doubleValue();
    }

    /**
     * The balance all patients owed at the end of the day (a yyyyMMdd date): for each patient,
     * the new balance of the last payment dated up to then.
     */
    public double getOutstandingBalance(Realm realm, int date) {
        long end = endOfDay(AppUtils.intToDate(date));
        double total = 0;
        for (Patient patient : realmOf(realm).where(Patient.class).isNotEmpty("appointments").findAll()) {
            Invoice last = patient.getAppointmentList().where().lessThanOrEqualTo("dateTime", end)
                    .sort("dateTime", Sort.DESCENDING).findFirst();
            if (last != null) {
                total += last.getNewBalance();
            }
        }
        return total;
    }

    /** The patients' balance rows (one per patient with a balance), at the clinic when given. */
    public RealmResults<VisitRecord> getPatientBalances(Realm realm, Clinic clinic) {
        RealmQuery<VisitRecord> query = realmOf(realm).where(VisitRecord.class);
        if (clinic != null) {
            query.equalTo("clinic.clinicId", idOf(clinic));
        }
        return query.sort("timestamp", Sort.DESCENDING).findAll();
    }

    /**
     * Balance rows of patients who owe money, at the clinic when given, narrowed to patient
     * names containing the text when it is given.
     */
    public RealmResults<VisitRecord> searchPaymentsByPatient(Clinic clinic, String text) {
        RealmQuery<VisitRecord> query = getRealm().where(VisitRecord.class).greaterThan("clinic.newBalance", 0.0);
        if (clinic != null) {
            query.equalTo("clinic.clinicId", idOf(clinic));
        }
        if (text != null && !text.trim().isEmpty()) {
            query.contains("patient.patientName", text.trim(), Case.INSENSITIVE);
        }
        return query.sort("timestamp", Sort.DESCENDING).findAll();
    }

    private List<Long> outstandingPatientIds(Realm r) {
        List<Long> ids = new ArrayList<>();
        for (VisitRecord record : r.where(VisitRecord.class).greaterThan("clinic.newBalance", 0.0).findAll()) {
            if (record.getPatient() != null) {
                ids.add(idOf(record.getPatient()));
            }
        }
        return ids;
    }

    /** Links the SMS sent about a balance to the patient's balance row. */
    public void updateVisitReminder(Realm realm, VisitRecord balance, AppointmentReminder reminder)
            throws LanbeMexException {
        writeOrThrow(realm, r -> {
            balance.setPayment(reminder);
            return null;
        });
    }

    /**
     * Records the payment link made for a payment (its id on the payment server, the short URL
     * and its expiry) and returns the payment.
     */
    public Invoice addPaymentRecord(Patient patient, Invoice payment, String paymentId, String shortUrl, int expireBy) {
        return write(payment.getRealm(), r -> {
            ReferenceCode link = create(r, ReferenceCode.class);
            link.setCode(paymentId);
            link.setName(shortUrl);
            link.setSortOrder(expireBy);
            link.setActive(false);
            payment.setPaymentAccount(link);
            return payment;
        });
    }

    /** The number of payment links made. */
    public long countBillRecords() {
        return getRealm().where(ReferenceCode.class).count();
    }

    public ServiceCharge getServiceById(Realm realm, long serviceId) {
        return byId(realm, ServiceCharge.class, serviceId);
    }

    public RealmResults<ServiceCharge> getServices() {
        return getRealm().where(ServiceCharge.class).sort("serviceName").findAll();
    }

    public RealmResults<ServiceCategory> getServiceCategories() {
        return getRealm().where(ServiceCategory.class).sort("categoryName").findAll();
    }

    /** Charges of the service used between the two instants (millis, both inclusive). */
    public RealmResults<ServiceCharge2> getServiceUsage(long serviceId, long from, long to) {
        return getRealm().where(ServiceCharge2.class)
                .equalTo("service." + primaryKeyOf(ServiceCharge.class), serviceId)
                .between("usageDateTime", from, to).sort("usageDateTime").findAll();
    }

    // ---------------------------------------------------------------- SMS reminders

    /**
     * Saves an SMS reminder (or updates the given one) for the patient, with its text and
     * category. It goes out on customDate when given, else the day before the visit's follow-up,
     * else today, at customTime minutes past midnight. A visit's reminder is linked to the visit.
     */
    public AppointmentReminder saveFollowUp(AppointmentReminder existing, Patient patient, Visit visit, String text,
                                            String category, Integer customDate, int customTime)
            throws LanbeMexException {
        return writeOrThrow(null, r -> {
            AppointmentReminder reminder = existing != null ? existing : create(r, AppointmentReminder.class);
            MessageTemplate template = r.where(MessageTemplate.class).equalTo("header", category)
                    .equalTo("text", text).findFirst();
            if (template == null) {
                template = create(r, MessageTemplate.class);
                template.setHeader(category);
                template.setText(text);
            }
            int sendOn;
            if (customDate != null) {
                sendOn = customDate;
            } else if (visit != null && visit.getFollowUpDate() > 0) {
                Calendar day = Calendar.getInstance();
                day.setTime(AppUtils.intToDate(visit.getFollowUpDate()));
                day.add(Calendar.DATE, -1);
                sendOn = AppUtils.dateToInt(day.getTime());
            } else {
                sendOn = AppUtils.dateToInt(new Date());
            }
            reminder.setTemplate(template);
            reminder.setPatient(patient);
            reminder.setFollowUp(visit);
            reminder.setReminderDays(sendOn);
            reminder.setOffsetMinutes(customTime);
            reminder.setSent(false);
            if (visit != null) {
                visit.setScheduledAt(reminder);
            }
            return reminder;
        });
    }

    /** Saves a message template of the category. */
    public void addSmsTemplate(String text, String category) throws LanbeMexException {
        if (text == null || text.isEmpty()) {
            throw new LanbeMexException("Template text is empty");
        }
        writeOrThrow(null, r -> {
            MessageTemplate template = create(r, MessageTemplate.class);
            template.setHeader(category);
            template.setText(text);
            return template;
        });
    }

    /** Marks the reminder as sent, so it is not handed over again. */
    public void markSmsSent(Realm realm, AppointmentReminder reminder) throws LanbeMexException {
        writeOrThrow(realm != null ? realm : reminder.getRealm(), r -> {
            reminder.setSent(true);
            reminder.setTimestamp(System.currentTimeMillis());
            return null;
        });
    }

    /** Marks the reminder as scheduled on the server under the server's key. */
    public void markSmsScheduledOnServer(Realm realm, long reminderId, String serverKey) throws LanbeMexException {
        writeOrThrow(realm, r -> {
            AppointmentReminder reminder = byId(r, AppointmentReminder.class, reminderId);
            if (reminder == null) {
                throw new IllegalStateException("No SMS reminder " + reminderId);
            }
            reminder.setSent(true);
            reminder.setTimestamp(System.currentTimeMillis());
            reminder.setMessage(serverKey);
            return null;
        });
    }

    public void deleteSmsReminder(Realm realm, AppointmentReminder reminder) throws LanbeMexException {
        writeOrThrow(realm != null ? realm : reminder.getRealm(), r -> {
            reminder.deleteFromRealm();
            return null;
        });
    }

    /** Unsent welcome and appointment-confirmation SMS due on the day. */
    public RealmResults<AppointmentReminder> getWelcomeAndConfirmationSms(Realm realm, int date) {
        return realmOf(realm).where(AppointmentReminder.class).equalTo("sent", false).equalTo("reminderDays", date)
                .beginGroup()
                .equalTo("template.header", ReminderTemplates.NotificationCategory.categoryWelcome.name())
                .or()
                .equalTo("template.header", ReminderTemplates.NotificationCategory.categoryAppointmentConfirmation.name())
                .endGroup().findAll();
    }

    /** Unsent reminders due between the two days, in either order. */
    public RealmResults<AppointmentReminder> getSmsDue(Realm realm, int date1, int date2) {
        return realmOf(realm).where(AppointmentReminder.class).equalTo("sent", false)
                .between("reminderDays", Math.min(date1, date2), Math.max(date1, date2)).findAll();
    }

    /** Reminders whose day has passed. */
    public RealmResults<AppointmentReminder> getFollowUpsForPreviousDay(Realm realm) {
        return realmOf(realm).where(AppointmentReminder.class)
                .lessThan("reminderDays", AppUtils.dateToInt(new Date())).findAll();
    }

    /** Unsent reminders due from today up to the date. */
    public long countFollowUpsDue(Date until) {
        return getRealm().where(AppointmentReminder.class).equalTo("sent", false)
                .between("reminderDays", AppUtils.dateToInt(new Date()), AppUtils.dateToInt(until)).count();
    }

    /** The event whose booking confirmation SMS is the reminder. */
    public CalendarEvent getEventScheduledSms(Realm realm, long reminderId) {
        return realmOf(realm).where(CalendarEvent.class)
                .equalTo("startTime." + primaryKeyOf(AppointmentReminder.class), reminderId).findFirst();
    }

    /** The event whose reminder SMS is the reminder. */
    public CalendarEvent getEventReminderSms(Realm realm, long reminderId) {
        return realmOf(realm).where(CalendarEvent.class)
                .equalTo("reminderTime." + primaryKeyOf(AppointmentReminder.class), reminderId).findFirst();
    }

    // ---------------------------------------------------------------- calendar

    /** Events on the day (a yyyyMMdd date), at the clinic when given, in order of time. */
    public RealmResults<CalendarEvent> getEventsForDay(Realm realm, int date, Clinic clinic) {
        RealmQuery<CalendarEvent> query = realmOf(realm).where(CalendarEvent.class).equalTo("eventDate", date)
                .equalTo("deleted", false);
        if (clinic != null) {
            query.equalTo("clinic." + primaryKeyOf(Clinic.class), idOf(clinic));
        }
        return query.sort("minutesFromMidnight").findAll();
    }

    /** The patient's events from the day on. */
    public RealmResults<CalendarEvent> getPatientEventsForDate(Realm realm, int fromDate, long patientId) {
        return realmOf(realm).where(CalendarEvent.class)
                .equalTo("appointment." + primaryKeyOf(Patient.class), patientId)
                .greaterThanOrEqualTo("eventDate", fromDate).equalTo("deleted", false)
                .sort("eventDate").findAll();
    }

    /** Saves a calendar event (an appointment, a holiday, ...). */
    public void saveEvent(Realm realm, CalendarActivity.EventType type, Patient patient, ServiceCharge service,
                          Clinic clinic, int date, int minutesFromMidnight, int durationInMinutes, String note,
                          AppointmentReminder scheduledSms, PatientAge onlineAppointment) {
        write(realm, r -> {
            CalendarEvent event = create(r, CalendarEvent.class);
            event.setSyncMetadata(newSyncMetadata(r));
            event.setEventType(type);
            event.setAppointment(patient);
            event.setService(service);
            event.setClinic(clinic);
            event.setEventDate(date);
            event.setMinutesFromMidnight(minutesFromMidnight);
            event.setDurationInMinutes(durationInMinutes);
            event.setNote(note);
            event.setStartTime(scheduledSms);
            event.setLocation(onlineAppointment);
            event.setDeleted(false);
            return event;
        });
    }

    /** Deletes the event; it is kept, flagged deleted, so the deletion reaches the server. */
    public void deleteCalendarEvent(Realm realm, CalendarEvent event) {
        write(realm != null ? realm : event.getRealm(), r -> {
            event.setDeleted(true);
            return null;
        });
    }

    // ---------------------------------------------------------------- documents

    /** Saves a file as a document of the type for the patient (null for the doctor's own images). */
    public Document saveDocument(Patient patient, File file, String title, RealmList<Tag> tags,
                                 ReminderTemplates.ImageType type, FileManager.DocumentType fileType)
            throws LanbeMexException {
        return writeOrThrow(null, r -> {
            Document document = create(r, Document.class);
            document.setAudit(newSyncMetadata(r));
            document.setPatient(patient);
            document.setTitle(title);
            document.setFileName(file.getName());
            document.setFileSize(file.length());
            long now = System.currentTimeMillis();
            document.setCreatedOn(now);
            document.setCreatedDate(AppUtils.dateToInt(new Date(now)));
            if (tags != null) {
                RealmList<Tag> stored = new RealmList<>();
                for (Tag tag : tags) {
                    stored.add(tag.isManaged() ? tag : r.copyToRealmOrUpdate(tag));
                }
                document.setTags(stored);
            }
            document.setDocumentType(type);
            document.setFileType(fileType);
            document.setDeleted(false);
            document.setPendingSync(true);
            return document;
        });
    }

    public RealmResults<Document> getAllDocuments(Realm realm) throws LanbeMexException {
        return realmOf(realm).where(Document.class).equalTo("deleted", false).findAll();
    }

    /** The patient's documents of the type made on the day (a yyyyMMdd date). */
    public RealmResults<Document> getDocumentsForPatient(Patient patient, ReminderTemplates.ImageType type, int date)
            throws LanbeMexException {
        if (patient == null) {
            throw new LanbeMexException("No patient");
        }
        return getRealm().where(Document.class).equalTo("patient." + primaryKeyOf(Patient.class), idOf(patient))
                .equalTo("documentType", type.name()).equalTo("createdDate", date).equalTo("deleted", false)
                .findAll();
    }

    /** The patient's (every patient's when null) documents of the type that carry any of the tags (all of them when none). */
    public RealmResults<Document> findDocuments(Patient patient, RealmList<Tag> tags, ReminderTemplates.ImageType type)
            throws LanbeMexException {
        RealmQuery<Document> query = getRealm().where(Document.class)
                .equalTo("documentType", type.name()).equalTo("deleted", false);
        if (patient != null) {
            query.equalTo("patient." + primaryKeyOf(Patient.class), idOf(patient));
        }
        if (tags != null && !tags.isEmpty()) {
            List<Long> tagIds = new ArrayList<>();
            for (Tag tag : tags) {
                tagIds.add(tag.getRecordId());
            }
            inIds(query, "tags." + primaryKeyOf(Tag.class), tagIds);
        }
        return query.findAll();
    }

    /** Documents not yet uploaded to Google Drive. */
    public List<Document> getDocumentsForDriveSync(Realm realm) throws LanbeMexException {
        return realmOf(realm).where(Document.class).equalTo("deleted", false).isNull("googleResourceId")
                .isNotNull("patient").findAll();
    }

    /** Records the Drive ids of an uploaded document (and its thumbnail, when one was uploaded). */
    public void markDocumentDriveSynced(Realm realm, Document document, String resourceId, String thumbResourceId)
            throws LanbeMexException {
        writeOrThrow(realm, r -> {
            if (thumbResourceId != null) document.setThumbGoogleResourceId(thumbResourceId);
            document.setGoogleResourceId(resourceId);
            return null;
        });
    }

    /** Documents backed up on Google Drive, which a new device can restore. */
    public List<Document> getDocumentsToRestore(Realm realm) throws LanbeMexException {
        return realmOf(realm).where(Document.class).equalTo("deleted", false).isNotNull("googleResourceId").findAll();
    }

    /** Drops every restore job; true when done. */
    public boolean clearRestoreJobs() throws LanbeMexException {
        return writeOrThrow(null, r -> {
            r.where(Reminder.class).findAll().deleteAllFromRealm();
            return true;
        });
    }

    public RealmResults<Reminder> getRestoreJobs(Realm realm) throws LanbeMexException {
        return realmOf(realm).where(Reminder.class).findAll();
    }

    /** Queues a document for restoring from Google Drive. */
    public Reminder createRestoreJob(Document document) throws LanbeMexException {
        return writeOrThrow(document.getRealm(), r -> {
            Reminder job = create(r, Reminder.class);
            job.setSchedule(document);
            job.setEnabled(false);
            job.setConfirmed(false);
            job.setPriority(0);
            return job;
        });
    }

    /** Restore jobs whose file is not restored yet. */
    public RealmResults<Reminder> getRestorableDocuments(Realm realm) throws LanbeMexException {
        return realmOf(realm).where(Reminder.class).equalTo("enabled", false).sort("priority", Sort.DESCENDING).findAll();
    }

    /** Restore jobs whose thumbnail is not restored yet. */
    public RealmResults<Reminder> getThumbRestorableDocuments(Realm realm) throws LanbeMexException {
        return realmOf(realm).where(Reminder.class).equalTo("confirmed", false)
                .isNotNull("schedule.thumbGoogleResourceId").sort("priority", Sort.DESCENDING).findAll();
    }

    public void markRestoreComplete(Realm realm, Reminder job) throws LanbeMexException {
        writeOrThrow(realm, r -> {
            job.setEnabled(true);
            return null;
        });
    }

    public void markThumbRestoreComplete(Realm realm, Reminder job) throws LanbeMexException {
        writeOrThrow(realm, r -> {
            job.setConfirmed(true);
            return null;
        });
    }

    // ---------------------------------------------------------------- pick lists

    private <E extends RealmObject> RealmList<E> listOf(RealmResults<E> results) {
        RealmList<E> list = new RealmList<>();
        list.addAll(results);
        return list;
    }

    /** Advice, most used first. */
    public RealmResults<Counter> getAdviceList() {
        return getRealm().where(Counter.class).sort("count", Sort.DESCENDING).findAll();
    }

    /** Finds the advice by its text or stores it. */
    public Counter addAdvice(String text) {
        return write(null, r -> counterFor(r, text));
    }

    private Counter counterFor(Realm r, String text) {
        Counter counter = r.where(Counter.class).equalTo("label", text, Case.INSENSITIVE).findFirst();
        if (counter == null) {
            counter = create(r, Counter.class);
            counter.setLabel(text);
            counter.setCount(0);
        }
        return counter;
    }

    /** Clinical findings, most used first. */
    public RealmResults<Tally> getTallies() {
        return getRealm().where(Tally.class).sort("count", Sort.DESCENDING).findAll();
    }

    public Tally addClinicalFinding(String text) throws LanbeMexException {
        return writeOrThrow(null, r -> {
            Tally finding = r.where(Tally.class).equalTo("label", text, Case.INSENSITIVE).findFirst();
            if (finding == null) {
                finding = create(r, Tally.class);
                finding.setLabel(text);
                finding.setCount(0);
            }
            return finding;
        });
    }

    /** Diagnoses, most used first. */
    public RealmResults<Diagnosis> getDiagnoses() {
        return getRealm().where(Diagnosis.class).sort("count", Sort.DESCENDING).findAll();
    }

    /** Finds the diagnosis by its name or stores it (names are kept upper-case). */
    public Diagnosis addDiagnosis(String name) {
        return write(null, r -> {
            String stored = name.trim().toUpperCase();
            Diagnosis diagnosis = r.where(Diagnosis.class).equalTo("diagnosisName", stored).findFirst();
            if (diagnosis == null) {
                diagnosis = create(r, Diagnosis.class);
                diagnosis.setDiagnosisName(stored);
                diagnosis.setCount(0);
            }
            return diagnosis;
        });
    }

    /** Investigations, most used first. */
    public RealmResults<InvestigationEntry> getInvestigations() {
        return getRealm().where(InvestigationEntry.class).sort("count", Sort.DESCENDING).findAll();
    }

    public InvestigationEntry addInvestigation(String name) {
        return write(null, r -> investigationFor(r, name));
    }

    private InvestigationEntry investigationFor(Realm r, String name) {
        InvestigationEntry entry = r.where(InvestigationEntry.class).equalTo("name", name, Case.INSENSITIVE).findFirst();
        if (entry == null) {
            entry = create(r, InvestigationEntry.class);
            entry.setNameValue(name);
            entry.setCountValue(0);
        }
        return entry;
    }

    /** Special conditions of a dose. */
    public RealmResults<Category> getSpecialConditions() {
        return getRealm().where(Category.class).sort("title").findAll();
    }

    public Category addSpecialCondition(Realm realm, String title) throws LanbeMexException {
        if (title == null || title.trim().isEmpty()) {
            throw new IllegalStateException("Special condition cannot be empty");
        }
        return writeOrThrow(realm, r -> {
            Category category = r.where(Category.class).equalTo("title", title.trim(), Case.INSENSITIVE).findFirst();
            if (category == null) {
                category = create(r, Category.class);
                category.setTitle(title.trim());
            }
            return category;
        });
    }

    /** Document tags, most used first. */
    public RealmResults<Tag> getTags() {
        return getRealm().where(Tag.class).sort("usageCount", Sort.DESCENDING).findAll();
    }

    public Tag addTag(String name) throws LanbeMexException {
        return writeOrThrow(null, r -> {
            Tag tag = r.where(Tag.class).equalTo("name", name, Case.INSENSITIVE).findFirst();
            if (tag == null) {
                tag = create(r, Tag.class);
                tag.setName(name);
                tag.setUsageCount(0);
            }
            return tag;
        });
    }

    /** Patient groups (chronic conditions). */
    public RealmResults<Specialty> getGroups() {
        return getRealm().where(Specialty.class).sort("name").findAll();
    }

    public Specialty createGroup(String name) {
        return write(null, r -> {
            Specialty group = r.where(Specialty.class).equalTo("name", name, Case.INSENSITIVE).findFirst();
            if (group == null) {
                group = create(r, Specialty.class);
                group.setName(name);
            }
            return group;
        });
    }

    /** Vital parameters, most used first. */
    public RealmList<VitalThreshold> getVitalsByUsage(Realm realm) {
        return listOf(realmOf(realm).where(VitalThreshold.class).sort("order", Sort.DESCENDING).findAll());
    }

    /** Vital parameters in the order they were added. */
    public RealmResults<VitalThreshold> getVitalThresholds(Realm realm) {
        return realmOf(realm).where(VitalThreshold.class).sort(primaryKeyOf(VitalThreshold.class)).findAll();
    }

    /** Adds a vital parameter; a name already present is refused. */
    public VitalThreshold addVital(String name, String unit, double min, double max) throws LanbeMexException {
        if (getRealm().where(VitalThreshold.class).equalTo("paramName", name, Case.INSENSITIVE).count() > 0) {
            throw new LanbeMexException("Vital already available: " + name);
        }
        return writeOrThrow(null, r -> {
            VitalThreshold vital = create(r, VitalThreshold.class);
            vital.setParamName(name);
            vital.setParamUnit(unit);
            vital.setMinThreshold(min);
            vital.setMaxThreshold(max);
            vital.setOrder(0);
            return vital;
        });
    }

    // ---------------------------------------------------------------- templates

    /** Advice templates not deleted, whose title starts with one of the letters (all when null). */
    public RealmResults<AdviceTemplate> getAdviceTemplates(String[] initials) {
        return byInitials(getRealm().where(AdviceTemplate.class).equalTo("archived", false), "title", initials)
                .sort("title").findAll();
    }

    public RealmResults<InvestigationTemplate> getInvestigationTemplates(String[] initials) {
        return byInitials(getRealm().where(InvestigationTemplate.class).equalTo("archived", false), "templateName", initials)
                .sort("templateName").findAll();
    }

    /** Prescription templates not deleted, whose name starts with one of the letters (all when null). */
    public RealmResults<ConsultationTemplate> getTemplatesByNames(String[] initials) {
        return byInitials(getRealm().where(ConsultationTemplate.class).equalTo("archived", false), "templateName", initials)
                .sort("templateName").findAll();
    }

    private static <E> RealmQuery<E> byInitials(RealmQuery<E> query, String field, String[] initials) {
        if (initials == null || initials.length == 0) {
            return query;
        }
        query.beginGroup();
        for (int i = 0; i < initials.length; i++) {
            if (i > 0) query.or();
            query.beginsWith(field, initials[i], Case.INSENSITIVE);
        }
        return query.endGroup();
    }

    /** Saves an advice template of the advice texts; null when a template of that name exists. */
    public AdviceTemplate saveAdviceTemplate(String name, ArrayList<CustomTemplateItem> items) throws LanbeMexException {
        return writeOrThrow(null, r -> {
            if (r.where(AdviceTemplate.class).equalTo("archived", false).equalTo("title", name, Case.INSENSITIVE).count() > 0) {
                return null;
            }
            AdviceTemplate template = create(r, AdviceTemplate.class);
            RealmList<Counter> advice = new RealmList<>();
            for (CustomTemplateItem item : items) {
                advice.add(counterFor(r, item.getName()));
            }
            long now = System.currentTimeMillis();
            template.title = name;
            template.adviceList = advice;
            template.archived = false;
            template.createdOn = now;
            template.updatedOn = now;
            template.lastUpdate = newSyncMetadata(r);
            return template;
        });
    }

    /** Saves an investigation template; null when a template of that name exists. */
    public InvestigationTemplate saveInvestigationTemplate(String name, ArrayList<TemplateInvestigation> items)
            throws LanbeMexException {
        return writeOrThrow(null, r -> {
            if (r.where(InvestigationTemplate.class).equalTo("archived", false)
                    .equalTo("templateName", name, Case.INSENSITIVE).count() > 0) {
                return null;
            }
            InvestigationTemplate template = create(r, InvestigationTemplate.class);
            RealmList<InvestigationEntry> investigations = new RealmList<>();
            for (TemplateInvestigation item : items) {
                investigations.add(investigationFor(r, item.getName()));
            }
            long now = System.currentTimeMillis();
            template.setAuditValue(newSyncMetadata(r));
            template.setTemplateNameValue(name);
            template.setInvestigationsValue(investigations);
            template.setArchivedValue(false);
            template.setCreatedOnValue(now);
            template.setUpdatedOnValue(now);
            return template;
        });
    }

    /** Deletes a prescription template (kept, flagged archived, so the deletion syncs). */
    public boolean deleteTemplate(ConsultationTemplate template) throws LanbeMexException {
        return writeOrThrow(template.getRealm(), r -> {
            template.setArchivedValue(true);
            template.setUpdatedOnValue(System.currentTimeMillis());
            return true;
        });
    }

    /** Deletes an advice template (kept, flagged archived, so the deletion syncs). */
    public boolean deleteAdviceTemplate(AdviceTemplate template) throws LanbeMexException {
        return writeOrThrow(template.getRealm(), r -> {
            template.archived = true;
            template.updatedOn = System.currentTimeMillis();
            return true;
        });
    }

    /** Deletes an investigation template (kept, flagged archived, so the deletion syncs). */
    public boolean deleteInvestigationTemplate(InvestigationTemplate template) throws LanbeMexException {
        return writeOrThrow(template.getRealm(), r -> {
            template.setArchivedValue(true);
            template.setUpdatedOnValue(System.currentTimeMillis());
            return true;
        });
    }

    // ---------------------------------------------------------------- medicines

    public Medicine getMedicineById(long medicineId) {
        return byId(null, Medicine.class, medicineId);
    }

    /** Medicines by name; readOnly false gives the doctor's own, null gives all. */
    public RealmResults<Medicine> getMedicines(Boolean readOnly) {
        return searchMedicines("", readOnly);
    }

    public RealmResults<Medicine> searchMedicines(CharSequence text, Boolean readOnly) {
        RealmQuery<Medicine> query = getRealm().where(Medicine.class);
        if (readOnly != null) {
            query.equalTo("readOnly", readOnly);
        }
        String key = text == null ? "" : text.toString().trim();
        if (!key.isEmpty()) {
            query.contains("medicineName", key, Case.INSENSITIVE);
        }
        return query.sort("medicineName").findAll();
    }

    /** The medicine of the name and form (any form when null). */
    public Medicine getMedicineByNameAndForm(String name, NamedEntry form) {
        RealmQuery<Medicine> query = getRealm().where(Medicine.class).equalTo("medicineName", name, Case.INSENSITIVE);
        if (form != null) {
            query.equalTo("form." + primaryKeyOf(NamedEntry.class), form.getId());
        }
        return query.findFirst();
    }

    public RealmList<NamedEntry> getMedicineForms() {
        return listOf(getRealm().where(NamedEntry.class).sort("label").findAll());
    }

    public RealmList<Item> getAreas() {
        return listOf(getRealm().where(Item.class).sort("label").findAll());
    }

    public RealmList<PharmaCompany> getCompanyNames() {
        return listOf(getRealm().where(PharmaCompany.class).sort("companyName").findAll());
    }

    public PharmaCompany getCompanyByName(String name) {
        return getRealm().where(PharmaCompany.class).equalTo("companyName", name, Case.INSENSITIVE).findFirst();
    }

    public RealmList<NameRecord> getMoleculeNames() {
        return listOf(getRealm().where(NameRecord.class).sort("name").findAll());
    }

    public NameRecord getMoleculeByName(String name) {
        return getRealm().where(NameRecord.class).equalTo("name", name, Case.INSENSITIVE).findFirst();
    }

    /** Earlier prescriptions of the medicine, newest first. */
    public RealmResults<PrescriptionRef> getPrescriptionsOfMedicine(long medicineId, Realm realm) {
        return realmOf(realm).where(PrescriptionRef.class)
                .equalTo("prescription.medicine." + primaryKeyOf(Medicine.class), medicineId)
                .sort("prescription." + primaryKeyOf(PrescriptionItem.class), Sort.DESCENDING).findAll();
    }

    /** Remembers the visit's prescriptions as earlier prescriptions of their medicines. */
    public void syncPrescriptions(Realm realm, RealmList<PrescriptionItem> prescriptions) {
        if (prescriptions == null) {
            return;
        }
        write(realm, r -> {
            for (PrescriptionItem item : prescriptions) {
                if (item.getMedicine() == null || r.where(PrescriptionRef.class)
                        .equalTo("prescription." + primaryKeyOf(PrescriptionItem.class), idOf(item)).count() > 0) {
                    continue;
                }
                r.createObject(PrescriptionRef.class).setPrescriptionValue(item);
            }
            return null;
        });
    }

    /**
     * Stores a chunk of the server's medicine list (objects with medicineName, form,
     * composition, therapyArea, pharmaCompany, note) as read-only medicines and returns those
     * added; one already stored under the name and form is skipped.
     */
    public List<Medicine> addMedicinesInBatch(JsonArray medicines, Realm realm) throws LanbeMexException {
        return writeOrThrow(realm, r -> {
            List<Medicine> added = new ArrayList<>();
            for (JsonElement element : medicines) {
                JsonObject json = element.getAsJsonObject();
                String name = text(json, "medicineName");
                if (name == null) {
                    continue;
                }
                NamedEntry form = null;
                String formName = text(json, "form");
                if (formName != null) {
                    form = r.where(NamedEntry.class).equalTo("label", formName, Case.INSENSITIVE).findFirst();
                    if (form == null) {
                        form = create(r, NamedEntry.class);
                        form.setLabel(formName.toUpperCase());
                    }
                }
                RealmQuery<Medicine> existing = r.where(Medicine.class).equalTo("medicineName", name, Case.INSENSITIVE);
                if (form != null) {
                    existing.equalTo("form." + primaryKeyOf(NamedEntry.class), form.getId());
                }
                if (existing.count() > 0) {
                    continue;
                }
                Medicine medicine = create(r, Medicine.class);
                medicine.setMedicineName(name);
                medicine.setForm(form);
                String composition = text(json, "composition");
                if (composition != null) {
                    medicine.setComposition(moleculeFor(r, composition));
                }
                String area = text(json, "therapyArea");
                if (area != null) {
                    Item therapyArea = r.where(Item.class).equalTo("label", area, Case.INSENSITIVE).findFirst();
                    if (therapyArea == null) {
                        therapyArea = create(r, Item.class);
                        therapyArea.setLabel(area);
                    }
                    medicine.setTherapyArea(therapyArea);
                }
                String company = text(json, "pharmaCompany");
                if (company != null) {
                    PharmaCompany pharmaCompany = r.where(PharmaCompany.class)
                            .equalTo("companyName", company, Case.INSENSITIVE).findFirst();
                    if (pharmaCompany == null) {
                        pharmaCompany = create(r, PharmaCompany.class);
                        pharmaCompany.setName(company);
                    }
                    medicine.setPharmaCompany(pharmaCompany);
                }
                medicine.setNote(text(json, "note"));
                medicine.setReadOnly(true);
                added.add(medicine);
            }
            return added;
        });
    }

    /** Stores the server's list of molecule names (strings, or objects with a name). */
    public void addAllergiesFromServer(JsonArray molecules, Realm realm) throws LanbeMexException {
        writeOrThrow(realm, r -> {
            for (JsonElement element : molecules) {
                String name = element.isJsonPrimitive() ? element.getAsString()
                        : text(element.getAsJsonObject(), "name");
                if (name != null && !name.trim().isEmpty()) {
                    moleculeFor(r, name.trim());
                }
            }
            return null;
        });
    }

    private NameRecord moleculeFor(Realm r, String name) {
        NameRecord molecule = r.where(NameRecord.class).equalTo("name", name, Case.INSENSITIVE).findFirst();
        if (molecule == null) {
            molecule = create(r, NameRecord.class);
            molecule.setName(name);
        }
        return molecule;
    }

    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /**
     * Gives a database without medicines the full medicine list: the medicine sync downloads
     * the chunks after the stored chunk time, so that time goes back to 0 while the table is
     * empty.
     */
    public void seedMedicines(Realm realm) throws LanbeMexException {
        if (realmOf(realm).where(Medicine.class).count() > 0) {
            return;
        }
        AppUtils.lastMedicineChunkTime = 0;
        LanbeMexApplication.getAppContext().getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE)
                .edit().putLong("lastDownloadedMedicineChunkTimestamp", 0).commit();
    }

    // ---------------------------------------------------------------- profile, patient and visit screens

    /** Saves the doctor's profile as edited in the profile screen. */
    public void saveDoctorProfile(Doctor doctor, String name, boolean includeDrTitle, String degree,
                                  String registrationNumber, String practiceType, String displayPracticeAs,
                                  String mobileNumber, String city, String state, String pincode, String country)
            throws LanbeMexException {
        writeOrThrow(doctor.getRealm(), r -> {
            doctor.setDisplayName(name);
            doctor.setIncludeDrTitle(includeDrTitle);
            doctor.setDegree(degree);
            doctor.setMedicalRegistrationNumber(registrationNumber);
            doctor.setPracticeType(practiceType);
            doctor.setDisplayPracticeAs(displayPracticeAs);
            doctor.setMobileNumber(mobileNumber);
            doctor.setCity(city);
            doctor.setState(state);
            doctor.setPincode(pincode);
            doctor.setCountry(country);
            return null;
        });
    }

    /**
     * Saves the patient form: the given patient, or a new one at the working clinic when it is
     * null (counted for this device and day). The form's values come in an unmanaged Patient; an
     * avatar document, when given, becomes the patient's photo.
     */
    public Patient savePatient(Patient patient, Patient values, Document avatar) throws LanbeMexException {
        return writeOrThrow(null, r -> {
            Patient stored = patient;
            if (stored == null) {
                stored = create(r, Patient.class);
                stored.setSyncMetadata(newSyncMetadata(r));
                stored.setCreatedOn(System.currentTimeMillis());
                stored.setClinic(byId(r, Clinic.class, AppUtils.customerId));
                stored.setPatientUidText(values.getPatientUid());
                countVisit(r, AppUtils.dateToInt(new Date()));
            }
            stored.setPatientName(values.getPatientName());
            stored.setGender(values.getGender());
            stored.setMobileNumber(values.getMobileNumber());
            stored.setAlternateMobileNumber(values.getAlternateMobileOrEmpty());
            stored.setBirthDate(values.getBirthDate());
            stored.setAgeInYearsValue(values.getAgeInYearsExact());
            stored.setAgeRecordedOnValue(values.ageRecordedOn);
            stored.setAgeReferenceDob(values.getAgeValue());
            stored.setAddress(values.getAddress());
            stored.setCity(values.getCity());
            stored.setState(values.getState());
            stored.setPincode(values.getPincode());
            stored.setEmail(values.getEmail());
            stored.setBloodGroup(values.getBloodGroup());
            stored.setOccupation(values.getOccupation());
            stored.setMothersName(values.getMothersName());
            stored.setCustomOpdId(values.getCustomOpdId());
            if (avatar != null) {
                stored.setLocation(avatar);
            }
            return stored;
        });
    }

    /** The complaints typed before, most used first. */
    public RealmResults<Complaint> getComplaints() {
        return getRealm().where(Complaint.class).sort("count", Sort.DESCENDING).findAll();
    }

    /**
     * Replaces the visit's complaints, creating the visit when it is null (counted for this device
     * and day). Each complaint's text is kept in the complaint list with its use count.
     */
    public Visit saveVisitComplaints(Visit visit, List<ComplaintItem> items) throws LanbeMexException {
        return writeOrThrow(null, r -> {
            Visit stored = visit;
            long now = System.currentTimeMillis();
            if (stored == null) {
                stored = create(r, Visit.class);
                stored.setCreatedOn(now);
                countVisit(r, AppUtils.dateToInt(new Date(now)));
            }
            RealmList<Symptom> symptoms = new RealmList<>();
            for (ComplaintItem item : items) {
                Complaint complaint = r.where(Complaint.class)
                        .equalTo("complaintText", item.getName(), Case.INSENSITIVE).findFirst();
                if (complaint == null) {
                    complaint = create(r, Complaint.class);
                    complaint.setText(item.getName());
                }
                complaint.setCount(complaint.getCount() + 1);
                Symptom symptom = create(r, Symptom.class);
                symptom.setComplaint(complaint);
                symptom.setDuration(item.getDuration());
                symptom.setDurationUnit(item.getDurationUnit());
                symptoms.add(symptom);
            }
            if (stored.getComplaints() != null) {
                stored.getComplaints().deleteAllFromRealm();
            }
            stored.setComplaints(symptoms);
            stored.setSyncedAt(now);
            return stored;
        });
    }

    private void countVisit(Realm r, int date) {
        DailyVisitCounter counter = r.where(DailyVisitCounter.class).equalTo("deviceId", AppUtils.getDeviceId())
                .equalTo("date", date).findFirst();
        if (counter == null) {
            counter = create(r, DailyVisitCounter.class);
            counter.setDeviceId(AppUtils.getDeviceId());
            counter.setDate(date);
        }
        counter.setCount(counter.getCount() + 1);
    }

    /** Replaces the patient's allergies with the names, in order. */
    public void savePatientAllergies(Patient patient, List<String> names) throws LanbeMexException {
        writeOrThrow(patient.getRealm(), r -> {
            if (patient.getAllergies() != null) {
                patient.getAllergies().deleteAllFromRealm();
            }
            RealmList<LevelEntry> allergies = new RealmList<>();
            for (String name : names) {
                LevelEntry allergy = create(r, LevelEntry.class);
                allergy.setText(name);
                allergies.add(allergy);
            }
            patient.setAllergies(allergies);
            return null;
        });
    }

    public CalendarEvent getEventById(long eventId) {
        return byId(null, CalendarEvent.class, eventId);
    }

    /** Saves an edited appointment. */
    public void updateEvent(CalendarEvent event, Patient patient, Clinic clinic, int date, int minutesFromMidnight,
                            int durationInMinutes, String note) {
        write(event.getRealm(), r -> {
            event.setAppointment(patient);
            event.setClinic(clinic);
            event.setEventDate(date);
            event.setMinutesFromMidnight(minutesFromMidnight);
            event.setDurationInMinutes(durationInMinutes);
            event.setNote(note);
            return event;
        });
    }

    /**
     * Saves the clinic form: the given clinic, or a new one added to the doctor's clinics when it
     * is null. The timings replace the clinic's, and their printable text is stored with them.
     */
    public Clinic saveClinic(Clinic clinic, Clinic values, List<DaySchedule> timings, String printableTimings)
            throws LanbeMexException {
        return writeOrThrow(null, r -> {
            Clinic stored = clinic;
            if (stored == null) {
                stored = create(r, Clinic.class);
                stored.setAuditInfo(newSyncMetadata(r));
                Doctor doctor = getDoctor(r);
                if (doctor != null) {
                    RealmList<Clinic> clinics = doctor.getClinics() != null ? doctor.getClinics() : new RealmList<>();
                    clinics.add(stored);
                    doctor.setClinics(clinics);
                }
            }
            stored.setDisplayName(values.getDisplayName());
            stored.setPhoneNumber(values.getPhoneNumber());
            stored.setAddress(values.getAddress());
            stored.setCity(values.getCity());
            stored.setState(values.getState());
            stored.setPincode(values.getPincode());
            stored.setCountry(values.getCountry());
            stored.setClinicType(ReminderTemplates.ConsultationType.valueOf(values.getClinicTypeOrDefault()));
            if (stored.getClinicTimes() != null) {
                stored.getClinicTimes().deleteAllFromRealm();
            }
            RealmList<DaySchedule> times = new RealmList<>();
            for (DaySchedule timing : timings) {
                times.add(r.copyToRealm(timing));
            }
            stored.setClinicTimes(times);
            stored.setPrintableClinicTimings(printableTimings);
            return stored;
        });
    }

    /** Marks a document for printing by the staff: the sender and the name it is uploaded under. */
    public void setDocumentStaffPrint(Document document, String emailId, String uploadPath) throws LanbeMexException {
        writeOrThrow(document.getRealm(), r -> {
            document.setViaStaffEmailId(emailId);
            document.setViaStaffUploadPath(uploadPath);
            document.setPendingSync(true);
            return null;
        });
    }

    // ---------------------------------------------------------------- helpers

    private static long idOf(RealmObject object) {
        String pk = primaryKeyOf(object.getClass());
        for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(pk);
                f.setAccessible(true);
                return ((Number) f.get(object)).longValue();
            } catch (NoSuchFieldException ignored) {
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(object.getClass().getName() + " has no primary key");
    }

    /** Restricts the query to the ids; an empty list matches nothing. */
    private static <E> void inIds(RealmQuery<E> query, String field, List<Long> ids) {
        if (ids.isEmpty()) {
            query.alwaysFalse();
        } else {
            query.in(field, ids.toArray(new Long[0]));
        }
    }
}
