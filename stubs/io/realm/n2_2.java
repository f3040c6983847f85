// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.SyncMetadata.
package io.realm;


import app.clinic3.*;

public interface n2_2 {
    boolean b1();
    String x2();
    void n7(String firestoreId);
    String l5();
    void w3(String localId);
    long l();
    void k(long timestamp);
    void o1(boolean synced);
}
