// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.ConsultationTemplate.
package io.realm;

import io.realm.RealmList;

import app.clinic3.*;

public interface app_clinic3_ConsultationTemplateRealmProxyInterface {
    RealmList realmGet$diagnoses();
    void realmSet$prescriptions(RealmList prescriptions);
    void realmSet$diagnoses(RealmList diagnoses);
    void realmSet$rowId(long rowId);
    long realmGet$rowId();
    void realmSet$audit(SyncMetadata audit);
    SyncMetadata realmGet$audit();
    void realmSet$createdOn(long createdOn);
    RealmList realmGet$prescriptions();
    long realmGet$createdOn();
    void realmSet$updatedOn(long updatedOn);
    long realmGet$updatedOn();
    void realmSet$archived(boolean archived);
    boolean realmGet$archived();
    String realmGet$templateName();
    void realmSet$templateName(String templateName);
}
