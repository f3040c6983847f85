// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM.
package io.realm;

/** The classes of a Realm file, as a migration sees them. */
public class RealmSchema {

    private final RealmStore store;

    RealmSchema(RealmStore store) {
        this.store = store;
    }

    /**
     * The schema of a class. The stand-in makes a table when it is first used, so a class the app
     * has not stored anything of yet is answered with its empty table, as the real file holds
     * every model class.
     */
    public RealmObjectSchema get(String className) {
        store.rows(className);
        return new RealmObjectSchema(store, className);
    }

    public RealmObjectSchema create(String className) {
        if (!store.rows(className).isEmpty())
            throw new IllegalArgumentException("Class already exists: " + className);
        return new RealmObjectSchema(store, className);
    }

    public boolean contains(String className) {
        synchronized (store) {
            return store.tables.containsKey(className);
        }
    }
}
