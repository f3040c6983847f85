/*
 * Realm object stored as OutstandingPayment that links a Patient, an Invoice and an
 * AppointmentReminder with a timestamp, keyed by id. Field names differ from their types and
 * stored columns: clinic is an Invoice kept as patientPayment, and payment is an
 * AppointmentReminder kept as smsReminder. The methods ending in Record only forward to the plain
 * accessors.
 */
package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;

@io.realm.annotations.RealmClass(name = "OutstandingPayment")
public class VisitRecord extends RealmObject {
    public Patient patient;
    @io.realm.annotations.RealmField(name = "patientPayment")
    public Invoice clinic;
    @io.realm.annotations.RealmField(name = "smsReminder")
    public AppointmentReminder payment;
    /**
     * Only set by callers; the constructor leaves it at 0.
     */
    public long timestamp;
    /**
     * Primary key; Realm refuses a second stored record with the same id.
     */
    @PrimaryKey
    public long id;

    public Patient getPatientRecord() {
        return getPatient();
    }

    public Invoice getClinicRecord() {
        return getClinic();
    }

    public AppointmentReminder getPaymentRecord() {
        return getPayment();
    }

    public void setPatientRecord(Patient value) {
        setPatient(value);
    }

    public void setClinicRecord(Invoice value) {
        setClinic(value);
    }

    public void setTimestampValue(long value) {
        setTimestamp(value);
    }

    public void setPaymentRecord(AppointmentReminder value) {
        setPayment(value);
    }

    public VisitRecord() {
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Invoice getClinic() {
        return clinic;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public Patient getPatient() {
        return patient;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    public void setClinic(Invoice clinic) {
        this.clinic = clinic;
    }

    public void setPayment(AppointmentReminder payment) {
        this.payment = payment;
    }

    public AppointmentReminder getPayment() {
        return payment;
    }
}
