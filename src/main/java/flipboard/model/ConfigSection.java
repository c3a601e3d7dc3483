package flipboard.model;

/**
 * A section entry of the content guide config; with a brick it is shown as an image tile.
 */
public class ConfigSection extends ContentDrawerListItemSection {
    public String feedType;
    public String subhead;
    public ConfigBrick brick;
    public Author author;

    @Override
    public int getItemType() {
        // Type 4 always; a brick changes how it is drawn, not this.
        return 4;
    }
}
