// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.VitalThreshold.
package io.realm;


import app.clinic3.*;

public interface app_clinic3_VitalThresholdRealmProxyInterface {
    void realmSet$minThreshold(double minThreshold);
    String realmGet$paramUnit();
    void realmSet$recordId(long recordId);
    long realmGet$recordId();
    void realmSet$order(int order);
    int realmGet$order();
    double realmGet$minThreshold();
    void realmSet$maxThreshold(double maxThreshold);
    double realmGet$maxThreshold();
    void realmSet$paramName(String paramName);
    String realmGet$paramName();
    void realmSet$paramUnit(String paramUnit);
}
