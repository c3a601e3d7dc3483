/*
 * Holds one gallery layout entry's frame as a nullable list of floats read from JSON.
 */
package flipboard.model

import flipboard.json.JsonBean

class GalleryCustomizations(
    val frame: List<Float>?,
) : JsonBean()
