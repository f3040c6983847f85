/*
 * Runs the app's start, onboarding, sign-up, login and home-screen flows under Robolectric with a
 * paused main looper, so each test runs queued main-thread work itself through ShadowLooper or
 * waitFor. Before each test a LanbeMexServerStandIn starts in a new temp directory. After each
 * test the server is stopped, the Google account property cleared, Firebase signed out and
 * RealmController reset. Helpers put a doctor into Realm and the preferences (loggedInDoctor),
 * register one on the server (accountOnServer) or sign a Google account in. Each test then reads
 * results back from Realm, the preferences, the server, or the intents and dialogs left on screen.
 */
package in.lanbemex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkManager;

import com.google.firebase.auth.FirebaseAuth;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.clinic.PatientListFragment;
import app.clinic2.ReminderTemplates;
import app.clinic3.Doctor;
import app.clinic3.VitalThreshold;
import app.data.RealmController;
import app.util.AppUtils;
import app.util.SubscriptionManager;
import in.lanbemex.android.firebase.FirestoreManager;
import in.lanbemex.android.in_app_billing.StoreInTests;
import in.lanbemex.android.job_dispatcher.SyncDocumentJobService;
import in.lanbemex.android.job_dispatcher.SyncJobService;
import in.lanbemex.android.rest.server.LanbeMexServerStandIn;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import lanbemex.standin.GoogleAccounts;

/**
 * The start of the program and onboarding: each job runs from where the app starts it,
 * on a fresh install made by the real application start, and is read back from Realm, the
 * preferences, the stand-ins or the screen.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartJobsTest {
    /**
     * One identity runs through every flow: the Google account, the Realm doctor, the server
     * account and the database key source all use EMAIL. PASSWORD is stored as its sha256Hex, both
     * locally and on the server.
     */
    private static final String EMAIL = "asha.rao@clinic.test";
    private static final String PASSWORD = "secret-pass-1";

    private Application app;
    private LanbeMexServerStandIn server;

    @Before
    public void startServer() throws Exception {
        // What a device gives and the JVM does not: activities with a display.
        System.setProperty("robolectric.createActivityContexts", "true");
        app = RuntimeEnvironment.getApplication();
        // A new temp directory per test, so uploaded backups and sent messages do not carry over
        // from one test to the next.
        server = new LanbeMexServerStandIn(Files.createTempDirectory("server").toFile());
        // Listens on the port taken from the address LanbeMexServerStandIn.setting() returns.
        server.start(URI.create(LanbeMexServerStandIn.setting()).getPort());
    }

    @After
    public void stop() {
        // Teardown undoes what a test may have set up: the server, the chosen Google account, a
        // Firebase sign-in and the shared RealmController. The next test therefore starts signed
        // out with no account chosen.
        ServerAccounts.stop(server);
        System.clearProperty(GoogleAccounts.ACCOUNT_SETTING);
        if (FirebaseAuth.getInstance().getCurrentUser() != null) FirebaseAuth.getInstance().signOut();
        RealmController.resetInstance(true);
    }

    // ---- helpers ----

    private SharedPreferences prefs() {
        // The app's preferences file. Tests read and write its keys L, U, welcomePage,
        // googleDriveAuthorized, LSST, CID and documentRestoreRequired directly.
        return app.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Polls for work done on other threads. Each round checks the condition, fails with timed out
     * once 15 seconds have passed, runs whatever is queued on the paused main looper, and sleeps
     * 10 ms so background threads can move on.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // One more idle after the condition holds, so callbacks posted while it became true, such
        // as a dialog shown after a reply, have run before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    private <T extends Activity> T launch(Class<T> screen, Intent intent) {
        // setup drives the activity through create, start, resume and visible; a null intent means
        // a plain launch of the screen class.
        T activity = Robolectric.buildActivity(screen, intent == null ? new Intent(app, screen) : intent).setup().get();
        // The looper is paused, so work posted during setup only runs here.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private Intent nextStarted(Activity activity) {
        // A started activity may be recorded on the application or on the activity that started
        // it, so both queues are checked, application first. Each get removes the intent from its
        // queue, while peek leaves it there.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next != null ? next : shadowOf(activity).getNextStartedActivity();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog is shown", dialog);
        // Cast to the AppCompat AlertDialog, so a dialog of any other type fails the test with a
        // ClassCastException.
        return (AlertDialog) dialog;
    }

    private static String dialogText(AlertDialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        // Gives an empty string when the dialog has no message view, so a comparison fails as a
        // plain mismatch rather than a NullPointerException.
        return message == null ? "" : message.getText().toString();
    }

    /** A doctor as the sign-up leaves one (through RealmController), logged in on this device. */
    private Doctor loggedInDoctor(boolean profileComplete) throws Exception {
        // The password goes in as its sha256Hex, the same form doctorSignUpWithSmsOtp finds stored
        // after a real sign-up.
        Doctor doctor = RealmController.getInstance().createDoctor("Asha Rao", EMAIL, "+919800000001",
                AppUtils.sha256Hex(PASSWORD), AppUtils.sha256Hex("100"), "key", 1001L, "");
        // Leaving this out gives a doctor without degree, registration number or practice type,
        // which is the state incompleteProfileOpensTheProfileInModifyMode starts from.
        if (profileComplete) {
            RealmController.getInstance().saveDoctorProfile(doctor, "Asha Rao", true, "MBBS", "KMC-1",
                    app.getResources().getStringArray(R.array.practice_types)[0], "", "+919800000001",
                    "Mysuru", "Karnataka", "570001", "India");
        }
        // commit rather than apply, so the values are written before AppUtils.loadPreferences
        // runs.
        prefs().edit().putBoolean("L", true).putString("U", EMAIL).putBoolean("googleDriveAuthorized", true)
                .putBoolean("welcomePage", false).commit();
        AppUtils.loadPreferences(app);
        return doctor;
    }

    /** The doctor's Google account signed in on this device, with a Drive token cached. */
    private void driveAuthorized() throws Exception {
        System.setProperty(GoogleAccounts.ACCOUNT_SETTING, EMAIL);
        // The returned intent is not used here. What matters is that a Drive access token is
        // available afterwards, which the next line asserts.
        GoogleAccounts.signInResult(app);
        assertNotNull(GoogleAuthActivity.getGoogleAccessToken(app));
    }

    private String lastOtp() {
        return ServerAccounts.lastOtp(server);
    }

    /** A doctor account on the server, registered the way the app registers one. */
    private long accountOnServer(String email, String mobile) throws Exception {
        // The returned server id names the doctor's backup folder on the server. The mobile number
        // is sent exactly as given, with or without the +91 prefix.
        return ServerAccounts.signUp(server, "Asha Rao", email, mobile, AppUtils.sha256Hex(PASSWORD));
    }

    // ---- app start and background bootstrap ----

    @Test
    public void appStartBootstrap() throws Exception {
        // Robolectric has already created the application before the test body runs, so this test
        // only inspects what that start left behind.
        LanbeMexApplication started = (LanbeMexApplication) app;
        assertSame(app, LanbeMexApplication.getAppContext());
        assertFalse(started.initFailed);
        RealmConfiguration config = Realm.getDefaultConfiguration();
        assertEquals("mDocAssistDB.realm", config.getRealmFileName());
        assertEquals(42, config.getSchemaVersion());
        assertNull("a fresh install has no key yet", config.getEncryptionKey());
        assertTrue("seeded", RealmController.getInstance().getRealm().where(VitalThreshold.class).count() > 0);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel(AppUtils.NotificationChannelType.DEFAULT.channelId));
        WorkManager work = WorkManager.getInstance(app);
        // Each background job is expected as unique work under one of these names, so an empty
        // info list means the start did not schedule that job.
        for (String name : new String[]{"SyncJobService", "SMSReminderJobService", "SyncFirestoreJobService",
                "FixFirestoreJobService", SyncDocumentJobService.TAG}) {
            assertFalse(name, work.getWorkInfosForUniqueWork(name).get().isEmpty());
        }
        java.util.Calendar tomorrow = java.util.Calendar.getInstance();
        tomorrow.add(java.util.Calendar.DATE, 1);
        // The morning job's unique name is MorningJobService, then tomorrow's date from
        // AppUtils.dateToInt, then 0800; the test rebuilds that name the same way.
        String day = AppUtils.dateToInt(tomorrow.getTime()) + "0800";
        assertFalse(work.getWorkInfosForUniqueWork("MorningJobService" + day).get().isEmpty());
        // a fresh install is unpaid: the purchase restore is refused before login
        assertFalse(SubscriptionManager.getInstance().isSubscribed());
    }

    @Test
    public void plainDatabaseIsRewrittenEncryptedOnceTheDoctorIsKnown() throws Exception {
        // Leaves a doctor in the database that the fresh install opened without an encryption key.
        loggedInDoctor(true);
        RealmController.resetInstance(true);

        // Passes once the restarted configuration has a key, the doctor is still readable through
        // it, and no mDocAssistDBTmp.realm file is left in the files directory.
        app.onCreate();   // the next process start, now with the doctor's e-mail as key source

        RealmConfiguration config = Realm.getDefaultConfiguration();
        assertNotNull(config.getEncryptionKey());
        assertEquals(EMAIL, RealmController.getInstance().getDoctor().getEmailAddress());
        assertFalse(((LanbeMexApplication) app).initFailed);
        assertFalse(new File(app.getFilesDir(), "mDocAssistDBTmp.realm").exists());
    }

    // ---- launch routing, invite link, 12-hour backup trigger ----

    @Test
    public void launchRoutingAndInviteLink() throws Exception {
        // The link parameter carries the invite URL. It is encoded so that its own ? and = stay
        // inside a single query value, from which invitedBy DrMehta is read back.
        Intent launch = new Intent(app, SplashActivity.class)
                .setData(Uri.parse("https://lanbemex.page.link/?link=" + Uri.encode("https://lanbemex.example/invite?invitedBy=DrMehta")));
        SplashActivity splash = launch(SplashActivity.class, launch);

        assertEquals("DrMehta", AppUtils.getReferredBy(app));
        // With no doctor and the tour not yet seen, the splash goes to the welcome tour.
        assertEquals(WelcomeActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void incompleteProfileOpensTheProfileInModifyMode() throws Exception {
        loggedInDoctor(false);
        SplashActivity splash = launch(SplashActivity.class, null);
        Intent next = nextStarted(splash);
        assertEquals(DoctorProfileActivity.class.getName(), next.getComponent().getClassName());
        // ModifyMode true opens the profile for editing, as the end of a sign-up does.
        assertTrue(next.getBooleanExtra("ModifyMode", false));
    }

    @Test
    public void backupTriggerIsRefusedOnAnUnpaidInstall() throws Exception {
        // The server account comes first, so its id names the backup folder checked below.
        long serverId = accountOnServer(EMAIL, "9800000001");
        loggedInDoctor(true);
        driveAuthorized();
        SplashActivity splash = launch(SplashActivity.class, null);
        assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        // A fixed sleep instead of waitFor, because the check is that something does not happen:
        // LSST stays 0 and no backup file appears.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // the upload more than 12 h old starts the sync, whose subscription gate stops it
        assertEquals(0L, prefs().getLong("LSST", 0));
        // Where the server keeps a doctor's uploaded database, under the doctor's server id.
        File backup = new File(server.dir(), "backups/" + serverId + "/xfile.lanbemex.realm");
        assertFalse(backup.exists());

        // the same launch once a plan is bought: the trigger's backup reaches the server
        StoreInTests.buy(ReminderTemplates.lookupKeyNine);
        // A second splash launch, now with the plan bought, runs the same trigger again.
        launch(SplashActivity.class, null);
        // LSST turning non-zero marks a finished upload; after that the file must be on the
        // server.
        waitFor(() -> prefs().getLong("LSST", 0) > 0);
        assertTrue(backup.isFile());
    }

    @Test
    public void knownDeviceWithoutLoginGoesToLogin() throws Exception {
        loggedInDoctor(true);
        // Same doctor and device, but with L set to false. The preferences are reloaded so that
        // AppUtils sees the change.
        prefs().edit().putBoolean("L", false).commit();
        AppUtils.loadPreferences(app);
        SplashActivity splash = launch(SplashActivity.class, null);
        // Advances the paused looper's clock by 600 ms, so anything the splash posts with a delay
        // of up to that has run.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    // ---- welcome tour ----

    @Test
    public void welcomeTour() throws Exception {
        SplashActivity splash = launch(SplashActivity.class, null);
        // A fresh install, so the splash starts the welcome tour, which is then launched with that
        // very intent.
        Intent welcomeIntent = nextStarted(splash);
        WelcomeActivity welcome = launch(WelcomeActivity.class, welcomeIntent);
        ViewPager pager = welcome.findViewById(R.id.container);
        assertEquals(8, pager.getAdapter().getCount());
        // on a phone screen the pager holds the page, and the eight dots sit in one row
        View screen = welcome.getWindow().getDecorView();
        ProgramLauncher.layOutOnPhone(screen);
        assertTrue(pager.getHeight() > 960);
        TextView title = pager.findViewById(R.id.textWelcomePageTitle);
        assertTrue(title.isShown() && title.getHeight() > 0 && title.getText().length() > 0);
        android.widget.RadioGroup dots = welcome.findViewById(R.id.radioGroupWelcomePageIndicator);
        assertEquals(dots.getChildAt(0).getTop(), dots.getChildAt(7).getTop());
        assertTrue(dots.getChildAt(7).getLeft() > dots.getChildAt(0).getLeft());

        // Get started records the tour as seen and sends the user back to the splash.
        welcome.findViewById(R.id.buttonWelcomeGetStarted).performClick();

        assertFalse(prefs().getBoolean("welcomePage", true));
        Intent back = nextStarted(welcome);
        assertEquals(SplashActivity.class.getName(), back.getComponent().getClassName());
        // Relaunched with that intent. With the tour seen and nobody logged in, the splash now
        // opens the Google sign-in screen.
        SplashActivity again = launch(SplashActivity.class, back);
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(GoogleAuthActivity.class.getName(), nextStarted(again).getComponent().getClassName());
    }

    // ---- Google sign-in with Drive authorisation and Firebase Auth ----

    @Test
    public void googleSignInWithDriveAndFirebase() throws Exception {
        // Names the Google account that GoogleAccounts returns for the sign-in.
        System.setProperty(GoogleAccounts.ACCOUNT_SETTING, EMAIL);
        GoogleAuthActivity auth = launch(GoogleAuthActivity.class, null);
        // Accepts the terms first; without this, Get started only shows a dialog, as
        // termsMustBeAcceptedFirst checks.
        auth.findViewById(R.id.cardViewTerms).performClick();
        auth.findViewById(R.id.buttonGoogleAuthGetStarted).performClick();
        assertNotNull(shadowOf(auth).getNextStartedActivityForResult().intent);
        shadowOf(app).getNextStartedActivity();   // the account chooser, answered below

        // The result is delivered directly with request code 1 and the GoogleAccounts sign-in
        // data, instead of through the account chooser.
        auth.onActivityResult(1, Activity.RESULT_OK, GoogleAccounts.signInResult(auth));
        // The next screen starts after background work, so the test waits for a start on either
        // queue.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || shadowOf(auth).peekNextStartedActivity() != null);

        Intent next = nextStarted(auth);
        assertEquals(CheckAccountActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(prefs().getBoolean("googleDriveAuthorized", false));
        assertEquals(EMAIL, FirebaseAuth.getInstance().getCurrentUser().getEmail());

        // after the sign-up, the home screen's "account not detected" dialog signs in again
        LoginActivity login = signupScreen(EMAIL);
        fillSignup(login, PASSWORD);
        waitFor(() -> login.doctorKey != 0);
        type(login, R.id.txtSMSVerificationCode, lastOtp());
        login.findViewById(R.id.btnVerifyMobileNumber).performClick();
        waitFor(() -> RealmController.getInstance().getDoctor() != null);
        GoogleAuthActivity again = launch(GoogleAuthActivity.class,
                new Intent(app, GoogleAuthActivity.class).putExtra("activityForResult", true));
        // Drained until empty, so the read after the click sees only the sign-in that the click
        // starts.
        while (shadowOf(again).getNextStartedActivityForResult() != null) { }   // the sign-up's own requests
        again.findViewById(R.id.buttonGoogleAuthGetStarted).performClick();
        assertNotNull("the Google sign-in starts", shadowOf(again).getNextStartedActivityForResult());
        again.onActivityResult(1, Activity.RESULT_OK, GoogleAccounts.signInResult(again));
        waitFor(again::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
    }

    @Test
    public void termsMustBeAcceptedFirst() {
        GoogleAuthActivity auth = launch(GoogleAuthActivity.class, null);
        // Terms not accepted: the click starts no sign-in, and the latest dialog is showing
        // instead.
        auth.findViewById(R.id.buttonGoogleAuthGetStarted).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(auth).getNextStartedActivityForResult());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    // ---- continue without login ----

    @Test
    public void continueWithoutLogin() throws Exception {
        GoogleAuthActivity auth = launch(GoogleAuthActivity.class, null);
        // Skipping the login asks for confirmation, which the positive button gives.
        auth.findViewById(R.id.buttonSkipLogin).performClick();
        ShadowLooper.idleMainLooper();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent check = nextStarted(auth);
        assertEquals(CheckAccountActivity.class.getName(), check.getComponent().getClassName());

        CheckAccountActivity account = launch(CheckAccountActivity.class, check);
        Intent login = nextStarted(account);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("dummy@example.com", login.getStringExtra("key_email_address"));
        assertFalse(login.getBooleanExtra("key_already_registered", true));
        assertFalse(prefs().getBoolean("googleDriveAuthorized", true));
    }

    // ---- account-type check ----

    private Intent signedInUser(String email) {
        System.setProperty(GoogleAccounts.ACCOUNT_SETTING, email);
        // Signs the account into Firebase with an ID token from GoogleAccounts. getResult throws
        // unless the task has already completed, so the sign-in must finish within this call.
        FirebaseAuth.getInstance().signInWithCredential(com.google.firebase.auth.GoogleAuthProvider.getCredential(
                GoogleAccounts.idToken(email), null)).getResult();
        // The user travels as a GDUserInfo extra named user, carrying the same e-mail.
        return new Intent(app, CheckAccountActivity.class).putExtra("user",
                new com.tejpratapsingh.googledriverest.modal.GDUserInfo("", email, "Asha Rao", ""));
    }

    @Test
    public void accountTypeCheck() throws Exception {
        // The account already exists on the server, so the check routes to login with
        // key_already_registered set to true.
        accountOnServer(EMAIL, "9800000001");
        CheckAccountActivity check = launch(CheckAccountActivity.class, signedInUser(EMAIL));
        // The lookup answers asynchronously, so the test pumps the looper until a start is queued.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent login = nextStarted(check);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("key_already_registered", false));
    }

    @Test
    public void unknownAccountChoosesItsType() throws Exception {
        // An e-mail the server does not know, so the account-type chooser becomes visible once the
        // lookup answers.
        CheckAccountActivity check = launch(CheckAccountActivity.class, signedInUser("new.doctor@clinic.test"));
        View chooser = check.findViewById(R.id.layoutChooseAccountType);
        waitFor(() -> chooser.getVisibility() == View.VISIBLE);
        check.findViewById(R.id.cardViewProceedAsDoctor).performClick();
        Intent signup = nextStarted(check);
        assertEquals(LoginActivity.class.getName(), signup.getComponent().getClassName());
        assertFalse(signup.getBooleanExtra("key_already_registered", true));
    }

    // ---- doctor sign-up with SMS OTP ----

    private LoginActivity signupScreen(String email) {
        return launch(LoginActivity.class, new Intent(app, LoginActivity.class)
                .putExtra("key_email_address", email).putExtra("key_name", "Asha Rao")
                .putExtra("key_already_registered", false));
    }

    /**
     * confirm is a separate parameter so passwordsMustMatch can pass a different one. Code +91 and
     * number 9800000001 end up stored as +919800000001, as doctorSignUpWithSmsOtp checks.
     */
    private void fillSignup(LoginActivity login, String confirm) {
        type(login, R.id.txtSignupCountryCode, "+91");
        type(login, R.id.txtSignupDoctorMobileNo, "9800000001");
        type(login, R.id.txtSignupPassword, PASSWORD);
        type(login, R.id.txtSignupConfirmPassword, confirm);
        // The agreement box is checked through the activity's field rather than by a click.
        login.userAgreementCheckBox.setChecked(true);
        login.findViewById(R.id.btnSignup).performClick();
    }

    @Test
    public void doctorSignUpWithSmsOtp() throws Exception {
        LoginActivity login = signupScreen(EMAIL);
        fillSignup(login, PASSWORD);
        // doctorKey turns non-zero once the server has answered the sign-up. The test then reads
        // the last code the server sent.
        waitFor(() -> login.doctorKey != 0);
        type(login, R.id.txtSMSVerificationCode, lastOtp());
        login.findViewById(R.id.btnVerifyMobileNumber).performClick();
        // Verification goes to the server, so the test waits until the next screen is queued.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        Doctor doctor = RealmController.getInstance().getDoctor();
        assertEquals(EMAIL, doctor.getEmailAddress());
        assertEquals("+919800000001", doctor.getMobileNumber());
        assertEquals(AppUtils.sha256Hex(PASSWORD), doctor.getPassword());
        assertEquals(100, AppUtils.pendingCount);
        assertTrue(prefs().getBoolean("L", false));
        assertEquals(EMAIL, prefs().getString("U", ""));
        Intent profile = nextStarted(login);
        assertEquals(DoctorProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.getBooleanExtra("ModifyMode", false));

        // the profile is completed before anything else, then the home screen opens
        DoctorProfileActivity form = launch(DoctorProfileActivity.class, profile);
        type(form, R.id.editTextDoctorDegree, "MBBS");
        type(form, R.id.editTextDoctorRegistrationNumber, "KMC-1");
        ((Spinner) form.findViewById(R.id.spinnerDoctorPracticeType)).setSelection(1);
        type(form, R.id.editTextDoctorCity, "Mysuru");
        form.findViewById(R.id.buttonDoctorProfileSave).performClick();
        assertEquals("MBBS", RealmController.getInstance().getDoctor().getDegree());
        assertEquals(app.getResources().getStringArray(R.array.practice_types)[1],
                RealmController.getInstance().getDoctor().getPracticeType());
        // Saving a complete profile goes straight on to the home screen.
        assertEquals(MainActivity.class.getName(), nextStarted(form).getComponent().getClassName());
    }

    @Test
    public void wrongOtpCreatesNoDoctor() throws Exception {
        LoginActivity login = signupScreen(EMAIL);
        fillSignup(login, PASSWORD);
        waitFor(() -> login.doctorKey != 0);
        // Any code but the one sent: if the server sent 000000 the test types 111111, otherwise
        // 000000.
        String wrong = lastOtp().equals("000000") ? "111111" : "000000";
        type(login, R.id.txtSMSVerificationCode, wrong);
        login.findViewById(R.id.btnVerifyMobileNumber).performClick();
        // The refusal shows up as a toast, and only its exact text ends the wait.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().equals(login.getString(R.string.msg_mobile_number_verification_failed)));
        assertNull(RealmController.getInstance().getDoctor());
    }

    @Test
    public void passwordsMustMatch() {
        LoginActivity login = signupScreen(EMAIL);
        fillSignup(login, "other-pass-2");
        // The mismatch is reported as an error on the confirm field, and the empty message list
        // shows that no SMS request reached the server.
        assertEquals(login.getString(R.string.msg_password_not_matching),
                ((EditText) login.findViewById(R.id.txtSignupConfirmPassword)).getError().toString());
        assertTrue(server.sentMessages().isEmpty());
    }

    // ---- doctor login, including the restore of the cloud database ----

    @Test
    public void doctorLoginRestoresCloudDatabase() throws Exception {
        // the doctor's backup from another device: its database, encrypted with the doctor's key
        long serverId = accountOnServer(EMAIL, "9800000001");
        // Saved so that this device's configuration can be put back after the other device's
        // database is built.
        RealmConfiguration thisDevice = Realm.getDefaultConfiguration();
        // Schema version 42, the same version appStartBootstrap finds in the app's configuration.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().name("other-device.realm").schemaVersion(42).build());
        Realm other = Realm.getDefaultInstance();
        other.beginTransaction();
        // Primary key 1. The server id ties this record to the account made above, and KMC-1 is
        // the value read back after the restore.
        Doctor saved = other.createObject(Doctor.class, 1L);
        saved.setEmailAddress(EMAIL);
        saved.setServerId(String.valueOf(serverId));
        saved.setMedicalRegistrationNumber("KMC-1");
        other.commitTransaction();
        // keySource is set before buildSecretBytes is called and is not changed again before the
        // restored file is opened with buildSecretBytes below.
        AppUtils.keySource = EMAIL;
        File copy = new File(app.getFilesDir(), "upload.realm");
        other.writeEncryptedCopyTo(copy, AppUtils.buildSecretBytes());
        other.close();
        // Uploaded through SyncJobService.uploadDbBackup with the copy's MD5; the call must report
        // success.
        assertTrue(SyncJobService.uploadDbBackup(app, copy, AppUtils.hashFileMd5(copy)));
        Realm.setDefaultConfiguration(thisDevice);
        AppUtils.loadPreferences(app);   // this device: a fresh install

        LoginActivity login = launch(LoginActivity.class, new Intent(app, LoginActivity.class)
                .putExtra("key_email_address", EMAIL).putExtra("key_already_registered", true));
        type(login, R.id.txtPassword, PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> prefs().getBoolean("documentRestoreRequired", false));

        assertTrue(prefs().getBoolean("L", false));
        // Opened under the app's file name with the same key; findFirst reads the doctor that came
        // from the backup.
        Realm restored = Realm.getInstance(new RealmConfiguration.Builder().name("mDocAssistDB.realm")
                .schemaVersion(42).encryptionKey(AppUtils.buildSecretBytes()).build());
        assertEquals("KMC-1", restored.where(Doctor.class).findFirst().getMedicalRegistrationNumber());
        restored.close();
        // The restore ends with a dialog that carries the success message.
        assertEquals(login.getString(R.string.msg_db_restore_success), dialogText(latestDialog()));
    }

    @Test
    public void wrongPasswordIsRefusedLocally() throws Exception {
        loggedInDoctor(true);
        LoginActivity login = launch(LoginActivity.class, null);
        // With the doctor already in Realm, the wrong password is refused, shown in a dialog, and
        // no screen is started.
        type(login, R.id.txtPassword, "not-the-password");
        login.findViewById(R.id.btnLogin).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(login.getString(R.string.msg_incorrect_email_or_password), dialogText(latestDialog()));
        assertNull(shadowOf(app).getNextStartedActivity());

        type(login, R.id.txtPassword, PASSWORD);
        // The correct password then opens the home screen on the same activity.
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    // ---- forgot password ----

    @Test
    public void forgotPassword() throws Exception {
        // In this test the server account's mobile number carries the +91 prefix.
        accountOnServer(EMAIL, "+919800000001");
        loggedInDoctor(true);
        LoginActivity login = launch(LoginActivity.class, null);
        login.findViewById(R.id.btnForgotPassword).performClick();
        type(login, R.id.txtResetPwdCountryCode, "+91");
        type(login, R.id.txtResetPwdMobileNo, "9800000001");
        login.findViewById(R.id.btnSendRequest).performClick();
        // The reset arrives asynchronously; the wait ends when the stored hash is no longer the
        // hash of PASSWORD.
        waitFor(() -> !AppUtils.sha256Hex(PASSWORD).equals(RealmController.getInstance().getDoctor().getPassword()));

        String text = server.sentMessages().get(server.sentMessages().size() - 1).get("text").getAsString();
        // The new password is the text after the last space of the last message sent: a text
        // ending in "is k3Xa9" gives k3Xa9.
        String newPassword = text.substring(text.lastIndexOf(' ') + 1);
        assertEquals(AppUtils.sha256Hex(newPassword), RealmController.getInstance().getDoctor().getPassword());
    }

    // ---- the home screen ----

    @Test
    public void homeScreenBootstrap() throws Exception {
        loggedInDoctor(true);
        MainActivity main = launch(MainActivity.class, null);

        assertEquals("asha.rao@clinic.test", main.displayEmailView.getText().toString());
        assertTrue(main.displayNameView.getText().toString().contains("Asha Rao"));
        assertTrue(main.currentFragment instanceof PatientListFragment);
        assertEquals(1, main.clinicSpinner.getAdapter().getCount());
        assertTrue(((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).isVisible());
        main.clinicSpinner.showDropDown();
        // Item 0 is picked through the listener itself, which must store that clinic's uploadedAt
        // under CID.
        main.clinicSpinner.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals(RealmController.getInstance().getDoctor().getClinics().get(0).getUploadedAt(), prefs().getLong("CID", -1));
    }

    @Test
    public void appUpdateCheck() throws Exception {
        loggedInDoctor(true);
        FirebaseAuth.getInstance().signInWithCredential(com.google.firebase.auth.GoogleAuthProvider.getCredential(
                GoogleAccounts.idToken(EMAIL), null)).getResult();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Ties the doctor's settings to the Firebase uid. A doctorDevice document for that uid
        // with versionCode 125 must then make the home screen offer an update.
        RealmController.getInstance().updateSettingsInfo(RealmController.getInstance().getDoctor(), EMAIL, uid);
        Map<String, Object> device = new HashMap<>();
        device.put("doctorId", uid);
        device.put("versionCode", 125L);
        FirebaseFirestore.getInstance().collection("doctorDevice").document("newer-device").set(device);

        MainActivity main = launch(MainActivity.class, null);
        // Passes once the latest dialog's title is the update-available text.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && main.getString(R.string.text_update_available).equals(titleOf(ShadowDialog.getLatestDialog())));
    }

    private static boolean reviewRequested() {
        // The review request is visible only in the log, so the log messages are searched for
        // requestInAppReview.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg != null && log.msg.contains("requestInAppReview"));
    }

    /** The review is asked of the Play Store, which is not installed here: the request is made and refused. */
    @Test
    public void inAppReviewPrompt() throws Exception {
        loggedInDoctor(true);
        MainActivity main = launch(MainActivity.class, null);
        assertTrue("0 patients is a multiple of 25", reviewRequested());
        assertFalse(main.isFinishing());
    }

    @Test
    public void noReviewBetweenMultiplesOf25() throws Exception {
        loggedInDoctor(true);
        Realm realm = RealmController.getInstance().getRealm();
        realm.beginTransaction();
        // One patient makes the count 1, which is not a multiple of 25, so no request may appear
        // in the log.
        app.clinic3.Patient ravi = realm.createObject(app.clinic3.Patient.class, 1L);
        ravi.setPatientName("Ravi");
        ravi.setMobileNumber("9811111111");
        realm.commitTransaction();
        launch(MainActivity.class, null);
        assertFalse(reviewRequested());
    }

    private static String titleOf(Dialog dialog) {
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? "" : title.getText().toString();
    }

    @Test
    public void logoutExit() throws Exception {
        loggedInDoctor(true);
        MainActivity main = launch(MainActivity.class, null);
        SecurityManager previous = System.getSecurityManager();
        // A one-element array lets the anonymous class write the status; the initial -1 shows that
        // exit was never called.
        int[] exitStatus = {-1};
        // System.exit would end the test JVM, so a temporary SecurityManager records the exit
        // status and throws instead.
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check passes, so only exit is intercepted.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            shadowOf(main).clickMenuItem(R.id.action_logout);
        } catch (SecurityException expected) {
            // System.exit ends the process here
        } finally {
            // Restored in finally, so later code runs under the previous manager even if the click
            // throws something else.
            System.setSecurityManager(previous);
        }
        assertEquals(0, exitStatus[0]);
        assertFalse(prefs().getBoolean("L", true));
        assertTrue(main.isFinishing());
    }

    @Test
    public void guestCannotLogOut() throws Exception {
        loggedInDoctor(true);
        // Marked as a guest after the login, so the logout item must answer with the sign-up
        // dialog and leave L true.
        SubscriptionManager.getInstance().setGuestUser();
        MainActivity main = launch(MainActivity.class, null);
        // The drawer item is handed to the activity's own handler as a RoboMenuItem.
        main.onNavigationItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.nav_logout));
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.text_signup_withEmail_Logout), dialogText(latestDialog()));
        assertTrue(prefs().getBoolean("L", false));
    }
}
