// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.Folder.
package io.realm;

import io.realm.RealmList;

import app.clinic3.*;

public interface app_clinic3_FolderRealmProxyInterface {
    void realmSet$documents(RealmList documents);
    RealmList realmGet$documents();
    void realmSet$recordId(long recordId);
    long realmGet$recordId();
    void realmSet$createdOn(long createdOn);
    long realmGet$createdOn();
    Patient realmGet$patient();
    void realmSet$patient(Patient patient);
}
