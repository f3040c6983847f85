// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.Category.
package io.realm;


import app.clinic3.*;

public interface app_clinic3_CategoryRealmProxyInterface {
    void realmSet$title(String title);
    void realmSet$id(long id);
    long realmGet$id();
    String realmGet$title();
}
