// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.InvestigationEntry.
package io.realm;


import app.clinic3.*;

public interface app_clinic3_InvestigationEntryRealmProxyInterface {
    void realmSet$rowId(long rowId);
    long realmGet$rowId();
    void realmSet$name(String name);
    void realmSet$count(int count);
    int realmGet$count();
    String realmGet$name();
}
