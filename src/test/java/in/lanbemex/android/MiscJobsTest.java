/*
 * Robolectric tests that drive the tester console, the billing screen's support buttons, the
 * drawer's web pages and app sharing through real activities, with the main looper paused so
 * posted work runs only when a test idles it. setUp gives each test a fresh database through
 * RealmController.resetInstance, starts the server and loads the stored preferences into AppUtils.
 * Each test then signs up a doctor with signUp, where the email decides whether the tester console
 * opens, and builds screens with Robolectric.buildActivity. Results are read from the intents the
 * shadows record. tearDown resets the controller again and stops the server, so no database or
 * server outlives its test.
 */
package in.lanbemex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import app.clinic2.ReminderTemplates;
import app.clinic3.Doctor;
import app.data.RealmController;
import app.util.AppUtils;
import app.util.SubscriptionManager;
import in.lanbemex.android.in_app_billing.InAppBillingActivity2;
import in.lanbemex.android.in_app_billing.StoreInTests;
import in.lanbemex.android.rest.server.LanbeMexServerStandIn;

/**
 * The miscellaneous jobs: the tester console behind its e-mail list, the support
 * links and sharing the app, each started where the program starts it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MiscJobsTest {

    /**
     * The current test's Application, used as the context for intents, string lookups and the
     * shadow's record of started activities.
     */
    private Application app;
    /**
     * Kept so tearDown can stop the server that setUp started.
     */
    private LanbeMexServerStandIn server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a new Application per test: let the controller open this test's database
        RealmController.resetInstance(true);
        // Started anew for each test; the tester console's config text is later expected to
        // contain LanbeMexServerStandIn.setting().
        server = LanbeMexServerStandIn.startFromSetting();
        // commit writes the values before loadPreferences reads them on the next line; the keys
        // are used as they stand.
        app.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("L", true).putBoolean("welcomePage", false).putString("LIAS", "DOCTOR").commit();
        // AppUtils works from values it loaded here, so this must follow the commit for the
        // screens to see the new preferences.
        AppUtils.loadPreferences(app);
    }

    @After
    public void tearDown() {
        // Reset again so the next test's new Application does not reuse this test's database.
        RealmController.resetInstance(true);
        server.stop();
    }

    /**
     * Creates the doctor through createDoctor, then sets the country in a separate transaction
     * because a Realm object can be changed only inside a write transaction; India is the country
     * under which the billing screen shows the call button.
     */
    private void signUp(String email) {
        Doctor doctor = RealmController.getInstance().createDoctor("Asha Rao", email, "9000000001",
                "hash", AppUtils.sha256Hex("5"), "", 17L, null);
        RealmController.getInstance().getRealm().executeTransaction(r -> doctor.setCountry("India"));
    }

    /**
     * setup() runs the screen through create, start and resume, and idling two seconds of looper
     * time lets the work it posted finish before a test reads its views.
     */
    private InAppBillingActivity2 billingScreen() {
        InAppBillingActivity2 screen = Robolectric.buildActivity(InAppBillingActivity2.class,
                new Intent(app, InAppBillingActivity2.class)).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return screen;
    }

    @Test
    public void testerConsoleFromTheBillingScreensTesterPanel() throws Exception {
        // The first address in TesterActivity.TESTER_EMAILS makes this a tester account, which is
        // what shows the billing screen's tester panel.
        signUp(TesterActivity.TESTER_EMAILS[0]);
        InAppBillingActivity2 billing = billingScreen();
        assertEquals(View.VISIBLE, billing.findViewById(R.id.layoutTesterFeatures).getVisibility());

        billing.findViewById(R.id.buttonOpenTesterActivity).performClick();
        // Robolectric only records the start, so the console is built from that same intent to
        // check the real launch path.
        Intent intent = shadowOf(billing).getNextStartedActivity();
        assertEquals(TesterActivity.class.getName(), intent.getComponent().getClassName());
        TesterActivity tester = Robolectric.buildActivity(TesterActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertFalse(tester.isFinishing());
        // its sync buttons show with their words on a phone screen; forcing the database sync logs its state
        View decor = tester.getWindow().getDecorView();
        // Measuring and laying out the window gives the button a real height and bottom; without
        // it both stay 0 and the size check below would fail.
        ProgramLauncher.layOutOnPhone(decor);
        android.widget.Button force = tester.findViewById(R.id.buttonForceDBSync);
        assertEquals("Force DB Sync", force.getText().toString());
        assertTrue(force.getHeight() > 0 && force.getBottom() < 1920);
        // Buys the ledger plan before the click so the sync has a paid plan to run on.
        StoreInTests.buy(ReminderTemplates.ledgerKey); // the backup runs on a paid plan
        force.performClick();
        TextView realmStatus = tester.findViewById(R.id.textViewRealmSyncStatus);
        // Waits at most 100 rounds of 50 ms, about five seconds: the sleep lets background work go
        // on, and each idle delivers whatever it posted to the main thread.
        for (int i = 0; i < 100 && !realmStatus.getText().toString().contains("State: "); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(realmStatus.getText().toString().contains("State: "));
        String config = ((TextView) tester.findViewById(R.id.textViewFirebaseConfig)).getText().toString();
        assertTrue(config.contains(LanbeMexServerStandIn.setting()));
    }

    @Test
    public void testerConsoleRefusesOtherAccounts() {
        // An address outside the tester list.
        signUp("dr.asha@clinic.example");
        TesterActivity tester = Robolectric.buildActivity(TesterActivity.class, new Intent(app, TesterActivity.class)).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The console finishes itself during setup and shows a toast instead of opening.
        assertTrue(tester.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You are Not TESTER"));
        // The same account sees no tester panel on the billing screen and has no subscription.
        assertEquals(View.GONE, billingScreen().findViewById(R.id.layoutTesterFeatures).getVisibility());
        assertFalse(SubscriptionManager.getInstance().isSubscribed());
    }

    @Test
    public void supportLinksOnTheBillingScreen() {
        signUp("dr.asha@clinic.example");
        InAppBillingActivity2 billing = billingScreen();
        // an Indian clinic account also gets the call button
        assertEquals(View.VISIBLE, billing.findViewById(R.id.buttonInAppCallSupport).getVisibility());

        billing.findViewById(R.id.buttonInAppEmailSupport).performClick();
        // The email button starts a chooser, so the email intent itself is read from the chooser's
        // EXTRA_INTENT; the pattern checks only that the recipient is shaped like an address.
        Intent chooser = shadowOf(billing).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertTrue(email.getData().getSchemeSpecificPart().matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+"));
        assertEquals(app.getString(R.string.text_payment_support_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));

        billing.findViewById(R.id.buttonInAppWhatsAppSupport).performClick();
        Intent whatsApp = shadowOf(billing).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, whatsApp.getAction());
        assertEquals("wa.me", whatsApp.getData().getHost());

        // the drawer's tutorials and user guide, and the patient list's tutorial hint, open web pages
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Drops the intents MainActivity started during setup, so the next three pops are the
        // pages opened by the three actions below, in that order.
        shadowOf(app).clearNextStartedActivities();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_tutorials));
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_guides));
        main.findViewById(R.id.layoutYoutubeTutorialHint).performClick();
        for (int i = 0; i < 3; i++) {
            android.net.Uri page = shadowOf(app).getNextStartedActivity().getData();
            assertEquals("https", page.getScheme());
            assertEquals("lanbemex.in", page.getHost());
        }
    }

    @Test
    public void guestSharesTheAppFromTheDrawer() {
        signUp("guest.4711@example.com");
        // Only create() runs, which is enough for the drawer menu to exist; the account must count
        // as a guest for this path.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).create().get();
        assertTrue(SubscriptionManager.getInstance().isGuestUser());

        NavigationView drawer = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_share));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must end with the app's store link built from this test's package name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" https://play.google.com/store/apps/details?id=" + app.getPackageName()));
    }
}
