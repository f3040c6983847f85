package app.clinic2;

import app.clinic3.Patient;

/**
 * A family member's outstanding balance offered for payment with this visit: the member is the
 * row (id and name), the detail line shows the balance, and the amount is what is paid.
 */
public class FamilyCharge extends ListItem {
    public double amount;
    public transient Patient patient;

    public void setPatientId(long patientId) {
        this.id = patientId;
    }

    public void setPatientName(String patientName) {
        this.name = patientName;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setBalance(double balance) {
        this.amount = balance;
    }

    public Patient getPatient() {
        return patient;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }
}
