/*
 * Robolectric tests for the settings screens a doctor reaches from MainActivity's drawer or
 * options menu. Before each test, a server is started on a port chosen once per class, and a
 * doctor is signed up on it with ServerAccounts.signUp and saved in Realm with the returned server
 * id. After each test the server's folder is deleted and Realm is reset. Tests navigate with main,
 * drawer and next, which take each started intent and build its activity. They then check Realm,
 * preferences, toasts and dialogs, driving the paused main looper through idle and idleUntil.
 * ProgramLauncher.layOutOnPhone lays out a window so view sizes and screen positions can be
 * asserted.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.timepicker.MaterialTimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.clinic.WhatsNewDialog;
import app.clinic2.ReminderTemplates;
import app.clinic3.Clinic;
import app.clinic3.Doctor;
import app.data.RealmController;
import app.util.AppUtils;
import in.lanbemex.android.in_app_billing.StoreInTests;
import in.lanbemex.android.rest.server.LanbeMexServerStandIn;

/**
 * The settings jobs, each started from MainActivity's drawer or options menu the way the
 * doctor reaches it, on a doctor signed up on the server stand-in and saved through RealmController.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingsJobsTest {
    /**
     * Used both for sign-up and for the profile screen's email check.
     */
    private static final String EMAIL = "settings@clinic.test";
    private static final String MOBILE = "9800000011";
    /**
     * Chosen once per class because ServerAccounts.port sets a system property, and the REST
     * client keeps the first base URL it gets.
     */
    private static int port;
    private LanbeMexServerStandIn server;
    private Context app;

    @BeforeClass
    public static void pickPort() {
        // Every test's server starts on this same port, since the client's base URL cannot change.
        port = ServerAccounts.port();
        // What a device gives and the JVM does not: activities with a display (PatientListFragment reads it).
        System.setProperty("robolectric.createActivityContexts", "true");
    }

    @Before
    public void signUpDoctor() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A temporary folder, which ServerAccounts.stop deletes after each test.
        server = new LanbeMexServerStandIn(Files.createTempDirectory("server").toFile());
        server.start(port);
        // Signs up over REST with the SHA-256 hex of "password1"; the returned doctor key becomes
        // the local server id.
        long serverId = ServerAccounts.signUp(server, "Asha Rao", EMAIL, MOBILE, AppUtils.sha256Hex("password1"));
        AppUtils.loggedIn = true;
        // The local password hash matches the server's, which the password tests rely on when the
        // server checks the current password.
        RealmController.getInstance().createDoctor("Asha Rao", EMAIL, MOBILE, AppUtils.sha256Hex("password1"),
                "10", "key", serverId, null);
    }

    @After
    public void stopServer() {
        ServerAccounts.stop(server);
        // Resetting Realm leaves the next test's signUpDoctor starting from empty data.
        RealmController.resetInstance(true);
    }

    private static void idle() {
        // Advances the looper clock by two seconds, enough for delayed posts such as dialog and
        // fragment steps.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** Idles the main looper until the condition holds (network callbacks arrive on it). */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 seconds. Unlike ReceptionistJobsTest's waitFor, it
        // asserts the condition at the end.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    private MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Clears activities MainActivity started while opening, so next() sees only the one the
        // test's own click starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return main;
    }

    private static void drawer(MainActivity main, int itemId) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        MenuItem item = nav.getMenu().findItem(itemId);
        // Calls the listener directly with the menu's item rather than opening the drawer and
        // tapping.
        main.onNavigationItemSelected(item);
        idle();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        // Pops the oldest recorded start, so each call consumes one intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Building from the captured intent carries its extras, such as edit mode, into the new
        // activity.
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return activity;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Options menu to AccountSettingsActivity. Changing the password on the server finishes the
     * screen and stores the new hash locally.
     */
    @Test
    public void accountSettingsChangesThePassword() throws Exception {
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        AccountSettingsActivity settings = next(main, AccountSettingsActivity.class);
        // the password card and its button show on a phone screen
        ProgramLauncher.layOutOnPhone(settings.getWindow().getDecorView());
        View card = settings.findViewById(R.id.cardViewPasswordSettings);
        View change = settings.findViewById(R.id.btnChangePassword);
        // The button's bottom, offset by the card's top, must fall within 1920 pixels, so it sits
        // on a phone-height screen and not below it.
        assertTrue(change.isShown() && change.getHeight() > 0 && card.getTop() + change.getBottom() < 1920);
        type(settings, R.id.txtCurrentPassword, "password1");
        type(settings, R.id.txtNewPassword, "password2");
        type(settings, R.id.txtRetypePassword, "password2");

        settings.findViewById(R.id.btnChangePassword).performClick();
        // The screen finishes only after the server's reply arrives on the main looper.
        idleUntil(settings::isFinishing);

        // Refresh moves this Realm instance to the latest committed version before the password is
        // read.
        RealmController.getInstance().getRealm().refresh();
        assertEquals(AppUtils.sha256Hex("password2"), RealmController.getInstance().getDoctor().getPassword());
    }

    /**
     * The server refuses a wrong current password. A toast reports failure, the screen stays open,
     * and the stored hash is still that of "password1".
     */
    @Test
    public void wrongCurrentPasswordIsRefusedByTheServer() throws Exception {
        AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        type(settings, R.id.txtCurrentPassword, "not-my-password");
        type(settings, R.id.txtNewPassword, "password2");
        type(settings, R.id.txtRetypePassword, "password2");

        settings.findViewById(R.id.btnChangePassword).performClick();
        // The button reappearing marks the end of the request, since it is back to VISIBLE once
        // the reply is handled.
        idleUntil(() -> settings.findViewById(R.id.btnChangePassword).getVisibility() == View.VISIBLE);

        assertEquals(settings.getString(R.string.msg_operation_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        assertEquals(AppUtils.sha256Hex("password1"), RealmController.getInstance().getDoctor().getPassword());
    }

    /**
     * A five-character new password is rejected before any request. The toast is checked with no
     * idling, and the progress bar never leaves GONE.
     */
    @Test
    public void shortNewPasswordNeverReachesTheServer() {
        AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        type(settings, R.id.txtCurrentPassword, "password1");
        type(settings, R.id.txtNewPassword, "short");
        type(settings, R.id.txtRetypePassword, "short");

        settings.findViewById(R.id.btnChangePassword).performClick();

        assertEquals(settings.getString(R.string.msg_enter_long_password), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, settings.findViewById(R.id.progressBarChangePassword).getVisibility());
    }

    @Test
    public void defaultCurrencyPickedInTheDialogIsSaved() {
        AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        settings.findViewById(R.id.btnSetCurrency).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks the list row at position 1, then confirms with OK.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(1), 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Whatever currency sits at index 1 is the expected pick, so the test does not depend on
        // the list's contents.
        String picked = RealmController.getInstance().getCurrencies().get(1).getName();
        assertEquals(picked, RealmController.getInstance().getConfig().findDoctor().getName());
        // The button label starts with the picked name followed by " - ".
        assertTrue(((android.widget.Button) settings.findViewById(R.id.btnSetCurrency)).getText().toString().startsWith(picked + " - "));
    }

    /**
     * My clinics lists the one clinic from setup. Adding a clinic with a Monday morning time shows
     * it live in the list, stores it on the doctor, and its card opens it read-only.
     */
    @Test
    public void myClinicsAddsAClinicAndOpensIt() {
        MainActivity main = main();
        drawer(main, R.id.nav_my_clinics);
        ClinicListActivity list = next(main, ClinicListActivity.class);
        RecyclerView clinics = list.findViewById(R.id.clinic_list);
        assertEquals(1, clinics.getAdapter().getItemCount());

        list.findViewById(R.id.fab).performClick();
        // The FAB starts the details screen for a result; the intent is kept to build that screen
        // and later deliver its result.
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        ClinicDetailsActivity details = Robolectric.buildActivity(ClinicDetailsActivity.class, add).setup().get();
        type(details, R.id.editTextClinicName, "City Care");
        type(details, R.id.editTextClinicPhone, "0801234567");
        // the week is drawn on a phone-sized screen; Monday's morning opens at the time picked
        ProgramLauncher.layOutOnPhone(details.getWindow().getDecorView());
        // Adapter position 1 holds Monday's row.
        View monday = details.timingList.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Monday", ((android.widget.TextView) monday.findViewById(R.id.txtClinicTimeDay)).getText().toString());
        assertTrue(monday.getHeight() > 0);
        // the form scrolls down to Monday, as the doctor's swipe does
        monday.requestRectangleOnScreen(new android.graphics.Rect(0, 0, monday.getWidth(), monday.getHeight()), true);
        ProgramLauncher.layOutOnPhone(details.getWindow().getDecorView());
        assertTrue(monday.getGlobalVisibleRect(new android.graphics.Rect()));
        monday.findViewById(R.id.editTextClinicTimeMorningFrom).performClick();
        idle();
        // The picker is found by its "time picker" tag; confirming it without changes gives 12:00
        // AM.
        MaterialTimePicker picker = (MaterialTimePicker) details.getSupportFragmentManager().findFragmentByTag("time picker");
        picker.requireDialog().findViewById(R.id.material_timepicker_ok_button).performClick();
        idle();
        // Uppercased so the check does not depend on the case of the AM/PM marker.
        assertEquals("12:00 AM", ((EditText) monday.findViewById(R.id.editTextClinicTimeMorningFrom)).getText().toString().toUpperCase());
        details.findViewById(R.id.buttonClinicSave).performClick();
        assertTrue(details.isFinishing());
        // The two activities were built separately, so the details screen's result code is
        // delivered to the list by hand.
        shadowOf(list).receiveResult(add, shadowOf(details).getResultCode(), null);
        idle();

        // the list the doctor came from shows the new clinic: its results are live
        ProgramLauncher.layOutOnPhone(list.getWindow().getDecorView());
        // Two laid-out cards means the list updated without being reopened.
        assertEquals(2, clinics.getChildCount());
        Clinic saved = RealmController.getInstance().getRealm().where(Clinic.class).equalTo("displayName", "City Care").findFirst();
        assertEquals("0801234567", saved.getPhoneNumber());
        // The 12:00 AM morning start on Monday's entry is stored as 0.
        assertEquals(0, saved.getClinicTimes().get(1).getMorningTimeFrom());
        assertTrue(RealmController.getInstance().getDoctor().getClinics().contains(saved));

        // the card of the saved clinic opens it read-only
        int position = ((app.adapter.ClinicListAdapter) clinics.getAdapter()).clinics.indexOf(saved);
        clinics.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cardview_clinic).performClick();
        ClinicDetailsActivity opened = next(list, ClinicDetailsActivity.class);
        assertEquals("City Care", ((EditText) opened.findViewById(R.id.editTextClinicName)).getText().toString());
        // The name field is disabled, so the clinic opens for reading only.
        assertFalse(opened.findViewById(R.id.editTextClinicName).isEnabled());
    }

    /**
     * A clinic left in the database but removed from the doctor's list is attached back to the
     * doctor once My clinics opens.
     */
    @Test
    public void myClinicsAttachesAClinicThatNoDoctorListsYet() throws Exception {
        StoreInTests.buy(ReminderTemplates.ledgerKey);
        Doctor doctor = RealmController.getInstance().getDoctor();
        Clinic clinic = doctor.getClinics().first();
        // the clinic stands in the database but in no doctor's list, and it is the first clinic
        RealmController.getInstance().getRealm().executeTransaction(r -> doctor.getClinics().clear());

        MainActivity main = main();
        drawer(main, R.id.nav_my_clinics);
        next(main, ClinicListActivity.class);
        idleUntil(() -> {
            // Refreshed on every round so each check reads the latest committed Realm version.
            RealmController.getInstance().getRealm().refresh();
            return doctor.getClinics().contains(clinic);
        });
    }

    @Test
    public void clinicWithoutANameIsNotSaved() {
        ClinicDetailsActivity details = Robolectric.buildActivity(ClinicDetailsActivity.class).setup().get();
        // Saving with an empty name sets an error on the name field and leaves the screen open.
        details.findViewById(R.id.buttonClinicSave).performClick();
        assertFalse(details.isFinishing());
        assertNotNull(((EditText) details.findViewById(R.id.editTextClinicName)).getError());
        // One clinic, the one from setup, so nothing was written.
        assertEquals(1, RealmController.getInstance().getRealm().where(Clinic.class).count());
    }

    /**
     * My profile opens read-only. The first press of save lets the fields be typed into, and the
     * second saves them, after which the degree field is disabled again.
     */
    @Test
    public void myProfileEditsAndSavesTheDoctor() {
        MainActivity main = main();
        drawer(main, R.id.nav_my_profile);
        DoctorProfileActivity profile = next(main, DoctorProfileActivity.class);
        assertEquals(EMAIL, ((android.widget.TextView) profile.findViewById(R.id.textViewDoctorEmail)).getText().toString());
        assertFalse(profile.findViewById(R.id.editTextDoctorDegree).isEnabled());

        profile.findViewById(R.id.buttonDoctorProfileSave).performClick();
        type(profile, R.id.editTextDoctorDegree, "MBBS, MD");
        type(profile, R.id.editTextDoctorRegistrationNumber, "KMC-4521");
        type(profile, R.id.editTextDoctorCity, "Pune");
        profile.findViewById(R.id.buttonDoctorProfileSave).performClick();

        Doctor doctor = RealmController.getInstance().getDoctor();
        assertEquals("MBBS, MD", doctor.getDegree());
        assertEquals("KMC-4521", doctor.getMedicalRegistrationNumber());
        assertEquals("Pune", doctor.getCity());
        // The practice type is set on save even though the test never fills it in.
        assertNotNull(doctor.getPracticeType());
        assertFalse(profile.findViewById(R.id.editTextDoctorDegree).isEnabled());
    }

    @Test
    public void profileWithoutRegistrationNumberIsRefused() {
        // The ModifyMode extra opens the profile already editable.
        DoctorProfileActivity profile = Robolectric.buildActivity(DoctorProfileActivity.class,
                new Intent(app, DoctorProfileActivity.class).putExtra("ModifyMode", true)).setup().get();
        type(profile, R.id.editTextDoctorDegree, "MBBS");
        profile.findViewById(R.id.buttonDoctorProfileSave).performClick();
        assertNotNull(((EditText) profile.findViewById(R.id.editTextDoctorRegistrationNumber)).getError());
        // Refusal leaves the degree unsaved and starts no activity.
        assertNull(RealmController.getInstance().getDoctor().getDegree());
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    @Test
    public void searchCriteriaIsSavedToPreferences() {
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.action_select_search_criteria);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the row at position 2 in the search criteria dialog.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(2), 2, 2);
        idle();

        assertEquals(2, AppUtils.patientSearchCriteria);
        // The choice is kept both in AppUtils and in the pSearchCriteria preference, stored as a
        // long.
        assertEquals(2, app.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).getLong("pSearchCriteria", 0));
    }

    /**
     * The What's new sheet shows when MainActivity first opens and stores the version on Close. It
     * does not show on the next open but can still be opened from the changelog drawer item.
     */
    @Test
    public void whatsNewShowsOnceForThisVersion() {
        MainActivity main = main();
        Fragment sheet = main.getSupportFragmentManager().findFragmentByTag(WhatsNewDialog.class.getSimpleName());
        assertNotNull(sheet);
        // the sheet shows this version's notes above its buttons
        ProgramLauncher.layOutOnPhone(((WhatsNewDialog) sheet).requireDialog().getWindow().getDecorView());
        android.widget.TextView notes = sheet.getView().findViewById(R.id.textViewWhatsNew);
        assertTrue(notes.isShown() && notes.getHeight() > 0 && notes.getText().length() > 0);
        assertTrue(sheet.getView().findViewById(R.id.buttonClose).getHeight() > 0);
        sheet.getView().findViewById(R.id.buttonClose).performClick();
        idle();
        // The stored version is what suppresses the sheet when MainActivity is opened again.
        assertEquals("7.5.1", app.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE)
                .getString("lastVersionWhenWhatsNewShown", ""));

        MainActivity again = main();
        assertNull(again.getSupportFragmentManager().findFragmentByTag(WhatsNewDialog.class.getSimpleName()));
        drawer(again, R.id.nav_changelog);
        // The drawer item shows the sheet even after this version's notes were seen.
        assertNotNull(again.getSupportFragmentManager().findFragmentByTag(WhatsNewDialog.class.getSimpleName()));
    }
}
