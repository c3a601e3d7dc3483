/*
 * Holds a franchise group item plus the position and titles of one page within it, and round-trips
 * them through a Bundle. toBundle stores the item by its id and section id, not the item itself.
 * fromBundle looks the section up on the current user and the item inside it, returning null if
 * either is not found.
 */
package flipboard.gui.section;

import android.os.Bundle;

import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

public class FranchisePageInfo {
    /**
     * Both counters start at -1 until set.
     */
    public int pageInFranchise = -1;
    public int totalPagesInFranchise = -1;
    String remoteId;
    String title;
    public final FeedItem item;
    public String footerTitle;

    public FranchisePageInfo(FeedItem item) {
        this.item = item;
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("franchiseGroupItemId", item.getId());
        b.putString("franchiseGroupItemSectionId", item.getSectionID());
        b.putString("title", title);
        b.putString("footerTitle", footerTitle);
        b.putString("remoteid", remoteId);
        b.putInt("pageInFranchise", pageInFranchise);
        b.putInt("totalPagesInFranchise", totalPagesInFranchise);
        return b;
    }

    public static FranchisePageInfo fromBundle(Bundle b) {
        FlipboardManager fm = FlipboardManager.getInstance();
        String franchiseSectionId = b.getString("franchiseGroupItemSectionId");
        Section franchiseSection = fm.getUser().findSection(franchiseSectionId);
        if (franchiseSection != null) {
            String franchiseItemId = b.getString("franchiseGroupItemId");
            FeedItem franchiseItem = franchiseSection.findItemById(franchiseItemId);
            if (franchiseItem != null) {
                FranchisePageInfo franchisePageInfo = new FranchisePageInfo(franchiseItem);
                // Bundle.getInt returns 0, not -1, when a key is absent.
                franchisePageInfo.pageInFranchise = b.getInt("pageInFranchise");
                franchisePageInfo.totalPagesInFranchise = b.getInt("totalPagesInFranchise");
                franchisePageInfo.remoteId = b.getString("remoteid");
                franchisePageInfo.title = b.getString("title");
                franchisePageInfo.footerTitle = b.getString("footerTitle");
                return franchisePageInfo;
            }
        }
        return null;
    }
}
