/*
 * Runs the restore of patient documents after sign-in. On creation it rebuilds the restore job
 * queue: old jobs are cleared, then one job is created per document that needs restoring, and the
 * count is shown. Tapping the account row fetches a Google access token, after which startRestore
 * launches the document and thumbnail restore services. Progress arrives through
 * PatientDocumentRestoreService.progressData between onResume and onPause. When done reaches the
 * total, the documentRestoreRequired flag is cleared and the user goes back to MainActivity. Skip
 * and in-background also clear that flag and return, and skip additionally starts the document
 * restore service.
 */
package in.lanbemex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.tejpratapsingh.googledriverest.modal.GDAuthResponse;

import app.base.BaseActivity;

import com.google.android.material.snackbar.Snackbar;

import app.clinic2.NetworkUtils;

import app.data.RealmController;

import app.clinic.ProgressDialogFragment;

import in.lanbemex.android.helper.LanbeMexException;
import in.lanbemex.android.service.PatientDocumentRestoreService;
import in.lanbemex.android.service.PatientDocumentThumbRestoreService;

import io.realm.Realm;

import java.util.List;
import java.util.Locale;

import app.clinic3.Document;
import app.clinic3.Reminder;

import app.util.AppUtils;

import androidx.cardview.widget.CardView;

public class PatientDocumentRestoreActivity extends BaseActivity {

    public final String className = PatientDocumentRestoreActivity.class.getSimpleName();
    /**
     * Filled in onCreate; startRestore uses selectAccountLayout, skipButton and inBackgroundButton
     * directly, so the layout must provide them.
     */
    public CardView selectAccountLayout;
    public LinearLayout progressLayout;
    public ProgressBar restoreProgressBar;
    public TextView selectAccountText;
    public TextView restoreStatusText;
    public Button inBackgroundButton;
    public Button skipButton;

    /**
     * Created at most once; both registerStatusReceiver and onCreate check for null first.
     */
    public BroadcastReceiver statusReceiver = null;

    @Override
    public void showAccessDeniedDialog() {
        super.showAccessDeniedDialog();

        DialogInterface.OnClickListener listener = (dialog, which) -> onDialogFinish(dialog, which);

        new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                .setCancelable(false)
                .setTitle(R.string.app_name)
                .setMessage(R.string.error_access_denied_receptionist)
                .setPositiveButton(R.string.action_close, listener)
                .create()
                .show();

    }

    private void onDialogFinish(DialogInterface dialog, int which) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_document_restore);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        selectAccountLayout = findViewById(R.id.layoutPatientDocumentRestoreSelectAccount);
        if (selectAccountLayout != null) {
            selectAccountLayout.setOnClickListener(this::onSelectAccountClick);
        }

        progressLayout = findViewById(R.id.layoutPatientDocumentRestoreProgress);
        // Progress stays hidden until the first progress report makes it visible.
        progressLayout.setVisibility(View.GONE);
        restoreProgressBar = findViewById(R.id.progressBarPatientDocumentRestore);
        restoreStatusText = findViewById(R.id.textPatientDocumentRestoreStatus);
        selectAccountText = findViewById(R.id.textPatientDocumentRestoreSelectAccount);
        // Must come after selectAccountText is looked up, because initRestoreJobs writes to that
        // view.
        initRestoreJobs();

        skipButton = findViewById(R.id.btnPatientDocumentRestoreSkip);
        if (skipButton != null) {
            skipButton.setOnClickListener(this::onSkipClick);
        }

        inBackgroundButton = findViewById(R.id.btnPatientDocumentRestoreInBackground);
        if (inBackgroundButton != null) {
            inBackgroundButton.setOnClickListener(this::onInBackgroundClick);
        }

        if (statusReceiver == null) {
            registerStatusReceiver();
        }

        progressLayout.setVisibility(View.GONE);
    }

    private void onSelectAccountClick(View v) {
        connectGoogleAccount();
    }

    /**
     * The queue is rebuilt only when clearRestoreJobs returns true; otherwise the label stays
     * empty and no jobs are added. The label uses the text_document_count_to_restore format, e.g.
     * 12 documents puts 12 in the count.
     */
    public final void initRestoreJobs() {
        // Cleared first so a failed or skipped rebuild never leaves an old count on screen.
        selectAccountText.setText("");
        try {
            if (RealmController.getInstance().clearRestoreJobs()) {
                Log.i(className, "initiateJobQueue: Cleared old restore jobs");
                Log.i(className, "initiateJobQueue: Current restore jobs: "
                        + RealmController.getInstance().getRestoreJobs(null).size());

                List<Document> patientDocumentsToRestore = RealmController.getInstance().getDocumentsToRestore(null);
                selectAccountText.setText(
                        String.format(Locale.getDefault(),
                                getString(R.string.text_document_count_to_restore),
                                patientDocumentsToRestore.size()));

                // Add new jobs
                Log.i(className, "initiateJobQueue: Adding new jobs: " + patientDocumentsToRestore.size());
                // Each document in the list fetched above becomes one restore job, so the logged
                // size matches the number of jobs attempted.
                try (Realm restoreRealm = Realm.getDefaultInstance()) {
                    restoreRealm.executeTransaction(realm -> enqueueRestoreJobs(patientDocumentsToRestore, realm));
                }
            }
        } catch (LanbeMexException e) {
            e.printStackTrace();
        }
    }

    /**
     * A document whose job fails is logged and skipped, so one bad record does not stop the rest
     * of the queue.
     */
    private void enqueueRestoreJobs(List<Document> patientDocumentsToRestore, Realm realm) {
        for (Document patientDocument : patientDocumentsToRestore) {
            try {
                Log.i(className, "initiateJobQueue: Job Created 1: " + patientDocument.getFileName());
                Reminder reminder = RealmController.getInstance().createRestoreJob(patientDocument);
                Log.i(className, "initiateJobQueue: Job Created 2: " + reminder.getSchedule().getFileName());
            } catch (LanbeMexException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Asks for confirmation first; the close choice only dismisses the dialog and leaves this
     * screen as it was.
     */
    private void onSkipClick(View v) {
        DialogInterface.OnClickListener listener1 = this::onSkipRestore;
        DialogInterface.OnClickListener listener2 = PatientDocumentRestoreActivity::onDismissDialog;

        new AlertDialog.Builder(this)
                .setTitle(R.string.title_restore)
                .setMessage(R.string.text_resore_skip)
                .setPositiveButton(R.string.action_skip_restore, listener1)
                .setNegativeButton(R.string.action_close, listener2)
                .create()
                .show();
    }

    /**
     * Persists documentRestoreRequired as false before leaving, and starts the document restore
     * service anyway, unlike the in-background path.
     */
    private void onSkipRestore(DialogInterface dialog, int which) {
        clearRestoreRequired();
        startService(new Intent(getApplicationContext(), PatientDocumentRestoreService.class));

        Intent intent = new Intent(PatientDocumentRestoreActivity.this, MainActivity.class);
        // CLEAR_TOP reuses an existing MainActivity in the task and drops activities above it;
        // this activity also finishes itself.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public static void onDismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Leaves without starting any service; only the flag is cleared.
     */
    private void onInBackgroundClick(View v) {
        clearRestoreRequired();
        Intent intent = new Intent(PatientDocumentRestoreActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Updates the in-memory AppUtils flag and the LanbeMexPreferences copy together; commit writes
     * synchronously, so the stored value is saved before navigation.
     */
    public final void clearRestoreRequired() {
        SharedPreferences globalPrefs = getSharedPreferences("LanbeMexPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = globalPrefs.edit();
        AppUtils.documentRestoreRequired = false;
        editor.putBoolean("documentRestoreRequired", AppUtils.documentRestoreRequired);
        editor.commit();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hooks onRestoreStatus to progressData with this activity on every resume; onPause makes
        // the matching call with the same activity.
        PatientDocumentRestoreService.progressData.observe(this, this::onRestoreStatus);
    }

    /**
     * The text shows the file in progress, one ahead of done and capped at the total: done 2 of 5
     * gives 3 and 5, done 5 of 5 gives 5 and 5, and a total of 0 shows 0. The bar uses the raw
     * done count. Done equal to total counts as finished, which includes a report of 0 of 0.
     */
    private void onRestoreStatus(PatientDocumentRestoreService.RestoreProgress restoreProgress) {
        int currentFile = restoreProgress.getDone();
        int totalFiles = restoreProgress.getTotal();

        if (restoreStatusText != null) {
            String progressText = getResources().getString(R.string.restore_progress)
                    .replace("###", ((totalFiles > 0) ? Math.min(currentFile + 1, totalFiles) : 0) + "")
                    .replace("$$$", totalFiles + "");

            restoreStatusText.setText(progressText);
        }

        if (restoreProgressBar != null) {
            progressLayout.setVisibility(View.VISIBLE);

            // Set maximum progress.
            restoreProgressBar.setIndeterminate(false);
            restoreProgressBar.setMax(totalFiles);
            restoreProgressBar.setProgress(currentFile);
        }

        if (currentFile == totalFiles) {
            clearRestoreRequired();

            Intent intent = new Intent(PatientDocumentRestoreActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            Toast.makeText(PatientDocumentRestoreActivity.this, "Restore completed", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        PatientDocumentRestoreService.progressData.removeObservers(this);
    }

    /**
     * Builds a receiver that applies the same progress rules as onRestoreStatus, reading done and
     * total from the localBroadcastRestoreCurrentFile and localBroadcastRestoreTotalFiles extras.
     * Both default to 0, so an intent without them reads as 0 of 0 and counts as complete.
     */
    public final void registerStatusReceiver() {
        if (statusReceiver != null) return;

        Log.i(className, "setupBroadcastListener: Start");

        statusReceiver = new BroadcastReceiver() {
            private void showRestoreProgress(Intent intent) {
                int currentFile = intent.getIntExtra("localBroadcastRestoreCurrentFile", 0);
                int totalFiles = intent.getIntExtra("localBroadcastRestoreTotalFiles", 0);

                if (restoreStatusText != null) {
                    String progressText = getResources().getString(R.string.restore_progress)
                            .replace("###", ((totalFiles > 0) ? Math.min(currentFile + 1, totalFiles) : 0) + "")
                            .replace("$$$", totalFiles + "");

                    restoreStatusText.setText(progressText);
                }
                if (restoreProgressBar != null) {
                    progressLayout.setVisibility(View.VISIBLE);

                    // Set maximum progress.
                    restoreProgressBar.setIndeterminate(false);
                    restoreProgressBar.setMax(totalFiles);
                    restoreProgressBar.setProgress(currentFile);
                }

                if (currentFile == totalFiles) {
                    clearRestoreRequired();

                    Intent mainIntent = new Intent(PatientDocumentRestoreActivity.this, MainActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainIntent);
                    Toast.makeText(PatientDocumentRestoreActivity.this, "Restore completed", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(className, "onReceive: New Restore Status Received");

                // View updates and navigation are posted with runOnUiThread before they run.
                runOnUiThread(() -> showRestoreProgress(intent));
            }
        };
    }

    /**
     * Shows a progress dialog, then fetches an access token. Both callbacks move back to the UI
     * thread and hand the dialog to dismiss first. Success starts the restore; failure prints the
     * error and shows a toast, leaving the account row free to tap again. The token value itself is
     * not used here.
     */
    public final void connectGoogleAccount() {
        ProgressDialogFragment progressDialog = ProgressDialogFragment.createWithMessage("Connecting to Google...");
        progressDialog.show(getSupportFragmentManager());

        GoogleAuthActivity.fetchAccessTokenAsync(getApplicationContext(), new GoogleAuthActivity.SignInCallback() {
            @Override
            public void onSuccess(GDAuthResponse accessToken) {
                runOnUiThread(() -> onAuthSuccess(progressDialog));
            }

            @Override
            public void onFailure(LanbeMexException e) {
                runOnUiThread(() -> onAuthError(progressDialog, e));
            }

            private void onAuthSuccess(ProgressDialogFragment progressDialog) {
                progressDialog.dismiss();

                try {
                    // Any exception from startRestore is printed here, so it does not escape the
                    // callback.
                    startRestore();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            private void onAuthError(ProgressDialogFragment progressDialog, LanbeMexException e) {
                progressDialog.dismiss();

                e.printStackTrace();

                Toast.makeText(PatientDocumentRestoreActivity.this, "Failed to connect to API server", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Without a network, shows an indefinite snackbar whose retry action calls this method again.
     * With a network, the bar turns indeterminate until real counts arrive, both restore services
     * start, the account row is locked, and skip gives way to in-background.
     */
    public final void startRestore() {
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            // The snackbar is anchored to inBackgroundButton, so that view must exist even while
            // it is still hidden.
            Snackbar.make(inBackgroundButton, R.string.msg_connection_error, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.action_retry, this::onRetryClick)
                    .show();
        } else {
            Toast.makeText(getApplicationContext(), R.string.msg_connecting_to_server, Toast.LENGTH_SHORT).show();
            try {
                if (restoreProgressBar != null) {
                    restoreProgressBar.setVisibility(View.VISIBLE);
                    restoreProgressBar.setIndeterminate(true);
                }

                Intent documentRestoreIntent = new Intent(getApplicationContext(), PatientDocumentRestoreService.class);
                startService(documentRestoreIntent);
                Intent thumbRestoreIntent = new Intent(getApplicationContext(), PatientDocumentThumbRestoreService.class);
                startService(thumbRestoreIntent);

                // Locking the account row keeps a second tap from starting the services again.
                selectAccountLayout.setClickable(false);
                selectAccountLayout.setFocusable(false);
                skipButton.setVisibility(View.GONE);
                inBackgroundButton.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();

                // A failure while starting is reported with the same connection-error text used
                // for the offline case.
                Toast.makeText(getApplicationContext(), R.string.msg_connection_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void onRetryClick(View v) {
        startRestore();
    }
}
