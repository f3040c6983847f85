// Stand-in for com.google.firebase.firestore.SetOptions (firebase-firestore is not served).
package com.google.firebase.firestore;

public final class SetOptions {
    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    /** Writes merge into the stored document instead of replacing it. */
    public static SetOptions merge() {
        return MERGE;
    }

    boolean isMerge() {
        return this == MERGE;
    }
}
