package flipboard.model

/**
 * An item that opens a URL when tapped.
 */
abstract class ValidClickableItem<T>(type: String, core: ItemCore<T>, val sourceUrl: String) :
        ValidItem<T>(type, core)
