/*
 * Wraps a Retrofit FlapNetwork client in Rx pipelines for the app's server calls: section search,
 * image upload, URL shortening and lengthening, commentary, comment flagging, static and
 * conditional file fetches, boards, likes, related stories, user state and communities. The client
 * is built lazily from the network manager's OkHttp client, with two interceptors that append app,
 * device, locale and user query parameters to each request it sends, and a base URL read from a
 * preference. Most methods move the call onto the IO scheduler, then parse, filter or check the
 * response, and several update sections, feed items or the user as side effects. A few UI-facing
 * methods switch back to the main thread and wrap the stream in the activity's progress dialog
 * transformer.
 */
package flipboard.service

import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.support.v4.util.ArrayMap
import android.widget.Toast
import flipboard.activities.FlipboardActivity
import flipboard.app.AppInfo
import flipboard.gui.dialog.OptionDialogFragment
import flipboard.json.Json
import flipboard.json.toList
import flipboard.model.BoardsResponse
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.model.LengthenURLResponse
import flipboard.model.Magazine
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.UserState
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.model.flapresponse.ShortenURLResponse
import flipboard.resources.R
import flipboard.settings.Facebook
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.Format
import flipboard.toolbox.HttpUtil
import flipboard.toolbox.events.ListToObservable
import flipboard.toolbox.getStringPref
import flipboard.toolbox.isNotNullOrEmpty
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnComputation
import flipboard.toolbox.subscribeOnIo
import flipboard.usage.UsageEvents
import flipboard.util.CrashReporter
import flipboard.util.ShareHelper
import flipboard.util.StringPair
import flipboard.toolbox.usage.UsageEvent
import okhttp3.Interceptor
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import rx.Observable
import rx.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class FlapApiRepository {

    /**
     * Computed once on first use as deviceType-manufacturer-model-SDK level, joined by hyphens,
     * and sent as the "device" query parameter.
     */
    val device: String by lazy {
        Format.format("%s-%s-%s-%s", FlipboardManager.instance.deviceType, Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT)
    }
    val model: String by lazy {
        Format.format("%s-%s", Build.MANUFACTURER, Build.MODEL)
    }
    val version: String by lazy {
        // Keep only the part of the version name before the first space
        var s = FlipboardManager.instance.appVersionName
        // A name with no space, or one whose only space is at index 0, is used whole; "5.2.1 beta"
        // with build number 3456 becomes "5.2.1.3456".
        val firstSpace = s.indexOf(' ')
        if (firstSpace > 0) {
            s = s.substring(0, firstSpace)
        }
        s + '.' + FlipboardManager.instance.appBuildNumber
    }
    // Adds the version, device, locale, screen size and app query parameters and the User-Agent header
    private val clientInterceptor = Interceptor { chain ->
        val url = chain.request().url()
        // Read on every request, so switching in or out of briefing mode changes the app parameter
        // without rebuilding the client.
        val app = if (FlipboardManager.instance.inBriefing) "briefingplus" else "flipboard"
        val preserveAppName = url.newBuilder()

        // addQueryParameter appends, so ver and device are added even when the URL already carries
        // them.
        preserveAppName.addQueryParameter("ver", version)
        preserveAppName.addQueryParameter("device", device)

        val locale = AppInfo.getLocaleTag()
        // locale and lang are added only when absent, so a Retrofit method that passes its own
        // value keeps it.
        if (url.queryParameter("locale") == null) {
            preserveAppName.addQueryParameter("locale", locale)
        }
        if (url.queryParameter("lang") == null) {
            // The language comes from the flap's resolveLanguage, given the system language and
            // the locale tag.
            preserveAppName.addQueryParameter("lang", FlipboardManager.instance.flap.resolveLanguage(Locale.getDefault().language, locale))
        }
        // When there is no content guide locale, locale_cg falls back to the same locale tag.
        preserveAppName.addQueryParameter("locale_cg", AppInfo.getContentGuideLocale() ?: locale)
        // Screen size in inches, formatted with one decimal place.
        preserveAppName.addQueryParameter("screensize", Format.format("%.1f", FlipboardManager.instance.screenInches))
        preserveAppName.addQueryParameter("app", app)
        val buildUrl = preserveAppName.build()
        val newRequestBuilder = chain.request().newBuilder().url(buildUrl)
        // The User-Agent header is replaced only when user agent info is available; otherwise the
        // request keeps whatever header it already had.
        DisplayUtil.getUserAgentInfo(FlipboardManager.instance.appContext).first?.let {
            newRequestBuilder.header("User-Agent", ShareHelper.getUserAgent(it))
        }
        chain.proceed(newRequestBuilder.build())
    }
    // Adds the user and device identifiers to every request
    private val userInterceptor = Interceptor { chain ->
        val requestUrl = chain.request().url()
        // Read before the builder changes anything, so a caller-supplied userid is kept and is
        // also what fills the {uid} path segment.
        val initialUid = requestUrl.queryParameter("userid")
        val preserveUserId = requestUrl.newBuilder()

        val uid = FlipboardManager.instance.user.uid
        if (initialUid == null) {
            preserveUserId.addQueryParameter("userid", uid)
        }
        // A new job id is generated for every request that passes through this interceptor.
        preserveUserId.addQueryParameter("jobid", FlipboardManager.instance.networkManager.generateJobId())
        preserveUserId.addQueryParameter("udid", FlipboardManager.instance.udid)
        preserveUserId.addQueryParameter("tuuid", FlipboardManager.instance.tuuid)

        // Only the first {uid} segment is replaced.
        if (requestUrl.pathSegments().indexOf("{uid}") > 0) {
            // replace the {uid} path placeholder with the user id
            preserveUserId.setPathSegment(requestUrl.pathSegments().indexOf("{uid}"), initialUid ?: uid)
        }

        val buildUrl = preserveUserId.build()
        val newRequestBuilder = chain.request().newBuilder().url(buildUrl)

        chain.proceed(newRequestBuilder.build())
    }
    /**
     * newBuilder copies the shared OkHttp client, so the interceptors are added to this copy and
     * not to the network manager's client. Application interceptors run in the order added, so the
     * client parameters are appended before the user ones. Because the client is built once, a
     * later change to the base URL preference takes effect only on the next process start.
     */
    val client: FlapNetwork by lazy {
        val clone = FlipboardManager.instance.networkManager.client.newBuilder()
        val interceptors = clone.interceptors()
        interceptors.add(clientInterceptor)
        interceptors.add(userInterceptor)
        newRetrofitBuilder(clone.build()).build().create(FlapNetwork::class.java)
    }

    private fun newRetrofitBuilder(client: OkHttpClient): Retrofit.Builder {
        val retrofitBuilder = Retrofit.Builder()
        retrofitBuilder.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
        retrofitBuilder.client(client)

        // A base URL set in the global "server_baseurl" preference overrides the production host;
        // an unparseable value shows a toast and falls back to that host.
        val baseUrl = getStringPref(Preferences.globalSharedPrefs, "server_baseurl") ?: "https://fbprod.flipboard.com"
        var qualifiedBaseUrl: String
        if (HttpUrl.parse(baseUrl) == null) {
            Toast.makeText(FlipboardManager.instance.appContext, "Your custom base url configuration is invalid", Toast.LENGTH_LONG).show()
            qualifiedBaseUrl = "https://fbprod.flipboard.com"
        } else {
            qualifiedBaseUrl = baseUrl
        }
        if (!qualifiedBaseUrl.endsWith("/")) {
            qualifiedBaseUrl += "/"
        }
        retrofitBuilder.baseUrl(qualifiedBaseUrl)

        // Responses are parsed with the app's shared Gson instance.
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create(Json.getGson()))
        return retrofitBuilder
    }

    /**
     * The body is read through Json.lineIterator into a list of SectionSearchResponse values,
     * which are then emitted one at a time; null responses and those with no result items are
     * dropped.
     */
    fun searchSectionsByType(searchQuery: String, searchType: String): Observable<SectionSearchResponse> {
        return client.sectionSearchByType(searchQuery, searchType)
                .subscribeOnIo()
                .map { Json.lineIterator(it.byteStream(), SectionSearchResponse::class.java).toList() }
                .flatMap(ListToObservable<SectionSearchResponse>())
                .filter { it != null && it.searchResultItems != null && !it.searchResultItems.isEmpty() }
    }

    /**
     * Emits null when the response has no stream; otherwise it emits the categories whose item
     * list is non-null and non-empty.
     */
    fun searchSectionsSeeMore(searchQuery: String, searchType: String): Observable<List<SearchResultCategory>?> {
        return client.sectionSearchSeeMore(searchQuery, searchType)
                .subscribeOnIo()
                .map {
                    it.stream?.filter { it.searchResultItems?.isNotEmpty() ?: false }
                }
    }

    /**
     * An item passes only if both its category list and title are non-blank, so a null item is
     * dropped too; the survivors are gathered into one list, which is empty when none pass.
     */
    fun sectionFullSearch(searchQuery: String): Observable<List<SearchResultItem>> {
        return client.sectionFullSearch(searchQuery)
                .subscribeOnIo()
                .map { Json.lineIterator(it.byteStream(), SearchResultItem::class.java).toList() }
                .flatMap(ListToObservable<SearchResultItem>())
                .filter {
                    !it?.categoryList.isNullOrBlank() && !it?.categoryTitle.isNullOrBlank()
                }
                .toList()
    }

    /**
     * Same shape as searchSectionsSeeMore: null when there is no stream, otherwise only the
     * categories whose items are neither null nor empty.
     */
    fun sectionSearch(searchQuery: String): Observable<List<SearchResultCategory>?> {
        return client.sectionSearch(searchQuery)
                .subscribeOnIo()
                .map { it.stream?.filter { it.searchResultItems.isNotNullOrEmpty() } }
    }

    /**
     * The pair's second value is the image file path and its first is passed straight to
     * uploadImage; the stream emits the result field of the upload response.
     */
    fun uploadImage2(imageToUpload: StringPair): Observable<String> {
        val image = Observable.just(imageToUpload)
        return image
                .subscribeOnIo()
                .flatMap {
                    val imageFile = File(it.second)
                    val imagePath = imageFile.absolutePath
                    val options = BitmapFactory.Options()
                    // Only the bounds are decoded, which gives width and height without loading
                    // the bitmap; an unreadable file leaves them non-positive and triggers the
                    // exception below, which reaches the subscriber as onError.
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(imagePath, options)
                    val width = options.outWidth
                    val height = options.outHeight
                    if (!imageFile.exists() || width <= 0 || height <= 0) {
                        throw IllegalArgumentException("Image file was invalid: " + "exists=" + imageFile.exists() + ", size = " + width + " x " + height)
                    }
                    // When the MIME type cannot be found, the upload is sent as image/jpeg.
                    val mimeType = HttpUtil.getMimeType(imageFile)
                    client.uploadImage(width, height, it.first, RequestBody.create(MediaType.parse(mimeType ?: "image/jpeg"), imageFile))
                }
                .map { it.result }
    }

    /**
     * The last-but-one argument is "inviteToContribute" only when the flag is set, and null
     * otherwise. The stream emits the short URL paired with the permalink.
     */
    fun shareSection(activity: FlipboardActivity, sectionId: String, firstArg: String?, secondArg: String?, inviteToContribute: Boolean, rootTopicId: String?): Observable<Pair<String, String>> {
        return client.shortenSection(sectionId, firstArg, secondArg, if (inviteToContribute) "inviteToContribute" else null, rootTopicId)
                .subscribeOnIo()
                .map { response ->
                    if (!response.success) {
                        // Turning a failed response into an error routes it to the generic share
                        // error dialog below. Because observeOnMain comes before doOnError, the
                        // dialog is shown on the main thread.
                        throw RuntimeException(response.errormessage)
                    }
                    Pair(response.result, response.permalink)
                }
                .observeOnMain()
                .doOnError {
                    val optionDialog = OptionDialogFragment()
                    optionDialog.setMessageRes(R.string.share_error_generic)
                    optionDialog.setPositiveTextRes(R.string.ok_button)
                    optionDialog.show(activity.supportFragmentManager, "error")
                }
                .compose(activity.progressDialogBuilder().transformer<Pair<String, String>>())
    }

    /**
     * Errors other than timeouts pass through unreported. A response with success false is still
     * emitted, so callers must check it.
     */
    fun shortenUrl(activity: FlipboardActivity, bundle: Bundle?, url: String): Observable<ShortenURLResponse> {
        return client.shortenURL(url)
                .subscribeOnIo()
                .timeout(10, TimeUnit.SECONDS)
                .doOnError {
                    if (it is TimeoutException) {
                        CrashReporter.reportException(it)
                    }
                }
                .doOnNext {
                    // Runs on the IO thread, before observeOnMain; the short URL is stored in the
                    // bundle only when the call succeeded and a bundle was given.
                    if (it.success && bundle != null) {
                        bundle.putString("flipboard.extra.reference.link", it.result)
                    }
                }
                .observeOnMain()
                .compose(activity.progressDialogBuilder().transformer<ShortenURLResponse>())
    }

    /**
     * Same 10-second timeout and timeout reporting as shortenUrl, without a bundle or progress
     * dialog.
     */
    fun lengthenUrl(url: String): Observable<LengthenURLResponse> {
        return client.lengthenURL(url)
                .subscribeOnIo()
                .timeout(10, TimeUnit.SECONDS)
                .doOnError {
                    if (it is TimeoutException) {
                        CrashReporter.reportException(it)
                    }
                }
    }

    fun fetchCommentary(vararg items: FeedItem): Observable<List<CommentaryResult.Item>?> {
        // With no items, a single null is emitted and no request is made.
        if (items.isEmpty()) return Observable.just(null)

        // Maps each activity id, including the ids of cross posts, back to its FeedItem so that
        // each returned commentary item can be attached to the right object. A repeated id keeps
        // the later item in the map but appears twice in the request list.
        val itemsMap = ArrayMap<String, FeedItem>()
        val itemActivityIds = ArrayList<String>()

        for (item in items) {
            val feedItemId = item.itemActivityId
            if (feedItemId != null) {
                itemsMap[feedItemId] = item
                itemActivityIds.add(feedItemId)
            }
            val crossPosts = item.crossPosts
            if (crossPosts != null) {
                for (crossPost in crossPosts) {
                    val crossPostActivityId = crossPost.itemActivityId
                    if (crossPostActivityId != null) {
                        itemsMap[crossPostActivityId] = crossPost
                        itemActivityIds.add(crossPostActivityId)
                    }
                }
            }
        }
        // A null or empty result is filtered out, so toList then emits an empty list. A commentary
        // item whose id is not in the map is still returned but is applied to nothing.
        return client.commentary(itemActivityIds, true).subscribeOnIo()
                .filter { it?.items != null && !it.items.isEmpty() }
                .flatMap { result -> Observable.from(result.items) }
                .doOnNext { commentaryItem ->
                    itemsMap[commentaryItem.id]?.setNewCommentary(commentaryItem, true)
                }.toList()
    }


    fun flagComment2(section: Section, item: FeedItem, commentId: String, type: String): Observable<FlipboardBaseResponse> {
        // The item's own report section id takes precedence; the section's remote id is used only
        // when that is null.
        var remoteId = item.sectionIdToReportWhenFlagged
        if (remoteId == null) {
            remoteId = section.remoteId
        }

        return client.flagComment(item.socialId, remoteId, item.sourceURL, type, commentId).subscribeOnIo()
    }

    fun fetchStaticFile2(fileName: String, firstArg: String?, secondArg: String?): Observable<Response<ResponseBody>> {
        var locale: String? = null
        var localeCg: String? = null
        // Only contentGuide.json sends the content guide language preference and locale; for any
        // other file both are null.
        if ("contentGuide.json" == fileName) {
            localeCg = FlipboardManager.instance.preferences.getString("content_guide_language", null)
            locale = AppInfo.getContentGuideLocale()
        }
        // The Retrofit Call is created at once but executed synchronously on the IO thread when
        // subscribed; an IOException is rethrown as a RuntimeException so it reaches onError.
        return Observable.just(client.fetchStaticFile(fileName, firstArg, secondArg, localeCg, locale)).subscribeOnIo().map { call ->
            try {
                return@map call.execute()
            } catch (e: IOException) {
                e.printStackTrace()
                throw RuntimeException(e)
            }

        }.doOnNext { response ->
            if (!response.headers().names().contains("X-Flipboard-Server") && !response.headers().names().contains("x-amz-meta-flipboard")) {
                // Per the message, a response with neither server header is taken to come from a
                // network login page, and the stream fails.
                throw IllegalStateException("Response does not have Flipboard headers, must have been captured by a login screen on the network")
            }
        }
    }

    /**
     * Each validator header is sent only when given, so with neither the request is unconditional.
     * OkHttp does not treat a non-2xx status as an error, so a 304 arrives as a normal response
     * for the caller to inspect.
     */
    fun fetchConditionalFile(filePath: String, etag: String?, ifModifiedSince: String?): Observable<okhttp3.Response> {
        val request = Request.Builder()
        if (etag != null) {
            request.header("If-None-Match", etag)
        }
        if (ifModifiedSince != null) {
            request.header("If-Modified-Since", ifModifiedSince)
        }
        request.url(filePath)

        // Only the client interceptor is added here, so these requests get the app and locale
        // parameters but no userid, udid, tuuid or jobid.
        val builder = FlipboardManager.instance.networkManager.client.newBuilder()
        builder.interceptors().add(clientInterceptor)

        return Observable.just(builder.build().newCall(request.build())).subscribeOnIo().map { e ->
            try {
                e.execute()
            } catch (ex: IOException) {
                ex.printStackTrace()
                throw RuntimeException(ex)
            }
        }
    }

    fun fetchBoardInfo(section: Section): Observable<BoardsResponse> {
        // No scheduler is set, so the call runs wherever the caller subscribes.
        return client.getBoardInfo(section.boardIdOrRemote)
                .doOnNext {
                    val meta = section.meta2
                    // first() throws on an empty results list, which fails the stream; a board
                    // without a root topic stores "no_root_topic-bag_board".
                    val rootTopic = it.results.first().rootTopic?.remoteid ?: "no_root_topic-bag_board"
                    meta.setRootTopic(rootTopic)
                    section.saveChanges()
                }
    }

    /**
     * No scheduler is set here either. Each board's root topic is written to a matching section of
     * the user, or to a new Section when none exists.
     */
    fun fetchAllBoards(): Observable<BoardsResponse> {
        return client.allBoards
                .doOnNext {
                    it.results.forEach {
                        // Boards with an empty remoteid or a null or empty boardId are reported
                        // with their JSON and skipped, and the remaining boards are still
                        // processed.
                        if (it.remoteid.isEmpty() ||
                                it.boardId == null || it.boardId!!.isEmpty()) {
                            val e = IllegalStateException("board remoteid or boardId should not be null or empty")
                            CrashReporter.reportException(e, Json.toJson(it))
                            return@forEach
                        }
                        var section = FlipboardManager.instance.user.findSection(it.remoteid)
                        if (section == null) {
                            section = Section(it.remoteid, "board", it.title, it.service, null, false)
                        }
                        val meta = section!!.meta2
                        val rootTopic = it.rootTopic?.remoteid ?: "no_root_topic-bag_board"
                        meta.setRootTopic(rootTopic)
                        section.saveChanges()
                    }
                }
    }

    fun setItemLiked(contentItem: FeedItem, itemForLikes: FeedItem, section: Section, flipboardSocialId: String, shouldLike: Boolean, navFrom: String): Observable<FlapObjectResult<Any>> {
        val facebookAccount = FlipboardManager.instance.user.getAccountForService("facebook")
        // Facebook is passed as the implicit share service only when every condition holds: the
        // setting is on, the item is from the flipboard service, the user has a Flipboard account
        // and a linked Facebook account, and the section is a public magazine.
        val implicitShareService =
                if (Facebook.implicit_share_facebook && itemForLikes.service == "flipboard" &&
                        !FlipboardManager.instance.user.isFlipboardAccountAbsent &&
                        facebookAccount != null &&
                        section.isPublicMagazine) {
                    "facebook"
                } else {
                    null
                }
        // The like state is set before the request and reverted in doOnError, which covers both
        // network errors and the IOException thrown below for a failed response.
        itemForLikes.isLiked = shouldLike
        return (if (shouldLike) client.likeItem(flipboardSocialId, implicitShareService) else client.unlikeItem(flipboardSocialId, implicitShareService)).subscribeOnIo().doOnNext {
            // A response counts as success only with success true and code 200.
            if (!it.success || it.code != 200) {
                throw IOException(it.errormessage)
            }
            UsageEvents.createItemEvent(UsageEvent.EventCategory.item, if (shouldLike) UsageEvent.EventAction.like else UsageEvent.EventAction.unlike, section, contentItem, itemForLikes.service)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .submit(true)
            // The ad like metric is logged only on a like, never on an unlike, and only when the
            // item has ad metric values.
            val adMetricValues = contentItem.adMetricValues
            if (shouldLike && adMetricValues != null) {
                FLAdManager.logAdMetric(adMetricValues.like, contentItem.flintAd, true, false)
            }
            // The user's like count is adjusted only after the server has confirmed the change.
            FlipboardManager.instance.user.adjustLikeCount(shouldLike)
        }.doOnError { itemForLikes.isLiked = !shouldLike }
    }

    /**
     * Only group items with a non-empty item list are emitted, and each one is re-emitted once for
     * every emission of delayer. With no related stories link, the stream completes empty.
     */
    fun fetchRelatedStories(item: FeedItem, delayer: Observable<*>): Observable<FeedItem> {
        val moreStoriesSectionLink = item.moreStoriesSectionLink
        return if (moreStoriesSectionLink != null) {
            client.getRelatedStories(moreStoriesSectionLink.remoteid)
                    .subscribeOnIo()
                    .flatMap { Observable.from(Json.lineIterator(it.byteStream(), FeedItem::class.java).toList()) }
                    .filter { it.isGroup && it.items.isNotNullOrEmpty() }
                    .flatMap { relatedStoriesItem -> delayer.map { relatedStoriesItem } }
        } else {
            Observable.empty()
        }
    }

    /**
     * The state data is serialised to JSON, URL-encoded into a form body "data=…" and gzip-wrapped
     * on the computation scheduler; the request itself then runs on the IO scheduler with the user
     * id and revision.
     */
    fun putUserState2(newState: UserState): Observable<UserState> {
        return Observable.just(newState).subscribeOnComputation().flatMap { state ->
            val formMediaType = MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8")
            val postBody = RequestBody.create(formMediaType, ("data=" + HttpUtil.urlEncode(Json.toJson(state.state.data))).toByteArray())
            val body = GzipRequestBody(postBody)
            client.putUserState(state.userid, state.getRevision(), body).subscribeOn(Schedulers.io())
        }
    }

    /**
     * Fetches the user's state from the server and applies it through the user's own down sync.
     */
    fun refreshUserState(): Observable<Unit> {
        // fromCallable defers the sync until subscription, and since no scheduler is set, it runs
        // on the subscribing thread.
        return Observable.fromCallable { FlipboardManager.instance.user.syncFromServer(null) }
    }

    fun fetchUserCommunities(): Observable<List<Magazine>> {
        val user = FlipboardManager.instance.user
        // Without a Flipboard account, an empty list is emitted and no request is made.
        if (user.isFlipboardAccountAbsent) {
            return Observable.just(listOf())
        }

        val flapClient = FlipboardManager.instance.flapClient
        // Goes through the manager's flap client, not this instance's client, and maps a null
        // communities field to an empty list.
        return flapClient.client.getUserCommunityGroups(user.uid)
                .subscribeOnIo()
                .map { result ->
                    result.communities ?: listOf()
                }
    }

}
