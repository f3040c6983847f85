// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM.
package io.realm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The objects a query found, in order. Deleting through it also drops them from it. As in Realm
 * the results are live: read after a commit (or cancel) of their Realm, they run their query
 * again. Iterating goes over the rows found when the loop began.
 */
public class RealmResults<E> extends OrderedCollection<E> {

    final BaseRealm realm;
    final Class<E> clazz;
    final String table;
    private final Supplier<List<E>> query;
    private long seen;

    RealmResults(BaseRealm realm, Class<E> clazz, String table, List<E> rows, Supplier<List<E>> query) {
        super(rows);
        this.realm = realm;
        this.clazz = clazz;
        this.table = table;
        this.query = query;
        seen = realm == null ? 0 : realm.store.commits;
    }

    @Override
    BaseRealm realm() {
        return realm;
    }

    @Override
    Class<E> modelClass() {
        return clazz;
    }

    @Override
    String table() {
        return table;
    }

    /** Runs the query again when the Realm has committed since it last ran. */
    private void refresh() {
        if (realm == null || realm.isClosed() || seen == realm.store.commits)
            return;
        seen = realm.store.commits;
        List<E> rows = query.get();
        super.clear();
        super.addAll(rows);
    }

    @Override public int size() { refresh(); return super.size(); }
    @Override public boolean isEmpty() { refresh(); return super.isEmpty(); }
    @Override public E get(int index) { refresh(); return super.get(index); }
    @Override public int indexOf(Object o) { refresh(); return super.indexOf(o); }
    @Override public int lastIndexOf(Object o) { refresh(); return super.lastIndexOf(o); }
    @Override public Object[] toArray() { refresh(); return super.toArray(); }
    @Override public <T> T[] toArray(T[] a) { refresh(); return super.toArray(a); }
    @Override public List<E> subList(int from, int to) { refresh(); return super.subList(from, to); }
    @Override public Iterator<E> iterator() { return new ArrayList<>(this).iterator(); }
    @Override public ListIterator<E> listIterator() { return new ArrayList<>(this).listIterator(); }
    @Override public ListIterator<E> listIterator(int index) { return new ArrayList<>(this).listIterator(index); }
    @Override public Spliterator<E> spliterator() { return new ArrayList<>(this).spliterator(); }
    @Override public void forEach(Consumer<? super E> action) { new ArrayList<>(this).forEach(action); }

    public boolean isValid() {
        return realm == null || !realm.isClosed();
    }

    public boolean isManaged() {
        return true;
    }

    public Realm getRealm() {
        return realm instanceof Realm ? (Realm) realm : null;
    }
}
