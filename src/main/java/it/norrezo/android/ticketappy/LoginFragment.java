/*
 * Runs the sign-in screen as a three-page pager that cannot be swiped: login, registration and
 * password recovery. Each request goes through an ApiViewModel scoped to the activity and carries
 * an action name ("login", "register", "recoverPassword", "newConfirmationEmail",
 * "acceptanceRequests"); handleApiResponse is the one observer of its results and branches on that
 * name and on whether the status is "ok". A Facebook or Apple sign-in stores the provider's data
 * in facebookData or appleData. When the server answers such a login with U001, that data prefills
 * the registration page and takes the place of the password fields. The page views are assigned to
 * fields by LoginPagerAdapter.instantiateItem, the submit paths open the shared progressDialog,
 * and the response branches close it.
 */
package it.norrezo.android.ticketappy;

import com.willowtreeapps.signinwithapplebutton.SignInWithAppleCallback;
import com.willowtreeapps.signinwithapplebutton.SignInWithAppleConfiguration;

import app.support.ApiViewModel;
import app.support.AppHelper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.PagerAdapter;

import response.ApiResponse;

import kotlin.Unit;

import app.model.ApiResult;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.willowtreeapps.signinwithapplebutton.view.SignInWithAppleButton;

import it.norrezo.android.appengine.library.apiclient.HTTPMethod;
import it.norrezo.android.appengine.library.apiclient.ResponseType;
import it.norrezo.android.appengine.library.common.AlertDialogKt;
import it.norrezo.android.appengine.library.common.BackButtonPressedListener;
import it.norrezo.android.appengine.library.common.BaseActivity;
import it.norrezo.android.appengine.library.common.PrefsHelper;
import it.norrezo.android.appengine.library.configuration.ConfigurationManager;
import it.norrezo.android.ticketappy.model.AcceptanceRequest;
import it.norrezo.android.ticketappy.model.AcceptanceRequestValue;
import it.norrezo.android.ticketappy.model.api.AcceptanceRequests;
import it.norrezo.android.ticketappy.model.api.Login;
import it.norrezo.android.ticketappy.model.api.NewConfirmationEmail;
import it.norrezo.android.ticketappy.model.api.Registration;
import it.norrezo.android.ticketappy.model.api.RequestResetPassword;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Receives back presses from the host BaseActivity only between onResume and onPause, because
 * those two methods register and unregister it as the listener.
 */
public class LoginFragment extends Fragment implements BackButtonPressedListener {

    /**
     * Log tag used by every Log call in this class, including those in the pager adapter and the
     * sign-in callbacks.
     */
    protected static String TAG = "LoginFragment";
    // Form objects
    protected LoginButton facebookLoginButton;
    /**
     * These view fields are assigned when LoginPagerAdapter.instantiateItem inflates the matching
     * page. They stay null until then, and after a page is rebuilt they point at the new views.
     */
    protected Button loginSubmitButton;
    protected Button registerButton;
    protected Button recoverPasswordButton;
    protected Button registerSubmitButton;
    protected Button recoverSubmitButton;
    protected EditText loginEmailInput;
    protected EditText loginPasswordInput;
    protected EditText registerNameInput;
    protected EditText registerSurnameInput;
    protected EditText registerEmailInput;
    protected EditText registerPasswordInput;
    protected EditText registerPasswordConfirmInput;
    protected EditText recoverEmailInput;
    protected LinearLayout registerSuccessContainer;
    protected LinearLayout recoverSuccessContainer;
    protected TextView registerTitle;
    protected TextView recoverTitle;
    protected RelativeLayout loginLayout;
    protected RelativeLayout registerLayout;
    protected RelativeLayout recoverLayout;
    protected LinearLayout registerFormLayout;
    protected LinearLayout acceptanceRequestsLayout;
    protected LinearLayout acceptanceRequestsContainer;
    /**
     * Loaded in onAttach from R.anim.slide_in_right.
     */
    protected Animation slideInAnimation;
    /**
     * Taken from the system LAYOUT_INFLATER_SERVICE in onCreateView. showAcceptanceRequests uses
     * it to inflate one row per acceptance request.
     */
    protected LayoutInflater inflater;
    /**
     * Paging is turned off in onCreateView, so the page changes only through setCurrentItem: 0 is
     * login, 1 is registration, 2 is recovery.
     */
    protected CustomViewPager viewPager;
    protected SignInWithAppleButton appleSignInButton;
    // Facebook callback manager
    protected CallbackManager callbackManager;
    /**
     * Non-null means Facebook mode. The Graph callback fills facebook_token, facebook_app_id,
     * facebook_id and email, and the U001 branch adds name and surname. A successful login or
     * registration, or a back press off the login page, sets it to null again.
     */
    protected HashMap facebookData;
    /**
     * Non-null means Apple mode. The Apple callback fills apple_auth_code and, when it parses
     * them, name and surname. On U001 the server's Login response can add email, name, surname,
     * apple_id and apple_token. The whole map is sent as the login body.
     */
    protected HashMap appleData;
    /**
     * Stays null unless onCreateView finds the "appleReturnURL" endpoint in the configuration. It
     * is passed to the Apple button either way.
     */
    protected SignInWithAppleConfiguration appleSignInConfig;
    // Acceptance requests
    protected List acceptanceRequests;
    // ViewModel
    ApiViewModel viewModel = null;
    /**
     * Set by each submit path just before it calls viewModel.request. Each response branch except
     * "acceptanceRequests" dismisses it and sets it to null.
     */
    private AlertDialog progressDialog = null;
    /**
     * Set to true in onAttach.
     */
    protected boolean attached = false;

    /**
     * Only logs the construction.
     */
    public LoginFragment() {
        Log.d(TAG,"LoginFragment Constructor");
    }

    // Request acceptance requests.
    private void fetchAcceptanceRequests() {
        // Fetches only while the registration page is showing. At startup the pager can build page
        // 1 next to page 0 while item 0 is current, and that early build must not start a request.
        // The list is cached once it arrives, so later visits render it again without calling the
        // server.
        if (viewPager.getCurrentItem() == 1) {
            if (acceptanceRequests == null) {
                // GET with no body against the "appyservices" API. The answer reaches
                // handleApiResponse, which stores the list and calls showAcceptanceRequests.
                viewModel.request("acceptanceRequests", AcceptanceRequests.class, ResponseType.JSON, null, HTTPMethod.GET, "appyservices", false, null, null);
            } else {
                showAcceptanceRequests();
            }
        }
    }

    // Show register page
    private void showRegisterPage() {
        // If available, fill registration form with Facebook data
        View regLayout = viewPager.findViewWithTag("register");

        // findViewWithTag returns null while page 1 is not built. In that case the prefill is
        // skipped here, and instantiateItem case 1 applies the same three-way prefill when it
        // builds the page.
        if (regLayout != null) {
            // Facebook mode hides both password fields and locks the email to the address the
            // provider gave.
            if (facebookData != null) {
                // Hide password fields, show name, last name and Facebook button
                registerPasswordInput.setVisibility(View.GONE);
                registerPasswordConfirmInput.setVisibility(View.GONE);
                registerTitle.setText(getResources().getText(R.string.register_fb_title));

                registerNameInput.setText((CharSequence) facebookData.get("name"));
                registerSurnameInput.setText((CharSequence) facebookData.get("surname"));
                registerEmailInput.setText((CharSequence) facebookData.get("email"));
                registerEmailInput.setEnabled(false);
            } else if (appleData != null) {
                // Hide password fields, show name, last name and Apple button
                registerPasswordInput.setVisibility(View.GONE);
                registerPasswordConfirmInput.setVisibility(View.GONE);
                registerTitle.setText(getResources().getText(R.string.register_apple_title));

                // Apple may not supply a name, so the name fields are written only when a value
                // exists. Otherwise they keep the text they already have.
                if (appleData.get("name") != null) {
                    registerNameInput.setText((CharSequence) appleData.get("name"));
                }
                if (appleData.get("surname") != null) {
                    registerSurnameInput.setText((CharSequence) appleData.get("surname"));
                }

                registerEmailInput.setText((CharSequence) appleData.get("email"));
                registerEmailInput.setEnabled(false);
            } else {
                // Manual mode shows the password fields again, clears the fields and unlocks the
                // email. This undoes any earlier social prefill on the same page instance.
                registerPasswordInput.setVisibility(View.VISIBLE);
                registerPasswordConfirmInput.setVisibility(View.VISIBLE);
                registerTitle.setText(getResources().getText(R.string.register_title));

                registerNameInput.setText("");
                registerSurnameInput.setText("");
                registerEmailInput.setText("");
                registerEmailInput.setEnabled(true);
            }
        }

        // The page must be switched before fetchAcceptanceRequests runs, because that method
        // fetches only when item 1 is current. Swapping these two lines would skip the fetch.
        viewPager.setCurrentItem(1, true);
        fetchAcceptanceRequests();
    }

    /**
     * Returns a null Unit so it can serve as the handler of the Resend button in the U003 dialog
     * built by handleApiResponse.
     */
    private Unit resendConfirmationEmail() {
        HashMap data = new HashMap<String, Object>();

        // Reads the email typed on the login page, which is the account whose login was refused
        // with U003.
        data.put("email", this.loginEmailInput.getText().toString());

        progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, null, true);
        viewModel.request("newConfirmationEmail", NewConfirmationEmail.class, ResponseType.JSON, data, HTTPMethod.POST, "appyservices", false, null, null);
        return null;
    }

    /**
     * Dispatches every ApiResult the view model emits. A result counts as success only when data
     * is non-null and its ApiResponse status equals "ok". Any other result goes to the action
     * switch in the else branch, and a null action is ignored in both branches. The data is cast
     * to ApiResponse before the action is checked.
     */
    private void handleApiResponse(ApiResult result) {
        if (result.getData() != null && ((ApiResponse)result.getData()).getStatus().equals("ok")) {
            if (result.getAction() != null) {
                if ("acceptanceRequests".equals(result.getAction())) {
                    // Caches the list so later visits to the registration page skip the network
                    // call. A null list leaves the page as it is.
                    this.acceptanceRequests = ((AcceptanceRequests) result.getData()).getAcceptanceRequests();
                    if (this.acceptanceRequests != null) showAcceptanceRequests();
                } else if ("login".equals(result.getAction())) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // The token is saved to prefs and also set as the XAO-TOKEN header on the
                    // shared AppHelper headers, so later requests carry it. The activity's
                    // startLogin and openHomeActivity run only after the token and any provider
                    // data are stored.
                    String token = ((Login) result.getData()).getToken();

                    // Login successful, save token
                    PrefsHelper.INSTANCE.write(getContext(), "user_data", "LOGIN_TOKEN", token);
                    AppHelper.INSTANCE.getHeaders().put("XAO-TOKEN", token);

                    // Facebook data is stored as FB_LOGIN_TOKEN and as two extra headers, then set
                    // to null so a later manual registration is not treated as Facebook mode.
                    if (this.facebookData != null) {
                        PrefsHelper.INSTANCE.write(getContext(), "user_data", "FB_LOGIN_TOKEN", (String) this.facebookData.get("facebook_token"));
                        AppHelper.INSTANCE.getHeaders().put("XAO-FB-TOKEN", (String) this.facebookData.get("facebook_token"));
                        AppHelper.INSTANCE.getHeaders().put("XAO-FB-APPID", (String) this.facebookData.get("facebook_app_id"));
                        this.facebookData = null;
                    }

                    // Only apple_id is kept for Apple. It may be null when the login map came
                    // straight from the auth-code parse without a U001 round trip.
                    if (this.appleData != null) {
                        PrefsHelper.INSTANCE.write(getContext(), "user_data", "APPLE_ID", (String) appleData.get("apple_id"));
                        this.appleData = null;
                    }

                    ((LoginActivity) getActivity()).startLogin();
                    ((LoginActivity) getActivity()).openHomeActivity();
                } else if (result.getAction().equals("register")) {
                    // Every branch that follows a submitted request first dismisses the progress
                    // dialog, because the request path left it open.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    String regCode = ((ApiResponse) result.getData()).getCode();

                    // Only code R001 counts as a finished registration. Any other code that comes
                    // with status "ok" only closes the dialog.
                    if ((regCode != null && regCode.length() > 0) && regCode.equals("R001")) {
                        // Registration successful
                        ((LoginActivity) getActivity()).startSignUp();
                        // A social registration returns a token in the Registration response. It
                        // is stored exactly as after a login, and the user goes straight to the
                        // home screen with no success page.
                        if (this.facebookData != null) {
                            String token = ((Registration)result.getData()).getToken();
                            PrefsHelper.INSTANCE.write(getContext(), "user_data", "LOGIN_TOKEN", token);
                            AppHelper.INSTANCE.getHeaders().put("XAO-TOKEN", token);
                            PrefsHelper.INSTANCE.write(getContext(), "user_data", "FB_LOGIN_TOKEN", (String) this.facebookData.get("facebook_token"));
                            AppHelper.INSTANCE.getHeaders().put("XAO-FB-TOKEN", (String) this.facebookData.get("facebook_token"));
                            AppHelper.INSTANCE.getHeaders().put("XAO-FB-APPID", (String) this.facebookData.get("facebook_app_id"));
                            this.facebookData = null;

                            ((LoginActivity) getActivity()).startLogin();
                            ((LoginActivity) getActivity()).openHomeActivity();
                        } else if (this.appleData != null) {
                            String token = ((Registration)result.getData()).getToken();
                            PrefsHelper.INSTANCE.write(getContext(), "user_data", "LOGIN_TOKEN", token);
                            AppHelper.INSTANCE.getHeaders().put("XAO-TOKEN", token);
                            PrefsHelper.INSTANCE.write(getContext(), "user_data", "APPLE_ID", (String) this.appleData.get("apple_id"));
                            this.appleData = null;

                            ((LoginActivity) getActivity()).startLogin();
                            ((LoginActivity) getActivity()).openHomeActivity();
                        } else {
                            // A manual registration shows the success container in place of the
                            // form and centres the layout. This is the reverse of
                            // showAcceptanceRequests, which aligns the same layout to the top.
                            registerSuccessContainer.setVisibility(View.VISIBLE);
                            // Center the register container
                            FrameLayout.LayoutParams rlParams = (FrameLayout.LayoutParams) registerLayout.getLayoutParams();
                            rlParams.gravity = Gravity.CENTER;
                            registerLayout.setLayoutParams(rlParams);

                            // Hide registration form
                            this.registerTitle.setVisibility(View.GONE);
                            registerNameInput.setVisibility(View.GONE);
                            registerSurnameInput.setVisibility(View.GONE);
                            registerEmailInput.setVisibility(View.GONE);
                            registerPasswordInput.setVisibility(View.GONE);
                            this.registerPasswordConfirmInput.setVisibility(View.GONE);

                            acceptanceRequestsContainer.setVisibility(View.GONE);
                            registerSubmitButton.setVisibility(View.GONE);
                        }
                    }
                } else if (result.getAction().equals("recoverPassword")) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // Swaps the recovery form for the success container and centres it, as is done
                    // after a manual registration.
                    recoverSuccessContainer.setVisibility(View.VISIBLE);

                    recoverEmailInput.setVisibility(View.GONE);
                    recoverTitle.setVisibility(View.GONE);
                    recoverSubmitButton.setVisibility(View.GONE);

                    // Center the recover container
                    FrameLayout.LayoutParams rlParams = (FrameLayout.LayoutParams) recoverLayout.getLayoutParams();
                    rlParams.gravity = Gravity.CENTER;
                    recoverLayout.setLayoutParams(rlParams);
                } else if (result.getAction().equals("newConfirmationEmail")) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    // When the fragment is detached, getActivity returns null and the cast yields
                    // null, so the check skips the dialog.
                    BaseActivity baseActivity = ((LoginActivity) getActivity());
                    if (baseActivity != null) {
                        baseActivity.showAlertDialog(null, getActivity().getResources().getString(R.string.new_confirmation_email_sent), true, getActivity().getResources().getString(R.string.generic_ok), null, null, null, null, null);
                    }
                }
            }
        } else if (result.getAction() != null) {
            // Failure path: status not "ok", or no data at all. Each case resolves a message and
            // shows a dialog. "login" can instead move the user to registration.
            switch (result.getAction()) {
                case "login":
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // Message resolution: the server message when there is one, else
                    // generic_error. Code U003 replaces the message with the localized not-active
                    // text. For example, a message "x" with code U003 ends up showing
                    // error_login_not_active. Without a message the code is never read, so
                    // errorCode stays null.
                    String error = null, errorCode = null;
                    if (result.getData() != null && ((ApiResponse)result.getData()).getMessage() != null) {
                        error = ((ApiResponse)result.getData()).getMessage();
                        if (((ApiResponse)result.getData()).getCode() != null) {
                            errorCode = ((ApiResponse)result.getData()).getCode();
                            if (errorCode != null && errorCode.length() > 0) {
                                if (errorCode.equals("U003")) {
                                    // User not activated
                                    error = getActivity().getResources().getString(R.string.error_login_not_active);
                                }
                            }
                        }
                    } else {
                        error = getString(R.string.generic_error);
                    }
                    BaseActivity baseActivity = ((LoginActivity) getActivity());
                    if (baseActivity != null && errorCode != null && errorCode.length() > 0) {
                        // A U003 dialog gets a second Resend button wired to
                        // resendConfirmationEmail. The early return keeps the registration switch
                        // below from running.
                        if (errorCode.equals("U003")) { // Show dialog with resend
                            LoginFragment loginFragment = this;
                            baseActivity.showAlertDialog(getActivity().getResources().getString(R.string.generic_error), error, true, getActivity().getResources().getString(R.string.generic_ok), null, getActivity().getResources().getString(R.string.generic_resend), () -> {
                                return loginFragment.resendConfirmationEmail();
                            }, null, null);
                            return;
                        }
                    }
                    // Switch to registration page
                    View regLayout = viewPager.findViewWithTag("register");
                    // Restores the not-available text and the email field to their defaults first,
                    // since an earlier Apple private-relay case may have changed them on this page
                    // instance.
                    TextView notAvailableFacebookText = (TextView)regLayout.findViewById(R.id.register_fb_text_not_available_text);
                    notAvailableFacebookText.setVisibility(View.GONE);
                    registerEmailInput.setVisibility(View.VISIBLE);


                    // For a Facebook user the server does not know (U001), the names come from the
                    // SDK's current Profile, with empty strings where it gives none.
                    if (this.facebookData != null && (errorCode != null && errorCode.length() > 0) && errorCode.equals("U001")) {
                        // Unable to authenticate Facebook user, switch to registration
                        Profile profile = Profile.getCurrentProfile();
                        // The names are also written into facebookData, so showRegisterPage and
                        // any rebuild of page 1 refill the same values.
                        this.facebookData.put("name", (profile != null && profile.getFirstName() != null ? profile.getFirstName() : ""));
                        this.facebookData.put("surname", (profile != null && profile.getLastName() != null ? profile.getLastName() : ""));
                        // Hide password fields, show name, last name and Facebook button
                        registerPasswordInput.setVisibility(View.GONE);
                        registerPasswordConfirmInput.setVisibility(View.GONE);
                        registerTitle.setText(getResources().getText(R.string.register_fb_title));

                        registerNameInput.setText(profile != null ? profile.getFirstName() : "");
                        registerSurnameInput.setText(profile != null ? profile.getLastName() : "");
                        registerEmailInput.setText((CharSequence) this.facebookData.get("email"));
                        registerEmailInput.setEnabled(false);
                        // Switches to page 1 and starts the acceptance-request fetch. The call
                        // repeats the prefill from facebookData.
                        showRegisterPage();
                    } else if (this.appleData != null && (errorCode != null && errorCode.length() > 0) && errorCode.equals("U001")) {
                        // Unable to authenticate Apple user, switch to registration
                        if (((Login) result.getData()).getEmail() != null) {
                            // Merges the Apple fields from the server's Login response into
                            // appleData only when they are non-null, so names parsed from the auth
                            // code survive when the server sends none.
                            this.appleData.put("email", ((Login) result.getData()).getEmail());
                        }
                        if (((Login) result.getData()).getName() != null) {
                            this.appleData.put("name", ((Login) result.getData()).getName());
                        }
                        if (((Login) result.getData()).getSurname() != null) {
                            this.appleData.put("surname", ((Login) result.getData()).getSurname());
                        }
                        if (((Login) result.getData()).getAppleId() != null) {
                            this.appleData.put("apple_id", ((Login) result.getData()).getAppleId());
                        }
                        if (((Login) result.getData()).getAppleToken() != null) {
                            this.appleData.put("apple_token", ((Login) result.getData()).getAppleToken());
                        }

                        // Hide password fields, show name, last name and Apple button
                        registerPasswordInput.setVisibility(View.GONE);
                        registerPasswordConfirmInput.setVisibility(View.GONE);
                        registerTitle.setText(getResources().getText(R.string.register_apple_title));

                        if (this.appleData.get("name") != null) {
                            registerNameInput.setText((CharSequence) this.appleData.get("name"));
                        }
                        if (this.appleData.get("surname") != null) {
                            registerSurnameInput.setText((CharSequence) this.appleData.get("surname"));
                        }
                        // The email field is locked only when an address is known; otherwise it
                        // stays as the earlier reset left it.
                        if (this.appleData.get("email") != null) {
                            registerEmailInput.setText((CharSequence) this.appleData.get("email"));
                            registerEmailInput.setEnabled(false);
                            // Check if user chose to hide the email behind Apple's private relay
                            if (registerEmailInput.getText().toString().contains("privaterelay.appleid.com")) {
                                // A relay address is hidden from view and the explanatory text is
                                // shown instead. The address stays in the field and in appleData,
                                // so submitRegistration still sends it. showRegisterPage does not
                                // change the email field's visibility, so it stays hidden.
                                notAvailableFacebookText.setVisibility(View.VISIBLE);
                                registerEmailInput.setVisibility(View.GONE);
                            }
                        }
                        showRegisterPage();
                    } else {
                        // Any other login failure, or U001 with no provider data, only shows an
                        // error dialog.
                        if (baseActivity != null) {
                            baseActivity.showAlertDialog(getActivity().getResources().getString(R.string.generic_error), error, true, getActivity().getResources().getString(R.string.generic_ok), null, null, null, null, null);
                        }
                    }

                    break;
                case "register":
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // Resolved like the login message. For example, code R002 with a server
                    // message replaces it with register_success_2, which is still shown in a
                    // dialog titled generic_error.
                    String regError = null, regErrorCode = null;
                    if (result.getData() != null && ((ApiResponse)result.getData()).getMessage() != null) {
                        regError = ((ApiResponse)result.getData()).getMessage();
                        if (((ApiResponse)result.getData()).getCode() != null) {
                            regErrorCode = ((ApiResponse)result.getData()).getCode();
                            if (regErrorCode != null && regErrorCode.length() > 0) {
                                if (regErrorCode.equals("R002")) {
                                    regError = getActivity().getResources().getString(R.string.register_success_2);
                                }
                            }
                        }
                    } else {
                        regError = getString(R.string.generic_error);
                    }
                    baseActivity = ((LoginActivity) getActivity());
                    if (baseActivity != null) {
                        baseActivity.showAlertDialog(getActivity().getResources().getString(R.string.generic_error), regError, true, getActivity().getResources().getString(R.string.generic_ok), null, null, null, null, null);
                    }

                    break;
                case "recoverPassword":
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // Code R011 replaces the server message with recover_password_success_2.
                    String recoverPasswordError = null, recoverPasswordErrorCode = null;
                    if (result.getData() != null && ((ApiResponse)result.getData()).getMessage() != null) {
                        recoverPasswordError = ((ApiResponse)result.getData()).getMessage();
                        if (((ApiResponse)result.getData()).getCode() != null) {
                            recoverPasswordErrorCode = ((ApiResponse)result.getData()).getCode();
                            if (recoverPasswordErrorCode != null && recoverPasswordErrorCode.length() > 0) {
                                if (recoverPasswordErrorCode.equals("R011")) {
                                    recoverPasswordError = getActivity().getResources().getString(R.string.recover_password_success_2);
                                }
                            }
                        }
                    } else {
                        recoverPasswordError = getString(R.string.generic_error);
                    }
                    baseActivity = ((LoginActivity) getActivity());
                    if (baseActivity != null) {
                        baseActivity.showAlertDialog(getActivity().getResources().getString(R.string.generic_error), recoverPasswordError, true, getActivity().getResources().getString(R.string.generic_ok), null, null, null, null, null);
                    }
                    break;
                case "newConfirmationEmail":
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    // Uses the server message when there is one, else generic_error.
                    String confirmationMessage = (result.getData() != null && ((ApiResponse) result.getData()).getMessage() != null) ? ((ApiResponse) result.getData()).getMessage() : getString(R.string.generic_error);
                    baseActivity = ((LoginActivity) getActivity());
                    if (baseActivity != null) {
                        baseActivity.showAlertDialog(getActivity().getResources().getString(R.string.generic_error), confirmationMessage, true, getActivity().getResources().getString(R.string.generic_ok), null, null, null, null, null);
                    }
                    break;

                case "acceptanceRequests":
                    // Priority: the server message when data is an ApiResponse with a message,
                    // then result.getDetail(), then the default error_acceptance_requests text.
                    // The fetch opened no progress dialog, so there is none to dismiss here.
                    String acceptanceRequestError = getString(R.string.error_acceptance_requests);

                    // The instanceof check covers results whose data is not an ApiResponse.
                    if (result.getData() != null && result.getData() instanceof ApiResponse && ((ApiResponse)result.getData()).getMessage() != null) {
                        acceptanceRequestError = ((ApiResponse)result.getData()).getMessage();
                    } else if (result.getDetail() != null) {
                        acceptanceRequestError = result.getDetail();
                    }
                    if (getActivity() != null) {
                        ((LoginActivity) getActivity()).showAlertDialog(getResources().getString(R.string.generic_error), acceptanceRequestError, true, getResources().getString(R.string.button_cancel), null, null, null, null, null);
                    }

                    break;
            }
        }
    }

    private void openAcceptanceRequestUrl(int position, View view) {
        Intent openUrl = new Intent(Intent.ACTION_VIEW);
        // position indexes the cached acceptanceRequests list, so it matches the row only while
        // the list is unchanged since showAcceptanceRequests built the rows.
        openUrl.setData(Uri.parse(((AcceptanceRequest)this.acceptanceRequests.get(position)).getLink()));
        startActivity(openUrl);

    }

    /**
     * Hides the registration form and shows the acceptance-request list in its place, with one row
     * per request.
     */
    private void showAcceptanceRequests() {
        View regLayout = viewPager.findViewWithTag("register");

        if (regLayout != null && this.acceptanceRequests != null) {
            // Looks the containers up again in the page currently tagged "register", since the
            // page may have been rebuilt since the fields were last set.
            registerLayout = regLayout.findViewById(R.id.register_layout);
            registerFormLayout = regLayout.findViewById(R.id.register_forms_layout);
            acceptanceRequestsLayout = regLayout.findViewById(R.id.acceptance_requests_layout);
            acceptanceRequestsContainer = regLayout.findViewById(R.id.acceptance_requests_container);

            registerFormLayout.setVisibility(View.GONE);
            acceptanceRequestsLayout.setVisibility(View.VISIBLE);

            // Align register container to top
            FrameLayout.LayoutParams rlParams = (FrameLayout.LayoutParams) registerLayout.getLayoutParams();
            // Top alignment lets a long list start at the top. The registration success path
            // centres the layout again.
            rlParams.gravity = Gravity.TOP;
            registerLayout.setLayoutParams(rlParams);
            // Clearing the container first means repeated calls replace the rows instead of adding
            // duplicates.
            acceptanceRequestsContainer.removeAllViews();
            for (int index = 0; index < acceptanceRequests.size(); index++) {
                // Inflated without a parent and then added to the container. Each row holds an
                // acceptance_request_text and an AcceptanceRequestSwitch.
                View requestView = inflater.inflate(R.layout.wdg_acceptancerequest, null);
                acceptanceRequestsContainer.addView(requestView);
                TextView acceptanceRequestText = requestView.findViewById(R.id.acceptance_request_text);
                AcceptanceRequestSwitch acceptanceRequestSwitch = requestView.findViewById(R.id.acceptance_request_switch);
                if (((AcceptanceRequest)this.acceptanceRequests.get(index)).getLink() != null) {
                    // Copies index into an effectively final local so the click lambda can capture
                    // it. Only rows whose request has a link open a URL when their text is tapped.
                    int thisIndex = index;
                    LoginFragment thisFragment = this;
                    acceptanceRequestText.setOnClickListener((View v) -> {
                        thisFragment.openAcceptanceRequestUrl(thisIndex, v);
                    });
                }
                // The request id in decimal becomes the switch id. submitRegistration later sends
                // it as user_acceptance_requests[id].
                acceptanceRequestSwitch.id = String.format("%d", ((AcceptanceRequest)this.acceptanceRequests.get(index)).getId());
                if (((AcceptanceRequest)this.acceptanceRequests.get(index)).getTitle() != null) {
                    acceptanceRequestSwitch.title = ((AcceptanceRequest)this.acceptanceRequests.get(index)).getTitle();
                }
                if (((AcceptanceRequest)this.acceptanceRequests.get(index)).getValues() != null) {
                    for (AcceptanceRequestValue arValue : (List<AcceptanceRequestValue>)((AcceptanceRequest)this.acceptanceRequests.get(index)).getValues()) {
                        // The switch starts checked when any value is marked default and equals 1.
                        if (arValue.isDefault() && arValue.getValue() == 1) {
                            acceptanceRequestSwitch.setChecked(true);
                        }
                    }
                    // A request with exactly one value is required and gets " *" after its text.
                    // For example, values [1] with text "Terms" shows "Terms *". Two values make
                    // it optional. When values is null, required, the text and the content
                    // description are not set.
                    if (((AcceptanceRequest)this.acceptanceRequests.get(index)).getValues().size() == 1) {
                        acceptanceRequestSwitch.required = true;
                        acceptanceRequestText.setText(String.format("%s *", ((AcceptanceRequest)this.acceptanceRequests.get(index)).getText()));
                    } else {
                        acceptanceRequestSwitch.required = false;
                        acceptanceRequestText.setText(((AcceptanceRequest)this.acceptanceRequests.get(index)).getText());
                    }
                    // The content description copies the visible text, asterisk included.
                    acceptanceRequestSwitch.setContentDescription(acceptanceRequestText.getText());
                }
            }
        }
    }

    @Override
    public void backButtonPressed() {
        // Check if we are on the register page or the reset page, in such case switch to the login page
        Log.d(TAG, "BACK BUTTON PRESSED!!");
        // From registration or recovery the user returns to the login page. Any live Facebook
        // session is logged out and facebookData is dropped, so the next registration visit starts
        // in manual or Apple mode.
        if (viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(0, true);
            AccessToken fbToken = AccessToken.getCurrentAccessToken();
            if (fbToken != null && !fbToken.isExpired()) {
                LoginManager.getInstance().logOut();
            }
            facebookData = null;
        } else {
            // Check if something is in the backstack
            if (this.getFragmentManager().getBackStackEntryCount() == 0) {
                // On the login page, the activity finishes when the back stack is empty; otherwise
                // the top entry is popped.
                this.getActivity().finish();
            } else {
                this.getFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes activity results to the Facebook CallbackManager. This is how the callback
        // registered on the login button receives the outcome of the Facebook login screen.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Marks the fragment as attached and loads the slide-in animation from the attach context.
        slideInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
        attached = true;
        Log.i(TAG, "onAttach");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView!");
        // The inflater field comes from the system service, while the inflater parameter builds
        // this fragment's root layout.
        setHasOptionsMenu(true);
        this.inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        viewPager = (CustomViewPager) view.findViewById(R.id.login_pager);
        viewPager.setPagingEnabled(false);
        LoginPagerAdapter pagerAdapter = new LoginPagerAdapter(getContext(), this);
        viewPager.setAdapter(pagerAdapter);
        // callbackManager must exist before the pager builds page 0, because registerCallback
        // there uses it.
        callbackManager = CallbackManager.Factory.create();
        // A valid Facebook session left from an earlier run is logged out, so each Facebook
        // sign-in starts from the button.
        AccessToken fbToken = AccessToken.getCurrentAccessToken();
        if (fbToken != null && !fbToken.isExpired()) {
            LoginManager.getInstance().logOut();
        }
        // AppHelper is initialized here, before getDeviceId is read below and before any page
        // requests set headers.
        AppHelper.INSTANCE.initialize();

        // Every link of the configuration chain is checked for null. If any is missing,
        // appleSignInConfig stays null.
        if (ConfigurationManager.model.getApi() != null && ConfigurationManager.model.getApi().get("appyservices-web") != null && ConfigurationManager.model.getApi().get("appyservices-web").getEndpoints() != null && ConfigurationManager.model.getApi().get("appyservices-web").getEndpoints().get("appleReturnURL") != null) {
            // The redirect URI joins the base URL and the endpoint with nothing between them. For
            // example, base "B" and endpoint "E" give "BE". The requested scope is "email name".
            appleSignInConfig = new SignInWithAppleConfiguration.Builder()
                    .clientId("APPLE_CLIENT_ID_PLACEHOLDER")
                    .redirectUri(String.format("%1$s%2$s", ConfigurationManager.model.getApi().get("appyservices-web").getBaseURL(), ConfigurationManager.model.getApi().get("appyservices-web").getEndpoints().get("appleReturnURL")))
                    .scope("email name")
                    .build();
        }

        CustomViewPager v = viewPager;
        // The listener removes itself on the first global layout and does no other work.
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Only logs the device id. Each pager page reads its own copy for the XAO-DEVICE-ID
        // header.
        String deviceId = AppHelper.INSTANCE.getDeviceId(requireContext());
        Log.d(TAG, "Device id: " + deviceId);

        return view;
    }

    /**
     * Clears the back listener so a paused fragment no longer gets back presses. onResume sets it
     * again.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((BaseActivity)getActivity()).setBackButtonListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity)getActivity()).setBackButtonListener(this);
        Log.i(TAG, "onResume");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view model is scoped to the activity, so it is shared with other fragments there. It
        // is created once per fragment instance.
        if (this.viewModel == null) {
            this.viewModel = new ViewModelProvider(requireActivity()).get(ApiViewModel.class);
        }

        LoginFragment thisFragment = this;

        // Observing with the view lifecycle owner ties delivery to the current view, so results
        // reach handleApiResponse only while the view fields point at live views.
        this.viewModel.getResult().observe(getViewLifecycleOwner(), (ApiResult r) -> {
            thisFragment.handleApiResponse(r);
        });
    }

    /**
     * Returns to page 0 when another page is showing; otherwise does nothing.
     */
    public void showLoginPage() {
        if (viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(0, true);
        }
    }

    /**
     * Builds the three fixed pages and wires their buttons. It writes the view fields of the outer
     * fragment, so the fragment's methods work on whichever page instance was built last.
     */
    private class LoginPagerAdapter extends PagerAdapter {
        private Context context;
        private Fragment fragment;
        private LayoutInflater inflater;

        public LoginPagerAdapter(Context context, Fragment fragment) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.fragment = fragment;
        }

        /**
         * Sends nothing, and shows no message, when the email or the password is empty. The
         * device-id header is set only for a non-empty id, and it then stays on the shared headers
         * for later requests.
         */
        private void attemptLogin(String deviceId, View v) {
            if (loginEmailInput.getText() != null && loginEmailInput.getText().toString().length() > 0) {
                if (loginPasswordInput.getText() != null && loginPasswordInput.getText().toString().length() > 0) {
                    if (deviceId != null && deviceId.length() > 0) {
                        AppHelper.INSTANCE.getHeaders().put("XAO-DEVICE-ID", deviceId);
                    }
                    HashMap data = new HashMap<String, Object>();
                    data.put("email", loginEmailInput.getText().toString());
                    data.put("password", loginPasswordInput.getText().toString());

                    // The dialog is opened just before the request. The "login" branch of
                    // handleApiResponse dismisses it on success or failure.
                    progressDialog = AlertDialogKt.showProgressDialog(requireContext(),false, null,true);
                    viewModel.request("login",  Login.class, ResponseType.JSON, data, HTTPMethod.POST, "appyservices", false, null, null);
                }
            }
        }

        private void onRegisterClick(View v) {
            showRegisterPage();
        }

        private void onRecoverPasswordClick(View v) {
            // Page 2 is the password recovery page; no request is sent until its submit button is
            // pressed.
            viewPager.setCurrentItem(2, true);
        }

        private void submitRegistration(String deviceId, View v) {
            // Registration is submitted only while page 1 is built. Otherwise the tap does
            // nothing.
            View regLayout = viewPager.findViewWithTag("register");
            if (regLayout != null) {
                // Because && binds tighter than ||, the password group means (both passwords
                // filled and equal) OR Facebook mode OR Apple mode. Name, surname and email must
                // be non-empty in every mode. For example, in Apple mode with empty password
                // fields the form passes.
                if (registerNameInput.getText() != null && registerNameInput.getText().toString().length() > 0
                        && registerSurnameInput.getText() != null && registerSurnameInput.getText().toString().length() > 0 &&
                        registerEmailInput.getText() != null && registerEmailInput.getText().toString().length() > 0 &&
                        (registerPasswordInput.getText() != null && registerPasswordInput.getText().toString().length() > 0 &&
                                registerPasswordConfirmInput.getText() != null && registerPasswordConfirmInput.getText().toString().length() > 0 &&
                                registerPasswordInput.getText().toString().equals(registerPasswordConfirmInput.getText().toString()) || LoginFragment.this.facebookData != null || LoginFragment.this.appleData != null) ) {

                    HashMap data = new HashMap<String, Object>();
                    // Name, surname and email are trimmed; the password is sent exactly as typed.
                    data.put("name", registerNameInput.getText().toString().trim());
                    data.put("surname", registerSurnameInput.getText().toString().trim());
                    data.put("email", registerEmailInput.getText().toString().trim());
                    // Exactly one identity source is added: the Facebook id, token and app id, or
                    // the Apple id and token, or else the password.
                    if (LoginFragment.this.facebookData != null) {
                        data.put("facebook_id", (String)LoginFragment.this.facebookData.get("facebook_id"));
                        data.put("facebook_token", (String)LoginFragment.this.facebookData.get("facebook_token"));
                        data.put("facebook_app_id", (String)LoginFragment.this.facebookData.get("facebook_app_id"));
                    } else if (LoginFragment.this.appleData != null) {
                        data.put("apple_id", (String)LoginFragment.this.appleData.get("apple_id"));
                        data.put("apple_token", (String)LoginFragment.this.appleData.get("apple_token"));
                    } else {
                        data.put("password", registerPasswordInput.getText().toString());
                    }

                    // The container is looked up again in the current page, so rows built by
                    // showAcceptanceRequests on a rebuilt page are found.
                    acceptanceRequestsContainer = regLayout.findViewById(R.id.acceptance_requests_container);

                    boolean hasAcceptanceRequests = acceptanceRequestsContainer.getChildCount() > 0 ? true : false;
                    if (hasAcceptanceRequests) {
                        for (int index = 0; index < acceptanceRequestsContainer.getChildCount(); index++) {
                            AcceptanceRequestSwitch acceptanceRequestSwitch = acceptanceRequestsContainer.getChildAt(index).findViewById(R.id.acceptance_request_switch);
                            // A required switch left unchecked stops the whole submission with a
                            // dialog, before any header is set or the progress dialog opens.
                            if (acceptanceRequestSwitch.required && !acceptanceRequestSwitch.isChecked()) {
                                // This acceptance request is required to be checked
                                if (getActivity() != null) {
                                    ((LoginActivity) getActivity()).showAlertDialog(null, getActivity().getResources().getString(R.string.error_acceptance_request_required), true, getActivity().getResources().getString(R.string.generic_ok),null, null, null, null,null);
                                }
                                return;
                            } else if (acceptanceRequestSwitch.isChecked()) {
                                // Each switch adds a key like user_acceptance_requests[7] with the
                                // value "1" or "0". A switch with id "7" that is checked sends
                                // "1".
                                data.put(String.format("user_acceptance_requests[%s]", acceptanceRequestSwitch.id), "1");
                            } else {
                                data.put(String.format("user_acceptance_requests[%s]", acceptanceRequestSwitch.id), "0");
                            }
                        }
                    }

                    if (deviceId != null && deviceId.length() > 0) {
                        AppHelper.INSTANCE.getHeaders().put("XAO-DEVICE-ID", deviceId);
                    }
                    progressDialog = AlertDialogKt.showProgressDialog(requireContext(),false,null,true);
                    viewModel.request("register", Registration.class, ResponseType.JSON, data, HTTPMethod.POST, "appyservices", false, null, null);
                } else if (registerPasswordInput.getText() != null && registerPasswordInput.getText().toString().length() > 0 &&
                        registerPasswordConfirmInput.getText() != null && registerPasswordConfirmInput.getText().toString().length() > 0 &&
                        !registerPasswordInput.getText().toString().equals(registerPasswordConfirmInput.getText().toString())) {
                    // The one validation failure that gets a message: both passwords filled in but
                    // different. Other invalid input is ignored without a message.
                    if (LoginFragment.this.getActivity() != null) {
                        ((LoginActivity) LoginFragment.this.getActivity()).showAlertDialog(null, LoginFragment.this.getActivity().getResources().getString(R.string.error_password_confirm), true, LoginFragment.this.getActivity().getResources().getString(R.string.generic_ok),null, null, null, null, null);
                    }
                }
            }
        }

        private void submitRecoverPassword(String deviceId, View v) {
            // An empty recovery email sends nothing and shows no message.
            if (recoverEmailInput.getText() != null && recoverEmailInput.getText().toString().length() > 0) {
                if (deviceId != null && deviceId.length() > 0) {
                    AppHelper.INSTANCE.getHeaders().put("XAO-DEVICE-ID", deviceId);
                }
                HashMap data = new HashMap<String, Object>();
                data.put("email", recoverEmailInput.getText().toString());

                progressDialog = AlertDialogKt.showProgressDialog(requireContext(),false,null,true);
                viewModel.request("recoverPassword", RequestResetPassword.class, ResponseType.JSON, data, HTTPMethod.POST, "appyservices", false, null, null);
            }
        }

        /**
         * Only removes the view. The fragment's fields keep pointing at it until the page is built
         * again.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Fixed page count, matching the cases in instantiateItem.
         */
        @Override
        public int getCount() {
            return 3;
        }

        /**
         * instantiateItem returns the page view itself as its key, so the check compares identity.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View) object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View layout = null;
            // The device id is read once per page build and captured by that page's listeners.
            String deviceId = AppHelper.INSTANCE.getDeviceId(requireContext());

            switch (position) {
                case 0:
                    // Login page
                    layout = inflater.inflate(R.layout.component_login, container, false);
                    // The tag lets other methods find pages with findViewWithTag. The register
                    // page is tagged "register", the recovery page "recover_password".
                    layout.setTag("login");
                    ((TextView) layout.findViewById(R.id.login_text)).setText(Html.fromHtml(getResources().getString(R.string.login_text)));
                    // Html.fromHtml on the line above renders the markup in the login_text string.
                    loginLayout = layout.findViewById(R.id.login_layout);
                    loginSubmitButton = layout.findViewById(R.id.login_button);
                    recoverPasswordButton = layout.findViewById(R.id.recover_layout);
                    registerButton = layout.findViewById(R.id.register_button);
                    loginEmailInput = layout.findViewById(R.id.login_email_input);
                    loginPasswordInput = layout.findViewById(R.id.login_password_input);
                    appleSignInButton = layout.findViewById(R.id.appleSignInButton);
                    // The auth code can carry the user's names after marker tokens. They are split
                    // off before the cleaned code is sent as the Apple login.
                    SignInWithAppleCallback appleSignInCallback = new SignInWithAppleCallback() {
                        @Override
                        public void onSignInWithAppleSuccess(String authenticationCode) {
                            Log.i(TAG, "APPLE LOGIN SUCCESS");
                            // Parse Apple data: the code may carry the user's names after marker tokens
                            String firstName = null, lastName = null;
                            // For example, "abc.APPLEUSERFIRSTNAME.Ann.APPLEUSERLASTNAME.Lee"
                            // gives firstName "Ann", lastName "Lee" and cleaned code "abc". If
                            // only one marker is present, nothing is split and the code is sent
                            // unchanged.
                            int indexFirstName = authenticationCode.indexOf(".APPLEUSERFIRSTNAME.");
                            int indexLastName = authenticationCode.indexOf(".APPLEUSERLASTNAME.");
                            String authenticationCodeCleared = authenticationCode;

                            if (indexFirstName != -1 && indexLastName != -1) {
                                // Either marker order is handled. The first marker in the string
                                // ends the cleaned code, and the text between the two markers
                                // belongs to the first one.
                                if (indexFirstName < indexLastName) {
                                    firstName = authenticationCode.substring(indexFirstName + ".APPLEUSERFIRSTNAME.".length(), indexLastName);
                                    lastName = authenticationCode.substring(indexLastName + ".APPLEUSERLASTNAME.".length());
                                    authenticationCodeCleared = authenticationCode.substring(0, indexFirstName);
                                } else {
                                    lastName = authenticationCode.substring(indexLastName + ".APPLEUSERLASTNAME.".length(), indexFirstName);
                                    firstName = authenticationCode.substring(indexFirstName + ".APPLEUSERFIRSTNAME.".length());
                                    authenticationCodeCleared = authenticationCode.substring(0, indexLastName);
                                }
                            }

                            // Append Apple data
                            LoginFragment.this.appleData = new HashMap<>();
                            // Each successful sign-in replaces appleData with a new map, which is
                            // also the request body. Later U001 handling adds fields to this same
                            // map.
                            LoginFragment.this.appleData.put("apple_auth_code", authenticationCodeCleared);
                            if (firstName != null) {
                                LoginFragment.this.appleData.put("name", firstName);
                            }
                            if (lastName != null) {
                                LoginFragment.this.appleData.put("surname", lastName);
                            }

                            // The device-id header is set for a non-empty id, as in the other
                            // submit paths.
                            if (deviceId != null && deviceId.length() > 0) {
                                AppHelper.INSTANCE.getHeaders().put("XAO-DEVICE-ID", deviceId);
                            }

                            progressDialog = AlertDialogKt.showProgressDialog(requireContext(),true,null,true);
                            // Uses the shared "login" action, so the answer reaches the same
                            // branch as an email login, and U001 leads to Apple registration.
                            viewModel.request("login", Login.class, ResponseType.JSON, LoginFragment.this.appleData, HTTPMethod.POST, "appyservices", false, null, null);
                        }

                        // Failure and cancel are only logged, so the user stays on the login page.
                        @Override
                        public void onSignInWithAppleFailure(Throwable error) {
                            Log.i(TAG, "APPLE LOGIN FAILURE " + error.getMessage());
                        }

                        @Override
                        public void onSignInWithAppleCancel() {
                            Log.i(TAG, "APPLE LOGIN CANCELED");
                        }
                    };
                    // The button gets appleSignInConfig even when onCreateView left it null.
                    appleSignInButton.setUpSignInWithAppleOnClick(getActivity().getSupportFragmentManager(), appleSignInConfig, appleSignInCallback);

                    // Each listener captures this page's deviceId value.
                    loginSubmitButton.setOnClickListener((View v) -> {
                        this.attemptLogin(deviceId, v);
                    });
                    registerButton.setOnClickListener((View v) -> {
                        onRegisterClick(v);
                    });
                    recoverPasswordButton.setOnClickListener((View v) -> {
                        onRecoverPasswordClick(v);
                    });
                    facebookLoginButton = layout.findViewById(R.id.fb_login_button);

                    // Asks Facebook for the profile and email read permissions.
                    facebookLoginButton.setReadPermissions("public_profile");
                    facebookLoginButton.setReadPermissions("email");
                    // If using in a fragment
                    facebookLoginButton.setFragment(fragment);
                    // Callback registration
                    facebookLoginButton.registerCallback(callbackManager, new FacebookCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            // Success still checks that the current token exists and is not
                            // expired before calling the Graph API. Otherwise it only logs.
                            Log.i(TAG, "FB LOGIN OK");
                            AccessToken token = AccessToken.getCurrentAccessToken();
                            boolean isLoggedIn = token != null && !token.isExpired();
                            Log.i(TAG, "ACCESS TOKEN IS " + (token != null ? "present" : "missing"));
                            if (isLoggedIn) {
                                Log.i(TAG, "EXECUTING GRAPH REQUEST");
                                // The Graph "me" request runs asynchronously. Its callback
                                // validates the profile and either starts the login or shows
                                // error_facebook_email.
                                GraphRequest request = GraphRequest.newMeRequest(
                                        ((LoginResult)result).getAccessToken(),
                                        (object, response) -> {
                                            Log.i(TAG, response.toString());
                                            Log.i(TAG, "COMPLETED WITH RESPONSE" + response);
                                            try {
                                                if (object != null) {
                                                    // getString throws JSONException when a field is
                                                    // absent, which leads to the catch below with the
                                                    // same error dialog.
                                                    String email = object.getString("email");
                                                    String id = object.getString("id");

                                                    // Both email and id must be non-empty. Only then is
                                                    // facebookData built and the login posted.
                                                    if (email != null && email.length() > 0 && id != null && id.length() > 0) {
                                                        LoginFragment.this.facebookData = new HashMap<>();
                                                        LoginFragment.this.facebookData.put("facebook_token", token.getToken());
                                                        LoginFragment.this.facebookData.put("facebook_app_id", token.getApplicationId());
                                                        LoginFragment.this.facebookData.put("facebook_id", id);
                                                        LoginFragment.this.facebookData.put("email", email);

                                                        if (deviceId != null && deviceId.length() > 0) {
                                                            AppHelper.INSTANCE.getHeaders().put("XAO-DEVICE-ID", deviceId);
                                                        }

                                                        // The callback runs after an asynchronous request,
                                                        // so the progress dialog opens only while the
                                                        // fragment still has a context. The request is sent
                                                        // regardless.
                                                        if (getContext() != null) {
                                                            progressDialog = AlertDialogKt.showProgressDialog(requireContext(),false,null,true);
                                                        }

                                                        viewModel.request("login", Login.class, ResponseType.JSON, LoginFragment.this.facebookData, HTTPMethod.POST, "appyservices", false, null, null);
                                                    } else {
                                                        // Missing email or id shows the error and logs out
                                                        // of Facebook, so the next tap starts a fresh
                                                        // sign-in.
                                                        if (LoginFragment.this.getActivity() != null) {
                                                            ((LoginActivity) LoginFragment.this.getActivity()).showAlertDialog(LoginFragment.this.getActivity().getResources().getString(R.string.generic_error), LoginFragment.this.getResources().getString(R.string.error_facebook_email), true, LoginFragment.this.getActivity().getResources().getString(R.string.generic_ok),null, null, null, null, null);
                                                        }
                                                        if (isLoggedIn) {
                                                            LoginManager.getInstance().logOut();
                                                        }
                                                    }
                                                } else {
                                                    // A null Graph object gets the same dialog and
                                                    // logout.
                                                    if (LoginFragment.this.getActivity() != null) {
                                                        ((LoginActivity) LoginFragment.this.getActivity()).showAlertDialog(LoginFragment.this.getActivity().getResources().getString(R.string.generic_error), LoginFragment.this.getResources().getString(R.string.error_facebook_email), true, LoginFragment.this.getActivity().getResources().getString(R.string.generic_ok),null, null, null, null, null);
                                                    }
                                                    if (isLoggedIn) {
                                                        LoginManager.getInstance().logOut();
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                // A missing field gets the same dialog and logout as
                                                // an empty one.
                                                if (LoginFragment.this.getActivity() != null) {
                                                    ((LoginActivity) LoginFragment.this.getActivity()).showAlertDialog(LoginFragment.this.getActivity().getResources().getString(R.string.generic_error), LoginFragment.this.getResources().getString(R.string.error_facebook_email), true, LoginFragment.this.getActivity().getResources().getString(R.string.generic_ok),null, null, null, null, null);
                                                }
                                                if (isLoggedIn) {
                                                    LoginManager.getInstance().logOut();
                                                }
                                            }
                                        });

                                // Limits the Graph response to the two fields read above.
                                Bundle parameters = new Bundle();
                                parameters.putString("fields", "id,email");
                                request.setParameters(parameters);
                                request.executeAsync();
                            } else {
                                Log.i(TAG, "NOT LOGGED IN");
                            }
                        }
                        // Cancel and error are only logged.
                        @Override
                        public void onCancel() {
                            Log.i(TAG, "FB LOGIN CANCEL");
                        }
                        @Override
                        public void onError(FacebookException exception) {
                            Log.i(TAG, "FB EXCEPTION");
                        }
                    });
                    break;
                case 1:
                    // Register page
                    layout = inflater.inflate(R.layout.component_register, container, false);
                    // Builds the registration form and prefills it from facebookData or appleData,
                    // repeating showRegisterPage. This covers a page built after the provider data
                    // was set.
                    layout.setTag("register");
                    registerLayout = layout.findViewById(R.id.register_layout);
                    registerSubmitButton = layout.findViewById(R.id.register_submit_button);
                    registerNameInput = layout.findViewById(R.id.reg_name_input);
                    registerSurnameInput = layout.findViewById(R.id.reg_lastname_input);
                    registerEmailInput = layout.findViewById(R.id.reg_email_input);
                    registerPasswordInput = layout.findViewById(R.id.reg_password_input);
                    registerPasswordConfirmInput = layout.findViewById(R.id.reg_password_confirm_input);
                    registerSuccessContainer = layout.findViewById(R.id.register_success_container);
                    registerTitle = layout.findViewById(R.id.reg_text);
                    registerFormLayout = layout.findViewById(R.id.register_forms_layout);
                    acceptanceRequestsLayout = layout.findViewById(R.id.acceptance_requests_layout);

                    // Registration submit captures this page's deviceId.
                    registerSubmitButton.setOnClickListener((View v) -> {
                        this.submitRegistration(deviceId, v);
                    });
                    // Facebook mode on a rebuild uses the name and surname saved into facebookData
                    // by the U001 branch.
                    if (LoginFragment.this.facebookData != null) {
                        // Hide password fields, show name, last name and Facebook button
                        registerPasswordInput.setVisibility(View.GONE);
                        registerPasswordConfirmInput.setVisibility(View.GONE);
                        registerTitle.setText(getResources().getText(R.string.register_fb_title));
                        registerNameInput.setText((CharSequence) LoginFragment.this.facebookData.get("name"));
                        registerSurnameInput.setText((CharSequence) LoginFragment.this.facebookData.get("surname"));
                        registerEmailInput.setText((CharSequence) LoginFragment.this.facebookData.get("email"));
                        registerEmailInput.setEnabled(false);
                    } else if (LoginFragment.this.appleData != null) {
                        // Hide password fields, show name, last name and Apple button
                        registerPasswordInput.setVisibility(View.GONE);
                        registerPasswordConfirmInput.setVisibility(View.GONE);
                        registerTitle.setText(getResources().getText(R.string.register_apple_title));

                        if (LoginFragment.this.appleData.get("name") != null) {
                            registerNameInput.setText((CharSequence) LoginFragment.this.appleData.get("name"));
                        }
                        if (LoginFragment.this.appleData.get("surname") != null) {
                            registerSurnameInput.setText((CharSequence) LoginFragment.this.appleData.get("surname"));
                        }

                        registerEmailInput.setText((CharSequence) LoginFragment.this.appleData.get("email"));
                        registerEmailInput.setEnabled(false);
                    } else {
                        registerPasswordInput.setVisibility(View.VISIBLE);
                        registerPasswordConfirmInput.setVisibility(View.VISIBLE);
                        registerTitle.setText(getResources().getText(R.string.register_title));

                        registerNameInput.setText("");
                        registerSurnameInput.setText("");
                        registerEmailInput.setText("");
                        registerEmailInput.setEnabled(true);
                    }

                    // Fetches only when page 1 is the current item, so building it ahead of time
                    // next to the login page sends no request.
                    fetchAcceptanceRequests();
                    break;
                case 2:
                    // Password recover page
                    layout = inflater.inflate(R.layout.component_recover, container, false);
                    // The recovery fields are read by submitRecoverPassword and by the
                    // recoverPassword branches of handleApiResponse.
                    layout.setTag("recover_password");
                    recoverLayout = layout.findViewById(R.id.recover_layout);
                    recoverSubmitButton = layout.findViewById(R.id.confirm_recover_button);
                    recoverEmailInput = layout.findViewById(R.id.recover_email_input);
                    recoverSuccessContainer = layout.findViewById(R.id.recover_success_container);
                    recoverTitle = layout.findViewById(R.id.recover_text);

                    // Recovery submit captures this page's deviceId.
                    recoverSubmitButton.setOnClickListener((View v) -> {
                        this.submitRecoverPassword(deviceId, v);
                    });
                    break;
            }
            // The page is added to the container and returned as its own key, as isViewFromObject
            // expects.
            container.addView(layout);

            return layout;
        }
    }
}
