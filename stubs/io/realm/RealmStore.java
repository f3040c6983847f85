// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM.
package io.realm;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;
import io.realm.exceptions.RealmFileException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The objects of one Realm file, held in memory while any instance of it is open. A table is named
 * after the model's @RealmClass name, else its simple class name, and holds model instances (rows
 * read from the file stay {@link DynamicRealmObject}s until a typed query first asks for their
 * class). Every commit writes the whole store to its file: a header, then (AES-encrypted when a
 * key is set) a Java-serialized snapshot of plain values with links as (table, row) references.
 */
final class RealmStore {

    private static final byte[] MAGIC = "REALM-STANDIN-1".getBytes(StandardCharsets.US_ASCII);
    private static final Map<String, RealmStore> OPEN = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();

    final String path;
    long version;
    int users;
    /** Held from beginTransaction to commit or cancel: one write transaction at a time. */
    final Semaphore writeLock = new Semaphore(1);
    final LinkedHashMap<String, ArrayList<Object>> tables = new LinkedHashMap<>();
    /** Primary key field of the tables the migration made (typed tables take it from @PrimaryKey). */
    final HashMap<String, String> primaryKeys = new HashMap<>();
    /** Fields a migration added, with their defaults, for rows it creates later. */
    final HashMap<String, LinkedHashMap<String, Object>> addedFields = new HashMap<>();
    private final IdentityHashMap<Object, Boolean> managed = new IdentityHashMap<>();
    private final IdentityHashMap<DynamicRealmObject, Object> typed = new IdentityHashMap<>();
    private final HashMap<String, HashMap<Object, Object>> pkIndex = new HashMap<>();
    Realm lastRealm;
    /** Commits and cancels so far: results run their query again when it moved. */
    volatile long commits;

    private RealmStore(String path) {
        this.path = path;
    }

    /** Reads or creates the store of a configuration; runs initialData or the migration. */
    static synchronized RealmStore open(RealmConfiguration config) {
        RealmStore store = OPEN.get(config.getPath());
        if (store != null) {
            if (store.version != config.getSchemaVersion())
                throw new IllegalArgumentException("Configurations cannot be different if used to open the same file. Schema version " + config.getSchemaVersion() + " != " + store.version + " (" + config.getPath() + ")");
            return store;
        }
        File file = new File(config.getPath());
        if (file.exists() && file.length() > 0) {
            store = read(file, config.getEncryptionKey());
            if (store.version < config.getSchemaVersion()) {
                if (config.getMigration() == null)
                    throw new io.realm.exceptions.RealmMigrationNeededException(config.getPath(), "Migration is required due to the schema version " + store.version + " < " + config.getSchemaVersion());
                config.getMigration().migrate(new DynamicRealm(config, store), store.version, config.getSchemaVersion());
                store.version = config.getSchemaVersion();
                store.save(config.getPath(), config.getEncryptionKey());
            } else if (store.version > config.getSchemaVersion()) {
                throw new IllegalArgumentException("Provided schema version " + config.getSchemaVersion() + " is less than last set version " + store.version + ".");
            }
            OPEN.put(config.getPath(), store);
        } else {
            store = new RealmStore(config.getPath());
            store.version = config.getSchemaVersion();
            OPEN.put(config.getPath(), store);
            if (file.getParentFile() != null)
                file.getParentFile().mkdirs();
            store.save(config.getPath(), config.getEncryptionKey());
            store.created = true;
        }
        return store;
    }

    /** True once for a store made from no file: the first Realm on it runs initialData. */
    boolean created;

    static synchronized RealmStore find(String path) {
        return OPEN.get(path);
    }

    static synchronized void release(RealmStore store) {
        if (--store.users <= 0 && OPEN.get(store.path) == store)
            OPEN.remove(store.path);
    }

    static synchronized RealmStore owner(Object row) {
        for (RealmStore s : OPEN.values())
            if (s.isManaged(row))
                return s;
        return null;
    }

    // ---- rows ------------------------------------------------------------------------------

    static String tableOf(Object row) {
        return row instanceof DynamicRealmObject ? ((DynamicRealmObject) row).table : tableName(row.getClass());
    }

    /** The table of a model class: its @RealmClass name (what migrations call it), else its simple name. */
    static String tableName(Class<?> clazz) {
        RealmClass named = clazz.getAnnotation(RealmClass.class);
        return named != null && !named.name().isEmpty() ? named.name() : clazz.getSimpleName();
    }

    synchronized boolean isManaged(Object row) {
        return managed.containsKey(row);
    }

    synchronized ArrayList<Object> rows(String table) {
        ArrayList<Object> rows = tables.get(table);
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(table, rows);
        }
        return rows;
    }

    /** The rows of a model class, as instances of it; a copy, safe to iterate. */
    synchronized <E> List<E> rows(Class<E> clazz) {
        ArrayList<Object> rows = rows(tableName(clazz));
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i) instanceof DynamicRealmObject)
                rows.set(i, typed((DynamicRealmObject) rows.get(i), clazz));
        @SuppressWarnings("unchecked")
        List<E> copy = (List<E>) new ArrayList<>(rows);
        return copy;
    }

    synchronized void add(Object row) {
        if (managed.containsKey(row))
            return;
        String table = tableOf(row);
        String pk = primaryKeyField(row);
        if (pk != null) {
            Object key = normalize(get(row, pk));
            HashMap<Object, Object> index = index(table);
            if (index.containsKey(key))
                throw new IllegalArgumentException("Primary key value already exists: " + key + " .");
            index.put(key, row);
        }
        rows(table).add(row);
        markManaged(row);
    }

    private void markManaged(Object row) {
        managed.put(row, Boolean.TRUE);
        if (row instanceof RealmObject)
            ((RealmObject) row).wasManaged = true;
    }

    synchronized Object findByPrimaryKey(String table, Object key) {
        return index(table).get(normalize(key));
    }

    private HashMap<Object, Object> index(String table) {
        HashMap<Object, Object> index = pkIndex.get(table);
        if (index == null) {
            index = new HashMap<>();
            for (Object row : rows(table)) {
                Object live = live(row);
                String pk = primaryKeyField(live);
                if (pk != null)
                    index.put(normalize(get(live, pk)), live);
            }
            pkIndex.put(table, index);
        }
        return index;
    }

    String primaryKeyField(Object row) {
        if (row instanceof DynamicRealmObject)
            return primaryKeys.get(((DynamicRealmObject) row).table);
        return primaryKeyField(row.getClass());
    }

    static String primaryKeyField(Class<?> clazz) {
        for (Field f : fields(clazz))
            if (f.isAnnotationPresent(PrimaryKey.class))
                return nameOf(f);
        return null;
    }

    private static Object normalize(Object key) {
        if (key instanceof Number && !(key instanceof Double) && !(key instanceof Float))
            return ((Number) key).longValue();
        return key;
    }

    /** Deletes rows and clears every link and list entry that pointed at them. */
    synchronized void delete(Collection<?> doomed) {
        if (doomed.isEmpty())
            return;
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object row : doomed)
            if (managed.remove(row) != null)
                gone.add(row);
        if (gone.isEmpty())
            return;
        for (Map.Entry<String, ArrayList<Object>> table : tables.entrySet()) {
            ArrayList<Object> kept = new ArrayList<>(table.getValue().size());
            for (Object row : table.getValue())
                if (!gone.contains(row) && !gone.contains(live(row)))
                    kept.add(row);
            if (kept.size() != table.getValue().size()) {
                table.getValue().clear();
                table.getValue().addAll(kept);
                pkIndex.remove(table.getKey());
            }
        }
        for (ArrayList<Object> table : tables.values())
            for (Object row : table)
                unlink(live(row), gone);
    }

    private void unlink(Object row, Set<Object> gone) {
        if (row instanceof DynamicRealmObject) {
            for (Map.Entry<String, Object> e : ((DynamicRealmObject) row).values.entrySet()) {
                if (gone.contains(e.getValue()))
                    e.setValue(null);
                else if (e.getValue() instanceof List)
                    ((List<?>) e.getValue()).removeIf(gone::contains);
            }
            return;
        }
        try {
            for (Field f : fields(row.getClass())) {
                Object v = f.get(row);
                if (v != null && gone.contains(v))
                    f.set(row, null);
                else if (v instanceof List)
                    ((List<?>) v).removeIf(gone::contains);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized void deleteAll() {
        // Clearing tables also drops every table name, so until a table is used again,
        // RealmSchema.contains answers false for it. Realm's deleteAll removes only the objects
        // and keeps the schema, so every class stays in it.
        tables.clear();
        managed.clear();
        typed.clear();
        pkIndex.clear();
    }

    // ---- transactions ----------------------------------------------------------------------

    /** What cancelTransaction puts back: table contents and every row's field values. */
    synchronized Object undoPoint() {
        LinkedHashMap<String, ArrayList<Object>> saved = new LinkedHashMap<>();
        IdentityHashMap<Object, Object[]> values = new IdentityHashMap<>();
        for (Map.Entry<String, ArrayList<Object>> table : tables.entrySet()) {
            saved.put(table.getKey(), new ArrayList<>(table.getValue()));
            for (Object row : table.getValue()) {
                Object live = live(row);
                values.put(live, shallow(live));
            }
        }
        return new Object[]{saved, values, new IdentityHashMap<>(typed)};
    }

    @SuppressWarnings("unchecked")
    synchronized void rollback(Object point) {
        Object[] p = (Object[]) point;
        tables.clear();
        tables.putAll((Map<String, ArrayList<Object>>) p[0]);
        typed.clear();
        typed.putAll((Map<DynamicRealmObject, Object>) p[2]);
        managed.clear();
        for (ArrayList<Object> table : tables.values())
            for (Object row : table)
                managed.put(live(row), Boolean.TRUE);
        for (Map.Entry<Object, Object[]> e : ((IdentityHashMap<Object, Object[]>) p[1]).entrySet())
            restore(e.getKey(), e.getValue());
        pkIndex.clear();
    }

    private static Object[] shallow(Object row) {
        if (row instanceof DynamicRealmObject) {
            LinkedHashMap<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((DynamicRealmObject) row).values.entrySet())
                copy.put(e.getKey(), e.getValue() instanceof List ? new Object[]{e.getValue(), new ArrayList<>((List<?>) e.getValue())} : e.getValue());
            return new Object[]{copy};
        }
        List<Field> fields = fields(row.getClass());
        Object[] out = new Object[fields.size()];
        try {
            for (int i = 0; i < out.length; i++) {
                Object v = fields.get(i).get(row);
                out[i] = v instanceof List ? new Object[]{v, new ArrayList<>((List<?>) v)} : v instanceof Date ? new Date(((Date) v).getTime()) : v;
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Object unshallow(Object saved) {
        if (saved instanceof Object[]) {
            Object[] pair = (Object[]) saved;
            List<Object> list = (List<Object>) pair[0];
            list.clear();
            list.addAll((List<Object>) pair[1]);
            return list;
        }
        return saved;
    }

    @SuppressWarnings("unchecked")
    private static void restore(Object row, Object[] saved) {
        if (row instanceof DynamicRealmObject) {
            Map<String, Object> values = ((DynamicRealmObject) row).values;
            values.clear();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) saved[0]).entrySet())
                values.put(e.getKey(), unshallow(e.getValue()));
            return;
        }
        List<Field> fields = fields(row.getClass());
        try {
            for (int i = 0; i < saved.length; i++)
                fields.get(i).set(row, unshallow(saved[i]));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- field access ----------------------------------------------------------------------

    /** The stored fields of a model class: not static, not transient, not @Ignore. */
    static List<Field> fields(Class<?> clazz) {
        synchronized (FIELDS) {
            return fieldsOf(clazz);
        }
    }

    private static List<Field> fieldsOf(Class<?> clazz) {
        List<Field> fields = FIELDS.get(clazz);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass())
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isAnnotationPresent(Ignore.class) || f.isSynthetic())
                        continue;
                    f.setAccessible(true);
                    fields.add(f);
                }
            FIELDS.put(clazz, fields);
        }
        return fields;
    }

    /** The field's name in the Realm file: its @RealmField name, else the Java name. */
    static String nameOf(Field f) {
        RealmField named = f.getAnnotation(RealmField.class);
        if (named == null)
            return f.getName();
        return !named.name().isEmpty() ? named.name() : !named.value().isEmpty() ? named.value() : f.getName();
    }

    /** A field by its Java name, as typed queries name it, else by its name in the file (primary keys). */
    static Field field(Class<?> clazz, String name) {
        for (Field f : fields(clazz))
            if (f.getName().equals(name))
                return f;
        for (Field f : fields(clazz))
            if (nameOf(f).equals(name))
                return f;
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + clazz.getSimpleName() + "'.");
    }

    /** The declared type a field path ends at (list fields give their element type on the way). */
    static Class<?> pathType(Class<?> clazz, String path) {
        Class<?> type = clazz;
        for (String part : path.split("\\.")) {
            Field f = field(type, part);
            type = f.getType();
            if (List.class.isAssignableFrom(type) && f.getGenericType() instanceof ParameterizedType
                    && ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0] instanceof Class)
                type = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
        }
        return type;
    }

    static Object get(Object row, String name) {
        if (row instanceof DynamicRealmObject) {
            DynamicRealmObject d = (DynamicRealmObject) row;
            if (!d.values.containsKey(name))
                throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + d.table + "'.");
            return d.values.get(name);
        }
        try {
            return field(row.getClass(), name).get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object row, Field f, Object value) {
        try {
            f.set(row, coerce(value, f.getType()));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object coerce(Object v, Class<?> type) {
        if (v == null)
            return type.isPrimitive() ? coerce(0, type) : null;
        if (v instanceof Number) {
            Number n = (Number) v;
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
            if (type == float.class || type == Float.class) return n.floatValue();
            if (type == short.class || type == Short.class) return n.shortValue();
            if (type == byte.class || type == Byte.class) return n.byteValue();
            if (type == boolean.class || type == Boolean.class) return n.intValue() != 0;
        }
        return v;
    }

    /** The values a field path reaches: links are followed, lists on the way fan out. */
    static List<Object> values(Object row, String path) {
        List<Object> current = new ArrayList<>();
        current.add(row);
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (o == null) {
                    next.add(null);
                    continue;
                }
                Object v = get(o, parts[i]);
                if (i < parts.length - 1 && v instanceof List)
                    next.addAll((List<?>) v);
                else
                    next.add(v);
            }
            current = next;
        }
        return current;
    }

    // ---- typed <-> dynamic -----------------------------------------------------------------

    synchronized Object live(Object row) {
        if (row instanceof DynamicRealmObject) {
            Object t = typed.get(row);
            if (t != null)
                return t;
        }
        return row;
    }

    private Object typed(DynamicRealmObject d, Class<?> clazz) {
        Object o = typed.get(d);
        if (o != null)
            return o;
        o = newInstance(clazz);
        typed.put(d, o);
        managed.remove(d);
        markManaged(o);
        pkIndex.remove(d.table);
        for (Field f : fields(clazz)) {
            if (!d.values.containsKey(nameOf(f)))
                continue;
            try {
                set(o, f, toTyped(d.values.get(nameOf(f)), f.getType(), f.getGenericType()));
            } catch (IllegalArgumentException | ClassCastException e) {
                // A stored value of another type than the field now has keeps the field's default.
            }
        }
        return o;
    }

    private Object toTyped(Object v, Class<?> type, Type generic) {
        if (v instanceof DynamicRealmObject)
            return RealmModel.class.isAssignableFrom(type) ? typed((DynamicRealmObject) v, type) : null;
        if (v instanceof List) {
            Class<?> element = Object.class;
            if (generic instanceof ParameterizedType && ((ParameterizedType) generic).getActualTypeArguments()[0] instanceof Class)
                element = (Class<?>) ((ParameterizedType) generic).getActualTypeArguments()[0];
            RealmList<Object> list = new RealmList<>();
            for (Object e : (List<?>) v)
                list.add(toTyped(e, element, element));
            return list;
        }
        return coerce(v, type);
    }

    static Object newInstance(Class<?> clazz) {
        try {
            Constructor<?> c = clazz.getDeclaredConstructor();
            c.setAccessible(true);
            Object object = c.newInstance();
            // As in Realm, an object's list fields are never null: a new object starts with empty lists.
            for (Field f : fields(clazz))
                if (f.getType() == RealmList.class && f.get(object) == null)
                    f.set(object, new RealmList<>());
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create an object of " + clazz.getName() + ": it needs a no-argument constructor", e);
        }
    }

    // ---- file ------------------------------------------------------------------------------

    /** A link in the file: the row index of an object in its table. */
    static final class Ref implements Serializable {
        private static final long serialVersionUID = 1L;
        final String table;
        final int row;

        Ref(String table, int row) {
            this.table = table;
            this.row = row;
        }
    }

    /**
     * Brings into the store the unmanaged objects that stored ones link to, as Realm does when such
     * an object is set on a managed one: an object whose primary key is stored already updates that
     * object and the link is pointed at it; any other is added.
     */
    private void adoptLinked() {
        // Realm copies an unmanaged object into the Realm as soon as it is set on a managed link
        // or list, and the object passed in stays unmanaged. Here the same instance joins the
        // store instead, and only when a snapshot is taken. Until then, isManaged is false for it
        // and queries do not find it.
        ArrayList<Object> work = new ArrayList<>();
        for (ArrayList<Object> table : new ArrayList<>(tables.values()))
            for (Object row : table)
                work.add(live(row));
        IdentityHashMap<Object, Object> adopted = new IdentityHashMap<>();
        while (!work.isEmpty()) {
            Object row = work.remove(work.size() - 1);
            if (row instanceof DynamicRealmObject) {
                for (Map.Entry<String, Object> e : ((DynamicRealmObject) row).values.entrySet())
                    e.setValue(adoptValue(e.getValue(), adopted, work));
                continue;
            }
            try {
                for (Field f : fields(row.getClass())) {
                    Object v = f.get(row);
                    Object n = adoptValue(v, adopted, work);
                    if (n != v)
                        f.set(row, n);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Object adoptValue(Object v, IdentityHashMap<Object, Object> adopted, List<Object> work) {
        if (!(v instanceof List))
            return adoptOne(v, adopted, work);
        List<Object> list = (List<Object>) v;
        for (int i = 0; i < list.size(); i++) {
            Object n = adoptOne(list.get(i), adopted, work);
            if (n != list.get(i))
                list.set(i, n);
        }
        return v;
    }

    private Object adoptOne(Object v, IdentityHashMap<Object, Object> adopted, List<Object> work) {
        if (!(v instanceof RealmModel) || managed.containsKey(v) || managed.containsKey(live(v)))
            return v;
        Object done = adopted.get(v);
        if (done != null)
            return done;
        if (!(v instanceof DynamicRealmObject))
            rows(v.getClass());
        Object target = v;
        String pk = primaryKeyField(v);
        Object existing = pk == null ? null : index(tableOf(v)).get(normalize(get(v, pk)));
        // When the stored object with that primary key is a DynamicRealmObject, or of another
        // class, no fields are copied onto it. The linked object is then added as a second row,
        // and it replaces that key's entry in the primary key index.
        if (existing != null && existing.getClass() == v.getClass() && !(v instanceof DynamicRealmObject)) {
            try {
                for (Field f : fields(v.getClass()))
                    f.set(existing, f.get(v));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            target = existing;
        } else {
            rows(tableOf(v)).add(v);
            markManaged(v);
            if (pk != null)
                index(tableOf(v)).put(normalize(get(v, pk)), v);
        }
        adopted.put(v, target);
        work.add(target);
        return target;
    }

    synchronized byte[] snapshot() {
        adoptLinked();
        IdentityHashMap<Object, Ref> refs = new IdentityHashMap<>();
        for (Map.Entry<String, ArrayList<Object>> table : tables.entrySet())
            for (int i = 0; i < table.getValue().size(); i++)
                refs.put(live(table.getValue().get(i)), new Ref(table.getKey(), i));
        LinkedHashMap<String, ArrayList<LinkedHashMap<String, Object>>> out = new LinkedHashMap<>();
        HashMap<String, String> keys = new HashMap<>(primaryKeys);
        for (Map.Entry<String, ArrayList<Object>> table : tables.entrySet()) {
            ArrayList<LinkedHashMap<String, Object>> rows = new ArrayList<>();
            for (Object row : table.getValue()) {
                Object live = live(row);
                LinkedHashMap<String, Object> values = new LinkedHashMap<>();
                if (live instanceof DynamicRealmObject) {
                    for (Map.Entry<String, Object> e : ((DynamicRealmObject) live).values.entrySet())
                        values.put(e.getKey(), encode(e.getValue(), refs));
                } else {
                    try {
                        for (Field f : fields(live.getClass()))
                            values.put(nameOf(f), encode(f.get(live), refs));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                    String pk = primaryKeyField(live.getClass());
                    if (pk != null)
                        keys.put(table.getKey(), pk);
                }
                rows.add(values);
            }
            out.put(table.getKey(), rows);
        }
        HashMap<String, Object> root = new HashMap<>();
        root.put("version", version);
        root.put("tables", out);
        root.put("primaryKeys", keys);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bytes);
            oos.writeObject(root);
            oos.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object encode(Object v, IdentityHashMap<Object, Ref> refs) {
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof byte[] || v instanceof Character)
            return v;
        if (v instanceof Date)
            return new Date(((Date) v).getTime());
        if (v instanceof RealmModel || v instanceof DynamicRealmObject)
            return refs.get(live(v));
        if (v instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object e : (List<?>) v)
                list.add(encode(e, refs));
            return list;
        }
        // A value that is not Serializable is written as null, so it reads back as null. It is
        // dropped silently, with no error.
        return v instanceof Serializable ? v : null;
    }

    synchronized void save(String file, byte[] key) {
        write(new File(file), snapshot(), key);
    }

    static void write(File file, byte[] payload, byte[] key) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(MAGIC);
            if (key == null) {
                out.write(0);
                out.write(payload);
            } else {
                byte[] iv = new byte[16];
                new SecureRandom().nextBytes(iv);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, aesKey(key), new IvParameterSpec(iv));
                out.write(1);
                out.write(iv);
                out.write(cipher.doFinal(concat(MAGIC, payload)));
            }
            File tmp = new File(file.getPath() + ".tmp");
            Files.write(tmp.toPath(), out.toByteArray());
            Files.move(tmp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | java.security.GeneralSecurityException e) {
            throw new RealmFileException("Unable to write the Realm file " + file + ": " + e.getMessage(), e);
        }
    }

    private static SecretKeySpec aesKey(byte[] key) throws java.security.GeneralSecurityException {
        // This accepts a key of any length and turns it into a 256-bit AES key with SHA-256.
        // Realm's own configuration takes only 64-byte encryption keys.
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key), "AES");
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    @SuppressWarnings("unchecked")
    static RealmStore read(File file, byte[] key) {
        byte[] data;
        try {
            data = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new RealmFileException("Unable to open a realm at path '" + file + "': " + e.getMessage(), e);
        }
        // The file must be this class's own serialized format behind MAGIC. A file written by
        // Realm itself is rejected here as "Not a Realm file".
        if (data.length <= MAGIC.length || !Arrays.equals(Arrays.copyOf(data, MAGIC.length), MAGIC))
            throw new RealmFileException("Unable to open a realm at path '" + file + "': Not a Realm file.");
        byte[] payload;
        boolean encrypted = data[MAGIC.length] == 1;
        if (encrypted != (key != null))
            throw new RealmFileException("Unable to open a realm at path '" + file + "': Realm file decryption failed" + (key == null ? " (the file is encrypted and no key was given)." : " (the file is not encrypted)."));
        if (!encrypted) {
            payload = Arrays.copyOfRange(data, MAGIC.length + 1, data.length);
        } else {
            byte[] plain;
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, aesKey(key), new IvParameterSpec(data, MAGIC.length + 1, 16));
                plain = cipher.doFinal(data, MAGIC.length + 17, data.length - MAGIC.length - 17);
            } catch (java.security.GeneralSecurityException | RuntimeException e) {
                plain = null;
            }
            if (plain == null || plain.length < MAGIC.length || !Arrays.equals(Arrays.copyOf(plain, MAGIC.length), MAGIC))
                throw new RealmFileException("Unable to open a realm at path '" + file + "': Realm file decryption failed.");
            payload = Arrays.copyOfRange(plain, MAGIC.length, plain.length);
        }
        Map<String, Object> root;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(payload))) {
            root = (Map<String, Object>) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new RealmFileException("Unable to open a realm at path '" + file + "': Not a Realm file.", e);
        }
        RealmStore store = new RealmStore(file.getPath());
        store.version = (Long) root.get("version");
        store.primaryKeys.putAll((Map<String, String>) root.get("primaryKeys"));
        Map<String, ArrayList<LinkedHashMap<String, Object>>> tables = (Map<String, ArrayList<LinkedHashMap<String, Object>>>) root.get("tables");
        for (Map.Entry<String, ArrayList<LinkedHashMap<String, Object>>> table : tables.entrySet()) {
            // After a read, every row is a DynamicRealmObject keyed by its name in the file. Rows
            // become typed instances only when rows(Class) asks for their class.
            ArrayList<Object> rows = store.rows(table.getKey());
            for (LinkedHashMap<String, Object> values : table.getValue()) {
                DynamicRealmObject row = new DynamicRealmObject(store, table.getKey(), values);
                rows.add(row);
                store.managed.put(row, Boolean.TRUE);
            }
        }
        for (ArrayList<Object> rows : store.tables.values())
            for (Object row : rows)
                for (Map.Entry<String, Object> e : ((DynamicRealmObject) row).values.entrySet())
                    e.setValue(store.decode(e.getValue()));
        return store;
    }

    private Object decode(Object v) {
        if (v instanceof Ref) {
            ArrayList<Object> rows = tables.get(((Ref) v).table);
            // A reference to a missing table, or to a row past its end, decodes to null here. Such
            // a link is dropped rather than reported.
            return rows == null || ((Ref) v).row >= rows.size() ? null : rows.get(((Ref) v).row);
        }
        if (v instanceof List) {
            RealmList<Object> list = new RealmList<>();
            for (Object e : (List<?>) v)
                list.add(decode(e));
            return list;
        }
        return v;
    }
}
