/*
 * Process-wide publish/subscribe bus keyed by event interface class. Listeners register against
 * one class; sendEvent calls every listener of that class synchronously on the sender's thread
 * while holding syncObject. deRegisterListener removes a listener from all classes. Only the six
 * classes put in by the constructor have lists, and any other class yields a null list.
 */
package nu.draranor.inbrowser.lib.handler;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * This class handles cascading of events to views where they should be drawn (progress/percent)
 */
public class EventHandler {

    private static EventHandler instance;
    /**
     * Guards listener registration, removal and delivery. It is public, so outside code can lock
     * on it too.
     */
    public static Object syncObject = new Object();
    /**
     * Each list is in registration order, which is also the delivery order.
     */
    private final Map<Class, List<EventListener>> listeners = new HashMap<>();

    private EventHandler() {
        synchronized (syncObject) {
            listeners.put(PageTitleUpdateEvent.class, new ArrayList<EventListener>());
            listeners.put(FaviconUpdateEvent.class, new ArrayList<EventListener>());
            listeners.put(ProgressUpdateEvent.class, new ArrayList<EventListener>());
            listeners.put(NewTabEvent.class, new ArrayList<EventListener>());
            listeners.put(FullscreenChangeEvent.class, new ArrayList<EventListener>());
            listeners.put(SnackEvent.class, new ArrayList<EventListener>());
        }
    }

    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static EventHandler getInstance() {
        if (instance == null) {
            instance = new EventHandler();
        }
        return instance;
    }

    public interface Event {
        UUID getId();
    }

    public interface EventListener<T> {
        void onEvent(T event);
    }

    public interface ProgressUpdateEvent extends Event {

        int getProgress();
    }

    public interface NewTabEvent extends Event {
        String getUrl();
    }

    public interface PageTitleUpdateEvent extends Event {

        String getTitle();
    }

    public interface FaviconUpdateEvent extends Event {

        Bitmap getIcon();

        String getUrl();

        String getTitle();
    }

    public interface FullscreenChangeEvent extends Event {
        boolean useFullscreen();
    }

    public interface SnackEvent extends Event {
        String getSnackText();
        String getActionText();
        int getDuration();
        View.OnClickListener getAction();
        View getSnackView();
    }

    /**
     * An unregistered event class gives a NullPointerException here. Registering the same listener
     * twice makes it receive each event twice.
     */
    public void registerListener(Class eventType, EventListener eventListener) {
        synchronized (syncObject) {
            listeners.get(eventType).add(eventListener);
        }
    }

    /**
     * Any exception, whether from an unknown class or a listener, is caught and logged, and the
     * remaining listeners for that event are skipped. A listener that registers or deregisters on
     * the same list during onEvent causes a ConcurrentModificationException with the same effect.
     */
    public void sendEvent(Class eventType, Event event) {
        try {
            synchronized (syncObject) {
                for (EventListener listener : listeners.get(eventType)) {
                    listener.onEvent(event);
                }
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "Error sending " + eventType.getName() + " events to subscribers.");
        }
    }

    public void deRegisterListener(EventListener eventListener) {
        synchronized (syncObject) {
            Iterator<List<EventListener>> i = listeners.values().iterator();
            while (i.hasNext()) {
                List<EventListener> eventListenerList = i.next();

                // remove drops only the first occurrence in each list, so a doubly registered
                // listener stays once.
                eventListenerList.remove(eventListener);
            }
        }
    }

}
