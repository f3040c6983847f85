// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.Symptom.
package io.realm;


import app.clinic3.*;

public interface r5_2 {
    double C();
    String Z();
    void a(long recordId);
    long b();
    void h0(String durationUnit);
    Complaint k3();
    void n8(Complaint complaint);
    void r4(double duration);
}
