// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.NameRecord.
package io.realm;


import app.clinic3.*;

public interface app_clinic3_NameRecordRealmProxyInterface {
    void realmSet$id(long id);
    long realmGet$id();
    void realmSet$name(String name);
    String realmGet$name();
}
