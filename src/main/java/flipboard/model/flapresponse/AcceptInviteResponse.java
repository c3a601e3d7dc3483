package flipboard.model.flapresponse;

import flipboard.model.TocSection;

import java.util.List;

/**
 * Answer to accepting an invitation to contribute: the magazine, and whether it was newly joined.
 */
public class AcceptInviteResponse extends FlipboardBaseResponse {
    /**
     * False means accepting did not add a new membership.
     */
    public boolean created;
    public List<TocSection> results;
}
