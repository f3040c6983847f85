/*
 * Rebuilds local subscription state from the doctor's in-app payment history stored in Firestore.
 * doWork reads each history document, compares its SKU with ReminderTemplates constants and calls
 * the matching SubscriptionManager activate method. Three SKUs are activated and also restored
 * through SyncRestoreHelper whatever their expiry. The remaining SKUs are activated only while
 * their expiryTimeMillis lies in the future. The work needs AppUtils.isDoctor() and a stored
 * doctor with a Firebase UID.
 */
package in.lanbemex.android.job_dispatcher.firebase.inAppPurchase;


import com.google.firebase.firestore.DocumentSnapshot;
import android.content.Context;
import android.text.TextUtils;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.clinic2.ReminderTemplates;

import app.clinic3.Doctor;
import app.data.RealmController;
import sync.SyncRestoreHelper;
import app.util.AppUtils;
import app.util.SubscriptionManager;

import in.lanbemex.android.firebase.FirestoreManager;

import io.realm.Realm;

public class InAppPaymentRestoreJobService extends Worker {
    /**
     * The Firestore helper comes from its singleton and supplies the payment history read in
     * doWork.
     */
    public final FirestoreManager firestoreManager;

    public InAppPaymentRestoreJobService(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        firestoreManager = FirestoreManager.getInstance();
    }

    public static void enqueue(Context context) {
        WorkManager workManager =  WorkManager.getInstance(context);
        OneTimeWorkRequest requestState = new OneTimeWorkRequest.Builder(InAppPaymentRestoreJobService.class)
                .build();
        workManager.enqueue(requestState);
    }

    @Override
    public Result doWork() {
        // This check comes before Realm is opened, so this early return has nothing to close.
        if (!AppUtils.isDoctor())
            return Result.success();

        Realm realm = Realm.getDefaultInstance();
        Doctor doctor = RealmController.getInstance().getDoctor(realm);

        if (doctor == null) {
            realm.close();
            return Result.success();
        }

        String doctorId = doctor.getFirebaseUId();
        if (TextUtils.isEmpty(doctorId)) {
            realm.close();
            return Result.success();
        }

        try {
            SyncRestoreHelper syncRestoreHelper = SyncRestoreHelper.getInstance(getApplicationContext());
            SubscriptionManager subscriptionInfo = SubscriptionManager.getInstance();
            // Documents are handled one by one; an exception on any of them ends the loop, so
            // later documents are not applied.
            for (DocumentSnapshot apiResponse : firestoreManager.fetchInAppPaymentHistory(doctorId).getDocuments()) {
                // A missing sku becomes an empty string, so the equalsIgnoreCase calls below
                // always have a non-null receiver.
                String SKU = AppUtils.firstNonNull(apiResponse.getString("sku"), "");
                // These SKUs are handled before the expiry check, so they activate and restore
                // even when expired or when no expiry is stored.
                if (SKU.equalsIgnoreCase(ReminderTemplates.lookupKeyThree)) {
                    subscriptionInfo.activatePrimaryPlan();
                    syncRestoreHelper.restorePurchase(SKU);
                }
                if (SKU.equalsIgnoreCase(ReminderTemplates.firstStringKey) || SKU.equalsIgnoreCase(ReminderTemplates.lookupKeyTwo)) {
                    subscriptionInfo.activatePrimaryPlan();
                    syncRestoreHelper.restorePurchase(SKU);
                }

                long expiryTimeInMillis =
                        AppUtils.firstNonNull(apiResponse.getLong("expiryTimeMillis"), 0L);
                if (System.currentTimeMillis() > expiryTimeInMillis) {
                    continue;
                }

                // SKUs past the expiry check activate primary, secondary or tertiary plans without
                // restorePurchase, and several documents can activate several plans in one run.
                if (SKU.equalsIgnoreCase(ReminderTemplates.lookupKeyFive))
                    subscriptionInfo.activatePrimaryPlan();
                if (SKU.equalsIgnoreCase(ReminderTemplates.fourthStringKey))
                    subscriptionInfo.activatePrimaryPlan();
                if (SKU.equalsIgnoreCase(ReminderTemplates.lookupKeyTen))
                    subscriptionInfo.activateSecondaryPlan();
                if (SKU.equalsIgnoreCase(ReminderTemplates.lookupKeyNine))
                    subscriptionInfo.activateSecondaryPlan();
                if (SKU.equalsIgnoreCase(ReminderTemplates.lookupKeyEight))
                    subscriptionInfo.activateTertiaryPlan();
                if (SKU.equalsIgnoreCase(ReminderTemplates.ledgerKey))
                    subscriptionInfo.activateTertiaryPlan();
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        if(!realm.isClosed())
            realm.close();

        return Result.success();
    }
}
