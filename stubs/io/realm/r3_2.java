// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.Document.
package io.realm;

import io.realm.RealmList;

import app.clinic3.*;

public interface r3_2 {
    String E3();
    boolean I();
    void L(String title);
    String M3();
    void N2(String googleResourceId);
    void P1(String documentType);
    void U4(String notes);
    void V0(int createdDate);
    String V8();
    String X7();
    void a(long remoteId);
    void a4(long fileSize);
    long b();
    void c(SyncMetadata audit);
    String c8();
    SyncMetadata d();
    void d0(boolean deleted);
    void e(long createdOn);
    long e1();
    long f();
    String f0();
    Patient g();
    void g2(String viaStaffUploadPath);
    void g7(String fileType);
    String g9();
    void h(Patient patient);
    String i6();
    String l8();
    void n5(String thumbGoogleResourceId);
    void o2(String fileName);
    void u2(String viaStaffEmailId);
    int u5();
    void v3(String thumbnailId);
    RealmList w5();
    void x4(RealmList tags);
    void x7(String contentId);
    String y9();
    String z1();
}
