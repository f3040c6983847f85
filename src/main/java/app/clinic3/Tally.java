package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.v1_2;

import proxy.Initializable;

/**
 * basically kv pairs of labels and count of occurrences
 */
@io.realm.annotations.RealmClass(name = "ClinicalFindingMaster")
public class Tally extends RealmObject implements v1_2 {

    @PrimaryKey
    public long recordId;

    public String label;

    public int count;

    /**
     * Unlike Counter, the count is set to 0 explicitly here, so a new tally starts at zero whether
     * or not proxy setup has run first.
     */
    public Tally() {
        if (this instanceof Initializable) {
            Initializable thisObj = (Initializable) this;
            thisObj.initialize();
        }

        this.i(0);
    }

    public String getLabel() {
        return this.X3();
    }

    public long getRecordId() {
        return this.b();
    }

    public void setLabel(String label) {
        this.L3(label);
    }

    public void setCount(int count) {
        this.i(count);
    }

    public void incrementCount() {
        // Read-modify-write of the count; it wraps past Integer.MAX_VALUE and is not atomic.
        this.i(this.j() + 1);
    }

    // Realm proxy accessors
    @Override
    public void L3(String label) {
        this.label = label;
    }

    @Override
    public String X3() {
        return this.label;
    }

    @Override
    public void a(long recordId) {
        this.recordId = recordId;
    }

    @Override
    public long b() {
        return this.recordId;
    }

    @Override
    public void i(int count) {
        this.count = count;
    }

    @Override
    public int j() {
        return this.count;
    }
}
