/*
 * Shows the signed-in receptionist's profile. Once a background network check passes, it records
 * the receptionist through FirestoreManager, stores the receptionist role in static AppUtils
 * fields and SharedPreferences, and loads two lists from the server. Doctor links that are active
 * and not deleted become doctor rows, after an ID-token refresh and a doctor lookup; links that
 * are neither active nor deleted become invitation rows, whose Accept button calls a REST endpoint
 * and then reloads both lists. Proceed on a doctor row opens that doctor's encrypted Realm file,
 * downloading it first if it is absent, makes it Realm's default configuration, and asks for a
 * clinic before starting MainActivity. Each asynchronous callback hides its loading view and, on
 * success, starts the next step of its chain.
 */
package in.lanbemex.android;


import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import app.data.DatabaseMigration;
import app.data.InitialDataSeeder;
import app.data.RealmController;

import in.lanbemex.android.firebase.FirestoreManager;
import in.lanbemex.android.firebase.FirestoreRealtimeService;
import in.lanbemex.android.firebase.NotificationTopics;
import in.lanbemex.android.rest.LanbeMexApiManager;
import in.lanbemex.android.service.FileDownloadService;
import com.github.ivbaranov.mli.MaterialLetterIcon;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.clinic3.Clinic;
import app.clinic3.Doctor;
import app.clinic2.NetworkUtils;
import app.util.AppUtils;


/**
 * Screen for a receptionist account. All Firebase and REST results come back through listeners
 * that touch views, so those listeners are either scoped to this activity or posted back with
 * runOnUiThread.
 */
public class ReceptionistActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * The refresh buttons get a new click listener on each load, so the listener always holds the
     * user passed to the latest load.
     */
    public Button buttonRefreshDoctors;
    public Button buttonRefreshInvitations;
    public RecyclerView recyclerViewDoctors;
    public RecyclerView recyclerViewInvitations;
    /**
     * Loading overlays are shown before each request and hidden first thing in each callback,
     * whether the request succeeded or failed.
     */
    public View layoutLoadingDoctors;
    public View layoutLoadingInvitations;
    /**
     * Holds the one indefinite prompt shown when both lists are empty. updateEmptyState dismisses
     * it and sets it back to null before any replacement, so at most one is on screen.
     */
    public Snackbar snackbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receptionist);

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            // The dialog cannot be cancelled, so Close, which calls finish, is the only way to
            // leave it.
            new com.google.android.material.dialog.MaterialAlertDialogBuilder(this).setTitle(R.string.app_name).setCancelable(false)
                    .setMessage("User not available")
                    .setPositiveButton(R.string.action_close, this::exitOnAuthError).create().show();
            return;
        }

        TextView textViewReceptionistName;
        TextView textViewReceptionistEmail;

        MaterialLetterIcon softAvatar = findViewById(R.id.materialIconReceptionist);
        // Shows up to two initials from the display name at letter size 32.
        softAvatar.setInitials(true);
        softAvatar.setInitialsNumber(2);
        softAvatar.setLetterSize(32);
        softAvatar.setLetter(firebaseUser.getDisplayName());

        textViewReceptionistName = findViewById(R.id.textViewReceptionistName);
        textViewReceptionistName.setText(firebaseUser.getDisplayName());

        textViewReceptionistEmail = findViewById(R.id.textViewReceptionistEmail);
        textViewReceptionistEmail.setText(firebaseUser.getEmail());

        buttonRefreshDoctors = findViewById(R.id.buttonRefreshDoctors);

        recyclerViewDoctors = findViewById(R.id.recyclerViewReceptionistDoctor);

        layoutLoadingDoctors = findViewById(R.id.layoutLoadingDoctors);

        buttonRefreshInvitations = findViewById(R.id.buttonRefreshInvitations);

        recyclerViewInvitations = findViewById(R.id.recyclerViewReceptionistInvitation);

        layoutLoadingInvitations = findViewById(R.id.layoutLoadingInvitations);

        // The connection check runs off the main thread, and loading continues only from its
        // callback.
        startConnectionCheck(firebaseUser);

        // This runs right after the check is queued, so it happens whatever the check later
        // reports.
        FirestoreRealtimeService.stopSyncService(this.getApplicationContext());
    }

    /**
     * Runs checkConnection on AsyncTask's shared executor. It is used both for the first load and
     * for each Retry from the connection dialog.
     */
    public final void startConnectionCheck(final FirebaseUser firebaseUser) {
        AsyncTask.execute(() -> checkConnection(firebaseUser));
    }

    @Override
    public void onDestroy() {
        // Removes every observer this activity registered on the shared download progress data,
        // including those the doctor adapter adds with this activity as owner.
        FileDownloadService.progressData.removeObservers(this);
        super.onDestroy();
    }

    private void checkConnection(final FirebaseUser firebaseUser) {
        // NetworkUtils.isConnected runs on the background thread. Its result is handed to the UI
        // thread because the next step shows dialogs and touches views.
        boolean isConnected = NetworkUtils.isConnected();
        runOnUiThread(() -> onConnectionChecked(isConnected, firebaseUser));
    }

    /**
     * Offline: shows a dialog whose Retry starts the check again. Online: uploads the
     * receptionist, and saveReceptionistRole continues only once that upload task completes.
     */
    private void onConnectionChecked(boolean isConnected, FirebaseUser firebaseUser) {
        if (!isConnected) {
            new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.msg_connection_error)
                    .setPositiveButton(R.string.action_retry, (dialog, which) -> retryLoad(firebaseUser, dialog, which)).create().show();
        } else {
            //Start loading if Internet is available
            FirestoreManager.getInstance().uploadReceptionist(firebaseUser, task -> saveReceptionistRole(firebaseUser, task));
        }
    }

    /**
     * Ignores the dialog and button arguments and simply restarts the whole connection check for
     * the same user.
     */
    private void retryLoad(FirebaseUser firebaseUser, DialogInterface dialog, int which) {
        startConnectionCheck(firebaseUser);
    }

    /**
     * If the upload task failed, nothing further happens, so neither list is loaded.
     */
    private void saveReceptionistRole(FirebaseUser firebaseUser, Task<Void> task) {
        if (!task.isSuccessful()) return;

        // The role flags live in static AppUtils fields for the rest of the process and are
        // mirrored to SharedPreferences just below.
        AppUtils.loggedInAs = AppUtils.UserRole.RECEPTIONIST.name();
        AppUtils.loggedIn = true;
        AppUtils.documentRestoreRequired = false;
        AppUtils.documentBackupSetupRequired = false;

        SharedPreferences sp = this.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("L", AppUtils.loggedIn);
        spe.putString("LIAS", AppUtils.loggedInAs);
        spe.putBoolean("documentRestoreRequired", AppUtils.documentRestoreRequired);
        spe.putBoolean("documentBackupSetupRequired", AppUtils.documentBackupSetupRequired);
        // commit writes synchronously, so these keys are on disk before the topic subscription and
        // the list loads start.
        spe.commit();

        NotificationTopics.subscribeUserTopic(NotificationTopics.TopicType.DEFAULT);

        // The two loads run in parallel. Each one fills its own list and then calls
        // updateEmptyState, so the prompt reflects whichever list finished last.
        this.loadDoctors(firebaseUser);
        this.loadInvitations(firebaseUser);
    }

    /**
     * Queries with Source.SERVER, so no cached data is used and the query fails if the server
     * cannot be reached. Because the listener is scoped to this activity, it is dropped if the
     * activity stops first.
     */
    public final void loadDoctors(final FirebaseUser firebaseUser) {
        buttonRefreshDoctors.setOnClickListener(v -> onRefreshDoctorsClicked(firebaseUser, v));
        layoutLoadingDoctors.setVisibility(View.VISIBLE);
        FirestoreManager.getInstance().
                queryLatestInviteByReceptionist(firebaseUser.getUid()).get(Source.SERVER)
                .addOnCompleteListener(this, task -> onReceptionistsLoaded(firebaseUser, task));
    }

    /**
     * Both refresh buttons reload both lists, because both lists come from the same receptionist
     * query.
     */
    private void onRefreshDoctorsClicked(FirebaseUser firebaseUser, View v) {
        loadDoctors(firebaseUser);
        loadInvitations(firebaseUser);
    }

    /**
     * Runs the same receptionist query as loadDoctors. The two callbacks differ only in which
     * documents they keep.
     */
    public final void loadInvitations(final FirebaseUser firebaseUser) {
        buttonRefreshInvitations.setOnClickListener(v -> onRefreshInvitationsClicked(firebaseUser, v));
        layoutLoadingInvitations.setVisibility(View.VISIBLE);
        FirestoreManager.getInstance().
                queryLatestInviteByReceptionist(firebaseUser.getUid()).get(Source.SERVER)
                .addOnCompleteListener(this, task -> onInvitationsLoaded(firebaseUser, task));
    }

    private void onRefreshInvitationsClicked(FirebaseUser firebaseUser, View v) {
        loadDoctors(firebaseUser);
        loadInvitations(firebaseUser);
    }

    /**
     * Failure with an exception shows a non-cancellable dialog that finishes the activity. Failure
     * without an exception just returns and leaves the doctor list as it was.
     */
    private void onReceptionistsLoaded(FirebaseUser firebaseUser, Task<QuerySnapshot> task) {
        layoutLoadingDoctors.setVisibility(View.GONE);

        if (!task.isSuccessful()) {
            Exception exception = task.getException();
            if (exception != null) {
                exception.printStackTrace();
                new com.google.android.material.dialog.MaterialAlertDialogBuilder(this).setTitle(R.string.app_name).setCancelable(false)
                        .setMessage(exception.getMessage())
                        .setPositiveButton(R.string.action_close, this::exitAfterError).create().show();
            }
            return;
        }

        QuerySnapshot querySnapshot = task.getResult();

        //Collect the doctor ids of all entries that are active and have not been deleted
        ArrayList<String> receptionistDoctorIds = new ArrayList<>();
        for (DocumentSnapshot receptionistDoctorDo : querySnapshot.getDocuments()) {
            // A missing isActive or isDeleted field counts as false. For example, a document with
            // isActive true and no isDeleted field is kept, while one with no isActive field is
            // skipped.
            Boolean activeBoolean = receptionistDoctorDo.getBoolean("isActive");
            boolean active = AppUtils.firstNonNull(activeBoolean, false);

            Boolean deletedBoolean = receptionistDoctorDo.getBoolean("isDeleted");
            boolean deleted = AppUtils.firstNonNull(deletedBoolean, false);

            if (active && !deleted) {
                // If a kept document has no doctorId field, getString gives null and that null is
                // still added to the list.
                receptionistDoctorIds.add(receptionistDoctorDo.getString("doctorId"));
            }
        }

        new StringBuilder().append("onComplete: receptionistDoctorIds: ").append(receptionistDoctorIds.size());

        layoutLoadingDoctors.setVisibility(View.VISIBLE);
        // getIdToken(true) forces a refresh, so the claims used below are the current ones rather
        // than those of a cached token.
        firebaseUser.getIdToken(true)
                .addOnCompleteListener(this, task1 -> onRegisteredUsersLoaded(receptionistDoctorIds, task1));
    }

    /**
     * The token's claims map becomes the adapter's registeredUsers map, which decides whether each
     * row's Proceed button is enabled. A failed token request returns and leaves the previous
     * adapter in place.
     */
    private void onRegisteredUsersLoaded(ArrayList<String> receptionistDoctorIds, Task<GetTokenResult> task1) {
        layoutLoadingDoctors.setVisibility(View.GONE);
        if (!task1.isSuccessful()) {
            return;
        }
        GetTokenResult idTokenResult = task1.getResult();
        Map<String, Object> claims = idTokenResult.getClaims();

        // With no linked doctors, an empty adapter replaces the old one and the method returns
        // before updateEmptyState. The prompt is then decided by the invitations callback.
        if (receptionistDoctorIds.isEmpty()) {
            ReceptionistDoctorAdapter receptionistDoctorAdapter
                    = new ReceptionistDoctorAdapter(ReceptionistActivity.this,
                    new ArrayList<>(), claims);
            recyclerViewDoctors.setAdapter(receptionistDoctorAdapter);
            return;
        }

        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.setPrettyPrinting().create();
        gson.toJson(claims);

        layoutLoadingDoctors.setVisibility(View.VISIBLE);
        // Looks up the doctor documents for the collected doctorId values. The same claims are
        // passed on so the adapter can match them against each doctor's firebaseUId.
        FirestoreManager.getInstance().fetchDoctorsByFirebaseUId(receptionistDoctorIds, task2
                -> onDoctorsLoaded(claims, task2));
    }

    /**
     * A failed lookup returns and leaves the previous adapter. On success, a new adapter replaces
     * the old one and the empty-state prompt is recomputed.
     */
    private void onDoctorsLoaded(Map<String, Object> claims, Task<QuerySnapshot> task2) {
        layoutLoadingDoctors.setVisibility(View.GONE);
        if (!task2.isSuccessful()) {
            return;
        }

        QuerySnapshot querySnapshot = task2.getResult();
        ReceptionistDoctorAdapter receptionistDoctorAdapter
                = new ReceptionistDoctorAdapter(ReceptionistActivity.this,
                querySnapshot.getDocuments(), claims);
        recyclerViewDoctors.setAdapter(receptionistDoctorAdapter);
        updateEmptyState();
    }

    /**
     * The prompt is shown only when neither list has rows; a missing adapter counts as zero rows.
     * For example, 0 doctors and 1 invitation dismisses the prompt, 1 doctor dismisses it, and 0
     * doctors with no invitation adapter yet shows it. Both adapters cap their count at 1, so each
     * count here is 0 or 1.
     */
    public final void updateEmptyState() {
        if (recyclerViewDoctors.getAdapter() == null || recyclerViewDoctors.getAdapter().getItemCount() <= 0) {
            if (recyclerViewInvitations.getAdapter() != null && recyclerViewInvitations.getAdapter().getItemCount() > 0) {
                if (snackbar != null) {
                    snackbar.dismiss();
                    snackbar = null;
                }
                return;
            }
        } else {
            if (snackbar != null) {
                snackbar.dismiss();
                snackbar = null;
            }
            return;
        }

        // The snackbar is anchored to the receptionist name view so it attaches to this screen's
        // layout.
        View view = findViewById(R.id.textViewReceptionistName);
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }

        // LENGTH_INDEFINITE keeps the prompt up until a later updateEmptyState dismisses it.
        snackbar = Snackbar.make(view, "Ask your Doctor to invite you now.", Snackbar.LENGTH_INDEFINITE);
        snackbar.show();
    }

    /**
     * Failure with an exception shows a non-cancellable connection-error dialog whose Close
     * finishes the activity. Failure without an exception returns and leaves the invitation list
     * unchanged.
     */
    private void onInvitationsLoaded(FirebaseUser firebaseUser, Task<QuerySnapshot> task) {
        layoutLoadingInvitations.setVisibility(View.GONE);
        if (!task.isSuccessful()) {
            Exception exception = task.getException();
            if (exception != null) {
                exception.printStackTrace();
                new com.google.android.material.dialog.MaterialAlertDialogBuilder(this).setTitle(R.string.app_name).setCancelable(false).setMessage(R.string.msg_connection_error_firestore)
                        .setPositiveButton(R.string.action_close, this::closeActivity).create().show();
            }
            return;
        }

        QuerySnapshot querySnapshot = task.getResult();

        //Filter ReceptionistDoctors for Doctors that
        //- Are not active yet
        //- Not Deleted
        ArrayList<DocumentSnapshot> activeInvitations = new ArrayList<>();
        for (DocumentSnapshot inviteDO : querySnapshot.getDocuments()) {
            Boolean isActiveBoolean = inviteDO.getBoolean("isActive");
            boolean isActive = AppUtils.firstNonNull(isActiveBoolean, false);

            Boolean isDeletedBoolean = inviteDO.getBoolean("isDeleted");
            boolean isDeleted = AppUtils.firstNonNull(isDeletedBoolean, false);

            // Despite the list's name, only pending links are kept: a missing isActive counts as
            // inactive and a missing isDeleted counts as not deleted. For example, isActive false
            // with isDeleted absent is kept, while isActive true is dropped.
            if (!isActive && !isDeleted) {
                activeInvitations.add(inviteDO);
            }
        }

        // The callback runs after a successful accept and reloads both lists, so the accepted link
        // can move from invitations to doctors.
        ReceptionistInvitationAdapter invitationAdapter
                = new ReceptionistInvitationAdapter(ReceptionistActivity.this, activeInvitations,
                () -> refreshData(firebaseUser));
        recyclerViewInvitations.setAdapter(invitationAdapter);
        updateEmptyState();
    }

    /**
     * Both loads are asynchronous. Calling invitations first does not fix which callback finishes
     * first.
     */
    private void refreshData(FirebaseUser firebaseUser) {
        loadInvitations(firebaseUser);
        loadDoctors(firebaseUser);
    }

    /**
     * Each of these three dialog handlers ignores its arguments and only finishes the activity.
     */
    private void exitOnAuthError(DialogInterface dialog, int which) {
        finish();
    }

    private void exitAfterError(DialogInterface dialog, int which) {
        finish();
    }

    private void closeActivity(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Builds doctor rows from Firestore doctor documents. Proceed opens the doctor's local
     * encrypted Realm, downloading it through FileDownloadService when the file is missing, and
     * then shows a clinic picker.
     */
    public static class ReceptionistDoctorAdapter
            extends RecyclerView.Adapter<ReceptionistDoctorAdapter.DoctorViewHolder> {

        /**
         * The activity is used to scope task listeners, to observe download progress, to post
         * results back to the UI thread, and as the context for dialogs and toasts.
         */
        public androidx.appcompat.app.AppCompatActivity activity = null;
        public List<DocumentSnapshot> doctors = null;
        /**
         * Holds the ID-token claims map rather than a list of users. A doctor counts as registered
         * when the map has the key receptionist: plus that doctor's firebaseUId.
         */
        public Map<String, Object> registeredUsers = null;
        /**
         * The selected clinic position is kept on the adapter and not reset between pickers, so a
         * later picker opens with the last choice checked.
         */
        public int selectedIndex = 0;

        /**
         * doctors must not be null, because its size is read here and again in getItemCount.
         */
        public ReceptionistDoctorAdapter(androidx.appcompat.app.AppCompatActivity activity, List<DocumentSnapshot> doctors, Map<String, Object> registeredUsers) {
            new StringBuilder().append("ReceptionistDoctorRecyclerAdapter: doctorsList: ").append(doctors.size());
            this.activity = activity;
            this.doctors = doctors;
            this.registeredUsers = registeredUsers;
        }

        @Override
        public DoctorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_receptionist_doctor, parent, false);
            return new DoctorViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final DoctorViewHolder holder, int position) {
            // For example, a doctor whose firebaseUId is abc is registered when the claims contain
            // the key receptionist:abc. If the field is missing, the key becomes
            // receptionist:null.
            final DocumentSnapshot doctorDO = doctors.get(position);

            boolean isUserRegistered = registeredUsers.containsKey("receptionist:" + doctorDO.get("firebaseUId"));

            String name = doctorDO.getString("displayName");
            final String keySource = doctorDO.getString("emailAddress");

            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            // With no signed-in user, only the name text is set and no click listener is attached.
            if (firebaseUser == null) {
                DoctorViewHolder.getNameView(holder).setText("Not Logged In");
                return;
            }

            DoctorViewHolder.getIcon(holder).setInitials(true);
            DoctorViewHolder.getIcon(holder).setInitialsNumber(2);
            // Uses a smaller letter size of 18 than the header avatar's 32.
            DoctorViewHolder.getIcon(holder).setLetterSize(18);
            DoctorViewHolder.getIcon(holder).setLetter(name);
            DoctorViewHolder.getNameView(holder).setText(String.format(Locale.getDefault(), "%s", name));
            DoctorViewHolder.getEmailView(holder).setText(keySource);

            // The button is disabled first and enabled only for registered doctors, so a recycled
            // holder never keeps an earlier row's enabled state.
            DoctorViewHolder.getProceedButton(holder).setEnabled(false);

            if (isUserRegistered) {
                DoctorViewHolder.getProceedButton(holder).setEnabled(true);
            }

            DoctorViewHolder.getProceedButton(holder).setOnClickListener(view -> onProceedClicked(doctorDO, keySource, holder, firebaseUser, view));
        }

        /**
         * newConfig has no encryption key. It only gives the expected file path for this doctor's
         * document id and serves as the download target. If that file exists, it is opened
         * directly; if not, it is fetched first.
         */
        private void onProceedClicked(DocumentSnapshot doctorDO, String keySource, DoctorViewHolder holder, FirebaseUser firebaseUser, View view) {
            final RealmConfiguration newConfig = new RealmConfiguration.Builder().name(doctorDO.getId()).allowWritesOnUiThread(true).allowQueriesOnUiThread(true).build();

            File dbFile = new File(newConfig.getPath());
            if (dbFile.exists()) {
                //If Database Already Exists populate all stuff
                AppUtils.keySource = keySource;
                // The customer id is set to 1 for now; onClinicConfirmed replaces it with the
                // chosen clinic's value.
                AppUtils.customerId = 1L;

                byte[] keyBytes = AppUtils.buildSecretBytes();
                // The encrypted configuration uses the same name as newConfig, so it opens the
                // file checked above, with schema version 42, the seeder and the migration.
                RealmConfiguration softConfig = new RealmConfiguration.Builder()
                        .name(doctorDO.getId())
                        .schemaVersion(42L)
                        .encryptionKey(keyBytes)
                        .initialData(new InitialDataSeeder())
                        .migration(new DatabaseMigration())
                        .allowWritesOnUiThread(true)
                        .allowQueriesOnUiThread(true)
                        .build();

                RealmConfiguration currentRealm = Realm.getDefaultConfiguration();
                String currentRealmPath = currentRealm.getRealmFileName();
                String newRealmPath = softConfig.getRealmFileName();
                // The default configuration is replaced only when the file names differ, ignoring
                // case. Reselecting the open doctor therefore keeps the current Realm and
                // RealmController instance.
                if (!currentRealmPath.equalsIgnoreCase(newRealmPath)) {
                    Realm.removeDefaultConfiguration();
                    // Make this RealmConfiguration the default
                    Realm.setDefaultConfiguration(softConfig);
                    // Resets the controller so later getInstance calls use the new default
                    // configuration.
                    RealmController.resetInstance(true);
                }

                SharedPreferences sp = view.getContext().getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor spe = sp.edit();
                spe.putString("U", AppUtils.keySource);
                spe.putLong("CID", AppUtils.customerId);
                spe.commit();

                this.showClinicPicker(view.getContext());
            } else {
                //If Database Does Not Exist, first download it
                DoctorViewHolder.getProgressLayout(holder).setVisibility(View.VISIBLE);
                DoctorViewHolder.getProceedButton(holder).setEnabled(false);

                // getIdToken(false) may return the cached token instead of forcing a refresh. The
                // listener is scoped to the activity.
                firebaseUser.getIdToken(false)
                        .addOnCompleteListener(activity, task -> onDoctorDbTokenReady(doctorDO, holder, keySource, view, newConfig, task));
            }
        }

        private void onDoctorDbTokenReady(DocumentSnapshot doctorDO, DoctorViewHolder holder, String keySource, View view, RealmConfiguration newConfig, Task<GetTokenResult> task) {
            // On failure or a null result the row is restored so that Proceed can be tried again.
            if (!task.isSuccessful() || task.getResult() == null) {
                DoctorViewHolder.getProgressLayout(holder).setVisibility(View.GONE);
                DoctorViewHolder.getProceedButton(holder).setEnabled(true);
                Toast.makeText(activity, R.string.msg_operation_failed_check_network, Toast.LENGTH_LONG).show();
                return;
            }
            GetTokenResult result = task.getResult();

            final String firebaseToken = result.getToken();
            // The REST call blocks, so it runs on AsyncTask's executor rather than the main
            // thread.
            AsyncTask.execute(() -> fetchDoctorDb(firebaseToken, doctorDO, holder, keySource, view, newConfig));
        }

        /**
         * Runs on a background thread. If the activity is finishing when the response arrives, the
         * result is dropped and the row is not updated.
         */
        private void fetchDoctorDb(String firebaseToken, DocumentSnapshot doctorDO, DoctorViewHolder holder, String keySource, View view, RealmConfiguration newConfig) {
            JsonObject jsonResponse = LanbeMexApiManager.getInstance().getDoctorDBForReceptionist(firebaseToken, doctorDO.getId());
            if (activity.isFinishing()) {
                return;
            }
            activity.runOnUiThread(() -> onDoctorDbResponse(jsonResponse, holder, keySource, doctorDO, view, newConfig));
        }

        /**
         * Expects a success boolean in the response. When it is false, the row is restored and the
         * server's message field is shown. When it is true, the url field is downloaded to
         * newConfig's path, which is where onProceedClicked will later find the file.
         */
        private void onDoctorDbResponse(JsonObject jsonResponse, DoctorViewHolder holder, String keySource, DocumentSnapshot doctorDO, View view, RealmConfiguration newConfig) {
            if (!jsonResponse.get("success").getAsBoolean()) {
                DoctorViewHolder.getProgressLayout(holder).setVisibility(View.GONE);
                DoctorViewHolder.getProceedButton(holder).setEnabled(true);

                String message = jsonResponse.get("message").getAsString();
                new AlertDialog.Builder(activity, R.style.CustomDialogStyle)
                        .setTitle(R.string.app_name)
                        .setMessage(message)
                        .setPositiveButton(R.string.action_close, ReceptionistDoctorAdapter::dismissAlert).create().show();
                return;
            }
            String downloadUrl = jsonResponse.get("url").getAsString();
            new StringBuilder().append("run: downloadUrl: ").append(downloadUrl);

            // Observers stay registered with the activity as owner until onDestroy removes them,
            // so every progress update for this download reaches this row's holder.
            FileDownloadService.progressData
                    .observe(activity, downloadProgress -> onDownloadProgress(holder, keySource, doctorDO, downloadProgress));

            FileDownloadService.startDownload(view.getContext(), downloadUrl, newConfig.getPath());
        }

        /**
         * A percent of 100 runs the completion path; any other value updates the row. For example,
         * 42 sets a determinate bar to 42 of 100 and shows the progress message in the status
         * view.
         */
        private void onDownloadProgress(DoctorViewHolder holder, String keySource, DocumentSnapshot doctorDO, FileDownloadService.DownloadProgress downloadProgress) {
            new StringBuilder()
                    .append("onChanged: downloadDataObject.getProgress(): ").append(downloadProgress.getPercent());
            if (downloadProgress.getPercent() == 100) {
                //This makes the view disappear on completion
                DoctorViewHolder.getProgressLayout(holder).setVisibility(View.GONE);
                DoctorViewHolder.getProceedButton(holder).setEnabled(true);
                // Same static state and preference keys as the existing-file branch of
                // onProceedClicked, again with the customer id set to 1 until a clinic is picked.
                AppUtils.keySource = keySource;
                AppUtils.customerId = 1L;

                SharedPreferences sp = DoctorViewHolder.getProgressLayout(holder).getContext().getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor spe = sp.edit();
                spe.putString("U", AppUtils.keySource);
                spe.putLong("CID", AppUtils.customerId);
                spe.commit();

                byte[] keyBytes = AppUtils.buildSecretBytes();
                RealmConfiguration softConfig = new RealmConfiguration.Builder()
                        .name(doctorDO.getId())
                        .schemaVersion(42L)
                        .encryptionKey(keyBytes)
                        .initialData(new InitialDataSeeder())
                        .migration(new DatabaseMigration())
                        .allowWritesOnUiThread(true)
                        .allowQueriesOnUiThread(true)
                        .build();

                // Make this RealmConfiguration the default
                Realm.removeDefaultConfiguration();
                // Unlike onProceedClicked, the default is replaced here without comparing file
                // names, and the controller is reset right after.
                Realm.setDefaultConfiguration(softConfig);
                RealmController.resetInstance(true);

                Doctor doctor = RealmController.getInstance().getDoctor();
                // A downloaded database whose doctor has no firebaseUId cannot be used here. The
                // dialog's OK deletes the file and ends the process.
                if (doctor.getFirebaseUId() == null) {
                    new AlertDialog.Builder(DoctorViewHolder.getProgressBar(holder).getContext(), R.style.CustomDialogStyle)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.text_firebase_multi_device_not_enabled_recpt)
                            .setPositiveButton(R.string.action_ok, (dialog, which) -> closeRealmAndExit(softConfig, dialog, which)).create().show();
                    return;
                }
                showClinicPicker(DoctorViewHolder.getProgressBar(holder).getContext());
            } else {
                DoctorViewHolder.getProgressBar(holder).setIndeterminate(false);
                DoctorViewHolder.getProgressBar(holder).setMax(100);
                DoctorViewHolder.getProgressBar(holder).setProgress(downloadProgress.getPercent());
                DoctorViewHolder.getStatusView(holder).setVisibility(View.VISIBLE);
                DoctorViewHolder.getStatusView(holder).setText(downloadProgress.getMessage());
            }
        }

        /**
         * Duplicate clinics are cleaned up before the list is read, so the item positions match
         * doctor.getClinics() positions, which onClinicConfirmed relies on. The dialog cannot be
         * cancelled; Cancel dismisses it and leaves the newly opened default Realm in place.
         */
        public void showClinicPicker(final Context context) {
            ClinicListActivity.fixDuplicateClinics(context);
            final Doctor doctor = RealmController.getInstance().getDoctor();
            String items[] = new String[doctor.getClinics().size()];
            for (int i = 0; i < doctor.getClinics().size(); i++) {
                items[i] = doctor.getClinics().get(i).getDisplayName();
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomDialogStyle);
            builder.setTitle(context.getString(R.string.text_select_clinic_to_proceed));
            builder.setCancelable(false);
            builder.setSingleChoiceItems(items, selectedIndex, (dialog, which) -> onClinicSelected(dialog, which));
            builder.setPositiveButton(R.string.action_continue, (dialog, which) -> onClinicConfirmed(doctor, context, dialog, which));
            builder.setNegativeButton(R.string.action_cancel, ReceptionistDoctorAdapter::dismissDialog);
            final AlertDialog dialog = builder.create();
            dialog.show();
        }

        /**
         * The chosen clinic's uploadedAt value becomes the customer id, replacing the placeholder
         * 1, and is saved under CID before MainActivity starts. For example, choosing the second
         * item uses the second clinic's uploadedAt. This activity is not finished.
         */
        private void onClinicConfirmed(Doctor doctor, Context context, DialogInterface dialog, int which) {
            Clinic customer = doctor.getClinics().get(selectedIndex);
            long customerId = customer.getUploadedAt();
            AppUtils.customerId = customerId;
            SharedPreferences sp = context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.putLong("CID", AppUtils.customerId);
            spe.commit();
            context.startActivity(new Intent(context, MainActivity.class));
        }

        /**
         * Only records the choice. The dialog stays open until Continue or Cancel.
         */
        private void onClinicSelected(DialogInterface dialog, int which) {
            selectedIndex = which;
            new StringBuilder().append("Selected Index: ").append(which);
        }

        /**
         * The controller's Realm is closed first, because Realm.deleteRealm refuses to delete a
         * file that still has open instances. System.exit then ends the whole process, not just
         * this activity.
         */
        public static void closeRealmAndExit(RealmConfiguration softConfig, DialogInterface dialog, int which) {
            RealmController.getInstance().getRealm().close();

            Realm.deleteRealm(softConfig);

            //Close the application
            System.exit(0);
        }

        /**
         * Identical to dismissAlert; each one only dismisses the dialog it was given.
         */
        public static void dismissDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        public static void dismissAlert(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        /**
         * For example, three doctor documents give one row, showing only the first document, and
         * an empty list gives none.
         */
        @Override
        public int getItemCount() {
            //At most one row is shown
            return Math.min(1, doctors.size());
        }

        /**
         * Caches the row's views once per holder. The status text and progress bar are looked up
         * inside the progress layout, not the whole row.
         */
        public static class DoctorViewHolder extends RecyclerView.ViewHolder {


            public final MaterialLetterIcon icon;
            public final TextView nameView;
            public final TextView emailView;
            public final LinearLayout progressLayout;
            public final TextView statusView;
            public final ProgressBar progressBar;
            public final Button proceedButton;

            public DoctorViewHolder(View view) {
                super(view);

                icon = view.findViewById(R.id.materialIconDoctor);
                nameView = view.findViewById(R.id.textViewDoctorName);
                emailView = view.findViewById(R.id.textViewDoctorEmail);

                progressLayout = view.findViewById(R.id.layoutReceptionistProgress);
                statusView = progressLayout.findViewById(R.id.textViewReceptionistProgressStatus);
                progressBar = progressLayout.findViewById(R.id.progressBarDoctorRestore);
                proceedButton = view.findViewById(R.id.buttonDoctorProceed);
            }

            /**
             * The static accessors return the holder's fields unchanged; the adapter reaches every
             * view through them.
             */
            public static TextView getNameView(DoctorViewHolder doctorViewHolder) {
                return doctorViewHolder.nameView;
            }

            public static MaterialLetterIcon getIcon(DoctorViewHolder doctorViewHolder) {
                return doctorViewHolder.icon;
            }

            public static TextView getEmailView(DoctorViewHolder doctorViewHolder) {
                return doctorViewHolder.emailView;
            }

            public static Button getProceedButton(DoctorViewHolder doctorViewHolder) {
                return doctorViewHolder.proceedButton;
            }

            public static LinearLayout getProgressLayout(DoctorViewHolder doctorViewHolder) {
                return doctorViewHolder.progressLayout;
            }

            public static ProgressBar getProgressBar(DoctorViewHolder doctorViewHolder) {
                return doctorViewHolder.progressBar;
            }

            public static TextView getStatusView(DoctorViewHolder doctorViewHolder) {
                return doctorViewHolder.statusView;
            }
        }
    }

    /**
     * Lists pending invitations. Accept sends the invitation id with an ID token to the REST API
     * and, on success, calls the callback supplied by the activity.
     */
    public static class ReceptionistInvitationAdapter
            extends RecyclerView.Adapter<ReceptionistInvitationAdapter.InvitationViewHolder> {

        public androidx.appcompat.app.AppCompatActivity activity = null;
        public List<DocumentSnapshot> invitations = null;
        /**
         * Can be null; onAcceptResponse checks it before calling.
         */
        public InvitationAcceptedCallback acceptedCallback = null;

        /**
         * invitationList must not be null, because its size is read here and in getItemCount.
         */
        public ReceptionistInvitationAdapter(androidx.appcompat.app.AppCompatActivity activity, List<DocumentSnapshot> invitationList, InvitationAcceptedCallback acceptedCallback) {
            new StringBuilder().append("ReceptionistInvitationRecyclerAdapter: invitationList: ").append(invitationList.size());
            this.activity = activity;
            this.invitations = invitationList;
            this.acceptedCallback = acceptedCallback;
        }

        @Override
        public InvitationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_receptionist_doctor_invitation, parent, false);
            return new InvitationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final InvitationViewHolder holder, int position) {
            final DocumentSnapshot invitationDO = invitations.get(position);

            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            if (firebaseUser == null) {
                InvitationViewHolder.getNameView(holder).setText("Not Logged In");
                return;
            }

            String name = invitationDO.getString("doctorName");

            // A missing isActive field counts as false.
            boolean active = AppUtils.firstNonNull(invitationDO.getBoolean("isActive"), false);
            long createdOnLong = AppUtils.firstNonNull(invitationDO.getLong("createdOn"), 0L);

            InvitationViewHolder.getIcon(holder).setInitials(true);
            InvitationViewHolder.getIcon(holder).setInitialsNumber(2);
            InvitationViewHolder.getIcon(holder).setLetterSize(18);
            InvitationViewHolder.getIcon(holder).setLetter(name);
            InvitationViewHolder.getNameView(holder).setText(String.format("%s", name));

            // The progress bar is hidden in both branches, so a recycled row never shows an old
            // spinner. Accept is hidden only for active invitations, which the activity has
            // already filtered out.
            if (active) {
                InvitationViewHolder.getProgressBar(holder).setVisibility(View.GONE);
                InvitationViewHolder.getAcceptButton(holder).setVisibility(View.GONE);
            } else {
                InvitationViewHolder.getProgressBar(holder).setVisibility(View.GONE);
                InvitationViewHolder.getAcceptButton(holder).setVisibility(View.VISIBLE);
            }

            // The listener captures the user and document from this bind.
            InvitationViewHolder.getAcceptButton(holder).setOnClickListener(view -> onAcceptClicked(holder, firebaseUser, invitationDO, view));
        }

        private void onAcceptClicked(InvitationViewHolder holder, FirebaseUser firebaseUser, DocumentSnapshot invitationDO, View view) {
            // The button is disabled to prevent double submission while the request runs.
            // onAcceptResponse, or a failed token request, enables it again.
            InvitationViewHolder.getAcceptButton(holder).setEnabled(false);
            InvitationViewHolder.getProgressBar(holder).setVisibility(View.VISIBLE);

            // Uses the cached token without forcing a refresh. The listener is scoped to the
            // activity.
            firebaseUser.getIdToken(false)
                    .addOnCompleteListener(activity, task -> onInviteTokenReady(invitationDO, holder, task));
        }

        /**
         * A failed or empty token result undoes onAcceptClicked's changes and shows a toast.
         * Otherwise the blocking REST call goes to a background thread.
         */
        private void onInviteTokenReady(DocumentSnapshot invitationDO, InvitationViewHolder holder, Task<GetTokenResult> task) {
            if (!task.isSuccessful() || task.getResult() == null) {
                InvitationViewHolder.getAcceptButton(holder).setEnabled(true);
                InvitationViewHolder.getProgressBar(holder).setVisibility(View.GONE);
                Toast.makeText(activity, R.string.msg_operation_failed_check_network, Toast.LENGTH_LONG).show();
                return;
            }
            GetTokenResult result = task.getResult();

            final String firebaseToken = result.getToken();
            AsyncTask.execute(() -> acceptInvite(firebaseToken, invitationDO, holder));
        }

        /**
         * Runs on a background thread. The result is dropped if the activity is finishing;
         * otherwise it is handled on the UI thread.
         */
        private void acceptInvite(String firebaseToken, DocumentSnapshot invitationDO, InvitationViewHolder holder) {
            JsonObject jsonResponse = LanbeMexApiManager.getInstance().acceptReceptionistInvite(firebaseToken, invitationDO.getId());
            if (activity.isFinishing()) {
                return;
            }
            activity.runOnUiThread(() -> onAcceptResponse(holder, jsonResponse));
        }

        /**
         * The row is restored before the response is read, so Accept can be pressed again after
         * any outcome.
         */
        private void onAcceptResponse(InvitationViewHolder holder, JsonObject jsonResponse) {

            InvitationViewHolder.getAcceptButton(holder).setEnabled(true);
            InvitationViewHolder.getProgressBar(holder).setVisibility(View.GONE);

            // A null response is reported as a network failure. A response with success false
            // shows the server's message field.
            if (jsonResponse == null) {
                new AlertDialog.Builder(activity, R.style.CustomDialogStyle)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.msg_operation_failed_check_network)
                        .setPositiveButton(R.string.action_close, ReceptionistInvitationAdapter::dismissDialog).create().show();
                return;
            }
            boolean success = jsonResponse.get("success").getAsBoolean();
            if (!success) {
                String message = jsonResponse.get("message").getAsString();
                new AlertDialog.Builder(activity, R.style.CustomDialogStyle)
                        .setTitle(R.string.app_name)
                        .setMessage(message)
                        .setPositiveButton(R.string.action_close, ReceptionistInvitationAdapter::dismissAlert).create().show();
            } else {
                Toast.makeText(activity, "Invitation accepted, select account to begin with.", Toast.LENGTH_LONG).show();
                // ReceptionistActivity supplies refreshData here, which reloads both lists.
                if (this.acceptedCallback != null) {
                    this.acceptedCallback.onAccepted();
                }
            }
        }

        public static void dismissAlert(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        public static void dismissDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        /**
         * For example, two pending invitations give one row, for the first document only.
         */
        @Override
        public int getItemCount() {
            //At most one row is shown
            return Math.min(1, invitations.size());
        }

        /**
         * Caches the four views of an invitation row, looked up once when the holder is created.
         */
        public static class InvitationViewHolder extends RecyclerView.ViewHolder {

            public final MaterialLetterIcon icon;
            public final TextView nameView;
            public final Button acceptButton;
            public final ProgressBar progressBar;

            public InvitationViewHolder(View view) {
                super(view);

                icon = view.findViewById(R.id.materialIconDoctor);
                nameView = view.findViewById(R.id.textViewDoctorName);
                acceptButton = view.findViewById(R.id.buttonInvitationAccept);
                progressBar = view.findViewById(R.id.progressBarInvitation);

            }

            /**
             * These static accessors return the holder's fields unchanged.
             */
            public static Button getAcceptButton(InvitationViewHolder invitationViewHolder) {
                return invitationViewHolder.acceptButton;
            }

            public static ProgressBar getProgressBar(InvitationViewHolder invitationViewHolder) {
                return invitationViewHolder.progressBar;
            }

            public static MaterialLetterIcon getIcon(InvitationViewHolder invitationViewHolder) {
                return invitationViewHolder.icon;
            }

            public static TextView getNameView(InvitationViewHolder invitationViewHolder) {
                return invitationViewHolder.nameView;
            }
        }

        /**
         * Called on the UI thread, and only after the server reports success for an accept
         * request.
         */
        public interface InvitationAcceptedCallback {
            void onAccepted();
        }
    }
}
