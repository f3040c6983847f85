/*
 * Records a completed purchase in Firestore and asks a callable Cloud Function to recheck it,
 * doing each step at most once per order ID. enqueue turns every PURCHASED purchase into its own
 * work request, and each run handles one PurchaseInfo. doWork stops early unless there is a doctor
 * with a Firebase UID and AppUtils.isDoctor() holds. After that, the record step and the recheck
 * step each check their own SharedPreferences flag. A flag is set only after its step succeeds, so
 * a later run for the same order repeats only the steps that are unfinished.
 */
package in.lanbemex.android.job_dispatcher.firebase.inAppPurchase;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import in.lanbemex.android.firebase.FirestoreManager;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.AppUtils;
import app.clinic3.Doctor;
import app.data.RealmController;

import billing.PurchaseInfo;

public class InAppPaymentHistoryJobService extends Worker {
    public final FirestoreManager firestoreManager;

    public InAppPaymentHistoryJobService(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        // The Firestore helper is taken from its singleton once per worker and is used only by the
        // record step.
        firestoreManager = FirestoreManager.getInstance();
    }

    public static void enqueue(Context context, List<Purchase> purchases){
        // An empty list returns before WorkManager is touched.
        if (purchases.isEmpty())
            return;
        WorkManager workManager =  WorkManager.getInstance(context);

        List<OneTimeWorkRequest> requests = new ArrayList<>();
        for (Purchase purchase : purchases) {
            // Pending or unspecified purchases get no work request; only PURCHASED ones are
            // recorded.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                continue;
            /*
            Use this to pass data to JobService via PurchaseInfo
            */
            PurchaseInfo purchaseInfo = new PurchaseInfo(purchase);
            OneTimeWorkRequest paymentJobReq = new OneTimeWorkRequest.Builder(InAppPaymentHistoryJobService.class)
                    .setInputData(purchaseInfo.toInputData())
                    .build();
            requests.add(paymentJobReq);
        }

        // The requests are enqueued together but not chained, so each runs on its own and one
        // failing does not block the others.
        workManager.enqueue(requests); // multiple purchase data in single invocation
    }


    @Override
    public Result doWork() {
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
        if (!AppUtils.isDoctor()) {
            realm.close();
            return Result.success();
        }

        /*
        Use this to receive data sent by PurchaseInfo class
        */
        PurchaseInfo purchaseInfo = PurchaseInfo.from(getInputData());

        // The record flag is keyed by order ID, e.g. order "A1" gives the key "isIABRecorded_A1".
        if (!isPurchaseRecorded(getApplicationContext(), purchaseInfo)) {
            try {
                // mark product into Firestore
                firestoreManager
                        .saveInAppPaymentHistory(doctorId, purchaseInfo);

                Log.i("InAppPaymentHisJobSer", "doWork: recorded: " + purchaseInfo.getOrderId());

                // STEP 2: update shared preference
                markPurchaseRecorded(getApplicationContext(), purchaseInfo);
            } catch (Exception exp){
                exp.printStackTrace();
            }
        }

        // STEP 3. if found then recheck for 'Active' with Actual server

        //check if record not present in sharedPrefs
        if (!isRecheckDone(getApplicationContext(), purchaseInfo)) {
            try {
                Map<String, Object> data = new HashMap<>();
                data.put("purchaseToken", purchaseInfo.getPurchaseToken());
                data.put("sku", purchaseInfo.getSku());

                FirebaseFunctions firebaseFunctions = FirebaseFunctions.getInstance("asia-south1");
                Task<HttpsCallableResult> resultTask;
                resultTask = firebaseFunctions
                        .getHttpsCallable("inAppPaymentHistory-reCheckPurchase").call(data);
                // Tasks.await blocks this worker thread until the function returns and throws if
                // the call failed; the catch below handles that.
                HttpsCallableResult result = Tasks.await(resultTask);
                Object responseData = result.getData();
                Gson gson = new GsonBuilder().create();
                // The callable's result data is turned into a Gson tree so its fields can be read;
                // a non-object result throws here.
                JsonObject responseJson = gson.toJsonTree(responseData).getAsJsonObject();

                //mark purchase has been checked
                if(responseJson.get("success").getAsBoolean())
                    markRecheckDone(getApplicationContext(), purchaseInfo);
            } catch (Exception exp){
                exp.printStackTrace();
            }
        }

        if(!realm.isClosed())
            realm.close();

        // Success is returned even when a step failed, so retrying depends on this purchase being
        // enqueued again, not on WorkManager backoff.
        return Result.success();
    }

    public boolean isRecheckDone(Context context, PurchaseInfo purchaseInfo){
        // Uses the same preferences file as the record flag, and the "checked_" prefix keeps the
        // two flags apart, e.g. "checked_isIABRecorded_A1".
        String recordKey = String.format("checked_%s_%s", "isIABRecorded", purchaseInfo.getOrderId());
        SharedPreferences sharedPreferences = context
                .getSharedPreferences("LanbeMexPreferencesIAB", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(recordKey, false);
    }

    public boolean isPurchaseRecorded(Context context, PurchaseInfo purchaseInfo){
        String recordKey = String.format("%s_%s", "isIABRecorded", purchaseInfo.getOrderId());
        SharedPreferences sharedPreferences = context
                .getSharedPreferences("LanbeMexPreferencesIAB", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(recordKey, false);
    }

    public void markRecheckDone(Context context, PurchaseInfo purchaseInfo){
        String recordKey = String.format("checked_%s_%s", "isIABRecorded", purchaseInfo.getOrderId());
        SharedPreferences sharedPreferences = context
                .getSharedPreferences("LanbeMexPreferencesIAB", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(recordKey, true);
        // commit() writes synchronously, so the flag is stored before doWork moves on to the next
        // step.
        editor.commit();
    }

    public void markPurchaseRecorded(Context context, PurchaseInfo purchaseInfo){
        String recordKey = String.format("%s_%s", "isIABRecorded", purchaseInfo.getOrderId());
        SharedPreferences sharedPreferences = context
                .getSharedPreferences("LanbeMexPreferencesIAB", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(recordKey, true);
        editor.commit();
    }
}
