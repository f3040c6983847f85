// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM.
package io.realm;

import java.util.Arrays;

/** A list field of a model: the objects (or values) it holds, in order. */
public class RealmList<E> extends OrderedCollection<E> {

    public RealmList() {
        super();
    }

    @SafeVarargs
    public RealmList(E... objects) {
        super(Arrays.asList(objects));
    }

    /** The Realm that stores the list's objects, or null when none is stored. */
    @Override
    BaseRealm realm() {
        for (E e : this) {
            RealmStore store = e == null ? null : RealmStore.owner(e);
            if (store != null) {
                Realm mine = Realm.threadInstance(store.path);
                return mine != null ? mine : store.lastRealm;
            }
        }
        return null;
    }

    public void move(int oldPos, int newPos) {
        add(newPos, remove(oldPos));
    }

    public boolean isManaged() {
        return realm() != null;
    }

    public boolean isValid() {
        return true;
    }
}
