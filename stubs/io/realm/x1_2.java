// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.Complaint.
package io.realm;


import app.clinic3.*;

public interface x1_2 {
    String E4();
    void a(long recordId);
    long b();
    void p(int count);
    int q();
    void q6(String complaintText);
}
