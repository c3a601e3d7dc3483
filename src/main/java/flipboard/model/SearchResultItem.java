package flipboard.model;

import flipboard.json.JsonBean;

/**
 * One search hit (a topic, profile, magazine or story), also used for @mention suggestions. The
 * category fields group the hits of a full search.
 */
public class SearchResultItem extends JsonBean {
    public static final String FEED_TYPE_TOPIC = "topic";
    public static final String FEED_TYPE_PROFILE = "profile";
    public static final String FEED_TYPE_MAGAZINE = "magazine";
    public static final String FEED_TYPE_STORY = "story";
    public static final String FEED_TYPE_KEYWORD_SEARCH = "keyword_search";
    /** Marks the placeholder row shown while a search is running; never sent by the server. */
    public static final String FEED_TYPE_LOADING = "loading";

    public String title;
    /**
     * Declared as Object, so its runtime type must be checked before use.
     */
    public Object remoteid;
    public String feedType;
    public String service;
    public String imageURL;
    public String description;
    public String userid;
    public String verifiedType;
    public String customizationType;

    /**
     * Set on hits of a full search; mention suggestions may lack these category fields.
     */
    public String categoryList;
    public double categoryListWeight;
    public String categoryTitle;
    public double categoryWeight;

    /** The text typed after "@" that this suggestion answers; set by the mention field. */
    public String searchTerm;
}
