// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.Receipt2.
package io.realm;


import app.clinic3.*;

public interface p4_2 {
    long k7();
    long b();
    void a(long id);
    void r6(String receiptNumber);
    int l4();
    int h7();
    int t9();
    int B4();
    String L1();
    String s4();
    void L6(int treatmentGivenToDate);
    void k9(int treatmentGivenOnDate);
    void K2(int treatmentGivenFromDate);
    void G5(int receiptDate);
    void P7(String guardianName);
    String s3();
    void p2(String paymentInfoJSON);
    void g3(long numericReceiptNumber);
}
