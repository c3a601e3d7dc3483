/*
 * Subclasses BrandSafetyResult without adding or overriding any member.
 */
package flipboard.util

class DefaultConfig : BrandSafetyResult() {

}
