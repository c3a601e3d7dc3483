package flipboard.model.flapresponse;

/**
 * Answer to adding favorites: the favorites as they now stand, and on failure whether the limit
 * was reached.
 */
public class AddFavoritesResponse extends FlipboardBaseResponse {
    /**
     * Read on failure to tell a full favorites list from other errors.
     */
    public boolean maxReached;
    public FavoritesResponse favorites;
}
