/*
 * Exercises the refusal and failure answers of LanbeMexApiManager, and of the Retrofit
 * ApiInterface beneath it, against a LanbeMexServerStandIn started before each test with its data
 * in a new temporary folder. The port is read from LanbeMexServerStandIn.setting() because the
 * client keeps the base URL it first built, so every test must serve on that one port. Covered are
 * a stopped server, SMS credit refusals, unknown opcodes and expired requests sent raw, purchase
 * verification, and bank details gating payment links. Raw requests from ServerAccounts.request
 * carry an expiry time worked out from the server's own clock.
 */
package in.lanbemex.android.rest;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.nio.file.Files;

import in.lanbemex.android.ServerAccounts;
import in.lanbemex.android.helper.LanbeMexException;
import in.lanbemex.android.rest.server.LanbeMexServerStandIn;

import static in.lanbemex.android.ServerAccounts.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Error paths of the REST client against the server stand-in on the port of the setting
 * lanbemex.server, default 8089 (the client keeps its first base URL, so every test uses it).
 */
@RunWith(RobolectricTestRunner.class)
public class LanbeMexApiManagerTest {
    private static final String EMAIL = "doctor@clinic.test";
    private LanbeMexServerStandIn server;
    private int port;

    @Before
    public void startServer() throws Exception {
        port = URI.create(LanbeMexServerStandIn.setting()).getPort();
        // A new folder per test keeps accounts and credits from one test out of the next.
        server = new LanbeMexServerStandIn(Files.createTempDirectory("server").toFile());
        server.start(port);
    }

    @After
    public void stopServer() {
        // Runs after every test, including the one that stops and restarts the server itself.
        ServerAccounts.stop(server);
    }

    private String signUp() throws Exception {
        // The server id comes back as a number and is turned to text, the form the API calls take
        // it in.
        return String.valueOf(ServerAccounts.signUp(server, "Dr Test", EMAIL, "9800000001", "hash"));
    }

    @Test
    public void serverDownGivesNoTimeAndAbandonsEveryCall() throws Exception {
        // Stopped before any call, so every request below fails to connect.
        server.stop();
        LanbeMexApiManager api = LanbeMexApiManager.getInstance();
        // 0 is the time answered when the server cannot be reached.
        assertEquals(0, api.getServerTimeSync());
        assertFalse(api.isDoctorRegistered(EMAIL));
        // The credits call throws, while the other calls answer false or null instead.
        assertThrows(LanbeMexException.class, () -> api.getAvailableSMSCredits(EMAIL, "9800000001", "1001"));
        assertNull(api.sendImmediateSMSWithCredits(EMAIL, "9800000001", "1001", "9800000002", "Hello"));
        assertNull(api.checkDoctorBankRegistered("uid-1"));
        // Restarted so the stop in tearDown finds a running server.
        server.start(port);
    }

    @Test
    public void creditsRefusedWithoutPackageThrowsTheNoCreditsMessage() throws Exception {
        String serverId = signUp();
        try {
            // A signed-up doctor who holds no SMS package is refused with the exception's message.
            LanbeMexApiManager.getInstance().getAvailableSMSCredits(EMAIL, "9800000001", serverId);
            fail("expected LanbeMexException");
        } catch (LanbeMexException e) {
            assertEquals("You might not have any SMS Credits, please confirm your credits.", e.getMessage());
        }
    }

    @Test
    public void smsSendIsRefusedWhenCreditsRunOut() throws Exception {
        String serverId = signUp();
        // The second argument gives the doctor a single credit.
        server.addSmsCredits(EMAIL, 1, 30);
        LanbeMexApiManager api = LanbeMexApiManager.getInstance();
        assertNotNull(api.sendImmediateSMSWithCredits(EMAIL, "9800000001", serverId, "9800000002", "Your visit is due"));
        // The first send spent the only credit, so this one is refused and gives null.
        assertNull(api.sendImmediateSMSWithCredits(EMAIL, "9800000001", serverId, "9800000002", "Your visit is due"));
        JsonObject credits = api.getAvailableSMSCredits(EMAIL, "9800000001", serverId);
        // Credits are reported per package; PKG1 now shows none left.
        assertEquals("0", credits.getAsJsonObject("PKG1").get("AVAILABLE_CREDITS").getAsString());
    }

    @Test
    public void unknownDoctorAndUnknownOpcodeAreRefused() throws Exception {
        LanbeMexApiManager api = LanbeMexApiManager.getInstance();
        assertFalse(api.isDoctorRegistered(EMAIL));
        assertNull(api.setSMSReminders(EMAIL, "9800000001", "1001", new JsonObject()));
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        // The server's own time, used to build expiry values for raw requests.
        long ttl = api.getServerTimeSync();
        // ttl + 90 lies in the future, so the request passes the expiry check and is refused only
        // for its opcode.
        ResponseObject unknown = apiInterface.getGoogleApiKey(request("GET_GOOGLE_API_KEY", ttl + 90, new JsonObject())).execute().body();
        assertEquals("INVALID OPCODE", unknown.getServerMessage());
        // ttl - 10 is already past, so the request is refused as expired.
        ResponseObject expired = apiInterface.isDoctorExist(request("USER_EXIST", ttl - 10, new JsonObject())).execute().body();
        assertEquals("REQUEST EXPIRED", expired.getServerMessage());
    }

    @Test
    public void purchaseVerificationIsAlwaysRefused() throws Exception {
        String serverId = signUp();
        JsonObject order = new JsonObject();
        order.addProperty("ORDER_ID", "GPA.1234");
        // The purchase JSON travels as a string nested inside the request object.
        order.addProperty("ORDER_DETAILS", "{\"productId\":\"premium\",\"purchaseState\":0}");
        order.addProperty("EMAIL_ADDRESS", EMAIL);
        order.addProperty("DOCTOR_SERVER_ID", serverId);
        long ttl = LanbeMexApiManager.getInstance().getServerTimeSync();
        ResponseObject response = ApiClient.getClient().create(ApiInterface.class)
                .doInAppPurchaseVerification(request("doInAppPurchaseVerification", ttl + 90, order)).execute().body();
        // Refused even for a signed-up doctor sending a well-formed order.
        assertEquals("FAILED", response.getStatus());
    }

    @Test
    public void paymentLinkNeedsBankDetailsAndBankDetailsAreValidated() {
        LanbeMexApiManager api = LanbeMexApiManager.getInstance();
        // An empty id has no bank account on record.
        assertFalse(api.checkDoctorBankRegistered("").get("success").getAsBoolean());
        JsonObject noBank = api.createPatientPaymentLink("uid-1", "p1", "Patient", "9800000002", false, "Visit");
        assertFalse(noBank.get("success").getAsBoolean());
        // Without bank details the link call fails with status 501.
        assertEquals(501, noBank.get("statusCode").getAsInt());
        // A seven-character IFSC is rejected; the accepted code below has eleven characters: four
        // letters, a zero and six more.
        JsonObject badIfsc = api.submitBankDetails("uid-1", "Dr Test", "123456789012", "SBIN123");
        assertFalse(badIfsc.get("success").getAsBoolean());
        assertTrue(api.submitBankDetails("uid-1", "Dr Test", "123456789012", "SBIN0001234").get("success").getAsBoolean());
        JsonObject link = api.createPatientPaymentLink("uid-1", "p1", "Patient", "9800000002", false, "Visit");
        assertTrue(link.get("success").getAsBoolean());
        // The link points at the same local server, under /pay/.
        assertTrue(link.get("paymentLink").getAsString().startsWith("http://127.0.0.1:" + port + "/pay/"));
    }
}
