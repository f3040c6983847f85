// Stand-in for com.google.firebase.firestore.Transaction (firebase-firestore is not served): reads see
// the store as it is (no other write runs meanwhile), writes are applied together when the function returns.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Transaction {
    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    private final FirebaseFirestore firestore;
    final List<FirebaseFirestore.Write> writes = new ArrayList<>();

    Transaction(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public DocumentSnapshot get(DocumentReference ref) throws FirebaseFirestoreException {
        if (!writes.isEmpty()) {
            throw new FirebaseFirestoreException("Firestore transactions require all reads to be executed before all writes.",
                    FirebaseFirestoreException.Code.INVALID_ARGUMENT);
        }
        return firestore.snapshot(ref);
    }

    public Transaction set(DocumentReference ref, Object data) {
        writes.add(FirebaseFirestore.setWrite(ref, data, null));
        return this;
    }

    public Transaction set(DocumentReference ref, Object data, SetOptions options) {
        writes.add(FirebaseFirestore.setWrite(ref, data, options));
        return this;
    }

    /**
     * Only a whole map can be given here; the SDK's Transaction.update also takes field and value
     * pairs, by name or by FieldPath.
     */
    public Transaction update(DocumentReference ref, Map<String, Object> data) {
        writes.add(FirebaseFirestore.updateWrite(ref, data));
        return this;
    }

    public Transaction delete(DocumentReference ref) {
        writes.add(new FirebaseFirestore.Write(ref, FirebaseFirestore.Kind.DELETE, null));
        return this;
    }
}
