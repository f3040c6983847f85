/*
 * Shows the purchase screen for the Forever products and for the monthly and yearly DO, DPR and RA
 * subscriptions, and launches Google Play billing flows from its buttons. onCreate finds the
 * views, shows a progress dialog and passes the price views to a BillingListener through
 * BillingManager.initialize. That listener fills in prices and owned-plan labels, handles purchase
 * results and closes the dialog. Button labels act as purchase state: onClick refuses a purchase
 * whose button already reads paid or subscribed. A Firestore query may enable a discounted Forever
 * offer; it sets discountDays and validityDate, which BillingListener and the discounted purchase
 * path read.
 */
package in.lanbemex.android.in_app_billing;

import static app.clinic2.ReminderTemplates.PRODUCT_KEY_FIRST;
import static app.clinic2.ReminderTemplates.PRODUCT_KEY_FOURTH;
import static app.clinic2.ReminderTemplates.PRODUCT_KEY_LEDGER;
import static app.clinic2.ReminderTemplates.PRODUCT_KEY_LOOKUPKEY_EIGHT;
import static app.clinic2.ReminderTemplates.PRODUCT_KEY_LOOKUPKEY_FIVE;
import static app.clinic2.ReminderTemplates.PRODUCT_KEY_LOOKUPKEY_NINE;
import static app.clinic2.ReminderTemplates.PRODUCT_KEY_LOOKUPKEY_TEN;
import static app.clinic2.ReminderTemplates.PRODUCT_KEY_LOOKUPKEY_TWO;


import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.clinic.ProgressDialogFragment;
import app.clinic3.Doctor;
import app.data.RealmController;
import app.util.AppUtils;
import app.util.SubscriptionManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.card.MaterialCardView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.google.common.collect.ImmutableList;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;

import in.lanbemex.android.InviteActivity;
import in.lanbemex.android.MainActivity;
import in.lanbemex.android.R;
import in.lanbemex.android.TesterActivity;
import in.lanbemex.android.firebase.FirestoreManager;
import in.lanbemex.android.helper.LanbeMexException;
import in.lanbemex.android.rest.ApiClient;
import in.lanbemex.android.rest.ApiInterface;
import in.lanbemex.android.rest.RequestObject;
import in.lanbemex.android.rest.ResponseObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fields are public and are also exposed through the static accessors at the end, which
 * BillingListener uses. progressDialog is replaced each time a dialog is shown, so later
 * dismissals hit whichever instance is stored at that moment.
 */
public class InAppBillingActivity2 extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "InAppBillingActivity2";

    /**
     * Created in onCreate. Its productMap, looked up by the product key constants, is the only
     * source of ProductDetails for launching flows; a missing entry means the details did not
     * load.
     */
    public BillingManager billingManager;
    public ProgressDialogFragment progressDialog;
    /**
     * Loaded from Realm in onCreate. Its email decides tester mode, offer matching and whether the
     * call support button is shown.
     */
    public Doctor userProfile;
    /**
     * Labels on these buttons double as purchase state. BillingListener writes action_amount_paid
     * or text_subscribed, and onClick compares against those strings before launching a flow.
     */
    public Button buttonMonthlyDO, buttonYearlyDO, buttonMonthlyDPR, buttonYearlyDPR, buttonForever,
            buttonForeverDiscounted, buttonFreeForeverInfo, buttonMonthlyRA, buttonYearlyRA;
    /**
     * One card per plan group. Owning a Forever product hides the DO and DPR cards and leaves the
     * RA card visible.
     */
    public MaterialCardView doCard, dprCard, raCard;
    /**
     * Set from the launching intent. It decides whether acknowledgePurchase opens patient details
     * or the invite screen after a purchase.
     */
    public boolean openPatientDetails = false;
    /**
     * Controls the tester layout; the tester handlers check it again.
     */
    public boolean isTester = false;
    // count days for which offer will be applicable
    public int discountDays = -1;
    /**
     * Both stay -1 until updateOfferUi finds an unexpired offer. BillingListener treats
     * discountDays -1 as no offer when labelling the Forever button. The discounted purchase
     * compares today with validityDate; with -1, every date counts as past it and the offer is
     * refused.
     */
    public long validityDate = -1;

    /**
     * Dispatches every button on the screen by view ID. Each purchase branch first refuses if a
     * relevant button already shows a paid or subscribed label, checks subscription support where
     * needed and shows a non-cancelable progress dialog. It then looks up products in productMap
     * and launches the flow; the outcome arrives in BillingListener.onPurchasesResult.
     * Subscription branches may pass another owned plan's token so Play replaces that subscription
     * instead of adding a second one.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonBuyForever) {
            // Owning either Forever product refuses a new regular Forever purchase.
            if (buttonForever.getText().equals(getString(R.string.action_amount_paid))
                    || buttonForeverDiscounted.getText().equals(getString(R.string.action_amount_paid))) {
                Toast.makeText(this, getString(R.string.msg_item_already_purchased), Toast.LENGTH_SHORT).show();
                return;
            }
            // Launch the billing flow
            progressDialog = ProgressDialogFragment.createWithMessage(getString(R.string.msg_please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show(getSupportFragmentManager());
            // A missing entry means product details never loaded, so the user is asked to restart
            // instead of a flow being launched.
            if (billingManager.productMap.get(PRODUCT_KEY_FIRST) == null) {
                Toast.makeText(this, R.string.text_restart_app_purchase, Toast.LENGTH_SHORT).show();
                return;
            }
            // Only the ProductDetails are passed; no offer token or subscription update parameters
            // are set for this product.
            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParams = ImmutableList.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(billingManager.productMap.get(PRODUCT_KEY_FIRST).getProductDetails()).build());
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParams).build();
            billingManager.billingClient.launchBillingFlow(InAppBillingActivity2.this, billingFlowParams);
        } else if (v.getId() == R.id.buttonBuyForeverDiscounted) {
            // sync time with the server before applying the offer
            RealmController.getInstance().getDoctor();

            // The discounted purchase waits for a server time-sync call. All checks and the
            // billing launch happen inside its callback, and this first dialog is dismissed as
            // soon as the server answers.
            progressDialog = ProgressDialogFragment.createWithMessage(getString(R.string.msg_please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show(getSupportFragmentManager());

            // enqueue runs the call in the background. With Retrofit on Android it delivers the
            // callback on the main thread, so views can be touched inside it.
            ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
            RequestObject requestObject = AppUtils.buildTimeSyncRequest();
            Call<ResponseObject> call = apiInterface.doServerTimeSync(requestObject);
            call.enqueue(new Callback<ResponseObject>() {
                @Override
                public void onResponse(@NonNull Call<ResponseObject> call, @NonNull Response<ResponseObject> response) {
                    getProgressDialog(InAppBillingActivity2.this).dismiss();
                    // A missing body is treated as a connection error, and nothing is bought.
                    if (response == null || response.body() == null) {
                        Log.d(TAG, "onResponse: " + getString(R.string.msg_connection_error));
                        Toast.makeText(InAppBillingActivity2.this, getString(R.string.msg_connection_error), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Log.d(TAG, "onResponse: " + response.body().getStatus());
                    // Any status other than SUCCESS ends the click silently, with the dialog
                    // already dismissed.
                    if (response.body().getStatus().equalsIgnoreCase("SUCCESS")) {
                        response.body().getRespJsonObject().get("TTL").getAsLong();
                        // Today as a yyyyMMdd number from the device clock, compared directly with
                        // validityDate. The server response only decides whether this check runs
                        // at all.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
                        long currentDateLong = Long.parseLong(simpleDateFormat.format(new Date()));
                        // check if offer is still valid
                        if (discountDays == 0 || currentDateLong > validityDate) {
                            Toast.makeText(InAppBillingActivity2.this, "Offer has already expired", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (buttonForever.getText().equals(getString(R.string.action_amount_paid))
                                || buttonForeverDiscounted.getText().equals(getString(R.string.action_amount_paid))) {
                            Toast.makeText(InAppBillingActivity2.this, getString(R.string.msg_item_already_purchased), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Launch the billing flow
                        progressDialog = ProgressDialogFragment.createWithMessage(getString(R.string.msg_please_wait));
                        progressDialog.setCancelable(false);
                        progressDialog.show(getSupportFragmentManager());
                        // As with the regular product, a missing entry stops the launch with a
                        // restart message.
                        if (billingManager.productMap.get(PRODUCT_KEY_LOOKUPKEY_TWO) == null) {
                            Toast.makeText(getApplicationContext(), R.string.text_restart_app_purchase, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParams = ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(billingManager.productMap.get(PRODUCT_KEY_LOOKUPKEY_TWO).getProductDetails()).build());
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParams).build();
                        billingManager.billingClient.launchBillingFlow(InAppBillingActivity2.this, billingFlowParams);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<ResponseObject> call, @NonNull Throwable t) {
                    Log.d(TAG, "onFailure: " + t.toString());
                    t.printStackTrace();
                    getProgressDialog(InAppBillingActivity2.this).dismiss();
                    Toast.makeText(InAppBillingActivity2.this, getString(R.string.msg_connection_error), Toast.LENGTH_SHORT).show();
                }
            });
        } else if (v.getId() == R.id.buttonBuyMonthlyDOSubscription) {
            // Monthly DO is refused when either Forever product is paid or monthly DO already
            // reads subscribed. A yearly DO label alone does not refuse it here, although
            // processPurchases disables this button for yearly owners.
            if (buttonForever.getText().equals(getString(R.string.action_amount_paid))
                    || buttonForeverDiscounted.getText().equals(getString(R.string.action_amount_paid))
                    || buttonMonthlyDO.getText().equals(getString(R.string.text_subscribed))) {
                Toast.makeText(this, getString(R.string.msg_item_already_purchased), Toast.LENGTH_SHORT).show();
                return;
            }

            // The "subscriptions" feature check must return code 0 (OK). Otherwise an information
            // dialog opens and no progress dialog is shown.
            if (billingManager.billingClient.isFeatureSupported("subscriptions").getResponseCode() != 0) {
                new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                        .setTitle(R.string.app_name)
                        .setMessage("Your Android Version does not support Subscriptions, " +
                                "please upgrade your device OR purchase PREMIUM PACK.")
                        .setNegativeButton(R.string.action_close, null)
                        .create()
                        .show();
                return;
            }

            progressDialog = ProgressDialogFragment.createWithMessage(getString(R.string.msg_please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show(getSupportFragmentManager());
            // All four products must be loaded, even though only PRODUCT_KEY_LOOKUPKEY_FIVE is
            // bought, because the others may supply the old token. Here billingProductYearlyDPR
            // holds PRODUCT_KEY_FOURTH, billingProductMonthlyDPR holds PRODUCT_KEY_LEDGER and
            // billingProductYearlyRA holds PRODUCT_KEY_LOOKUPKEY_EIGHT.
            BillingProduct billingProductMonthlyDO = billingManager.productMap.get(PRODUCT_KEY_LOOKUPKEY_FIVE);
            if (billingProductMonthlyDO == null) {
                Toast.makeText(this, R.string.msg_connection_error, Toast.LENGTH_SHORT).show();
                return;
            }
            BillingProduct billingProductYearlyDPR = billingManager.productMap.get(PRODUCT_KEY_FOURTH);
            if (billingProductYearlyDPR == null) {
                Toast.makeText(this, R.string.msg_connection_error, Toast.LENGTH_SHORT).show();
                return;
            }
            BillingProduct billingProductMonthlyDPR = billingManager.productMap.get(PRODUCT_KEY_LEDGER);
            if (billingProductMonthlyDPR == null) {
                Toast.makeText(this, R.string.msg_connection_error, Toast.LENGTH_SHORT).show();
                return;
            }
            BillingProduct billingProductYearlyRA = billingManager.productMap.get(PRODUCT_KEY_LOOKUPKEY_EIGHT);
            if (billingProductYearlyRA == null) {
                Toast.makeText(this, R.string.msg_connection_error, Toast.LENGTH_SHORT).show();
                return;
            }

            // BillingManager.selectOffer picks the subscription offer whose token is sent with the
            // product; the billing library requires an offer token for subscription products.
            ProductDetails.SubscriptionOfferDetails firstStringObjectFirst = BillingManager.selectOffer(billingProductMonthlyDO.getProductDetails());
            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParams = ImmutableList.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(billingProductMonthlyDO.getProductDetails())
                            .setOfferToken(firstStringObjectFirst.getOfferToken())
                            .build());
            BillingFlowParams.Builder billingFlowParamsBuilder =
                    BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParams);

            // The first of PRODUCT_KEY_FOURTH, PRODUCT_KEY_LEDGER and PRODUCT_KEY_LOOKUPKEY_EIGHT
            // with an attached Purchase is replaced, using proration mode 1, the library's
            // immediate-with-time-proration. Example: if both PRODUCT_KEY_FOURTH and
            // PRODUCT_KEY_LOOKUPKEY_EIGHT carry a Purchase, only the PRODUCT_KEY_FOURTH token is
            // sent. With none attached, the flow is a plain new subscription.
            if (billingProductYearlyDPR.getPurchase() != null) {
                billingFlowParamsBuilder
                        .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                .setOldPurchaseToken(billingProductYearlyDPR.getPurchase().getPurchaseToken())
                                .setReplaceProrationMode(1)
                                .build());
            } else if (billingProductMonthlyDPR.getPurchase() != null){
                billingFlowParamsBuilder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(billingProductMonthlyDPR.getPurchase().getPurchaseToken())
                        .setReplaceProrationMode(1)
                        .build());
            } else if (billingProductYearlyRA.getPurchase() != null){
                billingFlowParamsBuilder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(billingProductYearlyRA.getPurchase().getPurchaseToken())
                        .setReplaceProrationMode(1)
                        .build());
            }
            BillingFlowParams billingFlowParams2 = billingFlowParamsBuilder.build();
            billingManager.billingClient.launchBillingFlow(InAppBillingActivity2.this, billingFlowParams2);
        } else if (v.getId() == R.id.buttonBuyYearlyDOSubscription) {
            // Yearly DO buys PRODUCT_KEY_FOURTH. It is refused when either Forever product is paid
            // or yearly DO already reads subscribed.
            if (buttonForever.getText().equals(getString(R.string.action_amount_paid))
                    || buttonForeverDiscounted.getText().equals(getString(R.string.action_amount_paid))
                    || buttonYearlyDO.getText().equals(getString(R.string.text_subscribed))) {
                Toast.makeText(this, getString(R.string.msg_item_already_purchased), Toast.LENGTH_SHORT).show();
                return;
            }

            if (billingManager.billingClient.isFeatureSupported("subscriptions").getResponseCode() != 0) {
                new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                        .setTitle(R.string.app_name)
                        .setMessage("Your Android Version does not support Subscriptions, " +
                                "please upgrade your device OR purchase PREMIUM PACK.")
                        .setNegativeButton(R.string.action_close, null)
                        .create()
                        .show();
                return;
            }

            progressDialog = ProgressDialogFragment.createWithMessage(getString(R.string.msg_please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show(getSupportFragmentManager());
            // Here billingProductMonthlyDPR holds PRODUCT_KEY_LOOKUPKEY_FIVE and
            // billingProductYearlyDPR holds PRODUCT_KEY_LEDGER; all four must be loaded before
            // launching.
            BillingProduct billingProductYearlyDO = billingManager.productMap.get(PRODUCT_KEY_FOURTH);
            if (billingProductYearlyDO == null) {
                Toast.makeText(this, R.string.msg_connection_error, Toast.LENGTH_SHORT).show();
                return;
            }
            BillingProduct billingProductMonthlyDPR = billingManager.productMap.get(PRODUCT_KEY_LOOKUPKEY_FIVE);
            if (billingProductMonthlyDPR == null) {
                Toast.makeText(this, R.string.msg_connection_error, Toast.LENGTH_SHORT).show();
                return;
            }
            BillingProduct billingProductYearlyDPR = billingManager.productMap.get(PRODUCT_KEY_LEDGER);
            if (billingProductYearlyDPR == null) {
                Toast.makeText(this, R.string.msg_connection_error, Toast.LENGTH_SHORT).show();
                return;
            }
            BillingProduct billingProductYearlyRA = billingManager.productMap.get(PRODUCT_KEY_LOOKUPKEY_EIGHT);
            if (billingProductYearlyRA == null) {
                Toast.makeText(this, R.string.msg_connection_error, Toast.LENGTH_SHORT).show();
                return;
            }
            ProductDetails.SubscriptionOfferDetails firstStringObjectSecond = BillingManager.selectOffer(billingProductYearlyDO.getProductDetails());

            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParams = ImmutableList.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(billingProductYearlyDO.getProductDetails())
                            .setOfferToken(firstStringObjectSecond.getOfferToken())
                            .build());

            BillingFlowParams.Builder billingFlowParamsBuilder =
                    BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParams);

            // Replacement precedence for yearly DO is PRODUCT_KEY_LOOKUPKEY_FIVE, then
            // PRODUCT_KEY_LEDGER, then PRODUCT_KEY_LOOKUPKEY_EIGHT; the first with an attached
            // Purchase gives the old token.
            if (billingProductMonthlyDPR.getPurchase() != null) {
                billingFlowParamsBuilder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(billingProductMonthlyDPR.getPurchase().getPurchaseToken())
                        .setReplaceProrationMode(1)
                        .build());
            } else if (billingProductYearlyDPR.getPurchase() != null){
                billingFlowParamsBuilder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(billingProductYearlyDPR.getPurchase().getPurchaseToken())
                        .setReplaceProrationMode(1)
                        .build());
            } else if (billingProductYearlyRA.getPurchase() != null){
                billingFlowParamsBuilder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(billingProductYearlyRA.getPurchase().getPurchaseToken())
                        .setReplaceProrationMode(1)
                        .build());
            }

            BillingFlowParams billingFlowParams2 = billingFlowParamsBuilder.build();
            billingManager.billingClient.launchBillingFlow(InAppBillingActivity2.this, billingFlowParams2);
        } else if (v.getId() == R.id.buttonBuyMonthlyDPRSubscription) {
            // Monthly DPR buys PRODUCT_KEY_LOOKUPKEY_EIGHT. It is refused when a Forever product
            // is paid or either DPR button reads subscribed.
            if (buttonForever.getText().equals(getString(R.string.action_amount_paid))
                    || buttonForeverDiscounted.getText().equals(getString(R.string.action_amount_paid))
                    || buttonMonthlyDPR.getText().equals(getString(R.string.text_subscribed))
                    || buttonYearlyDPR.getText().equals(getString(R.string.text_subscribed))) {
                Toast.makeText(this, getString(R.string.msg_item_already_purchased), Toast.LENGTH_SHORT).show();
                return;
            }

            if (billingManager.billingClient.isFeatureSupported("subscriptions").getResponseCode() != 0) {
                new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                        .setTitle(R.string.app_name)
                        .setMessage("Your Android Version does not support Subscriptions, " +
                                "please upgrade your device OR purchase PREMIUM PACK.")
                        .setNegativeButton(R.string.action_close, null)
                        .create()
                        .show();
                return;
            }

            progressDialog = ProgressDialogFragment.createWithMessage(getString(R.string.msg_please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show(getSupportFragmentManager());
            BillingProduct billingProductYearlyDO = billingManager.productMap.get(PRODUCT_KEY_FOURTH);
            if (billingProductYearlyDO == null) {
                Toast.makeText(this, R.string.msg_connection_error, Toast.LENGTH_SHORT).show();
                return;
            }
            BillingProduct billingProductMonthlyDO = billingManager.productMap.get(PRODUCT_KEY_LOOKUPKEY_FIVE);
            if (billingProductMonthlyDO == null) {
                Toast.makeText(this, R.string.msg_connection_error, Toast.LENGTH_SHORT).show();
                return;
            }
            BillingProduct billingProductYearlyDPR = billingManager.productMap.get(PRODUCT_KEY_LEDGER);
            if (billingProductYearlyDPR == null) {
                Toast.makeText(this, R.string.msg_connection_error, Toast.LENGTH_SHORT).show();
                return;
            }
            // billingProductYearlyRA holds PRODUCT_KEY_LOOKUPKEY_EIGHT, the product bought here,
            // and billingProductYearlyDPR holds PRODUCT_KEY_LEDGER.
            BillingProduct billingProductYearlyRA = billingManager.productMap.get(PRODUCT_KEY_LOOKUPKEY_EIGHT);
            if (billingProductYearlyRA == null) {
                Toast.makeText(this, R.string.msg_connection_error, Toast.LENGTH_SHORT).show();
                return;
            }
            ProductDetails.SubscriptionOfferDetails firstStringObjectThird = BillingManager.selectOffer(billingProductYearlyRA.getProductDetails());

            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParams = ImmutableList.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(billingProductYearlyRA.getProductDetails())
                            .setOfferToken(firstStringObjectThird.getOfferToken())
                            .build());
            BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParams);

            // Precedence here is PRODUCT_KEY_LEDGER, then PRODUCT_KEY_FOURTH, then
            // PRODUCT_KEY_LOOKUPKEY_FIVE.
            if (billingProductYearlyDPR.getPurchase() != null) {
                billingFlowParamsBuilder
                        .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                .setOldPurchaseToken(billingProductYearlyDPR.getPurchase().getPurchaseToken())
                                .setReplaceProrationMode(1)
                                .build());
            } else if (billingProductYearlyDO.getPurchase() != null){
                billingFlowParamsBuilder
                        .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                .setOldPurchaseToken(billingProductYearlyDO.getPurchase().getPurchaseToken())
                                .setReplaceProrationMode(1)
                                .build());
            } else if (billingProductMonthlyDO.getPurchase() != null){
                billingFlowParamsBuilder
                        .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                .setOldPurchaseToken(billingProductMonthlyDO.getPurchase().getPurchaseToken())
                                .setReplaceProrationMode(1)
                                .build());
            }

            BillingFlowParams billingFlowParams2 = billingFlowParamsBuilder.build();
            billingManager.billingClient.launchBillingFlow(InAppBillingActivity2.this, billingFlowParams2);
        } else if (v.getId() == R.id.buttonBuyYearlyDPRSubscription) {
            // Yearly DPR buys PRODUCT_KEY_LEDGER, which is held in billingProductMonthlyDPR. It is
            // refused when a Forever product is paid or yearly DPR reads subscribed.
            if (buttonForever.getText().equals(getString(R.string.action_amount_paid))
                    || buttonForeverDiscounted.getText().equals(getString(R.string.action_amount_paid))
                    || buttonYearlyDPR.getText().equals(getString(R.string.text_subscribed))) {
                Toast.makeText(this, getString(R.string.msg_item_already_purchased), Toast.LENGTH_SHORT).show();
                return;
            }

            if (billingManager.billingClient.isFeatureSupported("subscriptions").getResponseCode() != 0) {
                new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                        .setTitle(R.string.app_name)
                        .setMessage("Your Android Version does not support Subscriptions, " +
                                "please upgrade your device OR purchase PREMIUM PACK.")
                        .setNegativeButton(R.string.action_close, null)
                        .create()
                        .show();
                return;
            }

            progressDialog = ProgressDialogFragment.createWithMessage(getString(R.string.msg_please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show(getSupportFragmentManager());
            BillingProduct billingProductYearlyDO = billingManager.productMap.get(PRODUCT_KEY_FOURTH);
            if (billingProductYearlyDO == null) {
                Toast.makeText(this, R.string.msg_connection_error, Toast.LENGTH_SHORT).show();
                return;
            }
            BillingProduct billingProductMonthlyDO = billingManager.productMap.get(PRODUCT_KEY_LOOKUPKEY_FIVE);
            if (billingProductMonthlyDO == null) {
                Toast.makeText(this, R.string.msg_connection_error, Toast.LENGTH_SHORT).show();
                return;
            }
            BillingProduct billingProductYearlyRA = billingManager.productMap.get(PRODUCT_KEY_LOOKUPKEY_EIGHT);
            if (billingProductYearlyRA == null) {
                Toast.makeText(this, R.string.msg_connection_error, Toast.LENGTH_SHORT).show();
                return;
            }
            BillingProduct billingProductMonthlyDPR = billingManager.productMap.get(PRODUCT_KEY_LEDGER);
            if (billingProductMonthlyDPR == null) {
                Toast.makeText(this, R.string.msg_connection_error, Toast.LENGTH_SHORT).show();
                return;
            }
            // Update parameters are set before the product list here. The builder keeps both until
            // build(), so the order has no effect. Precedence is PRODUCT_KEY_LOOKUPKEY_EIGHT, then
            // PRODUCT_KEY_FOURTH, then PRODUCT_KEY_LOOKUPKEY_FIVE.
            BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();

            if (billingProductYearlyRA.getPurchase() != null) {
                billingFlowParamsBuilder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(billingProductYearlyRA.getPurchase().getPurchaseToken())
                        .setReplaceProrationMode(1)
                        .build());
            } else if (billingProductYearlyDO.getPurchase() != null) {
                billingFlowParamsBuilder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(billingProductYearlyDO.getPurchase().getPurchaseToken())
                        .setReplaceProrationMode(1)
                        .build());
            } else if (billingProductMonthlyDO.getPurchase() != null) {
                billingFlowParamsBuilder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(billingProductMonthlyDO.getPurchase().getPurchaseToken())
                        .setReplaceProrationMode(1)
                        .build());
            }

            ProductDetails.SubscriptionOfferDetails firstStringObjectFirst = BillingManager.selectOffer(billingProductMonthlyDPR.getProductDetails());

            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParams = ImmutableList.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(billingProductMonthlyDPR.getProductDetails())
                            .setOfferToken(firstStringObjectFirst.getOfferToken())
                            .build());
            billingFlowParamsBuilder.setProductDetailsParamsList(productDetailsParams);
            BillingFlowParams billingFlowParams2 = billingFlowParamsBuilder.build();
            billingManager.billingClient.launchBillingFlow(InAppBillingActivity2.this, billingFlowParams2);
        } else if (v.getId() == R.id.buttonBuyMonthlyRASubscription) {
            // RA plans are not refused for Forever owners; only RA labels block them. Monthly RA
            // buys PRODUCT_KEY_LOOKUPKEY_TEN, and if PRODUCT_KEY_LOOKUPKEY_NINE has an attached
            // Purchase it replaces that one.
            if (buttonMonthlyRA.getText().equals(getString(R.string.text_subscribed))
                    || buttonYearlyRA.getText().equals(getString(R.string.text_subscribed))) {
                Toast.makeText(this, getString(R.string.msg_item_already_purchased), Toast.LENGTH_SHORT).show();
                return;
            }

            if (billingManager.billingClient.isFeatureSupported("subscriptions").getResponseCode() != 0) {
                new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                        .setTitle(R.string.app_name)
                        .setMessage("Your Android Version does not support Subscriptions, " +
                                "please upgrade your device OR purchase PREMIUM PACK.")
                        .setNegativeButton(R.string.action_close, null)
                        .create()
                        .show();
                return;
            }

            progressDialog = ProgressDialogFragment.createWithMessage(getString(R.string.msg_please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show(getSupportFragmentManager());
            BillingProduct billingProductMonthlyRA = billingManager.productMap.get(PRODUCT_KEY_LOOKUPKEY_TEN);
            if (billingProductMonthlyRA == null) {
                Toast.makeText(this, R.string.msg_connection_error, Toast.LENGTH_SHORT).show();
                return;
            }
            BillingProduct billingProductYearlyRA = billingManager.productMap.get(PRODUCT_KEY_LOOKUPKEY_NINE);
            if (billingProductYearlyRA == null) {
                Toast.makeText(this, R.string.msg_connection_error, Toast.LENGTH_SHORT).show();
                return;
            }

            ProductDetails.SubscriptionOfferDetails firstStringObjectFirst = BillingManager.selectOffer(billingProductMonthlyRA.getProductDetails());

            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParams = ImmutableList.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(billingManager.productMap.get(PRODUCT_KEY_LOOKUPKEY_TEN).getProductDetails())
                            .setOfferToken(firstStringObjectFirst.getOfferToken())
                            .build());
            BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParams);

            if (billingProductYearlyRA.getPurchase() != null) {
                billingFlowParamsBuilder
                        .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                .setOldPurchaseToken(billingProductYearlyRA.getPurchase().getPurchaseToken())
                                .setReplaceProrationMode(1)
                                .build());
            }

            BillingFlowParams billingFlowParams2 = billingFlowParamsBuilder.build();
            billingManager.billingClient.launchBillingFlow(InAppBillingActivity2.this, billingFlowParams2);
        } else if (v.getId() == R.id.buttonBuyYearlyRASubscription) {
            // Yearly RA is refused only by its own label, so a monthly RA owner can move up. It
            // buys PRODUCT_KEY_LOOKUPKEY_NINE and replaces PRODUCT_KEY_LOOKUPKEY_TEN when that has
            // an attached Purchase.
            if (buttonYearlyRA.getText().equals(getString(R.string.text_subscribed))) {
                Toast.makeText(this, getString(R.string.msg_item_already_purchased), Toast.LENGTH_SHORT).show();
                return;
            }

            if (billingManager.billingClient.isFeatureSupported("subscriptions").getResponseCode() != 0) {
                new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                        .setTitle(R.string.app_name)
                        .setMessage("Your Android Version does not support Subscriptions, " +
                                "please upgrade your device OR purchase PREMIUM PACK.")
                        .setNegativeButton(R.string.action_close, null)
                        .create()
                        .show();
                return;
            }

            progressDialog = ProgressDialogFragment.createWithMessage(getString(R.string.msg_please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show(getSupportFragmentManager());
            BillingProduct billingProductYearlyRA = billingManager.productMap.get(PRODUCT_KEY_LOOKUPKEY_NINE);
            if (billingProductYearlyRA == null) {
                Toast.makeText(this, R.string.msg_connection_error, Toast.LENGTH_SHORT).show();
                return;
            }
            BillingProduct billingProductMonthlyRA = billingManager.productMap.get(PRODUCT_KEY_LOOKUPKEY_TEN);
            if (billingProductMonthlyRA == null) {
                Toast.makeText(this, R.string.msg_connection_error, Toast.LENGTH_SHORT).show();
                return;
            }

            ProductDetails.SubscriptionOfferDetails firstStringObjectFirst = BillingManager.selectOffer(billingProductYearlyRA.getProductDetails());

            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParams = ImmutableList.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(billingManager.productMap.get(PRODUCT_KEY_LOOKUPKEY_NINE).getProductDetails())
                            .setOfferToken(firstStringObjectFirst.getOfferToken())
                            .build());
            BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParams);

            if (billingProductMonthlyRA.getPurchase() != null) {
                billingFlowParamsBuilder
                        .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                .setOldPurchaseToken(billingProductMonthlyRA.getPurchase().getPurchaseToken())
                                .setReplaceProrationMode(1)
                                .build());
            }

            BillingFlowParams billingFlowParams2 = billingFlowParamsBuilder.build();
            billingManager.billingClient.launchBillingFlow(InAppBillingActivity2.this, billingFlowParams2);
        } else if (v.getId() == R.id.buttonInAppCallSupport) {
            // Opens the dialer with a fixed support number. onCreate shows the call button only
            // for some profiles.
            Intent intent = new Intent(Intent.ACTION_DIAL,
                    Uri.fromParts("tel", "09000000000", null));
            startActivity(intent);
        } else if (v.getId() == R.id.buttonInAppEmailSupport) {
            // Opens a chooser of apps that handle mailto, with the support address and the subject
            // taken from string resources.
            Intent intent = new Intent(Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", getString(R.string.text_support_link), null));
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.text_payment_support_subject));
            startActivity(Intent.createChooser(intent, "Send email..."));
        } else if (v.getId() == R.id.buttonInAppWhatsAppSupport) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://wa.me/919000000000"));
            startActivity(intent);
        } else if (v.getId() == R.id.buttonManageSubscription) {
            // Opens the Play subscriptions page. If no app can handle the link, the exception is
            // printed and nothing else happens.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/account/subscriptions"));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else if (v.getId() == R.id.buttonInvite) {
            Intent intent = new Intent(InAppBillingActivity2.this, InviteActivity.class);
            startActivity(intent);
        }
        // A separate if rather than an else-if. View IDs are distinct, so at most one action still
        // runs per click.
        if (v.getId() == R.id.buttonFreeForeverInfo) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://bit.ly/ClinicApp-ZIP-FREE-FOREVER"));
            startActivity(intent);
        }
    }

    /**
     * Builds the screen in a fixed order. The billing manager and the progress dialog must be
     * stored before initialize, because the listener's callbacks read both through the static
     * accessors and dismiss that dialog. Requires RealmController to return a doctor profile with
     * email and country set. The offer query and the billing setup then complete independently of
     * each other.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_billing2);

        // 1.0 Get the Intents
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A missing key in a present bundle also gives false, Bundle.getBoolean's default.
            openPatientDetails = bundle.getBoolean("OPEN_PATIENT_DETAILS_ACTIVITY");
        }

        // 2.0 Get the Toolbar components
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // 3.0 Get reference to the database
        RealmController realmController = RealmController.getInstance();
        userProfile = realmController.getDoctor();

        // Not connected until initialize near the end of this method, after every view the
        // listener needs has been found.
        billingManager = new BillingManager();

        // Checked once here; the tester handlers read isTester again.
        isTester = TesterActivity.isTesterEmail(userProfile.getEmailAddress());

        // 4.0 get view references
        // 4.1 DO plan
        doCard = findViewById(R.id.cardViewSubDO);

        // Cards and buttons go into fields because BillingListener reaches them through the
        // accessors. The charge, badge and description views stay local and are passed to the
        // listener instead.
        buttonYearlyDO = findViewById(R.id.buttonBuyYearlyDOSubscription);
        buttonYearlyDO.setOnClickListener(this);
        TextView textYearlyDOBadge = findViewById(R.id.textYearlyDOBadge);
        TextView textYearlyDOCharge = findViewById(R.id.textYearlyDOCharge);
        TextView textYearlyDOChargeDescription = findViewById(R.id.textYearlyDOChargeDescription);

        buttonMonthlyDO = findViewById(R.id.buttonBuyMonthlyDOSubscription);
        buttonMonthlyDO.setOnClickListener(this);
        TextView textMonthlyDOCharge = findViewById(R.id.textMonthlyDOCharge);

        // 4.2 DPR plan
        dprCard = findViewById(R.id.cardViewSubDPR);

        buttonYearlyDPR = findViewById(R.id.buttonBuyYearlyDPRSubscription);
        buttonYearlyDPR.setOnClickListener(this);
        TextView textYearlyDPRBadge = findViewById(R.id.textYearlyDPRBadge);
        TextView textYearlyDPRCharge = findViewById(R.id.textYearlyDPRCharge);
        TextView textYearlyDPRChargeDescription = findViewById(R.id.textYearlyDPRChargeDescription);

        buttonMonthlyDPR = findViewById(R.id.buttonBuyMonthlyDPRSubscription);
        buttonMonthlyDPR.setOnClickListener(this);
        TextView textMonthlyDPRCharge = findViewById(R.id.textMonthlyDPRCharge);

        // 4.3 RA plan
        raCard = findViewById(R.id.cardViewSubRA);

        buttonYearlyRA = findViewById(R.id.buttonBuyYearlyRASubscription);
        buttonYearlyRA.setOnClickListener(this);
        TextView textYearlyRABadge = findViewById(R.id.textYearlyRABadge);
        TextView textYearlyRACharge = findViewById(R.id.textYearlyRACharge);
        TextView textYearlyRAChargeDescription = findViewById(R.id.textYearlyRAChargeDescription);

        buttonMonthlyRA = findViewById(R.id.buttonBuyMonthlyRASubscription);
        buttonMonthlyRA.setOnClickListener(this);
        TextView textMonthlyRACharge = findViewById(R.id.textMonthlyRACharge);

        // 4.4 Premium Pack
        buttonForever = findViewById(R.id.buttonBuyForever);
        buttonForever.setOnClickListener(this);

        buttonForeverDiscounted = findViewById(R.id.buttonBuyForeverDiscounted);
        buttonForeverDiscounted.setOnClickListener(this);

        buttonFreeForeverInfo = findViewById(R.id.buttonFreeForeverInfo);
        buttonFreeForeverInfo.setOnClickListener(this);

        TextView textForeverCharge = findViewById(R.id.textForeverCharge);
        TextView textForeverDiscountedCharge = findViewById(R.id.textForeverDiscountedCharge);
        TextView textDiscountDescription = findViewById(R.id.textForeverChargeDiscountDescription);

        // The default state shows only the regular Forever price; updateOfferUi reveals the
        // discounted views if an offer applies.
        textForeverCharge.setVisibility(View.VISIBLE);
        textForeverDiscountedCharge.setVisibility(View.GONE);
        buttonForeverDiscounted.setVisibility(View.GONE);
        textDiscountDescription.setVisibility(View.GONE);

        // Offer data is fetched only when SubscriptionManager reports no lifetime plan. Its
        // listeners run later, independently of the billing callbacks: success goes to
        // updateOfferUi and failure to showError.
        if (!SubscriptionManager.getInstance().hasLifetimePlan()) {
            // 4.5 get reward expiry data from firebase to provide discount offer to doctor
            final InAppBillingActivity2 activity = this;
            FirestoreManager.getInstance().getDoctorRewardJackpotData(userProfile.getEmailAddress())
                    .addOnSuccessListener(snapshot ->
                            activity.updateOfferUi(textForeverCharge,
                                    textForeverDiscountedCharge,
                                    textDiscountDescription,
                                    snapshot)
                    )
                    .addOnFailureListener(activity::showError);
        }

        // Kept as a local because its visibility may change below; the other support buttons only
        // need listeners.
        ImageButton buttonInAppCallSupport = findViewById(R.id.buttonInAppCallSupport);
        buttonInAppCallSupport.setOnClickListener(this);
        findViewById(R.id.buttonInAppEmailSupport).setOnClickListener(this);
        findViewById(R.id.buttonInAppWhatsAppSupport).setOnClickListener(this);
        findViewById(R.id.buttonManageSubscription).setOnClickListener(this);
        findViewById(R.id.buttonInvite).setOnClickListener(this);

        View layoutTesterFeatures = findViewById(R.id.layoutTesterFeatures);
        // The tester layout is hidden for other users, but its button listeners are still attached
        // below; the handlers return early when isTester is false.
        if (!isTester) {
            layoutTesterFeatures.setVisibility(View.GONE);
        }

        Button buttonConsumeAllPurchases = layoutTesterFeatures.findViewById(R.id.buttonConsumeAllPurchases);
        buttonConsumeAllPurchases.setOnClickListener(this::consumeAllPurchases);

        Button buttonOpenTesterActivity = layoutTesterFeatures.findViewById(R.id.buttonOpenTesterActivity);
        buttonOpenTesterActivity.setOnClickListener(this::openTesterActivity);

        // show clinic support number for indian clinic email address
        if ((userProfile.getEmailAddress().startsWith("dr")
                || userProfile.getEmailAddress().contains("clinic"))
                && userProfile.getCountry().equalsIgnoreCase("India")) {
            // Shown only when the email starts with "dr" or contains "clinic" (case-sensitive) and
            // the country is India (case-insensitive).
            buttonInAppCallSupport.setVisibility(View.VISIBLE);
        }

        // 5.0 show progress dialog until the billing connection reports back
        progressDialog = ProgressDialogFragment.createWithMessage(getString(R.string.msg_please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show(getSupportFragmentManager());

        // The charge, badge and description views reach the listener only here. The activity keeps
        // no reference to them, so only the listener updates them.
        final InAppBillingActivity2 context = this;
        billingManager.initialize(getApplicationContext(),
                new BillingListener(
                        context,
                        textForeverCharge,
                        textForeverDiscountedCharge,
                        textMonthlyDOCharge,
                        textYearlyDOBadge,
                        textYearlyDOCharge,
                        textYearlyDOChargeDescription,
                        textMonthlyDPRCharge,
                        textYearlyDPRBadge,
                        textYearlyDPRCharge,
                        textYearlyDPRChargeDescription,
                        textMonthlyRACharge,
                        textYearlyRABadge,
                        textYearlyRACharge,
                        textYearlyRAChargeDescription));

        // RESULT_OK is set up front, so a caller using startActivityForResult gets OK whenever
        // this screen closes, whether or not anything was bought.
        setResult(Activity.RESULT_OK);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Up arrow: when this screen is the task's only activity, MainActivity is started with
     * CLEAR_TOP first, so finishing returns there instead of ending the task.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (this.isTaskRoot()) {
                // launch main activity
                Intent MainIntent = new Intent(InAppBillingActivity2.this, MainActivity.class);
                MainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(MainIntent);
            }
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Same task-root rule as the Up arrow; super.onBackPressed then finishes this activity.
     */
    @Override
    public void onBackPressed() {
        if (this.isTaskRoot()) {
            // launch main activity
            Intent MainIntent = new Intent(InAppBillingActivity2.this, MainActivity.class);
            MainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(MainIntent);
        }
        super.onBackPressed();
    }

    /**
     * app specific helper methods below
     */

    private void updateOfferUi(TextView textForeverCharge,
                               TextView textForeverDiscountedCharge,
                               TextView textDiscountDescription,
                               QuerySnapshot snapshot) {
        // Reads offer documents in query order and, if one applies, shows the discounted Forever
        // option. An unexpired entry for one fixed blocking address stops the scan with no offer.
        // An unexpired entry for one fixed all-users address, or for the user's own email, sets
        // validityDate and discountDays, with later matches overwriting earlier ones. An empty
        // snapshot changes nothing.
        if (snapshot.isEmpty()) {
            return;
        }

        long todaysDate = AppUtils.dateToInt(new Date());
        boolean isOfferForUser = false;
        for (QueryDocumentSnapshot document : snapshot) {
            // Missing fields default to an empty string and 0.
            String offerEmailId = AppUtils.firstNonNull(document.getString("offerEmailId"), "");
            long rewardDate = AppUtils.firstNonNull(document.getLong("validity"), 0L);

            System.out.println("Todays date is: " + todaysDate);
            System.out.println("Reward date is: " + rewardDate);

            // Blocking entry: while today is not past its validity, the loop ends with no offer.
            // An expired blocking entry falls through to the checks below.
            if (offerEmailId.equalsIgnoreCase("none@lanbemex.in")) {
                if (todaysDate <= rewardDate) {
                    isOfferForUser = false;
                    break;
                }
            }
            // All-users entry: skipped when expired. Otherwise it sets the offer window and the
            // loop continues, so a later matching entry can overwrite it. Example: a validity 5
            // above today gives discountDays 5; equal values give 0.
            if (offerEmailId.equalsIgnoreCase("all@lanbemex.in")) {
                if (todaysDate > rewardDate) {
                    continue;
                }
                validityDate = rewardDate;
                discountDays = (int) (rewardDate - todaysDate);
                isOfferForUser = true;
                continue;
            }

            // Per-user entry: the address is compared ignoring case, then the same expiry rule
            // applies.
            if (!offerEmailId.equalsIgnoreCase(userProfile.getEmailAddress())) {
                continue;
            }

            if (todaysDate > rewardDate) {
                continue;
            }

            validityDate = rewardDate;
            discountDays = (int) (rewardDate - todaysDate);
            isOfferForUser = true;
        }
        if (!isOfferForUser) {
            return;
        }

        // show the offer and strike through the regular price
        buttonForever.setPaintFlags(buttonForever.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        buttonForever.setEnabled(true);
        buttonForever.setText(getString(R.string.action_regular_price_buy_now));
        textForeverCharge.setVisibility(View.GONE);
        textForeverDiscountedCharge.setVisibility(View.VISIBLE);
        buttonForeverDiscounted.setVisibility(View.VISIBLE);
        textDiscountDescription.setVisibility(View.VISIBLE);
        // discountDays 0 shows the last-day text. A value of 1 or more is substituted into
        // text_discount_days, so 3 gives that text with 3 filled in. Only unexpired entries set
        // it, so it is not negative here.
        if (discountDays == 0) {
            String message = String.format(Locale.getDefault(), "* %s", getString(R.string.text_discount_last_day_buy));
            textDiscountDescription.setText(message);
        } else if (discountDays >= 1) {
            String message = String.format("* " + getString(R.string.text_discount_days), discountDays);
            textDiscountDescription.setText(message);
        }
    }

    /**
     * Failure listener for the offer query: toasts the message and prints the trace. The
     * discounted views stay hidden.
     */
    private void showError(Exception e) {
        Toast.makeText(InAppBillingActivity2.this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        e.printStackTrace();
    }

    /**
     * Tester-only handler. It reports success whenever consumePendingPurchases returns without a
     * LanbeMexException, and otherwise shows that exception's message.
     */
    private void consumeAllPurchases(View view) {
        if (!isTester) {
            return;
        }
        try {
            billingManager.consumePendingPurchases();
            Toast.makeText(this, "All Purchases Consumed Successfully.", Toast.LENGTH_SHORT).show();
        } catch (LanbeMexException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tester-only. It repeats the visibility gate because the listener is attached for every user.
     */
    private void openTesterActivity(View view) {
        if (!isTester) {
            return;
        }
        startActivity(new Intent(this, TesterActivity.class));
    }

    /**
     * Public with a View parameter, so a layout onClick attribute can call it. A failure to open
     * the help page is printed and ignored.
     */
    public void openReceptionistHelpUrl(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.clinicapp.example/dr/INTRO-ZIP-RECEPTION")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts a trial period such as "P1W3D" or "P7D" into a "N Days" label.
     */
    public final String convertDurationToDays(String formattedDays) {
        // Only the P is stripped, so parsing relies on fixed lengths. A four-character rest such
        // as 1W3D is split into a two-character week part and a two-character day part; a
        // two-character rest such as 7D is read as days. Example: P1W3D gives 1*7+3 = 10, so "10
        // Days"; P7D gives "7 Days". Any other length, such as 14D, leaves both counts at 0 and
        // returns "0 Days".
        String duration = formattedDays.replace("P", "");
        int days = 0;
        int weeks = 0;

        String tempStr = duration;
        if (tempStr.length() == 4) {
            String weeksStr = tempStr.substring(0, 2);
            String daysStr = tempStr.substring(2, 4);

            if (weeksStr.contains("W")) {
                // Parse failures are printed and leave that count at 0.
                try {
                    weeks = Integer.parseInt(weeksStr.split("W")[0].trim());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            tempStr = daysStr;
        }
        if (tempStr.length() == 2 && tempStr.contains("D")) {
            try {
                days = Integer.parseInt(tempStr.split("D")[0].trim());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The total is days plus seven per week, formatted with the default locale.
        String daysLabel = String.format(Locale.getDefault(),"%d Days", (days + (weeks * 7)));
        return daysLabel;
    }

    /**
     * Lets the user tick reasons from R.array.payment_fail_assist and, on the close button, sends
     * them to the server. selectedItems and reasonsJSONArray are created per dialog and captured
     * by the lambdas. Dismissing the dialog any other way sends nothing.
     */
    public final void showPaymentAssistDialog() {
        final ArrayList selectedItems = new ArrayList();  // Where we track the selected items
        JsonArray reasonsJSONArray = new JsonArray();
        // The same array resource feeds the checkboxes, so index which in togglePaymentReason maps
        // to reasonsArray[which].
        String[] reasonsArray = getResources().getStringArray(R.array.payment_fail_assist);
        // Read once when the dialog opens, not when it is confirmed.
        final String DOCTOR_SERVER_ID = RealmController.getInstance().getDoctorServerId(null);
        // show payment assist message dialog
        AlertDialog.Builder paymentAssistDialog = new AlertDialog.Builder(InAppBillingActivity2.this, R.style.CustomDialogStyle)
                .setTitle(R.string.purchase_assist_message)
                .setMultiChoiceItems(R.array.payment_fail_assist, null, (dialog, which, isChecked) -> togglePaymentReason(selectedItems, reasonsArray, dialog, which, isChecked))
                .setPositiveButton(R.string.action_close, (dialog, which) -> onPaymentAssistConfirm(selectedItems, reasonsJSONArray, DOCTOR_SERVER_ID, dialog, which));
        paymentAssistDialog.create().show();
    }

    /**
     * Keeps selectedItems in step with the checkboxes by reason text. Checking adds the string at
     * index which, and unchecking removes its first equal entry. The dialog argument is not used.
     */
    public static void togglePaymentReason(ArrayList selectedItems, String[] reasonsArray, DialogInterface dialog, int which, boolean isChecked) {
        if (isChecked) {
            // If the user checked the item, add it to the selected items
            selectedItems.add(reasonsArray[which]);
        } else {
            // Else, remove it from the selected items
            selectedItems.remove(reasonsArray[which]);
        }
    }

    /**
     * Copies the chosen reasons into the JSON array in tick order, then starts the blocking send
     * on AsyncTask's executor. With nothing ticked, an empty array is sent.
     */
    public static void onPaymentAssistConfirm(ArrayList selectedItems, JsonArray reasonsJSONArray, String DOCTOR_SERVER_ID, DialogInterface dialog, int which) {
        for (Object selectedItem : selectedItems) {
            reasonsJSONArray.add((String) (selectedItem));
        }

        // ask the server to send the payment assist email
        AsyncTask.execute(() -> sendPaymentAssistEmail(reasonsJSONArray, DOCTOR_SERVER_ID));
    }

    /**
     * Same request as BillingListener.sendPaymentAssistEmail, but carrying the user's reasons. It
     * blocks on Call.execute, so callers run it off the main thread. Every exception, including a
     * null body, is printed and swallowed.
     */
    public static void sendPaymentAssistEmail(JsonArray reasonsJSONArray, String DOCTOR_SERVER_ID) {
        try {
            ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
            RequestObject requestObject = new RequestObject();
            requestObject.setOpCode("SEND_PAYMENT_ASSIST_EMAIL");
            requestObject.setVersionNumber("119");
            requestObject.setTimeToLive(0L);

            JsonObject reqJsonObject = new JsonObject();
            reqJsonObject.add("reasonsJSONArray", reasonsJSONArray);
            reqJsonObject.addProperty("DOCTOR_SERVER_ID",DOCTOR_SERVER_ID);
            requestObject.setReqJsonObject(reqJsonObject);

            Call<ResponseObject> call = apiInterface.sendPaymentAssistEmail(requestObject);
            retrofit2.Response<ResponseObject> response = call.execute();
            ResponseObject respBody = response.body();

            if (!respBody.getStatus().equals("SUCCESS")) {
                Log.d(TAG, "onHandleIntent: SEND_PAYMENT_ASSIST_EMAIL Response: " + respBody.getServerMessage());
            } else {
                Log.d(TAG, "onHandleIntent: SEND_PAYMENT_ASSIST_EMAIL sent successfully: "+ respBody.getServerMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The static accessors let BillingListener reach activity state. Each returns the field's
     * current value, so a progress dialog replaced by a later onClick is the one that gets
     * dismissed.
     */
    public static BillingManager getBillingManager(InAppBillingActivity2 inAppBillingActivity2) {
        return inAppBillingActivity2.billingManager;
    }

    public static ProgressDialogFragment getProgressDialog(InAppBillingActivity2 inAppBillingActivity2) {
        return inAppBillingActivity2.progressDialog;
    }

    public static Button getButtonYearlyDO(InAppBillingActivity2 inAppBillingActivity2) {
        return inAppBillingActivity2.buttonYearlyDO;
    }

    /**
     * Replaces the stored dialog without dismissing the old one, and returns the new one.
     */
    public static ProgressDialogFragment setProgressDialog(InAppBillingActivity2 inAppBillingActivity2, ProgressDialogFragment progressDialogFragment) {
        inAppBillingActivity2.progressDialog = progressDialogFragment;
        return progressDialogFragment;
    }

    public static Button getButtonMonthlyDPR(InAppBillingActivity2 inAppBillingActivity2) {
        return inAppBillingActivity2.buttonMonthlyDPR;
    }

    public static Button getButtonYearlyDPR(InAppBillingActivity2 inAppBillingActivity2) {
        return inAppBillingActivity2.buttonYearlyDPR;
    }

    public static Button getButtonMonthlyRA(InAppBillingActivity2 inAppBillingActivity2) {
        return inAppBillingActivity2.buttonMonthlyRA;
    }

    public static Button getButtonYearlyRA(InAppBillingActivity2 inAppBillingActivity2) {
        return inAppBillingActivity2.buttonYearlyRA;
    }

    public static boolean isOpenPatientDetails(InAppBillingActivity2 inAppBillingActivity2) {
        return inAppBillingActivity2.openPatientDetails;
    }

    /**
     * -1 when no offer was found; otherwise the days left as set by updateOfferUi.
     */
    public static int getDiscountDays(InAppBillingActivity2 inAppBillingActivity2) {
        return inAppBillingActivity2.discountDays;
    }

    /**
     * Exposes convertDurationToDays to BillingListener; for example, P7D becomes "7 Days".
     */
    public static String formatTrialPeriod(InAppBillingActivity2 inAppBillingActivity2, String formattedPeriod) {
        return inAppBillingActivity2.convertDurationToDays(formattedPeriod);
    }

    /**
     * In the same form as the Firestore validity field; -1 without an offer.
     */
    public static long getValidityDate(InAppBillingActivity2 inAppBillingActivity2) {
        return inAppBillingActivity2.validityDate;
    }

    public static Doctor getUserProfile(InAppBillingActivity2 inAppBillingActivity2) {
        return inAppBillingActivity2.userProfile;
    }

    /**
     * Static wrapper that BillingListener calls when the product file has no P0_payment entry.
     */
    public static void showPaymentAssistDialog(InAppBillingActivity2 inAppBillingActivity2) {
        inAppBillingActivity2.showPaymentAssistDialog();
    }

    public static MaterialCardView getDoCard(InAppBillingActivity2 inAppBillingActivity2) {
        return inAppBillingActivity2.doCard;
    }

    public static MaterialCardView getDprCard(InAppBillingActivity2 inAppBillingActivity2) {
        return inAppBillingActivity2.dprCard;
    }

    public static MaterialCardView getRaCard(InAppBillingActivity2 inAppBillingActivity2) {
        return inAppBillingActivity2.raCard;
    }

    public static Button getButtonForever(InAppBillingActivity2 inAppBillingActivity2) {
        return inAppBillingActivity2.buttonForever;
    }

    public static Button getButtonForeverDiscounted(InAppBillingActivity2 inAppBillingActivity2) {
        return inAppBillingActivity2.buttonForeverDiscounted;
    }

    public static Button getButtonMonthlyDO(InAppBillingActivity2 inAppBillingActivity2) {
        return inAppBillingActivity2.buttonMonthlyDO;
    }
}
