package app.clinic3;

import com.google.firebase.firestore.FieldValue;
import com.google.gson.Gson;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.p2_2;

import java.util.HashMap;
import java.util.Map;

import app.util.AppUtils;

public class FitnessCertificate extends RealmObject implements p2_2{
    public Patient patient;
    public Visit patientVisit;
    public long createdOn;
    @PrimaryKey
    public long version;
    public String fitnessCertificateJSON;
    @io.realm.annotations.RealmField(name = "firebaseSyncTracker")
    public SyncMetadata syncMetadata;

    // When set, field changes leave the sync metadata untouched
    @Ignore
    public boolean skipSync;

    public FitnessCertificate() {
        skipSync=false;
        // Starts with the JSON of an empty certificate, so getFitnessCertificateData never sees
        // null on a fresh object.
        j6(new Gson().toJson(new app.patient.FitnessCertificate()));
    }
    // Marks the sync metadata as changed now by this device
    private void touchSyncMetadata(){
        // Without metadata there is nothing to stamp, so the setters still work on objects not yet
        // linked to metadata.
        if(skipSync) return;
        SyncMetadata syncMetadata = getSyncMetadata();
        if(syncMetadata == null) return;
        syncMetadata.setTimestamp(System.currentTimeMillis());
        syncMetadata.setSynced(true);
        syncMetadata.setLocalId(AppUtils.getDeviceId());
    }
    /**
     * Needs a patient with audit info and a visit with sync metadata; a missing one throws
     * NullPointerException.
     */
    public Map<String, Object> toMap(Doctor currentWorkingDoctor){
        Map<String, Object> map = new HashMap<>();
        map.put("doctorId", currentWorkingDoctor.getFirebaseUId());
        map.put("patientId", g().getAuditInfo().getFirestoreId());
        map.put("patientVisitId", n().getSyncMetadata().getFirestoreId());
        map.put("createdOn", f());
        map.put("fitnessCertificateJSON", m8());
        // With no metadata the update time is sent as zero and attributed to this device.
        if(d() == null){
            map.put("updatedOn", 0);
            map.put("updatedBy", AppUtils.getDeviceId());
        }
        else {
            map.put("updatedOn", d().getTimestamp());
            map.put("updatedBy", d().getLocalId());
        }
        map.put("uploadedAt", FieldValue.serverTimestamp());
        return map;
    }

    public long getCreatedOn() {
        return f();
    }

    public SyncMetadata getSyncMetadata() {
        return d();
    }

    public void setCreatedOn(long createdOn) {
        e(createdOn);
        touchSyncMetadata();
    }

    public void setSyncMetadata(SyncMetadata syncMetadata) {
        // Setting the metadata itself does not stamp it, unlike the other setters.
        c(syncMetadata);
    }

    public app.patient.FitnessCertificate getFitnessCertificateData() {
        // Each call builds a new copy, so changes to the result persist only after they are passed
        // back through setFitnessCertificateData.
        return new Gson().fromJson(m8(), app.patient.FitnessCertificate.class);
    }

    public void setFitnessCertificateData(app.patient.FitnessCertificate fitnessCertificate) {
        j6(new Gson().toJson(fitnessCertificate));
        touchSyncMetadata();
    }

    public Patient getPatient() {
        return g();
    }

    public void setPatient(Patient patient) {
        h(patient);
        touchSyncMetadata();
    }

    public Visit getPatientVisit() {
        return n();
    }

    public void setPatientVisit(Visit patientVisit) {
        m(patientVisit);
        touchSyncMetadata();
    }

    public long getVersion() {
        return b();
    }

    @Override
    public void a(long version) {
        this.version = version;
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
    public Visit n() {
        return patientVisit;
    }

    @Override
    public void m(Visit patientVisit) {
        this.patientVisit = patientVisit;
    }

    @Override
    public SyncMetadata d() {
        return syncMetadata;
    }

    @Override
    public void c(SyncMetadata syncMetadata) {
        this.syncMetadata = syncMetadata;
    }

    @Override
    public String m8() {
        return fitnessCertificateJSON;
    }

    @Override
    public void j6(String fitnessCertificateJSON) {
        this.fitnessCertificateJSON = fitnessCertificateJSON;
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
    public long b() {
        return version;
    }
}
