package flipboard.activities

/**
 * Always built with kind 2 and a null third argument.
 */
class TypedStringHolder(
        stringValue: String) : PageKind(2, stringValue, null)
