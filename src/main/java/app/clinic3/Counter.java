package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.p5_2;

import proxy.Initializable;

/**
 * This class can be used to 'count'
 * number of times something is mention/chosen/used etc.
 */
@io.realm.annotations.RealmClass(name = "VisitAdvice")
public class Counter extends RealmObject implements p5_2 {

    /**
     * Counts how often a label is used; recordId is set only through a(long) and has no public
     * setter.
     */
    @PrimaryKey
    public long recordId;

    public String label;

    public int count;

    public Counter() {
        if (this instanceof Initializable) {
            Initializable thisObj = (Initializable) this;
            thisObj.initialize();
        }
    }

    public String getLabel() {
        return y7();
    }

    public long getRecordId() {
        return b();
    }

    public void setLabel(String label) {
        this.R8(label);
    }

    public void setCount(int count) {
        this.i(count);
    }

    public void incrementCount() {
        // Read-modify-write; not atomic across concurrent writers and wraps past
        // Integer.MAX_VALUE.
        this.i(this.j() + 1);
    }

    // Realm proxy accessors
    @Override
    public void R8(String label) {
        this.label = label;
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

    @Override
    public String y7() {
        return this.label;
    }
}
