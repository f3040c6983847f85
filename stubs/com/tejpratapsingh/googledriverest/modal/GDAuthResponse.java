/*
 * Stand-in for the Google-Drive REST helper library: GDAuthResponse, an access token with its
 * refresh token and expiry (epoch seconds).
 */
package com.tejpratapsingh.googledriverest.modal;

public class GDAuthResponse {
    private final String accessToken;
    private final String refreshToken;
    private final long expiresAt;

    public GDAuthResponse(String accessToken, String refreshToken, long expiresAt) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresAt = expiresAt;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() / 1000 >= expiresAt;
    }
}
