// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.PharmaCompany.
package io.realm;


import app.clinic3.*;

public interface app_clinic3_PharmaCompanyRealmProxyInterface {
    String realmGet$companyName();
    void realmSet$id(long id);
    long realmGet$id();
    void realmSet$companyName(String companyName);
}
