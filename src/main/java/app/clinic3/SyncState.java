package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.l2_2;

import in.lanbemex.android.firebase.FirestoreManager;

import proxy.Initializable;

/**
 * Realm model recording the last sync time for one collection.
 */
@io.realm.annotations.RealmClass(name = "FirebaseSyncMaster")
public class SyncState extends RealmObject implements l2_2 {
    @PrimaryKey
    public long id;
    public String collectionName;
    public long lastSyncTime;

    public SyncState() {
        if (this instanceof Initializable) {
            ((Initializable) this).initialize();
        }
        // Set after initialize() so a new record starts at 0.
        Z4(0L);
    }

    @Override
    public void a(long id) {
        this.id = id;
    }

    @Override
    public long b() {
        return id;
    }

    @Override
    public String P8() {
        return collectionName;
    }

    @Override
    public void C6(final String collectionName) {
        this.collectionName = collectionName;
    }

    @Override
    public long F6() {
        return lastSyncTime;
    }

    @Override
    public void Z4(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public long getLastSyncTime() {
        return F6();
    }

    public void setLastSyncTime(long lastSyncTime) {
        Z4(lastSyncTime);
    }

    public void setCollection(FirestoreManager.FirestoreCollection collection) {
        // Stores the collection's name string rather than the enum constant itself.
        C6(collection.getCollectionName());
    }
}
