// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.VitalSign.
package io.realm;


import app.clinic3.*;

public interface app_clinic3_VitalSignRealmProxyInterface {
    double realmGet$value();
    long realmGet$id();
    void realmSet$id(long id);
    void realmSet$value(double value);
    VitalThreshold realmGet$parameter();
    Visit realmGet$visit();
    void realmSet$visit(Visit visit);
    void realmSet$parameter(VitalThreshold parameter);
}
