/*
 * Builds a tester-only diagnostic screen that shows build, device, account and sync details. It
 * also offers buttons to force syncs, sign out, export the Realm file and fake receptionist or
 * premium subscription state. onCreate checks the doctor's email against TESTER_EMAILS and then
 * either finishes at once or runs a fixed series of show and bind methods that fill text views and
 * attach click listeners. Sync status sources are observed in onResume and detached in onPause,
 * and each update appends a line to its text view. Firestore actions run as chained Tasks whose
 * continuations append progress to a result TextView, while several buttons lead only to
 * toast-only handlers or to a Task that is already failed.
 */
package in.lanbemex.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import tracker.CacheTracker;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.Source;
import com.google.firebase.installations.FirebaseInstallations;

import app.clinic2.ReminderTemplates;

import app.data.RealmController;

import in.lanbemex.android.firebase.FirestoreManager;
import in.lanbemex.android.firebase.FirestoreManager.FirestoreCollection;
import in.lanbemex.android.firebase.FirestoreRealtimeService;
import in.lanbemex.android.firebase.FixFirestoreJobService;
import in.lanbemex.android.firebase.NotificationTopics;
import in.lanbemex.android.firebase.SyncFirestoreJobService;
import in.lanbemex.android.helper.LanbeMexException;
import in.lanbemex.android.job_dispatcher.SyncDocumentJobService;
import in.lanbemex.android.job_dispatcher.SyncJobService;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executor;

import app.clinic3.Doctor;
import app.clinic3.Receipt;

import app.util.AppUtils;
import app.util.SubscriptionManager;

public class TesterActivity extends AppCompatActivity {

    /**
     * isTesterEmail consults only this array, comparing without regard to letter case, so any
     * account that should open the screen needs an entry here.
     */
    public static final String[] TESTER_EMAILS = new String[]{
            "tester01@mail.example",
            "tester02@company.example",
            "tester03@mail.example",
            "tester04@company.example",
            "tester05@company.example",
            "tester06@company.example",
            "tester07@mail.example",
            "tester08@company.example",
            "tester09@mail.example",
    };

    /**
     * Everything after the tester check depends on the doctor record and on the views inflated
     * from activity_tester, so setContentView has to run before any findViewById below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tester);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar bar = getSupportActionBar();
        // Enabling home-as-up makes the toolbar arrow arrive in onOptionsItemSelected as
        // android.R.id.home, where it closes the screen.
        bar.setDisplayHomeAsUpEnabled(true);


        // The doctor is read once here and handed to several binders below, so they all work on
        // this same object. The email must be non-null, because isTesterEmail calls
        // equalsIgnoreCase on it.
        Doctor doctor = RealmController.getInstance().getDoctor();
        String email = doctor.getEmailAddress();

        if (!isTesterEmail(email)) {


            Toast.makeText(this, String.format(Locale.getDefault(),
                    "You are Not TESTER %s", AppUtils.codePointToString(0x1F630)), Toast.LENGTH_SHORT).show();
            // Finishing here skips every setup call in the else branch, so a non-tester never
            // starts any query, purchase lookup or listener from this screen.
            finish();
        } else {

            Realm realm = RealmController.getInstance().getRealm();
            // Text-only panels are filled before the button binders run. loadRewardSection can
            // return early without binding its own buttons, but bindDeleteButtons still runs after
            // it either way.
            showBuildInfo(doctor);
            showStatsLog(realm);
            bindTokenButtons();
            showAccountStatus();
            bindPurchaseButtons(doctor);
            bindExportButtons(realm, doctor);
            bindSyncButtons();
            loadRewardSection();
            bindDeleteButtons();
        }


    }

    /**
     * Performs a linear scan that returns true on the first case-insensitive match, so an address
     * that differs from an entry only in letter case still passes. A false result needs a full
     * pass over all entries.
     */
    public static boolean isTesterEmail(String email) {
        for (String mail :TESTER_EMAILS ) {
            if (email.equalsIgnoreCase(mail)){
                return true;
            }

        }
        return false;
    }

    /**
     * Each button passes the application context rather than the activity to its job class, so the
     * started work does not hold a reference to this screen.
     */
    private void bindSyncButtons() {
        findViewById(R.id.buttonForceDBSync).setOnClickListener(this::forceDbSync);
        findViewById(R.id.buttonForceDocumentSync).setOnClickListener(this::forceDocumentSync);
        findViewById(R.id.buttonForceFirestoreSync).setOnClickListener(this::forceFirestoreSync);
        findViewById(R.id.buttonForceFirestoreFix).setOnClickListener(this::forceFirestoreFix);
    }



    public final int syncTimeoutMs = 5000;
    public final int maxRetries = 2;

    private void forceDbSync(View view) {
        SyncJobService.runSyncAsync(getApplicationContext(), true);

    }

    private void forceDocumentSync(View view) {
        SyncDocumentJobService.startDocumentSync(getApplicationContext());
    }

    private void forceFirestoreSync(View view) {
        SyncFirestoreJobService.runSyncAsync(getApplicationContext());
    }

    private void forceFirestoreFix(View view) {
        FixFirestoreJobService.runFixAsync(getApplicationContext());
    }

    /**
     * The home arrow closes the screen. The event is still passed to super, and super's return
     * value is returned for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Removes the observers that onResume registered with this activity as owner. onResume creates
     * fresh lambdas each time, so without this removal a pause and resume cycle could leave two
     * observers appending every status twice.
     */
    @Override
    public void onPause() {
        super.onPause();
        SyncJobService.statusEvents.removeObservers(this);
        SyncDocumentJobService.status.removeObservers(this);
        SyncFirestoreJobService.SyncRunner.statusLog.removeObservers(this);
        FixFirestoreJobService.logs.removeObservers(this);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onResume() {
        // Each status view grows by one block per event. Tapping a view sets its height to wrap
        // content, so the whole accumulated log becomes visible.
        super.onResume();

        TextView viewRealm = findViewById(R.id.textViewRealmSyncStatus);
        viewRealm.setOnClickListener(v -> TesterActivity.wrapRealmStatusHeight(v));
        // Registration happens on every resume and is undone in onPause; showDbSyncState appends
        // to whatever the view already holds.
        SyncJobService.statusEvents.observe(this, status -> showDbSyncState(viewRealm, status));

        TextView viewDoc = findViewById(R.id.textViewDocumentSyncStatus);
        viewDoc.setOnClickListener(v -> TesterActivity.wrapDocumentStatusHeight(v));
        SyncDocumentJobService.status.observe(this, status -> showDocumentSyncState(viewDoc, status));

        TextView viewFirestore = findViewById(R.id.textViewFirestoreSyncStatus);
        viewFirestore.setOnClickListener(v -> TesterActivity.wrapFirestoreStatusHeight(v));
        SyncFirestoreJobService.SyncRunner.statusLog.observe(this, status -> showFirestoreSyncState(viewFirestore, status));

        TextView viewFixReport = findViewById(R.id.textViewFirestoreFixStatus);
        viewFixReport.setOnClickListener(v -> TesterActivity.wrapFixStatusHeight(v));
        FixFirestoreJobService.logs.observe(this, log -> showFixState(viewFixReport, log));
    }


    /**
     * Setting WRAP_CONTENT on the existing LayoutParams has no visible effect until requestLayout
     * runs. This method, the other three wrap methods and wrapRewardHeight all have identical
     * bodies.
     */
    private static void wrapRealmStatusHeight(View v) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        v.requestLayout();
    }

    private static void wrapDocumentStatusHeight(View v) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        v.requestLayout();
    }


    private static void wrapFirestoreStatusHeight(View v) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        v.requestLayout();
    }

    private static void wrapFixStatusHeight(View v) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        v.requestLayout();
    }


    @SuppressLint("DefaultLocale")
    private static void showDbSyncState(TextView view, SyncJobService.SyncStatus status) {
        // Reads back the current text and appends to it, so the view keeps the whole history. For
        // example, empty text plus a status with state S and message M becomes "\nState: S ::
        // Message: M\n".
        view.setText(String.format(Locale.getDefault(), "%s\nState: %s :: Message: %s\n", view.getText().toString(),
                status.getState().name(), status.getMessage()));
    }

    @SuppressLint("DefaultLocale")
    private static void showDocumentSyncState(TextView view, SyncDocumentJobService.SyncStatus status) {
        view.setText(String.format(Locale.getDefault(), "%s\nState: %s :: Message: %s\n", view.getText().toString(),
                status.getState().name(), status.getMessage()));
    }


    @SuppressLint("DefaultLocale")
    private static void showFirestoreSyncState(TextView view, SyncFirestoreJobService.SyncRunner.SyncEvent status) {
        view.setText(String.format(Locale.getDefault(), "%s\nState: %s :: Message: %s\n", view.getText().toString(),
                status.getStatus().name(), status.getMessage()));

        // Only a FINISHED event adds the connection tracker summary as pretty JSON. If
        // toPrettyJson throws, the stack trace is printed and the status line written just above
        // stays without a summary.
        if (status.getStatus().equals(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.FINISHED)) {


            CacheTracker tracker =FirestoreManager.getInstance().getConnectionState();
            try {
                String tStr = tracker.toPrettyJson();
                view.setText(String.format(Locale.getDefault(), "%s\n\nSummary: %s\n", view.getText(), tStr));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @SuppressLint("DefaultLocale")
    private static void showFixState(TextView view, String status) {
        // Fix log entries arrive as plain strings, so each one appends just a Message line without
        // a state.
        view.setText(String.format(Locale.getDefault(), "%s\nMessage: %s\n", view.getText().toString(),status));
    }


    /**
     * The account text is built in two writes. The Google line is set first, then read back and
     * extended with the Firebase line. For example, no Google account and a signed-in Firebase
     * user gives "Google: false\n\nFirebase: true [uid]".
     */
    @SuppressLint("DefaultLocale")
    private void showAccountStatus() {
        TextView accountsTV = findViewById(R.id.textAccountStatus);
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getApplicationContext());
        if (account == null) {
            accountsTV.setText(String.format(Locale.getDefault(), "Google: %b", false));
        } else {
            accountsTV.setText(String.format(Locale.getDefault(), "Google: %b [%s]", true, account.getEmail()));
        }
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            accountsTV.setText(String.format(Locale.getDefault(), "%s\n\nFirebase: %b [%s]",
                    accountsTV.getText().toString(), true, firebaseUser.getUid()));
        } else {
            accountsTV.setText(String.format(Locale.getDefault(), "%s\n\nFirebase: %b", accountsTV.getText().toString(), false));

        }


        // The two logout buttons are bound inside this method, so they have no listener until
        // showAccountStatus has run from onCreate. The account text does not refresh after a
        // logout.
        Button logoutG = findViewById(R.id.buttonLogoutGoogle);
        logoutG.setOnClickListener(this::logoutGoogle);


        Button logoutF = findViewById(R.id.buttonLogoutFirebase);
        logoutF.setOnClickListener(this::logoutFirebase);
    }


    /**
     * Acts only when a last signed-in Google account exists. signOut is started without waiting on
     * its Task, so the toast can appear before the sign-out has completed.
     */
    private void logoutGoogle(View view) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getApplicationContext());
        if (account != null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
            GoogleSignInClient signInClient = GoogleSignIn.getClient(this, gso);
            signInClient.signOut();

            // Mode 0 is MODE_PRIVATE, and commit writes synchronously.
            // AppUtils.googleDriveAuthorized is set to false as well, so the in-memory flag and
            // the stored flag agree.
            SharedPreferences settings = getSharedPreferences("LanbeMexPreferences", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("googleDriveAuthorized", false);
            editor.commit();
            AppUtils.googleDriveAuthorized = false;


            Toast.makeText(this, String.format(Locale.getDefault(),
                    "Logged out from Google. %s", AppUtils.codePointToString(0x1F60A)), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, String.format(Locale.getDefault(),
                    "Already logged out from Google. %s", AppUtils.codePointToString(0x1F60A)), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Signs out of FirebaseAuth only. Any Google session is left in place and is cleared by its
     * own button.
     */
    private void logoutFirebase(View view) {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            FirebaseAuth.getInstance().signOut();
            Toast.makeText(this, String.format(Locale.getDefault(),
                    "Logged out from Firebase. %s", AppUtils.codePointToString(0x1F60A)), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, String.format(Locale.getDefault(),
                    "Already logged out from Firebase. %s", AppUtils.codePointToString(0x1F60A)), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * deleteStatCounter removes every Receipt and redraws the stats panel before this toast is
     * shown.
     */
    private void clearStats(final Realm realm, View view) {
        deleteStatCounter(realm);
        Toast.makeText(this, String.format(Locale.getDefault(),
                "Stat Counter Deleted. %s", AppUtils.codePointToString(0x1F60A)), Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing when getRealmFile returns null or the file does not exist. Otherwise it shows a
     * toast and then shares the file through a chooser, with a fixed subject and a body built from
     * a string resource and the doctor's titled name.
     */
    private void exportRealm(Doctor doctor, View view) {
        File file = RealmController.getInstance().getRealmFile();

        if (file != null && file.exists()) {
            Toast.makeText(this, "Realm File Exported." , Toast.LENGTH_SHORT).show();

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("vnd.android.cursor.dir/email");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Exported Realm DB");
            emailIntent.putExtra(Intent.EXTRA_TEXT,
                    String.format(getString(R.string.text_pdf_email_text), doctor.getTitledDisplayName()));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri fileUri = FileProvider.getUriForFile(getApplicationContext().
                                getApplicationContext(),
                        "in.lanbemex.android.fileprovider",
                        file);
                emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            } else {
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }
            // setFlags replaces any flags set earlier. The read grant lets the app the user picks
            // open the content Uri.
            emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(emailIntent, getString(R.string.text_share_intent)));
        }
    }

    /**
     * The dummy-data button leads here, and this handler only shows a toast.
     */
    private void onDummyDataBlocked(View view) {
        Toast.makeText(TesterActivity.this,
                "Cannot Create Dummy data in Release Build", Toast.LENGTH_SHORT).show();
    }

    /**
     * Only shows a toast; the realm argument is not used.
     */
    private void onPatientDataBlocked(final Realm realm, View view) {
        Toast.makeText(this,
                "Cannot patient data in Release Build", Toast.LENGTH_SHORT).show();
    }

    /**
     * The doctor is captured for exportRealm's message text, and the realm is captured only for
     * the patient-data handler, which does not use it.
     */
    private void bindExportButtons(final Realm realm, final Doctor doctor) {
        ((Button)findViewById(R.id.buttonExportRealm))
                .setOnClickListener(v -> exportRealm(doctor, v));
        ((Button)findViewById(R.id.buttonCreateDummyData))
                .setOnClickListener(v -> onDummyDataBlocked(v));
        ((Button) findViewById(R.id.buttonDeleteLocalPatientData))
                .setOnClickListener(v -> onPatientDataBlocked(realm, v));


    }

    /**
     * Each of the three delete buttons is bound to one of these toast-only handlers, so no delete
     * request is sent from this screen.
     */
    private void onDeleteAllBlocked(View v) {
        Toast.makeText(this, "Cannot Delete data in Release Build", Toast.LENGTH_SHORT).show();
    }

    private void onDeleteFirebaseBlocked(View v) {
        Toast.makeText(this, "Cannot Delete data in Release Build", Toast.LENGTH_SHORT).show();
    }

    private void onDeleteEmptyBlocked(View v) {
        Toast.makeText(this, "Cannot Delete data in Release Build", Toast.LENGTH_SHORT).show();
    }

    private void bindDeleteButtons() {
        ((Button)findViewById(R.id.buttonDeleteAllPatientData))
                .setOnClickListener(v -> onDeleteAllBlocked(v));
        ((Button)findViewById(R.id.buttonDeleteFirebaseCollection))
                .setOnClickListener(v -> onDeleteFirebaseBlocked(v));
        ((Button)findViewById(R.id.buttonDeleteEmptyFiresoreMaster))
                .setOnClickListener(v -> onDeleteEmptyBlocked(v));
    }

    /**
     * Collects label and value lines in a list and joins them with newlines into one text view.
     * Build type and version are literal values in this method; for example, "%s (%d)" gives
     * "7.5.1 (119)".
     */
    @SuppressLint("DefaultLocale")
    private void showBuildInfo(Doctor doctor) {


        List<String> logs = new ArrayList<>();

        logs.add("Build :>");
        logs.add("release");

        logs.add("Version :>");
        logs.add(String.format(Locale.getDefault(), "%s (%d)",
                "7.5.1", 119));


        logs.add("\n------------------\n");

        logs.add("Device Id :>");
        logs.add(AppUtils.getDeviceId());

        logs.add("\n------------------\n");
        logs.add("Device App Engine Id :>");
        logs.add(doctor.getServerId());

        logs.add("\n------------------\n");
        logs.add("Doctor Firestore Id :>");
        logs.add(doctor.getFirebaseUId());

        logs.add("\n------------------\n");
        logs.add("Device Id :>");
        logs.add(AppUtils.getDeviceId());

        logs.add("\n------------------\n");

        //Features
        logs.add("Features :>");
        logs.add(SubscriptionManager.getInstance().toString());

        logs.add("\n------------------\n");
        logs.add("MAX_PATIENT_COUNT_FOR_SETUP :>");
        logs.add(String.format(Locale.getDefault(), "%d", FirestoreManager.MAX_PATIENT_COUNT_FOR_SETUP));


        //Is Big Brother
        logs.add("\n------------------\n");
        // This entry checks yesterday's date: the calendar is moved back one day before dateToInt.
        // The stats panel checks both today and yesterday separately.
        logs.add("Is Big Brother :>");
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        int dateInt = AppUtils.dateToInt(calendar.getTime());
        boolean required = RealmController.getInstance().isSyncRequired(null, dateInt);
        logs.add(Boolean.toString(required));

        //firebaseConfig
        FirebaseOptions firebaseConfig = FirebaseApp.getInstance().getOptions();
        logs.add("\n------------------\n");
        logs.add("Firebase :>");
        logs.add(firebaseConfig.toString());

        //appEngine
        logs.add("\n------------------\n");
        logs.add("App Engine :>");
        // Both server addresses are kept encoded and are decoded with base64Decode only to show
        // them here.
        logs.add(AppUtils.base64Decode((ReminderTemplates.encodedServerUrl())));


        //appPayments
        logs.add("\n------------------\n");
        logs.add("App Engine Payments :>");
        logs.add(AppUtils.base64Decode((ReminderTemplates.encodedDoctorsUrl())));


        String text = TextUtils.join("\n", logs);
        ((TextView) findViewById(R.id.textViewFirebaseConfig)).setText(text);
    }

    /**
     * The premium buttons are hidden with GONE but still get listeners, so making them visible
     * again is enough to reach buyTestPremium and consumeTestPremium.
     */
    @SuppressLint("DefaultLocale")
    private void bindPurchaseButtons(final Doctor doctor) {
        Button buyBtn = findViewById(R.id.buttonTestBuyReceptionist);
        buyBtn.setOnClickListener(v -> buyTestReceptionist(doctor, v));

        Button consumeBtn = findViewById(R.id.buttonTestConsumeReceptionist);
        consumeBtn.setOnClickListener(v -> consumeTestReceptionist(doctor, v));

        Button buyPremBtn = findViewById(R.id.buttonTestBuyPremium);
        buyPremBtn.setVisibility(View.GONE);
        buyPremBtn.setOnClickListener(v -> buyTestPremium(doctor, v));

        Button consumePremBtn = findViewById(R.id.buttonTestConsumePremium);
        consumePremBtn.setVisibility(View.GONE);
        consumePremBtn.setOnClickListener(v -> consumeTestPremium(doctor, v));
    }

    /**
     * Needs a Firebase user id for the query's doctorId filter. It also needs Android 7 or later,
     * because grantPurchaseExpiry uses streams and Optional, which require API 24.
     */
    private void buyTestReceptionist(final Doctor doctor, View view) {
        if (doctor.getFirebaseUId() == null) {
            Toast.makeText(getApplicationContext(), "Doctor not logged in", Toast.LENGTH_SHORT).show();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Toast.makeText(getApplicationContext(), "Receptionist Purchase Failed, Need Android 7 Or Above", Toast.LENGTH_SHORT).show();
        } else {
            // Reads up to ten subscription records for this doctor, newest expiry first, from the
            // server only. An offline device therefore fails here instead of using cached data.
            // The continuation rewrites one record, and the two listeners report the outcome.
            FirestoreManager.getInstance().getFirestore()
                    .collection(FirestoreCollection.IN_APP_PAYMENT_HISTORY.getCollectionName())
                    .whereEqualTo("doctorId", doctor.getFirebaseUId())
                    .whereEqualTo("kind", "androidpublisher#subscriptionPurchase")
                    .orderBy("expiryTimeMillis",  Query.Direction.DESCENDING)
                    .limit(10)
                    .get(Source.SERVER)
                    .continueWithTask(task -> TesterActivity.grantPurchaseExpiry(doctor, task))
                    .addOnSuccessListener(this::onBuySuccess)
                    .addOnFailureListener(this::onBuyFailure);
        }
    }

    /**
     * A failed query prints its error and yields a canceled Task. Otherwise the first document
     * whose SKU passes isReceptionistSku gets expiryTimeMillis set one day ahead and doctorId
     * rewritten. Because results are sorted descending, that is the matching record with the
     * latest expiry among the ten. Merge keeps its other fields, and with now at T ms the stored
     * value is about T + 86,400,000.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private static Task<Void> grantPurchaseExpiry(Doctor doctor, Task<QuerySnapshot> task) throws Exception {
        if (!task.isSuccessful()) {
            if (task.getException() != null) {
                task.getException().printStackTrace();
            }
            return Tasks.forCanceled();
        } else {
            Optional<DocumentSnapshot> response = task.getResult().getDocuments().stream()
                    .filter(TesterActivity::isReceptionistSku)
                    .findFirst();
            if (response.isPresent()) {
                Calendar expiry = Calendar.getInstance();
                expiry.add(Calendar.DAY_OF_MONTH, 1);
                Map<String, Object> map = new HashMap<>();
                map.put("expiryTimeMillis", expiry.getTimeInMillis());
                map.put("doctorId", doctor.getFirebaseUId());
                return response.get().getReference().set(map, SetOptions.merge());
            } else {
                // Failing with LanbeMexException lets onBuyFailure show this exact message instead
                // of the generic connection text.
                return Tasks.forException(new LanbeMexException("No active purchase found"));
            }
        }
    }

    /**
     * Runs only after the merge write succeeds. It unlocks the receptionist locally, refreshes
     * topic subscriptions and starts the realtime sync service.
     */
    private void onBuySuccess(Void aVoid) {
        SubscriptionManager.getInstance().unlockReceptionist();
        NotificationTopics.subscribeInAppTopicsAsync();
        FirestoreRealtimeService.startSyncService(getApplicationContext());
        Toast.makeText(this, "Receptionist Purchased", Toast.LENGTH_SHORT).show();
    }

    /**
     * Only LanbeMexException carries a message meant for the tester. Any other error, such as a
     * server-only read that could not reach the network, gets a generic connection message.
     */
    private void onBuyFailure(Exception e) {
        if (e instanceof LanbeMexException) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Receptionist Purchase Failed, Check Connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Compares the document's "sku" field with four constants, ignoring case. The field must be
     * present, because equalsIgnoreCase is called on the value read.
     */
    private static boolean isReceptionistSku(DocumentSnapshot response) {
        String sku = response.getString("sku");
        if (sku.equalsIgnoreCase(ReminderTemplates.HASH_EIGHT)) {
            return true;
        } else if (sku.equalsIgnoreCase(ReminderTemplates.REMIND_LEDGER)) {
            return true;
        } else if (sku.equalsIgnoreCase(ReminderTemplates.HASH_TEN)) {
            return true;
        } else if (sku.equalsIgnoreCase(ReminderTemplates.HASH_NINE)) {
            return true;
        }
        return false;
    }

    /**
     * Applies the same four-constant, case-insensitive test as isReceptionistSku and serves as the
     * filter for the consume path.
     */
    private static boolean isReceptionistPurchase(DocumentSnapshot response) {
        String sku = response.getString("sku");
        if (sku.equalsIgnoreCase(ReminderTemplates.HASH_EIGHT)) {
            return true;
        } else if (sku.equalsIgnoreCase(ReminderTemplates.REMIND_LEDGER)) {
            return true;
        } else if (sku.equalsIgnoreCase(ReminderTemplates.HASH_TEN)) {
            return true;
        } else if (sku.equalsIgnoreCase(ReminderTemplates.HASH_NINE)) {
            return true;
        }
        return false;
    }

    /**
     * Runs the same server query as buyTestReceptionist and hands the snapshot to
     * expireReceptionistPurchase. The listeners then switch local state to free or report the
     * error.
     */
    private void consumeTestReceptionist(final Doctor doctor, View view) {
        FirestoreManager.getInstance().getFirestore()
                .collection(FirestoreCollection.IN_APP_PAYMENT_HISTORY.getCollectionName())
                .whereEqualTo("doctorId", doctor.getFirebaseUId())
                .whereEqualTo("kind", "androidpublisher#subscriptionPurchase")
                .orderBy("expiryTimeMillis",  Query.Direction.DESCENDING)
                .limit(10)
                .get(Source.SERVER)
                .continueWithTask(task -> TesterActivity.expireReceptionistPurchase(doctor, task))
                .addOnSuccessListener(this::onConsumeSuccess)
                .addOnFailureListener(this::onConsumeFailure);
    }

    /**
     * Follows the same flow as grantPurchaseExpiry, but moves the expiry one day into the past, to
     * about T - 86,400,000 ms for now at T. The newest matching subscription therefore reads as
     * already expired.
     */
    @NonNull
    private static Task<Void> expireReceptionistPurchase(Doctor doctor, Task<QuerySnapshot> task) throws Exception {
        if (!task.isSuccessful()) {
            if (task.getException() != null) {
                task.getException().printStackTrace();
            }
            return Tasks.forCanceled();
        } else {
            Optional<DocumentSnapshot> response = task.getResult().getDocuments().stream()
                    .filter(TesterActivity::isReceptionistPurchase)
                    .findFirst();
            if (response.isPresent()) {
                Calendar expiry = Calendar.getInstance();
                expiry.add(Calendar.DAY_OF_MONTH, -1);
                Map<String, Object> map = new HashMap<>();
                map.put("expiryTimeMillis", expiry.getTimeInMillis());
                map.put("doctorId", doctor.getFirebaseUId());
                return response.get().getReference().set(map, SetOptions.merge());
            } else {
                return Tasks.forException(new LanbeMexException("No active purchase found"));
            }
        }
    }

    /**
     * Switches local state to free, then refreshes topics and restarts the realtime sync service,
     * just as the buy path does after unlocking.
     */
    private void onConsumeSuccess(Void unused) {
        SubscriptionManager.getInstance().switchToFree();
        NotificationTopics.subscribeInAppTopicsAsync();
        FirestoreRealtimeService.startSyncService(getApplicationContext());
        Toast.makeText(this, "Switched To Free Version", Toast.LENGTH_SHORT).show();
    }

    private void onConsumeFailure(Exception e) {
        if (e instanceof LanbeMexException) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Removing Purchase Failed Failed, Check Connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Changes local state only, with no Firestore call. Premium is unlocked and topics are
     * refreshed before the id check, so the state changes even when the toast is skipped for a
     * doctor without a Firebase id.
     */
    private void buyTestPremium(final Doctor doctor, View view) {
        SubscriptionManager.getInstance().unlockPremium();
        NotificationTopics.subscribeInAppTopicsAsync();

        if (doctor.getFirebaseUId() == null) {
            return;
        }
        Toast.makeText(this, String.format(Locale.getDefault(),
                "Premium Features Unlocked. %s",
                AppUtils.codePointToString(0x1F60A)), Toast.LENGTH_SHORT).show();
    }

    /**
     * Like buyTestPremium, this switches to free and refreshes topics before the id check. The try
     * block guards only the toast.
     */
    @SuppressLint("DefaultLocale")
    private void consumeTestPremium(final Doctor doctor, View view) {
        SubscriptionManager.getInstance().switchToFree();
        NotificationTopics.subscribeInAppTopicsAsync();

        if (doctor.getFirebaseUId() == null) {
            return;
        }
        try {
            Toast.makeText(this, String.format(Locale.getDefault(),
                    "Premium Features Locked %s",
                    AppUtils.codePointToString(0x1F60A)), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Without a Firebase id the method shows a toast and returns, leaving the reward text and its
     * four buttons without listeners. Otherwise it starts a purchase restore whose result is
     * appended to the reward text.
     */
    private void loadRewardSection() {
        Doctor doctor = RealmController.getInstance().getDoctor();
        final String doctorId = doctor.getFirebaseUId();

        if (doctorId == null || doctorId.isEmpty()) {
            Toast.makeText(this, String.format(Locale.getDefault(),
                    "doctorId is not available. %s",
                    AppUtils.codePointToString(0x1F60A)), Toast.LENGTH_SHORT).show();
            return;
        }

        final TextView textTestReward = findViewById(R.id.textTestReward);
        textTestReward.setOnClickListener(TesterActivity::wrapRewardHeight);

        // This is placeholder text. showInAppPurchases appends its output below it rather than
        // replacing it.
        textTestReward.setText("Getting In App Purchases...");


        // The restore Task completes later. Its success and failure paths write to the text view
        // or show a toast independently of the buttons bound below.
        AppUtils.restorePremiumPurchases(getApplicationContext(), false)
                .addOnSuccessListener(purchases -> showInAppPurchases(textTestReward, purchases))
                .addOnFailureListener(this::onQueryPurchasesFailure);


        Button clearTrackBtn = findViewById(R.id.buttonClearInAppTracker);
        clearTrackBtn.setOnClickListener(v -> clearOfflineTracker(textTestReward, v));

        Button clearBtn = findViewById(R.id.buttonClearFirebaseRewards);
        clearBtn.setOnClickListener(v -> clearFirebaseRewards(doctorId, textTestReward, v));


        Button clearDocument = findViewById(R.id.buttonClearFirebaseRewardTriggers);
        clearDocument.setOnClickListener(v -> clearFirebaseRewardTriggers(doctorId, textTestReward, v));

        Button addDocument = findViewById(R.id.buttonFirebaseTriggerRewards);
        addDocument.setOnClickListener(v -> triggerFirebaseRewards(doctorId, doctor, textTestReward, v));
    }

    private static void wrapRewardHeight(View v) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        v.requestLayout();
    }

    /**
     * An empty list appends "No Purchase Found". Otherwise it appends one block per purchase,
     * showing only the first SKU of each, joined by dashed separators. Purchase time is printed as
     * raw epoch milliseconds.
     */
    private static void showInAppPurchases(TextView view, List<Purchase> purchases) {
        if (purchases.isEmpty()) {
            view.setText(String.format(Locale.getDefault(), "%s\n\n%s", view.getText(), "No Purchase Found"));
        } else {
            List<String> partial = new ArrayList<>();
            for (Purchase purchase : purchases) {
                partial.add(String.format(Locale.getDefault(), "SKU: %s\nOrder Id: %s\nPurchase State: %s\nPurchased: %d",
                        purchase.getSkus().get(0), purchase.getOrderId(),
                        purchase.getPurchaseState(), purchase.getPurchaseTime()));
            }

            view.setText(String.format(Locale.getDefault(), "%s\n\n%s",
                    view.getText(), TextUtils.join("\n\n------------\n\n", partial)));
        }
    }

    @SuppressLint("DefaultLocale")
    private void onQueryPurchasesFailure(Exception e) {
        e.printStackTrace();
        Toast.makeText(this, String.format(Locale.getDefault(),
                "Error: %s %s", e.getMessage(), AppUtils.codePointToString(0x1F60A)), Toast.LENGTH_SHORT).show();
    }

    /**
     * Empties the whole "LanbeMexPreferencesIAB" preferences file, not selected keys, and writes
     * synchronously with commit before noting it in the result view.
     */
    @SuppressLint("DefaultLocale")
    private void clearOfflineTracker(TextView resultTV, View view) {
        getApplicationContext()
                .getSharedPreferences("LanbeMexPreferencesIAB", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .commit();

        resultTV.setText(String.format(Locale.getDefault(), "%s\n\n%s", resultTV.getText(),
                "Offline Preference Tracker Cleared"));
        Toast.makeText(this, String.format(Locale.getDefault(),
                "Offline Tracker Cleared. %s", AppUtils.codePointToString(0x1F60A)), Toast.LENGTH_SHORT).show();

    }

    /**
     * The continuation and both listeners run on the main executor because they write to the
     * TextView. queryDoctorRewardResult returns blockedDummyQuery's already-failed Task, so on a
     * successful read this chain ends in onRewardClearFailure with the debug-mode message.
     */
    @SuppressLint("DefaultLocale")
    private void clearFirebaseRewards(final String doctorId, final TextView resultTV, View view) {

        Executor mainExecutor = ContextCompat.getMainExecutor(view.getContext());
        FirestoreManager.getInstance()
                .getFirestore()
                .collection(FirestoreCollection.DOCTOR_REWARD.getCollectionName())
                .whereEqualTo("doctorId", doctorId)
                .get(Source.SERVER)
                .continueWithTask(mainExecutor, task -> this.queryDoctorRewardResult(resultTV, task))
                .addOnSuccessListener(mainExecutor, aVoid -> this.onRewardCleared(resultTV, aVoid))
                .addOnFailureListener(mainExecutor, e -> onRewardClearFailure(resultTV, e));
    }

    /**
     * A failed read appends a note and returns a canceled Task. A successful read goes to
     * blockedDummyQuery, which never looks at the documents.
     */
    private Task<Boolean> queryDoctorRewardResult(TextView resultTV, Task<QuerySnapshot> task) throws Exception {
        if (!task.isSuccessful()) {
            resultTV.setText(String.format(Locale.getDefault(), "%s\n\n%s",
                    resultTV.getText(), "Failed to Query DOCTOR_REWARD"));

            return Tasks.forCanceled();
        } else {
            return blockedDummyQuery(task.getResult());
        }
    }

    @SuppressLint("DefaultLocale")
    private void onRewardCleared(TextView resultTV, Boolean aVoid) {
        resultTV.setText(String.format(Locale.getDefault(), "%s\n\n%s",
                resultTV.getText(), "Online Reward Cleared Successfully"));
        Toast.makeText(this, String.format(Locale.getDefault(),
                "Online Reward Cleared Successfully. %s", AppUtils.codePointToString(0x1F60A)), Toast.LENGTH_SHORT).show();
    }

    @SuppressLint("DefaultLocale")
    private void onRewardClearFailure(TextView textTestReward, Exception e) {
        textTestReward.setText(String.format(Locale.getDefault(), "%s\n\nError: %s",
                textTestReward.getText(), e.getMessage()));
        Toast.makeText(this, String.format(Locale.getDefault(),
                "Error: %s. %s", e.getMessage(), AppUtils.codePointToString(0x1F60A)), Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs a four-stage chain: query DOCTOR by firebaseUId, check that result, query
     * IN_APP_PAYMENT_HISTORY, then check that result. Each stage appends its own failure line and
     * returns a canceled Task, so one early failure makes every later stage append a line too. For
     * example, blockedDummyQuery's failed Task leads to "Failed to DELETE DOCTOR" and then "Failed
     * to Query IN_APP_PAYMENT_HISTORY".
     */
    @SuppressLint("DefaultLocale")
    private void clearFirebaseRewardTriggers(String doctorId, TextView resultTV, View view) {
        Executor mainExecutor = ContextCompat.getMainExecutor(view.getContext());
        FirestoreManager.getInstance()
                .getFirestore()
                .collection(FirestoreCollection.DOCTOR.getCollectionName())
                .whereEqualTo("firebaseUId", doctorId)
                .get(Source.SERVER)
                .continueWithTask(mainExecutor, task -> this.queryDoctorResult(resultTV, task))
                .continueWithTask(task -> deleteDoctorResult(resultTV, doctorId, task))
                .continueWithTask(mainExecutor, task -> this.queryPaymentHistoryResult(resultTV, task))
                .addOnSuccessListener(mainExecutor, cleared -> this.onTriggersCleared(resultTV, cleared))
                .addOnFailureListener(mainExecutor, e -> this.onTriggersClearFailure(resultTV, e));
    }

    private Task<Boolean> queryDoctorResult(TextView resultTV, Task<QuerySnapshot> task) throws Exception {
        if (!task.isSuccessful()) {
            resultTV.setText(String.format(Locale.getDefault(), "%s\n\n%s",
                    resultTV.getText(), "Failed to Query DOCTOR"));
            return Tasks.forCanceled();
        } else {
            return blockedDummyQuery(task.getResult());
        }
    }

    /**
     * On a successful previous stage, this starts a server-only read of IN_APP_PAYMENT_HISTORY for
     * the doctor and returns that Task, whose snapshot goes to queryPaymentHistoryResult.
     */
    @NonNull
    private static Task<QuerySnapshot> deleteDoctorResult(TextView resultTV, String doctorId, Task<Boolean> task) throws Exception {
        if (!task.isSuccessful()) {
            resultTV.setText(String.format(Locale.getDefault(), "%s\n\n%s",
                    resultTV.getText(), "Failed to DELETE DOCTOR"));
            return Tasks.forCanceled();
        } else {
            return FirestoreManager.getInstance().getFirestore()
                    .collection(FirestoreCollection.IN_APP_PAYMENT_HISTORY.getCollectionName())
                    .whereEqualTo("doctorId", doctorId)
                    .get(Source.SERVER);
        }
    }

    /**
     * Ends the chain the same way the other query steps do: a failure appends a note and cancels,
     * and a success goes to blockedDummyQuery.
     */
    private Task<Boolean> queryPaymentHistoryResult(TextView resultTV, Task<QuerySnapshot> task) throws Exception {
        if (!task.isSuccessful()) {
            resultTV.setText(String.format(Locale.getDefault(), "%s\n\n%s",
                    resultTV.getText(), "Failed to Query IN_APP_PAYMENT_HISTORY"));
            return Tasks.forCanceled();
        } else {
            return blockedDummyQuery(task.getResult());
        }
    }

    @SuppressLint("DefaultLocale")
    private void onTriggersCleared(TextView resultTV, Boolean cleared) {
        resultTV.setText(String.format(Locale.getDefault(), "%s\n\n%s",
                resultTV.getText(), "Reward Triggers Cleared Successfully"));
        Toast.makeText(this, String.format(Locale.getDefault(),
                "Reward Triggers Cleared Successfully. %s", AppUtils.codePointToString(0x1F60A)), Toast.LENGTH_SHORT).show();
    }

    @SuppressLint("DefaultLocale")
    private void onTriggersClearFailure(TextView resultTV, Exception e) {
        resultTV.setText(String.format(Locale.getDefault(), "%s\n\nError: %s", resultTV.getText(), e.getMessage()));
        Toast.makeText(this, String.format(Locale.getDefault(),
                "Error: %s. %s", e.getMessage(), AppUtils.codePointToString(0x1F60A)), Toast.LENGTH_SHORT).show();
    }


    /**
     * Merges the local doctor map into the DOCTOR document named by doctorId. After a successful
     * write, saveDoctorResult restores purchases with true, and the listeners report either queued
     * or an error.
     */
    @SuppressLint("DefaultLocale")
    private void triggerFirebaseRewards(final String doctorId, final Doctor doctor, final TextView resultTV, View view) {

        Executor mainExecutor = ContextCompat.getMainExecutor(view.getContext());
        FirestoreManager.getInstance()
                .getFirestore()
                .collection(FirestoreCollection.DOCTOR.getCollectionName())
                .document(doctorId)
                .set(doctor.toMap(), SetOptions.merge())
                .continueWithTask(mainExecutor, task -> TesterActivity.saveDoctorResult(resultTV, view, task))
                .addOnSuccessListener(mainExecutor, list -> this.onRewardQueued(resultTV, list))
                .addOnFailureListener(mainExecutor, e -> this.onRewardQueueFailure(resultTV, e));

        // This second restore starts at once, alongside the Firestore write, and its Task is not
        // observed.
        AppUtils.restorePremiumPurchases(getApplicationContext(), false);
    }


    /**
     * Ignores the snapshot, shows a toast and returns a Task already failed with "Only available
     * in Debug Mode". Callers return it from continueWithTask, so the whole chain fails with that
     * message.
     */
    private Task<Boolean> blockedDummyQuery(QuerySnapshot querySnapshot) {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        Toast.makeText(TesterActivity.this,
                "Cannot Create Dummy data in Release Build", Toast.LENGTH_SHORT).show();
        source.setException(new Exception("Only available in Debug Mode"));
        return source.getTask();
    }


    /**
     * A failed doctor write appends a note and cancels the chain. On success, the restored
     * purchase list becomes the value passed to onRewardQueued, which only prints a message.
     */
    @NonNull
    private static Task<List<Purchase>> saveDoctorResult(TextView resultTV, View view, Task<Void> task) throws Exception {
        if (!task.isSuccessful()) {
            resultTV.setText(String.format(Locale.getDefault(), "%s\n\n%s",
                    resultTV.getText(), "Failed to Save DOCTOR"));
            return Tasks.forCanceled();
        } else {
            return AppUtils.restorePremiumPurchases(view.getContext(), true);
        }
    }

    @SuppressLint("DefaultLocale")
    private void onRewardQueued(TextView resultTV, List<Purchase> purchases) {
        resultTV.setText(String.format(Locale.getDefault(), "%s\n\n%s",
                resultTV.getText(), "Online Reward Queued Successfully, wait 15 sec"));
        Toast.makeText(TesterActivity.this, String.format(Locale.getDefault(),
                "Online Reward Queued Successfully, wait 15 sec. %s", AppUtils.codePointToString(0x1F60A)), Toast.LENGTH_SHORT).show();
    }

    @SuppressLint("DefaultLocale")
    private void onRewardQueueFailure(TextView resultTV, Exception e) {
        resultTV.setText(String.format(Locale.getDefault(), "%s\n\nError: %s", resultTV.getText(), e.getMessage()));
        Toast.makeText(TesterActivity.this, String.format(Locale.getDefault(),
                "Error: %s. %s", e.getMessage(), AppUtils.codePointToString(0x1F60A)), Toast.LENGTH_SHORT).show();
    }

    /**
     * Both identifiers load asynchronously into their text views. Each share button shares
     * whatever text is showing at tap time, which may still be the loading text or an error line.
     */
    private void bindTokenButtons() {
        TextView textViewFcmToken = findViewById(R.id.textFcmToken);
        textViewFcmToken.setText(R.string.text_loading);
        NotificationTopics.addTokenListener(task -> TesterActivity.showFcmToken(textViewFcmToken, task));
        Button shareFcm = findViewById(R.id.buttonShareFcmToken);
        shareFcm.setOnClickListener(view -> shareFcmToken(textViewFcmToken, view));

        TextView inAppMessagingId = findViewById(R.id.textInAppMessagingId);
        FirebaseInstallations.getInstance().getId().addOnCompleteListener(task -> TesterActivity.showInAppMessagingId(inAppMessagingId, task));
        Button shareIn = findViewById(R.id.buttonShareInAppMessagingId);
        shareIn.setOnClickListener(view -> shareInAppMessagingId(inAppMessagingId, view));

    }

    /**
     * When the Task fails without an exception, the error text shows an empty reason after the
     * colon.
     */
    private static void showFcmToken(TextView textView, Task<String> task) {
        if (!task.isSuccessful()) {
            String err = task.getException() != null ? task.getException().getMessage() : "";
            textView.setText(String.format(Locale.getDefault(), "Error getting FCM token: %s", err));
            return;
        }
        textView.setText(task.getResult());
    }


    @SuppressLint("DefaultLocale")
    private static void showInAppMessagingId(TextView textView, Task<String> task) {
        if (!task.isSuccessful()) {
            String err = task.getException() != null ? task.getException().getMessage() : "";
            textView.setText(String.format(Locale.getDefault(), "Error getting InAppMessagingId: %s", err));
            return;
        }
        textView.setText(task.getResult());
    }

    /**
     * The text is read when the button is tapped, not when the token arrives.
     */
    private void shareFcmToken(TextView textView, View view) {
        new ShareCompat.IntentBuilder(this)
                .setText(textView.getText().toString())
                .setType("text/plain")
                .setSubject("Choose Application")
                .startChooser();
    }

    private void shareInAppMessagingId(TextView textView, View view) {
        new ShareCompat.IntentBuilder(this)
                .setText(textView.getText().toString())
                .setType("text/plain")
                .setSubject("Choose Application")
                .startChooser();
    }

    /**
     * Realm writes must run inside a transaction. All Receipt objects are removed in one commit,
     * and the stats panel is then rebuilt so its list reflects the deletion.
     */
    private void deleteStatCounter(final Realm realm) {
        realm.beginTransaction();
        RealmResults<Receipt> results = realm.where(Receipt.class).findAll();
        results.deleteAllFromRealm();
        realm.commitTransaction();
        showStatsLog(realm);
    }

    /**
     * Also binds the clear button. Each call sets a new listener that replaces the previous one,
     * so calling it again from deleteStatCounter does not add a second handler. The joined lines
     * replace the text view's contents instead of appending.
     */
    private void showStatsLog(final Realm realm) {

        Button clearBtn = findViewById(R.id.buttonClearStats);
        clearBtn.setOnClickListener(v -> clearStats(realm, v));

        TextView statsTV = findViewById(R.id.textTestBigBrother);
        List<String> builder = new ArrayList<>();
        builder.add("\n------------------\n");
        builder.add("Device Id :>");
        builder.add(AppUtils.getDeviceId());
        builder.add("\n------------------\n");

        // Date keys come from AppUtils.dateToInt. Yesterday is found by moving a Calendar back one
        // day, so month and year boundaries roll over correctly before conversion.
        int dateInt = AppUtils.dateToInt(new Date());
        builder.add(String.format(Locale.getDefault(), "Current Big Brother Today [%d]:>", dateInt));
        builder.add(RealmController.getInstance().getLatestSyncDevice(null, dateInt));
        builder.add("\n------------------\n");

        builder.add(String.format(Locale.getDefault(), "Is Big Brother Today [%d]:>", dateInt));
        boolean is_today = RealmController.getInstance().isSyncRequired(null, dateInt);
        builder.add(Boolean.toString(is_today));
        builder.add("\n------------------\n");

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        int yDateInt = AppUtils.dateToInt(calendar.getTime());
        builder.add(String.format(Locale.getDefault(), "Is Big Brother [%d]:>", yDateInt));
        boolean is_yesterday = RealmController.getInstance().isSyncRequired(null, yDateInt);
        builder.add(Boolean.toString(is_yesterday));

        // Receipts are sorted by "status" in descending order. Each one is printed with five
        // getters under the labels below, followed by a separator line.
        RealmResults<Receipt> receipts = realm.where(Receipt.class)
                .sort("status", Sort.DESCENDING)
                .findAll();
        builder.add("\n---------LOGS---------\n");
        builder.add("------------------\n");
        for (Receipt receipt : receipts) {
            builder.add(String.format(Locale.getDefault(), "DeviceId: %s\nDate: %d\nVisit Count: %d\nPatient Count: %d\nPayment Count: %d",
                    receipt.getReceiptNumberText(), receipt.getStatusValue(), receipt.getPaidAtValue(), receipt.getCreatedAtValue(), receipt.getClosedAtValue()));
            builder.add("\n------------------\n");
        }


        String text = TextUtils.join("\n", builder);
        statsTV.setText(text);

    }

}
