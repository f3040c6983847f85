// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.VitalSign.
package io.realm;


import app.clinic3.*;

public interface l4_2 {
    double P4();
    long t4();
    void l7(long id);
    void c7(double value);
    VitalThreshold D4();
    Visit P0();
    void g6(Visit visit);
    void C5(VitalThreshold parameter);
}
