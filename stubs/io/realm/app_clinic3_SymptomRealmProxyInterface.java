// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.Symptom.
package io.realm;


import app.clinic3.*;

public interface app_clinic3_SymptomRealmProxyInterface {
    double realmGet$duration();
    String realmGet$durationUnit();
    void realmSet$recordId(long recordId);
    long realmGet$recordId();
    void realmSet$durationUnit(String durationUnit);
    Complaint realmGet$complaint();
    void realmSet$complaint(Complaint complaint);
    void realmSet$duration(double duration);
}
