// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.LevelEntry.
package io.realm;


import app.clinic3.*;

public interface app_clinic3_LevelEntryRealmProxyInterface {
    void realmSet$id(long id);
    long realmGet$id();
    void realmSet$text(String text);
    String realmGet$text();
    void realmSet$level(int level);
    int realmGet$level();
}
