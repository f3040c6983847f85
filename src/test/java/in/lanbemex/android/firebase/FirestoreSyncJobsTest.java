/*
 * Exercises the Firestore sync jobs under Robolectric, with a fresh Realm file for each test and
 * the in-process Firestore, Auth and Messaging instances. Helpers seed a doctor, a clinic and
 * patients in Realm or as remote Firestore documents. A job then runs on its own thread through
 * inBackground while the main looper is idled, and the assertions read the outcome back from Realm
 * after a refresh and from Firestore. setUp must run before any helper: it installs the default
 * Realm configuration, resets the controller and the FirestoreManager singleton, and loads the
 * preferences the jobs read.
 */
package in.lanbemex.android.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import app.clinic3.Clinic;
import app.clinic3.Doctor;
import app.clinic3.LevelEntry;
import app.clinic3.Patient;
import app.clinic3.SyncMetadata;
import app.data.RealmController;
import app.util.AppUtils;
import app.util.SubscriptionManager;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import static org.robolectric.Shadows.shadowOf;

/**
 * One test per sync job: each starts where the program starts it,
 * on data made for it, and reads the result back from Realm and from the Firestore stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FirestoreSyncJobsTest {

    private Context context;
    private RealmConfiguration config;
    private Realm realm;
    private String doctorUid;
    private String clinicId;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // A name built from System.nanoTime gives each test its own database file, so no rows leak
        // between tests. It is made the default so that Realm.getDefaultInstance on worker threads
        // opens this same file.
        config = new RealmConfiguration.Builder().name("sync-" + System.nanoTime() + ".realm").build();
        Realm.setDefaultConfiguration(config);
        // Resetting makes RealmController reopen on the configuration just installed instead of
        // keeping a Realm from an earlier test.
        RealmController.resetInstance(true);
        realm = RealmController.getInstance().getRealm();
        // Rows made by metadata carry this id as their localId, which differs from the
        // "other-device" value that remotePatient writes as updatedBy.
        AppUtils.deviceId = "this-device";
        // Clearing the singleton makes the next getInstance build a FirestoreManager for this
        // test's state.
        FirestoreManager.instance = null;
        doctorUid = "doctor-" + UUID.randomUUID();
        clinicId = "clinic-" + UUID.randomUUID();
        // commit writes synchronously, so loadPreferences on the next line already sees these
        // values.
        context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("L", true).putBoolean("googleDriveAuthorized", true).putString("LIAS", "DOCTOR").commit();
        AppUtils.loadPreferences(context);
    }

    @After
    public void tearDown() {
        // A failure inside a helper's transaction would leave it open; cancelling it first lets
        // the controller reset and the file be deleted.
        if (realm.isInTransaction()) realm.cancelTransaction();
        RealmController.resetInstance(true);
        // Realm.deleteRealm refuses to delete a file that still has open instances, which is why
        // the controller is reset just before.
        Realm.deleteRealm(config);
        // Signing out lets the next test start without a Firebase user, which the unpaid and topic
        // tests depend on.
        FirebaseAuth.getInstance().signOut();
    }

    // ---- data made for the tests ----

    private SyncMetadata metadata(String firestoreId, boolean pending) {
        // createObject needs an open transaction, so every caller begins one first. The pending
        // argument is stored through setSynced, and the upload test expects isSynced to read false
        // once the patient has been uploaded.
        SyncMetadata m = realm.createObject(SyncMetadata.class);
        m.setFirestoreId(firestoreId);
        m.setLocalId(AppUtils.deviceId);
        m.setSynced(pending);
        return m;
    }

    /** The doctor and one clinic, both already known to Firestore. */
    private Doctor doctorAndClinic() {
        realm.beginTransaction();
        // Both rows use primary key 1, so a second call in the same test would break Realm's
        // primary key constraint. The doctor's Firestore id is its Firebase uid and the clinic's
        // is clinicId, the same values that remotePatient writes.
        Doctor doctor = realm.createObject(Doctor.class, 1L);
        doctor.setFirebaseUId(doctorUid);
        doctor.setMetadata(metadata(doctorUid, false));
        Clinic clinic = realm.createObject(Clinic.class, 1L);
        clinic.setAuditInfo(metadata(clinicId, false));
        realm.commitTransaction();
        return doctor;
    }

    /**
     * doctorAndClinic must have run first, or the patient gets a null clinic. A null firestoreId
     * marks a patient never uploaded, and indexedId is the number the missing-patient repair
     * compares.
     */
    private Patient localPatient(long id, String name, String firestoreId, long indexedId, boolean pending) {
        realm.beginTransaction();
        Patient p = realm.createObject(Patient.class, id);
        p.setClinic(realm.where(Clinic.class).findFirst());
        p.setPatientName(name);
        p.setFirebaseIndexedId(indexedId);
        p.setSyncMetadata(metadata(firestoreId, pending));
        realm.commitTransaction();
        return p;
    }

    /** A patient written to Firestore by another device of the same doctor. */
    private String remotePatient(String name, long indexedId, Map<String, Object> extra) throws Exception {
        // Carries the same doctorId and defaultClinicId values that uploadPatient is checked to
        // write, so remote and local patients belong to one doctor and clinic.
        Map<String, Object> doc = new HashMap<>();
        doc.put("doctorId", doctorUid);
        doc.put("defaultClinicId", clinicId);
        doc.put("patientName", name);
        doc.put("firebaseIndexedId", indexedId);
        // createdOn is derived from the index: indexedId 2 gives 1002, so sorting by either field
        // gives the same order.
        doc.put("createdOn", 1000L + indexedId);
        doc.put("updatedOn", System.currentTimeMillis());
        doc.put("updatedBy", "other-device");
        doc.put("uploadedAt", Timestamp.now());
        // extra is merged last, so it can add fields and can also override any base field set
        // above.
        doc.putAll(extra);
        String id = "patient-" + UUID.randomUUID();
        // The write is not awaited; later reads rely on the local Firestore instance serving it.
        FirebaseFirestore.getInstance().collection("patient").document(id).set(doc);
        return id;
    }

    private Patient realmPatientNamed(String name) {
        // refresh pulls in commits that worker threads made since this thread's Realm last
        // advanced; without it the query could miss rows a job just wrote. Returns null when no
        // patient has that name.
        realm.refresh();
        return realm.where(Patient.class).equalTo("patientName", name).findFirst();
    }

    /** Runs a job off the main thread, as WorkManager and the sync threads do, and returns its result. */
    private static <T> T inBackground(Callable<T> job) throws Exception {
        // The loop idles the main looper every 5 ms while the job runs, so main-thread callbacks
        // the job waits on can fire. One more idle after completion flushes anything posted at the
        // end, and task.get rethrows a job failure wrapped in ExecutionException.
        FutureTask<T> task = new FutureTask<>(job);
        new Thread(task).start();
        while (!task.isDone()) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        ShadowLooper.idleMainLooper();
        return task.get();
    }

    private static DocumentSnapshot firestoreDoc(String collection, String id) {
        // getResult is read at once, without awaiting, so this assumes the get task has already
        // completed; an incomplete task throws IllegalStateException.
        return FirebaseFirestore.getInstance().collection(collection).document(id).get().getResult();
    }

    private static WorkerParameters workerParams() {
        // Passes a fresh work id, empty input data, no tags, run attempt 0 and Runnable::run as
        // the executor, so anything the worker hands to its executor runs inline on the calling
        // thread.
        return new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
    }

    private static String googleIdToken(String sub, String email) {
        // Builds a JWT-shaped token: URL-safe Base64 of a header with alg none, a dot, the encoded
        // payload, a dot and a literal signature part. sub and email go in unescaped, so they must
        // not contain quotes; for example, sub g-1 gives a payload starting {"sub":"g-1".
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String payload = "{\"sub\":\"" + sub + "\",\"email\":\"" + email + "\",\"name\":\"Dr Test\"}";
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".sig";
    }

    // ---- Firestore data access ----

    @Test
    public void uploadPatientWritesTheDocumentAndClearsThePendingFlag() throws Exception {
        doctorAndClinic();
        localPatient(1L, "Asha", null, 1L, true);

        String id = inBackground(() -> {
            // The job opens its own Realm on the background thread, because Realm instances are
            // tied to the thread that opened them, and closes it before the task ends.
            try (Realm worker = Realm.getDefaultInstance()) {
                return FirestoreManager.getInstance().uploadPatient(worker, worker.where(Doctor.class).findFirst(),
                        worker.where(Patient.class).findFirst());
            }
        });

        DocumentSnapshot doc = firestoreDoc("patient", id);
        assertEquals("Asha", doc.getString("patientName"));
        assertEquals(doctorUid, doc.getString("doctorId"));
        assertEquals(clinicId, doc.getString("defaultClinicId"));
        // The local row must now carry the document id that uploadPatient returned.
        assertEquals(id, realmPatientNamed("Asha").getAuditInfo().getFirestoreId());
        assertFalse(realmPatientNamed("Asha").getAuditInfo().isSynced());
    }

    // ---- two-way sync ----

    @Test
    public void syncNowDownloadsRemotePatientsAndUploadsLocalOnes() throws Exception {
        // Activating the plan lets syncNow get past the check that stops the unpaid test below
        // with "Firestore Disabled.".
        SubscriptionManager.getInstance().setDprPlanActive();
        FirebaseAuth.getInstance().signInWithCredential(
                GoogleAuthProvider.getCredential(googleIdToken("g-1", "dr@example.org"), null)).getResult();
        doctorAndClinic();
        // This patient has no Firestore id yet and is flagged, so the run must upload it;
        // indexedId 0 keeps it apart from the remote patient's 2.
        localPatient(1L, "Local Patient", null, 0L, true);
        Map<String, Object> remote = new HashMap<>();
        remote.put("address", "12 Lake Road");
        remote.put("customOPDId", "OPD-7");
        // address and customOPDId travel as extra fields and are read back through getAddress and
        // getCustomOpdId, which checks that they survive the download.
        remotePatient("Remote Patient", 2L, remote);
        // the other device of the same doctor, whose changes this device downloads
        Map<String, Object> device = new HashMap<>();
        device.put("doctorId", doctorUid);
        device.put("isActive", true);
        device.put("uploadedAt", System.currentTimeMillis());
        // The document id other-device matches the updatedBy value on remotePatient's documents.
        FirebaseFirestore.getInstance().collection("doctorDevice").document("other-device").set(device);

        inBackground(() -> SyncFirestoreJobService.syncNow(context));

        assertEquals("12 Lake Road", realmPatientNamed("Remote Patient").getAddress());
        assertEquals("OPD-7", realmPatientNamed("Remote Patient").getCustomOpdId());
        String uploadedId = realmPatientNamed("Local Patient").getAuditInfo().getFirestoreId();
        assertNotNull(uploadedId);
        DocumentSnapshot uploaded = firestoreDoc("patient", uploadedId);
        assertEquals("Local Patient", uploaded.getString("patientName"));
        // statusLog is static and holds the latest event, so FINISHED here means this run reached
        // its end.
        assertEquals(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.FINISHED,
                SyncFirestoreJobService.SyncRunner.statusLog.getValue().status);
    }

    @Test
    public void syncWithoutAPlanWithFirestoreStopsBeforeUploading() throws Exception {
        // No plan is activated here, unlike the test above, so the run stops before any upload.
        FirebaseAuth.getInstance().signInWithCredential(
                GoogleAuthProvider.getCredential(googleIdToken("g-3", "dr3@example.org"), null)).getResult();
        doctorAndClinic();
        localPatient(1L, "Unpaid Local", null, 0L, true);

        inBackground(() -> SyncFirestoreJobService.syncNow(context));

        assertEquals("Firestore Disabled.", SyncFirestoreJobService.SyncRunner.statusLog.getValue().getMessage());
        // A null id shows that the flagged patient was never uploaded.
        assertEquals(null, realmPatientNamed("Unpaid Local").getAuditInfo().getFirestoreId());
    }

    // ---- missing-patient repair ----

    @Test
    public void fixJobPullsThePatientMissingBetweenIndexedIds() throws Exception {
        SubscriptionManager.getInstance().setDprPlanActive();
        doctorAndClinic();
        // Indexed ids 1 and 3 exist locally while 2 exists only in Firestore, so the fix job has
        // to notice this gap and fill it.
        localPatient(1L, "First", "p-1", 1L, false);
        localPatient(2L, "Third", "p-3", 3L, false);
        remotePatient("Second", 2L, new HashMap<>());

        // Calling doWork directly runs the worker as WorkManager would, without scheduling it.
        ListenableWorker.Result result = inBackground(() -> new FixFirestoreJobService(context, workerParams()).doWork());

        assertEquals(ListenableWorker.Result.success(), result);
        Patient second = realmPatientNamed("Second");
        assertNotNull(second);
        assertEquals(2L, second.getFirebaseIndexedId());
    }

    // ---- allergy rebuild ----

    @Test
    public void fixAllergiesRebuildsRealmAllergiesFromFirestore() throws Exception {
        SubscriptionManager.getInstance().setDprPlanActive();
        doctorAndClinic();
        Map<String, Object> extra = new HashMap<>();
        extra.put("patientAllergies", Arrays.asList("Dust", "Penicillin"));
        // The returned document id is given to the local patient below, so the Realm row and the
        // remote document refer to the same patient.
        String id = remotePatient("Allergic", 1L, extra);
        localPatient(1L, "Allergic", id, 1L, false);

        inBackground(() -> new FixAllergiesJobService(context, workerParams()).doWork());

        Patient patient = realmPatientNamed("Allergic");
        // Two entries, one for each string in the remote list.
        assertEquals(2, patient.getAllergies().size());
        assertTrue(patient.getAllergies().where().equalTo("text", "Penicillin").count() == 1);
        // The job must also record its completion under this preference key.
        assertTrue(context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE)
                .getBoolean("allergyFixCompleted", false));
    }

    // ---- push message handed to the messaging service ----

    @Test
    public void defaultTopicMessageIsShownAsNotification() {
        // create() runs the service's onCreate before any message is delivered, as the system
        // would.
        LanbeMexFirebaseMessagingService service = Robolectric.buildService(LanbeMexFirebaseMessagingService.class).create().get();

        // Only the data map is set (topic DEFAULT, title and message), with no notification
        // payload.
        service.onMessageReceived(new RemoteMessage.Builder("topic-sender")
                .addData("topic", "DEFAULT").addData("title", "Clinic closed").addData("message", "Closed on Friday").build());

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        java.util.List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Clinic closed", shadowOf(shown.get(0)).getContentTitle().toString());
    }

    // ---- topic subscriptions ----

    @Test
    public void unpaidDoctorGetsTheUnpaidInAppTopicAndItsUserTopic() throws Exception {
        // This runs before any sign-in, so the in-app topics are chosen for an unpaid doctor.
        inBackground(() -> {
            NotificationTopics.subscribeToInAppTopics();
            return null;
        });
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("IN_APP_UNPAID"));
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("IN_APP_PREMIUM"));
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("IN_APP_RECEPTION"));

        // The signed-in uid names the user topic: for uid u1 the PAYMENT topic is u1-PAYMENT.
        String uid = FirebaseAuth.getInstance().signInWithCredential(
                GoogleAuthProvider.getCredential(googleIdToken("g-2", "dr2@example.org"), null)).getResult().getUser().getUid();
        NotificationTopics.subscribeUserTopic(NotificationTopics.TopicType.PAYMENT);
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains(uid + "-PAYMENT"));
    }
}
