// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.CalendarEvent.
package io.realm;


import app.clinic3.*;

public interface d2_2 {
    void a(long id);
    long b();
    String E();
    int H5();
    boolean I();
    void I0(int minutesFromMidnight);
    AppointmentReminder K5();
    void Q4(int eventDate);
    void S(ServiceCharge appointment);
    AppointmentReminder U3();
    void W6(String eventType);
    Clinic X5();
    PatientAge Z7();
    void Z8(AppointmentReminder appointment);
    void c(SyncMetadata syncMetadata);
    SyncMetadata d();
    void d0(boolean deleted);
    int d8();
    void f6(int durationInMinutes);
    Patient g();
    void h(Patient appointment);
    int h5();
    AppointmentReminder j8();
    ServiceCharge n0();
    void o0(String note);
    void q8(Clinic clinic);
    String u1();
    void u8(PatientAge location);
    void x5(AppointmentReminder startTime);
    void y4(AppointmentReminder reminderTime);
}
