/*
 * Models a group of feed items shown together, with its metrics, usage type and a list of render
 * hints. getPageboxHints picks the first hint whose type is one of the known pagebox kinds, and
 * samePage compares two groups by that hint's pageIndex. Items live in a mutable list that
 * addItems appends to and clearItems empties.
 */
package flipboard.model;

import flipboard.json.JsonBean;
import flipboard.toolbox.Util;

import java.util.ArrayList;
import java.util.List;

public class SidebarGroup extends JsonBean {
    private static final String USAGE_TYPE_MAGAZINE = "magazines";

    public String groupId;
    public String title;
    public String description;
    /**
     * The list starts out empty, but the field is public and can be reassigned, which is why
     * hasItems still checks for null.
     */
    public List<FeedItem> items = new ArrayList<>(10);
    public List<Metric> metrics;
    public String usageType;
    public List<RenderHints> renderHints;
    public String impressionValue;
    public boolean showInline;

    public void clearItems() {
        items.clear();
    }

    public RenderHints getPageboxHints() {
        if (renderHints == null) {
            return null;
        }
        // Scans in list order and returns the first hint of a listed pagebox kind. Hints with a
        // null or other type are skipped, and if nothing matches the method returns null.
        for (RenderHints hints : renderHints) {
            if (hints.type != null) {
                switch (hints.type) {
                    case RenderHints.PAGEBOX_GRID:
                    case RenderHints.PAGEBOX_LIST:
                    case RenderHints.PAGEBOX_SUGGESTED_FOLLOW_MAG_MAKERS:
                    case RenderHints.PAGEBOX_SUGGESTED_FOLLOW_MAGAZINES:
                    case RenderHints.PAGEBOX_EXPANDABLE:
                    case RenderHints.PAGEBOX_CAROUSEL:
                    case RenderHints.PAGEBOX_CREATE_ACCOUNT:
                    case RenderHints.PAGEBOX_ADD_SERVICE:
                    case RenderHints.PAGEBOX_FIND_FRIENDS:
                    case RenderHints.PAGEBOX_COMPLETE_PROFILE:
                        return hints;
                }
            }
        }
        return null;
    }

    public boolean hasItems() {
        return items != null && !items.isEmpty();
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void addItems(List<FeedItem> items) {
        // Appends after the existing items; passing null makes addAll throw.
        this.items.addAll(items);
    }

    public void setImpressionValue(String impressionValue) {
        this.impressionValue = impressionValue;
    }

    public boolean samePage(SidebarGroup otherGroup) {
        if (otherGroup == null) {
            return false;
        }
        RenderHints renderHints = getPageboxHints();
        RenderHints otherRenderHints = otherGroup.getPageboxHints();
        // When both groups have hints, equal pageIndex values mean the same page, so 2 and 2 give
        // true. Otherwise the references are compared: two groups without a pagebox hint match,
        // while a group with one and a group without do not.
        if (renderHints != null && otherRenderHints != null) {
            return getPageboxHints().pageIndex == otherGroup.getPageboxHints().pageIndex;
        }
        return renderHints == otherRenderHints;
    }

    public boolean isMagazineUsageType() {
        // Calling equals on the constant keeps a null usageType false.
        return USAGE_TYPE_MAGAZINE.equals(usageType);
    }

    public static String getPageboxNavFrom(String key) {
        // Example: key "grid" gives "pagebox_grid"; a null key gives "pagebox_null".
        return "pagebox_" + key;
    }

    public static class RenderHints extends JsonBean {
        public static final String PAGEBOX_GRID = "pageboxGrid";
        public static final String PAGEBOX_LIST = "pageboxList";
        public static final String PAGEBOX_CAROUSEL = "pageboxCarousel";
        public static final String PAGEBOX_EXPANDABLE = "pageboxExpandable";
        public static final String PAGEBOX_CREATE_ACCOUNT = "pageboxCreateAccount";
        public static final String PAGEBOX_ADD_SERVICE = "pageboxAddService";
        public static final String PAGEBOX_FIND_FRIENDS = "pageboxFindFriends";
        public static final String PAGEBOX_COMPLETE_PROFILE = "pageboxCompleteProfile";
        public static final String PAGEBOX_SUGGESTED_FOLLOW_MAG_MAKERS = "recommendedMagmakers";
        public static final String PAGEBOX_SUGGESTED_FOLLOW_MAGAZINES = "recommendedMagazines";
        public static final List<String> EDU_MODULES = Util.listOf(RenderHints.PAGEBOX_ADD_SERVICE, RenderHints.PAGEBOX_CREATE_ACCOUNT, RenderHints.PAGEBOX_FIND_FRIENDS,
                RenderHints.PAGEBOX_COMPLETE_PROFILE);

        public String type;
        public boolean showImages;
        public String textColor;
        public String backgroundColor;
        public Image backgroundImage;
        public String dividerColor;
        public String titleColor;
        /**
         * samePage compares this value; as an int it is 0 unless set.
         */
        public int pageIndex;
        public Image logoImage;
        public String style;
    }
}
