/*
 * Stand-in for what Google sign-in needs from Google Play services, which cannot run here: the
 * account chooser's result (the account is the one the setting lanbemex.google.account names;
 * with none set, sign-in is refused) and the OAuth access tokens minted for that account
 * (used by the GoogleAuthUtil stand-in and checked by the Drive stand-in). The Drive "app folder"
 * lives under the folder the setting lanbemex.drive.dir names, default <files dir>/drive.
 * A test or the program's start command answers the chooser with
 * activity.onActivityResult(requestCode, RESULT_OK, GoogleAccounts.signInResult(context)).
 */
package lanbemex.standin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

public final class GoogleAccounts {
    public static final String ACCOUNT_SETTING = "lanbemex.google.account";
    public static final String DRIVE_DIR_SETTING = "lanbemex.drive.dir";
    static final long TOKEN_LIFETIME_S = 3600;

    private static final SecureRandom random = new SecureRandom();
    private static final Properties tokens = new Properties();   // token -> "email expiry"
    private static Context appContext;

    private GoogleAccounts() {
    }

    /** The Google account signed in on this machine, or null when the setting is not set. */
    public static String configuredAccount() {
        String account = System.getProperty(ACCOUNT_SETTING);
        return account == null || account.trim().isEmpty() ? null : account.trim().toLowerCase(Locale.ROOT);
    }

    public static File driveRoot(Context context) {
        String dir = System.getProperty(DRIVE_DIR_SETTING);
        return dir != null && !dir.trim().isEmpty() ? new File(dir.trim()) : new File(context.getFilesDir(), "drive");
    }

    /** A stable user id for an account, as Google gives one. */
    public static String userId(String email) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(email.getBytes(StandardCharsets.UTF_8))) {
                sb.append(b & 0xff);
                if (sb.length() >= 21) break;
            }
            return sb.substring(0, 21);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The unsigned ID token (JWT form) naming the account: sub, user_id, email, name. */
    public static String idToken(String email) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String name = displayName(email);
        String payload = "{\"iss\":\"standin\",\"sub\":\"" + userId(email) + "\",\"user_id\":\"" + userId(email)
                + "\",\"email\":\"" + email + "\",\"name\":\"" + name + "\",\"exp\":" + (System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_S) + "}";
        return b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".";
    }

    static String displayName(String email) {
        String local = email.substring(0, Math.max(0, email.indexOf('@')));
        return local.isEmpty() ? email : Character.toUpperCase(local.charAt(0)) + local.substring(1);
    }

    /**
     * The Intent the account chooser returns: the configured account, signed in and remembered as
     * the last signed-in account; or a failed status when no account is set.
     */
    public static Intent signInResult(Context context) {
        Intent data = new Intent();
        String email = configuredAccount();
        if (email == null) {
            data.putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_FAILED,
                    "No Google account is signed in on this machine (" + ACCOUNT_SETTING + ")"));
            return data;
        }
        Set<Scope> scopes = new HashSet<>();
        scopes.add(new Scope("email"));
        scopes.add(new Scope("profile"));
        scopes.add(new Scope("https://www.googleapis.com/auth/drive.appdata"));
        GoogleSignInAccount account = GoogleSignInAccount.zaa(userId(email), idToken(email), email,
                displayName(email), displayName(email), null, null,
                System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_S, userId(email), scopes);
        // stored as the sign-in screen stores it, so getLastSignedInAccount answers it at once
        com.google.android.gms.auth.api.signin.internal.zbn.zbc(context).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
        data.putExtra("googleSignInAccount", account);
        data.putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        return data;
    }

    /** Mints an access token for the account; refused for any account but the configured one. */
    public static synchronized String mintToken(Context context, String email, String scope) throws GoogleAuthException {
        String configured = configuredAccount();
        if (configured == null) throw new GoogleAuthException("No Google account is signed in on this machine");
        if (email == null || !configured.equalsIgnoreCase(email)) throw new GoogleAuthException("Account not signed in: " + email);
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        load();
        String token = "ya29.standin-" + Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        tokens.setProperty(token, configured + " " + (System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_S));
        save();
        return token;
    }

    /** The account an unexpired access token was minted for, or null. */
    public static synchronized String accountForToken(String token) {
        if (token == null) return null;
        load();
        String entry = tokens.getProperty(token);
        if (entry == null) return null;
        String[] parts = entry.split(" ");
        if (Long.parseLong(parts[1]) <= System.currentTimeMillis() / 1000) return null;
        return parts[0];
    }

    public static synchronized void remember(Context context) {
        if (appContext == null) appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private static File tokenFile() {
        return appContext == null ? null : new File(driveRoot(appContext), ".tokens.properties");
    }

    private static void load() {
        File f = tokenFile();
        if (f == null || !f.isFile()) return;
        try (InputStream in = new FileInputStream(f)) {
            tokens.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void save() {
        File f = tokenFile();
        if (f == null) return;
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            tokens.store(out, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
