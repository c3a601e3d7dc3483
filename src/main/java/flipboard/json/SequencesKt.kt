/*
 * Collects every remaining item of a line iterator into a list, then closes the iterator.
 */
package flipboard.json

fun <T> LineIterator<T>.toList(): List<T> = asSequence().toList().also { close() }
