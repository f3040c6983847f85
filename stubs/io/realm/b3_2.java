// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.MedicalCertificate.
package io.realm;


import app.clinic3.*;

public interface b3_2 {
    String E7();
    void P2(String dataJson);
    void a(long rowId);
    long b();
    void c(SyncMetadata audit);
    SyncMetadata d();
    void e(long createdOn);
    long f();
    Patient g();
    void h(Patient patient);
    void m(Visit visit);
    Visit n();
}
