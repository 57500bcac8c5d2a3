package cz.drabevex.securewinbox.services;

import cz.drabevex.securewinbox.api.ServerLifeCycle;
import cz.drabevex.securewinbox.events.BoxEvent;
import cz.drabevex.securewinbox.events.DomainEvent;
import cz.drabevex.securewinbox.events.UserEvent;
import cz.drabevex.securewinbox.utils.ExecutorUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple internal service for managing event-driven calls.
 * It helps to create a loose coupling between services.
 */
public class EventService implements ServerLifeCycle, EventPublisher {

    static final Logger log = LoggerFactory.getLogger(EventService.class);

    private final Map<String, EventTypeDef<?>> types = new ConcurrentHashMap<>();
    private ExecutorService executor;
    private boolean started = false;

    /**
     * Constructs the event service. Registers all event types.
     */
    public EventService() {
        // Types must be registered before any register or send call, since those throw for unknown
        // types.
        BoxEvent.register(this);
        UserEvent.register(this);
        DomainEvent.register(this);
    }

    /**
     * Registers a new event type.
     *
     * @param <T>       data type of the event
     * @param eventType event type string
     * @param clazz     data type class of the event
     */
    public <T> void addEventType(String eventType, Class<T> clazz) {
        // Registering an existing type name replaces its definition and drops every callback
        // already added to it.
        types.put(eventType, new EventTypeDef<>(eventType, clazz));
    }

    /**
     * Registers a new event type. The given executor is not used.
     *
     * @param <T>           data type of the event
     * @param eventType     event type string
     * @param clazz         data type class of the event
     * @param eventExecutor ignored
     */
    public <T> void addEventType(String eventType, Class<T> clazz, Executor eventExecutor) {
        types.put(eventType, new EventTypeDef<>(eventType, clazz));
    }

    /**
     * Registers a callback to the event. As this type of call runs on the sender's thread,
     * every registered operation should be quick and fast.
     *
     * @param <T>       data type of the event
     * @param eventType event type constant string
     * @param callback  callback to be called
     * @param dataClazz data type class of the event
     */
    public <T> void registerDirectCall(String eventType, EventCallback<T> callback, Class<T> dataClazz) {
        EventTypeDef<T> reg = getType(eventType, dataClazz);
        reg.addCallback(callback);
    }

    /**
     * Registers a callback to the event. The callback will be executed on the default executor.
     *
     * @param <T>       data type of the event
     * @param eventType event type constant string
     * @param callback  callback to be called
     * @param dataClazz data type class of the event
     */
    public <T> void registerOnDefaultExecutor(String eventType, EventCallback<T> callback, Class<T> dataClazz) {
        EventTypeDef<T> reg = getType(eventType, dataClazz);
        // The executor field is read now and captured in the wrapper, so this must be called after
        // start(). If registered before start(), the wrapper holds null and sending throws.
        // Callbacks keep the captured executor after stop().
        reg.addCallback(callback, executor);
    }

    /**
     * Registers a callback to the event. The callback will be executed on your given executor.
     *
     * @param <T>           data type of the event
     * @param eventType     event type constant string
     * @param callback      callback to be called
     * @param dataClazz     data type class of the event
     * @param eventExecutor an executor to be used for calls
     */
    public <T> void register(String eventType, EventCallback<T> callback, Class<T> dataClazz, Executor eventExecutor) {
        EventTypeDef<T> reg = getType(eventType, dataClazz);
        reg.addCallback(callback, eventExecutor);
    }

    @SuppressWarnings("unchecked")
    private <T> EventTypeDef<T> getType(String eventType, Class<T> dataClazz) {
        EventTypeDef<?> type = types.get(eventType);
        if (type == null) {
            throw new IllegalArgumentException("Undefined event type '" + eventType + "' specified!");
        }
        // A subclass of the registered data class passes this check, but EventTypeDef.call runs
        // callbacks only when the data has exactly the registered class.
        if (type.hasDataType(dataClazz)) {
            return (EventTypeDef<T>) type;
        }
        else {
            throw new IllegalArgumentException("Invalid data type '" + dataClazz.getName()
                    + " for event type '" + eventType + "'!");
        }
    }

    /** {@inheritDoc} */
    @Override
    public <T> void send(String eventType, T data, Class<T> dataClazz) {
        EventTypeDef<T> reg = getType(eventType, dataClazz);
        // Direct callbacks run here on the sender's thread, in registration order. An exception
        // from one stops the rest and reaches the caller.
        reg.call(data);
    }

    public void start() {
        // The executor has a single thread, so callbacks on the default executor run one at a time
        // in submission order.
        executor = Executors.newSingleThreadScheduledExecutor();
        started = true;
    }

    public boolean isRunning() {
        return started;
    }

    public int getPhase() {
        // Equals Integer.MIN_VALUE + 5.
        return -2147483643;
    }

    @Override
    public void stop() {
        if (executor != null) {
            ExecutorUtil.shutdown(executor, "EventService");
            executor = null;
        }
        started = false;
    }
}
