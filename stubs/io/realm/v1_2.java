// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.Tally.
package io.realm;


import app.clinic3.*;

public interface v1_2 {
    void L3(String label);
    String X3();
    void a(long recordId);
    long b();
    void i(int count);
    int j();
}
