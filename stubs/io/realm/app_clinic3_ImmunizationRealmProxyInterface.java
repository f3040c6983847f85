// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.Immunization.
package io.realm;


import app.clinic3.*;

public interface app_clinic3_ImmunizationRealmProxyInterface {
    String realmGet$immunizationText();
    void realmSet$rowId(long rowId);
    long realmGet$rowId();
    void realmSet$ageRange(AgeRecommendation ageRange);
    AgeRecommendation realmGet$ageRange();
    void realmSet$immunizationText(String immunizationText);
}
