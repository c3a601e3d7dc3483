/*
 * Checks feed items before they are shown, builds the list of URLs to download ahead of time for
 * an item, fetches them, and keeps static atomic counters that are later sent as usage events.
 * validateItem tests an item against a fixed chain of type checks. Wrapped or child items are
 * checked again through isValid, so nested failures are reported too. prefetchItem passes each URL
 * from getUrlsToPrefetch to NetworkCache.fetchCounting together with a counter pair chosen by item
 * kind. reportPreloadStats reads and zeroes every pair, so each report covers only the activity
 * since the previous one.
 */
package flipboard.service;

import android.text.TextUtils;

import flipboard.json.Json;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.toolbox.Util;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.CrashReporter;
import flipboard.util.Log;
import flipboard.util.NetworkCache;
import rx.functions.Action1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class FeedItemPreloader {

    /**
     * Item type strings exposed as an immutable-style list for callers; nothing in this class
     * checks items against it.
     */
    public static final List<String> supportedTypes = Util.listOf(new String[]{"post", "status",
            "image", "video", "album", "audio",
            "section", "sectionCover"});

    public static final List<String> pageboxTypes = Util.listOf(new String[]{"pageboxList",
            "pageboxGrid", "pageboxAddService", "pageboxCreateAccount",
            "pageboxFindFriends", "pageboxCarousel", "pageboxCompleteProfile"});

    /**
     * Each kind of activity has a pair of counters: the int counts events and the long counts
     * items. reportStats reads and resets both parts of a pair together, and the atomics let
     * threads increment them without locking.
     */
    private static final AtomicInteger magazinePreloadCount = new AtomicInteger();
    private static final AtomicLong magazinePreloadItems = new AtomicLong();
    /**
     * The used and share counters are public so that other code can increment them.
     * reportPreloadStats sends the used counters under use_preloaded_data and the share counters
     * under share_image_data.
     */
    public static final AtomicInteger magazineUsedCount = new AtomicInteger();
    public static final AtomicLong magazineUsedItems = new AtomicLong();

    private static final AtomicInteger rssPreloadCount = new AtomicInteger();
    private static final AtomicLong rssPreloadItems = new AtomicLong();
    public static final AtomicInteger rssUsedCount = new AtomicInteger();
    public static final AtomicLong rssUsedItems = new AtomicLong();

    private static final AtomicInteger articlePreloadCount = new AtomicInteger();
    private static final AtomicLong articlePreloadItems = new AtomicLong();
    public static final AtomicInteger articleUsedCount = new AtomicInteger();
    public static final AtomicLong articleUsedItems = new AtomicLong();

    public static final AtomicInteger shareImageCount = new AtomicInteger();
    public static final AtomicLong shareImageItems = new AtomicLong();

    /**
     * Always reports failures to CrashReporter. The recursive checks for originals, native ads,
     * activity items and group children all go through here.
     */
    public static boolean isValid(FeedItem feedItem) {
        return validateItem(feedItem, true);
    }

    /**
     * Each else-if joins a type test with its failure test. An item of a known type that passes
     * its check therefore falls through to the later branches. For example, a post whose stripped
     * title is "Hi" skips every branch until the last else, and returns true there unless its
     * child list holds a null. Every failing branch ends at the final return false.
     */
    private static boolean validateItem(FeedItem feedItem, boolean reportFailure) {
        if (feedItem == null) {
            return false;
        }
        // A status counts as empty only if it has no plain text, no URLs and no valid distinct
        // original item.
        if (feedItem.isStatus() && feedItem.getPlainText() == null &&
                (feedItem.getUrls() == null || feedItem.getUrls().isEmpty()) && !isOriginalValid(feedItem)) {
            Log.MAIN.warn("Got empty status update");
            if (reportFailure) {
                CrashReporter.reportException(new IllegalArgumentException("empty_status"), Json.toJson(feedItem));
            }
        } else if (feedItem.isPost() && (feedItem.getStrippedTitle() == null || feedItem.getStrippedTitle().isEmpty())
                && (feedItem.getStrippedExcerptText() == null || feedItem.getStrippedExcerptText().isEmpty())) {
            Log.MAIN.warn("Got invalid post item");
            if (reportFailure) {
                CrashReporter.reportException(new IllegalArgumentException("invalid_post_item"), Json.toJson(feedItem));
            }
        } else if (feedItem.isImage() && feedItem.getAvailableImage() == null) {
            Log.MAIN.warn("Got empty image");
            if (reportFailure) {
                CrashReporter.reportException(new IllegalArgumentException("empty_image"), Json.toJson(feedItem));
            }
        } else if (feedItem.isVideo() && feedItem.getCustomizerVideoUrl() == null && feedItem.getAvailableImage() == null) {
            Log.MAIN.warn("Got invalid video");
            if (reportFailure) {
                CrashReporter.reportException(new IllegalArgumentException("invalid_video"), Json.toJson(feedItem));
            }
        } else if (feedItem.isSection() && feedItem.getDetailSectionLink() == null) {
            Log.MAIN.warn("Got invalid section link");
            if (reportFailure) {
                CrashReporter.reportException(new IllegalArgumentException("empty_section_link"), Json.toJson(feedItem));
            }
        } else if (feedItem.isNativeAd() && !isValid(feedItem.getRefersTo())) {
            Log.MAIN.warn("Got invalid native ad");
        } else if (feedItem.isSectionCover() && !isValidSectionCover(feedItem)) {
            if (reportFailure) {
                CrashReporter.reportException(new IllegalArgumentException("invalid_section_cover_item"), Json.toJson(feedItem));
            }
            Log.MAIN.warn("Got invalid section cover item");
        } else if(feedItem.isActivityItem() && !isValid(feedItem.getRefersTo())) {
            if (reportFailure) {
                CrashReporter.reportException(new IllegalArgumentException("invalid_activity_item"), Json.toJson(feedItem));
            }
            Log.MAIN.warn("Got invalid section cover item");
        } else if(feedItem.isAlbum() && (feedItem.getItems() == null || feedItem.getItems().isEmpty())) {
            if (reportFailure) {
                CrashReporter.reportException(new IllegalArgumentException("invalid_album_item"), Json.toJson(feedItem));
            }
            Log.MAIN.warn("Got invalid album item");
        } else if (feedItem.isGroup()) {
            // A group needs a non-empty child list. It fails as soon as any child is itself a
            // group. A null child fails through isValid(null).
            boolean valid = !(feedItem.getItems() == null || feedItem.getItems().isEmpty());
            if (valid) {
                for (FeedItem cfi : feedItem.getItems()) {
                    if (cfi != null && cfi.isGroup()) {
                        Log.MAIN.warn("Got group item within group item");
                        valid = false;
                        break;
                    }
                    // The &= lets the loop keep going after an invalid child, so each remaining
                    // child is still checked and reported on its own. Example: children [valid
                    // post, empty image] makes valid false after the second child.
                    valid &= isValid(cfi);
                }
            }
            // A failed group is logged only when reportFailure is set, unlike the other branches,
            // which always log.
            if (!valid && reportFailure) {
                CrashReporter.reportException(new IllegalArgumentException("invalid_franchise_item"), Json.toJson(feedItem));
                Log.MAIN.warn("Got invalid franchise item");
            }
            return valid;
        } else {
            // Reached by items that matched no failing branch, including valid items of every
            // known type. Any null entry in the child list makes the item invalid.
            if (feedItem.getItems() != null && feedItem.getItems().contains(null)) {
                if (reportFailure) {
                    CrashReporter.reportException(new IllegalArgumentException("null_child_item"), Json.toJson(feedItem));
                }
                Log.MAIN.warn("Got item with sub items containing null");
            } else if (!feedItem.isActivityItem() || feedItem.getRefersTo() != null) {
                // we don't know what this feedItem is; assume it's valid
                return true;
            } else if (feedItem.isActivityItem() && feedItem.getRefersTo() == null) {
                // An activity item with a null refersTo reaches this branch. It is reported but
                // not logged, then returns false.
                if (reportFailure) {
                    CrashReporter.reportException(new IllegalArgumentException("activity_item_null_refersTo"), Json.toJson(feedItem));
                }
            }
        }
        return false;
    }

    private static boolean isOriginalValid(FeedItem feedItem) {
        // The identity check stops a status that is its own original from calling isValid on
        // itself, which would recurse without end.
        FeedItem originalItem = feedItem.findOriginal();
        return originalItem != feedItem && isValid(originalItem);
    }

    private static boolean isValidSectionCover(FeedItem feedItem) {
        // A section cover is valid only if it has a section whose remoteid is set.
        return feedItem.isSectionCover() & (feedItem.getSection() != null && feedItem.getSection().remoteid != null);
    }

    /**
     * Unwraps only one level. A null item or a non-activity item comes back unchanged, and an
     * activity item can yield null.
     */
    public static FeedItem resolveActivityItem(FeedItem item) {
        if (item != null && item.isActivityItem()) {
            return item.getRefersTo();
        }
        return item;
    }

    public static String toFlipmagUrl(String url) {
        // The form-factor parameter is appended with '&', so the URL is expected to carry a query
        // already. The containment check keeps it from being added twice.
        if (!FlipboardManager.getInstance().isTablet() && !url.contains("&formFactor=phone")) {
            url += "&formFactor=phone";
        }

        // The proxy rewrite runs only when the use_flipmag_proxy preference is on. The server
        // defaults to the beta path on the production CDN.
        if (FlipboardManager.getInstance().getPreferences().getBoolean("use_flipmag_proxy", false)) {
            String server = FlipboardManager.getInstance().getPreferences().getString("flipmag_proxy_server", "https://cdn.flipboard.com/flipmag-beta/flipmag");
            return rewriteFlipmagUrl(url, server);
        }

        return url;
    }

    private static String rewriteFlipmagUrl(String url, String server) {
        // Pointing at the production CDN host only swaps the production path prefix for the beta
        // one.
        if (server.contains("cdn.flipboard.com")) {
            // change the production cdn path to staging cdn path
            url = url.replace("https://cdn.flipboard.com/flipmag", "https://cdn.flipboard.com/flipmag-beta/flipmag");
        } else {
            // 13 is the length of "/flipmag?url=", so the substring keeps only the target after
            // it. For example, a URL ending in /flipmag?url=abc becomes server +
            // "/?url=tools/articleproxy/proxy.php%3Furl%3Dabc". A URL without that marker is
            // wrapped whole.
            int i = url.indexOf("/flipmag?url=");
            if (i > -1) {
                url = url.substring(i + 13);
            }
            url = server + "/?url=tools/articleproxy/proxy.php%3Furl%3D" + url;
        }

        return url;
    }

    /**
     * Rx callback that prefetches each emitted item; prefetch only forwards to prefetchItem.
     */
    public static final Action1<FeedItem> feedItemSubscriber = new Action1<FeedItem>() {
        @Override
        public void call(FeedItem feedItem) {
            prefetch(feedItem);
        }

        public void prefetch(FeedItem feedItem) {
            prefetchItem(feedItem);
        }
    };

    public static void prefetchItem(FeedItem feedItem) {
        // Passes isShare as false, so the item's minimal-offline URL list is used whenever it is
        // present.
        for (String url : getUrlsToPrefetch(feedItem, false)) {
            AtomicInteger preloadCount;
            AtomicLong preloadItems;
            // The flipmag flag belongs to the item, so every URL of one item is counted against
            // the same pair: magazine or article.
            if(feedItem.isFlipmagItem()) {
                preloadCount = magazinePreloadCount;
                preloadItems = magazinePreloadItems;
            }
            else {
                preloadCount = articlePreloadCount;
                preloadItems = articlePreloadItems;
            }
            NetworkCache.fetchCounting(url, preloadCount, preloadItems);
        }
    }

    /**
     * Sources are tried in order: the minimal-offline list (not for shares), then URLs built from
     * the article, then for shared posts a single AMP or source URL. Otherwise an empty immutable
     * list is returned.
     */
    public static List<String> getUrlsToPrefetch(FeedItem feedItem, boolean isShare) {
        List<String> urls;
        if (!isShare && feedItem.getUrlsToPrepareForMinimalOffline() != null) {
            urls = feedItem.getUrlsToPrepareForMinimalOffline();
        } else if (feedItem.getArticle() != null) {
            // Holds at most four URLs, in this order: the magazine URL, the latest magazine URL
            // from preferences, the article URL, then the template URL.
            urls = new ArrayList<>(4);

            if (!TextUtils.isEmpty(feedItem.getSourceMagazineURL())) {
                urls.add(toFlipmagUrl(feedItem.getSourceMagazineURL()));

                // The latest magazine URL is only added alongside a source magazine URL and is
                // taken as stored, without the form-factor or proxy rewrite.
                String latestMagazineUrl = FlipboardManager.getInstance().getPreferences().getString("latest_flipmag_url", null);
                if (latestMagazineUrl != null) {
                    urls.add(latestMagazineUrl);
                }
            }

            if (!TextUtils.isEmpty(feedItem.getArticle().url)) {
                urls.add(feedItem.getArticle().url);

                if (!TextUtils.isEmpty(feedItem.getArticle().templatePath) && !TextUtils.isEmpty(feedItem.getSourceMagazineURL())) {
                    okhttp3.HttpUrl sourceMagazineUrl = okhttp3.HttpUrl.parse(feedItem.getSourceMagazineURL());

                    okhttp3.HttpUrl.Builder urlBuilder = new okhttp3.HttpUrl.Builder().scheme(sourceMagazineUrl.scheme()).host(sourceMagazineUrl.host());
                    for (String pathSegment : sourceMagazineUrl.encodedPathSegments()) {
                        urlBuilder.addEncodedPathSegment(pathSegment);
                    }

                    urls.add(urlBuilder.build().toString() + '/' + feedItem.getArticle().templatePath);
                }
            }
        } else if (isShare && feedItem.isPost()) {
            // Share prefetch of a post uses the AMP source URL when the item is AMP, otherwise the
            // plain source URL.
            if (feedItem.isAMP()) {
                urls = Collections.singletonList(feedItem.getSourceAMPURL());
            } else {
                urls = Collections.singletonList(feedItem.getSourceURL());
            }
        } else {
            urls = Collections.emptyList();
        }

        return urls;
    }

    public static void reportPreloadStats() {
        reportStats(UsageEvent.EventAction.preload_article_data, magazinePreloadCount, magazinePreloadItems, "magazine");
        reportStats(UsageEvent.EventAction.use_preloaded_data, magazineUsedCount, magazineUsedItems, "magazine");

        reportStats(UsageEvent.EventAction.preload_article_data, rssPreloadCount, rssPreloadItems, "rss");
        reportStats(UsageEvent.EventAction.use_preloaded_data, rssUsedCount, rssUsedItems, "rss");

        // A null display style marks the generic article and share counters, apart from the
        // magazine and rss ones.
        reportStats(UsageEvent.EventAction.preload_article_data, articlePreloadCount, articlePreloadItems, null);
        reportStats(UsageEvent.EventAction.use_preloaded_data, articleUsedCount, articleUsedItems, null);

        reportStats(UsageEvent.EventAction.share_image_data, shareImageCount, shareImageItems, null);
    }

    private static void reportStats(UsageEvent.EventAction event, AtomicInteger ai, AtomicLong al, String displayStyle) {
        // getAndSet drains the event count, so every event is reported once. Example: count 3 and
        // items 12 send view_count 3 and number_items 12, and both reset to zero.
        int count = ai.getAndSet(0);
        // With a zero count nothing is sent and the item counter is not reset, so any items it
        // holds carry into the next report.
        if (count > 0) {
            UsageEvent usageEvent = UsageEvent.create(event, UsageEvent.EventCategory.general);
            usageEvent.set(UsageEvent.CommonEventData.display_style, displayStyle);
            usageEvent.set(UsageEvent.CommonEventData.number_items, al.getAndSet(0L));
            usageEvent.set(UsageEvent.CommonEventData.view_count, count);
            usageEvent.submit();
        }
    }

    public static List<String> getTopicRemoteIds(FeedItem item) {
        // Returns null when the item or its section links are missing, and otherwise a list that
        // may be empty. Duplicate topic ids are kept in link order.
        List<String> topicRemoteIds = null;
        if (item != null && item.getSectionLinks() != null) {
            topicRemoteIds = new ArrayList<>(30);

            for (FeedSectionLink link : item.getSectionLinks()) {
                if (link.isType("topic")) {
                    topicRemoteIds.add(link.remoteid);
                }
            }
        }
        return topicRemoteIds;
    }
}
