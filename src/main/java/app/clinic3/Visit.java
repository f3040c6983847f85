/*
 * Realm model for one patient visit: dates and times as ints, free-text notes, lists of vitals,
 * complaints, findings, diagnoses, prescriptions, investigations and advice, linked certificates
 * and a reminder, plus a clinic id. Most setters write through the realmSet$ accessor and then
 * call markModified, which stamps the attached SyncMetadata with the current time, this device and
 * a true synced flag. toMap uses that flag to decide how much to upload: a synced visit yields the
 * full clinical payload, flattening each list through the elements' own toMap or label getters,
 * while any other visit yields only the update stamp and an upload-time sentinel. The visit type
 * is stored as a ConsultationMode name.
 */
package app.clinic3;

import com.google.firebase.firestore.FieldValue;
import io.realm.annotations.PrimaryKey;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.app_clinic3_VisitRealmProxyInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.AppUtils;


import app.clinic2.ReminderTemplates;

import io.realm.internal.RealmObjectProxy;

@io.realm.annotations.RealmClass(name = "PatientVisit")
public class Visit extends RealmObject implements app_clinic3_VisitRealmProxyInterface {
    @PrimaryKey
    public long id;
    /**
     * Like referral, payment and scheduledAt, this link has a setter that leaves the sync stamp
     * alone and is not part of the upload map.
     */
    public ReferralLetter referralLetter;
    public int visitDate;
    public int visitTime;
    public int followUpDate;
    public String internalNotes;
    public String followUpNote;
    public String investigationNote;
    public long createdOn;
    @io.realm.annotations.RealmField(name = "vitalsRealmList")
    public RealmList<VitalSign> vitals;
    @io.realm.annotations.RealmField(name = "complaintRealmList")
    public RealmList<Symptom> complaints;
    @io.realm.annotations.RealmField(name = "clinicalFindingRealmList")
    public RealmList<Tally> clinicalFindings;
    @io.realm.annotations.RealmField(name = "diagnosisRealmList")
    public RealmList<Diagnosis> diagnoses;
    @io.realm.annotations.RealmField(name = "prescriptionRealmList")
    public RealmList<PrescriptionItem> prescriptions;
    @io.realm.annotations.RealmField(name = "investigationRealmList")
    public RealmList<InvestigationEntry> investigations;
    @io.realm.annotations.RealmField(name = "visitAdviceRealmList")
    public RealmList<Counter> visitAdvice;
    @io.realm.annotations.RealmField(name = "medicalCertificate")
    public MedicalCertificate referral;
    @io.realm.annotations.RealmField(name = "fitnessCertificate")
    public FitnessCertificate payment;
    @io.realm.annotations.RealmField(name = "smsReminder")
    public AppointmentReminder scheduledAt;
    /**
     * Matched in toMap against the getUploadedAt() value of each of the doctor's clinics to find
     * the Firestore id to upload.
     */
    public long clinicId;
    @io.realm.annotations.RealmField(name = "firebaseSyncTracker")
    public SyncMetadata syncMetadata;
    /**
     * Written by setSyncedAt, which also stamps the metadata; toMap does not upload it.
     */
    public long syncedAt;
    /**
     * While true, markModified returns at once, so tracked setters change fields without touching
     * the sync stamp, and toMap then keeps reporting the older stamp.
     */
    public boolean syncSuppressed;
    /**
     * Holds a ConsultationMode name; getVisitMode turns null or empty back into IN_PERSON.
     */
    public String visitType;

    public Visit() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Stamping starts enabled, so tracked setters stamp from the first call once metadata is
        // attached.
        this.syncSuppressed = false;
        // Every new visit starts as IN_PERSON. This goes through realmSet$visitType, not
        // setVisitMode, so no metadata stamp is made.
        realmSet$visitType(ReminderTemplates.ConsultationMode.IN_PERSON.name());
    }

    // Stamps the sync metadata with the current time and device after a local change.
    private void markModified() {
        // No stamp is made while stamping is suppressed or when no SyncMetadata is attached, for
        // example on a visit whose metadata was never set.
        if (syncSuppressed) return;

        SyncMetadata meta = getSyncMetadata();
        if (meta == null) {
            return;
        }

        long now = System.currentTimeMillis();
        String deviceId = AppUtils.getDeviceId();

        // Setting synced to true here is what makes the next toMap call include the full visit;
        // the timestamp is milliseconds since the epoch.
        meta.setTimestamp(now);
        meta.setSynced(true);
        meta.setLocalId(deviceId);
    }

    @Override
    public String realmGet$visitType() {
        return visitType;
    }

    @Override
    public void realmSet$visitType(String visitType) {
        this.visitType = visitType;
    }

    /**
     * Null or empty maps to IN_PERSON, e.g. a visit loaded with no stored type; any other string
     * must be an exact constant name or valueOf throws IllegalArgumentException.
     */
    public ReminderTemplates.ConsultationMode getVisitMode() {
        if (realmGet$visitType() == null || realmGet$visitType().isEmpty()) {
            return ReminderTemplates.ConsultationMode.IN_PERSON;
        }
        return ReminderTemplates.ConsultationMode.valueOf(realmGet$visitType());
    }

    public void setVisitMode(ReminderTemplates.ConsultationMode mode) {
        // A null mode throws on name() before anything is written.
        realmSet$visitType(mode.name());
        markModified();
    }

    @Override
    public long realmGet$syncedAt() {
        return syncedAt;
    }

    @Override
    public void realmSet$syncedAt(final long syncedAt) {
        this.syncedAt = syncedAt;
    }

    public long getClinicId() {
        return realmGet$clinicId();
    }

    public void setClinicId(long clinicId) {
        realmSet$clinicId(clinicId);
        markModified();
    }

    public SyncMetadata getSyncMetadata() {
        return realmGet$syncMetadata();
    }

    /**
     * Attaching metadata does not stamp it, so a newly attached SyncMetadata keeps whatever synced
     * flag and timestamp it already had until a tracked setter runs.
     */
    public void setSyncMetadata(SyncMetadata syncMetadata) {
        realmSet$syncMetadata(syncMetadata);
    }

    @Override
    public SyncMetadata realmGet$syncMetadata() {
        return syncMetadata;
    }

    @Override
    public void realmSet$syncMetadata(SyncMetadata syncMetadata) {
        this.syncMetadata = syncMetadata;
    }

    public RealmList<Tally> getClinicalFindings() {
        return realmGet$clinicalFindings();
    }

    /**
     * Replaces the whole list reference and stamps; editing elements of the returned list does not
     * go through markModified.
     */
    public void setClinicalFindings(RealmList<Tally> clinicalFindings) {
        realmSet$clinicalFindings(clinicalFindings);
        markModified();
    }

    public RealmList<Diagnosis> getDiagnoses() {
        return realmGet$diagnoses();
    }

    public void setDiagnoses(RealmList<Diagnosis> diagnoses) {
        realmSet$diagnoses(diagnoses);
        markModified();
    }

    public FitnessCertificate getPayment() {
        return realmGet$payment();
    }

    /**
     * Not a tracked setter: no sync stamp is made.
     */
    public void setPayment(FitnessCertificate payment) {
        realmSet$payment(payment);
    }

    public long getCreatedOn() {
        return realmGet$createdOn();
    }

    /**
     * createdOn is a long, unlike the int visitDate and visitTime, and is uploaded as is; setting
     * it stamps like any clinical field.
     */
    public void setCreatedOn(long createdOn) {
        realmSet$createdOn(createdOn);
        markModified();
    }

    public MedicalCertificate getReferral() {
        return realmGet$referral();
    }

    public void setReferral(MedicalCertificate referral) {
        realmSet$referral(referral);
    }

    public RealmList<Symptom> getComplaints() {
        return realmGet$complaints();
    }

    public void setComplaints(RealmList<Symptom> complaints) {
        realmSet$complaints(complaints);
        markModified();
    }

    public RealmList<Counter> getVisitAdvice() {
        return realmGet$visitAdvice();
    }

    public void setVisitAdvice(RealmList<Counter> visitAdvice) {
        realmSet$visitAdvice(visitAdvice);
        markModified();
    }

    public int getVisitDate() {
        return realmGet$visitDate();
    }

    /**
     * visitDate, visitTime and followUpDate are ints stored and uploaded unchanged; no range or
     * ordering between them is checked here.
     */
    public void setVisitDate(int visitDate) {
        realmSet$visitDate(visitDate);
        markModified();
    }

    public int getVisitTime() {
        return realmGet$visitTime();
    }

    public void setVisitTime(int visitTime) {
        realmSet$visitTime(visitTime);
        markModified();
    }

    public int getFollowUpDate() {
        return realmGet$followUpDate();
    }

    public void setFollowUpDate(int followUpDate) {
        realmSet$followUpDate(followUpDate);
        markModified();
    }

    public String getInternalNotes() {
        return realmGet$internalNotes();
    }

    /**
     * Each note setter stamps; a null note is stored and uploaded as null.
     */
    public void setInternalNotes(String internalNotes) {
        realmSet$internalNotes(internalNotes);
        markModified();
    }

    public String getFollowUpNote() {
        return realmGet$followUpNote();
    }

    public void setFollowUpNote(String followUpNote) {
        realmSet$followUpNote(followUpNote);
        markModified();
    }

    public RealmList<InvestigationEntry> getInvestigations() {
        return realmGet$investigations();
    }

    public void setInvestigations(RealmList<InvestigationEntry> investigations) {
        realmSet$investigations(investigations);
        markModified();
    }

    public String getInvestigationNote() {
        return realmGet$investigationNote();
    }

    public void setInvestigationNote(String investigationNote) {
        realmSet$investigationNote(investigationNote);
        markModified();
    }

    public RealmList<PrescriptionItem> getPrescriptions() {
        return realmGet$prescriptions();
    }

    public void setPrescriptions(RealmList<PrescriptionItem> prescriptions) {
        realmSet$prescriptions(prescriptions);
        markModified();
    }

    public ReferralLetter getReferralLetter() {
        return realmGet$referralLetter();
    }

    public void setReferralLetter(ReferralLetter referralLetter) {
        realmSet$referralLetter(referralLetter);
    }

    public long getId() {
        return realmGet$id();
    }

    public RealmList<VitalSign> getVitals() {
        return realmGet$vitals();
    }

    public void setVitals(RealmList<VitalSign> vitals) {
        realmSet$vitals(vitals);
        markModified();
    }

    /**
     * Builds the upload map; doctor and patient are only dereferenced when the full payload is
     * built, so either may be null for a visit that is not marked synced.
     */
    public Map<String, Object> toMap(Doctor doctor, Patient patient) {
        Map<String, Object> map = new HashMap<>();
        // The full payload requires attached metadata whose synced flag is true; markModified sets
        // that flag, so any tracked setter call with metadata present qualifies. Otherwise the map
        // holds only updatedOn, updatedBy and uploadedAt.
        if (realmGet$syncMetadata() != null && realmGet$syncMetadata().isSynced()) {
            map.put("doctorId", doctor.getFirebaseUId());
            map.put("patientId", patient.getAuditInfo().getFirestoreId());
            map.put("visitType", realmGet$visitType());
            // Stays empty when none of the doctor's clinics matches; with several matches the
            // first in doctor.getClinics() order wins because of the break.
            String clinicId = "";
            for (Clinic clinic: doctor.getClinics()) {
                // Compares the stored long against each clinic's getUploadedAt() with ==; on a
                // match the clinic's Firestore id from its audit info is used.
                if (clinic.getUploadedAt() == realmGet$clinicId()) {
                    clinicId = clinic.getAuditInfo().getFirestoreId();
                    break;
                }
            }
            map.put("clinicId", clinicId);
            map.put("visitDate", realmGet$visitDate());
            map.put("visitTime", realmGet$visitTime());
            map.put("internalNotes", realmGet$internalNotes());
            map.put("investigationNote", realmGet$investigationNote());
            map.put("followUpDate", realmGet$followUpDate());
            map.put("followUpNote", realmGet$followUpNote());
            map.put("createdOn", realmGet$createdOn());
            // Each list key is always present in the full payload: a null RealmList yields an
            // empty list rather than a missing key or null. Vitals and complaints become nested
            // maps from their elements' toMap.
            List<Map<String, Object>> vitalList = new ArrayList<>();
            if (realmGet$vitals() != null) {
                // VitalSign.toMap needs each vital to have a parameter, since it starts from the
                // parameter's own map.
                for (VitalSign vitalSign : (RealmList<VitalSign>) realmGet$vitals()) {
                    vitalList.add(vitalSign.toMap());
                }
            }
            map.put("vitalList", vitalList);
            List<Map<String, Object>> complaintList = new ArrayList<>();
            if (realmGet$complaints() != null) {
                for (Symptom symptom : (RealmList<Symptom>) realmGet$complaints()) {
                    complaintList.add(symptom.toMap());
                }
            }
            map.put("complaintList", complaintList);
            // Findings, investigations and advice are uploaded as plain strings, one label or name
            // per element, so any other data on those elements is not sent.
            List<String> clinicalFindingList = new ArrayList<>();
            if (realmGet$clinicalFindings() != null) {
                for (Tally finding : (RealmList<Tally>) realmGet$clinicalFindings()) {
                    clinicalFindingList.add(finding.getLabel());
                }
            }
            map.put("clinicalFindingList", clinicalFindingList);
            List<String> investigationList = new ArrayList<>();
            if (realmGet$investigations() != null) {
                for (InvestigationEntry investigationEntry : (RealmList<InvestigationEntry>) realmGet$investigations()) {
                    investigationList.add(investigationEntry.getNameValue());
                }
            }
            map.put("investigationList", investigationList);
            // Diagnoses and prescriptions keep their element maps, in the RealmList's order.
            List<Map<String, Object>> diagnosisList = new ArrayList<>();
            if (realmGet$diagnoses() != null) {
                for (Diagnosis diagnosis : (RealmList<Diagnosis>) realmGet$diagnoses()) {
                    diagnosisList.add(diagnosis.toMap());
                }
            }
            map.put("diagnosisList", diagnosisList);
            List<Map<String, Object>> prescriptionList = new ArrayList<>();
            if (realmGet$prescriptions() != null) {
                for (PrescriptionItem prescriptionItem : (RealmList<PrescriptionItem>) realmGet$prescriptions()) {
                    prescriptionList.add(prescriptionItem.toMap());
                }
            }
            map.put("prescriptionList", prescriptionList);
            List<String> visitAdviceList = new ArrayList<>();
            if (realmGet$visitAdvice() != null) {
                for (Counter counterItem : (RealmList<Counter>) realmGet$visitAdvice()) {
                    visitAdviceList.add(counterItem.getLabel());
                }
            }
            map.put("visitAdviceList", visitAdviceList);
        }
        // Same stamp rule as calendar events: no metadata gives updatedOn 0 and this device as
        // updatedBy; otherwise the last stamp's timestamp and local id are copied. E.g. a visit
        // whose metadata is unsynced still uploads its timestamp here, with no clinical fields.
        if (realmGet$syncMetadata() == null){
            map.put("updatedOn", 0);
            map.put("updatedBy", AppUtils.getDeviceId());
        } else {
            map.put("updatedOn", realmGet$syncMetadata().getTimestamp());
            map.put("updatedBy", realmGet$syncMetadata().getLocalId());
        }
        // Sentinel that Firestore replaces with the server's time on write.
        map.put("uploadedAt", FieldValue.serverTimestamp());
        return map;
    }

    /**
     * Recording a sync time counts as a change: it stamps the metadata too, which sets synced to
     * true and moves the timestamp to now.
     */
    public void setSyncedAt(long syncedAt) {
        realmSet$syncedAt(syncedAt);
        markModified();
    }

    public AppointmentReminder getScheduledAt() {
        return realmGet$scheduledAt();
    }

    public void setScheduledAt(AppointmentReminder appointmentReminder) {
        // Not a tracked setter.
        realmSet$scheduledAt(appointmentReminder);
    }

    /**
     * The accessors below read and write the fields directly and never stamp; on a managed object
     * Realm's proxy subclass overrides them to use the database. The RealmList accessors are
     * raw-typed, which is why toMap casts each list before iterating.
     */
    @Override
    public int realmGet$visitDate() {
        return visitDate;
    }

    @Override
    public void realmSet$id(long id) {
        this.id = id;
    }

    @Override
    public long realmGet$id() {
        return id;
    }

    @Override
    public int realmGet$visitTime() {
        return visitTime;
    }

    @Override
    public RealmList realmGet$vitals() {
        return vitals;
    }

    @Override
    public void realmSet$visitDate(int visitDate) {
        this.visitDate = visitDate;
    }

    @Override
    public int realmGet$followUpDate() {
        return followUpDate;
    }

    @Override
    public void realmSet$followUpDate(int followUpDate) {
        this.followUpDate = followUpDate;
    }

    @Override
    public String realmGet$internalNotes() {
        return internalNotes;
    }

    @Override
    public void realmSet$internalNotes(String internalNotes) {
        this.internalNotes = internalNotes;
    }

    @Override
    public FitnessCertificate realmGet$payment() {
        return payment;
    }

    @Override
    public String realmGet$followUpNote() {
        return followUpNote;
    }

    @Override
    public RealmList realmGet$investigations() {
        return investigations;
    }

    @Override
    public long realmGet$clinicId() {
        return clinicId;
    }

    @Override
    public void realmSet$clinicId(long clinicId) {
        this.clinicId = clinicId;
    }

    @Override
    public void realmSet$visitAdvice(RealmList visitAdvice) {
        this.visitAdvice = visitAdvice;
    }

    @Override
    public void realmSet$followUpNote(String followUpNote) {
        this.followUpNote = followUpNote;
    }

    @Override
    public MedicalCertificate realmGet$referral() {
        return referral;
    }

    @Override
    public void realmSet$investigations(RealmList investigations) {
        this.investigations = investigations;
    }

    @Override
    public RealmList realmGet$visitAdvice() {
        return visitAdvice;
    }

    @Override
    public void realmSet$investigationNote(String investigationNote) {
        this.investigationNote = investigationNote;
    }

    @Override
    public long realmGet$createdOn() {
        return createdOn;
    }

    @Override
    public void realmSet$createdOn(long createdOn) {
        this.createdOn = createdOn;
    }

    @Override
    public void realmSet$complaints(RealmList complaints) {
        this.complaints = complaints;
    }

    @Override
    public RealmList realmGet$complaints() {
        return complaints;
    }

    @Override
    public void realmSet$diagnoses(RealmList diagnoses) {
        this.diagnoses = diagnoses;
    }

    @Override
    public void realmSet$referral(MedicalCertificate referral) {
        this.referral = referral;
    }

    @Override
    public void realmSet$clinicalFindings(RealmList clinicalFindings) {
        this.clinicalFindings = clinicalFindings;
    }

    @Override
    public RealmList realmGet$clinicalFindings() {
        return clinicalFindings;
    }

    @Override
    public void realmSet$scheduledAt(AppointmentReminder scheduledAt) {
        this.scheduledAt = scheduledAt;
    }

    @Override
    public void realmSet$vitals(RealmList vitals) {
        this.vitals = vitals;
    }

    @Override
    public void realmSet$visitTime(int visitTime) {
        this.visitTime = visitTime;
    }

    @Override
    public AppointmentReminder realmGet$scheduledAt() {
        return scheduledAt;
    }

    @Override
    public RealmList realmGet$prescriptions() {
        return prescriptions;
    }

    @Override
    public void realmSet$prescriptions(RealmList prescriptions) {
        this.prescriptions = prescriptions;
    }

    @Override
    public void realmSet$payment(FitnessCertificate payment) {
        this.payment = payment;
    }

    @Override
    public ReferralLetter realmGet$referralLetter() {
        return referralLetter;
    }

    @Override
    public RealmList realmGet$diagnoses() {
        return diagnoses;
    }

    @Override
    public String realmGet$investigationNote() {
        return investigationNote;
    }

    @Override
    public void realmSet$referralLetter(ReferralLetter referralLetter) {
        this.referralLetter = referralLetter;
    }
}
