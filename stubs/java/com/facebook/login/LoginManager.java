/*
 * Stand-in for the Facebook SDK's LoginManager (Facebook login is a sign-in service that can't be
 * had here). Its login dialog signs in the Facebook account of this device, which a test sets in
 * LoginManager.account (null: the user closes the dialog), and returns like the real dialog does:
 * as an activity result to the fragment that asked, which hands it to its CallbackManager. The
 * token grants the permissions asked for, and public_profile, which Facebook always grants.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public final class LoginManager {

    /** a Facebook account: id, e-mail (may be null), first and last name */
    public static final class Account {
        final String id, email, firstName, lastName;

        public Account(String id, String email, String firstName, String lastName) {
            this.id = id;
            this.email = email;
            this.firstName = firstName;
            this.lastName = lastName;
        }
    }

    /** the account the login dialog signs in; set by a test */
    public static Account account;

    static final int REQUEST_CODE = 0xface;
    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).registerCallback(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
                return;
            }
            Set<String> granted = new LinkedHashSet<>(data.getStringArrayListExtra("permissions"));
            granted.add("public_profile");
            AccessToken token = new AccessToken(UUID.randomUUID().toString(), data.getStringExtra("application_id"),
                    data.getStringExtra("user_id"), data.getStringExtra("email"), granted, new Date(System.currentTimeMillis() + 60L * 86_400_000L));
            AccessToken.setCurrentAccessToken(token);
            Profile.setCurrentProfile(new Profile(data.getStringExtra("first_name"), data.getStringExtra("last_name")));
            callback.onSuccess(new LoginResult(token));
        });
    }

    /** the login dialog: its result reaches the fragment's onActivityResult after it closes */
    public void logIn(Fragment fragment, Collection<String> permissions) {
        Account signedIn = account;
        Intent data = new Intent();
        if (signedIn != null) {
            data.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
            data.putExtra("application_id", applicationId(fragment));
            data.putExtra("user_id", signedIn.id).putExtra("email", signedIn.email)
                    .putExtra("first_name", signedIn.firstName).putExtra("last_name", signedIn.lastName);
        }
        int resultCode = signedIn != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        new Handler(Looper.getMainLooper()).post(() -> fragment.onActivityResult(REQUEST_CODE, resultCode, data));
    }

    /** the app id the manifest gives the SDK (meta-data com.facebook.sdk.ApplicationId) */
    private static String applicationId(Fragment fragment) {
        try {
            ApplicationInfo info = fragment.requireContext().getPackageManager()
                    .getApplicationInfo(fragment.requireContext().getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("com.facebook.sdk.ApplicationId");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
