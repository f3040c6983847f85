// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.PrescriptionRef.
package io.realm;


import app.clinic3.*;

public interface v4_2 {
    PrescriptionItem E6();
    void E8(PrescriptionItem prescription);
    void a(long rowId);
    long b();
}
