package flipboard.model

/**
 * The private constructor means only code inside this class can create subclasses. The last
 * argument to ValidItem is always null.
 */
abstract class ValidClickableItem<T> private constructor(id: String?, core: ItemCore<T>, val sourceUrl: String?) :
        ValidItem<T>(id, core, null)
