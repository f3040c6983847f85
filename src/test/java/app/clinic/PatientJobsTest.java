/*
 * Runs patient tasks end to end under Robolectric with a paused main looper. setUp writes login
 * preferences, clears rows left in the shared Realm and creates a doctor with a hashed free quota.
 * Each test then starts from a screen the app opens, either MainActivity's patient list or a
 * detail activity built from an Intent, and acts through its views, dialogs and popups. Because
 * the looper is paused, helpers idle it after each action that posts work. nextStarted,
 * latestDialog and clickPopup read what Robolectric's shadows recorded. Saved data is checked in
 * Realm after a refresh.
 */
package app.clinic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import android.widget.ListView;
import android.content.DialogInterface;
import org.robolectric.shadows.ShadowDialog;
import io.realm.Realm;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import java.util.HashMap;
import java.util.Map;
import app.clinic3.AppointmentGroup;
import app.clinic3.Clinic;
import app.clinic3.Doctor;
import app.clinic3.SyncMetadata;
import app.util.SubscriptionManager;
import in.lanbemex.android.FamilyPatientSearchActivity;
import in.lanbemex.android.AllergyActivity;
import in.lanbemex.android.PDFManager.PDFImmunizationActivity;
import in.lanbemex.android.ImmunizationHistoryActivity;
import in.lanbemex.android.PatientHistoryActivity;
import in.lanbemex.android.PatientDetailsActivity;
import in.lanbemex.android.PatientVisitActivity;
import in.lanbemex.android.in_app_billing.InAppBillingActivity2;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.adapter.PatientListAdapter3;
import app.clinic3.Patient;
import app.data.RealmController;
import app.util.AppUtils;
import in.lanbemex.android.MainActivity;
import in.lanbemex.android.R;

/** One test per patient job, each run from where the program starts it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PatientJobsTest {

    static {
        // Android gives an activity a context tied to its display (the list reads its width).
        System.setProperty("robolectric.createActivityContexts", "true");
    }

    /**
     * The application context, used for preferences, the package manager and the content resolver.
     */
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // commit, not apply, writes the values before loadPreferences reads them on the next line.
        context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("L", true).putBoolean("welcomePage", false).putBoolean("googleDriveAuthorized", true)
                .putString("U", "doc@clinic.test").putString("LIAS", "DOCTOR").commit();
        AppUtils.loadPreferences(context);
        // rows an earlier test left in the open database
        RealmController.getInstance().getRealm().executeTransaction(r -> {
            // Only these three tables are cleared. Rows in other tables stay from test to test.
            r.delete(Patient.class);
            r.delete(Doctor.class);
            r.delete(AppointmentGroup.class);
        });
        // the free patient quota arrives from the server at sign-up, as a hash
        RealmController.getInstance().createDoctor("Dr Test", "doc@clinic.test", "9000000000", "hash",
                AppUtils.sha256Hex("100"), "", 7L, null);
    }

    private Patient patient(String name, String mobile) throws Exception {
        Patient values = new Patient();
        values.setPatientName(name);
        values.setGender("Male");
        values.setMobileNumber(mobile);
        // Only name, gender and mobile are filled. The saved object that comes back is what tests
        // later pass to reload.
        return RealmController.getInstance().savePatient(null, values, null);
    }

    private static void idle() {
        // Moves the paused main looper on by one second and runs what falls due. Tests call it
        // after clicks, so posted dialogs, fragment transactions and adapter updates have
        // happened.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private PatientListFragment patientList(MainActivity activity) {
        // Idles first, so the fragment transaction posted at start-up has been committed before
        // flContent is read.
        idle();
        return (PatientListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    /** Lays the list out (as the screen draws it) and returns the row's holder. */
    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // The list is measured at exactly 1080 by 20000 px, so a short list lays out every row.
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // list is scrolled and laid out a second time before the lookup.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        list.scrollToPosition(position);
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position);
    }

    private static PatientListAdapter3.PatientViewHolder patientRow(RecyclerView list, int position) {
        return (PatientListAdapter3.PatientViewHolder) row(list, position);
    }

    /** Lays the screen out on a 1080x1920 phone and counts the rows of the list the user sees whole, with their buttons. */
    private static int rowsOnScreen(Activity activity, RecyclerView list) {
        return in.lanbemex.android.ProgramLauncher.rowsOnScreen(activity.getWindow().getDecorView(), list);
    }

    private MainActivity main() {
        // setup runs create, start, resume and makes the activity visible.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private RecyclerView listOf(MainActivity activity) {
        // Looked up on each call. Tests fetch it again after a filter instead of keeping the old
        // reference.
        return patientList(activity).getView().findViewById(R.id.patient_list);
    }

    private static Menu toolbarMenu(Activity activity) {
        idle();
        // Idles first, so any menu rebuild that was posted has filled the toolbar.
        return ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static SearchView search(Activity activity) {
        // The SearchView is the action view of action_search. setQuery(..., false) changes the
        // filter text without submitting it.
        return (SearchView) toolbarMenu(activity).findItem(R.id.action_search).getActionView();
    }

    private static AlertDialog latestDialog() {
        idle();
        // The cast fails if the most recent dialog is not an AlertDialog, which keeps a test from
        // reading some other dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void chooseItem(AlertDialog dialog, int which) {
        ListView items = dialog.getListView();
        // Passes the adapter's view, position and id, as a tap would. Positions count from the
        // top, so 2 in the criteria dialog is the mobile number entry.
        items.performItemClick(items.getAdapter().getView(which, null, items), which, items.getItemIdAtPosition(which));
        idle();
    }

    private static void press(AlertDialog dialog, int button) {
        // button is a DialogInterface constant such as BUTTON_POSITIVE. The test idles afterwards,
        // so the click's effects have run.
        dialog.getButton(button).performClick();
        idle();
    }

    private static Patient reload(Patient patient) {
        Realm realm = RealmController.getInstance().getRealm();
        // refresh brings this thread's Realm up to date, so a change committed elsewhere is seen.
        // The patient is found again by getUpdatedAtValue, the value tests also pass as the
        // PatientId extra.
        realm.refresh();
        return RealmController.getInstance().getPatientById(patient.getUpdatedAtValue());
    }

    @Test
    public void patientListSearchAndFilter() throws Exception {
        patient("Ravi Kumar", "9811111111");
        Patient sita = patient("Sita Devi", "9822222222");
        Realm realm = RealmController.getInstance().getRealm();
        // Moving createdOn back 24 h (86,400,000 ms) makes this the only patient created
        // yesterday, which the date filter below picks.
        realm.executeTransaction(r -> sita.setCreatedOn(System.currentTimeMillis() - 24L * 3600 * 1000));
        MainActivity activity = main();
        RecyclerView list = listOf(activity);
        // Both patients fit whole on the screen.
        assertEquals(2, rowsOnScreen(activity, list));

        search(activity).setQuery("sita", false);
        // Only the second patient's name contains the query.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Sita Devi", patientRow(list, 0).nameText.getText().toString());

        // the search criteria chosen in the options menu: mobile number
        activity.onOptionsItemSelected(toolbarMenu(activity).findItem(R.id.action_select_search_criteria));
        chooseItem(latestDialog(), 2);
        // With mobile as the criteria, only the first patient's number starts with these digits.
        search(activity).setQuery("98111", false);
        // a number also gets the row that offers the server search
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Ravi Kumar", patientRow(list, 0).nameText.getText().toString());
        // The query is cleared so the filters below start from the full list.
        search(activity).setQuery("", false);

        // filter "By Patients" -> created yesterday, then clear the filter
        PatientListFragment fragment = patientList(activity);
        fragment.getView().findViewById(R.id.buttonPatientListFilterList).performClick();
        // chooseItem idles, so the dialog opened by item 1 is the latest one when the next line
        // reads it. Item 9 of that dialog is the created-yesterday choice.
        chooseItem(latestDialog(), 1);
        chooseItem(latestDialog(), 9);
        // Fetched again after filtering, as listOf notes.
        list = listOf(activity);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Sita Devi", patientRow(list, 0).nameText.getText().toString());
        fragment.getView().findViewById(R.id.buttonClearFilter).performClick();
        idle();
        assertEquals(2, rowsOnScreen(activity, listOf(activity)));

        // filter "By Clinic": the row's count is the number of patients the list then shows
        Clinic clinic = RealmController.getInstance().getClinic();
        fragment.getView().findViewById(R.id.buttonPatientListFilterList).performClick();
        chooseItem(latestDialog(), 0);
        AlertDialog clinics = latestDialog();
        // The clinic dialog's item 1 shows the clinic name with its patient count, here both
        // patients.
        assertEquals(clinic.getDisplayName() + " [2]", clinics.getListView().getAdapter().getItem(1));
        chooseItem(clinics, 1);
        // Both patients belong to the default clinic, so this filter keeps two rows.
        assertEquals(2, rowsOnScreen(activity, listOf(activity)));
        // then "In Queue": the queue's clinic list opens
        RealmController.getInstance().updateSettingsInfo(RealmController.getInstance().getDoctor(), null, "doctor-uid-1");
        fragment.getView().findViewById(R.id.buttonPatientListFilterList).performClick();
        chooseItem(latestDialog(), 2);
        // Row 0 is built straight from the adapter, and the clinic name is read from its text1
        // view.
        View queueRow = latestDialog().getListView().getAdapter().getView(0, null, latestDialog().getListView());
        assertEquals(clinic.getDisplayName(), ((android.widget.TextView) queueRow.findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void lookUpPatientOnServerByUid() throws Exception {
        Realm realm = RealmController.getInstance().getRealm();
        Doctor doctor = RealmController.getInstance().getDoctor();
        // The doctor uid and the clinic's Firestore id are set to the doctorId and defaultClinicId
        // that the remote document carries.
        RealmController.getInstance().updateSettingsInfo(doctor, null, "doctor-uid-1");
        realm.executeTransaction(r -> {
            SyncMetadata audit = r.createObject(SyncMetadata.class);
            audit.setFirestoreId("clinic-1");
            r.where(Clinic.class).findFirst().setAuditInfo(audit);
        });
        Map<String, Object> doc = new HashMap<>();
        doc.put("doctorId", "doctor-uid-1");
        doc.put("defaultClinicId", "clinic-1");
        doc.put("patientName", "Meera Nair");
        doc.put("gender", "Female");
        doc.put("mobileNumber", "9833333333");
        doc.put("firebaseIndexedId", 42L);
        doc.put("createdOn", 1000L);
        doc.put("updatedOn", System.currentTimeMillis());
        doc.put("updatedBy", "other-device");
        doc.put("uploadedAt", Timestamp.now());
        // set is not awaited. The poll further down waits for the download to land in Realm.
        FirebaseFirestore.getInstance().collection("patient").document("patient-meera").set(doc);
        // Stored before the activity starts, and loaded, so the list opens with this search
        // criteria already chosen.
        context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).edit().putLong("pSearchCriteria", 1L).commit();
        AppUtils.loadPreferences(context);

        MainActivity activity = main();
        RecyclerView list = listOf(activity);
        search(activity).setQuery("42", false);
        // nothing local: the only row offers the server search
        assertEquals(1, list.getAdapter().getItemCount());
        patientRow(list, 0).searchFirestoreButton.performClick();
        // Polls up to 100 times, idling the looper, sleeping 20 ms and refreshing Realm, so about
        // two seconds at most. The loop stops as soon as the patient appears.
        for (int i = 0; i < 100 && RealmController.getInstance().getPatientByFirestoreId("patient-meera") == null; i++) {
            idle();
            Thread.sleep(20);
            realm.refresh();
        }
        Patient found = RealmController.getInstance().getPatientByFirestoreId("patient-meera");
        assertNotNull(found);
        assertEquals(42L, found.getFirebaseIndexedId());
        // Fetched again: the one row is now the downloaded patient.
        list = listOf(activity);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Meera Nair", patientRow(list, 0).nameText.getText().toString());
    }

    @Test
    public void addPatient() throws Exception {
        MainActivity activity = main();
        // The add button sits on the patient list fragment's view.
        patientList(activity).getView().findViewById(R.id.fab).performClick();
        idle();
        // Permission prompts are skipped, so this is the details screen.
        Intent open = nextStarted(activity);
        assertEquals(PatientDetailsActivity.class.getName(), open.getComponent().getClassName());
        // The default of true makes the assertion fail if the extra is missing.
        assertFalse(open.getBooleanExtra("ModifyMode", true));

        PatientDetailsActivity details = Robolectric.buildActivity(PatientDetailsActivity.class, open).setup().get();
        details.nameEdit.setText("Anil Rao");
        details.maleRadio.performClick();
        details.mobileEdit.setText("9844444444");
        details.ageEdit.setText("40");
        details.findViewById(R.id.buttonPatientSave).performClick();
        // Finishing after Save shows the save was accepted.
        assertTrue(details.isFinishing());
        Intent result = shadowOf(details).getResultIntent();
        assertTrue(result.getBooleanExtra("newPatientCreated", false));

        // receiveResult matches the request by the Intent that started it and delivers
        // onActivityResult to the list screen.
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, result);
        idle();
        Intent visit = nextStarted(activity);
        assertEquals(PatientVisitActivity.class.getName(), visit.getComponent().getClassName());
        // The default of -1 makes the lookup fail visibly if the visit Intent lacks PatientId.
        Patient saved = RealmController.getInstance().getPatientById(visit.getLongExtra("PatientId", -1));
        assertEquals("Anil Rao", saved.getPatientName());
        assertEquals("9844444444", saved.getMobileNumber());
        // The list now holds the new patient.
        assertEquals(1, listOf(activity).getAdapter().getItemCount());
    }

    @Test
    public void freeUserAtQuotaIsSentToBilling() throws Exception {
        // the server's free quota: 5 patients
        RealmController.getInstance().createDoctor("Dr Test", "doc@clinic.test", "9000000000", "hash",
                AppUtils.sha256Hex("5"), "", 7L, null);
        // Five patients reach that quota exactly.
        for (int i = 0; i < 5; i++) patient("Patient " + i, "98000000" + i);
        MainActivity activity = main();
        patientList(activity).getView().findViewById(R.id.fab).performClick();
        AlertDialog quota = latestDialog();
        // The quota dialog opens and nothing is started before it is answered.
        assertNull(nextStarted(activity));
        press(quota, DialogInterface.BUTTON_POSITIVE);
        Intent billing = nextStarted(activity);
        assertEquals(InAppBillingActivity2.class.getName(), billing.getComponent().getClassName());
    }

    @Test
    public void guestCannotAddPatient() throws Exception {
        // The guest state is set before MainActivity starts, so the add button meets it.
        SubscriptionManager.getInstance().setGuestUser();
        MainActivity activity = main();
        patientList(activity).getView().findViewById(R.id.fab).performClick();
        assertNotNull(latestDialog());
        // A dialog is shown instead of any screen.
        assertNull(nextStarted(activity));
    }

    @Test
    public void patientWithoutNameIsNotSaved() throws Exception {
        // ModifyMode false is what the add button sends for a new patient.
        Intent open = new Intent(context, PatientDetailsActivity.class).putExtra("ModifyMode", false);
        PatientDetailsActivity details = Robolectric.buildActivity(PatientDetailsActivity.class, open).setup().get();
        details.maleRadio.performClick();
        details.findViewById(R.id.buttonPatientSave).performClick();
        // The save is refused: the screen stays open, the name field shows an error and no patient
        // is stored.
        assertFalse(details.isFinishing());
        assertNotNull(details.nameEdit.getError());
        assertEquals(0, RealmController.getInstance().countPatients(null));
    }

    @Test
    public void viewAndEditPatientProfile() throws Exception {
        Patient ravi = patient("Ravi Kumar", "9811111111");
        MainActivity activity = main();
        // Tapping the name opens a dialog, and its positive button opens the details in modify
        // mode.
        patientRow(listOf(activity), 0).nameText.performClick();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent open = nextStarted(activity);
        assertTrue(open.getBooleanExtra("ModifyMode", false));
        PatientDetailsActivity details = Robolectric.buildActivity(PatientDetailsActivity.class, open).setup().get();
        assertEquals("Ravi Kumar", details.nameEdit.getText().toString());
        details.mobileEdit.setText("9855555555");
        details.cityEdit.setText("Pune");
        details.findViewById(R.id.buttonPatientSave).performClick();
        // The default of true means the extra has to be present and false.
        assertFalse(shadowOf(details).getResultIntent().getBooleanExtra("newPatientCreated", true));
        Patient edited = reload(ravi);
        assertEquals("9855555555", edited.getMobileNumber());
        assertEquals("Pune", edited.getCity());
        // The edit updated the one patient and did not add another.
        assertEquals(1, RealmController.getInstance().countPatients(null));
    }

    @Test
    public void callAndSmsPatient() throws Exception {
        // Telephony is declared, so the call button goes ahead.
        deviceFeature(PackageManager.FEATURE_TELEPHONY);
        patient("Ravi Kumar", "9811111111");
        MainActivity activity = main();
        PatientListAdapter3.PatientViewHolder row = patientRow(listOf(activity), 0);
        row.callButton.performClick();
        Intent dial = nextStarted(activity);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // ACTION_DIAL opens the dialer with the number rather than placing the call.
        assertEquals("tel:9811111111", dial.getDataString());
        row.smsButton.performClick();
        Intent sms = nextStarted(activity);
        assertEquals("smsto:9811111111", sms.getDataString());
        // The message starts as a greeting built from the patient's name.
        assertEquals("Hi Ravi Kumar, ", sms.getStringExtra("sms_body"));
    }

    @Test
    public void noTelephonyNoCall() throws Exception {
        // a tablet: the host's phone features without telephony
        shadowOf(context.getPackageManager()).clearSystemAvailableFeatures();
        deviceFeature(PackageManager.FEATURE_WIFI);
        patient("Ravi Kumar", "9811111111");
        MainActivity activity = main();
        patientRow(listOf(activity), 0).callButton.performClick();
        assertNull(nextStarted(activity));
        // Without telephony, the app shows this toast and opens nothing.
        assertEquals(context.getString(R.string.msg_telephony_feature_missing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void patientGroups() throws Exception {
        Patient ravi = patient("Ravi Kumar", "9811111111");
        RealmController.getInstance().createGroup("Diabetic");
        RealmController.getInstance().createGroup("Hypertensive");
        MainActivity activity = main();
        patientRow(listOf(activity), 0).addGroupButton.performClick();
        idle();
        // The group picker is shown as a dialog fragment under the tag C_DIALOG.
        GroupSelectFragment groups = (GroupSelectFragment) activity.getSupportFragmentManager().findFragmentByTag("C_DIALOG");
        groups.searchView.setQuery("Diabet", false);
        // the adapter filters on a thread of its own, then notifies on the main thread
        for (int i = 0; i < 5; i++) {
            // Five rounds of 50 ms give the filter thread about a quarter second.
            Thread.sleep(50);
            idle();
        }
        RecyclerView items = groups.recyclerView;
        CheckBox diabetic = row(items, 0).itemView.findViewById(R.id.checkBoxDialogItem);
        assertEquals("Diabetic", diabetic.getText().toString());
        diabetic.performClick();
        groups.okButton.performClick();
        idle();
        Patient grouped = reload(ravi);
        // The ticked group comes back as the single entry in the list getVitals returns.
        assertEquals(1, grouped.getVitals().size());
        assertEquals("Diabetic", grouped.getVitals().get(0).getName());
    }

    @Test
    public void joinViewAndLeaveFamily() throws Exception {
        Patient ravi = patient("Ravi Kumar", "9811111111");
        Patient asha = patient("Asha Kumar", "9866666666");
        MainActivity activity = main();
        // The query narrows the list to the first patient, so row 0 is that patient.
        search(activity).setQuery("Ravi", false);
        patientRow(listOf(activity), 0).overflowButton.performClick();
        // The join screen opens with a search already running.
        clickPopup(R.id.menu_join_family);
        Intent open = nextStarted(activity);
        FamilyPatientSearchActivity family = Robolectric.buildActivity(FamilyPatientSearchActivity.class, open).setup().get();
        // the search starts on the surname, so Asha is offered
        row(family.patientList, 0).itemView.performClick();
        // Confirms joining the chosen patient to the family.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(family.isFinishing());
        ravi = reload(ravi);
        // After joining, both patients share a non-zero family id, and that group holds two
        // appointments.
        assertTrue(ravi.getFamilyId() > 0);
        assertEquals(ravi.getFamilyId(), reload(asha).getFamilyId());
        AppointmentGroup group = RealmController.getInstance().getFamilyGroupById(ravi.getFamilyId());
        assertEquals(2, group.getAppointments().size());

        search(activity).setQuery("Ravi ", false);
        patientRow(listOf(activity), 0).overflowButton.performClick();
        clickPopup(R.id.menu_view_family);
        // The family dialog lists both members.
        assertEquals(2, latestDialog().getListView().getAdapter().getCount());
        latestDialog().dismiss();

        patientRow(listOf(activity), 0).overflowButton.performClick();
        clickPopup(R.id.menu_leave_family);
        // Confirming the leave resets this patient's family id to 0 and leaves one appointment in
        // the other member's group.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0L, reload(ravi).getFamilyId());
        assertEquals(1, RealmController.getInstance().getFamilyGroupById(reload(asha).getFamilyId()).getAppointments().size());
    }

    @Test
    public void archiveAndUnarchivePatient() throws Exception {
        Patient ravi = patient("Ravi Kumar", "9811111111");
        MainActivity activity = main();
        RecyclerView list = listOf(activity);
        patientRow(list, 0).overflowButton.performClick();
        // Archiving is saved at once, before any Undo.
        clickPopup(R.id.menu_archive_patient);
        assertTrue(reload(ravi).isArchived());
        // the list holds patients not archived (its results are live): Ravi leaves it, and the
        // snackbar's Undo brings him back
        assertEquals(0, list.getAdapter().getItemCount());
        // The snackbar's action button has Material's snackbar_action id.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        assertFalse(reload(ravi).isArchived());
        // The same adapter counts the patient again without being replaced.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void patientMedicalHistory() throws Exception {
        Patient ravi = patient("Ravi Kumar", "9811111111");
        // The history screen takes the patient id under PatientId, the same key the visit screen
        // uses.
        Intent open = new Intent(context, PatientHistoryActivity.class).putExtra("PatientId", ravi.getUpdatedAtValue());
        PatientHistoryActivity history = Robolectric.buildActivity(PatientHistoryActivity.class, open).setup().get();
        // row 0 is Family History
        row(history.recyclerView, 0).itemView.performClick();
        idle();
        PatientServiceListFragment entries = (PatientServiceListFragment) history.getSupportFragmentManager()
                .findFragmentByTag(PatientServiceListFragment.class.getSimpleName());
        // a new entry typed in the search box and added
        entries.searchView.setQuery("Diabetes in father", false);
        entries.addItemButton.performClick();
        // Confirms adding the typed text as a new entry.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // the new entry is listed first, already ticked
        CheckBox entry = row(entries.recyclerView, 0).itemView.findViewById(R.id.checkBoxDialogItem);
        assertEquals("Diabetes in father", entry.getText().toString());
        assertTrue(entry.isChecked());
        entries.okButton.performClick();
        idle();
        Patient saved = reload(ravi);
        assertEquals(1, saved.getFamilyHistory().size());
        assertEquals("Diabetes in father", saved.getFamilyHistory().get(0).getHistory().getHistoryName());

        // scrolled to row 3, Surgical History: a surgery typed, its place given in the dialog, then Done
        history.recyclerView.scrollToPosition(3);
        rowsOnScreen(history, history.recyclerView);
        history.recyclerView.findViewHolderForAdapterPosition(3).itemView.performClick();
        idle();
        history.historyFragment.searchField.setText("Appendectomy");
        history.findViewById(R.id.buttonAddNewHistory).performClick();
        AlertDialog place = latestDialog();
        ((android.widget.EditText) place.findViewById(R.id.textPatientHistoryDialogName)).setText("City Hospital");
        press(place, DialogInterface.BUTTON_POSITIVE);
        RecyclerView surgeries = history.historyFragment.historyList;
        // The surgery list shows the one surgery just added.
        assertEquals(1, rowsOnScreen(history, surgeries));
        assertEquals("Appendectomy", ((android.widget.TextView) surgeries.getChildAt(0).findViewById(R.id.textPatientHistoryName)).getText().toString());
        // performIdentifierAction fires action_done as a menu tap would.
        toolbarMenu(history).performIdentifierAction(R.id.action_done, 0);
        idle();
        saved = reload(ravi);
        assertEquals(1, saved.getSurgicalHistory().size());
        assertEquals("Appendectomy", saved.getSurgicalHistory().get(0).getHistory().getHistoryName());
        assertEquals("City Hospital", saved.getSurgicalHistory().get(0).getPlace());
        assertEquals(View.VISIBLE, history.recyclerView.getVisibility());
    }

    @Test
    public void immunizationRecord() throws Exception {
        Patient baby = patient("Baby Rao", "9877777777");
        Intent open = new Intent(context, ImmunizationHistoryActivity.class).putExtra("PatientId", baby.getUpdatedAtValue());
        ImmunizationHistoryActivity screen = Robolectric.buildActivity(ImmunizationHistoryActivity.class, open).setup().get();
        // printing an empty record is refused
        screen.printButton.performClick();
        // Printing with no entries shows this message instead of a PDF.
        assertEquals(context.getString(R.string.prompt_empty_immunization_history),
                ((android.widget.TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        latestDialog().dismiss();

        screen.searchView.setText("BCG");
        screen.addButton.performClick();
        idle();
        ImmunizationDialogFragment add = (ImmunizationDialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(ImmunizationDialogFragment.class.getSimpleName());
        add.getView().findViewById(R.id.buttonImmunizationDone).performClick();
        idle();
        // Adding marks the screen as unsaved. The test then calls saveImmunizations directly to
        // store it.
        assertTrue(screen.hasUnsavedChanges);
        screen.saveImmunizations();
        Patient saved = reload(baby);
        assertEquals(1, saved.getImmunizations().size());
        assertEquals("BCG", saved.getImmunizations().get(0).getImmunizationValue().getTextValue());

        // share with other apps: the next-vaccine dialog, then the PDF screen
        screen.shareButton.performClick();
        // Item 1 of the next-vaccine dialog is chosen, then confirmed.
        chooseItem(latestDialog(), 1);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent next = nextStarted(screen);
        assertEquals(PDFImmunizationActivity.class.getName(), next.getComponent().getClassName());
        // The PDF screen takes the same id under the key extraPatientId.
        assertEquals(baby.getUpdatedAtValue(), next.getLongExtra("extraPatientId", -1));
        // the PDF screen writes the record; Send shares it
        PDFImmunizationActivity pdf = Robolectric.buildActivity(PDFImmunizationActivity.class, next).setup().get();
        idle();
        pdf.findViewById(R.id.buttonSendEmail).performClick();
        // The started Intent is a chooser, and the share Intent itself sits in its EXTRA_INTENT.
        Intent send = shadowOf(pdf).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(pdf.pdfFile.getName(), ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        // The written PDF has one page.
        assertEquals(1, in.lanbemex.android.ShadowPdfDocument.pageCount(new java.io.FileInputStream(pdf.pdfFile)));
    }

    @Test
    public void allergies() throws Exception {
        Patient ravi = patient("Ravi Kumar", "9811111111");
        Intent open = new Intent(context, AllergyActivity.class).putExtra("patientId", ravi.getUpdatedAtValue());
        AllergyActivity screen = Robolectric.buildActivity(AllergyActivity.class, open).setup().get();
        screen.allergyEdit.setText("Penicillin");
        // The first allergy is added with the button. The second is only typed before Save.
        screen.findViewById(R.id.buttonAddAllergy).performClick();
        screen.allergyEdit.setText("Sulfa");
        screen.findViewById(R.id.buttonSaveAllergies).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Patient saved = reload(ravi);
        // Two entries are expected, so Save also keeps the text still in the field.
        assertEquals(2, saved.getAllergies().size());
        assertEquals("Penicillin", saved.getAllergies().get(0).getText());
    }

    @Test
    public void callerIdLookupForExtensionApp() throws Exception {
        patient("Ravi Kumar", "9811111111");
        // The app's content provider looks a patient up by mobile number. Column 0 holds a JSON
        // text with the name.
        android.database.Cursor found = context.getContentResolver().query(
                android.net.Uri.parse("content://in.lanbemex.android.provider/patients/search/mobile/9811111111"), null, null, null, null);
        assertTrue(found.moveToFirst());
        assertTrue(found.getString(0).contains("\"name\":\"Ravi Kumar\""));
        // The lookup also records that caller ID was used.
        assertTrue(AppUtils.callerIdUsedOn > 0);
        android.database.Cursor none = context.getContentResolver().query(
                android.net.Uri.parse("content://in.lanbemex.android.provider/patients/search/mobile/9000011111"), null, null, null, null);
        // An unknown number returns an empty cursor, not null.
        assertEquals(0, none.getCount());
    }

    private void deviceFeature(String name) {
        android.content.pm.FeatureInfo feature = new android.content.pm.FeatureInfo();
        feature.name = name;
        // Once the feature is added, the package manager reports it as available.
        shadowOf(context.getPackageManager()).addSystemAvailableFeature(feature);
    }

    /** The next screen the app opened, past the system's permission prompt. */
    private static Intent nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Permission requests are recorded as started activities with this action. They are
        // skipped, and null comes back when nothing else was started.
        while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()))
            next = shadowOf(activity).getNextStartedActivity();
        return next;
    }

    private static void clickPopup(int itemId) {
        idle();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the latest popup's listener with the item, which acts as a tap on that item.
        // Idling afterwards lets any dialog or screen it opens appear.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }
}
