/*
 * Collects a doctor's bank account details and sends them to the server in several hops. A submit
 * click checks that the two account number fields match, swaps the button for a progress bar and
 * asks Firebase for the user's ID token. The token callback sends the details on a background
 * thread, and the answer is handed back to the UI thread, which restores the button and shows a
 * dialog. The screen closes at once for a doctor whose stored country is not India, and again
 * after a successful submission.
 */
package in.lanbemex.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.gson.JsonObject;

import in.lanbemex.android.rest.LanbeMexApiManager;

import java.util.Locale;

import app.base.BaseActivity;

import app.data.RealmController;

public class DoctorBankDetailsActivity extends BaseActivity {
    /**
     * Opens the fixed contact number as a wa.me link through ACTION_VIEW, so whichever app handles
     * that link takes over from this screen.
     */
    private void openWhatsAppContact(View view) {
        String phoneNumber = "910000000000";
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + phoneNumber)));
    }

    /**
     * Closing the success dialog ends the screen, so nothing more is entered once a submission
     * went through.
     */
    private void onSuccessDialogClosed(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Runs on the UI thread with the server's answer. The progress bar and button are put back
     * first in every case, so a failed or empty answer still lets the user press submit again. An
     * answer with success true shows a dialog whose close ends the screen; any other answer shows
     * the server's "message" text and keeps the form open. A null answer restores the button but
     * shows no dialog at all.
     */
    private void onBankDetailsSubmitted(ProgressBar progressBarPanAadhaar, Button button, JsonObject responseJson) {
        progressBarPanAadhaar.setVisibility(View.GONE);
        button.setVisibility(View.VISIBLE);

        // A screen that was left while the request ran shows no dialog.
        if (responseJson != null && !isFinishing() && !isDestroyed()) {
            if (responseJson.get("success").getAsBoolean()) {
                new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.text_bank_detail_submited_message)
                        .setPositiveButton(R.string.action_close, (dialog, which) -> onSuccessDialogClosed(dialog, which))
                        .create()
                        .show();
            } else {
                // The server's "message" field is shown as it arrives; this dialog's close button
                // has no listener, so it only dismisses and the entered values stay for editing.
                String responseMessage = responseJson.get("message").getAsString();
                new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                        .setTitle(R.string.app_name)
                        .setMessage(responseMessage)
                        .setPositiveButton(R.string.action_close, null)
                        .create()
                        .show();
            }
        }
    }

    /**
     * Runs off the main thread because submitBankDetails is called synchronously and returns the
     * parsed JSON answer; the views are touched again only through runOnUiThread, since they may
     * not be changed from this thread.
     */
    private void submitBankDetailsAsync(String idToken, String accountHolderName, String accountNumber, String accountIfsc, ProgressBar progressBarPanAadhaar, Button button) {
        LanbeMexApiManager lanbeMexApiManager = LanbeMexApiManager.getInstance();
        JsonObject responseJson = lanbeMexApiManager.submitBankDetails(idToken, accountHolderName, accountNumber, accountIfsc);
        runOnUiThread(() -> onBankDetailsSubmitted(progressBarPanAadhaar, button, responseJson));
    }

    /**
     * Completion callback of the token request. On success the token and the already trimmed field
     * values go to a background submission. On failure or a null result the progress bar is
     * swapped back for the button and an indefinite snackbar stays up; the only retry is pressing
     * submit again.
     */
    private void onAccountDetailsReceived(String accountHolderName, String accountNumber, String accountIfsc, ProgressBar progressBar, Button button, Task task) {
        if (task.isSuccessful() && task.getResult() != null) {
            GetTokenResult idTokenResult = (GetTokenResult) task.getResult();
            final String idToken = idTokenResult.getToken();
            AsyncTask.execute(() -> submitBankDetailsAsync(idToken, accountHolderName, accountNumber, accountIfsc, progressBar, button));
        } else {
            progressBar.setVisibility(View.GONE);
            button.setVisibility(View.VISIBLE);
            Snackbar.make(progressBar, "Error getting account details", Snackbar.LENGTH_INDEFINITE)
                    .show();
        }
    }

    /**
     * Reads all four fields with surrounding spaces trimmed, so "12345 " and "12345" count as
     * equal. The account number and its confirmation are compared ignoring case; on a mismatch the
     * confirmation field gets an error and focus and nothing is sent. Otherwise the button is
     * hidden while the request runs, so it can't be pressed twice.
     */
    private void onSubmitClicked(TextInputEditText editTextAccountName, TextInputEditText editTextAccountNumber, TextInputEditText editTextConfirmAccountNumber, TextInputEditText editTextIfsc, ProgressBar progressBarPanAadhaar, Button button, FirebaseUser currentUser, View view) {
        String accountHolderName = editTextAccountName.getText().toString().trim();
        String accountNumber = editTextAccountNumber.getText().toString().trim();
        String confirmAccountNumber = editTextConfirmAccountNumber.getText().toString().trim();
        String accountIfsc = editTextIfsc.getText().toString().trim();

        if (!accountNumber.equalsIgnoreCase(confirmAccountNumber)) {
            editTextConfirmAccountNumber.setError(getString(R.string.msg_account_not_matching));
            editTextConfirmAccountNumber.requestFocus();
            return;
        }

        progressBarPanAadhaar.setVisibility(View.VISIBLE);
        button.setVisibility(View.GONE);

        // Passing false returns the cached token unless it has expired; passing the activity to
        // addOnCompleteListener scopes the listener to this activity, so it is removed when the
        // activity stops.
        currentUser.getIdToken(false)
                .addOnCompleteListener(DoctorBankDetailsActivity.this, task -> onAccountDetailsReceived(accountHolderName, accountNumber, accountIfsc, progressBarPanAadhaar, button, task));
    }

    private void onErrorDialogClosed(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Called by the base class when access is refused; after the base handling, a dialog that back
     * or an outside touch can't cancel is shown, and its close button ends the screen.
     */
    @Override
    public void onAccessDenied() {
        super.onAccessDenied();
        new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                .setCancelable(false)
                .setTitle(R.string.app_name)
                .setMessage(R.string.error_access_denied_receptionist)
                .setPositiveButton(R.string.action_close, (dialog, which) -> onErrorDialogClosed(dialog, which))
                .create()
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_bank_details);

        // Only doctors whose stored country is "India", in any letter case, may enter bank
        // details; for others the screen finishes before any view is wired up.
        if (!RealmController.getInstance().getDoctor().getCountry().equalsIgnoreCase("India")) {
            Log.e("DoctorBankDetailsActivi", "onCreate: Online Payment only available in India");
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView textViewPaymentLearnMore = findViewById(R.id.textViewPaymentLearnMore);
        String pageUrl = getString(R.string.text_payment_help_url);
        // Builds a bold label followed by the help page address as both link target and link text;
        // LinkMovementMethod makes that link tappable, and the text and link get the same dark
        // primary colour.
        String htmlText = String.format(Locale.getDefault(), "<b>%s</b>: <a href='%s'>%s</a>", getString(R.string.text_why_bank_details), pageUrl, pageUrl);
        textViewPaymentLearnMore.setText(HtmlCompat.fromHtml(htmlText, HtmlCompat.FROM_HTML_MODE_COMPACT));
        textViewPaymentLearnMore.setMovementMethod(LinkMovementMethod.getInstance());
        textViewPaymentLearnMore.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
        textViewPaymentLearnMore.setLinkTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));

        TextInputEditText editTextAccountName = findViewById(R.id.editTextBankAccountName);
        TextInputEditText editTextAccountNumber = findViewById(R.id.editTextBankAccountNumber);
        TextInputEditText editTextConfirmAccountNumber = findViewById(R.id.editTextConfirmBankAccountNumber);
        TextInputEditText editTextIfsc = findViewById(R.id.editTextBankIFSCCode);

        ImageButton buttonContactUs = findViewById(R.id.buttonContactUs);
        buttonContactUs.setOnClickListener(view -> openWhatsAppContact(view));

        ProgressBar progressBarSubmitBankDetails = findViewById(R.id.progressBarSubmitBankDetails);
        // Hidden at start and shown only while a submission runs, in place of the submit button.
        progressBarSubmitBankDetails.setVisibility(View.GONE);

        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        // The current user is read once here and captured by the click listener, so the same user
        // object serves every submit press on this screen.
        FirebaseUser currentUser = firebaseAuth.getCurrentUser();

        Button buttonSubmit = findViewById(R.id.buttonBankSubmit);
        buttonSubmit.setOnClickListener(view -> onSubmitClicked(editTextAccountName, editTextAccountNumber, editTextConfirmAccountNumber, editTextIfsc, progressBarSubmitBankDetails, buttonSubmit, currentUser, view));
    }

    /**
     * The toolbar's up arrow ends the screen; the base implementation is still called afterwards
     * for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle presses on the action bar items
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
