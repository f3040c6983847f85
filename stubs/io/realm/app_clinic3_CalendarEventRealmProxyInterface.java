// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.CalendarEvent.
package io.realm;


import app.clinic3.*;

/**
 * Declares a realmGet$/realmSet$ pair for each of fifteen fields; as an interface it holds no
 * values, which live in whatever class implements it.
 */
public interface app_clinic3_CalendarEventRealmProxyInterface {
    void realmSet$id(long id);
    long realmGet$id();
    String realmGet$note();
    int realmGet$durationInMinutes();
    boolean realmGet$deleted();
    void realmSet$minutesFromMidnight(int minutesFromMidnight);
    AppointmentReminder realmGet$reminderTime();
    void realmSet$eventDate(int eventDate);
    void realmSet$service(ServiceCharge appointment);
    AppointmentReminder realmGet$startTime();
    void realmSet$eventType(String eventType);
    Clinic realmGet$clinic();
    PatientAge realmGet$location();
    void realmSet$endTime(AppointmentReminder appointment);
    void realmSet$syncMetadata(SyncMetadata syncMetadata);
    SyncMetadata realmGet$syncMetadata();
    void realmSet$deleted(boolean deleted);
    int realmGet$minutesFromMidnight();
    void realmSet$durationInMinutes(int durationInMinutes);
    Patient realmGet$appointment();
    void realmSet$appointment(Patient appointment);
    int realmGet$eventDate();
    AppointmentReminder realmGet$endTime();
    ServiceCharge realmGet$service();
    void realmSet$note(String note);
    void realmSet$clinic(Clinic clinic);
    String realmGet$eventType();
    void realmSet$location(PatientAge location);
    void realmSet$startTime(AppointmentReminder startTime);
    void realmSet$reminderTime(AppointmentReminder reminderTime);
}
