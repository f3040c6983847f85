/*
 * Stores a fitness certificate in Realm, linked to a patient and a visit, with the certificate
 * body kept as a Gson JSON string of app.patient.FitnessCertificate. After storing, the setters
 * for patient, visit, creation time and certificate data each call touchSyncMetadata. That call
 * stamps the attached SyncMetadata with the current time and this device's id, unless skipSync is
 * set or no metadata is attached. toMap flattens the record for Firestore, replacing the patient
 * and the visit with their Firestore ids and adding a server-side upload timestamp.
 */
package app.clinic3;

import com.google.firebase.firestore.FieldValue;
import com.google.gson.Gson;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.app_clinic3_FitnessCertificateRealmProxyInterface;

import java.util.HashMap;
import java.util.Map;

import app.util.AppUtils;

public class FitnessCertificate extends RealmObject implements app_clinic3_FitnessCertificateRealmProxyInterface{
    public Patient patient;
    public Visit patientVisit;
    public long createdOn;
    /**
     * Primary key named version. Only realmSet$version writes it here and there is no public
     * setter, so the value comes from whoever creates the row.
     */
    @PrimaryKey
    public long version;
    public String fitnessCertificateJSON;
    /**
     * Stored under the column name firebaseSyncTracker. It may be null; both toMap and
     * touchSyncMetadata handle that case.
     */
    @io.realm.annotations.RealmField(name = "firebaseSyncTracker")
    public SyncMetadata syncMetadata;

    // When set, field changes leave the sync metadata untouched
    @Ignore
    public boolean skipSync;

    /**
     * Seeds the JSON column with a default-constructed certificate serialized by Gson. As a
     * result, getFitnessCertificateData returns an object rather than null even before any data is
     * set.
     */
    public FitnessCertificate() {
        skipSync=false;
        realmSet$fitnessCertificateJSON(new Gson().toJson(new app.patient.FitnessCertificate()));
    }
    // Marks the sync metadata as changed now by this device
    private void touchSyncMetadata(){
        if(skipSync) return;
        // Reads the metadata through the getter. With no metadata attached, the setters change
        // their fields without stamping anything.
        SyncMetadata syncMetadata = getSyncMetadata();
        if(syncMetadata == null) return;
        syncMetadata.setTimestamp(System.currentTimeMillis());
        syncMetadata.setSynced(true);
        syncMetadata.setLocalId(AppUtils.getDeviceId());
    }
    /**
     * currentWorkingDoctor, the patient and its audit info, and the visit and its sync metadata
     * must all be non-null. Each is dereferenced without a check.
     */
    public Map<String, Object> toMap(Doctor currentWorkingDoctor){
        Map<String, Object> map = new HashMap<>();
        map.put("doctorId", currentWorkingDoctor.getFirebaseUId());
        map.put("patientId", realmGet$patient().getAuditInfo().getFirestoreId());
        map.put("patientVisitId", realmGet$patientVisit().getSyncMetadata().getFirestoreId());
        map.put("createdOn", realmGet$createdOn());
        map.put("fitnessCertificateJSON", realmGet$fitnessCertificateJSON());
        // Without sync metadata, the record reports updatedOn as 0 and this device as the updater.
        // Otherwise it sends the stored timestamp and localId.
        if(realmGet$syncMetadata() == null){
            map.put("updatedOn", 0);
            map.put("updatedBy", AppUtils.getDeviceId());
        }
        else {
            map.put("updatedOn", realmGet$syncMetadata().getTimestamp());
            map.put("updatedBy", realmGet$syncMetadata().getLocalId());
        }
        // FieldValue.serverTimestamp is a Firestore sentinel that the server replaces with its own
        // time on write, so uploadedAt is never a device clock value.
        map.put("uploadedAt", FieldValue.serverTimestamp());
        return map;
    }

    public long getCreatedOn() {
        return realmGet$createdOn();
    }

    public SyncMetadata getSyncMetadata() {
        return realmGet$syncMetadata();
    }

    public void setCreatedOn(long createdOn) {
        realmSet$createdOn(createdOn);
        touchSyncMetadata();
    }

    /**
     * Unlike the other setters, this one does not call touchSyncMetadata.
     */
    public void setSyncMetadata(SyncMetadata syncMetadata) {
        realmSet$syncMetadata(syncMetadata);
    }

    /**
     * Builds a new object from the JSON on each call. Changes to the returned object are not kept
     * until the object is passed back to setFitnessCertificateData.
     */
    public app.patient.FitnessCertificate getFitnessCertificateData() {
        return new Gson().fromJson(realmGet$fitnessCertificateJSON(), app.patient.FitnessCertificate.class);
    }

    public void setFitnessCertificateData(app.patient.FitnessCertificate fitnessCertificate) {
        realmSet$fitnessCertificateJSON(new Gson().toJson(fitnessCertificate));
        touchSyncMetadata();
    }

    public Patient getPatient() {
        return realmGet$patient();
    }

    public void setPatient(Patient patient) {
        realmSet$patient(patient);
        touchSyncMetadata();
    }

    public Visit getPatientVisit() {
        return realmGet$patientVisit();
    }

    public void setPatientVisit(Visit patientVisit) {
        realmSet$patientVisit(patientVisit);
        touchSyncMetadata();
    }

    public long getVersion() {
        return realmGet$version();
    }

    @Override
    public void realmSet$version(long version) {
        this.version = version;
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
    public Visit realmGet$patientVisit() {
        return patientVisit;
    }

    @Override
    public void realmSet$patientVisit(Visit patientVisit) {
        this.patientVisit = patientVisit;
    }

    @Override
    public SyncMetadata realmGet$syncMetadata() {
        return syncMetadata;
    }

    @Override
    public void realmSet$syncMetadata(SyncMetadata syncMetadata) {
        this.syncMetadata = syncMetadata;
    }

    @Override
    public String realmGet$fitnessCertificateJSON() {
        return fitnessCertificateJSON;
    }

    @Override
    public void realmSet$fitnessCertificateJSON(String fitnessCertificateJSON) {
        this.fitnessCertificateJSON = fitnessCertificateJSON;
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
    public long realmGet$version() {
        return version;
    }
}
