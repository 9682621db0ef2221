/*
 * Stand-in for the Facebook SDK's AccessTokenTracker (Facebook login is a sign-in service that
 * can't be had here): tracks from its creation, told of each change of the current AccessToken.
 */
package com.facebook;

public abstract class AccessTokenTracker {

    public AccessTokenTracker() {
        AccessToken.trackers.add(this);
    }

    public void stopTracking() {
        AccessToken.trackers.remove(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);
}
