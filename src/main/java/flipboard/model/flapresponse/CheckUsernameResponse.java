package flipboard.model.flapresponse;

/**
 * Whether the user name that was asked about is free to take.
 */
public class CheckUsernameResponse extends FlipboardBaseResponse {
    /**
     * The name this answer is about. Compare it with the name now entered before using available.
     */
    public String username;
    public boolean available;
}
