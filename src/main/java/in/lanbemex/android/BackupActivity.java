/*
 * Backs up the database on request. Shows when the last backup was uploaded and whether the last
 * sync succeeded; "Backup now" runs SyncJobService with the backup forced, and the service's
 * status messages are shown as they come until it reports the end. MainActivity opens this screen
 * from its "backup out of date" prompt.
 */
package in.lanbemex.android;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;


import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.base.BaseActivity;
import app.util.AppUtils;
import in.lanbemex.android.job_dispatcher.SyncJobService;

public class BackupActivity extends BaseActivity {

    public TextView lastBackupText;
    public TextView statusText;
    public ProgressBar progressBar;
    public Button backupButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);

        showToolbar();

        lastBackupText = findViewById(R.id.textViewLastBackup);
        statusText = findViewById(R.id.textViewBackupStatus);
        progressBar = findViewById(R.id.progressBarBackup);
        backupButton = findViewById(R.id.buttonBackupNow);

        showLastBackup();
        // A backup may already be running when the screen opens, for instance one started before
        // the screen was reopened. The button and spinner therefore start from the service's flag
        // instead of as idle.
        showRunning(SyncJobService.backupRunning.get());
        backupButton.setOnClickListener(this::startBackup);
        // The observer is bound to this activity's lifecycle. LiveData hands it the latest status
        // at once, so a run that has already ended resets the progress display right away.
        SyncJobService.statusEvents.observe(this, this::showStatus);
    }

    public final void showLastBackup() {
        // A stored time of 0 means no upload has happened and shows the never text. Any other
        // value is taken as milliseconds and formatted in the default locale.
        String when = AppUtils.lastSyncUploadTime == 0 ? getString(R.string.text_never)
                : new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.getDefault()).format(new Date(AppUtils.lastSyncUploadTime));
        lastBackupText.setText(getString(R.string.text_last_backup, when));
        // The sync result line is written only once a server sync time is recorded. Before that,
        // the status text keeps what the layout or an earlier message put there.
        if (AppUtils.lastServerSyncTime != 0) {
            statusText.setText(AppUtils.lastSyncSucceeded ? R.string.msg_last_sync_succeeded : R.string.msg_last_sync_failed);
        }
    }

    public final void showRunning(boolean running) {
        progressBar.setVisibility(running ? View.VISIBLE : View.GONE);
        backupButton.setEnabled(!running);
    }

    private void startBackup(View view) {
        // Stops a second run from starting, for example on a quick double tap before the button is
        // disabled.
        if (SyncJobService.backupRunning.get()) {
            return;
        }
        showRunning(true);
        statusText.setText(R.string.msg_backup_started);
        // The application context is passed, and true forces the backup.
        SyncJobService.runSyncAsync(getApplicationContext(), true);
    }

    private void showStatus(SyncJobService.SyncStatus status) {
        if (status == null) {
            return;
        }
        if (status.getMessage() != null && !status.getMessage().isEmpty()) {
            statusText.setText(status.getMessage());
        }
        // Any state other than STARTED ends the run: the button comes back and the last-backup
        // line is read again. An UPTO_DATE state replaces the service's message with the
        // up-to-date text.
        if (status.getState() != SyncJobService.SyncStatus.SyncState.STARTED) {
            showRunning(false);
            showLastBackup();
            if (status.getState() == SyncJobService.SyncStatus.SyncState.UPTO_DATE) {
                statusText.setText(R.string.msg_backup_up_to_date);
            }
        }
    }
}
