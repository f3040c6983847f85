// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/** The objects a query found, in order. Deleting through it also drops them from it. */
public class RealmResults<E> extends ArrayList<E> {

    final BaseRealm realm;
    final Class<E> clazz;
    final String table;

    RealmResults(BaseRealm realm, Class<E> clazz, String table, Collection<E> rows) {
        super(rows);
        this.realm = realm;
        this.clazz = clazz;
        this.table = table;
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(realm, clazz, table, this);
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
        RealmResults<E> sorted = new RealmResults<>(realm, clazz, table, this);
        sorted.sort(RealmQuery.comparator(Arrays.asList(fields), Arrays.asList(orders)));
        return sorted;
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

    public boolean deleteAllFromRealm() {
        checkWrite(realm);
        if (isEmpty())
            return false;
        realm.store.delete(new ArrayList<>(this));
        clear();
        return true;
    }

    public void deleteFromRealm(int location) {
        checkWrite(realm);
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

    static void checkWrite(BaseRealm realm) {
        if (realm == null)
            throw new UnsupportedOperationException("This method is only available in managed mode.");
        realm.checkInTransaction();
    }

    public Number sum(String field) {
        Number sum = sum(this, field);
        if (clazz != null && clazz != DynamicRealmObject.class && sum instanceof Long && isEmpty()) {
            Class<?> type = RealmStore.pathType(clazz, field);
            if (type == double.class || type == Double.class || type == float.class || type == Float.class)
                return 0d;
        }
        return sum;
    }

    public Number min(String field) {
        return extreme(this, field, -1);
    }

    public Number max(String field) {
        return extreme(this, field, 1);
    }

    public double average(String field) {
        return average(this, field);
    }

    public Date minDate(String field) {
        return (Date) extremeValue(this, field, -1);
    }

    public Date maxDate(String field) {
        return (Date) extremeValue(this, field, 1);
    }

    public boolean isLoaded() {
        return true;
    }

    public boolean load() {
        return true;
    }

    public boolean isValid() {
        return realm == null || !realm.isClosed();
    }

    public boolean isManaged() {
        return true;
    }

    public Realm getRealm() {
        return realm instanceof Realm ? (Realm) realm : null;
    }

    // ---- aggregates shared with RealmList ----------------------------------------------------

    private static List<Object> numbers(Collection<?> rows, String field) {
        List<Object> out = new ArrayList<>();
        for (Object row : rows) {
            List<Object> values = RealmStore.values(row, field);
            Object v = values.isEmpty() ? null : values.get(0);
            if (v != null)
                out.add(v);
        }
        return out;
    }

    /** Long for integer fields, Double for floating ones; 0 when nothing matches. */
    static Number sum(Collection<?> rows, String field) {
        long whole = 0;
        double real = 0;
        boolean floating = false;
        for (Object v : numbers(rows, field)) {
            if (v instanceof Double || v instanceof Float) {
                floating = true;
                real += ((Number) v).doubleValue();
            } else
                whole += ((Number) v).longValue();
        }
        return floating ? (Number) (real + whole) : (Number) whole;
    }

    static double average(Collection<?> rows, String field) {
        List<Object> values = numbers(rows, field);
        double total = 0;
        for (Object v : values)
            total += ((Number) v).doubleValue();
        return values.isEmpty() ? 0 : total / values.size();
    }

    /** The smallest (sign -1) or largest (sign 1) value, widened to Long or Double; null when none. */
    static Number extreme(Collection<?> rows, String field, int sign) {
        Object v = extremeValue(rows, field, sign);
        if (v == null)
            return null;
        if (v instanceof Date)
            return ((Date) v).getTime();
        if (v instanceof Double || v instanceof Float)
            return ((Number) v).doubleValue();
        return ((Number) v).longValue();
    }

    static Object extremeValue(Collection<?> rows, String field, int sign) {
        Object best = null;
        for (Object v : numbers(rows, field))
            if (best == null || RealmQuery.compare(v, best) * sign > 0)
                best = v;
        return best;
    }
}
