// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.PrescriptionItem.
package io.realm;

import io.realm.RealmList;

import app.clinic3.*;

public interface t4_2 {
    String C();
    void G3(boolean doNotPrintOnPrescription);
    void I7(String evening);
    void J6(String quantity);
    void N(Medicine medicine);
    void N4(String duration);
    void V1(String morning);
    String V4();
    String Z();
    boolean Z2();
    String f4();
    boolean f8();
    void h0(String durationUnit);
    void i2(String afternoon);
    RealmList o4();
    Medicine p0();
    void p5(String unit);
    void p7(String night);
    String q2();
    String q7();
    void r1(boolean highlightPrescription);
    String t1();
    void x6(RealmList specialConditions);
    String y3();
    void a(long id);
    long b();
}
