/*
 * Hosts the main screen after sign-in. onCreate loads the Realm doctor record and sets up the
 * toolbar, drawer, clinic picker and avatar for doctor or staff mode. It then runs one-off checks:
 * what's-new, review prompt, backup reminder, account sign-in, pending document uploads,
 * notification permission and topics. After that it shows the patient list. Doctor mode verifies
 * premium purchases and the app version, while staff mode loads payment history from Firestore and
 * stops at a closing dialog if no current matching subscription exists. Shared state lives in
 * AppUtils static fields and the LanbeMexPreferences file, which several handlers here write, and
 * currentFragment steers back navigation and the search menu.
 */
package in.lanbemex.android;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.auth.FirebaseAuth;

import app.clinic.ChartPagerFragment;
import app.clinic.PatientListFragment;
import app.clinic.ServiceMasterFragment;
import app.clinic.WhatsNewDialog;

import app.clinic2.FileManager;
import app.clinic2.ReminderTemplates;

import app.clinic3.Clinic;
import app.clinic3.ClinicSettings;
import app.clinic3.Doctor;
import app.clinic3.Document;

import app.data.RealmController;

import app.util.AppUtils;
import app.util.SubscriptionManager;

import analytics.Analytics;

import in.lanbemex.android.firebase.FirestoreManager;
import in.lanbemex.android.firebase.FirestoreRealtimeService;
import in.lanbemex.android.firebase.NotificationTopics;
import in.lanbemex.android.firebase.SyncFirestoreJobService;
import in.lanbemex.android.helper.LanbeMexException;
import in.lanbemex.android.in_app_billing.InAppBillingActivity2;
import in.lanbemex.android.job_dispatcher.SyncDocumentJobService;
import in.lanbemex.android.job_dispatcher.firebase.inAppPurchase.InAppPaymentHistoryRecheckJobService;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmList;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Implements the drawer's item-selection callback, so every drawer tap is routed to
 * onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Holds this activity from onCreate until onDestroy; the rate-app item reads its package name
     * through it.
     */
    public static Context instance = null;
    public Realm realm;
    /**
     * Doctor record from Realm; loadDoctorAvatar replaces it whenever the Realm change listener
     * fires, and the spinner, fragment arguments and version check read it.
     */
    public Doctor doctor;
    public TextView displayNameView, displayEmailView;
    public MaterialAutoCompleteTextView clinicSpinner;
    /**
     * Filled by setupClinicSpinner in the same order as doctor.getClinics(), so one spinner
     * position indexes both lists.
     */
    public final List<String> clinicNames = new ArrayList<>();
    /**
     * Position of the clinic whose getUploadedAt equals AppUtils.customerId; it stays 0 when no
     * clinic matches.
     */
    public int selectedClinicIndex = 0;
    /**
     * Fragment last placed in R.id.flContent; onBackPressed and onPrepareOptionsMenu decide their
     * behaviour from its type.
     */
    public Fragment currentFragment = null;
    /**
     * Written in onSaveInstanceState and read back in onCreate, so it survives recreation such as
     * a rotation.
     */
    public int counter;
    /**
     * Set from the FIRST_USE intent extra. It skips the what's-new and review prompts, and it
     * makes exitApp kill the process.
     */
    public boolean firstUse = false;
    /**
     * Index of the chosen patient search criterion, mirrored to AppUtils.patientSearchCriteria and
     * stored by saveSearchCriteria.
     */
    public int searchCriteria = 0;
    public static String firstUseExtra = "FIRST_USE";
    /**
     * Kept as a field so onDestroy can detach exactly this listener from the Realm doctor object.
     */
    private RealmChangeListener<Doctor> doctorChangeListener;
    /**
     * Remembers the sign-in dialog so onResume does not stack a second copy while one is still
     * showing.
     */
    private AlertDialog driveAuthDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Loads the stored preferences before any of the mode checks below run.
        AppUtils.loadPreferences(getApplicationContext());

        // Any exception from the setup steps below reaches the catch at the end. It records the
        // exception and offers only a Cancel button, which finishes the activity.
        try {

            // toolbar
            Toolbar toolbar = findViewById(R.id.toolbar);
            // The subtitle shows the active mode. Doctor mode gets the drawer and premium checks;
            // staff mode gets the subscription check instead.
            if(AppUtils.isDoctor())
                toolbar.setSubtitle(R.string.text_doctor_mode);
            else
                toolbar.setSubtitle(R.string.text_staff_mode);
            setSupportActionBar(toolbar);

            instance = this;

            // database init
            realm = RealmController.getInstance().getRealm();

            // (Realm) set doctor
            doctor = RealmController.getInstance().getDoctor();
            // Without a doctor record nothing else can be set up, so an error dialog appears and
            // onCreate returns early. The drawer, fragments, dialogs and sync below are then never
            // started.
            if (doctor == null) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(getString(R.string.title_error_msg));
                alertDialogBuilder.setNegativeButton(getString(R.string.action_cancel), null);
                alertDialogBuilder.setMessage(getString(R.string.msg_failed_to_get_doctor));
                alertDialogBuilder.show();
                return;
            }

            // An email with this domain suffix marks a guest account. Guest status later hides the
            // email line and replaces several drawer features with a sign-up prompt.
            if(doctor.getEmailAddress().endsWith("@example.com")) {
                SubscriptionManager.getInstance().setGuestUser();
            }
            // The free-use quota comes from the stored clinic settings; showSyncStatus compares
            // patient and visit counts against AppUtils.pendingCount.
            ClinicSettings settings = RealmController.getInstance().getConfig();
            if(settings != null) {
                AppUtils.pendingCount = AppUtils.quotaFromHash(settings.getClinicNameDisplay());
            }
            if (AppUtils.isDoctor()) {
                AtomicBoolean onlineBookingClinicExist = new AtomicBoolean();
                onlineBookingClinicExist.set(false);
                for (Clinic clinic : doctor.getClinics()) {
                    if(clinic.isOnlineAppointmentEnabled()) {
                        onlineBookingClinicExist.set(true);
                        break;
                    }
                }

                // Restores premium purchases asynchronously. A failure shows its message as a
                // toast, and a success calls showSyncStatus, which may switch to free-forever mode
                // or show the last sync time.
                AppUtils.restorePremiumPurchases(getApplicationContext(), false).addOnFailureListener((e) -> showError(e)).addOnSuccessListener((list) -> showSyncStatus(toolbar, list));


            }

            final DrawerLayout drawer = findViewById(R.id.drawer_layout);

            // Only doctor mode gets a working drawer. Staff mode locks it closed, so the drawer
            // handler is reached only in doctor mode.
            if (AppUtils.isDoctor()) {
                ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
                drawer.addDrawerListener(mDrawerToggle);
                // syncState runs after the listener is attached, so the toggle icon matches the
                // drawer's current open or closed state.
                mDrawerToggle.syncState();

                NavigationView nvDrawer = findViewById(R.id.nav_view);
                nvDrawer.setNavigationItemSelectedListener(this);

                View headerLayout = nvDrawer.getHeaderView(0);
                final ShapeableImageView imageViewDoctorAvatar = headerLayout.findViewById(R.id.imageViewDoctorAvatar);
                imageViewDoctorAvatar.setOnClickListener(v -> openProfileFromAvatar(v));
                // The listener redraws the avatar whenever the Realm doctor object changes, such
                // as after a new profile photo. The direct loadAvatar call below covers the first
                // display.
                doctorChangeListener = (Doctor doc) -> loadDoctorAvatar(imageViewDoctorAvatar, doc);
                doctor.addChangeListener(doctorChangeListener);
                loadAvatar(imageViewDoctorAvatar, doctor.getProfileImage());

                displayNameView = headerLayout.findViewById(R.id.txtNavHeaderDisplayName);
                displayNameView.setText(String.format("%s", doctor.getTitledDisplayName()));
                displayEmailView = headerLayout.findViewById(R.id.txtNavHeaderDisplayEmail);
                displayEmailView.setText(doctor.getEmailAddress());

                // Guests have no real email to show, so the email line is removed from the header.
                if(SubscriptionManager.getInstance().isGuestUser()) {
                    displayEmailView.setVisibility(View.GONE);
                }

                clinicSpinner = headerLayout.findViewById(R.id.spinnerNavHeaderClinics);
                // clinicSpinner must be assigned first, because setupClinicSpinner binds its
                // adapter and hint to it.
                setupClinicSpinner();

                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }else{
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            if (savedInstanceState != null) {
                // On a fresh start there is no saved state and counter keeps its default of 0.
                counter = savedInstanceState.getInt("counter", 0);
            }

            AppUtils.startDocumentServices(getApplicationContext());

            Bundle b = getIntent().getExtras();
            if (b != null) {
                firstUse = b.getBoolean(firstUseExtra);
            }
            // A fresh install records the current what's-new version as already shown, so new
            // users skip the dialog below. apply writes in the background, while the static copy
            // updates at once for the check that follows.
            if (firstUse) {
                SharedPreferences prefs = this.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("lastVersionWhenWhatsNewShown", "7.5.1");
                editor.apply();
                AppUtils.lastWhatsNewVersion = "7.5.1";
            }

            if (!firstUse) {
                // Show what's new once for this version
                if (!"7.5.1".equalsIgnoreCase(AppUtils.lastWhatsNewVersion)) {
                    // The dialog appears only when the stored version differs and the bundled
                    // resource names this same version. Staff mode never sees it.
                    if ("7.5.1".equalsIgnoreCase(getString(R.string.text_whats_new_version)) && AppUtils.isDoctor()) {
                        WhatsNewDialog.show(this);
                    }
                }

                // In-App Review
                long patientCount = RealmController.getInstance().countPatients(null);
                // The review flow is requested whenever the patient count is a multiple of 25, for
                // example 0, 25 or 50, but not 26. launchReviewFlow only runs after a successful
                // asynchronous request.
                if((patientCount % 25) == 0) {
                    ReviewManager manager = ReviewManagerFactory.create(this);
                    Task<ReviewInfo> request = manager.requestReviewFlow();
                    request.addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            // We can get the ReviewInfo object
                            ReviewInfo reviewInfo = task.getResult();
                            Task<Void> flow = manager.launchReviewFlow(MainActivity.this, reviewInfo);
                            flow.addOnCompleteListener(task2 -> {
                                // The flow has finished. The API does not indicate whether the user
                                // reviewed or not, or even whether the review dialog was shown. Thus, no
                                // matter the result, we continue our app flow.
                                onReviewFlowComplete(task2);
                            });
                        }
                    });
                }
            }

            SharedPreferences prefs = this.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
            long nowMillis = System.currentTimeMillis();
            long lastSyncStartedTime = prefs.getLong("LSST", 0);
            long lastSyncUploadTime = prefs.getLong("LSUT", 0);
            // 5 × 24 × 60 × 60 × 1000 = 432,000,000 ms, which fits in an int before it widens to
            // long.
            final long fiveDaysMillis = 5 * 24 * 60 * 60 * 1000;
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, -1);
            // Yesterday's date in the int form that AppUtils.dateToInt produces; isSyncRequired
            // decides from it whether this device is the one that should back up.
            int date = AppUtils.dateToInt(c.getTime());
            boolean isThisDeviceBigBrother = RealmController.getInstance().isSyncRequired(null, date);
            new StringBuilder().append("onCreate: isThisDeviceBigBrother: ").append(isThisDeviceBigBrother);

            // All three conditions must hold. This device must be the syncing one, and the last
            // upload must be over five days old, for example six days is 518,400,000 >
            // 432,000,000. A sync must also have started at least once, since LSST defaults to 0.
            if (isThisDeviceBigBrother && ((nowMillis - lastSyncUploadTime) > fiveDaysMillis) && lastSyncStartedTime > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle(R.string.text_insta_backup);
                builder.setMessage(getString(R.string.text_backup_out_of_date));
                builder.setPositiveButton(R.string.text_backup_now,
                        this::startBackup);
                builder.setNegativeButton(R.string.action_cancel, null);
                builder.create().show();
            }

            // Non-guests without an authorised account get a sign-in prompt that cannot be
            // dismissed. It is stored in driveAuthDialog, so onResume, which runs right after
            // onCreate, sees it showing and does not open another.
            if (!AppUtils.googleDriveAuthorized && !SubscriptionManager.getInstance().isGuestUser()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle(R.string.app_name);
                String msg = String.format(Locale.getDefault(), "%s account not detected on this device!", AppUtils.keySource);
                builder.setMessage(msg);
                builder.setPositiveButton(R.string.action_sign_in,
                        this::openGoogleAuth);
                builder.setCancelable(false);
                driveAuthDialog = builder.create();
                driveAuthDialog.show();
            }

            // When the doctor has no Firebase UID yet, it is filled in from the signed-in Firebase
            // user; if nobody is signed in, nothing is stored.
            if (AppUtils.isDoctor() && doctor.getFirebaseUId() == null) {
                FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                if (firebaseUser != null) {
                    RealmController.getInstance().updateSettingsInfo(doctor, doctor.getSeoPath(), firebaseUser.getUid());
                }
            }

            RealmController realmController = RealmController.getInstance();
            realmController.seedMedicines(null);

            // The patient list becomes the first content fragment, which also makes it the screen
            // where back asks to exit.
            showPatientsFragment();

		// Any document still waiting for drive sync raises a user notification and a Crashlytics
		// report. The check runs on every launch, so both repeat until that list is empty.
		List<Document> unuploadedDocuments = RealmController.getInstance().getDocumentsForDriveSync(null);
		if(unuploadedDocuments.size() > 0) {
            AppUtils.showCustomNotification(getApplicationContext(), "Document upload failed", "Your documents will be lost if you uninstall the app. Contact support.", AppUtils.NotificationChannelType.DEFAULT);
            FirebaseCrashlytics.getInstance().recordException(new LanbeMexException("Documents are failing to upload."));
		}

            // In doctor mode on Android 13 or newer, the notification permission is requested
            // when it has not been granted yet. The topic subscriptions, the version check and
            // the background sync below it run in either case.
            if(AppUtils.isDoctor()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        // Already granted; nothing to request.
                    } else {
                        // You can directly ask for the permission.
                        // The registered ActivityResultCallback gets the result of this request.
                        registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                                    granted -> onNotificationPermission(granted)
                        ).launch(Manifest.permission.POST_NOTIFICATIONS);
                    }
                }
                // Doctor mode tags analytics with the doctor and subscribes to general and
                // per-user topics. It then checks for a newer app version.
                Analytics.getInstance(getApplicationContext()).setUser(doctor);
                NotificationTopics.subscribeTopic(NotificationTopics.TopicType.DEFAULT);
                NotificationTopics.subscribeUserTopic(NotificationTopics.TopicType.DEFAULT);
                NotificationTopics.subscribeUserTopic(NotificationTopics.TopicType.PAYMENT);
                NotificationTopics.subscribeUserTopic(NotificationTopics.TopicType.APPOINTMENT);
                NotificationTopics.subscribeUserTopic(NotificationTopics.TopicType.REWARD);
                NotificationTopics.subscribeTopic(NotificationTopics.TopicType.PROMOTION);
                NotificationTopics.subscribeUserTopic(NotificationTopics.TopicType.PROMOTION);
                checkAppVersionAsync();
            }else{
                // Staff mode subscribes only to reception topics and must pass checkSubscription,
                // whose dialogs only let the user close the activity when no current subscription
                // is found.
                NotificationTopics.subscribeTopic(NotificationTopics.TopicType.RECEPTION);
                NotificationTopics.subscribeUserTopic(NotificationTopics.TopicType.RECEPTION);
                checkSubscription();
            }
            // The sync jobs start on AsyncTask's shared background executor rather than the UI
            // thread.
            AsyncTask.execute(this::syncBackgroundJobs);
        }catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            new StringBuilder().append("onCreate: Error Message - ").append(e.getMessage());
            e.printStackTrace();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_name));
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage(getString(R.string.msg_app_error_contact_support));
            builder.setCancelable(false);
            // The dialog cannot be cancelled, and its only button closes the activity, because
            // setup did not finish.
            builder.setNegativeButton(getString(R.string.action_cancel), this::finishAfterError);
            builder.create().show();
        }
    }

    /**
     * Receives the notification permission result. The body ignores the answer, so topic
     * subscription and sync go ahead either way.
     */
    public static void onNotificationPermission(Boolean isGranted) {

    }

    /**
     * Opens the app's store listing and finishes this activity.
     */
    private void openPlayStoreListing(DialogInterface dialogInterface, int which) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=in.lanbemex.android"));
        startActivity(intent);
        finish();
    }

    /**
     * The text labels uid as UserId and firestoreUid as FirestoreUserId. The current version is
     * the literal 119, the same value checkAppVersion compares against.
     */
    private void sendUpdateIssueEmail(String doctorEmail, String uid, String firestoreUid, long versionNumberFirestore, DialogInterface dialogInterface, int i) {
        // Subject and body use the default locale. The body lists both user ids and the two
        // version numbers on separate lines for support.
        String subject = String.format(Locale.getDefault(), "Update Available Issue from %s", doctorEmail);
        String message = String.format(Locale.getDefault(), "UserId: %s\n" +
                        "DoctorEmail: %s\n" +
                        "FirestoreUserId: %s\n" +
                        "CurrentVersion: %d\n" +
                        "FirestoreVersion: %d",
                uid, doctorEmail, firestoreUid, 119, versionNumberFirestore);
        AppUtils.sendEmail(this, getString(R.string.text_support_link), subject, message);
    }

    private void showUpdateAvailableDialog(long versionNumberFirestore, String doctorEmail, String uid, String firestoreUid) {
        // This runs after a background check, so the activity may already be finishing by then; in
        // that case no dialog is shown.
        if(isFinishing()) return;

        new MaterialAlertDialogBuilder(this)
                .setCancelable(false)
                .setTitle(R.string.text_update_available)
                .setMessage(String.format(Locale.getDefault(), getString(R.string.text_update_to_latest_msg), versionNumberFirestore, 119))
                .setPositiveButton(R.string.action_update_now, this::openPlayStoreListing)
                .setNegativeButton(R.string.action_close, null)
                .setNeutralButton(R.string.action_email, (alertDialog, i) -> sendUpdateIssueEmail(doctorEmail, uid, firestoreUid, versionNumberFirestore, alertDialog, i))
                .create()
                .show();
    }

    /**
     * Runs on a background thread from checkAppVersionAsync, and the Firestore read returns its
     * value directly. Only a version above 119 posts the dialog to the UI thread. Any exception is
     * printed and ignored, so a failed read shows no prompt.
     */
    private void checkAppVersion(String firestoreUid, String doctorEmail, String uid) {
        try {
            long versionNumberFirestore = FirestoreManager.getInstance().getLargestAppVersion(firestoreUid);
            new StringBuilder().append("checkAppVersion: largestAppVersion: ").append(versionNumberFirestore);
            if (versionNumberFirestore > 119L) {
                runOnUiThread(() -> showUpdateAvailableDialog(versionNumberFirestore, doctorEmail, uid, firestoreUid));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the activity after the connection-error dialog, since staff mode cannot go on without
     * the subscription check.
     */
    private void finishOnDismiss(DialogInterface dialogInterface, int i) {
        finish();
    }

    private void finishOnClose(DialogInterface dialogInterface, int i) {
        finish();
    }

    /**
     * Completion handler for the staff-mode payment-history query started by checkSubscription.
     */
    private void onSubscriptionsLoaded(Task<QuerySnapshot> task) {
        // A failed query blocks the app behind a closing dialog instead of assuming a
        // subscription.
        if (!task.isSuccessful()) {
            Exception e = task.getException();
            if(e != null)
                e.printStackTrace();

            AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                    .setCancelable(false)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.msg_connection_error)
                    .setPositiveButton(R.string.action_close, this::finishOnDismiss)
                    .create();
            alertDialog.show();
            return;
        }
        boolean lookupKeyFound = false;
        for (DocumentSnapshot inAppPurchase : task.getResult().getDocuments()) {

            // Missing fields fall back to an empty sku and an expiry of 0. A record without
            // expiryTimeMillis therefore counts as expired and is skipped.
            String sku = AppUtils.firstNonNull(inAppPurchase.getString("sku"), "");
            long expiryTimeMillis = AppUtils.firstNonNull(inAppPurchase.getLong("expiryTimeMillis"), 0L);
            long currentTimeMillis = System.currentTimeMillis();

            // A record counts as expired only when now is strictly later than its expiry; one
            // expiring at this exact millisecond still counts.
            if(currentTimeMillis > expiryTimeMillis) {
                continue;
            }
            String LEDGER_KEY = ReminderTemplates.ledgerKey;
            String LOOK_UP_KEY_EIGHT = ReminderTemplates.lookupKeyEight;
            String LOOK_UP_KEY_NINE = ReminderTemplates.lookupKeyNine;
            String LOOK_UP_KEY_TEN = ReminderTemplates.lookupKeyTen;
            // Matches the sku case-insensitively against four keys from ReminderTemplates; the
            // first current match ends the loop.
            if (sku.equalsIgnoreCase(LEDGER_KEY)
                    || sku.equalsIgnoreCase(LOOK_UP_KEY_EIGHT)
                    || sku.equalsIgnoreCase(LOOK_UP_KEY_NINE)
                    || sku.equalsIgnoreCase(LOOK_UP_KEY_TEN)) {
                lookupKeyFound = true;
                break;
            }
        }
        // A match marks the session as subscribed and goes on to the version check that doctor
        // mode reaches directly.
        if (lookupKeyFound) {
            SubscriptionManager.getInstance().setSubscribed();
            checkAppVersionAsync();
        }else{
            // Without a match the user can only close the app, and a background job is queued to
            // recheck payment history.
            AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                    .setCancelable(false)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.text_receptionist_subscription_expired)
                    .setPositiveButton(R.string.action_close, this::finishOnClose)
                    .create();
            alertDialog.show();
            // recheck payment history
            InAppPaymentHistoryRecheckJobService.enqueue(getApplicationContext());
        }
    }

    /**
     * Exit-confirmation handler: it finishes the activity, and after a first-use launch it also
     * kills this process.
     */
    private void exitApp(DialogInterface dialogInterface, int i) {
        finish();
        if (firstUse) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    private void showError(Exception e) {
        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
    }

    private void openFreeForeverGuide(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://bit.ly/FREE_FOREVER_GUIDE_LINK"));
        startActivity(intent);
    }

    /**
     * Starts the sign-in screen with the activityForResult extra set. Because it uses
     * startActivity, no result comes back to this activity.
     */
    private void openGoogleAuth(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent(this, GoogleAuthActivity.class);
        intent.putExtra("activityForResult", true);
        startActivity(intent);
    }

    /**
     * Each sync start has its own try block, so a failure in the document sync still lets the
     * Firestore database sync run. Both failures go to Crashlytics.
     */
    private void syncBackgroundJobs() {
        try {
            // firestore document sync service
            SyncDocumentJobService.startAllSyncInForeground(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        try {
            // firestore database realtime sync service
            SyncFirestoreJobService.syncNow(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void finishAfterError(DialogInterface dialogInterface, int i) {
        finish();
    }

    private void openSubscribe(DialogInterface dialogInterface, int i) {
        // Opens the billing screen with request code 103.
        startActivityForResult(new Intent(this, InAppBillingActivity2.class), 103);
    }

    public static void dismissSnackbar(Snackbar snackbar, View v) {
        snackbar.dismiss();
    }

    /**
     * Success callback of restorePremiumPurchases. An unsubscribed user over quota is switched to
     * free-forever mode and shown a dialog; with pendingCount 100 that happens at 101 patients or
     * 401 visits. Otherwise a snackbar shows the last sync time, if any.
     */
    private void showSyncStatus(Toolbar toolbar, List<?> purchaseList) {
        long docVisitCount = RealmController.getInstance().countPatientVisits(null);
        long docPatientCount = RealmController.getInstance().countPatients(null);
        if(!SubscriptionManager.getInstance().isSubscribed() && (docPatientCount > AppUtils.pendingCount || docVisitCount > (4 * AppUtils.pendingCount))) {
            SubscriptionManager.getInstance().enableFreeForeverMode();
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle(R.string.text_no_subscription);
            builder.setMessage(getString(R.string.text_learn_more_free_forever_mode) + " " + getString(R.string.text_learn_more_free_forever_mode_data_loss));
            builder.setPositiveButton(R.string.action_learn_more, this::openFreeForeverGuide);
            builder.setNegativeButton(R.string.text_subscribe, this::openSubscribe);
            builder.setNeutralButton(R.string.action_ok, null);
            builder.create().show();
            return;
        }
        // Formats as day, short month name, year and 24-hour time in the current configuration
        // locale.
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy HH:mm", getResources().getConfiguration().locale);

        // A finish time of 0 means no sync finish is recorded, so no snackbar is shown.
        if(SyncFirestoreJobService.SyncRunner.SyncEvent.getFinishTime() != 0) {
            String message = "Successful Sync on: " + formatter.format(new Date(SyncFirestoreJobService.SyncRunner.SyncEvent.getFinishTime()));
            final Snackbar snackbar = Snackbar.make(toolbar, message, Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.action_ok, v -> dismissSnackbar(snackbar, v));
            snackbar.show();
        }
    }

    private void openProfileFromAvatar(View v) {
        openDoctorProfile();
    }

    /**
     * Realm change listener: it swaps in the updated doctor before redrawing, so later reads of
     * doctor see the new data.
     */
    private void loadDoctorAvatar(ShapeableImageView imageViewDoctorAvatar, Doctor doctorNew) {
        doctor = doctorNew;
        loadAvatar(imageViewDoctorAvatar, doctor.getProfileImage());
    }

    private void startBackup(DialogInterface dialogInterface, int i) {
        startActivity(new Intent(this, BackupActivity.class));
    }

    public static void onReviewFlowComplete(Task<Void> task) {
    }

    /**
     * Staff-mode subscription check; the query result arrives later in onSubscriptionsLoaded.
     */
    public void checkSubscription() {
        // Check Subscription
        FirestoreManager.getInstance().fetchInAppPaymentHistoryAsync(doctor.getFirebaseUId(), (task) -> onSubscriptionsLoaded(task));
    }

    /**
     * Needs both a signed-in Firebase user and a stored Firestore UID; if either is missing, no
     * check runs. The Firestore read runs on AsyncTask's executor, off the UI thread.
     */
    public void checkAppVersionAsync() {
        String firestoreUid = doctor.getFirebaseUId();
        String doctorEmail = doctor.getEmailAddress();
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null && firestoreUid != null) {
            String uid = firebaseUser.getUid();
            AsyncTask.execute(() -> checkAppVersion(firestoreUid, doctorEmail, uid));
        }
    }

    /**
     * In doctor mode, logout clears the logged-in flag, finishes and ends the process with
     * System.exit. Staff mode only shows a toast, so staff cannot log out from here.
     */
    public final void closeApp() {
        if (AppUtils.isDoctor()) {
            clearPreferences();
            finish();
            System.exit(0);
        } else {
            Toast.makeText(getApplicationContext(), "You can just close the app.", Toast.LENGTH_SHORT).show();
        }
    }

    public final void openAbout() {
        startActivity(new Intent(this, AboutActivity.class));
    }

    /**
     * Routes drawer taps; several features show a sign-up prompt to guest accounts instead. The
     * drawer closes after every item, and returning true marks the tapped item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == R.id.nav_patients) {
            showPatientsFragment();
        } else if (id == R.id.nav_patient_followup) {
            Intent intent = new Intent(getApplicationContext(), PatientFollowUpActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_services) {
            showServicesFragment();
        } else if (id == R.id.nav_my_medicines) {
            startActivity(new Intent(this, MyMedicinesActivity.class));
        } else if (id == R.id.nav_charts) {
            openCharts();
        } else if (id == R.id.nav_patient_documents) {
            Intent intent = new Intent(getApplicationContext(), PatientDocumentFilterActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_my_clinics) {
            openClinics();
        } else if (id == R.id.nav_my_profile) {
            openDoctorProfile();
        } else if (id == R.id.nav_manage_receptionist) {
            // Guests see a sign-up-with-email dialog instead of the receptionist manager; the same
            // pattern follows for device sync and SMS settings.
            if (!SubscriptionManager.getInstance().isGuestUser()) {
                openReceptionistManager();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.text_signup_withEmail_ForFeature);
                builder.create().show();
            }
        } else if (id == R.id.nav_account_settings) {
            this.openAccountSettings();
        } else if (id == R.id.nav_device_sync) {
            if (!SubscriptionManager.getInstance().isGuestUser()) {
                Intent intent;
                intent = new Intent(getApplicationContext(), FirebaseUserActivity.class);
                startActivity(intent);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.text_signup_withEmail_ForFeature);
                builder.create().show();
            }
        } else if (id == R.id.nav_sms_settings) {
            if (!SubscriptionManager.getInstance().isGuestUser()) {
                Intent intent = new Intent(getApplicationContext(), SMSReminderSettingsActivity.class);
                startActivity(intent);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.text_signup_withEmail_ForFeature);
                builder.create().show();
            }
        } else if (id == R.id.nav_our_products) {
            Intent intent = new Intent(getApplicationContext(), OurProductsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_invite) {
            // Guests get the rewards sign-up dialog instead of the invite screen.
            if (!SubscriptionManager.getInstance().isGuestUser()) {
                Intent intent = new Intent(getApplicationContext(), InviteActivity.class);
                startActivity(intent);
            } else {
                showRewardsSignupDialog();
            }
        } else if (id == R.id.nav_sub_status) {
            Intent intent = new Intent(getApplicationContext(), InAppBillingActivity2.class);
            startActivity(intent);
        } else if (id == R.id.nav_share) {
            // Non-guests share through the invite screen, while guests get the plain-text share
            // chooser.
            if (!SubscriptionManager.getInstance().isGuestUser()) {
                Intent intent = new Intent(getApplicationContext(), InviteActivity.class);
                startActivity(intent);
            } else {
                shareApp();
            }
        } else if (id == R.id.nav_rate) {
            // Tries the store app's URI scheme first and falls back to the web listing when no app
            // can handle it.
            final Uri uri = Uri.parse("market://details?id=" + instance.getPackageName());
            Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(rateAppIntent);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + instance.getPackageName())));
            }
        } else if (id == R.id.nav_tutorials) {
            final Uri uri = Uri.parse(getString(R.string.url_youtube_tutorial));
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        } else if (id == R.id.nav_guides) {
            Uri uri = Uri.parse(getString(R.string.url_userGuide));
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        } else if (id == R.id.nav_feedback) {
            final Uri uri = Uri.parse("https://docs.google.com/forms/d/e/FEEDBACK_FORM_ID/viewform");
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        } else if (id == R.id.nav_support_chat) {
            // Asks for confirmation before leaving the app for the support chat link.
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.text_contact_support)
                    .setIcon(R.drawable.logo)
                    .setMessage(R.string.text_contact_support_message)
                    .setPositiveButton(R.string.action_ok, this::openWhatsAppSupport)
                    .setNegativeButton(R.string.action_cancel, null)
                    .create()
                    .show();
        } else if (id == R.id.nav_changelog) {
            WhatsNewDialog.show(this);
        } else if (id == R.id.nav_about) {
            this.openAbout();
        } else if (id == R.id.nav_logout) {
            // Guests cannot log out here; they are told to sign up with email first.
            if (!SubscriptionManager.getInstance().isGuestUser()) {
                Toast.makeText(this, getString(R.string.msg_thank_you_for_using_lanbemex), Toast.LENGTH_SHORT).show();
                closeApp();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.text_signup_withEmail_Logout);
                builder.create().show();
            }
        }

        // Runs for every item, including those that started another activity, so the drawer is
        // closed on return.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    private void openWhatsAppSupport(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/910000000000"));
        startActivity(intent);

    }

    /**
     * Single-choice handler: i is the tapped position in the criteria array. It is stored in the
     * field, in AppUtils and in preferences as a long, then invalidateOptionsMenu rebuilds the
     * menu. commit writes synchronously on the UI thread.
     */
    private void saveSearchCriteria(DialogInterface dialogInterface, int i) {
        this.searchCriteria = i;
        AppUtils.patientSearchCriteria = this.searchCriteria;
        SharedPreferences prefs = getSharedPreferences("LanbeMexPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("pSearchCriteria", this.searchCriteria);
        editor.commit();
        this.invalidateOptionsMenu();
        new StringBuilder().append("Setting searchCriteria in prefs: ").append(this.searchCriteria);
    }

    /**
     * Replaces the content with a new chart fragment and records it in currentFragment, so back
     * navigation returns to the patient list.
     */
    public final void openCharts() {
        try {
            currentFragment = ChartPagerFragment.class.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // replace removes whatever fragment is in flContent. The transaction is not added to the
        // back stack, so onBackPressed handles returning to the patient list.
        ft.replace(R.id.flContent, currentFragment);
        ft.commit();
    }

    public final void openClinics() {
        startActivity(new Intent(this, ClinicListActivity.class));
    }

    public final void openDoctorProfile() {
        Intent intent = new Intent(this, DoctorProfileActivity.class);
        Bundle b = new Bundle();
        // Passes ModifyMode as false to the profile screen.
        b.putBoolean("ModifyMode", false);
        intent.putExtras(b);
        startActivity(intent);
    }

    public final void openReceptionistManager() {
        startActivity(new Intent(this, ManageReceptionistActivity.class));
    }

    public final void openAccountSettings() {
        startActivity(new Intent(this, AccountSettingsActivity.class));
    }

    /**
     * Builds a new patient list with the doctor's city, state and pincode as arguments, and makes
     * it currentFragment.
     */
    public final void showPatientsFragment() {
        try {
            currentFragment = PatientListFragment.class.newInstance();
            Bundle args = new Bundle();
            args.putString("City", doctor.getCity());
            args.putString("State", doctor.getState());
            args.putString("Pincode", doctor.getPincode());
            currentFragment.setArguments(args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The same replace-without-back-stack step as the other content switches, so repeated taps
        // simply swap in a fresh list.
        ft.replace(R.id.flContent, currentFragment);
        ft.commit();
    }

    public final void showServicesFragment() {
        try {
            // Switches the content to the service master fragment; like charts, back from it
            // returns to the patient list.
            currentFragment = ServiceMasterFragment.class.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.flContent, currentFragment);
        ft.commit();
    }

    /**
     * Decodes the profile image file and shows it center-cropped. Any exception, such as a null
     * document or an unreadable file, falls back to the default user icon.
     */
    public final void loadAvatar(ShapeableImageView imageView, Document profileImageDocument) {
        try {
            String path = FileManager.getInstance().getFilePath(this, profileImageDocument.getFileName());
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4, which halves the bitmap's
            // memory at the cost of transparency.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bm;
            // try-with-resources closes the file stream even when decoding throws.
            try (FileInputStream fis = new FileInputStream(path)) {
                bm = BitmapFactory.decodeStream(fis, null, options);
            }
            // Removes any colour filter on the view before the decoded photo is shown.
            imageView.clearColorFilter();
            imageView.setImageBitmap(bm);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } catch (Exception e) {
            imageView.setImageResource(R.drawable.ic_user_m);
        }
    }

    public final void setupClinicSpinner() {

        final RealmList<Clinic> clinics = doctor.getClinics();
        int i = 0;
        // Appends without clearing, so it expects a single call. When several clinics match
        // AppUtils.customerId, the last one sets the index.
        for (Clinic clinic : clinics) {
            clinicNames.add(clinic.getDisplayName());
            if (clinic.getUploadedAt() == AppUtils.customerId) {
                selectedClinicIndex = i;
            }
            ++i;
        }

        // simple_list_item_2 supplies two text views. The base adapter fills text1 from
        // clinicNames, and getView then sets the name and puts the address in text2.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_2,
                android.R.id.text1, clinicNames ) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = view.findViewById(android.R.id.text1);
                TextView tv2 = view.findViewById(android.R.id.text2);
                tv.setTextColor(ContextCompat.getColor(tv.getContext(), R.color.grey_900));
                tv2.setTextColor(ContextCompat.getColor(tv2.getContext(), R.color.grey_700));

                // The one-argument setTextAppearance exists only from API 23 (M); older devices
                // use the form that takes a Context.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    tv.setTextAppearance(tv.getContext(), android.R.style.TextAppearance_Material_Body1);
                    tv2.setTextAppearance(tv2.getContext(), android.R.style.TextAppearance_Material_Caption);
                } else {
                    tv.setTextAppearance(android.R.style.TextAppearance_Material_Body1);
                    tv2.setTextAppearance(android.R.style.TextAppearance_Material_Caption);
                }

                Clinic clinic = clinics.get(position);
                // A null clinic keeps the text the base adapter already put in text1 from
                // clinicNames.
                if(clinic == null) return view;
                tv.setText(clinic.getDisplayName());
                tv2.setText(clinic.getAddress());

                return view;
            }
        };
        clinicSpinner.setAdapter(adapter);
        // The hint shows the selected clinic's name, or the first clinic's when nothing matched.
        clinicSpinner.setHint(clinicNames.get(selectedClinicIndex));
        // A position maps back to doctor.getClinics(), whose order matches clinicNames. The chosen
        // clinic's getUploadedAt becomes AppUtils.customerId and is saved as CID with a
        // synchronous commit.
        clinicSpinner.setOnItemClickListener((parent, view, position, id) -> {
            AppUtils.customerId = doctor.getClinics().get(position).getUploadedAt();
            new StringBuilder().append("Utilities.DEFAULT_CLINIC_ID: ").append(AppUtils.customerId);
            SharedPreferences prefs = getSharedPreferences("LanbeMexPreferences", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("CID", AppUtils.customerId);
            editor.commit();
        });
    }

    /**
     * Shares the app's promotional text through the system chooser, so the user picks the target
     * app.
     */
    public final void shareApp() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.msg_app_share_message_menu));
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.action_share_via)));
    }

    /**
     * Message-only dialog with no buttons; the user closes it by tapping outside or pressing back.
     */
    public final void showRewardsSignupDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.app_name);
        builder.setMessage("Signup with Email for Rewards!");
        builder.create().show();
    }

    /**
     * Back never leaves the activity directly. It first closes an open drawer, asks for
     * confirmation on the patient list, and anywhere else returns to the patient list.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (currentFragment instanceof PatientListFragment) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.title_lanbemex_for_android));
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage(getString(R.string.msg_exit));
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.action_yes), this::exitApp);
            builder.setNegativeButton(getString(R.string.action_no), null);
            builder.show();
        } else {
            this.showPatientsFragment();
            return;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    /**
     * Clears the static instance, stops the realtime sync service and detaches observers,
     * including the Realm doctor listener, which is only present when onCreate reached doctor-mode
     * setup.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
        FirestoreRealtimeService.stopSyncService(getApplicationContext());
        SubscriptionManager.status.removeObservers(this);
        if (doctor != null && doctorChangeListener != null) {
            doctor.removeChangeListener(doctorChangeListener);
        }
    }

    /**
     * Handles toolbar menu items, then returns whatever the superclass reports.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        int id = aItem.getItemId();

        if (id == R.id.action_select_search_criteria) {
            new StringBuilder().append("Setting search criteria for dialog to: ").append(AppUtils.patientSearchCriteria);
            List<String> criteriaList = Arrays.asList(LanbeMexApplication.getAppContext().getResources().getStringArray(R.array.search_criteria_list));
            // The dialog preselects the stored criterion, casting AppUtils.patientSearchCriteria
            // to int for the checked index.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                    .setSingleChoiceItems(criteriaList.toArray(new String[0]),
                            (int) AppUtils.patientSearchCriteria,
                            this::saveSearchCriteria)
                    .setNegativeButton(R.string.action_ok, null);
            builder.create().show();
        } else if (id == R.id.action_app_highlights) {
            startActivity(new Intent(this, AppHightlightsActivity.class));
        } else if (id == R.id.action_view_profile) {
            openDoctorProfile();
        } else if (id == R.id.action_settings) {
            this.openAccountSettings();
        } else if (id == R.id.action_logout) {
            closeApp();
        }

        return super.onOptionsItemSelected(aItem);
    }

    /**
     * Search appears only while the patient list is shown; saveSearchCriteria's
     * invalidateOptionsMenu call makes this run again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu aMenu) {

        MenuItem searchItem = aMenu.findItem(R.id.action_search);
        if (currentFragment instanceof PatientListFragment) {
            searchItem.setVisible(true);
        } else {
            searchItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(aMenu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows the sign-in prompt again whenever the activity resumes without an authorised
        // account. The isShowing check stops it from duplicating the dialog that onCreate may
        // already show.
        if (!AppUtils.googleDriveAuthorized && !SubscriptionManager.getInstance().isGuestUser()
                && (driveAuthDialog == null || !driveAuthDialog.isShowing())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle(R.string.app_name);
            String msg = AppUtils.keySource + " account not detected on this device!";
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.action_sign_in,
                    this::openGoogleAuthFromResume);
            builder.setCancelable(false);
            driveAuthDialog = builder.create();
            driveAuthDialog.show();
        }
    }

    /**
     * Same launch as openGoogleAuth, used by the dialog created in onResume.
     */
    private void openGoogleAuthFromResume(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent(this, GoogleAuthActivity.class);
        intent.putExtra("activityForResult", true);
        startActivity(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate under the same counter key.
        outState.putInt("counter", counter);
    }

    /**
     * Marks the user as logged out under key L. commit writes synchronously, which matters because
     * closeApp calls System.exit right after, and that could drop an asynchronous write.
     */
    public final void clearPreferences() {
        // Mark the user as logged out
        Log.i("MainActivity", "Delete user Preferences");
        SharedPreferences prefs = getSharedPreferences("LanbeMexPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("L", false);
        editor.commit();
        AppUtils.loggedIn = false;
    }

}
