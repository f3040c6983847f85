/*
 * Tracks changes to a record in Realm under the class name "FirebaseSyncTracker". It links a local
 * record to its Firestore document id and records when the record was last changed, on which
 * device (localId), and a synced flag. FitnessCertificate stamps it from its setters and reads
 * timestamp and localId when building its Firestore map.
 */
package app.clinic3;

import io.realm.RealmObject;
import io.realm.app_clinic3_SyncMetadataRealmProxyInterface;

import app.util.AppUtils;

@io.realm.annotations.RealmClass(name = "FirebaseSyncTracker")
public class SyncMetadata extends RealmObject implements app_clinic3_SyncMetadataRealmProxyInterface{
    public String firestoreId;
    public String localId;
    public long timestamp;
    public boolean synced;

    /**
     * A fresh tracker reports timestamp 0, the same updatedOn value that FitnessCertificate.toMap
     * sends when no tracker is attached.
     */
    public SyncMetadata() {
        realmSet$timestamp(0);
        realmSet$synced(true);
    }

    public String getFirestoreId() {
        return realmGet$firestoreId();
    }

    public String getLocalId() {
        return realmGet$localId();
    }

    public long getTimestamp() {
        return realmGet$timestamp();
    }

    public boolean isSynced() {
        return realmGet$synced();
    }

    public void setFirestoreId(String firestoreId) {
        realmSet$firestoreId(firestoreId);
    }

    /**
     * A null localId is replaced by this device's id, so a value set through this method is never
     * null. realmSet$localId itself still accepts null.
     */
    public void setLocalId(String localId) {
        realmSet$localId(localId == null ? AppUtils.getDeviceId() : localId);
    }

    public void setSynced(boolean synced) {
        realmSet$synced(synced);
    }

    public void setTimestamp(long timestamp) {
        realmSet$timestamp(timestamp);
    }

    @Override
    public boolean realmGet$synced() {
        return synced;
    }

    @Override
    public String realmGet$firestoreId() {
        return firestoreId;
    }

    @Override
    public void realmSet$firestoreId(String firestoreId) {
        this.firestoreId = firestoreId;
    }

    @Override
    public String realmGet$localId() {
        return localId;
    }

    @Override
    public void realmSet$localId(String localId) {
        this.localId = localId;
    }

    @Override
    public long realmGet$timestamp() {
        return timestamp;
    }

    @Override
    public void realmSet$timestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void realmSet$synced(boolean synced) {
        this.synced = synced;
    }
}
