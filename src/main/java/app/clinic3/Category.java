package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.h2_2;

import proxy.Initializable;

/**
 * Realm model holding just an id and a title. There is no id setter here, so the id is assigned
 * through a() by whoever creates the object.
 */
@io.realm.annotations.RealmClass(name = "DoseSpecialCondition")
public class Category extends RealmObject implements h2_2 {
    @PrimaryKey
    public long id;
    public String title;

    public Category() {
        if (this instanceof Initializable) {
            ((Initializable) this).initialize();
        }
    }

    public long getId() {
        return b();
    }

    public String getTitle() {
        return v5();
    }

    public void setTitle(final String title) {
        X8(title);
    }

    @Override
    public void X8(String title) {
        this.title = title;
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
    public String v5() {
        return title;
    }
}
