/*
 * Realm model that ties a primary-key id to a RealmList of Patient objects. The public getters and
 * setters only forward to the realmGet$/realmSet$ accessors, which read and write the fields
 * directly; on a managed object Realm's proxy subclass overrides those accessors so reads and
 * writes go to the database instead.
 */
package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.app_clinic3_AppointmentGroupRealmProxyInterface;

import io.realm.internal.RealmObjectProxy;

@io.realm.annotations.RealmClass(name = "Family")
public class AppointmentGroup extends RealmObject implements app_clinic3_AppointmentGroupRealmProxyInterface {
    @PrimaryKey
    public long id;
    /**
     * Persisted under the name given in the annotation; setAppointments replaces the whole list
     * reference rather than editing its elements.
     */
    @io.realm.annotations.RealmField(name = "familyMembers")
    public RealmList<Patient> appointments;

    public AppointmentGroup() {
        // Only runs when the instance is also RealmObjectProxy.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public RealmList<Patient> getAppointments() {
        return realmGet$appointments();
    }

    public void setAppointments(RealmList<Patient> appointments) {
        realmSet$appointments(appointments);
    }

    public long getId() {
        return realmGet$id();
    }

    public void setId(long id) {
        realmSet$id(id);
    }

    @Override
    public void realmSet$id( long id) {
        this.id = id;
    }

    @Override
    public long realmGet$id() {
        return id;
    }

    @Override
    public RealmList realmGet$appointments() {
        return appointments;
    }

    @Override
    public void realmSet$appointments(RealmList appointments) {
        this.appointments = appointments;
    }
}
