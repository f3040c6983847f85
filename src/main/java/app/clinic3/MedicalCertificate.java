/*
 * Realm model for a medical certificate tied to a patient and a visit. Its content is kept as one
 * JSON string, converted to and from CertificateData with Gson. The setters for content, patient,
 * visit and creation time write their field and then run stampAudit. stampAudit refreshes the
 * attached SyncMetadata record unless skipAudit is true or none is attached. toMap builds the
 * upload map, referring to the patient and visit by the Firestore ids held in their own sync
 * records.
 */
package app.clinic3;

import com.google.firebase.firestore.FieldValue;
import app.patient.CertificateData;
import app.util.AppUtils;


import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.app_clinic3_MedicalCertificateRealmProxyInterface;

import java.util.HashMap;

import io.realm.internal.RealmObjectProxy;

public class MedicalCertificate extends RealmObject implements app_clinic3_MedicalCertificateRealmProxyInterface {

    @PrimaryKey
    public long rowId;

    @io.realm.annotations.RealmField(name = "firebaseSyncTracker")
    public SyncMetadata audit;

    public Patient patient;

    @io.realm.annotations.RealmField(name = "patientVisit")
    public Visit visit;

    public long createdOn;

    public String dataJson;

    /**
     * When true, stampAudit returns without touching the audit record.
     */
    public boolean skipAudit;

    public MedicalCertificate() {
        super();
        // A managed proxy sets up its realm context before any field is written.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        skipAudit = false;
        // A new unmanaged certificate starts with the JSON of a freshly constructed
        // CertificateData rather than null.
        realmSet$dataJson(new com.google.gson.Gson().toJson(new CertificateData()));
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

    public java.util.Map<String, Object> toMap(Doctor doctor){

        java.util.Map<String, Object> certificateMap = new HashMap<>();
        certificateMap.put("doctorId", doctor.getFirebaseUId());
        // The patient and visit must both be set and carry their sync records, because each chain
        // is dereferenced to reach the Firestore id.
        certificateMap.put("patientId", realmGet$patient().getAuditInfo().getFirestoreId());
        certificateMap.put("patientVisitId", realmGet$visit().getSyncMetadata().getFirestoreId());
        certificateMap.put("createdOn", realmGet$createdOn());
        // The certificate content is uploaded as the raw JSON string, not as nested fields.
        certificateMap.put("medicalCertificateJSON", realmGet$dataJson());

        // Without an audit record, updatedOn is sent as 0 and updatedBy as this device.
        if(realmGet$audit() == null) {
            certificateMap.put("updatedOn", 0);
            certificateMap.put("updatedBy", AppUtils.getDeviceId());
        } else {
            certificateMap.put("updatedOn", realmGet$audit().getTimestamp());
            certificateMap.put("updatedBy", realmGet$audit().getLocalId());
        }
        // Firestore replaces this sentinel with the server's write time.
        certificateMap.put("uploadedAt", FieldValue.serverTimestamp());
        return certificateMap;
    }

    public long getCreatedOnValue() {
        return realmGet$createdOn();
    }

    public SyncMetadata getAuditValue() {
        return realmGet$audit();
    }

    /**
     * Parses the stored JSON on every call, so the returned object is a new instance. Edits to it
     * persist only after it is passed back to setCertificateData.
     */
    public CertificateData getCertificateData() {
        return new com.google.gson.Gson().fromJson(realmGet$dataJson(), CertificateData.class);
    }

    public Visit getVisitValue() {
        return realmGet$visit();
    }

    public long getRowIdValue() {
        return realmGet$rowId();
    }

    public void setCreatedOnValue(long createdOn) {
        realmSet$createdOn(createdOn);
        stampAudit();
    }

    public void setAuditValue(SyncMetadata audit) {
        realmSet$audit(audit);
    }

    public void setCertificateData(CertificateData certificateData) {
        // Replaces the whole JSON string with the serialized object, then stamps the audit record.
        realmSet$dataJson(new com.google.gson.Gson().toJson(certificateData));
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

    @Override
    public String realmGet$dataJson() {
        return dataJson;
    }

    @Override
    public void realmSet$dataJson(String dataJson) {
        this.dataJson = dataJson;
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
    public Patient realmGet$patient() {
        return patient;
    }

    @Override
    public void realmSet$patient(Patient patient) {
        this.patient = patient;
    }

    @Override
    public void realmSet$visit(Visit visit) {
        this.visit = visit;
    }

    @Override
    public Visit realmGet$visit() {
        return visit;
    }
}
