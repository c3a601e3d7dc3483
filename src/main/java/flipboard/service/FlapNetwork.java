/*
 * Declares the app's server calls as a Retrofit interface, so Retrofit builds the implementation
 * at runtime. Each method maps one HTTP request (path, query keys, form fields, headers, body) to
 * a response type. Most methods return an RxJava 1 Observable, which sends nothing until
 * subscribed and needs a Retrofit instance with an RxJava call adapter and converters for the
 * model types; fetchStaticFile returns a plain Call instead. No parameter here binds the {uid}
 * segment that ends most paths. Several methods share one endpoint and differ only in which query
 * keys or fields they send.
 */
package flipboard.service;

import flipboard.createMagazine.CreateMagazineResponse;
import flipboard.model.BoardsResponse;
import flipboard.model.CommentaryResult;
import flipboard.model.CommunityListResult;
import flipboard.model.EditorialBoards;
import flipboard.model.FlapObjectResult;
import flipboard.model.LengthenURLResponse;
import flipboard.model.MagazineListResult;
import flipboard.model.MentionLink;
import flipboard.model.SearchResultStream;
import flipboard.model.UserInfo;
import flipboard.model.UserListResult;
import flipboard.model.UserState;
import flipboard.model.flapresponse.AcceptInviteResponse;
import flipboard.model.flapresponse.AddFavoritesResponse;
import flipboard.model.flapresponse.BlockedUsersResponse;
import flipboard.model.flapresponse.CheckEmailResponse;
import flipboard.model.flapresponse.CheckUsernameResponse;
import flipboard.model.flapresponse.ContentGuideResponse;
import flipboard.model.flapresponse.ContributorsResponse;
import flipboard.model.flapresponse.CustomizeBoardResponse;
import flipboard.model.flapresponse.FavoritesResponse;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.model.flapresponse.UnreadNotificationsResponse;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;

import rx.Observable;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface FlapNetwork {

	/**
	 * The four values go in a form-encoded body; Retrofit leaves a field out when its value is
	 * null.
	 */
	@POST("v1/flipboard/connectWithSSOWithToken/{uid}")
	@FormUrlEncoded
	Observable<UserInfo> connectWithSsoToken(
			@Field("service") String service,
			@Field("access_token") String accessToken,
			@Field("tokenType") String tokenType,
			@Field("api_server_url") String apiServerUrl
	 );

	/**
	 * Retrofit expands the list into one oid key per element, so ["a","b"] becomes ?oid=a&oid=b,
	 * and an empty list adds no oid key.
	 */
	@GET("v1/social/activity/{uid}")
	Observable<CommentaryResult> getActivity(
			@Query("oid") List<String> oids
	);

	@GET("v1/social/unregisterNotification/{uid}")
	Observable<FlapObjectResult> unregisterNotificationToken(
			@Query("userid") String userId,
			@Query("registrationId") String registrationId
	);

	/**
	 * The bytes are sent as the raw body, and the body's content type comes from the RequestBody.
	 * Width and height are primitives, so they are always in the query; a null scaleOption drops
	 * the reserved key.
	 */
	@POST("v1/social/imageURL/{uid}")
	Observable<FlapObjectResult<String>> uploadImage(
			@Query("width") int width,
			@Query("height") int height,
			@Query("reserved") String scaleOption,
			@Body RequestBody imageBytes
	);

	/**
	 * Because pageKey is marked encoded, Retrofit puts it in the URL as given, so it must already
	 * be percent-encoded. Each paramMap value becomes a string, and a null key or value in the map
	 * makes Retrofit throw IllegalArgumentException. The raw body comes back unparsed for the
	 * caller to read.
	 */
	@POST("v1/users/updateFeed/{uid}")
	Observable<ResponseBody> loadMoreForFeed(
			@Query("sections") String sectionId,
			@Query("limit") int count,
			@Query(value = "pageKey", encoded = true) String pageKey,
			@QueryMap Map<String, Object> paramMap
	);

	/**
	 * Same path as loadMoreForFeed and refreshFeeds, but sent as a GET with only the sections key.
	 */
	@GET("v1/users/updateFeed/{uid}")
	Observable<ResponseBody> getRelatedStories(@Query("sections") String sections);

	/**
	 * The wasAutoRefresh and limit keys are always sent because they are primitives, while a null
	 * coverSectionId leaves out coverSections. The paramMap rules of loadMoreForFeed also apply to
	 * params.
	 */
	@POST("v1/users/updateFeed/{uid}")
	Observable<ResponseBody> refreshFeeds(
			@Query("sections") String sections,
			@Query("wasAutoRefresh") boolean isAutoRefresh,
			@Query("limit") int count,
			@Query("coverSections") String coverSectionId,
			@QueryMap Map<String, Object> params,
			@Body RequestBody body
	);

	@GET("v1/static/editorialBoards.json")
	Observable<EditorialBoards> getEditorialBoards(@Query("locale") String locale);

	/**
	 * Both lists expand into repeated addSection and removeSection keys, for example two adds and
	 * one remove give three keys. The single-section methods below call the same endpoint with a
	 * single key.
	 */
	@GET("v1/flipboard/updateBoard/{uid}")
	Observable<BoardsResponse> updateBoardAddAndRemoveSections(
			@Query("boardId") String boardId,
			@Query("addSection") List<String> sectionIdsToAdd,
			@Query("removeSection") List<String> sectionIdsToRemove,
			@Query("version") int version
	);

	@GET("v1/flipboard/updateBoard/{uid}")
	Observable<BoardsResponse> updateBoardAddSection(
			@Query("boardId") String boardId,
			@Query("addSection") String sectionId,
			@Query("version") int version
	);

	@GET("v1/flipboard/updateBoard/{uid}")
	Observable<BoardsResponse> updateBoardRemoveSection(
			@Query("boardId") String boardId,
			@Query("removeSection") String sectionId,
			@Query("version") int version
	);

	@GET("v1/flipboard/updateBoard/{uid}")
	Observable<BoardsResponse> updateBoardAddExclusion(
			@Query("boardId") String boardId,
			@Query("addExclusion") String sectionId,
			@Query("version") int version
	);

	@GET("v1/flipboard/updateBoard/{uid}")
	Observable<BoardsResponse> updateBoardAddMagazines(
			@Query("boardId") String boardId,
			@Query("addMagazines") List<String> magazineIds,
			@Query("version") int version
	);

	/**
	 * A null title or description drops that key, so only the non-null one is sent.
	 */
	@GET("v1/flipboard/updateBoard/{uid}")
	Observable<BoardsResponse> updateBoardTitleAndDescription(
			@Query("boardId") String boardId,
			@Query("title") String title,
			@Query("description") String description,
			@Query("version") int version
	);

	/**
	 * Calls the same endpoint as getBoardInfo, but with no boardIds key.
	 */
	@GET("v1/flipboard/boards/{uid}")
	Observable<BoardsResponse> getAllBoards();

	@GET("v1/flipboard/boards/{uid}")
	Observable<BoardsResponse> getBoardInfo(@Query("boardIds") String boardIds);

	@POST("v1/flipboard/logout/{uid}")
	Observable<Object> logout();

	/**
	 * Only privateProfile is sent, written as "true" or "false".
	 */
	@FormUrlEncoded
	@POST("v1/flipboard/updateAccountProfile/{uid}")
	Observable<UserInfo> updateUserProfilePrivacy(@Field("privateProfile") boolean isPrivate);

	/**
	 * generateUsername is a primitive, so it is always sent; each null string field is left out of
	 * the body.
	 */
	@FormUrlEncoded
	@POST("v1/flipboard/updateAccountProfile/{uid}")
	Observable<UserInfo> updateUserProfile(
			@Field("realName") String firstLastNameField,
			@Field("image") String imageData,
			@Field("description") String description,
			@Field("username") String userName,
			@Field("generateUsername") boolean shouldGenerateUsername
	);

	@GET("v1/social/registerNotification/{uid}")
	Observable<FlapObjectResult> registerNotificationToken(@Query("registrationId") String token);

	@GET("v1/flipboard/customizeBoard/{uid}")
	Observable<CustomizeBoardResponse> customizeBoard(@Query("topicId") String topicId);

	@GET("v1/flipboard/checkUsername/{uid}")
	Observable<CheckUsernameResponse> checkUsernameAvailability(@Query("username") String userName);

	/**
	 * The Content-Encoding header declares the body deflate-compressed, but nothing here
	 * compresses it, so the RequestBody passed in must already hold deflated form data. Retrofit
	 * merges the fixed type=user key from the path with userid and revision, and a null revision
	 * leaves that key out.
	 */
	@Headers({"Content-Encoding: deflate", "Content-Type: application/x-www-form-urlencoded;charset=UTF-8"})
	@POST("v1/social/putState/{uid}?type=user")
	Observable<UserState> putUserState(
			@Query("userid") long userId,
			@Query("revision") Integer revision,
			@Body RequestBody body
	);

	/**
	 * Revision is a boxed Integer, so passing null sends no revision key.
	 */
	@GET("v1/social/getState/{uid}?type=user")
	Observable<UserState> getUserState(@Query("revision") Integer revision);

	/**
	 * The JSON text goes in a query value, and Retrofit URL-encodes its characters.
	 */
	@POST("v1/social/unlike/{uid}")
	Observable<FlapObjectResult> unlikeItem(
			@Query("oid") String oid,
			@Query("implicitShare") String implicitShareJson);

	@POST("v1/social/like/{uid}")
	Observable<FlapObjectResult> likeItem(
			@Query("oid") String oid,
			@Query("implicitShare") String implicitShareJson);

	@GET("v1/curator/magazineContributors/{uid}")
	Observable<ContributorsResponse> magazineContributors(@Query("sectionid") String sectionId);

	/**
	 * The path fixes filter=experts; otherwise this matches getCommunityGroupMembers. A null
	 * pageKey sends no pageKey key.
	 */
	@GET("v1/community/members/{uid}?filter=experts")
	Observable<ContributorsResponse> getCommunityGroupExperts(
			@Query("target") String target,
			@Query("limit") int limit,
			@Query("pageKey") String pageKey
	);

	@GET("v1/community/members/{uid}")
	Observable<ContributorsResponse> getCommunityGroupMembers(
			@Query("target") String target,
			@Query("limit") int limit,
			@Query("pageKey") String pageKey
	);

	@GET("v1/community/join/{uid}")
	Observable<CommunityListResult> joinCommunityGroup(@Query("target") String target);

	@GET("v1/community/unjoin/{uid}")
	Observable<CommunityListResult> leaveCommunityGroup(@Query("target") String target);

	@GET("v1/community/member/{uid}")
	Observable<CommunityListResult> getUserCommunityGroups(@Query("ownerid") String ownerId);

	/**
	 * The uid argument fills the serviceUserid query key, not the {uid} path segment;
	 * service=flipboard comes fixed from the path.
	 */
	@GET("v1/social/followers/{uid}?service=flipboard")
	Observable<UserListResult> getFollowers(
			@Query("serviceUserid") String uid,
			@Query("pageKey") String pageKey
	);

	/**
	 * The version goes in the query string while the favorite's fields go in the form body.
	 */
	@FormUrlEncoded
	@POST("v1/userstate/addCarouselFavorites/{uid}")
	Observable<AddFavoritesResponse> addFavorite(
			@Query("version") int version,
			@Field("sectionId") String id,
			@Field("title") String title,
			@Field("imageURL") String imageUrl
	);

	/**
	 * Each element of sections becomes its own sections form field.
	 */
	@FormUrlEncoded
	@POST("v1/userstate/addCarouselFavorites/{uid}")
	Observable<AddFavoritesResponse> addFavorites(
			@Query("version") int version,
			@Field("sections") List<String> sections
	);

	@FormUrlEncoded
	@POST("v1/userstate/moveCarouselFavorite/{uid}")
	Observable<FlapObjectResult> moveFavorite(
			@Query("version") int version,
			@Field("fromIndex") int fromIndex,
			@Field("toIndex") int toIndex
	);

	/**
	 * Both arguments are primitives, so version and localTime are always sent.
	 */
	@GET("v1/userstate/getCarouselFavorites/{uid}")
	Observable<FavoritesResponse> getFavorites(
			@Query("version") int version,
			@Query("localTime") long localTime
	);

	/**
	 * Returning a Call lets the caller run it with execute or enqueue. The hash fills the
	 * {fileName} segment. Under HTTP, the If-None-Match and If-Modified-Since headers make the
	 * request conditional, so an unchanged file may come back as 304 with no body. A null header
	 * value omits that header, which gives an unconditional fetch.
	 */
	@GET("v1/static/{fileName}")
	Call<ResponseBody> fetchStaticFile(
			@Path("fileName") String hash,
			@Header("If-None-Match") String etag,
			@Header("If-Modified-Since") String timeStamp,
			@Query("lang") String language,
			@Query("locale") String locale
	);

	/**
	 * Sends only q and returns the raw body, unlike the parsed search methods below.
	 */
	@GET("v1/social/sectionSearch/{uid}")
	Observable<ResponseBody> sectionFullSearch(@Query(value = "q") String url);

	/**
	 * categories and nostream are fixed in the path; see_more is added after them, and a null type
	 * omits it.
	 */
	@GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
	Observable<SearchResultStream> sectionSearchSeeMore(
			@Query(value = "q") String url,
			@Query(value = "see_more") String type
	);

	@GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
	Observable<SearchResultStream> sectionSearch(@Query(value = "q") String url);

	/**
	 * Sends the same keys as sectionSearchSeeMore but without nostream=true, and returns the raw
	 * body for the caller to parse.
	 */
	@GET("v1/social/sectionSearch/{uid}?categories=medium2")
	Observable<ResponseBody> sectionSearchByType(
			@Query(value = "q") String url,
			@Query(value = "see_more") String type
	);


	@FormUrlEncoded
	@POST("v1/social/unreadCount/{uid}")
	Observable<UnreadNotificationsResponse> getUnreadCount(@Field("service") String service);

	/**
	 * The field name event_data.rootTopic is sent with its dot as written.
	 */
	@FormUrlEncoded
	@POST("v1/social/shortenSection/{uid}")
	Observable<ShortenSectionResponse> shortenSection(
			@Field("sectionid") String sectionId,
			@Field("title") String title,
			@Field("imageURL") String imageUrl,
			@Field("createAction") String type,
			@Field("event_data.rootTopic") String rootTopic
	);

	@FormUrlEncoded
	@POST("v1/social/shortenURL/{uid}")
	Observable<ShortenURLResponse> shortenURL(@Field("url") String longURL);

	/**
	 * Each id becomes a repeated serviceUserid key; unblock, follow and unfollow send their user
	 * lists the same way.
	 */
	@GET("v1/social/block/{uid}")
	Observable<FlapObjectResult> block(
			@Query("serviceUserid") List<String> userId,
			@Query("service") String service
	);


	@GET("v1/social/unblock/{uid}")
	Observable<FlapObjectResult> unblock(
			@Query("serviceUserid") List<String> userId,
			@Query("service") String service
	);

	@GET("v1/social/blocks/{uid}")
	Observable<BlockedUsersResponse> blocks(@Query("service") String service);

	/**
	 * The target and link lists become repeated form fields. Retrofit's string converter turns
	 * each MentionLink into text, and by default that converter uses toString.
	 */
	@FormUrlEncoded
	@POST("v1/social/compose/{uid}")
	Observable<FlapObjectResult<String>> compose(
			@Field("message") String message,
			@Field("service") String service,
			@Field("url") String url,
			@Field("sectionid") String sectionId,
			@Field("target") List<String> target,
			@Field("link") List<MentionLink> mentionLink
	);

	@GET("v1/social/follow/{uid}")
	Observable<FlapObjectResult> follow(
			@Query("serviceUserid") List<String> userId,
			@Query("service") String service,
			@Query("username") String screenName
	);

	@GET("v1/social/unfollow/{uid}")
	Observable<FlapObjectResult> unfollow(
			@Query("serviceUserid") List<String> userId,
			@Query("service") String service,
			@Query("username") String screenName
	);

	/**
	 * The path fixes type=reportUser, while the other flag methods on this endpoint pass type as
	 * an argument.
	 */
	@GET("v1/social/flagItem/{uid}?type=reportUser")
	Observable<FlipboardBaseResponse> flagUser(
			@Query("fuid") String authorUserId,
			@Query("section") String sectionId
	);

	/**
	 * Null arguments are left out, so one endpoint serves items, magazines and comments, depending
	 * on which keys each method sends.
	 */
	@GET("v1/social/flagItem/{uid}")
	Observable<FlipboardBaseResponse> flagItem(
			@Query("oid") String itemId,
			@Query("section") String sectionId,
			@Query("url") String itemUrl,
			@Query("type") String type
	);

	@GET("v1/social/flagItem/{uid}")
	Observable<FlipboardBaseResponse> flagMagazine(
			@Query("section") String sectionId,
			@Query("type") String type
	);

	@GET("v1/social/flagItem/{uid}")
	Observable<FlipboardBaseResponse> flagComment(
			@Query("oid") String itemId,
			@Query("section") String sectionId,
			@Query("url") String itemUrl,
			@Query("type") String type,
			@Query("commentid") String commentId
	);

	/**
	 * global is a primitive, so it is always sent as true or false.
	 */
	@GET("v1/social/commentary/{uid}")
	Observable<CommentaryResult> commentary(
			@Query("oid") List<String> oid,
			@Query("global") boolean isGlobal
	);

	@FormUrlEncoded
	@POST("v1/social/lengthenURL/{uid}")
	Observable<LengthenURLResponse> lengthenURL(@Field("url") String shortUrl);

	@GET("v1/social/comments/{uid}")
	Observable<CommentaryResult> getComments(@Query("oid") String itemId);

	@GET("v1/social/vote/{uid}")
	Observable<FlapObjectResult> voteComment(
			@Query("oid") String commentId,
			@Query("vote") String vote
	);

	/**
	 * A null parentId leaves out the parent field; links expand to repeated link fields, as in
	 * compose.
	 */
	@FormUrlEncoded
	@POST("v1/social/reply/{uid}")
	Observable<FlapObjectResult<Map<String, Object>>> comment(
			@Field("oid") String itemId,
			@Field("text") String text,
			@Field("link") List<MentionLink> links,
			@Field("parent") String parentId
	);

	@FormUrlEncoded
	@POST("v1/social/replyRemove/{uid}")
	Observable<FlapObjectResult<Map<String, Object>>> removeComment(
			@Field("oid") String itemId,
			@Field("target") String id
	);

	@GET("v1/curator/contributorMagazines/{uid}")
	Observable<MagazineListResult> getContributorMagazines(@Query("contributorid") String userId);

	@GET("v1/curator/magazines/{uid}")
	Observable<MagazineListResult> getUserMagazines(@Query("ownerid") String userId);

	@GET("v1/flipboard/deleteBoards/{uid}")
	Observable<FlipboardBaseResponse> deleteBoard(@Query("boardId") String boardId);

	@FormUrlEncoded
	@POST("v1/curator/moveMagazineAfterMagazine/{uid}")
	Observable<FlapObjectResult> moveMagazine(
			@Field("moveId") String moveId,
			@Field("anchorId") String anchorId
	);

	/**
	 * The four key entries are fixed in the path, and each value argument is appended after them
	 * in parameter order. Only position pairs the nth value with the nth key, so reordering either
	 * list moves values to the wrong fields. A null value is left out and shifts every later
	 * value, so each argument must be non-null.
	 */
	@GET("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
	Observable<FlipboardBaseResponse> updateMagazine(
			@Query("target") String target,
			@Query("value") String magazineVisibility,
			@Query("value") String title,
			@Query("value") String description,
			@Query("value") boolean magazineContributorsCanInviteOthers
	);

	/**
	 * type=Avatar is fixed in the path; the image bytes are the raw body, as in uploadImage.
	 */
	@POST("v1/flipboard/uploadImage/{uid}?type=Avatar")
	Observable<FlapObjectResult<String>> uploadAvatarImage(@Body RequestBody imageBytes);

	@FormUrlEncoded
	@POST("v1/flipboard/updateEmail/{uid}")
	Observable<FlapObjectResult<String>> updateEmail(@Field("email") String newEmail);

	@GET("v1/flipboard/checkEmail/{uid}")
	Observable<CheckEmailResponse> checkEmail(@Query("email") String email);

	@GET("v1/flipboard/deactivate/{uid}")
	Observable<FlipboardBaseResponse> deactivate(@Query("password") String password);

	@FormUrlEncoded
	@POST("v1/flipboard/changePassword/{uid}")
	Observable<FlipboardBaseResponse> changePassword(
			@Field("password") String currentPassword,
			@Field("newPassword") String newPassword
	);

	/**
	 * slToken is sent as the SL-Token header, and a null token sends no header.
	 */
	@FormUrlEncoded
	@POST("v1/flipboard/connect/{uid}")
	Observable<UserInfo> connect(
			@Field("email") String email,
			@Field("realName") String displayName,
			@Field("password") String password,
			@Field("image") String imageDataString,
			@Field("from") String initialScreen,
			@Header("SL-Token") String slToken
	);

	@FormUrlEncoded
	@POST("v1/flipboard/loginWithToken/{uid}")
	Observable<UserInfo> loginServiceWithToken(
			@Field("service") String service,
			@Field("access_token") String accessToken,
			@Field("tokenType") String tokenType
	);

	/**
	 * states=user and refreshFlipboard=true are fixed; revisions is a primitive and is always
	 * added.
	 */
	@GET("v1/flipboard/userInfo/{uid}?states=user&refreshFlipboard=true")
	Observable<UserInfo> userInfo(@Query("revisions") int revisions);

	@GET("v1/flipboard/authorizeToken/{uid}")
	Observable<FlapObjectResult> authorizeToken(@Query("token") String token);

	/**
	 * Unlike createBoard below, this one posts its values as form fields rather than query keys.
	 */
	@FormUrlEncoded
	@POST("v1/flipboard/createBoard/{uid}")
	Observable<BoardsResponse> createBagBoard(
			@Field("title") String boardTitle,
			@Field("description") String boardDescription,
			@Field("addSection") List<String> sectionIds
	);

	@FormUrlEncoded
	@POST("v1/curator/createMagazine/{uid}")
	Observable<CreateMagazineResponse> createMagazine(
			@Field("title") String boardTitle,
			@Field("description") String boardDescription,
			@Field("magazineVisibility") String magazinePrivacy
	);

	/**
	 * Calls the same createBoard endpoint with a GET and query keys; the section ids become
	 * repeated addSection keys.
	 */
	@GET("v1/flipboard/createBoard/{uid}")
	Observable<BoardsResponse> createBoard(
			@Query("title") String title,
			@Query("rootTopic") String rootTopic,
			@Query("addSection") List<String> sectionIds
	);

	@GET("v1/curator/acceptContributorInvite/{uid}")
	Observable<AcceptInviteResponse> acceptInviteToContribute(
			@Query("target") String groupId,
			@Query("inviteToken") String contributionToken
	);

	@GET("v1/flipboard/recommendBoards/{uid}")
	Observable<RecommendedBoards> getRecommendedBoards();

	/**
	 * Retrofit accepts an Iterable for a field and sends one addSections field per element.
	 */
	@FormUrlEncoded
	@POST("v1/userstate/optoutCarouselFavorite/{uid}")
	Observable<FavoritesResponse> optOutCarouselFavorite(@Field("addSections")
	                                                     final Iterable<String> sections
	);

	/**
	 * The version goes in the query and the sections in the form body, as in addFavorites.
	 */
	@FormUrlEncoded
	@POST("v1/userstate/removeCarouselFavorites/{uid}")
	Observable<FlapObjectResult> removeFavorites(
			@Query("version") final int version,
			@Field("sections") final Iterable<String> sections
	);

	/**
	 * Sends the same four fields as connectWithSsoToken, but to the login endpoint.
	 */
	@FormUrlEncoded
	@POST("v1/flipboard/loginWithSSOWithToken/{uid}")
	Observable<UserInfo> loginWithSsoToken(
			@Field("service") String service,
			@Field("access_token") String accessToken,
			@Field("tokenType") String tokenType,
			@Field("api_server_url") String apiServerUrl
	);

	/**
	 * ts and undo are primitives, so they are always sent; null type, entity or context values are
	 * left out.
	 */
	@GET("v1/flipboard/negativePreferences/{uid}")
	Observable<FlapObjectResult> negativePreferences(
			@Query("type") String type,
			@Query("entity") String id,
			@Query("context") String sectionId,
			@Query("ts") long timeStamp,
			@Query("undo") boolean undo
	);

	@GET("v1/flipboard/sectionContentGuide/{uid}")
	Observable<ContentGuideResponse> getContentGuide(@Query("section") String sectionId);
}
