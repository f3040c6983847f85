// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.Tag.
package io.realm;


import app.clinic3.*;

public interface app_clinic3_TagRealmProxyInterface {
    void realmSet$name(String name);
    void realmSet$recordId(long recordId);
    long realmGet$recordId();
    String realmGet$name();
    void realmSet$usageCount(int usageCount);
    int realmGet$usageCount();
}
