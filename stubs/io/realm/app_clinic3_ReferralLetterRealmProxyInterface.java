// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.ReferralLetter.
package io.realm;


import app.clinic3.*;

public interface app_clinic3_ReferralLetterRealmProxyInterface {
    boolean realmGet$reviewed();
    String realmGet$remarks();
    void realmSet$remarks(String remarks);
    void realmSet$urgent(boolean urgent);
    void realmSet$consultant(Consultant consultant);
    void realmSet$rowId(long rowId);
    long realmGet$rowId();
    void realmSet$audit(SyncMetadata audit);
    SyncMetadata realmGet$audit();
    Patient realmGet$patient();
    void realmSet$patient(Patient patient);
    boolean realmGet$urgent();
    void realmSet$reviewed(boolean reviewed);
    void realmSet$visit(Visit visit);
    Visit realmGet$visit();
    Consultant realmGet$consultant();
}
