package cz.drabevex.securewinbox.services;

/**
 * Callback gets called when an event is fired.
 *
 * @see EventService
 */
public interface EventCallback<T> {

    /**
     * Implement this method to be called on an event.
     *
     * @param data if event has no data, the value will be null
     */
    void call(T data);

}
