package flipboard.model;

/**
 * A header row that shows the current content guide edition and opens the edition switcher.
 */
public class ContentDrawerListItemHeaderWithGuideSwitcher extends ContentDrawerListItemBase {
    public GuideSwitch guideSwitcherItem;

    public ContentDrawerListItemHeaderWithGuideSwitcher(GuideSwitch guideSwitcherItem) {
        this.guideSwitcherItem = guideSwitcherItem;
    }

    @Override
    public int getItemType() {
        // Type 13 keeps it apart from plain headers, which return 1.
        return 13;
    }
}
