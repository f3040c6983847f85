// Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth is not served): a plain
// in-process sign-in. A Google credential signs in the account its id token names (the token's
// "sub", "email" and "name" claims); the same Google account always gets the same uid. Custom
// claims (e.g. "receptionist:<doctorUid>") are kept per uid and none are granted by default; they
// are set through setCustomUserClaims, as the server's admin side would.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private volatile FirebaseUser currentUser;
    private final Map<String, Map<String, Object>> claimsByUid = new HashMap<>();

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        JSONObject payload;
        try {
            payload = tokenPayload(credential.idToken);
        } catch (IllegalArgumentException | JSONException e) {
            return Tasks.forException(new IllegalArgumentException(
                    "The supplied auth credential is malformed or has expired.", e));
        }
        String subject = payload.optString("sub", "");
        if (subject.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("The supplied auth credential names no account."));
        }
        FirebaseUser user = new FirebaseUser(this, uidFor(credential.getProvider(), subject),
                payload.has("email") ? payload.optString("email") : null,
                payload.has("name") ? payload.optString("name") : null);
        currentUser = user;
        return Tasks.forResult(() -> user);
    }

    public void signOut() {
        currentUser = null;
    }

    /** Replaces the custom claims of a uid; they appear in that user's next id token. */
    public synchronized void setCustomUserClaims(String uid, Map<String, Object> claims) {
        claimsByUid.put(uid, claims == null ? new LinkedHashMap<>() : new LinkedHashMap<>(claims));
    }

    synchronized Map<String, Object> customClaims(String uid) {
        Map<String, Object> claims = claimsByUid.get(uid);
        return claims == null ? Collections.emptyMap() : new LinkedHashMap<>(claims);
    }

    /** The payload of a JWT ("header.payload.signature", base64url). */
    private static JSONObject tokenPayload(String idToken) throws JSONException {
        if (idToken == null) throw new IllegalArgumentException("no id token");
        String[] parts = idToken.split("\\.");
        if (parts.length < 2) throw new IllegalArgumentException("not a JWT");
        return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
    }

    /** A 28-character uid, the same every time for one account of one provider. */
    private static String uidFor(String provider, String subject) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest((provider + ":" + subject).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(28);
            for (int i = 0; i < 28; i++) sb.append(UID_CHARS.charAt((h[i] & 0xff) % UID_CHARS.length()));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
