/*
 * Realm model for a named template of investigation entries, with creation and update times, an
 * archive flag and a SyncMetadata audit record. The setters for the name, the entry list and the
 * archive flag set updatedOn to the current time. That runs stampAudit, which refreshes the audit
 * record unless skipAudit is true or no record is attached. toMap prepares the template for
 * upload, reducing each entry to its name and taking updatedOn and updatedBy from the audit
 * record.
 */
package app.clinic3;

import com.google.firebase.firestore.FieldValue;
import app.util.AppUtils;


import io.realm.annotations.PrimaryKey;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.app_clinic3_InvestigationTemplateRealmProxyInterface;

import java.util.ArrayList;
import java.util.HashMap;

import io.realm.internal.RealmObjectProxy;

public class InvestigationTemplate extends RealmObject implements app_clinic3_InvestigationTemplateRealmProxyInterface {
    @PrimaryKey
    public long rowId;

    public String templateName;

    /**
     * Stored under investigationRealmList, which toMap also uses as the upload key for the list of
     * names.
     */
    @io.realm.annotations.RealmField(name = "investigationRealmList")
    public RealmList<InvestigationEntry> investigations;

    @io.realm.annotations.RealmField(name = "firebaseSyncTracker")
    public SyncMetadata audit;

    public long createdOn;

    public long updatedOn;

    @io.realm.annotations.RealmField(name = "isArchived")
    public boolean archived;

    /**
     * When true, stampAudit does nothing, so setters change fields without updating the audit
     * record.
     */
    public boolean skipAudit;

    public InvestigationTemplate() {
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
        // No audit record attached means no stamp, so a template without SyncMetadata keeps none
        // of these values.
        if(metadata == null)
            return;
        metadata.setTimestamp(System.currentTimeMillis());
        metadata.setSynced(true);
        metadata.setLocalId(AppUtils.getDeviceId());
    }

    public java.util.Map<String, Object> toMap(Doctor doctor){

        // doctor must be non-null; its Firebase id marks which doctor owns the uploaded template.
        java.util.Map<String, Object> consultationTemplateMap = new HashMap<>();
        consultationTemplateMap.put("doctorId", doctor.getFirebaseUId());
        consultationTemplateMap.put("templateName", realmGet$templateName());

        java.util.List<java.lang.String> list = new ArrayList<>();
        // Only each entry's name is uploaded, in list order; entry ids and counts stay local.
        for(InvestigationEntry investigation: (RealmList<InvestigationEntry>) realmGet$investigations()){
            list.add(investigation.getNameValue());
        }
        consultationTemplateMap.put("investigationRealmList", list);
        consultationTemplateMap.put("isArchived", realmGet$archived());
        consultationTemplateMap.put("createdOn", realmGet$createdOn());

        // Without an audit record, updatedOn is sent as 0 and updatedBy as this device, not the
        // stored updatedOn field.
        if(realmGet$audit() == null) {
            consultationTemplateMap.put("updatedOn", 0);
            consultationTemplateMap.put("updatedBy", AppUtils.getDeviceId());
        } else {
            consultationTemplateMap.put("updatedOn", realmGet$audit().getTimestamp());
            consultationTemplateMap.put("updatedBy", realmGet$audit().getLocalId());
        }
        // Firestore fills this sentinel with the server's time when the document is written.
        consultationTemplateMap.put("uploadedAt", FieldValue.serverTimestamp());
        return consultationTemplateMap;
    }

    public SyncMetadata getAuditValue() {
        return realmGet$audit();
    }

    public RealmList<InvestigationEntry> getInvestigationsValue() {
        return realmGet$investigations();
    }

    /**
     * Every content setter funnels through here, so updatedOn and the audit stamp change together.
     */
    public void setUpdatedOnValue(long updatedOn) {
        realmSet$updatedOn(updatedOn);
        stampAudit();
    }

    public String getTemplateNameValue() {
        return realmGet$templateName();
    }

    public void setArchivedValue(boolean archived) {
        realmSet$archived(archived);
        setUpdatedOnValue(System.currentTimeMillis());
    }

    /**
     * Changes createdOn without moving updatedOn, though the audit record is still stamped.
     */
    public void setCreatedOnValue(long createdOn) {
        realmSet$createdOn(createdOn);
        stampAudit();
    }

    /**
     * Attaching the record does not stamp it; the next setter call does.
     */
    public void setAuditValue(SyncMetadata audit) {
        realmSet$audit(audit);
    }

    /**
     * The list is replaced, not merged, and the replacement counts as an edit that moves updatedOn
     * to now.
     */
    public void setInvestigationsValue(RealmList<InvestigationEntry> investigations) {
        realmSet$investigations(investigations);
        setUpdatedOnValue(System.currentTimeMillis());
    }

    public void setTemplateNameValue(String templateName) {
        realmSet$templateName(templateName);
        setUpdatedOnValue(System.currentTimeMillis());
    }

    @Override
    public void realmSet$investigations(RealmList investigations) {
        this.investigations = investigations;
    }

    @Override
    public RealmList realmGet$investigations() {
        return investigations;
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
