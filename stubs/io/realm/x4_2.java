// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.ConsultationTemplate.
package io.realm;

import io.realm.RealmList;

import app.clinic3.*;

public interface x4_2 {
    RealmList D();
    void M(RealmList prescriptions);
    void P(RealmList diagnoses);
    void a(long rowId);
    long b();
    void c(SyncMetadata audit);
    SyncMetadata d();
    void e(long createdOn);
    RealmList e0();
    long f();
    void k(long updatedOn);
    long l();
    void o(boolean archived);
    boolean r();
    String v();
    void z(String templateName);
}
