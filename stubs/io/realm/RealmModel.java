// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM.
package io.realm;

/** Marks a class whose objects a Realm stores. */
public interface RealmModel {
}
