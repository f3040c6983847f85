// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.Category.
package io.realm;


import app.clinic3.*;

public interface h2_2 {
    void X8(String title);
    void a(long id);
    long b();
    String v5();
}
