// Stand-in for com.google.firebase.firestore.DocumentReference (firebase-firestore is not served):
// a document path in the in-process store of the FirebaseFirestore stand-in.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public FirebaseFirestore getFirestore() {
        return firestore;
    }

    public CollectionReference getParent() {
        return new CollectionReference(firestore, path.substring(0, path.lastIndexOf('/')));
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, FirebaseFirestore.checkPath(path + "/" + collectionPath, true));
    }

    public Task<Void> set(Object data) {
        return firestore.write(Collections.singletonList(FirebaseFirestore.setWrite(this, data, null)));
    }

    public Task<Void> set(Object data, SetOptions options) {
        return firestore.write(Collections.singletonList(FirebaseFirestore.setWrite(this, data, options)));
    }

    public Task<Void> update(Map<String, Object> data) {
        return firestore.write(Collections.singletonList(FirebaseFirestore.updateWrite(this, data)));
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        return update(FirebaseFirestore.fieldPairs(field, value, moreFieldsAndValues));
    }

    public Task<Void> delete() {
        return firestore.write(Collections.singletonList(
                new FirebaseFirestore.Write(this, FirebaseFirestore.Kind.DELETE, null)));
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(firestore.snapshot(this));
    }

    /**
     * The source is ignored and every read comes from the in-process store, where Firestore would
     * read only its cache or only the server.
     */
    public Task<DocumentSnapshot> get(Source source) {
        return get();
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        FirebaseFirestore.Watch watch = new FirebaseFirestore.Watch(firestore) {
            private DocumentSnapshot last;
            private boolean first = true;

            @Override
            void refresh() {
                DocumentSnapshot now = firestore.snapshot(DocumentReference.this);
                if (!first && Objects.equals(now.getData(), last == null ? null : last.getData())) return;
                first = false;
                last = now;
                // The error argument is always null here, whereas Firestore can report a failure
                // to a listener, such as denied permission.
                deliver(() -> listener.onEvent(now, null));
            }
        };
        watch.start();
        return watch;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentReference && ((DocumentReference) o).path.equals(path)
                && ((DocumentReference) o).firestore == firestore;
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
