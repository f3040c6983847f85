// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * A query over the objects of one class (or of one list or result set). Conditions are joined by
 * AND; or() starts another alternative, beginGroup()/endGroup() bracket, not() negates the next
 * condition or group. A field path such as "syncMetadata.synced" follows links, and matches when
 * any object reached through a list on the way matches.
 */
public class RealmQuery<E> {

    private final BaseRealm realm;
    private final Class<E> clazz;
    private final String table;
    private final Collection<E> source;
    private final ArrayDeque<Group> groups = new ArrayDeque<>();
    private boolean negateNext;
    private final List<String> sortFields = new ArrayList<>();
    private final List<Sort> sortOrders = new ArrayList<>();
    private final List<String> distinctFields = new ArrayList<>();
    private long limit = -1;

    RealmQuery(BaseRealm realm, Class<E> clazz, Collection<E> source) {
        this(realm, clazz, clazz == null ? null : RealmStore.tableName(clazz), source);
    }

    RealmQuery(BaseRealm realm, Class<E> clazz, String table, Collection<E> source) {
        this.realm = realm;
        this.clazz = clazz;
        this.table = table;
        this.source = source;
        groups.push(new Group());
    }

    /** Alternatives of AND-joined conditions. */
    private static final class Group implements Predicate<Object> {
        final List<List<Predicate<Object>>> any = new ArrayList<>();

        Group() {
            any.add(new ArrayList<>());
        }

        @Override
        public boolean test(Object o) {
            for (List<Predicate<Object>> all : any) {
                boolean ok = true;
                for (Predicate<Object> p : all)
                    if (!p.test(o)) {
                        ok = false;
                        break;
                    }
                if (ok)
                    return true;
            }
            return false;
        }
    }

    private RealmQuery<E> add(Predicate<Object> p) {
        if (negateNext) {
            p = p.negate();
            negateNext = false;
        }
        List<List<Predicate<Object>>> any = groups.peek().any;
        any.get(any.size() - 1).add(p);
        return this;
    }

    /** A condition on a field path: true when any value the path reaches passes the test. */
    private RealmQuery<E> on(String field, Predicate<Object> test) {
        return add(o -> {
            for (Object v : RealmStore.values(o, field)) {
                if (v instanceof List) {
                    for (Object e : (List<?>) v)
                        if (test.test(e))
                            return true;
                } else if (test.test(v))
                    return true;
            }
            return false;
        });
    }

    /** A condition on the whole value a path reaches (lists not opened). */
    private RealmQuery<E> onValue(String field, Predicate<Object> test) {
        return add(o -> {
            for (Object v : RealmStore.values(o, field))
                if (test.test(v))
                    return true;
            return false;
        });
    }

    // ---- comparison helpers -----------------------------------------------------------------

    static int compare(Object a, Object b) {
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            if (isIntegral(a) && isIntegral(b))
                return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Date && b instanceof Date)
            return ((Date) a).compareTo((Date) b);
        if (a instanceof Boolean && b instanceof Boolean)
            return Boolean.compare((Boolean) a, (Boolean) b);
        int c = a.toString().compareToIgnoreCase(b.toString());
        return c != 0 ? c : a.toString().compareTo(b.toString());
    }

    private static boolean isIntegral(Object n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number)
            return compare(a, b) == 0;
        if (a instanceof byte[] && b instanceof byte[])
            return Arrays.equals((byte[]) a, (byte[]) b);
        return Objects.equals(a, b);
    }

    /**
     * Insensitive matching here, in fold and in like folds case for all Unicode letters, whereas
     * Realm folds case only for Latin-1 characters, so some non-Latin text matches here and not in
     * Realm.
     */
    private static boolean sameText(Object a, String b, Case c) {
        if (a == null || b == null)
            return a == null && b == null;
        return c == Case.INSENSITIVE ? a.toString().equalsIgnoreCase(b) : a.toString().equals(b);
    }

    private static String fold(Object s, Case c) {
        return c == Case.INSENSITIVE ? s.toString().toLowerCase(Locale.ROOT) : s.toString();
    }

    // ---- equalTo / notEqualTo / in -----------------------------------------------------------

    public RealmQuery<E> equalTo(String field, String value) {
        return equalTo(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String field, String value, Case casing) {
        return on(field, v -> sameText(v, value, casing));
    }

    private RealmQuery<E> equalToValue(String field, Object value) {
        return on(field, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String field, Byte value) { return equalToValue(field, value); }
    public RealmQuery<E> equalTo(String field, byte[] value) { return equalToValue(field, value); }
    public RealmQuery<E> equalTo(String field, Short value) { return equalToValue(field, value); }
    public RealmQuery<E> equalTo(String field, Integer value) { return equalToValue(field, value); }
    public RealmQuery<E> equalTo(String field, Long value) { return equalToValue(field, value); }
    public RealmQuery<E> equalTo(String field, Double value) { return equalToValue(field, value); }
    public RealmQuery<E> equalTo(String field, Float value) { return equalToValue(field, value); }
    public RealmQuery<E> equalTo(String field, Boolean value) { return equalToValue(field, value); }
    public RealmQuery<E> equalTo(String field, Date value) { return equalToValue(field, value); }

    public RealmQuery<E> notEqualTo(String field, String value) {
        return notEqualTo(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> notEqualTo(String field, String value, Case casing) {
        return on(field, v -> !sameText(v, value, casing));
    }

    private RealmQuery<E> notEqualToValue(String field, Object value) {
        return on(field, v -> !same(v, value));
    }

    public RealmQuery<E> notEqualTo(String field, Byte value) { return notEqualToValue(field, value); }
    public RealmQuery<E> notEqualTo(String field, byte[] value) { return notEqualToValue(field, value); }
    public RealmQuery<E> notEqualTo(String field, Short value) { return notEqualToValue(field, value); }
    public RealmQuery<E> notEqualTo(String field, Integer value) { return notEqualToValue(field, value); }
    public RealmQuery<E> notEqualTo(String field, Long value) { return notEqualToValue(field, value); }
    public RealmQuery<E> notEqualTo(String field, Double value) { return notEqualToValue(field, value); }
    public RealmQuery<E> notEqualTo(String field, Float value) { return notEqualToValue(field, value); }
    public RealmQuery<E> notEqualTo(String field, Boolean value) { return notEqualToValue(field, value); }
    public RealmQuery<E> notEqualTo(String field, Date value) { return notEqualToValue(field, value); }

    public RealmQuery<E> in(String field, String[] values) {
        return in(field, values, Case.SENSITIVE);
    }

    public RealmQuery<E> in(String field, String[] values, Case casing) {
        if (values == null || values.length == 0)
            throw new IllegalArgumentException("Non-empty 'values' must be provided.");
        return on(field, v -> {
            for (String s : values)
                if (sameText(v, s, casing))
                    return true;
            return false;
        });
    }

    private RealmQuery<E> inValues(String field, Object[] values) {
        if (values == null || values.length == 0)
            throw new IllegalArgumentException("Non-empty 'values' must be provided.");
        return on(field, v -> {
            for (Object s : values)
                if (same(v, s))
                    return true;
            return false;
        });
    }

    public RealmQuery<E> in(String field, Byte[] values) { return inValues(field, values); }
    public RealmQuery<E> in(String field, Short[] values) { return inValues(field, values); }
    public RealmQuery<E> in(String field, Integer[] values) { return inValues(field, values); }
    public RealmQuery<E> in(String field, Long[] values) { return inValues(field, values); }
    public RealmQuery<E> in(String field, Double[] values) { return inValues(field, values); }
    public RealmQuery<E> in(String field, Float[] values) { return inValues(field, values); }
    public RealmQuery<E> in(String field, Boolean[] values) { return inValues(field, values); }
    public RealmQuery<E> in(String field, Date[] values) { return inValues(field, values); }

    // ---- strings -----------------------------------------------------------------------------

    public RealmQuery<E> contains(String field, String value) {
        return contains(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String field, String value, Case casing) {
        return on(field, v -> v != null && value != null && fold(v, casing).contains(fold(value, casing)));
    }

    public RealmQuery<E> beginsWith(String field, String value) {
        return beginsWith(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> beginsWith(String field, String value, Case casing) {
        return on(field, v -> v != null && value != null && fold(v, casing).startsWith(fold(value, casing)));
    }

    public RealmQuery<E> endsWith(String field, String value) {
        return endsWith(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> endsWith(String field, String value, Case casing) {
        return on(field, v -> v != null && value != null && fold(v, casing).endsWith(fold(value, casing)));
    }

    /** '?' matches one character, '*' any run of characters. */
    public RealmQuery<E> like(String field, String value) {
        return like(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> like(String field, String value, Case casing) {
        StringBuilder regex = new StringBuilder();
        for (char ch : value.toCharArray())
            regex.append(ch == '*' ? ".*" : ch == '?' ? "." : Pattern.quote(String.valueOf(ch)));
        Pattern pattern = Pattern.compile(regex.toString(), casing == Case.INSENSITIVE ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL : Pattern.DOTALL);
        return on(field, v -> v != null && pattern.matcher(v.toString()).matches());
    }

    // ---- ranges ------------------------------------------------------------------------------

    private RealmQuery<E> cmp(String field, Object value, Predicate<Integer> ok) {
        return on(field, v -> v != null && ok.test(compare(v, value)));
    }

    public RealmQuery<E> greaterThan(String field, int value) { return cmp(field, value, c -> c > 0); }
    public RealmQuery<E> greaterThan(String field, long value) { return cmp(field, value, c -> c > 0); }
    public RealmQuery<E> greaterThan(String field, double value) { return cmp(field, value, c -> c > 0); }
    public RealmQuery<E> greaterThan(String field, float value) { return cmp(field, value, c -> c > 0); }
    public RealmQuery<E> greaterThan(String field, Date value) { return cmp(field, value, c -> c > 0); }
    public RealmQuery<E> greaterThanOrEqualTo(String field, int value) { return cmp(field, value, c -> c >= 0); }
    public RealmQuery<E> greaterThanOrEqualTo(String field, long value) { return cmp(field, value, c -> c >= 0); }
    public RealmQuery<E> greaterThanOrEqualTo(String field, double value) { return cmp(field, value, c -> c >= 0); }
    public RealmQuery<E> greaterThanOrEqualTo(String field, float value) { return cmp(field, value, c -> c >= 0); }
    public RealmQuery<E> greaterThanOrEqualTo(String field, Date value) { return cmp(field, value, c -> c >= 0); }
    public RealmQuery<E> lessThan(String field, int value) { return cmp(field, value, c -> c < 0); }
    public RealmQuery<E> lessThan(String field, long value) { return cmp(field, value, c -> c < 0); }
    public RealmQuery<E> lessThan(String field, double value) { return cmp(field, value, c -> c < 0); }
    public RealmQuery<E> lessThan(String field, float value) { return cmp(field, value, c -> c < 0); }
    public RealmQuery<E> lessThan(String field, Date value) { return cmp(field, value, c -> c < 0); }
    public RealmQuery<E> lessThanOrEqualTo(String field, int value) { return cmp(field, value, c -> c <= 0); }
    public RealmQuery<E> lessThanOrEqualTo(String field, long value) { return cmp(field, value, c -> c <= 0); }
    public RealmQuery<E> lessThanOrEqualTo(String field, double value) { return cmp(field, value, c -> c <= 0); }
    public RealmQuery<E> lessThanOrEqualTo(String field, float value) { return cmp(field, value, c -> c <= 0); }
    public RealmQuery<E> lessThanOrEqualTo(String field, Date value) { return cmp(field, value, c -> c <= 0); }

    private RealmQuery<E> between(String field, Object from, Object to) {
        return on(field, v -> v != null && compare(v, from) >= 0 && compare(v, to) <= 0);
    }

    public RealmQuery<E> between(String field, int from, int to) { return between(field, (Object) from, (Object) to); }
    public RealmQuery<E> between(String field, long from, long to) { return between(field, (Object) from, (Object) to); }
    public RealmQuery<E> between(String field, double from, double to) { return between(field, (Object) from, (Object) to); }
    public RealmQuery<E> between(String field, float from, float to) { return between(field, (Object) from, (Object) to); }
    public RealmQuery<E> between(String field, Date from, Date to) { return between(field, (Object) from, (Object) to); }

    // ---- null / empty ------------------------------------------------------------------------

    public RealmQuery<E> isNull(String field) {
        return onValue(field, Objects::isNull);
    }

    public RealmQuery<E> isNotNull(String field) {
        return onValue(field, Objects::nonNull);
    }

    private static boolean empty(Object v) {
        return (v instanceof String && ((String) v).isEmpty()) || (v instanceof List && ((List<?>) v).isEmpty()) || (v instanceof byte[] && ((byte[]) v).length == 0);
    }

    public RealmQuery<E> isEmpty(String field) {
        return onValue(field, RealmQuery::empty);
    }

    public RealmQuery<E> isNotEmpty(String field) {
        return onValue(field, v -> v != null && !empty(v));
    }

    // ---- grouping ----------------------------------------------------------------------------

    public RealmQuery<E> beginGroup() {
        Group g = new Group();
        add(g);
        groups.push(g);
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2)
            throw new IllegalStateException("endGroup() without a matching beginGroup()");
        groups.pop();
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().any.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> not() {
        negateNext = !negateNext;
        return this;
    }

    public RealmQuery<E> alwaysFalse() {
        return add(o -> false);
    }

    // ---- sort / distinct / limit -------------------------------------------------------------

    public RealmQuery<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String field, Sort order) {
        sortFields.add(field);
        sortOrders.add(order);
        return this;
    }

    public RealmQuery<E> sort(String field1, Sort order1, String field2, Sort order2) {
        return sort(field1, order1).sort(field2, order2);
    }

    public RealmQuery<E> sort(String[] fields, Sort[] orders) {
        if (fields.length != orders.length)
            throw new IllegalArgumentException("Number of fields and sort orders do not match.");
        for (int i = 0; i < fields.length; i++)
            sort(fields[i], orders[i]);
        return this;
    }

    public RealmQuery<E> distinct(String field, String... more) {
        distinctFields.add(field);
        distinctFields.addAll(Arrays.asList(more));
        return this;
    }

    public RealmQuery<E> limit(long limit) {
        if (limit < 1)
            throw new IllegalArgumentException("Only positive numbers above 0 are allowed. Yours was: " + limit);
        this.limit = limit;
        return this;
    }

    static <T> Comparator<T> comparator(List<String> fields, List<Sort> orders) {
        Comparator<T> c = (a, b) -> 0;
        for (int i = 0; i < fields.size(); i++) {
            String f = fields.get(i);
            Comparator<T> one = (a, b) -> compare(first(a, f), first(b, f));
            c = c.thenComparing(orders.get(i) == Sort.DESCENDING ? one.reversed() : one);
        }
        return c;
    }

    private static Object first(Object row, String field) {
        List<Object> values = RealmStore.values(row, field);
        return values.isEmpty() ? null : values.get(0);
    }

    // ---- results -----------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private List<E> candidates() {
        if (source != null)
            return new ArrayList<>(source);
        if (clazz != null && clazz != DynamicRealmObject.class)
            return realm.store.rows(clazz);
        synchronized (realm.store) {
            return new ArrayList<>((List<E>) realm.store.rows(table));
        }
    }

    private List<E> run() {
        if (realm != null)
            realm.checkOpen();
        if (groups.size() != 1)
            throw new IllegalStateException("Missing endGroup()");
        Group where = groups.peekLast();
        List<E> out = new ArrayList<>();
        for (E row : candidates())
            if (where.test(row))
                out.add(row);
        // Distinct always runs before sort, and limit last, whatever order the calls came in;
        // Realm instead applies sort, distinct and limit in the order they were added, so limit(1)
        // followed by sort can keep a different row there.
        if (!distinctFields.isEmpty()) {
            Set<List<Object>> seen = new HashSet<>();
            List<E> kept = new ArrayList<>();
            for (E row : out) {
                List<Object> key = new ArrayList<>();
                for (String f : distinctFields)
                    key.add(normalize(first(row, f)));
                if (seen.add(key))
                    kept.add(row);
            }
            out = kept;
        }
        if (!sortFields.isEmpty())
            out.sort(comparator(sortFields, sortOrders));
        if (limit >= 0 && out.size() > limit)
            out = new ArrayList<>(out.subList(0, (int) limit));
        return out;
    }

    private static Object normalize(Object v) {
        return v instanceof Number && isIntegral(v) ? (Object) ((Number) v).longValue() : v;
    }

    /** Live results: they run this query, as it stands now, again after each commit. */
    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, clazz, table, run(), copy()::run);
    }

    private RealmQuery<E> copy() {
        RealmQuery<E> q = new RealmQuery<>(realm, clazz, table, source);
        q.groups.peek().any.clear();
        for (List<Predicate<Object>> all : groups.peek().any)
            q.groups.peek().any.add(new ArrayList<>(all));
        q.sortFields.addAll(sortFields);
        q.sortOrders.addAll(sortOrders);
        q.distinctFields.addAll(distinctFields);
        q.limit = limit;
        return q;
    }

    /** Runs at once here; the results are loaded when returned. */
    public RealmResults<E> findAllAsync() {
        return findAll();
    }

    public E findFirst() {
        List<E> all = run();
        return all.isEmpty() ? null : all.get(0);
    }

    public E findFirstAsync() {
        // This can return null and gives an object that is already loaded, whereas Realm's
        // findFirstAsync returns at once a never-null object that is not yet loaded and turns
        // invalid when nothing matched.
        return findFirst();
    }

    public long count() {
        return run().size();
    }

    public Number sum(String field) {
        return findAll().sum(field);
    }

    public Number min(String field) {
        return findAll().min(field);
    }

    public Number max(String field) {
        return findAll().max(field);
    }

    public double average(String field) {
        return findAll().average(field);
    }

    public Date minimumDate(String field) {
        return findAll().minDate(field);
    }

    public Date maximumDate(String field) {
        return findAll().maxDate(field);
    }

    public boolean isValid() {
        return realm == null || !realm.isClosed();
    }

    public String getTypeQueried() {
        return table;
    }
}
