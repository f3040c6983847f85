/*
 * Stand-in for the Google-Drive REST helper library: GDApiManager, the Drive calls the app makes
 * (user info, upload, download, asynchronous download). The Drive "app folder" of each account is
 * a folder on this machine (lanbemex.standin.GoogleAccounts.driveRoot: setting lanbemex.drive.dir,
 * default <files dir>/drive), one sub-folder per account; every call checks the access token
 * minted by the GoogleAuthUtil stand-in.
 */
package com.tejpratapsingh.googledriverest.api;

import android.content.Context;

import com.tejpratapsingh.googledriverest.Helper.GDException;
import com.tejpratapsingh.googledriverest.modal.GDAuthResponse;
import com.tejpratapsingh.googledriverest.modal.GDDownloadFileResponse;
import com.tejpratapsingh.googledriverest.modal.GDUserInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;

import lanbemex.standin.GoogleAccounts;

public class GDApiManager {
    private static GDApiManager instance;
    private final SecureRandom random = new SecureRandom();

    public static synchronized GDApiManager getInstance() {
        if (instance == null) instance = new GDApiManager();
        return instance;
    }

    private static String account(GDAuthResponse auth) throws GDException {
        if (auth == null || auth.isExpired()) throw new GDException("not Authenticated");
        String email = GoogleAccounts.accountForToken(auth.getAccessToken());
        if (email == null) throw new GDException("Invalid Credentials");
        return email;
    }

    private static File appFolder(Context context, String email) {
        return new File(GoogleAccounts.driveRoot(context), email);
    }

    public GDUserInfo getUserInfo(GDAuthResponse auth) throws GDException {
        String email = account(auth);
        String local = email.substring(0, email.indexOf('@'));
        // The name is the address's local part with its first letter upper-cased (a local part
        // jane.doe gives Jane.doe), and profile and picture are always empty strings, whereas
        // Google's user-info service returns the account's own display name and picture URL.
        String name = local.isEmpty() ? email : Character.toUpperCase(local.charAt(0)) + local.substring(1);
        return new GDUserInfo(name, email, "", "");
    }

    public void getUserInfoAsync(GDAuthResponse auth, GDUserInfo.OnUserInfoReceivedListener listener) {
        new Thread(() -> {
            try {
                listener.onSuccess(getUserInfo(auth));
            } catch (GDException e) {
                listener.onError(e);
            }
        }).start();
    }

    /** Stores a file in the account's app folder; returns its Drive file id. */
    public String uploadFile(Context context, GDAuthResponse auth, File file, String mimeType) throws GDException {
        GoogleAccounts.remember(context);
        String email = account(auth);
        if (file == null || !file.isFile()) throw new GDException("File not found: " + file);
        File folder = appFolder(context, email);
        folder.mkdirs();
        String fileId = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
        try {
            Files.copy(file.toPath(), new File(folder, fileId).toPath());
            Files.write(new File(folder, fileId + ".meta").toPath(),
                    (file.getName() + "\n" + (mimeType == null ? "" : mimeType)).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new GDException(e.getMessage());
        }
        return fileId;
    }

    /** Copies a file of the account's app folder into the cache dir under the given name. */
    public File downloadFile(Context context, GDAuthResponse auth, String fileId, String fileName) throws GDException {
        GoogleAccounts.remember(context);
        String email = account(auth);
        if (fileId == null || fileId.isEmpty() || fileId.contains("/") || fileId.contains("..")) throw new GDException("File not found");
        File source = new File(appFolder(context, email), fileId);
        if (!source.isFile()) throw new GDException("File not found: " + fileId);
        File target = new File(context.getCacheDir(), new File(fileName).getName());
        try {
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new GDException(e.getMessage());
        }
        return target;
    }

    public void downloadFileAsync(Context context, GDAuthResponse auth, String fileId, String fileName,
                                  GDDownloadFileResponse.OnDownloadFileCompleteListener listener) {
        new Thread(() -> {
            try {
                listener.onSuccess(downloadFile(context, auth, fileId, fileName));
            } catch (GDException e) {
                listener.onError(e);
            }
        }).start();
    }
}
