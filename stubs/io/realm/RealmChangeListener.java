// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM.
package io.realm;

/** Told, on the main thread, when a commit changes what it listens to. */
public interface RealmChangeListener<T> {
    void onChange(T t);
}
