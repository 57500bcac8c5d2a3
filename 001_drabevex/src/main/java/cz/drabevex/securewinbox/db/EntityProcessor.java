package cz.drabevex.securewinbox.db;

/**
 * Callback invoked with one entity; the boolean outcome is interpreted by whoever calls it.
 */
public interface EntityProcessor<T> {
    /**
     * Processes entity.
     * @param entity entity to process
     */
    boolean process(T entity);

}
