// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.AgeRecommendation.
package io.realm;


import app.clinic3.*;

public interface r2_2 {
    void H8(int recommendedDaysMin);
    void Y7(int recommendedDaysMax);
    void a(long id);
    long b();
    String o9();
    void t3(String recommendedAgeInString);
    int N3();
    int d3();
}
