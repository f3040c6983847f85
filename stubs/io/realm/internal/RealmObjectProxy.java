// Stands in for Realm Java's io.realm.internal.RealmObjectProxy (io.realm:realm-android), which cannot run on a JVM.
package io.realm.internal;

/** Implemented only by Realm's generated proxy classes, which the stand-in does not make. */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
