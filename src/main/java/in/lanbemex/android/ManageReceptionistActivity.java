/*
 * Lists a doctor's receptionist invites from Firestore and lets the doctor invite, cancel or
 * remove receptionists through REST calls. onCreate requires a signed-in Firebase user and an
 * active subscription, then sets up the list and loads it. Each load first installs an empty
 * adapter, queries the invites for the doctor's Firebase uid from the server, and then installs an
 * adapter over the returned documents. Every REST action follows the same path: fetch the user's
 * ID token, run the API call off the main thread, post the JSON reply back to the UI thread, and
 * on success reload the list through a listener. Inviting takes two bottom sheets in turn: one
 * searches by email, and on a match a second, prefilled sheet sends the invite.
 */
package in.lanbemex.android;

import app.base.BaseActivity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.clinic3.Doctor;
import app.data.RealmController;
import app.util.AppUtils;
import app.util.SubscriptionManager;

import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;
import com.google.gson.JsonObject;

import in.lanbemex.android.firebase.FirestoreManager;
import in.lanbemex.android.in_app_billing.InAppBillingActivity2;
import in.lanbemex.android.rest.LanbeMexApiManager;
import com.github.ivbaranov.mli.MaterialLetterIcon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A screen with two gates: it closes early when no user is signed in, and it stops at a dialog
 * when there is no subscription. Only after both checks pass are the list, the progress bar and
 * the invite button wired up.
 */
public class ManageReceptionistActivity extends BaseActivity {
    /**
     * Static so that the nested static adapter and invite sheet can anchor their snackbars on it.
     * It always holds the recycler of the activity instance whose onCreate ran last and got past
     * both gates.
     */
    public static RecyclerView receptionistRecycler;
    /**
     * Shown while the Firestore query runs and hidden again by onReceptionistsLoaded, whatever the
     * outcome.
     */
    public ProgressBar progressBar;

    @Override
    public void onBackNavigation() {
        super.onBackNavigation();
        // Closes the screen after the base class has handled back navigation, so back always
        // leaves this activity.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_receptionist);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FirebaseAuth auth = FirebaseAuth.getInstance();

        // Without a signed-in user, the adapter's token calls would have no user to call them on.
        // The return here keeps the list from ever being set up or queried.
        if (auth.getCurrentUser() == null) {
            Toast.makeText(this, "You are not logged-in.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        boolean subscribeValid = SubscriptionManager.getInstance().isSubscribed();

        // An unsubscribed doctor gets a dialog that cannot be cancelled, and the return skips all
        // list setup. Both of its buttons finish the activity; subscribing then opens the billing
        // screen.
        if (!subscribeValid) {

            new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                    .setCancelable(false)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.text_you_not_subscribed_to_receptionist_features)
                    .setPositiveButton((R.string.text_subscribe_now), this::onSubscribeClicked)
                    .setNegativeButton(R.string.action_close, this::onSubscribeCancelClicked)
                    .create().show();

            return;
        }

        ExtendedFloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(view -> {
            onInviteClicked(view);
        });

        // Both views must be assigned before setupRecyclerView and loadReceptionists, because both
        // dereference them straight away.
        progressBar = findViewById(R.id.progressBarManageReceptionist);
        receptionistRecycler = findViewById(R.id.recyclerViewReceptionist);

        setTitle(getString(R.string.title_manage_receptionist));
        setupRecyclerView();

        loadReceptionists();
    }

    /**
     * Static entry point used by the anonymous sheet listeners in onInviteClicked to reload this
     * activity's list.
     */
    public static void reloadReceptionists(ManageReceptionistActivity manageReceptionistActivity) {
        manageReceptionistActivity.loadReceptionists();
    }

    /**
     * Installs an empty adapter first, so the old rows disappear while the query runs.
     * onInviteClicked also relies on this adapter when it checks for zero items. Source.SERVER
     * skips Firestore's local cache, so the load fails rather than showing cached data when the
     * server can't be reached. Registering the listener with the activity ties it to that
     * activity's lifecycle.
     */
    public final void loadReceptionists() {


        // Removing or cancelling a row calls back here, so the list is fetched again rather than
        // edited in place.
        receptionistRecycler.setAdapter(new ReceptionistAdapter(this, new ArrayList<>(), () -> {
            loadReceptionists();
        }));

        FirestoreManager firestore = FirestoreManager.getInstance();
        Doctor doctor = RealmController.getInstance().getDoctor();
        progressBar.setVisibility(View.VISIBLE);
        firestore.queryInvitesByDoctor(doctor.getFirebaseUId())
                .get(Source.SERVER)
                .addOnCompleteListener(this, this::onReceptionistsLoaded);
    }

    /**
     * Runs on the main thread. A failed task that carries an exception ends in a dialog whose
     * button closes the screen. On success, either the empty-list text is shown or an adapter over
     * the returned documents replaces the empty one.
     */
    private void onReceptionistsLoaded(Task<QuerySnapshot> task) {
        progressBar.setVisibility(View.GONE);
        if (!task.isSuccessful()) {
            Exception e = task.getException();
            if (e != null) {
                System.err.println("Listen failed: " + e);
                new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                        .setTitle(R.string.app_name)
                        .setCancelable(false)
                        .setMessage(R.string.msg_connection_error_firestore)
                        .setPositiveButton(R.string.action_close, this::onConnectionErrorClosed)
                        .create().show();
                progressBar.setVisibility(View.GONE);
                return;
            }
        }

        QuerySnapshot queryDocumentSnapshots = task.getResult();
        List<DocumentSnapshot> receptionistList = queryDocumentSnapshots.getDocuments();

        // With no documents the empty-list text is shown and the empty adapter set earlier stays
        // in place. A later reload that finds items hides that text again.
        if (receptionistList.size() == 0) {
            findViewById(R.id.textview_empty_list).setVisibility(View.VISIBLE);
            return;
        }
        findViewById(R.id.textview_empty_list).setVisibility(View.GONE);

        // Each successful load builds a fresh adapter over the new snapshot list; the adapter's
        // list is never changed after it is created.
        ReceptionistAdapter adapter = new ReceptionistAdapter(this, receptionistList, () -> {
            loadReceptionists();
        });
        receptionistRecycler.setAdapter(adapter);
    }

    /**
     * Closing the connection-error dialog also leaves the screen, because an empty list would
     * otherwise look like "no receptionists".
     */
    private void onConnectionErrorClosed(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow closes the screen; the item is still passed to the base class
        // afterwards.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The multi-device check runs only when the list has no rows, which includes before the first
     * load finishes. For example, with 0 rows and the "multiDeviceSetupCompleted" preference
     * unset, the enable dialog appears and no sheet opens. With 2 rows loaded, the preference is
     * not read at all and the search sheet opens straight away.
     */
    private void onInviteClicked(View view) {
        if (receptionistRecycler.getAdapter() == null || receptionistRecycler.getAdapter().getItemCount() == 0) {
            SharedPreferences sharedPreferences = getApplication().getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
            boolean setupCompleted = sharedPreferences.getBoolean("multiDeviceSetupCompleted", false);
            if (!setupCompleted) {
                new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                        .setTitle(R.string.app_name)
                        .setCancelable(false)
                        .setMessage(R.string.text_firebase_multi_device_not_enabled_doctor)
                        .setPositiveButton(R.string.text_enable_now, this::onEnableMultiDeviceClicked)
                        .setNegativeButton(R.string.action_close, this::onMultiDeviceCancelClicked)
                        .create().show();
                return;
            }
        }

        // The first sheet gets null id, email and name, which puts it in search mode. When a
        // search succeeds, its listener opens a second sheet built from the found receptionist's
        // data, which puts that sheet in send mode.
        ReceptionistInviteSheet inviteSheet = new ReceptionistInviteSheet(null, null, null, new ReceptionistInviteSheet.ReceptionistInviteListener() {
            @Override
            public void onReceptionistInvited(String recpDocId, String recpEmail, String recpDispName) {
                ReceptionistInviteSheet inviteSheet = new ReceptionistInviteSheet(recpDocId, recpEmail, recpDispName, new ReceptionistInviteSheet.ReceptionistInviteListener() {
                    @Override
                    public void onReceptionistInvited(String receptionistId, String receptionistEmail, String receptionistName) {
                        // Once the second sheet has sent its invite, the list is reloaded so the
                        // new "Invited" row appears.
                        reloadReceptionists(ManageReceptionistActivity.this);
                    }

                    @Override
                    public void onDismiss() {
                        reloadReceptionists(ManageReceptionistActivity.this);
                    }
                });
                inviteSheet.show(getSupportFragmentManager(), inviteSheet.getTag());
            }

            @Override
            public void onDismiss() {
                // Closing the search sheet without a match still reloads the list.
                reloadReceptionists(ManageReceptionistActivity.this);
            }
        });
        inviteSheet.show(getSupportFragmentManager(), inviteSheet.getTag());
    }

    private void onMultiDeviceCancelClicked(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        finish();
    }

    /**
     * Finishes this screen before starting the Firebase user screen, so returning from there does
     * not land back on this list.
     */
    private void onEnableMultiDeviceClicked(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        finish();
        Intent intent = new Intent(this, FirebaseUserActivity.class);
        startActivity(intent);
    }

    private void onSubscribeCancelClicked(DialogInterface dialogInterface, int i) {
        finish();
    }

    private void onSubscribeClicked(DialogInterface dialogInterface, int i) {
        finish();
        startActivity(new Intent(this, InAppBillingActivity2.class));
    }

    /**
     * Must run after receptionistRecycler is assigned. setHasFixedSize tells the recycler that
     * item changes don't alter its own size, which lets it skip full relayouts.
     */
    public final void setupRecyclerView() {
        receptionistRecycler.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        receptionistRecycler.setLayoutManager(layoutManager);
    }

    /**
     * Binds Firestore invite snapshots to rows. It keeps the host activity for dialogs, for
     * ID-token listeners and for posting background results back to the UI thread. The removal
     * listener is how a successful remove or cancel triggers a reload.
     */
    public static class ReceptionistAdapter extends RecyclerView.Adapter<ReceptionistAdapter.ReceptionistViewHolder> {
        /**
         * The snapshot list as given by the caller; getItemCount reports its size.
         */
        public final List<DocumentSnapshot> receptionists;
        public final Activity activity;
        public final ReceptionistRemovalListener removalListener;

        public ReceptionistAdapter(Activity activity, List<DocumentSnapshot> receptionists, ReceptionistRemovalListener removalListener) {
            this.receptionists = receptionists;
            this.activity = activity;
            this.removalListener = removalListener;
        }

        @Override
        public ReceptionistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_receptionist, parent, false);
            return new ReceptionistViewHolder(view);
        }


        /**
         * Picks the status from two fields. With no receptionistId it shows "Invited". With an id
         * and isActive true it shows "Active". With an id and isActive false it shows "Waiting for
         * Approval". For example, a document with receptionistId set and no isActive field counts
         * as inactive, reads "Waiting for Approval" and gets the cancel-invite button. Only active
         * rows get the remove button.
         */
        @Override
        public void onBindViewHolder(ReceptionistViewHolder holder, int position) {
            String receptionistDocId;
            String receptionistName;
            String receptionistId;
            String receptionistEmail;
            boolean isActive;
            long createdOn;


                DocumentSnapshot receptionist = receptionists.get(position);
                receptionistDocId = receptionist.getId();
                receptionistName = receptionist.getString("receptionistName");
                // receptionistId stays null when the document has no such field, and that null is
                // what marks a row as only invited.
                receptionistId = AppUtils.firstNonNull(receptionist.getString("receptionistId"), null);
                receptionistEmail = receptionist.getString("receptionistEmail");
                // A row whose document has no email hides the email line instead of showing empty
                // text.
                if (receptionistEmail == null) {
                    holder.emailText.setVisibility(View.GONE);
                } else {
                    holder.emailText.setText(receptionistEmail);
                }

                // Both reads pass a fallback for a missing field: false for isActive and 0 for
                // createdOn.
                isActive = AppUtils.firstNonNull(receptionist.getBoolean("isActive"), false);
                Long created = receptionist.getLong("createdOn");
                createdOn = AppUtils.firstNonNull(created, 0L);

            // The letter icon is drawn from up to two initials of the receptionist's name.
            holder.avatarIcon.setInitials(true);
            holder.avatarIcon.setInitialsNumber(2);
            holder.avatarIcon.setLetterSize(18);
            holder.avatarIcon.setLetter(receptionistName);

            holder.nameText.setText(String.format("%s", receptionistName));
            if (receptionistId == null) {
                holder.statusText.setText("Invited");
            } else {
                if (isActive) {
                    holder.statusText.setText("Active");
                } else {
                    holder.statusText.setText("Waiting for Approval");
                }
            }

            /* Remove Button */
            FirebaseAuth auth = FirebaseAuth.getInstance();
            FirebaseUser user = auth.getCurrentUser();

            // Holders are recycled across positions, so the old click listeners are cleared before
            // the ones for this row are set.
            holder.removeButton.setOnClickListener(null);
            holder.cancelInviteButton.setOnClickListener(null);

            if (isActive) {
                holder.inviteProgress.setVisibility(View.GONE);
                holder.cancelInviteButton.setVisibility(View.GONE);
                holder.removeButton.setVisibility(View.VISIBLE);

                // Removal needs a confirmation dialog first. Only the positive button starts the
                // network work, and it shows the row's progress bar in place of both buttons.
                holder.removeButton.setOnClickListener(v -> {
                    new AlertDialog.Builder(activity, R.style.CustomDialogStyle)
                            .setTitle(R.string.text_remove_receptionist)
                            .setMessage(String.format(Locale.getDefault(), "Are you sure you want to remove %s from your reception staff?", receptionistName))
                            .setPositiveButton(R.string.text_remove_receptionist, (dialog, i) -> {
                                holder.inviteProgress.setVisibility(View.VISIBLE);
                                holder.cancelInviteButton.setVisibility(View.GONE);
                                holder.removeButton.setVisibility(View.GONE);
                                // Passing false lets Firebase reuse a cached ID token unless it
                                // has expired. The listener is tied to the activity's lifecycle.
                                user.getIdToken(false)
                                        .addOnCompleteListener(activity, task -> {
                                            // If the token fetch fails, the remove button comes
                                            // back so the user can try again, and an indefinite
                                            // snackbar reports the error on the list.
                                            if (!task.isSuccessful()) {
                                                holder.inviteProgress.setVisibility(View.GONE);
                                                holder.cancelInviteButton.setVisibility(View.GONE);
                                                holder.removeButton.setVisibility(View.VISIBLE);

                                                Snackbar.make(receptionistRecycler, "Error finding receptionist", Snackbar.LENGTH_INDEFINITE).show();
                                                return;
                                            }

                                            GetTokenResult result = task.getResult();
                                            String firebaseToken = result.getToken();
                                            // The REST call runs on AsyncTask's shared executor,
                                            // off the main thread. The row's name and document id
                                            // are captured now, at bind time.
                                            AsyncTask.execute(() -> removeReceptionistAsync(firebaseToken, receptionistDocId, holder, receptionistName));
                                        });
                            })
                            .setNegativeButton(R.string.action_cancel, null)
                            .create().show();
                });

            } else {
                holder.inviteProgress.setVisibility(View.GONE);
                holder.cancelInviteButton.setVisibility(View.VISIBLE);
                holder.removeButton.setVisibility(View.GONE);
                holder.cancelInviteButton.setOnClickListener(v -> {
                    new AlertDialog.Builder(activity, R.style.CustomDialogStyle)
                            .setTitle(R.string.text_remove_receptionist_invite)
                            .setMessage(String.format(Locale.getDefault(), "Are you sure you want to remove invite to %s?", receptionistName))
                            .setPositiveButton(R.string.text_remove_invite, (dialog, i) -> {
                                holder.inviteProgress.setVisibility(View.VISIBLE);
                                holder.cancelInviteButton.setVisibility(View.GONE);
                                holder.removeButton.setVisibility(View.GONE);
                                // Same token flow as removal, but a failed token fetch restores
                                // the cancel-invite button instead of the remove button.
                                user.getIdToken(false)
                                        .addOnCompleteListener(activity, task -> {
                                            if (!task.isSuccessful()) {
                                                holder.inviteProgress.setVisibility(View.GONE);
                                                holder.cancelInviteButton.setVisibility(View.VISIBLE);
                                                holder.removeButton.setVisibility(View.GONE);

                                                Snackbar.make(receptionistRecycler, "Error finding receptionist", Snackbar.LENGTH_INDEFINITE).show();
                                                return;
                                            }

                                            GetTokenResult result = task.getResult();
                                            String firebaseToken = result.getToken();
                                            AsyncTask.execute(() -> cancelInviteAsync(firebaseToken, receptionistDocId, holder, receptionistName));
                                        });
                            })
                            .setNegativeButton(R.string.action_cancel, null)
                            .create().show();
                });
            }
        }

        /**
         * Runs on a background thread. It only makes the API call and hands the reply to the UI
         * thread, where views may be touched.
         */
        private void cancelInviteAsync(String firebaseToken, String receptionistDocId, ReceptionistViewHolder holder, String receptionistName) {
            JsonObject jsonObject = LanbeMexApiManager.getInstance().cancelReceptionistInvite(firebaseToken, receptionistDocId);
            activity.runOnUiThread(() -> onCancelInviteResponse(holder, jsonObject, receptionistName));

        }

        /**
         * Runs on the UI thread. A null reply only resets the buttons. A reply with success false
         * shows the server's "message" text. Success shows a confirmation and triggers the reload
         * through the removal listener, which replaces the whole adapter.
         */
        private void onCancelInviteResponse(ReceptionistViewHolder holder, JsonObject jsonObject, String receptionistName) {
            holder.inviteProgress.setVisibility(View.GONE);
            holder.cancelInviteButton.setVisibility(View.GONE);
            holder.removeButton.setVisibility(View.VISIBLE);

            if (jsonObject == null) {
                return;
            }

            // The reply is expected to carry a boolean "success" field, and a "message" field
            // whenever success is false.
            if (!jsonObject.get("success").getAsBoolean()) {
                String message = jsonObject.get("message").getAsString();
                new AlertDialog.Builder(activity, R.style.CustomDialogStyle)
                        .setTitle(R.string.app_name)
                        .setMessage(message)
                        .setPositiveButton(R.string.action_close, null)
                        .create().show();
            } else {
                new AlertDialog.Builder(activity, R.style.CustomDialogStyle)
                        .setTitle(R.string.app_name)
                        .setMessage(String.format(Locale.getDefault(), "%s's invite has been removed.", receptionistName))
                        .setPositiveButton(R.string.action_close, null)
                        .create().show();
                if (removalListener != null) {
                    removalListener.onReceptionistRemoved();
                }
            }
        }

        /**
         * Background half of removal: calls the API with the token and the invite's document id,
         * then posts the reply to the UI thread.
         */
        private void removeReceptionistAsync(String firebaseToken, String receptionistDocId, ReceptionistViewHolder holder, String receptionistName) {
            JsonObject jsonObject = LanbeMexApiManager.getInstance().removeReceptionist(firebaseToken, receptionistDocId);
            activity.runOnUiThread(() -> onRemoveResponse(holder, jsonObject, receptionistName));

        }

        /**
         * Same reply handling as onCancelInviteResponse, with removal wording in the confirmation
         * dialog.
         */
        private void onRemoveResponse(ReceptionistViewHolder holder, JsonObject jsonObject, String receptionistName) {
            holder.inviteProgress.setVisibility(View.GONE);
            holder.cancelInviteButton.setVisibility(View.GONE);
            holder.removeButton.setVisibility(View.VISIBLE);

            if (jsonObject == null) {
                return;
            }

            if (!jsonObject.get("success").getAsBoolean()) {
                String message = jsonObject.get("message").getAsString();

                new AlertDialog.Builder(activity, R.style.CustomDialogStyle)
                        .setTitle(R.string.app_name)
                        .setMessage(message)
                        .setPositiveButton(R.string.action_close, null)
                        .create().show();
            } else {
                new AlertDialog.Builder(activity, R.style.CustomDialogStyle)
                        .setTitle(R.string.app_name)
                        .setMessage(String.format(Locale.getDefault(), "%s has been removed from your receptionists.", receptionistName))
                        .setPositiveButton(R.string.action_close, null)
                        .create().show();
                if (removalListener != null) {
                    removalListener.onReceptionistRemoved();
                }
            }
        }

        @Override
        public int getItemCount() {
            return receptionists.size();
        }

        /**
         * Looks up the row's views once, when the holder is created, so binding does no
         * findViewById calls.
         */
        public static class ReceptionistViewHolder extends RecyclerView.ViewHolder {
            public final MaterialLetterIcon avatarIcon;
            public final TextView nameText;
            public final TextView statusText;
            public final TextView emailText;
            public final ProgressBar inviteProgress;
            public final Button cancelInviteButton;
            public final Button removeButton;

            public ReceptionistViewHolder(View itemView) {
                super(itemView);
                avatarIcon = itemView.findViewById(R.id.receptionistLetterIcon);
                nameText = itemView.findViewById(R.id.textview_recp_name);
                statusText = itemView.findViewById(R.id.textview_recp_account_status);
                emailText = itemView.findViewById(R.id.textview_recp_account_email);
                inviteProgress = itemView.findViewById(R.id.progressBarInvite);
                cancelInviteButton = itemView.findViewById(R.id.buttonCancelInvite);
                removeButton = itemView.findViewById(R.id.buttonRemoveReceptionist);
            }
        }

        /**
         * Called after a successful remove or cancel; in this screen it reloads the list.
         */
        public interface ReceptionistRemovalListener {
            void onReceptionistRemoved();
        }
    }

    /**
     * One sheet class with two modes, chosen by receptionistId. When it is null the sheet searches
     * by email; when it is set the sheet sends an invite for that id. The listener hears about a
     * found receptionist and about every dismissal.
     */
    public static class ReceptionistInviteSheet extends BottomSheetDialogFragment {
        public final String receptionistId;
        public final String receptionistEmail;
        public final String receptionistName;
        public final ReceptionistInviteListener inviteListener;

        public ReceptionistInviteSheet(String id, String email, String name, ReceptionistInviteListener listener) {
            this.receptionistId = id;
            this.receptionistEmail = email;
            this.receptionistName = name;
            this.inviteListener = listener;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_receptionist_invitation, container, false);
            View recpNameLayout = view.findViewById(R.id.layoutRecpName);
            EditText editTextRecpName = recpNameLayout.findViewById(R.id.editTextRecpName);
            EditText editTextRecpEmail = view.findViewById(R.id.editTextRecpEmail);
            ProgressBar progressBarReceptionistDialog = view.findViewById(R.id.progressBar);
            if (receptionistId != null) {
                Button sendInvitation = view.findViewById(R.id.button_send_invitation);
                sendInvitation.setVisibility(View.VISIBLE);
                recpNameLayout.setVisibility(View.VISIBLE);
                editTextRecpName.setText(receptionistName);
                editTextRecpEmail.setEnabled(false);
                editTextRecpEmail.setText(receptionistEmail);
                sendInvitation.setText(R.string.action_send_invitation);
                sendInvitation.setOnClickListener(v -> {

                    onSendInviteClicked(progressBarReceptionistDialog, sendInvitation, v);
                });
            } else {
                Button searchReceptionist = view.findViewById(R.id.button_search_receptionist);
                searchReceptionist.setVisibility(View.VISIBLE);
                recpNameLayout.setVisibility(View.GONE);
                editTextRecpEmail.setEnabled(true);
                searchReceptionist.setOnClickListener(v -> onSearchClicked(editTextRecpEmail, progressBarReceptionistDialog, searchReceptionist, editTextRecpName, v));
            }
            return view;
        }

        /**
         * Hides the send button while the progress bar shows, so the invite can't be sent twice
         * while a request is in flight.
         */
        private void onSendInviteClicked(ProgressBar progressBar, Button sendInvitation, View view) {
            progressBar.setVisibility(View.VISIBLE);
            sendInvitation.setVisibility(View.GONE);

            FirebaseAuth auth = FirebaseAuth.getInstance();
            FirebaseUser user = auth.getCurrentUser();

            user.getIdToken(false)
                    .addOnCompleteListener(requireActivity(), task -> onReceptionistFound(progressBar, sendInvitation, task));
        }

        /**
         * Handles the ID-token result for sending. A failed task or a null result restores the
         * send button, and the snackbar is anchored on the activity's static list view.
         */
        private void onReceptionistFound(ProgressBar progressBar, Button sendInvitation, Task<GetTokenResult> task) {
            if (!task.isSuccessful() || task.getResult() == null) {
                progressBar.setVisibility(View.GONE);
                sendInvitation.setVisibility(View.VISIBLE);

                Snackbar.make(receptionistRecycler, "Error finding receptionist", Snackbar.LENGTH_INDEFINITE).show();
                return;
            }

            GetTokenResult result = task.getResult();
            String firebaseToken = result.getToken();
            AsyncTask.execute(() -> sendInviteRequest(firebaseToken, progressBar, sendInvitation));
        }

        /**
         * Runs in the background and invites the id this sheet was built with.
         */
        private void sendInviteRequest(String firebaseToken, ProgressBar progressBar, Button sendInvitation) {
            JsonObject jsonObject = LanbeMexApiManager.getInstance().createReceptionistInvite(firebaseToken, receptionistId);

            // A sheet that was dismissed while the request ran has no activity to show the answer in.
            Activity activity = getActivity();
            if (activity != null)
                activity.runOnUiThread(() -> onInviteResponse(progressBar, sendInvitation, jsonObject));
        }

        /**
         * On success, the sheet is dismissed and the listener's onDismiss reloads the list before
         * the success dialog opens. That dialog's close button dismisses the sheet again. On
         * failure, the server's message is shown and the sheet stays open so the user can retry.
         */
        private void onInviteResponse(ProgressBar progressBar, Button sendInvitation, JsonObject jsonObject) {
            progressBar.setVisibility(View.GONE);
            sendInvitation.setVisibility(View.VISIBLE);

            if (jsonObject == null) {
                return;
            }

            if (jsonObject.get("success").getAsBoolean()) {
                if (inviteListener != null) {
                    dismiss();
                    inviteListener.onDismiss();
                }

                new AlertDialog.Builder(requireActivity(), in.lanbemex.android.R.style.CustomDialogStyle)
                        .setTitle(in.lanbemex.android.R.string.app_name)
                        .setMessage(in.lanbemex.android.R.string.text_receptionist_invitation_successful)
                        .setPositiveButton(in.lanbemex.android.R.string.action_close, this::onCloseClicked)
                        .create().show();
            } else {
                String message = jsonObject.get("message").getAsString();
                // statusCode is read here but not used.
                int code = jsonObject.get("statusCode").getAsInt();

                new AlertDialog.Builder(requireActivity(), in.lanbemex.android.R.style.CustomDialogStyle)
                        .setTitle(in.lanbemex.android.R.string.app_name)
                        .setMessage(message)
                        .setPositiveButton(in.lanbemex.android.R.string.action_close, null)
                        .create().show();
            }
        }

        /**
         * Closing the success dialog dismisses the sheet.
         */
        private void onCloseClicked(DialogInterface dialogInterface, int i) {
            dismiss();
        }

        private void onSearchClicked(EditText editTextRecpEmail, ProgressBar progressBarReceptionistDialog, Button searchReceptionist, EditText editTextRecpName, View v1) {
            String recipientEmailString = editTextRecpEmail.getText().toString().trim();
            if (recipientEmailString.isEmpty()) {
                editTextRecpEmail.setError(getString(R.string.msg_value_required));
                editTextRecpEmail.requestFocus();
                return;
            }

            if (!AppUtils.isValidEmail(recipientEmailString)) {
                editTextRecpEmail.setError(getString(R.string.error_invalid_email));
                editTextRecpEmail.requestFocus();
                return;
            }

            // The search button is hidden while the progress bar shows, so only one search runs at
            // a time.
            progressBarReceptionistDialog.setVisibility(View.VISIBLE);
            searchReceptionist.setVisibility(View.GONE);

            FirebaseAuth auth = FirebaseAuth.getInstance();
            FirebaseUser user = auth.getCurrentUser();

            user.getIdToken(false)
                    .addOnCompleteListener(requireActivity(), task -> onAuthTokenForSearch(recipientEmailString, progressBarReceptionistDialog, searchReceptionist, editTextRecpEmail, editTextRecpName, task));
        }

        /**
         * A failed token fetch restores the search button. The snackbar is anchored on the sheet's
         * name field rather than on the list.
         */
        private void onAuthTokenForSearch(String recipientEmailString, ProgressBar progressBarReceptionistDialog, Button searchReceptionist, EditText editTextRecpEmail, EditText editTextRecpName, Task<GetTokenResult> task) {
            if (!task.isSuccessful() || task.getResult() == null) {
                progressBarReceptionistDialog.setVisibility(View.GONE);
                searchReceptionist.setVisibility(View.VISIBLE);

                Snackbar.make(editTextRecpName, "Error inviting new receptionist", Snackbar.LENGTH_INDEFINITE).show();
                return;
            }

            GetTokenResult result = task.getResult();
            String firebaseToken = result.getToken();
            AsyncTask.execute(() -> searchReceptionistAsync(firebaseToken, recipientEmailString, progressBarReceptionistDialog, searchReceptionist, editTextRecpEmail));
        }

        /**
         * Background half of the search: calls the API with the token and the trimmed email, then
         * posts the reply to the UI thread if the activity still exists.
         */
        private void searchReceptionistAsync(String firebaseToken, String recipientEmailString, ProgressBar progressBarReceptionistDialog, Button searchReceptionist, EditText editTextRecpEmail) {
            JsonObject jsonObject = LanbeMexApiManager.getInstance().searchReceptionistByEmail(firebaseToken, recipientEmailString);
            // A sheet that was dismissed while the request ran has no activity to show the answer in.
            Activity activity = getActivity();
            if (activity != null)
                activity.runOnUiThread(() -> onSearchResponse(progressBarReceptionistDialog, searchReceptionist, jsonObject, editTextRecpEmail));
        }

        /**
         * On success, reads the found receptionist's id, email and name, dismisses this sheet, and
         * passes them on so the caller can open the send sheet. On failure, it shows the server's
         * message with a neutral close button. Statuses other than 504 are also reported to
         * Crashlytics as non-fatal.
         */
        private void onSearchResponse(ProgressBar progressBarReceptionistDialog, Button searchReceptionist, JsonObject jsonObject, EditText editTextRecpEmail) {
            progressBarReceptionistDialog.setVisibility(View.GONE);
            searchReceptionist.setVisibility(View.VISIBLE);

            if (jsonObject == null) {
                return;
            }

            if (jsonObject.get("success").getAsBoolean()) {
                String receptionistDocId = jsonObject.get("receptionistId").getAsString();
                String receptionistEmail = jsonObject.get("receptionistEmail").getAsString();
                String receptionistName = jsonObject.get("receptionistName").getAsString();

                if (inviteListener != null) {
                    dismiss();
                    inviteListener.onReceptionistInvited(receptionistDocId, receptionistEmail, receptionistName);
                }
            } else {
                String message = jsonObject.get("message").getAsString();
                int code = jsonObject.get("statusCode").getAsInt();

                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.CustomDialogStyle)
                        .setTitle(R.string.app_name)
                        .setMessage(message)
                        .setNeutralButton(R.string.action_close, null);

                Doctor doctor = RealmController.getInstance().getDoctor();
                // For statusCode 504, the dialog gains two more buttons. Each one sends the person
                // a message asking them to sign up as a reception account, signed with the
                // doctor's titled display name.
                if (code == 504) {
                    builder.setPositiveButton(R.string.text_via_whatsapp, (d, i) -> {
                        try {
                            // The message is placed into the URL template's text parameter, and
                            // the result is opened with ACTION_VIEW. Any exception is printed
                            // instead of being allowed to crash the dialog.
                            String urlTemple = "https://wa.me/?text=%s";
                            String app_url = String.format(Locale.getDefault(), "Hi, Request you to download %s and signup to the app as a Reception Account so that I can add you to my practice as my staff. Thank you. %s", "https://play.google.com/store/apps/details?id=YOUR_APP_ID", doctor.getTitledDisplayName());
                            String url = String.format(Locale.getDefault(), urlTemple, app_url);
                            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                            sendIntent.setData(Uri.parse(url));
                            startActivity(sendIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });

                    builder.setNegativeButton(R.string.text_via_email, (d, i) -> {
                        try {
                            // The recipient is the email field's text at the moment the button is
                            // tapped. The system chooser lets the user pick the app that sends the
                            // message.
                            Intent intent = new Intent(Intent.ACTION_SEND);

                            intent.setType("vnd.android.cursor.dir/email");
                            String to = editTextRecpEmail.getText().toString();
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                            intent.putExtra(Intent.EXTRA_SUBJECT, "Signup for ClinicDesk app as Reception Staff.");
                            intent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.getDefault(), "Hi, Request you to download %s and signup to the app as a Reception Account so that I can add you to my practice as my staff. Thank you. %s", "https://play.google.com/store/apps/details?id=YOUR_APP_ID", doctor.getTitledDisplayName()));
                            Intent chooser = Intent.createChooser(intent, getString(R.string.text_share_intent));
                            startActivity(chooser);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } else {
                    FirebaseCrashlytics.getInstance().recordException(new Exception(message));
                }
                builder.create().show();
            }
        }

        /**
         * Resizes the sheet's window each time the sheet resumes. The width comes from the
         * bottom_sheet_width dimension, and a value of 0 or below falls back to MATCH_PARENT. For
         * example, a dimension of 0 gives a full-width sheet. The height is always MATCH_PARENT.
         */
        @Override
        public void onResume() {
            super.onResume();

            if (getDialog() != null) {
                Window window = getDialog().getWindow();
                int bottomSheetWidth = requireContext().getResources().getDimensionPixelSize(R.dimen.bottom_sheet_width);
                if (bottomSheetWidth <= 0) {
                    bottomSheetWidth = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                window.setLayout(bottomSheetWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }

        /**
         * Every dismissal reaches the listener, including the programmatic dismiss() calls made
         * after a successful search or invite. In this screen that triggers a reload each time.
         */
        @Override
        public void onDismiss(@NonNull DialogInterface dialog) {
            if (inviteListener != null) {
                inviteListener.onDismiss();
            }
            super.dismissAllowingStateLoss();
        }

        /**
         * onReceptionistInvited is called only from a successful search. onDismiss is called
         * whenever the sheet closes.
         */
        public interface ReceptionistInviteListener {
            void onReceptionistInvited(String receptionistId, String receptionistEmail, String receptionistName);
            void onDismiss();
        }
    }
}
