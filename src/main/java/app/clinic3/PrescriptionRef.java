/*
 * Realm model, stored as PrescriptionSuggestion, that holds a row id and a link to one
 * PrescriptionItem. Every read and write goes through the realmGet$/realmSet$ accessors so a
 * managed proxy can intercept them.
 */
package app.clinic3;

import io.realm.RealmObject;
import io.realm.app_clinic3_PrescriptionRefRealmProxyInterface;

import io.realm.internal.RealmObjectProxy;

@io.realm.annotations.RealmClass(name = "PrescriptionSuggestion")
public class PrescriptionRef extends RealmObject implements app_clinic3_PrescriptionRefRealmProxyInterface {
    public long rowId;

    public PrescriptionItem prescription;

    public PrescriptionRef() {
        // A managed proxy sets up its realm context before any field is written.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public PrescriptionItem getPrescriptionValue() {
        return realmGet$prescription();
    }


    public void setPrescriptionValue(PrescriptionItem prescription) {
        realmSet$prescription(prescription);
    }

    @Override
    public PrescriptionItem realmGet$prescription() {
        return prescription;
    }

    @Override
    public void realmSet$prescription(PrescriptionItem prescription) {
        this.prescription = prescription;
    }

    @Override
    public void realmSet$rowId(long rowId) {
        this.rowId = rowId;
    }

    @Override
    public long realmGet$rowId() {
        return rowId;
    }
}
