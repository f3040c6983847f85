/*
 * Checks that SyncDocumentJobService.syncDocuments uploads a pending patient document to the Drive
 * folder of the signed-in Google account and stores the Drive id on the document. setUp points
 * Realm and RealmController at a new database file, commits the preferences that
 * AppUtils.loadPreferences reads and signs in an account named through a system property; tearDown
 * clears the property, resets the controller and deletes the file. The test writes a file, links a
 * Document row to a patient, runs the sync on another thread, then checks the returned count, the
 * stored id, the uploaded bytes and the empty pending list.
 */
package in.lanbemex.android.job_dispatcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

import app.clinic2.FileManager;
import app.clinic3.Document;
import app.clinic3.Patient;
import app.data.RealmController;
import app.util.AppUtils;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import lanbemex.standin.GoogleAccounts;

/** A patient document not yet on Drive is uploaded to the Drive app folder and marked with its Drive id. */
@RunWith(RobolectricTestRunner.class)
public class SyncDocumentJobServiceTest {

    private Context context;
    private RealmConfiguration config;
    private Realm realm;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // A name built from nanoTime keeps each run from reopening an earlier Realm file.
        config = new RealmConfiguration.Builder().name("docsync-" + System.nanoTime() + ".realm").build();
        Realm.setDefaultConfiguration(config);
        // Reset after the default configuration is set, so the controller's Realm is the new file.
        RealmController.resetInstance(true);
        realm = RealmController.getInstance().getRealm();
        // commit writes synchronously, so the values are stored before loadPreferences runs on the
        // next line.
        context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("L", true).putBoolean("googleDriveAuthorized", true).putString("LIAS", "DOCTOR").commit();
        AppUtils.loadPreferences(context);
        System.setProperty(GoogleAccounts.ACCOUNT_SETTING, "dr.drive@example.org");
        // The property is set before signing in; its account name is also the Drive folder checked
        // at the end of the test.
        GoogleAccounts.signInResult(context);
    }

    @After
    public void tearDown() {
        System.clearProperty(GoogleAccounts.ACCOUNT_SETTING);
        RealmController.resetInstance(true);
        // Deleted after the reset, since Realm refuses to delete a file that still has open
        // instances.
        Realm.deleteRealm(config);
    }

    @Test
    public void pendingDocumentIsUploadedToDriveAndMarkedSynced() throws Exception {
        byte[] content = "scanned report".getBytes(StandardCharsets.UTF_8);
        File file = FileManager.getInstance().getFile(context, "report-1.pdf");
        // The parent folder may not exist in a fresh app sandbox, and Files.write does not create
        // it.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        realm.beginTransaction();
        Patient patient = realm.createObject(Patient.class, 1L);
        Document document = realm.createObject(Document.class, 1L);
        document.setPatient(patient);
        document.setFileName("report-1.pdf");
        realm.commitTransaction();

        // The sync runs off the test thread; get() blocks until it finishes and returns its count,
        // expected to be 1 for the single document.
        FutureTask<Integer> run = new FutureTask<>(() -> SyncDocumentJobService.syncDocuments(context));
        new Thread(run).start();

        assertEquals(1, (int) run.get());
        // refresh brings in the commit made on the sync thread, which this thread's Realm would
        // not otherwise see.
        realm.refresh();
        String driveId = realm.where(Document.class).findFirst().getGoogleResourceId();
        assertNotNull(driveId);
        // The upload lands under driveRoot, in a folder named after the account, as a file named
        // by the Drive id.
        File onDrive = new File(new File(GoogleAccounts.driveRoot(context), "dr.drive@example.org"), driveId);
        assertArrayEquals(content, Files.readAllBytes(onDrive.toPath()));
        // With its Drive id set, the document no longer counts as pending.
        assertEquals(0, RealmController.getInstance().getDocumentsForDriveSync(realm).size());
    }
}
