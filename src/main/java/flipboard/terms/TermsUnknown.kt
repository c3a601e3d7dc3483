/*
 * Terms state subclass that carries no data at all.
 */
package flipboard.terms

class TermsUnknown : TermsState()
