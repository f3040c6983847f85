// Stand-in for com.google.firebase.firestore.FieldValue (firebase-firestore is not served): sentinel
// values that the FirebaseFirestore stand-in resolves against the stored document when a write lands.
package com.google.firebase.firestore;

import java.util.Arrays;
import java.util.List;

public abstract class FieldValue {
    FieldValue() {
    }

    static final class ServerTimestamp extends FieldValue {
    }

    static final class Delete extends FieldValue {
    }

    static final class Increment extends FieldValue {
        final Number operand;

        Increment(Number operand) {
            this.operand = operand;
        }
    }

    static final class ArrayUnion extends FieldValue {
        final List<Object> elements;

        ArrayUnion(List<Object> elements) {
            this.elements = elements;
        }
    }

    static final class ArrayRemove extends FieldValue {
        final List<Object> elements;

        ArrayRemove(List<Object> elements) {
            this.elements = elements;
        }
    }

    /**
     * Each call makes a new sentinel object, while Firestore hands back one shared instance for
     * serverTimestamp and one for delete.
     */
    public static FieldValue serverTimestamp() {
        return new ServerTimestamp();
    }

    public static FieldValue delete() {
        return new Delete();
    }

    public static FieldValue increment(long l) {
        return new Increment(l);
    }

    public static FieldValue increment(double d) {
        return new Increment(d);
    }

    public static FieldValue arrayUnion(Object... elements) {
        return new ArrayUnion(Arrays.asList(elements));
    }

    public static FieldValue arrayRemove(Object... elements) {
        return new ArrayRemove(Arrays.asList(elements));
    }
}
