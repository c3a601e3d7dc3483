/*
 * Models an entry in a content drawer section list, which may hold nested entries. It is built
 * either from a FeedItem, turning its sub-items recursively into child SectionListItems, or
 * through the no-argument constructor with its fields set afterwards. In the second case, the
 * items list becomes children on the first getChildren call. The overrides report folder, disabled
 * and image-hiding state from its own fields.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

public class SectionListItem extends ContentDrawerListItemSection {
    public String type;
    public boolean _default;
    public String pageKey;
    public List<SectionListItem> items;
    public boolean showInline;
    public boolean disabled;
    public boolean imageURLHiddenInList;

    public SectionListItem(FeedItem feedItem) {
        this.title = feedItem.getTitle();
        this.remoteid = feedItem.getRemoteid();
        this.pageKey = feedItem.getPageKey();
        List<FeedItem> feedItems = feedItem.getItems();
        // A FeedItem without sub-items leaves children null; otherwise each sub-item becomes a
        // child, recursing to any depth.
        if (feedItems != null) {
            this.children = new ArrayList<ContentDrawerListItem>(feedItems.size());
            for (int i = 0, size = feedItems.size(); i < size; i++) {
                this.children.add(new SectionListItem(feedItems.get(i)));
            }
        }
    }

    public SectionListItem() {
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        // Children are built from items once and cached. If children was already set, for example
        // by the FeedItem constructor, items is ignored. With both null, this returns null.
        if (this.children == null && this.items != null) {
            this.children = SectionListResult.addInlineChildren(this.items);
        }
        return this.children;
    }

    @Override
    public boolean isFolder() {
        // A non-null pageKey makes the entry a folder even when the parent class would not.
        return super.isFolder() || this.pageKey != null;
    }

    @Override
    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public boolean hideImageURL() {
        return imageURLHiddenInList;
    }

    @Override
    public int getItemType() {
        return 8;
    }
}
