/*
 * Runs the Facebook login from a fragment with no layout and turns its outcome into a server
 * login. onCreate reads the action and the error message from the arguments, registers a callback
 * with LoginManager and starts FacebookActivity once. The login screen's result comes back through
 * onActivityResult into the CallbackManager, which calls that callback. A token goes to
 * loginWithToken, and the server's reply ends in onLoggedIn or finishWithError. Both of those
 * remove the fragment, and a message given to setCallback before onCreate wins over the one in the
 * arguments.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.HashMap;
import java.util.Map;

import flipboard.model.UserInfo;
import flipboard.resources.R;
import flipboard.service.ConfigAccessor;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.util.Log;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Signs in to Facebook without a screen of its own: it runs the Facebook login and hands the
 * token to the server, either to add the Facebook service to the account (in
 * ServiceLoginActivity) or to log in to it again when its token has expired (for a relogin
 * callback).
 */
public class FacebookAuthenticateFragment extends BaseFragment {
    private static final Log log = Log.getLog("facebook");
    private static final String SERVICE = "facebook";
    /** The request code of the Facebook login screen. */
    private static final int REQUEST_LOGIN = LoginManager.LOGIN_REQUEST_CODE;

    /** What the sign-in is for; sent in the arguments under "fragmentAction". */
    public enum FragmentAction {
        ADD_TO_EXISTING_ACCOUNT,
        RELOGIN_TO_FACEBOOK_SERVICE
    }

    /**
     * Created with the fragment so that onCreate can register the login callback on it;
     * onActivityResult feeds it the login screen's result, which it routes to that callback.
     */
    private final CallbackManager callbackManager = CallbackManager.Factory.create();
    private Flap.Callback<Map<String, Object>> callback;
    private String errorMessage;
    /**
     * Stays at adding the service when the arguments hold no FragmentAction.
     */
    private FragmentAction action = FragmentAction.ADD_TO_EXISTING_ACCOUNT;
    /**
     * Set once the login screen has been started, and kept across recreation by
     * onSaveInstanceState, so a restored fragment does not open a second login screen.
     */
    private boolean started;

    /** Told how a relogin went; message is the error that made the relogin necessary. */
    public void setCallback(Flap.Callback<Map<String, Object>> callback, String message) {
        this.callback = callback;
        this.errorMessage = message;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The instanceof check covers both a missing key (null) and a value of another type;
            // either one leaves the default action.
            Object given = args.getSerializable("fragmentAction");
            if (given instanceof FragmentAction) {
                action = (FragmentAction) given;
            }
            // Only filled from the arguments when setCallback gave no message before onCreate.
            if (errorMessage == null) {
                Object message = args.getSerializable("errorMessage");
                errorMessage = message != null ? message.toString() : null;
            }
        }
        if (savedInstanceState != null) {
            started = savedInstanceState.getBoolean("started");
        }
        // Registered on every create, including after recreation, so a result delivered to a
        // recreated fragment still reaches a callback.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                // A null result or a null access token is treated as a failure with the generic
                // login message.
                String token = result != null && result.getAccessToken() != null ? result.getAccessToken().getToken() : null;
                if (token == null) {
                    finishWithError(getString(R.string.generic_login_err_msg));
                } else {
                    loginWithToken(token);
                }
            }

            @Override
            public void onCancel() {
                // Cancelling passes null, so the callback gets the stored errorMessage instead.
                finishWithError(null);
            }

            @Override
            public void onError(FacebookException error) {
                finishWithError(error.getMessage());
            }
        });
        // A relogin always asks again; adding the service does when told to open a session.
        boolean openSession = action == FragmentAction.RELOGIN_TO_FACEBOOK_SERVICE
                || args == null || args.getBoolean("openNewSessionOnCreate", true);
        // The started flag keeps a recreated fragment from starting the login again. For example,
        // ADD_TO_EXISTING_ACCOUNT with openNewSessionOnCreate false starts nothing, while missing
        // arguments do start it.
        if (openSession && !started) {
            started = true;
            Intent intent = new Intent(getActivity(), FacebookActivity.class);
            // The config holds the read permissions as one comma-separated string, and
            // FacebookActivity receives them as an array.
            intent.putExtra(FacebookActivity.EXTRA_PERMISSIONS,
                    ConfigAccessor.getConfig().getFacebookSingleSignOnReadPermissions().split(","));
            // Uses LoginManager's own request code, the one its callback is registered under in
            // callbackManager.
            startActivityForResult(intent, REQUEST_LOGIN);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("started", started);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the CallbackManager, which calls onSuccess, onCancel or onError of
        // the callback registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /** Hands the Facebook token to the server, which connects the service to the account. */
    private void loginWithToken(String token) {
        // The request runs on an io thread, and its reply is handled on the main thread, where the
        // handlers touch the activity and the fragment manager.
        FlipboardManager.getInstance().getFlapClient().getClient().loginServiceWithToken(SERVICE, token, SERVICE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<UserInfo>() {
                    @Override
                    public void call(UserInfo userInfo) {
                        // A reply with success false passes the server's own message on as the
                        // error.
                        if (userInfo.success) {
                            onLoggedIn(userInfo);
                        } else {
                            finishWithError(userInfo.errormessage);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        log.warn("facebook token login failed: %s", throwable);
                        finishWithError(throwable.getMessage());
                    }
                });
    }

    private void onLoggedIn(UserInfo userInfo) {
        Activity activity = getActivity();
        // Only the add-service action reports to ServiceLoginActivity; a relogin reports only
        // through the callback.
        if (action == FragmentAction.ADD_TO_EXISTING_ACCOUNT && activity instanceof ServiceLoginActivity) {
            ((ServiceLoginActivity) activity).onLoginSuccess(userInfo);
        }
        if (callback != null) {
            // The relogin caller receives a map with success true and the service name.
            Map<String, Object> result = new HashMap<>();
            result.put("success", true);
            result.put("service", SERVICE);
            callback.onSuccess(result);
        }
        removeSelf();
    }

    private void finishWithError(String message) {
        if (callback != null) {
            // A null message, as on cancel, falls back to the error that made the relogin
            // necessary.
            callback.onError(message != null ? message : errorMessage);
        }
        // The activity is taken before the fragment removes itself, so it can still be finished
        // afterwards.
        Activity activity = getActivity();
        removeSelf();
        // Adding the service was all its login screen was for.
        if (action == FragmentAction.ADD_TO_EXISTING_ACCOUNT && activity instanceof ServiceLoginActivity) {
            activity.finish();
        }
    }

    private void removeSelf() {
        // A reply that arrives after the fragment was detached does nothing here.
        // commitAllowingStateLoss lets the removal go through even after the activity has saved
        // its state.
        if (isAdded() && getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
