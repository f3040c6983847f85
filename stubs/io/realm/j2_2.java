// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.AppointmentGroup.
package io.realm;

import io.realm.RealmList;

import app.clinic3.*;

public interface j2_2 {
    void a(long id);
    long b();
    RealmList m5();
    void L7(RealmList appointments);
}
