package in.lanbemex.android.in_app_billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.clinic2.ReminderTemplates;
import app.util.AppUtils;
import app.util.SubscriptionManager;

/**
 * The plan gates (jobs.md §3) behind SubscriptionManager: closed on a fresh install and opened,
 * tier by tier, only by purchases that BillingManager reads from the store. The store here is
 * test code: a BillingClient that answers the purchases each test hands it.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingPlanTest {

    private SubscriptionManager plans;

    @Before
    public void freshInstall() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).edit().clear().commit();
        plans = SubscriptionManager.getInstance();
    }

    @Test
    public void freshInstallIsUnpaidAndEveryGateRefuses() {
        assertNoDoctorPlan();
        assertNoReceptionistPlan();
        assertFalse(plans.isSubscribed());
        assertFalse(plans.isActive());
        assertFalse(plans.hasActivePlan());
        assertFalse(plans.hasLifetimePlan());
        assertFalse(plans.isGuestUser());
        assertTrue(plans.isFreeUser());
        assertTrue(plans.isTrial());
    }

    @Test
    public void servedBillingLibraryWithoutStoreLeavesTheInstallUnpaid() {
        final boolean[] setupFinished = {false};
        new BillingManager().initialize(RuntimeEnvironment.getApplication(), new BillingManager.BillingCallback() {
            @Override
            public void onSetupFinished(BillingResult billingResult) {
                setupFinished[0] = true;
            }

            @Override
            public void onServiceDisconnected() {
            }

            @Override
            public void onPurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(setupFinished[0]);
        assertFalse(plans.isSubscribed());
    }

    @Test
    public void doctorSubscriptionOpensTheDoctorFeaturesOnly() throws Exception {
        List<Purchase> delivered = report(Collections.emptyList(),
                Collections.singletonList(purchase(ReminderTemplates.lookupKeyFive, 0)));

        assertEquals(1, delivered.size());
        assertDoctorPlan();
        assertNoReceptionistPlan();
        assertFalse(plans.hasLifetimePlan());
        assertTrue(plans.isSubscribed());
        assertFalse(plans.isTrial());
        assertFalse(plans.isFreeUser());
    }

    @Test
    public void lifetimePackOpensTheDoctorFeaturesOnly() throws Exception {
        report(Collections.singletonList(purchase(ReminderTemplates.firstStringKey, 0)), Collections.emptyList());

        assertDoctorPlan();
        assertNoReceptionistPlan();
    }

    @Test
    public void receptionistAddOnOpensReceptionAndSyncOnly() throws Exception {
        report(Collections.emptyList(), Collections.singletonList(purchase(ReminderTemplates.lookupKeyNine, 0)));

        assertNoDoctorPlan();
        assertTrue(plans.hasReceptionistPlan());
        assertTrue(plans.hasReceptionAccess());
        assertTrue(plans.isSyncEnabled());
        assertTrue(plans.isFirestoreEnabled());
        assertTrue(plans.isEnabled());
        assertTrue(plans.isSubscribed());
    }

    @Test
    public void doctorWithReceptionistPlanOpensBothTiers() throws Exception {
        report(Collections.emptyList(), Collections.singletonList(purchase(ReminderTemplates.ledgerKey, 0)));

        assertDoctorPlan();
        assertTrue(plans.hasReceptionistPlan());
        assertTrue(plans.isFirestoreEnabled());
    }

    @Test
    public void pendingPurchaseOpensNothing() throws Exception {
        // purchaseState 4 in the store's JSON is a pending payment
        List<Purchase> delivered = report(Collections.emptyList(),
                Collections.singletonList(purchase(ReminderTemplates.lookupKeyFive, 4)));

        assertTrue(delivered.isEmpty());
        assertNoDoctorPlan();
        assertFalse(plans.isSubscribed());
    }

    @Test
    public void quotaPackRaisesThePatientQuotaButOpensNoPlan() throws Exception {
        AppUtils.pendingCount = 50;
        report(Collections.singletonList(purchase(ReminderTemplates.lookupKeyFour, 0)), Collections.emptyList());

        assertEquals(51, AppUtils.pendingCount);
        assertFalse(plans.isSubscribed());
        assertTrue(plans.isTrial());
    }

    @Test
    public void restoreStartsFromNothingSoAnEndedPlanClosesTheGates() throws Exception {
        report(Collections.emptyList(), Collections.singletonList(purchase(ReminderTemplates.ledgerKey, 0)));
        assertTrue(plans.isSubscribed());

        // AppUtils.restorePremiumPurchases resets before it reads the store again; the store no
        // longer reports the subscription
        plans.resetPurchases();
        report(Collections.emptyList(), Collections.emptyList());

        assertNoDoctorPlan();
        assertNoReceptionistPlan();
        assertFalse(plans.isSubscribed());
    }

    private void assertDoctorPlan() {
        assertTrue(plans.isPremium());
        assertTrue(plans.isPaidPlan());
        assertTrue(plans.isPremiumPlan());
        assertTrue(plans.canSendSmsReminders());
        assertTrue(plans.isPaymentLinkAllowed());
        assertTrue(plans.isOnlinePaymentEnabled());
    }

    private void assertNoDoctorPlan() {
        assertFalse(plans.isPremium());
        assertFalse(plans.isPaidPlan());
        assertFalse(plans.isPremiumPlan());
        assertFalse(plans.canSendSmsReminders());
        assertFalse(plans.isPaymentLinkAllowed());
        assertFalse(plans.isOnlinePaymentEnabled());
    }

    private void assertNoReceptionistPlan() {
        assertFalse(plans.hasReceptionistPlan());
        assertFalse(plans.hasReceptionAccess());
        assertFalse(plans.isSyncEnabled());
        assertFalse(plans.isFirestoreEnabled());
        assertFalse(plans.isEnabled());
    }

    private static Purchase purchase(String productId, int jsonPurchaseState) throws Exception {
        String json = "{\"orderId\":\"GPA.TEST-" + productId + "\",\"packageName\":\"in.lanbemex.android\","
                + "\"productId\":\"" + productId + "\",\"purchaseTime\":1700000000000,"
                + "\"purchaseState\":" + jsonPurchaseState + ",\"purchaseToken\":\"token-" + productId + "\","
                + "\"acknowledged\":true}";
        return new Purchase(json, "test-signature");
    }

    /** Runs BillingManager.queryPurchases against a store answering these in-app and subscription purchases. */
    private static List<Purchase> report(List<Purchase> inApp, List<Purchase> subscriptions) throws Exception {
        BillingManager billingManager = new BillingManager();
        billingManager.billingClient = new StoreInTests(new ArrayList<>(Arrays.asList(inApp, subscriptions)));
        final List<Purchase> delivered = new ArrayList<>();
        billingManager.queryPurchases(delivered::addAll);
        shadowOf(Looper.getMainLooper()).idle();
        return delivered;
    }

    /** A store that answers each purchase query with the next list (in-app first, then subscriptions). */
    private static final class StoreInTests extends BillingClient {
        private static final BillingResult OK = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        private final List<List<Purchase>> answers;

        StoreInTests(List<List<Purchase>> answers) {
            this.answers = answers;
        }

        @Override
        public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            listener.onQueryPurchasesResponse(OK, answers.remove(0));
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            listener.onAcknowledgePurchaseResponse(OK);
        }

        @Override
        public int getConnectionState() {
            return BillingClient.ConnectionState.CONNECTED;
        }

        @Override
        public BillingResult isFeatureSupported(String feature) {
            throw new UnsupportedOperationException();
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            throw new UnsupportedOperationException();
        }

        @Override
        public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void endConnection() {
        }

        @Override
        public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void startConnection(BillingClientStateListener listener) {
            throw new UnsupportedOperationException();
        }
    }
}
