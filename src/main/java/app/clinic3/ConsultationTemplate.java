/*
 * Realm model, stored as PrescriptionTemplate, for a saved consultation template. It groups a
 * named list of diagnoses and prescription items with creation and update times, an archive flag
 * and a SyncMetadata audit record. The name, diagnosis, prescription and archive setters write
 * their value and then set updatedOn to the current time. That in turn calls stampAudit, which
 * refreshes the audit record's timestamp, device id and synced flag unless skipAudit is true or no
 * audit record is attached. toMap flattens the template for upload, converting each list element
 * through its own toMap and taking updatedOn and updatedBy from the audit record.
 */
package app.clinic3;

import com.google.firebase.firestore.FieldValue;
import app.util.AppUtils;


import io.realm.annotations.PrimaryKey;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.app_clinic3_ConsultationTemplateRealmProxyInterface;

import java.util.ArrayList;
import java.util.HashMap;

import io.realm.internal.RealmObjectProxy;

@io.realm.annotations.RealmClass(name = "PrescriptionTemplate")
public class ConsultationTemplate extends RealmObject implements app_clinic3_ConsultationTemplateRealmProxyInterface {

    /**
     * When true, stampAudit returns at once, so setters change their fields without touching the
     * audit record.
     */
    public boolean skipAudit;

    @PrimaryKey
    public long rowId;

    public String templateName;

    /**
     * The RealmField names keep the stored column names while the Java fields use shorter ones.
     */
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
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        skipAudit = false;
    }

    // Refreshes the audit metadata after a change unless skipAudit is set.
    private void stampAudit(){
        if(skipAudit)
            return;
        SyncMetadata metadata = getAuditValue();
        // With no audit record attached nothing is stamped, so a template created without
        // SyncMetadata never receives these values.
        if(metadata == null)
            return;
        // All three writes use the current moment and this device, so the last local edit is what
        // toMap later reports as updatedOn and updatedBy.
        metadata.setTimestamp(System.currentTimeMillis());
        metadata.setSynced(true);
        metadata.setLocalId(AppUtils.getDeviceId());
    }

    public java.util.Map<String, Object> toMap(Doctor doctor){

        java.util.Map<String, Object> consultationTemplateMap = new HashMap<>();
        // doctor must be non-null; its Firebase id ties the uploaded template to that doctor.
        consultationTemplateMap.put("doctorId", doctor.getFirebaseUId());
        consultationTemplateMap.put("templateName", realmGet$templateName());

        java.util.List<Object> list1 = new ArrayList<>();
        // Each diagnosis and prescription item is converted by its own toMap, keeping the order of
        // the RealmList.
        for(Diagnosis diagnosis: (RealmList<Diagnosis>) realmGet$diagnoses()){
            list1.add(diagnosis.toMap());
        }
        consultationTemplateMap.put("diagnosisList", list1);

        java.util.List<Object> list2 = new ArrayList<>();
        for(PrescriptionItem item: (RealmList<PrescriptionItem>) realmGet$prescriptions()){
            list2.add(item.toMap());
        }
        consultationTemplateMap.put("prescriptionList", list2);
        consultationTemplateMap.put("isArchived", realmGet$archived());
        consultationTemplateMap.put("createdOn", realmGet$createdOn());

        // Without an audit record the map reports updatedOn as 0 and this device as updatedBy,
        // instead of using the locally stored updatedOn field.
        if(realmGet$audit() == null) {
            consultationTemplateMap.put("updatedOn", 0);
            consultationTemplateMap.put("updatedBy", AppUtils.getDeviceId());
        } else {
            consultationTemplateMap.put("updatedOn", realmGet$audit().getTimestamp());
            consultationTemplateMap.put("updatedBy", realmGet$audit().getLocalId());
        }
        // A Firestore sentinel that the server replaces with its own time when the document is
        // written.
        consultationTemplateMap.put("uploadedAt", FieldValue.serverTimestamp());
        return consultationTemplateMap;
    }

    public RealmList<Diagnosis> getDiagnosesValue() {
        return realmGet$diagnoses();
    }

    public SyncMetadata getAuditValue() {
        return realmGet$audit();
    }

    public RealmList<PrescriptionItem> getPrescriptionsValue() {
        return realmGet$prescriptions();
    }

    public String getTemplateNameValue() {
        return realmGet$templateName();
    }

    /**
     * Archiving counts as an edit: updatedOn is set to now, which also stamps the audit record.
     */
    public void setArchivedValue(boolean archived) {
        realmSet$archived(archived);
        setUpdatedOnValue(System.currentTimeMillis());
    }

    /**
     * createdOn is written without changing updatedOn, but the audit record is still stamped.
     */
    public void setCreatedOnValue(long createdOn) {
        realmSet$createdOn(createdOn);
        stampAudit();
    }

    public void setDiagnosesValue(RealmList<Diagnosis> diagnoses) {
        realmSet$diagnoses(diagnoses);
        setUpdatedOnValue(System.currentTimeMillis());
    }

    public void setUpdatedOnValue(long updatedOn) {
        realmSet$updatedOn(updatedOn);
        stampAudit();
    }

    /**
     * Attaching the audit record does not stamp it; later setters do.
     */
    public void setAuditValue(SyncMetadata audit) {
        realmSet$audit(audit);
    }

    public void setPrescriptionsValue(RealmList<PrescriptionItem> prescriptions) {
        realmSet$prescriptions(prescriptions);
        setUpdatedOnValue(System.currentTimeMillis());
    }

    public void setTemplateNameValue(String templateName) {
        realmSet$templateName(templateName);
        setUpdatedOnValue(System.currentTimeMillis());
    }

    @Override
    public RealmList realmGet$diagnoses() {
        return diagnoses;
    }

    @Override
    public void realmSet$prescriptions(RealmList prescriptions) {
        this.prescriptions = prescriptions;
    }

    @Override
    public void realmSet$diagnoses(RealmList diagnoses) {
        this.diagnoses = diagnoses;
    }

    @Override
    public void realmSet$rowId(long rowId) {
        this.rowId = rowId;
    }

    @Override
    public long realmGet$rowId() {
        return rowId;
    }

    @Override
    public void realmSet$audit(SyncMetadata audit) {
        this.audit = audit;
    }

    @Override
    public SyncMetadata realmGet$audit() {
        return audit;
    }

    @Override
    public void realmSet$createdOn(long createdOn) {
        this.createdOn = createdOn;
    }

    @Override
    public RealmList realmGet$prescriptions() {
        return prescriptions;
    }

    @Override
    public long realmGet$createdOn() {
        return createdOn;
    }

    @Override
    public void realmSet$updatedOn(long updatedOn) {
        this.updatedOn = updatedOn;
    }

    @Override
    public long realmGet$updatedOn() {
        return updatedOn;
    }

    @Override
    public void realmSet$archived(boolean archived) {
        this.archived = archived;
    }

    @Override
    public boolean realmGet$archived() {
        return archived;
    }

    @Override
    public String realmGet$templateName() {
        return templateName;
    }

    @Override
    public void realmSet$templateName(String templateName) {
        this.templateName = templateName;
    }
}
