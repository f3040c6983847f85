// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM.
package io.realm;

import java.util.Collections;

/** Base class of the models; a model object is managed once a Realm stores it. */
public abstract class RealmObject implements RealmModel {

    public final void deleteFromRealm() {
        deleteFromRealm(this);
    }

    public static <E extends RealmModel> void deleteFromRealm(E object) {
        RealmStore store = object instanceof DynamicRealmObject ? ((DynamicRealmObject) object).store : RealmStore.owner(object);
        if (store == null || !store.isManaged(object))
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        store.delete(Collections.singletonList(object));
    }

    public final boolean isValid() {
        return isValid(this);
    }

    /** Unmanaged objects are always valid; managed ones until deleted or their Realm is closed. */
    public static <E extends RealmModel> boolean isValid(E object) {
        return !(object instanceof RealmObject) || RealmStore.owner(object) != null || !((RealmObject) object).wasManaged;
    }

    public final boolean isManaged() {
        return isManaged(this);
    }

    public static <E extends RealmModel> boolean isManaged(E object) {
        return RealmStore.owner(object) != null;
    }

    /** Listeners per managed object; each commit to the object's Realm tells them (see BaseRealm). */
    static final java.util.Map<RealmModel, java.util.List<RealmChangeListener<?>>> LISTENERS =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        LISTENERS.computeIfAbsent(this, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(listener);
    }

    public final <E extends RealmModel> void removeChangeListener(RealmChangeListener<E> listener) {
        java.util.List<RealmChangeListener<?>> listeners = LISTENERS.get(this);
        if (listeners != null) listeners.remove(listener);
    }

    @SuppressWarnings("unchecked")
    static void notifyListeners(RealmStore store) {
        java.util.List<java.util.Map.Entry<RealmModel, java.util.List<RealmChangeListener<?>>>> entries;
        synchronized (LISTENERS) {
            entries = new java.util.ArrayList<>(LISTENERS.entrySet());
        }
        for (java.util.Map.Entry<RealmModel, java.util.List<RealmChangeListener<?>>> e : entries) {
            RealmModel object = e.getKey();
            if (object == null || RealmStore.owner(object) != store) continue;
            for (RealmChangeListener<?> l : e.getValue()) {
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> ((RealmChangeListener<RealmModel>) l).onChange(object));
            }
        }
    }

    public final boolean isLoaded() {
        return true;
    }

    public final boolean load() {
        return true;
    }

    /** The Realm of a managed object (this thread's instance of its file), null when unmanaged. */
    public Realm getRealm() {
        RealmStore store = RealmStore.owner(this);
        if (store == null)
            return null;
        Realm mine = Realm.threadInstance(store.path);
        return mine != null ? mine : store.lastRealm;
    }

    transient boolean wasManaged;
}
