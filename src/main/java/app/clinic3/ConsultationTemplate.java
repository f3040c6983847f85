package app.clinic3;

import com.google.firebase.firestore.FieldValue;
import app.util.AppUtils;


import io.realm.annotations.PrimaryKey;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.x4_2;

import java.util.ArrayList;
import java.util.HashMap;

import proxy.Initializable;

/**
 * Reusable consultation template. Setters that change content also bump updatedOn, which refreshes
 * the audit metadata unless skipAudit is set.
 */
@io.realm.annotations.RealmClass(name = "PrescriptionTemplate")
public class ConsultationTemplate extends RealmObject implements x4_2 {

    public boolean skipAudit;

    @PrimaryKey
    public long rowId;

    public String templateName;

    @io.realm.annotations.RealmField(name = "diagnosisRealmList")
    public RealmList<Diagnosis> diagnoses;

    @io.realm.annotations.RealmField(name = "prescriptionRealmList")
    public RealmList<PrescriptionItem> prescriptions;

    @io.realm.annotations.RealmField(name = "firebaseSyncTracker")
    public SyncMetadata audit;

    public long createdOn;

    public long updatedOn;

    @io.realm.annotations.RealmField(name = "isArchived")
    public boolean archived;

    public ConsultationTemplate() {
        // A managed proxy sets up its realm context before any field is written.
        if (this instanceof Initializable) {
            ((Initializable) this).initialize();
        }
        skipAudit = false;
    }

    // Refreshes the audit metadata after a change unless skipAudit is set.
    private void stampAudit(){
        if(skipAudit)
            return;
        SyncMetadata metadata = getAuditValue();
        if(metadata == null)
            return;
        metadata.setTimestamp(System.currentTimeMillis());
        metadata.setSynced(true);
        metadata.setLocalId(AppUtils.getDeviceId());
    }

    /**
     * Builds the upload map for this template. The doctor must not be null. updatedOn falls back
     * to 0 and updatedBy to this device when there is no audit metadata.
     */
    public java.util.Map<String, Object> toMap(Doctor doctor){

        java.util.Map<String, Object> consultationTemplateMap = new HashMap<>();
        consultationTemplateMap.put("doctorId", doctor.getFirebaseUId());
        consultationTemplateMap.put("templateName", v());

        java.util.List<Object> list1 = new ArrayList<>();
        // The casts assume the lists are not null; an unset list throws NullPointerException here.
        for(Diagnosis diagnosis: (RealmList<Diagnosis>) D()){
            list1.add(diagnosis.toMap());
        }
        consultationTemplateMap.put("diagnosisList", list1);

        java.util.List<Object> list2 = new ArrayList<>();
        for(PrescriptionItem item: (RealmList<PrescriptionItem>) e0()){
            list2.add(item.toMap());
        }
        consultationTemplateMap.put("prescriptionList", list2);
        consultationTemplateMap.put("isArchived", r());
        consultationTemplateMap.put("createdOn", f());

        if(d() == null) {
            consultationTemplateMap.put("updatedOn", 0);
            consultationTemplateMap.put("updatedBy", AppUtils.getDeviceId());
        } else {
            consultationTemplateMap.put("updatedOn", d().getTimestamp());
            consultationTemplateMap.put("updatedBy", d().getLocalId());
        }
        // uploadedAt is taken at the moment the map is built, not when the template last changed.
        consultationTemplateMap.put("uploadedAt", FieldValue.serverTimestamp());
        return consultationTemplateMap;
    }

    public RealmList<Diagnosis> getDiagnosesValue() {
        return D();
    }

    public SyncMetadata getAuditValue() {
        return d();
    }

    public RealmList<PrescriptionItem> getPrescriptionsValue() {
        return e0();
    }

    public String getTemplateNameValue() {
        return v();
    }

    /**
     * These setters store the system time as updatedOn, so any value set earlier through
     * setUpdatedOnValue is replaced.
     */
    public void setArchivedValue(boolean archived) {
        o(archived);
        setUpdatedOnValue(System.currentTimeMillis());
    }

    /**
     * createdOn does not touch updatedOn, but it still stamps the audit metadata.
     */
    public void setCreatedOnValue(long createdOn) {
        e(createdOn);
        stampAudit();
    }

    public void setDiagnosesValue(RealmList<Diagnosis> diagnoses) {
        P(diagnoses);
        setUpdatedOnValue(System.currentTimeMillis());
    }

    public void setUpdatedOnValue(long updatedOn) {
        k(updatedOn);
        stampAudit();
    }

    public void setAuditValue(SyncMetadata audit) {
        c(audit);
    }

    public void setPrescriptionsValue(RealmList<PrescriptionItem> prescriptions) {
        M(prescriptions);
        setUpdatedOnValue(System.currentTimeMillis());
    }

    public void setTemplateNameValue(String templateName) {
        z(templateName);
        setUpdatedOnValue(System.currentTimeMillis());
    }

    @Override
    public RealmList D() {
        return diagnoses;
    }

    @Override
    public void M(RealmList prescriptions) {
        this.prescriptions = prescriptions;
    }

    @Override
    public void P(RealmList diagnoses) {
        this.diagnoses = diagnoses;
    }

    @Override
    public void a(long rowId) {
        this.rowId = rowId;
    }

    @Override
    public long b() {
        return rowId;
    }

    @Override
    public void c(SyncMetadata audit) {
        this.audit = audit;
    }

    @Override
    public SyncMetadata d() {
        return audit;
    }

    @Override
    public void e(long createdOn) {
        this.createdOn = createdOn;
    }

    @Override
    public RealmList e0() {
        return prescriptions;
    }

    @Override
    public long f() {
        return createdOn;
    }

    @Override
    public void k(long updatedOn) {
        this.updatedOn = updatedOn;
    }

    @Override
    public long l() {
        return updatedOn;
    }

    @Override
    public void o(boolean archived) {
        this.archived = archived;
    }

    @Override
    public boolean r() {
        return archived;
    }

    @Override
    public String v() {
        return templateName;
    }

    @Override
    public void z(String templateName) {
        this.templateName = templateName;
    }
}
