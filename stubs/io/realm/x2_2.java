// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.InvestigationEntry.
package io.realm;


import app.clinic3.*;

public interface x2_2 {
    void a(long rowId);
    long b();
    void g5(String name);
    void i(int count);
    int j();
    String m4();
}
