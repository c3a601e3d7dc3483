package flipboard.activities

/**
 * Always built with kind 2.
 */
class TypedStringHolder(
        stringValue: String?) : PageKind(2, stringValue)
