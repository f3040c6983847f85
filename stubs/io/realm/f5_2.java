// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.AppointmentReminder.
package io.realm;


import app.clinic3.*;

public interface f5_2 {
    void H4(int minutes);
    int n1();
    void f9(int days);
    int y2();
    void m(Visit visit);
    Visit n();
    void M1(MessageTemplate patient);
    MessageTemplate G0();
    void a(long id);
    long b();
    void i9(boolean sent);
    boolean W5();
    void V6(long timestamp);
    long e9();
    void u9(String message);
    String o3();
    void h(Patient patient);
    Patient g();
}
