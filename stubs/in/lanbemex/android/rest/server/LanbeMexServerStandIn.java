/*
 * Stand-in for the app's own server, which cannot be had here: the main service (managedoctor,
 * managemedicine, setappreminder, managecoupon; opcodes in RequestObject bodies), the payment and
 * receptionist API (doctor, receptionist; opCode in JSON bodies), the signed URLs for the database
 * backup, the prints via staff and downloads, and the fixed hosts the app names directly (generic-name lookup
 * lkupGM.zip.php, product list prod-info.json, product sign-up signup.mg.php).
 * An HTTP server on loopback (JDK com.sun.net.httpserver). Requests are told apart by the last
 * segment of their path, so any base path works. State (accounts, OTPs, medicine master, SMS
 * credits and sent messages, invites, links, bank details) is kept in memory; uploaded files live
 * under a folder (system property lanbemex.server.dir, default <tmp>/lanbemex-server).
 * Purchase verification answers as a licence server that always refuses. Accepting a receptionist
 * invite sets the receptionist's Firebase custom claims, as the real server's admin side does.
 * Start: new LanbeMexServerStandIn(dir).start(port) (port 0 picks a free port; stop() ends it), or
 * startFromSetting() / main(): the port of the setting lanbemex.server (env LANBEMEX_SERVER,
 * default http://127.0.0.1:8089/), the same setting ReminderTemplates encodes for the app.
 */
package in.lanbemex.android.rest.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class LanbeMexServerStandIn {

    /** Patients a free account may keep (DOC_P_QUOTA). */
    static final int FREE_PATIENT_QUOTA = 100;
    static final long OTP_LIFETIME_S = 600;
    static final long SIGNED_URL_LIFETIME_S = 900;
    static final long PAYMENT_LINK_LIFETIME_S = 7 * 24 * 3600;

    private final File dir;
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private java.util.concurrent.ExecutorService executor;
    private String publicKeyPem;

    private final Map<String, Account> accounts = new LinkedHashMap<>();          // by lower-case email
    private final Map<Long, Account> pendingSignups = new HashMap<>();            // by DOCTOR_KEY
    private final Map<String, String> otherUsers = new LinkedHashMap<>();         // email -> name, non-doctors seen
    private final Map<String, String> tokenEmails = new HashMap<>();              // firebase uid -> email
    private final List<JsonObject> medicines = new ArrayList<>();
    private final List<JsonObject> sentMessages = new ArrayList<>();
    private final Map<String, Slot> slots = new HashMap<>();                     // signed URL token -> file
    private final Map<String, JsonObject> bankDetails = new HashMap<>();          // by doctor uid
    private final Map<String, JsonObject> paymentLinks = new LinkedHashMap<>();   // by id
    private final Map<String, JsonObject> invites = new LinkedHashMap<>();        // by id
    private final List<JsonObject> productSignups = new ArrayList<>();
    private long nextDoctorKey = 1001;
    private long nextId = 1;

    static final class Account {
        String name, email, countryCode, mobile, password, otp;
        long serverId, otpIssuedAt;
        int otpAttempts;
        String backupMd5;
        final List<long[]> creditPackages = new ArrayList<>();            // {validity yyyyMMdd, credits}
        final Map<String, JsonObject> scheduledSms = new LinkedHashMap<>(); // key -> reminder
    }

    static final class Slot {
        File file;
        String md5;
        boolean upload;
        long expiresAt;
        Account account;
    }

    public LanbeMexServerStandIn(File dir) {
        this.dir = dir;
    }

    public LanbeMexServerStandIn() {
        this(new File(System.getProperty("lanbemex.server.dir",
                new File(System.getProperty("java.io.tmpdir"), "lanbemex-server").getPath())));
    }

    /** The server base the app is pointed at: setting lanbemex.server, env LANBEMEX_SERVER. */
    public static String setting() {
        String setting = System.getProperty("lanbemex.server", System.getenv("LANBEMEX_SERVER"));
        return setting == null || setting.trim().isEmpty() ? "http://127.0.0.1:8089/" : setting.trim();
    }

    /** Starts a server on the port of the setting lanbemex.server (default 8089). */
    public static LanbeMexServerStandIn startFromSetting() throws IOException {
        int port = URI.create(setting()).getPort();
        LanbeMexServerStandIn server = new LanbeMexServerStandIn();
        server.start(port > 0 ? port : 8089);
        return server;
    }

    public static void main(String[] args) throws IOException {
        LanbeMexServerStandIn server = startFromSetting();
        System.out.println("server on port " + server.port() + ", files under " + server.dir);
    }

    /** Starts on loopback; returns the bound port (port 0 picks a free one). */
    public synchronized int start(int port) throws IOException {
        dir.mkdirs();
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            publicKeyPem = "-----BEGIN PUBLIC KEY-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                    .encodeToString(generator.generateKeyPair().getPublic().getEncoded())
                    + "\n-----END PUBLIC KEY-----\n";
        } catch (Exception e) {
            throw new IOException(e);
        }
        loadMedicines();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.start();
        return http.getAddress().getPort();
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (executor != null) executor.shutdownNow();
        http = null;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    // ---- operator side: what the real server gets from its admins and payment provider ----

    /** Adds a medicine to the master list served by managemedicine and the generic-name lookup. */
    public synchronized void addMedicine(String medicineName, String composition, String form, String pharmaCompany) {
        JsonObject m = new JsonObject();
        m.addProperty("medicineName", medicineName);
        m.addProperty("composition", composition);
        m.addProperty("form", form);
        m.addProperty("pharmaCompany", pharmaCompany);
        addMedicine(m);
    }

    /** Adds a medicine record (medicineName, form, composition, therapyArea, pharmaCompany, note). */
    public synchronized void addMedicine(JsonObject medicine) {
        JsonObject m = medicine.deepCopy();
        m.addProperty("addedAt", now());
        medicines.add(m);
    }

    /** Records a paid SMS credit package for an account (the credit purchase is paid outside the app). */
    public synchronized void addSmsCredits(String email, int credits, int validityDays) {
        Account a = accounts.get(email.toLowerCase(Locale.ROOT));
        if (a == null) throw new IllegalArgumentException("no account " + email);
        a.creditPackages.add(new long[]{dateInt(validityDays), credits});
    }

    /** SMS and e-mails the server has sent, oldest first (each: to, text, kind, at). */
    public synchronized List<JsonObject> sentMessages() {
        return new ArrayList<>(sentMessages);
    }

    public File dir() {
        return dir;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        currentExchange.set(ex);
        try {
            String path = ex.getRequestURI().getPath();
            String last = path.substring(path.lastIndexOf('/') + 1);
            byte[] body = readAll(ex.getRequestBody());
            if (path.contains("/files/")) {
                handleFile(ex, last, body);
            } else if (path.contains("/pay/")) {
                handlePaymentPage(ex, last);
            } else if (last.equals("managedoctor") || last.equals("managemedicine")
                    || last.equals("setappreminder") || last.equals("managecoupon")) {
                send(ex, 200, "application/json", mainService(ex, last, body).toString());
            } else if (last.equals("doctor") || last.equals("receptionist")) {
                JsonObject req;
                try {
                    req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (Exception e) {
                    send(ex, 400, "text/plain", "bad request");
                    return;
                }
                send(ex, 200, "application/json", paymentApi(last, req).toString());
            } else if (last.equals("lkupGM.zip.php")) {
                send(ex, 200, "application/json", genericLookup(form(body).get("inputString")).toString());
            } else if (last.equals("signup.mg.php")) {
                send(ex, 200, "application/json", productSignup(form(body)).toString());
            } else if (last.equals("prod-info.json")) {
                File f = new File(dir, "json/prod-info.json");
                if (f.isFile()) send(ex, 200, "application/json", Files.readAllBytes(f.toPath()));
                else send(ex, 404, "text/plain", "not found");
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            currentExchange.remove();
            ex.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private String baseOf(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "127.0.0.1:" + port();
        return "http://" + host + "/";
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    static long dateInt(int daysFromToday) {
        return Long.parseLong(new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH)
                .format(new Date(System.currentTimeMillis() + daysFromToday * 86400000L)));
    }

    private String newId(String prefix) {
        return prefix + (nextId++) + Long.toHexString(random.nextInt(0x10000));
    }

    // ---- main service: RequestObject {OPCODE, VERSION, TTL, REQ_JSON_OBJECT} ----

    private static JsonObject reply(String status, String message, JsonObject data) {
        JsonObject r = new JsonObject();
        r.addProperty("STATUS", status);
        r.addProperty("MESSAGE", message);
        if (data != null) r.add("RESP_DATA", data);
        return r;
    }

    private static JsonObject ok(JsonObject data) {
        return reply("SUCCESS", "OK", data);
    }

    private static JsonObject failed(String message) {
        return reply("FAILED", message, null);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
    }

    private synchronized JsonObject mainService(HttpExchange ex, String path, byte[] body) {
        JsonObject request;
        try {
            request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return failed("INVALID REQUEST");
        }
        String op = str(request, "OPCODE");
        JsonObject req = request.has("REQ_JSON_OBJECT") && request.get("REQ_JSON_OBJECT").isJsonObject()
                ? request.getAsJsonObject("REQ_JSON_OBJECT") : new JsonObject();
        if (op.equals("doTimeSync")) {
            JsonObject d = new JsonObject();
            d.addProperty("TTL", now());
            return ok(d);
        }
        // Every other request carries the server time it was built from plus a margin; a request
        // whose TTL has passed is refused. The payment-assist e-mail is sent by the app with no
        // TTL at all (0), so it is not held to this.
        long ttl = request.has("TTL") ? request.get("TTL").getAsLong() : 0;
        if (!op.equals("SEND_PAYMENT_ASSIST_EMAIL") && ttl < now()) return failed("REQUEST EXPIRED");

        switch (path + "/" + op) {
            case "managedoctor/USER_EXIST": return userExist(req);
            case "managedoctor/doMobileAppSignup": return signup(req);
            case "managedoctor/doMobileAppSMSVerification": return verifySms(req);
            case "managedoctor/doMobileAppLogin": return login(ex, req);
            case "managedoctor/doMobileAppResetPassword": return resetPassword(req);
            case "managedoctor/doMobileAppChangePassword": return changePassword(req);
            case "managedoctor/getSignedUrlForDBBackup": return signedUrlForBackup(ex, req);
            case "managedoctor/doInAppPurchaseVerification": return failed("PURCHASE NOT VERIFIED");
            case "managedoctor/SEND_PAYMENT_ASSIST_EMAIL": return paymentAssistEmail(req);
            case "managedoctor/sendReferralSMS": return referralSms(req);
            case "managedoctor/SYNC_CREDIT_DETAILS": return creditDetails(req);
            case "managemedicine/GET_MEDICINE_LIST": return medicineList(req);
            case "managemedicine/GET_MEDICINE_CHUNK": return medicineChunk(req);
            case "managemedicine/GET_MEDICINE_MOLECULES": return medicineMolecules(req);
            case "setappreminder/ADD_ALERTS": return addAlerts(req);
            case "setappreminder/IMMEDIATE_SMS_WITH_CREDITS": return immediateSms(req);
            case "setappreminder/DEL_APPTS": return deleteAppointmentSms(req);
            default: return failed("INVALID OPCODE");
        }
    }

    /** The account the request names by EMAIL_ADDRESS, checked against DOCTOR_SERVER_ID when sent. */
    private Account account(JsonObject req) {
        Account a = accounts.get(str(req, "EMAIL_ADDRESS").toLowerCase(Locale.ROOT));
        if (a == null) return null;
        String serverId = str(req, "DOCTOR_SERVER_ID");
        if (!serverId.isEmpty() && !serverId.equals(String.valueOf(a.serverId))) return null;
        return a;
    }

    private JsonObject userExist(JsonObject req) {
        String email = str(req, "EMAIL_ADDRESS").toLowerCase(Locale.ROOT);
        if (email.isEmpty()) return failed("INVALID REQUEST");
        boolean exists = accounts.containsKey(email);
        if (!exists && !otherUsers.containsKey(email)) otherUsers.put(email, "");
        JsonObject d = new JsonObject();
        d.addProperty("doctorExist", exists);
        return ok(d);
    }

    private JsonObject signup(JsonObject req) {
        String email = str(req, "EMAIL_ADDRESS").toLowerCase(Locale.ROOT);
        String mobile = str(req, "MOBILE_NUMBER");
        String country = str(req, "COUNTRY_CODE");
        if (!mobile.matches("\\+?[0-9]{6,15}")) return failed("INVALID MOBILE NUMBER");
        if (email.isEmpty() || !email.contains("@") || str(req, "PASSWORD").isEmpty()) return failed("INVALID REQUEST");
        if (accounts.containsKey(email)) return failed("USER ALREADY EXISTS");
        Account a = new Account();
        a.name = str(req, "DOC_NAME");
        a.email = email;
        a.countryCode = country;
        a.mobile = mobile;
        a.password = str(req, "PASSWORD");
        a.serverId = nextDoctorKey++;
        a.otp = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        a.otpIssuedAt = now();
        pendingSignups.put(a.serverId, a);
        // The code is not texted anywhere, so a caller reads it from sentMessages() and sends it
        // back as SMS_CODE to finish doMobileAppSMSVerification.
        record("SMS", country + mobile, "Your verification code is " + a.otp);
        JsonObject d = new JsonObject();
        d.addProperty("DOCTOR_KEY", a.serverId);
        return ok(d);
    }

    private JsonObject verifySms(JsonObject req) {
        long key;
        try {
            key = req.get("DOCTOR_KEY").getAsLong();
        } catch (Exception e) {
            return failed("CODE VERIFICATION FAILED");
        }
        Account a = pendingSignups.get(key);
        if (a == null || !a.email.equalsIgnoreCase(str(req, "EMAIL_ADDRESS"))
                || !a.mobile.equals(str(req, "MOBILE_NUMBER"))) {
            return failed("CODE VERIFICATION FAILED");
        }
        if (now() - a.otpIssuedAt > OTP_LIFETIME_S || ++a.otpAttempts > 5) {
            pendingSignups.remove(key);
            return failed("CODE VERIFICATION FAILED");
        }
        if (!a.otp.equals(str(req, "SMS_CODE"))) return failed("CODE VERIFICATION FAILED");
        pendingSignups.remove(key);
        if (accounts.containsKey(a.email)) return failed("USER ALREADY EXISTS");
        a.otp = null;
        accounts.put(a.email, a);
        otherUsers.remove(a.email);
        JsonObject d = new JsonObject();
        // the app reads the quota as the SHA-256 hex of its value (AppUtils.quotaFromHash)
        d.addProperty("DOC_P_QUOTA", sha256Hex(String.valueOf(FREE_PATIENT_QUOTA)));
        d.addProperty("ENC_P_KEY", publicKeyPem);
        d.addProperty("DOCTOR_SERVER_ID", String.valueOf(a.serverId));
        return ok(d);
    }

    private File backupFile(Account a) {
        return new File(dir, "backups/" + a.serverId + "/xfile.lanbemex.realm");
    }

    private String signedUrl(HttpExchange ex, File file, boolean upload, String md5, Account a) {
        Slot s = new Slot();
        s.file = file;
        s.upload = upload;
        s.md5 = md5;
        s.account = a;
        s.expiresAt = now() + SIGNED_URL_LIFETIME_S;
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        slots.put(token, s);
        return baseOf(ex) + "files/" + token;
    }

    private JsonObject login(HttpExchange ex, JsonObject req) {
        Account a = accounts.get(str(req, "USER_NAME").toLowerCase(Locale.ROOT));
        if (a == null || !a.password.equals(str(req, "PASSWORD"))) return failed("WRONG USERNAME OR PASSWORD");
        File backup = backupFile(a);
        if (!backup.isFile()) return failed("NO BACKUP FOUND");
        JsonObject info = new JsonObject();
        info.addProperty("DOC_NAME", a.name);
        info.addProperty("EMAIL_ADDRESS", a.email);
        info.addProperty("MOBILE_NUMBER", a.mobile);
        info.addProperty("DOCTOR_SERVER_ID", String.valueOf(a.serverId));
        info.addProperty("DOC_PROFILE_PWD", a.password);
        JsonObject d = new JsonObject();
        d.add("DOC_INFO", info);
        d.addProperty("SIGNED_URL", signedUrl(ex, backup, false, null, a));
        return ok(d);
    }

    static String sha256Hex(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject resetPassword(JsonObject req) {
        Account a = accounts.get(str(req, "EMAIL_ADDRESS").toLowerCase(Locale.ROOT));
        // The app reads a wrong e-mail or mobile from the message of a SUCCESS reply.
        if (a == null || !a.mobile.equals(str(req, "MOBILE_NUMBER"))) return reply("SUCCESS", "INVALID REQUEST", null);
        String alphabet = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder pwd = new StringBuilder();
        for (int i = 0; i < 8; i++) pwd.append(alphabet.charAt(random.nextInt(alphabet.length())));
        a.password = sha256Hex(pwd.toString());
        record("SMS", a.countryCode + a.mobile, "Your new password is " + pwd);
        record("EMAIL", a.email, "Your new password is " + pwd);
        JsonObject d = new JsonObject();
        d.addProperty("NPWD", a.password);
        return reply("SUCCESS", "PASSWORD RESET", d);
    }

    private JsonObject changePassword(JsonObject req) {
        Account a = account(req);
        if (a == null || !a.password.equals(str(req, "OLD_PASSWORD")) || str(req, "NEW_PASSWORD").isEmpty()) {
            return failed("OPERATION FAILED");
        }
        a.password = str(req, "NEW_PASSWORD");
        return ok(new JsonObject());
    }

    private JsonObject signedUrlForBackup(HttpExchange ex, JsonObject req) {
        Account a = account(req);
        if (a == null) return failed("INVALID DOCTOR");
        if (str(req, "MD5HASH").isEmpty()) return failed("INVALID REQUEST");
        JsonObject d = new JsonObject();
        d.addProperty("SignedURL", signedUrl(ex, backupFile(a), true, str(req, "MD5HASH"), a));
        return ok(d);
    }

    private void handleFile(HttpExchange ex, String token, byte[] body) throws IOException {
        Slot s;
        synchronized (this) {
            s = slots.get(token);
            if (s != null && s.expiresAt < now()) {
                slots.remove(token);
                s = null;
            }
        }
        if (s == null) {
            send(ex, 403, "text/plain", "expired or unknown URL");
            return;
        }
        String method = ex.getRequestMethod();
        if (s.upload && method.equals("PUT")) {
            String md5;
            try {
                md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            if (!md5.equals(s.md5) || !md5.equals(ex.getRequestHeaders().getFirst("ContentMD5"))) {
                send(ex, 400, "text/plain", "content MD5 mismatch");
                return;
            }
            s.file.getParentFile().mkdirs();
            File part = new File(s.file.getPath() + ".part");
            Files.write(part.toPath(), body);
            synchronized (this) {
                Files.move(part.toPath(), s.file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                if (s.account != null) s.account.backupMd5 = md5;
                slots.remove(token);
            }
            send(ex, 200, "text/plain", "");
        } else if (!s.upload && method.equals("GET")) {
            if (!s.file.isFile()) {
                send(ex, 404, "text/plain", "not found");
                return;
            }
            send(ex, 200, "application/octet-stream", Files.readAllBytes(s.file.toPath()));
        } else {
            send(ex, 405, "text/plain", "method not allowed");
        }
    }

    /**
     * Nothing leaves the process: each SMS or e-mail is only appended to sentMessages for
     * sentMessages() to return, whereas a live SMS or mail service would deliver it to the phone
     * number or mailbox.
     */
    private void record(String kind, String to, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("kind", kind);
        m.addProperty("to", to);
        m.addProperty("text", text);
        m.addProperty("at", now());
        sentMessages.add(m);
    }

    private JsonObject paymentAssistEmail(JsonObject req) {
        String serverId = str(req, "DOCTOR_SERVER_ID");
        for (Account a : accounts.values()) {
            if (String.valueOf(a.serverId).equals(serverId)) {
                StringBuilder text = new StringBuilder("Payment assistance requested by " + a.name + " (" + a.email + ", " + a.countryCode + a.mobile + ")");
                JsonArray reasons = req.has("reasonsJSONArray") ? req.getAsJsonArray("reasonsJSONArray") : new JsonArray();
                for (JsonElement r : reasons) text.append("\n- ").append(r.getAsString());
                record("EMAIL", a.email, text.toString());
                return ok(new JsonObject());
            }
        }
        return failed("INVALID DOCTOR");
    }

    private JsonObject referralSms(JsonObject req) {
        Account a = account(req);
        if (a == null) return failed("INVALID DOCTOR");
        String to = str(req, "RECIPIENT");
        if (to.isEmpty() || str(req, "SMS_TEXT").isEmpty()) return failed("INVALID REQUEST");
        record("SMS", to, str(req, "SMS_TEXT"));
        return ok(new JsonObject());
    }

    // ---- SMS credits ----

    static int segments(int charCount, boolean unicode) {
        int segments = 0;
        for (int length = charCount; length > 0; length -= unicode ? (segments == 1 ? 70 : 67) : (segments == 1 ? 160 : 153)) {
            segments++;
        }
        return segments;
    }

    private static long availableCredits(Account a) {
        long today = dateInt(0), sum = 0;
        for (long[] p : a.creditPackages) if (p[0] >= today) sum += p[1];
        return sum;
    }

    /** Takes credits from the valid packages that expire first; false when there are too few. */
    private static boolean charge(Account a, long credits) {
        if (availableCredits(a) < credits) return false;
        long today = dateInt(0);
        a.creditPackages.sort((x, y) -> Long.compare(x[0], y[0]));
        for (long[] p : a.creditPackages) {
            if (credits == 0) break;
            if (p[0] < today) continue;
            long take = Math.min(p[1], credits);
            p[1] -= take;
            credits -= take;
        }
        return true;
    }

    private static void refund(Account a, long validity, long credits) {
        for (long[] p : a.creditPackages) {
            if (p[0] == validity) {
                p[1] += credits;
                return;
            }
        }
        a.creditPackages.add(new long[]{validity, credits});
    }

    private JsonObject creditDetails(JsonObject req) {
        Account a = account(req);
        if (a == null) return failed("INVALID DOCTOR");
        if (a.creditPackages.isEmpty()) return failed("NO SMS CREDITS");
        JsonObject d = new JsonObject();
        int i = 1;
        for (long[] p : a.creditPackages) {
            JsonObject pkg = new JsonObject();
            pkg.addProperty("VALIDITY", String.valueOf(p[0]));
            pkg.addProperty("AVAILABLE_CREDITS", String.valueOf(p[1]));
            d.add("PKG" + (i++), pkg);
        }
        return ok(d);
    }

    static String decodeHexUtf16(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 4 <= hex.length(); i += 4) sb.append((char) Integer.parseInt(hex.substring(i, i + 4), 16));
        return sb.toString();
    }

    private JsonObject immediateSms(JsonObject req) {
        Account a = account(req);
        if (a == null) return failed("INVALID DOCTOR");
        boolean unicode = req.has("ISUNICODE") && req.get("ISUNICODE").getAsBoolean();
        String text = unicode ? decodeHexUtf16(str(req, "SMS_TEXT")) : str(req, "SMS_TEXT");
        List<String> recipients = new ArrayList<>();
        for (String r : str(req, "SMS_RECIPIENTS").split("[,;\\s]+")) if (!r.isEmpty()) recipients.add(r);
        if (recipients.isEmpty() || text.isEmpty()) return failed("INVALID REQUEST");
        int perMessage = segments(text.length(), unicode);
        long cost = (long) perMessage * recipients.size();
        if (!charge(a, cost)) return failed("INSUFFICIENT SMS CREDITS");
        for (String r : recipients) record("SMS", r, text);
        JsonObject d = new JsonObject();
        d.addProperty("SMS_ID", newId("M"));
        d.addProperty("CREDITS_USED", cost);
        d.addProperty("AVAILABLE_CREDITS", availableCredits(a));
        return ok(d);
    }

    private JsonObject addAlerts(JsonObject req) {
        Account a = account(req);
        if (a == null) return failed("INVALID DOCTOR");
        if (!req.has("SMS_BY_MONTH") || !req.get("SMS_BY_MONTH").isJsonObject()) return failed("INVALID REQUEST");
        JsonObject d = new JsonObject();
        long today = dateInt(0);
        for (Map.Entry<String, JsonElement> month : req.getAsJsonObject("SMS_BY_MONTH").entrySet()) {
            for (Map.Entry<String, JsonElement> e : month.getValue().getAsJsonObject().entrySet()) {
                JsonObject r = e.getValue().getAsJsonObject();
                boolean unicode = r.has("ISUNICODE") && r.get("ISUNICODE").getAsBoolean();
                int count = r.has("CHARCOUNT") ? r.get("CHARCOUNT").getAsInt() : str(r, "MSG").length();
                long date = r.has("DATE") ? r.get("DATE").getAsLong() : 0;
                int cost = segments(count, unicode);
                long validity = 0;
                for (long[] p : a.creditPackages) if (p[0] >= today && p[1] > 0 && (validity == 0 || p[0] < validity)) validity = p[0];
                if (str(r, "TO").isEmpty() || date < today || !charge(a, cost)) {
                    d.addProperty(e.getKey(), "0");
                    continue;
                }
                String key = newId("S");
                JsonObject scheduled = new JsonObject();
                scheduled.addProperty("TO", str(r, "TO"));
                scheduled.addProperty("DATE", date);
                scheduled.addProperty("MSG", unicode ? decodeHexUtf16(str(r, "MSG")) : str(r, "MSG"));
                scheduled.addProperty("COST", cost);
                scheduled.addProperty("VALIDITY", validity);
                a.scheduledSms.put(key, scheduled);
                d.addProperty(e.getKey(), key);
            }
        }
        return ok(d);
    }

    private JsonObject deleteAppointmentSms(JsonObject req) {
        Account a = account(req);
        if (a == null) return failed("INVALID DOCTOR");
        boolean removed = false;
        for (String key : str(req, "SMS_KEY").split("[,;\\s]+")) {
            JsonObject s = a.scheduledSms.remove(key);
            if (s != null) {
                refund(a, s.get("VALIDITY").getAsLong(), s.get("COST").getAsLong());
                removed = true;
            }
        }
        boolean cancellationSent = false;
        if (req.has("SEND_SMS") && req.get("SEND_SMS").getAsBoolean() && !str(req, "TO").isEmpty()) {
            String date = str(req, "DATE");
            int time = req.has("TIME") ? req.get("TIME").getAsInt() : 0;
            if (date.length() == 8) date = date.substring(6) + "/" + date.substring(4, 6) + "/" + date.substring(0, 4);
            String text = String.format(Locale.ENGLISH, "Your appointment at %s on %s at %02d:%02d has been cancelled.",
                    str(req, "CLINIC_NAME"), date, time / 60, time % 60);
            if (charge(a, segments(text.length(), false))) {
                record("SMS", str(req, "TO"), text);
                cancellationSent = true;
            }
        }
        JsonObject d = new JsonObject();
        d.addProperty("SMS_REMINDER_REMOVED", removed);
        d.addProperty("SMS_CANCELLATION_SENT", cancellationSent);
        return ok(d);
    }

    // ---- medicine master ----

    private void loadMedicines() {
        File f = new File(dir, "medicines.json");
        if (!f.isFile() || !medicines.isEmpty()) return;
        try {
            for (JsonElement e : JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonArray()) {
                addMedicine(e.getAsJsonObject());
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** Chunk ids are "limit:index" over the master list in the order medicines were added. */
    private JsonObject medicineList(JsonObject req) {
        if (account(req) == null) return failed("INVALID DOCTOR");
        int limit = req.has("limit") ? Math.max(1, req.get("limit").getAsInt()) : 100;
        long after = req.has("afterTimestamp") ? req.get("afterTimestamp").getAsLong() : 0;
        JsonArray ids = new JsonArray();
        for (int i = 0; i * limit < medicines.size(); i++) {
            if (chunkTimestamp(limit, i) > after) ids.add(limit + ":" + i);
        }
        JsonObject d = new JsonObject();
        d.add("medicines", ids);
        return ok(d);
    }

    private long chunkTimestamp(int limit, int index) {
        long ts = 0;
        for (int j = index * limit; j < Math.min(medicines.size(), (index + 1) * limit); j++) {
            ts = Math.max(ts, medicines.get(j).get("addedAt").getAsLong());
        }
        return ts;
    }

    private JsonObject medicineChunk(JsonObject req) {
        String[] id = str(req, "chunkId").split(":");
        int limit, index;
        try {
            limit = Integer.parseInt(id[0]);
            index = Integer.parseInt(id[1]);
        } catch (RuntimeException e) {
            return failed("INVALID CHUNK");
        }
        if (limit < 1 || index < 0 || index * limit >= medicines.size()) return failed("INVALID CHUNK");
        JsonArray chunk = new JsonArray();
        for (int j = index * limit; j < Math.min(medicines.size(), (index + 1) * limit); j++) {
            JsonObject m = medicines.get(j).deepCopy();
            m.remove("addedAt");
            chunk.add(m);
        }
        JsonObject d = new JsonObject();
        d.add("medicineChunk", chunk);
        d.addProperty("timestamp", chunkTimestamp(limit, index));
        return ok(d);
    }

    /** Molecule names taken from the compositions ("Paracetamol 500mg + Caffeine 30mg"). */
    private JsonObject medicineMolecules(JsonObject req) {
        if (account(req) == null) return failed("INVALID DOCTOR");
        Map<String, String> names = new java.util.TreeMap<>();
        for (JsonObject m : medicines) {
            for (String part : str(m, "composition").split("[+,]")) {
                String name = part.replaceAll("\\(.*?\\)", " ").replaceAll("\\s[0-9.]+\\s*[a-zA-Z%/]*.*$", "").trim();
                if (!name.isEmpty()) names.putIfAbsent(name.toLowerCase(Locale.ROOT), name);
            }
        }
        JsonArray molecules = new JsonArray();
        for (String n : names.values()) molecules.add(n);
        JsonObject d = new JsonObject();
        d.add("medicineMolecules", molecules);
        return ok(d);
    }

    private synchronized JsonObject genericLookup(String input) {
        JsonObject result = new JsonObject();
        String q = input == null ? "" : input.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return result;
        int i = 1;
        for (JsonObject m : medicines) {
            if (i > 10) break;
            if (!str(m, "medicineName").toLowerCase(Locale.ROOT).contains(q)) continue;
            JsonObject g = new JsonObject();
            g.addProperty("trade", str(m, "medicineName"));
            g.addProperty("generic", str(m, "composition"));
            g.addProperty("manufacturer", str(m, "pharmaCompany"));
            result.add(String.valueOf(i++), g);
        }
        return result;
    }

    private synchronized JsonObject productSignup(Map<String, String> form) {
        JsonObject r = new JsonObject();
        String email = form.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT);
        String product = form.getOrDefault("opCode", "").trim();
        if (email.isEmpty() || !email.contains("@") || product.isEmpty()) {
            r.addProperty("status", "ERROR");
            r.addProperty("message", "A valid e-mail address and product are required.");
            return r;
        }
        for (JsonObject s : productSignups) {
            if (str(s, "email").equals(email) && str(s, "opCode").equals(product)) {
                r.addProperty("status", "EXISTS");
                r.addProperty("message", "<b>" + email + "</b> has already signed up for " + product + ".");
                return r;
            }
        }
        JsonObject s = new JsonObject();
        for (Map.Entry<String, String> e : form.entrySet()) s.addProperty(e.getKey(), e.getValue());
        s.addProperty("email", email);
        productSignups.add(s);
        record("EMAIL", email, "Thank you for signing up for " + product + ", " + form.getOrDefault("name", "") + ".");
        r.addProperty("status", "OK");
        r.addProperty("message", "Thank you, <b>" + form.getOrDefault("name", "") + "</b>. We will contact you at " + email + ".");
        return r;
    }

    // ---- payment and receptionist API: {opCode, idToken, ...} -> {success, message, statusCode, ...} ----

    private static JsonObject result(boolean success, int statusCode, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("success", success);
        r.addProperty("statusCode", statusCode);
        r.addProperty("message", message);
        return r;
    }

    /**
     * The caller named by a Firebase ID token: a JWT whose payload carries user_id (or sub) and
     * email; any other non-empty token is taken as the user id itself. Returns {uid, email, name}.
     */
    private String[] caller(JsonObject req) {
        String token = str(req, "idToken");
        if (token.isEmpty()) return null;
        String uid = token, email = "", name = "";
        String[] parts = token.split("\\.", -1);
        // Only the middle (payload) segment is decoded and the signature is not checked, unlike
        // the Firebase Admin SDK's verifyIdToken, which also checks the signature, expiry, issuer
        // and audience; here any three-part token whose payload carries user_id or sub is
        // accepted.
        if (parts.length == 3) {
            try {
                JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
                uid = !str(claims, "user_id").isEmpty() ? str(claims, "user_id") : str(claims, "sub");
                email = str(claims, "email").toLowerCase(Locale.ROOT);
                name = str(claims, "name");
            } catch (RuntimeException e) {
                return null;
            }
        }
        if (uid.isEmpty()) return null;
        if (!email.isEmpty()) {
            tokenEmails.put(uid, email);
            if (!accounts.containsKey(email) && (!otherUsers.containsKey(email) || otherUsers.get(email).isEmpty())) {
                otherUsers.put(email, name);
            }
        } else {
            email = tokenEmails.getOrDefault(uid, "");
        }
        return new String[]{uid, email, name};
    }

    private synchronized JsonObject paymentApi(String endpoint, JsonObject req) {
        String[] who = caller(req);
        if (who == null) return result(false, 401, "Your login session has expired, please log in again.");
        String op = str(req, "opCode");
        switch (endpoint + "/" + op) {
            case "doctor/DOCTOR_HAS_BANK": {
                boolean has = bankDetails.containsKey(who[0]);
                return result(has, has ? 200 : 404, has ? "Bank details registered." : "No bank details registered.");
            }
            case "doctor/SUBMIT_BANK_DETAILS": return submitBank(who, req);
            case "doctor/GET_DOCTOR_ACTIVE_SUBSCRIPTION": {
                JsonArray list = new JsonArray();
                for (JsonObject link : paymentLinks.values()) {
                    if (str(link, "doctorUid").equals(who[0]) && str(link, "kind").equals("SUBSCRIPTION")
                            && str(link, "status").equals("paid")) {
                        JsonObject s = new JsonObject();
                        s.addProperty("planId", str(link, "planId"));
                        list.add(s);
                    }
                }
                JsonObject r = result(true, 200, "OK");
                r.add("subscriptionList", list);
                return r;
            }
            case "doctor/CREATE_PATIENT_PAYMENT": {
                if (!bankDetails.containsKey(who[0])) return result(false, 501, "Please submit and verify your bank details first.");
                if (str(req, "patientId").isEmpty()) return result(false, 400, "Patient is required.");
                JsonObject link = newLink(who[0], "PATIENT");
                for (String k : new String[]{"patientId", "payeePhone", "patientPaymentId", "paymentDescription"}) link.addProperty(k, str(req, k));
                link.addProperty("payAsYouGo", req.has("payAsYouGo") && req.get("payAsYouGo").getAsBoolean());
                JsonObject r = result(true, 200, "Payment link created.");
                r.addProperty("invoiceId", str(link, "id"));
                r.addProperty("expireBy", link.get("expireBy").getAsLong());
                r.addProperty("paymentLink", str(link, "url"));
                return r;
            }
            case "doctor/CREATE_DOCTOR_SUBSCRIPTION_PAYMENT": {
                if (str(req, "planId").isEmpty()) return result(false, 400, "Plan is required.");
                JsonObject link = newLink(who[0], "SUBSCRIPTION");
                link.addProperty("planId", str(req, "planId"));
                JsonObject r = result(true, 200, "Payment link created.");
                r.addProperty("paymentLink", str(link, "url"));
                return r;
            }
            case "doctor/SEARCH_RECEPTIONIST": {
                String email = str(req, "receptionistEmail").toLowerCase(Locale.ROOT);
                if (email.isEmpty() || accounts.containsKey(email) || !otherUsers.containsKey(email)) {
                    return result(false, 504, email + " has not signed up as a reception account yet.");
                }
                JsonObject r = result(true, 200, "OK");
                r.addProperty("receptionistId", email);
                r.addProperty("receptionistEmail", email);
                String name = otherUsers.get(email);
                r.addProperty("receptionistName", name.isEmpty() ? email.substring(0, email.indexOf('@')) : name);
                return r;
            }
            case "doctor/CREATE_RECEPTIONIST_INVITE": {
                String receptionist = str(req, "receptionistId").toLowerCase(Locale.ROOT);
                if (!otherUsers.containsKey(receptionist)) return result(false, 504, "Receptionist not found.");
                for (JsonObject inv : invites.values()) {
                    if (str(inv, "doctorUid").equals(who[0]) && str(inv, "receptionistEmail").equals(receptionist)) {
                        return result(false, 409, receptionist + " is already invited.");
                    }
                }
                JsonObject inv = new JsonObject();
                inv.addProperty("id", newId("I"));
                inv.addProperty("doctorUid", who[0]);
                inv.addProperty("doctorEmail", who[1]);
                inv.addProperty("receptionistEmail", receptionist);
                inv.addProperty("status", "pending");
                invites.put(str(inv, "id"), inv);
                publishInvite(inv, who[2], req);
                record("EMAIL", receptionist, "You have been invited to join the practice of " + who[1] + ".");
                JsonObject r = result(true, 200, "Invitation sent.");
                r.addProperty("invitationId", str(inv, "id"));
                return r;
            }
            case "doctor/REMOVE_RECEPTIONIST_INVITE":
            case "doctor/REMOVE_RECEPTIONIST": {
                String status = op.equals("REMOVE_RECEPTIONIST") ? "accepted" : "pending";
                JsonObject inv = invites.get(str(req, "invitationId"));
                if (inv == null || !str(inv, "doctorUid").equals(who[0]) || !str(inv, "status").equals(status)) {
                    return result(false, 404, status.equals("pending") ? "Invitation not found." : "Receptionist not found.");
                }
                invites.remove(str(inv, "id"));
                inv.addProperty("status", "deleted");
                publishInvite(inv, null, null);
                if (inv.has("receptionistUid")) grantReceptionistClaims(str(inv, "receptionistUid"));
                return result(true, 200, "Removed.");
            }
            case "doctor/GET_PRINT_VIA_STAFF_UPLOAD_URL": {
                String name = new File(str(req, "FILE_NAME")).getName();
                if (name.isEmpty() || str(req, "MD5HASH").isEmpty()) return result(false, 400, "INVALID REQUEST");
                File f = new File(dir, "prints/" + new File(who[0]).getName() + "/" + name);
                JsonObject r = result(true, 200, "OK");
                r.addProperty("url", signedUrl(currentExchange.get(), f, true, str(req, "MD5HASH"), null));
                return r;
            }
            case "receptionist/ACCEPT_INVITE": {
                JsonObject inv = invites.get(str(req, "invitationId"));
                if (inv == null || who[1].isEmpty() || !str(inv, "receptionistEmail").equals(who[1])) {
                    return result(false, 404, "Invitation not found.");
                }
                if (!str(inv, "status").equals("pending")) return result(false, 409, "Invitation already accepted.");
                inv.addProperty("status", "accepted");
                inv.addProperty("receptionistUid", who[0]);
                publishInvite(inv, null, null);
                grantReceptionistClaims(who[0]);
                return result(true, 200, "Invitation accepted.");
            }
            case "receptionist/GET_DOCTOR_DB": {
                JsonObject inv = acceptedInvite(str(req, "doctorId"), who);
                if (inv == null) return result(false, 403, "You are not a receptionist of this doctor.");
                Account doctor = accounts.get(str(inv, "doctorEmail"));
                if (doctor == null || !backupFile(doctor).isFile()) return result(false, 404, "The doctor has no database backup yet.");
                JsonObject r = result(true, 200, "OK");
                r.addProperty("url", signedUrl(currentExchange.get(), backupFile(doctor), false, null, doctor));
                return r;
            }
            case "receptionist/GET_PRINT_VIA_STAFF_DOWNLOAD_URL": {
                String doctorId = str(req, "doctorId");
                if (!doctorId.equals(who[0]) && acceptedInvite(doctorId, who) == null) {
                    return result(false, 403, "You are not a receptionist of this doctor.");
                }
                String name = new File(str(req, "FILE_NAME")).getName();
                File f = new File(dir, "prints/" + new File(doctorId).getName() + "/" + name);
                if (name.isEmpty() || !f.isFile()) return result(false, 404, "Print not found.");
                JsonObject r = result(true, 200, "OK");
                r.addProperty("url", signedUrl(currentExchange.get(), f, false, null, null));
                return r;
            }
            default:
                return result(false, 400, "Unknown operation " + op);
        }
    }

    /**
     * Writes the invite where the app reads it, as the real server's admin side does: Firestore
     * receptionInvite/<invitationId>, keyed by the doctor's and the receptionist's Firebase uids (the
     * receptionist's from the receptionist record the app uploads when that account opens it).
     */
    private void publishInvite(JsonObject inv, String doctorName, JsonObject req) {
        com.google.firebase.firestore.FirebaseFirestore firestore = com.google.firebase.firestore.FirebaseFirestore.getInstance();
        Map<String, Object> doc = new HashMap<>();
        doc.put("isActive", str(inv, "status").equals("accepted"));
        doc.put("isDeleted", str(inv, "status").equals("deleted"));
        doc.put("uploadedAt", com.google.firebase.firestore.FieldValue.serverTimestamp());
        if (req != null) {
            String email = str(inv, "receptionistEmail");
            String receptionistId = null;
            try {
                for (com.google.firebase.firestore.DocumentSnapshot r : com.google.android.gms.tasks.Tasks.await(firestore
                        .collection("receptionist").whereEqualTo("emailAddress", email).get()).getDocuments()) {
                    receptionistId = r.getString("receptionistId");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            doc.put("doctorId", str(inv, "doctorUid"));
            doc.put("doctorName", doctorName == null || doctorName.isEmpty() ? str(inv, "doctorEmail") : doctorName);
            doc.put("receptionistId", receptionistId);
            doc.put("receptionistEmail", email);
            doc.put("receptionistName", otherUsers.getOrDefault(email, ""));
            doc.put("createdOn", System.currentTimeMillis());
        } else if (inv.has("receptionistUid")) {
            doc.put("receptionistId", str(inv, "receptionistUid"));
        }
        try {
            com.google.android.gms.tasks.Tasks.await(firestore.collection("receptionInvite").document(str(inv, "id"))
                    .set(doc, com.google.firebase.firestore.SetOptions.merge()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the receptionist's Firebase custom claims ("receptionist:<doctorUid>" for each accepted
     * invite), as the real server's admin side does; the app reads them from the ID token.
     */
    private void grantReceptionistClaims(String receptionistUid) {
        Map<String, Object> claims = new LinkedHashMap<>();
        for (JsonObject inv : invites.values()) {
            if (str(inv, "status").equals("accepted") && str(inv, "receptionistUid").equals(receptionistUid)) {
                claims.put("receptionist:" + str(inv, "doctorUid"), true);
            }
        }
        com.google.firebase.auth.FirebaseAuth.getInstance().setCustomUserClaims(receptionistUid, claims);
    }

    private JsonObject acceptedInvite(String doctorUid, String[] who) {
        for (JsonObject inv : invites.values()) {
            if (str(inv, "doctorUid").equals(doctorUid) && str(inv, "status").equals("accepted")
                    && (str(inv, "receptionistUid").equals(who[0]) || str(inv, "receptionistEmail").equals(who[1]))) {
                return inv;
            }
        }
        return null;
    }

    private JsonObject submitBank(String[] who, JsonObject req) {
        String name = str(req, "bankAccountName");
        String number = str(req, "bankAccountNumber").replace(" ", "");
        String ifsc = str(req, "bankIfscCode").toUpperCase(Locale.ROOT);
        if (name.length() < 3) return result(false, 400, "Please enter the account holder's name.");
        if (!number.matches("[0-9]{9,18}")) return result(false, 400, "Please enter a valid account number.");
        if (!ifsc.matches("[A-Z]{4}0[A-Z0-9]{6}")) return result(false, 400, "Please enter a valid IFSC code.");
        JsonObject b = new JsonObject();
        b.addProperty("bankAccountName", name);
        b.addProperty("bankAccountNumber", number);
        b.addProperty("bankIfscCode", ifsc);
        b.addProperty("submittedAt", now());
        bankDetails.put(who[0], b);
        return result(true, 200, "Bank details submitted.");
    }

    private JsonObject newLink(String doctorUid, String kind) {
        JsonObject link = new JsonObject();
        String id = newId("L");
        link.addProperty("id", id);
        link.addProperty("doctorUid", doctorUid);
        link.addProperty("kind", kind);
        link.addProperty("status", "created");
        link.addProperty("expireBy", now() + PAYMENT_LINK_LIFETIME_S);
        link.addProperty("url", baseOf(currentExchange.get()) + "pay/" + id);
        paymentLinks.put(id, link);
        return link;
    }

    /** A payment link opened in a browser: no payment can be taken here, so it says so. */
    private void handlePaymentPage(HttpExchange ex, String id) throws IOException {
        JsonObject link;
        synchronized (this) {
            link = paymentLinks.get(id);
        }
        if (link == null) {
            send(ex, 404, "text/html", "<html><body>Unknown payment link.</body></html>");
            return;
        }
        boolean expired = link.get("expireBy").getAsLong() < now();
        send(ex, 200, "text/html", "<html><body><p>Payment link " + id + " (" + str(link, "kind").toLowerCase(Locale.ROOT)
                + (link.has("paymentDescription") ? ": " + str(link, "paymentDescription").replace("<", "&lt;") : "")
                + ") is " + (expired ? "expired" : str(link, "status")) + ".</p><p>Payments cannot be taken on this server.</p></body></html>");
    }

    /** The exchange being answered, for URLs that must point back at the host the client used. */
    private final ThreadLocal<HttpExchange> currentExchange = new ThreadLocal<>();
}
