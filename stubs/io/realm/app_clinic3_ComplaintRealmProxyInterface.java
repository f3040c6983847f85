// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.Complaint.
package io.realm;


import app.clinic3.*;

public interface app_clinic3_ComplaintRealmProxyInterface {
    String realmGet$complaintText();
    void realmSet$recordId(long recordId);
    long realmGet$recordId();
    void realmSet$count(int count);
    int realmGet$count();
    void realmSet$complaintText(String complaintText);
}
