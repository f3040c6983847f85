/*
 * Asks a callable Cloud Function to recheck every purchase for the current doctor's Firebase UID.
 * If the returned expiry is still in the future, it posts a notification. Like the other workers,
 * it ends early with success when no doctor or UID is stored. It always reports success, so a
 * failed call is not retried by WorkManager.
 */
package in.lanbemex.android.job_dispatcher.firebase.inAppPurchase;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import app.clinic3.Doctor;
import app.data.RealmController;
import app.util.AppUtils;

import io.realm.Realm;

import java.util.HashMap;
import java.util.Map;

public class InAppPaymentHistoryRecheckJobService extends Worker {

    public InAppPaymentHistoryRecheckJobService(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void enqueue(Context context) {
        WorkManager workManager =  WorkManager.getInstance(context);
        // The request has no input data and is enqueued without a unique name, so each call adds a
        // separate run.
        OneTimeWorkRequest requestState = new OneTimeWorkRequest.Builder(InAppPaymentHistoryRecheckJobService.class)
                .build();
        workManager.enqueue(requestState);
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

        Map<String, Object> data = new HashMap<>();
        data.put("doctorId", doctorId);

        FirebaseFunctions firebaseFunctions = FirebaseFunctions.getInstance("asia-south1");
        // call() starts the request before the try block; only waiting on the result and parsing
        // it are guarded.
        Task<HttpsCallableResult> resultTask = firebaseFunctions
                .getHttpsCallable("inAppPaymentHistory-reCheckPurchaseByDoctorId").call(data);
        try {
            HttpsCallableResult result = Tasks.await(resultTask);
            Object responseData = result.getData();
            Gson gson = new GsonBuilder().create();
            JsonObject responseJson = gson.toJsonTree(responseData).getAsJsonObject();
            new StringBuilder().append("doWork: responseData: ").append(responseJson.toString());
            // The expiry is compared with the device clock, e.g. expiryTimeMillis 5000 against a
            // current time of 4000 posts the notification; a missing field throws and is caught.
            if (responseJson.
                    get("expiryTimeMillis").getAsLong() > System.currentTimeMillis()) {
                AppUtils.showCustomNotification(getApplicationContext(),
                        "LanbeMex Zip is Active",
                        "LanbeMex ZIP is back online. Tap to Start.",
                        AppUtils.NotificationChannelType.DEFAULT);
            }
        } catch (Exception exp) {
            // A failed call or bad response is only printed; no notification is shown and the work
            // still succeeds.
            exp.printStackTrace();
        }

        if(!realm.isClosed())
            realm.close();

        return Result.success();
    }
}
