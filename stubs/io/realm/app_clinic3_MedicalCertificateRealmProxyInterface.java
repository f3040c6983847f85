// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.MedicalCertificate.
package io.realm;


import app.clinic3.*;

public interface app_clinic3_MedicalCertificateRealmProxyInterface {
    String realmGet$dataJson();
    void realmSet$dataJson(String dataJson);
    void realmSet$rowId(long rowId);
    long realmGet$rowId();
    void realmSet$audit(SyncMetadata audit);
    SyncMetadata realmGet$audit();
    void realmSet$createdOn(long createdOn);
    long realmGet$createdOn();
    Patient realmGet$patient();
    void realmSet$patient(Patient patient);
    void realmSet$visit(Visit visit);
    Visit realmGet$visit();
}
