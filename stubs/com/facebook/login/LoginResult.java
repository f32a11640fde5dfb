// Stand-in for the Facebook SDK's sign-in result (a sign-in service, not had here). The adapter reads
// nothing from it: it takes the signed-in user from AccessToken.getCurrentAccessToken().
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }
}
