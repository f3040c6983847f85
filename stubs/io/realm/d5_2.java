// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.Reminder.
package io.realm;


import app.clinic3.*;

public interface d5_2 {
    void a(long id);
    long b();
    boolean D8();
    void c0(boolean enabled);
    boolean H();
    void A3(int priority);
    int J3();
    void C8(boolean confirmed);
    void C4(Document schedule);
    Document H7();
}
