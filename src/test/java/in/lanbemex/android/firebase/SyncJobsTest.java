package in.lanbemex.android.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.work.ListenableWorker;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.clinic2.ReminderTemplates;
import app.clinic3.Clinic;
import app.clinic3.ClinicSettings;
import app.clinic3.Doctor;
import app.clinic3.Patient;
import app.clinic3.ReferralContact;
import app.clinic3.SyncMetadata;
import app.clinic3.SyncState;
import app.data.RealmController;
import app.util.AppUtils;
import app.util.SubscriptionManager;
import in.lanbemex.android.ServerAccounts;
import in.lanbemex.android.in_app_billing.StoreInTests;
import in.lanbemex.android.job_dispatcher.SyncJobService;
import in.lanbemex.android.rest.LanbeMexApiManager;
import in.lanbemex.android.rest.server.LanbeMexServerStandIn;
import in.lanbemex.android.sync_adapter.AuthenticatorService;
import in.lanbemex.android.sync_adapter.SyncAdapterService;
import io.realm.Realm;

/**
 * database backup, real-time listeners, sync-adapter shell, REST client, seed: on the real
 * application (a fresh, unpaid install), a doctor signed up on the server stand-in and saved through
 * RealmController, and data of another device written to the Firestore stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SyncJobsTest {
    private static final String EMAIL = "sync@clinic.test";
    private static final String MOBILE = "9800000021";
    /**
     * Chosen once per class in pickPort and reused by each test's fresh server.
     */
    private static int port;
    private LanbeMexServerStandIn server;
    private Application app;
    private String serverId;
    /**
     * The Firebase uid saved for the doctor; the Firestore documents the tests write name it as
     * doctorId.
     */
    private final String doctorUid = "doctor-uid-sync";
    /**
     * Given to the first clinic in setup; the realtime test writes it as the patient's
     * defaultClinicId.
     */
    private final String clinicFirestoreId = "clinic-sync-1";

    @BeforeClass
    public static void pickPort() {
        port = ServerAccounts.port();
    }

    @Before
    public void signedUpDoctor() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test gets a new server with its own temporary directory, so accounts and backups
        // from earlier tests are not seen.
        server = new LanbeMexServerStandIn(Files.createTempDirectory("server").toFile());
        server.start(port);
        // The password is sent as a SHA-256 hex string, the same value later passed to
        // createDoctor. The returned server id keys the backup path checked below.
        serverId = String.valueOf(ServerAccounts.signUp(server, "Ravi Iyer", EMAIL, MOBILE, AppUtils.sha256Hex("password1")));
        AppUtils.loggedIn = true;
        AppUtils.keySource = EMAIL;
        // serverId is parsed back to a long for the doctor row.
        Doctor doctor = RealmController.getInstance().createDoctor("Ravi Iyer", EMAIL, MOBILE, AppUtils.sha256Hex("password1"),
                "10", "key", Long.parseLong(serverId), null);
        // Stores the email and doctorUid in the settings, linking the local doctor to the uid that
        // the remote documents carry.
        RealmController.getInstance().updateSettingsInfo(doctor, EMAIL, doctorUid);
        Realm realm = RealmController.getInstance().getRealm();
        realm.beginTransaction();
        SyncMetadata clinicMetadata = realm.createObject(SyncMetadata.class);
        clinicMetadata.setFirestoreId(clinicFirestoreId);
        // findFirst relies on createDoctor having made a clinic; without one this line throws
        // NullPointerException.
        realm.where(Clinic.class).findFirst().setAuditInfo(clinicMetadata);
        realm.commitTransaction();
    }

    @After
    public void stopServer() {
        // Listeners are stopped first so none keeps running while the server and the Realm
        // controller are torn down.
        FirestoreListenerManager.getInstance().stopAllListeners();
        ServerAccounts.stop(server);
        RealmController.resetInstance(true);
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of idling plus a 10 ms sleep, about three seconds in all; the assert
        // afterwards fails the test if the condition never held.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The receptionist add-on (multi-device sync), bought through the app's own purchase path. */
    private static void buyReceptionistAddOn() throws Exception {
        // Buys through StoreInTests; the assert confirms that the purchase turned on multi-device
        // sync before the test relies on it.
        StoreInTests.buy(ReminderTemplates.lookupKeyNine);
        assertTrue(SubscriptionManager.getInstance().isSyncEnabled());
    }

    private Patient patientNamed(String name) {
        Realm realm = RealmController.getInstance().getRealm();
        // refresh makes commits from listener threads visible to this thread's Realm.
        realm.refresh();
        return realm.where(Patient.class).equalTo("patientName", name).findFirst();
    }

    // ---- real-time listeners ----

    @Test
    public void realtimeListenerSavesPatientsOfTheOtherDevice() throws Exception {
        buyReceptionistAddOn();
        // lastSync lies 60 000 ms, one minute, before now.
        long lastSync = System.currentTimeMillis() - 60_000;
        Realm realm = RealmController.getInstance().getRealm();
        realm.beginTransaction();
        // The SyncState row with key 1 holds the patient collection's last sync time.
        SyncState patients = realm.createObject(SyncState.class, 1L);
        patients.setCollection(FirestoreManager.FirestoreCollection.PATIENT);
        patients.setLastSyncTime(lastSync);
        realm.commitTransaction();
        Map<String, Object> device = new HashMap<>();
        device.put("doctorId", doctorUid);
        device.put("isActive", true);
        device.put("uploadedAt", System.currentTimeMillis());
        // An active device document for the same doctor, under the id other-device that the
        // patient's updatedBy names.
        FirebaseFirestore.getInstance().collection("doctorDevice").document("other-device").set(device);

        // what a successful sync does, and the system then creating the foreground service
        FirestoreRealtimeService.startSyncService(app);
        // With the looper paused, startSyncService only records the start; the test takes the
        // recorded intent and builds the service itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FirestoreRealtimeService.class.getName(), started.getComponent().getClassName());
        FirestoreRealtimeService service = Robolectric.buildService(FirestoreRealtimeService.class, started).create().get();
        // Idling runs what the service posted to the main thread, so its listeners are in place
        // before the document below is written.
        ShadowLooper.idleMainLooper();

        Map<String, Object> doc = new HashMap<>();
        doc.put("doctorId", doctorUid);
        doc.put("defaultClinicId", clinicFirestoreId);
        doc.put("patientName", "Meera Nair");
        doc.put("firebaseIndexedId", 7L);
        doc.put("createdOn", System.currentTimeMillis());
        doc.put("updatedOn", System.currentTimeMillis());
        doc.put("updatedBy", "other-device");
        doc.put("uploadedAt", Timestamp.now());
        // The document is written after the service has started, so only a live listener can bring
        // it into Realm.
        FirebaseFirestore.getInstance().collection("patient").document("patient-meera").set(doc);

        idleUntil(() -> patientNamed("Meera Nair") != null);
        // The Realm row keeps the Firestore document id.
        assertEquals("patient-meera", patientNamed("Meera Nair").getAuditInfo().getFirestoreId());
        service.onDestroy();
        // onDestroy must leave the listener manager with no listeners.
        assertTrue(FirestoreListenerManager.getInstance().listeners.isEmpty());
    }

    @Test
    public void unpaidInstallStartsNoRealtimeService() {
        FirestoreRealtimeService.startSyncService(app);
        // A null intent means no service start was recorded for an install without a plan.
        assertNull(shadowOf(app).getNextStartedService());
    }

    // ---- sync-adapter shell ----

    @Test
    public void syncAdapterAndCallerIdProvider() throws Exception {
        SyncAdapterService adapterService = Robolectric.buildService(SyncAdapterService.class).create().get();
        // Binding with the framework actions must return a binder for both services.
        assertNotNull(adapterService.onBind(new Intent("android.content.SyncAdapter")));
        AuthenticatorService authenticator = Robolectric.buildService(AuthenticatorService.class).create().get();
        assertNotNull(authenticator.onBind(new Intent("android.accounts.AccountAuthenticator")));

        // a framework sync for an unpaid doctor backs nothing up on the server
        SyncAdapterService.syncAdapter.onPerformSync(new Account("sync", "in.lanbemex.android"), new Bundle(),
                "in.lanbemex.android.provider", null, new SyncResult());
        // The backup path under the server directory stays absent, so nothing was uploaded.
        assertFalse(new File(server.dir(), "backups/" + serverId + "/xfile.lanbemex.realm").exists());

        // the caller-id lookup of the provider finds the patient by mobile number
        Realm realm = RealmController.getInstance().getRealm();
        realm.beginTransaction();
        // Key 5 and mobile number 9811122233 are what the provider URI below searches for.
        Patient patient = realm.createObject(Patient.class, 5L);
        patient.setPatientName("Kiran Das");
        patient.setMobileNumber("9811122233");
        realm.commitTransaction();
        // The last path segment is the mobile number; column 0 of the first row holds the match as
        // JSON text that includes the name.
        try (Cursor cursor = app.getContentResolver().query(
                Uri.parse("content://in.lanbemex.android.provider/patients/search/mobile/9811122233"), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertTrue(cursor.getString(0).contains("\"name\":\"Kiran Das\""));
        }
        // A number that no patient has gives an empty cursor.
        try (Cursor cursor = app.getContentResolver().query(
                Uri.parse("content://in.lanbemex.android.provider/patients/search/mobile/9000000000"), null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    // ---- encrypted database backup to the server ----

    @Test
    public void backupNowIsRefusedWithoutAnActivePlan() {
        // handleSync still reports success; the refusal shows only in the preferences and the
        // server folder staying untouched.
        assertEquals(ListenableWorker.Result.success(), SyncJobService.handleSync(app, true));
        assertFalse(app.getSharedPreferences("LanbeMexPreferences", 0).contains("LSST"));
        assertFalse(new File(server.dir(), "backups").exists());
    }

    @Test
    public void paidPlanUploadsTheEncryptedBackupToTheServer() throws Exception {
        buyReceptionistAddOn();
        // The live database file, whose MD5 the sync must record.
        File live = new File(app.getFilesDir(), "mDocAssistDB.realm");
        assertEquals(ListenableWorker.Result.success(), SyncJobService.handleSync(app, true));

        // The upload lands under backups/<serverId>/ in the server's directory.
        File uploaded = new File(server.dir(), "backups/" + serverId + "/xfile.lanbemex.realm");
        assertTrue(uploaded.isFile());
        // The local copy of the backup file must be gone after the upload.
        assertFalse(new File(app.getFilesDir(), "xfile.lanbemex.realm").exists());
        android.content.SharedPreferences prefs = app.getSharedPreferences("LanbeMexPreferences", 0);
        assertTrue(prefs.getLong("LSST", 0) > 0);
        assertTrue(prefs.getBoolean("LSS", false));
        // The stored SFH value must equal the MD5 of the live file, hashed here after the run.
        assertEquals(AppUtils.hashFileMd5(live), prefs.getString("SFH", null));
    }

    // ---- REST client ----

    @Test
    public void smsReminderIsScheduledAndDeletedOnTheServer() throws Exception {
        LanbeMexApiManager api = LanbeMexApiManager.getInstance();
        assertTrue(api.isDoctorRegistered(EMAIL));
        // Gives the doctor 10 SMS credits on the server.
        server.addSmsCredits(EMAIL, 10, 30);
        JsonObject reminder = new JsonObject();
        reminder.addProperty("TO", "919811122233");
        reminder.addProperty("MSG", "Your follow-up visit is due tomorrow");
        // DATE is tomorrow, now plus 86 400 000 ms (one day), formatted as eight yyyyMMdd digits
        // and read as a long.
        reminder.addProperty("DATE", Long.parseLong(new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date(System.currentTimeMillis() + 86_400_000L))));
        JsonObject day = new JsonObject();
        day.add("r1", reminder);
        JsonObject month = new JsonObject();
        // Reminders nest as month key m1, then day key r1, then the reminder object.
        month.add("m1", day);

        JsonObject scheduled = api.setSMSReminders(EMAIL, MOBILE, serverId, month);
        // The answer maps reminder key r1 to the server's key, which the delete call below needs.
        String key = scheduled.get("r1").getAsString();
        assertFalse("0".equals(key));
        // Scheduling one reminder spends one credit: 10 becomes 9.
        assertEquals("9", api.getAvailableSMSCredits(EMAIL, MOBILE, serverId).getAsJsonObject("PKG1").get("AVAILABLE_CREDITS").getAsString());

        // Deleting with that key gives the credit back, bringing the count to 10 on the line
        // below.
        JsonObject deleted = api.deleteSMSReminders(EMAIL, MOBILE, serverId, "919811122233", "Iyer Clinic", 20270101, 600, key, false);
        assertTrue(deleted.get("SMS_REMINDER_REMOVED").getAsBoolean());
        assertEquals("10", api.getAvailableSMSCredits(EMAIL, MOBILE, serverId).getAsJsonObject("PKG1").get("AVAILABLE_CREDITS").getAsString());
    }

    // ---- seed ----

    @Test
    public void freshInstallIsSeededWithTheFirstCurrencyAsDefault() {
        Realm realm = RealmController.getInstance().getRealm();
        // The seed must hold a ReferralContact with localId 1, and more than one row in all.
        ReferralContact first = realm.where(ReferralContact.class).equalTo("localId", 1L).findFirst();
        assertNotNull(first);
        assertTrue(realm.where(ReferralContact.class).count() > 1);
        ClinicSettings settings = RealmController.getInstance().getConfig();
        // The settings' doctor name equals the first seeded entry's name.
        assertEquals(first.getName(), settings.findDoctor().getName());
        // getCurrencies returns as many entries as there are seeded ReferralContact rows.
        assertEquals(realm.where(ReferralContact.class).count(), RealmController.getInstance().getCurrencies().size());
    }
}
