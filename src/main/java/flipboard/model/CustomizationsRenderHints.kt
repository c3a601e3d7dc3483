/*
 * Carries the display hints that a feed item customization reads from JSON: size, numbering,
 * style, autoplay, overlays, and a gallery with its layout and click-out buttons.
 */
package flipboard.model

import com.google.gson.annotations.SerializedName
import flipboard.json.JsonBean

class CustomizationsRenderHints(
	val size: Size?,
	val numbered: Boolean = false,
	val style: String?,
	val autoplayWithoutSound: Boolean = true,
	val multipageSpan: Int,
	var overlays: List<OverlayCustomizations>?,
	val galleryLayoutBoxIndex: Int,
	val galleryTitle: String?,
	val galleryId: String?,
	var galleryLayout: List<GalleryCustomizations>?,
	val galleryDescription: String?,
	val galleryClickOutButtonText: String?,
	val galleryClickOutButtonURL: String?,
	val clickOutButtonText: String?,
	val clickOutButtonURL: String?,
) : JsonBean() {

	/**
	 * Each constant is read from the lowercase JSON string named in its SerializedName annotation.
	 */
	enum class Size {
		@SerializedName("small")
		Small,

		@SerializedName("medium")
		Medium,

		@SerializedName("large")
		Large
	}

	companion object {
		/**
		 * A named value that style can hold.
		 */
		const val STYLE_INTRO = "intro"
	}
}
