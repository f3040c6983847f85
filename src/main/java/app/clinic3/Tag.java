package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.t3_2;

import proxy.Initializable;

/**
 * A named tag with a usage count that starts at 0; recordId is set only through a(long).
 */
@io.realm.annotations.RealmClass(name = "PatientDocumentTag")
public class Tag extends RealmObject implements t3_2 {

    @PrimaryKey
    public long recordId;

    public String name;

    public int usageCount;

    public Tag() {
        if (this instanceof Initializable) {
            Initializable thisObj = (Initializable) this;
            thisObj.initialize();
        }

        this.p(0);
    }

    public int getUsageCount() {
        return this.q();
    }

    public long getRecordId() {
        return this.b();
    }

    public String getName() {
        return this.f0();
    }

    public void setUsageCount(int usageCount) {
        // Nothing here changes the count as documents gain or lose the tag; callers must keep it
        // in step.
        this.p(usageCount);
    }

    public void setName(String name) {
        this.L(name);
    }

    // Realm proxy accessors
    @Override
    public void L(String name) {
        this.name = name;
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
    public String f0() {
        return this.name;
    }

    @Override
    public void p(int usageCount) {
        this.usageCount = usageCount;
    }

    @Override
    public int q() {
        return this.usageCount;
    }
}
