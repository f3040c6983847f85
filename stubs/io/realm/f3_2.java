// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.NamedEntry.
package io.realm;


import app.clinic3.*;

public interface f3_2 {
    void a(long id);
    long b();
    void t5(String label);
    String L4();
}
