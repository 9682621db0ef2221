/*
 * Stand-in for the Facebook SDK's AccessToken (Facebook login is a sign-in service that can't be
 * had here): only the members the app calls. The stand-in LoginManager makes one when its login
 * dialog signs in, and clears it on logOut.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public final class AccessToken {

    private static AccessToken current;
    static final List<AccessTokenTracker> trackers = new ArrayList<>();

    private final String token, applicationId;
    private final Date expires;
    final String userId, email;
    final Set<String> permissions;

    public AccessToken(String token, String applicationId, String userId, String email, Set<String> permissions, Date expires) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
        this.email = email;
        this.permissions = permissions;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken old = current;
        current = token;
        for (AccessTokenTracker tracker : new ArrayList<>(trackers)) {
            tracker.onCurrentAccessTokenChanged(old, token);
        }
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }
}
