/*
 * Gives each TabletTocActivity.Action a small case number keyed by its ordinal, so a switch over
 * actions can branch on ints: OPEN_PROFILE is 1, OPEN_TILES_PAGE is 2, OPEN_NOTIFICATIONS is 3,
 * and any other action stays 0.
 */
package flipboard.home;

/**
 * Switch lookup table for TabletTocActivity.Action values.
 */
public final class TabletTocActionMap {
    public static final int[] $SwitchMap$flipboard$home$TabletTocActivity$Action = new int[TabletTocActivity.Action.values().length];

    static {
        $SwitchMap$flipboard$home$TabletTocActivity$Action[TabletTocActivity.Action.OPEN_PROFILE.ordinal()] = 1;
        $SwitchMap$flipboard$home$TabletTocActivity$Action[TabletTocActivity.Action.OPEN_TILES_PAGE.ordinal()] = 2;
        $SwitchMap$flipboard$home$TabletTocActivity$Action[TabletTocActivity.Action.OPEN_NOTIFICATIONS.ordinal()] = 3;
    }
}
