/*
 * Terms state that holds a private accepted flag given at construction.
 */
package flipboard.terms

class TermsStatus(private val accepted: Boolean): TermsState()
