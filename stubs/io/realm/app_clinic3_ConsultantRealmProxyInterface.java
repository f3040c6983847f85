// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.Consultant.
package io.realm;


import app.clinic3.*;

public interface app_clinic3_ConsultantRealmProxyInterface {
    boolean realmGet$active();
    void realmSet$email(String email);
    void realmSet$consultantName(String consultantName);
    void realmSet$rowId(long rowId);
    long realmGet$rowId();
    String realmGet$phone();
    void realmSet$phone(String phone);
    String realmGet$consultantName();
    void realmSet$active(boolean active);
    String realmGet$email();
}
