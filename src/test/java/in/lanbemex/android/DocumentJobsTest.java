/*
 * Robolectric tests that drive the app's document features through their real screens:
 * tag-filtered and all-patient galleries, images shared in from other apps, the signature picker,
 * visit documents, and the Drive restore, backup settings and upload paths. setUp fills the
 * preferences, resets the Realm controller and creates one doctor before every test. The helpers
 * create patients and documents backed by real JPEG bytes. Because the looper is PAUSED, posted
 * main-thread work runs only when idle() or waitFor pump it. Work on other threads is awaited by
 * polling waitFor, which gives up after about five seconds.
 */
package in.lanbemex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.appcompat.app.AlertDialog;

import app.clinic.TagListFragment;
import app.clinic2.FileManager;
import app.clinic2.ReminderTemplates;
import app.clinic3.Document;
import app.clinic3.Patient;
import app.clinic3.Tag;
import app.data.RealmController;
import app.util.AppUtils;
import com.tejpratapsingh.googledriverest.api.GDApiManager;
import com.tejpratapsingh.googledriverest.modal.GDAuthResponse;
import in.lanbemex.android.job_dispatcher.SyncDocumentJobService;
import in.lanbemex.android.service.PatientDocumentRestoreService;
import lanbemex.standin.GoogleAccounts;
import io.realm.RealmList;

/** One test per documents job (the database backup in firebase/SyncJobsTest), each run from where the program starts it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DocumentJobsTest {

    /**
     * Application context from Robolectric, set anew in setUp before each test.
     */
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The values are committed synchronously so that AppUtils.loadPreferences on the next line
        // already reads them.
        context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("L", true).putBoolean("welcomePage", false).putBoolean("googleDriveAuthorized", true)
                .putString("U", "doc@clinic.test").putString("LIAS", "DOCTOR").commit();
        AppUtils.loadPreferences(context);
        // The counts asserted in the tests assume only that test's patients and documents, so the
        // controller is reset before the doctor is created.
        RealmController.resetInstance(true);
        RealmController.getInstance().createDoctor("Dr Test", "doc@clinic.test", "9000000000", "hash",
                "", "", 7L, null);
    }

    /**
     * Runs the main-looper tasks due within the next second. Paused mode runs none of them on its
     * own, so every click or result that posts work is followed by this call.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Builds unsaved patient values and returns what the controller's savePatient gives back. That
     * returned patient is the one later passed to documents and intents.
     */
    private Patient patient(String name) throws Exception {
        Patient values = new Patient();
        values.setPatientName(name);
        values.setGender("Female");
        values.setMobileNumber("9811111111");
        return RealmController.getInstance().savePatient(null, values, null);
    }

    private Document document(Patient patient, String name, RealmList<Tag> tags) throws Exception {
        // The file sits where FileManager puts a document of this name. Its parent directories are
        // created first because Files.write fails when the directory does not exist.
        File file = FileManager.getInstance().getFile(context, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), jpeg());
        // tags may be null, which the callers use for an untagged document. Every helper document
        // is saved as a PHOTOS image.
        return RealmController.getInstance().saveDocument(patient, file, name, tags,
                ReminderTemplates.ImageType.PHOTOS, FileManager.DocumentType.IMAGE);
    }

    private static byte[] jpeg() {
        // A 40 by 30 bitmap filled with one colour and compressed at quality 90. The gallery test
        // later checks that the viewer shows exactly these dimensions.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void documentGalleryWithTagFilter() throws Exception {
        // Asha gets one document tagged "Knee scan" and one untagged document. A second patient's
        // document checks that the gallery limits itself to the patient in the intent.
        Patient patient = patient("Asha Rao");
        RealmList<Tag> xray = new RealmList<>();
        xray.add(RealmController.getInstance().addTag("Knee scan"));
        document(patient, "chest.jpeg", xray);
        document(patient, "skin.jpeg", null);
        document(patient("Other Patient"), "other.jpeg", null);

        // The patient is identified by its getUpdatedAtValue under the "patientId" extra.
        Intent intent = new Intent(context, PatientDocumentFilterActivity.class).putExtra("patientId", patient.getUpdatedAtValue());
        PatientDocumentFilterActivity activity = Robolectric.buildActivity(PatientDocumentFilterActivity.class, intent).setup().get();
        idle();
        // Two documents are expected: Asha's pair, without the other patient's.
        assertEquals(2, activity.documentRecyclerView.getAdapter().getItemCount());

        shadowOf(activity).clickMenuItem(R.id.action_filter_document);
        idle();
        TagListFragment tags = (TagListFragment) activity.getSupportFragmentManager().findFragmentByTag("TagListFragment");
        tags.searchView.setQuery("Knee", false);
        // the adapter filters on a thread of its own, then notifies on the main thread
        for (int i = 0; i < 5; i++) {
            // Each round gives the filter thread 50 ms and then runs what it posted, about 250 ms
            // in all.
            Thread.sleep(50);
            idle();
        }
        RecyclerView tagList = tags.recyclerView;
        // A RecyclerView creates row views only when laid out, so the list is measured and laid
        // out at a fixed 1000 by 5000 size before its children are read.
        tagList.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        tagList.layout(0, 0, 1000, 5000);
        for (int i = 0; i < tagList.getChildCount(); i++) {
            CheckBox box = tagList.getChildAt(i).findViewById(R.id.checkBoxDialogItem);
            // Only the row whose checkbox text is "Knee scan" is ticked. Rows are matched by text
            // because their positions depend on the filter.
            if ("Knee scan".contentEquals(box.getText())) box.performClick();
        }
        tags.okButton.performClick();
        idle();

        // After OK only the tagged document remains, and the tag name becomes the action bar
        // subtitle.
        assertEquals(1, activity.documentRecyclerView.getAdapter().getItemCount());
        assertEquals("chest.jpeg", activity.documents.get(0).getTitle());
        assertEquals("Knee scan", activity.getSupportActionBar().getSubtitle());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command draws
    public void galleryFromDrawerListsEveryPatientsDocuments() throws Exception {
        // Two patients each get one document. Without a patientId extra the gallery should list
        // both.
        document(patient("Asha Rao"), "a.jpeg", null);
        document(patient("Other Patient"), "b.jpeg", null);
        PatientDocumentFilterActivity activity = Robolectric.buildActivity(PatientDocumentFilterActivity.class).setup().get();
        idle();
        assertEquals(2, activity.documentRecyclerView.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.emptyView.getVisibility());

        RecyclerView grid = activity.documentRecyclerView;
        // The grid is laid out so that child 1, the second document, exists as a view to click.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 2000);
        grid.getChildAt(1).performClick();
        // The click's started intent opens the viewer, which must keep running rather than finish
        // on arrival.
        PatientDocumentViewActivity viewer = Robolectric.buildActivity(PatientDocumentViewActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertTrue(!viewer.isFinishing());
        assertEquals(2, viewer.documents.size());
        // The viewer gets the whole list of two, with the clicked second item selected.
        assertEquals(activity.documents.get(1).getTitle(), viewer.selected.getTitle());
        // The preview is decoded from the file that jpeg() wrote, so 40 by 30 shows that the real
        // image was loaded.
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) viewer.previewImage.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());
    }

    /** Another app shares the stream(s) with AddNewDocumentActivity; the patient is picked and the previews made. */
    private AddNewDocumentActivity sharedWith(Intent send, String patientName, int previews) throws Exception {
        // setClassName routes the share intent straight to AddNewDocumentActivity, where the
        // system would otherwise resolve it by action and type.
        AddNewDocumentActivity activity = Robolectric.buildActivity(AddNewDocumentActivity.class,
                send.setClassName(context, AddNewDocumentActivity.class.getName())).setup().get();
        idle();
        PatientPickerFragment picker = (PatientPickerFragment) activity.getSupportFragmentManager().findFragmentByTag("PatientPickerFragment");
        RecyclerView patients = picker.patientRecyclerView;
        // Measuring with spec 0, which is UNSPECIFIED, and laying out at 1000 by 2000 makes the
        // patient rows exist as child views.
        patients.measure(0, 0);
        patients.layout(0, 0, 1000, 2000);
        for (int i = 0; i < patients.getChildCount(); i++) {
            View row = patients.getChildAt(i);
            if (patientName.contentEquals(((android.widget.TextView) row.findViewById(R.id.textViewPatientName)).getText())) {
                // The card, not the name text, carries the click that picks the patient.
                row.findViewById(R.id.cardViewPatient).performClick();
            }
        }
        // Previews are built off the main thread. The assertion after waitFor turns a timeout into
        // a visible failure.
        waitFor(() -> activity.documents.size() == previews);
        assertEquals(previews, activity.documents.size());
        return activity;
    }

    /** Saves the previews as the patient's attached documents and opens the viewer the screen starts. */
    private void saveAsAttachedDocuments(AddNewDocumentActivity activity) {
        // The quality button opens a list dialog. Item 0 is the choice this helper uses to save as
        // attached documents.
        activity.setQualityButton.performClick();
        idle();
        AlertDialog saveAs = (AlertDialog) ShadowDialog.getLatestDialog();
        saveAs.getListView().performItemClick(null, 0, 0);
        idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        // Saving must start the document viewer.
        assertEquals(PatientDocumentViewActivity.class.getName(), view.getComponent().getClassName());
        // The viewer is taken through create, start and resume, because the tests check the saved
        // documents only after it has run.
        Robolectric.buildActivity(PatientDocumentViewActivity.class, view).setup();
    }

    private Uri sharedImage(String name) {
        // A content URI that no real provider serves. The shadow resolver returns the registered
        // JPEG stream when the activity opens it.
        Uri shared = Uri.parse("content://com.other.gallery/shared/" + name);
        shadowOf(context.getContentResolver()).registerInputStream(shared, new java.io.ByteArrayInputStream(jpeg()));
        return shared;
    }

    @Test
    public void shareIntentAttachesDocumentToPickedPatient() throws Exception {
        // The saved file must be non-empty, which shows the shared stream's bytes were copied into
        // the app's own storage.
        Patient patient = patient("Asha Rao");
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, sharedImage("scan.jpg"));
        saveAsAttachedDocuments(sharedWith(send, "Asha Rao", 1));

        List<Document> saved = RealmController.getInstance().findDocuments(patient, null, ReminderTemplates.ImageType.PHOTOS);
        assertEquals(1, saved.size());
        assertTrue(FileManager.getInstance().getSavedFile(context, saved.get(0).getFileName()).length() > 0);
    }

    @Test
    public void sharingSixImagesKeepsTheFirstFive() throws Exception {
        Patient patient = patient("Asha Rao");
        java.util.ArrayList<Uri> streams = new java.util.ArrayList<>();
        // Six distinct URIs, page1 to page6, each with its own JPEG stream.
        for (int i = 1; i <= 6; i++) streams.add(sharedImage("page" + i + ".jpg"));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        // Only five previews are made. The fifth being page5 shows that the first five are kept in
        // order and page6 is dropped.
        AddNewDocumentActivity activity = sharedWith(send, "Asha Rao", 5);
        assertEquals("page5", activity.documents.get(4).getBaseName());
        saveAsAttachedDocuments(activity);

        // All five kept previews become saved PHOTOS documents.
        assertEquals(5, RealmController.getInstance().findDocuments(patient, null, ReminderTemplates.ImageType.PHOTOS).size());
    }

    @Test
    public void skippingASharedFileThatIsGoneKeepsTheOthers() throws Exception {
        Patient patient = patient("Asha Rao");
        java.util.ArrayList<Uri> streams = new java.util.ArrayList<>();
        streams.add(sharedImage("page1.jpg"));
        // A file URI in the cache directory for a file that is never written, placed between two
        // readable images.
        streams.add(Uri.fromFile(new File(context.getCacheDir(), "gone.jpg")));
        streams.add(sharedImage("page3.jpg"));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        // Only page1 is ready at first, because the activity stops at the missing second file.
        AddNewDocumentActivity activity = sharedWith(send, "Asha Rao", 1);
        // the second file is not on the device: the user skips it
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // After the skip, page3 follows page1 as the second preview, and only those two are saved.
        waitFor(() -> activity.documents.size() == 2);
        assertEquals(2, activity.documents.size());
        assertEquals("page3", activity.documents.get(1).getBaseName());
        saveAsAttachedDocuments(activity);

        assertEquals(2, RealmController.getInstance().findDocuments(patient, null, ReminderTemplates.ImageType.PHOTOS).size());
    }

    @Test
    public void turningThePhoneInTheViewerSavesTheSharedImageOnce() throws Exception {
        Patient patient = patient("Asha Rao");
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, sharedImage("scan.jpg"));
        AddNewDocumentActivity activity = sharedWith(send, "Asha Rao", 1);
        // This repeats saveAsAttachedDocuments, but keeps the viewer's controller so the activity
        // can be recreated.
        activity.setQualityButton.performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        // recreate() destroys and rebuilds the viewer as a rotation would. The single saved
        // document shows the rebuilt viewer does not save the shared image again.
        Robolectric.buildActivity(PatientDocumentViewActivity.class, shadowOf(activity).getNextStartedActivity()).setup().recreate();
        idle();

        assertEquals(1, RealmController.getInstance().findDocuments(patient, null, ReminderTemplates.ImageType.PHOTOS).size());
    }

    @Test
    public void printerSettingsPicksTheSignatureWithTheSingleFilePicker() throws Exception {
        // The first fragment of the settings screen is taken as its SettingsFragment.
        PrinterSettingsActivity settings = Robolectric.buildActivity(PrinterSettingsActivity.class).setup().get();
        idle();
        PrinterSettingsActivity.SettingsFragment page = (PrinterSettingsActivity.SettingsFragment) settings.getSupportFragmentManager().getFragments().get(0);
        page.selectSignatureButton.performClick();
        // The signature button must start AddNewDocumentActivity2 for a result.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(AddNewDocumentActivity2.class.getName(), pick.getComponent().getClassName());

        AddNewDocumentActivity2 add = Robolectric.buildActivity(AddNewDocumentActivity2.class, pick).setup().get();
        // AddNewDocumentActivity2 in turn asks for a gallery pick. That request is answered with a
        // file URI to a JPEG written to the cache.
        Intent gallery = shadowOf(add).getNextStartedActivityForResult().intent;
        File picked = new File(context.getCacheDir(), "signature.jpg");
        Files.write(picked.toPath(), jpeg());
        shadowOf(add).receiveResult(gallery, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        add.highQualityButton.performClick();
        add.doneButton.performClick();
        // The picker's result code and data are handed back to the settings screen, as the system
        // would do on return.
        shadowOf(settings).receiveResult(pick, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        // The signature is stored off the main thread, so the test polls until the doctor has one.
        waitFor(() -> RealmController.getInstance().getDoctor().getSignature() != null);

        Document signature = RealmController.getInstance().getDoctor().getSignature();
        assertEquals(ReminderTemplates.ImageType.DOCTOR_SIGN, signature.getDocumentTypeEnum());
        // The input was a .jpg, yet the stored signature name ends in .png. The saved file must be
        // non-empty.
        assertTrue(signature.getFileName().endsWith(".png"));
        assertTrue(FileManager.getInstance().getSavedFile(context, signature.getFileName()).length() > 0);
    }

    @Test
    public void visitDocumentsAddedFromGalleryForAPastVisitDay() throws Exception {
        Patient patient = patient("Asha Rao");
        // 3 * 86,400,000 ms is three days. AppUtils.dateToInt turns that past date into the int
        // day key that the viewer and the final lookup both use.
        int visitDay = AppUtils.dateToInt(new java.util.Date(System.currentTimeMillis() - 3 * 86_400_000L));
        // as PatientVisitFragment opens the viewer from the "documents" button of a visit three days ago
        Intent intent = new Intent(context, PatientDocumentViewActivity.class)
                .putExtra("patientId", patient.getUpdatedAtValue())
                .putExtra("action", PatientDocumentViewActivity.DocumentListAction.NEW_DOCUMENT)
                .putExtra("documentDate", visitDay);
        // With the NEW_DOCUMENT action the viewer opens a chooser dialog at once.
        PatientDocumentViewActivity viewer = Robolectric.buildActivity(PatientDocumentViewActivity.class, intent).setup().get();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        Intent addIntent = shadowOf(viewer).getNextStartedActivityForResult().intent;
        assertEquals(5, addIntent.getIntExtra("selectContent", 0));

        AddNewDocumentActivity add = Robolectric.buildActivity(AddNewDocumentActivity.class, addIntent).setup().get();
        Intent gallery = shadowOf(add).getNextStartedActivityForResult().intent;
        File picked = new File(context.getCacheDir(), "lab-report.jpg");
        Files.write(picked.toPath(), jpeg());
        // The gallery pick returns a file URI to a JPEG written to the cache.
        shadowOf(add).receiveResult(gallery, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // This is the same polling as waitFor, written inline: up to 100 rounds of 50 ms until a
        // preview exists.
        for (int i = 0; i < 100 && add.documents.isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
        add.setQualityButton.performClick();
        idle();
        // The add screen's result goes back to the viewer's request, as on return from the
        // activity.
        shadowOf(viewer).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        idle();

        assertEquals(1, viewer.documents.size());
        // The document counts under the past visit day rather than today.
        assertEquals(1, RealmController.getInstance().getDocumentsForPatient(patient, ReminderTemplates.ImageType.PHOTOS, visitDay).size());
    }

    /** A Google account signed in on this machine, as Google sign-in leaves it, with Drive authorised. */
    private GDAuthResponse signedInToDrive() throws Exception {
        // The account is set as a system property that GoogleAccounts reads. Each caller clears it
        // at the end of its test.
        System.setProperty(GoogleAccounts.ACCOUNT_SETTING, "doc@clinic.test");
        GoogleAccounts.signInResult(context);
        return GoogleAuthActivity.getGoogleAccessToken(context);
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 50 ms each, about 5 s, pumping the main looper after every sleep.
        // It returns quietly on timeout, so callers assert the condition afterwards.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    @Test
    public void restoreDocumentsFromDriveAfterLogin() throws Exception {
        GDAuthResponse token = signedInToDrive();
        Patient patient = patient("Asha Rao");
        Document document = document(patient, "xray-old-phone.jpeg", null);
        File local = FileManager.getInstance().getFile(context, "xray-old-phone.jpeg");
        byte[] content = Files.readAllBytes(local.toPath());
        // The local file is uploaded and the document is marked synced with the returned Drive id.
        // The local copy is then deleted, leaving the document only on Drive.
        String driveId = GDApiManager.getInstance().uploadFile(context, token, local, "image/jpeg");
        RealmController.getInstance().markDocumentDriveSynced(null, document, driveId, null);
        local.delete();
        // The restore-required flag is committed and reloaded so that SplashActivity sees it.
        context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).edit().putBoolean("documentRestoreRequired", true).commit();
        AppUtils.loadPreferences(context);
        // The shared progress is set before the restore screen opens, so what it first shows does
        // not depend on an earlier test.
        PatientDocumentRestoreService.progressData.setValue(new PatientDocumentRestoreService.RestoreProgress(1, 0));

        // the app's start sends the user to the restore screen: the document is on Drive, its file is not here
        Intent restore = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(PatientDocumentRestoreActivity.class.getName(), restore.getComponent().getClassName());
        PatientDocumentRestoreActivity activity = Robolectric.buildActivity(PatientDocumentRestoreActivity.class, restore).setup().get();
        // The account prompt must begin with "1 ".
        assertTrue(activity.selectAccountText.getText().toString().startsWith("1 "));
        activity.selectAccountLayout.performClick();
        // The skip button hiding is the sign that the restore has begun.
        waitFor(() -> activity.skipButton.getVisibility() == View.GONE);
        Intent service;
        // Started services are drained one by one until the restore service turns up or none are
        // left. Any other service started on the way is passed over.
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (service != null && !PatientDocumentRestoreService.class.getName().equals(service.getComponent().getClassName()));
        // The failure message gathers the last toast, the two button visibilities and the
        // fragments, so a failure shows where the restore stopped.
        assertNotNull("restore not started: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " " + activity.inBackgroundButton.getVisibility() + " " + activity.skipButton.getVisibility() + " " + activity.getSupportFragmentManager().getFragments(), service);
        // onHandleIntent is called directly on the test thread, so the whole restore has run
        // before the looper is pumped.
        Robolectric.buildService(PatientDocumentRestoreService.class, service).create().get().onHandleIntent(service);
        idle();

        // The downloaded file must be byte-for-byte the content read before the upload.
        assertTrue(java.util.Arrays.equals(content, Files.readAllBytes(local.toPath())));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A finished restore sends the user on to MainActivity and clears the restore-required
        // flag.
        assertTrue(!AppUtils.documentRestoreRequired);
        System.clearProperty(GoogleAccounts.ACCOUNT_SETTING);
    }

    @Test
    public void restoreWhoseDriveFileIsGoneStillReturnsToTheApp() throws Exception {
        signedInToDrive();
        Document document = document(patient("Asha Rao"), "xray-gone.jpeg", null);
        // The document points at a Drive id that was never uploaded, and its local file is
        // deleted, so the download cannot succeed.
        RealmController.getInstance().markDocumentDriveSynced(null, document, "no-such-drive-file", null);
        FileManager.getInstance().getFile(context, "xray-gone.jpeg").delete();
        context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).edit().putBoolean("documentRestoreRequired", true).commit();
        AppUtils.loadPreferences(context);
        // an earlier restore's last report stays in the shared progress
        PatientDocumentRestoreService.progressData.setValue(new PatientDocumentRestoreService.RestoreProgress(1, 0));

        // The restore screen is opened directly here, without going through SplashActivity.
        PatientDocumentRestoreActivity activity = Robolectric.buildActivity(PatientDocumentRestoreActivity.class).setup().get();
        activity.selectAccountLayout.performClick();
        waitFor(() -> activity.skipButton.getVisibility() == View.GONE);
        Intent service;
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (service != null && !PatientDocumentRestoreService.class.getName().equals(service.getComponent().getClassName()));
        // The service runs synchronously as in the previous test. The screen must still finish
        // even though nothing was restored.
        Robolectric.buildService(PatientDocumentRestoreService.class, service).create().get().onHandleIntent(service);
        idle();

        assertTrue(activity.isFinishing());
        System.clearProperty(GoogleAccounts.ACCOUNT_SETTING);
    }

    @Test
    public void documentBackupSettingsShowsPendingAndSavesConnectionType() throws Exception {
        signedInToDrive();
        File file = FileManager.getInstance().getFile(context, "pending.jpeg");
        file.getParentFile().mkdirs();
        // Arrays.copyOf pads the JPEG with zero bytes to 1556 * 1024 = 1,593,344 bytes, about 1.52
        // MB in units of 1024 * 1024. The screen is expected to show that as 1.5 MB.
        Files.write(file.toPath(), java.util.Arrays.copyOf(jpeg(), 1556 * 1024));
        RealmController.getInstance().saveDocument(patient("Asha Rao"), file, "pending.jpeg", null,
                ReminderTemplates.ImageType.PHOTOS, FileManager.DocumentType.IMAGE);
        AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        // The backup settings screen is reached through the button on the account settings screen,
        // using the intent that button starts.
        settings.findViewById(R.id.btnViewDocumentBackupSettings).performClick();
        PatientDocumentBackupSettingsActivity activity = Robolectric.buildActivity(PatientDocumentBackupSettingsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        android.widget.TextView remaining = activity.findViewById(R.id.textPatientDocumentBackupRemainingCount);
        // The pending count is filled in after the screen opens, so the test waits for the text to
        // appear.
        waitFor(() -> remaining.getText().length() > 0);
        assertEquals("1 document is waiting to be backed up", remaining.getText().toString());
        assertEquals("Backup size: 1.5 MB", ((android.widget.TextView) activity.findViewById(R.id.textPatientDocumentBackupSize)).getText().toString());
        assertEquals("doc@clinic.test", ((android.widget.TextView) activity.findViewById(R.id.textPatientDocumentBackupAccount)).getText().toString());

        activity.findViewById(R.id.layoutPatientDownloadBackupNetworkType).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals("WIFI_OR_CELLULAR", context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE)
                .getString("documentBackupConnectionSetting", null));
        assertEquals("WIFI OR CELLULAR", ((android.widget.TextView) activity.findViewById(R.id.textPatientDocumentBackupConnectionType)).getText().toString());
        System.clearProperty(GoogleAccounts.ACCOUNT_SETTING);
    }

    @Test
    public void mainScreenUploadsPendingDocumentsToDrive() throws Exception {
        signedInToDrive();
        Document document = document(patient("Asha Rao"), "to-upload.jpeg", null);
        // Without this reset, a FINISHED status left by an earlier test would satisfy waitFor
        // before this sync even ran.
        SyncDocumentJobService.status.setValue(new SyncDocumentJobService.SyncStatus(SyncDocumentJobService.SyncStatus.SyncState.STARTED, "")); // not an earlier test's state
        // The sync runs in the foreground on its own thread. The test waits for the shared status
        // to reach FINISHED.
        SyncDocumentJobService.startAllSyncInForeground(context);
        waitFor(() -> SyncDocumentJobService.status.getValue() != null
                && SyncDocumentJobService.status.getValue().getState() == SyncDocumentJobService.SyncStatus.SyncState.FINISHED);
        // The document is read back from the controller after the sync to see the Drive id it now
        // carries.
        document = RealmController.getInstance().getAllDocuments(null).first();
        assertNotNull(document.getGoogleResourceId());
        // The upload must leave a file named by that resource id under the account's folder in
        // GoogleAccounts.driveRoot.
        assertTrue(new File(new File(GoogleAccounts.driveRoot(context), "doc@clinic.test"), document.getGoogleResourceId()).isFile());
        System.clearProperty(GoogleAccounts.ACCOUNT_SETTING);
    }
}
