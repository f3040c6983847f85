// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.Visit.
package io.realm;

import io.realm.RealmList;

import app.clinic3.*;

public interface j4_2 {
    String O0();
    void F7(String visitType);
    long l();
    void k(final long syncedAt);
    SyncMetadata d();
    void c(SyncMetadata syncMetadata);
    int I5();
    void a(long id);
    long b();
    int O6();
    RealmList Y5();
    void Y3(int visitDate);
    int Y6();
    void H1(int followUpDate);
    String G4();
    void V3(String internalNotes);
    FitnessCertificate Q6();
    String f2();
    RealmList K();
    long L2();
    void F5(long clinicId);
    void B0(RealmList visitAdvice);
    void R5(String followUpNote);
    MedicalCertificate J8();
    void G(RealmList investigations);
    RealmList o7();
    void G7(String investigationNote);
    long f();
    void e(long createdOn);
    void n4(RealmList complaints);
    RealmList I3();
    void P(RealmList diagnoses);
    void K4(MedicalCertificate referral);
    void v4(RealmList clinicalFindings);
    RealmList z7();
    void j0(AppointmentReminder scheduledAt);
    void i5(RealmList vitals);
    void A0(int visitTime);
    AppointmentReminder m0();
    RealmList e0();
    void M(RealmList prescriptions);
    void v1(FitnessCertificate payment);
    VisitRecord2 M6();
    RealmList D();
    String J0();
    void H3(VisitRecord2 patient);
}
