package in.lanbemex.android;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import java.net.ServerSocket;
import java.net.URI;
import java.util.List;

import in.lanbemex.android.rest.ApiClient;
import in.lanbemex.android.rest.ApiInterface;
import in.lanbemex.android.rest.LanbeMexApiManager;
import in.lanbemex.android.rest.RequestObject;
import in.lanbemex.android.rest.server.LanbeMexServerStandIn;

/** Doctor accounts on the server stand-in, for the tests that need one. */
public final class ServerAccounts {
    private ServerAccounts() {
    }

    /** The stand-in's port: the setting lanbemex.server, set to a free port for the whole run when
     *  unset (the REST client keeps the first base URL it is given). */
    public static int port() {
        if (System.getProperty("lanbemex.server") == null) {
            try (ServerSocket s = new ServerSocket(0)) {
                System.setProperty("lanbemex.server", "http://127.0.0.1:" + s.getLocalPort() + "/");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return URI.create(LanbeMexServerStandIn.setting()).getPort();
    }

    /** Stops the stand-in and removes its folder: a test's process leaves no files behind. */
    public static void stop(LanbeMexServerStandIn server) {
        server.stop();
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(server.dir().toPath())) {
            files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Signs a doctor up the way LoginActivity does (time sync, signup, then the OTP the server sent);
     *  returns the doctor's key, which is also the server id. */
    public static long signUp(LanbeMexServerStandIn server, String name, String email, String mobile,
                              String passwordHash) throws Exception {
        ApiInterface api = ApiClient.getClient().create(ApiInterface.class);
        long ttl = LanbeMexApiManager.getInstance().getServerTimeSync() + 90;
        JsonObject signup = new JsonObject();
        signup.addProperty("DOC_NAME", name);
        signup.addProperty("EMAIL_ADDRESS", email);
        signup.addProperty("COUNTRY_CODE", "+91");
        signup.addProperty("MOBILE_NUMBER", mobile);
        signup.addProperty("PASSWORD", passwordHash);
        long key = api.doSignup(request("doMobileAppSignup", ttl, signup)).execute().body()
                .getRespJsonObject().get("DOCTOR_KEY").getAsLong();
        JsonObject verify = new JsonObject();
        verify.addProperty("SMS_CODE", lastOtp(server));
        verify.addProperty("EMAIL_ADDRESS", email);
        verify.addProperty("MOBILE_NUMBER", mobile);
        verify.addProperty("DOCTOR_KEY", key);
        assertEquals("SUCCESS", api.doMobileNumberVerification(request("doMobileAppSMSVerification", ttl, verify))
                .execute().body().getStatus());
        return key;
    }

    /** The code of the last SMS the server sent. */
    public static String lastOtp(LanbeMexServerStandIn server) {
        List<JsonObject> sent = server.sentMessages();
        String text = sent.get(sent.size() - 1).get("text").getAsString();
        return text.substring(text.length() - 6);
    }

    public static RequestObject request(String opCode, long ttl, JsonObject body) {
        RequestObject request = new RequestObject();
        request.setOpCode(opCode);
        request.setVersionNumber("119");
        request.setTimeToLive(ttl);
        request.setReqJsonObject(body);
        return request;
    }
}
