// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.Folder.
package io.realm;

import io.realm.RealmList;

import app.clinic3.*;

public interface v3_2 {
    void M0(RealmList documents);
    RealmList T1();
    void a(long recordId);
    long b();
    void e(long createdOn);
    long f();
    Patient g();
    void h(Patient patient);
}
