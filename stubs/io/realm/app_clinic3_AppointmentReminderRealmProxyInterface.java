// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.AppointmentReminder.
package io.realm;


import app.clinic3.*;

public interface app_clinic3_AppointmentReminderRealmProxyInterface {
    void realmSet$offsetMinutes(int minutes);
    int realmGet$offsetMinutes();
    void realmSet$reminderDays(int days);
    int realmGet$reminderDays();
    void realmSet$followUp(Visit visit);
    Visit realmGet$followUp();
    void realmSet$template(MessageTemplate patient);
    MessageTemplate realmGet$template();
    void realmSet$id(long id);
    long realmGet$id();
    void realmSet$sent(boolean sent);
    boolean realmGet$sent();
    void realmSet$timestamp(long timestamp);
    long realmGet$timestamp();
    void realmSet$message(String message);
    String realmGet$message();
    void realmSet$patient(Patient patient);
    Patient realmGet$patient();
}
