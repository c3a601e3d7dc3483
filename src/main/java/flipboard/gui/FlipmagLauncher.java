package flipboard.gui;

/**
 * A view whose text size can be applied as a unit type and a size in that unit.
 */
public interface FlipmagLauncher {
    /**
     * The unit comes first, then the size measured in that unit.
     */
    void applyTextSize(int type, int size);
}
