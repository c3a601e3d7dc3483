package flipboard.createMagazine;

import flipboard.model.Magazine;
import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * Answer to creating a magazine: the new magazine.
 */
public class CreateMagazineResponse extends FlipboardBaseResponse {
    /**
     * Null when the creation failed; read it together with success.
     */
    public Magazine magazine;
}
