/*
 * A selection-list row that carries its Diagnosis; setSource and setEntity set the same field.
 */
package app.clinic2;

import app.clinic3.Diagnosis;

/** Diagnosis row; the Diagnosis is the stored one. */
public class DiagnosisItem extends ListItem {
    /**
     * Transient, so null after deserialization.
     */
    public transient Diagnosis diagnosis;

    public void setSource(Diagnosis diagnosis) {
        this.diagnosis = diagnosis;
    }

    public Diagnosis getEntity() {
        return diagnosis;
    }

    public void setEntity(Diagnosis diagnosis) {
        this.diagnosis = diagnosis;
    }
}
