package app.clinic3;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.v3_2;

import proxy.Initializable;

/**
 * Groups a patient's documents; createdOn is set to now on construction.
 */
@io.realm.annotations.RealmClass(name = "PatientDocumentsGroup")
public class Folder extends RealmObject implements v3_2 {

    public long recordId;

    public long createdOn; // millis since epoch

    public Patient patient;

    public RealmList<Document> documents;

    public Folder() {
        if (this instanceof Initializable) {
            Initializable thisObj = (Initializable) this;
            thisObj.initialize();
        }

        // Sets the creation time through the accessor rather than the field, so a proxy instance
        // stores it too.
        this.e(System.currentTimeMillis());
    }

    public RealmList<Document> getDocuments() {
        return T1();
    }

    public void setDocuments(RealmList<Document> documents) {
        this.M0(documents);
    }

    public void setPatient(Patient patient) {
        this.h(patient);
    }

    // Realm proxy accessors
    @Override
    public void M0(RealmList documents) {
        this.documents = documents;
    }

    @Override
    public RealmList T1() {
        return this.documents;
    }

    @Override
    public void a(long recordId) {
        this.recordId = recordId;
    }

    @Override
    public long b() {
        return recordId;
    }

    @Override
    public void e(long createdOn) {
        this.createdOn = createdOn;
    }

    @Override
    public long f() {
        return this.createdOn;
    }

    @Override
    public Patient g() {
        return this.patient;
    }

    @Override
    public void h(Patient patient) {
        this.patient = patient;
    }
}
