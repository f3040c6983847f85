/*
 * Stand-in for GoogleAuthUtil of play-services-auth-base (served, but its getToken needs Google Play
 * services, which cannot run here): mints the OAuth token for the Google account signed in on this
 * machine (setting lanbemex.google.account, see lanbemex.standin.GoogleAccounts) and refuses any
 * other account. Nothing else in the served libraries uses this class.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

import lanbemex.standin.GoogleAccounts;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, Account account, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        return GoogleAccounts.mintToken(context, account == null ? null : account.name, scope);
    }
}
