package flipboard.model.flapresponse;

import flipboard.json.JsonBean;
import flipboard.model.SearchResultItem;

import java.util.List;

/**
 * One line of a search by type: the hits of one category.
 */
public class SectionSearchResponse extends JsonBean {
    /**
     * This is a JsonBean rather than a FlipboardBaseResponse, since it holds only one category of
     * a larger answer.
     */
    public List<SearchResultItem> searchResultItems;
}
