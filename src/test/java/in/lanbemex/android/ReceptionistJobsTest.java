/*
 * Robolectric tests that drive the receptionist screens against a local REST server, which each
 * test starts on the port named by LanbeMexServerStandIn.setting() and stops afterwards. Each test
 * signs accounts into FirebaseAuth, seeds preferences and Realm, builds an activity, and then
 * polls with waitFor or idles the paused main looper until the screen reacts. One test takes an
 * invitation from sign-up to opening the doctor's database. Two tests check that a screen closes
 * behind a refusal dialog. The last test uses holdBackground and release to hold a search request
 * behind a latch on AsyncTask's serial executor.
 */
package in.lanbemex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import in.lanbemex.android.rest.LanbeMexApiManager;
import in.lanbemex.android.rest.server.LanbeMexServerStandIn;
import lanbemex.standin.GoogleAccounts;

/** Receptionist and multi-user jobs, each run from where the program starts it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ReceptionistJobsTest {

    /**
     * The application context, whose cache directory also holds the server's folder.
     */
    private Context context;
    /**
     * Created fresh in setUp and stopped in tearDown, so no test sees another's server data.
     */
    private LanbeMexServerStandIn server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The server keeps its files under the app cache directory rather than a temporary folder.
        server = new LanbeMexServerStandIn(new File(context.getCacheDir(), "server"));
        // The port is parsed from the same URL setting the REST client uses, so requests made by
        // the app reach this server.
        server.start(java.net.URI.create(LanbeMexServerStandIn.setting()).getPort());
    }

    @After
    public void tearDown() {
        // Signing out clears the Firebase user, so the next test's first signIn does not inherit a
        // current user.
        server.stop();
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * The sign-in Task is not awaited, so the returned user is whatever getCurrentUser holds right
     * after the call is issued.
     */
    private static FirebaseUser signIn(String email) {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(GoogleAccounts.idToken(email), null));
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 100 times, sleeping 50 ms each round, which is about 5 seconds of wall
        // time. It does not fail on timeout; the caller's next assertion does.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // In PAUSED looper mode, posted callbacks run only when the looper is idled. Each
            // round advances the clock by one second so delayed posts also run.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    private static View row(RecyclerView list, int position) {
        // Measuring and laying out at a fixed 1000×2000 makes the RecyclerView create its row
        // views, which it does not do before a layout pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        // Indexes laid-out children, not adapter positions, so this matches the adapter position
        // only while the list is unscrolled.
        return list.getChildAt(position);
    }

    /**
     * The doctor is signed up and backed up first. Then the receptionist signs in, sees no
     * invitations, is invited, and accepts. Her list then shows the doctor with Proceed enabled,
     * and Proceed downloads and opens the doctor's database.
     */
    @Test
    public void acceptedInvitationOpensTheDoctorsDatabase() throws Exception {
        // the doctor, signed in on the doctor's device, as its sync leaves the doctor record
        FirebaseUser doctor = signIn("dr.mehta@clinic.test");
        // the doctor's database, backed up to the server by the app's database backup
        long serverId = ServerAccounts.signUp(server, "Dr Mehta", "dr.mehta@clinic.test", "9000000000", "hash");
        // keySource is set only around the backup and cleared right after it, so it cannot affect
        // the receptionist's later steps.
        app.util.AppUtils.keySource = "dr.mehta@clinic.test";
        // The local doctor carries the server id that signUp returned, so the backup is tied to
        // the account the server knows.
        app.clinic3.Doctor own = app.data.RealmController.getInstance().createDoctor("Dr Mehta", "dr.mehta@clinic.test", "9000000000", "hash", "", "", serverId, null);
        // Links the saved settings to the doctor's Firebase uid, which later names the downloaded
        // Realm file.
        app.data.RealmController.getInstance().updateSettingsInfo(own, "dr.mehta@clinic.test", doctor.getUid());
        // backupDatabase reports success as a boolean, and the rest of the test needs the uploaded
        // copy.
        assertTrue(in.lanbemex.android.job_dispatcher.SyncJobService.backupDatabase(context, System.currentTimeMillis(), true));
        app.util.AppUtils.keySource = null;
        // The doctor's token is taken now, while the doctor is still the current user. The later
        // invite call sends it after the receptionist has signed in.
        String doctorToken = doctor.getIdToken(false).getResult().getToken();
        Map<String, Object> doctorRecord = new HashMap<>();
        doctorRecord.put("firebaseUId", doctor.getUid());
        doctorRecord.put("displayName", "Dr Mehta");
        doctorRecord.put("emailAddress", "dr.mehta@clinic.test");
        // The Firestore write is fired and not awaited.
        FirebaseFirestore.getInstance().collection("doctor").document(doctor.getUid()).set(doctorRecord);

        // the receptionist's account check (CheckAccountActivity), sign-in and home screen
        assertFalse(LanbeMexApiManager.getInstance().isDoctorRegistered("rita@clinic.test"));
        // From here on the receptionist is the current Firebase user. The doctor object is kept
        // only for its uid and token.
        FirebaseUser receptionist = signIn("rita@clinic.test");
        ReceptionistActivity home = Robolectric.buildActivity(ReceptionistActivity.class).setup().get();
        // The invitations adapter is attached asynchronously, so the count cannot be read until it
        // exists.
        waitFor(() -> home.recyclerViewInvitations.getAdapter() != null);
        assertEquals(0, home.recyclerViewInvitations.getAdapter().getItemCount());
        // Opening the home screen leaves "RECEPTIONIST" under the LIAS key.
        assertEquals("RECEPTIONIST", context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).getString("LIAS", ""));

        // the doctor invites her (ManageReceptionistActivity's REST call)
        assertTrue(LanbeMexApiManager.getInstance().createReceptionistInvite(doctorToken, "rita@clinic.test").get("success").getAsBoolean());

        // The refresh button reloads the list, which picks up the invitation created above.
        home.buttonRefreshInvitations.performClick();
        waitFor(() -> home.recyclerViewInvitations.getAdapter().getItemCount() == 1);
        row(home.recyclerViewInvitations, 0).findViewById(R.id.buttonInvitationAccept).performClick();
        // Accepting moves the doctor into the second list. The wait covers both the adapter being
        // set and the single row arriving.
        waitFor(() -> home.recyclerViewDoctors.getAdapter() != null && home.recyclerViewDoctors.getAdapter().getItemCount() == 1);

        // getIdToken(true) forces a fresh token so the new "receptionist:<doctor uid>" claim is
        // present; a cached token would not carry it.
        assertEquals(Boolean.TRUE, receptionist.getIdToken(true).getResult().getClaims().get("receptionist:" + doctor.getUid()));
        Button proceed = row(home.recyclerViewDoctors, 0).findViewById(R.id.buttonDoctorProceed);
        assertTrue(proceed.isEnabled());

        // Proceed fetches the doctor's database through GET_DOCTOR_DB and FileDownloadService
        proceed.performClick();
        // Robolectric records started services instead of running them, so the test waits for the
        // intent to be recorded.
        waitFor(() -> org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        android.content.Intent download = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Runs FileDownloadService's handleIntent on this thread with the recorded intent,
        // standing in for the service start the app asked for.
        Robolectric.buildIntentService(in.lanbemex.android.service.FileDownloadService.class, download).create().handleIntent();
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        android.widget.TextView title = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        // After the download, the clinic selection dialog is what the receptionist sees next.
        assertEquals(context.getString(R.string.text_select_clinic_to_proceed), title.getText().toString());
        assertEquals("dr.mehta@clinic.test", app.data.RealmController.getInstance().getDoctor().getEmailAddress());
        // The opened Realm's file is named after the doctor's uid, so the receptionist now works
        // in the doctor's database.
        assertEquals(doctor.getUid(), io.realm.Realm.getDefaultConfiguration().getRealmFileName());
    }

    /**
     * A doctor with no purchase opens ManageReceptionistActivity, is shown a refusal dialog, and
     * the screen finishes on its negative button.
     */
    @Test
    public void manageReceptionistsIsRefusedWithoutASubscription() throws Exception {
        context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("L", true).putString("LIAS", "DOCTOR").commit();
        // Called after commit so AppUtils picks up the values just written.
        app.util.AppUtils.loadPreferences(context);
        signIn("dr.mehta@clinic.test");
        ManageReceptionistActivity screen = Robolectric.buildActivity(ManageReceptionistActivity.class).setup().get();
        // The dialog is shown during setup, so it is read straight away without waiting.
        androidx.appcompat.app.AlertDialog refusal = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(refusal.isShowing());
        assertEquals(context.getString(R.string.text_you_not_subscribed_to_receptionist_features),
                ((android.widget.TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        refusal.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        // The click's effect is posted to the paused looper; idling runs it before isFinishing is
        // checked.
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }

    /**
     * In receptionist mode, MainActivity opened on a doctor whose receptionist plan is not active
     * shows the expired dialog and finishes on its positive button.
     */
    @Test
    public void staffModeWithoutDoctorsReceptionistPlanIsClosed() throws Exception {
        // The doctor signs in only to learn the uid; the receptionist signs in next and stays
        // current.
        FirebaseUser doctor = signIn("dr.mehta@clinic.test");
        String doctorUid = doctor.getUid();
        signIn("rita@clinic.test");
        context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("L", true).putBoolean("welcomePage", false).putString("LIAS", "RECEPTIONIST").commit();
        app.util.AppUtils.loadPreferences(context);
        // Resets RealmController before the doctor is created, so the record below is the only
        // doctor in it.
        app.data.RealmController.resetInstance(true);
        app.data.RealmController.getInstance().createDoctor("Dr Mehta", "dr.mehta@clinic.test", "9000000000", "hash", "", "", 7L, null);
        app.data.RealmController.getInstance().updateSettingsInfo(app.data.RealmController.getInstance().getDoctor(), "dr.mehta@clinic.test", doctorUid);

        MainActivity staff = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dialog may already exist before it is shown, so the wait checks both conditions.
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        androidx.appcompat.app.AlertDialog expired = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.text_receptionist_subscription_expired),
                ((android.widget.TextView) expired.findViewById(android.R.id.message)).getText().toString());
        expired.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(staff.isFinishing());
    }

    /** Holds AsyncTask's serial executor until the returned latch opens, so a request waits behind it. */
    private static java.util.concurrent.CountDownLatch holdBackground() {
        // AsyncTask.execute(Runnable) uses the serial executor, so while this task blocks, every
        // later AsyncTask waits behind it.
        java.util.concurrent.CountDownLatch gate = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the worker thread can still see the interruption.
                Thread.currentThread().interrupt();
            }
        });
        return gate;
    }

    /** Opens the gate and waits until what queued behind it has run. */
    private static void release(java.util.concurrent.CountDownLatch gate) throws InterruptedException {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // The marker task is queued before the gate opens, so it runs only after everything queued
        // behind the gate has finished.
        android.os.AsyncTask.execute(done::countDown);
        gate.countDown();
        // Fails if the queue has not drained within 20 seconds.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // a worker that threw reports it as its thread ends, which may come just after
        Thread.sleep(200);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static ManageReceptionistActivity.ReceptionistInviteSheet sheet(ManageReceptionistActivity screen) {
        ManageReceptionistActivity.ReceptionistInviteSheet last = null;
        // Keeps the last added sheet, so after a second FAB press the newer sheet is returned.
        // Returns null when none is added.
        for (androidx.fragment.app.Fragment f : screen.getSupportFragmentManager().getFragments())
            if (f instanceof ManageReceptionistActivity.ReceptionistInviteSheet && f.isAdded()) last = (ManageReceptionistActivity.ReceptionistInviteSheet) f;
        return last;
    }

    /**
     * A doctor with the purchase opens an empty receptionist list. A search cut short by closing
     * the sheet must not crash, and a second search finds the receptionist and sends the
     * invitation, which fills the list.
     */
    @Test
    public void doctorInvitesAReceptionistFromTheEmptyList() throws Exception {
        context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("L", true).putString("LIAS", "DOCTOR").putBoolean("multiDeviceSetupCompleted", true).commit();
        app.util.AppUtils.loadPreferences(context);
        // the receptionist's account check has made her known to the server
        assertFalse(LanbeMexApiManager.getInstance().isDoctorRegistered("rita@clinic.test"));
        FirebaseUser doctor = signIn("dr.mehta@clinic.test");
        app.clinic3.Doctor own = app.data.RealmController.getInstance().createDoctor("Dr Mehta", "dr.mehta@clinic.test", "9000000000", "hash", "", "", 7L, null);
        app.data.RealmController.getInstance().updateSettingsInfo(own, "dr.mehta@clinic.test", doctor.getUid());
        // Records the purchase keyed by ReminderTemplates.ledgerKey, which the refusal test above
        // does not do.
        in.lanbemex.android.in_app_billing.StoreInTests.buy(app.clinic2.ReminderTemplates.ledgerKey);
        // The default handler is swapped for one that collects exceptions from background threads,
        // and it is restored in finally. Without the swap, a crash in the dropped search would not
        // show up as a test failure here.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        java.util.List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            ManageReceptionistActivity screen = Robolectric.buildActivity(ManageReceptionistActivity.class).setup().get();
            View empty = screen.findViewById(R.id.textview_empty_list);
            // The empty-list text becomes visible once the list load has returned no rows.
            waitFor(() -> empty.getVisibility() == View.VISIBLE);

            // a search still running when the sheet is swiped away is dropped
            screen.findViewById(R.id.fab).performClick();
            // Idling lets the FAB's sheet fragment be added before it is looked up.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            ((android.widget.EditText) sheet(screen).getView().findViewById(R.id.editTextRecpEmail)).setText("rita@clinic.test");
            // The gate is raised before the search click, so the search request queues behind it
            // and cannot finish before the sheet is dismissed.
            java.util.concurrent.CountDownLatch gate = holdBackground();
            sheet(screen).getView().findViewById(R.id.button_search_receptionist).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            sheet(screen).dismiss();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // Opening the gate lets the queued search run after its sheet is gone.
            release(gate);
            assertEquals(java.util.Collections.emptyList(), crashes);

            // searched again, she is found and the second sheet sends her the invitation
            screen.findViewById(R.id.fab).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            ((android.widget.EditText) sheet(screen).getView().findViewById(R.id.editTextRecpEmail)).setText("rita@clinic.test");
            sheet(screen).getView().findViewById(R.id.button_search_receptionist).performClick();
            // The found receptionist's id is set on the second sheet; the wait also needs its
            // view, which the button click uses.
            waitFor(() -> sheet(screen) != null && sheet(screen).receptionistId != null && sheet(screen).getView() != null);
            sheet(screen).getView().findViewById(R.id.button_send_invitation).performClick();
            // receptionistRecycler is static on the activity, so it is read through the class.
            waitFor(() -> ManageReceptionistActivity.receptionistRecycler.getAdapter().getItemCount() == 1);
            assertEquals(1, ManageReceptionistActivity.receptionistRecycler.getAdapter().getItemCount());
            // With one row, the empty-list text is hidden again.
            assertEquals(View.GONE, empty.getVisibility());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
