// Part of the stand-in for firebase-firestore (not served): how the in-process store keeps values.
// Written values are normalised the way Firestore stores them (whole numbers as Long, fractions as
// Double, dates as Timestamp, objects as maps of their properties), sentinels are resolved against
// the stored document, and values compare in Firestore's order of types.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Values {
    private Values() {
    }

    /** A written value as stored; FieldValue sentinels are kept for {@link #resolve}. */
    static Object normalize(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Long
                || v instanceof Double || v instanceof Timestamp || v instanceof FieldValue
                || v instanceof DocumentReference) {
            return v;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Float) return ((Number) v).doubleValue();
        if (v instanceof Number) return ((Number) v).doubleValue();
        // Characters become one-letter strings here, whereas Firestore rejects Character values
        // and asks for strings.
        if (v instanceof Character) return v.toString();
        if (v instanceof Date) return new Timestamp((Date) v);
        if (v instanceof Enum) return ((Enum<?>) v).name();
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                // Keys of any type are turned into strings here, whereas Firestore rejects maps
                // whose keys are not strings.
                out.put(String.valueOf(e.getKey()), normalize(e.getValue()));
            }
            return out;
        }
        if (v instanceof Collection) {
            List<Object> out = new ArrayList<>();
            for (Object o : (Collection<?>) v) out.add(normalize(o));
            return out;
        }
        // Arrays are stored as lists here, whereas Firestore refuses to serialise arrays and asks
        // for Lists.
        if (v.getClass().isArray()) {
            List<Object> out = new ArrayList<>();
            int n = java.lang.reflect.Array.getLength(v);
            for (int i = 0; i < n; i++) out.add(normalize(java.lang.reflect.Array.get(v, i)));
            return out;
        }
        return normalize(beanToMap(v));
    }

    /** A document's data from a Map or from an object's public getters and fields. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> toData(Object data) {
        if (data == null) throw new IllegalArgumentException("Provided data must not be null.");
        Object n = normalize(data instanceof Map ? data : beanToMap(data));
        return (Map<String, Object>) n;
    }

    private static Map<String, Object> beanToMap(Object bean) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Method m : bean.getClass().getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0
                    || m.getDeclaringClass() == Object.class) continue;
            String n = m.getName();
            String prop = null;
            if (n.startsWith("get") && n.length() > 3 && m.getReturnType() != void.class) prop = n.substring(3);
            else if (n.startsWith("is") && n.length() > 2
                    && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) prop = n.substring(2);
            if (prop == null) continue;
            try {
                out.put(Character.toLowerCase(prop.charAt(0)) + prop.substring(1), m.invoke(bean));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Could not serialize " + bean.getClass().getName(), e);
            }
        }
        for (Field f : bean.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers()) || out.containsKey(f.getName())) continue;
            try {
                out.put(f.getName(), f.get(bean));
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("Could not serialize " + bean.getClass().getName(), e);
            }
        }
        return out;
    }

    /** A deep copy, so callers never share the store's own maps and lists. */
    @SuppressWarnings("unchecked")
    static Object copy(Object v) {
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) out.put(e.getKey(), copy(e.getValue()));
            return out;
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<Object>) v) out.add(copy(o));
            return out;
        }
        return v;
    }

    /** The value at a dotted field path, or {@code missing} when the path does not exist. */
    @SuppressWarnings("unchecked")
    static Object getPath(Map<String, Object> data, String path, Object missing) {
        if (data == null) return missing;
        Object cur = data;
        for (String seg : path.split("\\.")) {
            if (!(cur instanceof Map) || !((Map<String, Object>) cur).containsKey(seg)) return missing;
            cur = ((Map<String, Object>) cur).get(seg);
        }
        return cur;
    }

    /** Writes one (already normalised) value at a dotted field path, resolving sentinels. */
    @SuppressWarnings("unchecked")
    static void setPath(Map<String, Object> data, String path, Object value) {
        String[] segs = path.split("\\.");
        Map<String, Object> cur = data;
        for (int i = 0; i < segs.length - 1; i++) {
            Object next = cur.get(segs[i]);
            if (!(next instanceof Map)) {
                if (value instanceof FieldValue.Delete) return;
                next = new LinkedHashMap<String, Object>();
                cur.put(segs[i], next);
            }
            cur = (Map<String, Object>) next;
        }
        String last = segs[segs.length - 1];
        if (value instanceof FieldValue.Delete) {
            cur.remove(last);
        } else {
            cur.put(last, resolve(value, cur.get(last)));
        }
    }

    /** Merges written data into stored data: maps merge field by field, other values replace. */
    @SuppressWarnings("unchecked")
    static void merge(Map<String, Object> target, Map<String, Object> data) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object v = e.getValue();
            Object old = target.get(e.getKey());
            if (v instanceof FieldValue.Delete) {
                target.remove(e.getKey());
            } else if (v instanceof Map && old instanceof Map) {
                merge((Map<String, Object>) old, (Map<String, Object>) v);
            } else if (v instanceof Map) {
                Map<String, Object> fresh = new LinkedHashMap<>();
                merge(fresh, (Map<String, Object>) v);
                target.put(e.getKey(), fresh);
            } else {
                target.put(e.getKey(), resolve(v, old));
            }
        }
    }

    /** Replaces the sentinels in a written value, given the value stored before it. */
    @SuppressWarnings("unchecked")
    static Object resolve(Object v, Object old) {
        if (v instanceof FieldValue.ServerTimestamp) return Timestamp.now();
        if (v instanceof FieldValue.Increment) {
            Number op = ((FieldValue.Increment) v).operand;
            if (!(old instanceof Long || old instanceof Double)) old = 0L;
            // Long sums wrap on overflow here, whereas Firestore turns an integer increment that
            // overflows into Long.MAX_VALUE or Long.MIN_VALUE.
            if (old instanceof Long && op instanceof Long) return (Long) old + (Long) op;
            return ((Number) old).doubleValue() + op.doubleValue();
        }
        if (v instanceof FieldValue.ArrayUnion) {
            List<Object> out = old instanceof List ? new ArrayList<>((List<Object>) old) : new ArrayList<>();
            for (Object o : ((FieldValue.ArrayUnion) v).elements) {
                Object n = normalize(o);
                if (indexOf(out, n) < 0) out.add(n);
            }
            return out;
        }
        if (v instanceof FieldValue.ArrayRemove) {
            List<Object> out = old instanceof List ? new ArrayList<>((List<Object>) old) : new ArrayList<>();
            for (Object o : ((FieldValue.ArrayRemove) v).elements) {
                Object n = normalize(o);
                int i;
                while ((i = indexOf(out, n)) >= 0) out.remove(i);
            }
            return out;
        }
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                if (!(e.getValue() instanceof FieldValue.Delete)) out.put(e.getKey(), resolve(e.getValue(), null));
            }
            return out;
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<Object>) v) out.add(resolve(o, null));
            return out;
        }
        return v;
    }

    static int indexOf(List<Object> list, Object v) {
        for (int i = 0; i < list.size(); i++) if (compare(list.get(i), v) == 0) return i;
        return -1;
    }

    /** Firestore's order of types: null, booleans, numbers, timestamps, strings, references, arrays, maps. */
    static int typeOrder(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Timestamp) return 3;
        if (v instanceof String) return 4;
        if (v instanceof DocumentReference) return 6;
        if (v instanceof List) return 8;
        // Any other type, such as Blob or GeoPoint, gets the map rank here, whereas Firestore puts
        // bytes between strings and references and geopoints between references and arrays.
        return 9;
    }

    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        int ta = typeOrder(a), tb = typeOrder(b);
        if (ta != tb) return Integer.compare(ta, tb);
        switch (ta) {
            case 0:
                return 0;
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
                // Double.compare sorts NaN above every number, whereas Firestore sorts NaN before
                // all other numbers.
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                return ((Timestamp) a).compareTo((Timestamp) b);
            case 4:
                // String.compareTo orders by UTF-16 code units, whereas Firestore orders strings
                // by their UTF-8 bytes, and the two orders differ for characters outside the Basic
                // Multilingual Plane.
                return ((String) a).compareTo((String) b);
            case 6:
                return ((DocumentReference) a).getPath().compareTo(((DocumentReference) b).getPath());
            case 8: {
                List<Object> la = (List<Object>) a, lb = (List<Object>) b;
                for (int i = 0; i < Math.min(la.size(), lb.size()); i++) {
                    int c = compare(la.get(i), lb.get(i));
                    if (c != 0) return c;
                }
                return Integer.compare(la.size(), lb.size());
            }
            default: {
                List<Map.Entry<String, Object>> ea = sortedEntries((Map<String, Object>) a);
                List<Map.Entry<String, Object>> eb = sortedEntries((Map<String, Object>) b);
                for (int i = 0; i < Math.min(ea.size(), eb.size()); i++) {
                    int c = ea.get(i).getKey().compareTo(eb.get(i).getKey());
                    if (c == 0) c = compare(ea.get(i).getValue(), eb.get(i).getValue());
                    if (c != 0) return c;
                }
                return Integer.compare(ea.size(), eb.size());
            }
        }
    }

    private static List<Map.Entry<String, Object>> sortedEntries(Map<String, Object> m) {
        List<Map.Entry<String, Object>> l = new ArrayList<>(m.entrySet());
        l.sort(Map.Entry.comparingByKey());
        return l;
    }
}
