/*
 * Builds one parsed item from a decoded line held in a char buffer.
 */
package cz.drabevex.logging;

import java.nio.CharBuffer;

public interface LogLineParser<T> {
    T parse(CharBuffer line);
}
