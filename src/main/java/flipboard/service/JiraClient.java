/*
 * Files user bug reports into Jira over a Retrofit REST interface and attaches diagnostic files to
 * each new issue. submitReport chains three calls on the io scheduler. It looks up a Jira user by
 * the reporter email, creates the issue with that user as reporter, then uploads app and device
 * diagnostics as multipart attachments under the new issue key. Issue, Fields and the response
 * classes are Gson-mapped bodies. getJira builds one Retrofit client lazily and every call shares
 * it. A failure before the issue exists ends the stream with an error, while a failed upload still
 * yields a SubmitResult with the issue key.
 */
package flipboard.service;

import android.net.Uri;
import android.support.v4.util.ArrayMap;

import flipboard.abtest.ExperimentManager;
import flipboard.io.FavoritesRepository;
import flipboard.io.RequestLogger;
import flipboard.json.Json;
import flipboard.json.JsonBean;
import flipboard.model.UserState;
import flipboard.toolbox.Util;
import flipboard.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Client to handle submission of issues to Jira.
 */
public class JiraClient {
    /**
     * Cached after the first getJira call. Preferences read while building the client, such as the
     * base URL, are not read again.
     */
    private static Jira jira;

    public static Jira getJira() {
        if (jira == null) {
            Retrofit.Builder builder = new Retrofit.Builder();
            OkHttpClient.Builder clientBuilder = FlipboardManager.getInstance().getNetworkManager().getClient().newBuilder();
            // Registered as a network interceptor, so the headers and logging apply to each
            // request OkHttp actually sends, including redirects.
            clientBuilder.networkInterceptors().add(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request.Builder req = chain.request().newBuilder();
                    req.addHeader("Accept", "application/json");
                    // The user id and backend host are read on every request, so they follow the
                    // current user and the server_baseurl preference, with a built-in host when
                    // that preference is unset.
                    req.addHeader("FlUserID", FlipboardManager.getInstance().getUser().uid);
                    req.addHeader("FlBackendHost", FlipboardManager.getInstance().getPreferences().getString("server_baseurl", "https://backend.example"));
                    Request request = req.build();
                    Log.MAIN.info("Making request to Jira: " + request.toString());
                    Response response = chain.proceed(request);
                    Log.MAIN.info("Jira response: " + response.toString());
                    return response;
                }
            });
            builder.client(clientBuilder.build());
            builder.addCallAdapterFactory(RxJavaCallAdapterFactory.create());
            // Relative paths in the Jira interface, such as user/search, resolve against this
            // base. Retrofit rejects a base URL that does not end with a slash.
            builder.baseUrl(FlipboardManager.getInstance().getPreferences().getString("issue_tracker_baseurl", "https://issues.example/rest/api/2/"));
            // Uses the app's shared Gson, so JsonBean fields map the same way here as in the rest
            // of the app.
            builder.addConverterFactory(GsonConverterFactory.create(Json.getGson()));
            Retrofit retrofit = builder.build();
            jira = retrofit.create(Jira.class);
        }
        return jira;
    }

    /**
     * Returns a Retrofit-backed Observable, so nothing is sent until it is subscribed.
     * issue.fields must be non-null and should carry the reporter email. section may be null, in
     * which case no section file is attached.
     */
    public static Observable<SubmitResult> submitReport(final Issue issue, final Uri screenshot, final Section section) {
        String reporterEmail = issue.fields.getReporterEmail();
        // subscribeOn moves the user search, and the later steps that run from its callbacks, onto
        // the io scheduler; the caller chooses where to observe results.
        return getJira().findUser(reporterEmail)
                .subscribeOn(Schedulers.io()).map(new Func1<List<User>, String>() {
                    @Override
                    public String call(List<User> foundUsers) {
                        // An empty search result ends the whole submission with an error before
                        // any issue is created.
                        if (foundUsers.isEmpty()) {
                            throw new RuntimeException("No user results");
                        } else {
                            // When the search matches several users, only the first one is used.
                            final User user = foundUsers.get(0);
                            final String email = user.emailAddress;
                            Log.MAIN.debug("found user %s", email);

                            // The remembered addresses come from the user object when set,
                            // otherwise from the saved preference set.
                            List<String> previousEmails = FlipboardManager.getInstance().getUser().getBugReportEmails();
                            if (previousEmails == null) {
                                previousEmails = new ArrayList<>(FlipboardManager.getInstance().getPreferences().getStringSet("report_issue_previously_used_email_addresses", new TreeSet<String>()));
                            }
                            // Moves the found address to the front: with previous [a, b, c] and
                            // found b the list becomes [b, a, c], and a new address d gives [d, a,
                            // b, c]. An empty address leaves the list unchanged, but the list is
                            // still saved.
                            if (email.length() != 0) {
                                previousEmails.remove(email);
                                previousEmails.add(0, email);
                            }
                            // The preference stores a sorted TreeSet, so the most-recent-first
                            // order survives only in the list kept on the user.
                            FlipboardManager.getInstance().getPreferences().edit().putStringSet("report_issue_previously_used_email_addresses", new TreeSet<>(previousEmails)).apply();
                            FlipboardManager.getInstance().getUser().setBugReportEmails(previousEmails);
                            // Jira's user name, not the email, goes on to become the issue's
                            // reporter.
                            return user.name;
                        }
                    }
                })
                .flatMap(new Func1<String, Observable<JiraClient.IssueResponse>>() {
                    @Override
                    public Observable<JiraClient.IssueResponse> call(String reporterName) {
                        // The reporter is written into the caller's issue object, so the issue
                        // stays changed even if a later step fails.
                        issue.fields.reporter = Issue.Fields.Reporter.of(reporterName);
                        return getJira().createIssue(issue);
                    }
                })
                .doOnNext(new Action1<IssueResponse>() {
                    @Override
                    public void call(IssueResponse issueResponse) {
                        // A non-empty errorMessages list becomes an error, which stops the chain
                        // before any attachment is sent.
                        if (issueResponse.errorMessages != null
                                && !issueResponse.errorMessages.isEmpty()) {
                            throw new RuntimeException("Invalid response - " + issueResponse.errorMessages);
                        }
                    }
                })
                .flatMap(new Func1<IssueResponse, Observable<SubmitResult>>() {
                    @Override
                    public Observable<SubmitResult> call(final IssueResponse response) {
                        RequestBody selectedSectionData = null;
                        // Section data is attached only when the issue has a feed id and a section
                        // was passed in; both are needed.
                        if (issue.fields.getFeedId() != null && section != null) {
                            ArrayMap<String, Object> selectedSectionMap = new ArrayMap<>();
                            selectedSectionMap.put("inUserToc", section.isInToc());
                            selectedSectionMap.put("loading", section.isUpdating());
                            selectedSectionMap.put("EOF", section.isEndOfFeedReached());
                            selectedSectionMap.put("actionRefresh", section.isRefreshRequired());
                            selectedSectionMap.put("toc_data", section.getTocSection());
                            selectedSectionMap.put("meta", section.getMeta());
                            selectedSectionMap.put("sidebar", section.getSidebarGroups());
                            selectedSectionMap.put("items", section.getItems());
                            selectedSectionData = RequestBody.create(MediaType.parse("text/json"), Json.toJson(selectedSectionMap));
                        }

                        RequestBody selectedItem = null;
                        if (issue.itemData != null) {
                            // itemData is already serialized text and is sent as is.
                            selectedItem = RequestBody.create(MediaType.parse("text/json"), issue.itemData);
                        }

                        RequestBody currentUserState = null;
                        UserState userState = FlipboardManager.getInstance().getUser().createUserState();
                        if (userState != null) {
                            currentUserState = RequestBody.create(MediaType.parse("text/json"), userState.toString());
                        }

                        RequestBody currentUsersFavorites = RequestBody.create(MediaType.parse("text/json"), Json.toJson(FavoritesRepository.getUserData()));

                        RequestBody apiRequestLog = null;
                        // Works on a copy, so trimming it leaves the list returned by loadEntries
                        // unchanged.
                        List<?> currentEntries = new ArrayList<>(RequestLogger.INSTANCE.loadEntries());
                        if (!currentEntries.isEmpty()) {
                            // only the last 200 requests are attached
                            if (currentEntries.size() > 200) {
                                // With 350 entries this keeps indexes 150 to 349, the last 200 in
                                // list order.
                                currentEntries = currentEntries.subList(currentEntries.size() - 200, currentEntries.size());
                            }
                            apiRequestLog = RequestBody.create(MediaType.parse("text/json"), Json.toJson(currentEntries));
                        }

                        RequestBody screenshotData = null;
                        if (screenshot != null) {
                            // The file is read from the Uri's path, so the Uri must point at a
                            // local file. The part names it screenshot.jpg whatever the media
                            // type.
                            screenshotData = RequestBody.create(MediaType.parse("image/*"), new File(screenshot.getPath()));
                        }

                        RequestBody crashHistory = RequestBody.create(MediaType.parse("text/json"), Json.toJson(FlipboardManager.getInstance().getCrashInfo()));

                        // Experiments go as plain text, not JSON.
                        RequestBody experimentsData = RequestBody.create(MediaType.parse("text/plain"), ExperimentManager.getAllExperiments());

                        // Gathers the network manager's connection, Wi-Fi, pause, type, metering,
                        // data-saving and availability state into one JSON attachment.
                        ArrayMap<String, Object> networkInfo = new ArrayMap<>();
                        networkInfo.put("connected", FlipboardManager.getInstance().getNetworkManager().isNetworkAvailable());
                        networkInfo.put("wifi", FlipboardManager.getInstance().getNetworkManager().isWifi());
                        networkInfo.put("paused", FlipboardManager.getInstance().getNetworkManager().isPausedNow());
                        networkInfo.put("network type", FlipboardManager.getInstance().getNetworkManager().getNetworkTypeName());
                        networkInfo.put("is_metered", FlipboardManager.getInstance().getNetworkManager().getMetered());
                        networkInfo.put("reduce_data_use_setting", FlipboardManager.getInstance().getNetworkManager().getMobileData());
                        networkInfo.put("available", FlipboardManager.getInstance().getNetworkManager().getShouldUseNetwork());
                        RequestBody networkInfoData = RequestBody.create(MediaType.parse("text/json"), Json.toJson(networkInfo));

                        // Optional parts that are still null (section, item, user state, request
                        // log, screenshot) are skipped by Retrofit, so the upload holds only the
                        // files that exist.
                        return getJira().attachments(response.key, crashHistory, selectedSectionData, selectedItem, currentUserState,
                                currentUsersFavorites, apiRequestLog, screenshotData, experimentsData, networkInfoData)
                                .map(new Func1<List<AttachmentsResponse>, SubmitResult>() {
                                    @Override
                                    public SubmitResult call(List<AttachmentsResponse> attachmentsResponses) {
                                        // The attachment list is not inspected; any non-error
                                        // reply counts as success.
                                        return new SubmitResult(issue.fields.reporter.name, response.key, true, null);
                                    }
                                })
                                .onErrorReturn(new Func1<Throwable, SubmitResult>() {
                                    @Override
                                    public SubmitResult call(Throwable throwable) {
                                        // An upload failure becomes a result with success false
                                        // and the error text, because the issue already exists
                                        // under response.key. Earlier failures reach the
                                        // subscriber as errors instead.
                                        return new SubmitResult(issue.fields.reporter.name, response.key, false, throwable.getMessage());
                                    }
                                });
                    }
                })
                ;
    }

    /**
     * Outcome of a submission that got as far as creating an issue. issueKey is set in both
     * outcomes; errorMessage is null on success and otherwise holds the failure's message.
     */
    public static class SubmitResult {
        public final boolean success;
        public final String reporterName;
        public final String issueKey;
        public final String errorMessage;

        public SubmitResult(String reporterName, String issueKey, boolean success, String errorMessage) {
            this.success = success;
            this.reporterName = reporterName;
            this.issueKey = issueKey;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Retrofit endpoints, resolved against the issue tracker base URL.
     */
    public interface Jira {
        /**
         * Searches by the username query parameter; submitReport passes the reporter email here.
         */
        @GET("user/search")
        @Headers({ "Content-Type: application/json" })
        Observable<List<User>> findUser(@Query("username") String username);

        @Headers("Content-Type: application/json;charset=UTF-8")
        @POST("issue")
        Observable<IssueResponse> createIssue(@Body Issue issue);

        /**
         * Each part name closes its own quotes so the Content-Disposition reads name="file";
         * filename="history.json". Every part is therefore sent under the field name file with its
         * own filename, and the header alongside is one Jira expects on attachment uploads.
         */
        @Headers("X-Atlassian-Token: nocheck")
        @Multipart
        @POST("issue/{key}/attachments")
        Observable<List<AttachmentsResponse>> attachments(@Path("key") String key,
                                                         @Part("file\"; filename=\"history.json") RequestBody json,
                                                         @Part("file\"; filename=\"selectedSection.json") RequestBody selectedSection,
                                                         @Part("file\"; filename=\"item.json") RequestBody selectedItem,
                                                         @Part("file\"; filename=\"userState.json") RequestBody currentUserState,
                                                         @Part("file\"; filename=\"favorites.json") RequestBody currentUsersFavorites,
                                                         @Part("file\"; filename=\"apiRequests.json") RequestBody apiRequestLog,
                                                         @Part("file\"; filename=\"screenshot.jpg") RequestBody screenshotData,
                                                         @Part("file\"; filename=\"experiments.txt") RequestBody experimentsData,
                                                         @Part("file\"; filename=\"networkInfo.json") RequestBody networkInfoData);
    }

    /**
     * Body for createIssue. itemData is transient and is sent separately as the item.json
     * attachment.
     */
    public static class Issue extends JsonBean {
        public Fields fields;

        public transient String itemData;
        public transient int descriptionEnd = 0;

        /**
         * Jira field values for a new issue. Custom fields are stored under their Jira ids and
         * reached through the named setters and getters, each setter returning this for chaining.
         */
        public static class Fields extends JsonBean {
            public FieldId issuetype;
            public Project project;
            public Reporter reporter;
            public String summary;
            public String description;
            public String customfield_10530; // App version
            public String customfield_10531; // Device type
            public FieldId customfield_10537; // Reproducible
            public String customfield_10532; // Locale
            public String customfield_10533; // OS version
            public String customfield_10534; // Partner Id
            public String customfield_10535; // Reporter Email
            public String customfield_10536;
            public String customfield_10538; // Feed Id
            public String customfield_10539; // AML url
            public String customfield_10630; // Device details
            public String customfield_11030; // Source url
            /**
             * Set only by setProject.
             */
            public List<Map<String, String>> components;

            /**
             * Pre-fills the fields that describe the running device. A phone gets a device type
             * such as Android,phone,<device name>, and device details are the system info and
             * display description joined by a comma.
             */
            public static Fields create() {
                Fields fields = new Fields();
                fields.setDeviceType("Android,"
                        + (FlipboardManager.getInstance().isTablet() ? "tablet," : "phone,")
                        + FlipboardManager.getInstance().getDeviceName());
                fields.setOsVersion(FlipboardManager.getInstance().getOsVersion());
                fields.setAppVersion(FlipboardManager.getInstance().getAppVersion());

                final String deviceDetails = FlipboardManager.getInstance().getSystemInfo()
                        + "," + FlipboardManager.getInstance().getDisplayDescription();
                fields.setDeviceDetails(deviceDetails);
                return fields;
            }

            public static class Reporter extends JsonBean {
                public String name;

                public static Reporter of(String name) {
                    // A null name gives a null reporter rather than one with an empty name.
                    if (name != null) {
                        Reporter reporter = new Reporter();
                        reporter.name = name;
                        return reporter;
                    }
                    return null;
                }
            }

            public static class Project extends JsonBean {
                public String key;

                public static Project of(String key) {
                    Project project = new Project();
                    project.key = key;
                    return project;
                }
            }

            public static class FieldId extends JsonBean {
                public String id;

                /**
                 * Any id is stored as its toString, so 3 and "3" give the same field; null gives
                 * null.
                 */
                public static FieldId of(Object id) {
                    if (id != null) {
                        FieldId fieldId = new FieldId();
                        fieldId.id = id.toString();
                        return fieldId;
                    }
                    return null;
                }
            }

            public Fields setSummary(String summary) {
                this.summary = summary;
                return this;
            }

            public Fields setDescription(String description) {
                this.description = description;
                return this;
            }

            public Fields setProject(Project project) {
                this.project = project;
                // The project and its key must be non-null. Only the AND project gets a component,
                // named by whether this is the partner variant. Any other key clears components,
                // so a later setProject call replaces an earlier choice.
                if (project.key.equals("AND")) {
                    ArrayMap<String, String> clientComponent = new ArrayMap<>();
                    clientComponent.put("name", FlipboardManager.getInstance().isPartnerVariant() ? "Partner client" : "Main client");
                    this.components = Util.listOf(clientComponent);
                } else {
                    this.components = null;
                }
                return this;
            }

            public Fields setIssuetype(FieldId issuetype) {
                this.issuetype = issuetype;
                return this;
            }

            public Fields setReporter(Reporter reporter) {
                this.reporter = reporter;
                return this;
            }

            public Fields setReproducibility(FieldId reproducible) {
                this.customfield_10537 = reproducible;
                return this;
            }

            public FieldId getReproducibility() {
                return customfield_10537;
            }

            public Fields setDeviceType(String deviceType) {
                this.customfield_10531 = deviceType;
                return this;
            }

            public Fields setOsVersion(String osVersion) {
                this.customfield_10533 = osVersion;
                return this;
            }

            public Fields setAppVersion(String appVersion) {
                this.customfield_10530 = appVersion;
                return this;
            }

            public Fields setDeviceDetails(String deviceDetails) {
                this.customfield_10630 = deviceDetails;
                return this;
            }

            public Fields setLocale(String locale) {
                this.customfield_10532 = locale;
                return this;
            }

            public Fields setPartnerId(String partnerId) {
                this.customfield_10534 = partnerId;
                return this;
            }

            public Fields setFeedId(String feedId) {
                this.customfield_10538 = feedId;
                return this;
            }

            public Fields setAmlUrl(String amlUrl) {
                this.customfield_10539 = amlUrl;
                return this;
            }

            public Fields setReporterEmail(String reporterEmail) {
                this.customfield_10535 = reporterEmail;
                return this;
            }

            public Fields setSourceURL(String sourceURL) {
                this.customfield_11030 = sourceURL;
                return this;
            }

            public String getLocale() {
                return customfield_10532;
            }

            public String getPartnerId() {
                return customfield_10534;
            }

            public String getFeedId() {
                return customfield_10538;
            }

            public String getReporterEmail() {
                return customfield_10535;
            }

            public String getSourceURL() {
                return customfield_11030;
            }
        }

        /**
         * Starts an issue with the device fields filled in. Summary, project, type and the
         * reporter email that submitReport needs are left to the caller.
         */
        public static Issue create() {
            Issue issue = new Issue();
            issue.fields = Fields.create();
            return issue;
        }
    }

    /**
     * Reply from createIssue: key names the new issue for the attachment upload, and a non-empty
     * errorMessages makes submitReport fail.
     */
    public static class IssueResponse extends JsonBean {
        public String id;
        public String key;
        public String self;
        public List<String> errorMessages;
    }

    /**
     * One entry from the attachment upload reply; submitReport does not read these fields.
     */
    public static class AttachmentsResponse extends JsonBean {
        public String self;
        public String filename;
        public String content;
        public String thumbnail;
        public String mimeType;
        public String created;
        public String size;
    }

    /**
     * A match from the user search: name becomes the reporter, and emailAddress is remembered
     * locally for later reports.
     */
    public static class User extends JsonBean {
        public String name;
        public String emailAddress;
        public String key;
    }
}
