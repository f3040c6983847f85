// Stand-in for com.google.firebase.firestore.WriteBatch (firebase-firestore is not served): writes
// gathered and then applied together by commit().
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WriteBatch {
    private final FirebaseFirestore firestore;
    private final List<FirebaseFirestore.Write> writes = new ArrayList<>();
    private boolean committed;

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public WriteBatch set(DocumentReference ref, Object data) {
        return add(FirebaseFirestore.setWrite(ref, data, null));
    }

    public WriteBatch set(DocumentReference ref, Object data, SetOptions options) {
        return add(FirebaseFirestore.setWrite(ref, data, options));
    }

    /**
     * Only a whole map can be given here; the SDK's WriteBatch.update also takes field and value
     * pairs, by name or by FieldPath.
     */
    public WriteBatch update(DocumentReference ref, Map<String, Object> data) {
        return add(FirebaseFirestore.updateWrite(ref, data));
    }

    public WriteBatch delete(DocumentReference ref) {
        return add(new FirebaseFirestore.Write(ref, FirebaseFirestore.Kind.DELETE, null));
    }

    private WriteBatch add(FirebaseFirestore.Write write) {
        if (committed) throw new IllegalStateException("A write batch can no longer be used after commit() has been called.");
        writes.add(write);
        return this;
    }

    public Task<Void> commit() {
        if (committed) throw new IllegalStateException("A write batch can no longer be used after commit() has been called.");
        committed = true;
        return firestore.write(writes);
    }
}
