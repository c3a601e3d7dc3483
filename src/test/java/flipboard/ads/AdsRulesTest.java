/*
 * Checks the ad rules against the core that Core builds. The first test covers how VastParser
 * picks a video file and tracking links out of a VAST parsed by Json. The second covers how
 * FLAdManager, fed by the loopback answerer, decides when its fetched ad is ready and on which
 * page it goes. That test drives pages through onPageLanded, reads the manager's counters, then
 * checks the requests the answerer recorded for the next ad and for the impression report.
 */
package flipboard.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import flipboard.app.Core;
import flipboard.gui.section.FranchisePageInfo;
import flipboard.json.Json;
import flipboard.model.FeedItem;
import flipboard.model.Vast;
import flipboard.service.FLAdManager;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** What a video ad plays and tracks, and where in a section an ad is placed. */
public class AdsRulesTest extends Core {

    @Test
    public void vastPlaysTheWidestMp4OfItsFirstCreative() {
        FeedItem item = Json.fromJson("{\"type\":\"post\",\"VAST\":{\"Ad\":{\"Creatives\":["
                + "{\"Linear\":{\"MediaFiles\":["
                + "{\"type\":\"video/webm\",\"uri\":\"http://v/wide.webm\",\"width\":1920},"
                + "{\"uri\":\"http://v/untyped\",\"width\":4000},"
                + "{\"type\":\"video/mp4\",\"uri\":\"http://v/640.mp4\",\"width\":640},"
                + "{\"type\":\"video/mp4\",\"uri\":\"http://v/1280.mp4\",\"width\":1280}],"
                + "\"VideoClicks\":{\"ClickThrough\":\"http://click\",\"ClickTracking\":[\"http://ct\"]},"
                + "\"TrackingEvents\":{\"Tracking\":[{\"start\":[\"http://start\"],\"complete\":[\"http://done\"]}]}}},"
                + "{\"Linear\":{\"MediaFiles\":[{\"type\":\"video/mp4\",\"uri\":\"http://v/other.mp4\",\"width\":9999}]}}],"
                + "\"Impression\":[\"http://imp\"]}}}", FeedItem.class);
        Vast vast = item.getVAST();
        assertTrue(item.isVideoAd());

        // All four media files of the first creative are counted, whatever their type; the second
        // creative's file is not among them.
        assertEquals(4, VastParser.getMediaFiles(vast).size());
        // Only the two files typed video/mp4 compete, so the 1280-wide one wins over the wider
        // webm, the untyped 4000 and the second creative's 9999.
        assertEquals("http://v/1280.mp4", VastParser.selectLargestMp4(VastParser.getMediaFiles(vast)).getUri());
        assertEquals("http://click", VastParser.getClickThrough(vast));
        assertEquals(Collections.singletonList("http://ct"), VastParser.getClickTracking(vast));
        assertEquals(Collections.singletonList("http://done"), VastParser.getTracking(vast).get(0).getComplete());

        // a VAST without a creative, or without an mp4, plays nothing
        Vast empty = Json.fromJson("{\"VAST\":{\"Ad\":{\"Creatives\":[]}}}", FeedItem.class).getVAST();
        assertNull(VastParser.getMediaFiles(empty));
        // A null VAST gives a null click-through rather than an exception.
        assertNull(VastParser.getClickThrough(null));
        Vast webmOnly = Json.fromJson("{\"VAST\":{\"Ad\":{\"Creatives\":[{\"Linear\":{\"MediaFiles\":[{\"type\":\"video/webm\",\"uri\":\"w\"}]}}]}}}", FeedItem.class).getVAST();
        assertNull(VastParser.selectLargestMp4(VastParser.getMediaFiles(webmOnly)));
    }

    /**
     * Polls the recorded requests every 50 ms, up to 400 times (20 s); unlike Core.await it does
     * not run the main looper.
     */
    private static boolean askedTimes(String path, int times) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            if (Core.asked(path).size() >= times) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void adWaitsForItsPagesAndGoesAfterTheFurthestPageSeen() throws Exception {
        // The single ad needs two pages before it may show; its impression_value is what the
        // placed ad carries later.
        Core.answer("/query", "{\"success\":true,\"ads\":[{\"ad_type\":\"full-page\",\"min_pages_before_shown\":2,\"impression_value\":\"imp-1\"}]}");
        CountDownLatch received = new CountDownLatch(1);
        // The callback counting the latch down marks that the answer reached the manager.
        FLAdManager ads = FLAdManager.forSection("topic/ads", () -> new Point(1080, 1920), placed -> {
            received.countDown();
            return null;
        });
        ads.reinitialize(0, 0, 0, null);
        assertTrue(received.await(20, TimeUnit.SECONDS));
        // the request ends right after its answer; only one request is made at a time
        Field request = FLAdManager.class.getDeclaredField("adRequest");
        request.setAccessible(true);
        for (int i = 0; i < 400 && request.get(ads) != null; i++) {
            Thread.sleep(10);
        }

        assertFalse(ads.isAdReady());
        assertNull(ads.nextAdToPlace(0, null, null));
        ads.onPageLanded(1, null, 3, null);
        // going back to a page already seen does not count
        ads.onPageLanded(0, null, 3, null);
        ads.onPageLanded(1, null, 3, null);
        // The return to page 0 and the second landing on page 1 leave the count at 1.
        assertEquals(1, ads.getPagesShown());
        assertFalse(ads.isAdReady());
        ads.onPageLanded(2, null, 3, null);
        // Each landing passes 3 as its third argument; with page 2 as the furthest seen, six items
        // are counted and the two-page minimum is met.
        assertEquals(6, ads.getItemsShownSinceLastAd());
        assertTrue(ads.isAdReady());

        // inside a franchise the ad waits for its last page
        FranchisePageInfo franchise = new FranchisePageInfo(null);
        franchise.pageInFranchise = 0;
        franchise.totalPagesInFranchise = 2;
        // Page 0 of a two-page franchise is not its last page, so no ad comes out; page 1 of 2 is.
        assertNull(ads.nextAdToPlace(2, franchise, null));
        franchise.pageInFranchise = 1;
        FLAdManager.PlacedAd placed = ads.nextAdToPlace(2, franchise, null);
        assertEquals("imp-1", placed.ad.impression_value);
        // The ad goes one page after the furthest seen: 2 + 1 = 3.
        assertEquals(3, placed.ad.getPage());
        // Once placed, the same ad is not handed out again.
        assertNull(ads.nextAdToPlace(2, null, null));

        // passing the ad's page without landing on it asks for the next ad and reports this one as skipped
        assertEquals(1, Core.asked("/query").size());
        // Landing on page 4 passes the ad's page 3 without landing on it.
        ads.onPageLanded(4, null, 3, null);
        assertTrue(askedTimes("/query", 2));
        assertTrue(askedTimes("/impression", 1));
        // The pages-shown count stays at 1 through all the later landings.
        assertEquals(1, ads.getPagesShown());
    }
}
