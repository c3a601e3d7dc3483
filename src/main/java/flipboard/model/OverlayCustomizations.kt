/*
 * Holds overlay text and image settings: four insets, alignment and font strings, image size
 * limits, an optional click-out URL and a multipage index, with no defaults.
 */
package flipboard.model

import flipboard.json.JsonBean

class OverlayCustomizations(
    val imageMaxHeight: Float,
    val bottomInset: Float,
    val verticalAlignment: String?,
    val rightInset: Float,
    val fontWeight: String?,
    val fontType: String?,
    val topInset: Float,
    val image: Image?,
    val horizontalAlignment: String?,
    val leftInset: Float,
    val fontSize: Int,
    val lineHeightMultiple: Float,
    val imageMaxWidth: Float,
    val text: String?,
    val clickOutURL: String?,
    val targetMultipageIndex: Int
) : JsonBean()
