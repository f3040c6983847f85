package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.app_clinic3_CounterRealmProxyInterface;

import io.realm.internal.RealmObjectProxy;

/**
 * This class can be used to 'count'
 * number of times something is mention/chosen/used etc.
 */
@io.realm.annotations.RealmClass(name = "VisitAdvice")
public class Counter extends RealmObject implements app_clinic3_CounterRealmProxyInterface {

    /**
     * Counts how often a label is used; recordId is set only through realmSet$recordId(long) and has no public
     * setter.
     */
    @PrimaryKey
    public long recordId;

    public String label;

    public int count;

    public Counter() {
        if (this instanceof RealmObjectProxy) {
            RealmObjectProxy thisObj = (RealmObjectProxy) this;
            thisObj.realm$injectObjectContext();
        }
    }

    public String getLabel() {
        return realmGet$label();
    }

    public long getRecordId() {
        return realmGet$recordId();
    }

    public void setLabel(String label) {
        this.realmSet$label(label);
    }

    public void setCount(int count) {
        this.realmSet$count(count);
    }

    public void incrementCount() {
        // Read-modify-write; not atomic across concurrent writers and wraps past
        // Integer.MAX_VALUE.
        this.realmSet$count(this.realmGet$count() + 1);
    }

    // Realm proxy accessors
    @Override
    public void realmSet$label(String label) {
        this.label = label;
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

    @Override
    public String realmGet$label() {
        return this.label;
    }
}
