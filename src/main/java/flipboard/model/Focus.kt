package flipboard.model

/**
 * The most interesting point of an image, as fractions (0 to 1) of its width and height.
 */
class Focus(val x: Float, val y: Float)
