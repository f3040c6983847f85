// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.SyncState.
package io.realm;


import app.clinic3.*;

public interface app_clinic3_SyncStateRealmProxyInterface {
    void realmSet$id(long id);
    long realmGet$id();
    String realmGet$collectionName();
    void realmSet$collectionName(final String collectionName);
    long realmGet$lastSyncTime();
    void realmSet$lastSyncTime(long lastSyncTime);
}
