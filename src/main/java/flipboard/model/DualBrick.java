package flipboard.model;

/**
 * Two perRow-2 bricks shown side by side: the wrapped first brick and the brick of the section
 * after it.
 */
public class DualBrick extends ConfigBrick {
    private ConfigBrick brick;
    public ConfigBrick childBrick;

    public ConfigBrick getBrick() {
        return brick;
    }

    /**
     * Takes the wrapped brick's image, size and flags, so the pair is drawn like its first brick.
     */
    public void setBrick(ConfigBrick brick) {
        // Only the fields below are copied; childBrick is left as it was.
        this.brick = brick;
        // Null clears the wrapped brick but keeps the fields copied from an earlier brick.
        if (brick != null) {
            largeURL = brick.largeURL;
            imageURL = brick.imageURL;
            mediumURL = brick.mediumURL;
            smallURL = brick.smallURL;
            width = brick.width;
            height = brick.height;
            showTitle = brick.showTitle;
            showAddButton = brick.showAddButton;
            perRow = brick.perRow;
            showAuthor = brick.showAuthor;
            section = brick.section;
        }
    }

    @Override
    public boolean isDualBrick() {
        return true;
    }
}
