/*
 * Realm model, stored as Investigation, for a named investigation with a running count. Its fields
 * sit behind realmGet$/realmSet$ accessors so a managed proxy can intercept them.
 */
package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.app_clinic3_InvestigationEntryRealmProxyInterface;

import io.realm.internal.RealmObjectProxy;

@io.realm.annotations.RealmClass(name = "Investigation")
public class InvestigationEntry extends RealmObject implements app_clinic3_InvestigationEntryRealmProxyInterface {
    @PrimaryKey
    public long rowId;

    public String name;
    /**
     * Starts at Java's default of 0 on an unmanaged instance, since the constructor sets nothing.
     */
    public int count;

    public InvestigationEntry() {
        // A managed proxy sets up its realm context before any field is written.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public long getRowIdValue() {
        return realmGet$rowId();
    }

    public String getNameValue() {
        return realmGet$name();
    }

    public void setNameValue(String name) {
        realmSet$name(name);
    }

    public void setCountValue(int count) {
        realmSet$count(count);
    }

    /**
     * Reads the current count and writes back that value plus one, so 4 becomes 5; on a managed
     * object this needs an open write transaction.
     */
    public void incrementCount(){
        realmSet$count(realmGet$count() + 1);
    }

    @Override
    public void realmSet$rowId(long rowId) {
        this.rowId = rowId;
    }

    @Override
    public long realmGet$rowId() {
        return rowId;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$count(int count) {
        this.count = count;
    }

    @Override
    public int realmGet$count() {
        return count;
    }

    @Override
    public String realmGet$name() {
        return name;
    }
}
