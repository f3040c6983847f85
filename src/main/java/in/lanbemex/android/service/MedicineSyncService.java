/*
 * Fetches new medicine records from the server into Realm for a logged-in doctor whose country
 * setting is India, skipping the work once more than 3000 medicines are stored. A time-sync call
 * supplies a TTL. A list call then returns chunk IDs newer than the saved chunk timestamp, and
 * each chunk is fetched, stored in a batch and has its timestamp saved to preferences before the
 * next one. After a notification showing how many records were added, a second time sync precedes
 * a one-time molecule download guarded by a preference flag. serverTtl and lastSyncSeconds carry
 * the first sync's result into the chunk loop.
 */
package in.lanbemex.android.service;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.clinic3.Medicine;

import in.lanbemex.android.R;
import in.lanbemex.android.helper.LanbeMexException;
import in.lanbemex.android.rest.ApiClient;
import in.lanbemex.android.rest.ApiInterface;
import in.lanbemex.android.rest.RequestObject;
import in.lanbemex.android.rest.ResponseObject;

import io.realm.Realm;

import java.io.IOException;
import java.util.Locale;

import app.data.RealmController;

import app.util.AppUtils;

import retrofit2.Call;
import retrofit2.Response;


public class MedicineSyncService extends IntentService {

    public static final String TAG = MedicineSyncService.class.getSimpleName();
    /**
     * TTL from the first time sync, and the local epoch second it arrived; the chunk loop combines
     * them to age the TTL.
     */
    public long serverTtl = 0;
    public long lastSyncSeconds = 0;

    public MedicineSyncService() {
        super(TAG);

    }

    @Override
    public void onHandleIntent(Intent intent) {

        syncMedicines();
    }

    public final synchronized void syncMedicines() {

        // Called before the checks below, which read AppUtils static state.
        AppUtils.loadPreferences(this.getApplicationContext());

        // These two returns happen before Realm is opened and without stopSelf; IntentService
        // stops itself once its queued intents are handled.
        if (!AppUtils.loggedIn) {
            return;
        }

        if (!AppUtils.isDoctor()) {
            return;
        }

        Realm realm = null;
        // Every return inside this try, including the stopSelf exits, still runs the finally that
        // closes realm.
        try {

            realm = Realm.getDefaultInstance();
            if (realm.where(Medicine.class).count() > 3000) {
                this.stopSelf();
                return;
            }

            String settingId = RealmController.getInstance().getDoctorCountry(realm);
            // Proceeds only when the doctor's country equals "INDIA" ignoring case. Locale.ROOT
            // keeps the uppercasing independent of the device language, so it is not affected by
            // rules like the Turkish dotted i.
            if (settingId==null || !settingId.toUpperCase(Locale.ROOT).equals("INDIA")) {
                this.stopSelf();
                return;
            }

            ApiInterface service = ApiClient.getClient().create(ApiInterface.class);
            JsonObject reqJsonObject;
            Call<ResponseObject> call;
            ResponseObject responseObject = null;
            long medicinesAdded = 0;

            try {

                // SYNC SERVER TIME
                call = service.doServerTimeSync(AppUtils.buildTimeSyncRequest());
                // body() is null for a non-2xx response. An IOException is only printed and leaves
                // responseObject null, so the check below stops the run either way.
                responseObject = call.execute().body();

            } catch (IOException e) {
                e.printStackTrace();
            }

            if (responseObject==null) {
                this.stopSelf();
                return;
            }

            if (!responseObject.getStatus().equals("SUCCESS")) {
                this.stopSelf();
                return;
            }

            responseObject.getRespJsonObject().toString();
            // JsonObject.get returns null for an absent key, so a response without TTL throws here
            // and lands in the outer catch.
            serverTtl = responseObject.getRespJsonObject().get("TTL").getAsLong();
            lastSyncSeconds = System.currentTimeMillis() / 1000L;

            try {

                // get medicine list
                long lastChunkTime = AppUtils.lastMedicineChunkTime;
                RequestObject requestObject = new RequestObject();
                requestObject.setOpCode("GET_MEDICINE_LIST");
                requestObject.setVersionNumber("119");
                requestObject.setTimeToLive(serverTtl + 90L);

                // afterTimestamp is the saved chunk time, so only chunks newer than the last
                // stored one are listed, with a limit of 100. The list request goes out right
                // after the sync, so its TTL only adds the 90 margin.
                reqJsonObject = new JsonObject();
                // request parameters
                reqJsonObject.addProperty("afterTimestamp", lastChunkTime);
                reqJsonObject.addProperty("EMAIL_ADDRESS", AppUtils.keySource);
                reqJsonObject.addProperty("MOBILE_NUMBER", RealmController.getInstance().getDoctorMobileNumber(realm));
                reqJsonObject.addProperty("DOCTOR_SERVER_ID", RealmController.getInstance().getDoctorServerId(realm));
                reqJsonObject.addProperty("limit", 100);

                requestObject.setReqJsonObject(reqJsonObject);

                call = service.getMedicineList(requestObject);

                responseObject = call.execute().body();

            } catch (IOException e) {
                e.printStackTrace();
                responseObject = null;
            }

            if (responseObject==null) {
                this.stopSelf();
                return;
            }

            if (!responseObject.getStatus().equals("SUCCESS")) {
                this.stopSelf();
                return;
            }

            responseObject.getRespJsonObject().toString();
            // The "medicines" array holds chunk IDs, each read as a string for its own request. An
            // absent or non-array value throws and is caught by the outer handler.
            JsonElement medicinesArray = responseObject.getRespJsonObject().get("medicines");
            for (JsonElement chunkId :
                    medicinesArray.getAsJsonArray()) {

                try {

                    // get medicine chunk
                    long delay = (System.currentTimeMillis() / 1000L) - lastSyncSeconds;
                    // delay is the whole seconds since the first sync, keeping the TTL current
                    // through a long loop. A TTL of 1000 fetched 30 s ago gives 1000 + 30 + 90 =
                    // 1120.
                    RequestObject requestObject = new RequestObject();
                    requestObject.setOpCode("GET_MEDICINE_CHUNK");
                    requestObject.setVersionNumber("119");
                    requestObject.setTimeToLive(serverTtl + delay + 90L);

                    reqJsonObject = new JsonObject();
                    reqJsonObject.addProperty("chunkId", chunkId.getAsString());

                    requestObject.setReqJsonObject(reqJsonObject);

                    call = service.getMedicineChunkById(requestObject);

                    responseObject = call.execute().body();

                } catch (IOException e) {
                    e.printStackTrace();
                    responseObject = null;
                }

                // One failed chunk ends the run. Chunks stored before it keep their saved
                // timestamp, so the next run's list starts after them.
                if (responseObject==null) {
                    this.stopSelf();
                    return;
                }

                if (!responseObject.getStatus().equals("SUCCESS")) {
                    this.stopSelf();
                    return;
                }

                responseObject.getRespJsonObject().toString();
                JsonElement chunkArray = responseObject.getRespJsonObject().get("medicineChunk");

                try {
                    // Sums the records returned per batch for the notification. A
                    // LanbeMexException stops the run before this chunk's timestamp is saved.
                    medicinesAdded += RealmController.getInstance().addMedicinesInBatch(chunkArray.getAsJsonArray(), realm).size();
                } catch (LanbeMexException e) {
                    e.printStackTrace();
                    this.stopSelf();
                    return;
                }

                // The timestamp is written only after the chunk is stored, both in the static
                // field and in preferences. commit writes synchronously, so it is on disk before
                // the next chunk request.
                long timestamp = responseObject.getRespJsonObject().get("timestamp").getAsLong();
                AppUtils.lastMedicineChunkTime = timestamp;

                SharedPreferences prefs = this.getApplication().getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("lastDownloadedMedicineChunkTimestamp", AppUtils.lastMedicineChunkTime);
                editor.commit();

            }

            // "@@@" in the message is replaced by the count, so 250 added records show 250 in its
            // place.
            if (medicinesAdded > 0) {

                AppUtils.showCustomNotification(
                        this.getApplicationContext(),
                        this.getResources().getString(R.string.text_medicine_added_title),
                        this.getResources().getString(R.string.text_medicine_added_message).replace("@@@", Long.toString(medicinesAdded)),
                        AppUtils.NotificationChannelType.DEFAULT
                );

            }

            SharedPreferences prefs = this.getApplication().getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE);
            // The flag is set only after addAllergiesFromServer succeeds. A failure or a
            // non-SUCCESS status leaves it false, so the molecule download is attempted again on
            // the next run.
            boolean isMedicineMoleculeListDownloaded = prefs.getBoolean("isMedicineMoleculeListDownloaded", false);

            if (!isMedicineMoleculeListDownloaded) {

                // sync server time
                call = service.doServerTimeSync(AppUtils.buildTimeSyncRequest());
                // Unlike the first sync, an IOException here is not caught locally; it reaches the
                // outer catch and is recorded. Statuses in this step are compared ignoring case.
                Response<ResponseObject> response = call.execute();

                if (!response.isSuccessful() || response.body() == null) {
                    this.stopSelf();
                    return;
                }

                if (response.body().getStatus().equalsIgnoreCase("SUCCESS")) {

                    long ttl = response.body().getRespJsonObject().get("TTL").getAsLong();

                    reqJsonObject = new JsonObject();
                    reqJsonObject.addProperty("EMAIL_ADDRESS", AppUtils.keySource);
                    reqJsonObject.addProperty("MOBILE_NUMBER", RealmController.getInstance().getDoctorMobileNumber(realm));
                    reqJsonObject.addProperty("DOCTOR_SERVER_ID", RealmController.getInstance().getDoctorServerId(realm));

                    RequestObject requestObject = new RequestObject();
                    requestObject.setOpCode("GET_MEDICINE_MOLECULES");
                    requestObject.setVersionNumber("119");
                    // Uses the TTL from this second sync plus the same 90 margin.
                    requestObject.setTimeToLive(ttl + 90L);
                    requestObject.setReqJsonObject(reqJsonObject);

                    Call<ResponseObject> medicineMoleculesCall = service.getMedicineMolecules(requestObject);
                    Response<ResponseObject> medicineListMoleculesResponse = medicineMoleculesCall.execute();

                    if (!medicineListMoleculesResponse.isSuccessful() || medicineListMoleculesResponse.body() == null) {
                        this.stopSelf();
                        return;
                    }

                    if (medicineListMoleculesResponse.body().getStatus().equalsIgnoreCase("SUCCESS")) {

                        // The "medicineMolecules" array is what addAllergiesFromServer stores.
                        JsonArray allergiesArray = medicineListMoleculesResponse.body().getRespJsonObject().getAsJsonArray("medicineMolecules");

                        try {
                            RealmController.getInstance().addAllergiesFromServer(allergiesArray, realm);
                        } catch (LanbeMexException e) {
                            e.printStackTrace();
                            this.stopSelf();
                            return;
                        }

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("isMedicineMoleculeListDownloaded", true);
                        editor.commit();

                    }

                }

            }

        } catch (Exception e) {
            // Catches anything else in the run, such as runtime errors from absent JSON fields or
            // an IOException in the molecule step, and records it with Crashlytics; execution then
            // continues to stopSelf.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (realm != null) {
                realm.close();
            }
        }

        // Reached after normal completion or a caught exception; the early returns have already
        // stopped the service or returned before Realm opened.
        this.stopSelf();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy: called");
        super.onDestroy();
    }

}
