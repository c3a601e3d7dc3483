package flipboard.model;

import flipboard.json.JsonBean;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a service's section list; pageKey is null on the last page.
 */
public class SectionListResult extends JsonBean {
    public List<SectionListItem> items;
    public String pageKey;

    /**
     * Cache filled by getItems. It is transient, so it is left out of the bean's serialized state
     * and rebuilt from items after reading.
     */
    private transient List<ContentDrawerListItem> drawerItems;

    /**
     * The items as drawer rows, with the children of showInline items listed in place.
     */
    public List<ContentDrawerListItem> getItems() {
        // Built once and then reused, so later changes to items do not show up. While items is
        // null this returns null, and the next call tries again.
        if (drawerItems == null && items != null) {
            drawerItems = addInlineChildren(items);
        }
        return drawerItems;
    }

    /**
     * An item marked showInline is replaced by a header with its title followed by its own items;
     * every other item is kept as it is.
     */
    public static List<ContentDrawerListItem> addInlineChildren(List<SectionListItem> items) {
        // The size is only a starting capacity; the list grows past it when inline children add
        // rows.
        List<ContentDrawerListItem> result = new ArrayList<>(items.size());
        for (SectionListItem item : items) {
            // Example: [A, B(showInline, children C, D)] gives 4 rows: A, a header titled B, C, D.
            // A showInline item with null items stays a plain row.
            if (item.showInline && item.items != null) {
                result.add(new ContentDrawerListItemHeader(item.getTitle(), null));
                // Recursive, so nested showInline children are flattened too, each under its own
                // header.
                result.addAll(addInlineChildren(item.items));
            } else {
                result.add(item);
            }
        }
        return result;
    }
}
