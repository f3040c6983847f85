// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM.
package io.realm.exceptions;

/** The stored schema version is older than the configured one and no migration is set. */
public class RealmMigrationNeededException extends RuntimeException {
    public RealmMigrationNeededException(String path, String message) {
        super(message + " (" + path + ")");
    }
}
