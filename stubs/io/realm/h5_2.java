// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.MessageTemplate.
package io.realm;


import app.clinic3.*;

public interface h5_2 {
    void a5(String header);
    String m1();
    void x3(String text);
    String t2();
    void a(long id);
    long b();
}
