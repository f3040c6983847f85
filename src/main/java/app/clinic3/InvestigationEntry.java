package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.x2_2;

import proxy.Initializable;

/**
 * Named investigation with a usage count; a new entry starts with a count of 0.
 */
@io.realm.annotations.RealmClass(name = "Investigation")
public class InvestigationEntry extends RealmObject implements x2_2 {
    @PrimaryKey
    public long rowId;

    public String name;
    public int count;

    public InvestigationEntry() {
        // A managed proxy sets up its realm context before any field is written.
        if (this instanceof Initializable) {
            ((Initializable) this).initialize();
        }
    }

    public long getRowIdValue() {
        return b();
    }

    public String getNameValue() {
        return m4();
    }

    public void setNameValue(String name) {
        g5(name);
    }

    public void setCountValue(int count) {
        i(count);
    }

    /**
     * Reads then writes the count, so it is not atomic across threads, and it wraps past
     * Integer.MAX_VALUE.
     */
    public void incrementCount(){
        i(j() + 1);
    }

    @Override
    public void a(long rowId) {
        this.rowId = rowId;
    }

    @Override
    public long b() {
        return rowId;
    }

    @Override
    public void g5(String name) {
        this.name = name;
    }

    @Override
    public void i(int count) {
        this.count = count;
    }

    @Override
    public int j() {
        return count;
    }

    @Override
    public String m4() {
        return name;
    }
}
