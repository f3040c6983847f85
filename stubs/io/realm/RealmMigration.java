// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM.
package io.realm;

/** Upgrades a stored Realm whose schema version is older than the configured one. */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
