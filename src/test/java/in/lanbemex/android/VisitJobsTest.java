/*
 * Robolectric tests that drive the visit, prescription, medicine, print and chart screens the way
 * a doctor would, with the main looper paused so posted work runs only when a test calls idle().
 * Before each test, setup wipes and reseeds Realm and creates doctor 1 and clinic 1 under a
 * logged-in doctor's preferences. Small helpers then add patients, visits and medicines in their
 * own transactions. Each test opens a screen with Robolectric.buildActivity and plays the system's
 * part: it launches the intent a screen started and hands the finished activity's result to the
 * fragment's onActivityResult. It then reads the outcome back from a refreshed Realm and from the
 * laid-out views.
 */
package in.lanbemex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import app.clinic.PatientVisitFragment;
import app.clinic3.Clinic;
import app.clinic3.ClinicSettings;
import app.clinic3.Doctor;
import app.clinic3.Patient;
import app.clinic3.Visit;
import app.clinic3.Medicine;
import app.data.RealmController;
import app.util.AppUtils;
import io.realm.Realm;

/**
 * The visit and prescription jobs, each run from the screen the app opens
 * for it, on a logged-in doctor's data, read back through Realm and the screens' views.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VisitJobsTest {

    /**
     * The application context, set in setup and used to build every intent, read string resources
     * and reach PhoneHost.
     */
    private Context context;
    /**
     * The data layer's own Realm, taken after the application started. Helpers write through it,
     * and tests call refresh() on it before reading, so that rows written by the screens become
     * visible.
     */
    private Realm realm;
    /**
     * Clinic 1's primary key. It is stamped on the visits the helpers create and passed as the
     * "clinicId" extra to the prescription screen.
     */
    private long clinicId;

    /**
     * Runs before every test, in this order: preferences are written and loaded, then Realm is
     * rebuilt in one transaction, then the static AppUtils fields are set. Screens opened later
     * read all of these.
     */
    @Before
    public void loggedInDoctor() {
        context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously and returns only after the values are stored, so the
        // loadPreferences call that follows reads the "L" and "LIAS" values written here.
        context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("L", true).putString("LIAS", "DOCTOR").commit();
        AppUtils.loadPreferences(context);
        realm = RealmController.getInstance().getRealm();
        realm.beginTransaction();
        realm.deleteAll(); // the stand-in Realm outlives one test; start from a fresh install's seed
        // The seeder writes into the transaction opened above. Later steps depend on its rows:
        // medicine() takes the first NamedEntry as a form, and the chart test takes its
        // blood-pressure parameters from getVitalsByUsage.
        new app.data.InitialDataSeeder().execute(realm);
        // The primary keys are fixed at 1. Realm refuses a second object with the same key, so
        // this works on every run only because deleteAll emptied the tables first.
        Doctor doctor = realm.createObject(Doctor.class, 1L);
        doctor.setFirebaseUId("doctor-1");
        doctor.setCountry("INDIA");
        Clinic clinic = realm.createObject(Clinic.class, 1L);
        clinic.setDisplayName("Main clinic");
        // The clinic settings row is created empty. It is presumably read, not written, by the
        // screens.
        realm.createObject(ClinicSettings.class);
        realm.commitTransaction();
        clinicId = 1L;
        // customerId takes the same value as clinicId. Visits the screens create can then be
        // compared with clinicId, as complaintsCreateTheVisit does.
        AppUtils.customerId = clinicId;
        // the startup's quota, from the hash the login stored (LanbeMexApplication, MainActivity)
        AppUtils.pendingCount = AppUtils.quotaFromHash(AppUtils.sha256Hex("10"));
    }

    /**
     * Creates a patient with the given primary key in its own transaction and links it to the only
     * clinic. The returned object is managed, so after realm.refresh() its prescription list shows
     * visits the screens added. Ids are reused across tests without clashing because setup wipes
     * Realm each time.
     */
    private Patient patient(long id, String name) {
        realm.beginTransaction();
        Patient p = realm.createObject(Patient.class, id);
        p.setPatientName(name);
        p.setGender("F");
        p.setMobileNumber("9876543210");
        p.setClinic(realm.where(Clinic.class).findFirst());
        realm.commitTransaction();
        return p;
    }

    /**
     * With the looper paused, posted messages wait until this runs. idleMainLooper advances the
     * main clock by one second and runs every task due by then, so callbacks delayed by up to a
     * second also run.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The list's row at index, laid out on a 1080x1920 phone screen; it must show with a size. */
    private static View shownRow(androidx.recyclerview.widget.RecyclerView list, int index) {
        // Layout is done from the root view, so the list gets its real size inside the phone-sized
        // window before its children are read.
        View root = list.getRootView();
        ProgramLauncher.layOutOnPhone(root);
        // getChildAt counts the views laid out, not adapter positions. The index matches a
        // position only while the list is scrolled to its top, which is how a freshly laid-out
        // list starts.
        View row = list.getChildAt(index);
        assertNotNull(row);
        // The row must be visible, have a height and end inside the list's bounds. A row that is
        // bound but clipped or collapsed fails here.
        assertTrue(row.isShown() && row.getHeight() > 0 && row.getBottom() <= list.getHeight());
        return row;
    }

    /**
     * The patient id goes in the "PatientId" extra. setup() runs create, start and resume, and
     * idle() then flushes the work those steps posted, such as filling the visit pager.
     */
    private PatientVisitActivity openVisits(long patientId) {
        Intent intent = new Intent(context, PatientVisitActivity.class).putExtra("PatientId", patientId);
        PatientVisitActivity activity = Robolectric.buildActivity(PatientVisitActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Returns the page the user would be looking at. When the activity added a blank page, that is
     * the resumed fragment with no visit; otherwise it is a resumed fragment holding a visit.
     * Pages the pager keeps but has not resumed are skipped. The result is null when nothing
     * matches.
     */
    private static PatientVisitFragment page(PatientVisitActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PatientVisitFragment && f.isResumed() && (((PatientVisitFragment) f).visit == null) == activity.blankVisitAdded) return (PatientVisitFragment) f;
        }
        return null;
    }

    /**
     * A patient with no visits gets exactly one page, the blank one. The title then reads the "add
     * visit" text instead of a visit's date.
     */
    @Test
    public void visitPagerShowsBlankPageForNewPatient() {
        patient(100L, "Asha");
        PatientVisitActivity activity = openVisits(100L);
        // blankVisitAdded is static, so its value reflects the activity opened most recently in
        // this process, which here is the one just opened.
        assertTrue(PatientVisitActivity.blankVisitAdded);
        assertEquals(1, activity.pagerAdapter.getCount());
        assertNotNull(page(activity));
        assertEquals(activity.getString(R.string.text_add_visit), activity.visitTitle.getText().toString());
    }

    /**
     * Saving an internal note from the blank page is enough to create the visit. Afterwards the
     * patient has one visit carrying the note, and the blank-page flag is cleared.
     */
    @Test
    public void internalNoteCreatesTheVisit() {
        Patient p = patient(101L, "Bina");
        PatientVisitActivity activity = openVisits(101L);
        PatientVisitFragment fragment = page(activity);
        fragment.getView().findViewById(R.id.buttonSetInternalNote).performClick();
        idle();
        // The internal-note button shows an AlertDialog instead of starting an activity.
        // ShadowDialog's latest dialog is that box, and its input field is found by id.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.editTextInputBox)).setText("review in a week");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The visit was written through the screen's code, so this Realm instance must move to the
        // newest version before the patient's list can show it.
        realm.refresh();
        assertEquals(1, p.getPrescriptionList().size());
        assertEquals("review in a week", p.getPrescriptionList().first().getInternalNotes());
        assertFalse(PatientVisitActivity.blankVisitAdded);
    }

    /**
     * Adds a visit to the patient in one transaction. The id comes from generateNextId, taken
     * inside the open transaction, and visitDate is derived from createdOn through dateToInt.
     * visitTime is fixed at 1000 and the note may be null.
     */
    private Visit visit(Patient p, long createdOn, String note) {
        realm.beginTransaction();
        Visit v = realm.createObject(Visit.class, RealmController.getInstance().generateNextId(Visit.class));
        v.setClinicId(clinicId);
        v.setVisitDate(AppUtils.dateToInt(new java.util.Date(createdOn)));
        v.setVisitTime(1000);
        v.setCreatedOn(createdOn);
        v.setInternalNotes(note);
        // Adding the visit to the patient's list is what links the two. The patient-side queries
        // the tests use see a visit only through this list.
        p.getPrescriptionList().add(v);
        realm.commitTransaction();
        return v;
    }

    /** Hands a started activity's result back to the fragment that started it, as Android does. */
    private static Intent resultOf(Activity started) {
        // The activity must have called finish() with RESULT_OK. A screen that refused its input
        // is still open, and it fails here before any result is forwarded.
        assertTrue(started.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(started).getResultCode());
        return shadowOf(started).getResultIntent();
    }

    /**
     * Replaces the system's activity start. It checks that the recorded intent targets the
     * expected class, then builds that activity from the same intent, so the extras the caller set
     * are what the new screen reads.
     */
    private static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    @Test
    public void freePlanBeyondVisitQuotaShowsOnlyOnePage() {
        Patient p = patient(102L, "Chitra");
        long now = System.currentTimeMillis();
        // The loop creates 4 × pendingCount + 1 visits, one second apart and newest first. The
        // count scales with whatever quota setup derived, so it always lands one past four times
        // that quota.
        for (int i = 0; i < 4 * AppUtils.pendingCount + 1; i++) visit(p, now - i * 1000L, null);
        PatientVisitActivity activity = openVisits(102L);
        // Past the quota, the pager shows a single page instead of one page per visit.
        assertEquals(1, activity.pagerAdapter.getCount());
    }

    @Test
    public void visitOlderThanADayIsReadOnly() {
        Patient p = patient(103L, "Devi");
        // Two days old is past the one-day limit in the test's name. The page opens read-only, and
        // the add-complaint button is removed from the layout, not just disabled.
        visit(p, System.currentTimeMillis() - 2 * 86400000L, "old note");
        PatientVisitActivity activity = openVisits(103L);
        PatientVisitFragment fragment = page(activity);
        assertFalse(fragment.isEditable);
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.buttonAddComplaint).getVisibility());
    }

    @Test
    public void complaintsCreateTheVisit() {
        Patient p = patient(104L, "Esha");
        PatientVisitActivity activity = openVisits(104L);
        PatientVisitFragment fragment = page(activity);
        fragment.getView().findViewById(R.id.buttonAddComplaint).performClick();
        // The fragment starts ComplaintActivity itself. The test takes that recorded intent and
        // launches it, so the extras the fragment sent reach the screen.
        ComplaintActivity complaints = launch(ComplaintActivity.class, shadowOf(activity).getNextStartedActivity());
        ((TextView) complaints.findViewById(R.id.editTextComplaint)).setText("Fever");
        ((TextView) complaints.findViewById(R.id.editTextComplaintDuration)).setText("3");
        complaints.findViewById(R.id.buttonSaveComplaints).performClick();
        // Android would deliver the result to the fragment. The test passes it directly, using 107
        // as the request code the fragment gave the complaint screen.
        fragment.onActivityResult(107, Activity.RESULT_OK, resultOf(complaints));
        idle();
        realm.refresh();
        assertEquals(1, p.getPrescriptionList().size());
        Visit v = p.getPrescriptionList().first();
        assertEquals("Fever", v.getComplaints().first().getComplaint().getText());
        // The duration was typed as the text "3" and is stored as a number, 3.0. The delta of 0
        // demands an exact match.
        assertEquals(3.0, v.getComplaints().first().getDuration(), 0.0);
        assertEquals(clinicId, v.getClinicId());
    }

    @Test
    public void emptyComplaintIsRefused() {
        // The screen is opened with no extras and nothing typed. Saving must keep it open and show
        // the "enter complaints" toast.
        ComplaintActivity complaints = launch(ComplaintActivity.class, new Intent(context, ComplaintActivity.class));
        complaints.findViewById(R.id.buttonSaveComplaints).performClick();
        assertFalse(complaints.isFinishing());
        assertEquals(context.getString(R.string.msg_enter_complaints), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void complaintWithAnUnreadableDurationIsNotDropped() {
        ComplaintActivity complaints = launch(ComplaintActivity.class, new Intent(context, ComplaintActivity.class));
        ((TextView) complaints.findViewById(R.id.editTextComplaint)).setText("Fever");
        ((TextView) complaints.findViewById(R.id.editTextComplaintDuration)).setText("3");
        // The first complaint, with a readable duration, is added before the second one is typed.
        // The refusal that follows therefore comes from the second complaint's duration alone.
        complaints.findViewById(R.id.buttonAddComplaint).performClick();
        ((TextView) complaints.findViewById(R.id.editTextComplaint)).setText("Cough");
        ((TextView) complaints.findViewById(R.id.editTextComplaintDuration)).setText("2 days");
        complaints.findViewById(R.id.buttonSaveComplaints).performClick();
        // the duration is marked and the screen stays with the complaint still in the form
        assertFalse(complaints.isFinishing());
        // "Cough" is still in the form after the refused save, so the complaint with the
        // unreadable "2 days" duration is neither saved nor cleared.
        assertEquals("Cough", ((TextView) complaints.findViewById(R.id.editTextComplaint)).getText().toString());
    }

    @Test
    public void copyLastInternalNote() {
        Patient p = patient(105L, "Farah");
        // The earlier visit is three days old and read-only. Its note is what the copy button must
        // carry into the new visit.
        visit(p, System.currentTimeMillis() - 3 * 86400000L, "continue iron");
        PatientVisitActivity activity = openVisits(105L);
        // RoboMenuItem carries only the item id, which is all the activity's handler needs to add
        // a new blank, editable page.
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_new_visit));
        idle();
        PatientVisitFragment fragment = page(activity);
        assertTrue(fragment.isEditable);
        fragment.getView().findViewById(R.id.buttonCopyLastInternalNote).performClick();
        idle();
        realm.refresh();
        assertEquals(2, p.getPrescriptionList().size());
        // Two visits now carry the same note: the old one, and the new visit that copying created.
        assertEquals(2, realm.where(Visit.class).equalTo("internalNotes", "continue iron").count());
    }

    /** The vitals dialog, opened from the patient's visit page. */
    private View vitalsDialog(PatientVisitActivity activity) {
        PatientVisitFragment fragment = page(activity);
        fragment.getView().findViewById(R.id.buttonSetVitals).performClick();
        idle();
        androidx.fragment.app.DialogFragment vitals = (androidx.fragment.app.DialogFragment) fragment.getParentFragmentManager().findFragmentByTag("VITALS_DIALOG");
        return vitals.getDialog().getWindow().getDecorView();
    }

    @Test
    public void vitalsWithBloodPressure() {
        Patient p = patient(106L, "Gita");
        View root = vitalsDialog(openVisits(106L));
        ((TextView) root.findViewById(R.id.editTextBPSys)).setText("130");
        ((TextView) root.findViewById(R.id.editTextBPDia)).setText("85");
        root.findViewById(R.id.btnDialogOkay).performClick();
        idle();
        realm.refresh();
        Visit v = p.getPrescriptionList().first();
        assertEquals(2, v.getVitals().size());
        // The query follows the link from each reading to its parameter, by name, so it counts
        // only a systolic reading of exactly 130. The diastolic reading makes up the second of the
        // two vitals.
        assertEquals(1, v.getVitals().where().equalTo("parameter.paramName", "BP-SYS").equalTo("value", 130.0).count());
    }

    @Test
    public void bloodPressureNeedsBothValues() {
        Patient p = patient(107L, "Hema");
        View root = vitalsDialog(openVisits(107L));
        ((TextView) root.findViewById(R.id.editTextBPSys)).setText("130");
        root.findViewById(R.id.btnDialogOkay).performClick();
        idle();
        assertNotNull(((TextView) root.findViewById(R.id.editTextBPDia)).getError());
        realm.refresh();
        assertEquals(0, p.getPrescriptionList().size());
    }

    /**
     * Adds a medicine to Realm under its next id, with the seed's first NamedEntry as its form.
     * pickMedicine can then find it by typing a prefix of its name.
     */
    private void medicine(String name) {
        realm.beginTransaction();
        Medicine m = realm.createObject(Medicine.class, RealmController.getInstance().generateNextId(Medicine.class));
        m.setMedicineName(name);
        m.setForm(realm.where(app.clinic3.NamedEntry.class).findFirst());
        realm.commitTransaction();
    }

    /** Types in the medicine search, taps the first suggestion, picks the first morning dose and confirms; returns that dose. */
    private static String pickMedicine(PrescriptionActivity rx, String text) {
        android.widget.AutoCompleteTextView search = rx.findViewById(R.id.textViewSearchMedicine);
        android.widget.Filterable adapter = (android.widget.Filterable) search.getAdapter();
        adapter.getFilter().filter(text);
        idle();
        // The search box's parent is passed when it is a ViewGroup, so the row inflates with
        // proper layout params.
        View row = ((android.widget.ListAdapter) adapter).getView(0, null, search.getParent() instanceof android.view.ViewGroup ? (android.view.ViewGroup) search.getParent() : null);
        // The listener is called with no AdapterView. It gets only the built row and position 0,
        // which is the first suggestion for the typed text.
        search.getOnItemClickListener().onItemClick(null, row, 0, 0);
        idle();
        androidx.appcompat.app.AlertDialog item = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        item.findViewById(R.id.btnMorning).performClick();
        idle();
        // The latest dialog is now the dose list opened by the morning button. The item dialog
        // stays referenced in `item`, so its button text can be checked and confirmed afterwards.
        android.widget.ListView doses = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String dose = doses.getAdapter().getItem(0).toString();
        shadowOf(doses).performItemClick(0);
        idle();
        // Picking a dose must write it onto the item dialog's morning button before the item is
        // confirmed.
        assertEquals(dose, ((TextView) item.findViewById(R.id.btnMorning)).getText().toString());
        item.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dose;
    }

    @Test
    public void saveAndApplyConsultationTemplate() {
        Patient p = patient(112L, "Kala");
        medicine("PARACIP 500");
        // Opened directly, with visitId 0 and today's date. These are the extras a new visit's
        // prescription screen receives.
        PrescriptionActivity rx = launch(PrescriptionActivity.class, new Intent(context, PrescriptionActivity.class)
                .putExtra("visitId", 0L).putExtra("patientId", 112L).putExtra("visitDate", AppUtils.dateToInt(new java.util.Date()))
                .putExtra("visitTime", 1000).putExtra("clinicId", clinicId));
        pickMedicine(rx, "PARA");
        rx.findViewById(R.id.buttonCreatePrescriptionTemplate).performClick();
        idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.editTextPrescriptionTemplateName)).setText("fever");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        realm.refresh();
        // The name was typed as "fever" and is stored upper-cased as "FEVER".
        app.clinic3.ConsultationTemplate t = realm.where(app.clinic3.ConsultationTemplate.class).equalTo("templateName", "FEVER").findFirst();
        assertNotNull(t);
        assertEquals(context.getString(R.string.text_template_saved_message), ShadowToast.getTextOfLatestToast());
        // the picker lists the template; appending it adds its medicine to the list the doctor sees
        rx.findViewById(R.id.buttonChoosePrescriptionTemplate).performClick();
        idle();
        androidx.fragment.app.DialogFragment picker = (androidx.fragment.app.DialogFragment) rx.getSupportFragmentManager().findFragmentByTag("PrescriptionTemplateDialog");
        View row = shownRow(picker.getDialog().findViewById(R.id.recyclerViewPrescriptionTemplates), 0);
        assertEquals("FEVER", ((TextView) row.findViewById(R.id.textTemplateName)).getText().toString());
        row.performClick();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        androidx.recyclerview.widget.RecyclerView list = rx.findViewById(R.id.recyclerViewPrescription);
        // Two rows: the medicine picked earlier, plus the same medicine appended from the template
        // after the confirmation dialog. The appended copy sits at index 1.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("PARACIP 500", ((TextView) shownRow(list, 1).findViewById(R.id.textViewMedicineName)).getText().toString());
    }

    @Test
    public void templateWhoseMedicineHasNoFormIsApplied() {
        patient(113L, "Mala");
        realm.beginTransaction();
        Medicine m = realm.createObject(Medicine.class, RealmController.getInstance().generateNextId(Medicine.class));
        m.setMedicineName("ORS SACHET"); // from the medicine master, which may leave the form empty
        app.clinic3.PrescriptionItem item = realm.createObject(app.clinic3.PrescriptionItem.class, RealmController.getInstance().generateNextId(app.clinic3.PrescriptionItem.class));
        item.setMedicine(m);
        item.setMorning("1");
        item.setDuration("3");
        item.setDurationUnit("DAYS");
        app.clinic3.ConsultationTemplate t = realm.createObject(app.clinic3.ConsultationTemplate.class, RealmController.getInstance().generateNextId(app.clinic3.ConsultationTemplate.class));
        t.setTemplateNameValue("LOOSE MOTIONS");
        // An unmanaged RealmList holding the managed item is set on the managed template, which
        // stores the link inside the open transaction.
        t.setPrescriptionsValue(new io.realm.RealmList<>(item));
        t.setArchivedValue(false);
        realm.commitTransaction();
        PrescriptionActivity rx = launch(PrescriptionActivity.class, new Intent(context, PrescriptionActivity.class)
                .putExtra("visitId", 0L).putExtra("patientId", 113L).putExtra("visitDate", AppUtils.dateToInt(new java.util.Date()))
                .putExtra("visitTime", 1000).putExtra("clinicId", clinicId));
        // Unlike the test above, no confirmation dialog is pressed here. A single tap on the
        // template row is enough to fill the empty list.
        rx.findViewById(R.id.buttonChoosePrescriptionTemplate).performClick();
        idle();
        androidx.fragment.app.DialogFragment picker = (androidx.fragment.app.DialogFragment) rx.getSupportFragmentManager().findFragmentByTag("PrescriptionTemplateDialog");
        shownRow(picker.getDialog().findViewById(R.id.recyclerViewPrescriptionTemplates), 0).performClick();
        idle();
        androidx.recyclerview.widget.RecyclerView list = rx.findViewById(R.id.recyclerViewPrescription);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("ORS SACHET", ((TextView) shownRow(list, 0).findViewById(R.id.textViewMedicineName)).getText().toString());
    }

    @Test
    public void prescriptionBuilderSavesTheVisit() {
        Patient p = patient(108L, "Indu");
        medicine("PARACIP 500");
        PatientVisitActivity activity = openVisits(108L);
        PatientVisitFragment fragment = page(activity);
        fragment.getView().findViewById(R.id.buttonAddPrescription).performClick();
        PrescriptionActivity rx = launch(PrescriptionActivity.class, shadowOf(activity).getNextStartedActivity());
        String dose = pickMedicine(rx, "PARA");
        rx.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_done));
        // 104 is passed as the request code for the prescription screen's result. The fragment
        // then saves the visit with the picked medicine and dose.
        fragment.onActivityResult(104, Activity.RESULT_OK, resultOf(rx));
        idle();
        realm.refresh();
        Visit v = p.getPrescriptionList().first();
        assertEquals("PARACIP 500", v.getPrescriptions().first().getMedicine().getMedicineName());
        // The morning dose saved on the visit must equal the first entry of the dose list, as
        // returned by pickMedicine.
        assertEquals(dose, v.getPrescriptions().first().getMorning());
    }

    @Test
    public void replaceTheLastMedicineAfterDeletingAnother() {
        patient(115L, "Lata");
        medicine("PARACIP 500");
        medicine("DOLO 650");
        medicine("CROCIN 500");
        PrescriptionActivity rx = launch(PrescriptionActivity.class, new Intent(context, PrescriptionActivity.class)
                .putExtra("visitId", 0L).putExtra("patientId", 115L).putExtra("visitDate", AppUtils.dateToInt(new java.util.Date()))
                .putExtra("visitTime", 1000).putExtra("clinicId", clinicId));
        // Two medicines are picked, so the list holds rows 0 and 1 before the removals begin.
        pickMedicine(rx, "PARA");
        pickMedicine(rx, "DOLO");
        androidx.recyclerview.widget.RecyclerView list = rx.findViewById(R.id.recyclerViewPrescription);
        // replace the last medicine, then delete the first before picking the replacement
        shownRow(list, 1).findViewById(R.id.btnRemoveMedicine).performClick();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The first row is then deleted outright with the positive button, while the replacement
        // for the last row is still pending.
        shownRow(list, 0).findViewById(R.id.btnRemoveMedicine).performClick();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        pickMedicine(rx, "CROC");
        // Worked count: two rows picked, one deleted, and the pending slot filled by CROCIN leaves
        // exactly one row, now at index 0.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("CROCIN 500", ((TextView) shownRow(list, 0).findViewById(R.id.textViewMedicineName)).getText().toString());
    }

    @Test
    public void addMedicineFromMyMedicines() {
        // The controller is kept so the list screen can be paused, stopped and later resumed
        // around the editor, as a real stack would do.
        ActivityController<MyMedicinesActivity> shown = Robolectric.buildActivity(MyMedicinesActivity.class, new Intent(context, MyMedicinesActivity.class)).setup();
        MyMedicinesActivity list = shown.get();
        list.findViewById(R.id.fab).performClick();
        shown.pause().stop(); // the editor covers the list
        AddMedicineActivity add = launch(AddMedicineActivity.class, shadowOf(list).getNextStartedActivity());
        ((TextView) add.findViewById(R.id.editTextMedicineName)).setText("amoxil 250");
        ((TextView) add.findViewById(R.id.textViewComposition)).setText("amoxicillin");
        add.findViewById(R.id.textViewMedicineForm).performClick();
        idle();
        androidx.appcompat.app.AlertDialog forms = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The first form in the list is selected, and the positive button confirms the choice.
        shadowOf(forms.getListView()).performItemClick(0);
        forms.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        add.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_done));
        idle();
        realm.refresh();
        // The name was typed lower-case and is saved upper-cased. The composition is upper-cased
        // the same way, as the next assertion shows.
        Medicine m = realm.where(Medicine.class).equalTo("medicineName", "AMOXIL 250").findFirst();
        assertNotNull(m);
        assertEquals("AMOXICILLIN", m.getComposition().getName());
        assertFalse(m.isReadOnly());
        // Restarting and resuming the list screen lets it show the medicine saved while it was
        // covered. Row 0 must then be that medicine.
        shown.restart().resume();
        idle();
        View row = shownRow(list.findViewById(R.id.recyclerViewMedicineList), 0);
        assertEquals("AMOXIL 250", ((TextView) row.findViewById(R.id.textViewMedicineName)).getText().toString());
    }

    @Test
    public void medicineFormIsRequired() {
        // The medicine name arrives through the "medicineName" extra, and no form is ever chosen.
        // Done must leave the screen open, put an error on the form field and save nothing.
        AddMedicineActivity add = launch(AddMedicineActivity.class, new Intent(context, AddMedicineActivity.class).putExtra("medicineName", "amoxil 250"));
        add.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_done));
        idle();
        assertFalse(add.isFinishing());
        assertNotNull(((TextView) add.findViewById(R.id.textViewMedicineForm)).getError());
        realm.refresh();
        assertEquals(0, realm.where(Medicine.class).equalTo("medicineName", "AMOXIL 250").count());
    }

    @Test
    public void genericLookupOffersBillingOnTheFreePlan() {
        // The "crocin" name arrives as an extra. On the free plan, the generic-search link is
        // visible, and tapping it shows a purchase offer instead of a search.
        AddMedicineActivity add = launch(AddMedicineActivity.class, new Intent(context, AddMedicineActivity.class).putExtra("medicineName", "crocin"));
        View search = add.findViewById(R.id.textSearchGeneric);
        assertEquals(View.VISIBLE, search.getVisibility());
        search.performClick();
        idle();
        android.app.Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals(add.getString(R.string.msg_purchase_feature), ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        ((androidx.appcompat.app.AlertDialog) offer).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting the offer starts InAppBillingActivity2.
        assertEquals(in.lanbemex.android.in_app_billing.InAppBillingActivity2.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A patient with a single visit dated now, carrying a note. The bottom-bar actions in the
     * print tests have that visit to act on.
     */
    private PatientVisitActivity visitScreenWithOneVisit(long id) {
        Patient p = patient(id, "Jaya");
        visit(p, System.currentTimeMillis(), "rest");
        return openVisits(id);
    }

    /**
     * The menu action is triggered by id, and the dialog that action opens is returned.
     */
    private androidx.appcompat.app.AlertDialog bottomBar(PatientVisitActivity activity, int item) {
        com.google.android.material.bottomappbar.BottomAppBar bar = activity.findViewById(R.id.bottomAppBar);
        bar.getMenu().performIdentifierAction(item, 0);
        idle();
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void shareVisitAsPdfOpensThePreview() throws Exception {
        PatientVisitActivity activity = visitScreenWithOneVisit(109L);
        // a photo taken at today's visit
        java.io.File photo = app.clinic2.FileManager.getInstance().createFile(context, "visit-photo.png", false);
        // A real 64×64 PNG is written to the file, so the print sheet has an image it can decode
        // for its row.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.RGB_565).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        RealmController.getInstance().saveDocument(RealmController.getInstance().getPatientById(109L), photo, "photo", null,
                app.clinic2.ReminderTemplates.ImageType.PHOTOS, app.clinic2.FileManager.DocumentType.IMAGE);
        androidx.appcompat.app.AlertDialog options = bottomBar(activity, R.id.nav_visit_pdf);
        // Item 1 of the PDF options opens the PrintVisitDialog sheet.
        shadowOf(options.getListView()).performItemClick(1);
        idle();
        Fragment sheet = activity.getSupportFragmentManager().findFragmentByTag(app.clinic.PrintVisitDialog.class.getSimpleName());
        // Fallback for a sheet added under another tag: the fragments are scanned by type instead.
        if (sheet == null) for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (f instanceof app.clinic.PrintVisitDialog) sheet = f;
        assertNotNull(sheet);
        // the sheet shows the visit's photo on a phone-sized screen; picking it adds it to the print
        androidx.recyclerview.widget.RecyclerView photos = sheet.getView().findViewById(R.id.recyclerViewPatientDocumentPrint);
        View root = ((androidx.fragment.app.DialogFragment) sheet).getDialog().getWindow().getDecorView();
        // The sheet's window is laid out at the phone's 1080 px width, with at most 1920 px
        // height. Without this, the photo list has no size and lays out no rows.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
        assertEquals(1, photos.getChildCount());
        assertTrue(photos.getChildAt(0).getHeight() > 0);
        photos.getChildAt(0).performClick();
        ((androidx.fragment.app.DialogFragment) sheet).getDialog().findViewById(R.id.buttonPrintNext).performClick();
        idle();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(in.lanbemex.android.PDFManager.PDFVisitPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview receives the id of the visit shown, the staff flag unset, and the one photo
        // picked on the sheet.
        assertEquals(activity.visits.first().getId(), preview.getLongExtra("extraVisitId", 0));
        assertFalse(preview.getBooleanExtra("printViaStaff", false));
        assertEquals(1, preview.getParcelableArrayListExtra("extraSelectedDocuments").size());

        // the preview lays the prescription page out, writes the PDF and e-mails it
        in.lanbemex.android.PDFManager.PDFVisitPreviewActivity screen = Robolectric.buildActivity(
                in.lanbemex.android.PDFManager.PDFVisitPreviewActivity.class, preview).setup().get();
        // the page the screen loaded has finished loading
        shadowOf(screen.layoutView).getWebViewClient().onPageFinished(screen.layoutView, null);
        idle();
        screen.emailButton.performClick();
        // The started intent wraps the send intent in EXTRA_INTENT, as a chooser does. The send
        // intent's stream URI must end in the PDF file's name.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(screen.pdfFile.getName(), ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        // The PDF written for the single visit must have exactly one page.
        assertEquals(1, ShadowPdfDocument.pageCount(new java.io.FileInputStream(screen.pdfFile)));
    }

    @Test
    public void printedVitalsOfAVisitWithOnlyBloodPressure() {
        Patient p = patient(116L, "Mala");
        // the practice type a doctor's profile always holds before the visit screens open
        realm.executeTransaction(r -> RealmController.getInstance().getDoctor().setPracticeType("General Physician"));
        View root = vitalsDialog(openVisits(116L));
        ((TextView) root.findViewById(R.id.editTextBPSys)).setText("130");
        ((TextView) root.findViewById(R.id.editTextBPDia)).setText("85");
        root.findViewById(R.id.btnDialogOkay).performClick();
        idle();
        realm.refresh();
        // The preview is opened directly, with the saved visit's id and an empty list of selected
        // documents. No print sheet is involved.
        Intent preview = new Intent(context, in.lanbemex.android.PDFManager.PDFVisitPreviewActivity.class)
                .putExtra("extraPatientId", p.getUpdatedAtValue()).putExtra("extraVisitId", p.getPrescriptionList().first().getId())
                .putExtra("extraSelectedDocuments", new java.util.ArrayList<android.net.Uri>());
        in.lanbemex.android.PDFManager.PDFVisitPreviewActivity screen = Robolectric.buildActivity(
                in.lanbemex.android.PDFManager.PDFVisitPreviewActivity.class, preview).setup().get();
        // The shadow records the HTML last passed to loadDataWithBaseURL, which is the page the
        // preview built for the visit.
        String page = shadowOf(screen.layoutView).getLastLoadDataWithBaseURL().data;
        // the vitals line holds the reading alone, with no separator after it
        assertTrue(page.contains("<b>Vitals: </b>" + context.getString(R.string.label_blood_pressure_short_form) + ": 130/85 (mmHg)<br />"));
    }

    @Test
    public void printViaStaffNeedsTheReceptionistPlan() {
        PatientVisitActivity activity = visitScreenWithOneVisit(110L);
        androidx.appcompat.app.AlertDialog options = bottomBar(activity, R.id.nav_visit_pdf);
        // Item 3 of the PDF options is print-via-staff. Without the receptionist plan it shows an
        // explanation instead of starting anything.
        shadowOf(options.getListView()).performItemClick(3);
        idle();
        androidx.appcompat.app.AlertDialog offer = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals(context.getString(R.string.text_you_not_subscribed_to_receptionist_features), ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        // Nothing was started, so the preview never opens for staff printing here.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void missedVisitIsDownloadedWhenOnlineNotOffline() throws Exception {
        Patient p = patient(111L, "Gita");
        realm.beginTransaction();
        // Patient and clinic get Firestore ids. The downloaded document refers to them by these
        // ids, "pt-gita" and "clinic-1".
        p.setSyncMetadata(realm.createObject(app.clinic3.SyncMetadata.class));
        p.getAuditInfo().setFirestoreId("pt-gita");
        realm.where(Clinic.class).findFirst().setAuditInfo(realm.createObject(app.clinic3.SyncMetadata.class));
        realm.where(Clinic.class).findFirst().getAuditInfo().setFirestoreId("clinic-1");
        app.clinic3.SyncState visits = realm.createObject(app.clinic3.SyncState.class, 1L);
        visits.setCollection(in.lanbemex.android.firebase.FirestoreManager.FirestoreCollection.PATIENT_VISIT);
        // The visit collection's last sync time is now. The document below was uploaded a minute
        // earlier, so the test requires the download to find visits uploaded before the last sync.
        visits.setLastSyncTime(System.currentTimeMillis());
        realm.commitTransaction();
        // a visit another device uploaded before this device's last sync, which this device missed
        java.util.Map<String, Object> doc = new java.util.HashMap<>();
        doc.put("doctorId", "doctor-1");
        doc.put("patientId", "pt-gita");
        doc.put("clinicId", "clinic-1");
        doc.put("visitDate", (long) AppUtils.dateToInt(new java.util.Date()));
        doc.put("visitTime", 600L);
        doc.put("createdOn", System.currentTimeMillis() - 60_000);
        doc.put("updatedBy", "other-device");
        doc.put("internalNotes", "seen at the front desk");
        doc.put("uploadedAt", new com.google.firebase.Timestamp(new java.util.Date(System.currentTimeMillis() - 60_000)));
        com.google.firebase.firestore.FirebaseFirestore.getInstance().collection("patientVisit").document("visit-1").set(doc);
        // Records a purchase of the product keyed by ledgerKey, so the plan check the sync may
        // depend on passes.
        in.lanbemex.android.in_app_billing.StoreInTests.buy(app.clinic2.ReminderTemplates.ledgerKey);

        // offline the screen starts no sync
        PhoneHost.setOnline(context, false);
        PatientVisitActivity offline = openVisits(111L);
        // Offline, the progress bar stays hidden and the patient still has no visits.
        assertEquals(View.GONE, offline.progressBar.getVisibility());
        assertEquals(0, p.getPrescriptionList().size());

        PhoneHost.setOnline(context, true);
        PatientVisitActivity activity = openVisits(111L);
        // The sync runs off the main thread. The loop sleeps 20 ms and flushes the main looper up
        // to 200 times, about four seconds, until the progress bar hides.
        for (int i = 0; i < 200 && activity.progressBar.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            idle();
        }
        realm.refresh();
        assertEquals(1, p.getPrescriptionList().size());
        assertEquals("seen at the front desk", p.getPrescriptionList().first().getInternalNotes());
        // After the sync, the title is shown for the visit that arrived.
        assertEquals(View.VISIBLE, activity.visitTitle.getVisibility());
    }

    /** Opens a template sheet from the visit page, checks its first row shows, taps it and returns its name. */
    private static String pickFirstTemplate(PatientVisitFragment fragment, int button) {
        fragment.getView().findViewById(button).performClick();
        idle();
        androidx.fragment.app.DialogFragment sheet = (androidx.fragment.app.DialogFragment) fragment.getParentFragmentManager().findFragmentByTag("CustomTemplateDialog");
        View row = shownRow(sheet.getDialog().findViewById(R.id.recyclerViewCustomTemplates), 0);
        String name = ((TextView) row.findViewById(R.id.textTemplateName)).getText().toString();
        row.performClick();
        idle();
        return name;
    }

    @Test
    public void newAdviceAndSavedTemplatesFromTheVisitPage() throws Exception {
        Patient p = patient(113L, "Lata");
        PatientVisitActivity activity = openVisits(113L);
        PatientVisitFragment fragment = page(activity);
        fragment.getView().findViewById(R.id.buttonSetAdvice).performClick();
        idle();
        // The advice button shows a DialogFragment tagged "C_DIALOG". Text typed in its search box
        // becomes a new advice item once the add button and its confirmation are pressed.
        androidx.fragment.app.DialogFragment advice = (androidx.fragment.app.DialogFragment) fragment.getParentFragmentManager().findFragmentByTag("C_DIALOG");
        View root = advice.getDialog().getWindow().getDecorView();
        ((androidx.appcompat.widget.SearchView) root.findViewById(R.id.searchViewCustomDialog)).setQuery("Drink plenty of water", false);
        root.findViewById(R.id.btnDialogAddNewItem).performClick();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        realm.refresh();
        // The new advice is stored as a Counter with the typed text as its label.
        assertEquals(1, realm.where(app.clinic3.Counter.class).equalTo("label", "Drink plenty of water").count());
        // saved advice and investigation templates are picked from their sheets
        app.clinic2.CustomTemplateItem rest = new app.clinic2.CustomTemplateItem(), fluids = new app.clinic2.CustomTemplateItem();
        rest.setName("Rest");
        fluids.setName("Fluids");
        // Templates are saved through the data layer, not the screens. Each sheet lists one
        // template, so row 0 is the one saved here.
        RealmController.getInstance().saveAdviceTemplate("Fever care", new java.util.ArrayList<>(java.util.Arrays.asList(rest, fluids)));
        app.clinic2.TemplateInvestigation cbc = new app.clinic2.TemplateInvestigation();
        cbc.setName("CBC");
        RealmController.getInstance().saveInvestigationTemplate("Fever workup", new java.util.ArrayList<>(java.util.Arrays.asList(cbc)));
        assertEquals("Fever care", pickFirstTemplate(fragment, R.id.buttonSelectAdviceTemplate));
        assertEquals("Fever workup", pickFirstTemplate(fragment, R.id.buttonSelectInvestigationTemplate));
        realm.refresh();
        Visit v = p.getPrescriptionList().first();
        assertEquals(2, v.getVisitAdvice().size());
        // The visit holds the template's two advice entries, and "Fluids", saved second, is at
        // index 1.
        assertEquals("Fluids", v.getVisitAdvice().get(1).getLabel());
        assertEquals("CBC", v.getInvestigations().first().getNameValue());
    }

    @Test
    public void vitalsChartPlotsTheRecordedVitals() {
        patient(114L, "Jaya");
        PatientVisitActivity activity = openVisits(114L);
        View vitals = vitalsDialog(activity);
        ((TextView) vitals.findViewById(R.id.editTextBPSys)).setText("130");
        ((TextView) vitals.findViewById(R.id.editTextBPDia)).setText("85");
        vitals.findViewById(R.id.btnDialogOkay).performClick();
        idle();
        ((com.google.android.material.bottomappbar.BottomAppBar) activity.findViewById(R.id.bottomAppBar)).getMenu().performIdentifierAction(R.id.nav_visit_charts, 0);
        PatientChartActivity chart = launch(PatientChartActivity.class, shadowOf(activity).getNextStartedActivity());
        assertEquals(114L, chart.getIntent().getLongExtra("patientId", 0));
        PatientChartActivity.VitalChartFragment plot = (PatientChartActivity.VitalChartFragment) chart.getSupportFragmentManager().findFragmentById(R.id.container);
        java.util.List<Float> plotted = new java.util.ArrayList<>();
        for (lecho.lib.hellocharts.model.Line line : plot.chartView.getLineChartData().getLines()) {
            for (lecho.lib.hellocharts.model.PointValue point : line.getValues()) plotted.add(point.getY());
        }
        // Lines come in no asserted order, so the y values from all lines are sorted before being
        // compared with the two saved readings.
        java.util.Collections.sort(plotted);
        assertEquals(java.util.Arrays.asList(85f, 130f), plotted);
        assertTrue(shownRow(plot.legendView, 0).findViewById(R.id.textLegendText).isShown());
        assertTrue(plot.chartView.isShown() && plot.chartView.getHeight() > 0);
        assertEquals(View.GONE, plot.emptyView.getVisibility());
    }

    @Test
    public void bloodPressurePointsStayOnTheirDatesWhenTheOtherReadingAddsADateBetween() {
        Patient p = patient(115L, "Kavya");
        long day = 86_400_000L, now = System.currentTimeMillis();
        Visit first = visit(p, now - 9 * day, null), middle = visit(p, now - 6 * day, null), last = visit(p, now - 3 * day, null);
        // The first vital group's parameters are used: index 0 for one reading and index 1 for the
        // other.
        java.util.List<app.clinic3.VitalThreshold> bp = PatientChartActivity.groupVitals(RealmController.getInstance().getVitalsByUsage(null)).get(0).getVitals();
        realm.beginTransaction();
        // The order first, last, middle pairs indices 0 and 1 with the first parameter and index 2
        // with the second, so only the second reading has a point on the middle date.
        Visit[] visits = {first, last, middle};
        for (int i = 0; i < 3; i++) {
            app.clinic3.VitalSign reading = realm.createObject(app.clinic3.VitalSign.class);
            reading.setParameter(bp.get(i < 2 ? 0 : 1));
            // Values are 100, 101 and 102. Only the dates are checked, not these values.
            reading.setValue(100 + i);
            reading.setVisit(visits[i]);
        }
        realm.commitTransaction();
        PatientVisitActivity activity = openVisits(115L);
        ((com.google.android.material.bottomappbar.BottomAppBar) activity.findViewById(R.id.bottomAppBar)).getMenu().performIdentifierAction(R.id.nav_visit_charts, 0);
        PatientChartActivity chart = launch(PatientChartActivity.class, shadowOf(activity).getNextStartedActivity());
        PatientChartActivity.VitalChartFragment plot = (PatientChartActivity.VitalChartFragment) chart.getSupportFragmentManager().findFragmentById(R.id.container);
        java.util.List<lecho.lib.hellocharts.model.Line> lines = plot.chartView.getLineChartData().getLines();
        java.util.List<Integer> firstVitalDates = new java.util.ArrayList<>();
        // Each point's x is a 1-based position in plottedDates, so x − 1 gives the date the point
        // is drawn at.
        for (lecho.lib.hellocharts.model.PointValue point : lines.get(0).getValues()) firstVitalDates.add(plot.plottedDates.get((int) point.getX() - 1));
        // The first reading's two points must stay on the first and last visits' dates, even
        // though the other reading adds the middle date between them.
        assertEquals(java.util.Arrays.asList(first.getVisitDate(), last.getVisitDate()), firstVitalDates);
        // The second reading's single point must land on the middle visit's date.
        assertEquals(middle.getVisitDate(), (int) plot.plottedDates.get((int) lines.get(1).getValues().get(0).getX() - 1));
    }
}
