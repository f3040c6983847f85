/*
 * Realm model for a referral letter that links a patient, a visit and a consultant, and carries
 * reviewed and urgent flags and free-text remarks. Each set...Value method writes its field and
 * then runs stampAudit. stampAudit refreshes the attached SyncMetadata record's timestamp, device
 * id and synced flag unless skipAudit is true or no record is attached. Remarks are trimmed on the
 * way in, and blank ones read back as null.
 */
package app.clinic3;

import app.util.AppUtils;

import io.realm.RealmObject;
import io.realm.app_clinic3_ReferralLetterRealmProxyInterface;

import io.realm.internal.RealmObjectProxy;

public class ReferralLetter extends RealmObject implements app_clinic3_ReferralLetterRealmProxyInterface {

    /**
     * When true, setters still write their fields but leave the audit record untouched.
     */
    public boolean skipAudit;

    @io.realm.annotations.PrimaryKey
    public long rowId;

    @io.realm.annotations.RealmField(name = "firebaseSyncTracker")
    public SyncMetadata audit;

    public Patient patient;

    @io.realm.annotations.RealmField(name = "patientVisit")
    public Visit visit;

    /**
     * Stored in the column referenceConsultant while the Java field is named consultant.
     */
    @io.realm.annotations.RealmField(name = "referenceConsultant")
    public Consultant consultant;

    public boolean reviewed;

    public boolean urgent;

    public String remarks;

    public ReferralLetter() {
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
        // With no audit record attached, the setters change only their own field.
        if(metadata == null)
            return;
        metadata.setTimestamp(System.currentTimeMillis());
        metadata.setSynced(true);
        metadata.setLocalId(AppUtils.getDeviceId());
    }

    public SyncMetadata getAuditValue() {
        return realmGet$audit();
    }

    public Patient getPatientValue() {
        return realmGet$patient();
    }

    public Visit getVisitValue() {
        return realmGet$visit();
    }

    public long getRowIdValue() {
        return realmGet$rowId();
    }

    public Consultant getConsultantValue() {
        return realmGet$consultant();
    }

    // Blank remarks are reported as missing.
    public String getRemarksValue() {
        // Only an empty or whitespace-only value becomes null here; any other text is returned
        // unchanged. For example, "  " gives null and " x " gives " x ".
        if(realmGet$remarks()!=null && realmGet$remarks().trim().isEmpty())
            return null;
        return realmGet$remarks();
    }

    public boolean isUrgentValue() {
        return realmGet$urgent();
    }

    public boolean isReviewedValue() {
        return realmGet$reviewed();
    }

    /**
     * Each flag setter stamps the audit record even when the new value equals the old one.
     */
    public void setReviewedValue(boolean reviewed) {
        realmSet$reviewed(reviewed);
        stampAudit();
    }

    public void setUrgentValue(boolean urgent) {
        realmSet$urgent(urgent);
        stampAudit();
    }

    public void setPatientValue(Patient patient) {
        realmSet$patient(patient);
        stampAudit();
    }

    public void setVisitValue(Visit visit) {
        realmSet$visit(visit);
        stampAudit();
    }

    public void setConsultantValue(Consultant consultant) {
        realmSet$consultant(consultant);
        stampAudit();
    }

    public void setRemarksValue(String remarks) {
        // remarks must not be null because it is trimmed first. "  urgent review " is stored as
        // "urgent review", and an all-space value is stored as an empty string, which
        // getRemarksValue reports as null.
        realmSet$remarks(remarks.trim());
        stampAudit();
    }

    @Override
    public boolean realmGet$reviewed() {
        return reviewed;
    }

    @Override
    public String realmGet$remarks() {
        return remarks;
    }

    @Override
    public void realmSet$remarks(String remarks) {
        this.remarks = remarks;
    }

    @Override
    public void realmSet$urgent(boolean urgent) {
        this.urgent = urgent;
    }

    @Override
    public void realmSet$consultant(Consultant consultant) {
        this.consultant = consultant;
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
    public Patient realmGet$patient() {
        return patient;
    }

    @Override
    public void realmSet$patient(Patient patient) {
        this.patient = patient;
    }

    @Override
    public boolean realmGet$urgent() {
        return urgent;
    }

    @Override
    public void realmSet$reviewed(boolean reviewed) {
        this.reviewed = reviewed;
    }

    @Override
    public void realmSet$visit(Visit visit) {
        this.visit = visit;
    }

    @Override
    public Visit realmGet$visit() {
        return visit;
    }

    @Override
    public Consultant realmGet$consultant() {
        return consultant;
    }
}
