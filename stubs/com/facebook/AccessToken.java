// Stand-in for the Facebook SDK's access token (a sign-in service, not had here). Only the members
// FacebookConnectionAdapter calls; the stand-in LoginManager sets the current token when it signs in.
// The account-server stand-in (standin.CyroliaServer) accepts a Facebook binding when the user id
// and token are those of the current token.
package com.facebook;

public class AccessToken {
    private static volatile AccessToken current;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
