/*
 * Stand-in for the Facebook SDK's LoginButton (Facebook login is a sign-in service that can't be
 * had here): a click opens the stand-in LoginManager's login dialog for the fragment given, with
 * the read permissions given; its result reaches the callback registered here.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginButton extends Button {

    private final List<String> permissions = new ArrayList<>();
    private Fragment fragment;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Facebook");
        setOnClickListener(v -> LoginManager.getInstance().logIn(fragment, permissions));
    }

    /** the permissions asked for at login: each call replaces the previous ones */
    public void setReadPermissions(String... permissions) {
        this.permissions.clear();
        this.permissions.addAll(Arrays.asList(permissions));
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback callback) {
        LoginManager.getInstance().registerCallback(callbackManager, callback);
    }
}
