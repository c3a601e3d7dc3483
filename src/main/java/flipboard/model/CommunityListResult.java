package flipboard.model;

import flipboard.json.JsonBean;

import java.util.List;

/**
 * Container for a list of communities
 */
public class CommunityListResult extends JsonBean {
    /**
     * Communities returned as magazines.
     */
    public List<Magazine> communities;
}
