/*
 * Stores a label with an occurrence count under the class name ClinicalFindingMaster, keyed by
 * recordId, with the count starting at 0. Labels and counts go through the realm accessors, and
 * incrementCount reads the count and writes it back one higher.
 */
package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.app_clinic3_TallyRealmProxyInterface;

import io.realm.internal.RealmObjectProxy;

/**
 * basically kv pairs of labels and count of occurrences
 */
@io.realm.annotations.RealmClass(name = "ClinicalFindingMaster")
public class Tally extends RealmObject implements app_clinic3_TallyRealmProxyInterface {

    @PrimaryKey
    public long recordId;

    /**
     * The label is not a key, and nothing in this class stops two tallies from sharing a label.
     */
    public String label;

    public int count;

    public Tally() {
        if (this instanceof RealmObjectProxy) {
            RealmObjectProxy thisObj = (RealmObjectProxy) this;
            thisObj.realm$injectObjectContext();
        }

        this.realmSet$count(0);
    }

    public String getLabel() {
        return this.realmGet$label();
    }

    public long getRecordId() {
        return this.realmGet$recordId();
    }

    public void setLabel(String label) {
        this.realmSet$label(label);
    }

    public void setCount(int count) {
        this.realmSet$count(count);
    }

    /**
     * Reads the current count and writes it back plus one, so 4 becomes 5. At Integer.MAX_VALUE
     * the int addition wraps to Integer.MIN_VALUE.
     */
    public void incrementCount() {
        this.realmSet$count(this.realmGet$count() + 1);
    }

    // Realm proxy accessors
    @Override
    public void realmSet$label(String label) {
        this.label = label;
    }

    @Override
    public String realmGet$label() {
        return this.label;
    }

    @Override
    public void realmSet$recordId(long recordId) {
        this.recordId = recordId;
    }

    @Override
    public long realmGet$recordId() {
        return this.recordId;
    }

    @Override
    public void realmSet$count(int count) {
        this.count = count;
    }

    @Override
    public int realmGet$count() {
        return this.count;
    }
}
