/*
 * Holds a customization's title, text, render hints and storyboard arrow flag, read from JSON.
 */
package flipboard.model

import flipboard.json.JsonBean

class FeedItemCustomizations(
	val title: String?,
	val text: String?,
	val itemRenderHints: CustomizationsRenderHints?,
	val storyboardArrowHintDisabled: Boolean = false,
) : JsonBean()
