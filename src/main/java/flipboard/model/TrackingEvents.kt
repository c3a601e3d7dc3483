package flipboard.model

import flipboard.json.JsonBean

/**
 * Property is named Tracking to match the serialized key; the list may be null.
 */
class TrackingEvents(val Tracking: List<Tracking>?): JsonBean()
