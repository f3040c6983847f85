// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.InvestigationTemplate.
package io.realm;

import io.realm.RealmList;

import app.clinic3.*;

public interface z2_2 {
    void G(RealmList investigations);
    RealmList K();
    void a(long rowId);
    long b();
    void c(SyncMetadata audit);
    SyncMetadata d();
    void e(long createdOn);
    long f();
    void k(long updatedOn);
    long l();
    void o(boolean archived);
    boolean r();
    String v();
    void z(String templateName);
}
