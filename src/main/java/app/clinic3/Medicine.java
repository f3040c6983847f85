/*
 * A catalogue medicine stored as a Realm row. Its name, note and flags are plain fields, while
 * form, composition, therapy area and maker are links to other Realm objects. toMap flattens the
 * row into a map, replacing each link with that object's label or name and leaving out the primary
 * key.
 */
package app.clinic3;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import java.util.HashMap;
import java.util.Map;

/**
 * A medicine of the catalogue: name, form, composition (molecule), therapy area and maker.
 * readOnly marks catalogue entries the user may not edit; hidden ones are left out of search.
 */
public class Medicine extends RealmObject {

    /**
     * Primary key. The class has no setter for it, and getLocalId is its only plain getter.
     */
    @PrimaryKey
    public long realmObjectId;

    /**
     * Indexed, so Realm equality queries on the name can use the index.
     */
    @Index
    public String medicineName;

    public NamedEntry form;

    public NameRecord composition;

    public Item therapyArea;

    public PharmaCompany pharmaCompany;

    public String note;

    public boolean readOnly;

    public boolean isHiddenInSearch;

    /**
     * No-argument constructor that Realm needs in order to create instances.
     */
    public Medicine() {
    }

    public long getLocalId() {
        return realmObjectId;
    }

    public String getMedicineName() {
        return medicineName;
    }

    public void setMedicineName(String medicineName) {
        this.medicineName = medicineName;
    }

    public NamedEntry getForm() {
        return form;
    }

    public void setForm(NamedEntry form) {
        this.form = form;
    }

    public NameRecord getComposition() {
        return composition;
    }

    public void setComposition(NameRecord composition) {
        this.composition = composition;
    }

    public Item getTherapyArea() {
        return therapyArea;
    }

    public void setTherapyArea(Item therapyArea) {
        this.therapyArea = therapyArea;
    }

    public PharmaCompany getPharmaCompany() {
        return pharmaCompany;
    }

    public void setPharmaCompany(PharmaCompany pharmaCompany) {
        this.pharmaCompany = pharmaCompany;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * The boolean accessors are named hidden, but both the field and its toMap key are
     * isHiddenInSearch.
     */
    public boolean isHidden() {
        return isHiddenInSearch;
    }

    public void setHidden(boolean hidden) {
        this.isHiddenInSearch = hidden;
    }

    /** The keys PrescriptionItem.fromMap reads back; related rows travel as their names. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("medicineName", medicineName);
        // Each of the four links gives null in the map when it is unset, so a reader of the map
        // must accept null for these keys.
        map.put("form", form != null ? form.getLabel() : null);
        map.put("composition", composition != null ? composition.getName() : null);
        map.put("therapyArea", therapyArea != null ? therapyArea.getLabel() : null);
        map.put("pharmaCompany", pharmaCompany != null ? pharmaCompany.getName() : null);
        map.put("note", note);
        map.put("readOnly", readOnly);
        map.put("isHiddenInSearch", isHiddenInSearch);
        return map;
    }
}
