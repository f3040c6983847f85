package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.j2_2;

import proxy.Initializable;

/**
 * Realm model grouping Patient entries under one id. Changing the list does not touch sync
 * metadata.
 */
@io.realm.annotations.RealmClass(name = "Family")
public class AppointmentGroup extends RealmObject implements j2_2 {
    @PrimaryKey
    public long id;
    @io.realm.annotations.RealmField(name = "familyMembers")
    public RealmList<Patient> appointments;

    public AppointmentGroup() {
        // Only runs when the instance is also Initializable.
        if (this instanceof Initializable) {
            ((Initializable) this).initialize();
        }
    }

    public RealmList<Patient> getAppointments() {
        return m5();
    }

    public void setAppointments(RealmList<Patient> appointments) {
        L7(appointments);
    }

    public long getId() {
        return b();
    }

    public void setId(long id) {
        a(id);
    }

    @Override
    public void a( long id) {
        this.id = id;
    }

    @Override
    public long b() {
        return id;
    }

    @Override
    public RealmList m5() {
        return appointments;
    }

    @Override
    public void L7(RealmList appointments) {
        this.appointments = appointments;
    }
}
