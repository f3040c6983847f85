package io.realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules of the Realm stand-in that the app's start-up, backup and restore rest on. */
public class RealmStandInTest {

    /**
     * Linked from Note so the first test can query through a link field.
     */
    public static class Meta extends RealmObject {
        public boolean synced;
    }

    /**
     * The primary key makes createObject take an id and lets copyToRealmOrUpdate find the row to
     * replace.
     */
    public static class Note extends RealmObject {
        @PrimaryKey
        public long id;
        public String text;
        public Meta meta;
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every file lives in the rule's temporary folder, which is deleted after each test.
     */
    private RealmConfiguration.Builder builder(String name) {
        return new RealmConfiguration.Builder().directory(tmp.getRoot()).name(name);
    }

    /**
     * A 64-byte key, the length Realm encryption takes; key(1) and key(2) differ in every byte, so
     * one cannot open a file written with the other.
     */
    private static byte[] key(int seed) {
        byte[] key = new byte[64];
        Arrays.fill(key, (byte) seed);
        return key;
    }

    @Test
    public void initialDataRunsOnceAndReopenedFileKeepsRowsAndLinks() {
        // An array so the lambda can count its own runs.
        int[] runs = {0};
        RealmConfiguration config = builder("a.realm").schemaVersion(3).initialData(realm -> {
            runs[0]++;
            Note note = realm.createObject(Note.class, 7L);
            note.text = "seeded";
            // An unmanaged Meta is assigned; the query below only finds the note if the link was
            // stored with it.
            note.meta = new Meta();
            note.meta.synced = true;
        }).build();

        Realm realm = Realm.getInstance(config);
        realm.close();
        // The second open finds an existing file, so initialData must not run again; runs[0]
        // staying 1 proves it.
        realm = Realm.getInstance(config);
        // The query walks the meta link, so it also checks that the linked object survived the
        // reopen.
        Note note = realm.where(Note.class).equalTo("meta.synced", true).findFirst();
        assertEquals(1, runs[0]);
        assertNotNull(note);
        assertEquals("seeded", note.text);
        // The stored schema version is the configured 3.
        assertEquals(3, realm.getVersion());
        realm.close();
    }

    @Test
    public void copyToRealmOrUpdateReplacesByPrimaryKeyAndCreateObjectRefusesADuplicate() {
        Realm realm = Realm.getInstance(builder("b.realm").build());
        realm.beginTransaction();
        realm.createObject(Note.class, 1L).text = "old";
        Note update = new Note();
        update.id = 1;
        update.text = "new";
        // update has the same id as the row just created, so the row is replaced: count stays 1
        // and text becomes "new".
        realm.copyToRealmOrUpdate(update);
        realm.commitTransaction();

        assertEquals(1, realm.where(Note.class).count());
        assertEquals("new", realm.where(Note.class).equalTo("id", 1L).findFirst().text);
        realm.beginTransaction();
        try {
            // A second row with an existing key must throw IllegalArgumentException instead of
            // adding a row.
            realm.createObject(Note.class, 1L);
            fail("a second object with key 1 was created");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("Primary key value already exists"));
        } finally {
            // The transaction opened above is cancelled whether the call threw or not, so close
            // never runs with a write still open.
            realm.cancelTransaction();
            realm.close();
        }
    }

    @Test
    public void encryptedCopyOpensWithItsKeyOnly() throws Exception {
        Realm plain = Realm.getInstance(builder("c.realm").build());
        plain.beginTransaction();
        plain.createObject(Note.class, 5L).text = "secret";
        plain.commitTransaction();
        File copy = new File(tmp.getRoot(), "copy.realm");
        plain.writeEncryptedCopyTo(copy, key(1));
        plain.close();

        // Read as ISO-8859-1, each byte becomes one char, so "secret" missing from the text means
        // the note is not stored as plain bytes.
        assertEquals(-1, new String(Files.readAllBytes(copy.toPath()), "ISO-8859-1").indexOf("secret"));
        Realm opened = Realm.getInstance(builder("copy.realm").encryptionKey(key(1)).build());
        assertEquals("secret", opened.where(Note.class).findFirst().text);
        opened.close();
        // The same file opened with key(2) must be refused.
        assertOpenFails(builder("copy.realm").encryptionKey(key(2)).build(), "Realm file decryption failed");
        // The Application rewrites a plain file as an encrypted copy when opening it with its key fails so.
        assertOpenFails(builder("c.realm").encryptionKey(key(1)).build(), "Realm file decryption failed");
        // Four text bytes are not a Realm file, and opening them without a key fails with a
        // different message than a wrong key does.
        Files.write(new File(tmp.getRoot(), "junk.realm").toPath(), "junk".getBytes("UTF-8"));
        assertOpenFails(builder("junk.realm").build(), "Not a Realm file");
    }

    /**
     * fail throws an AssertionError, which is not a RuntimeException, so an open that succeeds is
     * not swallowed by the catch below.
     */
    private static void assertOpenFails(RealmConfiguration config, String message) {
        try {
            Realm.getInstance(config).close();
            fail("opened " + config.getPath());
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(message));
        }
    }

    @Test
    public void migrationRunsWhenTheStoredVersionIsOlder() {
        Realm realm = Realm.getInstance(builder("d.realm").schemaVersion(1).build());
        realm.beginTransaction();
        realm.createObject(Note.class, 1L).text = "before";
        realm.commitTransaction();
        realm.close();

        // Holds the old and new versions the migration is given.
        long[] seen = new long[2];
        RealmConfiguration v2 = builder("d.realm").schemaVersion(2).migration((dynamic, oldVersion, newVersion) -> {
            seen[0] = oldVersion;
            seen[1] = newVersion;
            // Appends " migrated" to every Note's text, so the single row "before" becomes "before
            // migrated".
            dynamic.getSchema().get("Note").transform(row -> row.setString("text", row.getString("text") + " migrated"));
        }).build();
        realm = Realm.getInstance(v2);
        assertEquals(1, seen[0]);
        assertEquals(2, seen[1]);
        assertEquals("before migrated", realm.where(Note.class).findFirst().text);
        realm.close();

        // After reset, seen[0] stays 0 only if opening the file, now at version 2, skips the
        // migration.
        seen[0] = 0;
        Realm.getInstance(v2).close();
        assertEquals("no migration once the file is at the configured version", 0, seen[0]);
    }
}
