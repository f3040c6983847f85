// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.Item.
package io.realm;


import app.clinic3.*;

public interface app_clinic3_ItemRealmProxyInterface {
    void realmSet$timestamp(long timestamp);
    long realmGet$timestamp();
    String realmGet$label();
    void realmSet$label(String label);
}
