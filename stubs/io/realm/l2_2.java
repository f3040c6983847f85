// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.SyncState.
package io.realm;


import app.clinic3.*;

public interface l2_2 {
    void a(long id);
    long b();
    String P8();
    void C6(final String collectionName);
    long F6();
    void Z4(long lastSyncTime);
}
