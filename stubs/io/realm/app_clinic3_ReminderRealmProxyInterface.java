// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.Reminder.
package io.realm;


import app.clinic3.*;

public interface app_clinic3_ReminderRealmProxyInterface {
    void realmSet$id(long id);
    long realmGet$id();
    boolean realmGet$confirmed();
    void realmSet$enabled(boolean enabled);
    boolean realmGet$enabled();
    void realmSet$priority(int priority);
    int realmGet$priority();
    void realmSet$confirmed(boolean confirmed);
    void realmSet$schedule(Document schedule);
    Document realmGet$schedule();
}
