/*
 * Predicate deciding whether a parsed line is kept; LogFilter applies every added one.
 */
package cz.drabevex.logging;

public interface LogLineFilter<T> {
    boolean accept(T item);
}
