// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM.
package io.realm;

import java.io.File;

/** What Realm and DynamicRealm share: the configuration, the open store and write transactions. */
abstract class BaseRealm implements java.io.Closeable {

    final RealmConfiguration configuration;
    final RealmStore store;
    private boolean closed;
    private Object undoPoint;

    BaseRealm(RealmConfiguration configuration, RealmStore store) {
        this.configuration = configuration;
        this.store = store;
    }

    /**
     * Checks only that the instance is open, unlike Realm, which also throws IllegalStateException
     * when an instance is used from a thread other than the one that opened it.
     */
    void checkOpen() {
        if (closed)
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    public void beginTransaction() {
        checkOpen();
        if (isInTransaction())
            throw new IllegalStateException("The Realm is already in a write transaction in " + getPath());
        store.writeLock.acquireUninterruptibly();
        undoPoint = store.undoPoint();
    }

    public void commitTransaction() {
        checkOpen();
        if (!isInTransaction())
            throw new IllegalStateException("Changes cannot be committed because the Realm is not in a write transaction.");
        try {
            store.save(configuration.getPath(), configuration.getEncryptionKey());
        } finally {
            undoPoint = null;
            store.commits++;
            store.writeLock.release();
        }
        RealmObject.notifyListeners(store);
    }

    public void cancelTransaction() {
        checkOpen();
        if (!isInTransaction())
            throw new IllegalStateException("Can't cancel a non-existing write transaction");
        store.rollback(undoPoint);
        store.commits++;
        undoPoint = null;
        store.writeLock.release();
    }

    public boolean isInTransaction() {
        return !closed && undoPoint != null;
    }

    void checkInTransaction() {
        checkOpen();
        if (!isInTransaction())
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
    }

    public boolean isClosed() {
        return closed;
    }

    /** Objects are shared by every instance of a file here, so there is nothing to refresh. */
    public void refresh() {
        // Calling this inside a write transaction passes in this stub, while Realm throws
        // IllegalStateException there.
        checkOpen();
    }

    public boolean isEmpty() {
        checkOpen();
        synchronized (store) {
            for (java.util.ArrayList<Object> rows : store.tables.values())
                if (!rows.isEmpty())
                    return false;
        }
        return true;
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    public String getPath() {
        return configuration.getPath();
    }

    public long getVersion() {
        return store.version;
    }

    /** Writes the current contents to a new file, encrypted with the 64-byte key. */
    public void writeEncryptedCopyTo(File destination, byte[] key) {
        checkOpen();
        if (destination.exists())
            throw new IllegalArgumentException("The destination file must not exist: " + destination);
        if (key != null && key.length != RealmConfiguration.KEY_LENGTH)
            throw new IllegalArgumentException("The provided key must be " + RealmConfiguration.KEY_LENGTH + " bytes. Yours was: " + key.length);
        RealmStore.write(destination, store.snapshot(), key);
    }

    public void writeCopyTo(File destination) {
        writeEncryptedCopyTo(destination, null);
    }

    public void close() {
        if (closed)
            return;
        if (release())
            return;
        if (undoPoint != null)
            cancelTransaction();
        closed = true;
        RealmStore.release(store);
    }

    /** Drops one use of this instance; true while other uses remain. */
    boolean release() {
        return false;
    }
}
