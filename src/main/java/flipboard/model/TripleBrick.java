package flipboard.model;

/**
 * Up to three perRow-3 bricks in one row: the wrapped first brick and the bricks of the next two
 * sections.
 */
public class TripleBrick extends ConfigBrick {
    /**
     * Private so that it is only set through setBrick, which also copies the fields.
     */
    private ConfigBrick brick;
    public ConfigBrick secondColumn;
    public ConfigBrick thirdColumn;

    public ConfigBrick getBrick() {
        return brick;
    }

    /**
     * Takes the wrapped brick's image, size and flags, so the row is drawn like its first brick.
     */
    public void setBrick(ConfigBrick brick) {
        this.brick = brick;
        // With null only the reference is cleared. Fields copied earlier keep their old values.
        if (brick != null) {
            // Copied once at call time, so later changes to the wrapped brick are not followed.
            // secondColumn and thirdColumn are left untouched.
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
    public boolean isTripleBrick() {
        return true;
    }
}
