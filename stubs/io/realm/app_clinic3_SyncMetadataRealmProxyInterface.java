// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.SyncMetadata.
package io.realm;


import app.clinic3.*;

public interface app_clinic3_SyncMetadataRealmProxyInterface {
    boolean realmGet$synced();
    String realmGet$firestoreId();
    void realmSet$firestoreId(String firestoreId);
    String realmGet$localId();
    void realmSet$localId(String localId);
    long realmGet$timestamp();
    void realmSet$timestamp(long timestamp);
    void realmSet$synced(boolean synced);
}
