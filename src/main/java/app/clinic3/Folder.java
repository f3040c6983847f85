/*
 * Groups one patient's documents into a list, stored under the class name PatientDocumentsGroup,
 * with a creation time that defaults to construction. Getters and setters go through the
 * realmGet$/realmSet$ accessors. recordId has no public setter and, unlike the record ids in the
 * other classes here, no primary-key annotation.
 */
package app.clinic3;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.app_clinic3_FolderRealmProxyInterface;

import io.realm.internal.RealmObjectProxy;

@io.realm.annotations.RealmClass(name = "PatientDocumentsGroup")
public class Folder extends RealmObject implements app_clinic3_FolderRealmProxyInterface {

    public long recordId;

    public long createdOn; // millis since epoch

    public Patient patient;

    public RealmList<Document> documents;

    public Folder() {
        if (this instanceof RealmObjectProxy) {
            RealmObjectProxy thisObj = (RealmObjectProxy) this;
            thisObj.realm$injectObjectContext();
        }

        // Stamps the current epoch milliseconds, so each new folder starts at its construction
        // time.
        this.realmSet$createdOn(System.currentTimeMillis());
    }

    public RealmList<Document> getDocuments() {
        return realmGet$documents();
    }

    /**
     * Replaces the whole list reference rather than merging with the documents already held.
     */
    public void setDocuments(RealmList<Document> documents) {
        this.realmSet$documents(documents);
    }

    public void setPatient(Patient patient) {
        this.realmSet$patient(patient);
    }

    // Realm proxy accessors
    @Override
    public void realmSet$documents(RealmList documents) {
        this.documents = documents;
    }

    @Override
    public RealmList realmGet$documents() {
        return this.documents;
    }

    @Override
    public void realmSet$recordId(long recordId) {
        this.recordId = recordId;
    }

    @Override
    public long realmGet$recordId() {
        return recordId;
    }

    @Override
    public void realmSet$createdOn(long createdOn) {
        this.createdOn = createdOn;
    }

    @Override
    public long realmGet$createdOn() {
        return this.createdOn;
    }

    @Override
    public Patient realmGet$patient() {
        return this.patient;
    }

    @Override
    public void realmSet$patient(Patient patient) {
        this.patient = patient;
    }
}
