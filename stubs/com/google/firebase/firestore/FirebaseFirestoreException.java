// Stand-in for com.google.firebase.firestore.FirebaseFirestoreException (firebase-firestore is not served).
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    /**
     * Only four of Firestore's codes exist here; UNAVAILABLE and the others are absent.
     */
    public enum Code {
        OK,
        INVALID_ARGUMENT,
        NOT_FOUND,
        ABORTED
    }

    private final Code code;

    public FirebaseFirestoreException(String message, Code code) {
        super(message);
        this.code = code;
    }

    public FirebaseFirestoreException(String message, Code code, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
