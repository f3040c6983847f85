/*
 * Turns Google Play Billing callbacks for the purchase screen into what the screen shows: prices
 * and trial labels on each plan, and paid or subscribed labels on plans already owned. After setup
 * it chains three steps: query products, fill in prices on the UI thread, then query purchases,
 * mark owned plans and dismiss the activity's progress dialog. New purchases from
 * onPurchasesResult are consumed, then handled on the UI thread. That step sets
 * SubscriptionManager flags, attaches each Purchase to its BillingProduct, queues a server upload
 * and leaves the screen. Buttons, cards, the dialog and the product map are all reached through
 * InAppBillingActivity2's static accessors.
 */
package in.lanbemex.android.in_app_billing;

import static app.clinic2.ReminderTemplates.PRODUCT_KEY_FIRST;
import static app.clinic2.ReminderTemplates.PRODUCT_KEY_FOURTH;
import static app.clinic2.ReminderTemplates.PRODUCT_KEY_LEDGER;
import static app.clinic2.ReminderTemplates.PRODUCT_KEY_LOOKUPKEY_EIGHT;
import static app.clinic2.ReminderTemplates.PRODUCT_KEY_LOOKUPKEY_FIVE;
import static app.clinic2.ReminderTemplates.PRODUCT_KEY_LOOKUPKEY_FOUR;
import static app.clinic2.ReminderTemplates.PRODUCT_KEY_LOOKUPKEY_NINE;
import static app.clinic2.ReminderTemplates.PRODUCT_KEY_LOOKUPKEY_TEN;
import static app.clinic2.ReminderTemplates.PRODUCT_KEY_LOOKUPKEY_THREE;
import static app.clinic2.ReminderTemplates.PRODUCT_KEY_LOOKUPKEY_TWO;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.clinic.SisterProductsFragment;

import app.clinic2.FileManager;

import app.data.RealmController;

import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;

import app.util.AppUtils;
import app.util.SubscriptionManager;

import androidx.core.text.HtmlCompat;

import in.lanbemex.android.InviteActivity;
import in.lanbemex.android.LanbeMexApplication;
import in.lanbemex.android.PatientDetailsActivity;
import in.lanbemex.android.R;
import in.lanbemex.android.helper.LanbeMexException;
import in.lanbemex.android.job_dispatcher.firebase.inAppPurchase.InAppPaymentAppEngineJobService;
import in.lanbemex.android.job_dispatcher.firebase.inAppPurchase.InAppPaymentHistoryJobService;
import in.lanbemex.android.rest.ApiClient;
import in.lanbemex.android.rest.ApiInterface;
import in.lanbemex.android.rest.RequestObject;
import in.lanbemex.android.rest.ResponseObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;

/**
 * Keeps no state beyond the views passed in. Everything else is fetched from the activity when a
 * callback runs, so the progress dialog dismissed is whichever one the activity stored last. The
 * buttons labelled here are the same ones onClick later checks for paid or subscribed text.
 */
public class BillingListener implements BillingManager.BillingCallback {
    private static final String TAG = "InAppBillingActivity2";

    /**
     * The activity whose views this listener edits. It also supplies runOnUiThread, which each
     * callback that may arrive on a billing thread uses before touching views.
     */
    private final InAppBillingActivity2 activity;
    /**
     * Price, badge and description views for each plan. onCreate keeps them only as local
     * variables, so this listener is the one place that writes them, always from
     * updateProductPrices on the UI thread.
     */
    private final TextView textForeverCharge;
    private final TextView textForeverDiscountedCharge;
    private final TextView textMonthlyDOCharge;
    private final TextView textYearlyDOBadge;
    private final TextView textYearlyDOCharge;
    private final TextView textYearlyDOChargeDescription;
    private final TextView textMonthlyDPRCharge;
    private final TextView textYearlyDPRBadge;
    private final TextView textYearlyDPRCharge;
    private final TextView textYearlyDPRChargeDescription;
    private final TextView textMonthlyRACharge;
    private final TextView textYearlyRABadge;
    private final TextView textYearlyRACharge;
    private final TextView textYearlyRAChargeDescription;

    /**
     * Only stores references and starts nothing. The billing connection begins when
     * InAppBillingActivity2 passes this object to BillingManager.initialize, and onSetupFinished
     * is the first callback expected after that.
     */
    public BillingListener(InAppBillingActivity2 activity,
                           TextView textForeverCharge,
                           TextView textForeverDiscountedCharge,
                           TextView textMonthlyDOCharge,
                           TextView textYearlyDOBadge,
                           TextView textYearlyDOCharge,
                           TextView textYearlyDOChargeDescription,
                           TextView textMonthlyDPRCharge,
                           TextView textYearlyDPRBadge,
                           TextView textYearlyDPRCharge,
                           TextView textYearlyDPRChargeDescription,
                           TextView textMonthlyRACharge,
                           TextView textYearlyRABadge,
                           TextView textYearlyRACharge,
                           TextView textYearlyRAChargeDescription) {
        this.activity = activity;
        this.textForeverCharge = textForeverCharge;
        this.textForeverDiscountedCharge = textForeverDiscountedCharge;
        this.textMonthlyDOCharge = textMonthlyDOCharge;
        this.textYearlyDOBadge = textYearlyDOBadge;
        this.textYearlyDOCharge = textYearlyDOCharge;
        this.textYearlyDOChargeDescription = textYearlyDOChargeDescription;
        this.textMonthlyDPRCharge = textMonthlyDPRCharge;
        this.textYearlyDPRBadge = textYearlyDPRBadge;
        this.textYearlyDPRCharge = textYearlyDPRCharge;
        this.textYearlyDPRChargeDescription = textYearlyDPRChargeDescription;
        this.textMonthlyRACharge = textMonthlyRACharge;
        this.textYearlyRABadge = textYearlyRABadge;
        this.textYearlyRACharge = textYearlyRACharge;
        this.textYearlyRAChargeDescription = textYearlyRAChargeDescription;
    }

    /**
     * Ignores the setup result and always asks for product details. The query callback may come on
     * a non-UI thread, so prices go through postProductPrices. If the query cannot be started
     * (LanbeMexException), the progress dialog is dismissed so the screen is not left blocked, and
     * neither prices nor purchases are loaded.
     */
    @Override
    public void onSetupFinished(BillingResult billingResult) {
        try {
            InAppBillingActivity2.getBillingManager(activity).queryInAppProducts((result2, productDetailsList) ->
                    postProductPrices(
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
                            textYearlyRAChargeDescription,
                            result2,
                            productDetailsList
                    ));
        } catch (LanbeMexException e) {
            e.printStackTrace();
            InAppBillingActivity2.getProgressDialog(activity).dismiss();
        }
    }

    /**
     * Moves the price update onto the UI thread. The product query's billingResult is carried
     * along unchanged because processPurchases later checks its code to decide whether to show the
     * load-error dialog.
     */
    private void postProductPrices(TextView textForeverCharge, TextView textForeverDiscountedCharge, TextView textMonthlyDOCharge, TextView textYearlyDOBadge, TextView textYearlyDOCharge, TextView textYearlyDOChargeDescription, TextView textMonthlyDPRCharge, TextView textYearlyDPRBadge, TextView textYearlyDPRCharge, TextView textYearlyDPRChargeDescription, TextView textMonthlyRACharge, TextView textYearlyRABadge, TextView textYearlyRACharge, TextView textYearlyRAChargeDescription, BillingResult billingResult, ArrayList<BillingProduct> productDetailsList) {
        activity.runOnUiThread(() -> updateProductPrices(productDetailsList, textForeverCharge, textForeverDiscountedCharge, textMonthlyDOCharge, textYearlyDOBadge, textYearlyDOCharge, textYearlyDOChargeDescription, textMonthlyDPRCharge, textYearlyDPRBadge, textYearlyDPRCharge, textYearlyDPRChargeDescription, textMonthlyRACharge, textYearlyRABadge, textYearlyRACharge, textYearlyRAChargeDescription, billingResult));
    }

    /**
     * Runs the same price update, plus the purchase query at its end, with a list the caller
     * already holds. Unlike postProductPrices it does not switch threads, so it must be called on
     * the UI thread, because it writes views.
     */
    public static void refreshPrices(BillingListener billingListener, ArrayList<BillingProduct> productDetailsList, TextView textForeverCharge, TextView textForeverDiscountedCharge, TextView textMonthlyDOCharge, TextView textYearlyDOBadge, TextView textYearlyDOCharge, TextView textYearlyDOChargeDescription, TextView textMonthlyDPRCharge, TextView textYearlyDPRBadge, TextView textYearlyDPRCharge, TextView textYearlyDPRChargeDescription, TextView textMonthlyRACharge, TextView textYearlyRABadge, TextView textYearlyRACharge, TextView textYearlyRAChargeDescription, BillingResult billingResult) {
        billingListener.updateProductPrices(productDetailsList, textForeverCharge, textForeverDiscountedCharge, textMonthlyDOCharge, textYearlyDOBadge, textYearlyDOCharge, textYearlyDOChargeDescription, textMonthlyDPRCharge, textYearlyDPRBadge, textYearlyDPRCharge, textYearlyDPRChargeDescription, textMonthlyRACharge, textYearlyRABadge, textYearlyRACharge, textYearlyRAChargeDescription, billingResult);
    }

    /**
     * Writes prices and labels for each product whose ID matches a known key, ignoring case; other
     * IDs are skipped. For subscriptions it first derives a free-trial period. After the loop,
     * even for an empty list, it refreshes SubscriptionManager and queries purchases, whose result
     * goes to processPurchases on the UI thread together with this same billingResult.
     */
    private void updateProductPrices(ArrayList<BillingProduct> productDetailsList, TextView textForeverCharge, TextView textForeverDiscountedCharge, TextView textMonthlyDOCharge, TextView textYearlyDOBadge, TextView textYearlyDOCharge, TextView textYearlyDOChargeDescription, TextView textMonthlyDPRCharge, TextView textYearlyDPRBadge, TextView textYearlyDPRCharge, TextView textYearlyDPRChargeDescription, TextView textMonthlyRACharge, TextView textYearlyRABadge, TextView textYearlyRACharge, TextView textYearlyRAChargeDescription, BillingResult billingResult) {
        for (BillingProduct productDetails : productDetailsList) {// fetch product price to be displayed on screen
            // "subs" is the billing library's subscription product type. Other products keep
            // trialPeriod null and never get a trial label.
            boolean isSubscription = productDetails.getProductDetails().getProductType().equals("subs");

            String trialPeriod = null;

            if (isSubscription) {
                List<ProductDetails.SubscriptionOfferDetails> weirdObject = productDetails.getProductDetails().getSubscriptionOfferDetails();
                Log.i(TAG, "Base Plan: " + productDetails.getProductDetails().getProductId());

                // Only the first offer and its first pricing phase decide the trial; a
                // subscription with no offers or no phases makes get(0) throw. Example: a free
                // first phase with period P7D, followed by a paid P1M phase, gives trialPeriod
                // P7D. A paid first phase leaves trialPeriod null.
                ProductDetails.SubscriptionOfferDetails wtf = weirdObject.get(0);
                ProductDetails.PricingPhase firstObject = (ProductDetails.PricingPhase) wtf.getPricingPhases().getPricingPhaseList().get(0);
                for (int i = 0; i < wtf.getPricingPhases().getPricingPhaseList().size(); i++) {
                    Log.i(TAG, "Plan name: " + wtf.getBasePlanId() + ", Trial Days for " + i + ": "
                            + ((ProductDetails.PricingPhase) wtf.getPricingPhases().getPricingPhaseList().get(i)).getBillingPeriod());
                }
                // a free first phase is the trial period
                if (firstObject.getPriceAmountMicros() == 0) {
                    trialPeriod = firstObject.getBillingPeriod();
                }
            }

            // Process the productDetails
            if (productDetails.getProductId().equalsIgnoreCase(PRODUCT_KEY_FIRST)) {
                final String price = productDetails.getPrice();

                // if offer has been shown then update button text to show button cost
                if (InAppBillingActivity2.getDiscountDays(activity) == -1) {
                    InAppBillingActivity2.getButtonForever(activity).setText(activity.getString(R.string.action_buy_now));
                } else {
                    InAppBillingActivity2.getButtonForever(activity).setText(activity.getString(R.string.action_regular_price_buy_now));
                }
                // The regular price is always written here, whether or not an offer later hides
                // this view.
                textForeverCharge.setText(price);
            } else if (productDetails.getProductId().equalsIgnoreCase(PRODUCT_KEY_LOOKUPKEY_TWO)) {
                final String price = productDetails.getPrice();

                // The discounted button and price start hidden in onCreate and become visible only
                // in updateOfferUi. The text set here is therefore ready even when no offer ever
                // shows it.
                InAppBillingActivity2.getButtonForeverDiscounted(activity).setText(activity.getString(R.string.action_offer_price_buy_now));
                textForeverDiscountedCharge.setText(price);
            } else if (productDetails.getProductId().equalsIgnoreCase(PRODUCT_KEY_LOOKUPKEY_FIVE)) {
                final String price = productDetails.getPrice();
                InAppBillingActivity2.getButtonMonthlyDO(activity).setText(String.format(Locale.getDefault(), "%s / Month", price));
                // A non-empty trial period replaces the subscribe label. Example: trialPeriod P7D
                // passes through formatTrialPeriod to "7 Days", so the button reads "Try 7 Days
                // free". With no free first phase the button reads text_subscribe.
                if (!java.util.Objects.isNull(trialPeriod) && !trialPeriod.isEmpty()) {
                    // convert trial period to days
                    final String trialPeriodText = InAppBillingActivity2.formatTrialPeriod(activity, trialPeriod);
                    InAppBillingActivity2.getButtonMonthlyDO(activity).setText(String.format(Locale.getDefault(), "Try %s free", trialPeriodText));
                } else {
                    InAppBillingActivity2.getButtonMonthlyDO(activity).setText(R.string.text_subscribe);
                }
                textMonthlyDOCharge.setText(String.format(Locale.getDefault(), "%s/month", productDetails.getPrice()));

                // calculate previous charge
                BillingProduct productQueriedPrev = InAppBillingActivity2.getBillingManager(activity).productMap.get(PRODUCT_KEY_FOURTH);
                long MONTHS_IN_YEAR = 12L;
                if (productQueriedPrev != null) {
                    long priceMonths = productQueriedPrev.getPriceAmountMicros() / 1000000;
                    priceMonths = priceMonths / MONTHS_IN_YEAR;
                    long priceDays = productDetails.getPriceAmountMicros() / 1000000;
                }
            } else if (productDetails.getProductId().equalsIgnoreCase(PRODUCT_KEY_FOURTH)) {
                if (!java.util.Objects.isNull(trialPeriod) && !trialPeriod.isEmpty()) {
                    // convert trial period to days
                    final String trialPeriodText = InAppBillingActivity2.formatTrialPeriod(activity, trialPeriod);
                    InAppBillingActivity2.getButtonYearlyDO(activity).setText(String.format(Locale.getDefault(), "Try %s free", trialPeriodText));
                } else {
                    InAppBillingActivity2.getButtonYearlyDO(activity).setText(R.string.text_subscribe);
                }

                textYearlyDOBadge.setText(R.string.text_popular_plan);
                textYearlyDOCharge.setText(productDetails.getPrice());
                String message = "Save on Yearly Plan.<br/>Features of Yearly and Monthly plan are same.";
                textYearlyDOChargeDescription.setText(HtmlCompat.fromHtml(message, Html.FROM_HTML_MODE_COMPACT));

                // calculate previous charge
                BillingProduct productQueriedPrev = InAppBillingActivity2.getBillingManager(activity).productMap.get(PRODUCT_KEY_LOOKUPKEY_FIVE);
                long MONTHS_IN_YEAR = 12L;
                if (productQueriedPrev != null) {
                    long priceMonths = productQueriedPrev.getPriceAmountMicros() / 1000000;
                    long priceDays = productDetails.getPriceAmountMicros() / 1000000;
                    priceDays = priceDays / MONTHS_IN_YEAR;
                }
            } else if (productDetails.getProductId().equalsIgnoreCase(PRODUCT_KEY_LOOKUPKEY_EIGHT)) {
                final String price = productDetails.getPrice();

                InAppBillingActivity2.getButtonMonthlyDPR(activity).setText(String.format(Locale.getDefault(), "%s / Month", price));
                if (!java.util.Objects.isNull(trialPeriod) && !trialPeriod.isEmpty()) {
                    final String trialPeriodText = InAppBillingActivity2.formatTrialPeriod(activity, trialPeriod);
                    InAppBillingActivity2.getButtonMonthlyDPR(activity).setText(String.format(Locale.getDefault(), "Try %s free", trialPeriodText));
                } else {
                    InAppBillingActivity2.getButtonMonthlyDPR(activity).setText(R.string.text_subscribe);
                }

                textMonthlyDPRCharge.setText(String.format(Locale.getDefault(), "%s/month", productDetails.getPrice()));

                // calculate previous charge
                BillingProduct productQueriedPrev = InAppBillingActivity2.getBillingManager(activity).productMap.get(PRODUCT_KEY_LEDGER);
                long MONTHS_IN_YEAR = 12L;
                if (productQueriedPrev != null) {
                    long priceMonths = productQueriedPrev.getPriceAmountMicros() / 1000000;
                    priceMonths = priceMonths / MONTHS_IN_YEAR;
                    long priceDays = productDetails.getPriceAmountMicros() / 1000000;
                }
            } else if (productDetails.getProductId().equalsIgnoreCase(PRODUCT_KEY_LEDGER)) {
                if (!java.util.Objects.isNull(trialPeriod) && !trialPeriod.isEmpty()) {
                    final String trialPeriodText = InAppBillingActivity2.formatTrialPeriod(activity, trialPeriod);
                    InAppBillingActivity2.getButtonYearlyDPR(activity).setText(String.format(Locale.getDefault(), "Try %s free", trialPeriodText));
                } else {
                    InAppBillingActivity2.getButtonYearlyDPR(activity).setText(R.string.text_subscribe);
                }

                textYearlyDPRBadge.setText(R.string.text_popular_plan);
                textYearlyDPRCharge.setText(productDetails.getPrice());
                String message = "Save on Yearly Plan.<br/>Features of Yearly and Monthly plan are same.";
                textYearlyDPRChargeDescription.setText(HtmlCompat.fromHtml(message, Html.FROM_HTML_MODE_COMPACT));

                // calculate previous charge
                BillingProduct productQueriedPrev = InAppBillingActivity2.getBillingManager(activity).productMap.get(PRODUCT_KEY_LOOKUPKEY_EIGHT);
                long MONTHS_IN_YEAR = 12L;
                if (productQueriedPrev != null) {
                    long priceMonths = productQueriedPrev.getPriceAmountMicros() / 1000000; // convert micro units to whole units
                    long priceDays = productDetails.getPriceAmountMicros() / 1000000;
                    priceDays = priceDays / MONTHS_IN_YEAR;
                }
            } else if (productDetails.getProductId().equalsIgnoreCase(PRODUCT_KEY_LOOKUPKEY_TEN)) {
                final String price = productDetails.getPrice();

                InAppBillingActivity2.getButtonMonthlyRA(activity).setText(String.format(Locale.getDefault(), "%s / Month", price));
                if (!java.util.Objects.isNull(trialPeriod) && !trialPeriod.isEmpty()) {
                    final String trialPeriodText = InAppBillingActivity2.formatTrialPeriod(activity, trialPeriod);
                    InAppBillingActivity2.getButtonMonthlyRA(activity).setText(String.format(Locale.getDefault(), "Try %s free", trialPeriodText));
                } else {
                    InAppBillingActivity2.getButtonMonthlyRA(activity).setText(R.string.text_subscribe);
                }

                textMonthlyRACharge.setText(String.format(Locale.getDefault(), "%s/month", productDetails.getPrice()));

                // calculate previous charge
                BillingProduct productQueriedPrev = InAppBillingActivity2.getBillingManager(activity).productMap.get(PRODUCT_KEY_LOOKUPKEY_NINE);
                long MONTHS_IN_YEAR = 12L;
                if (productQueriedPrev != null) {
                    long priceMonths = productQueriedPrev.getPriceAmountMicros() / 1000000;
                    priceMonths = priceMonths / MONTHS_IN_YEAR;
                    long priceDays = productDetails.getPriceAmountMicros() / 1000000;
                }
            } else if (productDetails.getProductId().equalsIgnoreCase(PRODUCT_KEY_LOOKUPKEY_NINE)) {
                if (!java.util.Objects.isNull(trialPeriod) && !trialPeriod.isEmpty()) {
                    final String trialPeriodText = InAppBillingActivity2.formatTrialPeriod(activity, trialPeriod);
                    InAppBillingActivity2.getButtonYearlyRA(activity).setText(String.format(Locale.getDefault(), "Try %s free", trialPeriodText));
                } else {
                    InAppBillingActivity2.getButtonYearlyRA(activity).setText(R.string.text_subscribe);
                }

                textYearlyRABadge.setText(R.string.text_popular_plan);
                textYearlyRACharge.setText(productDetails.getPrice());
                String message = "Save on Yearly Plan.<br/>Features of Yearly and Monthly plan are same.";
                textYearlyRAChargeDescription.setText(HtmlCompat.fromHtml(message, Html.FROM_HTML_MODE_COMPACT));

                // calculate previous charge
                BillingProduct productQueriedPrev = InAppBillingActivity2.getBillingManager(activity).productMap.get(PRODUCT_KEY_LOOKUPKEY_TEN);
                long MONTHS_IN_YEAR = 12L;
                if (productQueriedPrev != null) {
                    long priceMonths = productQueriedPrev.getPriceAmountMicros() / 1000000; // convert micro units to whole units
                    long priceDays = productDetails.getPriceAmountMicros() / 1000000;
                    priceDays = priceDays / MONTHS_IN_YEAR;
                }
            }
        }

        // Runs after every price is shown and before the purchase query. processPurchases then
        // sets plan flags on this same singleton for each owned plan.
        SubscriptionManager.getInstance().refreshStatus();

        try {
            // The purchase-list callback receives only the list, so the product query's
            // billingResult is captured here. If the query cannot be started, the dialog is
            // dismissed and owned plans stay unmarked.
            InAppBillingActivity2.getBillingManager(activity).queryPurchases(purchaseList ->
                    // The details of the purchase are available on here
                    postProcessPurchases(billingResult, purchaseList));
        } catch (LanbeMexException e) {
            e.printStackTrace();
            InAppBillingActivity2.getProgressDialog(activity).dismiss();
        }
    }

    /**
     * The purchase callback may run off the UI thread, and processPurchases edits buttons and
     * cards, so it is posted to the UI thread.
     */
    private void postProcessPurchases(BillingResult billingResult, List<Purchase> purchaseList) {
        activity.runOnUiThread(() -> processPurchases(purchaseList, billingResult));
    }

    /**
     * Marks each owned plan on screen and in SubscriptionManager, then either shows the load-error
     * dialog or queues a history upload, and dismisses the progress dialog. The action_amount_paid
     * and text_subscribed labels written here are the purchase markers that
     * InAppBillingActivity2.onClick compares against. Changing those strings or where they are set
     * changes which purchases get refused.
     */
    private void processPurchases(List<Purchase> purchaseList, BillingResult billingResult) {
        for (Purchase purchase : purchaseList) {
            // Purchases with no product ID are skipped. Otherwise only the first ID is matched, so
            // a purchase covering several products is handled as its first one.
            if (purchase.getProducts().isEmpty()) {
                continue;
            }
            String sku = (String) purchase.getProducts().get(0);

            // The purchase was completed and acknowledged
            if (purchase.isAcknowledged() && purchase.getPurchaseState() == 1) {
                if (sku.equalsIgnoreCase(PRODUCT_KEY_LOOKUPKEY_THREE)) {
                    SubscriptionManager.getInstance().setDoctorPlanActive();
                }
                // Owning either Forever product disables both Forever buttons and both DO
                // subscription buttons. It then hides the DO and DPR cards and leaves only the RA
                // card visible.
                if (sku.equalsIgnoreCase(PRODUCT_KEY_FIRST) || sku.equalsIgnoreCase(PRODUCT_KEY_LOOKUPKEY_TWO)) {
                    SubscriptionManager.getInstance().setDoctorPlanActive();
                    InAppBillingActivity2.getButtonForever(activity).setText(activity.getString(R.string.action_amount_paid));
                    InAppBillingActivity2.getButtonForever(activity).setEnabled(false);
                    InAppBillingActivity2.getButtonForeverDiscounted(activity).setText(activity.getString(R.string.action_amount_paid));
                    InAppBillingActivity2.getButtonForeverDiscounted(activity).setEnabled(false);

                    // disable the monthly/yearly DO buttons once the premium is purchased
                    InAppBillingActivity2.getButtonMonthlyDO(activity).setText(R.string.text_subscribed);
                    InAppBillingActivity2.getButtonMonthlyDO(activity).setEnabled(false);
                    InAppBillingActivity2.getButtonYearlyDO(activity).setText(R.string.text_subscribed);
                    InAppBillingActivity2.getButtonYearlyDO(activity).setEnabled(false);

                    // show receptionist option after premium purchase
                    SubscriptionManager.getInstance().setDoctorPlanActive();
                    InAppBillingActivity2.getDoCard(activity).setVisibility(View.GONE);
                    InAppBillingActivity2.getDprCard(activity).setVisibility(View.GONE);
                    InAppBillingActivity2.getRaCard(activity).setVisibility(View.VISIBLE);
                }
                // Monthly ownership disables only its own button. Yearly ownership (the next
                // branch) disables both, so a yearly subscriber cannot start the monthly plan of
                // the same kind from here. DPR and RA follow the same pattern below.
                if (sku.equalsIgnoreCase(PRODUCT_KEY_LOOKUPKEY_FIVE)) {
                    SubscriptionManager.getInstance().setDoctorPlanActive();
                    InAppBillingActivity2.getButtonMonthlyDO(activity).setText(activity.getString(R.string.text_subscribed));
                    InAppBillingActivity2.getButtonMonthlyDO(activity).setEnabled(false);
                }
                if (sku.equalsIgnoreCase(PRODUCT_KEY_FOURTH)) {
                    SubscriptionManager.getInstance().setDoctorPlanActive();
                    InAppBillingActivity2.getButtonMonthlyDO(activity).setText(activity.getString(R.string.text_subscribed));
                    InAppBillingActivity2.getButtonMonthlyDO(activity).setEnabled(false);
                    InAppBillingActivity2.getButtonYearlyDO(activity).setText(activity.getString(R.string.text_subscribed));
                    InAppBillingActivity2.getButtonYearlyDO(activity).setEnabled(false);
                }
                // DPR plans set the DPR flag, and RA plans set the receptionist flag instead of
                // the doctor flag.
                if (sku.equalsIgnoreCase(PRODUCT_KEY_LOOKUPKEY_EIGHT)) {
                    SubscriptionManager.getInstance().setDprPlanActive();
                    InAppBillingActivity2.getButtonMonthlyDPR(activity).setText(activity.getString(R.string.text_subscribed));
                    InAppBillingActivity2.getButtonMonthlyDPR(activity).setEnabled(false);
                }
                if (sku.equalsIgnoreCase(PRODUCT_KEY_LEDGER)) {
                    SubscriptionManager.getInstance().setDprPlanActive();
                    InAppBillingActivity2.getButtonMonthlyDPR(activity).setText(activity.getString(R.string.text_subscribed));
                    InAppBillingActivity2.getButtonMonthlyDPR(activity).setEnabled(false);
                    InAppBillingActivity2.getButtonYearlyDPR(activity).setText(activity.getString(R.string.text_subscribed));
                    InAppBillingActivity2.getButtonYearlyDPR(activity).setEnabled(false);
                }
                if (sku.equalsIgnoreCase(PRODUCT_KEY_LOOKUPKEY_TEN)) {
                    SubscriptionManager.getInstance().setReceptionistPlanActive();
                    InAppBillingActivity2.getButtonMonthlyRA(activity).setText(activity.getString(R.string.text_subscribed));
                    InAppBillingActivity2.getButtonMonthlyRA(activity).setEnabled(false);
                }
                if (sku.equalsIgnoreCase(PRODUCT_KEY_LOOKUPKEY_NINE)) {
                    SubscriptionManager.getInstance().setReceptionistPlanActive();
                    InAppBillingActivity2.getButtonMonthlyRA(activity).setText(activity.getString(R.string.text_subscribed));
                    InAppBillingActivity2.getButtonMonthlyRA(activity).setEnabled(false);
                    InAppBillingActivity2.getButtonYearlyRA(activity).setText(activity.getString(R.string.text_subscribed));
                    InAppBillingActivity2.getButtonYearlyRA(activity).setEnabled(false);
                }
                // Logged once per qualifying purchase, reflecting the flags set so far in the
                // loop.
                Log.d(TAG, "User is " + (SubscriptionManager.getInstance().isPremium() ? "PREMIUM" : "NOT PREMIUM"));
            }
        }

        // The code checked is the product query's, passed down from onSetupFinished, not the
        // purchase query's; 2 is SERVICE_UNAVAILABLE in the billing library. If the activity is
        // already finishing or destroyed, the method returns at once and skips both the dialog and
        // the dismissal below.
        int errorCode = billingResult.getResponseCode();
        if (errorCode == 2) {
            if (activity.isFinishing() || activity.isDestroyed()) {
                // do not show any dialog
                return;
            }
            // The dialog's only button closes the whole purchase screen through onDialogDismissed.
            AlertDialog alertDialog = new AlertDialog.Builder(activity, R.style.CustomDialogStyle)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.text_unable_to_load_data)
                    .setPositiveButton(R.string.action_close, this::onDialogDismissed).create();
            alertDialog.show();
        } else if (InAppBillingActivity2.getUserProfile(activity) != null
                && InAppBillingActivity2.getUserProfile(activity).getFirebaseUId() != null) {
            // upload the purchase history
            InAppPaymentHistoryJobService.enqueue(activity.getApplicationContext(), purchaseList);
        }
        // Reached on every path except the early return above, so the progress dialog closes even
        // while the error dialog is showing.
        InAppBillingActivity2.getProgressDialog(activity).dismiss();
    }

    /**
     * Matches DialogInterface.OnClickListener so it can be passed as a method reference. Both
     * arguments are ignored and the activity finishes.
     */
    private void onDialogDismissed(DialogInterface dialog, int index) {
        activity.finish();
    }

    /**
     * Receives the outcome of a billing flow launched from onClick. Code 0 (OK) with a list
     * consumes each new completed purchase and leaves closing the dialog to acknowledgePurchase.
     * Code 1 (USER_CANCELED) opens payment help. Any other code just closes the progress dialog
     * while the activity exists.
     */
    @Override
    public void onPurchasesResult(BillingResult billingResult, List<Purchase> purchaseList) {
        if (billingResult.getResponseCode() == 0
                && purchaseList != null) {
            Toast.makeText(activity, "Purchased New Item", Toast.LENGTH_SHORT).show();

            for (Purchase purchase : purchaseList) {
                Log.d(TAG, "onPurchasesUpdated: purchase: " + purchase.getOriginalJson());
                // do payment acknowledgement here
                if (purchase.getSkus().isEmpty()) {
                    continue;
                }
                String sku = (String) purchase.getSkus().get(0);
                // Only completed (state 1), not yet acknowledged purchases are consumed; in the
                // billing library, consuming also acknowledges them. sku and purchase are captured
                // per iteration, so each callback handles its own purchase. The callback may run
                // off the UI thread, hence acknowledgeOnUiThread.
                if (purchase.getPurchaseState() == 1 && !purchase.isAcknowledged()) {
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    InAppBillingActivity2.getBillingManager(activity).billingClient.consumeAsync(consumeParams, (billingResult2, purchaseToken) -> {
                        // Handle the result of the acknowledgement
                        acknowledgeOnUiThread(sku, purchase, billingResult2);
                    });
                }
            }

            // Queued right away, not after consumption completes. It is queued only when
            // AppUtils.isProductionLevel() is true and the profile has a non-empty Firebase UID.
            if (AppUtils.isProductionLevel()
                    && InAppBillingActivity2.getUserProfile(activity).getFirebaseUId() != null
                    && !InAppBillingActivity2.getUserProfile(activity).getFirebaseUId().isEmpty()) {
                // upload the purchase history
                InAppPaymentHistoryJobService.enqueue(activity.getApplicationContext(), purchaseList);
            }
        } else if (billingResult.getResponseCode() == 1) {
            // A destroyed activity cannot show the dialog or add the fragment below, so nothing is
            // done.
            if (activity.isDestroyed()) {
                // do not process any logic
                return;
            }
            InAppBillingActivity2.getProgressDialog(activity).dismiss();

            // Reads the product JSON file. A P0_payment entry makes its description appear in a
            // ProductDetailsSheet and triggers a request for a payment assist email with no
            // reasons. Without that entry, the user picks reasons in showPaymentAssistDialog
            // instead. A LanbeMexException from this block is only printed.
            File productsDetailJSONFile = FileManager.getInstance()
                    .getFile(InAppBillingActivity2.getProgressDialog(activity).getContext(), activity.getString(R.string.text_products_json_file_name));
            try {
                JsonObject jsonDataObject = JsonParser.parseString(FileManager.getInstance().readFile(productsDetailJSONFile)).getAsJsonObject();
                if (jsonDataObject.has("P0_payment")) {
                    JsonObject P0_paymentJSONObject = jsonDataObject.get("P0_payment").getAsJsonObject();
                    String title = P0_paymentJSONObject.get("title").getAsString();
                    String description = P0_paymentJSONObject.get("description").getAsString();

                    // The sheet receives the product logo and the description as arguments; the
                    // entry's title is used only as the fragment tag.
                    Fragment sheet = SisterProductsFragment.ProductDetailsSheet.newInstance();
                    Bundle args = new Bundle();
                    args.putInt("imageProductLogo", R.drawable.ic_lanbemex_zip);
                    args.putString("textProductDetails", description);
                    sheet.setArguments(args);
                    FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.add(sheet, title);
                    // commitAllowingStateLoss lets the sheet be added even after the activity's
                    // state was saved. In that case the transaction is lost if the activity is
                    // recreated.
                    fragmentTransaction.commitAllowingStateLoss();

                    // ask the server to send the payment assist email
                    final String DOCTOR_SERVER_ID = RealmController.getInstance().getDoctorServerId(null);
                    AsyncTask.execute(() -> sendPaymentAssistEmail(DOCTOR_SERVER_ID));
                } else {
                    InAppBillingActivity2.showPaymentAssistDialog(activity);
                }
            } catch (LanbeMexException e) {
                e.printStackTrace();
            }
        } else {
            // Handle any other response code
            if (activity.isDestroyed()) {
                return;
            }
            // Any other code only closes the progress dialog; no message is shown.
            InAppBillingActivity2.getProgressDialog(activity).dismiss();
        }
    }

    /**
     * Only logs the disconnect. The progress dialog and the buttons are left as they are.
     */
    @Override
    public void onServiceDisconnected() {
        Log.e(TAG, "onBillingServiceDisconnected: Google Play Billing Disconnected");
    }

    /**
     * Bridges the consume callback to the UI thread and reorders the arguments for
     * acknowledgePurchase.
     */
    private void acknowledgeOnUiThread(String sku, Purchase purchase, BillingResult ackPurchaseResult) {
        activity.runOnUiThread(() -> acknowledgePurchase(ackPurchaseResult, sku, purchase));
    }

    /**
     * Applies a just-consumed purchase by product key: sets the SubscriptionManager flag, marks
     * buttons, and attaches the Purchase to its BillingProduct in productMap. productMap is where
     * onClick finds old purchase tokens when switching subscriptions. A known key then queues the
     * upload, closes the dialog and leaves the screen; an unknown key only shows an error toast.
     * The result code is logged but does not change the path taken.
     */
    private void acknowledgePurchase(BillingResult acknowledgePurchaseResult,
                                     String sku,
                                     Purchase purchase) {
        // Handle the result of the acknowledge
        Log.d(TAG, "onAcknowledgePurchaseResponse: " + acknowledgePurchaseResult.getDebugMessage());
        // PRODUCT_KEY_LOOKUPKEY_FOUR only has its Purchase attached; no flag or button changes.
        if (sku.equalsIgnoreCase(PRODUCT_KEY_LOOKUPKEY_FOUR)) {
            BillingProduct BillingProduct = InAppBillingActivity2.getBillingManager(activity).productMap.get(PRODUCT_KEY_LOOKUPKEY_FOUR);
            if (BillingProduct != null) {
                BillingProduct.setPurchase(purchase);
            }
        } else if (sku.equalsIgnoreCase(PRODUCT_KEY_LOOKUPKEY_THREE)) {
            SubscriptionManager.getInstance().setDoctorPlanActive();
            BillingProduct BillingProduct = InAppBillingActivity2.getBillingManager(activity).productMap.get(PRODUCT_KEY_LOOKUPKEY_THREE);
            if (BillingProduct != null) {
                BillingProduct.setPurchase(purchase);
            }
        } else if (sku.equalsIgnoreCase(PRODUCT_KEY_FIRST)
                || sku.equalsIgnoreCase(PRODUCT_KEY_LOOKUPKEY_TWO)) {
            SubscriptionManager.getInstance().setDoctorPlanActive();
            InAppBillingActivity2.getDoCard(activity).setVisibility(View.GONE);
            InAppBillingActivity2.getDprCard(activity).setVisibility(View.GONE);
            InAppBillingActivity2.getRaCard(activity).setVisibility(View.VISIBLE);
            InAppBillingActivity2.getButtonForever(activity).setText(activity.getString(R.string.action_amount_paid));
            InAppBillingActivity2.getButtonForever(activity).setEnabled(false);

            InAppBillingActivity2.getButtonForeverDiscounted(activity).setText(activity.getString(R.string.action_amount_paid));
            InAppBillingActivity2.getButtonForeverDiscounted(activity).setEnabled(false);
            InAppBillingActivity2.getButtonMonthlyDO(activity).setEnabled(false);
            InAppBillingActivity2.getButtonYearlyDO(activity).setEnabled(false);
        } else if (sku.equalsIgnoreCase(PRODUCT_KEY_LOOKUPKEY_FIVE)) {
            SubscriptionManager.getInstance().setDoctorPlanActive();
            InAppBillingActivity2.getButtonMonthlyDO(activity).setText(activity.getString(R.string.text_subscribed));
            InAppBillingActivity2.getButtonMonthlyDO(activity).setEnabled(false);
            BillingProduct BillingProduct = InAppBillingActivity2.getBillingManager(activity).productMap.get(PRODUCT_KEY_LOOKUPKEY_FIVE);
            if (BillingProduct != null) {
                BillingProduct.setPurchase(purchase);
            }
        } else if (sku.equalsIgnoreCase(PRODUCT_KEY_FOURTH)) {
            SubscriptionManager.getInstance().setDoctorPlanActive();
            InAppBillingActivity2.getButtonMonthlyDO(activity).setText(activity.getString(R.string.text_subscribed));
            InAppBillingActivity2.getButtonMonthlyDO(activity).setEnabled(false);
            InAppBillingActivity2.getButtonYearlyDO(activity).setText(activity.getString(R.string.text_subscribed));
            InAppBillingActivity2.getButtonYearlyDO(activity).setEnabled(false);
            BillingProduct BillingProduct = InAppBillingActivity2.getBillingManager(activity).productMap.get(PRODUCT_KEY_FOURTH);
            if (BillingProduct != null) {
                BillingProduct.setPurchase(purchase);
            }
        } else if (sku.equalsIgnoreCase(PRODUCT_KEY_LOOKUPKEY_EIGHT)) {
            SubscriptionManager.getInstance().setDprPlanActive();
            InAppBillingActivity2.getButtonMonthlyDPR(activity).setText(activity.getString(R.string.text_subscribed));
            InAppBillingActivity2.getButtonMonthlyDPR(activity).setEnabled(false);
            BillingProduct BillingProduct = InAppBillingActivity2.getBillingManager(activity).productMap.get(PRODUCT_KEY_LOOKUPKEY_EIGHT);
            if (BillingProduct != null) {
                BillingProduct.setPurchase(purchase);
            }
        } else if (sku.equalsIgnoreCase(PRODUCT_KEY_LEDGER)) {
            SubscriptionManager.getInstance().setDprPlanActive();
            InAppBillingActivity2.getButtonMonthlyDPR(activity).setText(activity.getString(R.string.text_subscribed));
            InAppBillingActivity2.getButtonMonthlyDPR(activity).setEnabled(false);
            InAppBillingActivity2.getButtonYearlyDPR(activity).setText(activity.getString(R.string.text_subscribed));
            InAppBillingActivity2.getButtonYearlyDPR(activity).setEnabled(false);
            BillingProduct BillingProduct = InAppBillingActivity2.getBillingManager(activity).productMap.get(PRODUCT_KEY_LEDGER);
            if (BillingProduct != null) {
                BillingProduct.setPurchase(purchase);
            }
        } else if (sku.equalsIgnoreCase(PRODUCT_KEY_LOOKUPKEY_TEN)) {
            SubscriptionManager.getInstance().setReceptionistPlanActive();
            InAppBillingActivity2.getButtonMonthlyRA(activity).setText(activity.getString(R.string.text_subscribed));
            InAppBillingActivity2.getButtonMonthlyRA(activity).setEnabled(false);
            BillingProduct BillingProduct = InAppBillingActivity2.getBillingManager(activity).productMap.get(PRODUCT_KEY_LOOKUPKEY_TEN);
            if (BillingProduct != null) {
                BillingProduct.setPurchase(purchase);
            }
        } else if (sku.equalsIgnoreCase(PRODUCT_KEY_LOOKUPKEY_NINE)) {
            SubscriptionManager.getInstance().setReceptionistPlanActive();
            InAppBillingActivity2.getButtonMonthlyRA(activity).setText(activity.getString(R.string.text_subscribed));
            InAppBillingActivity2.getButtonMonthlyRA(activity).setEnabled(false);
            InAppBillingActivity2.getButtonYearlyRA(activity).setText(activity.getString(R.string.text_subscribed));
            InAppBillingActivity2.getButtonYearlyRA(activity).setEnabled(false);
            BillingProduct BillingProduct = InAppBillingActivity2.getBillingManager(activity).productMap.get(PRODUCT_KEY_LOOKUPKEY_NINE);
            if (BillingProduct != null) {
                BillingProduct.setPurchase(purchase);
            }
        } else {
            Toast.makeText(activity, activity.getString(R.string.msg_iab_error_invalid_request),
                    Toast.LENGTH_LONG).show();

            InAppBillingActivity2.getProgressDialog(activity).dismiss();
            return;
        }

        // Uses the application context so the job does not depend on this activity, which finishes
        // below.
        InAppPaymentAppEngineJobService.enqueue(activity.getApplicationContext(), purchase);

        // close progress dialog
        InAppBillingActivity2.getProgressDialog(activity).dismiss();

        // continue to the next screen
        if (InAppBillingActivity2.isOpenPatientDetails(activity)) {
            // Create the explicit intent with target activity
            Intent customersActivityIntent = new Intent(LanbeMexApplication.appContext, PatientDetailsActivity.class);
            // openPatientDetails comes from the OPEN_PATIENT_DETAILS_ACTIVITY extra read in
            // onCreate. When it is false, the invite screen opens instead.
            activity.startActivityForResult(customersActivityIntent, 102);
        } else {
            activity.startActivity(new Intent(activity, InviteActivity.class));
        }
        // Runs on both navigation paths, so after a successful purchase the purchase screen leaves
        // the back stack.
        activity.finish();
    }

    /**
     * Requests the SEND_PAYMENT_ASSIST_EMAIL operation with an empty reasons array, in the same
     * request shape as the reason-based variant in InAppBillingActivity2. It blocks on
     * Call.execute, so it must run off the main thread. Any exception, including a null body or a
     * network failure, is printed and swallowed; a non-SUCCESS status is only logged.
     */
    public static void sendPaymentAssistEmail(String DOCTOR_SERVER_ID) {
        try {
            ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
            RequestObject requestObject = new RequestObject();
            requestObject.setOpCode("SEND_PAYMENT_ASSIST_EMAIL");
            requestObject.setVersionNumber("119");
            requestObject.setTimeToLive(0L);

            JsonObject reqJsonObject = new JsonObject();
            reqJsonObject.add("reasonsJSONArray", new JsonArray());
            reqJsonObject.addProperty("DOCTOR_SERVER_ID", DOCTOR_SERVER_ID);
            requestObject.setReqJsonObject(reqJsonObject);

            Call<ResponseObject> call = apiInterface.sendPaymentAssistEmail(requestObject);
            retrofit2.Response<ResponseObject> response = call.execute();
            ResponseObject respBody = response.body();

            if (!respBody.getStatus().equals("SUCCESS")) {
                Log.d(TAG, "onHandleIntent: SEND_PAYMENT_ASSIST_EMAIL Response: " + respBody.getServerMessage());

            } else {
                Log.d(TAG, "onHandleIntent: SEND_PAYMENT_ASSIST_EMAIL sent successfully: " + respBody.getServerMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
