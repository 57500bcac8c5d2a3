package cz.drabevex.securewinbox.services;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Definition of event type with related callback executors and subscriber callbacks.
 */
public class EventTypeDef<T> {

    private final String eventType;
    private final Class<T> clazz;
    private final List<EventCallback<T>> callbacks = new ArrayList<>();

    public EventTypeDef(String eventType, Class<T> clazz) {
        this.eventType = eventType;
        this.clazz = clazz;
    }

    public void addCallback(EventCallback<T> callback) {
        callbacks.add(callback);
    }

    public void addCallback(EventCallback<T> callback, Executor callbackExecutor) {
        // The wrapper only submits the call to the executor, so with an asynchronous executor the
        // callback runs after send returns.
        callbacks.add(data -> callbackExecutor.execute(() -> callback.call(data)));
    }

    /**
     * Call this eventtype and runs callbacks.
     *
     * @param data Data to runs callbacks
     */
    public void call(T data) {

        // Data must be non-null. Callbacks run only when its runtime class equals the registered
        // class exactly; otherwise no callback runs and nothing is reported.
        if (data.getClass().equals(clazz)) {

            callbacks.forEach(callback -> {
                if (EventService.log.isTraceEnabled()) {
                    EventService.log.trace("processing event '" + eventType + "' for '" + callback);
                }
                callback.call(data);
            });
        }
    }

    /**
     * Calls this eventtype and runs callbacks.
     */
    public void call() {
        // Callbacks run only for events registered with Void; for any other type this does
        // nothing.
        if (Void.class.equals(clazz)) {

            callbacks.forEach(callback -> {
                if (EventService.log.isTraceEnabled()) {
                    EventService.log.trace("processing event '" + eventType + "' for '" + callback);
                }
                callback.call(null);
            });
        }
    }

    /**
     * Returns type of eventType.
     */
    public String getEventType() {
        return eventType;
    }

    /**
     * Return true if the given data type can be used as the data type of this event.
     *
     * @param dataClazz dataType to check
     */
    public <DataType> boolean hasDataType(Class<DataType> dataClazz) {
        return clazz.isAssignableFrom(dataClazz);
    }

}
