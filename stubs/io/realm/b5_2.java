// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.VisitRecord2.
package io.realm;


import app.clinic3.*;

public interface b5_2 {
    boolean I6();
    String O2();
    void T4(String remarks);
    void U5(boolean urgent);
    void Z6(Consultant consultant);
    void a(long rowId);
    long b();
    void c(SyncMetadata audit);
    SyncMetadata d();
    Patient g();
    void h(Patient patient);
    boolean k4();
    void l6(boolean reviewed);
    void m(Visit visit);
    Visit n();
    Consultant p8();
}
