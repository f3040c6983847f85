// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.LevelEntry.
package io.realm;


import app.clinic3.*;

public interface n1_2 {
    void a(long id);
    long b();
    void s6(String text);
    String c4();
    void p(int level);
    int q();
}
