package alsalio.alsalio2.autoUpdate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Notify listeners that an update has been done by the auto update service
 */
public class GlobalEventBus {

    private static final GlobalEventBus ourInstance = new GlobalEventBus();
    /**
     * Holds at most one listener, because addListener clears the list before adding.
     */
    private static List<AutoUpdateListener> listeners = new CopyOnWriteArrayList<>();


    /**
     * Add new auto update listener in event bus, replacing any previous one
     */
    public static void addListener(AutoUpdateListener listener) {
        if (listeners == null) listeners = new CopyOnWriteArrayList<>();
        // Adding the listener already registered changes nothing, and a null listener is ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.clear();
            listeners.add(listener);
        }
    }

    /**
     * Remove custom event bus  listener
     */
    public static void removeListener(AutoUpdateListener listener) {
        if (listener != null && listeners.contains(listener)) {
            // Clears only when the given listener is the registered one, so a stale screen cannot
            // remove a newer one.
            listeners.clear();
        }
    }

    /**
     * When a new auto update has been received, notify all listeners
     *
     * @param messageAutoUpdate new auto update message
     */
    static void autoUpdateReceived(MessageAutoUpdate messageAutoUpdate) {
        System.out.println("Auto Update Received: " + messageAutoUpdate.getSensorId());
        // Called on the Pusher callback thread, so listeners must move to the UI thread
        // themselves. The list is copied on each change, so a screen adding or removing its
        // listener meanwhile leaves this iteration as it began.
        for (AutoUpdateListener listener : listeners) {
            listener.onAutoUpdate(messageAutoUpdate);
        }
    }

    public static GlobalEventBus getInstance() {
        return ourInstance;
    }

    /**
     * Private constructor ensures a single instance of event bus
     */
    private GlobalEventBus() {
    }
}
