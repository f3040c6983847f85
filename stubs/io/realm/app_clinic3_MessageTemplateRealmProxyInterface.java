// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.MessageTemplate.
package io.realm;


import app.clinic3.*;

public interface app_clinic3_MessageTemplateRealmProxyInterface {
    void realmSet$header(String header);
    String realmGet$header();
    void realmSet$text(String text);
    String realmGet$text();
    void realmSet$id(long id);
    long realmGet$id();
}
