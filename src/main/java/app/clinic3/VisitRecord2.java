package app.clinic3;

import app.util.AppUtils;

import io.realm.RealmObject;
import io.realm.b5_2;

import proxy.Initializable;

/**
 * Links a visit, patient and consultant with review flags. Every setter except the audit one
 * stamps the audit metadata.
 */
@io.realm.annotations.RealmClass(name = "ReferralLetter")
public class VisitRecord2 extends RealmObject implements b5_2 {

    public boolean skipAudit;

    @io.realm.annotations.PrimaryKey
    public long rowId;

    @io.realm.annotations.RealmField(name = "firebaseSyncTracker")
    public SyncMetadata audit;

    public Patient patient;

    @io.realm.annotations.RealmField(name = "patientVisit")
    public Visit visit;

    @io.realm.annotations.RealmField(name = "referenceConsultant")
    public Consultant consultant;

    public boolean reviewed;

    public boolean urgent;

    public String remarks;

    public VisitRecord2() {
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

    public SyncMetadata getAuditValue() {
        return d();
    }

    public Patient getPatientValue() {
        return g();
    }

    public Visit getVisitValue() {
        return n();
    }

    public long getRowIdValue() {
        return b();
    }

    public Consultant getConsultantValue() {
        return p8();
    }

    // Blank remarks are reported as missing.
    public String getRemarksValue() {
        if(O2()!=null && O2().trim().isEmpty())
            return null;
        return O2();
    }

    public boolean isUrgentValue() {
        return k4();
    }

    public boolean isReviewedValue() {
        return I6();
    }

    public void setReviewedValue(boolean reviewed) {
        l6(reviewed);
        stampAudit();
    }

    public void setUrgentValue(boolean urgent) {
        U5(urgent);
        stampAudit();
    }

    public void setPatientValue(Patient patient) {
        h(patient);
        stampAudit();
    }

    public void setVisitValue(Visit visit) {
        m(visit);
        stampAudit();
    }

    public void setConsultantValue(Consultant consultant) {
        Z6(consultant);
        stampAudit();
    }

    /**
     * The text is trimmed before it is stored, and a null argument throws NullPointerException.
     */
    public void setRemarksValue(String remarks) {
        T4(remarks.trim());
        stampAudit();
    }

    @Override
    public boolean I6() {
        return reviewed;
    }

    @Override
    public String O2() {
        return remarks;
    }

    @Override
    public void T4(String remarks) {
        this.remarks = remarks;
    }

    @Override
    public void U5(boolean urgent) {
        this.urgent = urgent;
    }

    @Override
    public void Z6(Consultant consultant) {
        this.consultant = consultant;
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
    public Patient g() {
        return patient;
    }

    @Override
    public void h(Patient patient) {
        this.patient = patient;
    }

    @Override
    public boolean k4() {
        return urgent;
    }

    @Override
    public void l6(boolean reviewed) {
        this.reviewed = reviewed;
    }

    @Override
    public void m(Visit visit) {
        this.visit = visit;
    }

    @Override
    public Visit n() {
        return visit;
    }

    @Override
    public Consultant p8() {
        return consultant;
    }
}
