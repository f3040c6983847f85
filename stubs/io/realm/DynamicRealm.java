// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM.
package io.realm;

/** The untyped view of a Realm file that a migration works on: rows by class name. */
public class DynamicRealm extends BaseRealm {

    private final RealmSchema schema;

    DynamicRealm(RealmConfiguration configuration, RealmStore store) {
        super(configuration, store);
        schema = new RealmSchema(store);
    }

    /** Opens the file of a configuration untyped, as a migration sees it (initialData is not run). */
    public static DynamicRealm getInstance(RealmConfiguration configuration) {
        RealmStore store;
        synchronized (RealmStore.class) {
            store = RealmStore.open(configuration);
            store.users++;
            store.created = false;
        }
        return new DynamicRealm(configuration, store);
    }

    public RealmSchema getSchema() {
        return schema;
    }

    public DynamicRealmObject createObject(String className) {
        if (store.primaryKeys.get(className) != null)
            throw new IllegalArgumentException("'" + className + "' has a primary key, use 'createObject(String, Object)' instead.");
        DynamicRealmObject row = schema.get(className).newRow();
        store.add(row);
        return row;
    }

    public DynamicRealmObject createObject(String className, Object primaryKeyValue) {
        String pk = store.primaryKeys.get(className);
        if (pk == null)
            throw new IllegalArgumentException("'" + className + "' has no primary key defined");
        DynamicRealmObject row = schema.get(className).newRow();
        row.values.put(pk, primaryKeyValue);
        store.add(row);
        return row;
    }

    public RealmQuery<DynamicRealmObject> where(String className) {
        return new RealmQuery<>(this, DynamicRealmObject.class, className, null);
    }

    public void delete(String className) {
        store.delete(store.rows(className));
    }
}
