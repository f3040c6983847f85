// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.PharmaCompany.
package io.realm;


import app.clinic3.*;

public interface r4_2 {
    String C1();
    void a(long id);
    long b();
    void w9(String companyName);
}
