// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.Immunization.
package io.realm;


import app.clinic3.*;

public interface v2_2 {
    String A8();
    void a(long rowId);
    long b();
    void g0(AgeRecommendation ageRange);
    AgeRecommendation i0();
    void t8(String immunizationText);
}
