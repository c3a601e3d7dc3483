/*
 * Declares a store type that adds no members to Predicate.
 */
package flipboard.toolbox.listeners

interface KeyValueStore : Predicate
