// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.ReferenceCode.
package io.realm;


import app.clinic3.*;

public interface d4_2 {
    void a(long id);
    long b();
    void c0(boolean active);
    String q0();
    void T(String code);
    String q5();
    void w0(String name);
    boolean H();
    int w1();
    void w6(int sortOrder);
}
