package flipboard.model;

/**
 * A header row of a drawer list; category, when set, names the group the header starts.
 */
public class ContentDrawerListItemHeader extends ContentDrawerListItemBase {
    public String category;

    public ContentDrawerListItemHeader(String title, String category) {
        this.title = title;
        this.category = category;
    }

    @Override
    public int getItemType() {
        // Type 1 for every header, whatever its category.
        return 1;
    }
}
