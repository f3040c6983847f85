// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.ServiceCharge2.
package io.realm;


import app.clinic3.*;

public interface n4_2 {
    long S0();
    void G8(long usageDateTime);
    ServiceCharge n0();
    void S(ServiceCharge service);
    double s2();
    void f1(double applicableCharges);
}
