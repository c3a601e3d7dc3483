package flipboard.json

/**
 * Reads these JSON bytes as an object of the given class; null when they cannot be read.
 */
fun <T> ByteArray.getObject(type: Class<T>): T? = Json.fromBytes(this, type)
