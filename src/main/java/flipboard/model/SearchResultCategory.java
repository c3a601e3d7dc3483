package flipboard.model;

import flipboard.json.JsonBean;

import java.util.List;

/**
 * The hits of one category of a search; moreResult, when set, is the key that asks for the rest.
 */
public class SearchResultCategory extends JsonBean {
    public String category;
    public String categoryTitle;
    /**
     * Null means no further hits can be asked for.
     */
    public String moreResult;
    public List<SearchResultItem> searchResultItems;
}
