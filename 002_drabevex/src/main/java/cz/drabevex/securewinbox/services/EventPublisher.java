package cz.drabevex.securewinbox.services;

/**
 * A simplified interface to the service for sending event messages.
 *
 * @see EventService
 */
public interface EventPublisher {

    /**
     * Send the event message of given type. Depending on the data type
     * of the event, the relevant callback methods will be called.
     *
     * @param <T>       data type of the event
     * @param eventType event type to be published
     * @param data      event data
     * @param dataClazz data type class of the event
     * @throws IllegalArgumentException if event does not exist, or wrong data type was passed
     */
    <T> void send(String eventType, T data, Class<T> dataClazz);
}
