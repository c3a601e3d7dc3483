/*
 * Builds URLs for the Flap HTTP API and runs each API call as a small request object on a
 * background thread, reporting results through callbacks. Each public entry method creates a
 * FlapRequest subclass and calls its configure-style method, which stores the arguments and then
 * subscribes the object on the Rx io scheduler. That scheduler invokes execute, which builds the
 * URL with buildApiUrl, makes a blocking OkHttp call through the manager's network manager, parses
 * the JSON body and calls onSuccess or onError. The base URL is state shared by every URL built;
 * it starts from preferences and can change while the app runs. Most request types funnel into the
 * shared sendRequest helper, whose rule is that a response counts as success only when its
 * "success" flag is true.
 */
package flipboard.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import flipboard.abtest.ExperimentManager;
import flipboard.app.AppInfo;
import flipboard.json.Json;
import flipboard.model.AdMetricValues;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FlintObject;
import flipboard.model.Magazine;
import flipboard.model.SectionListResult;
import flipboard.model.UserInfo;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.HttpUtil;
import flipboard.toolbox.Util;
import flipboard.util.Log;
import flipboard.util.ShareHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rx.Observable;

/**
 * The constructor is package-private, so instances come only from code in this package; each
 * construction registers its own preference listener and fixes the session id.
 */
public class Flap {

    public static final Log LOG = Log.getLog("flap");

    /**
     * An IOException subtype with a fixed message; its constructor is package-private, so only
     * code in this package can create one.
     */
    public static class ServiceDownForMaintenanceException extends IOException {
        ServiceDownForMaintenanceException() {
            super("flap service down");
        }
    }

    /**
     * Result interface for the requests here. onError receives a readable message, except in
     * TokenLoginRequest, where it is the HTTP status as text, for example "401".
     */
    public interface Callback<T> {
        void onSuccess(T response);

        void onError(String errorMessage);
    }

    /**
     * Names the commentary result type so callers need not spell out the generic parameter.
     */
    public interface CommentaryCallback extends Callback<CommentaryResult> {
    }

    /**
     * Names the section list result type, in the same way as CommentaryCallback.
     */
    public interface SectionListCallback extends Callback<SectionListResult> {
    }

    /**
     * Prefix of every URL built by buildApiUrl. It is read on io threads while requests run and
     * replaced by setBaseUrl; buildUrl does not use it.
     */
    private String baseUrl;
    private SharedPreferences.OnSharedPreferenceChangeListener baseUrlListener;
    /**
     * Used by RetryingRequest to look up the user agent for each attempt.
     */
    final Context context;
    /**
     * Holds the device type string from FlipboardManager, not a generated value.
     */
    public final String sessionId;
    /**
     * Captured when the object is built; it supplies the network manager, udid and tuuid for every
     * request.
     */
    private final FlipboardManager manager = FlipboardManager.getInstance();

    /**
     * Reads "server_baseurl" from the "flipboard_settings" preferences and falls back to the
     * production host when the stored value is not a URL that OkHttp can parse.
     */
    Flap(Context context) {
        this.context = context;
        sessionId = FlipboardManager.getInstance().getDeviceType();
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = context.getSharedPreferences("flipboard_settings", 0);
        baseUrl = prefs.getString("server_baseurl", "https://fbprod.flipboard.com");
        // HttpUrl.parse returns null for a string without an http or https scheme and host, so a
        // stored value such as "localhost:8080" shows the toast and uses the default.
        if (okhttp3.HttpUrl.parse(baseUrl) == null) {
            Toast.makeText(FlipboardManager.getInstance().getAppContext(), "Your custom base url configuration is invalid", Toast.LENGTH_LONG).show();
            baseUrl = "https://fbprod.flipboard.com";
        }
        // Later changes to the stored base URL take effect without a restart. Each new value is
        // applied as it is, without the check made at construction.
        // Held in a field: the preferences keep only a weak reference to their listeners.
        prefs.registerOnSharedPreferenceChangeListener(baseUrlListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Other keys in the same preferences file also trigger this listener and are
                // ignored here.
                if (key.equals("server_baseurl")) {
                    // A removed key reads back as the production default, so the URL is never left
                    // null by this path.
                    setBaseUrl(sharedPreferences.getString("server_baseurl", "https://fbprod.flipboard.com"));
                }
            }
        });
    }

    /**
     * Does no validation. The new value applies to URLs built afterwards; a request whose URL is
     * already built keeps the old host.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Only builds the URL and sends nothing, giving baseUrl + "/v1/users/services/" + uid, the
     * common query, then "&loginService=" and the encoded service.
     */
    public String buildLoginServiceUrl(User user, String service) {
        return buildApiUrl("/v1/users/services", user,
                "loginService", service);
    }

    /**
     * Same URL as buildLoginServiceUrl plus "&subscribe=true"; the Boolean here sits in the value
     * position, so appendParams writes it as text and does not treat it as a guard.
     */
    public String buildLoginSubscribeUrl(User user, String service) {
        return buildApiUrl("/v1/users/services", user,
                "loginService", service,
                "subscribe", true);
    }

    /**
     * Base of every request. It is its own Rx Action1, so subscribe can emit the object itself and
     * have call run it on the scheduler thread, where call casts back and onCall runs execute.
     */
    public abstract static class FlapRequest implements rx.functions.Action1 {
        protected abstract void execute();

        /**
         * May be null: buildApiUrl then uses 0 as the user id.
         */
        final User user;

        @Override
        public void call(Object request) {
            // The only value ever emitted to this action is the request itself, from subscribe, so
            // the cast matches.
            onCall((FlapRequest) request);
        }

        protected FlapRequest(User user) {
            this(user, false);
        }

        protected FlapRequest(User user, boolean makeUserIdLocal) {
            this.user = user;
        }

        /**
         * Runs execute on the calling thread, which is an io worker when reached through
         * subscribe; the argument is not used.
         */
        public void onCall(FlapRequest request) {
            execute();
        }

        /**
         * Fire-and-forget: it returns at once, no subscription handle is kept, and results arrive
         * only through the subclass's callback on an io thread. Callers must set every field
         * before calling it, because execute reads them on the other thread.
         */
        public void subscribe() {
            Observable.just((Object) this).subscribeOn(rx.schedulers.Schedulers.io()).subscribe(this);
        }
    }

    /**
     * Inner (non-static) class, since it uses the enclosing manager and context. Retries 5xx
     * answers with waits of 1000 ms and then 2000 ms, for three attempts in total; subclasses
     * receive results through the onObject and onError hooks, which do nothing by default.
     */
    public abstract class RetryingRequest extends FlapRequest {
        /**
         * When false, a 200 response is closed without any hook being called, so only failures are
         * reported.
         */
        private final boolean parseResponse;
        /**
         * When true, neither the Content-Type header nor the ab_test form body is added, so the
         * request stays a GET; the User-Agent header is still set.
         */
        public boolean skipHeaders = false;

        RetryingRequest(User user, boolean parseResponse) {
            super(user);
            this.parseResponse = parseResponse;
        }

        protected abstract String getUrl();

        protected void onError(String errorMessage) {}

        protected void onObject(FlintObject object) {}

        @Override
        protected void execute() {
            // Read once, so every retry reuses the same URL, including its jobid.
            String url = getUrl();
            try {
                // retryCount counts responses received plus one. Trace: the first 503 makes it 2
                // (at most 3) and waits 1000 ms; the second 503 makes it 3 and waits 2000 ms; a
                // third 503 makes it 4, so it falls through to onError.
                int initialRetryInterval = 1000, retryCount = 1;
                boolean shouldRetry;
                do {
                    LOG.debug("URL %s", url);
                    okhttp3.Request.Builder builder = manager.getNetworkManager().createRequestBuilder().url(url);
                    // The Content-Type header is set whenever headers are not skipped, but the
                    // body, and so the POST, is added only when experiments exist; otherwise the
                    // request remains a GET.
                    if (!skipHeaders) {
                        builder.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                        okhttp3.FormBody.Builder formBuilder = new okhttp3.FormBody.Builder();
                        String abTest = ExperimentManager.getAllExperiments();
                        if (!Util.isBlank(abTest)) {
                            // The experiment string is comma-separated; "a,b" becomes two form
                            // fields, ab_test=a and ab_test=b.
                            String[] tests = abTest.split(",");
                            for (String test : tests) {
                                formBuilder.add("ab_test", test);
                            }
                            builder.post(formBuilder.build());
                        }
                    }
                    // The first element of the pair from DisplayUtil; when it is null no
                    // User-Agent header is set and the client's default applies.
                    String useragent = (String) DisplayUtil.getUserAgentInfo(context).first;
                    if (useragent != null) {
                        builder.header("User-Agent", ShareHelper.getUserAgent(useragent));
                    }

                    // A blocking call, which is acceptable because execute runs on an io worker.
                    okhttp3.Response response = manager.getNetworkManager().getClient().newCall(builder.build()).execute();
                    retryCount += 1;
                    try {
                        shouldRetry = false;
                        // Server errors are retried with a doubling delay
                        if (response.code() >= 500 && response.code() < 600 && retryCount <= 3) {
                            shouldRetry = true;
                            // If the sleep is interrupted, the exception is logged and the loop
                            // retries at once, and the delay is not doubled for that round.
                            try {
                                LOG.info("RETRY attempt %s after %s ms: %s", retryCount, initialRetryInterval, url);
                                Thread.sleep(initialRetryInterval);
                                initialRetryInterval *= 2;
                            } catch (Throwable t) {
                                Log.MAIN.warnThrowable(t);
                            }
                        } else if (response.code() == 200) {
                            if (parseResponse) {
                                FlintObject object = Json.fromStream(manager.getNetworkManager().openResponseStream(response), FlintObject.class);
                                if (object != null) {
                                    onObject(object);
                                } else {
                                    onError("Unexpected null response from " + url);
                                }
                            }
                        } else {
                            onError("Unexpected response: " + response.message());
                        }
                    } finally {
                        // Closes each attempt's response before the next one starts, so its
                        // connection is released even when a hook throws.
                        response.close();
                    }
                } while (shouldRetry);
            } catch (Exception e) {
                LOG.errorThrowable(e);
                onError("unexpected exception: " + e);
            }
        }
    }

    /**
     * Sends one fixed URL with parsing off: a 200 gives no callback, and failures reach only the
     * empty onError unless a subclass overrides it.
     */
    public class PlainRequest extends RetryingRequest {
        PlainRequest(User user) {
            super(user, false);
        }

        /**
         * The url has to be stored before subscribe, because execute reads it through getUrl on
         * the io thread.
         */
        public PlainRequest withUrl(String url) {
            this.url = url;
            super.subscribe();
            return this;
        }

        /**
         * Written only by withUrl.
         */
        String url;

        @Override
        protected String getUrl() {
            return url;
        }
    }

    /**
     * Sends a bare GET to an absolute URL; the URL is not built by buildApiUrl, so it carries none
     * of the common query fields. The returned request has already been started.
     */
    public PlainRequest fetchRaw(User user, String url) {
        PlainRequest request = new PlainRequest(user);
        request.skipHeaders = true;
        return request.withUrl(url);
    }

    /**
     * Turns generic errors into onFailure calls with code 1100 and additional code -1; a subclass
     * implements onSuccess and onFailure.
     */
    public abstract static class AuthCallback implements Callback<UserInfo> {

        @Override
        public void onError(String errorMessage) {
            onFailure(1100, -1, errorMessage);
        }

        public abstract void onFailure(int errorCode, int additionalCode, String errorMessage);

        /**
         * Called by AuthRequest on HTTP 418 and reported through the same 1100 code, with its own
         * message.
         */
        public void onDownForMaintenance() {
            onFailure(1100, -1, "Down for maintenance");
        }
    }

    /**
     * Shared flow for the login-style requests. Subclasses give the URL, and setCallback has to
     * run before subscribe; the response is read as UserInfo, and the server's error codes go to
     * onFailure.
     */
    private abstract class AuthRequest extends FlapRequest {

        AuthCallback callback;

        AuthRequest(User user) {
            super(user);
        }

        void setCallback(AuthCallback callback) {
            this.callback = callback;
        }

        @Override
        protected void execute() {
            // Only checked when Java assertions are enabled.
            assert (callback != null);
            sendLoginRequest(getUrl());
        }

        /**
         * The log keeps only the part before '?', since the query string carries fields such as
         * the password.
         */
        protected void sendLoginRequest(String url) {
            LOG.debug("flap: %s", withoutQuery(url));
            try {
                okhttp3.Request.Builder builder = manager.getNetworkManager().createRequestBuilder().url(url)
                        .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                okhttp3.Response response = manager.getNetworkManager().getClient().newCall(builder.build()).execute();
                int responseCode = response.code();
                if (responseCode == 200) {
                    UserInfo userInfo = Json.fromStream(manager.getNetworkManager().openResponseStream(response), UserInfo.class);
                    // Outcomes: a null parse goes to onError and therefore to code 1100;
                    // success=false goes to onFailure with the server's codes; anything else is
                    // success.
                    if (userInfo == null) {
                        callback.onError("Unexpected null response from flap");
                    } else if (!userInfo.success) {
                        int errorCode = userInfo.errorcode;
                        // The vendor code falls back to -1 when loginDetails is missing, so
                        // errorcode 5 with no details gives onFailure(5, -1, "").
                        int vendorErrorCode = userInfo.loginDetails != null ? userInfo.loginDetails.error : -1;
                        String errorMessage = userInfo.errormessage != null ? userInfo.errormessage : "";
                        callback.onFailure(errorCode, vendorErrorCode, errorMessage);
                    } else {
                        // Experiments from the server are stored before onSuccess runs, so the
                        // callback already sees them.
                        ExperimentManager.saveServerExperiments(userInfo.experiments);
                        // A nested userInfo is passed on when present; otherwise the outer parsed
                        // object is passed on as it is.
                        callback.onSuccess(userInfo.userInfo == null ? userInfo : userInfo.userInfo);
                    }
                } else if (responseCode == 418) {
                    callback.onDownForMaintenance();
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                LOG.errorThrowable(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                // Cleared after the single delivery, so the request no longer holds a reference to
                // the caller.
                callback = null;
            }
        }

        protected abstract String getUrl();
    }

    /**
     * Logs in with a username and password against a service described by a ConfigService, which
     * can override both the endpoint and the name of the username field.
     */
    public class XauthLoginRequest extends AuthRequest {

        ConfigService configService;
        String username;
        String password;

        XauthLoginRequest(User user, ConfigService configService) {
            super(user);
            this.configService = configService;
        }

        XauthLoginRequest configure(String username, String password, AuthCallback callback) {
            setCallback(callback);
            this.username = username;
            this.password = password;
            subscribe();
            return this;
        }

        @Override
        protected String getUrl() {
            String usernameKey;

            // appendParams writes keys as given, so a key taken from configuration is encoded here
            // first.
            if (configService.authenticationUserNameKey != null) {
                usernameKey = HttpUtil.encode(configService.authenticationUserNameKey);
            } else {
                usernameKey = "username";
            }

            // A configured endpoint is encoded and used as the whole path, without loginService;
            // otherwise the default xauthLogin path adds loginService set to the service id.
            return configService.authenticationEndPoint != null ?
                    buildApiUrl("/" + HttpUtil.encode(configService.authenticationEndPoint), user,
                            usernameKey, username,
                            "password", password) :
                    buildApiUrl("/v1/users/xauthLogin", user,
                            usernameKey, username,
                            "password", password,
                            "loginService", configService.id);
        }
    }

    /**
     * Returns the request already started; its result arrives only through the callback.
     */
    public XauthLoginRequest xauthLogin(User user, ConfigService configService, String username, String password, AuthCallback callback) {
        return new XauthLoginRequest(user, configService).configure(username, password, callback);
    }

    /**
     * Sends the profile fields that are set. Null arguments are dropped by appendParams, so
     * passing only a realName sends only "realName=...".
     */
    public class UpdateProfileRequest extends AuthRequest {

        String realName;
        String image;
        String description;
        String username;

        UpdateProfileRequest(User user) {
            super(user);
        }

        /**
         * The callback and every field are set before subscribe, because execute reads them on the
         * io thread.
         */
        UpdateProfileRequest configure(String realName, String description, String imageUrl, String username, AuthCallback callback) {
            setCallback(callback);
            this.realName = realName;
            image = imageUrl;
            this.description = description;
            this.username = username;
            subscribe();
            return this;
        }

        @Override
        protected String getUrl() {
            return buildApiUrl("/v1/flipboard/updateAccountProfile", user,
                    "realName", realName,
                    "image", image,
                    "description", description,
                    "username", username);
        }
    }

    /**
     * Starts the request at once and returns it; the result goes to the AuthCallback.
     */
    public UpdateProfileRequest updateAccountProfile(User user, String realName, String description, String imageUrl, String username, AuthCallback callback) {
        return new UpdateProfileRequest(user).configure(realName, description, imageUrl, username, callback);
    }

    /**
     * Password login for a Flipboard account, with an option to forget the current account.
     */
    private class LoginRequest extends AuthRequest {

        String username;
        String password;
        boolean forgetAccount;

        LoginRequest(User user) {
            super(user);
        }

        LoginRequest configure(String username, String password, boolean forgetAccount, AuthCallback callback) {
            setCallback(callback);
            this.username = username;
            this.password = password;
            this.forgetAccount = forgetAccount;
            subscribe();
            return this;
        }

        @Override
        protected String getUrl() {
            // The Boolean before a pair is a guard: with forgetAccount true
            // "&forgetCurrentAccount=true" is added, and with false the pair is left out entirely.
            return buildApiUrl("/v1/flipboard/login", user,
                    "username", username,
                    "password", password,
                    forgetAccount, "forgetCurrentAccount", true);
        }
    }

    /**
     * Unlike the other login helpers, it does not return the request.
     */
    public void login(User user, String username, String password, boolean forgetAccount, AuthCallback callback) {
        new LoginRequest(user).configure(username, password, forgetAccount, callback);
    }

    /**
     * Logs in with a service access token. It does not use AuthRequest, so a non-200 status, 418
     * included, reaches onError as the status number in text, and a successful UserInfo is passed
     * on without unwrapping.
     */
    public class TokenLoginRequest extends FlapRequest {

        Callback<UserInfo> callback;
        private String service;
        private String accessToken;
        private String endpointPath;
        private String apiServerUrl;

        TokenLoginRequest(User user) {
            super(user);
        }

        public TokenLoginRequest configure(
                String service,
                String accessToken,
                String apiServerUrl,
                String endpointPath,
                Callback<UserInfo> callback) {
            LOG.debug("Attempt login with service \"%s\"", service);
            this.service = service;
            this.accessToken = accessToken;
            this.callback = callback;
            this.apiServerUrl = apiServerUrl;
            this.endpointPath = endpointPath;
            super.subscribe();
            return this;
        }

        @Override
        protected void execute() {
            // The endpoint path is given by the caller; a null apiServerUrl is dropped from the
            // query, as loginWithToken always passes null.
            String url = buildApiUrl(endpointPath, user,
                    "service", service,
                    "access_token", accessToken,
                    "api_server_url", apiServerUrl);
            // Only the path is logged, because the query carries the access token.
            LOG.debug("Flap LoginOrCreateRequestWithServiceWithTokenRequest: %s", withoutQuery(url));

            try {
                okhttp3.Request.Builder builder = manager.getNetworkManager().createRequestBuilder().url(url)
                        .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                okhttp3.Response response = manager.getNetworkManager().getClient().newCall(builder.build()).execute();
                if (response.code() == 200) {
                    UserInfo userInfo = Json.fromStream(manager.getNetworkManager().openResponseStream(response), UserInfo.class);
                    if (userInfo != null) {
                        // As in AuthRequest, experiments are saved before the callback runs.
                        ExperimentManager.saveServerExperiments(userInfo.experiments);
                        callback.onSuccess(userInfo);
                    }
                } else {
                    callback.onError(Integer.toString(response.code()));
                }
            } catch (IOException e) {
                LOG.errorThrowable(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                // Cleared after the attempt, so the request no longer holds a reference to the
                // caller.
                callback = null;
            }
        }
    }

    /**
     * Uses the manager's current user rather than a user passed in, and the fixed loginWithToken
     * endpoint.
     */
    public TokenLoginRequest loginWithToken(String service, String accessToken, Callback<UserInfo> callback) {
        return new TokenLoginRequest(manager.getUser()).configure(service, accessToken, null, "/v1/flipboard/loginWithToken", callback);
    }

    /**
     * Unlinks a service from the account. A null callback is accepted: the request is still sent
     * and its outcome is dropped.
     */
    private class RemoveServiceRequest extends FlapRequest {

        String service;
        Callback<Map<String, Object>> callback;

        RemoveServiceRequest(User user) {
            super(user);
        }

        public RemoveServiceRequest configure(String service, Callback<Map<String, Object>> callback) {
            this.service = service;
            this.callback = callback;
            subscribe();
            return this;
        }

        @Override
        protected void execute() {
            String url = buildApiUrl("/v1/flipboard/removeService", user,
                    "service", service);
            LOG.debug("Flap removeService: %s", url);

            try {
                okhttp3.Request.Builder builder = manager.getNetworkManager().createRequestBuilder().url(url)
                        .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                okhttp3.Response response = manager.getNetworkManager().getClient().newCall(builder.build()).execute();

                // The request has already been sent at this point, so a null callback skips only
                // the reporting.
                if (callback != null) {
                    if (response.code() == 200) {
                        Map<String, Object> map = Json.fromStream(manager.getNetworkManager().openResponseStream(response), Map.class);
                        if (map != null) {
                            // A missing "success" key counts as false, and the error message may
                            // then be null.
                            if (Util.getBoolean(map, "success", false)) {
                                callback.onSuccess(map);
                            } else {
                                callback.onError(Util.getString(map, "errormessage", null));
                            }
                        } else {
                            callback.onError("Unexpected null response from flap");
                        }
                    } else {
                        callback.onError("Unexpected response from flap: " + response.message());
                    }
                }
            } catch (IOException e) {
                LOG.errorThrowable(e);
                if (callback != null) {
                    callback.onError("unexpected exception: " + e);
                }
            } finally {
                callback = null;
            }
        }
    }

    public void removeService(User user, String service, Callback<Map<String, Object>> callback) {
        new RemoveServiceRequest(user).configure(service, callback);
    }

    /**
     * Likes or unlikes one item by its activity id. Besides success and error, the handler may be
     * asked to show a relogin for a named service.
     */
    private class LikeItemRequest extends FlapRequest {
        final FeedItem item;
        boolean like;
        ReloginHandler callback;
        private Bundle bundle;

        LikeItemRequest(User user, Section section, FeedItem item) {
            super(user);
            this.item = item;
        }

        /**
         * The item is fixed by the constructor; this sets the direction and the extra parameters,
         * then starts the request.
         */
        public LikeItemRequest configure(boolean like, Bundle bundle, ReloginHandler callback) {
            this.like = like;
            this.callback = callback;
            this.bundle = bundle;
            super.subscribe();
            return this;
        }

        @Override
        protected void execute() {
            // The direction picks the endpoint, /v1/social/like or /v1/social/unlike.
            String methodName = like ? "like" : "unlike";
            String url = buildApiUrl("/v1/social/" + methodName, user,
                    "oid", item.getItemActivityId());
            // Extra parameters are added after the built query with key and value both encoded; a
            // bundle holding "from" set to "feed" adds "&from=feed".
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    url = url + "&" + HttpUtil.encode(key) + "=" + HttpUtil.encode(bundle.getString(key));
                }
            }
            LOG.debug("flap.%s: url=%s", methodName, url);
            try {
                okhttp3.Request.Builder b = manager.getNetworkManager().createRequestBuilder().url(url)
                        .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                okhttp3.Response response = manager.getNetworkManager().getClient().newCall(b.build()).execute();
                if (response.code() == 200) {
                    Map<String, Object> map = Json.fromStream(manager.getNetworkManager().openResponseStream(response), Map.class);
                    if (map != null) {
                        if (Util.getBoolean(map, "success", false)) {
                            callback.onSuccess(map);
                        } else {
                            String errorAction = Util.getString(map, "action", null);
                            String errorMessage = Util.getString(map, "errormessage", null);
                            if (errorMessage != null) {
                                // When the server answers with action "relogin", the handler is
                                // asked to show a relogin for the returned service instead of
                                // getting onError.
                                if (errorAction != null && errorAction.equals("relogin")) {
                                    callback.showRelogin(Util.getString(map, "service", null), errorMessage);
                                } else {
                                    callback.onError(Util.getString(map, "errormessage", null));
                                }
                            }
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                LOG.errorThrowable(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    public void likeItem(User user, boolean like, Section section, FeedItem item, Bundle bundle, ReloginHandler callback) {
        new LikeItemRequest(user, section, item).configure(like, bundle, callback);
    }

    /**
     * Fetches commentary or likes for a list of item ids. Each configure variant sets its own
     * fields and then starts the request, so sectionId and pageKey have to be set before subscribe
     * runs.
     */
    private class CommentaryRequest extends FlapRequest {
        List<String> items;
        CommentaryCallback callback;
        private String endpoint = "/v1/social/commentary";
        private String pageKey;
        private String sectionId;

        CommentaryRequest(User user) {
            super(user);
        }

        /**
         * Uses the commentary endpoint with no page key.
         */
        public CommentaryRequest configure(List<String> items, CommentaryCallback callback) {
            return configureWithEndpoint(items, "/v1/social/commentary", null, callback);
        }

        /**
         * Sets sectionId before delegating, because configure ends by subscribing.
         */
        public CommentaryRequest configureForSection(List<String> items, String sectionId, CommentaryCallback callback) {
            this.sectionId = sectionId;
            return configure(items, callback);
        }

        public CommentaryRequest configureWithEndpoint(List<String> items, String endpoint, String pageKey, CommentaryCallback callback) {
            this.items = items;
            this.callback = callback;
            this.endpoint = endpoint;
            this.pageKey = pageKey;
            super.subscribe();
            return this;
        }

        @Override
        protected void execute() {
            // A List value is repeated once per element, so items ["a","b"] give "&oid=a&oid=b"; a
            // null pageKey or sectionId is left out.
            String url = buildApiUrl(endpoint, user, "oid", items, "pageKey", pageKey, "sectionid", sectionId);
            LOG.debug("flap.commentary: url=%s", url);
            try {
                okhttp3.Request.Builder b = manager.getNetworkManager().createRequestBuilder().url(url)
                        .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                okhttp3.Response response = manager.getNetworkManager().getClient().newCall(b.build()).execute();
                if (response.code() == 200) {
                    CommentaryResult result = Json.fromStream(manager.getNetworkManager().openResponseStream(response), CommentaryResult.class);
                    // A body that parses to null reaches onSuccess as null, so callbacks must
                    // accept a null result.
                    callback.onSuccess(result);
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                LOG.errorThrowable(e);
                callback.onError("Unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Each list type carries its endpoint path, which FollowListRequest uses as the request path.
     */
    public enum FollowListType {
        SUGGESTED_FOLLOWERS("/v1/social/suggestedFollows"),
        SUGGESTED_FOLLOWERS_FROM_EMAIL("/v1/social/suggestedFollowsFromEmail");

        public String endpoint;

        FollowListType(String endpoint) {
            this.endpoint = endpoint;
        }
    }

    /**
     * Fetches suggested accounts to follow, either by list type or from hashed email addresses.
     * service defaults to "flipboard" unless a non-blank one is given.
     */
    private class FollowListRequest extends FlapRequest {
        public FollowListType listType;
        public String serviceUserId, pageKey;
        public boolean showStaffPicks;
        public List<String> emails;
        public String service = "flipboard";
        Callback<Map<String, Object>> callback;

        FollowListRequest(User user) {
            super(user);
        }

        /**
         * A blank service keeps the default; the fields are set before subscribe starts the
         * request.
         */
        void configure(String serviceUserId, String pageKey, FollowListType listType,
                       boolean showStaffPicks, String service,
                       Callback<Map<String, Object>> callback) {
            this.serviceUserId = serviceUserId;
            this.pageKey = pageKey;
            this.listType = listType;
            this.showStaffPicks = showStaffPicks;
            if (!Util.isBlank(service)) {
                this.service = service;
            }
            this.callback = callback;
            subscribe();
        }

        /**
         * Always uses the from-email list type, whatever list type was set before.
         */
        void configureEmails(String serviceUserId, List<String> emails, String service, Callback<Map<String, Object>> callback) {
            this.serviceUserId = serviceUserId;
            this.emails = emails;
            this.listType = FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL;
            if (!Util.isBlank(service)) {
                this.service = service;
            }
            this.callback = callback;
            subscribe();
        }

        @Override
        protected void execute() {
            List<String> hashedEmails = null;
            if (emails != null) {
                hashedEmails = new ArrayList<String>();
                for (String email : emails) {
                    hashedEmails.add(Util.sha1(email.toLowerCase() + "friend"));
                }
            }

            // showStaffPicks sits in the value position, after its key, so it is always sent as
            // "true" or "false" and never read as a guard. A null email list is left out.
            String url = buildApiUrl(listType.endpoint, user,
                    "pageKey", pageKey, "service", service,
                    "serviceUserid", serviceUserId,
                    "email", hashedEmails,
                    "showStaffPicks", showStaffPicks);
            LOG.debug("flap.followList: url=%s", url);
            // enqueue runs the call at once on this io thread; nothing is queued, and the callback
            // field is not cleared afterward.
            enqueue(callback, url, this);
        }
    }

    /**
     * Commentary for the given item ids, with no section or page key.
     */
    public void fetchCommentary(User user, List<String> items, CommentaryCallback callback) {
        new CommentaryRequest(user).configure(items, callback);
    }

    /**
     * Same as the two-argument form plus a sectionid parameter.
     */
    public void fetchCommentary(User user, List<String> items, String sectionId, CommentaryCallback callback) {
        new CommentaryRequest(user).configureForSection(items, sectionId, callback);
    }

    /**
     * Uses the likes endpoint with the same request type, so the result is still parsed as a
     * CommentaryResult.
     */
    public void fetchLikes(User user, List<String> items, String pageKey, CommentaryCallback callback) {
        new CommentaryRequest(user).configureWithEndpoint(items, "/v1/social/likes", pageKey, callback);
    }

    /**
     * Uses the manager's current user; a blank service falls back to "flipboard".
     */
    public void fetchFollowList(String serviceUserId, String pageKey,
                                FollowListType listType,
                                boolean showStaffPicks, String service,
                                Callback<Map<String, Object>> callback) {
        new FollowListRequest(FlipboardManager.getInstance().getUser()).configure(serviceUserId, pageKey, listType, showStaffPicks, service, callback);
    }

    /**
     * The addresses are hashed on the io thread inside execute, not on the calling thread.
     */
    public void fetchSuggestedFollowsFromEmail(String serviceUserId, List<String> emails, String service, Callback<Map<String, Object>> callback) {
        new FollowListRequest(FlipboardManager.getInstance().getUser()).configureEmails(serviceUserId, emails, service, callback);
    }

    /**
     * Creates a magazine. The visibility is sent as its toString() text, and null description,
     * category or link values are left out of the query.
     */
    public class CreateMagazineRequest extends FlapRequest {

        Callback<Map<String, Object>> callback;
        private MagazineVisibility visibility;
        private String title;
        private String description;
        private String category;
        private String link;

        CreateMagazineRequest(User user) {
            super(user);
        }

        public CreateMagazineRequest configure(String magazineTitle,
                                               String magazineDescription,
                                               MagazineVisibility visibility,
                                               String magazineCategory,
                                               String link,
                                               Callback<Map<String, Object>> callback) {
            LOG.debug("Create magazine with title \"%s\", description \"%s\" and visibility \"%s\"", magazineTitle, magazineDescription, visibility);
            title = magazineTitle;
            description = magazineDescription;
            this.visibility = visibility;
            this.callback = callback;
            this.category = magazineCategory;
            this.link = link;
            super.subscribe();
            return this;
        }

        @Override
        protected void execute() {
            String url = buildApiUrl("/v1/curator/createMagazine", user,
                    "magazineVisibility", visibility,
                    "title", title,
                    "description", description,
                    "magazineCategory", category,
                    "link", link
            );
            LOG.debug("flap.createMagazine: url=%s", url);

            enqueue(callback, url, this);
        }
    }

    /**
     * Updates several fields of a magazine in one call, using the keys-then-values layout that the
     * editMagazine endpoint reads by position.
     */
    class EditMagazineRequest extends FlapRequest {

        Callback<Map<String, Object>> callback;
        private String magazineTarget;
        private MagazineVisibility visibility;
        private String title;
        private String description;
        private String category;
        private boolean contributorsCanInvite;

        EditMagazineRequest(User user) {
            super(user);
        }

        public EditMagazineRequest configure(String magazineTarget,
                                             MagazineVisibility visibility,
                                             String title,
                                             String description,
                                             String category,
                                             boolean contributorsCanInvite,
                                             Callback<Map<String, Object>> callback) {
            LOG.debug("Editing magazine %s, title: %s, description: %s, visibility: %s, category %s", magazineTarget, title, description, visibility, category);
            this.magazineTarget = magazineTarget;
            this.visibility = visibility;
            this.title = title;
            this.description = description;
            this.callback = callback;
            this.category = category;
            this.contributorsCanInvite = contributorsCanInvite;
            super.subscribe();
            return this;
        }

        @Override
        protected void execute() {
            // All keys are sent first, followed by the values in the same order
            String url = buildApiUrl("/v1/curator/editMagazine", user,
                    "target", magazineTarget,
                    "key", "magazineVisibility",
                    "key", "title",
                    description != null, "key", "description",
                    category != null, "key", "magazineCategory",
                    "key", "magazineContributorsCanInviteOthers",
                    "value", visibility,
                    "value", title,
                    description != null, "value", description,
                    category != null, "value", category,
                    "value", contributorsCanInvite);
            LOG.debug("flap.editMagazine: url=%s", url);
            enqueue(callback, url, this);
        }
    }

    /**
     * Deletes a magazine by its target through the destroyMagazine endpoint.
     */
    public class DeleteMagazineRequest extends FlapRequest {

        Callback<Map<String, Object>> callback;
        private String magazineTarget;

        DeleteMagazineRequest(User user) {
            super(user);
        }

        public DeleteMagazineRequest configure(String magazineTarget, Callback<Map<String, Object>> callback) {
            LOG.debug("deleting magazine %s", magazineTarget);
            this.magazineTarget = magazineTarget;
            this.callback = callback;
            super.subscribe();
            return this;
        }

        @Override
        protected void execute() {
            String url = buildApiUrl("/v1/curator/destroyMagazine", user, "target", magazineTarget);
            LOG.debug("flap.deleteMagazine: url=%s", url);
            enqueue(callback, url, this);
        }
    }

    /**
     * Removes an item from a magazine. The item's id and source URL are copied on the calling
     * thread in configure, so the item must not be null.
     */
    public class RemoveMagazineItemRequest extends FlapRequest {

        Callback<Map<String, Object>> callback;
        private String magazineTarget;
        private String itemId;
        private String itemUrl;

        RemoveMagazineItemRequest(User user) {
            super(user);
        }

        public RemoveMagazineItemRequest configure(String magazineTarget, FeedItem item, Callback<Map<String, Object>> callback) {
            LOG.debug("Removin item %s from magazine %s", item.getTitle(), magazineTarget);
            this.magazineTarget = magazineTarget;
            this.itemId = item.getId();
            this.itemUrl = item.getSourceURL();
            this.callback = callback;
            super.subscribe();
            return this;
        }

        @Override
        protected void execute() {
            String url = buildApiUrl("/v1/social/destroy", user,
                    "url", itemUrl,
                    "oid", itemId,
                    "target", magazineTarget);

            LOG.debug("flap.removeItemFromMagazine: url=%s", url);

            enqueue(callback, url, this);
        }
    }

    /**
     * Removes one contributor from a magazine by contributor id.
     */
    private class RemoveContributorRequest extends FlapRequest {
        private String contributorId;
        private String magazineTarget;
        Callback<Map<String, Object>> callback;

        RemoveContributorRequest(User user) {
            super(user);
        }

        public RemoveContributorRequest configure(String magazineTarget, String contributorId, Callback<Map<String, Object>> callback) {
            LOG.debug("remove contributor %s from %s", contributorId, magazineTarget);
            this.magazineTarget = magazineTarget;
            this.callback = callback;
            this.contributorId = contributorId;
            super.subscribe();
            return this;
        }

        @Override
        protected void execute() {
            String url = buildApiUrl("/v1/curator/removeContributor", user,
                    "target", magazineTarget,
                    "contributorid", contributorId);

            LOG.debug("flap.removeContributor: url=%s", url);

            enqueue(callback, url, this);
        }
    }

    /**
     * Sets a magazine's cover through the editMagazine endpoint; with no item, coverItemId is sent
     * with an empty value.
     */
    private class SetMagazineCoverRequest extends FlapRequest {

        Callback<Map<String, Object>> callback;
        private String magazineTarget;
        private FeedItem item;

        SetMagazineCoverRequest(User user) {
            super(user);
        }

        public SetMagazineCoverRequest configure(String magazineTarget, FeedItem item, Callback<Map<String, Object>> callback) {
            if (item != null && item.getTitle() != null) {
                LOG.debug("promoting item %s to cover of magazine %s", item.getTitle(), magazineTarget);
            }
            this.magazineTarget = magazineTarget;
            this.item = item;
            this.callback = callback;
            super.subscribe();
            return this;
        }

        @Override
        protected void execute() {
            String url;
            // The image URL is added only when the item has one, with key and value guarded by the
            // same test, following the keys-then-values layout.
            if (item == null) {
                url = buildApiUrl("/v1/curator/editMagazine", user,
                        "target", magazineTarget,
                        "key", "coverItemId", "value", "");
            } else {
                String imageUrl = item.getImageUrl();
                url = buildApiUrl("/v1/curator/editMagazine", user,
                        "target", magazineTarget,
                        "key", "coverItemId",
                        imageUrl != null, "key", "imageURL",
                        "value", item.getId(),
                        imageUrl != null, "value", imageUrl);
            }
            LOG.debug("flap.editMagazine: url=%s", url);
            enqueue(callback, url, this);
        }
    }

    public CreateMagazineRequest createMagazine(User user,
                                                String title,
                                                String description,
                                                MagazineVisibility visibility,
                                                String category,
                                                String link,
                                                Callback<Map<String, Object>> callback) {
        return new CreateMagazineRequest(user).configure(title, description, visibility, category, link, callback);
    }

    public EditMagazineRequest editMagazine(User user, Magazine magazine, Callback<Map<String, Object>> callback) {
        return new EditMagazineRequest(user).configure(
                magazine.magazineTarget,
                magazine.magazineVisibility,
                magazine.title,
                magazine.description,
                magazine.magazineCategory,
                magazine.magazineContributorsCanInviteOthers, callback);
    }

    public DeleteMagazineRequest deleteMagazine(User user, String magazineTarget, Callback<Map<String, Object>> callback) {
        return new DeleteMagazineRequest(user).configure(magazineTarget, callback);
    }

    public void removeContributor(String magazineTarget, String contributorId, Callback<Map<String, Object>> callback) {
        new RemoveContributorRequest(FlipboardManager.getInstance().getUser()).configure(magazineTarget, contributorId, callback);
    }

    public RemoveMagazineItemRequest removeItemFromMagazine(User user, String magazineTarget, FeedItem item, Callback<Map<String, Object>> callback) {
        return new RemoveMagazineItemRequest(user).configure(magazineTarget, item, callback);
    }

    public void promoteToCover(User user, String magazineTarget, FeedItem item, Callback<Map<String, Object>> callback) {
        new SetMagazineCoverRequest(user).configure(magazineTarget, item, callback);
    }

    /**
     * Shares an item by its social id and service; on success it also logs the item's ad share
     * metric.
     */
    private class ShareItemRequest extends FlapRequest {
        final FeedItem item;
        Callback<Map<String, Object>> callback;

        ShareItemRequest(User user, Section section, FeedItem item) {
            super(user);
            this.item = item;
        }

        public ShareItemRequest configure(Callback<Map<String, Object>> callback) {
            this.callback = callback;
            super.subscribe();
            return this;
        }

        @Override
        protected void execute() {
            String url = buildApiUrl("/v1/social/share", user,
                    "oid", item.getSocialId(), "service", item.getService());

            LOG.debug("flap.share: url=%s", url);
            try {

                okhttp3.Request.Builder b = manager.getNetworkManager().createRequestBuilder().url(url)
                        .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                okhttp3.Response response = manager.getNetworkManager().getClient().newCall(b.build()).execute();
                if (response.code() == 200) {
                    Map<String, Object> map = Json.fromStream(manager.getNetworkManager().openResponseStream(response), Map.class);
                    if (map != null) {
                        if (Util.getBoolean(map, "success", false)) {
                            // The ad metric is logged before onSuccess, and only for items that
                            // carry ad metric values.
                            AdMetricValues adMetrics = item.getAdMetricValues();
                            if (adMetrics != null) {
                                FLAdManager.logAdMetric(adMetrics.getShare(), null, false, false);
                            }
                            callback.onSuccess(map);
                        } else {
                            callback.onError(Util.getString(map, "errormessage", null));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                LOG.errorThrowable(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Saves an item to a service, sending its source URL, title and id.
     */
    private class SaveItemRequest extends FlapRequest {
        FeedItem item;
        String service;
        Callback<Map<String, Object>> callback;

        SaveItemRequest(User user) {
            super(user);
        }

        /**
         * Only the service, item and callback are stored.
         */
        public SaveItemRequest configure(String service, Section section, FeedItem item, Callback<Map<String, Object>> callback) {
            this.service = service;
            this.item = item;
            this.callback = callback;
            super.subscribe();
            return this;
        }

        @Override
        protected void execute() {
            String url = buildApiUrl("/v1/social/save", user, "url", item.getSourceURL(),
                    "service", service,
                    "title", item.getTitle(),
                    "oid", item.getId());

            LOG.debug("flap.save: service=%s url=%s", service, url);
            try {

                okhttp3.Request.Builder b = manager.getNetworkManager().createRequestBuilder().url(url)
                        .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                okhttp3.Response response = manager.getNetworkManager().getClient().newCall(b.build()).execute();
                if (response.code() == 200) {
                    Map<String, Object> map = Json.fromStream(manager.getNetworkManager().openResponseStream(response), Map.class);
                    if (map != null) {
                        if (Util.getBoolean(map, "success", false)) {
                            callback.onSuccess(map);
                        } else {
                            callback.onError(Util.getString(map, "errormessage", null));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                LOG.errorThrowable(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Asks the server to reserve a URL. It sends a plain GET with no Content-Type header and only
     * the common query fields.
     */
    private class ReserveUrlRequest extends FlapRequest {
        Callback<Map<String, Object>> callback;

        ReserveUrlRequest(User user) {
            super(user);
        }

        public ReserveUrlRequest configure(Callback<Map<String, Object>> callback) {
            this.callback = callback;
            super.subscribe();
            return this;
        }

        @Override
        protected void execute() {
            String flapUrl = buildApiUrl("/v1/social/reserveURL", user);
            LOG.debug("reserve url: flapurl=%s", flapUrl);
            try {
                okhttp3.Request.Builder b = manager.getNetworkManager().createRequestBuilder().url(flapUrl).get();
                okhttp3.Response response = manager.getNetworkManager().getClient().newCall(b.build()).execute();
                if (response.code() == 200) {
                    Map<String, Object> map = Json.fromStream(manager.getNetworkManager().openResponseStream(response), Map.class);
                    if (map != null) {
                        if (Util.getBoolean(map, "success", false)) {
                            callback.onSuccess(map);
                        } else {
                            callback.onError(Util.getString(map, "errormessage", null));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                LOG.errorThrowable(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Uploads image bytes as the POST body, with type "Avatar" in the query.
     */
    private class UploadImageRequest extends FlapRequest {
        Callback<Map<String, Object>> callback;
        private byte[] imageBytes;
        private String mimeType;

        UploadImageRequest(User user) {
            super(user);
        }

        public UploadImageRequest configure(byte[] imageBinary, String mimeType, Callback<Map<String, Object>> callback) {
            LOG.debug("Upload image with mimetype %s ", mimeType);
            this.imageBytes = imageBinary;
            this.mimeType = mimeType;
            this.callback = callback;
            super.subscribe();
            return this;
        }

        @Override
        protected void execute() {
            String flapUrl = buildApiUrl("/v1/flipboard/uploadImage", user, "type", "Avatar");
            LOG.debug("upload image: url=%s", flapUrl);
            try {
                okhttp3.Request.Builder b = manager.getNetworkManager().createRequestBuilder().url(flapUrl)
                        .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse(mimeType), imageBytes));

                okhttp3.Response response = manager.getNetworkManager().getClient().newCall(b.build()).execute();
                if (response.code() == 200) {
                    Map<String, Object> map = Json.fromStream(manager.getNetworkManager().openResponseStream(response), Map.class);
                    if (map != null) {
                        if (Util.getBoolean(map, "success", false)) {
                            callback.onSuccess(map);
                        } else {
                            callback.onError(Util.getString(map, "errormessage", null));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                LOG.errorThrowable(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    public void shareItem(User user, Section section, FeedItem item, Callback<Map<String, Object>> callback) {
        new ShareItemRequest(user, section, item).configure(callback);
    }

    public void saveItem(User user, String service, Section section, FeedItem item, Callback<Map<String, Object>> callback) {
        new SaveItemRequest(user).configure(service, section, item, callback);
    }

    public void reserveUrl(User user, Callback<Map<String, Object>> callback) {
        new ReserveUrlRequest(user).configure(callback);
    }

    public void uploadImage(User user, byte[] imageData, String mimeType, Callback<Map<String, Object>> callback) {
        new UploadImageRequest(user).configure(imageData, mimeType, callback);
    }

    /**
     * Marks items read or unread. readState names both the endpoint and the log label, and the
     * item ids travel in the form-encoded POST body instead of the URL.
     */
    private class ReadStateRequest extends FlapRequest {
        String sectionId, service;
        String readState;
        Collection<FeedItem> items;
        Callback<Map<String, Object>> callback;

        ReadStateRequest(User user) {
            super(user);
        }

        /**
         * The "read" variant also sends a service; the fields are set before subscribe starts the
         * request.
         */
        public void startRead(String sectionId, String service, Collection<FeedItem> items, Callback<Map<String, Object>> callback) {
            readState = "read";
            this.sectionId = sectionId;
            this.service = service;
            this.items = items;
            this.callback = callback;
            super.subscribe();
        }

        /**
         * The "unread" variant leaves service null, so it is dropped from the query.
         */
        public void startUnread(String sectionId, Collection<FeedItem> items, Callback<Map<String, Object>> callback) {
            readState = "unread";
            this.sectionId = sectionId;
            this.items = items;
            this.callback = callback;
            super.subscribe();
        }

        @Override
        protected void execute() {
            String url = buildApiUrl("/v1/social/" + readState, user, "sectionid", sectionId, "service", service);
            StringBuilder stringBuilder = new StringBuilder();
            // Items with ids "x" and "y" give the body "oid=x&oid=y"; the separator is added only
            // between entries.
            if (items != null) {
                for (FeedItem item : items) {
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append("&");
                    }
                    stringBuilder.append("oid=");
                    stringBuilder.append(HttpUtil.encode(item.getId()));
                }
            }
            String postBody = stringBuilder.toString();
            LOG.debug("flap.%s: url=%s?%s", readState, url, postBody);
            try {
                // String.getBytes uses the platform default charset, which is UTF-8 on Android.
                okhttp3.Response response = manager.getNetworkManager().getClient().newCall(manager.getNetworkManager().createRequestBuilder().url(url)
                        .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"), postBody.getBytes())).build()).execute();

                if (response.code() == 200) {
                    Map<String, Object> map = Json.fromStream(manager.getNetworkManager().openResponseStream(response), Map.class);
                    if (map != null) {
                        if (Util.getBoolean(map, "success", false)) {
                            callback.onSuccess(map);
                        } else {
                            callback.onError(Util.getString(map, "errormessage", null));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                // Unlike the other requests, the failure is not logged and only the exception
                // message is passed on.
                callback.onError(e.getMessage());
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Fetches a paged list of sections from an endpoint named by configuration, with "/" prefixed
     * to that name to form the path.
     */
    private class SectionListRequest extends FlapRequest {
        String endpoint;
        String pageKey;
        SectionListCallback callback;

        SectionListRequest(User user) {
            super(user);
        }

        public SectionListRequest configure(String endpoint, String pageKey, SectionListCallback callback) {
            this.endpoint = endpoint;
            this.pageKey = pageKey;
            this.callback = callback;
            super.subscribe();
            return this;
        }

        @Override
        protected void execute() {
            String requestUrl = buildApiUrl("/" + endpoint, user, "pageKey", pageKey);
            LOG.debug("flap.lists: url=%s", requestUrl);

            try {
                okhttp3.Request.Builder b = manager.getNetworkManager().createRequestBuilder().url(requestUrl)
                        .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                okhttp3.Response response = manager.getNetworkManager().getClient().newCall(b.build()).execute();
                if (response.code() == 200) {
                    // A body that parses to null reaches onSuccess as null.
                    SectionListResult result = Json.fromStream(manager.getNetworkManager().openResponseStream(response), SectionListResult.class);
                    callback.onSuccess(result);
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                LOG.errorThrowable(e);
                callback.onError("Unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * The endpoint comes from the service's subsectionMethodName.
     */
    public void fetchSectionList(User user, ConfigService service, String pageKey, SectionListCallback callback) {
        new SectionListRequest(user).configure(service.subsectionMethodName, pageKey, callback);
    }

    public void markRead(User user, String sectionId, String service, Collection<FeedItem> items, Callback<Map<String, Object>> callback) {
        // An empty collection sends nothing and calls nothing back.
        if (items.size() > 0) {
            new ReadStateRequest(user).startRead(sectionId, service, items, callback);
        }
    }

    public void markUnread(User user, String sectionId, Collection<FeedItem> items, Callback<Map<String, Object>> callback) {
        // As in markRead, an empty collection sends no request.
        if (items.size() > 0) {
            new ReadStateRequest(user).startUnread(sectionId, items, callback);
        }
    }

    /**
     * Exchanges a token through the convertToken endpoint and reports the response map.
     */
    public class ConvertTokenRequest extends FlapRequest {

        Callback<Map<String, Object>> callback;
        private String token;

        ConvertTokenRequest(User user) {
            super(user);
        }

        public ConvertTokenRequest requestConvertToken(String secondToken, Callback<Map<String, Object>> callback) {
            LOG.debug("converting oauth token", new Object[0]);
            token = secondToken;
            this.callback = callback;
            super.subscribe();
            return this;
        }

        @Override
        protected void execute() {
            String flapUrl = buildApiUrl("/v1/users/convertToken", user, "token", token);
            // Only the path is logged, since the query carries the token.
            LOG.debug("flap.convertToken: url=%s", withoutQuery(flapUrl));
            sendRequest(callback, flapUrl, this, true);
        }
    }

    public ConvertTokenRequest convertToken(User user, String token, Callback<Map<String, Object>> callback) {
        return new ConvertTokenRequest(user).requestConvertToken(token, callback);
    }

    /**
     * Requests an API token for the given client id.
     */
    private class ApiTokenRequest extends FlapRequest {
        Callback<Map<String, Object>> callback;
        String clientId;

        ApiTokenRequest(User user) {
            super(user);
        }

        public ApiTokenRequest requestApiToken(String client_id, Callback<Map<String, Object>> callback) {
            LOG.debug("requesting api token", new Object[0]);
            clientId = client_id;
            this.callback = callback;
            super.subscribe();
            return this;
        }

        @Override
        protected void execute() {
            String url = buildApiUrl("/v1/users/getApiToken", user, "client_id", clientId);
            LOG.debug("flap.geAPIToken: url=%s", url);
            sendRequest(callback, url, this, true);
        }
    }

    public void fetchApiToken(User user, String clientId, Callback<Map<String, Object>> callback) {
        new ApiTokenRequest(user).requestApiToken(clientId, callback);
    }

    /**
     * Fetches the user's info map from the userInfo endpoint, using only the common query fields.
     */
    private class UserDataRequest extends FlapRequest {
        Callback<Map<String, Object>> callback;

        UserDataRequest(User user) {
            super(user);
        }

        public UserDataRequest requestUserData(Callback<Map<String, Object>> callback) {
            this.callback = callback;
            super.subscribe();
            return this;
        }

        @Override
        protected void execute() {
            String url = buildApiUrl("/v1/flipboard/userInfo", user);
            LOG.debug("flap.userInfo: url=%s", url);
            sendRequest(callback, url, this, false);
        }
    }

    public void fetchUserData(User user, Callback<Map<String, Object>> callback) {
        new UserDataRequest(user).requestUserData(callback);
    }

    /**
     * The app name sent with every API request: "briefingplus" inside the briefing app, else
     * "flipboard".
     */
    public String getAppMode() {
        return FlipboardManager.getInstance().getInBriefing() ? "briefingplus" : "flipboard";
    }

    /**
     * Builds a relative URL: the path followed by the common device query, without the base URL,
     * locale_cg, app or jobid. userid is added only when the user has a Flipboard account.
     */
    public String buildUrl(String path, User user, Object... params) {
        StringBuilder stringBuilder = new StringBuilder(128);
        stringBuilder.append(path);
        String locale = AppInfo.getLocaleTag(),
                lang = Locale.getDefault().getLanguage();
        lang = resolveLanguage(lang, locale);
        // screensize has one decimal place, so 5.04 inches is written as "5.0".
        stringBuilder.append(Format.format("?udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s&screensize=%.1f",
                manager.getUdid(), manager.getTuuid(), FlipboardManager.getInstance().getFlapClient().getVersion(),
                HttpUtil.encode(FlipboardManager.getInstance().getFlapClient().getDevice()),
                HttpUtil.encode(lang), HttpUtil.encode(locale), FlipboardManager.getInstance().getScreenInches()));
        if (!user.isFlipboardAccountAbsent()) {
            stringBuilder.append("&userid=").append(user.uid);
        }
        return stringBuilder.toString();
    }

    /**
     * Maps Chinese locales to script tags: "zh_TW" and "zh_HK" give "zh-Hant", any other "zh"
     * locale gives "zh-Hans", and for "en_US" the language is returned unchanged. locale must not
     * be null.
     */
    public final String resolveLanguage(String lang, String locale) {
        if (locale.startsWith("zh")) {
            if (locale.startsWith("zh_TW") || locale.startsWith("zh_HK")) {
                lang = "zh-Hant";
            } else {
                lang = "zh-Hans";
            }
        }
        return lang;
    }

    /**
     * True only for names in WatchedFile.watchedFiles.
     */
    public boolean isStaticFile(String filename) {
        return WatchedFile.watchedFiles.contains(filename);
    }

    /**
     * Builds a cache key for a watched file from its name, language, locale and client version
     * joined by hyphens, so a copy cached under another locale or version is not reused. Any other
     * name throws IllegalArgumentException.
     */
    public String staticFileCacheKey(String filename) {
        if (!isStaticFile(filename)) {
            throw new IllegalArgumentException(
                    "flap static files must be one of Flap." + WatchedFile.watchedFiles);
        }
        SharedPreferences prefs = manager.getPreferences();
        String locale = AppInfo.getLocaleTag(),
                lang = Locale.getDefault().getLanguage();
        lang = resolveLanguage(lang, locale);

        if (filename.equals("contentGuide.json")) {
            // The content guide may use its own language and locale
            lang = prefs.getString("content_guide_language", lang);
            // A forced content guide locale overrides the device locale for this file only.
            String forcedLocaleCg = AppInfo.getContentGuideLocale();
            locale = (forcedLocaleCg != null) ? forcedLocaleCg : locale;
        }
        // For a watched file with language "en" and locale "en_US", the key is the file name
        // followed by "-en-en_US-" and the client version.
        return filename + "-" + lang + "-" + locale + "-" + FlipboardManager.getInstance().getFlapClient().getVersion();
    }

    public String buildApiUrl(String path, User user, Object... params) {
        String locale = AppInfo.getLocaleTag();
        String forcedLocaleCg = AppInfo.getContentGuideLocale();
        // locale_cg is the forced content guide locale when one is set, and the device locale
        // otherwise.
        String localeCg = (forcedLocaleCg == null) ? locale : forcedLocaleCg;
        String jobid = FlipboardManager.getInstance().getNetworkManager().generateJobId();
        String lang = Locale.getDefault().getLanguage();
        // The language is resolved from the device locale, not from the content guide locale.
        lang = resolveLanguage(lang, locale);
        String app = FlipboardManager.getInstance().getInBriefing() ? "briefingplus" : "flipboard";
        StringBuilder stringBuilder = new StringBuilder(128).append(baseUrl).append(path).append("/");
        // A null user becomes the text "0" in both the path and the userid parameter.
        String userId = String.valueOf(user == null ? (Object) 0 : (Object) user.uid);
        String url = stringBuilder.append(userId).append(Format.format(
                "?userid=%s&udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s&screensize=%.1f&locale_cg=%s&app=%s",
                userId, manager.getUdid(), manager.getTuuid(),
                FlipboardManager.getInstance().getFlapClient().getVersion(),
                HttpUtil.encode(FlipboardManager.getInstance().getFlapClient().getDevice()),
                HttpUtil.encode(lang), HttpUtil.encode(locale), FlipboardManager.getInstance().getScreenInches(),
                HttpUtil.encode(localeCg), app))
                .append(String.format("&jobid=%s", jobid))
                .toString();

        return appendParams(new StringBuilder(url), params);
    }

    /**
     * Returns the part before the first '?'; "a/b?x=1" gives "a/b", a URL with no '?' is returned
     * whole, and null stays null.
     */
    private static String withoutQuery(String url) {
        if (url == null) {
            return null;
        }
        int queryStart = url.indexOf('?');
        return queryStart < 0 ? url : url.substring(0, queryStart);
    }

    // Params are key/value pairs; a Boolean before a pair decides whether that pair is added
    private String appendParams(StringBuilder stringBuilder, Object... params) {
        // The params must be well-formed: each key needs a value after it, else indexing runs past
        // the end. Trace ("a", 1, false, "b", 2, true, "c", null, "d", [x, y]) gives
        // "&a=1&d=x&d=y": the false guard skips b, and c's null value is dropped.
        for (int i = 0; i < params.length; ) {
            Object key;
            Object nextParam = params[i++];
            if (nextParam instanceof Boolean) {
                if (Boolean.FALSE.equals(nextParam)) {
                    // Skips the guarded key and its value; i already points past the Boolean.
                    i += 2;
                    continue;
                }
                key = params[i++];
            } else {
                key = nextParam;
            }
            Object nextValue = params[i++];
            if (nextValue != null) {
                // Arrays and Lists repeat the key once per element, while keys are written as
                // given without encoding; each value is encoded from its toString().
                if (nextValue instanceof Object[]) {
                    Object[] values = (Object[]) nextValue;
                    for (Object value : values) {
                        stringBuilder.append("&").append(key).append('=').append(HttpUtil.encode(value.toString()));
                    }
                } else if (nextValue instanceof List) {
                    List values = (List) nextValue;
                    for (Object value : values) {
                        stringBuilder.append("&").append(key).append('=').append(HttpUtil.encode(value.toString()));
                    }
                } else {
                    stringBuilder.append("&").append(key).append('=').append(HttpUtil.encode(nextValue.toString()));
                }
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Runs the request at once on the caller's thread, which is the io worker inside execute;
     * nothing is queued.
     */
    void enqueue(Callback<Map<String, Object>> callback, String url, FlapRequest request) {
        sendRequest(callback, url, request, false);
    }

    /**
     * Shared response handling: a 200 whose map has "success" true goes to onSuccess, and anything
     * else goes to onError. The callback must not be null and is not cleared here.
     */
    void sendRequest(Callback<Map<String, Object>> callback, String url, FlapRequest request, boolean asCache) {
        try {
            okhttp3.Request.Builder b = manager.getNetworkManager().createRequestBuilder().url(url)
                    .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            okhttp3.Response response = manager.getNetworkManager().getClient().newCall(b.build()).execute();
            if (response.code() == 200) {
                Map<String, Object> map = Json.fromStream(manager.getNetworkManager().openResponseStream(response), Map.class);
                if (map != null) {
                    if (Util.getBoolean(map, "success", false)) {
                        callback.onSuccess(map);
                    } else {
                        callback.onError(Util.getString(map, "errormessage", null));
                    }
                } else {
                    // The message includes the full URL, query and all.
                    callback.onError("Unexpected null response for: " + url);
                }
            } else {
                callback.onError("Unexpected response from flap: " + response.message());
            }
        } catch (IOException e) {
            LOG.errorThrowable(e);
            callback.onError("unexpected exception: " + e);
        }
    }
}
