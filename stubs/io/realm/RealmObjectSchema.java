// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One class of a Realm file during a migration. Adding a field gives every existing row the
 * field's default value (0, false, "" for a required string, null, an empty list).
 */
public class RealmObjectSchema {

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private final RealmStore store;
    private final String className;

    RealmObjectSchema(RealmStore store, String className) {
        this.store = store;
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    private Map<String, Object> defaults() {
        synchronized (store) {
            return store.addedFields.computeIfAbsent(className, k -> new LinkedHashMap<>());
        }
    }

    DynamicRealmObject newRow() {
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : defaults().entrySet())
            values.put(e.getKey(), e.getValue() instanceof List ? new RealmList<>() : e.getValue());
        synchronized (store) {
            for (Object row : store.rows(className))
                if (row instanceof DynamicRealmObject)
                    for (String field : ((DynamicRealmObject) row).values.keySet())
                        if (!values.containsKey(field))
                            values.put(field, emptyLike(((DynamicRealmObject) row).values.get(field)));
        }
        return new DynamicRealmObject(store, className, values);
    }

    private static Object emptyLike(Object v) {
        if (v instanceof List) return new RealmList<>();
        if (v instanceof Integer) return 0;
        if (v instanceof Long) return 0L;
        if (v instanceof Double) return 0d;
        if (v instanceof Float) return 0f;
        if (v instanceof Short) return (short) 0;
        if (v instanceof Byte) return (byte) 0;
        if (v instanceof Boolean) return false;
        return null;
    }

    private static Object defaultValue(Class<?> type, boolean required) {
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == double.class) return 0d;
        if (type == float.class) return 0f;
        if (type == short.class) return (short) 0;
        if (type == byte.class) return (byte) 0;
        if (type == boolean.class) return false;
        if (required && type == String.class) return "";
        if (required && type == byte[].class) return new byte[0];
        if (required && type == Date.class) return new Date(0);
        return required ? RealmStore.coerce(0, type) : null;
    }

    /**
     * A field that already exists just gets its default replaced and keeps its row values here,
     * whereas Realm's add methods throw IllegalArgumentException for a field name already in the
     * class.
     */
    private RealmObjectSchema addWithDefault(String field, Object value) {
        defaults().put(field, value);
        synchronized (store) {
            for (Object row : store.rows(className))
                if (row instanceof DynamicRealmObject && !((DynamicRealmObject) row).values.containsKey(field))
                    ((DynamicRealmObject) row).values.put(field, value instanceof List ? new RealmList<>() : value);
        }
        return this;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        List<FieldAttribute> attrs = Arrays.asList(attributes);
        if (attrs.contains(FieldAttribute.PRIMARY_KEY))
            store.primaryKeys.put(className, fieldName);
        return addWithDefault(fieldName, defaultValue(fieldType, attrs.contains(FieldAttribute.REQUIRED) || attrs.contains(FieldAttribute.PRIMARY_KEY) && fieldType.isPrimitive()));
    }

    /**
     * The linked schema is ignored, so nothing records the target class and rows just get null;
     * Realm keeps the link's target class. The list variants below likewise ignore their second
     * argument.
     */
    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        return addWithDefault(fieldName, null);
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        return addWithDefault(fieldName, new ArrayList<>());
    }

    public RealmObjectSchema addRealmListField(String fieldName, Class<?> primitiveType) {
        return addWithDefault(fieldName, new ArrayList<>());
    }

    /** Calls the function on every row of the class (on a copy of the row list). */
    public RealmObjectSchema transform(Function function) {
        List<Object> rows;
        synchronized (store) {
            rows = new ArrayList<>(store.rows(className));
        }
        for (Object row : rows)
            if (row instanceof DynamicRealmObject && store.isManaged(row))
                function.apply((DynamicRealmObject) row);
        return this;
    }
}
