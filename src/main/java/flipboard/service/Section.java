package flipboard.service;

import flipboard.io.SectionDataCache;
import flipboard.json.Json;
import flipboard.json.JsonBean;
import flipboard.model.AdHints;
import flipboard.model.AdMetricValues;
import flipboard.model.Author;
import flipboard.model.Commentary;
import flipboard.model.ContentDrawerListItemSection;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.FirstRunSection;
import flipboard.model.Image;
import flipboard.model.Magazine;
import flipboard.model.Metric;
import flipboard.model.Note;
import flipboard.model.SearchResultItem;
import flipboard.model.SidebarGroup;
import flipboard.model.TocSection;
import flipboard.model.TopicInfo;
import flipboard.model.UserService;
import flipboard.model.ValidSectionLink;
import flipboard.model.flapresponse.ContentGuideItem;
import flipboard.model.flapresponse.ContributorsResponse;
import flipboard.toolbox.Observable;
import flipboard.toolbox.events.EventRelay;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import rx.Scheduler;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

/**
 * A feed section: its table-of-contents entry ({@link TocSection}, what is kept in the user's
 * sections table), its meta data from the server, its items and sidebar, and the buses that tell
 * the screens about refreshes and changes. Items, sidebar and meta are kept on disk through
 * {@link SectionDataCache}; the row in the sections table is written by {@link User#saveSection}.
 * Refresh and load-more go through {@link FeedUpdater}, which fills the section from the item
 * stream.
 */
public class Section extends Observable<Section, Section.Message, Object> {

    private static final Log log = Log.getLog("section");

    /** Remote id of the user's notifications feed. */
    public static final String NOTIFICATIONS_PATH = "auth/flipboard/notifications";
    public static final String TYPE_BOARD = "board";

    private static final String COVER_STORIES_SUFFIX = "/coverstories";
    private static final String SYNTHETIC_PREFIX = "synthetic/";

    /** Changes that concern sections in general, posted for whoever shows them. */
    public static final EventRelay<SectionChange> sectionEventsBus = new EventRelay<>();

    /** Messages sent to the observers added with addObserver. */
    public enum Message {
        END_UPDATE, ACCEPT_INVITE, EXCEPTION, RELOGIN, IN_PROGRESS;

        /**
         * Only END_UPDATE ends an update. EXCEPTION and RELOGIN do not count as ends here.
         */
        public boolean isEndMessage() {
            return this == END_UPDATE;
        }
    }

    // ---- state ------------------------------------------------------------------------------

    private final TocSection tocSection;
    private String remoteId;
    /** The remote id with its query part, when the section was opened from such a link. */
    private String localIdValue;
    private Meta meta = new Meta();
    /** Row id in the sections table; -1 until inserted, 0 once removed. */
    private int sectionNumber = -1;
    private int position;

    /**
     * Volatile and replaced whole, never changed in place, so readers on other threads see either
     * the old list or the new one.
     */
    private volatile List<FeedItem> items = Collections.emptyList();
    private volatile boolean itemsLoaded;
    private final List<SidebarGroup> sidebarGroups = new ArrayList<>();
    private boolean sidebarLoaded;
    private List<ContentGuideEntry> publisherSections = Collections.emptyList();
    private List<Commentary> contributors;
    private FeedItem tocItem;
    private FeedItem footerItem;
    /** The item a synthetic section was made from. */
    private FeedItem feedItem;
    private boolean synthetic;

    private volatile long lastUpdateTime;
    private volatile boolean updating;
    private volatile boolean endOfFeedReached;
    private volatile boolean refreshRequired;
    private boolean emptyState;
    private boolean inToc;
    private boolean refreshed;
    private boolean requiresRelogin;
    private boolean personalizing;
    private boolean topicLess;
    /** False for a section the user only looks at, such as the shared-with-you magazine. */
    private boolean interactive = true;
    private PendingAction pendingAction;

    private int adId;
    private String adType;
    private String referringSectionId;
    private AdMetricValues adMetrics;

    /** Refresh progress of this section: fetch triggered, started, items, ended or failed. */
    public final EventRelay<SectionEvent> changeSubject = new EventRelay<>();
    /**
     * Serialized, so onNext may be called from any thread without overlapping deliveries.
     */
    private final Subject<SectionChange, SectionChange> sectionChanges = PublishSubject.<SectionChange>create().toSerialized();
    /** Saves of one section run one at a time. */
    private final Object saveLock = new Object();

    // ---- construction -----------------------------------------------------------------------

    public Section(TocSection tocSection) {
        this.tocSection = tocSection;
        this.remoteId = tocSection.getRemoteid();
        // Keeps the meta's root topic in step with the table-of-contents entry from the start.
        if (tocSection.getRootTopic() != null) {
            meta.rootTopic = tocSection.getRootTopic().remoteid;
        }
    }

    public Section(String remoteId, String feedType, String title, String service, String imageUrl, boolean isPrivate) {
        this(tocSection(remoteId, feedType, title, service, imageUrl, isPrivate));
    }

    public Section(FirstRunSection section, String title) {
        // First-run sections are always flipboard sections and never private.
        this(section.remoteid, section.feedType, title, "flipboard", section.imageURL, false);
    }

    public Section(ContentDrawerListItemSection item) {
        // Only config sections carry a feed type; others get none.
        this(String.valueOf(item.remoteid), item instanceof flipboard.model.ConfigSection ? ((flipboard.model.ConfigSection) item).feedType : null,
                item.getTitle() != null ? item.getTitle() : item.sectionTitle, item.service, item.imageURL, item._private);
        tocSection.setDescription(item.getDescription());
    }

    public Section(TopicInfo topic) {
        this(topic.remoteid, topic.feedType, topic.title, topic.service, null, false);
    }

    public Section(SearchResultItem result) {
        this(String.valueOf(result.remoteid), result.feedType, result.title, result.service, result.imageURL, false);
        tocSection.setDescription(result.description);
        tocSection.setUserid(result.userid);
    }

    public Section(FeedSectionLink link) {
        // The link's image object is preferred over its plain image URL.
        this(link.remoteid, link.feedType, link.title, link.service, link.image != null ? link.image.getImage() : link.imageURL, link._private);
        tocSection.setDescription(link.description);
        tocSection.setUserid(link.userID);
        tocSection.setFollowingAuthor(link.isFollowingAuthor);
        // The link is kept as the profile link only for profile and author links.
        if (FeedSectionLink.TYPE_PROFILE.equals(link.type) || FeedSectionLink.TYPE_AUTHOR.equals(link.type)) {
            meta.profileSectionLink = link;
        }
    }

    /** The profile feed of the user at a service. */
    public Section(UserService userService) {
        this(profileRemoteId(userService), "profile", userService.getName(), userService.getService(), userService.getProfileImageUrl(), false);
        tocSection.setUserid(userService.getUserid());
        tocSection.setDescription(userService.getDescription());
    }

    private static String profileRemoteId(UserService userService) {
        // Fallbacks in order: the service's remote id, then its profile section's remote id, then
        // "auth/" plus the service name, e.g. "auth/flipboard".
        if (userService.getRemoteid() != null) {
            return userService.getRemoteid();
        }
        if (userService.getProfileSection() != null && userService.getProfileSection().remoteid != null) {
            return userService.getProfileSection().remoteid;
        }
        return "auth/" + userService.getService();
    }

    /** A section made on the client to show one item; it is never updated from the server. */
    public Section(FeedItem item) {
        this(item, item.getPrimaryItem());
    }

    /** A section made on the client to show an item, titled after its primary item. */
    public Section(FeedItem item, FeedItem primaryItem) {
        // The remote id is "synthetic/" plus the item id, e.g. "synthetic/123". The title falls
        // back to the author's display name when the primary item has none.
        this(SYNTHETIC_PREFIX + item.getId(), item.getFeedType(),
                primaryItem.getTitle() != null ? primaryItem.getTitle() : primaryItem.getAuthorDisplayName(),
                primaryItem.getService(), primaryItem.getImageURL(), false);
        feedItem = item;
        synthetic = true;
        items = Collections.singletonList(item);
        // Marked loaded, so ensureItemsLoaded never replaces the single item with a disk read.
        itemsLoaded = true;
    }

    private static TocSection tocSection(String remoteId, String feedType, String title, String service, String imageUrl, boolean isPrivate) {
        TocSection toc = new TocSection(remoteId);
        toc.setFeedType(feedType);
        toc.setTitle(title);
        toc.setService(service);
        if (imageUrl != null) {
            toc.setImageUrl(imageUrl);
        }
        toc.set_private(isPrivate);
        return toc;
    }

    public static Section fromSectionLink(ValidSectionLink link) {
        Section section = new Section(link.getRemoteId(), link.getFeedType(), link.getTitle(), link.getService(),
                link.getImage() != null ? link.getImage().getLargestAvailableUrl() : null, link.isPrivate());
        section.tocSection.setDescription(link.getDescription());
        return section;
    }

    /**
     * Reads the section at the cursor of a query on the sections table. The table-of-contents
     * entry is in "descriptor"; rows written before it existed have it spread over the older
     * columns. Returns null for a row with no remote id.
     */
    public static Section fromDataHolder(DatabaseHandler holder) {
        // Rows with a descriptor blob take the table-of-contents entry from it. Older rows are
        // rebuilt from the separate columns, falling back from "remoteId" to "sectionId".
        TocSection toc = null;
        byte[] descriptor = holder.getBlob("descriptor");
        if (descriptor != null) {
            toc = Json.fromBytes(descriptor, TocSection.class);
        }
        if (toc == null) {
            String remoteId = holder.getString("remoteId");
            if (remoteId == null) {
                remoteId = holder.getString("sectionId");
            }
            if (remoteId == null) {
                return null;
            }
            toc = tocSection(remoteId, null, holder.getString("title"), holder.getString("service"),
                    holder.getString("image"), holder.getBoolean("private"));
        }
        // Also rejects a descriptor whose remote id is empty, which would give a section with
        // nothing to fetch.
        if (toc.getRemoteid() == null || toc.getRemoteid().isEmpty()) {
            return null;
        }
        Section section = new Section(toc);
        section.sectionNumber = holder.getInt("id");
        section.position = holder.getInt("pos");
        // The meta in the section data cache is preferred; the metaData column is read only when
        // the cache has none.
        Meta meta = SectionDataCache.INSTANCE.readMeta(section);
        if (meta == null) {
            byte[] metaData = holder.getBlob("metaData");
            if (metaData != null) {
                meta = Json.fromBytes(metaData, Meta.class);
            }
        }
        if (meta != null) {
            section.meta = meta;
            // Meta saved without a root topic takes it from the table-of-contents entry, so
            // isTopicBoard and getRootTopic agree.
            if (meta.rootTopic == null && toc.getRootTopic() != null) {
                meta.rootTopic = toc.getRootTopic().remoteid;
            }
        }
        return section;
    }

    // ---- remote ids -------------------------------------------------------------------------

    /** Compares remote ids, with or without the "auth/" prefix. */
    public static boolean sameRemoteId(String a, String b) {
        // Null never matches, not even null against null.
        if (a == null || b == null) {
            return false;
        }
        return stripAuth(a).equals(stripAuth(b));
    }

    private static String stripAuth(String remoteId) {
        // 5 is the length of "auth/", so "auth/magazine/1" and "magazine/1" compare equal.
        return remoteId.startsWith("auth/") ? remoteId.substring(5) : remoteId;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    /** The remote id to ask the server for: with the query part it was opened with, if any. */
    public String getLocalRemoteId() {
        return localIdValue != null ? localIdValue : remoteId;
    }

    public void setLocalIdValue(String localId) {
        this.localIdValue = localId;
    }

    /** Used by the read markers; the remote id. */
    public String getSectionId() {
        return remoteId;
    }

    public boolean matchesRemoteId(String otherRemoteId) {
        return sameRemoteId(remoteId, otherRemoteId);
    }

    public boolean isSameRemoteId(Section other) {
        return other != null && sameRemoteId(remoteId, other.remoteId);
    }

    public boolean matchesLink(FeedSectionLink link) {
        return link != null && sameRemoteId(remoteId, link.remoteid);
    }

    public boolean matchesUserId(String userId) {
        return userId != null && userId.equals(getUserId());
    }

    // ---- what the section is ----------------------------------------------------------------

    public TocSection getTocSection() {
        return tocSection;
    }

    /** Alias of {@link #getTocSection()} used by User. */
    public TocSection getTocSectionRef() {
        return tocSection;
    }

    public Meta getMeta() {
        return meta;
    }

    /** Alias of {@link #getMeta()}. */
    public Meta getMeta2() {
        return meta;
    }

    public String getTitle() {
        return tocSection.getTitle();
    }

    public String getDisplayTitle() {
        String title = tocSection.getTitle();
        return title != null ? title : tocSection.getSectionTitle();
    }

    public String getFeedType() {
        return tocSection.getFeedType();
    }

    public boolean isFeedType(String feedType) {
        return feedType.equals(tocSection.getFeedType());
    }

    public String getImageUrl() {
        return tocSection.getImageUrl();
    }

    public Image getImage() {
        return tocSection.getImage();
    }

    /** The brick image the server gives for a topic. */
    public Image getTopicImage() {
        return meta.topicImage;
    }

    public String getServiceName() {
        String service = tocSection.getService();
        // A section without a service is taken as a flipboard section.
        return service != null ? service : "flipboard";
    }

    /** The service whose content the section shows. */
    public String getContentService() {
        return meta.contentService != null ? meta.contentService : getServiceName();
    }

    /** Alias of {@link #getContentService()}. */
    public String getContentService2() {
        return getContentService();
    }

    public String getPartnerId() {
        return meta.partnerId;
    }

    /** Alias of {@link #getPartnerId()}. */
    public String getPartnerId2() {
        return meta.partnerId;
    }

    public String getUserId() {
        return tocSection.getUserid();
    }

    public String getAuthorDisplayName() {
        return meta.authorDisplayName;
    }

    public String getAuthorName() {
        if (meta.authorDisplayName != null) {
            return meta.authorDisplayName;
        }
        return isProfile() ? getDisplayTitle() : meta.authorUsername;
    }

    public String getBoardId() {
        return tocSection.getBoardId();
    }

    public String getBoardIdOrRemote() {
        String boardId = tocSection.getBoardId();
        return boardId != null ? boardId : remoteId;
    }

    public String getProminenceOverrideType() {
        return tocSection.getProminenceOverrideType();
    }

    /** Key of the section among the carousel favorites. */
    public String getFavoriteKey() {
        return remoteId;
    }

    public FeedItem getFeedItem() {
        return feedItem;
    }

    private boolean isKind(String kind) {
        // Either the feed type names the kind, or the remote id starts with it after any "auth/".
        // For example, "auth/magazine/42" with no feed type is a magazine.
        return kind.equals(tocSection.getFeedType()) || stripAuth(remoteId).startsWith(kind + "/");
    }

    public boolean isMagazine() {
        return isKind("magazine");
    }

    public boolean isTopic() {
        return isKind("topic");
    }

    public boolean isBoard() {
        return isKind(TYPE_BOARD);
    }

    public boolean isCommunity() {
        return isKind("community");
    }

    /** A community group; the same as {@link #isCommunity()}. */
    public boolean isCommunityGroup() {
        return isCommunity();
    }

    public boolean isGroup() {
        return isCommunity();
    }

    public boolean isProfile() {
        // Matches the user path in both plain and URL-encoded form ("user/" and "user%2F").
        return "profile".equals(tocSection.getFeedType()) || remoteId.contains("/user%2F") || remoteId.contains("/user/");
    }

    public boolean isFlipboardProfile() {
        return isProfile() && "flipboard".equals(getServiceName());
    }

    public boolean isCoverStories() {
        return remoteId.endsWith(COVER_STORIES_SUFFIX);
    }

    public boolean isBundle() {
        return isFeedType("bundle");
    }

    public boolean isPrivate() {
        return tocSection.get_private();
    }

    public boolean isPublicMagazine() {
        return isMagazine() && !isPrivate() && !"private".equals(meta.magazineVisibility);
    }

    public boolean isTopicBoard() {
        return isBoard() && tocSection.getRootTopic() != null;
    }

    public boolean isBoardWithoutRootTopic() {
        return isBoard() && tocSection.getRootTopic() == null;
    }

    /** Sponsored when the server names a sponsor for it. */
    public boolean isSponsored() {
        return meta.sponsoredAuthor != null;
    }

    /** A publisher's own feed, shown under its masthead, so its items need no source line. */
    public boolean isHeaderOnly() {
        return meta.mastheadLogoLight != null || meta.mastheadLogoDark != null;
    }

    /** Whether the user follows this section: a profile's author, or any other section in the table of contents. */
    public boolean isFollowingAuthor() {
        // Profiles ask the table-of-contents entry whether their author is followed; other
        // sections count as followed when they are in the table of contents.
        return isProfile() ? tocSection.isFollowingAuthor() : inToc;
    }

    public boolean isBlockingAuthor() {
        return tocSection.isBlockingAuthor();
    }

    public void setBlockingAuthor(boolean blocking) {
        tocSection.setBlockingAuthor(blocking);
    }

    public boolean isLibrarySection() {
        return tocSection.isLibrarySection();
    }

    public void setLibrarySection(boolean librarySection) {
        tocSection.setLibrarySection(librarySection);
    }

    /** Made on the client from items; never refreshed from the server. */
    public boolean isSynthetic() {
        return synthetic;
    }

    /** A placeholder is a section with no remote id to fetch. */
    public boolean isPlaceholder() {
        // Also true for an empty remote id, not only a missing one.
        return synthetic || remoteId == null || remoteId.isEmpty();
    }

    public boolean isOwnedBy(User user) {
        // A user without a uid owns nothing. Besides the section's own user id, a magazine counts
        // as owned when the user's copy of it names the user as author.
        if (user == null || user.uid == null) {
            return false;
        }
        if (user.uid.equals(getUserId())) {
            return true;
        }
        if (isMagazine() && meta.magazineTarget != null) {
            Magazine magazine = user.findMagazine(meta.magazineTarget);
            return magazine != null && magazine.author != null && user.uid.equals(magazine.author.userid);
        }
        return false;
    }

    public boolean isMutedItem(FeedItem item) {
        User user = FlipboardManager.getInstance().getUser();
        // Nothing counts as muted before the user's state is loaded.
        return user.userState != null && user.isItemAuthorMuted(item);
    }

    /** One of the user's carousel favorites. */
    public boolean isFavorites() {
        return flipboard.io.FavoritesRepository.containsSection(this);
    }

    /** Sections whose table-of-contents tile shows the image of an item. */
    public boolean needsTocItem() {
        return !isCoverStories() && !synthetic;
    }

    /** Profiles show their cover on the first page. */
    public boolean getShouldShowProfileCover() {
        return isProfile();
    }

    public boolean hideSectionSwitcher() {
        return synthetic || isCoverStories();
    }

    // ---- flags ------------------------------------------------------------------------------

    public boolean isInToc() {
        return inToc;
    }

    public void setInToc(boolean inToc) {
        this.inToc = inToc;
    }

    /** Alias of {@link #setInToc(boolean)} used by User. */
    public void setUpdating(boolean inToc) {
        setInToc(inToc);
    }

    /** True while a refresh or load-more of this section runs. */
    public boolean isUpdating() {
        return updating;
    }

    /** Alias of {@link #isUpdating()}. */
    public boolean isInProgress() {
        return updating;
    }

    public void setUpdatingState(boolean updating) {
        // Observers get IN_PROGRESS with the new value, both when an update starts and when it
        // stops.
        this.updating = updating;
        notifyObservers(Message.IN_PROGRESS, updating);
    }

    /** Called when an update of the section ends, before its end is signalled. */
    public void finishUpdate() {
        refreshTocItem();
    }

    public boolean isEndOfFeedReached() {
        return endOfFeedReached;
    }

    public void setEndOfFeedReached(boolean endOfFeedReached) {
        this.endOfFeedReached = endOfFeedReached;
    }

    public boolean canLoadMore() {
        return !endOfFeedReached;
    }

    /** The key of the next page: the one the server put on the last item. */
    public String getPageKey() {
        // One read of the volatile field, so the list cannot be swapped between the emptiness test
        // and the get. Null when there are no items.
        List<FeedItem> current = items;
        return current.isEmpty() ? null : current.get(current.size() - 1).getNextPageKey();
    }

    /** Set when the server asks for a refresh; load-more waits until the section is refreshed. */
    public boolean isRefreshRequired() {
        return refreshRequired;
    }

    public void setRefreshRequired(boolean refreshRequired) {
        this.refreshRequired = refreshRequired;
    }

    public boolean isEmptyState() {
        return emptyState;
    }

    public void setEmptyState(boolean emptyState) {
        this.emptyState = emptyState;
    }

    public void setRefreshed(boolean refreshed) {
        this.refreshed = refreshed;
    }

    public void setRequiresRelogin(boolean requiresRelogin) {
        this.requiresRelogin = requiresRelogin;
    }

    public boolean isPersonalizing() {
        return personalizing;
    }

    public void setPersonalizing(boolean personalizing) {
        this.personalizing = personalizing;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public void setTopicLess(boolean topicLess) {
        this.topicLess = topicLess;
    }

    /** A board added without topics is updated on the server once it is shown. */
    public boolean needsBoardUpdate() {
        return topicLess && isBoardWithoutRootTopic();
    }

    /** Marks the section's meta as that of a member (the notifications feed). */
    public void setMemberFlag(boolean member) {
        meta.setMember(member);
    }

    public void setNoContentDisplayStyle(String style) {
        meta.noContentDisplayStyle = style;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public int getSectionNumber() {
        return sectionNumber;
    }

    public void setSectionNumber(int sectionNumber) {
        this.sectionNumber = sectionNumber;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    // ---- ads the section was opened from ----------------------------------------------------

    public int getAdId() {
        return adId;
    }

    public void setAdId(int adId) {
        this.adId = adId;
    }

    /** Alias of {@link #getAdId()} used by User. */
    public int getCount() {
        return adId;
    }

    public String getAdType() {
        return adType;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    /** Alias of {@link #getAdType()} used by User. */
    public String getOutput() {
        return adType;
    }

    public String getReferringSectionId() {
        return referringSectionId;
    }

    public void setReferringSectionId(String referringSectionId) {
        this.referringSectionId = referringSectionId;
    }

    /** Alias of {@link #getReferringSectionId()} used by User. */
    public String getOutputKey() {
        return referringSectionId;
    }

    public AdMetricValues getAdMetrics() {
        return adMetrics;
    }

    public void setAdMetrics(AdMetricValues adMetrics) {
        this.adMetrics = adMetrics;
    }

    // ---- items ------------------------------------------------------------------------------

    /** The items; the list is replaced, never changed in place. */
    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> newItems) {
        // Copied and wrapped, so the caller's list can change without touching the section, and no
        // reader can change it. The tile item is cleared so getTocItem picks it again from the new
        // list.
        items = Collections.unmodifiableList(new ArrayList<>(newItems));
        itemsLoaded = true;
        tocItem = null;
    }

    public void clearItems() {
        items = Collections.emptyList();
        tocItem = null;
        SectionDataCache.clearItems(this);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public boolean hasItems() {
        return !items.isEmpty();
    }

    public boolean hasItemsExcludingCover() {
        for (FeedItem item : items) {
            if (!item.isSectionCover()) {
                return true;
            }
        }
        return false;
    }

    /** The section has items besides its cover, and the user muted all of them. */
    public boolean hasNonCoverItemsAllOwned() {
        // False when there are no items, or only cover items.
        boolean any = false;
        for (FeedItem item : items) {
            if (!item.isSectionCover()) {
                if (!isMutedItem(item)) {
                    return false;
                }
                any = true;
            }
        }
        return any;
    }

    public boolean containsItem(FeedItem item) {
        return items.contains(item);
    }

    /** Puts the given items first, each only if the section does not hold it yet. */
    public void addCoverItems(List<FeedItem> coverItems) {
        // Reads items once. Every list built here comes from that one snapshot and is published by
        // a single assignment of the volatile field.
        List<FeedItem> current = items;
        List<FeedItem> merged = new ArrayList<>(coverItems.size() + current.size());
        for (FeedItem item : coverItems) {
            // Null items are skipped, as are items the section already holds and repeats within
            // the argument; the argument's order is kept. With current [B, C] and coverItems [A,
            // B, A], the result is [A, B, C].
            if (item != null && !current.contains(item) && !merged.contains(item)) {
                merged.add(item);
            }
        }
        merged.addAll(current);
        items = Collections.unmodifiableList(merged);
    }

    public void removeItem(FeedItem item) {
        // Copy-on-write: the list is replaced only when an equal item was found, and only the
        // first equal one is removed.
        List<FeedItem> current = new ArrayList<>(items);
        if (current.remove(item)) {
            items = Collections.unmodifiableList(current);
            tocItem = null;
        }
    }

    /** The item with this id, at the top level, inside a group or in the item cache. */
    public FeedItem findItemById(String id) {
        if (id == null) {
            return null;
        }
        // Only the top level and one level of children are searched; grandchildren are not.
        for (FeedItem item : items) {
            if (id.equals(item.getId())) {
                return item;
            }
            List<FeedItem> children = item.getItems();
            if (children != null) {
                for (FeedItem child : children) {
                    if (child != null && id.equals(child.getId())) {
                        return child;
                    }
                }
            }
        }
        // An item opened from another list (a notification's story) is cached by the screen that opens it.
        return FeedItemCache.INSTANCE.getFeedItem(id);
    }

    /** The album or group item that holds the item with this id. */
    public FeedItem findAlbumItemForChild(String childId) {
        for (FeedItem item : items) {
            List<FeedItem> children = item.getItems();
            if (children != null) {
                for (FeedItem child : children) {
                    if (child != null && childId != null && childId.equals(child.getId())) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /** The section's cover item, if it has one. */
    public FeedItem getCoverItem() {
        for (FeedItem item : items) {
            if (item.isSectionCover()) {
                return item;
            }
        }
        return null;
    }

    /** The item whose image the section's tile shows. */
    public FeedItem getTocItem() {
        FeedItem item = tocItem;
        // A null result is not stored apart from null itself, so a section with no image item
        // searches again on every call.
        if (item == null) {
            item = findTocItem();
            tocItem = item;
        }
        return item;
    }

    /** Picks the tile's item again from the current items. */
    public void refreshTocItem() {
        tocItem = findTocItem();
    }

    /**
     * Items are tried in order, each before its own children. With [A (no image, children [B with
     * image]), C with image], the result is B, not C.
     */
    private FeedItem findTocItem() {
        for (FeedItem item : items) {
            if (item.getAvailableImage() != null) {
                return item;
            }
            List<FeedItem> children = item.getItems();
            if (children != null) {
                for (FeedItem child : children) {
                    if (child != null && child.getAvailableImage() != null) {
                        return child;
                    }
                }
            }
        }
        return null;
    }

    public void setFooterItem(FeedItem footerItem) {
        this.footerItem = footerItem;
    }

    /** Reads the items kept on disk, once, if the section has none in memory. */
    public void ensureItemsLoaded() {
        // Double-checked: itemsLoaded is volatile, so the unlocked read is a cheap exit once
        // loading is done. The second check under the lock keeps two callers from both reading the
        // disk.
        if (itemsLoaded) {
            return;
        }
        synchronized (this) {
            if (!itemsLoaded) {
                // Synthetic sections have nothing on disk, and items already in memory are newer
                // than the disk copy.
                if (items.isEmpty() && !synthetic) {
                    List<FeedItem> cached = SectionDataCache.loadItems(this);
                    // items is checked again after the disk read, because setItems does not take
                    // this lock and may have set items meanwhile. Those newer items are kept.
                    if (!cached.isEmpty() && items.isEmpty()) {
                        items = Collections.unmodifiableList(new ArrayList<>(cached));
                        tocItem = null;
                    }
                }
                // Set even when nothing was read, so the disk is tried at most once per section.
                itemsLoaded = true;
            }
        }
    }

    // ---- sidebar ----------------------------------------------------------------------------

    /** Takes a sidebar item of the feed: a group, or a list of groups. */
    public void addSidebarItem(FeedItem item) {
        List<SidebarGroup> groups = item.getGroups();
        // A list of groups takes precedence; the item's own children are used only when it has no
        // groups. An item with neither still marks the sidebar as loaded, which stops the disk
        // copy from being used later.
        synchronized (sidebarGroups) {
            if (groups != null) {
                for (SidebarGroup group : groups) {
                    putSidebarGroup(group);
                }
            } else if (item.getItems() != null) {
                SidebarGroup group = new SidebarGroup();
                group.groupId = item.getGroupId();
                group.title = item.getTitle();
                group.description = item.getDescription();
                group.items = new ArrayList<>(item.getItems());
                putSidebarGroup(group);
            }
            sidebarLoaded = true;
        }
    }

    /**
     * A group with the same id replaces the old one in its place, keeping the order. A group
     * without an id is always appended.
     */
    private void putSidebarGroup(SidebarGroup group) {
        if (group == null) {
            return;
        }
        for (int i = 0; i < sidebarGroups.size(); i++) {
            String groupId = sidebarGroups.get(i).groupId;
            if (groupId != null && groupId.equals(group.groupId)) {
                sidebarGroups.set(i, group);
                return;
            }
        }
        sidebarGroups.add(group);
    }

    public List<SidebarGroup> getSidebarGroups() {
        synchronized (sidebarGroups) {
            // A copy, so the caller can iterate without holding the lock while the feed adds
            // groups.
            return new ArrayList<>(sidebarGroups);
        }
    }

    /** The sidebar groups: those received, or else those kept on disk. */
    public rx.Observable<List<SidebarGroup>> getSidebarGroupsObservable() {
        synchronized (sidebarGroups) {
            // Synthetic sections never have a sidebar on disk, so they get what is in memory,
            // possibly empty.
            if (sidebarLoaded || synthetic) {
                return rx.Observable.just((List<SidebarGroup>) new ArrayList<>(sidebarGroups));
            }
        }
        return SectionDataCache.observeSidebar(this).doOnNext(new Action1<List<SidebarGroup>>() {
            @Override
            public void call(List<SidebarGroup> groups) {
                synchronized (sidebarGroups) {
                    // Groups that came from the feed while the disk was read win over the disk
                    // copy.
                    if (!sidebarLoaded) {
                        sidebarGroups.clear();
                        sidebarGroups.addAll(groups);
                        sidebarLoaded = true;
                    }
                }
            }
        });
    }

    /** The publishers the content guide suggests for this section. */
    public List<ContentGuideEntry> getPublisherSections() {
        return publisherSections;
    }

    public void setPublisherSections(List<ContentGuideEntry> publisherSections) {
        // Copied, so later changes to the caller's list do not reach the section.
        this.publisherSections = new ArrayList<>(publisherSections);
    }

    // ---- contributors, metrics --------------------------------------------------------------

    public List<Commentary> getContributors() {
        return contributors;
    }

    /** Loads the magazine's contributors; posts {@link SectionChange.Sectioned} when they are in. */
    public void loadContributors() {
        // The request runs on the io scheduler and its result is handled there. Failures are only
        // logged; contributors keep their old value.
        FlipboardManager.getInstance().getFlapClient().getClient().magazineContributors(remoteId)
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<ContributorsResponse>() {
                    @Override
                    public void call(ContributorsResponse response) {
                        // The event is posted only when the server sent a list. A response without
                        // one leaves the old list and posts nothing.
                        if (response.contributors != null) {
                            contributors = new ArrayList<>(response.contributors);
                            sectionEventsBus.post(new SectionChange.Sectioned(Section.this));
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        log.warn("failed to load contributors of %s: %s", remoteId, e);
                    }
                });
    }

    /** Removes a contributor of the magazine on the server, then from the loaded list. */
    public void removeContributorRemote(String magazineTarget, final Commentary contributor, final Flap.Callback<Map<String, Object>> callback) {
        FlipboardManager.getInstance().getFlap().removeContributor(magazineTarget, contributor.userid, new Flap.Callback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                // The list is changed only after the server accepted the removal, and by replacing
                // it, so readers never see it change in place. The event is posted even when no
                // list was loaded.
                List<Commentary> current = contributors;
                if (current != null) {
                    List<Commentary> remaining = new ArrayList<>(current);
                    remaining.remove(contributor);
                    contributors = remaining;
                }
                sectionEventsBus.post(new SectionChange.Sectioned(Section.this));
                callback.onSuccess(result);
            }

            @Override
            public void onError(String errorMessage) {
                callback.onError(errorMessage);
            }
        });
    }

    /** The section's metric of this type (followers, articles, …); null when the server has none. */
    public rx.Observable<Metric> getMetric(final String type) {
        return FlipboardManager.getInstance().getFlapClient().getClient()
                .commentary(Collections.singletonList(remoteId), true)
                .subscribeOn(Schedulers.io())
                .map(new Func1<flipboard.model.CommentaryResult, Metric>() {
                    @Override
                    public Metric call(flipboard.model.CommentaryResult result) {
                        List<Metric> metrics = result.getProfileMetrics();
                        if (metrics != null) {
                            for (Metric metric : metrics) {
                                if (type.equals(metric.getType())) {
                                    return metric;
                                }
                            }
                        }
                        return null;
                    }
                })
                .onErrorReturn(new Func1<Throwable, Metric>() {
                    @Override
                    public Metric call(Throwable throwable) {
                        return null;
                    }
                });
    }

    // ---- changes ----------------------------------------------------------------------------

    /** Changes of this section: an invite that came with its feed. */
    public rx.Observable<SectionChange> getSectionChangedObservable() {
        // The pending action is taken when each subscriber subscribes, not when this method is
        // called. Only the first subscriber after an invite was stored gets it, as the first item,
        // because taking it clears it.
        return rx.Observable.defer(new rx.functions.Func0<rx.Observable<SectionChange>>() {
            @Override
            public rx.Observable<SectionChange> call() {
                PendingAction action = takePendingAction();
                // Changes are buffered for a slow subscriber rather than dropped or failing with a
                // backpressure error.
                rx.Observable<SectionChange> changes = sectionChanges.onBackpressureBuffer();
                if (action instanceof PendingAction.ContributorInvite) {
                    return changes.startWith(new SectionChange.Invite(Section.this, ((PendingAction.ContributorInvite) action).getInvite()));
                }
                return changes;
            }
        });
    }

    /** Keeps an action for the screen that shows the section; an invite is also posted now. */
    public void setPendingAction(PendingAction action) {
        synchronized (this) {
            pendingAction = action;
        }
        // With a subscriber already listening, the invite goes out at once. It is taken first so
        // that a later subscription does not get the same invite again from startWith. With no
        // subscriber, it stays stored until getSectionChangedObservable is subscribed.
        if (action instanceof PendingAction.ContributorInvite && sectionChanges.hasObservers()) {
            takePendingAction();
            sectionChanges.onNext(new SectionChange.Invite(this, ((PendingAction.ContributorInvite) action).getInvite()));
        }
    }

    /**
     * Reads and clears under one lock, so an invite stored once is handed out at most once, even
     * when setPendingAction and a new subscription race.
     */
    private synchronized PendingAction takePendingAction() {
        PendingAction action = pendingAction;
        pendingAction = null;
        return action;
    }

    // ---- keeping -----------------------------------------------------------------------------

    /** Saves the section in the background: its row, meta, items and sidebar. */
    public void saveChanges() {
        // Marked before the background save, and cleared only when saveChangesNow completes. A
        // save that throws leaves it set.
        meta.modified = true;
        final Scheduler.Worker worker = Schedulers.io().createWorker();
        worker.schedule(new Action0() {
            @Override
            public void call() {
                try {
                    saveChangesNow();
                } finally {
                    // The worker is released in finally, so a failing save does not keep it alive.
                    worker.unsubscribe();
                }
            }
        });
    }

    public void saveChangesNow() {
        // Synthetic sections are made on the client and are never written.
        if (synthetic) {
            return;
        }
        // Saves of the same section run one at a time, so the item, sidebar and row writes of two
        // saves do not interleave.
        synchronized (saveLock) {
            SectionDataCache.saveItems(this, true);
            // The sidebar is written only once it was received or read, so an empty in-memory list
            // does not overwrite the one on disk.
            if (sidebarLoaded) {
                SectionDataCache.saveSidebar(this);
            }
            FlipboardManager.getInstance().getUser().saveSection(this);
            meta.modified = false;
        }
    }

    /** Forgets the items and where the feed stood, so the next refresh starts it again. */
    public void reset() {
        // Also clears the items kept on disk. The feed position, refresh flag, update time and
        // query id are reset so the next refresh starts the feed from its top.
        clearItems();
        synchronized (sidebarGroups) {
            sidebarGroups.clear();
            sidebarLoaded = false;
        }
        endOfFeedReached = false;
        refreshRequired = false;
        lastUpdateTime = 0;
        // Later requests use the plain remote id.
        localIdValue = null;
    }

    @Override
    public String toString() {
        // Uses the display title, so a section without a title shows its section title.
        return "Section[" + remoteId + ": " + getDisplayTitle() + "]";
    }

    // ---- nested types -----------------------------------------------------------------------

    /** What the server says about the section besides its items; kept on disk as JSON. */
    public static class Meta extends JsonBean {
        private Image mastheadLogoLight;
        private Image mastheadLogoDark;
        private boolean numbered;
        private Image topicImage;
        private boolean magazineContributorsCanInviteOthers;
        private String contentService;
        private String partnerId;
        private String ecommerceCheckoutURL;
        private String campaignTarget;
        private String authorDisplayName;
        private String authorUsername;
        private Image authorImage;
        private String authorDescription;
        private String magazineTarget;
        private String magazineVisibility;
        private boolean canAddToFlipboard = true;
        private boolean isMember;
        private String joinTarget;
        private Note reason;
        private Author sponsoredAuthor;
        private AdHints adHints;
        private String noItemsText;
        private String noContentDisplayStyle;
        private boolean dynamicFeed;
        private String rootTopic;
        private FeedSectionLink profileSectionLink;
        private String briefingSectionImageUrl;
        private long lastShownFollowDiscoveryTimeMillis;
        /** Set while changes wait to be saved; never written. */
        transient boolean modified;

        public Image getMastheadLogoLight() { return mastheadLogoLight; }
        public void setMastheadLogoLight(Image value) { mastheadLogoLight = value; }
        public Image getMastheadLogoDark() { return mastheadLogoDark; }
        public void setMastheadLogoDark(Image value) { mastheadLogoDark = value; }
        public boolean getNumbered() { return numbered; }
        public void setNumbered(boolean value) { numbered = value; }
        public Image getTopicImage() { return topicImage; }
        public void setTopicImage(Image value) { topicImage = value; }
        public boolean getMagazineContributorsCanInviteOthers() { return magazineContributorsCanInviteOthers; }
        public void setMagazineContributorsCanInviteOthers(boolean value) { magazineContributorsCanInviteOthers = value; }
        public String getContentService() { return contentService; }
        public void setContentService(String value) { contentService = value; }
        public String getPartnerId() { return partnerId; }
        public void setPartnerId(String value) { partnerId = value; }
        public String getEcommerceCheckoutURL() { return ecommerceCheckoutURL; }
        public void setEcommerceCheckoutURL(String value) { ecommerceCheckoutURL = value; }
        public String getCampaignTarget() { return campaignTarget; }
        public void setCampaignTarget(String value) { campaignTarget = value; }
        public String getAuthorDisplayName() { return authorDisplayName; }
        public void setAuthorDisplayName(String value) { authorDisplayName = value; }
        public String getAuthorUsername() { return authorUsername; }
        public void setAuthorUsername(String value) { authorUsername = value; }
        public Image getAuthorImage() { return authorImage; }
        public void setAuthorImage(Image value) { authorImage = value; }
        public String getAuthorDescription() { return authorDescription; }
        public void setAuthorDescription(String value) { authorDescription = value; }
        public String getMagazineTarget() { return magazineTarget; }
        public void setMagazineTarget(String value) { magazineTarget = value; }
        public String getMagazineVisibility() { return magazineVisibility; }
        public void setMagazineVisibility(String value) { magazineVisibility = value; }
        public boolean getCanAddToFlipboard() { return canAddToFlipboard; }
        public void setCanAddToFlipboard(boolean value) { canAddToFlipboard = value; }
        public boolean isMember() { return isMember; }
        public void setMember(boolean value) { isMember = value; }
        public String getJoinTarget() { return joinTarget; }
        public void setJoinTarget(String value) { joinTarget = value; }
        public Note getReason() { return reason; }
        public void setReason(Note value) { reason = value; }
        public Author getSponsoredAuthor() { return sponsoredAuthor; }
        public void setSponsoredAuthor(Author value) { sponsoredAuthor = value; }
        public AdHints getAdHints() { return adHints; }
        public void setAdHints(AdHints value) { adHints = value; }
        public String getNoItemsText() { return noItemsText; }
        public void setNoItemsText(String value) { noItemsText = value; }
        public boolean getDynamicFeed() { return dynamicFeed; }
        public void setDynamicFeed(boolean value) { dynamicFeed = value; }
        /** Remote id of the topic a board was made from. */
        public String getRootTopic() { return rootTopic; }
        public void setRootTopic(String value) { rootTopic = value; }
        public String getBriefingSectionImageUrl() { return briefingSectionImageUrl; }
        public long getLastShownFollowDiscoveryTimeMillis() { return lastShownFollowDiscoveryTimeMillis; }
        public void setLastShownFollowDiscoveryTimeMillis(long value) { lastShownFollowDiscoveryTimeMillis = value; }
        public void setModified(boolean value) { modified = value; }

        /** The author's profile: the link the section was opened with, or one made from the author fields. */
        public FeedSectionLink getProfileSectionLink() {
            // The link built from the author fields is not stored, so each call returns a new
            // object. The result is null when there is no stored link and no author name.
            if (profileSectionLink == null && (authorUsername != null || authorDisplayName != null)) {
                FeedSectionLink link = new FeedSectionLink();
                link.type = FeedSectionLink.TYPE_PROFILE;
                link.feedType = "profile";
                link.title = authorDisplayName;
                link.username = authorUsername;
                link.image = authorImage;
                link.description = authorDescription;
                return link;
            }
            return profileSectionLink;
        }
    }

    /** Refresh progress, posted on {@link #changeSubject}; isLoadMore tells load-more from refresh. */
    public abstract static class SectionEvent {
        private final boolean loadMore;

        SectionEvent(boolean loadMore) {
            this.loadMore = loadMore;
        }

        public boolean isLoadMore() {
            return loadMore;
        }

        /** The fetch was asked for. */
        public static class FetchTriggered extends SectionEvent {
            public FetchTriggered(boolean loadMore) {
                super(loadMore);
            }
        }

        /** The first item of the fetch came in. */
        public static class FetchStarted extends SectionEvent {
            public FetchStarted(boolean loadMore) {
                super(loadMore);
            }
        }

        /** One item came in. */
        public static class UpdateEvent extends SectionEvent {
            private final FeedItem item;

            public UpdateEvent(boolean loadMore, FeedItem item) {
                super(loadMore);
                this.item = item;
            }

            public FeedItem getItem() {
                return item;
            }
        }

        public static class FetchEnded extends SectionEvent {
            public FetchEnded(boolean loadMore) {
                super(loadMore);
            }
        }

        public static class FetchError extends SectionEvent {
            private final Throwable error;

            public FetchError(boolean loadMore, Throwable error) {
                super(loadMore);
                this.error = error;
            }

            public Throwable getError() {
                return error;
            }
        }
    }

    /** A change of a section, posted on {@link #sectionEventsBus} or the section's own changes. */
    public abstract static class SectionChange {
        private final Section section;

        SectionChange(Section section) {
            this.section = section;
        }

        public Section getSection() {
            return section;
        }

        /** The section's contributors were loaded or changed. */
        public static class Sectioned extends SectionChange {
            public Sectioned(Section section) {
                super(section);
            }
        }

        /** The user joined or left the community group. */
        public static class MembershipChanged extends SectionChange {
            public MembershipChanged(Section section) {
                super(section);
            }
        }

        /** The feed brought an invite to contribute to a magazine. */
        public static class Invite extends SectionChange {
            private final flipboard.model.Invite invite;

            public Invite(Section section, flipboard.model.Invite invite) {
                super(section);
                this.invite = invite;
            }

            public flipboard.model.Invite getInvite() {
                return invite;
            }
        }
    }

    /** Changes of sections that are not tied to one screen. */
    public static final class GlobalEvent {
        private GlobalEvent() {
        }

        /** A refresh asked for by the user brought nothing new. */
        public static class NoNewItems extends SectionChange {
            public NoNewItems(Section section) {
                super(section);
            }
        }
    }

    /** Something the feed asked of the user, kept until a screen of the section shows it. */
    public abstract static class PendingAction {
        public static class ContributorInvite extends PendingAction {
            private final flipboard.model.Invite invite;

            public ContributorInvite(flipboard.model.Invite invite) {
                this.invite = invite;
            }

            public flipboard.model.Invite getInvite() {
                return invite;
            }
        }
    }

    /** A section the content guide suggests, such as a publisher to follow. */
    public static class ContentGuideEntry {
        private final String remoteId;
        private final String title;
        private final String description;
        private final Image image;
        private final int followers;

        public ContentGuideEntry(ContentGuideItem item) {
            this.remoteId = item.getRemoteid();
            this.title = item.getTitle();
            this.description = item.getDescription();
            // Falls back to the author's image when the item has none of its own.
            this.image = item.getImage() != null ? item.getImage() : item.getAuthorImage();
            this.followers = item.getFollowers();
        }

        public String getRemoteId() {
            return remoteId;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public Image getImage() {
            return image;
        }

        public int getFollowers() {
            return followers;
        }
    }
}
