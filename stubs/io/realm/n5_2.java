// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.Item.
package io.realm;


import app.clinic3.*;

public interface n5_2 {
    void a(long timestamp);
    long b();
    String h6();
    void r2(String label);
}
