package event.bus.core;

/**
 * Stand-in for the host app's event bus message (outside code, not served by any registry).
 * Carries the event's data; a consumed message goes to no further listener.
 */
public class EventMessage {
    public final String name;
    public Object data;
    private boolean consumed;

    public EventMessage(String name, Object data) {
        this.name = name;
        this.data = data;
    }

    public void consume() {
        consumed = true;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public interface Listener {
        void onEvent(EventMessage ev);
    }
}
