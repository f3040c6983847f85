// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.Consultant.
package io.realm;


import app.clinic3.*;

public interface z4_2 {
    boolean E1();
    void R0(String email);
    void U6(String consultantName);
    void a(long rowId);
    long b();
    String b8();
    void l2(String phone);
    String q3();
    void r5(boolean active);
    String r9();
}
