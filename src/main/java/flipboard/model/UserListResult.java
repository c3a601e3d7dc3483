package flipboard.model;

import flipboard.json.JsonBean;

import java.util.List;

/**
 * One page of a list of people; pageKey is null on the last page.
 */
public class UserListResult extends JsonBean {
    public List<FeedSectionLink> items;
    /**
     * Null marks the last page, so paging stops there.
     */
    public String pageKey;
}
