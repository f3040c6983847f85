package app.clinic3;

import io.realm.RealmObject;

public class Specialty extends RealmObject {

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
