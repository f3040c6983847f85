/*
 * Keeps one patient's demographics, medical history lists and links to visits, invoices, clinic
 * and consultant as a Realm object, and converts it into a Firestore map. The shared syncMetadata
 * object carries the last edit's time and device: updateSyncMetadata writes it and marks it
 * synced, and buildRecord reads it both to decide whether to emit the patient fields and to fill
 * updatedOn and updatedBy. formatAge parses the stored date digits, falling back to
 * referenceAgeDob, and hands the date to AppUtils for an age string.
 */
package app.clinic3;

import com.google.firebase.firestore.FieldValue;
import android.content.Context;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.util.AppUtils;

/**
 * Realm-persisted patient record. Several setters store into a field other than the one their name
 * suggests, as noted on each. Most setters restamp syncMetadata. setLocalId, setPrescriptions,
 * setSyncMetadata, setLocation, setAppointments and setFamilyId do not restamp it.
 */
@SuppressWarnings("unused")
public class Patient extends RealmObject {

    public String patientName;

    public String patientUid;

    public String gender;

    public String mobileNumber;

    public String alternateMobileNumber;

    public int birthDate;

    public double ageInYears;

    public int ageRecordedOn;

    /**
     * Second yyyyMMdd-style value: formatAge parses it when birthDate is zero or negative,
     * getAgeValue returns it, and buildRecord sends it under referenceAgeDOB.
     */
    public int referenceAgeDob;

    public String bloodGroup;

    public String address;

    public String city;

    public String state;

    public String pincode;

    public String mothersName;

    /**
     * Sent under the key customOPDId.
     */
    public String customOpdId;

    /**
     * Column name patientAllergies; buildRecord sends only each entry's text, not a map.
     */
    @io.realm.annotations.RealmField(name = "patientAllergies")
    public RealmList<LevelEntry> allergies;

    /**
     * Column name immunizationHistory; each entry is sent through its own toMap.
     */
    @io.realm.annotations.RealmField(name = "immunizationHistory")
    public RealmList<ImmunizationRecord> immunizations;

    /**
     * Each of the six PatientHistoryRecord lists is sent as a list of maps under a key prefixed
     * with patient, for example lmpHistory becomes patientLMPHistory.
     */
    public RealmList<PatientHistoryRecord> familyHistory;

    public RealmList<PatientHistoryRecord> birthHistory;

    public RealmList<PatientHistoryRecord> riskHistory;

    public RealmList<PatientHistoryRecord> surgicalHistory;

    public RealmList<PatientHistoryRecord> lmpHistory;

    public RealmList<PatientHistoryRecord> otherHistory;

    /**
     * Set to 0L by the constructor and sent as firebaseIndexedId.
     */
    public long firebaseIndexedId;

    public long familyId;

    /**
     * Column name firebaseSyncTracker; getAuditInfo returns this object.
     */
    @io.realm.annotations.RealmField(name = "firebaseSyncTracker")
    public SyncMetadata syncMetadata;

    /**
     * Column name patientVisits, read through getPrescriptionList; buildRecord does not send it.
     */
    @io.realm.annotations.RealmField(name = "patientVisits")
    public RealmList<Visit> prescriptions;

    /**
     * Column name patientPayments, read through getAppointmentList; buildRecord does not send it.
     */
    @io.realm.annotations.RealmField(name = "patientPayments")
    public RealmList<Invoice> appointments;

    /**
     * Column name defaultClinic; buildRecord reads its audit info's Firestore id as
     * defaultClinicId, so a synced patient needs a clinic with audit info.
     */
    @io.realm.annotations.RealmField(name = "defaultClinic")
    public Clinic clinic;

    /**
     * Column name avatarDocument.
     */
    @io.realm.annotations.RealmField(name = "avatarDocument")
    public Document location;

    public String email;
    public String occupation;
    public long createdOn;
    /**
     * Column name isArchived, matching the key buildRecord sends.
     */
    @io.realm.annotations.RealmField(name = "isArchived")
    public boolean archived;
    /**
     * Realm primary key; buildRecord does not send this value.
     */
    @PrimaryKey
    public long updatedAt;
    /**
     * Sent as referredByConsultant only when set.
     */
    public Consultant consultant;
    @Ignore
    public boolean syncSuppressed = false;

    public RealmList<Specialty> vitalsList;

    /**
     * A stored number, separate from the device id that updateSyncMetadata writes through
     * syncMetadata.setLocalId.
     */
    public long localId;

    /**
     * Realm needs this public no-argument constructor; 0L matches Java's default for long.
     */
    public Patient(){
        firebaseIndexedId = 0L;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
        updateSyncMetadata();
    }

    /**
     * Writes patientUid, which buildRecord sends under patientUId.
     */
    public void setPatientUidText(String patientUid) {
        this.patientUid = patientUid;
        updateSyncMetadata();
    }

    /** Stores the decimal age of the patient. */
    public void setAgeInYearsValue(double ageYears) {
        ageInYears = ageYears;
        updateSyncMetadata();
    }

    /**
     * formatAge parses the birth date as yyyyMMdd digits, for example 19900215.
     */
    public void setBirthDate(int birthDate) {
        this.birthDate = birthDate;
        updateSyncMetadata();
    }

    public void setState(String state) {
        this.state = state;
        updateSyncMetadata();
    }

    public void setCity(String city) {
        this.city = city;
        updateSyncMetadata();
    }

    public void setAgeRecordedOnValue(int v) {
        ageRecordedOn = v;
        updateSyncMetadata();
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
        updateSyncMetadata();
    }

    /**
     * Writes referenceAgeDob, the fallback date that formatAge parses when birthDate is not
     * positive.
     */
    public void setAgeReferenceDob(int v) {
        referenceAgeDob = v;
        updateSyncMetadata();
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    /** Id of the family (AppointmentGroup) the patient belongs to; 0 when none. */
    public void setFamilyId(long familyId) {
        this.familyId = familyId;
    }

    public long getFamilyId() {
        return familyId;
    }

    public void setPrescriptions(RealmList<Visit> mPrescriptions) {
        prescriptions = mPrescriptions;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
        updateSyncMetadata();
    }


    public void setCustomOpdId(String customOpdId) {
        this.customOpdId = customOpdId;
        updateSyncMetadata();
    }

    public void setAddress(String address) {
        this.address = address;
        updateSyncMetadata();
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
        updateSyncMetadata();
    }


    public void setOtherHistory(RealmList<PatientHistoryRecord> otherHistory) {
        this.otherHistory = otherHistory;
        updateSyncMetadata();
    }



    public void setRiskHistory(RealmList<PatientHistoryRecord> riskHistory) {
        this.riskHistory = riskHistory;
        updateSyncMetadata();
    }

    public void setSurgicalHistory(RealmList<PatientHistoryRecord> surgicalHistory) {
        this.surgicalHistory = surgicalHistory;
        updateSyncMetadata();
    }

    public void setLmpHistory(RealmList<PatientHistoryRecord> lmpHistory) {
        this.lmpHistory = lmpHistory;
        updateSyncMetadata();
    }

    public void setAlternateMobileNumber(String alternateMobileNumber) {
        this.alternateMobileNumber = alternateMobileNumber;
        updateSyncMetadata();
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
        updateSyncMetadata();
    }

    public void setConsultant(Consultant consultant) {
        this.consultant = consultant;
        updateSyncMetadata();
    }

    public void setClinic(Clinic clinic) {
        this.clinic = clinic;
        updateSyncMetadata();
    }

    public void setLocation(Document location) {
        this.location = location;
    }

    public void setAppointments(RealmList<Invoice> appointments) {
        this.appointments = appointments;
    }

    public void setAllergies(RealmList<LevelEntry> allergies) {
        this.allergies = allergies;
        updateSyncMetadata();
    }

    public void setImmunizations(RealmList<ImmunizationRecord> immunizations) {
        this.immunizations = immunizations;
        updateSyncMetadata();
    }

    public void setFirebaseIndexedId(long firebaseIndexedId) {
        this.firebaseIndexedId = firebaseIndexedId;
        updateSyncMetadata();
    }

    public void setSyncMetadata(SyncMetadata syncMetadata) {
        this.syncMetadata = syncMetadata;
    }

    public void setGender(String gender) {
        this.gender = gender;
        updateSyncMetadata();
    }

    public void setVitalsList(RealmList<Specialty> mVitalsList) {
        vitalsList = mVitalsList;
        updateSyncMetadata();
    }


    public void setMothersName(String mother) {
        mothersName = mother;
        updateSyncMetadata();
    }


    public void setOccupation(String occupation) {
        this.occupation = occupation;
        updateSyncMetadata();
    }

    public void setFamilyHistory(RealmList<PatientHistoryRecord> familyHistory) {
        this.familyHistory = familyHistory;
        updateSyncMetadata();
    }

    public void setBloodGroup(String bloodGroup) {
        this.bloodGroup = bloodGroup;
        updateSyncMetadata();
    }

    public void setBirthHistory(RealmList<PatientHistoryRecord> birthHistory) {
        this.birthHistory = birthHistory;
        updateSyncMetadata();
    }

    /**
     * The e-mail address, sent as "emailAddress" in buildRecord.
     */
    public void setEmail(String email) {
        this.email = email;
        updateSyncMetadata();
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
        updateSyncMetadata();
    }

    /**
     * Returns "" instead of null; buildRecord reads the field directly, so a null there is sent as
     * null.
     */
    public String getAlternateMobileOrEmpty(){
        return alternateMobileNumber != null? alternateMobileNumber:"";
    }

    public SyncMetadata getAuditInfo() {
        return syncMetadata;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public long getFirebaseIndexedId() {
        return firebaseIndexedId;
    }

    public String getEmail() {
        return email;
    }

    public RealmList<LevelEntry> getAllergies() {
        return allergies;
    }

    public RealmList<PatientHistoryRecord> getFamilyHistory() {
        return familyHistory;
    }

    public String getGender() {
        return gender;
    }

    public Consultant getConsultant() {
        return consultant;
    }

    public String getBloodGroup() {
        return bloodGroup;
    }

    public String getCity() {
        return city;
    }

    public String getPatientName() {
        return patientName;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getState() {
        return state;
    }

    public double getAgeInYearsExact() {
        return ageInYears;
    }

    /**
     * The yyyyMMdd-style birth date, not a count of years.
     */
    public int getBirthDate() {
        return birthDate;
    }

    public Clinic getClinic(){
        return clinic;
    }

    public RealmList<PatientHistoryRecord> getBirthHistory() {
        return birthHistory;
    }

    public RealmList<PatientHistoryRecord> getOtherHistory() {
        return otherHistory;
    }

    public String getPatientUid() {
        return patientUid;
    }

    public String getPincode() {
        return pincode;
    }

    public RealmList<PatientHistoryRecord> getRiskHistory() {
        return riskHistory;
    }

    public RealmList<PatientHistoryRecord> getSurgicalHistory() {
        return surgicalHistory;
    }

    public RealmList<ImmunizationRecord> getImmunizations() {
        return immunizations;
    }

    public RealmList<PatientHistoryRecord> getLmpHistory() {
     return lmpHistory;
    }

    public RealmList<Specialty> getVitals() {
        return  vitalsList;
    }

    public String getMothersName() {
        return mothersName;
    }

    public String getOccupation() {
        return occupation;
    }

    public long getUpdatedAtValue(){
        return updatedAt;
    }

    public String getCustomOpdId() {
        return customOpdId;
    }

    public Document getLocation() {
        return location;
    }

    public String getAddress() {
        return address;
    }

    public long getLocalId() {
        return localId;
    }

    public boolean isArchived() {
        return archived;
    }

    /**
     * Returns referenceAgeDob, the fallback yyyyMMdd value, rather than a computed age.
     */
    public int getAgeValue(){ return referenceAgeDob; }

    public RealmList<Invoice> getAppointmentList(){
        return appointments;
    }

    /**
     * Builds an age string from the stored date digits, or returns null when parsing fails.
     * Example: birthDate 19900215 becomes the string "19900215", parsed as 15 February 1990;
     * getAgeString then gets true when calculateAgeInYears gives under 16 and false at 16 or more.
     */
    public String formatAge(Context c) {
        String age = null;
        try {
            Date dob;
            // birthDate wins when positive; otherwise the referenceAgeDob digits are parsed
            // instead.
            if(this.getBirthDate() > 0) {
                // SimpleDateFormat is lenient by default, so out-of-range digits such as month 13
                // roll forward into a later date rather than throwing.
                dob = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).parse("" + this.getBirthDate());
            } else {
                dob = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).parse("" + this.getAgeValue());
            }
            if(AppUtils.calculateAgeInYears(dob) >= 16) {
                age = AppUtils.getAgeString(dob, false);
            } else {
                age = AppUtils.getAgeString(dob, true);
            }
        } catch (ParseException pe) {
        }

        // Null here means the chosen value did not parse as a date.
        return age;
    }

    public RealmList<Visit> getPrescriptionList(){
        return prescriptions;
    }

    /** Stamps the sync metadata with the current time and device, unless suppressed. */
    private void updateSyncMetadata(){
        // While suppressed, setters store values without touching the stamp.
        if (syncSuppressed) {
            return;
        }
        // The local syncMetadata shadows the field of the same name; both refer to the object
        // getAuditInfo returns.
        SyncMetadata syncMetadata = getAuditInfo();
        if (syncMetadata == null){
            return;
        }
        // setSynced(true) below is what later lets buildRecord emit the patient fields.
        long timeStamp = System.currentTimeMillis();
        String deviceId = AppUtils.getDeviceId();
        syncMetadata.setTimestamp(timeStamp);
        syncMetadata.setSynced(true);
        syncMetadata.setLocalId(deviceId);
    }

    /** Builds the map representation of the patient. */
    public Map<String, Object> buildRecord(Doctor doctor){
        Map<String, Object> map = new HashMap<>();

        // Only metadata that exists and is flagged synced unlocks the patient fields; otherwise
        // the map holds just updatedOn, updatedBy and uploadedAt. Because updateSyncMetadata sets
        // synced to true, any restamping setter call on a patient with metadata enables the full
        // output.
        if (getAuditInfo() != null && getAuditInfo().isSynced()){
            map.put("doctorId", doctor.getFirebaseUId());
            // Chains getClinic().getAuditInfo().getFirestoreId(), so the clinic and its audit info
            // must be set before this runs.
            map.put("defaultClinicId", getClinic().getAuditInfo().getFirestoreId());
            if (getConsultant() != null){
                map.put("referredByConsultant", getConsultant().toMap());
            }
            map.put("patientUId", getPatientUid());
            map.put("patientName", getPatientName());
            map.put("gender", getGender());
            map.put("mobileNumber", getMobileNumber());
            // Reads the raw field, so a missing alternate number is sent as null, not as the empty
            // string getAlternateMobileOrEmpty gives.
            map.put("alternateMobileNumber", alternateMobileNumber);
            // The decimal age goes under "ageInYears".
            map.put("birthDate", getBirthDate());
            map.put("ageInYears", getAgeInYearsExact());
            map.put("ageRecordedOn", ageRecordedOn);
            map.put("referenceAgeDOB", referenceAgeDob);
            map.put("bloodGroup", getBloodGroup());
            map.put("address", getAddress());
            map.put("city", getCity());
            map.put("state", getState());
            map.put("pincode", getPincode());
            map.put("mothersName", getMothersName());
            map.put("customOPDId", getCustomOpdId());
            map.put("occupation", getOccupation());
            map.put("emailAddress", getEmail());
            map.put("createdOn", getCreatedOn());
            map.put("isArchived", isArchived());
            map.put("firebaseIndexedId", getFirebaseIndexedId());

            // Allergies are flattened to their text; every list here is iterated directly and must
            // be non-null, while an empty list becomes an empty array.
            List<String> allergiesString = new ArrayList<>();
            for(LevelEntry allergy: getAllergies()){
                allergiesString.add(allergy.getText());
            }
            map.put("patientAllergies", allergiesString);

            List<Map<String, Object>> immunizationHistoryList = new ArrayList<>();
            for(ImmunizationRecord immunizationRecord: getImmunizations()){
                immunizationHistoryList.add(immunizationRecord.toMap());
            }
            map.put("immunizationHistory", immunizationHistoryList);

            List<Map<String, Object>> familyHistoryList = new ArrayList<>();
            for(PatientHistoryRecord patientHistory: getFamilyHistory()){
                familyHistoryList.add(patientHistory.toMap());
            }
            map.put("patientFamilyHistory", familyHistoryList);

            List<Map<String, Object>> birthHistoryList = new ArrayList<>();
            for(PatientHistoryRecord patientHistory: getBirthHistory()){
                birthHistoryList.add(patientHistory.toMap());
            }
            map.put("patientBirthHistory", birthHistoryList);

            List<Map<String, Object>> riskHistoryList = new ArrayList<>();
            for(PatientHistoryRecord patientHistory: getRiskHistory()){
                riskHistoryList.add(patientHistory.toMap());
            }
            map.put("patientRiskHistory", riskHistoryList);

            List<Map<String, Object>> surgicalHistoryList = new ArrayList<>();
            for(PatientHistoryRecord patientHistory: getSurgicalHistory()){
                surgicalHistoryList.add(patientHistory.toMap());
            }
            map.put("patientSurgicalHistory", surgicalHistoryList);

            List<Map<String, Object>> lmpHistoryList = new ArrayList<>();
            for(PatientHistoryRecord patientHistory: getLmpHistory()){
                lmpHistoryList.add(patientHistory.toMap());
            }
            map.put("patientLMPHistory", lmpHistoryList);

            List<Map<String, Object>> otherHistoryList = new ArrayList<>();
            for(PatientHistoryRecord patientHistory: getOtherHistory()){
                otherHistoryList.add(patientHistory.toMap());
            }
            map.put("patientOtherHistory", otherHistoryList);
        }

        // Same fallback as Clinic.toMap: no metadata gives updatedOn 0 and this device as
        // updatedBy; otherwise the last stamp is copied.
        if (getAuditInfo() == null){
            map.put("updatedOn", 0);
            map.put("updatedBy", AppUtils.getDeviceId());
        } else {
            map.put("updatedOn", getAuditInfo().getTimestamp());
            map.put("updatedBy", getAuditInfo().getLocalId());
        }

        // Sentinel that Firestore replaces with the server's write time.
        map.put("uploadedAt", FieldValue.serverTimestamp());

        return map;
    }

}
