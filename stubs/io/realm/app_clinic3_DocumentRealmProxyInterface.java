// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM: the accessor interface Realm's annotation processor generates for app.clinic3.Document.
package io.realm;

import io.realm.RealmList;

import app.clinic3.*;

public interface app_clinic3_DocumentRealmProxyInterface {
    String realmGet$notes();
    boolean realmGet$deleted();
    void realmSet$title(String title);
    String realmGet$fileName();
    void realmSet$googleResourceId(String googleResourceId);
    void realmSet$documentType(String documentType);
    void realmSet$notes(String notes);
    void realmSet$createdDate(int createdDate);
    String realmGet$thumbnailId();
    String realmGet$contentId();
    void realmSet$remoteId(long remoteId);
    void realmSet$fileSize(long fileSize);
    long realmGet$remoteId();
    void realmSet$audit(SyncMetadata audit);
    String realmGet$documentType();
    SyncMetadata realmGet$audit();
    void realmSet$deleted(boolean deleted);
    void realmSet$createdOn(long createdOn);
    long realmGet$fileSize();
    long realmGet$createdOn();
    String realmGet$title();
    Patient realmGet$patient();
    void realmSet$viaStaffUploadPath(String viaStaffUploadPath);
    void realmSet$fileType(String fileType);
    String realmGet$googleResourceId();
    void realmSet$patient(Patient patient);
    String realmGet$viaStaffUploadPath();
    String realmGet$fileType();
    void realmSet$thumbGoogleResourceId(String thumbGoogleResourceId);
    void realmSet$fileName(String fileName);
    void realmSet$viaStaffEmailId(String viaStaffEmailId);
    int realmGet$createdDate();
    void realmSet$thumbnailId(String thumbnailId);
    /**
     * Here the getter returns a raw RealmList, while the interface Realm's annotation processor
     * generates gives the list's element type as a type argument.
     */
    RealmList realmGet$tags();
    void realmSet$tags(RealmList tags);
    void realmSet$contentId(String contentId);
    String realmGet$thumbGoogleResourceId();
    String realmGet$viaStaffEmailId();
}
