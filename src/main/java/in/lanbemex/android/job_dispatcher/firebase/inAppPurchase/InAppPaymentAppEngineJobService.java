/*
 * Sends one Play Billing purchase to the backend for verification as background work. enqueue
 * packs the purchase into the work input data through PurchaseInfo and schedules it as unique
 * work. doWork first needs a locally stored doctor with a Firebase UID. It then makes a time-sync
 * request to get a TTL and posts the order, with the doctor's contact details, to the verification
 * endpoint. The Realm instance opened at the start of doWork is closed before every return.
 */
package in.lanbemex.android.job_dispatcher.firebase.inAppPurchase;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.billingclient.api.Purchase;
import com.google.gson.JsonObject;

import in.lanbemex.android.rest.ApiClient;
import in.lanbemex.android.rest.ApiInterface;
import in.lanbemex.android.rest.RequestObject;
import in.lanbemex.android.rest.ResponseObject;

import app.clinic3.Doctor;
import app.data.RealmController;
import app.util.AppUtils;

import billing.PurchaseInfo;

import io.realm.Realm;

public class InAppPaymentAppEngineJobService extends Worker {

    public InAppPaymentAppEngineJobService(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void enqueue(Context context, Purchase purchase){
        WorkManager workManager =  WorkManager.getInstance(context);

        /*
        Use this to pass data to JobService via PurchaseInfo
        */
        PurchaseInfo purchaseInfo = new PurchaseInfo(purchase);
        OneTimeWorkRequest paymentJobReq = new OneTimeWorkRequest.Builder(InAppPaymentAppEngineJobService.class)
                .setInputData(purchaseInfo.toInputData())
                .build();
        // The purchase token is the unique work name, so with KEEP a second enqueue for the same
        // token is dropped while the first request is still pending or running.
        workManager.enqueueUniqueWork(purchase.getPurchaseToken(), ExistingWorkPolicy.KEEP, paymentJobReq);
    }

    @Override
    public Result doWork() {
        Realm realm = Realm.getDefaultInstance();
        Doctor doctor = RealmController.getInstance().getDoctor(realm);

        // Having no doctor, or a doctor with an empty UID, ends the work as success rather than
        // failure, so WorkManager does not retry it.
        if (doctor == null) {
            realm.close();
            return Result.success();
        }

        String doctorId = doctor.getFirebaseUId();
        if (TextUtils.isEmpty(doctorId)) {
            realm.close();
            return Result.success();
        }

        /*
        Use this to receive data sent by PurchaseInfo class
        */
        PurchaseInfo purchaseInfo = PurchaseInfo.from(getInputData());
        try {
            //sync with App Engine
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
            RequestObject timeSyncReq = AppUtils.buildTimeSyncRequest();
            // execute() blocks until the response arrives, which doWork allows because WorkManager
            // runs it off the main thread; Retrofit gives a null body for non-2xx responses.
            retrofit2.Response<ResponseObject> timeSyncRespCall = apiService.doServerTimeSync(timeSyncReq).execute();
            ResponseObject timeSyncResp = timeSyncRespCall.body();
            if(timeSyncResp == null) {
                realm.close();
                // A missing time-sync body returns failure, which is terminal for WorkManager, so
                // this request is not retried.
                return Result.failure();
            }

            // Only a "SUCCESS" status leads to the verification post; any other status skips it
            // and the work still ends as success.
            if (timeSyncResp.getStatus().equalsIgnoreCase("SUCCESS")) {
                JsonObject respJson = timeSyncResp.getRespJsonObject();
                long timeToLive = respJson.get("TTL").getAsLong();

                JsonObject reqJsonObj = new JsonObject();
                reqJsonObj.addProperty("ORDER_ID", purchaseInfo.getOrderId());
                reqJsonObj.addProperty("ORDER_DETAILS", purchaseInfo.getOrderDetails());
                reqJsonObj.addProperty("EMAIL_ADDRESS", doctor.getEmailAddress());
                reqJsonObj.addProperty("MOBILE_NUMBER", doctor.getMobileNumber());
                reqJsonObj.addProperty("DOCTOR_SERVER_ID", doctor.getServerId());

                RequestObject reqObject = new RequestObject();
                reqObject.setOpCode("doInAppPurchaseVerification");
                reqObject.setVersionNumber("119");
                // The TTL from the time-sync reply is extended by 90 before it is sent, e.g. a
                // returned TTL of 1000 becomes 1090.
                reqObject.setTimeToLive(timeToLive + 90L);
                reqObject.setReqJsonObject(reqJsonObj);

                //post data to the server
                retrofit2.Response<ResponseObject> responseCall = apiService.doInAppPurchaseVerification(reqObject).execute();
                // Only a null body is treated as failure; the content of a non-null verification
                // response is not inspected.
                ResponseObject responseCode = (ResponseObject) responseCall.body();
                if(responseCode == null){
                    realm.close();
                    return Result.failure();
                }
            }
        } catch (Exception exp){
            // Any exception, including network errors or a missing "TTL" field, is printed and
            // control falls through to close Realm and report success.
            exp.printStackTrace();
        }

        if(!realm.isClosed())
            realm.close();

        return Result.success();
    }
}
