/*
 * Routes a signed-in Google Drive user to the right next screen. onCreate checks the intent's
 * "user" extra and the current Firebase user, and shows a blocking dialog if either is missing.
 * Otherwise it asks LanbeMexApiManager on a background thread whether the email belongs to a
 * registered doctor. The answer is handled on the UI thread: a registered email goes to
 * LoginActivity, and any other email gets a Firestore doctor lookup that either opens
 * ReceptionistActivity or reveals the account-type cards. The views found in onCreate are passed
 * through each callback as parameters.
 */
package in.lanbemex.android;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.QuerySnapshot;
import com.tejpratapsingh.googledriverest.modal.GDUserInfo;

import androidx.appcompat.app.AppCompatActivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;


import com.google.android.material.card.MaterialCardView;
import com.google.firebase.auth.FirebaseAuth;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;


import in.lanbemex.android.firebase.FirestoreManager;
import in.lanbemex.android.rest.LanbeMexApiManager;


public class CheckAccountActivity extends AppCompatActivity {

    /**
     * Close handler of the missing-user dialog; the screen can do nothing without the extra, so it
     * simply finishes.
     */
    private void onUserNotAvailableClosed(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Sends the user to GoogleAuthActivity to sign in again, and finishes so Back does not return
     * to this dead screen.
     */
    private void onLoginExpiredConfirmed(DialogInterface dialog, int which) {
        Intent intent = new Intent(CheckAccountActivity.this, GoogleAuthActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Handler for the "proceed as doctor" card; key_already_registered false tells LoginActivity
     * the email is new.
     */
    private void startDoctorRegistration(GDUserInfo user,
                                        View view) {
        Intent intent = new Intent(CheckAccountActivity.this,
                LoginActivity.class);
        intent.putExtra("key_email_address", user.getEmail());
        intent.putExtra("key_name", user.getName());
        intent.putExtra("key_already_registered", false);
        startActivity(intent);
        finish();
    }

    private void openReceptionistHome(View view) {
        Intent intent = new Intent(CheckAccountActivity.this, ReceptionistActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Acts only on a successful task, so a failed lookup leaves the status layout showing the
     * validating text with no way forward. The raw Task result is cast to QuerySnapshot.
     */
    private void handleAccountCheckResult(LinearLayout layoutAccountStatus,
                                          LinearLayout layoutChooseAccountType,
                                          Task task) {
        if (task.isSuccessful()) {
            final QuerySnapshot snapshot = (QuerySnapshot) task.getResult();

            // A null snapshot or one with at least one document opens the receptionist home. Only
            // an empty result shows the choice cards: for example, zero documents gives
            // allowAsReceptionist false and the cards appear.
            boolean allowAsReceptionist = snapshot == null || !snapshot.getDocuments().isEmpty();

            if (!allowAsReceptionist) {
                layoutAccountStatus.setVisibility(View.GONE);
                layoutChooseAccountType.setVisibility(View.VISIBLE);
            } else {
                Intent intent = new Intent(CheckAccountActivity.this, ReceptionistActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    private void onDoctorRegistrationChecked(boolean isRegistered,
                                            GDUserInfo user,
                                            TextView textViewStatus,
                                            FirebaseUser firebaseUser,
                                            LinearLayout layoutAccountStatus,
                                            LinearLayout layoutChooseAccountType) {
        // The background check can finish after the user has left, so a finishing activity starts
        // nothing and touches no views.
        if (isFinishing()) {
            return;
        }

        if (isRegistered) {
            Intent intent = new Intent(CheckAccountActivity.this, LoginActivity.class);
            intent.putExtra("key_email_address", user.getEmail());
            intent.putExtra("key_name", user.getName());
            intent.putExtra("key_already_registered", true);
            startActivity(intent);
            finish();
        } else {
            // The status text is set again before the second lookup, which is keyed by the
            // Firebase uid rather than the email.
            textViewStatus.setText(R.string.text_validating_details);

            FirestoreManager.getInstance()
                    .fetchDoctorDocument(firebaseUser.getUid(), task -> handleAccountCheckResult(layoutAccountStatus, layoutChooseAccountType, task));
        }
    }

    /**
     * Runs on an AsyncTask thread; isDoctorRegistered returns its boolean directly, so the network
     * answer is known before anything is posted.
     */
    private void checkDoctorRegistration(GDUserInfo user,
                                         TextView textViewStatus,
                                         FirebaseUser firebaseUser,
                                         LinearLayout layoutAccountStatus,
                                         LinearLayout layoutChooseAccountType) {
        final boolean isRegistered = LanbeMexApiManager.getInstance().isDoctorRegistered(user.getEmail());
        // the registration check runs off the UI thread, the result is handled on the UI thread
        runOnUiThread(() -> CheckAccountActivity.this.onDoctorRegistrationChecked(isRegistered, user, textViewStatus, firebaseUser, layoutAccountStatus, layoutChooseAccountType));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_account);

        // setCancelable(false) means only the Close button dismisses the dialog, and the return
        // skips all view wiring.
        if (!getIntent().hasExtra("user")) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.app_name)
                    .setCancelable(false)
                    .setMessage("User not available")
                    .setPositiveButton(R.string.action_close, this::onUserNotAvailableClosed)
                    .create().show();
            return;
        }

        final GDUserInfo account = (GDUserInfo) getIntent().getSerializableExtra("user");

        // This fixed address skips the Firebase and registration checks and goes straight to
        // LoginActivity as an unregistered user.
        if (account.getEmail().equals("dummy@example.com")) {
            Intent intent = new Intent(CheckAccountActivity.this,
                    LoginActivity.class);
            intent.putExtra("key_email_address", account.getEmail());
            intent.putExtra("key_name", account.getName());
            intent.putExtra("key_already_registered", false);
            startActivity(intent);
            finish();
            return;
        }

        final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.app_name)
                    .setCancelable(false)
                    .setMessage("Looks like you Google login is expired, login again")
                    .setPositiveButton(R.string.action_ok, this::onLoginExpiredConfirmed)
                    .create().show();
            return;
        }

        final LinearLayout layoutAccountStatus = (LinearLayout) findViewById(R.id.layoutAccountStatus);
        final ProgressBar progressBar = (ProgressBar)layoutAccountStatus.findViewById(R.id.progressBarCheckAccount);
        final TextView textViewStatus = (TextView) layoutAccountStatus.findViewById(R.id.textViewCheckAccount);

        final LinearLayout layoutChooseAccountType = (LinearLayout) findViewById(R.id.layoutChooseAccountType);

        final FrameLayout cardViewProceedAsDoctor = (MaterialCardView) findViewById(R.id.cardViewProceedAsDoctor);
        final FrameLayout cardViewProceedAsRecepionist = (MaterialCardView) findViewById(R.id.cardViewProceedAsReceptionist);

        // The choice cards stay hidden until handleAccountCheckResult finds an empty Firestore
        // result.
        layoutChooseAccountType.setVisibility(View.GONE);

        cardViewProceedAsDoctor.setOnClickListener(
                (view) -> startDoctorRegistration(account, view));

        cardViewProceedAsRecepionist.setOnClickListener(view -> openReceptionistHome(view));

        textViewStatus.setText(R.string.text_validating_details);

        // The check goes to AsyncTask's shared executor, so onCreate returns without waiting on
        // the network.
        AsyncTask.execute(() -> CheckAccountActivity.this.checkDoctorRegistration(account, textViewStatus, firebaseUser,layoutAccountStatus, layoutChooseAccountType));
    }

}
