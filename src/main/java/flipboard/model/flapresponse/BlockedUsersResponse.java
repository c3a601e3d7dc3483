package flipboard.model.flapresponse;

import java.util.List;

import flipboard.model.FeedSectionLink;

/**
 * Answer to the blocked-users request: the profiles the user blocked.
 */
public class BlockedUsersResponse extends FlipboardBaseResponse {
    /**
     * One link per blocked profile. This answer carries no pageKey.
     */
    public List<FeedSectionLink> items;
}
