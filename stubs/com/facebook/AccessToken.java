// Stand-in for the Facebook SDK (sign-in service, not rebuilt): the logged-in user's token; the stand-in's server
// side also keeps the name the login gave, for the me request.
package com.facebook;

public class AccessToken {
    private final String userId;
    final String userName;

    public AccessToken(String userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }
}
