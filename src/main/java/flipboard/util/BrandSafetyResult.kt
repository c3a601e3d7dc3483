/*
 * Base type for the outcomes of matching one text against a keyword regex.
 */
package flipboard.util

sealed class BrandSafetyResult
