/*
 * Robolectric tests of the chart pages, the dashboard sheet with its patient export and
 * outstanding balance, and the morning and night notification workers. Before each test a doctor
 * is marked logged in through shared preferences, created, and given a profile; helpers then write
 * patients, and visit and invoice pairs, straight into Realm. Tests open MainActivity and drive it
 * through the drawer handler and button clicks, idling the paused main looper after each step.
 * Background work is awaited by polling with short sleeps, and the workers run by calling doWork
 * directly with hand-built parameters. closeRealm resets the RealmController instance after each
 * test.
 */
package in.lanbemex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import app.clinic.ChartPagerFragment;
import app.clinic.ClinicIncomeChartFragment;
import app.clinic.DashboardFragment;
import app.clinic.GroupChartFragment;
import app.clinic3.Invoice;
import app.clinic3.Patient;
import app.clinic3.Specialty;
import app.clinic3.Visit;
import app.clinic3.VisitRecord;
import app.data.RealmController;
import app.util.AppUtils;
import in.lanbemex.android.helper.VerticalViewPager;
import in.lanbemex.android.job_dispatcher.MorningJobService;
import in.lanbemex.android.job_dispatcher.NightJobService;
import io.realm.Realm;

/** Charts, the dashboard sheet and its exports, the daily notifications. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChartJobsTest {
    /**
     * Application context, set before every test.
     */
    private Context app;

    @Before
    public void loggedInDoctor() {
        app = RuntimeEnvironment.getApplication();
        // The user email matches the doctor created below; commit() stores everything before
        // loadPreferences runs.
        app.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("L", true).putString("LIAS", "DOCTOR").putString("U", "dr.charts@clinic.test")
                .putBoolean("welcomePage", false).commit();
        AppUtils.loadPreferences(app);
        app.clinic3.Doctor doctor = RealmController.getInstance().createDoctor("Dr Charts", "dr.charts@clinic.test", "9800000001",
                "hash", AppUtils.sha256Hex("100"), "key", 1001, "");
        try {
            // The first practice type from the app's resource array is used, so the profile always
            // holds a listed value.
            RealmController.getInstance().saveDoctorProfile(doctor, "Dr Charts", true, "MBBS", "KMC-1",
                    app.getResources().getStringArray(R.array.practice_types)[0], "", "9800000001", "Mysuru", "Karnataka", "570001", "India");
        } catch (Exception e) {
            // saveDoctorProfile throws a checked exception; wrapping it lets a failing profile
            // save stop the test without a throws clause on this method.
            throw new IllegalStateException(e);
        }
    }

    @After
    public void closeRealm() {
        // Resets the shared RealmController instance so each test starts with a new one.
        RealmController.resetInstance(true);
    }

    /**
     * Runs main-looper tasks that are due within one second of looper time.
     */
    static void idle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Saves a patient with only a name and a mobile number and returns the saved object.
     */
    static Patient patient(String name, String mobile) throws Exception {
        Patient values = new Patient();
        values.setPatientName(name);
        values.setMobileNumber(mobile);
        return RealmController.getInstance().savePatient(null, values, null);
    }

    /** A visit today and a payment now (charged, paid, balance left) for the patient. */
    static void visitAndPayment(Patient patient, long id, double charged, double paid) {
        // One transaction writes a visit dated today for the current clinic and an invoice made
        // now, both keyed by id; for 500 charged and 300 paid the new balance is 200. Ids must
        // differ between calls in a test, since Realm refuses a second object with the same
        // primary key.
        Realm realm = RealmController.getInstance().getRealm();
        realm.beginTransaction();
        Visit visit = realm.createObject(Visit.class, id);
        visit.setVisitDate(AppUtils.dateToInt(new java.util.Date()));
        visit.setClinicId(AppUtils.customerId);
        // The visit is added to the patient's prescription list and the invoice to the appointment
        // list, as those lists are named.
        patient.getPrescriptionList().add(visit);
        Invoice invoice = realm.createObject(Invoice.class, id);
        invoice.setDateTime(System.currentTimeMillis());
        invoice.setCurrentTotal(charged);
        invoice.setPaidAmount(paid);
        invoice.setNewBalance(charged - paid);
        patient.getAppointmentList().add(invoice);
        realm.commitTransaction();
    }

    /**
     * A random id, no input and no tags; Runnable::run as the executor makes anything handed to it
     * run on the calling thread.
     */
    static WorkerParameters workerParams() {
        return new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
    }

    /**
     * Starts MainActivity through setup() and idles so its posted start-up work has run.
     */
    MainActivity mainActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        idle();
        return activity;
    }

    @Test
    public void chartsFromDrawerShowPatientsPerGroup() throws Exception {
        // Both patients join the group through their getVitals list; Ravi's mobile is "0".
        Specialty diabetes = RealmController.getInstance().createGroup("Diabetes");
        Patient asha = patient("Asha Rao", "9800000002");
        Patient ravi = patient("Ravi Kumar", "0");
        Realm realm = RealmController.getInstance().getRealm();
        realm.beginTransaction();
        asha.getVitals().add(diabetes);
        ravi.getVitals().add(diabetes);
        realm.commitTransaction();

        Fragment charts = chartPages();
        assertTrue(charts instanceof ChartPagerFragment);
        VerticalViewPager pager = charts.getView().findViewById(R.id.chartPager);
        // The chart pager holds three pages.
        assertEquals(3, pager.getAdapter().getCount());
        GroupChartFragment groups = null;
        for (Fragment page : charts.getChildFragmentManager().getFragments()) {
            if (page instanceof GroupChartFragment) groups = (GroupChartFragment) page;
        }
        assertNotNull(groups);
        assertEquals(View.VISIBLE, groups.chartLayout.getVisibility());
        assertEquals(app.getString(R.string.label_group_name) + ": Diabetes", groups.groupNameView.getText().toString());
        assertEquals(app.getString(R.string.label_total_patients) + ": 2", groups.totalPatientsView.getText().toString());
        // the group SMS leaves out the patient without a mobile number, after a warning
        groups.sendSmsButton.performClick();
        idle();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) warning.findViewById(android.R.id.message)).getText().toString().endsWith("- Ravi Kumar"));
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After confirming, only Asha's number remains, each number followed by a semicolon.
        assertEquals("9800000002;", groups.phoneNumbers);
    }

    @Test
    public void clinicIncomeBarsShowCollectionsByDefault() throws Exception {
        visitAndPayment(patient("Asha Rao", "9800000002"), 1, 500, 300);
        // visitAndPayment sets the clinic id only on the visit, so the invoice gets it here.
        Realm realm = RealmController.getInstance().getRealm();
        realm.beginTransaction();
        realm.where(Invoice.class).findFirst().setClinicId(AppUtils.customerId);
        realm.commitTransaction();

        Fragment charts = chartPages();
        ClinicIncomeChartFragment income = null;
        for (Fragment page : charts.getChildFragmentManager().getFragments()) {
            if (page instanceof ClinicIncomeChartFragment) income = (ClinicIncomeChartFragment) page;
        }
        assertNotNull(income);
        // the first page is the clinic income chart, and its tab is titled so
        androidx.viewpager.widget.PagerAdapter pages = ((VerticalViewPager) charts.getView().findViewById(R.id.chartPager)).getAdapter();
        // The first tab is the clinic income page, titled with that fragment's own title.
        assertTrue(((app.adapter.TabPagerAdapter) pages).getItem(0) instanceof ClinicIncomeChartFragment);
        assertEquals(ClinicIncomeChartFragment.getTitle(app), pages.getPageTitle(0));
        // "Collection Only" is on at the start, so the clinic's bar shows the 300 collected, not the 500 charged
        assertTrue(income.collectionOnly);
        // Column 1's first value must be the 300 paid, not the 500 charged.
        assertEquals(300f, income.chartData.getColumns().get(1).getValues().get(0).getValue(), 0.001f);
    }

    /** Opens Charts from the drawer, as the app does, and returns the page holder. */
    private Fragment chartPages() {
        // Selects Charts through the drawer handler and returns whatever fragment then fills
        // flContent.
        MainActivity activity = mainActivity();
        com.google.android.material.navigation.NavigationView drawer = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_charts));
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    @Test
    public void dashboardSheetShowsCountsAndTotals() throws Exception {
        // One patient with one visit charged 500 and paid 300 gives the expected counts and
        // totals.
        Patient asha = patient("Asha Rao", "9800000002");
        visitAndPayment(asha, 1, 500, 300);
        MainActivity activity = mainActivity();
        activity.findViewById(R.id.buttonPatientListDashboard).performClick();
        idle();
        DashboardFragment sheet = (DashboardFragment) activity.getSupportFragmentManager().findFragmentByTag(DashboardFragment.class.getSimpleName());
        View view = sheet.getView();
        assertEquals("1", ((TextView) view.findViewById(R.id.textViewDashboardNewPatients)).getText().toString());
        assertEquals("1", ((TextView) view.findViewById(R.id.textViewDashboardTotalVisits)).getText().toString());
        // endsWith is used because the amounts are shown with text before the number.
        assertTrue(((TextView) view.findViewById(R.id.textViewDashboardReceivedPayments)).getText().toString().endsWith(" 300"));
        assertTrue(((TextView) view.findViewById(R.id.textViewDashboardTotalPayments)).getText().toString().endsWith(" 500"));
    }

    @Test
    public void patientsCsvExportIsSharedByEmail() throws Exception {
        patient("Asha Rao", "9800000002");
        // A comma inside a name would break a CSV row; the export is expected to drop it, so
        // "Ravi, Kumar" appears as Ravi Kumar.
        patient("Ravi, Kumar", "9800000003");
        MainActivity activity = mainActivity();
        activity.findViewById(R.id.buttonPatientListDashboard).performClick();
        idle();
        DashboardFragment sheet = (DashboardFragment) activity.getSupportFragmentManager().findFragmentByTag(DashboardFragment.class.getSimpleName());
        sheet.getView().findViewById(R.id.layoutDashboardExportPatients).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent chooser = null;
        // The export runs in the background; this polls up to 200 times, 20 ms each, for the share
        // chooser to be started.
        for (int i = 0; i < 200 && chooser == null; i++) {
            Thread.sleep(20);
            idle();
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file is looked up in the app's documents folder by the last segment of the
        // stream Uri.
        File exported = new File(new File(app.getFilesDir(), "documents"), stream.getLastPathSegment());
        String csv = new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8);
        assertTrue(csv.startsWith("Sr. No.,Patient Id,Name,"));
        assertTrue(csv.contains(",Asha Rao,"));
        assertTrue(csv.contains(",Ravi Kumar,"));
    }

    @Test
    public void exportStillRunningWhenTheSheetIsClosedWritesItsFileAndSharesNothing() throws Exception {
        patient("Asha Rao", "9800000002");
        MainActivity activity = mainActivity();
        activity.findViewById(R.id.buttonPatientListDashboard).performClick();
        idle();
        DashboardFragment sheet = (DashboardFragment) activity.getSupportFragmentManager().findFragmentByTag(DashboardFragment.class.getSimpleName());
        sheet.getView().findViewById(R.id.layoutDashboardExportPatients).performClick();
        idle();
        // the export waits behind other background work while the doctor closes the sheet
        java.util.concurrent.CountDownLatch gate = new java.util.concurrent.CountDownLatch(1);
        // AsyncTask.execute runs runnables one at a time on the default serial executor, so this
        // task holds back later AsyncTask.execute work until the gate opens.
        android.os.AsyncTask.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The sheet is closed while the export is still waiting.
        sheet.dismiss();
        idle();
        // Clears activities recorded so far, so any share that follows can be told apart.
        shadowOf(activity).clearNextStartedActivities();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        java.util.List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Uncaught exceptions from background threads are collected instead of ending the run; the
        // old handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
            // Queued after the export and released with it, this task counts down only once the
            // earlier queued work has run.
            android.os.AsyncTask.execute(done::countDown);
            gate.countDown();
            assertTrue(done.await(20, TimeUnit.SECONDS));
            // a worker that threw reports it as its thread ends, which may come just after
            Thread.sleep(200);
            idle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(Collections.emptyList(), crashes);
        // The export file has a fixed name and is still written after the sheet is gone.
        File exported = new File(new File(app.getFilesDir(), "documents"), "LanbeMex_ZIP_Patients_Export.csv");
        assertTrue(new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8).contains(",Asha Rao,"));
        // With the sheet closed, no share is started.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void outstandingBalancesAreRebuiltFromLatestPayments() throws Exception {
        visitAndPayment(patient("Asha Rao", "9800000002"), 1, 500, 300);
        // Asha owes 200 of 500, while Ravi has paid his 400 in full.
        visitAndPayment(patient("Ravi Kumar", "9800000003"), 2, 400, 400);
        MainActivity activity = mainActivity();
        activity.findViewById(R.id.buttonPatientListDashboard).performClick();
        idle();
        DashboardFragment sheet = (DashboardFragment) activity.getSupportFragmentManager().findFragmentByTag(DashboardFragment.class.getSimpleName());
        TextView outstanding = sheet.getView().findViewById(R.id.textViewDashboardOutstandingPayments);
        // The balance rebuild runs in the background; this polls up to 200 times, 20 ms each, for
        // its done flag.
        for (int i = 0; i < 200 && !AppUtils.isOutstandingPaymentMigrated(app); i++) {
            Thread.sleep(20);
            idle();
        }
        idle();
        assertTrue(AppUtils.isOutstandingPaymentMigrated(app));
        Realm realm = RealmController.getInstance().getRealm();
        // refresh lets this thread's Realm see the records written by the rebuild.
        realm.refresh();
        // One record and an outstanding total of 200, Asha's 500 less 300, are expected.
        assertEquals(1, realm.where(VisitRecord.class).count());
        assertTrue(outstanding.getText().toString().endsWith(" 200"));
    }

    @Test
    public void morningAndNightNotifications() throws Exception {
        Patient asha = patient("Asha Rao", "9800000002");
        visitAndPayment(asha, 1, 500, 300);
        Realm realm = RealmController.getInstance().getRealm();
        realm.beginTransaction();
        // A follow-up due today is what the morning job reports.
        realm.where(Visit.class).findFirst().setFollowUpDate(AppUtils.dateToInt(new java.util.Date()));
        realm.commitTransaction();

        assertEquals(ListenableWorker.Result.success(), new MorningJobService(app, workerParams()).doWork());
        assertEquals(ListenableWorker.Result.success(), new NightJobService(app, workerParams()).doWork());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each notification is posted under the ordinal of its channel type, which is how it is
        // found here.
        Notification morning = shadowOf(nm).getNotification(AppUtils.NotificationChannelType.FOLLOWUP.ordinal());
        // With one follow-up the singular message is used, with @@@ replaced by 1.
        assertEquals(app.getString(R.string.message_follow_up_today_singular).replace("@@@", "1"),
                shadowOf(morning).getContentText().toString());
        // Tapping the morning notification opens PatientFollowUpActivity.
        assertEquals(PatientFollowUpActivity.class.getName(),
                shadowOf(morning.contentIntent).getSavedIntent().getComponent().getClassName());
        Notification night = shadowOf(nm).getNotification(AppUtils.NotificationChannelType.SUMMARY.ordinal());
        String summary = shadowOf(night).getBigText().toString();
        // The summary counts one patient registered today and shows the 300 paid and the 200
        // balance as doubles.
        assertTrue(summary, summary.contains(app.getString(R.string.message_patients_registered_today).replace("@@@", "1")));
        assertTrue(summary, summary.contains(" 300.0"));
        assertTrue(summary, summary.contains(" 200.0"));
    }

    @Test
    public void channelsMadeAtAppStartShowFollowUpsAndTheSummary() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test creates no channel, so both must already exist; a missing channel would end in
        // NullPointerException.
        for (AppUtils.NotificationChannelType type : new AppUtils.NotificationChannelType[]{
                AppUtils.NotificationChannelType.FOLLOWUP, AppUtils.NotificationChannelType.SUMMARY}) {
            assertNotEquals(type.name(), NotificationManager.IMPORTANCE_NONE, nm.getNotificationChannel(type.channelId).getImportance());
        }
    }

    @Test
    public void loggedOutGetsNoNotification() throws Exception {
        // Overrides the logged-in flag set before the test, so the night job must post no summary.
        app.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).edit().putBoolean("L", false).commit();
        new NightJobService(app, workerParams()).doWork();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(null, shadowOf(nm).getNotification(AppUtils.NotificationChannelType.SUMMARY.ordinal()));
    }
}
