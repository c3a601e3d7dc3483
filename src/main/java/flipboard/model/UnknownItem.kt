package flipboard.model

/**
 * Stand-in item for an item of an unrecognized type.
 */
class UnknownItem<T>(core: ItemCore<T>, sourceUrl: String) :
        ValidClickableItem<T>("synthetic-client-unknown-item-type", core, sourceUrl)
