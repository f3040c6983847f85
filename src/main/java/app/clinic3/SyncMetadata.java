package app.clinic3;

import io.realm.RealmObject;
import io.realm.n2_2;

import app.util.AppUtils;

@io.realm.annotations.RealmClass(name = "FirebaseSyncTracker")
public class SyncMetadata extends RealmObject implements n2_2{
    public String firestoreId;
    public String localId;
    public long timestamp;
    public boolean synced;

    /**
     * New metadata starts with timestamp zero and synced set to true.
     */
    public SyncMetadata() {
        k(0);
        o1(true);
    }

    public String getFirestoreId() {
        return x2();
    }

    public String getLocalId() {
        return l5();
    }

    public long getTimestamp() {
        return l();
    }

    public boolean isSynced() {
        return b1();
    }

    public void setFirestoreId(String firestoreId) {
        n7(firestoreId);
    }

    public void setLocalId(String localId) {
        // A null local id falls back to this device's id, so a stored local id is never null after
        // this setter.
        w3(localId == null ? AppUtils.getDeviceId() : localId);
    }

    public void setSynced(boolean synced) {
        o1(synced);
    }

    public void setTimestamp(long timestamp) {
        k(timestamp);
    }

    @Override
    public boolean b1() {
        return synced;
    }

    @Override
    public String x2() {
        return firestoreId;
    }

    @Override
    public void n7(String firestoreId) {
        this.firestoreId = firestoreId;
    }

    @Override
    public String l5() {
        return localId;
    }

    @Override
    public void w3(String localId) {
        this.localId = localId;
    }

    @Override
    public long l() {
        return timestamp;
    }

    @Override
    public void k(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void o1(boolean synced) {
        this.synced = synced;
    }
}
