// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.Counter.
package io.realm;


import app.clinic3.*;

public interface p5_2 {
    void R8(String label);
    void a(long recordId);
    long b();
    void i(int count);
    int j();
    String y7();
}
