package flipboard.event.bus;

import flipboard.toolbox.events.EventRelay;

/**
 * App-wide bus for events that are not tied to one object, such as a logout or a user change.
 */
public class EventBus {

    /**
     * Created once with the class; every getDefault caller shares this instance and its one relay.
     */
    private static final EventBus DEFAULT = new EventBus();

    private final EventRelay<Object> relay = new EventRelay<>();

    public static EventBus getDefault() {
        return DEFAULT;
    }

    public void post(Object event) {
        relay.post(event);
    }
}
