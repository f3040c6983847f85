package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.MutableLiveData;

import in.lanbemex.android.LanbeMexApplication;

/**
 * Plan state behind the licence checks, kept in the "LanbeMexPreferences" file. A fresh install
 * has none of the keys, so every check refuses until the code's own purchase, restore, guest or
 * tester paths set a flag.
 *
 * Tiers, by the products that open them (BillingManager, BillingListener, AppUtils and
 * InAppPaymentRestoreJobService agree on the product, not on the tier names):
 * - doctor plan: DO monthly/yearly (lookupKeyFive, fourthStringKey) and the lifetime packs
 *   (firstStringKey, lookupKeyTwo, lookupKeyThree). Set by markFirstTierPurchased,
 *   setDoctorPlanActive, activatePrimaryPlan, activatePremium (lifetime), tester unlockPremium.
 * - DPR plan, doctor plan with receptionist (lookupKeyEight, ledgerKey). Set by
 *   markSecondTierPurchased, setDprPlanActive, activateTertiaryPlan (the restore job's name),
 *   activateFeaturePack (legacy).
 * - receptionist add-on RA (lookupKeyTen, lookupKeyNine). Set by markThirdTierPurchased,
 *   setReceptionistPlanActive, activateSecondaryPlan (the restore job's name), activateAddOnPack
 *   (legacy), tester unlockReceptionist.
 * - staff: a receptionist device whose doctor holds a DPR or RA purchase (MainActivity), set by
 *   setSubscribed.
 * Checks:
 * - isPremium, isPaidPlan, isPremiumPlan, canSendSmsReminders, isPaymentLinkAllowed,
 *   isOnlinePaymentEnabled: doctor or DPR plan.
 * - hasReceptionistPlan, hasReceptionAccess, isSyncEnabled, isFirestoreEnabled, isEnabled: DPR, RA
 *   or staff (multi-device sync comes with the receptionist plans: TesterActivity starts the
 *   realtime sync after unlockReceptionist, not after unlockPremium).
 * - isSubscribed, isActive, hasActivePlan: any of the above; isFreeUser is its negation.
 * - isTrial: no plan and not switched to free-forever mode (the patient/visit quota applies).
 * - hasLifetimePlan: a lifetime pack restored through activatePremium.
 * - isGuestUser, isGuest, isAnonymous: the "@example.com" guest account (not a plan).
 */
public class SubscriptionManager {
    private static final String PREFS = "LanbeMexPreferences";
    private static final String KEY_DOCTOR = "SUB_DOCTOR_PLAN";
    private static final String KEY_DPR = "SUB_DPR_PLAN";
    private static final String KEY_RECEPTIONIST = "SUB_RECEPTIONIST_PLAN";
    private static final String KEY_LIFETIME = "SUB_LIFETIME_PLAN";
    private static final String KEY_STAFF = "SUB_STAFF_SUBSCRIBED";
    private static final String KEY_GUEST = "SUB_GUEST_USER";
    private static final String KEY_FREE_FOREVER = "SUB_FREE_FOREVER";

    /** Posts the plan summary (toString) whenever the state changes or is refreshed. */
    public static final MutableLiveData<String> status = new MutableLiveData<>();

    private static SubscriptionManager instance;

    public static synchronized SubscriptionManager getInstance() {
        if (instance == null) {
            instance = new SubscriptionManager();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return LanbeMexApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private boolean flag(String key) {
        return prefs().getBoolean(key, false);
    }

    private void set(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
        refreshStatus();
    }

    // purchase paths (BillingManager, BillingListener)
    public void markFirstTierPurchased() { set(KEY_DOCTOR, true); }

    public void markSecondTierPurchased() { set(KEY_DPR, true); }

    public void markThirdTierPurchased() { set(KEY_RECEPTIONIST, true); }

    public void setDoctorPlanActive() { set(KEY_DOCTOR, true); }

    public void setDprPlanActive() { set(KEY_DPR, true); }

    public void setReceptionistPlanActive() { set(KEY_RECEPTIONIST, true); }

    // restore paths (AppUtils.restorePremiumPurchases, InAppPaymentRestoreJobService)
    public void activatePremium() {
        prefs().edit().putBoolean(KEY_LIFETIME, true).apply();
        set(KEY_DOCTOR, true);
    }

    public void activateAddOnPack() { set(KEY_RECEPTIONIST, true); }

    public void activateFeaturePack() { set(KEY_DPR, true); }

    public void activatePrimaryPlan() { set(KEY_DOCTOR, true); }

    public void activateSecondaryPlan() { set(KEY_RECEPTIONIST, true); }

    public void activateTertiaryPlan() { set(KEY_DPR, true); }

    /** Clears every purchase before the store's purchases are read again. */
    public void resetPurchases() {
        prefs().edit()
                .remove(KEY_DOCTOR).remove(KEY_DPR).remove(KEY_RECEPTIONIST)
                .remove(KEY_LIFETIME).remove(KEY_STAFF)
                .apply();
        refreshStatus();
    }

    // staff path (MainActivity: the doctor's DPR/RA purchase is still active)
    public void setSubscribed() { set(KEY_STAFF, true); }

    // guest paths (MainActivity, LoginActivity: "@example.com" accounts)
    public void setGuestUser() { set(KEY_GUEST, true); }

    public void activate() { setGuestUser(); }

    // quota path (MainActivity.showSyncStatus)
    public void enableFreeForeverMode() { set(KEY_FREE_FOREVER, true); }

    // tester paths (TesterActivity)
    public void unlockPremium() { set(KEY_DOCTOR, true); }

    public void unlockReceptionist() { set(KEY_RECEPTIONIST, true); }

    public void switchToFree() { resetPurchases(); }

    /** The free plan shows only the newest visit; observers of status learn of it. */
    public void onPastVisitsRestricted() {
        status.postValue("PAST_VISITS_RESTRICTED " + this);
    }

    public void refresh() { refreshStatus(); }

    public void refreshStatus() {
        status.postValue(toString());
    }

    private boolean doctorPlan() {
        return flag(KEY_DOCTOR) || flag(KEY_DPR);
    }

    private boolean receptionistPlan() {
        return flag(KEY_DPR) || flag(KEY_RECEPTIONIST) || flag(KEY_STAFF);
    }

    public boolean isPremium() { return doctorPlan(); }

    public boolean isPaidPlan() { return doctorPlan(); }

    public boolean isPremiumPlan() { return doctorPlan(); }

    public boolean canSendSmsReminders() { return doctorPlan(); }

    public boolean isPaymentLinkAllowed() { return doctorPlan(); }

    public boolean isOnlinePaymentEnabled() { return doctorPlan(); }

    public boolean hasReceptionistPlan() { return receptionistPlan(); }

    public boolean hasReceptionAccess() { return receptionistPlan(); }

    public boolean isSyncEnabled() { return receptionistPlan(); }

    public boolean isFirestoreEnabled() { return receptionistPlan(); }

    public boolean isEnabled() { return receptionistPlan(); }

    public boolean isSubscribed() { return doctorPlan() || receptionistPlan(); }

    public boolean isActive() { return isSubscribed(); }

    public boolean hasActivePlan() { return isSubscribed(); }

    public boolean isFreeUser() { return !isSubscribed(); }

    public boolean isTrial() { return !isSubscribed() && !flag(KEY_FREE_FOREVER); }

    public boolean hasLifetimePlan() { return flag(KEY_LIFETIME); }

    public boolean isGuestUser() { return flag(KEY_GUEST); }

    public boolean isGuest() { return isGuestUser(); }

    public boolean isAnonymous() { return isGuestUser(); }

    @Override
    public String toString() {
        return "doctorPlan=" + flag(KEY_DOCTOR)
                + ", dprPlan=" + flag(KEY_DPR)
                + ", receptionistPlan=" + flag(KEY_RECEPTIONIST)
                + ", lifetime=" + flag(KEY_LIFETIME)
                + ", staffSubscribed=" + flag(KEY_STAFF)
                + ", guest=" + flag(KEY_GUEST)
                + ", freeForever=" + flag(KEY_FREE_FOREVER)
                + ", premium=" + isPremium()
                + ", sync=" + isSyncEnabled();
    }
}
