// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.ServiceCharge2.
package io.realm;


import app.clinic3.*;

public interface app_clinic3_ServiceCharge2RealmProxyInterface {
    long realmGet$usageDateTime();
    void realmSet$usageDateTime(long usageDateTime);
    ServiceCharge realmGet$service();
    void realmSet$service(ServiceCharge service);
    double realmGet$applicableCharges();
    void realmSet$applicableCharges(double applicableCharges);
}
