// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.ImmunizationRecord.
package io.realm;


import app.clinic3.*;

public interface t2_2 {
    void A7(String extraNote);
    void B8(int dateGiven);
    void K0(Immunization immunization);
    int Q7();
    void a(long rowId);
    long b();
    Patient g();
    void g0(AgeRecommendation ageRange);
    void h(Patient patient);
    AgeRecommendation i0();
    Immunization r7();
    String x9();
}
