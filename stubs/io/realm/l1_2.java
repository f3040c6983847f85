// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.AdviceTemplate.
package io.realm;

import io.realm.RealmList;

import app.clinic3.*;

public interface l1_2 {
    void a(long id);
    long b();
    RealmList<Counter> A5();
    void J5(RealmList<Counter> adviceList);
    boolean r();
    void o(boolean archived);
    void z(String title);
    String v();
    long f();
    void e(long createdOn);
    SyncMetadata d();
    void c(SyncMetadata lastUpdate);
    long l();
    void k(long updatedOn);
}
