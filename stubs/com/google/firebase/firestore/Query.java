// Stand-in for com.google.firebase.firestore.Query (firebase-firestore is not served): filters,
// ordering, a cursor and a limit over one collection of the in-process store. As in Firestore, a
// document lacking a filtered or ordered field is left out, values compare in Firestore's order of
// types, results end in document-id order, and an inequality filter orders by its field first.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Queries here compare by identity, whereas Firestore's Query defines equals over the query it
 * wraps and its Firestore instance.
 */
public class Query {
    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    private enum Op { EQ, NE, LT, LE, GT, GE, IN, NOT_IN, ARRAY_CONTAINS, ARRAY_CONTAINS_ANY }

    private static final Object MISSING = new Object();

    private static final class Filter {
        final String field;
        final Op op;
        final Object value;

        Filter(String field, Op op, Object value) {
            this.field = field;
            this.op = op;
            this.value = Values.normalize(value);
        }
    }

    private static final class Order {
        final String field;
        final Direction direction;

        Order(String field, Direction direction) {
            this.field = field;
            this.direction = direction;
        }
    }

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<Filter> filters;
    private final List<Order> orders;
    private final long limit;
    /** Order-field values (and for a snapshot cursor, the document path) the results start after. */
    private final List<Object> startAfter;
    private final String startAfterPath;

    Query(FirebaseFirestore firestore, String collectionPath) {
        this(firestore, collectionPath, Collections.emptyList(), Collections.emptyList(), -1, null, null);
    }

    private Query(FirebaseFirestore firestore, String collectionPath, List<Filter> filters, List<Order> orders,
                  long limit, List<Object> startAfter, String startAfterPath) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
        this.startAfter = startAfter;
        this.startAfterPath = startAfterPath;
    }

    /**
     * Filters are not checked here, whereas Firestore throws IllegalArgumentException for cases
     * such as an empty whereIn or whereNotIn list.
     */
    private Query where(String field, Op op, Object value) {
        List<Filter> f = new ArrayList<>(filters);
        f.add(new Filter(field, op, value));
        return new Query(firestore, collectionPath, f, orders, limit, startAfter, startAfterPath);
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, Op.EQ, value);
    }

    public Query whereNotEqualTo(String field, Object value) {
        return where(field, Op.NE, value);
    }

    public Query whereLessThan(String field, Object value) {
        return where(field, Op.LT, value);
    }

    public Query whereLessThanOrEqualTo(String field, Object value) {
        return where(field, Op.LE, value);
    }

    public Query whereGreaterThan(String field, Object value) {
        return where(field, Op.GT, value);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(field, Op.GE, value);
    }

    public Query whereIn(String field, List<?> values) {
        return where(field, Op.IN, values);
    }

    public Query whereNotIn(String field, List<?> values) {
        return where(field, Op.NOT_IN, values);
    }

    public Query whereArrayContains(String field, Object value) {
        return where(field, Op.ARRAY_CONTAINS, value);
    }

    public Query whereArrayContainsAny(String field, List<?> values) {
        return where(field, Op.ARRAY_CONTAINS_ANY, values);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        List<Order> o = new ArrayList<>(orders);
        o.add(new Order(field, direction));
        return new Query(firestore, collectionPath, filters, o, limit, startAfter, startAfterPath);
    }

    public Query limit(long limit) {
        // Any limit is accepted, so 0 yields no documents and a negative one means no limit,
        // whereas Firestore throws IllegalArgumentException unless the limit is positive.
        return new Query(firestore, collectionPath, filters, orders, limit, startAfter, startAfterPath);
    }

    /** Results start after this document, by the query's order fields and then its id. */
    public Query startAfter(DocumentSnapshot snapshot) {
        // A snapshot of a missing document is accepted here, whereas Firestore throws
        // IllegalArgumentException for it.
        List<Object> values = new ArrayList<>();
        for (Order o : effectiveOrders()) values.add(Values.normalize(snapshot.get(o.field)));
        return new Query(firestore, collectionPath, filters, orders, limit, values, snapshot.getReference().getPath());
    }

    /** Results start after these values of the query's order fields. */
    public Query startAfter(Object... fieldValues) {
        // Values beyond the query's order fields are kept but never compared, whereas Firestore
        // throws when startAfter gets more values than there are orderBy clauses.
        List<Object> values = new ArrayList<>();
        for (Object v : fieldValues) values.add(Values.normalize(v));
        return new Query(firestore, collectionPath, filters, orders, limit, values, null);
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(new QuerySnapshot(run(), Collections.emptyList()));
    }

    public Task<QuerySnapshot> get(Source source) {
        // The source is ignored here too, as in DocumentReference.get(Source).
        return get();
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        FirebaseFirestore.Watch watch = new FirebaseFirestore.Watch(firestore) {
            private Map<String, QueryDocumentSnapshot> last;

            @Override
            void refresh() {
                List<QueryDocumentSnapshot> now = run();
                Map<String, QueryDocumentSnapshot> byPath = new LinkedHashMap<>();
                for (QueryDocumentSnapshot d : now) byPath.put(d.getReference().getPath(), d);
                List<DocumentChange> changes = new ArrayList<>();
                Map<String, QueryDocumentSnapshot> before = last == null ? Collections.emptyMap() : last;
                for (QueryDocumentSnapshot d : now) {
                    QueryDocumentSnapshot old = before.get(d.getReference().getPath());
                    if (old == null) changes.add(new DocumentChange(DocumentChange.Type.ADDED, d));
                    else if (!Objects.equals(old.getData(), d.getData())) {
                        changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, d));
                    }
                }
                for (Map.Entry<String, QueryDocumentSnapshot> e : before.entrySet()) {
                    if (!byPath.containsKey(e.getKey())) changes.add(new DocumentChange(DocumentChange.Type.REMOVED, e.getValue()));
                }
                boolean firstSnapshot = last == null;
                last = byPath;
                if (!firstSnapshot && changes.isEmpty()) return;
                QuerySnapshot snapshot = new QuerySnapshot(now, changes);
                deliver(() -> listener.onEvent(snapshot, null));
            }
        };
        watch.start();
        return watch;
    }

    // ---- evaluation ----

    private List<Order> effectiveOrders() {
        List<Order> o = new ArrayList<>(orders);
        if (o.isEmpty()) {
            for (Filter f : filters) {
                if (f.op == Op.LT || f.op == Op.LE || f.op == Op.GT || f.op == Op.GE || f.op == Op.NE || f.op == Op.NOT_IN) {
                    o.add(new Order(f.field, Direction.ASCENDING));
                    break;
                }
            }
        }
        return o;
    }

    /**
     * No index is ever required and no error is ever raised, whereas Firestore fails a composite
     * query that lacks an index with FAILED_PRECONDITION.
     */
    List<QueryDocumentSnapshot> run() {
        List<Order> order = effectiveOrders();
        List<QueryDocumentSnapshot> out = new ArrayList<>();
        for (QueryDocumentSnapshot d : firestore.collectionDocuments(collectionPath)) {
            Map<String, Object> data = d.getData();
            boolean keep = true;
            for (Filter f : filters) keep &= matches(f, Values.getPath(data, f.field, MISSING));
            for (Order o : order) keep &= Values.getPath(data, o.field, MISSING) != MISSING;
            if (keep) out.add(d);
        }
        Direction last = order.isEmpty() ? Direction.ASCENDING : order.get(order.size() - 1).direction;
        out.sort((a, b) -> {
            for (Order o : order) {
                int c = Values.compare(a.get(o.field), b.get(o.field));
                if (c != 0) return o.direction == Direction.ASCENDING ? c : -c;
            }
            int c = a.getReference().getPath().compareTo(b.getReference().getPath());
            return last == Direction.ASCENDING ? c : -c;
        });
        if (startAfter != null) {
            List<QueryDocumentSnapshot> after = new ArrayList<>();
            for (QueryDocumentSnapshot d : out) if (isAfterCursor(d, order, last)) after.add(d);
            out = after;
        }
        if (limit >= 0 && out.size() > limit) out = new ArrayList<>(out.subList(0, (int) limit));
        return out;
    }

    private boolean isAfterCursor(DocumentSnapshot d, List<Order> order, Direction last) {
        for (int i = 0; i < order.size() && i < startAfter.size(); i++) {
            int c = Values.compare(d.get(order.get(i).field), startAfter.get(i));
            if (order.get(i).direction == Direction.DESCENDING) c = -c;
            if (c != 0) return c > 0;
        }
        if (startAfterPath == null) return false;
        int c = d.getReference().getPath().compareTo(startAfterPath);
        return last == Direction.ASCENDING ? c > 0 : c < 0;
    }

    @SuppressWarnings("unchecked")
    private static boolean matches(Filter f, Object v) {
        if (v == MISSING) return false;
        switch (f.op) {
            case EQ:
                return Values.typeOrder(v) == Values.typeOrder(f.value) && Values.compare(v, f.value) == 0;
            case NE:
                return v != null && !(Values.typeOrder(v) == Values.typeOrder(f.value) && Values.compare(v, f.value) == 0);
            case LT:
            case LE:
            case GT:
            case GE: {
                if (v == null || Values.typeOrder(v) != Values.typeOrder(f.value)) return false;
                int c = Values.compare(v, f.value);
                return f.op == Op.LT ? c < 0 : f.op == Op.LE ? c <= 0 : f.op == Op.GT ? c > 0 : c >= 0;
            }
            case IN:
                return Values.indexOf((List<Object>) f.value, v) >= 0;
            case NOT_IN:
                return v != null && Values.indexOf((List<Object>) f.value, v) < 0;
            case ARRAY_CONTAINS:
                return v instanceof List && Values.indexOf((List<Object>) v, f.value) >= 0;
            default:
                if (!(v instanceof List)) return false;
                for (Object o : (List<Object>) f.value) if (Values.indexOf((List<Object>) v, o) >= 0) return true;
                return false;
        }
    }

    @Override
    public String toString() {
        return "Query(" + collectionPath + ")";
    }

}
