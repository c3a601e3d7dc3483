package flipboard.event

/**
 * Posted on the default [flipboard.event.bus.EventBus] when the user logs out; [restart] tells
 * whether the first launch screen was started afterwards.
 */
class LogoutEvent(val restart: Boolean)
