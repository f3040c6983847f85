/*
 * Wraps two Retrofit services behind a lazily created singleton and exposes one blocking method
 * per server operation. Payment-side methods build a flat JsonObject with an opCode and usually an
 * idToken. They post it to the doctor or receptionist endpoint of ApiPaymentInterface and return
 * the raw body or null. SMS and account methods first call getServerTimeSync and add 90 to the
 * returned TTL. They then wrap their fields in a RequestObject with version "119" and post it
 * through ApiInterface. Errors are printed and turned into null, false or 0, except in
 * getAvailableSMSCredits.
 */
package in.lanbemex.android.rest;

import com.google.gson.JsonObject;

import in.lanbemex.android.helper.LanbeMexException;

import app.util.AppUtils;

import retrofit2.Call;
import retrofit2.Response;

public class LanbeMexApiManager {
    private final static String TAG = "LanbeMexApiManager";
    /**
     * Created on the first getInstance call and shared after that, so the two service fields below
     * are built once.
     */
    private static LanbeMexApiManager instance;
    /**
     * Built from ApiClient's cached Retrofit when the singleton is constructed, so the base URL is
     * fixed once this instance exists.
     */
    private ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

    /**
     * Uses the payment Retrofit, whose base URL differs from apiService's; ApiPaymentInterface
     * paths resolve against it.
     */
    private ApiPaymentInterface apiPaymentService = ApiClient.getPaymentClient().create(ApiPaymentInterface.class);
    private LanbeMexApiManager() {
    }

    /**
     * Synchronized so that two threads calling at once cannot create two instances.
     */
    public static synchronized LanbeMexApiManager getInstance() {
        if (instance == null) {
            instance = new LanbeMexApiManager();
        }
        return instance;
    }

    /**
     * One of two methods here that post through receptionist() rather than doctor(); the other is
     * getDoctorDBForReceptionist.
     */
    public JsonObject acceptReceptionistInvite(String idToken, String invitationId) {

        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("opCode", "ACCEPT_INVITE");
        jsonObject.addProperty("idToken", idToken);
        jsonObject.addProperty("invitationId", invitationId);


        Call<JsonObject> call = apiPaymentService.receptionist(jsonObject);

        try {

            // execute() blocks until the server answers, so callers must run this off the main
            // thread. On Android a main-thread network call throws, and the catch below turns that
            // into null.
            Response<JsonObject> response = call.execute();

            // Retrofit leaves body() null for non-2xx responses, so an error status already
            // returns null here, before isSuccessful is checked.
            if (response.body() == null) return null;

            if (response.isSuccessful()) return response.body();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Removes a pending invite through the doctor endpoint and follows the same null-on-failure
     * pattern as acceptReceptionistInvite.
     */
    public JsonObject cancelReceptionistInvite(String idToken, String invitationId) {

        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("opCode", "REMOVE_RECEPTIONIST_INVITE");
        jsonObject.addProperty("idToken", idToken);
        jsonObject.addProperty("invitationId", invitationId);


        Call<JsonObject> call = apiPaymentService.doctor(jsonObject);

        try {

            Response<JsonObject> response = call.execute();

            if (response.body() == null) return null;

            if (response.isSuccessful()) return response.body();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the server's raw answer to DOCTOR_HAS_BANK. Nothing here interprets it, so the
     * caller must read the result fields itself.
     */
    public JsonObject checkDoctorBankRegistered(String idToken) {

        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("opCode", "DOCTOR_HAS_BANK");
        jsonObject.addProperty("idToken", idToken);


        Call<JsonObject> call = apiPaymentService.doctor(jsonObject);

        try {

            Response<JsonObject> response = call.execute();

            if (response.body() == null) return null;

            if (response.isSuccessful()) return response.body();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public JsonObject createPatientPaymentLink(String idToken, String patientId, String patientName, String patientPhoneNumber, boolean acceptPartialPayment, String paymentDescription) {

        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("opCode", "CREATE_PATIENT_PAYMENT");
        jsonObject.addProperty("idToken", idToken);
        jsonObject.addProperty("patientId", patientId);
        jsonObject.addProperty("payeePhone", patientPhoneNumber);
        jsonObject.addProperty("patientPaymentId", patientName);
        // acceptPartialPayment goes out as a JSON boolean under payAsYouGo, not as a string.
        jsonObject.addProperty("payAsYouGo", acceptPartialPayment);
        jsonObject.addProperty("paymentDescription", paymentDescription);

        Call<JsonObject> call = apiPaymentService.doctor(jsonObject);

        try {

            Response<JsonObject> response = call.execute();

            if (response.body() == null) return null;

            if (response.isSuccessful()) return response.body();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Posts CREATE_RECEPTIONIST_INVITE with the receptionist's id and hands the body back
     * unparsed.
     */
    public JsonObject createReceptionistInvite(String idToken, String receptionistId) {

        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("opCode", "CREATE_RECEPTIONIST_INVITE");
        jsonObject.addProperty("idToken", idToken);
        jsonObject.addProperty("receptionistId", receptionistId);


        Call<JsonObject> call = apiPaymentService.doctor(jsonObject);

        try {

            Response<JsonObject> response = call.execute();

            if (response.body() == null) return null;

            if (response.isSuccessful()) return response.body();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * planId is passed through as given, and the response body is returned for the caller to read.
     */
    public JsonObject createSubscriptionPaymentLink(String idToken, String planId) {

        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("opCode", "CREATE_DOCTOR_SUBSCRIPTION_PAYMENT");
        jsonObject.addProperty("idToken", idToken);
        jsonObject.addProperty("planId", planId);

        Call<JsonObject> call = apiPaymentService.doctor(jsonObject);

        try {

            Response<JsonObject> response = call.execute();

            if (response.body() == null) return null;

            if (response.isSuccessful()) return response.body();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public JsonObject deleteSMSReminders(String emailAddress, String mobileNumber, String doctorServerId, String reminderTo, String practiceName, int reminderDate, int reminderTime, String smsTag, boolean forMessaging) {

        // Makes two round trips: this time sync, then the delete. A result of zero means the sync
        // failed, so no delete is sent and null is returned.
        long timeToLive = getInstance().getServerTimeSync();
        if (timeToLive == 0) return null;

        RequestObject requestObject = new RequestObject();
        requestObject.setOpCode("DEL_APPTS");
        requestObject.setVersionNumber("119");
        // Worked example: a synced value of 1000 is sent as 1090.
        requestObject.setTimeToLive(timeToLive + 90);

        JsonObject requestJsonObject = new JsonObject();
        requestJsonObject.addProperty("EMAIL_ADDRESS", emailAddress);
        requestJsonObject.addProperty("MOBILE_NUMBER", mobileNumber);
        requestJsonObject.addProperty("DOCTOR_SERVER_ID", doctorServerId);
        requestJsonObject.addProperty("TO", reminderTo);
        // DATE is sent as a string and TIME as a number. For example, reminderDate 5 and
        // reminderTime 930 become "5" and 930.
        requestJsonObject.addProperty("DATE", Integer.toString(reminderDate));
        requestJsonObject.addProperty("TIME", reminderTime);
        requestJsonObject.addProperty("SMS_KEY", smsTag);
        requestJsonObject.addProperty("SEND_SMS", forMessaging);
        requestJsonObject.addProperty("CLINIC_NAME", practiceName);

        requestObject.setReqJsonObject(requestJsonObject);

        // Goes to the setappreminder path; the DEL_APPTS opcode is what marks this request as a
        // delete.
        Call<ResponseObject> call = apiService.deleteSMSReminder(requestObject);

        try {

            Response<ResponseObject> response = call.execute();

            if (response.body() == null) return null;

            // The response data is returned whatever the status is
            return response.body().getRespJsonObject();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Posts GET_DOCTOR_ACTIVE_SUBSCRIPTION and follows the same body-or-null pattern as the other
     * payment calls.
     */
    public JsonObject getActiveSubscriptions(String idToken) {

        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("opCode", "GET_DOCTOR_ACTIVE_SUBSCRIPTION");
        jsonObject.addProperty("idToken", idToken);


        Call<JsonObject> call = apiPaymentService.doctor(jsonObject);

        try {

            Response<JsonObject> response = call.execute();

            if (response.body() == null) return null;

            if (response.isSuccessful()) return response.body();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * This is the only method that throws. A non-SUCCESS status and any network or parse error
     * both become a LanbeMexException.
     */
    public JsonObject getAvailableSMSCredits(String emailAddress, String mobileNumber, String doctorServerId) throws LanbeMexException {

        long timeToLive = getInstance().getServerTimeSync();
        // Unlike the other sync-first methods, a failed sync here raises an error instead of
        // returning null or false.
        if (timeToLive == 0) throw new LanbeMexException("Unable to sync time with the server, please try again.");

        RequestObject requestObject = new RequestObject();
        requestObject.setOpCode("SYNC_CREDIT_DETAILS");
        requestObject.setVersionNumber("119");
        requestObject.setTimeToLive(timeToLive + 90);

        JsonObject requestJsonObject = new JsonObject();
        requestJsonObject.addProperty("EMAIL_ADDRESS", emailAddress);
        requestJsonObject.addProperty("MOBILE_NUMBER", mobileNumber);
        requestJsonObject.addProperty("DOCTOR_SERVER_ID", doctorServerId);

        requestObject.setReqJsonObject(requestJsonObject);

        Call<ResponseObject> call = apiService.getSMSCredits(requestObject);

        try {

            Response<ResponseObject> response = call.execute();

            // An empty body still returns null rather than throwing, so callers must handle a null
            // result as well as the exception.
            if (response.body() == null) return null;

            // A missing STATUS causes a NullPointerException here, which the catch below rethrows
            // as LanbeMexException with that exception's message.
            if (response.body().getStatus().equalsIgnoreCase("SUCCESS"))
                return response.body().getRespJsonObject();
            else {
                // This throw is caught by the catch below, which wraps it in a new
                // LanbeMexException built from its message.
                throw new LanbeMexException("You might not have any SMS Credits, please confirm your credits.");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            throw new LanbeMexException(ex.getMessage());
        }

    }

    /**
     * Sends the doctor's id through receptionist() and returns the body as is.
     */
    public JsonObject getDoctorDBForReceptionist(String idToken, String doctorId) {

        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("opCode", "GET_DOCTOR_DB");
        jsonObject.addProperty("idToken", idToken);
        jsonObject.addProperty("doctorId", doctorId);


        Call<JsonObject> call = apiPaymentService.receptionist(jsonObject);

        try {

            Response<JsonObject> response = call.execute();

            if (response.body() == null) return null;

            if (response.isSuccessful()) return response.body();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public JsonObject getPrintViaStaffUploadUrl(String idToken, String fileName, String md5Hash) {

        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("opCode", "GET_PRINT_VIA_STAFF_UPLOAD_URL");
        jsonObject.addProperty("idToken", idToken);
        jsonObject.addProperty("FILE_NAME", fileName);
        // The file type is fixed to PDF; only the file name and MD5 hash change from call to call.
        jsonObject.addProperty("FILE_TYPE", "application/pdf");
        jsonObject.addProperty("MD5HASH", md5Hash);


        Call<JsonObject> call = apiPaymentService.doctor(jsonObject);

        try {

            Response<JsonObject> response = call.execute();

            if (response.body() == null) return null;

            if (response.isSuccessful()) return response.body();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Returns 0 for an empty body, a non-SUCCESS status, a missing STATUS or TTL, or a network
     * error. Callers treat 0 as a failed sync, so a server TTL of exactly 0 would look like a
     * failure too.
     */
    public long getServerTimeSync() {


        // The body comes from AppUtils.buildTimeSyncRequest, so this call needs no earlier sync of
        // its own.
        Call<ResponseObject> call = apiService.doServerTimeSync(AppUtils.buildTimeSyncRequest());

        try {

            Response<ResponseObject> response = call.execute();

            if (response.body() == null) return 0;

            // Reads TTL from RESP_DATA. If TTL is missing, the exception is thrown inside the try,
            // and the method returns 0.
            if (response.body().getStatus().equalsIgnoreCase("SUCCESS"))
                return response.body().getRespJsonObject().get("TTL").getAsLong();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return 0;
    }

    public boolean isDoctorRegistered(String doctorEmail) {

        // false covers both a failed sync and a doctor who is not found, so callers cannot tell
        // the two apart.
        long timeToLive = getInstance().getServerTimeSync();
        if (timeToLive == 0) return false;

        RequestObject requestObject = new RequestObject();
        requestObject.setOpCode("USER_EXIST");
        requestObject.setVersionNumber("119");
        requestObject.setTimeToLive(timeToLive + 90);


        JsonObject requestJsonObject = new JsonObject();
        requestJsonObject.addProperty("EMAIL_ADDRESS", doctorEmail);

        requestObject.setReqJsonObject(requestJsonObject);


        Call<ResponseObject> call = apiService.isDoctorExist(requestObject);

        try {

            Response<ResponseObject> response = call.execute();

            if (response.body() == null) return false;

            // doctorExist must be present in RESP_DATA when STATUS is SUCCESS; otherwise the
            // exception is caught and false is returned.
            if (response.body().getStatus().equalsIgnoreCase("SUCCESS"))
                return response.body().getRespJsonObject().get("doctorExist").getAsBoolean();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Takes an invitationId like cancelReceptionistInvite but sends the REMOVE_RECEPTIONIST
     * opcode.
     */
    public JsonObject removeReceptionist(String idToken, String invitationId) {

        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("opCode", "REMOVE_RECEPTIONIST");
        jsonObject.addProperty("idToken", idToken);
        jsonObject.addProperty("invitationId", invitationId);


        Call<JsonObject> call = apiPaymentService.doctor(jsonObject);

        try {

            Response<JsonObject> response = call.execute();

            if (response.body() == null) return null;

            if (response.isSuccessful()) return response.body();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Looks up a receptionist by email through the doctor endpoint and returns the raw match data.
     */
    public JsonObject searchReceptionistByEmail(String idToken, String receptionistEmail) {

        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("opCode", "SEARCH_RECEPTIONIST");
        jsonObject.addProperty("idToken", idToken);
        jsonObject.addProperty("receptionistEmail", receptionistEmail);


        Call<JsonObject> call = apiPaymentService.doctor(jsonObject);

        try {

            Response<JsonObject> response = call.execute();

            if (response.body() == null) return null;

            if (response.isSuccessful()) return response.body();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public JsonObject sendImmediateSMSWithCredits(String emailAddress, String mobileNumber, String doctorServerId, String reciepients, String message) {


        long timeToLive = getInstance().getServerTimeSync();
        if (timeToLive == 0) return null;

        RequestObject requestObject = new RequestObject();
        requestObject.setOpCode("IMMEDIATE_SMS_WITH_CREDITS");
        requestObject.setVersionNumber("119");
        requestObject.setTimeToLive(timeToLive + 90);

        // These lines run outside the try, so an exception here reaches the caller instead of
        // becoming null. Text that is not ASCII-encodable is sent as AppUtils.toHexUtf16 output
        // with ISUNICODE true. Plain ASCII such as "Hello" is sent unchanged with ISUNICODE false.
        boolean isUnicode = !AppUtils.isAsciiEncodable(message);
        // CHARCOUNT is the length of the original text in UTF-16 units, not the length of the hex
        // string; "Hello" gives 5.
        int charCount = message.length();
        String textMessage = (isUnicode ? AppUtils.toHexUtf16(message) : message);

        JsonObject requestJsonObject = new JsonObject();
        requestJsonObject.addProperty("EMAIL_ADDRESS", emailAddress);
        requestJsonObject.addProperty("MOBILE_NUMBER", mobileNumber);
        requestJsonObject.addProperty("DOCTOR_SERVER_ID", doctorServerId);
        requestJsonObject.addProperty("SMS_RECIPIENTS", reciepients);
        requestJsonObject.addProperty("SMS_TEXT", textMessage);
        requestJsonObject.addProperty("ISUNICODE", isUnicode);
        requestJsonObject.addProperty("CHARCOUNT", charCount);

        requestObject.setReqJsonObject(requestJsonObject);


        // Uses the same setappreminder path as setSMSReminders; the opcode tells the server this
        // is an immediate send.
        Call<ResponseObject> call = apiService.setSMSReminder(requestObject);

        try {

            Response<ResponseObject> response = call.execute();

            if (response.body() == null) return null;

            // Any status other than SUCCESS falls through to the final return null.
            if (response.body().getStatus().equalsIgnoreCase("SUCCESS"))
                return response.body().getRespJsonObject();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public JsonObject setSMSReminders(String emailAddress, String mobileNumber, String doctorServerId, JsonObject rJsonObjectMonth) {


        long timeToLive = getInstance().getServerTimeSync();
        if (timeToLive == 0) return null;

        RequestObject requestObject = new RequestObject();
        requestObject.setOpCode("ADD_ALERTS");
        requestObject.setVersionNumber("119");
        requestObject.setTimeToLive(timeToLive + 90);

        JsonObject requestJsonObject = new JsonObject();
        requestJsonObject.addProperty("EMAIL_ADDRESS", emailAddress);
        requestJsonObject.addProperty("MOBILE_NUMBER", mobileNumber);
        requestJsonObject.addProperty("DOCTOR_SERVER_ID", doctorServerId);
        // add, not addProperty, nests rJsonObjectMonth as a JSON object under SMS_BY_MONTH; its
        // inner layout is up to the caller.
        requestJsonObject.add("SMS_BY_MONTH", rJsonObjectMonth);

        requestObject.setReqJsonObject(requestJsonObject);


        Call<ResponseObject> call = apiService.setSMSReminder(requestObject);

        try {

            Response<ResponseObject> response = call.execute();

            if (response.body() == null) return null;

            if (response.body().getStatus().equalsIgnoreCase("SUCCESS"))
                return response.body().getRespJsonObject();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Sends the account name, number and IFSC code as strings through the doctor endpoint; no
     * format checks happen here.
     */
    public JsonObject submitBankDetails(String idToken, String accountName, String accountNumber, String ifscCode) {

        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("opCode", "SUBMIT_BANK_DETAILS");
        jsonObject.addProperty("idToken", idToken);
        jsonObject.addProperty("bankAccountName", accountName);
        jsonObject.addProperty("bankAccountNumber", accountNumber);
        jsonObject.addProperty("bankIfscCode", ifscCode);


        Call<JsonObject> call = apiPaymentService.doctor(jsonObject);

        try {

            Response<JsonObject> response = call.execute();

            if (response.body() == null) return null;

            if (response.isSuccessful()) return response.body();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }
}
