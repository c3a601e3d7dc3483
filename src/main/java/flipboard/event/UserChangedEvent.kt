package flipboard.event

/**
 * Posted on the default [flipboard.event.bus.EventBus] when another user replaces the current one.
 */
class UserChangedEvent
