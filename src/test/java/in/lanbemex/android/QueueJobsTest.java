package in.lanbemex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.adapter.PatientListAdapter4;
import app.clinic.PatientListFragment;
import app.clinic2.ReminderTemplates;
import app.clinic3.Clinic;
import app.clinic3.Doctor;
import app.clinic3.Patient;
import app.clinic3.SyncMetadata;
import app.clinic3.Visit;
import app.data.RealmController;
import app.util.AppUtils;
import in.lanbemex.android.in_app_billing.StoreInTests;
import in.lanbemex.android.rest.server.LanbeMexServerStandIn;
import io.realm.Realm;
import lanbemex.standin.GoogleAccounts;

/**
 * Clinic queue jobs on a doctor's device: a doctor signed in to Firebase, one
 * clinic and patients known to Firestore, queue entries as the reception app writes them. The
 * reception app itself (staff mode) stays closed here: it opens only on the doctor's receptionist
 * plan as the licence server confirms it, and that server refuses (ReceptionistJobsTest j84).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class QueueJobsTest {
    /** A doctor of its own per test: the Firestore stand-in keeps its documents for the whole run. */
    private final String email = "dr.rao." + System.nanoTime() + "@clinic.test";
    /**
     * The Firestore id that setUp gives the doctor's first clinic; every queue entry and the queue
     * query in liveClinicQueue use it as clinicId.
     */
    private static final String CLINIC = "clinic-q1";

    private Context context;
    private LanbeMexServerStandIn server;
    private File serverDir;
    private String doctorUid;

    /**
     * Runs once per class and only when the property is unset, so a value given on the command
     * line is kept.
     */
    @org.junit.BeforeClass
    public static void pickPort() throws Exception {
        // a free port, kept for the whole run: the REST client keeps the first base URL it is given
        if (System.getProperty("lanbemex.server") == null) {
            try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
                System.setProperty("lanbemex.server", "http://127.0.0.1:" + s.getLocalPort() + "/");
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        serverDir = new File(context.getCacheDir(), "server");
        server = new LanbeMexServerStandIn(serverDir);
        server.start(java.net.URI.create(LanbeMexServerStandIn.setting()).getPort());
        // commit() writes synchronously, so loadPreferences on the next line reads these values.
        context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("L", true).putBoolean("welcomePage", false).putBoolean("googleDriveAuthorized", true)
                .putString("U", email).putString("LIAS", "DOCTOR").commit();
        AppUtils.loadPreferences(context);
        // getCurrentUser() is read right away, so the sign-in must already have taken effect; its
        // uid is the doctorId written into every queue entry and patient document below.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(GoogleAccounts.idToken(email), null));
        doctorUid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Realm realm = RealmController.getInstance().getRealm();
        // Clearing these types keeps rows from earlier tests out of this test's lists.
        realm.executeTransaction(r -> {
            r.delete(Patient.class);
            r.delete(Visit.class);
            r.delete(Doctor.class);
        });
        Doctor doctor = RealmController.getInstance().createDoctor("Dr Rao", email, "9000000000", "hash",
                AppUtils.sha256Hex("100"), "", 7L, null);
        RealmController.getInstance().updateSettingsInfo(doctor, email, doctorUid);
        Clinic clinic = doctor.getClinics().first();
        // The change runs inside a write transaction, as Realm requires for changes to stored
        // objects. After it, the clinic carries CLINIC as its Firestore id.
        realm.executeTransaction(r -> {
            SyncMetadata known = r.createObject(SyncMetadata.class);
            known.setFirestoreId(CLINIC);
            clinic.setAuditInfo(known);
        });
    }

    @After
    public void tearDown() {
        server.stop();
        FirebaseAuth.getInstance().signOut();
        // multiDeviceSyncSetup sets this property; clearing it keeps it from leaking into the next
        // test.
        System.clearProperty(GoogleAccounts.ACCOUNT_SETTING);
    }

    /** A patient saved on this device and already uploaded (Firestore id and indexed id). */
    private Patient patient(String name, String firestoreId, long indexedId) throws Exception {
        Patient values = new Patient();
        values.setPatientName(name);
        values.setGender("Female");
        values.setMobileNumber("9811100000");
        // savePatient is called with null for its first and third arguments. The Firestore id,
        // synced flag and indexed id are then set in a separate write transaction on the returned
        // object.
        Patient p = RealmController.getInstance().savePatient(null, values, null);
        RealmController.getInstance().getRealm().executeTransaction(r -> {
            p.getAuditInfo().setFirestoreId(firestoreId);
            p.getAuditInfo().setSynced(false);
            p.setFirebaseIndexedId(indexedId);
        });
        return p;
    }

    /** Today's queue entry for a patient, as the reception app's "add to queue" writes it. */
    private void queue(String patientFirestoreId, int visitTime) {
        // Fields are set as the reception app writes them; isVisited starts false, and
        // queuedVisitBecomesARealmVisit waits for it to turn true.
        Map<String, Object> entry = new HashMap<>();
        entry.put("doctorId", doctorUid);
        entry.put("patientId", patientFirestoreId);
        entry.put("clinicId", CLINIC);
        entry.put("visitType", "IN_PERSON");
        entry.put("visitDate", AppUtils.dateToInt(new Date()));
        entry.put("visitTime", visitTime);
        entry.put("isVisited", false);
        Map<String, Object> pulse = new HashMap<>();
        pulse.put("paramName", "Pulse");
        pulse.put("paramUnit", "bpm");
        pulse.put("minThreshold", 60.0);
        pulse.put("maxThreshold", 100.0);
        pulse.put("value", 72.0);
        // One Pulse vital with value 72.0, which the converted visit is expected to carry.
        entry.put("vitalList", Collections.singletonList(pulse));
        entry.put("uploadedAt", FieldValue.serverTimestamp());
        // The document id is today's date as an int, a colon and the patient's Firestore id, so
        // queueing the same patient twice in a day overwrites one entry. queueEntry reads back the
        // same id.
        FirebaseFirestore.getInstance().collection("patientQueue")
                .document(AppUtils.dateToInt(new Date()) + ":" + patientFirestoreId).set(entry);
    }

    /**
     * Each round sleeps 20 ms of real time so background threads can progress, then idles one
     * simulated second so main-thread callbacks run. That gives up to 200 rounds, about 4 s real
     * and 200 s simulated, before the final assert fails the test.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    private static AlertDialog latestDialog() {
        // Idling first lets a dialog that was posted to the main looper be shown before it is
        // fetched. The cast fails if the latest dialog is not an appcompat AlertDialog.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void choose(AlertDialog dialog, int which) {
        ListView items = dialog.getListView();
        // Builds the row view from the adapter and clicks it at that position, then idles so any
        // dialog the click opens is showing for the next latestDialog().
        items.performItemClick(items.getAdapter().getView(which, null, items), which, items.getItemIdAtPosition(which));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private PatientListFragment patientList() {
        // setup() takes the activity through to resumed; the idle lets the fragment and the
        // start-up sheet attach.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // the doctor closes the "what's new" sheet shown at start
        androidx.fragment.app.DialogFragment whatsNew = (androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("WhatsNewDialog");
        if (whatsNew != null) whatsNew.dismiss();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The fragment in flContent is expected to be the patient list; the cast fails otherwise.
        return (PatientListFragment) main.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    private static RecyclerView list(PatientListFragment fragment) {
        return fragment.getView().findViewById(R.id.patient_list);
    }

    /** With the reception plan bought, opens the queue and waits for its one patient. */
    private static RecyclerView queueOfOne(PatientListFragment fragment) throws Exception {
        // The plan is bought before the queue is opened; otherwise the subscription dialog appears
        // instead, as liveClinicQueue shows.
        StoreInTests.buy(ReminderTemplates.ledgerKey);
        RecyclerView list = list(fragment);
        openQueue(fragment);
        waitFor(() -> list.getAdapter() instanceof PatientListAdapter4 && list.getAdapter().getItemCount() == 1);
        return list;
    }

    /** Filter -> "In Queue" -> the clinic. */
    private static void openQueue(PatientListFragment fragment) {
        // Position 2 of the first dialog and position 0 of the second are used. Each choose()
        // idles, so the next dialog exists when latestDialog() fetches it.
        fragment.getView().findViewById(R.id.buttonPatientListFilterList).performClick();
        choose(latestDialog(), 2);
        choose(latestDialog(), 0);
    }

    /** Lays the list out and returns the queue row's holder. */
    private static PatientListAdapter4.PatientViewHolder row(RecyclerView list, int position) {
        // A 20000-pixel height lets many rows be laid out at once. The second layout applies the
        // scrollToPosition, which only takes effect on a layout pass. An unlaid position returns
        // null.
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(20000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        list.scrollToPosition(position);
        list.layout(0, 0, 1080, 20000);
        return (PatientListAdapter4.PatientViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void liveClinicQueue() throws Exception {
        // Asha is saved on this device; Bina, below, exists only as a Firestore patient document.
        patient("Asha Nair", "pt-asha", 11L);
        // a patient another device registered: only in Firestore until the queue fetches it
        Map<String, Object> remote = new HashMap<>();
        remote.put("doctorId", doctorUid);
        remote.put("defaultClinicId", CLINIC);
        remote.put("patientName", "Bina Das");
        remote.put("gender", "Female");
        remote.put("mobileNumber", "9822200000");
        remote.put("firebaseIndexedId", 12L);
        remote.put("updatedBy", "reception-device");
        remote.put("uploadedAt", FieldValue.serverTimestamp());
        FirebaseFirestore.getInstance().collection("patient").document("pt-bina").set(remote);
        // Only Asha is queued at first, so the queue opens with one row.
        queue("pt-asha", 600);

        PatientListFragment fragment = patientList();
        RecyclerView list = list(fragment);
        // without the receptionist plan the doctor is offered the subscription instead
        openQueue(fragment);
        // Without the plan the filter ends in the subscription message, and the list keeps its
        // former adapter.
        assertEquals(context.getString(R.string.text_you_not_subscribed_to_receptionist_features), message(latestDialog()));
        assertFalse(list.getAdapter() instanceof PatientListAdapter4);
        // Dismissing it keeps this dialog from being taken for the filter dialog on the next
        // openQueue.
        latestDialog().dismiss();

        StoreInTests.buy(ReminderTemplates.ledgerKey);
        openQueue(fragment);
        waitFor(() -> list.getAdapter() instanceof PatientListAdapter4 && list.getAdapter().getItemCount() == 1);
        assertEquals("Asha Nair", row(list, 0).nameText.getText().toString());

        // the reception desk adds a patient: the listener shows her, fetched from Firestore
        queue("pt-bina", 610);
        // Waits both for the second row and for Bina to be fetched into Realm, which shows the row
        // comes from the remote patient.
        waitFor(() -> list.getAdapter().getItemCount() == 2 && RealmController.getInstance().getPatientByFirestoreId("pt-bina") != null);
        // One more idle lets the new row bind its name before it is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Bina is at position 1, after Asha.
        assertEquals("Bina Das", row(list, 1).nameText.getText().toString());

        // clear queue (the red fab) empties today's queue in Firestore and leaves queue mode
        fragment.getView().findViewById(R.id.fab).performClick();
        // Confirms the clear-queue dialog.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !(list.getAdapter() instanceof PatientListAdapter4));
        // Re-queries Firestore for the doctor's queue at CLINIC today; it must come back empty.
        assertTrue(in.lanbemex.android.firebase.FirestoreManager.getInstance()
                .queryPatientQueueForDay(doctorUid, CLINIC).get().getResult().isEmpty());
    }

    @Test
    public void clearQueueAfterTheAllClinicsFilter() throws Exception {
        patient("Asha Nair", "pt-asha", 11L);
        queue("pt-asha", 600);
        PatientListFragment fragment = patientList();
        RecyclerView list = queueOfOne(fragment);
        // Filter -> "By Clinic" -> "All clinics" while the queue is shown, then clear queue
        fragment.getView().findViewById(R.id.buttonPatientListFilterList).performClick();
        // Position 0 and then 0 again, per the filter dialog's order used here.
        choose(latestDialog(), 0);
        choose(latestDialog(), 0);
        fragment.getView().findViewById(R.id.fab).performClick();
        AlertDialog confirm = latestDialog();
        assertTrue(message(confirm).contains("Clinic: Dr Rao?"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !(list.getAdapter() instanceof PatientListAdapter4));
    }

    @Test
    public void queuedVisitBecomesARealmVisit() throws Exception {
        Patient asha = patient("Asha Nair", "pt-asha", 11L);
        queue("pt-asha", 600);
        PatientListFragment fragment = patientList();
        RecyclerView list = queueOfOne(fragment);

        // the doctor's "new visit" on the queue row opens the receptionist's information and converts it
        row(list, 0).newVisitButton.performClick();
        Realm realm = RealmController.getInstance().getRealm();
        // refresh() brings this Realm instance up to date with writes committed elsewhere before
        // the visit list is counted again.
        waitFor(() -> { realm.refresh(); return asha.getPrescriptionList().size() == 1; });
        Visit visit = asha.getPrescriptionList().first();
        assertEquals(AppUtils.dateToInt(new Date()), visit.getVisitDate());
        // 72.0 is the Pulse value written by queue().
        assertEquals(72.0, visit.getVitals().first().getValue(), 0.0);
        waitFor(() -> Boolean.TRUE.equals(queueEntry("pt-asha").getBoolean("isVisited")));
        android.content.Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PatientVisitActivity.class.getName(), opened.getComponent().getClassName());
        // The PatientId extra carries the patient's getUpdatedAtValue(), not an indexed id.
        assertEquals(asha.getUpdatedAtValue(), opened.getLongExtra("PatientId", -1L));
    }

    @Test
    public void printLatestRxViaStaff() throws Exception {
        Patient asha = patient("Asha Nair", "pt-asha", 11L);
        queue("pt-asha", 600);
        // the doctor sent the prescription to the staff from the PDF preview: the print record
        in.lanbemex.android.PDFManager.PDFVisitPreviewActivity preview = staffPreview(asha);
        preview.staffButton.performClick();
        // The toast confirms the send; a ShadowToast check is used because no dialog appears.
        waitFor(() -> org.robolectric.shadows.ShadowToast.showedToast(context.getString(R.string.msg_sent_to_staff)));
        // and uploaded the file to the server, under the name the record gives
        String name = preview.pdfFile.getName();
        byte[] pdf = java.nio.file.Files.readAllBytes(preview.pdfFile.toPath());
        assertTrue(new File(serverDir, "prints/" + doctorUid + "/" + name).isFile());
        // the reception device holds none of the doctor's files
        for (File own; (own = printed(name)) != null; ) assertTrue(own.delete());
        PatientListFragment fragment = patientList();
        RecyclerView list = queueOfOne(fragment);

        row(list, 0).printRxButton.performClick();
        // Waiting for the full length keeps the byte comparison from reading a partly written
        // file.
        waitFor(() -> printed(name) != null && printed(name).length() == pdf.length);
        org.junit.Assert.assertArrayEquals(pdf, java.nio.file.Files.readAllBytes(printed(name).toPath()));
    }

    @Test
    public void failedUploadWritesNoPrintRecord() throws Exception {
        in.lanbemex.android.PDFManager.PDFVisitPreviewActivity preview = staffPreview(patient("Asha Nair", "pt-asha", 11L));
        server.stop();
        preview.staffButton.performClick();
        waitFor(() -> org.robolectric.shadows.ShadowToast.showedToast(context.getString(R.string.msg_error_sending_to_staff)));
        assertTrue(FirebaseFirestore.getInstance().collection("staffRxPrintInfo").get().getResult().isEmpty());
        assertTrue(preview.staffButton.isEnabled());
    }

    /** The PDF preview of a visit of today, opened to print via staff, its pages drawn. */
    private in.lanbemex.android.PDFManager.PDFVisitPreviewActivity staffPreview(Patient patient) throws Exception {
        // The visit gets today's date and AppUtils.customerId as its clinic, then is appended to
        // the patient's prescription list in one transaction.
        Visit visit = RealmController.getInstance().saveVisitComplaints(null, java.util.Collections.emptyList());
        RealmController.getInstance().getRealm().executeTransaction(r -> {
            visit.setVisitDate(AppUtils.dateToInt(new Date()));
            visit.setClinicId(AppUtils.customerId);
            patient.getPrescriptionList().add(visit);
        });
        // printViaStaff true opens the preview in the mode that shows the staff button; no extra
        // documents are attached.
        android.content.Intent toStaff = new android.content.Intent(context, in.lanbemex.android.PDFManager.PDFVisitPreviewActivity.class)
                .putExtra("extraPatientId", patient.getUpdatedAtValue()).putExtra("extraVisitId", visit.getId())
                .putExtra("extraSelectedDocuments", new java.util.ArrayList<android.net.Uri>()).putExtra("printViaStaff", true);
        in.lanbemex.android.PDFManager.PDFVisitPreviewActivity preview = Robolectric.buildActivity(
                in.lanbemex.android.PDFManager.PDFVisitPreviewActivity.class, toStaff).setup().get();
        // onPageFinished is called directly on the view's WebViewClient, so the preview runs its
        // after-load step and draws the pages the staff button sends.
        shadowOf(preview.layoutView).getWebViewClient().onPageFinished(preview.layoutView, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return preview;
    }

    /** The file the print chain stored to print, searched under the app's files. */
    private File printed(String name) {
        // Files.walk is closed by try-with-resources. The first path whose file name matches
        // exactly is returned, or null when none does, and an IOException fails the test.
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(context.getFilesDir().toPath())) {
            return files.filter(f -> f.getFileName().toString().equals(name)).map(java.nio.file.Path::toFile).findFirst().orElse(null);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void multiDeviceSyncSetup() throws Exception {
        FirebaseAuth.getInstance().signOut();
        Patient values = new Patient();
        values.setPatientName("Chitra Rao");
        values.setGender("Female");
        values.setMobileNumber("9833300000");
        Patient chitra = RealmController.getInstance().savePatient(null, values, null);
        StoreInTests.buy(ReminderTemplates.ledgerKey);

        // the screen offers the Google sign-in, which returns here and starts the setup
        FirebaseUserActivity screen = Robolectric.buildActivity(FirebaseUserActivity.class).setup().get();
        screen.buttonGoogleAuth.performClick();
        // The sign-in intent is captured from startActivityForResult so it can be driven here.
        android.content.Intent authIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The account setting is read when GoogleAuthActivity runs, so it is set before that
        // activity is built.
        System.setProperty(GoogleAccounts.ACCOUNT_SETTING, email);
        GoogleAuthActivity auth = Robolectric.buildActivity(GoogleAuthActivity.class, authIntent).setup().get();
        auth.findViewById(R.id.cardViewTerms).performClick();
        auth.findViewById(R.id.buttonGoogleAuthGetStarted).performClick();
        auth.onActivityResult(1, Activity.RESULT_OK, GoogleAccounts.signInResult(auth));
        waitFor(auth::isFinishing);
        // Hands the sign-in activity's result code back to the waiting screen, as the system would
        // on return.
        shadowOf(screen).receiveResult(authIntent, shadowOf(auth).getResultCode(), null);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the status is polled every 5 s until every stage is uploaded and the backup ran
        android.content.SharedPreferences prefs = context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
        // Each round sleeps 100 ms and advances 5 simulated seconds, one polling period, for up to
        // 100 polls.
        for (int i = 0; i < 100 && !prefs.getBoolean("multiDeviceSetupCompleted", false); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        }
        assertTrue(prefs.getBoolean("multiDeviceSetupCompleted", false));
        assertEquals(context.getString(R.string.msg_md_status_completed), screen.textSetupNotice.getText().toString());
        // the notice and the stages show on a phone screen
        android.view.View decor = screen.getWindow().getDecorView();
        ProgramLauncher.layOutOnPhone(decor);
        int[] at = new int[2];
        for (TextView shown : new TextView[]{screen.textSetupNotice, screen.textMdItem2, screen.textMdStatus6}) {
            shown.getLocationInWindow(at);
            // Each view must be shown, have height, and end at or above the screen's bottom edge,
            // 1920.
            assertTrue(shown.isShown() && shown.getHeight() > 0 && at[1] + shown.getHeight() <= 1920);
        }
        assertNotNull(FirebaseFirestore.getInstance().collection("patient").document(chitra.getAuditInfo().getFirestoreId()).get().getResult().getString("patientName"));
    }

    @Test
    public void patientWithoutARecentPrintIsToldSo() throws Exception {
        patient("Asha Nair", "pt-asha", 11L);
        queue("pt-asha", 600);
        PatientListFragment fragment = patientList();
        RecyclerView list = queueOfOne(fragment);

        row(list, 0).printRxButton.performClick();
        // Waits until a showing AlertDialog exists, since the answer arrives asynchronously.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(context.getString(R.string.text_rx_reception_rx_unavailable), message(latestDialog()));
    }

    @Test
    public void emptyQueueOffersToManageReceptionists() throws Exception {
        PatientListFragment fragment = patientList();
        StoreInTests.buy(ReminderTemplates.ledgerKey);
        openQueue(fragment);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog empty = latestDialog();
        assertEquals(context.getString(R.string.text_empty_queue_doctor), message(empty));
        // Drains activities already started, so the next one read is the one the neutral button
        // starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        empty.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs the main-thread tasks that are due now, without advancing the clock.
        ShadowLooper.idleMainLooper();
        assertEquals(ManageReceptionistActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutTheReceptionistPlanNothingIsUploaded() throws Exception {
        Patient values = new Patient();
        values.setPatientName("Chitra Rao");
        values.setGender("Female");
        values.setMobileNumber("9833300000");
        Patient chitra = RealmController.getInstance().savePatient(null, values, null);
        // signed in already: the screen resumes polling at once
        FirebaseUserActivity screen = Robolectric.buildActivity(FirebaseUserActivity.class).setup().get();
        for (int i = 0; i < 4; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        }
        assertEquals(context.getString(R.string.status_in_progress), screen.textMdStatus1.getText().toString());
        // Picks up writes from other threads before the Firestore id is read.
        RealmController.getInstance().getRealm().refresh();
        assertEquals(null, chitra.getAuditInfo().getFirestoreId());
        assertFalse(context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).getBoolean("multiDeviceSetupCompleted", false));
    }

    @Test
    public void setupCompletesWithAnUploadedMedicalCertificate() throws Exception {
        Patient patient = patient("Hema Iyer", "pt-hema", 12L);
        Visit visit = RealmController.getInstance().saveVisitComplaints(null, Collections.emptyList());
        app.clinic3.MedicalCertificate certificate = RealmController.getInstance().addMedicalCertificate(patient, visit, new app.patient.CertificateData());
        // the certificate was uploaded before
        RealmController.getInstance().getRealm().executeTransaction(r -> certificate.getAuditValue().setSynced(false));
        StoreInTests.buy(ReminderTemplates.ledgerKey);

        // signed in already: the screen polls every stage, the certificates included
        FirebaseUserActivity screen = Robolectric.buildActivity(FirebaseUserActivity.class).setup().get();
        android.content.SharedPreferences prefs = context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
        // Same polling as in multiDeviceSyncSetup: 100 ms real and 5 simulated seconds a round, up
        // to 100 rounds.
        for (int i = 0; i < 100 && !prefs.getBoolean("multiDeviceSetupCompleted", false); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        }
        assertEquals(context.getString(R.string.status_completed), screen.textMdStatus5.getText().toString());
        assertTrue(prefs.getBoolean("multiDeviceSetupCompleted", false));
    }

    /**
     * Reads the document with the id that queue() writes; inside waitFor it is read again on every
     * round.
     */
    private static DocumentSnapshot queueEntry(String patientFirestoreId) {
        return FirebaseFirestore.getInstance().collection("patientQueue")
                .document(AppUtils.dateToInt(new Date()) + ":" + patientFirestoreId).get().getResult();
    }
}
