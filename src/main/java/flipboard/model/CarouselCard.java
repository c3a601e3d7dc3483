package flipboard.model;

import java.util.List;

/**
 * A row holding the spotlight sections that the drawer shows as an auto-scrolling carousel.
 */
public class CarouselCard extends ContentDrawerListItemBase {
    public List<ConfigSection> sections;

    @Override
    public int getItemType() {
        // Type code the drawer adapter reads to build the carousel row.
        return 14;
    }
}
