// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.FitnessCertificate.
package io.realm;


import app.clinic3.*;

public interface p2_2 {
    void a(long version);
    Patient g();
    void h(Patient patient);
    Visit n();
    void m(Visit patientVisit);
    SyncMetadata d();
    void c(SyncMetadata syncMetadata);
    String m8();
    void j6(String fitnessCertificateJSON);
    void e(long createdOn);
    long f();
    long b();
}
