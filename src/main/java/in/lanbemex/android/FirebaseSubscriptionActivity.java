/*
 * Shows the subscription plans as swipeable pages and lets the signed-in user buy the paid plan
 * through a payment link made by the server. onCreate clears the static map of subscribed plans,
 * then either asks the user to sign in or requests the Firebase ID token. The token is stored in a
 * static field, active subscriptions are fetched on a background thread, and showPlans fills the
 * map before it sets the pager's adapter. The pages read the plan table, the map and the token
 * through static getters, so they rely on that order: no page exists until both are set. Buying
 * runs a second background request and opens the returned link.
 */
package in.lanbemex.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.button.MaterialButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.clinic.ProgressDialogFragment;

import app.clinic2.ReminderTemplates;

import app.data.RealmController;

import in.lanbemex.android.rest.LanbeMexApiManager;

import java.util.HashMap;
import java.util.Map;

import app.base.BaseActivity;

public class FirebaseSubscriptionActivity extends BaseActivity {

    /**
     * Supplies one {@link PlanPageFragment} per entry of the plan list.
     */
    public static class PlanPagerAdapter extends FragmentPagerAdapter {
        /**
         * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the page on screen in the resumed
         * state, while pages beside it stay merely started.
         */
        public PlanPagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            // One page per row of the plan table, so two pages with the table as written.
            return FirebaseSubscriptionActivity.getPlans().length;
        }

        /**
         * Only the page index is passed; the fragment looks up its plan by that index in
         * onCreateView, so every index given here must exist in the plan table.
         */
        @Override
        public Fragment getItem(int position) {
            PlanPageFragment planPageFragment = new PlanPageFragment();
            Bundle args = new Bundle();
            args.putInt("pageIndex", position);
            planPageFragment.setArguments(args);

            return planPageFragment;
        }
    }

    public static class PlanPageFragment extends Fragment {
        public static void dismissConnectionErrorDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        public static void dismissMessageDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        /**
         * Reads "paymentLink" only when Next is pressed and opens it with ACTION_VIEW, leaving the
         * payment itself to whichever app handles that link.
         */
        private void openPaymentLink(JsonObject jsonResponse, DialogInterface dialog, int which) {
            String paymentLink = jsonResponse.get("paymentLink").getAsString();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(paymentLink)));
        }

        public static void dismissCloseDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        /**
         * Runs on the UI thread after the payment link request. The wait dialog is dismissed first
         * in every case. A null answer shows a connection error, an answer with success false
         * shows the server's "message", and only a successful answer reaches the purchase dialog,
         * whose Next opens the link and Close just dismisses. All three dialogs can only be left
         * through their buttons.
         */
        private void showPaymentDialog(ProgressDialogFragment progressDialog, JsonObject jsonResponse) {
            progressDialog.dismiss();

            if (jsonResponse == null) {
                new AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                        .setTitle(R.string.app_name)
                        .setCancelable(false)
                        .setMessage(R.string.msg_connection_error)
                        .setPositiveButton(R.string.action_close, (dialog, which) -> dismissConnectionErrorDialog(dialog, which))
                        .create()
                        .show();
                return;
            } else {
                boolean success = jsonResponse.get("success").getAsBoolean();
                if (!success) {
                    String message = jsonResponse.get("message").getAsString();
                    new AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                            .setTitle(R.string.app_name)
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.action_close, (dialog, which) -> dismissMessageDialog(dialog, which))
                            .create()
                            .show();
                    return;
                }
            }

            new AlertDialog.Builder(getActivity(), R.style.CustomDialogStyle)
                    .setTitle(R.string.text_complete_purchase)
                    .setCancelable(false)
                    .setMessage(R.string.text_unlimited_payments_message)
                    .setPositiveButton(R.string.action_next, (dialog, which) -> openPaymentLink(jsonResponse, dialog, which))
                    .setNegativeButton(R.string.action_close, (dialog, which) -> dismissCloseDialog(dialog, which))
                    .create()
                    .show();
        }

        /**
         * Runs off the main thread because the API call returns its JSON answer synchronously; it
         * asks for a link for ReminderTemplates.lookupKeyTwelve, the id in the plan table's second
         * row, using the token the activity stored.
         */
        private void requestPaymentLink(ProgressDialogFragment progressDialog) {
            LanbeMexApiManager lanbeMexApiManager = LanbeMexApiManager.getInstance();
            JsonObject jsonResponse = lanbeMexApiManager.createSubscriptionPaymentLink(FirebaseSubscriptionActivity.getIdToken(), ReminderTemplates.lookupKeyTwelve);
            // A page that was closed while the request ran has no activity to show the answer in.
            android.app.Activity activity = getActivity();
            if (activity != null)
                activity.runOnUiThread(() -> showPaymentDialog(progressDialog, jsonResponse));
        }

        /**
         * Occurs when the 'Buy Now' button is clicked to buy the 'Unlimited Payments' plan.
         */
        private void onBuyNowClicked(View view) {
            // The wait dialog is shown before the background request starts and is dismissed in
            // showPaymentDialog once an answer arrives, which also blocks a second tap meanwhile.
            ProgressDialogFragment progressDialog = ProgressDialogFragment.createWithMessage(
                    getString(R.string.msg_please_wait));
            progressDialog.show(getFragmentManager());

            AsyncTask.execute(() -> requestPaymentLink(progressDialog));
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            ViewGroup pageView = (ViewGroup) inflater.inflate(R.layout.fragment_subscription_plan_page, container, false);

            // A missing index falls back to 0, which gives the first plan's page; each row is read
            // as id, title and HTML description.
            int index = getArguments().getInt("pageIndex", 0);
            String[] plan = FirebaseSubscriptionActivity.getPlans()[index];
            String planId = plan[0];
            String planName = plan[1];
            String planDetails = plan[2];

            TextView textSubscriptionTitle = pageView.findViewById(R.id.textSubscriptionTitle);
            TextView textSubscriptionDetail = pageView.findViewById(R.id.textSubscriptionDetail);
            Button buttonSubscriptionBuyNow = (MaterialButton) pageView.findViewById(R.id.buttonSubscriptionBuyNow);

            textSubscriptionTitle.setText(planName);
            textSubscriptionDetail.setText(HtmlCompat.fromHtml(planDetails, HtmlCompat.FROM_HTML_MODE_COMPACT));
            textSubscriptionDetail.setMovementMethod(LinkMovementMethod.getInstance());
            textSubscriptionDetail.setLinkTextColor(Color.WHITE);

            // Page 0 is the free plan: its button is always disabled, labelled as the current plan
            // when the subscribed map is empty and hidden when it holds any plan. Page 1 is the
            // paid plan: disabled and labelled current when its id is in the map, otherwise
            // enabled to start a purchase.
            switch (index) {
                case 0: {
                    buttonSubscriptionBuyNow.setEnabled(false);
                    if (FirebaseSubscriptionActivity.getSubscribedPlans().isEmpty()) {
                        buttonSubscriptionBuyNow.setText(R.string.text_current_plan);
                    } else {
                        buttonSubscriptionBuyNow.setVisibility(View.GONE);
                    }
                    break;
                }
                case 1: {
                    if (FirebaseSubscriptionActivity.getSubscribedPlans().get(ReminderTemplates.lookupKeyTwelve) != null) {
                        buttonSubscriptionBuyNow.setEnabled(false);
                        buttonSubscriptionBuyNow.setText(R.string.text_current_plan);
                    } else {
                        buttonSubscriptionBuyNow.setEnabled(true);
                        buttonSubscriptionBuyNow.setOnClickListener(view -> onBuyNowClicked(view));
                    }
                    break;
                }
            }

            return pageView;
        }
    }

    /**
     * Each plan is {planId, title, HTML description}.
     */
    public static final String[][] plans = new String[][]{
            {"", "Free", ""},
            {ReminderTemplates.lookupKeyTwelve, "Unlimited Payments", "1. Unlimited Payment Links for 1 year.<br/><br/>2. How it works? <a href='https://secure.clinicapp.example/support/kb/faq.php?id=62'>Know More</a>"},
    };

    /**
     * Keys are plan ids from the server's active subscription list, each mapped to true; a plan
     * counts as bought when its key is present. Being static, it outlives the activity and is
     * cleared in onCreate before each load.
     */
    public static final Map<String, Boolean> subscribedPlans = new HashMap<>();

    /**
     * Read by the plan pages when they request a payment link; returns the token set in
     * onTokenReceived, or null before it is set.
     */
    public static String getIdToken() {
        return idToken;
    }

    // Firebase ID token of the signed-in user, shared with the plan pages.
    public static String idToken = null;

    public static String[][] getPlans() {
        return plans;
    }

    public static Map getSubscribedPlans() {
        return subscribedPlans;
    }

    /**
     * When the back button is clicked, the current activity is closed.
     */
    private void onBackClicked(View view) {
        this.finish();
    }

    /**
     * Opens the sign-in screen with the "activityForResult" extra set; its answer comes back to
     * onActivityResult under GOOGLE_AUTH_REQUEST_CODE.
     */
    private void openLoginScreen(DialogInterface dialog, int which) {
        Intent authIntent = new Intent(this, GoogleAuthActivity.class);
        authIntent.putExtra("activityForResult", true);
        startActivityForResult(authIntent, GOOGLE_AUTH_REQUEST_CODE);
    }

    /** Matched in onActivityResult, so only the return from the login screen reloads this one. */
    private static final int GOOGLE_AUTH_REQUEST_CODE = 100;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A login that returns signed in starts the screen over, so the token and plans load.
        if (requestCode == GOOGLE_AUTH_REQUEST_CODE && FirebaseAuth.getInstance().getCurrentUser() != null)
            recreate();
    }

    /**
     * Declining to sign in closes the screen, as no token and so no plans can be loaded without a
     * user.
     */
    private void onLoginDialogClosed(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Used when the token request fails; without a token no plans can be fetched, so the screen
     * closes once the dialog is dismissed.
     */
    private void onConnectionErrorClosed(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    private void onConnectionErrorDismissed(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    private void onResponseErrorClosed(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    /**
     * Runs on the UI thread with the active subscription answer. The wait dialog is dismissed
     * first; a null answer or success false shows a dialog whose close ends the screen. Otherwise
     * each entry of "subscriptionList" puts its "planId" into subscribedPlans; a list with one
     * entry whose planId equals lookupKeyTwelve makes page 1 show as the current plan and hides
     * page 0's button. The adapter is set only after the loop, so pages built from it see the full
     * map.
     */
    private void showPlans(ProgressDialogFragment progressDialog, JsonObject responseJson, ViewPager viewPager) {
        progressDialog.dismiss();

        if (responseJson == null) {
            new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                    .setTitle(R.string.app_name)
                    .setCancelable(false)
                    .setMessage(R.string.msg_connection_error)
                    .setPositiveButton(R.string.action_close, (dialog, which) -> onConnectionErrorDismissed(dialog, which))
                    .create()
                    .show();
            return;
        } else {
            boolean success = responseJson.get("success").getAsBoolean();
            if (!success) {
                String message = responseJson.get("message").getAsString();
                new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                        .setTitle(R.string.app_name)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.action_close, (dialog, which) -> onResponseErrorClosed(dialog, which))
                        .create()
                        .show();
                return;
            }
        }

        JsonArray subscriptionList = responseJson.get("subscriptionList").getAsJsonArray();
        for (JsonElement jsonElement : subscriptionList) {
            JsonObject planJson = jsonElement.getAsJsonObject();
            String planId = planJson.get("planId").getAsString();
            subscribedPlans.put(planId, true);
        }

        viewPager.setAdapter(new PlanPagerAdapter(getSupportFragmentManager()));
    }

    /**
     * Runs off the main thread and reads the static idToken, which onTokenReceived sets before
     * starting this work.
     */
    private void fetchActiveSubscriptions(ProgressDialogFragment progressDialog, ViewPager viewPager) {
        // get all active subscriptions.
        LanbeMexApiManager lanbeMexApiManager = LanbeMexApiManager.getInstance();
        JsonObject responseJson = lanbeMexApiManager.getActiveSubscriptions(idToken);

        runOnUiThread(() -> showPlans(progressDialog, responseJson, viewPager));
    }

    /**
     * Completion callback of the token request; a failed task or a null result shows a connection
     * error whose close ends the screen.
     */
    private void onTokenReceived(ProgressDialogFragment progressDialog, ViewPager viewPager, com.google.android.gms.tasks.Task task) {
        if (task.isSuccessful() && task.getResult() != null) {
            GetTokenResult idTokenResult = (GetTokenResult) task.getResult();
            // Stored statically so the plan pages send the same token with their payment link
            // request.
            idToken = idTokenResult.getToken();

            AsyncTask.execute(() -> fetchActiveSubscriptions(progressDialog, viewPager));
        } else {
            new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                    .setTitle(R.string.app_name)
                    .setCancelable(false)
                    .setMessage(R.string.msg_connection_error)
                    .setPositiveButton(R.string.action_close, (dialog, which) -> onConnectionErrorClosed(dialog, which))
                    .create()
                    .show();
        }
    }

    private void onAccessDeniedClosed(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Called by the base class when access is refused; after the base handling, a dialog that back
     * or an outside touch can't cancel is shown, and its close ends the screen.
     */
    @Override
    public void onAccessDenied() {
        super.onAccessDenied();
        new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                .setCancelable(false)
                .setTitle(R.string.app_name)
                .setMessage(R.string.error_access_denied_receptionist)
                .setPositiveButton(R.string.action_close, (dialog, which) -> onAccessDeniedClosed(dialog, which))
                .create()
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firebase_subscription);

        // Only doctors whose stored country is "India", in any letter case, may see plans; others
        // leave before the pager or a token request is set up.
        if (!RealmController.getInstance().getDoctor().getCountry().equalsIgnoreCase("India")) {
            Log.e("FirebaseSubscriptionAct", "onCreate: Online Payment only available in India");
            finish();
            return;
        }

        ImageButton buttonBack = findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(view -> onBackClicked(view));

        // find the ViewPager and set it up
        ViewPager viewPagerFirebasePlan = findViewById(R.id.viewPagerFirebasePlan);

        // getDimension returns pixels as a float, and intValue drops the fraction, so 40.5 becomes
        // 40.
        float pageMargin = getResources().getDimension(R.dimen.margin_large);
        float pagePeekMargin = getResources().getDimension(R.dimen.margin_32dp);
        Integer pageMarginInt = Double.valueOf(pageMargin).intValue();
        Integer pagePeekMarginInt = Double.valueOf(pagePeekMargin).intValue();

        // Side padding with clipToPadding off lets the neighbouring pages show in the padded area
        // beside the current one, with pageMargin as the gap between pages.
        viewPagerFirebasePlan.setClipToPadding(false);
        viewPagerFirebasePlan.setPadding(pagePeekMarginInt, 0, pagePeekMarginInt, 0);
        viewPagerFirebasePlan.setPageMargin(pageMarginInt);

        // Emptied before this load so plans recorded on an earlier visit or for another account no
        // longer count as bought.
        subscribedPlans.clear();

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        // Without a signed-in user no token can be requested; the dialog offers sign-in, and
        // coming back signed in recreates the screen.
        if (currentUser == null) {
            // prompt the user for login.
            new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                    .setTitle(R.string.app_name)
                    .setCancelable(false)
                    .setMessage(R.string.text_login_session_expired)
                    .setPositiveButton(R.string.label_login, (dialog, which) -> openLoginScreen(dialog, which))
                    .setNegativeButton(R.string.action_close, (dialog, which) -> onLoginDialogClosed(dialog, which))
                    .create()
                    .show();
            return;
        }

        ProgressDialogFragment progressDialog = ProgressDialogFragment.createDefault();
        progressDialog.show(getSupportFragmentManager());

        // Passing false returns the cached token unless it has expired; the listener is scoped to
        // this activity, so it is removed when the activity stops.
        currentUser.getIdToken(false)
                .addOnCompleteListener(FirebaseSubscriptionActivity.this, task -> onTokenReceived(progressDialog, viewPagerFirebasePlan, task));
    }
}
