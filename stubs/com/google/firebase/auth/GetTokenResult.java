// Stand-in for com.google.firebase.auth.GetTokenResult (firebase-auth is not served): the id token
// of the signed-in user and the claims it carries.
package com.google.firebase.auth;

import java.util.Collections;
import java.util.Map;

public class GetTokenResult {
    private final String token;
    private final Map<String, Object> claims;

    GetTokenResult(String token, Map<String, Object> claims) {
        this.token = token;
        this.claims = Collections.unmodifiableMap(claims);
    }

    public String getToken() {
        return token;
    }

    /** Every claim of the token: the standard ones (sub, user_id, email, name) and the custom ones. */
    public Map<String, Object> getClaims() {
        return claims;
    }
}
