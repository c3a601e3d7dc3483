/*
 * Outcome that carries the first keyword the brand safety regex found in a text.
 */
package flipboard.util

class BrandSafetyMatch(val keyword: String) : BrandSafetyResult()
