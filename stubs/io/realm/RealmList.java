// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

/** A list field of a model: the objects (or values) it holds, in order. */
public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
        super();
    }

    @SafeVarargs
    public RealmList(E... objects) {
        super(Arrays.asList(objects));
    }

    /** The Realm that stores the list's objects, or null when none is stored. */
    private BaseRealm realm() {
        for (E e : this) {
            RealmStore store = e == null ? null : RealmStore.owner(e);
            if (store != null) {
                Realm mine = Realm.threadInstance(store.path);
                return mine != null ? mine : store.lastRealm;
            }
        }
        return null;
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(realm(), null, null, this);
    }

    public RealmResults<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    public RealmResults<E> sort(String field, Sort order) {
        return sort(new String[]{field}, new Sort[]{order});
    }

    public RealmResults<E> sort(String field1, Sort order1, String field2, Sort order2) {
        return sort(new String[]{field1, field2}, new Sort[]{order1, order2});
    }

    public RealmResults<E> sort(String[] fields, Sort[] orders) {
        RealmResults<E> sorted = new RealmResults<>(realm(), null, null, this);
        sorted.sort(RealmQuery.comparator(Arrays.asList(fields), Arrays.asList(orders)));
        return sorted;
    }

    public E first() {
        if (isEmpty())
            throw new IndexOutOfBoundsException("The list is empty.");
        return get(0);
    }

    public E first(E defaultValue) {
        return isEmpty() ? defaultValue : get(0);
    }

    public E last() {
        if (isEmpty())
            throw new IndexOutOfBoundsException("The list is empty.");
        return get(size() - 1);
    }

    public E last(E defaultValue) {
        return isEmpty() ? defaultValue : get(size() - 1);
    }

    public void move(int oldPos, int newPos) {
        add(newPos, remove(oldPos));
    }

    /** Deletes the list's objects from their Realm; the list is left empty. */
    public boolean deleteAllFromRealm() {
        if (isEmpty())
            return false;
        BaseRealm realm = realm();
        RealmResults.checkWrite(realm);
        Collection<E> doomed = new ArrayList<>(this);
        clear();
        realm.store.delete(doomed);
        return true;
    }

    public void deleteFromRealm(int location) {
        BaseRealm realm = realm();
        RealmResults.checkWrite(realm);
        realm.store.delete(java.util.Collections.singletonList(remove(location)));
    }

    public boolean deleteFirstFromRealm() {
        if (isEmpty())
            return false;
        deleteFromRealm(0);
        return true;
    }

    public boolean deleteLastFromRealm() {
        if (isEmpty())
            return false;
        deleteFromRealm(size() - 1);
        return true;
    }

    public boolean isManaged() {
        return realm() != null;
    }

    public boolean isValid() {
        return true;
    }

    public boolean isLoaded() {
        return true;
    }

    public boolean load() {
        return true;
    }

    public Number sum(String field) {
        return RealmResults.sum(this, field);
    }

    public Number min(String field) {
        return RealmResults.extreme(this, field, -1);
    }

    public Number max(String field) {
        return RealmResults.extreme(this, field, 1);
    }

    public double average(String field) {
        return RealmResults.average(this, field);
    }

    public Date minDate(String field) {
        return (Date) RealmResults.extremeValue(this, field, -1);
    }

    public Date maxDate(String field) {
        return (Date) RealmResults.extremeValue(this, field, 1);
    }
}
