// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.Tag.
package io.realm;


import app.clinic3.*;

public interface t3_2 {
    void L(String name);
    void a(long recordId);
    long b();
    String f0();
    void p(int usageCount);
    int q();
}
