/*
 * Tests the free quota read from a settings hash, then the SubscriptionManager flags after the
 * free-forever, guest and tester switch-to-free paths. Each test starts from cleared preferences
 * and the shared manager instance, calls one switching method, and reads the flags that result.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The free patient/visit quota: its size comes from the settings hash, and the switches
 * the quota path (free-forever) and the guest path make on SubscriptionManager open no plan.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionQuotaTest {

    /**
     * The singleton under test, fetched only after the preferences have been cleared.
     */
    private SubscriptionManager plans;

    @Before
    public void freshInstall() {
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the preferences are empty before the manager is
        // fetched. The free-forever test expects a trial in this fresh state.
        context.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).edit().clear().commit();
        plans = SubscriptionManager.getInstance();
    }

    @Test
    public void quotaComesFromTheSettingsHash() {
        // The same mapping as in AppUtilsTest: the hash of 50 gives 50, the hash of 7 gives 0, and
        // empty input gives 0.
        assertEquals(50, AppUtils.quotaFromHash(AppUtils.sha256Hex("50")));
        assertEquals(0, AppUtils.quotaFromHash(AppUtils.sha256Hex("7")));
        assertEquals(0, AppUtils.quotaFromHash(""));
    }

    @Test
    public void freeForeverModeEndsTheTrialWithoutOpeningAPlan() {
        assertTrue(plans.isTrial());

        // After this call the trial has ended, yet no plan, subscription or premium is open, and
        // the user counts as free.
        plans.enableFreeForeverMode();

        assertFalse(plans.isTrial());
        assertFalse(plans.hasActivePlan());
        assertFalse(plans.isSubscribed());
        assertTrue(plans.isFreeUser());
        assertFalse(plans.isPremium());
    }

    @Test
    public void guestAccountOpensNoPlan() {
        // activate() with no account set up yields a guest that is anonymous and free, with
        // neither premium nor a receptionist plan.
        plans.activate();

        assertTrue(plans.isGuestUser());
        assertTrue(plans.isAnonymous());
        assertFalse(plans.isPremium());
        assertFalse(plans.hasReceptionistPlan());
        assertTrue(plans.isFreeUser());
    }

    @Test
    public void testerSwitchToFreeClosesAnUnlockedPlan() {
        // Unlocking the receptionist plan turns Firestore on. Switching to free must turn it off
        // again and end the subscription.
        plans.unlockReceptionist();
        assertTrue(plans.isFirestoreEnabled());

        plans.switchToFree();

        assertFalse(plans.isFirestoreEnabled());
        assertFalse(plans.isSubscribed());
    }
}
