// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.VitalThreshold.
package io.realm;


import app.clinic3.*;

public interface t5_2 {
    void N0(double minThreshold);
    String W2();
    void a(long recordId);
    long b();
    void i(int order);
    int j();
    double j5();
    void q9(double maxThreshold);
    double r8();
    void t6(String paramName);
    String v0();
    void z6(String paramUnit);
}
