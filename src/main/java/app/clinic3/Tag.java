/*
 * Stores a named label for patient documents under the class name PatientDocumentTag, keyed by
 * recordId. Its public methods read and write the name and usage count through the realm
 * accessors. Document keeps a list of these, and Document.toMap sends only each tag's name.
 */
package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.app_clinic3_TagRealmProxyInterface;

import io.realm.internal.RealmObjectProxy;

/**
 * A named tag with a usage count that starts at 0; recordId is set only through realmSet$recordId(long).
 */
@io.realm.annotations.RealmClass(name = "PatientDocumentTag")
public class Tag extends RealmObject implements app_clinic3_TagRealmProxyInterface {

    @PrimaryKey
    public long recordId;

    public String name;

    /**
     * Changed only through setUsageCount, so callers compute the new value themselves; nothing in
     * this class increments it.
     */
    public int usageCount;

    public Tag() {
        if (this instanceof RealmObjectProxy) {
            RealmObjectProxy thisObj = (RealmObjectProxy) this;
            thisObj.realm$injectObjectContext();
        }

        this.realmSet$usageCount(0);
    }

    public int getUsageCount() {
        return this.realmGet$usageCount();
    }

    public long getRecordId() {
        return this.realmGet$recordId();
    }

    public String getName() {
        return this.realmGet$name();
    }

    public void setUsageCount(int usageCount) {
        this.realmSet$usageCount(usageCount);
    }

    /**
     * Stores the name as given, with no trimming or length limit, unlike Complaint.setText.
     */
    public void setName(String name) {
        this.realmSet$name(name);
    }

    // Realm proxy accessors
    @Override
    public void realmSet$name(String name) {
        this.name = name;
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
    public String realmGet$name() {
        return this.name;
    }

    @Override
    public void realmSet$usageCount(int usageCount) {
        this.usageCount = usageCount;
    }

    @Override
    public int realmGet$usageCount() {
        return this.usageCount;
    }
}
