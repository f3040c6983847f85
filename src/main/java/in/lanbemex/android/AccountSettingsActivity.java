/*
 * Runs the account settings screen, which has four jobs: changing the password with two chained
 * Retrofit calls, choosing a default currency stored through Realm, starting a manual backup sync,
 * and opening other settings screens. onCreate binds every view and loads realm, doctorProfile and
 * currencySettings, and the click and dialog handlers later rely on those fields already being
 * set. A password change first calls doServerTimeSync, then puts the TTL it returns into the
 * change-password request, and writes the new hash into the local profile only after both calls
 * succeed. Backup progress arrives through SyncJobService.statusEvents, which is observed only
 * between onResume and onPause. Each progress bar and its button are swapped as a pair: the bar
 * shows and the button hides while work runs, and each outcome reverses this.
 */
package in.lanbemex.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseActivity;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;

import app.clinic3.ClinicSettings;
import app.clinic3.Doctor;
import app.clinic3.ReferralContact;
import app.data.RealmController;
import app.util.AppUtils;
import app.util.SubscriptionManager;

import com.google.gson.JsonObject;

import in.lanbemex.android.job_dispatcher.SyncJobService;
import in.lanbemex.android.rest.ApiClient;
import in.lanbemex.android.rest.ApiInterface;
import in.lanbemex.android.rest.RequestObject;
import in.lanbemex.android.rest.ResponseObject;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the click listener for all six buttons bound in onCreate, and onClick tells them apart
 * by view id.
 */
public class AccountSettingsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Display strings for the currency dialog, built in the same order as currencies so that a
     * dialog row index is also an index into currencies.
     */
    public final List<String> currencyItems = new ArrayList<>();
    public EditText currentPasswordInput;
    public EditText newPasswordInput;
    public EditText retypePasswordInput;
    public TextView lastBackupTimeView;

    public ProgressBar changePasswordProgressBar;
    public ProgressBar backupProgressBar;
    public Button changePasswordButton;
    public Button backupButton;
    public Button documentBackupSettingsButton;
    public Button printerSettingsButton;
    public Button smsSettingsButton;
    public Button setCurrencyButton;
    /**
     * Stays null until onCreate loads it from RealmController, and the changePassword callbacks
     * read email, mobile number and server id from it.
     */
    public Doctor doctorProfile = null;
    public Realm realm;
    /**
     * Null until the currency dialog is first opened, then loaded once and kept for the life of
     * this activity.
     */
    public RealmList<ReferralContact> currencies;
    public ClinicSettings currencySettings;
    /**
     * Holds -1 while no row is chosen, and saveDefaultCurrency saves nothing while it holds -1.
     */
    public int selectedCurrencyIndex;

    /**
     * Static accessors through which the anonymous Retrofit callbacks in changePassword reach this
     * activity's fields.
     */
    public static ProgressBar getChangePasswordProgressBar(AccountSettingsActivity activity) {
        return activity.changePasswordProgressBar;
    }

    public static Button getChangePasswordButton(AccountSettingsActivity activity) {
        return activity.changePasswordButton;
    }

    public static Doctor getDoctorProfile(AccountSettingsActivity activity) {
        return activity.doctorProfile;
    }

    public static Realm getRealm(AccountSettingsActivity activity) {
        return activity.realm;
    }

    /**
     * Has the DialogInterface.OnClickListener shape so it can serve as the Cancel button's method
     * reference, and it ignores the button index.
     */
    public static void dismissDialog(final DialogInterface dialog, final int i) {
        dialog.dismiss();
    }

    /**
     * Calls the base class version first, then also hides the backup summary, backup settings, SMS
     * settings and password cards.
     */
    @Override
    public void hideRestrictedSettings() {
        super.hideRestrictedSettings();
        findViewById(R.id.cardViewBackupSummary).setVisibility(View.GONE);
        findViewById(R.id.cardViewBackupSettings).setVisibility(View.GONE);
        findViewById(R.id.cardViewSmsSettings).setVisibility(View.GONE);
        findViewById(R.id.cardViewPasswordSettings).setVisibility(View.GONE);
    }

    /**
     * Because of the null check the list is queried only once per activity, so currencies added
     * afterwards do not appear until the screen is recreated.
     */
    public final void showCurrencyDialog() {
        if (currencies == null) {
            currencies = RealmController.getInstance().getCurrencies();

            currencyItems.clear();
            for (ReferralContact referralContact : currencies) {
                // Each row reads as name followed by address in parentheses, so a currency named X
                // with address Y shows as "X (Y)".
                currencyItems.add(referralContact.getName() + " (" + referralContact.getAddress() + ')');
            }
        }

        // The choice is reset on every opening, and the list is passed -1 so no row starts
        // checked; pressing Set without tapping a row therefore saves nothing.
        selectedCurrencyIndex = -1;
        final String[] currencyNames = currencyItems.toArray(new String[currencyItems.size()]);
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.CustomDialogStyle);
        dialogBuilder.setTitle(getString(R.string.label_set_your_currency))
                .setCancelable(false)
                .setSingleChoiceItems(currencyNames, -1, this::onCurrencySelected)
                .setPositiveButton(getString(R.string.action_set), this::saveDefaultCurrency)
                .setNegativeButton(getString(R.string.action_cancel), AccountSettingsActivity::dismissDialog);
        dialogBuilder.create().show();
    }

    /**
     * Only records the tapped row, and the value is saved later when Set is pressed.
     */
    private void onCurrencySelected(final DialogInterface dialog, final int index) {
        selectedCurrencyIndex = index;
        new StringBuilder().append("Selected Currency: ").append(index);
    }

    @Override
    public void onClick(final View v) {
        // Checks run in this order: current password not empty, new password at least 8
        // characters, retyped password not empty, and both new entries equal; the first failure
        // shows a toast, focuses that field and stops. For example, a new "abcd1234" passes the
        // length check, but a retyped "abcd123" then fails the match.
        if (v.getId() == R.id.btnChangePassword) {
            String curPassword = currentPasswordInput.getText().toString();
            if (curPassword.length() <= 0) {
                Toast.makeText(this, getString(R.string.msg_enter_current_password), Toast.LENGTH_LONG).show();
                currentPasswordInput.requestFocus();
                return;
            }
            String newPassword = newPasswordInput.getText().toString();
            if (newPassword.length() < 8) {
                Toast.makeText(this, getString(R.string.msg_enter_long_password), Toast.LENGTH_LONG).show();
                newPasswordInput.requestFocus();
                return;
            }
            String repeatPassword = retypePasswordInput.getText().toString();
            if (repeatPassword.length() <= 0) {
                Toast.makeText(this, getString(R.string.msg_confirm_new_password), Toast.LENGTH_LONG).show();
                retypePasswordInput.requestFocus();
                return;
            }
            if (!newPassword.equals(repeatPassword)) {
                Toast
                        .makeText(this, getString(R.string.msg_password_not_matching), Toast.LENGTH_LONG)
                        .show();
                retypePasswordInput.requestFocus();
                return;
            }
            // Both passwords go through AppUtils.sha256Hex here, so the requests and the stored
            // profile only ever receive those results and never the typed text.
            changePassword(AppUtils.sha256Hex(curPassword), AppUtils.sha256Hex(newPassword));
        } else if (v.getId() == R.id.btnSetCurrency) {
            showCurrencyDialog();
        } else if (v.getId() == R.id.btnDoDBBackup) {
            // Guest users get a message dialog with no buttons instead of a backup; the document
            // backup and SMS settings branches do the same check, and the printer settings branch
            // does not.
            if (SubscriptionManager.getInstance().isGuestUser()) {
                final AlertDialog.Builder saveUserFirst = new AlertDialog.Builder(this);
                saveUserFirst
                        .setIcon(R.mipmap.ic_launcher)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.text_signup_withEmail_ForFeature)
                        .create().show();
                return;
            }
            // The button stays hidden after this until handleSyncStatus receives UPTO_DATE or
            // FINISHED and shows it again.
            backupProgressBar.setVisibility(View.VISIBLE);
            backupButton.setVisibility(View.GONE);
            SyncJobService.runSyncAsync(getApplicationContext(), true);
        } else if (v.getId() == R.id.btnViewDocumentBackupSettings) {
            if (SubscriptionManager.getInstance().isGuestUser()) {
                final AlertDialog.Builder saveUserFirst = new AlertDialog.Builder(this);
                saveUserFirst
                        .setIcon(R.mipmap.ic_launcher)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.text_signup_withEmail_ForFeature)
                        .create().show();
                return;
            }
            startActivity(new Intent(this, PatientDocumentBackupSettingsActivity.class));
        } else if (v.getId() == R.id.btnViewPrinterSettings) {
            startActivity(new Intent(this, PrinterSettingsActivity.class));
        } else if (v.getId() == R.id.btnViewSMSSettings) {
            if (SubscriptionManager.getInstance().isGuestUser()) {
                final AlertDialog.Builder saveUserFirst = new AlertDialog.Builder(this);
                saveUserFirst
                        .setIcon(R.mipmap.ic_launcher)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.text_signup_withEmail_ForFeature)
                        .create().show();
                return;
            }
            startActivity(new Intent(this, SMSReminderSettingsActivity.class));
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard closed when the screen opens, even though the password fields
        // sit on it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setContentView(R.layout.activity_account_settings);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The home arrow enabled here is handled in onOptionsItemSelected, which closes the
        // screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Both values are loaded before any listener is attached below, so changePassword and
        // saveDefaultCurrency never run before they are set.
        realm = RealmController.getInstance().getRealm();
        doctorProfile = RealmController.getInstance().getDoctor();

        currentPasswordInput = findViewById(R.id.txtCurrentPassword);
        newPasswordInput = findViewById(R.id.txtNewPassword);
        retypePasswordInput = findViewById(R.id.txtRetypePassword);
        changePasswordButton = findViewById(R.id.btnChangePassword);
        changePasswordButton.setOnClickListener(this);

        setCurrencyButton = findViewById(R.id.btnSetCurrency);
        setCurrencyButton.setOnClickListener(this);

        backupButton = findViewById(R.id.btnDoDBBackup);
        backupButton.setOnClickListener(this);

        documentBackupSettingsButton = findViewById(R.id.btnViewDocumentBackupSettings);
        documentBackupSettingsButton.setOnClickListener(this);

        printerSettingsButton = findViewById(R.id.btnViewPrinterSettings);
        printerSettingsButton.setOnClickListener(this);

        smsSettingsButton = findViewById(R.id.btnViewSMSSettings);
        smsSettingsButton.setOnClickListener(this);

        // When a config exists, the button shows the findDoctor result as "name - address";
        // otherwise it keeps the text from the layout.
        currencySettings = RealmController.getInstance().getConfig();
        if (currencySettings != null) {
            ReferralContact referralContact = currencySettings.findDoctor();
            setCurrencyButton.setText(String.format("%s - %s", referralContact.getName(), referralContact.getAddress()));
        }

        String backupTime = getString(R.string.label_not_available);
        // A lastSyncUploadTime of zero or less is shown as not available, and any positive value
        // becomes relative text from AppUtils.getTimeAgo measured against the current clock.
        if (AppUtils.lastSyncUploadTime > 0) {
            backupTime = AppUtils.getTimeAgo(AppUtils.lastSyncUploadTime, System.currentTimeMillis());
        }
        lastBackupTimeView = findViewById(R.id.textViewLastBackupTime);
        lastBackupTimeView.setText(String.format("%s %s", getString(R.string.label_last_backup_time), backupTime));

        backupProgressBar = findViewById(R.id.progressBarBackup);
        // Both progress bars start hidden so that each section first shows its button.
        backupProgressBar.setVisibility(View.GONE);

        changePasswordProgressBar = findViewById(R.id.progressBarChangePassword);
        changePasswordProgressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the observer here, and adding it again in onResume, means sync status updates
        // only the visible, resumed screen.
        SyncJobService.statusEvents.removeObservers(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        SyncJobService.statusEvents.observe(this, syncStatus -> handleSyncStatus(syncStatus));
    }

    private void handleSyncStatus(final SyncJobService.SyncStatus syncStatus) {
        // This second guard drops any status that arrives while the lifecycle is below RESUMED, so
        // the UI is not touched then.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            return;
        }

        // UPTO_DATE restores the button and reports that nothing needed uploading. STARTED shows
        // progress and refreshes the last backup text. FINISHED restores the button and shows the
        // new upload time.
        if (syncStatus.getState() == SyncJobService.SyncStatus.SyncState.UPTO_DATE) {
            backupProgressBar.setVisibility(View.GONE);
            backupButton.setVisibility(View.VISIBLE);
            showAlertDialog("", getString(R.string.msg_backup_upto_date));
        } else if (syncStatus.getState() == SyncJobService.SyncStatus.SyncState.STARTED) {
            backupProgressBar.setVisibility(View.VISIBLE);
            backupButton.setVisibility(View.GONE);

            String backupTime = getString(R.string.label_not_available);
            if (AppUtils.lastSyncUploadTime > 0) {
                backupTime = AppUtils.getTimeAgo(AppUtils.lastSyncUploadTime, System.currentTimeMillis());
            }
            lastBackupTimeView = findViewById(R.id.textViewLastBackupTime);
            lastBackupTimeView.setText(String.format("%s %s", getString(R.string.label_last_backup_time), backupTime));
        } else if (syncStatus.getState() == SyncJobService.SyncStatus.SyncState.FINISHED) {
            backupProgressBar.setVisibility(View.GONE);
            backupButton.setVisibility(View.VISIBLE);

            // Unlike onCreate and the STARTED branch, this skips the check for a positive time and
            // passes lastSyncUploadTime to getTimeAgo directly.
            String backupTime = AppUtils.getTimeAgo(AppUtils.lastSyncUploadTime, System.currentTimeMillis());
            lastBackupTimeView.setText(String.format("%s %s", getString(R.string.label_last_backup_time), backupTime));
        }
    }

    /**
     * Only a doctor may change the password. The first call, doServerTimeSync, must succeed so its
     * TTL can go into the second request, and the second call, updateDoctorProfile, carries the
     * identity fields and both hashes. Every outcome hides the progress bar and shows the button
     * again, and a full success also saves the new hash locally and closes the screen.
     */
    public final void changePassword(final String currentPasswordHash, final String newPasswordHash) {
        // Other roles get a toast and return before the progress bar is shown, so the button stays
        // as it was.
        if (!AppUtils.isDoctor()) {
            Toast.makeText(getApplicationContext(), R.string.error_access_denied_receptionist, Toast.LENGTH_SHORT).show();
            return;
        }

        changePasswordProgressBar.setVisibility(View.VISIBLE);
        changePasswordButton.setVisibility(View.GONE);

        ApiInterface apiService =
                ApiClient.getClient().create(ApiInterface.class);

        //retrofit
        Call<ResponseObject> call = apiService.doServerTimeSync(AppUtils.buildTimeSyncRequest());
        call.enqueue(new Callback<ResponseObject>() {
            @Override
            public void onFailure(final Call<ResponseObject> call, final Throwable t) {

                new StringBuilder().append("onFailure: ").append(t.toString());
                t.printStackTrace();
                Toast.makeText(AccountSettingsActivity.this,
                        getString(R.string.msg_connection_error), Toast.LENGTH_SHORT).show();

                getChangePasswordProgressBar(AccountSettingsActivity.this).setVisibility(View.GONE);
                getChangePasswordButton(AccountSettingsActivity.this).setVisibility(View.VISIBLE);
            }

            @Override
            public void onResponse(
                    final Call<ResponseObject> call, final Response<ResponseObject> response) {
                // A missing body is handled like a network failure, and Retrofit leaves the body
                // null for non-2xx responses.
                if (response.body() == null) {
                    Toast.makeText(AccountSettingsActivity.this,
                            getString(R.string.msg_connection_error), Toast.LENGTH_SHORT).show();

                    getChangePasswordProgressBar(AccountSettingsActivity.this).setVisibility(View.GONE);
                    getChangePasswordButton(AccountSettingsActivity.this).setVisibility(View.VISIBLE);

                    return;
                }

                new StringBuilder().append("onResponse: ").append(response.body().getStatus());
                String errMessage;
                // The status is compared without regard to case, so "success" counts as well as
                // "SUCCESS".
                if (response.body().getStatus().equalsIgnoreCase("SUCCESS")) {
                    // The TTL comes from the time-sync response's JSON object, and the request's
                    // time to live is set to that value plus 90, so a TTL of 1000 gives 1090.
                    long TTL = response.body().getRespJsonObject().get("TTL").getAsLong();

                    // prepare request
                    JsonObject jsonObject = new JsonObject();
                    // These identity fields come from the profile loaded in onCreate at the moment
                    // the first response arrives.
                    jsonObject.addProperty("EMAIL_ADDRESS", getDoctorProfile(AccountSettingsActivity.this).getEmailAddress());
                    jsonObject.addProperty("MOBILE_NUMBER", getDoctorProfile(AccountSettingsActivity.this).getMobileNumber());
                    jsonObject.addProperty("DOCTOR_SERVER_ID", getDoctorProfile(AccountSettingsActivity.this).getServerId());
                    jsonObject.addProperty("OLD_PASSWORD", currentPasswordHash);
                    jsonObject.addProperty("NEW_PASSWORD", newPasswordHash);

                    RequestObject request = new RequestObject();
                    request.setOpCode("doMobileAppChangePassword");
                    request.setVersionNumber("119");
                    request.setTimeToLive(TTL + 90);
                    request.setReqJsonObject(jsonObject);

                    Call<ResponseObject> call2 = apiService.updateDoctorProfile(request);
                    call2.enqueue(new Callback<ResponseObject>() {
                        @Override
                        public void onFailure(final Call<ResponseObject> call, final Throwable t) {

                            new StringBuilder().append("onFailure: ").append(t.toString());
                            t.printStackTrace();
                            Toast.makeText(AccountSettingsActivity.this,
                                    getString(R.string.msg_connection_error), Toast.LENGTH_SHORT).show();

                            getChangePasswordProgressBar(AccountSettingsActivity.this).setVisibility(View.GONE);
                            getChangePasswordButton(AccountSettingsActivity.this).setVisibility(View.VISIBLE);

                        }

                        @Override
                        public void onResponse(
                                final Call<ResponseObject> call, final Response<ResponseObject> response) {

                            if (response.body() == null) {
                                Toast.makeText(AccountSettingsActivity.this,
                                        getString(R.string.msg_connection_error), Toast.LENGTH_SHORT).show();

                                getChangePasswordProgressBar(AccountSettingsActivity.this).setVisibility(View.GONE);
                                getChangePasswordButton(AccountSettingsActivity.this).setVisibility(View.VISIBLE);

                                return;
                            }
                            new StringBuilder().append("onResponse: ").append(response.body().getStatus());
                            String errMessage;
                            // setPassword changes a Realm object, so it runs inside an explicit
                            // begin and commit transaction on the same Realm instance.
                            if (response.body().getStatus().equalsIgnoreCase("SUCCESS")) {
                                // UPDATE LOCAL PROFILE
                                getRealm(AccountSettingsActivity.this).beginTransaction();
                                getDoctorProfile(AccountSettingsActivity.this).setPassword(newPasswordHash);
                                getRealm(AccountSettingsActivity.this).commitTransaction();
                                // finish() only asks for the screen to close, so the lines after
                                // this branch still run and restore the button.
                                finish();
                            } else {
                                errMessage = getString(R.string.msg_server_error);
                                // Only the server message "OPERATION FAILED", in any case, gets
                                // the specific message; every other failure shows the generic
                                // server error.
                                if (response.body().getServerMessage().equalsIgnoreCase("OPERATION FAILED")) {
                                    errMessage = getString(R.string.msg_operation_failed);
                                }
                                Toast.makeText(AccountSettingsActivity.this, errMessage,
                                        Toast.LENGTH_LONG).show();
                            }

                            getChangePasswordProgressBar(AccountSettingsActivity.this).setVisibility(View.GONE);
                            getChangePasswordButton(AccountSettingsActivity.this).setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    // A time-sync status other than success is shown as an authentication error
                    // dialog, and the second call is never made.
                    errMessage = getString(R.string.msg_server_error);

                    AlertDialog.Builder builder = new AlertDialog.Builder(AccountSettingsActivity.this);
                    builder.setTitle(getString(R.string.msg_authentication_error));
                    builder.setNegativeButton(getString(R.string.action_cancel), null);
                    builder.setMessage(errMessage);
                    // A screen that was left while the call ran shows no dialog.
                    if (!isFinishing() && !isDestroyed())
                        builder.show();

                    getChangePasswordProgressBar(AccountSettingsActivity.this).setVisibility(View.GONE);
                    getChangePasswordButton(AccountSettingsActivity.this).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Does nothing when no row was tapped. The Realm transaction wraps the read from currencies
     * and setDoctorAndSave, and any exception cancels a still-open transaction so the shared Realm
     * is not left mid-write.
     */
    private void saveDefaultCurrency(final DialogInterface dialog, final int i) {
        if (selectedCurrencyIndex >= 0) {
            try {
                realm.beginTransaction();
                ReferralContact referralContact = currencies.get(selectedCurrencyIndex);
                new StringBuilder().append("onClick: defaultCurrency => ").append(referralContact.getName());
                currencySettings.setDoctorAndSave(referralContact);
                realm.commitTransaction();

                // The button text and confirmation toast change only after the commit has
                // succeeded.
                setCurrencyButton.setText(String.format("%s - %s", referralContact.getName(), referralContact.getAddress()));
                Toast.makeText(AccountSettingsActivity.this,
                        getString(R.string.msg_select_currency) + ' ' + referralContact.getName(), Toast.LENGTH_SHORT).show();
            } catch (final Exception e1) {
                if (realm.isInTransaction()) realm.cancelTransaction();

                Toast.makeText(AccountSettingsActivity.this,
                        getString(R.string.msg_error_saving_currency), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows no dialog once the activity is finishing, and otherwise shows a dialog that only its
     * OK button can close, since it is not cancelable and OK just dismisses it.
     */
    public final void showAlertDialog(final String title, final String message) {
        if (isFinishing()) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialogStyle);
        builder.setTitle(title);

        builder.setMessage(message).setCancelable(false).setNegativeButton(getString(R.string.action_ok), null);

        builder.create().show();
    }
}
