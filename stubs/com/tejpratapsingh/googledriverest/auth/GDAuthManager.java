/*
 * Stand-in for the Google-Drive REST helper library: GDAuthManager keeps the Drive access token in
 * the app's SharedPreferences ("GD_PREFS") and fails with GDException when there is none.
 */
package com.tejpratapsingh.googledriverest.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.tejpratapsingh.googledriverest.Helper.GDException;
import com.tejpratapsingh.googledriverest.modal.GDAuthResponse;

public class GDAuthManager {
    private static final String PREFS = "GD_PREFS";
    private static GDAuthManager instance;

    public static synchronized GDAuthManager getInstance() {
        if (instance == null) instance = new GDAuthManager();
        return instance;
    }

    public GDAuthResponse getAuthData(Context context) throws GDException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String accessToken = prefs.getString("accessToken", null);
        if (accessToken == null) throw new GDException("not Authenticated");
        return new GDAuthResponse(accessToken, prefs.getString("refreshToken", ""), prefs.getLong("expiresAt", 0));
    }

    public void setAuthData(Context context, GDAuthResponse authData) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("accessToken", authData.getAccessToken())
                .putString("refreshToken", authData.getRefreshToken())
                .putLong("expiresAt", authData.getExpiresAt())
                .commit();
    }

    public void clearAuthData(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
