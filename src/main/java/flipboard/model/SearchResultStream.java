package flipboard.model;

import flipboard.json.JsonBean;

import java.util.List;

/**
 * A search answer as one object: its categories in display order.
 */
public class SearchResultStream extends JsonBean {
    /**
     * Null when the JSON has no stream field, like any unset field.
     */
    public List<SearchResultCategory> stream;
}
