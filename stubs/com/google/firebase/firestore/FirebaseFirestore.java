// Stand-in for com.google.firebase.firestore.FirebaseFirestore (firebase-firestore is not served):
// an in-process document store shared by the whole process. Documents live under their full path
// ("collection/doc/subcollection/doc"); writes are applied at once and atomically, snapshot
// listeners are told on the main thread when their results change, and every operation answers
// with a completed gms Task.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    private static final String AUTO_ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Document path to its data, kept for the whole process (the "server"); the lock for every read and write. */
    static final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    static final List<Watch> watches = new CopyOnWriteArrayList<>();
    private FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();

    FirebaseFirestore() {
    }

    /**
     * Needs no FirebaseApp, whereas Firestore's getInstance throws IllegalStateException when no
     * default app has been initialized.
     */
    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    /** Ends this client: its listeners stop, and getInstance() then makes a new client over the same data. */
    public Task<Void> terminate() {
        synchronized (FirebaseFirestore.class) {
            // A terminated client keeps working if it is still called, whereas Firestore throws
            // IllegalStateException for calls made after terminate.
            for (Watch watch : watches) if (watch.store == this) watch.remove();
            if (instance == this) instance = null;
        }
        return Tasks.forResult(null);
    }

    /** Drops every document, listener and client, as a new process over an empty project starts. */
    public static synchronized void clearAll() {
        for (Watch watch : watches) watch.remove();
        instance = null;
        synchronized (documents) {
            documents.clear();
        }
    }

    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        // Accepted at any time, whereas Firestore throws IllegalStateException once the instance
        // has been used.
        this.settings = settings;
    }

    public FirebaseFirestoreSettings getFirestoreSettings() {
        return settings;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, checkPath(collectionPath, true));
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(this, checkPath(documentPath, false));
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    /** Runs the function with every other read and write held off, then applies its writes together. */
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> updateFunction) {
        TResult result;
        synchronized (documents) {
            Transaction transaction = new Transaction(this);
            try {
                // The function runs once, on the calling thread, whereas Firestore runs it off the
                // main thread and may retry it when documents it read change.
                result = updateFunction.apply(transaction);
                commit(transaction.writes);
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        }
        return Tasks.forResult(result);
    }

    static String checkPath(String path, boolean collection) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("Provided path must not be empty.");
        String p = path.replaceAll("^/+|/+$", "");
        int segments = p.split("/").length;
        if (p.contains("//") || (segments % 2 == 1) != collection) {
            throw new IllegalArgumentException("Invalid " + (collection ? "collection" : "document")
                    + " reference. Path " + path + " has " + segments + " segments");
        }
        return p;
    }

    static String autoId() {
        StringBuilder sb = new StringBuilder(20);
        for (int i = 0; i < 20; i++) sb.append(AUTO_ID_CHARS.charAt(RANDOM.nextInt(AUTO_ID_CHARS.length())));
        return sb.toString();
    }

    // ---- reads ----

    DocumentSnapshot snapshot(DocumentReference ref) {
        synchronized (documents) {
            Map<String, Object> data = documents.get(ref.getPath());
            return new DocumentSnapshot(ref, data == null ? null : copyData(data));
        }
    }

    /** The documents directly inside a collection, in path order. */
    List<QueryDocumentSnapshot> collectionDocuments(String collectionPath) {
        List<QueryDocumentSnapshot> out = new ArrayList<>();
        synchronized (documents) {
            for (Map.Entry<String, Map<String, Object>> e
                    : documents.subMap(collectionPath + "/", collectionPath + "0").entrySet()) {
                String rest = e.getKey().substring(collectionPath.length() + 1);
                if (rest.contains("/")) continue;
                out.add(new QueryDocumentSnapshot(new DocumentReference(this, e.getKey()), copyData(e.getValue())));
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> copyData(Map<String, Object> data) {
        return (Map<String, Object>) Values.copy(data);
    }

    // ---- writes ----

    enum Kind { SET, MERGE, UPDATE, DELETE }

    static final class Write {
        final DocumentReference ref;
        final Kind kind;
        final Map<String, Object> data;

        Write(DocumentReference ref, Kind kind, Map<String, Object> data) {
            this.ref = ref;
            this.kind = kind;
            this.data = data;
        }
    }

    static Write setWrite(DocumentReference ref, Object data, SetOptions options) {
        return new Write(ref, options != null && options.isMerge() ? Kind.MERGE : Kind.SET, Values.toData(data));
    }

    static Write updateWrite(DocumentReference ref, Map<String, Object> data) {
        return new Write(ref, Kind.UPDATE, Values.toData(data));
    }

    static Map<String, Object> fieldPairs(String field, Object value, Object... moreFieldsAndValues) {
        if (moreFieldsAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("Missing value in call to update(): field and value must come in pairs");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(field, value);
        for (int i = 0; i < moreFieldsAndValues.length; i += 2) {
            data.put(String.valueOf(moreFieldsAndValues[i]), moreFieldsAndValues[i + 1]);
        }
        return data;
    }

    /** Applies the writes all or none; an update of a missing document fails the whole commit. */
    Task<Void> write(List<Write> writes) {
        try {
            synchronized (documents) {
                commit(writes);
            }
            return Tasks.forResult(null);
        } catch (FirebaseFirestoreException e) {
            return Tasks.forException(e);
        }
    }

    private void commit(List<Write> writes) throws FirebaseFirestoreException {
        Map<String, Map<String, Object>> staged = new LinkedHashMap<>();
        for (Write w : writes) {
            String path = w.ref.getPath();
            Map<String, Object> current = staged.containsKey(path) ? staged.get(path) : documents.get(path);
            Map<String, Object> next;
            switch (w.kind) {
                case DELETE:
                    next = null;
                    break;
                case UPDATE:
                    if (current == null) {
                        throw new FirebaseFirestoreException("No document to update: " + path,
                                FirebaseFirestoreException.Code.NOT_FOUND);
                    }
                    next = copyData(current);
                    for (Map.Entry<String, Object> e : w.data.entrySet()) Values.setPath(next, e.getKey(), e.getValue());
                    break;
                case MERGE:
                    next = current == null ? new LinkedHashMap<>() : copyData(current);
                    Values.merge(next, w.data);
                    break;
                default:
                    next = new LinkedHashMap<>();
                    Values.merge(next, w.data);
            }
            staged.put(path, next);
        }
        for (Map.Entry<String, Map<String, Object>> e : staged.entrySet()) {
            if (e.getValue() == null) documents.remove(e.getKey());
            else documents.put(e.getKey(), e.getValue());
        }
        for (Watch watch : watches) watch.refresh();
    }

    // ---- snapshot listeners ----

    /** One snapshot listener: re-reads its query or document after each commit and reports changes. */
    abstract static class Watch implements ListenerRegistration {
        private final Handler main = new Handler(Looper.getMainLooper());
        final FirebaseFirestore store;
        private volatile boolean removed;

        Watch(FirebaseFirestore store) {
            this.store = store;
        }

        void start() {
            watches.add(this);
            refresh();
        }

        /** Called with the store locked; hands any change to the main thread. */
        abstract void refresh();

        void deliver(Runnable event) {
            main.post(() -> {
                if (!removed) event.run();
            });
        }

        @Override
        public void remove() {
            removed = true;
            watches.remove(this);
        }
    }
}
