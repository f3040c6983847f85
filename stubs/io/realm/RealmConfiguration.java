// Stands in for Realm Java (io.realm:realm-android), which cannot run on a JVM.
package io.realm;

import java.io.File;
import java.util.Arrays;

/** Where a Realm file lives and how it is opened. */
public class RealmConfiguration {

    public static final String DEFAULT_REALM_NAME = "default.realm";
    public static final int KEY_LENGTH = 64;

    private final File realmDirectory;
    private final String realmFileName;
    private final long schemaVersion;
    private final byte[] key;
    private final Realm.Transaction initialDataTransaction;
    private final RealmMigration migration;
    private final boolean allowWritesOnUiThread;
    private final boolean allowQueriesOnUiThread;

    private RealmConfiguration(Builder b) {
        realmDirectory = b.directory;
        realmFileName = b.fileName;
        schemaVersion = b.schemaVersion;
        key = b.key;
        initialDataTransaction = b.initialData;
        migration = b.migration;
        allowWritesOnUiThread = b.allowWritesOnUiThread;
        allowQueriesOnUiThread = b.allowQueriesOnUiThread;
    }

    public File getRealmDirectory() {
        return realmDirectory;
    }

    public String getRealmFileName() {
        return realmFileName;
    }

    public String getPath() {
        return new File(realmDirectory, realmFileName).getAbsolutePath();
    }

    public long getSchemaVersion() {
        return schemaVersion;
    }

    public byte[] getEncryptionKey() {
        return key == null ? null : Arrays.copyOf(key, key.length);
    }

    public RealmMigration getMigration() {
        return migration;
    }

    Realm.Transaction getInitialDataTransaction() {
        return initialDataTransaction;
    }

    public boolean isAllowWritesOnUiThread() {
        return allowWritesOnUiThread;
    }

    public boolean isAllowQueriesOnUiThread() {
        return allowQueriesOnUiThread;
    }

    public static class Builder {
        private File directory;
        private String fileName = DEFAULT_REALM_NAME;
        private long schemaVersion;
        private byte[] key;
        private Realm.Transaction initialData;
        private RealmMigration migration;
        private boolean allowWritesOnUiThread;
        private boolean allowQueriesOnUiThread = true;

        /** Files go to the app's files folder, as given to Realm.init. */
        public Builder() {
            if (Realm.applicationContext != null)
                directory = Realm.applicationContext.getFilesDir();
        }

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty())
                throw new IllegalArgumentException("A non-empty filename must be provided");
            fileName = filename;
            return this;
        }

        /**
         * Only null is rejected here; Realm's directory() also rejects a path that is a file,
         * creates the folder when it is missing and rejects one it cannot write to.
         */
        public Builder directory(File directory) {
            if (directory == null)
                throw new IllegalArgumentException("Non-null 'dir' required.");
            this.directory = directory;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0)
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder encryptionKey(byte[] key) {
            if (key == null)
                throw new IllegalArgumentException("A non-null key must be provided");
            if (key.length != KEY_LENGTH)
                throw new IllegalArgumentException("The provided key must be " + KEY_LENGTH + " bytes. Yours was: " + key.length);
            this.key = Arrays.copyOf(key, key.length);
            return this;
        }

        public Builder initialData(Realm.Transaction transaction) {
            initialData = transaction;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            if (migration == null)
                throw new IllegalArgumentException("A non-null migration must be provided");
            this.migration = migration;
            return this;
        }

        public Builder allowWritesOnUiThread(boolean allow) {
            allowWritesOnUiThread = allow;
            return this;
        }

        public Builder allowQueriesOnUiThread(boolean allow) {
            allowQueriesOnUiThread = allow;
            return this;
        }

        public RealmConfiguration build() {
            // When Realm.init was not called, the error comes here at build(), whereas Realm's
            // no-argument Builder constructor already throws it.
            if (directory == null)
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            return new RealmConfiguration(this);
        }
    }
}
