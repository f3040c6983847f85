package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.d4_2;

import proxy.Initializable;

/**
 * Realm model for a coded entry with a name, sort position and active flag. Its setters write
 * straight through and never touch sync metadata.
 */
@io.realm.annotations.RealmClass(name = "PatientPaymentInvoice")
public class ReferenceCode extends RealmObject implements d4_2 {
    @PrimaryKey
    public long id;
    public String code;
    public String name;
    public int sortOrder;
    public boolean active;

    public ReferenceCode() {
        // Only runs when the instance is also Initializable.
        if (this instanceof Initializable) {
            ((Initializable) this).initialize();
        }
    }

    public int getSortOrder() {
        return w1();
    }

    public void setSortOrder(int sortOrder) {
        w6(sortOrder);
    }

    public String getCode() {
        return q0();
    }

    public void setCode(final String code) {
        T(code);
    }

    public String getName() {
        return q5();
    }

    public void setName(final String name) {
        w0(name);
    }

    public boolean isActive() {
        return H();
    }

    public void setActive(final boolean active) {
        c0(active);
    }

    @Override
    public void a(long id) {
        this.id = id;
    }

    @Override
    public long b() {
        return id;
    }

    @Override
    public void c0(boolean active) {
        this.active = active;
    }

    @Override
    public String q0() {
        return code;
    }

    @Override
    public void T(String code) {
        this.code = code;
    }

    @Override
    public String q5() {
        return name;
    }

    @Override
    public void w0(String name) {
        this.name = name;
    }

    @Override
    public boolean H() {
        return active;
    }

    @Override
    public int w1() {
        return sortOrder;
    }

    @Override
    public void w6(int sortOrder) {
        this.sortOrder = sortOrder;
    }
}
