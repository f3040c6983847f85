// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.AppointmentGroup.
package io.realm;

import io.realm.RealmList;

import app.clinic3.*;

public interface app_clinic3_AppointmentGroupRealmProxyInterface {
    void realmSet$id(long id);
    long realmGet$id();
    RealmList realmGet$appointments();
    void realmSet$appointments(RealmList appointments);
}
