// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.ReferenceCode.
package io.realm;


import app.clinic3.*;

public interface app_clinic3_ReferenceCodeRealmProxyInterface {
    void realmSet$id(long id);
    long realmGet$id();
    void realmSet$active(boolean active);
    String realmGet$code();
    void realmSet$code(String code);
    String realmGet$name();
    void realmSet$name(String name);
    boolean realmGet$active();
    int realmGet$sortOrder();
    void realmSet$sortOrder(int sortOrder);
}
