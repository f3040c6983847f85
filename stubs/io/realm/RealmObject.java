// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM.
package io.realm;

import java.util.Collections;

/** Base class of the models; a model object is managed once a Realm stores it. */
public abstract class RealmObject implements RealmModel {

    public final void deleteFromRealm() {
        deleteFromRealm(this);
    }

    public static <E extends RealmModel> void deleteFromRealm(E object) {
        RealmStore store = object instanceof DynamicRealmObject ? ((DynamicRealmObject) object).store : RealmStore.owner(object);
        if (store == null || !store.isManaged(object))
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        store.delete(Collections.singletonList(object));
    }

    public final boolean isValid() {
        return isValid(this);
    }

    /** Unmanaged objects are always valid; managed ones until deleted or their Realm is closed. */
    public static <E extends RealmModel> boolean isValid(E object) {
        return !(object instanceof RealmObject) || RealmStore.owner(object) != null || !((RealmObject) object).wasManaged;
    }

    public final boolean isManaged() {
        return isManaged(this);
    }

    public static <E extends RealmModel> boolean isManaged(E object) {
        return RealmStore.owner(object) != null;
    }

    public final boolean isLoaded() {
        return true;
    }

    public final boolean load() {
        return true;
    }

    /** The Realm of a managed object (this thread's instance of its file), null when unmanaged. */
    public Realm getRealm() {
        RealmStore store = RealmStore.owner(this);
        if (store == null)
            return null;
        Realm mine = Realm.threadInstance(store.path);
        return mine != null ? mine : store.lastRealm;
    }

    transient boolean wasManaged;
}
