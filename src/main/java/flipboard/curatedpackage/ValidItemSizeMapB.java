/*
 * Maps each ValidItem.Size ordinal to a one-based case number for switch lookups: Small to 1,
 * Medium to 2, Large to 3.
 */
package flipboard.curatedpackage;

import flipboard.model.ValidItem;

/**
 * Ordinal lookup table used when switching over ValidItem.Size.
 */
public final class ValidItemSizeMapB {
    /**
     * Sized by the enum's constant count, so any constant not set below keeps the default 0.
     */
    public static final int[] $SwitchMap$flipboard$model$ValidItem$Size = new int[ValidItem.Size.values().length];

    static {
        $SwitchMap$flipboard$model$ValidItem$Size[ValidItem.Size.Small.ordinal()] = 1;
        $SwitchMap$flipboard$model$ValidItem$Size[ValidItem.Size.Medium.ordinal()] = 2;
        $SwitchMap$flipboard$model$ValidItem$Size[ValidItem.Size.Large.ordinal()] = 3;
    }
}
