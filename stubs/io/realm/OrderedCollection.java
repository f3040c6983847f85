// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

/** What RealmList and RealmResults share: queries and sorts over them, first/last, deletes and aggregates. */
abstract class OrderedCollection<E> extends ArrayList<E> {

    OrderedCollection() {
        super();
    }

    /**
     * As ArrayLists, results here take add, remove and set, where Realm's RealmResults throws
     * UnsupportedOperationException for those changes.
     */
    OrderedCollection(Collection<? extends E> rows) {
        super(rows);
    }

    /** The Realm that stores the objects, or null when none is stored. */
    abstract BaseRealm realm();

    /** The model class and table of a query's results; null for a list. */
    Class<E> modelClass() {
        return null;
    }

    String table() {
        return null;
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(realm(), modelClass(), table(), this);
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

    /** Sorted results, sorted again from this collection when the Realm commits. */
    public RealmResults<E> sort(String[] fields, Sort[] orders) {
        Comparator<E> order = RealmQuery.comparator(Arrays.asList(fields), Arrays.asList(orders));
        Supplier<List<E>> sorted = () -> {
            List<E> rows = new ArrayList<>(this);
            rows.sort(order);
            return rows;
        };
        return new RealmResults<>(realm(), modelClass(), table(), sorted.get(), sorted);
    }

    public E first() {
        if (isEmpty())
            throw new IndexOutOfBoundsException("No results were found.");
        return get(0);
    }

    public E first(E defaultValue) {
        return isEmpty() ? defaultValue : get(0);
    }

    public E last() {
        if (isEmpty())
            throw new IndexOutOfBoundsException("No results were found.");
        return get(size() - 1);
    }

    public E last(E defaultValue) {
        return isEmpty() ? defaultValue : get(size() - 1);
    }

    /** Deletes the objects from their Realm; the collection is left empty. */
    public boolean deleteAllFromRealm() {
        if (isEmpty())
            return false;
        BaseRealm realm = realm();
        checkWrite(realm);
        Collection<E> doomed = new ArrayList<>(this);
        clear();
        realm.store.delete(doomed);
        return true;
    }

    public void deleteFromRealm(int location) {
        BaseRealm realm = realm();
        checkWrite(realm);
        realm.store.delete(Collections.singletonList(remove(location)));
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

    static void checkWrite(BaseRealm realm) {
        if (realm == null)
            throw new UnsupportedOperationException("This method is only available in managed mode.");
        realm.checkInTransaction();
    }

    public boolean isLoaded() {
        return true;
    }

    public boolean load() {
        return true;
    }

    // ---- aggregates --------------------------------------------------------------------------

    /** Long for integer fields, Double for floating ones (also when a query's double field matches nothing); 0 when nothing matches. */
    public Number sum(String field) {
        long whole = 0;
        double real = 0;
        boolean floating = false;
        for (Object v : numbers(field)) {
            if (v instanceof Double || v instanceof Float) {
                floating = true;
                real += ((Number) v).doubleValue();
            } else
                whole += ((Number) v).longValue();
        }
        if (!floating && isEmpty() && modelClass() != null && modelClass() != DynamicRealmObject.class) {
            Class<?> type = RealmStore.pathType(modelClass(), field);
            floating = type == double.class || type == Double.class || type == float.class || type == Float.class;
        }
        return floating ? (Number) (real + whole) : (Number) whole;
    }

    public Number min(String field) {
        return extreme(field, -1);
    }

    public Number max(String field) {
        return extreme(field, 1);
    }

    public double average(String field) {
        List<Object> values = numbers(field);
        double total = 0;
        for (Object v : values)
            total += ((Number) v).doubleValue();
        return values.isEmpty() ? 0 : total / values.size();
    }

    public Date minDate(String field) {
        return (Date) extremeValue(field, -1);
    }

    public Date maxDate(String field) {
        return (Date) extremeValue(field, 1);
    }

    private List<Object> numbers(String field) {
        List<Object> out = new ArrayList<>();
        for (Object row : this) {
            List<Object> values = RealmStore.values(row, field);
            Object v = values.isEmpty() ? null : values.get(0);
            if (v != null)
                out.add(v);
        }
        return out;
    }

    /** The smallest (sign -1) or largest (sign 1) value, widened to Long or Double; null when none. */
    private Number extreme(String field, int sign) {
        Object v = extremeValue(field, sign);
        if (v == null)
            return null;
        // A date field gives its milliseconds here, where Realm's min and max throw
        // IllegalArgumentException for a field that does not hold numbers.
        if (v instanceof Date)
            return ((Date) v).getTime();
        if (v instanceof Double || v instanceof Float)
            return ((Number) v).doubleValue();
        return ((Number) v).longValue();
    }

    private Object extremeValue(String field, int sign) {
        Object best = null;
        for (Object v : numbers(field))
            if (best == null || RealmQuery.compare(v, best) * sign > 0)
                best = v;
        return best;
    }
}
