/*
 * Realm model for a coded entry with a name, a sort position and an active flag, keyed by a
 * primary-key id. Every public getter and setter only forwards to the matching realmGet$/realmSet$
 * accessor, and none of them records any sync stamp, so changes here are not tracked the way
 * calendar events and visits are.
 */
package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.app_clinic3_ReferenceCodeRealmProxyInterface;

import io.realm.internal.RealmObjectProxy;

@io.realm.annotations.RealmClass(name = "PatientPaymentInvoice")
public class ReferenceCode extends RealmObject implements app_clinic3_ReferenceCodeRealmProxyInterface {
    /**
     * Has no public getter or setter; it is assigned through realmSet$id, and as primary key it
     * must be unique among these objects.
     */
    @PrimaryKey
    public long id;
    public String code;
    public String name;
    /**
     * No range or uniqueness check is made, so two entries may share a value.
     */
    public int sortOrder;
    public boolean active;

    public ReferenceCode() {
        // Only runs when the instance is also RealmObjectProxy.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public int getSortOrder() {
        return realmGet$sortOrder();
    }

    public void setSortOrder(int sortOrder) {
        realmSet$sortOrder(sortOrder);
    }

    public String getCode() {
        return realmGet$code();
    }

    public void setCode(final String code) {
        realmSet$code(code);
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(final String name) {
        realmSet$name(name);
    }

    public boolean isActive() {
        return realmGet$active();
    }

    public void setActive(final boolean active) {
        realmSet$active(active);
    }

    /**
     * On a managed object Realm's proxy overrides these accessors so the values go to the database
     * rather than the fields.
     */
    @Override
    public void realmSet$id(long id) {
        this.id = id;
    }

    @Override
    public long realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$active(boolean active) {
        this.active = active;
    }

    @Override
    public String realmGet$code() {
        return code;
    }

    @Override
    public void realmSet$code(String code) {
        this.code = code;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public boolean realmGet$active() {
        return active;
    }

    @Override
    public int realmGet$sortOrder() {
        return sortOrder;
    }

    @Override
    public void realmSet$sortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
}
