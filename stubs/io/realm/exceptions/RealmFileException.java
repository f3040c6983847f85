// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM.
package io.realm.exceptions;

/** A Realm file could not be opened: not a Realm file, wrong key, unreadable. */
public class RealmFileException extends RuntimeException {
    public RealmFileException(String message) {
        super(message);
    }

    public RealmFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
