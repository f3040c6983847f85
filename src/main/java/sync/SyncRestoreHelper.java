package sync;

import android.content.Context;
import android.content.SharedPreferences;

import in.lanbemex.android.firebase.NotificationTopics;

/**
 * Bookkeeping for purchases that InAppPaymentRestoreJobService restores from the Firestore
 * purchase history: the restore time is kept per product in the in-app billing preference file
 * and the in-app message topics are subscribed again for the restored plan.
 */
public class SyncRestoreHelper {
    private static SyncRestoreHelper instance;

    private final Context context;

    private SyncRestoreHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SyncRestoreHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SyncRestoreHelper(context);
        }
        return instance;
    }

    public void restorePurchase(String sku) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences("LanbeMexPreferencesIAB", Context.MODE_PRIVATE);
        sharedPreferences.edit()
                .putLong(String.format("restored_%s", sku), System.currentTimeMillis())
                .apply();
        NotificationTopics.subscribeInAppTopicsAsync();
    }
}
