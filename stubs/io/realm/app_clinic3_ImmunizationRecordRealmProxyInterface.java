// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.ImmunizationRecord.
package io.realm;


import app.clinic3.*;

public interface app_clinic3_ImmunizationRecordRealmProxyInterface {
    void realmSet$extraNote(String extraNote);
    void realmSet$dateGiven(int dateGiven);
    void realmSet$immunization(Immunization immunization);
    int realmGet$dateGiven();
    void realmSet$rowId(long rowId);
    long realmGet$rowId();
    Patient realmGet$patient();
    void realmSet$ageRange(AgeRecommendation ageRange);
    void realmSet$patient(Patient patient);
    AgeRecommendation realmGet$ageRange();
    Immunization realmGet$immunization();
    String realmGet$extraNote();
}
