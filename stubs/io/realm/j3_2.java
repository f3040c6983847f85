// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.RateRecord.
package io.realm;


import app.clinic3.*;

public interface j3_2 {
    void N(Medicine medicine);
    Medicine p0();
    void i7(double rate);
    double s0();
    void p(int level);
    int q();
    void c9(int count);
    int E5();
}
