/*
 * Stores a referral contact's phone, email, name and address as a Realm object keyed by localId.
 * Each public getter and setter passes straight through to a realmGet or realmSet accessor that
 * reads or writes the field. None of the setters records sync metadata or checks its input, and
 * the class has no map conversion.
 */
package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;

public class ReferralContact extends RealmObject {

    /**
     * Primary key; it has no public getter, so only realmGetLocalId and realmSetLocalId expose it.
     */
    @PrimaryKey
    public long localId;

    public String phone;
    public String email;
    public String name;
    public String address;

    public ReferralContact() {
    }

    public String getPhone() {
        return this.realmGetPhone();
    }

    public String getEmail() {
        return this.realmGetEmail();
    }

    public String getName() {
        return this.realmGetName();
    }

    public String getAddress() {
        return this.realmGetAddress();
    }

    public void setPhone(String phone) {
        this.realmSetPhone(phone);
    }

    public void setEmail(String email) {
        this.realmSetEmail(email);
    }

    public void setName(String name) {
        this.realmSetName(name);
    }

    public void setAddress(String address) {
        this.realmSetAddress(address);
    }

    public String realmGetEmail() {
        return this.email;
    }

    public void realmSetEmail(String email) {
        this.email = email;
    }

    public String realmGetAddress() {
        return this.address;
    }

    public void realmSetAddress(String address) {
        this.address = address;
    }

    public void realmSetLocalId(long localId) {
        this.localId = localId;
    }

    public long realmGetLocalId() {
        return this.localId;
    }

    public String realmGetName() {
        return this.name;
    }

    public void realmSetName(String name) {
        this.name = name;
    }

    public String realmGetPhone() {
        return this.phone;
    }

    public void realmSetPhone(String phone) {
        this.phone = phone;
    }
}
