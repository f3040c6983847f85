// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.Visit.
package io.realm;

import io.realm.RealmList;

import app.clinic3.*;

/**
 * Declares the accessors of the Visit proxy; every list field here is a raw RealmList, where
 * Realm's generated interface gives each list its element type.
 */
public interface app_clinic3_VisitRealmProxyInterface {
    String realmGet$visitType();
    void realmSet$visitType(String visitType);
    long realmGet$syncedAt();
    void realmSet$syncedAt(final long syncedAt);
    SyncMetadata realmGet$syncMetadata();
    void realmSet$syncMetadata(SyncMetadata syncMetadata);
    int realmGet$visitDate();
    void realmSet$id(long id);
    long realmGet$id();
    int realmGet$visitTime();
    RealmList realmGet$vitals();
    void realmSet$visitDate(int visitDate);
    int realmGet$followUpDate();
    void realmSet$followUpDate(int followUpDate);
    String realmGet$internalNotes();
    void realmSet$internalNotes(String internalNotes);
    FitnessCertificate realmGet$payment();
    String realmGet$followUpNote();
    RealmList realmGet$investigations();
    long realmGet$clinicId();
    void realmSet$clinicId(long clinicId);
    void realmSet$visitAdvice(RealmList visitAdvice);
    void realmSet$followUpNote(String followUpNote);
    MedicalCertificate realmGet$referral();
    void realmSet$investigations(RealmList investigations);
    RealmList realmGet$visitAdvice();
    void realmSet$investigationNote(String investigationNote);
    long realmGet$createdOn();
    void realmSet$createdOn(long createdOn);
    void realmSet$complaints(RealmList complaints);
    RealmList realmGet$complaints();
    void realmSet$diagnoses(RealmList diagnoses);
    void realmSet$referral(MedicalCertificate referral);
    void realmSet$clinicalFindings(RealmList clinicalFindings);
    RealmList realmGet$clinicalFindings();
    void realmSet$scheduledAt(AppointmentReminder scheduledAt);
    void realmSet$vitals(RealmList vitals);
    void realmSet$visitTime(int visitTime);
    AppointmentReminder realmGet$scheduledAt();
    RealmList realmGet$prescriptions();
    void realmSet$prescriptions(RealmList prescriptions);
    void realmSet$payment(FitnessCertificate payment);
    ReferralLetter realmGet$referralLetter();
    RealmList realmGet$diagnoses();
    String realmGet$investigationNote();
    void realmSet$referralLetter(ReferralLetter referralLetter);
}
