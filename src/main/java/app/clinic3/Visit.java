package app.clinic3;

import com.google.firebase.firestore.FieldValue;
import io.realm.annotations.PrimaryKey;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.j4_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.AppUtils;


import app.clinic2.ReminderTemplates;

import proxy.Initializable;

/**
 * Realm model for one consultation. Most setters refresh the sync metadata; setPayment,
 * setReferral, setPatient, setScheduledAt and setSyncMetadata do not.
 */
@io.realm.annotations.RealmClass(name = "PatientVisit")
public class Visit extends RealmObject implements j4_2 {
    @PrimaryKey
    public long id;
    @io.realm.annotations.RealmField(name = "referralLetter")
    public VisitRecord2 patient;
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
    public long clinicId;
    @io.realm.annotations.RealmField(name = "firebaseSyncTracker")
    public SyncMetadata syncMetadata;
    public long syncedAt;
    public boolean syncSuppressed;
    public String visitType;

    public Visit() {
        if (this instanceof Initializable) {
            ((Initializable) this).initialize();
        }
        // Set after initialize() so stamping is enabled on new objects.
        this.syncSuppressed = false;
        // Every new visit starts as IN_PERSON. This goes through F7, not setVisitMode, so no
        // metadata stamp is made.
        F7(ReminderTemplates.ConsultationMode.IN_PERSON.name());
    }

    // Stamps the sync metadata with the current time and device after a local change.
    private void markModified() {
        // Suppression lets bulk or remote writes skip re-stamping the timestamp and device.
        if (syncSuppressed) return;

        SyncMetadata meta = getSyncMetadata();
        if (meta == null) {
            return;
        }

        long now = System.currentTimeMillis();
        String deviceId = AppUtils.getDeviceId();

        meta.setTimestamp(now);
        // Marked true on every local change, and toMap only sends clinical content when this flag
        // is true.
        meta.setSynced(true);
        meta.setLocalId(deviceId);
    }

    @Override
    public String O0() {
        return visitType;
    }

    @Override
    public void F7(String visitType) {
        this.visitType = visitType;
    }

    public ReminderTemplates.ConsultationMode getVisitMode() {
        // Null or empty stored text is read as IN_PERSON. Any other unknown name makes valueOf
        // throw.
        if (O0() == null || O0().isEmpty()) {
            return ReminderTemplates.ConsultationMode.IN_PERSON;
        }
        return ReminderTemplates.ConsultationMode.valueOf(O0());
    }

    public void setVisitMode(ReminderTemplates.ConsultationMode mode) {
        F7(mode.name());
        markModified();
    }

    @Override
    public long l() {
        return syncedAt;
    }

    @Override
    public void k(final long syncedAt) {
        this.syncedAt = syncedAt;
    }

    public long getClinicId() {
        return L2();
    }

    public void setClinicId(long clinicId) {
        F5(clinicId);
        markModified();
    }

    public SyncMetadata getSyncMetadata() {
        return d();
    }

    public void setSyncMetadata(SyncMetadata syncMetadata) {
        c(syncMetadata);
    }

    @Override
    public SyncMetadata d() {
        return syncMetadata;
    }

    @Override
    public void c(SyncMetadata syncMetadata) {
        this.syncMetadata = syncMetadata;
    }

    public RealmList<Tally> getClinicalFindings() {
        return z7();
    }

    public void setClinicalFindings(RealmList<Tally> clinicalFindings) {
        v4(clinicalFindings);
        markModified();
    }

    public RealmList<Diagnosis> getDiagnoses() {
        return D();
    }

    public void setDiagnoses(RealmList<Diagnosis> diagnoses) {
        P(diagnoses);
        markModified();
    }

    public FitnessCertificate getPayment() {
        return Q6();
    }

    public void setPayment(FitnessCertificate payment) {
        v1(payment);
    }

    public long getCreatedOn() {
        return f();
    }

    public void setCreatedOn(long createdOn) {
        e(createdOn);
        markModified();
    }

    public MedicalCertificate getReferral() {
        return J8();
    }

    public void setReferral(MedicalCertificate referral) {
        K4(referral);
    }

    public RealmList<Symptom> getComplaints() {
        return I3();
    }

    public void setComplaints(RealmList<Symptom> complaints) {
        n4(complaints);
        markModified();
    }

    public RealmList<Counter> getVisitAdvice() {
        return o7();
    }

    public void setVisitAdvice(RealmList<Counter> visitAdvice) {
        B0(visitAdvice);
        markModified();
    }

    public int getVisitDate() {
        return I5();
    }

    public void setVisitDate(int visitDate) {
        Y3(visitDate);
        markModified();
    }

    public int getVisitTime() {
        return O6();
    }

    public void setVisitTime(int visitTime) {
        A0(visitTime);
        markModified();
    }

    public int getFollowUpDate() {
        return Y6();
    }

    public void setFollowUpDate(int followUpDate) {
        H1(followUpDate);
        markModified();
    }

    public String getInternalNotes() {
        return G4();
    }

    public void setInternalNotes(String internalNotes) {
        V3(internalNotes);
        markModified();
    }

    public String getFollowUpNote() {
        return f2();
    }

    public void setFollowUpNote(String followUpNote) {
        R5(followUpNote);
        markModified();
    }

    public RealmList<InvestigationEntry> getInvestigations() {
        return K();
    }

    public void setInvestigations(RealmList<InvestigationEntry> investigations) {
        G(investigations);
        markModified();
    }

    public String getInvestigationNote() {
        return J0();
    }

    public void setInvestigationNote(String investigationNote) {
        G7(investigationNote);
        markModified();
    }

    public RealmList<PrescriptionItem> getPrescriptions() {
        return e0();
    }

    public void setPrescriptions(RealmList<PrescriptionItem> prescriptions) {
        M(prescriptions);
        markModified();
    }

    public VisitRecord2 getPatient() {
        return M6();
    }

    public void setPatient(VisitRecord2 patient) {
        H3(patient);
    }

    public long getId() {
        return b();
    }

    public RealmList<VitalSign> getVitals() {
        return Y5();
    }

    public void setVitals(RealmList<VitalSign> vitals) {
        i5(vitals);
        markModified();
    }

    /**
     * Clinical fields are sent only when metadata exists and isSynced() is true. Otherwise the map
     * holds just updatedOn, updatedBy and uploadedAt.
     */
    public Map<String, Object> toMap(Doctor doctor, Patient patient) {
        Map<String, Object> map = new HashMap<>();
        if (d() != null && d().isSynced()) {
            map.put("doctorId", doctor.getFirebaseUId());
            map.put("patientId", patient.getAuditInfo().getFirestoreId());
            map.put("visitType", O0());
            String clinicId = "";
            // Finds the clinic whose getUploadedAt() equals the stored clinicId. If none matches,
            // an empty string is sent.
            for (Clinic clinic: doctor.getClinics()) {
                if (clinic.getUploadedAt() == L2()) {
                    clinicId = clinic.getAuditInfo().getFirestoreId();
                    break;
                }
            }
            map.put("clinicId", clinicId);
            map.put("visitDate", I5());
            map.put("visitTime", O6());
            map.put("internalNotes", G4());
            map.put("investigationNote", J0());
            map.put("followUpDate", Y6());
            map.put("followUpNote", f2());
            map.put("createdOn", f());
            List<Map<String, Object>> vitalList = new ArrayList<>();
            // A null list is sent as an empty list, so the key is always present once this branch
            // runs.
            if (Y5() != null) {
                for (VitalSign vitalSign : (RealmList<VitalSign>) Y5()) {
                    vitalList.add(vitalSign.toMap());
                }
            }
            map.put("vitalList", vitalList);
            List<Map<String, Object>> complaintList = new ArrayList<>();
            if (I3() != null) {
                for (Symptom symptom : (RealmList<Symptom>) I3()) {
                    complaintList.add(symptom.toMap());
                }
            }
            map.put("complaintList", complaintList);
            // Findings and advice are sent as label strings only, not full maps.
            List<String> clinicalFindingList = new ArrayList<>();
            if (z7() != null) {
                for (Tally finding : (RealmList<Tally>) z7()) {
                    clinicalFindingList.add(finding.getLabel());
                }
            }
            map.put("clinicalFindingList", clinicalFindingList);
            List<String> investigationList = new ArrayList<>();
            if (K() != null) {
                for (InvestigationEntry investigationEntry : (RealmList<InvestigationEntry>) K()) {
                    investigationList.add(investigationEntry.getNameValue());
                }
            }
            map.put("investigationList", investigationList);
            List<Map<String, Object>> diagnosisList = new ArrayList<>();
            if (D() != null) {
                for (Diagnosis diagnosis : (RealmList<Diagnosis>) D()) {
                    diagnosisList.add(diagnosis.toMap());
                }
            }
            map.put("diagnosisList", diagnosisList);
            List<Map<String, Object>> prescriptionList = new ArrayList<>();
            if (e0() != null) {
                for (PrescriptionItem prescriptionItem : (RealmList<PrescriptionItem>) e0()) {
                    prescriptionList.add(prescriptionItem.toMap());
                }
            }
            map.put("prescriptionList", prescriptionList);
            List<String> visitAdviceList = new ArrayList<>();
            if (o7() != null) {
                for (Counter counterItem : (RealmList<Counter>) o7()) {
                    visitAdviceList.add(counterItem.getLabel());
                }
            }
            map.put("visitAdviceList", visitAdviceList);
        }
        // Without metadata the record reports updatedOn 0 and this device as updater.
        if (d() == null){
            map.put("updatedOn", 0);
            map.put("updatedBy", AppUtils.getDeviceId());
        } else {
            map.put("updatedOn", d().getTimestamp());
            map.put("updatedBy", d().getLocalId());
        }
        map.put("uploadedAt", FieldValue.serverTimestamp());
        return map;
    }

    public void setSyncedAt(long syncedAt) {
        // This also stamps the metadata, which sets the synced flag to true again.
        k(syncedAt);
        markModified();
    }

    public AppointmentReminder getScheduledAt() {
        return m0();
    }

    public void setScheduledAt(AppointmentReminder appointmentReminder) {
        j0(appointmentReminder);
    }

    @Override
    public int I5() {
        return visitDate;
    }

    @Override
    public void a(long id) {
        this.id = id;
    }

    @Override
    public long b() {
        return id;
    }

    @Override
    public int O6() {
        return visitTime;
    }

    @Override
    public RealmList Y5() {
        return vitals;
    }

    @Override
    public void Y3(int visitDate) {
        this.visitDate = visitDate;
    }

    @Override
    public int Y6() {
        return followUpDate;
    }

    @Override
    public void H1(int followUpDate) {
        this.followUpDate = followUpDate;
    }

    @Override
    public String G4() {
        return internalNotes;
    }

    @Override
    public void V3(String internalNotes) {
        this.internalNotes = internalNotes;
    }

    @Override
    public FitnessCertificate Q6() {
        return payment;
    }

    @Override
    public String f2() {
        return followUpNote;
    }

    @Override
    public RealmList K() {
        return investigations;
    }

    @Override
    public long L2() {
        return clinicId;
    }

    @Override
    public void F5(long clinicId) {
        this.clinicId = clinicId;
    }

    @Override
    public void B0(RealmList visitAdvice) {
        this.visitAdvice = visitAdvice;
    }

    @Override
    public void R5(String followUpNote) {
        this.followUpNote = followUpNote;
    }

    @Override
    public MedicalCertificate J8() {
        return referral;
    }

    @Override
    public void G(RealmList investigations) {
        this.investigations = investigations;
    }

    @Override
    public RealmList o7() {
        return visitAdvice;
    }

    @Override
    public void G7(String investigationNote) {
        this.investigationNote = investigationNote;
    }

    @Override
    public long f() {
        return createdOn;
    }

    @Override
    public void e(long createdOn) {
        this.createdOn = createdOn;
    }

    @Override
    public void n4(RealmList complaints) {
        this.complaints = complaints;
    }

    @Override
    public RealmList I3() {
        return complaints;
    }

    @Override
    public void P(RealmList diagnoses) {
        this.diagnoses = diagnoses;
    }

    @Override
    public void K4(MedicalCertificate referral) {
        this.referral = referral;
    }

    @Override
    public void v4(RealmList clinicalFindings) {
        this.clinicalFindings = clinicalFindings;
    }

    @Override
    public RealmList z7() {
        return clinicalFindings;
    }

    @Override
    public void j0(AppointmentReminder scheduledAt) {
        this.scheduledAt = scheduledAt;
    }

    @Override
    public void i5(RealmList vitals) {
        this.vitals = vitals;
    }

    @Override
    public void A0(int visitTime) {
        this.visitTime = visitTime;
    }

    @Override
    public AppointmentReminder m0() {
        return scheduledAt;
    }

    @Override
    public RealmList e0() {
        return prescriptions;
    }

    @Override
    public void M(RealmList prescriptions) {
        this.prescriptions = prescriptions;
    }

    @Override
    public void v1(FitnessCertificate payment) {
        this.payment = payment;
    }

    @Override
    public VisitRecord2 M6() {
        return patient;
    }

    @Override
    public RealmList D() {
        return diagnoses;
    }

    @Override
    public String J0() {
        return investigationNote;
    }

    @Override
    public void H3(VisitRecord2 patient) {
        this.patient = patient;
    }
}
