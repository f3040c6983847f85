// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.FitnessCertificate.
package io.realm;


import app.clinic3.*;

public interface app_clinic3_FitnessCertificateRealmProxyInterface {
    void realmSet$version(long version);
    Patient realmGet$patient();
    void realmSet$patient(Patient patient);
    Visit realmGet$patientVisit();
    void realmSet$patientVisit(Visit patientVisit);
    SyncMetadata realmGet$syncMetadata();
    void realmSet$syncMetadata(SyncMetadata syncMetadata);
    String realmGet$fitnessCertificateJSON();
    void realmSet$fitnessCertificateJSON(String fitnessCertificateJSON);
    void realmSet$createdOn(long createdOn);
    long realmGet$createdOn();
    long realmGet$version();
}
