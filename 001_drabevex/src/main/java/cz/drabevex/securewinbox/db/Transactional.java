package cz.drabevex.securewinbox.db;

/**
 * Simple marker interface.
 */
public interface Transactional {
}
