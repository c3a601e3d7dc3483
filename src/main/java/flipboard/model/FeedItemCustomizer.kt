/*
 * Ties a set of customizations to an id and a url that can be reassigned.
 */
package flipboard.model

import flipboard.json.JsonBean

class FeedItemCustomizer(
	var url: String?,
	val id: String?,
	val customizations: FeedItemCustomizations?
) : JsonBean()
