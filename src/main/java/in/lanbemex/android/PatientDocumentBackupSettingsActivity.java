/*
 * Shows patient-document backup settings: the total size of all stored documents, how many still
 * await upload, the current account name, and which network type backup may use. Opening the
 * screen and pressing refresh both go through startBackupStatsLoad. That method hides the button,
 * shows the spinner and hands loadBackupStats to a background thread. The background thread posts
 * the size label and the remaining count back to the UI thread, and updateRemainingCount then
 * brings the button back. The connection choice lives in the shared
 * AppUtils.backupConnectionSetting field and is also written to the LanbeMexPreferences store, so
 * both always hold the same value after a change.
 */
package in.lanbemex.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.base.BaseActivity;

import app.clinic2.FileManager;

import app.data.RealmController;

import in.lanbemex.android.helper.LanbeMexException;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Locale;

import app.clinic3.Document;

import app.util.AppUtils;

import androidx.cardview.widget.CardView;

public class PatientDocumentBackupSettingsActivity extends BaseActivity {

    public final String className = PatientDocumentBackupSettingsActivity.class.getSimpleName();

    public TextView accountText;
    public TextView restoreAccountHint;

    /**
     * The base handling runs first; setCancelable(false) then means the dialog can only be left
     * through onDialogClose, which finishes the activity.
     */
    @Override
    public void showAccessDeniedDialog() {
        super.showAccessDeniedDialog();

        DialogInterface.OnClickListener listener = this::onDialogClose;

        new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                .setCancelable(false)
                .setTitle(R.string.app_name)
                .setMessage(R.string.error_access_denied_receptionist)
                .setPositiveButton(R.string.action_close, listener)
                .create()
                .show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 103 goes to the base checkAccess before the superclass sees the
        // result; every other code reaches only super.
        if (requestCode == 103) {
            checkAccess();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_document_backup);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        // Stats start loading as soon as the screen opens, so the refresh button is hidden and the
        // spinner shown right away.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Button refreshButton = (Button) findViewById(R.id.buttonDocumentBackupStatRefresh);
        ProgressBar loadingProgress = findViewById(R.id.progressDocumentInfoLoading);
        startBackupStatsLoad(refreshButton, loadingProgress);
        // The button stays hidden while a load runs, so this listener cannot start a second load
        // on top of one in progress.
        refreshButton.setOnClickListener(v -> onRefreshClick(refreshButton, loadingProgress, v));

        CardView switchAccountLayout = findViewById(R.id.layoutPatientDocumentBackupSignIn);
        accountText = findViewById(R.id.textPatientDocumentBackupAccount);
        RealmController dbController = RealmController.getInstance();
        // Requires a signed-in Google account, since its result is used directly.
        accountText.setText(GoogleSignIn.getLastSignedInAccount(this).getEmail());
        restoreAccountHint = findViewById(R.id.textPatientDocumentRestoreAccountHint);
        View divider = findViewById(R.id.viewDivider);

        CardView connectionTypeLayout = findViewById(R.id.layoutPatientDownloadBackupNetworkType);
        TextView connectionTypeText = findViewById(R.id.textPatientDocumentBackupConnectionType);

        // The connection-type row is optional in the layout; if either view is absent, the setting
        // is neither shown nor editable here.
        if (connectionTypeLayout != null && connectionTypeText != null) {
            // Underscores become spaces for display, so a stored value such as WIFI_ONLY would
            // read WIFI ONLY.
            connectionTypeText.setText(AppUtils.backupConnectionSetting.replaceAll("_", " "));
            connectionTypeLayout.setOnClickListener(v -> showConnectionTypeDialog(connectionTypeText, v));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Must be called on the UI thread because it changes view visibility; the counting itself runs
     * on AsyncTask's shared executor.
     */
    public final void startBackupStatsLoad(Button refreshButton, ProgressBar loadingProgress) {
        refreshButton.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.VISIBLE);
        AsyncTask.execute(() -> loadBackupStats(refreshButton, loadingProgress));
    }

    private void onRefreshClick(Button refreshButton, ProgressBar loadingProgress, View v) {
        startBackupStatsLoad(refreshButton, loadingProgress);
    }

    /**
     * Runs on the worker thread, so each view update is posted with runOnUiThread. Size is the sum
     * of getFileSize over every document, e.g. 1200 + 800 bytes gives 2000, which FileManager
     * formats into the text_backup_size template.
     */
    private void loadBackupStats(Button refreshButton, ProgressBar loadingProgress) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();

            // The results are tied to the realm obtained on this thread, so they are read and
            // counted here and only plain values (a string and an int) cross to the UI thread.
            RealmResults<Document> patientDocuments = RealmController.getInstance().getAllDocuments(realm);
            long sizeInBytes = 0;
            for (Document patientDocument : patientDocuments) {
                sizeInBytes += patientDocument.getFileSize();
            }

            TextView backupSizeLabel = findViewById(R.id.textPatientDocumentBackupSize);
            String backupSizeLabelText = String.format(Locale.getDefault(),
                    getResources().getString(R.string.text_backup_size),
                    FileManager.getInstance().formatSize(sizeInBytes / 1024));
            runOnUiThread(() -> setTextViewText(backupSizeLabel, backupSizeLabelText));

            // The count of documents still to upload is derived from the googleResourceId field by
            // this query chain and leaves this thread as a plain int.
            int unSyncedDocsCount = patientDocuments
                    .where()
                    .isNull("googleResourceId")
                    .findAll()
                    .size();

            new StringBuilder().append("run: unSyncedDocsList: ").append(unSyncedDocsCount);

            // The count is already a plain int, so closing here does not affect what is posted
            // next.
            if (!realm.isClosed()) {
                realm.close();
            }

            runOnUiThread(() -> updateRemainingCount(unSyncedDocsCount, refreshButton, loadingProgress));
        } catch (LanbeMexException e) {
            e.printStackTrace();
            runOnUiThread(() -> {
                refreshButton.setVisibility(View.VISIBLE);
                loadingProgress.setVisibility(View.GONE);
            });
        } finally {
            if (realm != null && !realm.isClosed()) {
                realm.close();
            }
        }
    }

    /**
     * which is the row index from the single-choice list: 0 maps to WIFI_ONLY, 1 to
     * WIFI_OR_CELLULAR. Any other index leaves the setting unchanged, but the commit, label
     * refresh and dismiss still run.
     */
    private void onConnectionTypeSelected(TextView connectionTypeText, DialogInterface dialog, int which) {
        SharedPreferences globalPrefs = getSharedPreferences("LanbeMexPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = globalPrefs.edit();

        switch (which) {
            case 0:
                AppUtils.backupConnectionSetting = AppUtils.BackupConnection.WIFI_ONLY.toString();
                editor.putString("documentBackupConnectionSetting", AppUtils.backupConnectionSetting);
                break;

            case 1:
                AppUtils.backupConnectionSetting = AppUtils.BackupConnection.WIFI_OR_CELLULAR.toString();
                editor.putString("documentBackupConnectionSetting", AppUtils.backupConnectionSetting);
                break;
        }
        // commit writes synchronously, so the stored value is saved before the dialog closes.
        editor.commit();
        connectionTypeText.setText(AppUtils.backupConnectionSetting.replaceAll("_", " "));
        dialog.dismiss();
    }

    /**
     * Pre-selects the row matching the current setting; an unknown value falls back to row 0. The
     * order of the two labels must match the indices handled in onConnectionTypeSelected.
     */
    private void showConnectionTypeDialog(TextView connectionTypeText, View v) {
        int checkedItem = 0;
        if (AppUtils.backupConnectionSetting.equals(AppUtils.BackupConnection.WIFI_ONLY.toString())) {
            checkedItem = 0;
        } else if (AppUtils.backupConnectionSetting.equals(AppUtils.BackupConnection.WIFI_OR_CELLULAR.toString())) {
            checkedItem = 1;
        }

        DialogInterface.OnClickListener listener = (dialog, which) -> onConnectionTypeSelected(connectionTypeText, dialog, which);

        new AlertDialog.Builder(this)
                .setSingleChoiceItems(new String[]{"WiFi only", "WiFi or cellular"}, checkedItem, listener)
                .create()
                .show();
    }

    private void onDialogClose(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Picks wording by count: exactly 1 uses the singular string, more than 1 the plural, and 0
     * the no-documents text. The @@@ placeholder gets the number, e.g. 3 yields the plural text
     * with 3 in place. Finishes a load by swapping the spinner back for the button.
     */
    private void updateRemainingCount(int remainingPatientDocumentsCount, Button refreshButton, ProgressBar loadingProgress) {
        TextView remainingInfoLabel = findViewById(R.id.textPatientDocumentBackupRemainingCount);
        new StringBuilder().append("run: remainingPatientDocumentsCount: ").append(remainingPatientDocumentsCount);
        if (remainingPatientDocumentsCount == 1) {
            remainingInfoLabel.setText(
                    getResources().getString(R.string.text_backup_remaining_count_singular)
                            .replace("@@@", Integer.toString(remainingPatientDocumentsCount)));
        } else if (remainingPatientDocumentsCount > 1) {
            remainingInfoLabel.setText(
                    getResources().getString(R.string.text_backup_remaining_count_plural)
                            .replace("@@@", Integer.toString(remainingPatientDocumentsCount)));
        } else {
            remainingInfoLabel.setText(R.string.text_backup_no_documents);
        }

        refreshButton.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.GONE);
    }

    public static void setTextViewText(TextView textView, String text) {
        textView.setText(text);
    }
}
