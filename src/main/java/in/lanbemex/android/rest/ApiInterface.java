/*
 * Declares the Retrofit calls to the main server. Every call except downloadDB and uploadDB posts
 * a RequestObject to one of four relative paths and parses the reply as a ResponseObject. Several
 * methods share a path, so the OPCODE inside the body, not the method name, tells the server which
 * action is meant. downloadDB and uploadDB take their address through @Url instead of a fixed
 * path.
 */
package in.lanbemex.android.rest;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Url;

public interface ApiInterface {

    /**
     * deleteSMSReminder and setSMSReminder hit the same path. LanbeMexApiManager tells them apart
     * only by OPCODE: DEL_APPTS for the delete, and ADD_ALERTS or IMMEDIATE_SMS_WITH_CREDITS for
     * the set.
     */
    @POST("setappreminder")
    Call<ResponseObject> deleteSMSReminder(@Body RequestObject requestObject);

    @POST("managedoctor")
    Call<ResponseObject> doInAppPurchaseVerification(@Body RequestObject requestObject);

    @POST("managedoctor")
    Call<ResponseObject> doLogin(@Body RequestObject requestObject);

    @POST("managedoctor")
    Call<ResponseObject> doMobileNumberVerification(@Body RequestObject requestObject);

    /**
     * Every managedoctor method sends the same kind of body, so two of them given the same
     * RequestObject produce the same request; the OPCODE decides the action.
     */
    @POST("managedoctor")
    Call<ResponseObject> doServerTimeSync(@Body RequestObject requestObject);

    @POST("managedoctor")
    Call<ResponseObject> doSignup(@Body RequestObject requestObject);

    /**
     * Returns the raw ResponseBody so the downloaded bytes are not run through Gson.
     */
    @GET
    Call<ResponseBody> downloadDB(@Url String s);

    @POST("managedoctor")
    Call<ResponseObject> getGoogleApiKey(@Body RequestObject requestObject);

    @POST("managemedicine")
    Call<ResponseObject> getMedicineChunkById(@Body RequestObject requestObject);

    @POST("managemedicine")
    Call<ResponseObject> getMedicineList(@Body RequestObject requestObject);

    @POST("managemedicine")
    Call<ResponseObject> getMedicineMolecules(@Body RequestObject requestObject);

    @POST("managedoctor")
    Call<ResponseObject> getSMSCredits(@Body RequestObject requestObject);

    @POST("managedoctor")
    Call<ResponseObject> getSignedURL(@Body RequestObject requestObject);

    @POST("managedoctor")
    Call<ResponseObject> isDoctorExist(@Body RequestObject requestObject);

    @POST("managedoctor")
    Call<ResponseObject> resetDoctorProfilePassword(@Body RequestObject requestObject);

    @POST("managedoctor")
    Call<ResponseObject> sendPaymentAssistEmail(@Body RequestObject requestObject);

    @POST("managedoctor")
    Call<ResponseObject> sendQuickSMS(@Body RequestObject requestObject);

    @POST("setappreminder")
    Call<ResponseObject> setSMSReminder(@Body RequestObject requestObject);

    @POST("managedoctor")
    Call<ResponseObject> updateDoctorProfile(@Body RequestObject requestObject);

    /**
     * Call<Void> means the reply body is not parsed; the RequestBody is sent as given, along with
     * the two headers.
     */
    @PUT
    Call<Void> uploadDB(@Url String preSignedUrl, @Header("ContentMD5") String md5Header, @Header("contentType") String application_tar, @Body RequestBody patient);

    @POST("managecoupon")
    Call<ResponseObject> verifyCouponCode(@Body RequestObject requestObject);
}
