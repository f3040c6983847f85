// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.RateRecord.
package io.realm;


import app.clinic3.*;

public interface app_clinic3_RateRecordRealmProxyInterface {
    void realmSet$parent(Medicine medicine);
    Medicine realmGet$parent();
    void realmSet$rate(double rate);
    double realmGet$rate();
    void realmSet$level(int level);
    int realmGet$level();
    void realmSet$count(int count);
    int realmGet$count();
}
