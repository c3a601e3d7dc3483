package flipboard.service;

/**
 * Item with a numeric id and a human readable label.
 */
public interface LabeledItem {

    /**
     * Numeric identifier of the item.
     */
    int getId();

    String getLabel();
}
