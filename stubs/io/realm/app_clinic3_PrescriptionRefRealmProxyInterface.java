// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.PrescriptionRef.
package io.realm;


import app.clinic3.*;

public interface app_clinic3_PrescriptionRefRealmProxyInterface {
    PrescriptionItem realmGet$prescription();
    void realmSet$prescription(PrescriptionItem prescription);
    void realmSet$rowId(long rowId);
    long realmGet$rowId();
}
