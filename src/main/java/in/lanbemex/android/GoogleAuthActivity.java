/*
 * Signs a user in with Google for the Drive app-folder scope, gets a Drive access token, checks
 * that the chosen account matches any stored doctor profile, then signs in to Firebase and opens
 * the next screen. The Get Started button passes the terms check, then calls startSignIn, which
 * launches the Google chooser. onActivityResult hands the result to handleSignInResult. That
 * method fetches the token in the background with fetchAccessTokenAsync and, back on the UI
 * thread, asks GDApiManager for the account's user info before the Firebase step. The success and
 * failure paths share the "googleDriveAuthorized" boolean in the "LanbeMexPreferences" file,
 * mirrored in AppUtils.googleDriveAuthorized, and the stored GDAuthManager token. The static token
 * helpers can be called from other classes, but only off the main thread, because the token
 * request blocks. A skip path lets the user continue without a Google account.
 */
package in.lanbemex.android;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.tejpratapsingh.googledriverest.Helper.GDException;

import app.clinic.ProgressDialogFragment;
import app.clinic2.NetworkUtils;
import app.clinic3.Doctor;
import app.data.RealmController;
import app.util.AppUtils;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.google.android.gms.auth.GoogleAuthUtil;
import analytics.Analytics;
import com.tejpratapsingh.googledriverest.api.GDApiManager;
import com.tejpratapsingh.googledriverest.auth.GDAuthConfig;
import com.tejpratapsingh.googledriverest.auth.GDAuthManager;
import com.tejpratapsingh.googledriverest.modal.GDAuthResponse;
import com.tejpratapsingh.googledriverest.modal.GDUserInfo;

import in.lanbemex.android.helper.LanbeMexException;

import java.io.IOException;
import java.util.Locale;

public class GoogleAuthActivity extends AppCompatActivity {
    private static final String TAG = "GoogleAuthActivity";
    /**
     * Request code for the Google sign-in intent; onActivityResult ignores results that carry any
     * other code.
     */
    private static final int RC_SIGN_IN = 1;
    /**
     * Client ID passed to requestIdToken in both startSignIn and clearGoogleSession; the ID token
     * it yields becomes the Firebase credential.
     */
    public final String WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

    /**
     * Created and shown in handleSignInResult just before the background token fetch; the nested
     * callbacks dismiss it on their error and success paths.
     */
    public ProgressDialogFragment progressDialog;
    public View getStartedLayout;
    /**
     * Loaded from RealmController in onCreate. When non-null, the Google account picked must match
     * its seoPath (or its email when seoPath is null). When null, sign-in is treated as first-time
     * account setup.
     */
    public Doctor userProfile = null;
    /**
     * Read from the "activityForResult" intent extra. When true, the terms row is hidden, and a
     * successful sign-in returns RESULT_OK to the caller instead of opening MainActivity.
     */
    public boolean startedForResult = false;
    /**
     * Receives the outcome of fetchAccessToken. Both methods run on whatever thread did the fetch,
     * so UI code must post its work to the main thread, as handleSignInResult does with
     * runOnUiThread.
     */
    public interface SignInCallback {
        void onSuccess(GDAuthResponse accessToken);

        void onFailure(LanbeMexException lanbeMexException);
    }

    /**
     * @implNote This should be used in Background Thread
     */
    public static GDAuthResponse getGoogleAccessToken(final Context context) throws LanbeMexException {
        // Returns the stored token while a Google account is signed in and that token has not
        // expired. Otherwise it asks GoogleAuthUtil for a fresh app-folder token and stores it.
        // With no signed-in account, or on a recoverable auth error, it clears the Drive flag and
        // throws. Other auth or IO failures are only logged and end with a null return.
        GDAuthResponse accessToken = null;
        try {
            GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(context);
            if (lastSignedInAccount != null) {
                try {
                    // A GDException while reading the stored token is only logged, so the code
                    // falls through to requesting a new token from Google.
                    GDAuthResponse accessTokenDb = GDAuthManager.getInstance().getAuthData(context);
                    if (!accessTokenDb.isExpired()) {
                        return accessTokenDb;
                    }
                } catch (GDException e) {
                    e.printStackTrace();
                }
                // GoogleAuthUtil expects the scope in the form "oauth2:<scope>". The expiry is in
                // epoch seconds, set 59 minutes ahead: at 5,000,000 ms the stored expiry is 5,000
                // + 3,540 = 8,540.
                accessToken = new GDAuthResponse(GoogleAuthUtil.getToken(context,
                        lastSignedInAccount.getAccount(),
                        String.format("oauth2:%s", GDAuthConfig.SCOPES.APP_FOLDER.getStringValue())
                ), "", (System.currentTimeMillis() / 1000) + (60 * 59));
                // Persisting the token lets the next call within those 59 minutes return early
                // from the expiry check above, with no network request.
                GDAuthManager.getInstance().setAuthData(context, accessToken);

            } else {
                // No Google account is signed in. The flag is cleared both in preferences and in
                // the static mirror before throwing, so the rest of the app sees Drive as
                // disconnected.
                SharedPreferences sharedpreferences = context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean("googleDriveAuthorized", false);
                AppUtils.googleDriveAuthorized = false;
                editor.apply();
                throw new LanbeMexException(context.getString(R.string.text_google_drive_session_expired));
            }

            return accessToken;

        } catch (UserRecoverableAuthException e) {
            // The user must act again before a token can be issued, which is treated as an expired
            // session. The GOOGLE_AUTH_EXCEPTION type lets callers tell this case apart from the
            // plain exception thrown when no account exists.
            SharedPreferences sharedpreferences = context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putBoolean("googleDriveAuthorized", false);
            AppUtils.googleDriveAuthorized = false;
            editor.apply();

            String errorMessage = context.getString(R.string.text_google_drive_session_expired);
            LanbeMexException exception = new LanbeMexException(errorMessage)
                    .setErrorType(LanbeMexException.ErrorType.GOOGLE_AUTH_EXCEPTION);
            throw exception;
        } catch (GoogleAuthException e) {
            // These two failures are only logged; control reaches the null return below, so
            // callers get null rather than an exception.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs fetchAccessToken on AsyncTask's shared background executor because getToken blocks. The
     * callback is invoked on that background thread, not the caller's.
     */
    public static void fetchAccessTokenAsync(final Context context, final SignInCallback signInCallback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                fetchAccessToken(context, signInCallback);
            }
        });

    }

    /**
     * Runs synchronously on the calling thread. onSuccess may receive a null token, and only
     * LanbeMexException is routed to onFailure.
     */
    public static void fetchAccessToken(Context context, SignInCallback signInCallback) {
        try {
            GDAuthResponse accessToken = getGoogleAccessToken(context);
            signInCallback.onSuccess(accessToken);
        } catch (LanbeMexException exception) {
            exception.printStackTrace();
            signInCallback.onFailure(exception);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // A cancelled or failed chooser yields a task that is not successful;
            // handleSignInResult checks for that before reading the account.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * Shown when the token fetch returns null and when reading the sign-in result throws
     * ApiException.
     */
    private void showConnectError() {
        Toast.makeText(GoogleAuthActivity.this,
                "Error while connecting google.", Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * OK runs skipLogin, Cancel only dismisses, and the neutral button opens the help page. The
     * message text ends with the learn-more label so it reads as a pointer to that button.
     */
    private void showNoLoginDialog(View view) {
        new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                .setTitle(R.string.text_nologin_title)
                .setMessage(getString(R.string.text_nologin_message) + " " +
                        getString(R.string.action_learn_more))
                .setPositiveButton(getString(R.string.action_ok), (dialog, which) ->
                        onSkipLoginConfirmed(dialog, which)
                )
                .setNegativeButton(getString(R.string.action_cancel), (dialog, which) ->
                        dismissDialog(dialog, which)
                )
                .setNeutralButton(getString(R.string.action_learn_more), (dialog, which) ->
                        openLearnMore(dialog, which)
                )
                .create()
                .show();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Opens the help page through ACTION_VIEW, so any installed app that handles web links may
     * show it.
     */
    private void openLearnMore(DialogInterface dialog, int which) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://docs.example/blog/docs/using-app-without-login/"));
        startActivity(i);
    }

    private void onSkipLoginConfirmed(DialogInterface dialog, int which) {
        skipLogin();
    }

    /**
     * Marks the analytics user as anonymous and clears the Drive flag. The app moves on to
     * CheckAccountActivity, with a GDUserInfo built from fixed values, only when no doctor profile
     * is stored; with a profile, the user stays on this screen.
     */
    public final void skipLogin() {
        Analytics.getInstance(getApplicationContext()).setUserType(Analytics.AnalyticsUserType.ANONYMOUS);
        SharedPreferences sharedpreferences = getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean("googleDriveAuthorized", false);
        // commit writes synchronously, so the cleared flag is stored before finish() runs below,
        // unlike the apply() used in the static helper.
        editor.commit();
        AppUtils.googleDriveAuthorized = false;
        //Do Dummy Logging
        if (userProfile == null) {
            GDUserInfo dummyUser = new GDUserInfo("",
                    "dummy@example.com",
                    "Test Profile",
                    "");

            Intent account = new Intent(GoogleAuthActivity.this, CheckAccountActivity.class);
            account.putExtra("user", dummyUser);
            startActivity(account);
            finish();
        }

    }

    /**
     * Blocks sign-in until the terms box is ticked. onCreate pre-ticks the box whenever it hides
     * the terms row, so returning users and result callers go straight to startSignIn.
     */
    private void onGetStartedClicked(CheckBox cb, View view) {
        if (!cb.isChecked()) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.oops)
                    .setMessage(R.string.msg_accept_terms_and_conditions_2)
                    .setPositiveButton(R.string.action_close, null)
                    .create()
                    .show();
            return;
        }
        startSignIn();
    }

    /**
     * Bound to the whole terms row in onCreate, so a tap anywhere on the row flips the box.
     */
    private static void toggleCheckBox(CheckBox cb, View view) {
        cb.setChecked(!cb.isChecked());
    }

    /**
     * Signs out of Firebase if a user is present, then out of Google Sign-In if a last account
     * exists. The Drive flag is cleared only in the second case. The options repeat the client ID
     * and scope used in startSignIn. Called from onCreate and after an account mismatch, so the
     * next attempt does not reuse the previous Google account.
     */
    public final void clearGoogleSession() {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            FirebaseAuth.getInstance().signOut();
        }
        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(getApplicationContext());
        if (lastSignedInAccount != null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(WEB_CLIENT_ID)
                    .requestScopes(new Scope(GDAuthConfig.SCOPES.APP_FOLDER.getStringValue()))
                    .build();
            // signOut returns a Task that is not awaited; the code goes on at once to clear the
            // flag.
            GoogleSignIn.getClient(this, gso).signOut();
            SharedPreferences sharedpreferences = getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();

            editor.putBoolean("googleDriveAuthorized", false);
            editor.commit();
            AppUtils.googleDriveAuthorized = false;

        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_auth);

        getStartedLayout = findViewById(R.id.layoutGoogleAuthGetStarted);
        Button btnSignIn = (Button) findViewById(R.id.buttonGoogleAuthGetStarted);
        Button btnSkipLogin = (Button) findViewById(R.id.buttonSkipLogin);
        userProfile = RealmController.getInstance().getDoctor();
        startedForResult = getIntent().getBooleanExtra("activityForResult", false);
        View termsRow = findViewById(R.id.cardViewTerms);
        CheckBox checkboxTerms = termsRow.findViewById(R.id.checkBoxTerms);
        TextView tvAgreement = termsRow.findViewById(R.id.linkAcceptAgreement);
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        TextView textViewHelp = (TextView) findViewById(R.id.textGoogleAuthHelp);
        // For a returning user, the help text names the account to pick. The terms row is hidden
        // and pre-ticked so that onGetStartedClicked lets the click through.
        if (userProfile != null) {
            textViewHelp.setText(String.format(Locale.getDefault(), getString(R.string.text_warning_google_sign_account),
                    userProfile.getSeoPath() != null ? userProfile.getSeoPath() : userProfile.getEmailAddress()));
            termsRow.setVisibility(View.GONE);
            checkboxTerms.setChecked(true);
        }
        if (startedForResult) {
            termsRow.setVisibility(View.GONE);
            checkboxTerms.setChecked(true);
        }
        // Listeners only run after onCreate returns, so the session clearing below always finishes
        // before a sign-in can start.
        termsRow.setOnClickListener(v -> toggleCheckBox(checkboxTerms, v));
        btnSignIn.setOnClickListener(view -> onGetStartedClicked(checkboxTerms, view));
        clearGoogleSession();
        btnSkipLogin.setOnClickListener(view -> showNoLoginDialog(view));
    }

    @Override
    public void onBackPressed() {
        // Back leaves the screen only while the Get Started layout is visible; otherwise the first
        // press just shows that layout again.
        if (getStartedLayout.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        } else {
            getStartedLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a Retry dialog when offline; Retry calls this method again. Any exception while
     * building or launching the sign-in intent is only logged, which leaves the user on this
     * screen.
     */
    public final void startSignIn() {
        if (!NetworkUtils.isNetworkAvailable(this.getApplicationContext())) {
            new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                    .setTitle("OOPS!")
                    .setMessage("No Internet connection, connect to internet and try again")
                    .setPositiveButton(getString(R.string.action_retry), (dialog, which) ->
                            retrySignIn(dialog, which)
                    )
                    .create()
                    .show();
            return;
        }
        // Drops any stored Drive token, so getGoogleAccessToken cannot return a token issued for a
        // previously used account.
        GDAuthManager.getInstance().clearAuthData(getApplicationContext());

        try {
            GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(WEB_CLIENT_ID)
                    .requestEmail()
                    .requestScopes(new Scope(GDAuthConfig.SCOPES.APP_FOLDER.getStringValue()));
            // Pre-selects the expected account in the chooser. When seoPath is null, the profile's
            // email is used instead.
            if (userProfile != null) {
                builder.setAccountName(userProfile.getSeoPath() != null ?
                        userProfile.getSeoPath() : userProfile.getEmailAddress());
            }
            GoogleSignInOptions googleSignInOptions = builder.build();
            Intent signInIntent = GoogleSignIn.getClient(this, googleSignInOptions).getSignInIntent();
            startActivityForResult(signInIntent, RC_SIGN_IN);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void retrySignIn(DialogInterface dialog, int which) {
        startSignIn();
    }


    /**
     * Validates the chooser result, then runs the token fetch, the user-info lookup, the email
     * check and the Firebase sign-in in that order. Each step starts from the previous step's
     * callback.
     */
    public final void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        if (!completedTask.isSuccessful()) {
            getStartedLayout.setVisibility(View.VISIBLE);
            Toast.makeText(GoogleAuthActivity.this, "Auth Failed, please try again", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // The task was already checked as successful, so this mainly unwraps the account.
            // ApiException is still declared and is handled at the end of this method.
            GoogleSignInAccount signInAccount = completedTask.getResult(ApiException.class);
            if (signInAccount == null) {
                getStartedLayout.setVisibility(View.VISIBLE);
                Toast.makeText(GoogleAuthActivity.this, "Auth Failed, please try again", Toast.LENGTH_SHORT).show();
                return;
            }
            // The progress dialog is shown before the background fetch. The callbacks below
            // are where it is closed again.
            progressDialog = ProgressDialogFragment.createWithMessage("Connecting to Google...");
            progressDialog.show(getSupportFragmentManager());
            // Both callbacks arrive on the AsyncTask thread, so each posts its work back to the UI
            // thread before touching views or the dialog.
            fetchAccessTokenAsync(getApplicationContext(), new SignInCallback() {

                @Override
                public void onSuccess(final GDAuthResponse accessToken) {
                    runOnUiThread(() -> onAccessTokenReady(accessToken, signInAccount));
                }

                @Override
                public void onFailure(LanbeMexException exception) {
                    runOnUiThread(this::showConnectLibraryError);
                }

                // Reached when getGoogleAccessToken throws, either because no account is signed in
                // or because of a recoverable auth error.
                private void showConnectLibraryError() {
                    progressDialog.dismiss();
                    Toast.makeText(GoogleAuthActivity.this,
                            "Error while connecting google library.", Toast.LENGTH_SHORT)
                            .show();
                }

                // A null token means GoogleAuthException or IOException occurred during the fetch;
                // any partly stored token is cleared. Otherwise the token is used to look up the
                // Drive user's email, which the next step checks.
                private void onAccessTokenReady(GDAuthResponse accessToken, GoogleSignInAccount signInAccount) {
                    //Fetch Drive Account

                    if (accessToken == null) {
                        progressDialog.dismiss();
                        showConnectError();
                        GDAuthManager.getInstance().clearAuthData(getApplicationContext());
                        return;
                    }
                    GDApiManager.getInstance().getUserInfoAsync(accessToken, new GDUserInfo.OnUserInfoReceivedListener() {


                        @Override
                        public void onError(GDException e) {
                            e.printStackTrace();
                            runOnUiThread(this::showAuthFailedToast);
                        }

                        @Override
                        public void onSuccess(final GDUserInfo response) {
                            runOnUiThread(() -> validateAndSignIn(response, signInAccount));
                        }

                        private void showAuthFailedToast() {
                            progressDialog.dismiss();
                            getStartedLayout.setVisibility(View.VISIBLE);
                            Toast.makeText(GoogleAuthActivity.this, "Auth Failed, please try again", Toast.LENGTH_SHORT).show();
                        }

                        // Compares the Drive account email with the profile's seoPath, or its
                        // email when seoPath is null, ignoring case. A stored value that differs
                        // only in letter case still passes. On a mismatch the token and Google
                        // session are cleared, and Retry restarts startSignIn.
                        private void validateAndSignIn(GDUserInfo response, GoogleSignInAccount signInAccount) {
                            //Now authenticate using firebase
                            if (userProfile != null && !response.getEmail().equalsIgnoreCase(
                                    (userProfile.getSeoPath() != null ?
                                            userProfile.getSeoPath() :
                                            userProfile.getEmailAddress())
                            )) {
                                progressDialog.dismiss();
                                GDAuthManager.getInstance().clearAuthData(getApplicationContext());
                                clearGoogleSession();
                                new AlertDialog.Builder(GoogleAuthActivity.this, R.style.CustomDialogStyle)
                                        .setTitle("OOPS!")
                                        .setMessage(String.format(Locale.getDefault(),
                                                "You have selected a different Google account, " +
                                                        "please login using email: %s",
                                                (userProfile.getSeoPath() != null ?
                                                        userProfile.getSeoPath() :
                                                        userProfile.getEmailAddress())
                                        ))
                                        .setPositiveButton(getString(R.string.action_retry), (dialog, which) ->
                                                retryAfterPrompt(dialog, which)
                                        )
                                        .create()
                                        .show();
                                return;
                            }
                            // After a match, the Drive flag is set to true, committed
                            // synchronously and mirrored in AppUtils, before the Firebase step
                            // starts.
                            Analytics.getInstance(getApplicationContext()).logEvent(Analytics.AnalyticsEvent.GOOGLE_LOGIN);
                            SharedPreferences sharedpreferences = getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            editor.putBoolean("googleDriveAuthorized", true);
                            editor.commit();
                            AppUtils.googleDriveAuthorized = true;

                            // With no stored profile, the Firebase sign-in starts from an
                            // AsyncTask. The listener is bound to this activity, so its result is
                            // delivered on the main thread.
                            if (userProfile == null) {
                                //Setup new Account for first user
                                AsyncTask.execute(() -> signInWithFirebase(signInAccount, response));
                            } else {
                                // The credential is built from the ID token requested through
                                // requestIdToken; no access token is passed.
                                AuthCredential credential =
                                        GoogleAuthProvider.getCredential(
                                                signInAccount.getIdToken(),
                                                null);
                                FirebaseAuth.getInstance().signInWithCredential(credential)
                                        .addOnCompleteListener(GoogleAuthActivity.this, task -> handleExistingFirebaseUser(response, task));
                            }
                        }

                        private void retryAfterPrompt(DialogInterface dialog, int which) {
                            startSignIn();
                        }

                        // If the profile holds a Firebase UID, it must match the signed-in user's
                        // UID, ignoring case. A null stored UID accepts any user. On acceptance,
                        // the email and UID are saved to the profile, then the flow either returns
                        // to the caller or opens MainActivity.
                        private void handleExistingFirebaseUser(GDUserInfo response, Task<?> task) {
                            if (task.isSuccessful()) {
                                progressDialog.dismiss();

                                // Sign in success, update UI with the signed-in user's information
                                try {

                                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();


                                    // Someone else had already logged in.
                                    if (userProfile != null && userProfile.getFirebaseUId() != null &&
                                            !user.getUid()
                                                    .equalsIgnoreCase(userProfile.getFirebaseUId())) {
                                        progressDialog.dismiss();
                                        GDAuthManager.getInstance().clearAuthData(getApplicationContext());
                                        clearGoogleSession();


                                        new AlertDialog.Builder(GoogleAuthActivity.this, R.style.CustomDialogStyle)
                                                .setTitle("OOPS!")
                                                .setMessage(String.format(Locale.getDefault(),
                                                        "You have selected a different Google account, " +
                                                                "please login using email: %s",
                                                        (userProfile.getSeoPath() != null ?
                                                                userProfile.getSeoPath() :
                                                                userProfile.getEmailAddress())
                                                ))
                                                .setPositiveButton(getString(R.string.action_retry), (dialog, which) ->
                                                        retryAfterMismatch(dialog, which)
                                                )
                                                .create()
                                                .show();

                                    } else {
                                        // updateSettingsInfo can throw LanbeMexException; the
                                        // catch below shows a toast and leaves the user on this
                                        // screen.
                                        RealmController.getInstance().updateSettingsInfo(
                                                userProfile,
                                                response.getEmail(), user.getUid());
                                        if (startedForResult) {
                                            setResult(RESULT_OK);
                                            finish();
                                        } else {
                                            Intent intent = new Intent(GoogleAuthActivity.this, MainActivity.class);
                                            startActivity(intent);
                                            overridePendingTransition(R.anim.abc_slide_in_top, R.anim.abc_slide_out_bottom);
                                            finish();
                                        }
                                    }

                                } catch (LanbeMexException e) {
                                    e.printStackTrace();
                                    Toast.makeText(GoogleAuthActivity.this, "Cannot save your Google Account settings to app, please try again later.", Toast.LENGTH_SHORT).show();
                                }


                            } else {
                                // If sign in fails, display a message to the user.
                                Log.w(TAG, "signInWithCredential:failure", task.getException());
                                progressDialog.dismiss();
                                Snackbar.make(getStartedLayout, "Authentication Failed [FireBase].", Snackbar.LENGTH_SHORT).show();
                                FirebaseCrashlytics.getInstance().recordException(task.getException());
                            }
                        }

                        private void retryAfterMismatch(DialogInterface dialog, int which) {
                            startSignIn();
                        }

                        // First-time path: builds the same ID-token credential as the
                        // returning-user branch, then hands the result to onFirebaseSignInResult.
                        private void signInWithFirebase(GoogleSignInAccount signInAccount, GDUserInfo response) {
                            AuthCredential credential =
                                    GoogleAuthProvider.getCredential(
                                            signInAccount.getIdToken(),
                                            null);

                            FirebaseAuth.getInstance().signInWithCredential(credential)
                                    .addOnCompleteListener(GoogleAuthActivity.this, task -> onFirebaseSignInResult(response, task));
                        }

                        // On success, passes the Drive user info to CheckAccountActivity as the
                        // "user" extra, the same key skipLogin uses, and finishes this activity.
                        private void onFirebaseSignInResult(GDUserInfo response, Task<?> task) {
                            if (task.isSuccessful()) {
                                // Sign in success, update UI with the signed-in user's information
                                Intent intent = new Intent(GoogleAuthActivity.this, CheckAccountActivity.class);
                                intent.putExtra("user", response);
                                startActivity(intent);
                                finish();


                            } else {
                                // If sign in fails, display a message to the user.
                                Log.w(TAG, "signInWithCredential:failure", task.getException());

                                Snackbar.make(getStartedLayout, "Authentication Failed [FireBase].", Snackbar.LENGTH_SHORT).show();
                                FirebaseCrashlytics.getInstance().recordException(task.getException());
                            }
                        }
                    });
                }
            });


        } catch (ApiException e) {
            e.printStackTrace();
            // The ApiException status code indicates the detailed failure reason.
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
            runOnUiThread(this::showConnectError);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
