/*
 * Holds one ad fill read from JSON and answers what callers need from it: whether it can be shown,
 * what kind it is (native, third-party network, no-ad, full-page, 300 by 250 MRAID), which
 * impression and metric values apply, and which creative asset best fits a view. Nested Button,
 * VideoInfo, Asset and HotSpot types carry the creative details. Asset turns hotspot positions
 * into screen rectangles using the same cover scale that getBestAssetToDisplay uses to rank
 * assets. Callers record the page and fill time on the ad, and isExpired later measures age from
 * that time.
 */
package flipboard.model;

import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import flipboard.ads.AdGeometry;
import flipboard.json.JsonBean;
import flipboard.model.ads.AdSize;
import flipboard.service.FLAdManager;
import flipboard.util.VideoUtil;

import java.util.List;

public class Ad extends JsonBean {
    public static final String TYPE_GOOGLE_NATIVE_AD = "native_google";
    public static final String TYPE_FACEBOOK_NATIVE_AD = "native_facebook";
    public static final String TYPE_NATIVE_AD = "native";
    public static final String TYPE_VAST = "video";
    public static final String TYPE_FULL_PAGE = "full-page";
    public static final String AD_TYPE_INDUSTRY_STANDARD = "standard";
    public static final String TYPE_NO_AD = "no-ad"; // If the type of an ad is absent, it is treated as no-ad
    public static final String SUB_TYPE_NATIVE_ADX = "native_adx";
    public static final String SUB_TYPE_MAGAZINE = "magazine";
    public static final String SUB_TYPE_FACEBOOK = "facebook";
    public static final String SUB_TYPE_DFP_REDIRECT = "dfp_redirect";

    public List<String> click_tracking_urls;
    public int min_pages_before_shown = -1;
    public int min_items_before_shown;
    public List<String> impression_tracking_urls;
    public Boolean opensdk_preembedded = false;
    public String placement_id;
    public String ad_type;
    public String sub_type;
    public FeedItem item;
    public String impression_value;
    public String no_ad_impression_value; //Only for no-ad ad instances
    public String click_value;
    public int ad_id;
    public boolean deeplink_clicks = false;

    public List<Asset> assets;
    public ButtonInfo button_info;

    public VideoInfo video_info;

    public List<CompanionAds> companion_ads;

    public String brandsafety;

    public List<VendorVerification> vendor_verification_scripts;

    public AdMetricValues metric_values;

    /**
     * Runtime-only state: time is the fill time in milliseconds that isExpired compares against,
     * with zero meaning unset.
     */
    private transient int page;
    private transient long time;

    public boolean impressionLogged = false;

    /**
     * Rejects an ad with no type, a Facebook or Google native ad without placement_id, a VAST item
     * while autoplay is off, and an MRAID item with no script or on API level 19 or lower; a
     * "no-ad" type passes.
     */
    public boolean isValid() {
        if (ad_type == null) {
            return false;
        }
        if (requiresPlacementId() && placement_id == null) {
            return false;
        }
        boolean invalidVast = item != null && item.isVast() && !VideoUtil.shouldAutoplay();
        boolean invalidMraid = item != null && item.isMraidAd() && (item.getScript() == null || Build.VERSION.SDK_INT <= 19); //Don't show mraid ads without their script or on old SDK versions
        return !invalidVast && !invalidMraid;
    }

    private boolean requiresPlacementId() {
        return TYPE_FACEBOOK_NATIVE_AD.equals(ad_type) || TYPE_GOOGLE_NATIVE_AD.equals(ad_type);
    }

    /**
     * A missing ad_type also counts as a no-ad here; the fallback impression_value may itself be
     * null.
     */
    public String getImpressionValue() {
        //If this is a no-ad and it contains its own impression value, return that one
        if (isNoAd() && !TextUtils.isEmpty(no_ad_impression_value)) {
            return no_ad_impression_value;
        } else {
            return impression_value;
        }
    }

    /**
     * Returns null when neither the ad nor its item supplies values.
     */
    public AdMetricValues getMetricValues() {
        //Values on the ad itself have priority over the ones embedded in the item
        return metric_values != null ? metric_values : (item != null ? item.getAdMetricValues() : null);
    }

    /**
     * Full-page, no-ad and a missing type are not native.
     */
    public boolean isNative() {
        return ad_type != null && (ad_type.equals(Ad.TYPE_NATIVE_AD) ||
                ad_type.equals(Ad.TYPE_FACEBOOK_NATIVE_AD) ||
                ad_type.equals(Ad.TYPE_GOOGLE_NATIVE_AD) ||
                ad_type.equals(Ad.TYPE_VAST) ||
                ad_type.equals(Ad.AD_TYPE_INDUSTRY_STANDARD)
        );
    }

    /**
     * The dfp_redirect sub type qualifies whatever the ad_type is, as long as ad_type is set.
     */
    public boolean isThirdPartyNetworkAd() {
        return ad_type != null && (ad_type.equals(TYPE_GOOGLE_NATIVE_AD) ||
                ad_type.equals(Ad.TYPE_FACEBOOK_NATIVE_AD) ||
                SUB_TYPE_DFP_REDIRECT.equals(sub_type)
        );
    }

    /**
     * True only when the item carries a DFP unified native ad whose video controller reports video
     * content.
     */
    public boolean isDfpVideoAd() {
        return item != null && item.getDfpUnifiedNativeAd() != null && item.getDfpUnifiedNativeAd().getVideoController().hasVideoContent();
    }

    public boolean isNoAd() {
        return ad_type == null || ad_type.equals(Ad.TYPE_NO_AD);
    }

    public boolean isFullPage() {
        return ad_type != null && ad_type.equals(Ad.TYPE_FULL_PAGE);
    }

    /**
     * Requires item to be non-null. A plain MRAID item must declare exactly 300 by 250; an MRAID
     * AdX item qualifies if any entry in its DFP size list is 300 by 250; other items return
     * false.
     */
    public boolean is300x250Mraid() {
        if (item.isMraidAd()) {
            AdSize size = item.getSize();
            return (size != null && size.getWidth() == 300 && size.getHeight() == 250);
        } else if (item.isMraidAdx()) {
            List<DfpAdSize> sizes = item.getDfp_ad_sizes();
            if (sizes != null && !sizes.isEmpty()) {
                for (DfpAdSize size : sizes) {
                    if (size.getWidth() == 300 && size.getHeight() == 250) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static class ButtonInfo extends JsonBean {
        public List<Button> buttons;
        public boolean disable_gradient;
    }

    public ButtonInfo getButtonInfo() {
        return this.button_info;
    }

    public static class Button extends JsonBean {
        public String text;
        public String click_url;
        public String click_value;
        public String icon_url;
        /**
         * Black when the JSON gives no color; Color.parseColor in getColor throws
         * IllegalArgumentException for a string it cannot parse.
         */
        public String color = "#000000";
        public boolean video_supported;

        public int getColor() {
            return Color.parseColor(color);
        }
    }

    public static class VideoInfo extends JsonBean {
        public String url;
        public boolean vertical;
        public AdMetricValues metric_values;
    }

    public static class Asset extends JsonBean {
        public boolean allowLetterbox;
        public String url;
        public String dfp_asset_id;
        public int width;
        public int height;
        public int safe_zone;
        public List<HotSpot> hot_spots;

        public transient Drawable drawable;

        /**
         * Cover scale: an asset wider in aspect than the w by h box is fitted to the box height,
         * otherwise to its width, so it fills the box and the overflow is cropped. Example: a
         * 1200x600 asset in a 600x600 box has ratio 2 > 1, giving 600/600 = 1.0 with 600 pixels of
         * width cropped.
         */
        public float getScaleFactor(int w, int h) {
            //Determine what the scale factor is
            return (this.width * 1.0f / this.height > w * 1.0f / h) ? h * 1.0f / this.height : w * 1.0f / this.width;
        }

        /**
         * Maps a hotspot from asset pixels to screen pixels, taking the asset as centred in a w by
         * h2 area and scaled by scale. Example: asset 1200x600 at scale 1 on 600x600, a 100x50
         * hotspot at (600, 300) becomes (300, 300) to (400, 350).
         */
        public RectF getHotspotScreenRectF(HotSpot h, float scale, int w, int h2) {
            float screenX = w / 2.0f + ((h.x - this.width / 2.0f) * scale);
            float screenY = h2 / 2.0f + ((h.y - this.height / 2.0f) * scale);
            return new RectF(screenX, screenY, screenX + (h.width * scale), screenY + (h.height * scale));
        }

        public boolean hasImage() {
            return !TextUtils.isEmpty(this.url) || this.drawable != null;
        }
    }

    public static class HotSpot extends JsonBean {
        public boolean video_supported;
        public String click_url;
        public String click_value;
        public List<String> click_tracking_urls;
        public int x;
        public int y;
        public int width;
        public int height;
        public String id;
    }

    /**
     * Runtime-only pretagging data, set and read only through the accessors below.
     */
    private transient AdHints pretaggingAdHints;
    private transient List<DfpAdSize> pretaggingAdSizes;
    private transient List<String> pretaggingExtraKeyValues;

    public void setPretaggingAdHints (AdHints pretaggingAdHints) {
        this.pretaggingAdHints = pretaggingAdHints;
    }

    public AdHints getPretaggingAdHints() {
        return pretaggingAdHints;
    }

    public void setPretaggingAdSizes (List<DfpAdSize> pretaggingAdSizes) {
        this.pretaggingAdSizes = pretaggingAdSizes;
    }

    public List<DfpAdSize> getPretaggingAdSizes() {
        return pretaggingAdSizes;
    }

    public void setPretaggingCategoryExclusionValues (List<String> pretaggingExtraKeyValues) {
        this.pretaggingExtraKeyValues = pretaggingExtraKeyValues;
    }

    public List<String> getPretaggingCategoryExclusionValues() {
        return pretaggingExtraKeyValues;
    }


    /**
     * Ranks assets by the same cover scale as getScaleFactor. The safe pick is replaced by any
     * asset that AdGeometry.isWithinBounds accepts, whatever its scale, or by a letterbox-allowed
     * asset with a smaller scale than the current pick, so list order matters and the last
     * in-bounds asset wins. The unsafe fallback is the asset with the smallest scale. Null assets,
     * a non-positive w or h, or no asset with an image lead to null.
     */
    public Asset getBestAssetToDisplay (int w, int h, boolean allowUnsafeCrops) {
        Asset selectedAsset = null;

        float safeAssetScaling = Float.MAX_VALUE;
        Asset selectedUnsafeAsset = null;
        float unsafeAssetScaling = Float.MAX_VALUE;
        if (this.assets != null && w > 0 && h > 0) {
            for (Asset asset : this.assets) {
                if (asset.hasImage()) {
                    float scale = (asset.width * 1.0f / asset.height > w * 1.0f / h) ? h * 1.0f / asset.height : w * 1.0f / asset.width;
                    if ((scale < safeAssetScaling && asset.allowLetterbox) || AdGeometry.isWithinBounds(asset.width, asset.height, w, h, scale, asset.safe_zone)) {
                        selectedAsset = asset;
                        safeAssetScaling = scale;
                    }

                    if (scale < unsafeAssetScaling) {
                        selectedUnsafeAsset = asset;
                        unsafeAssetScaling = scale;
                    }
                }
            }
        }

        if (selectedAsset != null) {
            //We managed to select a safely-cropped asset
            return selectedAsset;

        } else if (selectedUnsafeAsset != null && allowUnsafeCrops) {
            //We managed to select an asset that will be un-safely cropped
            FLAdManager.log.debug("using un-safely-cropped asset, because we couldn't find a safe one to display: %s %s %s", w, h, this);
            return selectedUnsafeAsset;

        } else {
            //Unable to find a suitable ad asset to show
            FLAdManager.log.debug("couldn't find asset to display: %s %s %s", w, h, this);
            return null;
        }
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    private static final long EXPIRATION_MS = 10 * 60 * 1000; //Ad fill result is expired after 10 minutes

    /**
     * A time of zero or less was never set, so the ad never expires. Example: time 1,000,000 and
     * currentTimeMs 1,600,000 differ by exactly 600,000, which already counts as expired.
     */
    public boolean isExpired(long currentTimeMs) {
        return time > 0 && currentTimeMs - time >= EXPIRATION_MS;
    }
}
