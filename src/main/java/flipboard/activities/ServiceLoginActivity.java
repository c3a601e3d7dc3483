/*
 * Signs the user in to one external service chosen by the intent's "service" extra, picking one of
 * four flows in onCreate: a Facebook fragment, native Google sign-in for Google+ or YouTube, a
 * username/password form, or a web page in a WebView. Every flow ends in onLoginSuccess, which
 * logs usage, sets RESULT_OK, refreshes affected sections, registers the login with
 * FlipboardManager and then either opens the resulting section or finishes. Callbacks from network
 * or sign-in threads are posted back through flipboardManager.post before they touch the UI. Many
 * handlers check resumed state so that a backgrounded activity does not show dialogs or navigate.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import flipboard.gui.FLWebViewNoScale;
import flipboard.gui.ProgressToast;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.dialog.DialogListenerAdapter;
import flipboard.gui.section.SectionLauncher;
import flipboard.json.Json;
import flipboard.model.ConfigService;
import flipboard.model.UserInfo;
import flipboard.resources.Resources2;
import flipboard.service.AlertDialogs;
import flipboard.service.ConfigAccessor;
import flipboard.service.DialogHelper;
import flipboard.service.FeedUpdater;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.service.external.GoogleApiHelper;
import flipboard.service.external.LoginListener;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.HttpUtil;
import flipboard.toolbox.Observer;
import flipboard.toolbox.events.LoggingSubscriber;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.AccountHelper;
import flipboard.util.HelpshiftHelper;
import flipboard.util.Log;
import flipboard.util.ShareHelper;

public class ServiceLoginActivity extends FlipboardActivity implements TextWatcher {
    public static Log log = Log.getLog("servicelogin");
    /**
     * Required service id from the "service" extra; onCreate finishes immediately when it is null
     * or has no matching service config.
     */
    String serviceName;
    private boolean subscribe;
    Section section;
    /**
     * Defaults to true when the extra is absent; when false, a successful login finishes without
     * opening the section.
     */
    boolean shouldViewSectionAfterSuccess;
    /**
     * Uptime in milliseconds of the last back press that was allowed to step back in the web view,
     * used for the 400 ms throttle in onBackPressed.
     */
    private long lastBackPressTime;
    private ConfigService serviceConfig;
    /**
     * Set only in the web login flow, so onBackPressed falls straight through to the default
     * behaviour for the other flows.
     */
    private FLWebViewNoScale webView;
    private String openedFrom;
    private EditText usernameField;
    private EditText passwordField;
    private Button loginButton;
    /**
     * Optional value appended to the web login URL as a token query parameter.
     */
    private String token;

    //Google Sign in Variables
    private GoogleApiHelper googleApiHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The superclass may already have finished the activity, and reading extras or inflating
        // views after that would be wasted work.
        if (isFinishing()) {
            return; // make sure to bail if activity already finished
        }
        Intent intent = getIntent();
        serviceName = intent.getStringExtra("service");
        subscribe = intent.getBooleanExtra("subscribe", false);
        shouldViewSectionAfterSuccess = intent.getBooleanExtra("viewSectionAfterSuccess", true);
        openedFrom = intent.getStringExtra("extra_usage_login_opened_from");
        token = intent.getStringExtra("extra_query_parameter_token");

        if (serviceName == null) {
            Log.MAIN.error("missing service for LoginActivity");
            finish();
            return;
        }
        serviceConfig = flipboardManager.findService(String.valueOf(serviceName));
        if (serviceConfig == null) {
            Log.MAIN.error("No service config in LoginActivity for service=%s", serviceName);
            finish();
            return;
        }

        // If no fragment is returned because the Facebook app is not installed, control falls
        // through to the native or web branches below like any other service.
        if ("facebook".equals(serviceName)) {
            Fragment fragment = createFacebookFragment();
            if (fragment != null) {
                // Returning here leaves the fragment in charge of the whole Facebook sign-in, so
                // none of the views below are created.
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
                return;
            }
        }

        //NOTE : This will show YouTube / Google+ Native sign in.
        if ((("googleplus".equals(serviceName) || "youtube".equals(serviceName)) && com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) == 0)) {
            GoogleApiHelper.AuthScope authScope = (serviceName.equals("googleplus")) ? GoogleApiHelper.AuthScope.GooglePlus : GoogleApiHelper.AuthScope.YouTube;
            googleApiHelper = new GoogleApiHelper(this, authScope, 3242, new LoginListener() {
                @Override
                public void onSignInSucceeded(final String tuuid, final String refreshToken, final String accessToken, String imageUrl) {
                    // Exchanges the Google tokens for a Flipboard login on the IO scheduler;
                    // results arrive off the main thread, hence the posts below.
                    FlipboardManager.getInstance().getFlapClient().getClient().loginServiceWithToken(serviceName, refreshToken, accessToken).subscribeOn(rx.schedulers.Schedulers.io()).subscribe(new LoggingSubscriber<UserInfo>() {
                        @Override
                        public void onNext(final UserInfo info) {
                            if (info.success) {
                                flipboardManager.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onLoginSuccess(info);
                                    }
                                });
                            } else {
                                // Throwing inside onNext makes RxJava's subscribe wrapper deliver
                                // the error to onError, so an unsuccessful response shows the same
                                // generic error dialog as a network failure.
                                throw new RuntimeException(info.errormessage);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            flipboardManager.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Skips the dialog when the activity is no longer in the
                                    // foreground, where showing one could fail.
                                    if (isResumed()) {
                                        DialogHelper.showErrorDialog(ServiceLoginActivity.this,
                                                getString(Resources2.StringRes.generic_login_err_title),
                                                getString(Resources2.StringRes.generic_login_err_msg),
                                                true);
                                    }
                                }
                            });
                        }
                    });
                }

                @Override
                public void onSignInFailed(String provider, String apiServerUrl, String errorMessage) {
                    if (isResumed()) {
                        DialogHelper.showErrorDialog(ServiceLoginActivity.this,
                                getString(Resources2.StringRes.generic_login_err_title),
                                errorMessage,
                                true);
                    }
                }

                @Override
                public void onSignInCancelled(AccountHelper.SignInMethod signInMethod) {
                    ProgressToast.showWarning(ServiceLoginActivity.this, getResources().getString(Resources2.StringRes.google_sign_in_error_aborted));
                    // Cancelling Google sign-in ends the activity after a warning instead of
                    // leaving an empty screen.
                    finish();
                }
            });
            googleApiHelper.startSignIn(this);
        } else {
            // A null authenticationMode counts as non-native, so services without the setting get
            // the web login page.
            final boolean isNativeAuth = serviceConfig.authenticationMode != null && serviceConfig.authenticationMode.equals("native");
            if (isNativeAuth) {
                showNativeLogin(serviceConfig);
            } else {
                // Despite its name, this call builds and loads the web login flow.
                unregisterReceivers();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Turning the screen off while a login is shown abandons the login rather than resuming it
        // later.
        if (!pm.isScreenOn()) {
            finish();
        }
    }

    /**
     * Builds the username/password form; the login button stays tied to afterTextChanged, which
     * enables it only when both fields have text.
     */
    private void showNativeLogin(final ConfigService serviceConfig) {
        setContentView(Resources2.Layout2.service_login_native);
        FLToolbar toolbar = (FLToolbar) findViewById(Resources2.Id.toolbar);
        toolbar.setTitle(serviceConfig.getName());
        setToolbar(toolbar);

        usernameField = (EditText) findViewById(Resources2.Id.username);
        usernameField.addTextChangedListener(this);
        passwordField = (EditText) findViewById(Resources2.Id.password);
        passwordField.addTextChangedListener(this);
        // Keeps the soft keyboard open so the user can type credentials straight away.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        loginButton = (Button) findViewById(Resources2.Id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performNativeLogin(serviceConfig);
            }
        });
        View help = findViewById(Resources2.Id.service_login_native_help);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpshiftHelper.showHelpshiftFaq(ServiceLoginActivity.this);
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Shared by both fields, so an edit in either one re-checks both before toggling the login
     * button.
     */
    @Override
    public void afterTextChanged(Editable s) {
        Editable username = usernameField.getText();
        Editable password = passwordField.getText();
        loginButton.setEnabled(username != null && username.length() > 0 &&
                password != null && password.length() > 0);
    }

    /**
     * Sends the typed credentials to Flap's xauth login; the button is enabled only when both
     * fields are non-empty, so neither string is empty here.
     */
    void performNativeLogin(final ConfigService config) {
        DisplayUtil.hideKeyboard(this);
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();

        // The "authenticating" dialog shown here is dismissed by that tag in both callbacks below,
        // so every outcome removes it.
        DialogHelper.showAuthenticatingDialog(this);

        final Activity activity = this;
        flipboardManager.getFlap().xauthLogin(flipboardManager.getUser(), config,
                username, password, new Flap.AuthCallback() {
                    @Override
                    public void onSuccess(final UserInfo userInfo) {
                        flipboardManager.post(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.dismissDialog((FlipboardActivity) activity,
                                        "authenticating");
                                ServiceLoginActivity.this.getToast().showSuccess
                                        (ServiceLoginActivity.this.getString(Resources2.StringRes.native_sign_in_progress_login_succeeded));
                                // userInfo.get() supplies the UserInfo passed to the shared
                                // success path used by every login flow.
                                onLoginSuccess(userInfo.get());
                                log.info("native login, service: %s", serviceName);
                            }
                        });
                    }

                    @Override
                    public void onFailure(int err, final int what, final String why) {
                        flipboardManager.post(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.dismissDialog((FlipboardActivity) activity, "authenticating");
                                ServiceLoginActivity.this.getToast().showFailure
                                        (ServiceLoginActivity.this.getString(Resources2.StringRes.native_sign_in_progress_login_failed));
                            }
                        });
                    }
                });
    }

    private void unregisterReceivers() {

        // Phones get a full-screen page; tablets get a dialog-sized window whose size may come
        // from the service config.
        if (!FlipboardManager.getInstance().isTablet()) {
            setContentView(Resources2.Layout2.service_login_web);
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        } else {
            setContentView(Resources2.Layout2.service_login_web_dialog);
            getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            applyTabletDialogSize();
        }

        // Clears the activity's interactionEnabled flag for the duration of the web login.
        interactionEnabled = false;

        final User user = flipboardManager.getUser();

        String url;
        // Subscribe mode builds a different login URL from the same user and service name.
        if (subscribe) {
            url = flipboardManager.getFlap().buildLoginSubscribeUrl(user, serviceName);
        } else {
            url = flipboardManager.getFlap().buildLoginServiceUrl(user, serviceName);
        }

        if (token != null) {
            // Chooses the separator for the extra parameter: a URL ending in "/login?a=1" becomes
            // "/login?a=1&token=T", while "/login" becomes "/login?token=T".
            if (url.contains("?")) {
                url = Format.format("%s&token=%s", url, token);
            } else {
                url = Format.format("%s?token=%s", url, token);
            }
        }

        log.info("login: %s -> %s", serviceName, url);

        webView = (FLWebViewNoScale) findViewById(Resources2.Id.web_view);

        WebSettings ws = webView.getSettings();
        // Stops the WebView from storing passwords or form data, and the cache settings below keep
        // each login page freshly loaded.
        ws.setSavePassword(false);
        ws.setSaveFormData(false);

        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setAppCacheEnabled(false);


        if (ConfigAccessor.getConfig().getModifyUserAgentForTabletServiceLogin()) {
            String userAgent = ws.getUserAgentString();
            if (userAgent != null) {
                // The negative lookbehind only rewrites a "Safari" not already preceded by "Mobile
                // ", so "Version/4.0 Safari/537" becomes "Version/4.0 Mobile Safari/537" and an
                // existing "Mobile Safari" is left unchanged.
                String decoratedUserAgent = userAgent.replaceAll("(?<!Mobile )Safari", "Mobile Safari");
                ws.setUserAgentString(decoratedUserAgent);
            }
        }
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        // Clears all existing cookies before loading the page, then accepts new ones so the
        // service's login session can be set.
        cookieManager.removeAllCookie();
        cookieManager.setAcceptCookie(true);

        final Activity activity = this;

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // While the activity is not resumed, every navigation is blocked so the page
                // cannot move on in the background.
                if (!resumed) {
                    return true;
                }
                log.info("loading: %s", url);
                // Shown for every intercepted URL and dismissed by the "loading" tag in
                // onPageFinished.
                DialogHelper.showLoadingDialog((FlipboardActivity) activity);

                final String callbackUrl = "flipboard://yoyo?json=";
                String redirectUrl = "flipboard://openUrl?url=";

                // The login result arrives as URL-encoded JSON after the callback prefix; it is
                // decoded and parsed into a UserInfo.
                if (url.startsWith(callbackUrl)) {
                    String encoded = url.substring(callbackUrl.length());
                    String data = HttpUtil.decodeUrl(encoded);
                    UserInfo userInfo = Json.fromJson(data, UserInfo.class);

                    if (userInfo.success) {
                        onLoginSuccess(userInfo.get());
                    } else {
                        //check if user didn't bail on the login.
                        if (userInfo.errorcode == 1103) {
                            log.info("%s: login was canceled: %s", serviceName, userInfo);
                            finish();
                        } else {
                            // Show error so that user knows that something went wrong.
                            String errorMessage = (userInfo.displaymessage != null) ? userInfo.displaymessage :
                                    getResources().getString(Resources2.StringRes.generic_login_err_msg);
                            String title = getString(Resources2.StringRes.generic_login_err_title);
                            DialogHelper.showErrorDialog((FlipboardActivity) activity, title, errorMessage, true);
                        }
                    }

                    return true;
                } else if (url.startsWith(redirectUrl)) {
                    Uri uri = Uri.parse(url);
                    // Try to open the URL in a new activity or browser.
                    String linkUrlString = uri.getQueryParameter("url");
                    Intent redirectIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrlString));
                    startActivity(redirectIntent);
                    return true;
                } else if ("nytimes".equals(serviceName)) {
                    // For this service every other URL is decided by handleNytimesRedirect, so the
                    // market and mailto checks below never run for it.
                    return handleNytimesRedirect(url, user);
                } else if (url.startsWith("market:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setType("text/html");
                    intent.setData(Uri.parse(url));
                    // Only finishes and hands off to a mail app when one can resolve the intent;
                    // otherwise the method returns false and the WebView handles the URL.
                    if (DisplayUtil.canResolveIntent(ServiceLoginActivity.this, intent)) {
                        ServiceLoginActivity.this.finish();
                        startActivity(intent);
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                log.info("page start: %s", url);
                // Web requests are logged with the network manager only while the activity is in
                // the foreground.
                if (resumed) {
                    FlipboardManager.getInstance().getNetworkManager().logWebRequest(url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                log.info("page end: %s", url);
                if (resumed) {
                    DialogHelper.dismissDialog((FlipboardActivity) activity, "loading");
                }
            }
        });
        // Covers the first page load; onPageFinished removes this dialog through the same
        // "loading" tag.
        DialogHelper.showLoadingDialog(this);
        log.info("load url %s", url);
        webView.loadUrl(url);
    }

    /**
     * Sizes the tablet dialog from config values in dp; for example a width of 500 at density 2.0
     * becomes 1000 px, and a value of 0 means WRAP_CONTENT.
     */
    private void applyTabletDialogSize() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width;
        int height;
        // Only the portrait values decide whether any sizing happens, so when both are 0 nothing
        // is changed, even in landscape with landscape sizes set.
        if ((serviceConfig.loginPageTabletPortraitWidth > 0) || (serviceConfig.loginPageTabletPortraitHeight > 0)) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = serviceConfig.loginPageTabletPortraitWidth;
                height = serviceConfig.loginPageTabletPortraitHeight;
            } else {
                width = serviceConfig.loginPageTabletLandscapeWidth;
                height = serviceConfig.loginPageTabletLandscapeHeight;
            }
            // Resizes the first child of the root view, assuming it is the dialog's content
            // container; nothing happens if either view is missing.
            ViewGroup viewGroup = (ViewGroup) getRootView();

            if (viewGroup != null) {
                View childAt = viewGroup.getChildAt(0);
                if (childAt != null) {
                    ViewGroup.LayoutParams layoutParams = childAt.getLayoutParams();
                    if (width == 0) {
                        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    } else {
                        layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, dm);
                    }
                    if (height == 0) {
                        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    } else {
                        layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, dm);
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the size so the dialog switches between the portrait and landscape dimensions
        // when the device rotates.
        applyTabletDialogSize();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (googleApiHelper != null) {
            // Forwards results so the Google sign-in helper can complete the sign-in it started in
            // onCreate.
            googleApiHelper.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    /**
     * Returns true only when the URL is the success page carrying an NYT-S parameter; false lets
     * the WebView load the URL normally.
     */
    protected boolean handleNytimesRedirect(String url, final User user) {
        if (url == null) {
            return false;
        }
        okhttp3.HttpUrl parsedUrl = okhttp3.HttpUrl.parse(url);
        if (parsedUrl != null && parsedUrl.encodedPath().endsWith("success.html") && parsedUrl.queryParameterNames().contains("NYT-S")) {
            // Passes the raw query string unchanged as the "url" parameter of the Flap callback
            // API, and the WebView loads that API URL instead of the success page.
            final String target = parsedUrl.query();
            final String newUrl = flipboardManager.getFlap().buildApiUrl("/v1/users/nytimesCallback", user, "url", target);
            webView.loadUrl(newUrl);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shared end point for every login flow; must run on the main thread because it sets the
     * result and later finishes or opens a section.
     */
    protected void onLoginSuccess(final UserInfo userInfo) {
        UsageEvent.create(UsageEvent.EventAction.login, UsageEvent.EventCategory.social)
                .set(UsageEvent.CommonEventData.target_id, serviceName)
                .set(UsageEvent.CommonEventData.nav_from, openedFrom)
                .submit();

        setResult(RESULT_OK);

        // Notifies that the user's services changed, using the current user, tuuid and the service
        // just logged into.
        ShareHelper.broadcastUserSync(flipboardManager.getUser(), flipboardManager.getTuuid(), serviceName, false);

        // refresh the sections that use the service that was just logged into
        for (Section section : flipboardManager.getAllSections()) {
            // Refreshes only sections whose content service matches the one just logged into, so
            // their feeds can show the newly authorised content.
            if (section.getContentService2().equals(serviceName)) {
                FeedUpdater.refreshSection(section, false);
            }
        }

        // The observer receives the section created for the service, or null, after the login is
        // registered; its callback is posted back to the main thread.
        flipboardManager.loginToService(serviceName, userInfo, "social_login", new Observer<FlipboardManager, Section, Object>() {
            @Override
            public void onChanged(FlipboardManager flipboardManager, final Section section, Object extra) {
                flipboardManager.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the user left the activity meanwhile, nothing is shown and the
                        // activity is not finished here.
                        if (!resumed) {
                            return;
                        }
                        if (section != null) {
                            ServiceLoginActivity.this.section = section;
                            // When the limited-access alert is shown, finishing waits until it is
                            // dismissed; when it is not shown, the activity finishes at once.
                            if (!AlertDialogs.tryShowLimitedAccessAlert(ServiceLoginActivity.this, serviceName, false, new DialogListenerAdapter() {
                                @Override
                                public void onDismiss(android.support.v4.app.DialogFragment dialog) {
                                    finishAfterSocialLogin();
                                }
                            })) {
                                finishAfterSocialLogin();
                            }
                        } else {
                            // A null section means there is nothing to open, so the activity just
                            // closes.
                            finish();
                        }
                    }
                });
            }

            // Opens the stored section only when the caller asked for it, then always finishes.
            void finishAfterSocialLogin() {
                if (shouldViewSectionAfterSuccess) {
                    SectionLauncher.forSection(ServiceLoginActivity.this.section).openSection(ServiceLoginActivity.this, "social_login");
                }
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (webView != null) {
            long currentTime = SystemClock.uptimeMillis();
            // only step back in the web view when the last back press was at least 400ms ago
            if (!flipboardManager.isTouchActive() && (currentTime - lastBackPressTime) >= 400) {
                // Updated only when this branch is taken, so presses during an active touch do not
                // reset the throttle.
                lastBackPressTime = currentTime;
                if (webView.canGoBack()) {
                    webView.goBack();
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    /**
     * Returns the right fragment to be called if we are signing into Facebook, null otherwise.
     */
    private Fragment createFacebookFragment() {
        Fragment fragment = null;
        // Returns a fragment only when the Facebook app package is installed; otherwise null, and
        // onCreate uses the other login flows.
        if ((serviceName.equals("facebook")) && DisplayUtil.isAppInstalled(this, "com.facebook.katana")) {
            fragment = new FacebookAuthenticateFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("fragmentAction", FacebookAuthenticateFragment.FragmentAction.ADD_TO_EXISTING_ACCOUNT);
            bundle.putBoolean("openNewSessionOnCreate", true);
            // Passes the caller's choice through so the fragment decides whether to open the
            // section after a successful sign-in.
            bundle.putBoolean("startSectionAfterSuccess", shouldViewSectionAfterSuccess);
            fragment.setArguments(bundle);
        }

        return fragment;
    }

    @Override
    public String getScreenName() {
        // Fixed name reported for this screen.
        return "service_login";
    }
}
