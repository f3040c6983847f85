package app.clinic3;

import io.realm.RealmObject;
import io.realm.v4_2;

import proxy.Initializable;

/**
 * Realm wrapper that lets a PrescriptionItem be held by reference, for example inside a RealmList,
 * with its own rowId.
 */
@io.realm.annotations.RealmClass(name = "PrescriptionSuggestion")
public class PrescriptionRef extends RealmObject implements v4_2 {
    public long rowId;

    public PrescriptionItem prescription;

    /**
     * No field defaults are set here, so a new reference holds no prescription until
     * setPrescriptionValue is called.
     */
    public PrescriptionRef() {
        // A managed proxy sets up its realm context before any field is written.
        if (this instanceof Initializable) {
            ((Initializable) this).initialize();
        }
    }

    public PrescriptionItem getPrescriptionValue() {
        return E6();
    }


    public void setPrescriptionValue(PrescriptionItem prescription) {
        E8(prescription);
    }

    @Override
    public PrescriptionItem E6() {
        return prescription;
    }

    @Override
    public void E8(PrescriptionItem prescription) {
        this.prescription = prescription;
    }

    @Override
    public void a(long rowId) {
        this.rowId = rowId;
    }

    @Override
    public long b() {
        return rowId;
    }
}
