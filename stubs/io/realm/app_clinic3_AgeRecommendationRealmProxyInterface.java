// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.AgeRecommendation.
package io.realm;


import app.clinic3.*;

public interface app_clinic3_AgeRecommendationRealmProxyInterface {
    void realmSet$recommendedDaysMin(int recommendedDaysMin);
    void realmSet$recommendedDaysMax(int recommendedDaysMax);
    void realmSet$id(long id);
    long realmGet$id();
    String realmGet$recommendedAgeInString();
    void realmSet$recommendedAgeInString(String recommendedAgeInString);
    int realmGet$recommendedDaysMin();
    int realmGet$recommendedDaysMax();
}
