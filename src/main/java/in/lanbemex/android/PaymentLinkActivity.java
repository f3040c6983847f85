/*
 * Runs a screen that creates an online payment link for one patient invoice and lets the user
 * share it. onCreate runs a chain of gates (plan permission, active subscription, doctor country,
 * network, patient and invoice looked up from intent extras), fills the views, and then asks the
 * backend whether bank details are registered; on success that leads into checkSubscriptionLimit,
 * which sets payAsYouGo. The Generate button checks the payee mobile and then calls
 * startPaymentFlow. That method first makes sure the patient is synced and the invoice uploaded to
 * Firestore, calling itself again after each async step, and then fetches a Firebase ID token.
 * createLinkWithAccount and requestPaymentLink use the token to call the backend, save the
 * returned link and show a share button. The patient, payment, doctor and payAsYouGo fields are
 * shared by all of these callbacks.
 */
package in.lanbemex.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.PhoneNumberUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import androidx.appcompat.app.AppCompatActivity;

import app.clinic2.NetworkUtils;
import app.clinic2.ReminderTemplates;

import app.data.RealmController;

import app.clinic.ProgressDialogFragment;

import in.lanbemex.android.firebase.SyncFirestoreJobService;
import in.lanbemex.android.firebase.FirestoreManager;
import in.lanbemex.android.helper.LanbeMexException;
import in.lanbemex.android.in_app_billing.InAppBillingActivity2;
import in.lanbemex.android.rest.LanbeMexApiManager;

import java.util.Locale;

import app.clinic3.Doctor;
import app.clinic3.Invoice;
import app.clinic3.Patient;

import app.util.AppUtils;
import app.util.SubscriptionManager;

/**
 * Fields are set in onCreate and read later by async callbacks. Those callbacks reach the UI
 * thread either through addOnCompleteListener(this, ...) or through runOnUiThread, so they can
 * touch the views directly.
 */
public class PaymentLinkActivity extends AppCompatActivity {
    /**
     * onActivityResult rechecks the subscription only for results that carry this code. The
     * billing screen opened from onCreate is started with 103.
     */
    private final int requestCode = 100;
    /**
     * This starts false, so onCreate always takes the fetchBankRegistrationStatus path. Only a
     * successful backend response sets it to true.
     */
    private boolean bankDetailsRegistered = false;
    private Patient patient;
    private Invoice payment;
    private Doctor doctor;
    /**
     * This defaults to true and is sent to createPatientPaymentLink. checkSubscriptionLimit sets
     * it to false when there are at most 5 bill records or when an active plan's planId matches
     * ReminderTemplates.lookupKeyTwelve.
     */
    private boolean payAsYouGo = true;
    private TextView statusText;
    private Button subscriptionButton;
    private Button createLinkButton;
    private Button shareButton;
    private TextView outstandingText;
    private TextInputEditText payeeMobile;
    private ProgressBar progressBar;
    private TextView shareText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment_link);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The result is set before any gate can finish the screen, so the caller receives
        // RESULT_OK even when the screen closes early.
        setResult(RESULT_OK);

        // The gates run in a fixed order and each failure returns before any view field is
        // assigned. Because of this, none of the later setup or listeners exist on those paths.
        if(!SubscriptionManager.getInstance().isPaymentLinkAllowed()){
            //Not valid for this plan
            new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                    .setCancelable(false)
                    .setMessage(R.string.text_not_available_in_your_package)
                    .setNegativeButton(R.string.action_no, (dialogInterface, i) -> {
                        finish();
                    })
                    .setPositiveButton(R.string.action_yes, (dialogInterface, i) -> {
                        // Yes closes this screen and opens the billing screen with request code
                        // 103.
                        finish();
                        startActivityForResult(new Intent(this, InAppBillingActivity2.class), 103);
                    })
                    .show();
            return;
        }

        // An inactive subscription closes the screen without any message.
        if(!SubscriptionManager.getInstance().isActive()){
            finish();
            return;
        }

        //Online payment is enabled in India only
        doctor = RealmController.getInstance().getDoctor();
        // The country is compared with "India" ignoring case. Any other country closes the screen
        // and leaves only a log entry.
        if(!doctor.getCountry().equalsIgnoreCase("India")){
            Log.e("PaymentLinkActivity", "onCreate: Online Payment only available in India");
            finish();
            return;
        }

        // The dialog cannot be cancelled, so Close, which finishes the screen, is the only way
        // out.
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.msg_connection_error)
                    .setCancelable(false)
                    .setNegativeButton(R.string.action_close, (dialogInterface, i) -> {
                        finish();
                    })
                    .show();
            return;
        }

        // A missing extra defaults to 0. If either lookup returns null, the screen closes before
        // any view is wired.
        long patientId = getIntent().getLongExtra("patientId", 0);
        long paymentId = getIntent().getLongExtra("patientPaymentId", 0);
        patient = RealmController.getInstance().getPatientById(patientId);
        payment = RealmController.getInstance().getBillById(paymentId);
        if(patient == null || payment == null){
            finish();
            return;
        }

        subscriptionButton = findViewById(R.id.buttonSubscriptionDetails);
        payeeMobile = findViewById(R.id.editTextPayeeMobile);
        statusText = findViewById(R.id.textViewPaymentStatus);
        shareText = findViewById(R.id.textViewPaymentShareText);
        outstandingText = findViewById(R.id.textViewPaymentOutstandingDetail);
        // The outstanding line stays hidden until an amount comes from either the local invoice or
        // the Firestore document.
        outstandingText.setVisibility(View.GONE);
        progressBar = findViewById(R.id.progressBarPaymentLink);
        createLinkButton = findViewById(R.id.buttonPaymentLinkCreate);
        shareButton = findViewById(R.id.buttonPaymentLinkShare);

        // The text read from getEmail() is the "currency" prefix put before every amount shown on
        // this screen.
        final String currency = RealmController.getInstance().getConfig().getDoctor().getEmail();
        final double paidAmount = payment.getPaidAmount();
        // A positive local paid amount is shown straight away. Otherwise the amount is fetched
        // from Firestore only when the invoice has a payment account code, and if neither holds
        // the line stays hidden.
        if(paidAmount > 0){
            outstandingText.setVisibility(View.VISIBLE);
            // The bolded part is built with the same format and locale as the full sentence, so
            // boldMatchingText finds an exact match. For example, prefix "X" and 250.5 give "X
            // 250.50" in both strings.
            final String outstandingAmountString = String.format(Locale.getDefault(),"%s %.2f", currency, paidAmount);
            outstandingText.setText(AppUtils.boldMatchingText(String.format(Locale.getDefault(), getString(R.string.text_online_payment_outstanding_description), currency, paidAmount), outstandingAmountString));
        } else if(payment.getPaymentAccount() != null && payment.getPaymentAccount().getCode() != null){

            //Get the invoice details from Firestore
            FirestoreManager.getInstance().fetchInvoiceAsync(payment.getPaymentAccount().getCode(), result -> {
                if(result.isSuccessful()){
                    DocumentSnapshot response = result.getResult();
                    if(response != null && response.exists()){
                        // The stored amount is in hundredths, and a missing field counts as 0. For
                        // example, 12550 becomes 125.50 after dividing by 100.0.
                        final long number = AppUtils.firstNonNull(response.getLong("amount"), 0L);
                        final double amount = number / 100.0;
                        outstandingText.setVisibility(View.VISIBLE);
                        final String outstandingAmountString = String.format(Locale.getDefault(),"%s %.2f", currency, amount);
                        outstandingText.setText(AppUtils.boldMatchingText(String.format(Locale.getDefault(), getString(R.string.text_online_payment_outstanding_description), currency, amount), outstandingAmountString));
                    }
                }
            });
        }

        Button helpButton = findViewById(R.id.buttonPaymentHelp);
        helpButton.setOnClickListener(v -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.text_payment_help_url))));
        });
        // A stored mobile of "0" is treated as no number, so the field starts empty.
        String mobile = patient.getMobileNumber();
        if(mobile.equalsIgnoreCase("0"))
            mobile = "";

        payeeMobile.setText(mobile);
        progressBar.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
        statusText.setText(R.string.text_tap_generate_payment_link);
        createLinkButton.setText(R.string.text_generate_payment_link);
        createLinkButton.setOnClickListener(v -> {
            // The length is checked on the untrimmed text, so fewer than 10 characters is
            // rejected. For example, "98765 4321" has 10 characters and passes.
            if(payeeMobile.getText().toString().length() < 10){
                payeeMobile.setError(getString(R.string.error_invalid_phone));
                payeeMobile.requestFocus();
                return;
            }

            // The mismatch dialog appears only when the patient already had a real number and the
            // edited one differs from it. An empty stored number goes straight to the flow.
            String oldMobile = patient.getMobileNumber();
            if(oldMobile.equalsIgnoreCase("0"))
                oldMobile = "";
            String newMobile = payeeMobile.getText().toString().trim();
            if(oldMobile.length() > 0 && !newMobile.equalsIgnoreCase(oldMobile)){
                //Ask if they wish to generate the message anyway
                new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                        .setTitle(R.string.app_name)
                        .setMessage(String.format(Locale.getDefault(),getString(R.string.text_payee_patient_mobile_differ), oldMobile, newMobile))
                        .setPositiveButton(R.string.text_proceed, (dialog, which) -> {
                            //Generate payment link with new mobile number
                            startPaymentFlow();
                        })
                        .setNegativeButton(R.string.action_close, (dialog, which) -> {
                            //Focus on the mobile phone
                            payeeMobile.requestFocus();
                        })
                        .show();
                return;
            }

            startPaymentFlow();
        });

        // This opens the plans screen through the view's context, which is why the handler can be
        // static.
        subscriptionButton.setOnClickListener(PaymentLinkActivity::onSubscriptionClick);
        // On a fresh onCreate the flag is always false, so the bank check runs first. Its success
        // handler then calls checkSubscriptionLimit.
        if(bankDetailsRegistered){
            checkSubscriptionLimit();
        } else {
            fetchBankRegistrationStatus();
        }


    }

    /**
     * Tapping the subscription details opens the plans ("Unlimited Payments").
     */
    private static void onSubscriptionClick(View v){
        v.getContext().startActivity(new Intent(v.getContext(), FirebaseSubscriptionActivity.class));
    }

    private void checkSubscriptionLimit() {
        // With up to 5 bill records no API call is made and the unlimited plan label is shown. For
        // example, 5 records stay local, while 6 records query active subscriptions.
        final long recordCount = RealmController.getInstance().countBillRecords();
        if(recordCount <= 5L){
            payAsYouGo = false;
            subscriptionButton.setText(AppUtils.boldMatchingText(getString(R.string.text_plan_unlimited_payments), "Current Plan"));
            return;
        }

        //Show the subscription and call API to determine if subscription is active
        subscriptionButton.setText(R.string.msg_please_wait_working);
        // The non-cancellable progress dialog blocks the screen until the API response is handled
        // in runOnUiThread below.
        ProgressDialogFragment progressDialog = ProgressDialogFragment.createWithMessage(getString(R.string.msg_please_wait_working));
        progressDialog.setCancelable(false);
        progressDialog.show(getSupportFragmentManager());

        // getIdToken(false) returns the cached token unless it needs refreshing. A listener bound
        // to the activity is removed once the activity stops.
        FirebaseAuth.getInstance().getCurrentUser().getIdToken(false).addOnCompleteListener(this, task -> {
            if(task.isSuccessful() && task.getResult() != null) {
                final String token = task.getResult().getToken();

                // AsyncTask.execute runs the blocking API call on a background executor.
                // runOnUiThread then brings the result back to the UI thread, where the views may
                // be changed.
                AsyncTask.execute(() -> {
                    JsonObject responseJson = LanbeMexApiManager.getInstance().getActiveSubscriptions(token);
                    runOnUiThread(() -> {
                        progressDialog.dismiss();
                        // A null response is treated as a server error: the button shows the
                        // unlimited label and the dialog's Close finishes the screen.
                        if (responseJson == null) {
                            //Server error
                            subscriptionButton.setText(AppUtils.boldMatchingText(getString(R.string.text_plan_unlimited_payments), "Current Plan"));
                            new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                                    .setTitle(R.string.app_name)
                                    .setCancelable(false)
                                    .setMessage(R.string.msg_connection_error)
                                    .setPositiveButton(R.string.action_close, (dialogInterface, i) -> {
                                        dialogInterface.dismiss();
                                        finish();
                                    })
                                    .show();
                            return;
                        }

                        final boolean success = responseJson.get("success").getAsBoolean();
                        // When the backend reports failure, its own message is shown, and closing
                        // that dialog finishes the screen.
                        if (!success) {
                            String message = responseJson.get("message").getAsString();
                            subscriptionButton.setText(AppUtils.boldMatchingText(getString(R.string.text_plan_unlimited_payments), "Current Plan"));

                            new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                                    .setTitle(R.string.app_name)
                                    .setMessage(message)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.action_close, (dialogInterface, i) -> {
                                        //Cleanup and finish
                                        dialogInterface.dismiss();
                                        finish();
                                    })
                                    .show();
                            return;
                        }

                        // The loop ends with payAsYouGo false only if some planId matches
                        // lookupKeyTwelve, because it breaks at the first match. For example,
                        // [other, match] first sets true and then false before breaking. An empty
                        // list falls to the pay-as-you-go branch.
                        JsonArray subscriptionList = responseJson.get("subscriptionList").getAsJsonArray();
                        if (subscriptionList.size() != 0) {
                            for (JsonElement element : subscriptionList) {
                                JsonObject subscription = element.getAsJsonObject();
                                String planId = subscription.get("planId").getAsString();
                                if (planId.equalsIgnoreCase(ReminderTemplates.lookupKeyTwelve)) {
                                    payAsYouGo = false;
                                    subscriptionButton.setText(AppUtils.boldMatchingText(getString(R.string.text_plan_unlimited_payments), "Current Plan"));
                                    break;
                                } else {
                                    payAsYouGo = true;
                                    subscriptionButton.setText(AppUtils.boldMatchingText(getString(R.string.text_plan_pay_as_you_go), "Current Plan"));
                                }
                            }
                        } else {
                            payAsYouGo = true;
                            subscriptionButton.setText(AppUtils.boldMatchingText(getString(R.string.text_plan_pay_as_you_go), "Current Plan"));
                        }
                    });
                    });
            } else {
                // If the token fetch failed, the screen shows a connection error, and Close
                // finishes the screen.
                new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                        .setTitle(R.string.app_name)
                        .setCancelable(false)
                        .setMessage(R.string.msg_connection_error)
                        .setPositiveButton(R.string.action_close, (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                            finish();
                        })
                        .show();
            }
        });
    }

    private void fetchBankRegistrationStatus() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // With no signed-in user, the user is offered the login screen. This screen stays open
        // underneath it unless Close is chosen.
        if(user == null){
            new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                    .setTitle(R.string.app_name)
                    .setCancelable(false)
                    .setMessage(R.string.text_login_session_expired)
                    .setPositiveButton(R.string.label_login, (dialogInterface, i) -> {
                        //Open rego/login activity
                        Intent intent = new Intent(PaymentLinkActivity.this, GoogleAuthActivity.class);
                        intent.putExtra("activityForResult", true);
                        startActivity(intent);
                    })
                    .setNegativeButton(R.string.action_close, (dialogInterface, i) -> {
                        finish();
                    })
                    .show();
            return;
        }

        ProgressDialogFragment progressDialog = ProgressDialogFragment.createWithMessage(getString(R.string.msg_please_wait_working));
        progressDialog.setCancelable(false);
        progressDialog.show(getSupportFragmentManager());

        user.getIdToken(false)
                .addOnCompleteListener(this, task -> {
                    if(task.isSuccessful() && task.getResult() != null){
                        final String token = task.getResult().getToken();
                        AsyncTask.execute(() -> {
                            // This backend call runs off the UI thread. A null response only
                            // dismisses the progress dialog, leaving the plan check unrun and
                            // payAsYouGo at its default.
                            JsonObject responseJson = LanbeMexApiManager.getInstance().checkDoctorBankRegistered(token);
                            runOnUiThread(() -> {
                                progressDialog.dismiss();
                                if(responseJson == null)
                                    return;

                                final boolean success = responseJson.get("success").getAsBoolean();
                                // Marking the account registered and then calling
                                // checkSubscriptionLimit is what makes the plan check always
                                // follow the bank check.
                                if(success){
                                    //Registered, proceed to next checks:
                                    bankDetailsRegistered = true;
                                    checkSubscriptionLimit();
                                    return;
                                }

                                //Need to open registration activity
                                new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                                        .setCancelable(false)
                                        .setTitle(R.string.text_submit_bank_details)
                                        .setMessage(R.string.text_accept_payment_online_detail)
                                        .setPositiveButton(R.string.action_ok, (dialogInterface, i) -> {
                                            //Open the activity
                                            finish();
                                            startActivity(new Intent(PaymentLinkActivity.this, DoctorBankDetailsActivity.class));
                                        })
                                        .setNeutralButton(R.string.action_learn_more, (dialogInterface, i) -> {
                                            finish();
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://secure.vendor.example/support/kb/faq.php?id=62")));
                                        })
                                        .setNegativeButton(R.string.action_close, (dialog, which) -> {
                                            finish();
                                        })
                                        .show();
                            });
                        });
                    }
                    else
                    {
                        new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                                .setTitle(R.string.app_name)
                                .setCancelable(false)
                                .setMessage(R.string.msg_connection_error)
                                .setPositiveButton(R.string.action_close, (dialogInterface, i) -> {
                                    dialogInterface.dismiss();
                                    finish();
                                })
                                .show();
                    }
                });
    }


    /**
     * The three prerequisites are checked in order on every call. Each async step calls this
     * method again when it succeeds, so the checks restart from the top until the token request is
     * reached.
     */
    private void startPaymentFlow() {
        //Check if the patient has been synced
        if(patient.getAuditInfo() == null || patient.getAuditInfo().isSynced()){
            createLinkButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            statusText.setText(R.string.text_preparing);
            // The sync is started and its status LiveData is observed with this activity as
            // lifecycle owner, so events arrive only while the screen is started.
            SyncFirestoreJobService.runSyncAsync(getApplicationContext());
            // Any earlier observer from this screen is removed before a new one is added, so
            // retries leave only one observer reacting to FINISHED events.
            SyncFirestoreJobService.SyncRunner.statusLog.removeObservers(this);
            SyncFirestoreJobService.SyncRunner.statusLog.observe(this, syncEvent -> {
                // Only FINISHED events act; other statuses are ignored.
                if(syncEvent.getStatus().equals(SyncFirestoreJobService.SyncRunner.SyncEvent.SyncStatus.FINISHED)){
                    //Cleanup status and call Backend API again recursively
                    if(patient.getAuditInfo() != null && !patient.getAuditInfo().isSynced()){
                        progressBar.setVisibility(View.GONE);
                        statusText.setText(R.string.text_payment_link_pre_create);
                        startPaymentFlow();
                        return;
                    }

                    //Show error:
                    progressBar.setVisibility(View.GONE);
                    statusText.setTextColor(ContextCompat.getColor(statusText.getContext(), R.color.red_700));
                    statusText.setText(R.string.msg_connection_error);
                    createLinkButton.setVisibility(View.VISIBLE);
                    // From here the button calls startPaymentFlow directly, without the mobile
                    // length check or the mismatch dialog.
                    createLinkButton.setOnClickListener(this::onRetryClicked);
                }
            });
            return;
        }

        //Check if the client has payment record
        if(payment.getMetadata() == null || payment.getMetadata().getFirestoreId() == null){
            createLinkButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            statusText.setTextColor(ContextCompat.getColor(statusText.getContext(), R.color.colorSecondaryText));
            statusText.setText(R.string.text_saving_payment_details);
            // The upload runs in the doctor's Realm. On success the flow is rerun, so every
            // earlier check is evaluated again before the token step.
            FirestoreManager.getInstance().uploadPatientPayment(doctor.getRealm(), doctor, payment, new FirestoreManager.UploadCallback(){
                @Override
                public void onError(LanbeMexException error) {
                    progressBar.setVisibility(View.GONE);
                    statusText.setTextColor(ContextCompat.getColor(statusText.getContext(), R.color.red_700));
                    statusText.setText(R.string.msg_connection_error);
                    createLinkButton.setVisibility(View.VISIBLE);
                    createLinkButton.setOnClickListener(PaymentLinkActivity.this::onRetryClicked);
                }

                @Override
                public void onSuccess() {
                    progressBar.setVisibility(View.GONE);
                    statusText.setText(R.string.text_payment_link_pre_create);
                    startPaymentFlow();
                }
            });
            return;
        }

        // The token callback is tied to this activity, and createLinkWithAccount receives the
        // finished task.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        createLinkButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        statusText.setText(R.string.text_logging_in);
        user.getIdToken(false)
                .addOnCompleteListener(this, this::createLinkWithAccount);
    }

    /**
     * This has the View.OnClickListener shape so it can be installed as the retry handler.
     */
    private void onRetryClicked(View v){
        startPaymentFlow();
    }

    /**
     * All inputs are read here on the UI thread, before the background call, because views must
     * not be read from another thread.
     */
    private void createLinkWithAccount(Task<GetTokenResult> task) {
        if(task.isSuccessful() && task.getResult() != null){
            final String token = task.getResult().getToken();
            statusText.setText(R.string.text_payment_link_generating);

            String mobile = payeeMobile.getText().toString().trim();
            String patientUid = patient.getAuditInfo().getFirestoreId();
            String description = payment.getMetadata().getFirestoreId();
            String clinicName = RealmController.getInstance().getClinicById(payment.getClinicId()).getDisplayName();
            // The reference text names the invoice's clinic, for example "Payment for Sunrise
            // Clinic".
            final String referenceData = String.format(Locale.getDefault(), "Payment for %s", clinicName);

            AsyncTask.execute(() -> requestPaymentLink(token, patientUid, description, mobile, referenceData));
        }
        else
        {
            progressBar.setVisibility(View.GONE);
            //snackbar with retry
            Snackbar.make(progressBar, "Error getting account details", Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.action_retry, this::retryAccountLookup)
                    .show();
        }
    }

    private void retryAccountLookup(View view) {
        startPaymentFlow();
    }

    /**
     * This runs on a background thread and blocks on the backend call. All handling of the
     * response is done in runOnUiThread.
     */
    private void requestPaymentLink(final String token, final String patientUid, final String description, final String mobileNumber, final String referenceData) {
        JsonObject responseJson = LanbeMexApiManager.getInstance().createPatientPaymentLink(token, patientUid, description, mobileNumber, payAsYouGo, referenceData);
        runOnUiThread(() -> {
            if(responseJson != null){
                boolean success = responseJson.get("success").getAsBoolean();
                if(success){
                    // A successful response must carry invoiceId, expireBy as an int, and
                    // paymentLink.
                    String paymentId = responseJson.get("invoiceId").getAsString();
                    int expire = responseJson.get("expireBy").getAsInt();
                    String shortUrl = responseJson.get("paymentLink").getAsString();

                    //Add to Realm for future reference
                    Invoice ref = RealmController.getInstance().addPaymentRecord(patient, payment, paymentId, shortUrl, expire);
                    FirestoreManager.getInstance().uploadPatientPayment(ref.getRealm(), doctor, ref, new FirestoreManager.UploadCallback(){
                        @Override
                        public void onError(LanbeMexException error) {
                            // Wrapping the handler in runOnUiThread keeps view updates on the UI
                            // thread, whichever thread invokes the callback.
                            runOnUiThread(() -> {
                                progressBar.setVisibility(View.GONE);
                                new AlertDialog.Builder(PaymentLinkActivity.this, R.style.CustomDialogStyle)
                                        .setTitle(R.string.text_payment_error)
                                        .setMessage(R.string.msg_connection_error)
                                        .setNegativeButton(R.string.action_close, null)
                                        .show();
                            });
                        }

                        @Override
                        public void onSuccess() {
                            runOnUiThread(() -> {
                                progressBar.setVisibility(View.GONE);
                                String clinicName = RealmController.getInstance().getClinicById(payment.getClinicId()).getDisplayName();
                                // A 100 ms vibration marks success. API 26 and later use
                                // VibrationEffect, while older versions use the long-based vibrate
                                // call.
                                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                if(vibrator != null) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                                    } else {
                                        vibrator.vibrate(100);
                                    }
                                }

                                // The shared message has the link, a blank line, and then doctor
                                // and clinic, for example "Pay for your visit via <link>\n\nDr
                                // A/Sunrise Clinic".
                                final String text = String.format(Locale.getDefault(), "Pay for your visit via %s\n\n%s/%s", shortUrl, doctor.getTitledDisplayName(), clinicName);
                                statusText.setText(R.string.text_payment_link_generated);
                                shareText.setVisibility(View.VISIBLE);
                                shareText.setText(shortUrl);
                                shareText.setMovementMethod(LinkMovementMethod.getInstance());
                                createLinkButton.setVisibility(View.GONE);
                                shareButton.setVisibility(View.VISIBLE);
                                shareButton.setOnClickListener(v -> {
                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                                    // Put the text message in the intent
                                    String countryCode = ReminderTemplates.getCountryCode(doctor.getCountry());
                                    String mobileNumberSanitized = PhoneNumberUtils.stripSeparators(countryCode + mobileNumber);
                                    // The jid and address extras give the number to share targets
                                    // that read them, and other targets ignore them.
                                    shareIntent.putExtra("jid", mobileNumberSanitized + "@s.whatsapp.net");
                                    shareIntent.putExtra("address", mobileNumberSanitized);
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                    // The chooser lets the user pick the sharing app every time.
                                    startActivity(Intent.createChooser(shareIntent, getString(R.string.action_share_via)));
                                });
                            });
                        }
                    });
                    return;
                }

                // Any failure resets the screen so Generate can be tapped again. The button keeps
                // whichever click listener it last had.
                progressBar.setVisibility(View.GONE);
                statusText.setText(R.string.text_payment_link_error);
                createLinkButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.GONE);

                String message = responseJson.get("message").getAsString();
                int errorCode = responseJson.get("statusCode").getAsInt();
                // Status code 501 shows the same three-choice bank details dialog as
                // fetchBankRegistrationStatus, and every choice finishes the screen.
                if(errorCode == 501){
                    //The user needs to verify bank details:
                    new AlertDialog.Builder(PaymentLinkActivity.this, R.style.CustomDialogStyle)
                            .setCancelable(false)
                            .setTitle(R.string.text_submit_bank_details)
                            .setMessage(R.string.text_accept_payment_online_detail)
                            .setPositiveButton(R.string.action_ok, (dialogInterface, i) -> {
                                //Open the activity
                                finish();
                                startActivity(new Intent(PaymentLinkActivity.this, DoctorBankDetailsActivity.class));
                            })
                            .setNeutralButton(R.string.action_learn_more, (dialogInterface, i) -> {
                                finish();
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://secure.vendor.example/support/kb/faq.php?id=62")));
                            })
                            .setNegativeButton(R.string.action_close, (dialog, which) -> {
                                finish();
                            })
                            .show();
                    return;
                }

                //Other error
                new AlertDialog.Builder(PaymentLinkActivity.this, R.style.CustomDialogStyle)
                        .setTitle(R.string.text_payment_error)
                        .setMessage(message)
                        .setNegativeButton(R.string.action_close, null)
                        .show();
                return;
            }

            // A null response resets the screen the same way and shows a short connection-error
            // toast.
            progressBar.setVisibility(View.GONE);
            statusText.setText(R.string.text_payment_link_error);
            createLinkButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.GONE);
            Toast.makeText(progressBar.getContext(), R.string.msg_connection_error, Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The parameter hides the field, so this.requestCode is needed to compare against the
        // value 100.
        if(requestCode == this.requestCode){
            //Recheck the subscription
            checkSubscriptionLimit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes the screen. The item is still passed to super afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
