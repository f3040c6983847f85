package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.app_clinic3_CategoryRealmProxyInterface;

import io.realm.internal.RealmObjectProxy;

/**
 * Realm model holding just an id and a title. There is no id setter here, so the id is assigned
 * through realmSet$id() by whoever creates the object.
 */
@io.realm.annotations.RealmClass(name = "DoseSpecialCondition")
public class Category extends RealmObject implements app_clinic3_CategoryRealmProxyInterface {
    @PrimaryKey
    public long id;
    public String title;

    public Category() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public long getId() {
        return realmGet$id();
    }

    public String getTitle() {
        return realmGet$title();
    }

    public void setTitle(final String title) {
        realmSet$title(title);
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }

    @Override
    public void realmSet$id(long id) {
        this.id = id;
    }

    @Override
    public long realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$title() {
        return title;
    }
}
