/*
 * Stand-in for the Google-Drive REST helper library: GDUserInfo, the Drive account's owner. It is
 * Serializable because the app passes it between screens as an Intent extra.
 */
package com.tejpratapsingh.googledriverest.modal;

import com.tejpratapsingh.googledriverest.Helper.GDException;

import java.io.Serializable;

public class GDUserInfo implements Serializable {
    private final String name;
    private final String email;
    private final String profile;
    private final String picture;

    public GDUserInfo(String name, String email, String profile, String picture) {
        this.name = name;
        this.email = email;
        this.profile = profile;
        this.picture = picture;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getProfile() {
        return profile;
    }

    public String getPicture() {
        return picture;
    }

    public interface OnUserInfoReceivedListener {
        void onSuccess(GDUserInfo userInfo);

        void onError(GDException exception);
    }
}
