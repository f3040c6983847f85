// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.AdviceTemplate.
package io.realm;

import io.realm.RealmList;

import app.clinic3.*;

public interface app_clinic3_AdviceTemplateRealmProxyInterface {
    void realmSet$id(long id);
    long realmGet$id();
    RealmList<Counter> realmGet$adviceList();
    void realmSet$adviceList(RealmList<Counter> adviceList);
    boolean realmGet$archived();
    void realmSet$archived(boolean archived);
    void realmSet$title(String title);
    String realmGet$title();
    long realmGet$createdOn();
    void realmSet$createdOn(long createdOn);
    SyncMetadata realmGet$lastUpdate();
    void realmSet$lastUpdate(SyncMetadata lastUpdate);
    long realmGet$updatedOn();
    void realmSet$updatedOn(long updatedOn);
}
