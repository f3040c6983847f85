/*
 * Realm model that records, per Firestore collection name, the last sync time as a long, keyed by
 * a primary-key id. setCollection copies the collection's name string out of a
 * FirestoreManager.FirestoreCollection, and the time is read and written through plain getters and
 * setters.
 */
package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.app_clinic3_SyncStateRealmProxyInterface;

import in.lanbemex.android.firebase.FirestoreManager;

import io.realm.internal.RealmObjectProxy;

@io.realm.annotations.RealmClass(name = "FirebaseSyncMaster")
public class SyncState extends RealmObject implements app_clinic3_SyncStateRealmProxyInterface {
    @PrimaryKey
    public long id;
    public String collectionName;
    public long lastSyncTime;

    public SyncState() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Every new instance starts with lastSyncTime 0, set through the accessor after the
        // context injection.
        realmSet$lastSyncTime(0L);
    }

    @Override
    public void realmSet$id(long id) {
        this.id = id;
    }

    @Override
    public long realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$collectionName() {
        return collectionName;
    }

    @Override
    public void realmSet$collectionName(final String collectionName) {
        this.collectionName = collectionName;
    }

    @Override
    public long realmGet$lastSyncTime() {
        return lastSyncTime;
    }

    @Override
    public void realmSet$lastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public long getLastSyncTime() {
        return realmGet$lastSyncTime();
    }

    public void setLastSyncTime(long lastSyncTime) {
        realmSet$lastSyncTime(lastSyncTime);
    }

    /**
     * Only the name string is kept, so the collection object itself cannot be recovered from here.
     */
    public void setCollection(FirestoreManager.FirestoreCollection collection) {
        realmSet$collectionName(collection.getCollectionName());
    }
}
