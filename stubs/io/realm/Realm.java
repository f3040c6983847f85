// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM.
package io.realm;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * One thread's handle on a Realm file. getInstance returns the thread's open instance of a file
 * (counting uses; close drops one) or opens a new one.
 */
public class Realm extends BaseRealm {

    public interface Transaction {
        void execute(Realm realm);
    }

    static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;
    private static final ThreadLocal<Map<String, Realm>> THREAD_INSTANCES = ThreadLocal.withInitial(HashMap::new);

    private int uses = 1;

    private Realm(RealmConfiguration configuration, RealmStore store) {
        super(configuration, store);
    }

    public static synchronized void init(Context context) {
        if (context == null)
            throw new IllegalArgumentException("Non-null context required.");
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null)
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        defaultConfiguration = configuration;
    }

    public static synchronized RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public static synchronized void removeDefaultConfiguration() {
        defaultConfiguration = null;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = getDefaultConfiguration();
        if (configuration == null) {
            if (applicationContext == null)
                throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
            // With no default configuration set, also after removeDefaultConfiguration, this stub
            // builds and sets one, where Realm.init sets the default itself and getDefaultInstance
            // throws once it has been removed.
            configuration = new RealmConfiguration.Builder().build();
            setDefaultConfiguration(configuration);
        }
        return getInstance(configuration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null)
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        Map<String, Realm> mine = THREAD_INSTANCES.get();
        Realm realm = mine.get(configuration.getPath());
        if (realm != null && !realm.isClosed()) {
            realm.uses++;
            return realm;
        }
        RealmStore store;
        synchronized (RealmStore.class) {
            store = RealmStore.open(configuration);
            store.users++;
        }
        realm = new Realm(configuration, store);
        mine.put(configuration.getPath(), realm);
        store.lastRealm = realm;
        if (store.created) {
            store.created = false;
            if (configuration.getInitialDataTransaction() != null) {
                try {
                    realm.executeTransaction(configuration.getInitialDataTransaction());
                } catch (RuntimeException e) {
                    // A file whose initial data failed is dropped, so the next open seeds it again.
                    realm.close();
                    deleteRealm(configuration);
                    throw e;
                }
            }
        }
        return realm;
    }

    /** Deletes the file of a configuration; every instance of it must be closed. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        synchronized (RealmStore.class) {
            if (RealmStore.find(configuration.getPath()) != null)
                throw new IllegalStateException("It's not allowed to delete the file associated with an open Realm. Remember to close() all the instances of the Realm before deleting its file: " + configuration.getPath());
            File file = new File(configuration.getPath());
            return file.exists() && file.delete();
        }
    }

    static Realm threadInstance(String path) {
        Realm realm = THREAD_INSTANCES.get().get(path);
        return realm == null || realm.isClosed() ? null : realm;
    }

    @Override
    boolean release() {
        if (--uses > 0)
            return true;
        Map<String, Realm> mine = THREAD_INSTANCES.get();
        if (mine.get(getPath()) == this)
            mine.remove(getPath());
        return false;
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null)
            throw new IllegalArgumentException("Transaction should not be null");
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException e) {
            // Only a RuntimeException cancels the transaction here, so an Error from the
            // transaction leaves it open, where Realm cancels for any Throwable.
            if (isInTransaction())
                cancelTransaction();
            throw e;
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz, null);
    }

    /** Adds a new object of a class that has no primary key. */
    public <E extends RealmModel> E createObject(Class<E> clazz) {
        checkInTransaction();
        if (RealmStore.primaryKeyField(clazz) != null)
            throw new IllegalArgumentException("'" + clazz.getSimpleName() + "' has a primary key, use 'createObject(Class<E>, Object)' instead.");
        @SuppressWarnings("unchecked")
        E object = (E) RealmStore.newInstance(clazz);
        store.add(object);
        return object;
    }

    /** Adds a new object with the given primary key value; the key must not exist yet. */
    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkInTransaction();
        String pk = RealmStore.primaryKeyField(clazz);
        if (pk == null)
            throw new IllegalArgumentException("'" + clazz.getSimpleName() + "' has no primary key defined");
        @SuppressWarnings("unchecked")
        E object = (E) RealmStore.newInstance(clazz);
        RealmStore.set(object, RealmStore.field(clazz, pk), primaryKeyValue);
        store.rows(clazz);
        store.add(object);
        return object;
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        checkInTransaction();
        return copyIn(object, false, new IdentityHashMap<>());
    }

    public <E extends RealmModel> List<E> copyToRealm(Iterable<E> objects) {
        checkInTransaction();
        IdentityHashMap<Object, Object> done = new IdentityHashMap<>();
        List<E> out = new ArrayList<>();
        for (E o : objects)
            out.add(copyIn(o, false, done));
        return out;
    }

    /** Adds the object, or, when its primary key exists, writes its values over the stored one. */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        return copyIn(object, true, new IdentityHashMap<>());
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        checkInTransaction();
        IdentityHashMap<Object, Object> done = new IdentityHashMap<>();
        List<E> out = new ArrayList<>();
        for (E o : objects)
            out.add(copyIn(o, true, done));
        return out;
    }

    public void insert(RealmModel object) {
        copyToRealm(object);
    }

    public void insert(Collection<? extends RealmModel> objects) {
        checkInTransaction();
        IdentityHashMap<Object, Object> done = new IdentityHashMap<>();
        for (RealmModel o : objects)
            copyIn(o, false, done);
    }

    public void insertOrUpdate(RealmModel object) {
        copyToRealmOrUpdate(object);
    }

    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        checkInTransaction();
        IdentityHashMap<Object, Object> done = new IdentityHashMap<>();
        for (RealmModel o : objects)
            copyIn(o, true, done);
    }

    @SuppressWarnings("unchecked")
    private <E> E copyIn(E object, boolean update, IdentityHashMap<Object, Object> done) {
        if (object == null)
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        if (store.isManaged(object))
            return object;
        Object copied = done.get(object);
        if (copied != null)
            return (E) copied;
        Class<?> clazz = object.getClass();
        store.rows(clazz);
        String pk = RealmStore.primaryKeyField(clazz);
        Object target = null;
        if (pk != null && update)
            target = store.findByPrimaryKey(RealmStore.tableName(clazz), RealmStore.get(object, pk));
        boolean isNew = target == null;
        if (isNew)
            target = RealmStore.newInstance(clazz);
        done.put(object, target);
        try {
            for (Field f : RealmStore.fields(clazz)) {
                Object v = f.get(object);
                if (v instanceof RealmModel)
                    v = copyIn(v, update, done);
                else if (v instanceof List) {
                    RealmList<Object> list = new RealmList<>();
                    for (Object e : (List<?>) v)
                        list.add(e instanceof RealmModel ? copyIn(e, update, done) : e);
                    v = list;
                }
                f.set(target, v);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (isNew)
            store.add(target);
        return (E) target;
    }

    public <E extends RealmModel> E copyFromRealm(E object) {
        return copyFromRealm(object, Integer.MAX_VALUE);
    }

    /** An unmanaged deep copy; links deeper than maxDepth are left null. */
    public <E extends RealmModel> E copyFromRealm(E object, int maxDepth) {
        checkOpen();
        // No check is made that maxDepth is zero or more or that the object is managed and valid,
        // so an unmanaged object is copied too, where Realm throws IllegalArgumentException in
        // those cases.
        return copyOut(object, maxDepth, new IdentityHashMap<>());
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        return copyFromRealm(objects, Integer.MAX_VALUE);
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects, int maxDepth) {
        checkOpen();
        IdentityHashMap<Object, Object> done = new IdentityHashMap<>();
        List<E> out = new ArrayList<>();
        for (E o : objects)
            out.add(copyOut(o, maxDepth, done));
        return out;
    }

    @SuppressWarnings("unchecked")
    private <E> E copyOut(E object, int depth, IdentityHashMap<Object, Object> done) {
        if (object == null)
            return null;
        Object copied = done.get(object);
        if (copied != null)
            return (E) copied;
        Object copy = RealmStore.newInstance(object.getClass());
        done.put(object, copy);
        try {
            for (Field f : RealmStore.fields(object.getClass())) {
                Object v = f.get(object);
                if (v instanceof RealmModel)
                    v = depth > 0 ? copyOut(v, depth - 1, done) : null;
                else if (v instanceof List) {
                    RealmList<Object> list = new RealmList<>();
                    for (Object e : (List<?>) v)
                        if (!(e instanceof RealmModel))
                            list.add(e);
                        else if (depth > 0)
                            list.add(copyOut(e, depth - 1, done));
                    v = list;
                } else if (v instanceof java.util.Date)
                    v = new java.util.Date(((java.util.Date) v).getTime());
                f.set(copy, v);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return (E) copy;
    }

    public void delete(Class<? extends RealmModel> clazz) {
        checkInTransaction();
        store.delete(store.rows(clazz));
    }

    public void deleteAll() {
        checkInTransaction();
        store.deleteAll();
    }
}
