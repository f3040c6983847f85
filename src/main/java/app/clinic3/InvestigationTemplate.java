package app.clinic3;

import com.google.firebase.firestore.FieldValue;
import app.util.AppUtils;


import io.realm.annotations.PrimaryKey;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.z2_2;

import java.util.ArrayList;
import java.util.HashMap;

import proxy.Initializable;

/**
 * Template listing investigations. It shares the audit and updatedOn rules of
 * ConsultationTemplate.
 */
public class InvestigationTemplate extends RealmObject implements z2_2 {
    @PrimaryKey
    public long rowId;

    public String templateName;

    @io.realm.annotations.RealmField(name = "investigationRealmList")
    public RealmList<InvestigationEntry> investigations;

    @io.realm.annotations.RealmField(name = "firebaseSyncTracker")
    public SyncMetadata audit;

    public long createdOn;

    public long updatedOn;

    @io.realm.annotations.RealmField(name = "isArchived")
    public boolean archived;

    public boolean skipAudit;

    public InvestigationTemplate() {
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
     * Only the investigation names are uploaded, so counts and row ids are lost. The doctor and
     * the investigations list must not be null.
     */
    public java.util.Map<String, Object> toMap(Doctor doctor){

        java.util.Map<String, Object> consultationTemplateMap = new HashMap<>();
        consultationTemplateMap.put("doctorId", doctor.getFirebaseUId());
        consultationTemplateMap.put("templateName", v());

        java.util.List<java.lang.String> list = new ArrayList<>();
        for(InvestigationEntry investigation: (RealmList<InvestigationEntry>) K()){
            list.add(investigation.getNameValue());
        }
        consultationTemplateMap.put("investigationRealmList", list);
        consultationTemplateMap.put("isArchived", r());
        consultationTemplateMap.put("createdOn", f());

        // With no audit metadata, updatedOn is sent as the Integer 0 rather than a long.
        if(d() == null) {
            consultationTemplateMap.put("updatedOn", 0);
            consultationTemplateMap.put("updatedBy", AppUtils.getDeviceId());
        } else {
            consultationTemplateMap.put("updatedOn", d().getTimestamp());
            consultationTemplateMap.put("updatedBy", d().getLocalId());
        }
        consultationTemplateMap.put("uploadedAt", FieldValue.serverTimestamp());
        return consultationTemplateMap;
    }

    public SyncMetadata getAuditValue() {
        return d();
    }

    public RealmList<InvestigationEntry> getInvestigationsValue() {
        return K();
    }

    public void setUpdatedOnValue(long updatedOn) {
        k(updatedOn);
        stampAudit();
    }

    public String getTemplateNameValue() {
        return v();
    }

    public void setArchivedValue(boolean archived) {
        o(archived);
        setUpdatedOnValue(System.currentTimeMillis());
    }

    /**
     * createdOn leaves updatedOn unchanged while still stamping the audit metadata.
     */
    public void setCreatedOnValue(long createdOn) {
        e(createdOn);
        stampAudit();
    }

    public void setAuditValue(SyncMetadata audit) {
        c(audit);
    }

    /**
     * Replacing the list bumps updatedOn, but changes made inside the list do not.
     */
    public void setInvestigationsValue(RealmList<InvestigationEntry> investigations) {
        G(investigations);
        setUpdatedOnValue(System.currentTimeMillis());
    }

    public void setTemplateNameValue(String templateName) {
        z(templateName);
        setUpdatedOnValue(System.currentTimeMillis());
    }

    @Override
    public void G(RealmList investigations) {
        this.investigations = investigations;
    }

    @Override
    public RealmList K() {
        return investigations;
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
