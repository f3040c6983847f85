/*
 * Stores a specialty name as a Realm object keyed by localId; the public accessors pass through to
 * the realmGet and realmSet accessors without any checks.
 */
package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;

public class Specialty extends RealmObject {

    @PrimaryKey
    public long localId;

    public String name;

    public Specialty() {
    }

    public String getName() {
        return this.realmGetName();
    }

    public long getLocalId() {
        return this.realmGetLocalId();
    }

    public void setName(String name) {
        this.realmSetName(name);
    }

    public String realmGetName() {
        return this.name;
    }

    public void realmSetLocalId(long localId) {
        this.localId = localId;
    }

    public long realmGetLocalId() {
        return this.localId;
    }

    public void realmSetName(String name) {
        this.name = name;
    }
}
