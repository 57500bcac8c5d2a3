package cz.drabevex.securewinbox.services;

/**
 * No-operation event publisher. It doesn't publish any messages.
 */
public class NoopEventPublisher implements EventPublisher {
    /**
     * Discards every event; send has no side effects and never throws.
     */
    @Override
    public <T> void send(String eventType, T data, Class<T> dataClazz) {
        // NOP
    }
}
