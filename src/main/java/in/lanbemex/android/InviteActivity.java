/*
 * Runs an invite screen for doctor accounts: sharing a link that carries the doctor's Firebase
 * uid, and listing the rewards earned from invites. onCreate blocks non-doctors, and blocks
 * accounts with neither an active subscription nor a uid. It then loads the "INVITE_BY_PURCHASE"
 * reward SKU and stores its day count in the static rewardDays, which the share message reads
 * later. Sharing builds a long link, asks Firebase Dynamic Links for a short one and opens the
 * system share chooser. The history bottom sheet chains three async steps (counter document,
 * purchase restore, reward query) into an adapter whose claim button calls a Cloud Function and
 * then reopens the sheet.
 */
package in.lanbemex.android;


import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseActivity;

import androidx.core.app.ShareCompat;

import com.android.billingclient.api.Purchase;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.data.RealmController;

import app.clinic.ProgressDialogFragment;

import in.lanbemex.android.firebase.FirestoreManager;
import in.lanbemex.android.in_app_billing.InAppBillingActivity2;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;


import app.clinic3.Doctor;


import app.clinic2.ReminderTemplates;

import app.util.AppUtils;
import app.util.SubscriptionManager;

/**
 * Hosts the invite screen. The sharing helpers are static and take an Activity and
 * FragmentManager, so InviteHistorySheet can start a share through its host activity without
 * holding an InviteActivity reference.
 */
public class InviteActivity extends BaseActivity {

    // Reward days shown in the invite message; refreshed from the reward SKU.
    public static long rewardDays = 15L;

    /**
     * Entry point used by InviteHistorySheet; it does nothing beyond delegating to
     * shareInviteLink.
     */
    public static void launchInviteShare(Activity context, FragmentManager fragmentManager) {
        shareInviteLink(context, fragmentManager);
    }

    /**
     * Reads the current doctor from RealmController, then either shows an error dialog or starts
     * the async short-link request. The progress dialog opened here is closed only in
     * shareInviteText, once the link arrives.
     */
    public static void shareInviteLink(Activity context, FragmentManager fragmentManager) {
        final Doctor doctor = RealmController.getInstance().getDoctor();

        final String userId = doctor.getFirebaseUId();

        // Without a uid the link could not name the inviter, so no link is built. Closing this
        // dialog finishes the passed activity, which is the sheet's host when the call comes from
        // InviteHistorySheet.
        if (userId == null || userId.isEmpty()) {
            new com.google.android.material.dialog.MaterialAlertDialogBuilder(context)
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(R.string.oops)
                    .setMessage(R.string.text_contact_support)
                    .setPositiveButton(R.string.action_close, ((dialog, which) -> finishActivity(context, dialog, which)))
                    .create().show();
        } else {
            // The uid is the only caller-specific part of the long link; it fills the invitedBy
            // query value.
            final String link = String.format("https://www.invites.example/invite-zip?invitedBy=%s", userId);

            // These tags supply the title, description and image that link previews show when the
            // short link is pasted elsewhere.
            DynamicLink.SocialMetaTagParameters shareInfo = new DynamicLink.SocialMetaTagParameters.Builder()
                    .setTitle(context.getString(R.string.text_invitation_to_lanbemex_zip))
                    .setDescription(context.getString(R.string.text_invitation_to_lanbemex_zip_detail))
                    .setImageUrl(Uri.parse("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/public%2Fzip-ui-rx.png?alt=media"))
                    .build();

            // Shown before the async request, because creating a short link needs a network round
            // trip.
            final ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstanceWithId(R.string.text_loading, false);
            progressDialogFragment.show(fragmentManager);

            // The link parameters come from the invite URL above and the dynamic link domain. The
            // share text is sent only when addOnSuccessListener delivers a result.
            FirebaseDynamicLinks.getInstance().createDynamicLink().setLink(Uri.parse(link))
                    .setDomainUriPrefix(ReminderTemplates.dynamicLinkUrl())
                    .setAndroidParameters(new DynamicLink.AndroidParameters.Builder("com.example.app")
                            .setMinimumVersion(87).build())
                    .setSocialMetaTagParameters(shareInfo)
                    .buildShortDynamicLink().addOnSuccessListener(result -> shareInviteText(progressDialogFragment, context, result));
        }
    }


    /**
     * Dialog callback with the DialogInterface.OnClickListener shape; it ignores dialog and which
     * and only finishes the given activity.
     */
    public static void finishActivity(Activity context, DialogInterface dialog, int which) {
        context.finish();
    }

    /**
     * Success step of the short-link request. It closes the progress dialog first, then fills the
     * invite template with two arguments in order: rewardDays, then the short link. With
     * rewardDays 15, the template receives 15 and the short URL string, and the result goes to a
     * text/plain share chooser.
     */
    public static void shareInviteText(ProgressDialogFragment progressDialogFragment, Activity context, ShortDynamicLink result) {
        progressDialogFragment.dismiss();
        // The text shared is result.getShortLink(), not the long link built above.
        String link = result.getShortLink().toString();
        new ShareCompat.IntentBuilder(context)
                .setType("text/plain")
                .setText(String.format(Locale.getDefault(), context.getString(R.string.text_invite_link_message),
                        rewardDays, link))
                .startChooser();
    }

    /**
     * When this activity is the root of its task, MainActivity is started before finishing, so
     * closing the screen returns the user to the app instead of emptying the task.
     */
    private void onNavigationClick(View view) {
        if (isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    /**
     * Runs from the non-cancelable access-denied dialog, so closing it is the only way out and it
     * always ends the activity.
     */
    private void onAccessDeniedClose(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Sends the user to FirebaseUserActivity to set up multi-device sign-in, and finishes so this
     * screen is not left behind it.
     */
    private void onEnableMultiDeviceClick(DialogInterface dialog, int which) {
        startActivity(new Intent(this, FirebaseUserActivity.class));
        finish();
    }

    /**
     * Passes this activity and its own fragment manager, so the progress dialog and any error
     * dialog attach here.
     */
    private void onShareButtonClick(View view) {
        shareInviteLink(this, getSupportFragmentManager());
    }

    /**
     * Opens the history sheet, tagged with its simple class name, on this activity's fragment
     * manager.
     */
    private void onRewardCardClick(View view) {
        new InviteHistorySheet().show(getSupportFragmentManager(), InviteHistorySheet.class.getSimpleName());
    }

    /**
     * Success step of the reward SKU fetch. The "quantity" field becomes the reward day count, so
     * this both refreshes the static rewardDays used by later shares and fills the summary text.
     */
    private void showRewardSummary(ContentLoadingProgressBar progressBarReward, TextView textViewRewardSummaryMessage, DocumentSnapshot rewardSKUDoc) {
        progressBarReward.hide();
        // A missing or null "quantity" gives 0. Example: quantity 30 sets rewardDays to 30, and
        // the later share message then says 30.
        rewardDays = AppUtils.firstNonNull(rewardSKUDoc.getLong("quantity"), 0L);
        // The second argument is the text to bold, "30 days" for quantity 30. It only stands out
        // if the localized detail template produces that same substring.
        textViewRewardSummaryMessage.setText(AppUtils.boldMatchingText(String.format(Locale.getDefault(), getString(R.string.text_invite_reward_detail),
                        rewardDays),
                String.format(Locale.getDefault(), "%d days", rewardDays)));
    }

    private void onErrorDialogClose(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Failure step of the SKU fetch. The dialog cannot be cancelled and its close button finishes
     * the activity, so the screen never stays open without reward data.
     */
    private void showConnectionError(ContentLoadingProgressBar progressBarReward, Exception e) {
        progressBarReward.hide();
        e.printStackTrace();
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setCancelable(false)
                .setTitle(R.string.oops)
                .setMessage(R.string.msg_connection_error)
                .setPositiveButton(R.string.action_close, this::onErrorDialogClose)
                .create().show();
    }

    /**
     * Runs the base handling first, then always finishes this activity.
     */
    @Override
    public void onCloseRequested() {
        super.onCloseRequested();
        finish();
    }

    /**
     * Same task-root handling as onNavigationClick, so the back gesture and the toolbar close
     * button leave the user in the same place.
     */
    @Override
    public void onBackPressed() {
        if (isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
        }

        super.onBackPressed();
    }

    /**
     * Order matters: layout and toolbar first, so the close icon works even when a blocking dialog
     * follows; then the two access checks, each of which returns early; then view wiring and the
     * SKU fetch.
     */
    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(R.layout.activity_invite);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_close);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        // Users who are not doctors get a dialog that cannot be cancelled. The return skips all
        // view wiring and the reward fetch.
        if (!AppUtils.isDoctor()) {
            new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                    .setCancelable(false)
                    .setTitle(R.string.oops)
                    .setMessage(R.string.error_access_denied_receptionist)
                    .setPositiveButton(R.string.action_close, this::onAccessDeniedClose)
                    .create().show();
            return;
        }

        // Loaded again here, separately from shareInviteLink, which reads the doctor on its own
        // when sharing.
        final Doctor doctor = RealmController.getInstance().getDoctor();


        // Both conditions must hold to block. A subscribed doctor with an empty uid gets through,
        // and a later share then reaches the contact-support dialog in shareInviteLink.
        if (!SubscriptionManager.getInstance().isEnabled()
                && android.text.TextUtils.isEmpty(doctor.getFirebaseUId())) {
            new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                    .setCancelable(false)
                    .setTitle(R.string.oops)
                    .setMessage(R.string.text_firebase_multi_device_not_enabled_doctor)
                    .setPositiveButton(R.string.text_enable_now, this::onEnableMultiDeviceClick)
                    .create().show();
            return;
        }


        // These views exist only in the full layout, so they are looked up after both early
        // returns have been passed.
        final TextView textViewRewardSummaryMessage = findViewById(R.id.textViewRewardSummaryMessage);
        final View buttonShareInviteLink = findViewById(R.id.buttonShareInviteLinkBottom);
        final View cardViewRewards = findViewById(R.id.cardViewRewards);
        final ContentLoadingProgressBar progressBarReward = findViewById(R.id.progressBarReward);
        final TextView textViewInviteTerms = findViewById(R.id.textViewInviteTerms);

        // This listener and the sheet's share button both lead to shareInviteLink.
        buttonShareInviteLink.setOnClickListener(this::onShareButtonClick);
        cardViewRewards.setOnClickListener(this::onRewardCardClick);
        // LinkMovementMethod makes links inside the terms text respond to taps.
        textViewInviteTerms.setMovementMethod(LinkMovementMethod.getInstance());

        // Kept visible until either showRewardSummary or showConnectionError hides it.
        progressBarReward.show();
        // Only the "INVITE_BY_PURCHASE" SKU is fetched, so the displayed and shared day count is
        // that SKU's quantity.
        FirestoreManager.getInstance().fetchDoctorRewardSku("INVITE_BY_PURCHASE")
                .addOnSuccessListener(rewardSKUDoc -> showRewardSummary(progressBarReward, textViewRewardSummaryMessage, rewardSKUDoc))
                .addOnFailureListener(e -> showConnectionError(progressBarReward, e));
    }

    /**
     * Bottom sheet that shows a reward summary card and a list of reward documents with claim
     * buttons. Each load runs as one task chain from loadRewardHistory, and a successful claim
     * replaces the sheet with a fresh instance so the chain runs again.
     */
    public static class InviteHistorySheet
            extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {

        /**
         * Empty until loadPurchases stores the restored purchases; showHistory passes it to the
         * adapter, so the adapter always sees the list from the same chain.
         */
        public List<Purchase> purchases = new ArrayList<>();

        /**
         * The callable result is cast to HttpsCallableResult, and its getData() value is returned
         * as the map given to onClaimSuccess.
         */
        public static Map extractResultMap(Task task) throws Exception {
            // If the call failed, getResult() throws, so the continueWith task fails and
            // claimReward's failure listener receives the error.
            HttpsCallableResult result = (HttpsCallableResult) task.getResult();
            return (Map) result.getData();
        }

        /**
         * Set as the dialog's show listener. It finds the sheet container inside the
         * BottomSheetDialog and sets the behavior to expanded, so the sheet opens at full height
         * instead of its peek height.
         */
        public static void expandBottomSheet(DialogInterface dialog) {
            View bottomSheet = ((com.google.android.material.bottomsheet.BottomSheetDialog) dialog)
                    .findViewById(R.id.design_bottom_sheet);

            // If the container is not found, the sheet keeps its default state and nothing else
            // happens.
            if (bottomSheet == null) {
                return;
            }

            BottomSheetBehavior.from(bottomSheet)
                    .setState(BottomSheetBehavior.STATE_EXPANDED);
        }

        /**
         * Uses the overridden dismiss, so closing works even after state has been saved.
         */
        private void onBackClick(View view) {
            dismiss();
        }

        /**
         * Opens FirebaseUserActivity on top and leaves the sheet open, showing no history, since
         * onViewCreated returned before loading it.
         */
        private void onMultiDeviceDisabled(DialogInterface dialog, int which) {
            startActivity(new Intent(getActivity(), FirebaseUserActivity.class));
        }

        /**
         * Reuses the activity's static sharing flow with the host activity. An error dialog raised
         * there finishes the host activity when closed, not just this sheet.
         */
        private void onShareClick(View view) {
            InviteActivity.launchInviteShare(getActivity(), getActivity().getSupportFragmentManager());
        }

        /**
         * Final success step of the chain. It builds a new adapter on every load, pairing the
         * restored purchases with the reward documents, and passes claimReward as the claim
         * listener.
         */
        private void showHistory(ContentLoadingProgressBar progressBarReward,
                                 RecyclerView recyclerViewRewardHistory,
                                 QuerySnapshot result) {
            progressBarReward.hide();

            RewardHistoryAdapter rewardHistoryAdapter = new RewardHistoryAdapter(purchases, result.getDocuments(), this::claimReward);
            recyclerViewRewardHistory.setAdapter(rewardHistoryAdapter);
        }

        private void onErrorOk(DialogInterface dialog, int which) {
            dismiss();
        }

        /**
         * Failure step of the chain. It runs when a step ends with an exception; it cannot be
         * cancelled, and closing it dismisses the whole sheet.
         */
        private void showLoadError(ContentLoadingProgressBar progressBarReward,
                                   View view, Exception e) {
            progressBarReward.hide();
            e.printStackTrace();
            new com.google.android.material.dialog.MaterialAlertDialogBuilder(view.getContext())
                    .setCancelable(false)
                    .setTitle(R.string.oops)
                    .setMessage(R.string.msg_operation_failed_check_network)
                    .setNegativeButton(R.string.action_close, this::onErrorOk)
                    .create().show();
        }

        /**
         * First continuation step. It fills the summary card from the counter document, then
         * returns the purchase-restore task that loadPurchases receives. Example: subscriptionDays
         * 45 and totalRewards 3 show "45" and "You have received 3 rewards. Invite more people to
         * earn more."
         */
        private Task updateRewardSummary(View view,
                                           TextView textViewRewardSummaryDays,
                                           TextView textViewRewardSummaryTitle,
                                           TextView textViewRewardSummaryMessage,
                                           View viewBottomSheet,
                                           Task task) throws Exception {
            // When isRemoving() is true, the chain ends here with Tasks.forCanceled() and no views
            // are touched.
            if (isRemoving())
                return Tasks.forCanceled();

            // On failure the user sees a network message and the chain continues with Tasks.forCanceled() in
            // place of the restore task.
            if (!task.isSuccessful()) {
                new com.google.android.material.dialog.MaterialAlertDialogBuilder(view.getContext())
                        .setTitle(R.string.oops)
                        .setMessage(R.string.msg_operation_failed_check_network)
                        .setNegativeButton(R.string.action_close, null)
                        .create().show();
                return Tasks.forCanceled();
            }

            // The task result is taken to be an DocumentSnapshot document; exists() decides between
            // the earned summary and the invite prompt.
            DocumentSnapshot txnCounter = (DocumentSnapshot) task.getResult();

            if (txnCounter.exists()) {
                // The value displayed as the day count is the "subscriptionDays" field; a missing
                // field gives 0.
                Long expanseMillis = AppUtils.firstNonNull(txnCounter.getLong("subscriptionDays"), 0L);
                Long totalRewards = AppUtils.firstNonNull(txnCounter.getLong("totalRewards"), 0L);
                textViewRewardSummaryDays.setText(String.format(Locale.getDefault(), "%d", expanseMillis));
                textViewRewardSummaryTitle.setText(R.string.text_days_earned);
                textViewRewardSummaryMessage.setText(String.format(Locale.getDefault(),
                        "You have received %d rewards. Invite more people to earn more.", totalRewards));
            } else {
                // With no counter document, the card shows 0 and the invite-to-earn prompt instead
                // of the earned figures.
                textViewRewardSummaryDays.setText(String.format(Locale.getDefault(), "%d", 0));
                textViewRewardSummaryTitle.setText(R.string.text_invite_to_earn);
                textViewRewardSummaryMessage.setText(R.string.text_invite_to_earn_detail);
            }

            // The application context is taken from the sheet's view so the restore call does not
            // hold the sheet's own context.
            return AppUtils.restorePremiumPurchases(viewBottomSheet.getContext().getApplicationContext(), false);
        }


        /**
         * Second continuation step. It stores the restored purchases, then returns the reward
         * query whose result the success listener hands to showHistory.
         */
        private Task loadPurchases(View view, Doctor doctor, Task restorePurchaseTask) throws Exception {
            // Same isRemoving() guard as in updateRewardSummary, checked again because this step
            // runs later in the chain.
            if (isRemoving())
                return Tasks.forCanceled();

            // A failed restore shows the same network message as updateRewardSummary and ends the
            // chain with a cancelled task.
            if (!restorePurchaseTask.isSuccessful()) {
                new com.google.android.material.dialog.MaterialAlertDialogBuilder(view.getContext())
                        .setTitle(R.string.oops)
                        .setMessage(R.string.msg_operation_failed_check_network)
                        .setNegativeButton(R.string.action_close, null)
                        .create().show();
                return Tasks.forCanceled();
            }

            // The restore result is cast unchecked to a list; this must happen before the query
            // returns, because showHistory reads the field when the query completes.
            purchases = (List) restorePurchaseTask.getResult();
            // The result of this query is what showHistory receives as a QuerySnapshot.
            return FirestoreManager.getInstance().doctorRewardQuery(doctor.getFirebaseUId());
        }

        /**
         * Claim success. It closes the progress dialog and this sheet, then shows a new sheet on
         * the host's fragment manager, so the summary, purchases and list are all loaded again
         * with the claim applied.
         */
        private void onClaimSuccess(ProgressDialogFragment progressDialogFragment, Map map) {
            progressDialogFragment.dismiss();
            dismiss();
            new InviteHistorySheet().show(getActivity().getSupportFragmentManager(), InviteHistorySheet.class.getSimpleName());
        }

        /**
         * Button action for the subscription error; it opens the in-app billing screen and leaves
         * the sheet open.
         */
        private void openPlans(DialogInterface dialog, int which) {
            startActivity(new Intent(getActivity(), InAppBillingActivity2.class));
        }

        /**
         * Claim failure. The dialog body is the exception message as returned, and a "view plans"
         * button is added when that message mentions a missing subscription.
         */
        private void onClaimError(ProgressDialogFragment progressDialogFragment, Exception e) {
            progressDialogFragment.dismiss();
            e.printStackTrace();

            final com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(getActivity())
                    .setTitle(R.string.oops)
                    .setMessage(e.getMessage())
                    .setNegativeButton(R.string.action_close, null);

            // Guards the contains check: a null message becomes "", which matches nothing, so only
            // the close button is shown.
            String errorMessage = AppUtils.firstNonNull(e.getMessage(), "");

            if (errorMessage.contains("No active subscription found")) {
                builder.setPositiveButton(R.string.text_view_plans, this::openPlans);
            }

            builder.create().show();
        }

        /**
         * Called through OnClaimListener when a row's claim button is tapped. The progress dialog
         * goes on the host activity's fragment manager and closes in whichever of onClaimSuccess
         * or onClaimError runs.
         */
        private void claimReward(DocumentSnapshot reward) {
            final ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstanceWithId(R.string.msg_please_wait_working, false);
            progressDialogFragment.show(getActivity().getSupportFragmentManager());
            callClaimFunction(reward)
                    .addOnSuccessListener(rewardMap -> onClaimSuccess(progressDialogFragment, rewardMap))
                    .addOnFailureListener(e -> onClaimError(progressDialogFragment, e));
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_invite_history, container, false);
        }

        /**
         * Calls the "doctorRewards-claimReward" callable in the asia-south1 region with a
         * one-entry map, then maps the response data to a Map through extractResultMap.
         */
        public final Task<Map<String, Object>> callClaimFunction(DocumentSnapshot reward) {
            // Create the arguments to the callable function.
            Map<String, Object> data = new HashMap<>();
            // The server identifies the reward only by reward.getId().
            data.put("rewardId", reward.getId());

            return FirebaseFunctions.getInstance("asia-south1")
                    .getHttpsCallable("doctorRewards-claimReward")
                    .call(data)
                    .continueWith(InviteHistorySheet::extractResultMap);
        }

        /**
         * Runs each time the sheet starts, so the window size is applied again after returning
         * from the background. getDialog() is null when the fragment is not shown as a dialog, and
         * the sizing is skipped then.
         */
        @Override
        public void onStart() {
            super.onStart();

            if (getDialog() != null) {
                Resources resources = getResources();
                int dialogWidth = resources.getDimensionPixelSize(R.dimen.bottom_sheet_width);

                // Use the configured sheet width, or fill the screen when none is set.
                getDialog().getWindow().setLayout(
                        dialogWidth > 0 ? dialogWidth : WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT
                );
            }
        }

        /**
         * DialogFragment shows its dialog in onStart, which comes after this method, so the show
         * listener set here is in place before the sheet first appears.
         */
        @Override
        public void onViewCreated(View paramView, Bundle paramBundle) {
            super.onViewCreated(paramView, paramBundle);
            getDialog().setOnShowListener(InviteHistorySheet::expandBottomSheet);

            final Toolbar toolbar = paramView.findViewById(R.id.toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_action_close);
            toolbar.setNavigationOnClickListener(this::onBackClick);

            Doctor doctor = RealmController.getInstance().getDoctor();
            // Only a null uid is rejected here, whereas shareInviteLink also rejects an empty one.
            // Returning skips wiring the share button and loading history.
            if (doctor.getFirebaseUId() == null) {
                new com.google.android.material.dialog.MaterialAlertDialogBuilder(paramView.getContext())
                        .setTitle(R.string.oops)
                        .setMessage(R.string.text_firebase_multi_device_not_enabled_doctor)
                        .setPositiveButton(R.string.action_ok, this::onMultiDeviceDisabled)
                        .create().show();
                return;
            }

            paramView.findViewById(R.id.buttonShareInviteLink).setOnClickListener(this::onShareClick);

            loadRewardHistory(doctor, paramView);
        }

        /**
         * Looks up every view the chain needs, starts the counter query, and runs the steps in
         * order. Each step returns a cancelled task to stop the chain without an error, and a
         * cancelled final task reaches neither listener.
         */
        public final void loadRewardHistory(Doctor doctor, View view) {
            final ContentLoadingProgressBar progressBarReward = view.findViewById(R.id.progressBarReward);
            final View cardViewRewardSummary = view.findViewById(R.id.cardViewRewardSummary);
            final TextView textViewRewardSummaryDays = cardViewRewardSummary.findViewById(R.id.textViewRewardSummaryDays);
            final TextView textViewRewardSummaryTitle = cardViewRewardSummary.findViewById(R.id.textViewRewardSummaryTitle);
            final TextView textViewRewardSummaryMessage = cardViewRewardSummary.findViewById(R.id.textViewRewardSummaryMessage);
            final RecyclerView recyclerViewRewardHistory = view.findViewById(R.id.recyclerViewRewardHistory);

            // The counter query starts here; the steps below only attach to it.
            Task rewardTx = FirestoreManager.getInstance().doctorTxnCounterQuery(doctor.getFirebaseUId());

            progressBarReward.show();
            // Summary first, then the purchases, then the reward list.
            rewardTx
                    .continueWithTask(txnCounterTask -> updateRewardSummary(cardViewRewardSummary, textViewRewardSummaryDays, textViewRewardSummaryTitle, textViewRewardSummaryMessage, view, txnCounterTask))
                    .continueWithTask(purchaseTask -> loadPurchases(cardViewRewardSummary, doctor, purchaseTask))
                    .addOnSuccessListener(result -> showHistory(progressBarReward, recyclerViewRewardHistory, (QuerySnapshot) result))
                    .addOnFailureListener(e -> showLoadError(progressBarReward, cardViewRewardSummary, e));
        }

        /**
         * dismissAllowingStateLoss avoids the IllegalStateException that a normal dismiss throws
         * after the host's state has been saved, which can happen when async callbacks such as
         * onClaimSuccess call this.
         */
        @Override
        public void dismiss() {
            dismissAllowingStateLoss();
        }

        /**
         * Binds one row per reward document. latestPurchase, picked once in the constructor,
         * decides whether uncompleted rows show the trial notice card.
         */
        public static class RewardHistoryAdapter
                extends RecyclerView.Adapter<RewardHistoryAdapter.RewardViewHolder> {

            /**
             * Receives claim taps; the sheet supplies claimReward.
             */
            public final OnClaimListener listener;
            /**
             * Kept as the list the query returned; positions index straight into it.
             */
            public final List<DocumentSnapshot> rewards;
            /**
             * The most recent restored purchase, or null when there were none.
             */
            public Purchase latestPurchase;

            public RewardHistoryAdapter(List<Purchase> purchases, List<DocumentSnapshot> rewardDocs, OnClaimListener listener) {
                this.listener = listener;
                rewards = rewardDocs;

                // Keeps the purchase with the largest purchase time. The first purchase seeds the choice, so
                // an empty list leaves latestPurchase null.
                for (Purchase purchase : purchases
                ) {
                    // Example: purchase times 100, 300, 200. The first seeds 100, 300 replaces it,
                    // and 200 does not, so the newest wins; on equal times the earlier entry
                    // stays.
                    if (latestPurchase == null)
                        latestPurchase = purchase;
                    if (latestPurchase.getPurchaseTime() < purchase.getPurchaseTime())
                        latestPurchase = purchase;
                }
            }

            /**
             * The view argument is ignored; only the reward document goes to the listener.
             */
            private void onItemClick(DocumentSnapshot item, View view) {
                listener.onClaim(item);
            }

            /**
             * Reads each field with a default (false for isCompleted, 0 for the timestamps) and
             * copies lists and maps into new collections, so bindRewardDetails never sees a null
             * collection. The claim listener is set on every bind, replacing the one from the
             * holder's previous row.
             */
            @Override
            public void onBindViewHolder(final RewardViewHolder viewHolder, final int position) {
                DocumentSnapshot reward = rewards.get(position);


                String rewardSKU = reward.getString("rewardSKU");
                String rewardTitle = reward.getString("rewardTitle");
                String rewardMessage = reward.getString("rewardMessage");
                boolean isCompleted = AppUtils.firstNonNull(reward.getBoolean("isCompleted"), false);

                long expireOn = AppUtils.firstNonNull(reward.getLong("expireOn"), 0L);
                long createdOn = AppUtils.firstNonNull(reward.getLong("createdOn"), 0L);
                long updatedOn = AppUtils.firstNonNull(reward.getLong("updatedOn"), 0L);

                final List<String> responses = new ArrayList<>();
                // Covers both cases: a missing field skips the copy, and a field that is present
                // but null becomes an empty list through firstNonNull.
                if (reward.contains("responses")) {
                    List<String> nullSafeRewardResponses = (List<String>) AppUtils.firstNonNull(reward.get("responses"), new ArrayList<>());
                    responses.addAll(nullSafeRewardResponses);
                }

                final Map<String, Object> rewardSKUData = new HashMap<>();
                if (reward.contains("rewardSKUData")) {
                    Map<String, Object> nullSafeSKUData = (Map<String, Object>) AppUtils.firstNonNull(reward.get("rewardSKUData"), new HashMap<>());
                    rewardSKUData.putAll(nullSafeSKUData);
                }

                final Map<String, Object> data = new HashMap<>();
                if (reward.contains("data")) {
                    Map<String, Object> nullSafeData = (Map<String, Object>) AppUtils.firstNonNull(reward.get("data"), new HashMap<>());
                    data.putAll(nullSafeData);
                }

                // Only plain values go to bindRewardDetails; the document itself is used only by
                // the claim listener below.
                bindRewardDetails(viewHolder, rewardSKU,
                        rewardSKUData,
                        data,
                        rewardTitle,
                        rewardMessage,
                        responses,
                        isCompleted,
                        expireOn,
                        createdOn,
                        updatedOn);

                RewardViewHolder.getClaimButton(viewHolder).setOnClickListener(view -> onItemClick(reward, view));
            }

            @Override
            public RewardViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {

                // Rows are inflated with attachToRoot false, because RecyclerView attaches them
                // itself.
                View v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_invite_reward_history, viewGroup, false);

                return new RewardViewHolder(v);
            }

            /**
             * Sets every view's state on each bind, because holders are recycled and would
             * otherwise keep text, color or visibility from an earlier row. Order: title, trial
             * notice, created date, status by completion or expiry, then an appended email line.
             */
            public final void bindRewardDetails(RewardViewHolder viewHolder,
                                                String rewardSKU,
                                                Map<String, Object> rewardSKUData,
                                                Map<String, Object> data,
                                                String title,
                                                String message,
                                                List<String> responses,
                                                boolean isCompleted,
                                                long expireOnMillis,
                                                long createdOnMillis,
                                                long updatedOnMillis) {
                RewardViewHolder.getTitleView(viewHolder).setText(title);

                // The notice appears only for an uncompleted reward when a latest purchase exists
                // and is not in the PURCHASED state. With no purchases, latestPurchase is null and
                // the card stays hidden.
                if (!isCompleted
                        && latestPurchase != null
                        && latestPurchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    RewardViewHolder.getDetailCard(viewHolder).setVisibility(View.VISIBLE);
                    if (rewardSKU.equalsIgnoreCase("INVITE_TO_REGISTER"))
                        RewardViewHolder.getDetailView(viewHolder).setText(R.string.Trial_cannot_create_reward);
                    else if (rewardSKU.equalsIgnoreCase("INVITE_BY_REGISTER"))
                        RewardViewHolder.getDetailView(viewHolder).setText(R.string.trial_cannot_claim_reward);
                    else
                        RewardViewHolder.getDetailCard(viewHolder).setVisibility(View.GONE);
                } else {
                    RewardViewHolder.getDetailCard(viewHolder).setVisibility(View.GONE);
                }

                // Timestamps are epoch milliseconds; a missing field (0) shows as the epoch date.
                Date createdOn = new Date(createdOnMillis);
                Date expiringOn = new Date(expireOnMillis);

                RewardViewHolder.getCreatedView(viewHolder)
                        .setText(String.format(Locale.getDefault(), "Created: %s", AppUtils.formatDate(createdOn, "dd-MMM-yyyy")));


                // Cleared first, because later steps may append to this text and must not build on
                // a recycled row's status.
                RewardViewHolder.getStatusView(viewHolder).setText("");

                // Completed rows get a green tick and no claim button. The status and date come
                // from the last entry in responses, if any.
                if (isCompleted) {
                    RewardViewHolder.getIconView(viewHolder).setImageResource(R.drawable.ic_tick_done_all);
                    RewardViewHolder.getClaimButton(viewHolder).setVisibility(View.GONE);
                    RewardViewHolder.getIconView(viewHolder).setColorFilter(
                            androidx.core.content.ContextCompat.getColor(RewardViewHolder.getIconView(viewHolder).getContext(), R.color.green_700),
                            PorterDuff.Mode.MULTIPLY);

                    // Only the newest response is read. For a list of two JSON strings, the second
                    // one decides the status shown.
                    if (responses.size() > 0) {
                        final String lastResponse = responses.get(responses.size() - 1);

                        // Invalid JSON or a missing expiry key throws here; it is caught and
                        // logged, and the status stays empty.
                        try {
                            final JsonObject response = JsonParser.parseString(lastResponse).getAsJsonObject();

                            long oldExpiryTimeMillis = response.get("oldExpiryTimeMillis").getAsLong();
                            long newExpiryTimeMillis = response.get("newExpiryTimeMillis").getAsLong();

                            Date oldExpiryTimeDate = new Date(oldExpiryTimeMillis);
                            Date newExpiryTimeDate = new Date(newExpiryTimeMillis);

                            String oldExpiryTime = AppUtils.formatDate(oldExpiryTimeDate, "dd-MMM-yyyy");
                            String newExpiryTime = AppUtils.formatDate(newExpiryTimeDate, "dd-MMM-yyyy");

                            RewardViewHolder.getStatusView(viewHolder).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_tick, 0, 0, 0);
                            RewardViewHolder.getStatusView(viewHolder).setTextColor(androidx.core.content.ContextCompat.getColor(RewardViewHolder.getStatusView(viewHolder).getContext(), R.color.colorAccent));

                            // Both times must be positive to show the date range. For example, an
                            // old time of 0 shows only the claimed label and hides the date view.
                            if (oldExpiryTimeMillis > 0 && newExpiryTimeMillis > 0) {
                                RewardViewHolder.getStatusView(viewHolder).setText(R.string.text_reward_claimed);
                                RewardViewHolder.getDateView(viewHolder).setVisibility(View.VISIBLE);
                                RewardViewHolder.getDateView(viewHolder).setText(String.format(Locale.getDefault(),
                                        "Your Subscription Extended\nFrom: %s\nTo:%s", oldExpiryTime, newExpiryTime));
                            } else {
                                RewardViewHolder.getStatusView(viewHolder).setText(R.string.text_reward_claimed);
                                RewardViewHolder.getDateView(viewHolder).setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Rows not yet completed get an orange wait icon, no date line, and a status
                    // that depends only on the current time compared with expireOn.
                    RewardViewHolder.getIconView(viewHolder).setImageResource(R.drawable.ic_wait);
                    RewardViewHolder.getIconView(viewHolder).setColorFilter(
                            androidx.core.content.ContextCompat.getColor(RewardViewHolder.getIconView(viewHolder).getContext(), R.color.orange_800),
                            PorterDuff.Mode.MULTIPLY);

                    RewardViewHolder.getDateView(viewHolder).setVisibility(View.GONE);
                    String expiryString = AppUtils.formatDate(expiringOn, "dd-MMM-yyyy");

                    // A missing expireOn (0) is always in the past, so such a row shows as expired
                    // with no claim button.
                    if (System.currentTimeMillis() > expireOnMillis) {
                        RewardViewHolder.getClaimButton(viewHolder).setVisibility(View.GONE);
                        RewardViewHolder.getStatusView(viewHolder).setText(String.format(Locale.getDefault(), "Reward expired on %s", expiryString));
                        RewardViewHolder.getStatusView(viewHolder).setTextColor(androidx.core.content.ContextCompat.getColor(RewardViewHolder.getStatusView(viewHolder).getContext(), R.color.colorPrimaryDark));
                    } else {
                        RewardViewHolder.getClaimButton(viewHolder).setVisibility(View.VISIBLE);
                        RewardViewHolder.getStatusView(viewHolder).setText(String.format(Locale.getDefault(), "Reward will expire after %s", expiryString));
                        RewardViewHolder.getStatusView(viewHolder).setTextColor(androidx.core.content.ContextCompat.getColor(RewardViewHolder.getStatusView(viewHolder).getContext(), R.color.orange_800));
                    }
                }

                // INVITE_TO_* rows append the inviter's email under a "Gifted By:" label, and
                // INVITE_BY_* rows append the invitee's email. trim() removes the leading newline
                // when the status was empty; "" plus email E gives "Gifted By: E".
                if (rewardSKU.equalsIgnoreCase("INVITE_TO_REGISTER")
                        || rewardSKU.equalsIgnoreCase("INVITE_TO_PURCHASE")
                        || rewardSKU.equalsIgnoreCase("INVITE_TO_PURCHASE_TRIAL")) {
                    Map<String, Object> invitedBy = new HashMap<>();
                    if (data.containsKey("invitedBy")) {
                        invitedBy.putAll((Map<String, Object>) AppUtils.firstNonNull(data.get("invitedBy"), new HashMap<>()));
                    }

                    if (invitedBy.containsKey("emailAddress")) {
                        String email_address = (String) invitedBy.get("emailAddress");
                        RewardViewHolder.getStatusView(viewHolder).setText(String.format(Locale.getDefault(), "%s\nGifted By: %s"
                                , RewardViewHolder.getStatusView(viewHolder).getText()
                                , email_address).trim());
                    }
                } else if (rewardSKU.equalsIgnoreCase("INVITE_BY_REGISTER")
                        || rewardSKU.equalsIgnoreCase("INVITE_BY_PURCHASE")) {
                    Map<String, Object> invitedTo = new HashMap<>();
                    if (data.containsKey("invitedTo")) {
                        invitedTo.putAll((Map<String, Object>) AppUtils.firstNonNull(data.get("invitedTo"), new HashMap<>()));
                    }
                    if (invitedTo.containsKey("emailAddress")) {
                        String email_address = (String) invitedTo.get("emailAddress");
                        RewardViewHolder.getStatusView(viewHolder).setText(String.format(Locale.getDefault(), "%s\n%s"
                                , RewardViewHolder.getStatusView(viewHolder).getText()
                                , email_address).trim());
                    }
                }
            }

            /**
             * One row per reward document, whatever the purchase list holds.
             */
            @Override
            public int getItemCount() {
                return rewards.size();
            }

            /**
             * Single-method callback that hands the tapped row's document back to the owner of the
             * adapter.
             */
            public interface OnClaimListener {
                void onClaim(DocumentSnapshot item);
            }

            /**
             * Looks up each row's views once when the row is inflated; the detail text is searched
             * within the detail card rather than the whole row.
             */
            public static class RewardViewHolder extends RecyclerView.ViewHolder {
                public final TextView titleView;
                public final View detailCard;
                public final TextView detailView;
                public final TextView statusView;
                public final TextView dateView;
                public final TextView createdView;
                public final ImageView iconView;
                public final Button claimButton;

                public RewardViewHolder(View view) {
                    super(view);

                    titleView = view.findViewById(R.id.textViewInviteTitle);
                    detailCard = view.findViewById(R.id.cardViewInviteDetail);
                    detailView = detailCard.findViewById(R.id.textViewInviteDetail);
                    statusView = view.findViewById(R.id.textViewRewardStatus);
                    dateView = view.findViewById(R.id.textViewRewardDate);
                    createdView = view.findViewById(R.id.textViewRewardCreatedOn);
                    iconView = view.findViewById(R.id.imageViewStatus);
                    claimButton = view.findViewById(R.id.buttonRewardClaimNow);
                }

                /**
                 * Static accessors that the adapter uses for each view of a holder; each returns
                 * its field with no other work.
                 */
                public static Button getClaimButton(RewardViewHolder rewardViewHolder) {
                    return rewardViewHolder.claimButton;
                }

                 public static TextView getTitleView(RewardViewHolder rewardViewHolder) {
                    return rewardViewHolder.titleView;
                }

                 public static View getDetailCard(RewardViewHolder rewardViewHolder) {
                    return rewardViewHolder.detailCard;
                }

                 public static TextView getDetailView(RewardViewHolder rewardViewHolder) {
                    return rewardViewHolder.detailView;
                }

                 public static TextView getCreatedView(RewardViewHolder rewardViewHolder) {
                    return rewardViewHolder.createdView;
                }

                 public static TextView getStatusView(RewardViewHolder rewardViewHolder) {
                    return rewardViewHolder.statusView;
                }

                 public static ImageView getIconView(RewardViewHolder rewardViewHolder) {
                    return rewardViewHolder.iconView;
                }

                 public static TextView getDateView(RewardViewHolder rewardViewHolder) {
                    return rewardViewHolder.dateView;
                }
            }
        }
    }
}
