package flipboard.app.flipping;

import rx.functions.Action1;

/**
 * Settings of the page flipping that the app sets at start: where errors are reported and whether
 * page bitmaps are unloaded.
 */
public class FlipSettings {
    /** Gets the errors of the flipping code; null drops them. */
    public static Action1<Throwable> errorHandler;
    /** Whether page bitmaps are released while flipping is not on screen. */
    public static boolean unloadBitmaps;
}
