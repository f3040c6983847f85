/*
 * Runs the multi-device sync setup screen. When FirebaseAuth's getCurrentUser() is null, it offers
 * a button that opens GoogleAuthActivity for a result. When that result comes back and
 * getCurrentUser() is non-null, a dialog leads into startStatusPolling. The polling Runnable checks
 * each upload stage in a fixed order and re-posts itself every 5 seconds until every stage is done.
 * It then writes the "multiDeviceSetupCompleted" preference, which onCreate reads on the next
 * launch to show the finished state directly. A long press on the icon card reveals a log panel,
 * and while the activity is resumed, each sync event is appended to that panel.
 */
package in.lanbemex.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.card.MaterialCardView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;

import app.base.BaseActivity;
import tracker.CacheTracker;
import app.clinic3.FitnessCertificate;
import app.clinic3.Invoice;
import app.clinic3.MedicalCertificate;
import app.clinic3.Patient;
import app.clinic3.Visit;

import app.util.AppUtils;

import in.lanbemex.android.firebase.FirestoreManager;
import in.lanbemex.android.firebase.SyncFirestoreJobService;
import in.lanbemex.android.job_dispatcher.SyncJobService;

import io.realm.Realm;

import java.util.Locale;

public class FirebaseUserActivity extends BaseActivity {

    /**
     * Passed to startActivityForResult in startGoogleAuth and matched in onActivityResult, so only
     * the return from GoogleAuthActivity can open the start-sync dialog.
     */
    private static final int GOOGLE_AUTH_REQUEST_CODE = 100;

    public MaterialCardView cardMultiDeviceInfo;
    public MaterialCardView cardMultiDeviceNotice;
    public MaterialCardView cardMultiDeviceStatus;
    public TextView textSitBackNote;
    public Button buttonGoogleAuth;

    public ProgressBar progressStep1;
    public ProgressBar progressStep2;
    public ProgressBar progressStep3;
    public ProgressBar progressStep4;
    public ProgressBar progressStep5;
    public ProgressBar progressStep6;
    public TextView textSetupNotice, textMdStatus1, textMdStatus2, textMdStatus3,
            textMdStatus4, textMdStatus5, textMdStatus6, textMdItem1, textMdItem2,
            textMdItem3, textMdItem4, textMdItem5, textMdItem6;

    /**
     * Both stay null until startStatusPolling runs, which is why onDestroy checks them before
     * removing callbacks.
     */
    public Handler handler = null;
    public Runnable statusRunnable = null;

    @Override
    public void onAccessDenied() {
        super.onAccessDenied();
        new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                .setCancelable(false)
                .setTitle(R.string.app_name)
                .setMessage(R.string.error_access_denied_receptionist)
                .setPositiveButton(R.string.action_close, (dialog, which) -> onCloseClicked(dialog, which)).create().show();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both checks must pass: a result for another request code, or a null getCurrentUser()
        // result, shows nothing and leaves the auth button as it was.
        if (requestCode == GOOGLE_AUTH_REQUEST_CODE && FirebaseAuth.getInstance().getCurrentUser() != null) {
            new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                    .setCancelable(false)
                    .setTitle(R.string.app_name)
                    .setMessage(String.format(Locale.getDefault(), "Device Sync Enabled %s", AppUtils.codePointToString(0x1F60A)))
                    .setPositiveButton(R.string.action_lets_start, (dialog, which) -> onStartSyncClicked(dialog, which)).create().show();
        }
    }

    /**
     * Setting the height to WRAP_CONTENT lets a view that was laid out with a fixed height grow to
     * fit its content; requestLayout is needed for the new params to take effect. onResume also
     * uses this method as the click listener of the log text.
     */
    public static void expandToWrapContent(View v) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        v.requestLayout();
    }

    /**
     * Every long press starts a Firestore sync, including presses after the panel is already
     * shown. The card's checked state acts as a one-time flag, so the expand step and the send-log
     * listener are set up only once. Returning true consumes the long press.
     */
    private boolean onIconLongClick(final MaterialCardView iconView, final View statusView) {

        // Starts the Firestore sync
        SyncFirestoreJobService.runSyncAsync(getApplicationContext());

        // Only the first long press shows the view
        if (iconView.isChecked())
            return true;

        // The caller passes the long-pressed view as statusView, and that view is the icon card
        // itself, so the card expands in place.
        expandToWrapContent(statusView);
        iconView.setChecked(true);
        findViewById(R.id.layoutFirestoreSyncStatus).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonSendLog).setOnClickListener(view -> sendSyncLog(view));

        return true;
    }

    /**
     * Mails the whole text of the status log through a chooser. The subject includes
     * AppUtils.keySource, so reports can be told apart by that value.
     */
    private void sendSyncLog(final View view) {

        TextView textView = findViewById(R.id.textViewFirestoreSyncStatus);
        String logText = textView.getText().toString();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("vnd.android.cursor.dir/email");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.text_support_link)});
        intent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(), "Zip Logs from %s", AppUtils.keySource));
        intent.putExtra(Intent.EXTRA_TEXT, logText);
        startActivity(Intent.createChooser(intent, getString(R.string.text_share_intent)));
    }

    /**
     * Chooses one of three states. A null getCurrentUser() result shows the auth button. A non-null
     * result with the preference already set shows the completed notice. A non-null result without
     * the preference restarts polling, so setup picks up again if the screen is reopened mid-way.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firebase_user);

        final Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setTitle(R.string.text_device_sync);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        cardMultiDeviceInfo = findViewById(R.id.cardview_firebase_multi_device_info);
        cardMultiDeviceNotice = findViewById(R.id.cardview_firebase_multi_device_notice);
        cardMultiDeviceStatus = findViewById(R.id.cardview_firebase_multi_device_status);
        textSitBackNote = findViewById(R.id.textview_sit_back_note);

        buttonGoogleAuth = findViewById(R.id.buttonGoogleAuth);

        progressStep1 = findViewById(R.id.progressBar1);
        progressStep2 = findViewById(R.id.progressBar2);
        progressStep3 = findViewById(R.id.progressBar3);
        progressStep4 = findViewById(R.id.progressBar4);
        progressStep5 = findViewById(R.id.progressBar5);
        progressStep6 = findViewById(R.id.progressBar6);

        textSetupNotice = findViewById(R.id.textview_setup_notice);
        textMdStatus1 = findViewById(R.id.text_md_status_1);
        textMdStatus2 = findViewById(R.id.text_md_status_2);
        textMdStatus3 = findViewById(R.id.text_md_status_3);
        textMdStatus4 = findViewById(R.id.text_md_status_4);
        textMdStatus5 = findViewById(R.id.text_md_status_5);
        textMdStatus6 = findViewById(R.id.text_md_status_6);

        textMdItem1 = findViewById(R.id.textview_md_item_1);
        textMdItem2 = findViewById(R.id.textview_md_item_2);
        textMdItem3 = findViewById(R.id.textview_md_item_3);
        textMdItem4 = findViewById(R.id.textview_md_item_4);
        textMdItem5 = findViewById(R.id.textview_md_item_5);
        textMdItem6 = findViewById(R.id.textview_md_item_6);

        // The card is made checkable and starts unchecked, because onIconLongClick relies on the
        // checked state to run its one-time setup.
        MaterialCardView cardMultiDeviceIcon = findViewById(R.id.cardview_firebase_multi_device_icon);
        cardMultiDeviceIcon.setCheckable(true);
        cardMultiDeviceIcon.setChecked(false);
        cardMultiDeviceIcon.setOnLongClickListener(view -> onIconLongClick(cardMultiDeviceIcon, view));

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {

            // Same preferences file and key that the polling Runnable writes when the last stage
            // finishes.
            SharedPreferences sharedPref = getApplication().getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);

            boolean multiDeviceSetupCompleted = sharedPref.getBoolean("multiDeviceSetupCompleted", false);
            if (multiDeviceSetupCompleted) {

                // setSetupViewsVisible(false) shows the info card and the auth button and hides
                // the notice. The lines after it then hide the button and show the notice again,
                // so this order must be kept.
                setSetupViewsVisible(false);

                buttonGoogleAuth.setVisibility(View.GONE);
                textSitBackNote.setText(getString(R.string.notification_firebase_multi_device_setup));
                cardMultiDeviceNotice.setVisibility(View.VISIBLE);
                textSetupNotice.setText(getString(R.string.msg_md_status_completed));
                cardMultiDeviceNotice.setCardBackgroundColor(getResources().getColor(R.color.colorAccent));

            } else {

                // startStatusPolling already hides the button through setSetupViewsVisible(true);
                // the next line hides it again.
                startStatusPolling();
                buttonGoogleAuth.setVisibility(View.GONE);
            }

        } else {

            buttonGoogleAuth.setVisibility(View.VISIBLE);
            buttonGoogleAuth.setOnClickListener(view -> startGoogleAuth(view));
        }
    }

    private void onCloseClicked(final DialogInterface dialog, final int which) {

        finish();
    }

    private void onStartSyncClicked(final DialogInterface dialog, final int which) {

        startStatusPolling();
    }

    /**
     * Starts a Firestore sync, shows the progress views and posts a new Runnable. Each pass of the
     * Runnable finds the first unfinished stage, shows its spinner and re-posts after 5000 ms.
     * Stages after that one are not checked in the same pass. Each call replaces the handler and
     * statusRunnable fields with new instances.
     */
    public final void startStatusPolling() {

        // Start the service
        SyncFirestoreJobService.runSyncAsync(getApplicationContext());

        setSetupViewsVisible(true);

        handler = new Handler();
        statusRunnable = new Runnable() {
            @Override
            public void run() {

                // Every spinner is hidden at the start of a pass, so only the stage that is
                // pending in this pass shows one.
                progressStep1.setVisibility(View.GONE);
                progressStep2.setVisibility(View.GONE);
                progressStep3.setVisibility(View.GONE);
                progressStep4.setVisibility(View.GONE);
                progressStep5.setVisibility(View.GONE);
                progressStep6.setVisibility(View.GONE);
                final Realm realm = Realm.getDefaultInstance();
                final long numSyncedRecords = FirestoreManager.getInstance().countSyncedRecords(realm);
                // When the synced-record count reaches MAX_PATIENT_COUNT_FOR_SETUP, the screen
                // shows the support-guidance message and hides the status card. Nothing is
                // re-posted in this branch, so polling stops.
                if (numSyncedRecords >= FirestoreManager.MAX_PATIENT_COUNT_FOR_SETUP) {

                    textSetupNotice.setText(getString(R.string.msg_md_support_guidance_required));
                    cardMultiDeviceStatus.setVisibility(View.GONE);
                    textSitBackNote.setVisibility(View.GONE);

                } else if (!FirestoreManager.getInstance().isReadyForSync(realm)) {

                    // Stage 1 waits on isReadyForSync; no upload counts are read until it returns
                    // true.
                    progressStep1.setVisibility(View.VISIBLE);
                    textMdStatus1.setText(getString(R.string.status_in_progress));
                    handler.postDelayed(this, 5000);

                } else {

                    progressStep1.setVisibility(View.GONE);
                    textMdStatus1.setText(getString(R.string.status_completed));
                    // Counts Patient rows whose firebaseSyncTracker.updatedLocally flag is true.
                    // Visits are counted only after this reaches zero, and invoices only after
                    // visits reach zero, so stages finish strictly in order. For example, 12
                    // pending patients show "2. Uploading 12 Patients" and trigger a retry in 5 s.
                    final long numPatientUpdatesPending = realm
                            .where(Patient.class)
                            .equalTo("syncMetadata.synced", true)
                            .count();
                    if (numPatientUpdatesPending > 0) {

                        progressStep2.setVisibility(View.VISIBLE);
                        textMdStatus2.setText(getString(R.string.status_in_progress));
                        textMdItem2.setText(String.format(Locale.getDefault(), "2. Uploading %d Patients", numPatientUpdatesPending));
                        handler.postDelayed(this, 5000);

                    } else {

                        // Once the count reaches zero, the label goes back to its form without a
                        // number, so an old count does not stay on screen.
                        textMdItem2.setText("2. Uploading Patients");
                        progressStep2.setVisibility(View.GONE);
                        textMdStatus2.setText(getString(R.string.status_completed));

                        final long numVisitUpdatesPending = realm
                                .where(Visit.class)
                                .equalTo("syncMetadata.synced", true)
                                .count();
                        if (numVisitUpdatesPending > 0) {

                            progressStep3.setVisibility(View.VISIBLE);
                            textMdStatus3.setText(getString(R.string.status_in_progress));
                            textMdItem3.setText(String.format(Locale.getDefault(), "3. Uploading %d Visit Records", numVisitUpdatesPending));
                            handler.postDelayed(this, 5000);

                        } else {

                            textMdItem3.setText("3. Uploading Visits");
                            progressStep3.setVisibility(View.GONE);
                            textMdStatus3.setText(getString(R.string.status_completed));

                            // Invoice rows stand for payment records in the label, hence "Payment
                            // Records" rather than the class name.
                            final long numInvoiceUpdatesPending = realm
                                    .where(Invoice.class)
                                    .equalTo("metadata.synced", true)
                                    .count();
                            if (numInvoiceUpdatesPending > 0) {

                                progressStep4.setVisibility(View.VISIBLE);
                                textMdStatus4.setText(getString(R.string.status_in_progress));
                                textMdItem4.setText(String.format(Locale.getDefault(), "4. Uploading %d Payment Records", numInvoiceUpdatesPending));
                                handler.postDelayed(this, 5000);

                            } else {

                                progressStep4.setVisibility(View.GONE);
                                textMdStatus4.setText(getString(R.string.status_completed));
                                textMdItem4.setText("4. Uploading Payments");

                                // Stage 5 counts as complete only when the findFirst() result is
                                // null for both the FitnessCertificate query and the
                                // MedicalCertificate query on the same updatedLocally flag.
                                if (realm
                                        .where(FitnessCertificate.class)
                                        .equalTo("syncMetadata.synced", true)
                                        .findFirst() == null
                                        && realm
                                        .where(MedicalCertificate.class)
                                        .equalTo("audit.synced", true)
                                        .findFirst() == null) {

                                    progressStep5.setVisibility(View.GONE);
                                    textMdStatus5.setText(getString(R.string.status_completed));
                                    progressStep6.setVisibility(View.VISIBLE);
                                    textMdStatus6.setText(getString(R.string.status_in_progress));

                                    // Runs only after all Firestore uploads have finished
                                    SyncJobService.runSyncAsync(getApplicationContext(), true);

                                    handler.postDelayed(() -> {

                                    // While backupRunning is true, stage 6 stays in progress and
                                    // the Runnable retries after 5 s.
                                    if (SyncJobService.backupRunning.get()) {
                                        handler.postDelayed(this, 5000);
                                    } else {

                                        // commit writes synchronously, so the flag is stored
                                        // before the notice changes and the next onCreate will
                                        // skip polling.
                                        final SharedPreferences sharedPref = getApplication().getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
                                        final SharedPreferences.Editor prefsEditor = sharedPref.edit();
                                        prefsEditor.putBoolean("multiDeviceSetupCompleted", true);
                                        prefsEditor.commit();

                                        progressStep6.setVisibility(View.GONE);
                                        textMdStatus6.setText(getString(R.string.status_completed));
                                        textSitBackNote.setText(getString(R.string.notification_firebase_multi_device_setup));
                                        textSetupNotice.setText(getString(R.string.msg_md_status_completed));
                                        cardMultiDeviceNotice.setCardBackgroundColor(getResources().getColor(R.color.colorAccent));

                                        // Shows a notification on the FIRESTORE_SYNC_COMPLETED
                                        // channel type, which tells the user setup finished even
                                        // if they are not looking at this screen.
                                        AppUtils.showCustomNotification(
                                                getApplicationContext(),
                                                getString(R.string.nav_device_sync),
                                                getString(R.string.notification_firebase_multi_device_setup),
                                                AppUtils.NotificationChannelType.FIRESTORE_SYNC_COMPLETED
                                        );
                                    }
                                    }, 5000);

                                } else {
                                    // At least one certificate query returned a non-null
                                    // findFirst() result, so stage 5 stays in progress and is
                                    // checked again in 5 s.
                                    progressStep5.setVisibility(View.VISIBLE);
                                    textMdStatus5.setText(getString(R.string.status_in_progress));
                                    handler.postDelayed(this, 5000);
                                }
                            }
                        }
                    }
                }
            }
        };
        // post, not a direct call, so the first pass runs on a later turn of the main looper,
        // after this method returns.
        handler.post(statusRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes a pending re-post so the Runnable does not run against views of a destroyed
        // activity. The null check covers screens where polling never started, such as the
        // auth-button state.
        if (handler != null && statusRunnable != null)
            handler.removeCallbacksAndMessages(null);
    }

    private void startGoogleAuth(final View view) {

        final Intent intent = new Intent(this, GoogleAuthActivity.class);
        // Extra passed to GoogleAuthActivity together with the request code; how it is read there
        // is not part of this class.
        intent.putExtra("activityForResult", true);
        startActivityForResult(intent, GOOGLE_AUTH_REQUEST_CODE);
    }

    /**
     * Switches between two groups that never show together: the intro group (info card and auth
     * button) and the progress group (notice card, status card and sit-back note).
     */
    public final void setSetupViewsVisible(final boolean enabled) {

        if (enabled) {
            cardMultiDeviceInfo.setVisibility(View.GONE);
            buttonGoogleAuth.setVisibility(View.GONE);

            cardMultiDeviceNotice.setVisibility(View.VISIBLE);
            cardMultiDeviceStatus.setVisibility(View.VISIBLE);
            textSitBackNote.setVisibility(View.VISIBLE);
        } else {
            cardMultiDeviceInfo.setVisibility(View.VISIBLE);
            buttonGoogleAuth.setVisibility(View.VISIBLE);

            cardMultiDeviceNotice.setVisibility(View.GONE);
            cardMultiDeviceStatus.setVisibility(View.GONE);
            textSitBackNote.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // The toolbar's up button closes the screen; the item is still passed to super either way.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the text each time as the old text plus a new line. For example, old text "A" and
     * an event with status RUNNING and message "m" give "A\nState: RUNNING :: Message: m\n". The
     * log grows with every event and is never trimmed.
     */
    public static void appendSyncStatus(
            final TextView textView,
            final SyncFirestoreJobService.SyncRunner.SyncEvent event
    ) {
        final String eventText = String.format(
                Locale.getDefault(), "%s\nState: %s :: Message: %s\n",
                textView.getText().toString(),
                event.getStatus().name(),
                event.getMessage()
        );
        textView.setText(eventText);

        // Only a FINISHED event adds the summary. If Gson serialization throws, the stack trace is
        // printed and the summary is skipped, while the event line already written stays.
        if (event.getStatus().equals(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.FINISHED)) {
            final CacheTracker connectionState = FirestoreManager.getInstance().getConnectionState();
            try {
                final String summary = new Gson().toJson(connectionState);
                textView.setText(String.format(Locale.getDefault(),
                        "%s\n\nSummary: %s\n", textView.getText(), summary));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        // Paired with the registration in onResume, so the activity is only passed to statusLog
        // while it is in the foreground.
        super.onPause();

        // Stop receiving sync status updates
        SyncFirestoreJobService.SyncRunner.statusLog.removeObservers(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Looked up again on each resume, and a fresh callback bound to this view is registered
        // each time.
        final TextView textView = findViewById(R.id.textViewFirestoreSyncStatus);
        // A tap on the log text expands it to full height, the same as the long press does for the
        // icon card.
        textView.setOnClickListener(FirebaseUserActivity::expandToWrapContent);

        SyncFirestoreJobService.SyncRunner.statusLog.observe(this,
                syncEvent -> appendSyncStatus(textView, syncEvent));
    }
}
