/*
 * Exercises the file-store singleton under Robolectric. Every stored file is expected to sit flat
 * in a documents folder inside the app's files directory, and temporary files somewhere else. Each
 * test re-initialises the singleton with the application context and then checks it only through
 * its public calls. These cover name lookup that keeps just the last part of any given path,
 * stream saving with and without overwrite, unique names for bare extensions, clearing of
 * temporary files, saving a picked document under a new name, and size text.
 */
package app.clinic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import in.lanbemex.android.helper.LanbeMexException;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    private Context context;
    private FileManager files;
    private File documents;

    @Before
    public void setUp() {
        // init runs before any other FileManager call in every test. documents is built here by
        // hand rather than asked of FileManager, so the assertions check the real location.
        context = RuntimeEnvironment.getApplication();
        files = FileManager.getInstance();
        files.init(context);
        documents = new File(context.getFilesDir(), "documents");
    }

    private static ByteArrayInputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void storedFilesAreFoundByNameInTheDocumentsFolder() throws Exception {
        // Looking up a name with no file behind it throws FileNotFoundException instead of
        // returning a path.
        try {
            files.getFilePath(context, "scan.jpg");
            fail("a file not on this device has no path");
        } catch (java.io.FileNotFoundException expected) {
        }
        // getFile only builds the File object. The folder is made first because createNewFile
        // fails when the parent directory is missing.
        files.getFile(context, "scan.jpg").getParentFile().mkdirs();
        files.getFile(context, "scan.jpg").createNewFile();
        // A file named shared_prefs inside documents lets the last lookup below show that a
        // relative path climbing upward still lands on this file in the folder.
        files.getFile(context, "shared_prefs").createNewFile();
        assertEquals(new File(documents, "scan.jpg").getAbsolutePath(), files.getFilePath(context, "scan.jpg"));
        // A path from elsewhere (another device, or "..") still resolves inside the folder.
        assertEquals(new File(documents, "scan.jpg").getAbsolutePath(),
                files.getFilePath(context, "/data/user/0/other/files/scan.jpg"));
        assertEquals(documents, new File(files.getFilePath(context, "../../shared_prefs")).getParentFile());

        // Only note.txt is kept from the old path, so the stream lands as documents/note.txt. The
        // third argument true allows overwriting, as the overwrite test shows.
        File saved = files.saveFile(context, stream("hello"), "/old/device/path/note.txt", true, true);
        assertEquals(new File(documents, "note.txt"), saved);
        assertEquals(saved, files.getSavedFile(context, "note.txt"));
        assertEquals("hello", files.readFile(saved));
    }

    @Test
    public void missingSavedFileIsReported() {
        try {
            files.getSavedFile(context, "never-saved.png");
            fail();
        } catch (LanbeMexException e) {
            assertEquals(LanbeMexException.ErrorType.FILE_NOT_AVAILABLE, e.getErrorType());
        }
    }

    @Test
    public void existingFileIsReplacedOnlyWhenOverwriting() throws Exception {
        files.saveFile(context, stream("first"), "report.pdf", true, true);
        try {
            // With overwrite false, the existing report.pdf makes the save throw, and the catch
            // confirms that the old content "first" was kept.
            files.saveFile(context, stream("second"), "report.pdf", false, true);
            fail();
        } catch (LanbeMexException expected) {
            assertEquals("first", files.readFile(files.getFile(context, "report.pdf")));
        }
        files.saveFile(context, stream("third"), "report.pdf", true, true);
        assertEquals("third", files.readFile(files.getFile(context, "report.pdf")));
    }

    @Test
    public void anExtensionGetsAUniqueNameAndAFileNameIsKept() {
        // A bare extension yields a fresh name on each call, so two png requests give two
        // different files. A full name such as prescription.html is used unchanged, and true as
        // the last argument puts the file outside documents.
        File first = files.createFile(context, "png", false);
        File second = files.createFile(context, "png", false);
        assertNotEquals(first, second);
        assertTrue(first.getName().endsWith(".png"));
        assertEquals(documents, first.getParentFile());
        assertEquals(new File(documents, "prescription.html"), files.createFile(context, "prescription.html", false));
        assertNotEquals(documents, files.createFile(context, "jpeg", true).getParentFile());
    }

    @Test
    public void deletingTempFilesKeepsStoredFiles() throws Exception {
        // deleteTempFiles removes the file saveStream wrote with true, but not the one createFile
        // made with false in documents.
        File temp = files.saveStream(context, stream("capture"), "capture.jpeg", true);
        File kept = files.writeFile(files.createFile(context, "export.csv", false), "a,b");
        assertTrue(temp.exists());
        files.deleteTempFiles(context);
        assertFalse(temp.exists());
        assertTrue(kept.exists());
    }

    @Test
    public void savingADocumentUnderATakenNameFails() throws Exception {
        // The source is made in the temporary area and passed as both the file and the preview of
        // the DocumentFile.
        File source = files.writeFile(files.createFile(context, "picked.png", true), "png-bytes");
        DocumentFile document = new DocumentFile(source, source, "picked.png", 1, FileManager.DocumentType.IMAGE, FileManager.FileOwner.HIGH);
        // The name is unique to this run, so the first save cannot meet a file already present.
        String name = "logo-" + System.nanoTime();
        DocumentFile saved = files.saveDocumentFile(context, document, name, false);
        // The saved name is the given name plus the source's .png extension, and for this image
        // the preview is the saved file itself.
        assertEquals(new File(documents, name + ".png"), saved.getFile());
        assertEquals(saved.getFile(), saved.getPreviewFile());
        try {
            // A second save under the same name with false throws rather than replacing the first
            // copy.
            files.saveDocumentFile(context, document, name, false);
            fail();
        } catch (LanbeMexException expected) {
            // the caller retries under another name
        }
    }

    @Test
    public void sizesAreGivenInKb() {
        // formatSize takes kilobytes and steps units by 1024. For example, 5 * 1024 KB is 5.0 MB,
        // and 3 * 512 * 1024 = 1572864 KB is 1536 MB, shown as 1.5 GB. Below 1024 the whole number
        // stays in KB.
        assertEquals("512 KB", files.formatSize(512));
        assertEquals("5.0 MB", files.formatSize(5 * 1024));
        assertEquals("1.5 GB", files.formatSize(3 * 512 * 1024));
    }
}
