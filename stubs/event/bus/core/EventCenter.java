package event.bus.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host app's event bus (outside code, not served by any registry).
 * Listeners are kept per event name; a dispatch calls them in order of priority, highest
 * first, until one consumes the message.
 */
public class EventCenter {
    private static EventCenter instance;

    public final Map<String, List<Entry>> listeners = new HashMap<>();

    public static synchronized EventCenter getInstance() {
        if (instance == null) {
            instance = new EventCenter();
        }
        return instance;
    }

    public synchronized void addListener(String name, int priority, EventMessage.Listener listener) {
        List<Entry> list = listeners.get(name);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(name, list);
        }
        int index = 0;
        while (index < list.size() && list.get(index).priority >= priority) {
            index++;
        }
        list.add(index, new Entry(priority, listener));
    }

    public void dispatchEvent(String name, Object data) {
        List<Entry> list;
        synchronized (this) {
            list = listeners.containsKey(name) ? new ArrayList<>(listeners.get(name)) : new ArrayList<Entry>();
        }
        EventMessage message = new EventMessage(name, data);
        for (Entry entry : list) {
            entry.listener.onEvent(message);
            if (message.isConsumed()) {
                return;
            }
        }
    }

    public static class Entry {
        final int priority;
        final EventMessage.Listener listener;

        Entry(int priority, EventMessage.Listener listener) {
            this.priority = priority;
            this.listener = listener;
        }
    }
}
