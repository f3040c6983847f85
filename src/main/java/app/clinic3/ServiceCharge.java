/*
 * Realm object stored as MyService for one billable service: name, charge, applicable flag,
 * duration in minutes and linked SyncMetadata. toMap turns it into a Firestore field map, starting
 * from the category map ServiceCategory builds and adding the doctor id, service fields, who last
 * changed it and a server timestamp. The name, charge and applicable setters ending in AndSave
 * stamp the metadata with time, synced flag and device id.
 */
package app.clinic3;

import com.google.firebase.firestore.FieldValue;
import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;

import java.util.Map;

import app.util.AppUtils;


@io.realm.annotations.RealmClass(name = "MyService")
public class ServiceCharge extends RealmObject {
    public String serviceName;
    public double serviceCharges;
    @PrimaryKey
    public long realmObjectId;
    /**
     * Stored in the column firebaseSyncTracker; while null, stampUpdate does nothing and toMap
     * falls back to defaults.
     */
    @io.realm.annotations.RealmField(name = "firebaseSyncTracker")
    public SyncMetadata updatedByUser;
    public boolean applicable;
    public int serviceTimeInMinutes;

    /**
     * The category lookup comes first, so a deleted or unmanaged object yields a map without
     * serviceCategory. With no metadata, updatedOn is 0 and updatedBy is this device's id.
     * uploadedAt is a Firestore placeholder filled with server time on write.
     */
    public Map<String, Object> toMap(Doctor doctor) {
        Map<String, Object> serviceCharge = ServiceCategory.buildServiceCategoryMap(this);
        serviceCharge.put("doctorId", doctor.getFirebaseUId());
        serviceCharge.put("serviceName", getServiceName());
        serviceCharge.put("serviceCharges", getServiceCharges());
        serviceCharge.put("isApplicable", isApplicable());
        serviceCharge.put("serviceTimeInMinutes", getServiceTimeInMinutes());
        if (getUpdatedByUser() == null) {
            serviceCharge.put("updatedOn", 0);
            serviceCharge.put("updatedBy", AppUtils.getDeviceId());
        } else {
            serviceCharge.put("updatedOn", getUpdatedByUser().getTimestamp());
            serviceCharge.put("updatedBy", getUpdatedByUser().getLocalId());
        }
        serviceCharge.put("uploadedAt", FieldValue.serverTimestamp());
        return serviceCharge;
    }

    /**
     * Not persisted; true makes the AndSave setters skip stamping.
     */
    @Ignore
    public boolean suppressStamp = false;

    public ServiceCharge() {
    }

    public SyncMetadata getCurrentUpdatedByUser() {
        return getUpdatedByUser();
    }

    public long getServiceIdValue() {
        return getServiceId();
    }

    public double getServiceChargesValue() {
        return getServiceCharges();
    }

    public String getServiceNameValue() {
        return getServiceName();
    }

    public int getServiceTimeValue() {
        return getServiceTimeInMinutes();
    }

    public void setApplicableAndSave(boolean value) {
        setApplicable(value);
        stampUpdate();
    }

    public void assignUpdatedByUser(SyncMetadata syncMetadata) {
        setUpdatedByUser(syncMetadata);
    }

    public void setServiceChargesAndSave(double value) {
        setServiceCharges(value);
        stampUpdate();
    }

    public void setServiceNameAndSave(String value) {
        setServiceName(value);
        stampUpdate();
    }

    /**
     * Unlike the AndSave setters, this one never stamps the sync metadata.
     */
    public void setServiceTimeValue(int value) {
        setServiceTimeInMinutes(value);
    }

    /**
     * Skips when suppressed or no metadata is linked; otherwise edits the linked object in place,
     * needing a write transaction when managed.
     */
    private void stampUpdate() {
        if (suppressStamp) return;

        SyncMetadata updatedByUser = getCurrentUpdatedByUser();
        if (updatedByUser == null) return;

        updatedByUser.setTimestamp(System.currentTimeMillis());
        updatedByUser.setSynced(true);
        updatedByUser.setLocalId(AppUtils.getDeviceId());
    }

    public void setServiceTimeInMinutes(int timeInMinutes) {
        this.serviceTimeInMinutes = timeInMinutes;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setServiceCharges(double serviceCharges) {
        this.serviceCharges = serviceCharges;
    }

    public double getServiceCharges() {
        return serviceCharges;
    }

    public void setServiceId(long serviceId) {
        this.realmObjectId = serviceId;
    }

    public long getServiceId() {
        return realmObjectId;
    }

    public void setUpdatedByUser(SyncMetadata updatedBy) {
        this.updatedByUser = updatedBy;
    }

    public String getServiceName() {
        return serviceName;
    }

    public SyncMetadata getUpdatedByUser() {
        return updatedByUser;
    }

    public void setApplicable(boolean applicable) {
        this.applicable = applicable;
    }

    public int getServiceTimeInMinutes() {
        return serviceTimeInMinutes;
    }

    public boolean isApplicable() {
        return applicable;
    }
}
