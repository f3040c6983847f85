// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.InvestigationTemplate.
package io.realm;

import io.realm.RealmList;

import app.clinic3.*;

public interface app_clinic3_InvestigationTemplateRealmProxyInterface {
    void realmSet$investigations(RealmList investigations);
    RealmList realmGet$investigations();
    void realmSet$rowId(long rowId);
    long realmGet$rowId();
    void realmSet$audit(SyncMetadata audit);
    SyncMetadata realmGet$audit();
    void realmSet$createdOn(long createdOn);
    long realmGet$createdOn();
    void realmSet$updatedOn(long updatedOn);
    long realmGet$updatedOn();
    void realmSet$archived(boolean archived);
    boolean realmGet$archived();
    String realmGet$templateName();
    void realmSet$templateName(String templateName);
}
