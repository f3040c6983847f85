// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.NameRecord.
package io.realm;


import app.clinic3.*;

public interface d3_2 {
    void a(long id);
    long b();
    void b3(String name);
    String F4();
}
