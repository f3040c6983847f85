/*
 * Stand-in for the Google-Drive REST helper library: GDAuthConfig.SCOPES, the OAuth scopes the app
 * asks for (only the Drive app-data folder is used).
 */
package com.tejpratapsingh.googledriverest.auth;

public class GDAuthConfig {

    public enum SCOPES {
        APP_FOLDER("https://www.googleapis.com/auth/drive.appdata");

        private final String value;

        SCOPES(String value) {
            this.value = value;
        }

        public String getStringValue() {
            return value;
        }
    }
}
