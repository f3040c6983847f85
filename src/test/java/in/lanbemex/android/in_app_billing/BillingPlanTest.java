/*
 * Tests that SubscriptionManager's gate methods follow the purchases the store reports. Each test
 * starts from cleared preferences. It feeds purchases through StoreInTests.report, which takes two
 * purchase lists and returns the purchases it delivered. It then checks the gates through three
 * helper assertions that group the doctor and receptionist checks. One test drives a real
 * BillingManager against the host store and polls the main looper until its callbacks arrive.
 */
package in.lanbemex.android.in_app_billing;

import static in.lanbemex.android.in_app_billing.StoreInTests.purchase;
import static in.lanbemex.android.in_app_billing.StoreInTests.report;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.clinic2.ReminderTemplates;
import app.util.AppUtils;
import app.util.SubscriptionManager;

/**
 * The plan gates behind SubscriptionManager: closed on a fresh install and opened,
 * tier by tier, only by purchases that BillingManager reads from the store. The test host's store
 * (PlayStoreStandIn) reports none; a paid plan comes only from test code: a BillingClient that
 * answers the purchases each test hands it.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingPlanTest {

    /**
     * The gates under test. Each test obtains this object after the preferences are cleared.
     */
    private SubscriptionManager plans;

    @Before
    public void freshInstall() {
        Context context = RuntimeEnvironment.getApplication();
        // Every test starts from an empty preferences file. commit() writes synchronously, so the
        // clear has finished before getInstance runs.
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
        // A fresh install counts as a free user on trial, yet every paid gate stays closed and it
        // is not a guest.
        assertTrue(plans.isTrial());
    }

    @Test
    public void storeWithNoPurchaseLeavesTheInstallUnpaid() throws Exception {
        // A one-element array lets the anonymous callback set a flag that the enclosing method
        // reads afterwards.
        final boolean[] setupFinished = {false};
        BillingManager billingManager = new BillingManager();
        billingManager.initialize(RuntimeEnvironment.getApplication(), new BillingManager.BillingCallback() {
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
        // the store answers on the billing library's own thread
        for (int i = 0; i < 200 && !setupFinished[0]; i++, Thread.sleep(25)) shadowOf(Looper.getMainLooper()).idle();
        // Collects every purchase list passed to the callback, so the test can check both how many
        // deliveries happened and what each one held.
        final List<List<Purchase>> delivered = new ArrayList<>();
        billingManager.queryPurchases(delivered::add);
        // Like the setup loop, this waits at most 200 passes of 25 ms, about five seconds, idling
        // the main looper each pass so any callback posted there runs.
        for (int i = 0; i < 200 && delivered.isEmpty(); i++, Thread.sleep(25)) shadowOf(Looper.getMainLooper()).idle();

        // Expects exactly one delivery, and that delivery must be an empty list; a second delivery
        // or a missing one both fail.
        assertEquals(Collections.singletonList(Collections.emptyList()), delivered);
        assertFalse(plans.isSubscribed());
        assertTrue(plans.isTrial());
    }

    @Test
    public void doctorSubscriptionOpensTheDoctorFeaturesOnly() throws Exception {
        // A single purchase with state 0 is handed over as the second list, and report returns
        // what got through.
        List<Purchase> delivered = report(Collections.emptyList(),
                Collections.singletonList(purchase(ReminderTemplates.lookupKeyFive, 0)));

        // The purchase with state 0 is the only one handed over, and it is delivered.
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
        // This purchase goes in the first list, unlike the subscription cases, and it opens the
        // same doctor gates.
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
        // One product opens both tiers: all the doctor checks and the receptionist plan with
        // Firestore.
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

        // The pending purchase is not delivered, so report returns an empty list.
        assertTrue(delivered.isEmpty());
        assertNoDoctorPlan();
        assertFalse(plans.isSubscribed());
    }

    @Test
    public void quotaPackRaisesThePatientQuotaButOpensNoPlan() throws Exception {
        // pendingCount is static and outlives the test, so it is set to a known value first. The
        // pack adds one: 50 becomes 51.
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
        // The second report carries no purchases. It must leave the gates closed, so nothing from
        // the first report may survive resetPurchases.
        report(Collections.emptyList(), Collections.emptyList());

        assertNoDoctorPlan();
        assertNoReceptionistPlan();
        assertFalse(plans.isSubscribed());
    }

    /**
     * Checks all six doctor-tier gates open; the lifetime and subscription tests both rely on this
     * same set.
     */
    private void assertDoctorPlan() {
        assertTrue(plans.isPremium());
        assertTrue(plans.isPaidPlan());
        assertTrue(plans.isPremiumPlan());
        assertTrue(plans.canSendSmsReminders());
        assertTrue(plans.isPaymentLinkAllowed());
        assertTrue(plans.isOnlinePaymentEnabled());
    }

    /**
     * Mirror of assertDoctorPlan: all six doctor-tier gates must be closed.
     */
    private void assertNoDoctorPlan() {
        assertFalse(plans.isPremium());
        assertFalse(plans.isPaidPlan());
        assertFalse(plans.isPremiumPlan());
        assertFalse(plans.canSendSmsReminders());
        assertFalse(plans.isPaymentLinkAllowed());
        assertFalse(plans.isOnlinePaymentEnabled());
    }

    /**
     * Checks all five receptionist-tier gates closed, including sync and Firestore, which the
     * receptionist add-on opens.
     */
    private void assertNoReceptionistPlan() {
        assertFalse(plans.hasReceptionistPlan());
        assertFalse(plans.hasReceptionAccess());
        assertFalse(plans.isSyncEnabled());
        assertFalse(plans.isFirestoreEnabled());
        assertFalse(plans.isEnabled());
    }
}
