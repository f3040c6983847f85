package app.clinic3;

import com.google.firebase.firestore.FieldValue;
import app.patient.CertificateData;
import app.util.AppUtils;


import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.b3_2;

import java.util.HashMap;

import proxy.Initializable;

/**
 * Certificate attached to a patient visit. Its content is stored as CertificateData serialized to
 * JSON text with Gson.
 */
public class MedicalCertificate extends RealmObject implements b3_2 {

    @PrimaryKey
    public long rowId;

    @io.realm.annotations.RealmField(name = "firebaseSyncTracker")
    public SyncMetadata audit;

    public Patient patient;

    @io.realm.annotations.RealmField(name = "patientVisit")
    public Visit visit;

    public long createdOn;

    public String dataJson;

    public boolean skipAudit;

    public MedicalCertificate() {
        super();
        // A managed proxy sets up its realm context before any field is written.
        if (this instanceof Initializable) {
            ((Initializable) this).initialize();
        }
        skipAudit = false;
        // The data starts as an empty CertificateData in JSON form, so getCertificateData returns
        // an object rather than null.
        P2(new com.google.gson.Gson().toJson(new CertificateData()));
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
     * The patient, the visit and their sync metadata must all be set, or a NullPointerException is
     * thrown. The JSON is uploaded as stored.
     */
    public java.util.Map<String, Object> toMap(Doctor doctor){

        java.util.Map<String, Object> certificateMap = new HashMap<>();
        certificateMap.put("doctorId", doctor.getFirebaseUId());
        certificateMap.put("patientId", g().getAuditInfo().getFirestoreId());
        certificateMap.put("patientVisitId", n().getSyncMetadata().getFirestoreId());
        certificateMap.put("createdOn", f());
        certificateMap.put("medicalCertificateJSON", E7());

        if(d() == null) {
            certificateMap.put("updatedOn", 0);
            certificateMap.put("updatedBy", AppUtils.getDeviceId());
        } else {
            certificateMap.put("updatedOn", d().getTimestamp());
            certificateMap.put("updatedBy", d().getLocalId());
        }
        certificateMap.put("uploadedAt", FieldValue.serverTimestamp());
        return certificateMap;
    }

    public long getCreatedOnValue() {
        return f();
    }

    public SyncMetadata getAuditValue() {
        return d();
    }

    /**
     * A new object is parsed on each call, so changes to it are kept only after they are passed to
     * setCertificateData.
     */
    public CertificateData getCertificateData() {
        return new com.google.gson.Gson().fromJson(E7(), CertificateData.class);
    }

    public Visit getVisitValue() {
        return n();
    }

    public long getRowIdValue() {
        return b();
    }

    public void setCreatedOnValue(long createdOn) {
        e(createdOn);
        stampAudit();
    }

    public void setAuditValue(SyncMetadata audit) {
        c(audit);
    }

    public void setCertificateData(CertificateData certificateData) {
        P2(new com.google.gson.Gson().toJson(certificateData));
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

    @Override
    public String E7() {
        return dataJson;
    }

    @Override
    public void P2(String dataJson) {
        this.dataJson = dataJson;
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
    public Patient g() {
        return patient;
    }

    @Override
    public void h(Patient patient) {
        this.patient = patient;
    }

    @Override
    public void m(Visit visit) {
        this.visit = visit;
    }

    @Override
    public Visit n() {
        return visit;
    }
}
