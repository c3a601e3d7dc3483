/*
 * Sealed base for the terms states carried by the TermsOfUse relay.
 */
package flipboard.terms

sealed class TermsState
