package flipboard.model.flapresponse;

import flipboard.model.Commentary;

import java.util.List;

/**
 * One page of the contributors or members of a magazine; pageKey is null on the last page.
 */
public class ContributorsResponse extends FlipboardBaseResponse {
    public List<Commentary> contributors;
    /**
     * Null on the last page. Otherwise ask again with it to get the next page.
     */
    public String pageKey;
}
