// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM.
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
