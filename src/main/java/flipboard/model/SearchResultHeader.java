package flipboard.model;

/**
 * A header row of search results; a Top header shows the service's icon with its title.
 */
public class SearchResultHeader extends ContentDrawerListItemBase {
    public enum HeaderType {
        Top
    }

    /**
     * Top is the only kind; any other header leaves type null.
     */
    public HeaderType type;
    public String service;
    public String categoryList;

    @Override
    public int getItemType() {
        return 12;
    }
}
