/*
 * Runs one screen that switches between signup, login, password-reset and SMS-verification panels
 * by changing view visibility, and talks to the server through Retrofit with Gson request bodies.
 * Login first checks the Doctor stored in the local Realm; if there is none, it asks the server,
 * downloads a database backup, writes it into the app's database file and restarts the process.
 * Signup validates the form, keeps name, email, mobile number and hashed password in fields, and
 * requests an OTP; verifySmsCode later sends those same fields, plus the doctorKey from the signup
 * response, and creates the local Doctor. Every server operation here, except verifySmsCode,
 * starts with a time-sync call whose TTL sets the next request's time-to-live. The static loading
 * flag is set while requests run and blocks back navigation and cancelling verification.
 */
package in.lanbemex.android;

import com.google.firebase.auth.FirebaseUser;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import app.clinic3.Doctor;
import app.data.DatabaseMigration;
import app.data.RealmController;
import app.util.AppUtils;
import app.util.SubscriptionManager;

import analytics.Analytics;

import okhttp3.ResponseBody;

import androidx.appcompat.app.AppCompatActivity;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import in.lanbemex.android.job_dispatcher.SyncJobService;
import in.lanbemex.android.rest.ApiClient;
import in.lanbemex.android.rest.ApiInterface;
import in.lanbemex.android.rest.RequestObject;
import in.lanbemex.android.rest.ResponseObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;


/**
 * Each button in every panel is routed through the single onClick below, which dispatches on the
 * view id, so any new button needs both a listener and an id branch there.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    public LinearLayout loginForm, signupForm, smsVerificationForm, resetPwdMobileLayout;
    public EditText passwordInput, signupNameInput, signupMobileInput, signupCountryCodeInput, resetMobileInput,
    resetCountryCodeInput, signupPasswordInput, signupConfirmPasswordInput, smsCodeInput, invitedByInput;
    public TextView emailText, signupEmailText, smsNote, headerText, emailCaption, passwordInstruction, signupNote;
    public Button loginButton, signupButton, cancelVerificationButton, verifyMobileButton, sendRequestButton,
    forgotPasswordButton, backButton, switchToLoginButton, switchToSignupButton;
    /**
     * Filled by the verify button in onClick and read by verifySmsCode. Because it is static, the
     * value is shared by every instance of this activity.
     */
    public static String smsCode;
    /**
     * These are written by handleSignup (and email also by handleLogin) and read later inside
     * asynchronous callbacks. They must be set before requestSignupOtp, loginWithEmail or
     * verifySmsCode run, because those callbacks read the fields and not parameters.
     */
    public String email, mobileNumber, countryCode, doctorName, hashedPassword;
    /**
     * doctorKey comes from the signup response. serverTtl and requestTimestamp (in seconds) come
     * from the most recent time sync, and verifySmsCode uses the gap between that timestamp and
     * now when it computes its time-to-live.
     */
    public long doctorKey = 0, serverTtl = 0, requestTimestamp = 0;
    public ProgressBar loginProgressBar, otpProgressBar;
    public CheckBox userAgreementCheckBox;
    public TextView acceptAgreementLink;
    public Realm realm;
    /**
     * Static, so it is shared across instances. It is true from the start of a login, OTP or
     * verification request until that request's callbacks finish or the OTP timer runs out.
     */
    public static boolean loading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        headerText = findViewById(R.id.textViewHeader);
        // Login related fields
        emailText = findViewById(R.id.spinnerEmailId);
        emailCaption = findViewById(R.id.txtEmailCaption);
        // Whether a Doctor exists in the local Realm decides which panel opens and where the email
        // and name prefills come from. With no doctor, they come from the intent extras, and the
        // login email row is hidden.
        Doctor doctor = RealmController.getInstance().getDoctor();
        if (doctor != null) {
            emailText.setText(doctor.getEmailAddress());
        } else {
            emailText.setText(getIntent().getStringExtra("key_email_address"));
            emailCaption.setVisibility(View.GONE);
            emailText.setVisibility(View.GONE);
        }
        passwordInput = findViewById(R.id.txtPassword);
        loginButton = findViewById(R.id.btnLogin);
        loginButton.setOnClickListener(this);
        sendRequestButton = findViewById(R.id.btnSendRequest);
        sendRequestButton.setOnClickListener(this);
        // The reset-password controls start hidden. The forgot-password branch of onClick shows
        // them, and the back branch hides them again.
        sendRequestButton.setVisibility(View.GONE);
        resetPwdMobileLayout = findViewById(R.id.layoutResetPwdMobile);
        resetPwdMobileLayout.setVisibility(View.GONE);
        resetMobileInput  = findViewById(R.id.txtResetPwdMobileNo);
        resetCountryCodeInput = findViewById(R.id.txtResetPwdCountryCode);
        backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);
        backButton.setVisibility(View.GONE);
        passwordInstruction = findViewById(R.id.txtPwdInstruction);
        passwordInstruction.setVisibility(View.GONE);
        forgotPasswordButton = findViewById(R.id.btnForgotPassword);
        forgotPasswordButton.setOnClickListener(this);

        // Sections - login form, signup form and sms verification form
        loginForm = findViewById(R.id.email_login_form);
        signupForm = findViewById(R.id.email_signup_form);
        smsVerificationForm = findViewById(R.id.sms_verification_form);

        // Page Layout is by default in signup view
        loginForm.setVisibility(View.GONE);
        signupForm.setVisibility(View.VISIBLE);
        headerText.setText(getString(R.string.label_signup));
        switchToLoginButton = findViewById(R.id.btnSwitchToLogin);
        switchToLoginButton.setOnClickListener(this);
        switchToLoginButton.setVisibility(View.GONE);
        switchToSignupButton = findViewById(R.id.btnSwitchToSignup);
        switchToSignupButton.setOnClickListener(this);
        signupNote = findViewById(R.id.txtSignupNote);
        signupNote.setVisibility(View.GONE);

        //Signup form fields
        signupNameInput = findViewById(R.id.txtSignupDoctorName);
        if (doctor != null) {
            signupNameInput.setText(doctor.getTitledDisplayName(false));
        } else {
            signupNameInput.setText(getIntent().getStringExtra("key_name"));
        }
        signupCountryCodeInput = findViewById(R.id.txtSignupCountryCode);
        signupMobileInput = findViewById(R.id.txtSignupDoctorMobileNo);
        signupPasswordInput = findViewById(R.id.txtSignupPassword);
        signupConfirmPasswordInput = findViewById(R.id.txtSignupConfirmPassword);
        View invitedByLayout = findViewById(R.id.layoutSignupInvitedBy);
        invitedByInput = findViewById(R.id.txtSignupInvitedBy);
        // The invited-by row is shown in both branches. When there is no referral it holds the
        // text "NA", and verifySmsCode turns that back into an empty referredBy value.
        String invitedBy = AppUtils.getReferredBy(getApplicationContext());
        invitedByLayout.setVisibility(View.GONE);
        if (invitedBy != null) {
            invitedByLayout.setVisibility(View.VISIBLE);
            invitedByInput.setText(invitedBy);
        } else {
            invitedByLayout.setVisibility(View.VISIBLE);
            invitedByInput.setText("NA");
        }
        userAgreementCheckBox = findViewById(R.id.checkBoxUserAgreement);
        acceptAgreementLink = findViewById(R.id.linkAcceptAgreement);
        // Without LinkMovementMethod, links inside the agreement text would not respond to taps.
        acceptAgreementLink.setMovementMethod(LinkMovementMethod.getInstance());
        signupButton = findViewById(R.id.btnSignup);
        signupButton.setOnClickListener(this);

        signupEmailText = findViewById(R.id.txtSignupEmailId);
        if (doctor != null) {
            signupEmailText.setText(doctor.getEmailAddress());
        } else {
            signupEmailText.setText(getIntent().getStringExtra("key_email_address"));
        }
        // The signup email row is hidden here. It is made visible again whenever the login panel
        // is switched in.
        signupEmailText.setVisibility(View.GONE);

        // SMS Verification form Fields
        smsCodeInput = findViewById(R.id.txtSMSVerificationCode);
        smsNote = findViewById(R.id.txtSMSNote1);
        verifyMobileButton = findViewById(R.id.btnVerifyMobileNumber);
        verifyMobileButton.setOnClickListener(this);
        cancelVerificationButton = findViewById(R.id.btnCancelMobileVerification);
        cancelVerificationButton.setOnClickListener(this);

        otpProgressBar = findViewById(R.id.progressBar2);
        loginProgressBar = findViewById(R.id.progressBar1);

        // Keeps the soft keyboard closed when the screen opens, even though an EditText may get
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // A stored doctor means the user already has an account on this device, so the login panel
        // replaces signup. It fades in from alpha 0 to 1.
        if (doctor != null) {
            signupForm.setVisibility(View.GONE);
            loginForm.setVisibility(View.VISIBLE);
            loginForm.setAlpha(0);
            loginForm.animate()
                    .alpha(1);
            signupEmailText.setVisibility(View.VISIBLE);
            headerText.setText(getString(R.string.label_login));
        }

        // hasExtra is checked first so that a missing extra leaves the panel choice made above
        // untouched. If the extra is present but false, nothing changes either.
        if (getIntent().hasExtra("key_already_registered")) {
            boolean alreadyRegistered = getIntent().getBooleanExtra("key_already_registered", false);
            if (alreadyRegistered) {
                signupForm.setVisibility(View.GONE);
                loginForm.setVisibility(View.VISIBLE);
                loginForm.setAlpha(0);
                loginForm.animate()
                        .alpha(1);
                signupEmailText.setVisibility(View.VISIBLE);
                headerText.setText(getString(R.string.label_login));
                // The signup option row may not exist in every layout variant, so it is
                // null-checked before being hidden.
                View signupOptionLayout = findViewById(R.id.layoutSignupOption);
                if (signupOptionLayout != null) {
                    signupOptionLayout.setVisibility(View.GONE);
                }
                Toast t = Toast.makeText(getApplicationContext(), "You already have an account. Please login", Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }
        }

        // This Realm instance is used by requestPasswordReset to store the new password, and
        // restoreDbBackup closes it before deleting the database.
        realm = RealmController.getInstance().getRealm();
    }

    @Override
    public void onBackPressed() {
        // Leaving while a request runs would leave its callbacks updating a finished screen, so
        // back is refused and a wait message is shown instead.
        if (loading) {
            Toast.makeText(this, getString(R.string.msg_please_wait), Toast.LENGTH_LONG).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        // All buttons share this listener. The view id picks the branch, and an id with no branch
        // does nothing.
        if (view.getId() == R.id.btnLogin) {
            this.handleLogin(view);
        } else if (view.getId() == R.id.btnSignup) {
            this.handleSignup(view);
        } else if (view.getId() == R.id.btnSendRequest) {
            // The reset request uses the email shown in the login panel; no separate email field
            // is read. The email is checked before the mobile fields.
            String resetEmail = emailText.getText().toString().trim();
            if (resetEmail.isEmpty() || !AppUtils.isValidEmail(resetEmail)) {
                Toast.makeText(getApplicationContext(), getString(R.string.msg_enter_email), Toast.LENGTH_LONG).show();
                return;
            }
            String resetCountryCode = resetCountryCodeInput.getText().toString().trim();
            String resetMobileNumber = resetMobileInput.getText().toString().trim();
            if (resetCountryCode.isEmpty()) {
                resetCountryCodeInput.setError(getString(R.string.msg_country_code_required));
                resetCountryCodeInput.requestFocus();
                return;
            }
            // The code must be a plus sign, a digit from 1 to 9, then up to five more digits. For
            // example, "+12" passes, while "+012" and "12" fail.
            if (!resetCountryCode.matches("^\\+[1-9][0-9]{0,5}$")) {
                resetCountryCodeInput.setError(getString(R.string.msg_invalid_country_code));
                resetCountryCodeInput.requestFocus();
                return;
            }
            if (resetMobileNumber.isEmpty()) {
                resetMobileInput.setError(getString(R.string.msg_enter_rmn));
                resetMobileInput.requestFocus();
                return;
            }
            // Only one leading zero is removed. "0345678" becomes "345678", but "00345678" keeps a
            // zero and still passes the digit check below.
            if (resetMobileNumber.startsWith("0")) {
                resetMobileNumber = resetMobileNumber.substring(1);
            }
            // matches() must cover the whole string, so this accepts only 2 to 12 digits after the
            // zero is stripped.
            if (!resetMobileNumber.matches("[0-9]{2,12}$")) {
                resetMobileInput.setError(getString(R.string.msg_invalid_mobile_number));
                resetMobileInput.requestFocus();
                return;
            }
            // The server gets country code and number joined with no separator. For example, "+12"
            // and "345678" become "+12345678".
            requestPasswordReset(resetEmail, resetCountryCode + resetMobileNumber);
        } else if (view.getId() == R.id.btnForgotPassword) {
            // The reset form reuses the login panel: the password row and login buttons are
            // hidden, and the mobile row, instructions, send and back buttons are shown in their
            // place.
            passwordInput.setVisibility(View.GONE);
            forgotPasswordButton.setVisibility(View.GONE);
            loginButton.setVisibility(View.GONE);
            resetPwdMobileLayout.setVisibility(View.VISIBLE);
            passwordInstruction.setVisibility(View.VISIBLE);
            sendRequestButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);
        } else if (view.getId() == R.id.btnBack) {
            // showLoginForm does not hide the mobile layout, so that is done here first.
            resetPwdMobileLayout.setVisibility(View.GONE);
            showLoginForm();
        } else if (view.getId() == R.id.btnSwitchToSignup) {
            loginForm.setVisibility(View.GONE);
            signupForm.setVisibility(View.VISIBLE);
            signupForm.setAlpha(0);
            signupForm.animate()
                    .alpha(1);
            headerText.setText(getString(R.string.label_signup));
        } else if (view.getId() == R.id.btnSwitchToLogin) {
            signupForm.setVisibility(View.GONE);
            loginForm.setVisibility(View.VISIBLE);
            loginForm.setAlpha(0);
            signupEmailText.setVisibility(View.VISIBLE);
            loginForm.animate()
                    .alpha(1);
            headerText.setText(getString(R.string.label_login));
        } else if (view.getId() == R.id.btnVerifyMobileNumber) {
            // The code goes into the static field that verifySmsCode reads, so it has to be set
            // before that call.
            smsCode = smsCodeInput.getText().toString().trim();
            if (smsCode == null || smsCode.isEmpty()) {
                smsCodeInput.setError(getString(R.string.msg_verification_code_required));
                return;
            }
            // Hide the keyboard
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            // The clicked view's window token is enough to close the keyboard for this window.
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    0);
            this.verifySmsCode();
        } else if (view.getId() == R.id.btnCancelMobileVerification) {
            // While an OTP or verification request is running, the user cannot leave the
            // verification panel.
            if (loading){
                Toast.makeText(this, getString(R.string.msg_please_wait), Toast.LENGTH_LONG).show();
            } else {
                smsVerificationForm.setVisibility(View.GONE);
                signupForm.setVisibility(View.VISIBLE);
                signupForm.setAlpha(0);
                signupForm.animate()
                        .alpha(1);
            }
        }
    }

    /**
     * Handle Login button
     * @param view
     */
    public final void handleLogin(View view) {
        // The email is stored in the field because the login callback later reads
        // LoginActivity.this.email for AppUtils.keySource.
        email = emailText.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        if (email.isEmpty() || password.isEmpty() || !AppUtils.isValidEmail(email)) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_email_and_password_required), Toast.LENGTH_LONG).show();
            return;
        }
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                0);

        // Only the SHA-256 hex hash is compared locally or sent to the server. The plain password
        // is not used past this point.
        String hashedPassword = AppUtils.sha256Hex(password);
        // Check if doctor object exists in database (local)
        Doctor doctor = RealmController.getInstance().getDoctor();
        if (doctor == null) {
            // Local Doctor object does not exist in realm db
            // Check credentials against that from server
            loginWithEmail(email, hashedPassword);
        } else {
            // The email match ignores case, but the password hash must match exactly. On success,
            // the static login state is set and saved before navigating.
            if (doctor.getEmailAddress().equalsIgnoreCase(email) && doctor.getPassword().equals(hashedPassword)) {
                AppUtils.keySource = email;
                AppUtils.loggedIn = true;
                saveUserPreferences();
                // A doctor with no practice type is sent to the profile page to complete it.
                // Otherwise periodic sync is scheduled and the main screen opens.
                if (doctor.getPracticeType() == null) {
                    openDoctorProfile();
                } else {
                    SyncJobService.schedulePeriodicSync(getApplicationContext());
                    openMainActivity();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.msg_authentication_error));
                builder.setNegativeButton(getString(R.string.action_cancel), null);
                builder.setMessage(getString(R.string.msg_incorrect_email_or_password));
                builder.show();
            }
        }
    }

    /**
     * Login with email id and password against the server
     * @param email from user
     * @param hashPassword from user
     */
    public final void loginWithEmail(String email, String hashPassword) {
        // Show Progress bar and hide login button
        loginProgressBar.setVisibility(View.VISIBLE);
        // Every failure path in the callbacks below shows the login button again and clears
        // loading. On success, restoreDbBackup's callbacks do that instead.
        loginButton.setVisibility(View.GONE);
        loading = true;

        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        // The time sync runs first because its TTL is needed to build the login request's
        // time-to-live.
        Call<ResponseObject> call = apiService.doServerTimeSync(AppUtils.buildTimeSyncRequest());
        call.enqueue(new Callback<ResponseObject>() {
            @Override
            public void onResponse(Call<ResponseObject> call, Response<ResponseObject> response) {
                if (response.body() == null) {
                    Toast.makeText(LoginActivity.this, getString(R.string.msg_connection_error), Toast.LENGTH_SHORT).show();
                    loginProgressBar.setVisibility(View.GONE);
                    loginButton.setVisibility(View.VISIBLE);
                    loading = false;
                    return;
                }
                if (response.body().getStatus().equalsIgnoreCase("SUCCESS")) {
                    // Proceed with login, after saving TTl and request timestamps
                    JsonObject respJson = response.body().getRespJsonObject();
                    // The TTL and the local timestamp in seconds go into shared fields, which the
                    // signup path also writes.
                    serverTtl = respJson.get("TTL").getAsLong();
                    requestTimestamp = System.currentTimeMillis() / 1000 ;

                    JsonObject respJsonObject = new JsonObject();
                    try {
                        respJsonObject.addProperty("USER_NAME", email);
                        respJsonObject.addProperty("PASSWORD", hashPassword);
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                        loginProgressBar.setVisibility(View.GONE);
                        loginButton.setVisibility(View.VISIBLE);
                        loading = false;
                        return;
                    }

                    RequestObject requestObject = new RequestObject();
                    requestObject.setOpCode("doMobileAppLogin");
                    requestObject.setVersionNumber("119");
                    // The time-to-live is the server TTL plus 90. For example, a TTL of 1700 gives
                    // 1790.
                    requestObject.setTimeToLive(serverTtl + 90L);
                    requestObject.setReqJsonObject(respJsonObject);

                    Call<ResponseObject> loginCall = apiService.doLogin(requestObject);
                    loginCall.enqueue(new Callback<ResponseObject>() {
                        @Override
                        public void onResponse(Call<ResponseObject> call, Response<ResponseObject> response) {
                            if (response.body() == null) {
                                Toast.makeText(LoginActivity.this, getString(R.string.msg_connection_error), Toast.LENGTH_SHORT).show();
                                loginProgressBar.setVisibility(View.GONE);
                                loginButton.setVisibility(View.VISIBLE);
                                loading = false;
                                return;
                            }
                            if (response.body().getStatus().equalsIgnoreCase("SUCCESS")) {
                                JsonObject respJson = response.body().getRespJsonObject();
                                JsonObject docInfo = respJson.getAsJsonObject("DOC_INFO");
                                // The nested login response must contain DOC_INFO and SIGNED_URL.
                                // The signed URL names the backup that restoreDbBackup downloads.
                                String headUrl = respJson.get("SIGNED_URL").getAsString();

                                // keySource must be set before the restore, because the
                                // saveUserPreferences call inside the restore stores it as the
                                // user.
                                AppUtils.keySource = LoginActivity.this.email;
                                restoreDbBackup(headUrl, docInfo);

                            } else {
                                String errorMessage = getString(R.string.msg_server_error);
                                String serverMessage = response.body().getServerMessage();

                                // Only this exact server message, ignoring case, gets the
                                // wrong-credentials text. Any other failure shows the generic
                                // server error.
                                if (serverMessage.equalsIgnoreCase("WRONG USERNAME OR PASSWORD")) {
                                    errorMessage = getString(R.string.msg_incorrect_email_or_password);
                                }

                                loginProgressBar.setVisibility(View.GONE);
                                loginButton.setVisibility(View.VISIBLE);
                                loading = false;

                                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                                builder.setTitle(getString(R.string.msg_authentication_error));
                                builder.setNegativeButton(getString(R.string.action_cancel), null);
                                builder.setMessage(errorMessage);
                                builder.show();

                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseObject> call, Throwable t) {
                            t.printStackTrace();
                            Toast.makeText(LoginActivity.this, getString(R.string.msg_connection_error), Toast.LENGTH_SHORT).show();
                            loginProgressBar.setVisibility(View.GONE);
                            loginButton.setVisibility(View.VISIBLE);
                            loading = false;
                        }
                    });

                } else {
                    // A time sync that answers with a non-SUCCESS status is reported as an
                    // authentication error with the generic server message.
                    loginProgressBar.setVisibility(View.GONE);
                    loginButton.setVisibility(View.VISIBLE);
                    loading = false;

                    String errorMessage = getString(R.string.msg_server_error);
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setTitle(getString(R.string.msg_authentication_error));
                    builder.setNegativeButton(getString(R.string.action_cancel), null);
                    builder.setMessage(errorMessage);
                    builder.show();
                }
            }

            @Override
            public void onFailure(Call<ResponseObject> call, Throwable t) {
                t.printStackTrace();
                Toast.makeText(LoginActivity.this, getString(R.string.msg_connection_error), Toast.LENGTH_SHORT).show();
                loginProgressBar.setVisibility(View.GONE);
                loginButton.setVisibility(View.VISIBLE);
                loading = false;
            }
        });
    }

    /**
     * Password Reset
     * @param emailAddress from user
     * @param doctorMobileNumber from user
     */
    public final void requestPasswordReset(String emailAddress, String doctorMobileNumber) {
        // Show progress bar and disable submit button
        loginProgressBar.setVisibility(View.VISIBLE);
        // Here the send button is disabled rather than hidden, and loading is not set. Every exit
        // path below re-enables the button and hides the progress bar.
        sendRequestButton.setEnabled(false);

        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseObject> call = apiService.doServerTimeSync(AppUtils.buildTimeSyncRequest());
        call.enqueue(new Callback<ResponseObject>() {
            @Override
            public void onResponse(Call<ResponseObject> call, Response<ResponseObject> response) {
                if (response.body() == null) {
                    Toast.makeText(LoginActivity.this, getString(R.string.msg_connection_error), Toast.LENGTH_SHORT).show();
                    loginProgressBar.setVisibility(View.GONE);
                    sendRequestButton.setEnabled(true);
                    return;
                }
                if (response.body().getStatus().equalsIgnoreCase("SUCCESS")) {
                    // Proceed with reset password, using the server TTL
                    JsonObject respJson = response.body().getRespJsonObject();
                    // This TTL stays local and is not stored in serverTtl, so the login and signup
                    // timing fields are left alone.
                    long resetServerTTL = respJson.get("TTL").getAsLong();

                    JsonObject respJsonObject = new JsonObject();
                    respJsonObject.addProperty("EMAIL_ADDRESS", emailAddress);
                    respJsonObject.addProperty("MOBILE_NUMBER", doctorMobileNumber);

                    RequestObject requestObject = new RequestObject();
                    requestObject.setOpCode("doMobileAppResetPassword");
                    requestObject.setVersionNumber("119");
                    requestObject.setTimeToLive(resetServerTTL + 90L);
                    requestObject.setReqJsonObject(respJsonObject);

                    Call<ResponseObject> resetPasswordCall = apiService.resetDoctorProfilePassword(requestObject);
                    resetPasswordCall.enqueue(new Callback<ResponseObject>() {
                        @Override
                        public void onResponse(Call<ResponseObject> call, Response<ResponseObject> response) {
                            if (response.body() == null) {
                                Toast.makeText(LoginActivity.this, getString(R.string.msg_connection_error), Toast.LENGTH_SHORT).show();
                                loginProgressBar.setVisibility(View.GONE);
                                sendRequestButton.setEnabled(true);
                                return;
                            }
                            // A SUCCESS status can still carry the "INVALID REQUEST" message,
                            // which this code treats as a wrong email or mobile number.
                            if (response.body().getStatus().equalsIgnoreCase("SUCCESS")) {
                                loginProgressBar.setVisibility(View.GONE);
                                sendRequestButton.setEnabled(true);

                                String serverMessage = response.body().getServerMessage();
                                if (serverMessage.equalsIgnoreCase("INVALID REQUEST")) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                                    builder.setTitle(getString(R.string.msg_authentication_error));
                                    builder.setNegativeButton(getString(R.string.action_cancel), null);
                                    builder.setMessage(getString(R.string.msg_wrong_email_or_mobile));
                                    builder.show();
                                } else {
                                    // The new password comes from the NPWD field of the response.
                                    // It is written to the local Doctor inside a Realm transaction
                                    // so that the local login check compares against it; with no
                                    // local doctor, nothing is stored.
                                    String password = response.body().getRespJsonObject().get("NPWD").getAsString();
                                    Doctor doctor = RealmController.getInstance().getDoctor();
                                    if (doctor != null) {
                                        realm.beginTransaction();
                                        doctor.setPassword(password);
                                        realm.commitTransaction();
                                    }

                                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                                    builder.setTitle(getString(R.string.title_success));
                                    builder.setNegativeButton(getString(R.string.action_ok), null);
                                    builder.setMessage(getString(R.string.msg_password_reset_successful));
                                    builder.show();

                                    // A programmatic click on back runs the btnBack branch of
                                    // onClick, which hides the reset row and restores the login
                                    // form.
                                    backButton.performClick();
                                }
                            } else {
                                String errorMessage = getString(R.string.msg_server_error);
                                String serverMessage = response.body().getServerMessage();

                                // Only "OPERATION FAILED" gets its own message. Other failure
                                // messages fall back to the generic server error.
                                if (serverMessage.equalsIgnoreCase("OPERATION FAILED")) {
                                    errorMessage = getString(R.string.msg_operation_failed);
                                }
                                loginProgressBar.setVisibility(View.GONE);
                                sendRequestButton.setEnabled(true);
                                Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseObject> call, Throwable t) {
                            t.printStackTrace();
                            Toast.makeText(LoginActivity.this, getString(R.string.msg_connection_error), Toast.LENGTH_SHORT).show();
                            loginProgressBar.setVisibility(View.GONE);
                            sendRequestButton.setEnabled(true);
                        }
                    });
                } else {
                    loginProgressBar.setVisibility(View.GONE);
                    sendRequestButton.setEnabled(true);

                    String errorMessage = getString(R.string.msg_server_error);
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setTitle(getString(R.string.msg_authentication_error));
                    builder.setNegativeButton(getString(R.string.action_cancel), null);
                    builder.setMessage(errorMessage);
                    builder.show();
                }
            }

            @Override
            public void onFailure(Call<ResponseObject> call, Throwable t) {
                t.printStackTrace();
                Toast.makeText(LoginActivity.this, getString(R.string.msg_connection_error), Toast.LENGTH_SHORT).show();
                loginProgressBar.setVisibility(View.GONE);
                sendRequestButton.setEnabled(true);
            }
        });
    }

    /**
     * Verify the SMS code entered by the user during signup
     */
    public final void verifySmsCode() {
        otpProgressBar.setVisibility(View.VISIBLE);
        loading = true;

        // The "NA" text placed in onCreate when there is no referral becomes an empty referredBy
        // value here.
        String referredBy = "NA".equals(invitedByInput.getText().toString()) ? "" : invitedByInput.getText().toString();

        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        JsonObject respJsonObject = new JsonObject();
        try {
            respJsonObject.addProperty("SMS_CODE", smsCode);
            respJsonObject.addProperty("EMAIL_ADDRESS", email);
            respJsonObject.addProperty("MOBILE_NUMBER", mobileNumber);
            respJsonObject.addProperty("DOCTOR_KEY", doctorKey);
        } catch (JsonParseException e) {
            e.printStackTrace();
            otpProgressBar.setVisibility(View.GONE);
            loading = false;
            return;
        }

        // tsDiff is the number of seconds since the time sync in requestSignupOtp. For example,
        // TTL 600, sync at 1000 and now 1045 give a time-to-live of 600 + 45 + 90 = 735.
        long ts = System.currentTimeMillis() / 1000;
        long tsDiff = ts - requestTimestamp;

        RequestObject requestObject = new RequestObject();
        requestObject.setOpCode("doMobileAppSMSVerification");
        requestObject.setVersionNumber("119");
        requestObject.setTimeToLive(serverTtl + tsDiff + 90L);
        requestObject.setReqJsonObject(respJsonObject);

        Call<ResponseObject> call = apiService.doMobileNumberVerification(requestObject);
        call.enqueue(new Callback<ResponseObject>() {
            @Override
            public void onResponse(Call<ResponseObject> call, Response<ResponseObject> response) {
                if (response.body() == null) {
                    Toast.makeText(LoginActivity.this, getString(R.string.msg_connection_error), Toast.LENGTH_SHORT).show();
                    otpProgressBar.setVisibility(View.GONE);
                    loading = false;
                    return;
                }
                try {
                    // On success the response must contain DOC_P_QUOTA and ENC_P_KEY. The static
                    // session flags are set before the doctor is created so that
                    // saveUserPreferences below stores them.
                    if (response.body().getStatus().equalsIgnoreCase("SUCCESS")) {
                        JsonObject respJsonObj = response.body().getRespJsonObject();
                        String pQuota = respJsonObj.get("DOC_P_QUOTA").getAsString();
                        String publicKeyPEMString = respJsonObj.get("ENC_P_KEY").getAsString();
                        AppUtils.loggedIn = true;
                        AppUtils.keySource = email;
                        AppUtils.customerId = 1L;
                        AppUtils.documentRestoreRequired = false;
                        AppUtils.documentBackupSetupRequired = true;

                        // The Doctor is built from the name, email, mobile number and hash kept by
                        // handleSignup, plus the doctorKey from the signup response.
                        Doctor doctor = RealmController.getInstance().createDoctor(doctorName, email,
                                mobileNumber, hashedPassword, pQuota, publicKeyPEMString, doctorKey,
                                referredBy);

                        // A null result means the doctor could not be saved. The user stays on the
                        // verification panel and can try again.
                        if (doctor == null) {
                            Toast.makeText(LoginActivity.this, getString(R.string.msg_error_saving_doctor), Toast.LENGTH_SHORT)
                                    .show();
                            otpProgressBar.setVisibility(View.GONE);
                            loading = false;
                        } else {
                            // Link the signed-in Firebase user to the doctor
                            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                            // The Firebase link is made only when a user is already signed in. Its
                            // email and uid go into the settings for this doctor.
                            if (firebaseUser != null) {
                                RealmController.getInstance().updateSettingsInfo(doctor, firebaseUser.getEmail(),
                                        firebaseUser.getUid());
                            }

                            Toast.makeText(LoginActivity.this, getString(R.string.msg_doctor_details_saved), Toast.LENGTH_SHORT)
                                    .show();
                            // pendingCount is derived from the clinic name shown in the current
                            // config, through quotaFromHash.
                            AppUtils.pendingCount = AppUtils.quotaFromHash(RealmController.getInstance().getConfig().getClinicNameDisplay());
                            saveUserPreferences();

                            Analytics.getInstance(getApplicationContext()).setUserType(Analytics.AnalyticsUserType.COMPLETE);

                            // Check for example.com email domain
                            if (email.endsWith("@example.com")) {
                                SubscriptionManager.getInstance().activate();
                            }

                            openDoctorProfile();
                        }
                    } else {
                        String errorMessage = getString(R.string.msg_server_error);
                        String serverMessage = response.body().getServerMessage();

                        if (serverMessage.equalsIgnoreCase("CODE VERIFICATION FAILED")) {
                            errorMessage = getString(R.string.msg_mobile_number_verification_failed);
                        }
                        Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    showMessageDialog(getString(R.string.title_error), getString(R.string.msg_application_error));
                }
                // This runs after every branch, including the catch, so the progress bar never
                // stays up after a response.
                otpProgressBar.setVisibility(View.GONE);
                loading = false;
            }

            @Override
            public void onFailure(Call<ResponseObject> call, Throwable t) {
                t.printStackTrace();
                Toast.makeText(LoginActivity.this, getString(R.string.msg_connection_error), Toast.LENGTH_SHORT).show();
                otpProgressBar.setVisibility(View.GONE);
                loading = false;
            }
        });
    }

    /**
     * Request OTP from server
     */
    public final void requestSignupOtp() {
        // start 60 seconds otp progress
        new CountDownTimer(60000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                otpProgressBar.setVisibility(View.GONE);
                loading = false;
            }
        }.start();

        otpProgressBar.setVisibility(View.VISIBLE);
        loading = true;

        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseObject> call = apiService.doServerTimeSync(AppUtils.buildTimeSyncRequest());
        call.enqueue(new Callback<ResponseObject>() {
            @Override
            public void onResponse(Call<ResponseObject> call, Response<ResponseObject> response) {
                if (response.body() == null) {
                    Toast.makeText(LoginActivity.this, getString(R.string.msg_connection_error), Toast.LENGTH_SHORT).show();
                    otpProgressBar.setVisibility(View.GONE);
                    loading = false;
                    return;
                }
                if (response.body().getStatus().equalsIgnoreCase("SUCCESS")) {
                    // Proceed with signup, after saving TTl and request timestamps
                    JsonObject respJson = response.body().getRespJsonObject();
                    // These values are saved for verifySmsCode, which adds the elapsed time since
                    // this moment to the TTL.
                    serverTtl = respJson.get("TTL").getAsLong();
                    requestTimestamp = System.currentTimeMillis() / 1000 ;
                    // Now send Sign up request to server
                    JsonObject respJsonObject = new JsonObject();
                    try {
                        respJsonObject.addProperty("DOC_NAME", doctorName);
                        respJsonObject.addProperty("EMAIL_ADDRESS", email);
                        respJsonObject.addProperty("COUNTRY_CODE", countryCode);
                        respJsonObject.addProperty("MOBILE_NUMBER", mobileNumber);
                        respJsonObject.addProperty("PASSWORD", hashedPassword);
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                        otpProgressBar.setVisibility(View.GONE);
                        loading = false;
                    }

                    // The user is marked as OTP_REQUESTED in analytics before the signup call is
                    // sent, so the mark is made even if that call then fails.
                    Analytics.getInstance(getApplicationContext())
                            .setUserType(Analytics.AnalyticsUserType.OTP_REQUESTED);
                    RequestObject requestObject = new RequestObject();
                    requestObject.setOpCode("doMobileAppSignup");
                    requestObject.setVersionNumber("119");
                    // Same TTL rule as login: the TTL plus 90. For example, 1200 gives 1290.
                    requestObject.setTimeToLive(serverTtl + 90L);
                    requestObject.setReqJsonObject(respJsonObject);

                    Call<ResponseObject> signupCall = apiService.doSignup(requestObject);
                    signupCall.enqueue(new Callback<ResponseObject>() {
                        @Override
                        public void onResponse(Call<ResponseObject> call, Response<ResponseObject> response) {
                            if (response.body() == null) {
                                Toast.makeText(LoginActivity.this, getString(R.string.msg_connection_error), Toast.LENGTH_SHORT).show();
                                otpProgressBar.setVisibility(View.GONE);
                                loading = false;
                                return;
                            }
                            // Only FAILED and ERROR statuses count as failures. Any other status
                            // is read as success, and the progress bar stays up until the timer or
                            // verification clears it.
                            if (response.body().getStatus().equalsIgnoreCase("FAILED") ||
                                    response.body().getStatus().equalsIgnoreCase("ERROR")) {
                                String errorMessage = getString(R.string.msg_server_error);
                                String serverMessage = response.body().getServerMessage();

                                // Only "INVALID MOBILE NUMBER" gets its own message. Other
                                // failures show the generic server error.
                                if (serverMessage.equalsIgnoreCase("INVALID MOBILE NUMBER")) {
                                    errorMessage = getString(R.string.msg_invalid_mobile_number);
                                }
                                Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                                otpProgressBar.setVisibility(View.GONE);
                                loading = false;
                            } else {
                                JsonObject respJson = response.body().getRespJsonObject();
                                try {
                                    // verifySmsCode sends whatever doctorKey holds, so it relies
                                    // on this response having arrived first.
                                    doctorKey = respJson.get("DOCTOR_KEY").getAsLong();
                                } catch (JsonParseException e) {
                                    e.printStackTrace();
                                    otpProgressBar.setVisibility(View.GONE);
                                    loading = false;
                                    Toast.makeText(LoginActivity.this, getString(R.string.msg_server_error), Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseObject> call, Throwable t) {
                            t.printStackTrace();
                            Toast.makeText(LoginActivity.this, getString(R.string.msg_connection_error), Toast.LENGTH_SHORT).show();
                            otpProgressBar.setVisibility(View.GONE);
                            loading = false;
                        }
                    });
                } else {
                    // A time sync with a non-SUCCESS status stops signup before any signup request
                    // is sent.
                    otpProgressBar.setVisibility(View.GONE);
                    loading = false;

                    String errorMessage = getString(R.string.msg_server_error);
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setTitle(getString(R.string.msg_authentication_error));
                    builder.setNegativeButton(getString(R.string.action_cancel), null);
                    builder.setMessage(errorMessage);
                    builder.show();
                }
            }

            @Override
            public void onFailure(Call<ResponseObject> call, Throwable t) {
                t.printStackTrace();
                Toast.makeText(LoginActivity.this, getString(R.string.msg_connection_error), Toast.LENGTH_SHORT).show();
                otpProgressBar.setVisibility(View.GONE);
                loading = false;
            }
        });
    }

    /**
     * Handle Signup button
     * @param view
     */
    public final void handleSignup(View view) {
        // The checks run in form order and stop at the first failure, which puts an error on that
        // field and gives it focus.
        doctorName = signupNameInput.getText().toString().trim();

        // Check for a valid name
        if (doctorName.isEmpty()) {
            signupNameInput.setError(getString(R.string.msg_doctor_name_required));
            signupNameInput.requestFocus();
            return;
        }

        // The email comes from the signup email text, which onCreate filled from the local doctor
        // or from the intent extra.
        email = signupEmailText.getText().toString();

        // Check for a valid email address.
        if (!AppUtils.isValidEmail(email)) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_invalid_email), Toast.LENGTH_SHORT).show();
            return;
        }

        String countryCodeInput = signupCountryCodeInput.getText().toString().trim();
        String mobileNumberInput = signupMobileInput.getText().toString().trim();

        // Check for a valid country code
        if (countryCodeInput.isEmpty()) {
            signupCountryCodeInput.setError(getString(R.string.msg_country_code_required));
            signupCountryCodeInput.requestFocus();
            return;
        }

        // Same country-code rule as the reset form: a plus sign, a non-zero digit, then up to five
        // more digits.
        if (!countryCodeInput.matches("^\\+[1-9][0-9]{0,5}$")) {
            signupCountryCodeInput.setError(getString(R.string.msg_invalid_country_code));
            signupCountryCodeInput.requestFocus();
            return;
        }

        // Check for a valid mobile number.
        if (mobileNumberInput.isEmpty()) {
            signupMobileInput.setError(getString(R.string.msg_mobile_no_required));
            signupMobileInput.requestFocus();
            return;
        }

        // One leading zero is stripped, as in the reset form, before the digit-count check.
        if (mobileNumberInput.startsWith("0")) {
            mobileNumberInput = mobileNumberInput.substring(1);
        }

        if (!mobileNumberInput.matches("[0-9]{2,12}$")) {
            signupMobileInput.setError(getString(R.string.msg_invalid_mobile_number));
            signupMobileInput.requestFocus();
            return;
        }

        // Store country code and formatted mobile number in class variables
        countryCode = countryCodeInput;
        // mobileNumber includes the country code. For example, "+12" and "345678" give
        // "+12345678". The code is also kept on its own for COUNTRY_CODE.
        mobileNumber = countryCode + mobileNumberInput;

        String passwordText = signupPasswordInput.getText().toString().trim();
        String confirmPasswordText = signupConfirmPasswordInput.getText().toString().trim();

        // Check for a valid password.
        if (passwordText.isEmpty()) {
            signupPasswordInput.setError(getString(R.string.msg_set_new_password));
            signupPasswordInput.requestFocus();
            return;
        }

        // Length is counted after trimming, so leading and trailing spaces do not count toward the
        // 8 characters.
        if (passwordText.length() < 8) {
            signupPasswordInput.setError(getString(R.string.msg_enter_long_password));
            signupPasswordInput.requestFocus();
            return;
        }

        if (confirmPasswordText.isEmpty()) {
            signupConfirmPasswordInput.setError(getString(R.string.msg_confirm_new_password));
            signupConfirmPasswordInput.requestFocus();
            return;
        }

        // Check for password match
        if (!passwordText.equals(confirmPasswordText)) {
            signupConfirmPasswordInput.setError(getString(R.string.msg_password_not_matching));
            signupConfirmPasswordInput.requestFocus();
            return;
        }

        // Hash password
        hashedPassword = AppUtils.sha256Hex(passwordText);

        // Hide keyboard, if shown
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    0);
        }

        // Check if user agreement checkbox is checked
        if (!userAgreementCheckBox.isChecked()) {
            Toast.makeText(this, getString(R.string.msg_accept_terms_and_conditions), Toast.LENGTH_LONG).show();
            return;
        }

        Log.i("LoginActivity", "mobileNumber: " + mobileNumber + " | displayName: " + doctorName);

        // Only this exact literal is rewritten, and the mobile number with a dash is put in front
        // of it. The rewritten email is what the signup and verification requests send.
        if (email.equals("dummy@example.com")) {
            // Create a unique email using mobile number and send the credentials
            // to server for verification
            email = mobileNumber + "-" + email;
        }

        // Signup with email id and mobile number (will be used for verification in next step)
        signupForm.setVisibility(View.GONE);
        smsVerificationForm.setVisibility(View.VISIBLE);
        smsNote.setText(String.format(Locale.getDefault(), getString(R.string.text_enter_otp), mobileNumber));
        smsVerificationForm.setAlpha(0);
        smsVerificationForm.animate().alpha(1);
        // Request OTP from server
        requestSignupOtp();
    }

    /**
     * Save user preferences for future use
     */
    public final void saveUserPreferences() {
        Log.i("LoginActivity", "Saving user Preferences: " + AppUtils.keySource);
        // Writes the login flag, user, customer id and the two document flags from AppUtils under
        // short keys. commit() writes synchronously, so the values are on disk before restartApp
        // ends the process.
        SharedPreferences.Editor editor = getSharedPreferences("LanbeMexPreferences", MODE_PRIVATE).edit();
        editor.putBoolean("L", true);
        editor.putString("U", AppUtils.keySource);
        editor.putLong("CID", AppUtils.customerId);
        editor.putBoolean("documentRestoreRequired", AppUtils.documentRestoreRequired);
        editor.putBoolean("documentBackupSetupRequired", AppUtils.documentBackupSetupRequired);
        editor.commit();
    }

    /**
     * Open Doctor profile page for editing or further verification
     */
    public final void openDoctorProfile() {
        Intent intent = new Intent(LoginActivity.this, DoctorProfileActivity.class);
        Bundle bundle = new Bundle();
        // ModifyMode tells the profile screen to open in edit mode. CLEAR_TOP together with
        // finish() keeps this login screen out of the back stack.
        bundle.putBoolean("ModifyMode", true);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.abc_slide_in_top, R.anim.abc_slide_out_bottom);
        finish();
    }

    /**
     * Navigate to Main Activity when user is logged in
     */
    public final void openMainActivity() {
        // CLEAR_TOP and finish() stop back navigation from returning to login after a successful
        // sign-in.
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Show login windows
     */
    public final void showLoginForm() {
        // The rows are restored to their login state. The reset mobile row is not touched here, so
        // callers hide it themselves.
        passwordInput.setVisibility(View.VISIBLE);
        forgotPasswordButton.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.VISIBLE);
        passwordInstruction.setVisibility(View.GONE);
        sendRequestButton.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
    }

    /**
     * Show dialog
     * @param title of dialog
     * @param message to be shown
     */
    public final void showMessageDialog(String title, String message) {
        // setCancelable(false) blocks dismissal by back or by touching outside, so only the cancel
        // button closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialogStyle);
        builder.setTitle(title);
        builder.setMessage(message)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.action_cancel), null);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Restarts the application by scheduling its launch intent with the alarm manager
     * and then exiting the process.
     *
     * @param c - Android Context Reference
     */
    public void restartApp (Context c) {
        int PendingIntent_flags;
        PendingIntent restartIntent;
        Intent intent = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());

        // From Android 12 (S) a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
        // added there. FLAG_CANCEL_CURRENT replaces any earlier one with the same request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent_flags = PendingIntent.FLAG_CANCEL_CURRENT| PendingIntent.FLAG_IMMUTABLE;
            restartIntent = PendingIntent.getActivity(c, 15935, intent, PendingIntent_flags);
        } else {
            PendingIntent_flags = PendingIntent.FLAG_CANCEL_CURRENT;
            restartIntent = PendingIntent.getActivity(c, 15935, intent, PendingIntent_flags);
        }

        AlarmManager mgr = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // The alarm fires 2 ms from now with RTC, and System.exit then kills the process. The
        // launch intent therefore starts a fresh process that opens the restored database.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2, restartIntent);
        System.exit(0);
    }

    /**
     * Restore database from cloud
     * @param signedUrl for database
     */
    public final void restoreDbBackup(String signedUrl, JsonObject docInfo) {
        // The outer try catches exceptions thrown while building or enqueuing the call. Those
        // reset the login UI and show the exception message.
        try {
            ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
            Call<ResponseBody> dbRestoreCall = apiInterface.downloadDB(signedUrl);
            dbRestoreCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // The UI is reset first in both callbacks, so the login button comes back
                    // whatever happens with the file.
                    loginProgressBar.setVisibility(View.GONE);
                    loginButton.setVisibility(View.VISIBLE);
                    loading = false;

                    try {
                        if (response.isSuccessful() && response.body() != null) {
                            // The response body is written to the files directory under the name
                            // used below for the intermediate Realm.
                            boolean isFileDownloaded = downloadDatabaseFile(response.body());

                            if (isFileDownloaded) {
                                // Backup downloaded, so replace the current database with it
                                RealmConfiguration oldConfig = realm.getConfiguration();
                                realm.close();
                                Realm.deleteRealm(oldConfig);

                                byte[] intermediateKey = AppUtils.buildSecretBytes();
                                // The downloaded file is opened as a Realm with the key from
                                // buildSecretBytes, the schema version set here and
                                // DatabaseMigration, so an older downloaded schema is migrated on
                                // open.
                                RealmConfiguration intermediateConfiguration = new RealmConfiguration.Builder()
                                        .name("xfile.lanbemex.realm")
                                        .schemaVersion(42L).migration(new DatabaseMigration())
                                        .encryptionKey(intermediateKey)
                                        .allowQueriesOnUiThread(true)
                                        .allowWritesOnUiThread(true)
                                        .build();
                                Realm intermediateRealm = Realm.getInstance(intermediateConfiguration);

                                // Get Doctor's Document Profile Password
                                String pwd = docInfo.get("DOC_PROFILE_PWD").getAsString();
                                Doctor doctor = intermediateRealm.where(Doctor.class).equalTo("localId", 1).findFirst();
                                if (doctor != null && pwd != null) {
                                    intermediateRealm.beginTransaction();
                                    doctor.setPassword(pwd);
                                    intermediateRealm.commitTransaction();
                                }
                                // The migrated data is written as an encrypted copy to the app's
                                // main database file with the same key. The intermediate Realm is
                                // then closed and its file deleted.
                                intermediateRealm.writeEncryptedCopyTo(new File(getApplicationContext().getFilesDir(), "mDocAssistDB.realm"), intermediateKey);
                                intermediateRealm.close();
                                Realm.deleteRealm(intermediateConfiguration);

                                // After a restore, documents are flagged for restore instead of
                                // backup setup. The flags are saved before the restart so they
                                // survive the process exit.
                                AppUtils.loggedIn = true;
                                AppUtils.customerId = 1L;
                                AppUtils.documentBackupSetupRequired = false;
                                AppUtils.documentRestoreRequired = true;
                                saveUserPreferences();
                                // Schedule a database sync
                                SyncJobService.schedulePeriodicSync(getApplicationContext());
                                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                                builder.setTitle(getString(R.string.title_success));
                                builder.setCancelable(false);
                                // The dialog cannot be cancelled, so the OK button, which restarts
                                // the app, is the only way to go on.
                                builder.setPositiveButton(getString(R.string.action_ok), (dialog, which) -> {
                                    // Restart the app
                                    restartApp(getApplicationContext());
                                });
                                builder.setMessage(getString(R.string.msg_db_restore_success));
                                builder.show();
                            } else {
                                // A download that failed to write, or an unsuccessful or empty
                                // response, leaves the current database already closed or
                                // untouched and shows the same restore-failed dialog.
                                showMessageDialog(getString(R.string.title_error), getString(R.string.msg_db_restore_failed));
                            }
                        } else {
                            // Display error message
                            showMessageDialog(getString(R.string.title_error), getString(R.string.msg_db_restore_failed));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        showMessageDialog(getString(R.string.title_error), getString(R.string.msg_db_restore_failed));
                    }
                }



                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    loginProgressBar.setVisibility(View.GONE);
                    loginButton.setVisibility(View.VISIBLE);
                    loading = false;
                    // Network failures show the throwable's own message, not a string resource.
                    showMessageDialog(getString(R.string.title_error), t.getMessage());
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
            loginProgressBar.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);
            loading = false;
            showMessageDialog(getString(R.string.title_error), ex.getMessage());
        }
    }

    /**
     * Method to save the downloaded body into the application data folder
     *
     * @param body - DB file to be save
     * @return boolean TRUE/FALSE
     */
    public final boolean downloadDatabaseFile(ResponseBody body) {
        try {
            // The file is overwritten on each call, because FileOutputStream truncates it when
            // opened.
            File futureStudioIconFile = new File(getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + "xfile.lanbemex.realm");

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                // The body is copied in 4096-byte chunks until read returns -1 at the end of the
                // stream.
                byte[] fileReader = new byte[4096];

                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(futureStudioIconFile);

                while (true) {
                    int read = inputStream.read(fileReader);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(fileReader, 0, read);

                    fileSizeDownloaded += read;
                }

                outputStream.flush();

                // True is returned only after the whole stream has been copied and flushed. The
                // finally block still closes both streams afterwards.
                return true;
            } catch (IOException e) {
                return false;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            loginProgressBar.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);
            loading = false;
            return false;
        }
    }
}
